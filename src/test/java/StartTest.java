/*
 * Starts the app through the phone harness, waits up to five seconds for the game canvas to be
 * displayed, then checks that the menu opens in its splash-text state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsCanvasWithMenuScreenFirstState() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Display.getDisplay(Kernel.instance).getCurrent() == GameCanvas.instance, 5000);
        assertTrue(GameCanvas.instance.current instanceof MenuScreen);
        assertEquals(MenuScreen.ST_SPLASHTEXT, MenuScreen.state);
    }
}
