import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the frame loop at frameDelay pacing and passes key events to the current screen.
 */
final class GameCanvas extends Canvas implements Runnable {
    static GameCanvas instance;

    // The key that was pressed is sent to the screen so that when next screen is
    // set it could do something to the special key
    public static int pendingKey = 0;

    // The key currently held down, used for key repeat
    public static int heldKey = 0;

    // Counts key presses, so a frame clears only the key it passed on
    private int presses = 0;

    int width;
    int height;

    // Logical properties of the canvas
    public BaseScreen current = null;
    public int frameDelay = 50; // 50 ms per frame, i.e. 20 FPS

    private boolean running = false;

    Graphics backBuffer = null;
    Image backImage = null;

    // Time of the last key event sent to the screen, -1 after the key is released
    long keyDownTime = -1;

    // Delay in ms before a held key is repeated
    long repeatDelay;

    // Refreshed every 25 seconds by the main loop
    long lastActivity = 0;

    /**
     * Resumes the screen. A lyric screen is created anew rather than resumed, and a failure there
     * is ignored.
     */
    protected final void showNotify() {
        current.setPaused(false);
        if (current instanceof MenuScreen) MusicPlayer.play(0, true);
        else if (current instanceof LevelScreen) try {
            setScreen(new LevelScreen());
        } catch (Exception e) {
        }
    }

    /**
     * Music stops before the screen is marked paused. The loop then skips update and keys.
     */
    protected final void hideNotify() {
        if (current instanceof GameBoard ||
                current instanceof MenuScreen || current instanceof LevelScreen)
            MusicPlayer.stop();
        current.setPaused(true);
    }

    // The first screen is the main menu
    public GameCanvas() {
        // Do initializations
        this.setFullScreenMode(true);
        // Set before the first screen is created, so code run by setScreen can reach the canvas.
        instance = this;
        // Prepare the intro track
        MusicPlayer.playTrack(0);
        // Loaded before the first screen, so the menu starts with the restored state.
        SaveData.loadGame();
        setScreen(new MenuScreen(MenuScreen.ST_SPLASHTEXT));
        height = getHeight();
        width = getWidth();
    }

    /**
     * Passing the current screen again does nothing. The old screen is released before the new
     * one's init, and an init failure still leaves the new screen current.
     */
    public final void setScreen(BaseScreen scr) {
        try {
            if (current != scr) {
                if (current != null) current.release();
                current = scr;
                scr.init();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A second call only shows the canvas again, and no second loop thread starts.
     */
    public final void start() {
        Display.getDisplay(Kernel.instance).setCurrent(this);
        // Start the main loop of the canvas-based game
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    /**
     * Checks whether the key is one of the direction keys that repeat while held.
     *
     * @param key The integer code of the key that should be checked if it is one of the special ones
     * @return True if key is one of the arrows otherwise false
     */
    private static boolean isGameKey(int key) {
        // Only these keys repeat while held.
        return key == -61 || key == -62 || key == -59 || key == -60
                || key == '2' || key == '4' || key == '8' || key == '6';
    }

    /**
     * Stops the game loop
     */
    public final void stop() {
        running = false;
    }

    public final void run() {
        long t1, t2, deltaT = 0;
        t1 = System.currentTimeMillis();
        while (running) {
            if (System.currentTimeMillis() - lastActivity > 1000 * 25) {
                lastActivity = System.currentTimeMillis();
            }
            try {
                // Handle the game pause. No events are sent into the screen while it is paused
                t1 = System.currentTimeMillis();
                t2 = System.currentTimeMillis();
                // While paused, no key, update or repeat happens, but painting
                // goes on.
                if (!current.isPaused()) {
                    // Pass the pending key to the screen
                    int key, seen;
                    synchronized (this) {
                        key = pendingKey;
                        seen = presses;
                    }
                    current.changeScreen(key);
                    if (key != 0) {
                        current.handleKey();
                        // The repeat delay is measured from the moment a key is passed on.
                        keyDownTime = System.currentTimeMillis();
                    }
                    // Do screen specific actions in each screen update, i.e. animation steps flipping and such
                    current.update();
                    // Repeat a held direction key once its delay has passed
                    if (isGameKey(heldKey) && System.currentTimeMillis() - keyDownTime > repeatDelay)
                        if (!(current instanceof LevelScreen)) {
                            // Force another key hit
                            pendingKey = heldKey;
                            // Reset the timer timer
                            keyDownTime = System.currentTimeMillis();
                            // Reduce the repeat delay
                            repeatDelay = 250;
                        } else clearKey(seen);
                    else clearKey(seen); // The key is not hold not will be, so stop propagating it into the handler
                }
                // serviceRepaints finishes the paint inside this frame before the sleep is worked
                // out.
                repaint();
                serviceRepaints();
                // Get the time elapsed, and if it is lesss than frameDelay sleep for the remaining amout of ms.
                t2 = System.currentTimeMillis() - t1;
                // Example: a 30 ms frame sleeps 20 ms. A 45 ms frame leaves 5, which is not over
                // 10, so it only yields.
                deltaT = frameDelay - t2;
                if (deltaT > 10) Thread.sleep(deltaT);
                else Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the key this frame passed on, unless another press came while the frame ran: that
     * key stays for the next frame.
     */
    private synchronized void clearKey(int seen) {
        if (presses == seen) pendingKey = 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        // -11 is folded into -26, so screens handle one code.
        keyCode = keyCode == -11 ? -26 : keyCode;
        // Any key press unpauses a paused screen.
        if (current.isPaused()) current.setPaused(false);
        pendingKey = keyCode;
        presses++;
        heldKey = keyCode;
        // The first repeat comes after 600 ms, later ones every 250 ms.
        repeatDelay = 600;
    }

    /**
     * Releasing ends repeats. keyDownTime -1 only matters until the next key is passed on.
     */
    protected final void keyReleased(int keyCode) {
        heldKey = 0;
        keyDownTime = -1;
    }

    /**
     * Paints the canvas.
     * <p>The current screen is drawn into an off-screen image which is then copied
     * onto the real canvas</p>
     *
     * @param g The graphics implementation
     */
    public final synchronized void paint(Graphics g) {
        // The back buffer is made once, using width and height read in the constructor.
        if (backImage == null) {
            backImage = Image.createImage(width, height);
            backBuffer = backImage.getGraphics();
        }
        // A failed screen paint still copies the previous buffer contents.
        try {
            current.paint(backBuffer);
        } catch (Exception e) {
        }
        g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final int mapKey(int keyCode) {
        return getGameAction(keyCode);
    }
}
