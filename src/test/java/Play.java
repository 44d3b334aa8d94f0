import java.util.ArrayList;
import java.util.List;

/** Plays the board with the phone's keys: opens a level, finds and drags chains. */
final class Play {
    /** Opens the saved level from the main menu: continue, the map, the intro, until play. */
    static GameBoard level(int level, int gold, boolean tips) throws Exception {
        return level(level, gold, tips, 0);
    }

    /** The same with bonus tiles saved from earlier levels. */
    static GameBoard level(int level, int gold, boolean tips, int bonusTiles) throws Exception {
        SaveData.resetGame();
        SaveData.bonusMoves = (byte) bonusTiles;
        SaveData.level = (byte) level;
        SaveData.progress = (byte) (level / 7 + 1); // its story was seen
        SaveData.introSeen = true;
        SaveData.tipsAsked = 0; // the tips question was answered
        SaveData.hintsOn = tips;
        SaveData.gold = (short) gold;
        GameBoard.rng.setSeed(level);
        Phone.mainMenu();
        Phone.press(Phone.FIRE, Phone.FIRE);
        GameBoard board = (GameBoard) GameCanvas.instance.current;
        Phone.press(Phone.FIRE);
        state(board, 1);
        return board;
    }

    static void state(GameBoard board, int state) {
        Phone.waitFor(() -> board.screenState == state, 10000);
    }

    /** A path of plain tiles of one colour (any colour for -1), or null. */
    static int[][] chain(GameBoard board, int length, int colour) {
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++) {
                List<int[]> path = new ArrayList<>();
                if (extend(board, path, x, y, length, colour)) return path.toArray(new int[0][]);
            }
        return null;
    }

    private static boolean extend(GameBoard board, List<int[]> path, int x, int y, int length, int colour) {
        if (x < 0 || y < 0 || x > 9 || y > 9) return false;
        TileCell tile = board.board[x][y];
        if (tile.kind != 0 || (colour != -1 && tile.color != colour)) return false;
        if (!path.isEmpty() && board.board[path.get(0)[0]][path.get(0)[1]].color != tile.color) return false;
        for (int[] p : path) if (p[0] == x && p[1] == y) return false;
        path.add(new int[] {x, y});
        if (path.size() == length) return true;
        if (extend(board, path, x + 1, y, length, colour) || extend(board, path, x - 1, y, length, colour)
                || extend(board, path, x, y + 1, length, colour) || extend(board, path, x, y - 1, length, colour))
            return true;
        path.remove(path.size() - 1);
        return false;
    }

    /** Finds a chain, shuffling (L, then R) while there is none; needs the shuffle's price. */
    static int[][] findOrShuffle(GameBoard board, int length, int colour) {
        int[][] path;
        while ((path = chain(board, length, colour)) == null) {
            Phone.press(Phone.L);
            if (board.messageLines != null) Phone.press(Phone.L); // the tools tip
            Phone.press(Phone.R);
            state(board, 1);
        }
        return path;
    }

    /** Moves the cursor with the arrows. */
    static void cursor(GameBoard board, int x, int y) {
        while (board.cursorX < x) Phone.press(Phone.RIGHT);
        while (board.cursorX > x) Phone.press(Phone.LEFT);
        while (board.cursorY < y) Phone.press(Phone.DOWN);
        while (board.cursorY > y) Phone.press(Phone.UP);
    }

    /** Fire on the first tile, the arrows along the path, Fire to release. */
    static void drag(GameBoard board, int[][] path) {
        cursor(board, path[0][0], path[0][1]);
        Phone.press(Phone.FIRE);
        for (int i = 1; i < path.length; i++) {
            int dx = path[i][0] - path[i - 1][0], dy = path[i][1] - path[i - 1][1];
            Phone.press(dx > 0 ? Phone.RIGHT : dx < 0 ? Phone.LEFT : dy > 0 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    static int target(GameBoard board, int colour) {
        for (int[] t : board.stageTargets) if (t[0] == colour) return t[1];
        throw new AssertionError("no target " + colour);
    }

    static int colour(GameBoard board, int[][] path) {
        return board.board[path[0][0]][path[0][1]].color;
    }
}
