/*
 * Runs two ordered tests on one MIDlet in one JVM: the first starts on empty memory and walks the
 * first-run path, choosing French and sound on, into the first level's board. The second restarts
 * on the memory the first left and checks that French is loaded, the language list is skipped and
 * answering no turns sound and music off. NAME_ASCENDING with the a_ and b_ prefixes makes b_ run
 * after a_, on whose saved records it depends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A first start with empty phone memory, then a second start on the records it saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {
    /**
     * Compares the first bytes of text with the prefix as the game encodes it; a text shorter than
     * the prefix is false rather than compared against the zero padding copyOf would add.
     */
    static boolean startsWith(byte[] text, String prefix) {
        byte[] p = Phone.text(prefix);
        return text.length >= p.length && Arrays.equals(p, Arrays.copyOf(text, p.length));
    }

    @Test
    public void a_firstStartReachesTheBoardThroughTheLanguageListSoundQuestionSplashStoryAndMap() throws Exception {
        Phone.start();
        Phone.pastLogo();
        assertEquals(MenuScreen.ST_LANGLIST, MenuScreen.state);

        Phone.press(Phone.DOWN, Phone.FIRE); // French
        assertEquals(MenuScreen.ST_SOUNDSETUP, MenuScreen.state);
        // The lang record keeps the list position as ASCII text: one DOWN from the first entry
        // gives index 1.
        assertArrayEquals("1".getBytes(), SaveData.readRecord("lang"));

        Phone.press(Phone.FIRE); // sound: yes
        assertEquals(MenuScreen.ST_SPLASH, MenuScreen.state);
        assertTrue(SaveData.soundEnabled && SaveData.musicEnabled);
        Phone.waitFor(() -> MenuScreen.state == MenuScreen.ST_MAINMENU, 5000);
        assertTrue(startsWith(GameCanvas.instance.current.titleText, "Bienvenue"));

        Phone.press(Phone.FIRE); // new game, the first item shown
        assertTrue(GameCanvas.instance.current instanceof LevelScreen);
        LevelScreen story = (LevelScreen) GameCanvas.instance.current;
        assertEquals(2, Phone.get(story, "state"));

        Phone.press(Phone.FIRE); // skip the story
        assertEquals(1, Phone.get(story, "state"));

        Phone.press(Phone.FIRE); // play
        assertTrue(GameCanvas.instance.current instanceof GameBoard);
        GameBoard board = (GameBoard) GameCanvas.instance.current;
        // The first level's five targets, each row a colour from 28 to 32 paired with 6.
        int[][] targets = {{28, 6}, {29, 6}, {30, 6}, {31, 6}, {32, 6}};
        assertTrue(Arrays.deepEquals(targets, board.stageTargets));
    }

    @Test
    public void b_secondStartSkipsTheListLoadsTheSavedLanguageAndTakesNoToSound() throws Exception {
        Phone.restart();
        // The saved lang record skips the language list, and textStrings[0], the sound question,
        // is already in French.
        assertEquals(MenuScreen.ST_SOUNDSETUP, MenuScreen.state);
        assertTrue(startsWith(GameScreens.textStrings[0], "Voulez-vous"));

        Phone.press(Phone.R); // sound: no
        assertFalse(SaveData.soundEnabled || SaveData.musicEnabled);
        assertEquals(MenuScreen.ST_SPLASH, MenuScreen.state);
        Phone.waitFor(() -> MenuScreen.state == MenuScreen.ST_MAINMENU, 5000);
    }
}
