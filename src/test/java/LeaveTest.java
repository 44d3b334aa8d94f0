/*
 * Checks that on a first start the right soft key on the language list destroys the MIDlet instead
 * of choosing a language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaveTest {
    @Test
    public void rightSoftKeyOnTheFirstRunLanguageListLeavesTheProgram() throws Exception {
        Phone.start();
        Phone.pastLogo();
        assertEquals(MenuScreen.ST_LANGLIST, MenuScreen.state);
        Phone.press(Phone.R);
        assertTrue(Phone.destroyed());
    }
}
