/**
 * One square of the board, or one node of a chain or path. Pool nodes start free; an offset of
 * 255 means the cell is not sliding.
 */
final class Cell {
    boolean free, fresh, visited, redraw, dirty, selected, dirtyFlag, doubled;
    int kind, color, effect, effectLife, offsetX, offsetY, moveDir, col, row,
            neighborCount, prevKind, prevColor, pathLength;
    Cell next;

    Cell() {
        free = true;
        offsetX = offsetY = 255;
        col = row = -1;
    }

    Cell(int col, int row, int layoutValue) {
        this.col = col;
        this.row = row;
        kind = layoutValue > 1 ? layoutValue + 4 : layoutValue;
        color = -1;
        fresh = true;
        offsetX = offsetY = 255;
    }
}
