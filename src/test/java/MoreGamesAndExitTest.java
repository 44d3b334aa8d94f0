/*
 * Runs two ordered tests on one MIDlet started with a More-Games line in its JAD: the first checks
 * that the menu item passes that URL to platformRequest and stays on the main menu. The second
 * answers yes to exit and checks the MIDlet is destroyed, so it must run last, which
 * NAME_ASCENDING with the a_ and b_ names ensures.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** A JAD with More-Games; the MIDlet is destroyed by the last test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesAndExitTest {
    /**
     * Set by the proxy below to the URL given to platformRequest; static so the lambda can write
     * it.
     */
    static String requested;

    @Test
    public void a_moreGamesAsksThePhoneToOpenTheUrl() throws Exception {
        Phone.start("More-Games: http://localhost/more-games");
        Phone.pastLogo();
        // The two FIREs pass the language list and the sound question.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor(() -> MenuScreen.state == MenuScreen.ST_MAINMENU, 5000);
        // The phone's browser: it records the request and opens nothing.
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest")) return method.invoke(phone, args);
                    requested = (String) args[0];
                    return false;
                }));

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // item 155 follows the nick item
        assertEquals("http://localhost/more-games", requested);
        assertEquals(MenuScreen.ST_MAINMENU, MenuScreen.state);
    }

    @Test
    public void b_exitAnsweredYesDestroysTheMidlet() throws Exception {
        // R on the main menu opens the exit question, titled with textStrings[8]; FIRE answers
        // yes.
        Phone.press(Phone.R);
        assertEquals(MenuScreen.ST_EXITGAME, MenuScreen.state);
        assertArrayEquals(GameScreens.textStrings[8], GameCanvas.instance.current.titleText);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.destroyed());
    }
}
