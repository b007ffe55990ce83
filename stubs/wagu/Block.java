/*
 * Stand-in for the wagu text-table library (wagu.Block), which no registry serves.
 * A block is a text area of a width and height; its text is wrapped, aligned and optionally
 * framed with a grid when the board is built.
 */
package wagu;

import java.util.ArrayList;
import java.util.List;

public class Block {

    public static final int BLOCK_LEFT = 1;
    public static final int BLOCK_CENTRE = 2;
    public static final int BLOCK_RIGHT = 3;
    public static final int DATA_TOP_LEFT = 4;
    public static final int DATA_CENTER = 8;

    private final int width;
    private final int height;
    private final String data;
    private boolean allowGrid = true;
    private int dataAlign = DATA_TOP_LEFT;

    /**
     * The board is ignored here, unlike wagu, which lays the block out on it.
     */
    public Block(Board board, int width, int height, String data) {
        this.width = width;
        this.height = height;
        this.data = data == null ? "" : data;
    }

    public Block allowGrid(boolean allowGrid) {
        this.allowGrid = allowGrid;
        return this;
    }

    /**
     * The alignment is ignored here, unlike wagu, which uses it to place the block.
     */
    public Block setBlockAlign(int blockAlign) {
        return this;
    }

    public Block setDataAlign(int dataAlign) {
        this.dataAlign = dataAlign;
        return this;
    }

    void render(StringBuilder sb) {
        int inner = allowGrid ? width - 2 : width;
        List<String> lines = new ArrayList<>();
        for (String paragraph : data.split("\n")) {
            String rest = paragraph;
            do {
                lines.add(rest.substring(0, Math.min(inner, rest.length())));
                rest = rest.substring(Math.min(inner, rest.length()));
            } while (!rest.isEmpty());
        }
        int top = dataAlign == DATA_CENTER ? Math.max(0, (height - lines.size()) / 2) : 0;
        String border = "+" + repeat('-', inner) + "+\n";
        if (allowGrid) sb.append(border);
        for (int i = 0; i < Math.max(height, lines.size()); i++) {
            int index = i - top;
            String line = index >= 0 && index < lines.size() ? lines.get(index) : "";
            String cell = dataAlign == DATA_CENTER ? Table.centre(line, inner) : Table.pad(line, inner);
            sb.append(allowGrid ? "|" + cell + "|" : cell.replaceAll("\\s+$", "")).append('\n');
        }
        if (allowGrid) sb.append(border);
    }

    static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }
}
