/*
 * Drives the main menu and what it opens: story, map, options, language, nick entry, help,
 * credits, exit and the cheat code, and checks that the Game record saves and loads every field.
 * All tests share one MIDlet: Phone.mainMenu starts it the first time and later only sets a new
 * main menu screen, so tests first reset the SaveData fields that decide which items the menu
 * shows. The nick test restarts the program on the same memory, leaving a saved nick for tests
 * that run after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The jobs that start from the main menu, on one started MIDlet in English. */
public class MenuJobsTest {
    /**
     * Positions as the menu lists them with a started game; without one continue is not shown, so
     * the cursor starts on NEW_GAME.
     */
    static final int CONTINUE = 0, NEW_GAME = 1, OPTIONS = 2, NICK = 3, HELP = 4, CREDITS = 5, EXIT = 6;

    /** Opens the main menu on a saved game (or none) and picks the item at the given position. */
    static MenuScreen choose(boolean gameStarted, int position) throws Exception {
        SaveData.resetGame();
        SaveData.introSeen = gameStarted;
        SaveData.nickLength = 0;
        MenuScreen menu = Phone.mainMenu();
        // Counts DOWN presses from the first shown item: HELP, position 4, takes 4 presses with a
        // started game and 3 without.
        for (int i = gameStarted ? 0 : 1; i < position; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        return menu;
    }

    /**
     * Tries every start offset; an empty part matches at offset 0, and a part longer than text
     * never matches.
     */
    static boolean contains(byte[] text, byte[] part) {
        for (int i = 0; i + part.length <= text.length; i++)
            if (Arrays.equals(part, Arrays.copyOfRange(text, i, i + part.length))) return true;
        return false;
    }

    static LevelScreen levelScreen() {
        // Fails with an assertion when another screen is current, before the cast could throw.
        assertTrue(GameCanvas.instance.current instanceof LevelScreen);
        return (LevelScreen) GameCanvas.instance.current;
    }

    @Test
    public void newGameWithoutAnEarlierGameOpensTheOpeningStory() throws Exception {
        choose(false, NEW_GAME);
        assertEquals(2, Phone.get(levelScreen(), "state"));
    }

    @Test
    public void newGameAfterAnEarlierGameAsksFirstRightKeepsTheSaveFireResetsIt() throws Exception {
        SaveData.resetGame();
        SaveData.introSeen = true;
        SaveData.level = 9;
        MenuScreen menu = Phone.mainMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(MenuScreen.ST_STARTNEWGAME, MenuScreen.state);
        Phone.press(Phone.R);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
        assertEquals(9, SaveData.level);

        Phone.press(Phone.FIRE, Phone.FIRE); // the cursor stays on new game
        assertEquals(0, SaveData.level);
        assertEquals(2, Phone.get(levelScreen(), "state"));
        assertTrue(menu != GameCanvas.instance.current);
    }

    @Test
    public void continueOpensTheSavedLevel() throws Exception {
        SaveData.resetGame();
        SaveData.introSeen = true;
        SaveData.level = 9;
        SaveData.progress = 1;
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(levelScreen(), "state"));
        Phone.press(Phone.FIRE);
        GameBoard board = (GameBoard) GameCanvas.instance.current;
        assertEquals(11, board.stageTargets[0][1]);
    }

    @Test
    public void theStoryLightsOneWordPerTimingAndFireSkipsItToTheMap() throws Exception {
        choose(false, NEW_GAME);
        LevelScreen story = levelScreen();
        assertEquals(0, Phone.get(story, "index"));
        Phone.waitFor(() -> (Integer) Phone.get(story, "index") >= 2, 3000);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(story, "state"));
        assertEquals(1, SaveData.progress);
    }

    @Test
    public void theStoryWrapKeepsAOneLetterWordAtTheStartOfALine() {
        byte[][] lines = GameScreens.wrapText(Phone.text("THE STONE KING WAS GLAD I CAME"), 122, (byte) 4);
        assertArrayEquals(Phone.text("I CAME"), lines[1]);
    }

    @Test
    public void aKeyPressedWhileAFrameRunsReachesTheScreenInTheNextFrame() throws Exception {
        Phone.mainMenu();
        Vector<Integer> taken = new Vector<>();
        BaseScreen screen = new BaseScreen() {
            protected void handleKey() {
                taken.add(keyCode);
                if (taken.size() == 1) { // the same key again, while this frame works
                    GameCanvas.instance.keyPressed(Phone.DOWN);
                    GameCanvas.instance.keyReleased(Phone.DOWN);
                }
            }
            protected void update() {}
            protected void paint(Graphics g) {}
            protected void init() {}
            protected void release() {}
        };
        // The screen is set between frames, as a screen change inside the game would be.
        Phone.betweenFrames(() -> GameCanvas.instance.setScreen(screen));
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> taken.size() == 2, 1000);
    }

    @Test
    public void theMapGreetsThePlayerFireStartsTheLevelRightGoesToTheMenu() throws Exception {
        choose(false, NEW_GAME);
        Phone.press(Phone.FIRE);
        LevelScreen map = levelScreen();
        assertTrue(contains(map.bodyLines[0], Phone.text("Hello PLAYER!")));
        assertTrue(contains(map.bodyText, Phone.text("World 1")));
        Phone.press(Phone.R);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);

        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(GameCanvas.instance.current instanceof GameBoard);
    }

    @Test
    public void optionsToggleSoundEffectsMusicAndTips() throws Exception {
        choose(false, OPTIONS);
        assertEquals(MenuScreen.ST_OPTIONS, MenuScreen.state);
        boolean sound = SaveData.soundEnabled, music = SaveData.musicEnabled, tips = SaveData.hintsOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, SaveData.soundEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(!music, SaveData.musicEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(!tips, SaveData.hintsOn);
        Phone.press(Phone.R);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
    }

    @Test
    public void theLanguageEntryOfTheOptionsChangesTheLanguage() throws Exception {
        choose(false, OPTIONS);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(MenuScreen.ST_LANGLIST, MenuScreen.state);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // German
        assertEquals(MenuScreen.ST_OPTIONS, MenuScreen.state);
        assertArrayEquals(Phone.text("Optionen"), GameScreens.textStrings[4]);
        assertArrayEquals("3".getBytes(), SaveData.readRecord("lang"));

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // back to English
        assertArrayEquals(Phone.text("Options"), GameScreens.textStrings[4]);
    }

    @Test
    public void nickEntryTakesMultiTapKeysRefusesAnEmptyNickAndShowsTheSavedOneAfterANewStart() throws Exception {
        choose(false, NICK);
        assertEquals(MenuScreen.ST_INPUTNICK, MenuScreen.state);
        for (int i = 0; i < 8; i++) Phone.press('*');
        Phone.press(Phone.L);
        assertEquals(MenuScreen.ST_INPUTNICK, MenuScreen.state);

        Phone.press('2', '2', '6', '6', '6', '2', '2', Phone.L);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
        assertArrayEquals(Phone.text("BOB"), SaveData.readRecord("nick"));

        Phone.restart();
        // After the restart FIRE answers the sound question, and the main menu greets the saved
        // nick.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MenuScreen.state == MenuScreen.ST_MAINMENU, 5000);
        assertArrayEquals(Phone.text("Welcome BOB"), GameCanvas.instance.current.titleText);
    }

    @Test
    public void rightSoftKeyLeavesNickEntryWithoutSaving() throws Exception {
        byte[] saved = SaveData.readRecord("nick");
        choose(false, NICK);
        Phone.press('9', Phone.R);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
        assertArrayEquals(saved, SaveData.readRecord("nick"));
    }

    @Test
    public void helpHasNinePagesTurnedWithUpAndDown() throws Exception {
        MenuScreen menu = choose(false, HELP);
        assertEquals(MenuScreen.ST_HELP, MenuScreen.state);
        for (int i = 0; i < 10; i++) Phone.press(Phone.DOWN);
        assertEquals(8, menu.scroll);
        Phone.press(Phone.UP);
        assertEquals(7, menu.scroll);
        Phone.press(Phone.R);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
    }

    @Test
    public void creditsShowTheVersionFromTheJad() throws Exception {
        MenuScreen menu = choose(false, CREDITS);
        assertEquals(MenuScreen.ST_CREDITS, MenuScreen.state);
        assertTrue(contains(menu.bodyText, Phone.text("Version 1.0.0")));
        assertTrue(contains(menu.bodyText, GameScreens.textStrings[17]));
    }

    @Test
    public void exitAnsweredNoReturnsToTheMenu() throws Exception {
        choose(false, EXIT);
        assertEquals(MenuScreen.ST_EXITGAME, MenuScreen.state);
        Phone.press(Phone.R);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
        assertFalse(Phone.destroyed());
    }

    @Test
    public void theCheatCodeTogglesCheatModeAndFourAndSixChangeTheLevelOnTheMap() throws Exception {
        SaveData.resetGame();
        Phone.mainMenu();
        for (int i = 0; i < 7; i++) Phone.press('#');
        assertTrue(GameBoard.cheatMode);

        Phone.press(Phone.FIRE, Phone.FIRE); // new game, skip the story
        Phone.press('6', '6', '4');
        assertEquals(1, SaveData.level);
        Phone.press(Phone.FIRE);
        assertEquals(7, ((GameBoard) GameCanvas.instance.current).stageTargets[0][1]);

        Phone.mainMenu();
        for (int i = 0; i < 7; i++) Phone.press('#');
        assertFalse(GameBoard.cheatMode);
    }

    @Test
    public void everyFieldOfTheGameRecordSurvivesSaveAndLoad() throws Exception {
        Phone.mainMenu();
        SaveData.level = 12; SaveData.finished = true; SaveData.rank = 3; SaveData.firstBonusGame = false;
        SaveData.gold = 321; SaveData.score = 45678; SaveData.shownTips = 0x24; SaveData.progress = 2;
        SaveData.bonusMoves = 4; SaveData.tipsAsked = 0; SaveData.introSeen = true; SaveData.hintsOn = false;
        SaveData.saveGame();
        SaveData.level = 0; SaveData.finished = false; SaveData.rank = 0; SaveData.firstBonusGame = true;
        SaveData.gold = 0; SaveData.score = 0; SaveData.shownTips = 0; SaveData.progress = 0;
        SaveData.bonusMoves = 0; SaveData.tipsAsked = -1; SaveData.introSeen = false; SaveData.hintsOn = true;
        SaveData.loadGame();
        assertEquals(12, SaveData.level);
        assertTrue(SaveData.finished);
        assertEquals(3, SaveData.rank);
        assertFalse(SaveData.firstBonusGame);
        assertEquals(321, SaveData.gold);
        assertEquals(45678, SaveData.score);
        assertEquals(0x24, SaveData.shownTips);
        assertEquals(2, SaveData.progress);
        assertEquals(4, SaveData.bonusMoves);
        assertEquals(0, SaveData.tipsAsked);
        assertTrue(SaveData.introSeen);
        assertFalse(SaveData.hintsOn);
    }

    @Test
    public void aDamagedRecordOrAFinishedLevel42RecordStartsTheGameOver() throws Exception {
        Phone.mainMenu();
        SaveData.writeRecord("Game", new byte[] {12, 0, 3});
        SaveData.level = 12;
        SaveData.loadGame();
        assertEquals(0, SaveData.level);
        assertEquals(0, SaveData.rank);

        SaveData.level = 42;
        SaveData.finished = true;
        SaveData.gold = 99;
        SaveData.saveGame();
        SaveData.loadGame();
        assertEquals(0, SaveData.level);
        assertFalse(SaveData.finished);
        assertEquals(0, SaveData.gold);
    }
}
