/*
 * Stand-in for the wagu text-table library (wagu.Board), which no registry serves.
 * A board of a given width holds an initial block (a title) and the tables appended below it;
 * build() renders them as plain text, getPreview() returns that text.
 */
package wagu;

import java.util.ArrayList;
import java.util.List;

public class Board {

    public static final int APPEND_RIGHT = 16;
    public static final int APPEND_BELOW = 17;

    private final int boardWidth;
    private Block initialBlock;
    private final List<Table> tables = new ArrayList<>();
    private String preview = "";

    public Board(int boardWidth) {
        this.boardWidth = boardWidth;
    }

    public int getBoardWidth() {
        return boardWidth;
    }

    public Board setInitialBlock(Block block) {
        this.initialBlock = block;
        return this;
    }

    /** Appends the table below the block of the given index; only APPEND_BELOW is drawn. */
    public Board appendTableTo(int appendableBlockIndex, int appendableDirection, Table table) {
        tables.add(table);
        return this;
    }

    public Board invalidate() {
        preview = "";
        return this;
    }

    public Board build() {
        StringBuilder sb = new StringBuilder();
        if (initialBlock != null) initialBlock.render(sb);
        for (Table table : tables) table.render(sb);
        preview = sb.toString();
        return this;
    }

    public String getPreview() {
        return preview;
    }
}
