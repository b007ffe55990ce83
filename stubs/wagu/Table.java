/*
 * Stand-in for the wagu text-table library (wagu.Table), which no registry serves.
 * A table of headers and rows, each column of the given width, drawn with a +---+ grid.
 */
package wagu;

import java.util.List;

public class Table {

    private final List<String> headers;
    private final List<List<String>> rows;
    private final List<Integer> colWidths;

    /**
     * Board and tableWidth are ignored here, unlike wagu, which sizes the table by them.
     */
    public Table(Board board, int tableWidth, List<String> headersList, List<List<String>> rowsList, List<Integer> colWidthsList) {
        this.headers = headersList;
        this.rows = rowsList;
        this.colWidths = colWidthsList;
    }

    void render(StringBuilder sb) {
        StringBuilder border = new StringBuilder("+");
        for (int width : colWidths) border.append(Block.repeat('-', width)).append('+');
        border.append('\n');
        sb.append(border);
        line(sb, headers);
        sb.append(border);
        for (List<String> row : rows) line(sb, row);
        sb.append(border);
    }

    private void line(StringBuilder sb, List<String> cells) {
        sb.append('|');
        for (int i = 0; i < colWidths.size(); i++) {
            String cell = i < cells.size() && cells.get(i) != null ? cells.get(i).replace('\n', ' ') : "";
            int width = colWidths.get(i);
            // Long cells are cut here, not wrapped as wagu does.
            sb.append(pad(cell.length() > width ? cell.substring(0, width) : cell, width)).append('|');
        }
        sb.append('\n');
    }

    static String pad(String s, int width) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    static String centre(String s, int width) {
        return pad(Block.repeat(' ', Math.max(0, (width - s.length()) / 2)) + s, width);
    }
}
