import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet (Kernel) in MicroEmulator, headless and in this JVM, and presses the
 * phone's keys on its canvas as a player would. Surefire gives each test class a JVM of its own.
 */
final class Phone {
    static final int L = -1, R = -4, FIRE = -26, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;

    /** Starts the MIDlet with the built JAD, plus extra JAD lines such as "More-Games: url". */
    static void start(String... extraJadLines) throws Exception {
        File jad = File.createTempFile("puzzle", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("target/puzzle.jad")), "UTF-8"));
            for (String line : extraJadLines) out.write(line + "\n");
        }
        Headless.main(new String[] {"--device", "device/device.xml", "--rms", "memory",
                "--appclassloader", "system", "Kernel", "--propertiesjad", jad.getPath()});
        waitFor(() -> GameCanvas.instance != null && GameCanvas.instance.current != null, 10000);
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The game loop's thread, found by its run method. */
    private static Thread loop() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : e.getValue())
                if (f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run")) return e.getKey();
        throw new AssertionError("no game loop");
    }

    /** True while the loop sleeps between two frames. */
    private static boolean betweenFrames(Thread loop) {
        StackTraceElement[] s = loop.getStackTrace();
        return loop.getState() == Thread.State.TIMED_WAITING && s.length > 0 && s[0].getMethodName().equals("sleep");
    }

    /** Presses and releases a key between two frames, then waits until a frame has taken it. */
    static void press(int key) {
        Thread loop = betweenFrames(() -> {
            GameCanvas.instance.keyPressed(key);
            GameCanvas.instance.keyReleased(key);
        });
        waitFor(() -> GameCanvas.pendingKey == 0 && (betweenFrames(loop) || destroyed()), 5000);
    }

    /** True once the MIDlet has been destroyed: its game loop then never gets past a repaint. */
    static boolean destroyed() {
        return org.microemu.MIDletBridge.getMIDletContext(Kernel.instance) == null;
    }

    /** Runs code on the game's side between two frames, as a screen change would; returns the loop. */
    static Thread betweenFrames(Runnable code) {
        Thread loop = loop();
        waitFor(() -> betweenFrames(loop), 5000);
        code.run();
        return loop;
    }

    /**
     * Brings the phone to the main menu: the first time through the start (English, sound on),
     * later as the program returns there itself.
     */
    static MenuScreen mainMenu() throws Exception {
        if (GameCanvas.instance == null) {
            start();
            pastLogo();
            if (MenuScreen.state == MenuScreen.ST_LANGLIST) press(FIRE);
            press(FIRE);
        } else {
            betweenFrames(() -> GameCanvas.instance.setScreen(new MenuScreen(MenuScreen.ST_MAINMENU)));
        }
        waitFor(() -> MenuScreen.state == MenuScreen.ST_MAINMENU, 5000);
        return (MenuScreen) GameCanvas.instance.current;
    }

    /**
     * A new start on the same phone memory: the start-up state the program keeps in memory is
     * dropped, and the first screen begins again with the logo.
     */
    static void restart() {
        betweenFrames(() -> {
            MenuScreen.initialized = false;
            SaveData.nickLength = 0;
            GameCanvas.instance.setScreen(new MenuScreen(MenuScreen.ST_SPLASHTEXT));
        });
        pastLogo();
    }

    static void press(int... keys) {
        for (int key : keys) press(key);
    }

    /** Reads a private field of a screen, for state the screens keep to themselves. */
    static Object get(Object screen, String name) {
        try {
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text as the game stores it. */
    static byte[] text(String s) {
        return GameScreens.encodeText(s);
    }

    /** Waits out the 6 s logo. */
    static void pastLogo() {
        waitFor(() -> MenuScreen.state != MenuScreen.ST_SPLASHTEXT, 10000);
    }
}
