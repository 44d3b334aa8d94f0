/*
 * Drives the game board with key presses and checks its public fields and the saved records, one
 * scenario per test: chains cleared or refused, jokers, the bonus tile, the swap and shuffle
 * tools, the idle hint, winning, losing on time or on a board without moves, the bet game,
 * pausing, quitting and tips. Each test opens a board through Play, then alternates Phone.press,
 * which returns only once a frame has taken the key, with Play.state or Phone.waitFor before it
 * asserts. GameBoard.cheatMode and SaveData are static and shared by every test in this JVM, so
 * cheatOff resets the flag after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The jobs on the board, played with the phone's keys on one started MIDlet. */
public class BoardJobsTest {
    /**
     * Runs after every test, because GameBoard.cheatMode is static and a test that switched it on
     * would otherwise leave it on for the tests after it in the same JVM.
     */
    @After
    public void cheatOff() {
        GameBoard.cheatMode = false;
    }

    /**
     * Wraps text at width 99 with style 0, the form in which shows compares it with
     * board.messageLines.
     */
    static byte[][] lines(byte[] text) {
        return GameScreens.wrapText(text, 99, (byte) 0);
    }

    static boolean shows(GameBoard board, byte[] message) {
        // False while no message is up; deepEquals compares the nested line arrays by content,
        // where equals would only compare the outer references.
        return board.messageLines != null && Arrays.deepEquals(lines(message), board.messageLines);
    }

    /**
     * Runs once for each key, and hintsOn starts as the opposite of the expected answer, so the
     * assertions prove the key changed it: L must turn tips on and R must turn them off, and
     * tipsAsked becomes 0 either way.
     */
    @Test
    public void theTipsQuestionOnTheFirstLevelSetsTipsLeftYesRightNo() throws Exception {
        for (int key : new int[] {Phone.L, Phone.R}) {
            SaveData.resetGame();
            SaveData.introSeen = true;
            SaveData.hintsOn = key == Phone.R;
            Phone.mainMenu();
            Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE); // continue, skip the story, play
            GameBoard board = (GameBoard) GameCanvas.instance.current;
            Phone.press(Phone.FIRE); // the level's intro
            // The tips question is expected on screen state 16 before the key is given.
            Play.state(board, 16);
            Phone.press(key);
            assertEquals(key == Phone.L, SaveData.hintsOn);
            assertEquals(0, SaveData.tipsAsked);
            Play.state(board, 1);
            // tips on: the first level's tip; tips off: none
            assertEquals(key == Phone.L, shows(board, GameScreens.textStrings[22]));
        }
    }

    /**
     * The first drag uses only two tiles of a three-tile path: dragging ends, the board stays in
     * play and the target is untouched. The full path lowers the target by 3 and gives 3 score and
     * 3 gold, and timeLeft must rise by at least 2, allowing one unit to tick away while the
     * frames run: 47 before means 49 or more after.
     */
    @Test
    public void aChainOfThreeClearsAndLowersItsTargetAChainOfTwoIsRefused() throws Exception {
        GameBoard board = Play.level(1, 0, false);
        int[][] path = Play.findOrShuffle(board, 3, -1);
        int colour = Play.colour(board, path), target = Play.target(board, colour);
        int timeLeft = board.timeLeft;

        // Arrays.copyOf keeps the first two coordinate pairs of the three.
        Play.drag(board, Arrays.copyOf(path, 2));
        assertFalse(board.dragging);
        assertEquals(1, board.screenState);
        assertEquals(target, Play.target(board, colour));

        Play.drag(board, path);
        Play.state(board, 1);
        assertEquals(target - 3, Play.target(board, colour));
        assertEquals(3, board.score);
        assertEquals(3, board.playerGold);
        assertTrue(board.timeLeft >= timeLeft + 3 - 1);
    }

    @Test
    public void aJokerJoinsAnyColourAChainOfJokersOnlyIsRefused() throws Exception {
        GameBoard board = Play.level(4, 0, false); // jokers at (2,2), (3,2), (4,2)
        Play.drag(board, new int[][] {{2, 2}, {3, 2}, {4, 2}});
        // Three jokers alone still build a chain of length 3 while the drag is held; letting it go
        // must clear nothing.
        assertTrue(board.dragging);
        assertEquals(3, board.chainLength);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE); // step back over the chain, let go
        assertFalse(board.dragging);

        // The tile left of the jokers, (1,2), gives the colour: with two jokers it makes a chain
        // of three of that colour, so its target drops by 3.
        int colour = board.board[1][2].color, target = Play.target(board, colour);
        Play.drag(board, new int[][] {{1, 2}, {2, 2}, {3, 2}});
        Play.state(board, 1);
        assertEquals(target - 3, Play.target(board, colour));
    }

    @Test
    public void winningALevelSavesTheNextShowsResultsAndRewardThenTheMap() throws Exception {
        GameBoard board = Play.level(1, 0, false);
        GameBoard.cheatMode = true;
        Phone.press('#', '9'); // gold for shuffles; targets: 3 of the first colour left
        // A three-tile chain of the first target colour, with the targets set by the cheat keys,
        // should finish the level.
        Play.drag(board, Play.findOrShuffle(board, 3, board.stageTargets[0][0]));
        Play.state(board, 15);
        // The Game record's first byte must now hold 2, the next level after level 1.
        assertEquals(2, SaveData.readRecord("Game")[0]);
        // The results text joins entries 62 and 63 and is wrapped at width 99 with style 5 before
        // it is compared.
        assertTrue(Arrays.deepEquals(GameScreens.wrapText(GameScreens.joinEntries(62, 63, true), 99, (byte) 5), board.bodyLines));

        Phone.press(Phone.FIRE);
        // The first FIRE moves from the results to state 17, the reward; the second leaves the
        // board for the map, a LevelScreen in its state 1.
        assertEquals(17, board.screenState);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.instance.current instanceof LevelScreen);
        assertEquals(1, Phone.get(GameCanvas.instance.current, "state"));
    }

    @Test
    public void whenTimeRunsOutLeftRetriesRightGoesToTheMapAndNothingIsSaved() throws Exception {
        GameBoard board = Play.level(1, 0, false);
        byte[] saved = SaveData.readRecord("Game");
        board.timeLeft = 1; // the last unit of time
        Play.state(board, 15);
        // gameOverReason 1 is the loss by time; the no-moves test below expects 2.
        assertEquals(1, board.gameOverReason);
        Phone.press(Phone.L);
        Play.state(board, 1);
        // L retries the level, which starts again with 50 units of time.
        assertEquals(50, board.timeLeft);

        board.timeLeft = 1;
        Play.state(board, 15);
        Phone.press(Phone.R);
        assertEquals(1, Phone.get(GameCanvas.instance.current, "state"));
        // R goes to the map, and the Game record must match byte for byte the copy read when the
        // level began.
        assertArrayEquals(saved, SaveData.readRecord("Game"));
    }

    @Test
    public void theBonusTileClearsOneColourEverywhere() throws Exception {
        GameBoard board = Play.level(1, 0, false, 1);
        int bx = -1, by = -1;
        // Scans all 100 squares for the tile of kind 3; i / 10 is the column x and i % 10 the row
        // y, so i = 37 is board[3][7], and if there were several the last one found would win.
        for (int i = 0; i < 100; i++) if (board.board[i / 10][i % 10].kind == 3) { bx = i / 10; by = i % 10; }
        // The partner is the left neighbour unless the bonus tile sits in column 0, then the right
        // one: bx 0 gives nx 1, bx 4 gives nx 3.
        int nx = bx > 0 ? bx - 1 : bx + 1;
        int colour = board.board[nx][by].color, count = 0;
        // Counts only plain tiles, kind 0, of the partner's colour across the whole board; that
        // whole count is what the target is expected to lose.
        for (int i = 0; i < 100; i++) if (board.board[i / 10][i % 10].color == colour && board.board[i / 10][i % 10].kind == 0) count++;
        int target = Play.target(board, colour);

        Play.drag(board, new int[][] {{bx, by}, {nx, by}});
        // The target cannot go below 0: a target of 6 with 9 such tiles on the board must read 0.
        assertEquals(Math.max(0, target - count), Play.target(board, colour));
        assertEquals(0, board.bonusMoves);
        Play.state(board, 1);
    }

    @Test
    public void swapExchangesTwoTilesForGoldAndIsRefusedWhenGoldIsShort() throws Exception {
        // With 29 gold, one short of the swap's price, the tools open as state 13 but the swap
        // pick is refused, so selecting stays false.
        GameBoard board = Play.level(2, 29, false); // shuffle 28, swap 30
        Phone.press(Phone.L, Phone.L);
        assertEquals(13, board.screenState);
        assertFalse(board.selecting);

        board = Play.level(1, 100, false);
        int a = board.board[0][0].color, b = board.board[9][9].color;
        Phone.press(Phone.L, Phone.L); // tools, swap
        assertTrue(board.selecting);
        // The two picks are the opposite corners, (0,0) and (9,9), so the swap is not limited to
        // neighbours.
        Play.cursor(board, 0, 0);
        Phone.press(Phone.FIRE);
        Play.cursor(board, 9, 9);
        Phone.press(Phone.FIRE);
        GameBoard playing = board;
        // playing is a final copy of board, which the lambda cannot capture because it was
        // reassigned above; the swap takes several frames before the board is back in state 1 or
        // reaches state 8.
        Phone.waitFor(() -> playing.screenState == 1 || playing.screenState == 8, 5000);
        assertEquals(b, board.board[0][0].color);
        assertEquals(a, board.board[9][9].color);
        // The gold spent is checked against board.leftLabelSize, the swap's price as the board
        // holds it.
        assertEquals(100 - board.leftLabelSize, board.playerGold);
    }

    @Test
    public void shuffleMixesTheBoardForGoldAndIsRefusedWhenGoldIsShort() throws Exception {
        GameBoard board = Play.level(1, 20, false);
        // With 20 gold the L key leaves the board in state 1, where 29 gold opened the tools in
        // the swap test.
        Phone.press(Phone.L);
        assertEquals(1, board.screenState);

        board = Play.level(1, 100, false);
        int[] before = colours(board);
        // L opens the tools and R picks the shuffle, whose price is checked against
        // rightLabelSize.
        Phone.press(Phone.L, Phone.R);
        Play.state(board, 1);
        assertEquals(100 - board.rightLabelSize, board.playerGold);
        // Compares all 100 colours, so a shuffle that left every tile as it was would fail.
        assertFalse(Arrays.equals(before, colours(board)));
    }

    /**
     * Reads the colours in the same x = i / 10, y = i % 10 order as the other loops, so two
     * snapshots line up square by square.
     */
    static int[] colours(GameBoard board) {
        int[] c = new int[100];
        for (int i = 0; i < 100; i++) c[i] = board.board[i / 10][i % 10].color;
        return c;
    }

    @Test
    public void afterIdlingAPossibleChainFlashes() throws Exception {
        GameBoard board = Play.level(1, 0, false);
        // Waits up to 6 s, with no key pressed, for any tile to be marked selected; dragging stays
        // false, so the mark is a hint and not a chain being drawn.
        Phone.waitFor(() -> {
            for (int i = 0; i < 100; i++) if (board.board[i / 10][i % 10].selected) return true;
            return false;
        }, 6000);
        assertFalse(board.dragging);
    }

    /** Colours the board so that no tile has a like neighbour: no move is left. */
    static void noMoves(GameBoard board) {
        // Recolours between frames so the loop never draws or checks a half-changed board. Index
        // (x + 2y) mod 5 changes by 1 to the right, 2 downwards, 3 and 4 on the diagonals, never
        // by 0, so no two touching tiles share a colour; (0,0) and (5,0) both give index 0.
        Phone.betweenFrames(() -> {
            for (int x = 0; x < 10; x++)
                for (int y = 0; y < 10; y++) board.board[x][y].color = board.stageTargets[(x + 2 * y) % 5][0];
        });
    }

    /** Swaps (0,0) with (5,0), of the same colour: the board stays without a move. */
    static void swapWithoutMove(GameBoard board) {
        noMoves(board);
        // L, L opens the tools and picks the swap, as in the swap test.
        Phone.press(Phone.L, Phone.L);
        Play.cursor(board, 0, 0);
        Phone.press(Phone.FIRE);
        Play.cursor(board, 5, 0);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void noMovesLeftOffersTheToolsThenTheBonusTileThenGameOver() throws Exception {
        // With 60 gold, 30 remain after the swap, and the message offers the tools (entries 128
        // and 129); with 30 gold and a bonus tile it offers the tile (128 and 151); with 30 gold
        // and no bonus tile the level is lost.
        GameBoard board = Play.level(1, 60, false);
        swapWithoutMove(board);
        Phone.waitFor(() -> board.messageLines != null, 5000);
        assertTrue(shows(board, GameScreens.joinEntries(128, 129, true)));

        GameBoard withBonus = Play.level(1, 30, false, 1);
        swapWithoutMove(withBonus);
        Phone.waitFor(() -> withBonus.messageLines != null, 5000);
        assertTrue(shows(withBonus, GameScreens.joinEntries(128, 151, true)));

        GameBoard lost = Play.level(1, 30, false);
        swapWithoutMove(lost);
        Play.state(lost, 15);
        // gameOverReason 2 is the loss by having no move; R then leads to the main menu, not to
        // the map.
        assertEquals(2, lost.gameOverReason);
        Phone.press(Phone.R);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
    }

    @Test
    public void theBetGameRunsAgainstTheComputerAndAWinAddsTheStakeToTheSavedGold() throws Exception {
        GameBoard board = Play.level(1, 30, false);
        swapWithoutMove(board);
        Play.state(board, 15);
        // From the lost screen L opens state 18, the bet choice; DOWN moves to bet 1 and UP back
        // to bet 0.
        Phone.press(Phone.L);
        assertEquals(18, board.screenState);
        Phone.press(Phone.DOWN);
        assertEquals(1, board.selectedBet);
        int gold = SaveData.gold;
        Phone.press(Phone.UP, Phone.L); // stake 50
        // playerMode 1 is the game against the computer, and the first time its rules come as
        // state 19.
        assertEquals(1, board.playerMode);
        assertEquals(19, board.screenState); // the rules, the first time
        Phone.press(Phone.L);
        Play.state(board, 1);

        Play.drag(board, Play.chain(board, 3, -1));
        // After the player's chain, waits up to 30 s for the computer to score and hand the turn
        // back in play.
        Phone.waitFor(() -> board.opponentPoints > 0 && board.screenState == 1 && board.myTurn, 30000);

        GameBoard.cheatMode = true;
        Phone.press('#', '9'); // a full pool for shuffles; 3 of the first colour left
        Play.drag(board, Play.findOrShuffle(board, 3, board.stageTargets[0][0]));
        // State 20 ends the bet game; zeroing gold and then loading proves the stake was written
        // to the saved record, not only added in memory.
        Play.state(board, 20);
        assertEquals(gold + 50, SaveData.gold);
        SaveData.gold = 0;
        SaveData.loadGame();
        assertEquals(gold + 50, SaveData.gold);
    }

    @Test
    public void rightInPlayOpensThePauseMenuAndStopsTheTimerAsHidingTheCanvasDoes() throws Exception {
        GameBoard board = Play.level(1, 0, false);
        // R opens the pause menu, state 21; timeLeft must not change over 2.5 s, and FIRE resumes
        // into state 1.
        Phone.press(Phone.R);
        assertTrue(board.isPaused());
        assertEquals(21, board.screenState);
        int timeLeft = board.timeLeft;
        Phone.sleep(2500);
        assertEquals(timeLeft, board.timeLeft);
        Phone.press(Phone.FIRE); // resume
        assertEquals(1, board.screenState);
        assertFalse(board.isPaused());

        // hideNotify runs between frames, as the platform would call it when the canvas is hidden,
        // and must pause exactly as the R key does.
        Phone.betweenFrames(() -> GameCanvas.instance.hideNotify());
        assertTrue(board.isPaused());
        assertEquals(21, board.screenState);
    }

    @Test
    public void quitFromThePauseMenuAsksThenSavesAndReturnsToTheMainMenu() throws Exception {
        GameBoard board = Play.level(1, 0, false);
        // Writing a null record first lets the last check prove that quitting itself saved the
        // game, with level 1 as its first byte.
        SaveData.writeRecord("Game", null);
        // R pauses, three DOWNs reach the fourth pause item and L picks it; quitting asks first in
        // state 24, and L confirms.
        Phone.press(Phone.R, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.L);
        assertEquals(24, board.screenState);
        Phone.press(Phone.L);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
        assertEquals(1, SaveData.readRecord("Game")[0]);
    }

    @Test
    public void winningTheLastLevelShowsTheEndingAndItsStoryAndTheSaveStartsOver() throws Exception {
        // Level 41 is the last: winning it sets level 42, FIRE shows the ending text joining
        // entries 62 and 118, and the next FIRE opens the story screen in state 2 with finished
        // set.
        GameBoard board = Play.level(41, 0, false);
        GameBoard.cheatMode = true;
        Phone.press('#', '9');
        Play.drag(board, Play.findOrShuffle(board, 3, board.stageTargets[0][0]));
        Play.state(board, 15);
        assertEquals(42, SaveData.level);
        Phone.press(Phone.FIRE);
        assertArrayEquals(GameScreens.joinEntries(62, 118, true), board.bodyText);
        Phone.press(Phone.FIRE);
        LevelScreen story = (LevelScreen) GameCanvas.instance.current;
        assertEquals(2, Phone.get(story, "state"));
        assertTrue(SaveData.finished);
        Phone.press(Phone.FIRE);
        // After the story the main menu is back, and both the level in memory and the record's
        // first byte are 0 again.
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
        assertEquals(0, SaveData.level);
        assertEquals(0, SaveData.readRecord("Game")[0]);
    }

    @Test
    public void aChainOfFiveShowsTheShortChainTip() throws Exception {
        GameBoard board = Play.level(3, 0, true);
        GameBoard.cheatMode = true;
        Phone.press('#');
        // A five-tile chain with tips on is expected to show tip 26 and set bit 2048, bit 11, of
        // shownTips so the tip counts as shown.
        Play.drag(board, Play.findOrShuffle(board, 5, -1));
        Phone.waitFor(() -> board.messageLines != null, 5000);
        assertTrue(shows(board, GameScreens.textStrings[26]));
        assertNotEquals(0, SaveData.shownTips & 2048);
    }
}
