/**
 * One square of the board, or one node of a chain or path: free, b kind, c color, d fresh,
 * e next, f effect, g effectLife, h/i offset (255 = not sliding), j moveDir, k col, l row,
 * m neighborCount, n prevKind, o prevColor, p pathLength, q visited, r redraw, s dirty,
 * t selected, u dirtyFlag, v doubled.
 */
final class Cell {
    boolean a, d, q, r, s, t, u, v;
    int b, c, f, g, h, i, j, k, l, m, n, o, p;
    Cell e;

    Cell() {
        a = true;
        h = i = 255;
        k = l = -1;
    }

    Cell(int col, int row, int layoutValue) {
        k = col;
        l = row;
        b = layoutValue > 1 ? layoutValue + 4 : layoutValue;
        c = -1;
        d = true;
        h = i = 255;
    }
}
