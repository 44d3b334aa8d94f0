import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State 1 shows the level info over the map. State 2 shows lyrics advanced by the song timings.
 */
final class LevelScreen extends BaseScreen {
    private byte[][] lines; // Wrapped lyric lines
    long pausedTotal = 0, pauseStart = 0; // Total paused time and the start of the current pause
    // Start time of the lyrics, later the time the last line was reached
    private long finishTime = 0;

    private int[] timings; // Time in milliseconds from start when the lyrics advance
    private int index = 0; // The next timing entry
    private int streak = 0; // Lines shown on the current slide
    private int lineIndex = 0; // The current slide
    private int[] lineLengths; // Lines of the lyrics per 'slide'
    private int slideCount = 0; // Number of slides
    private int hits = 0;
    private int state = 0;

/*
    * lineStart has length equal to the number of the slides. Each entry is the number of
    * timed line breaks up to the end of that slide
 */
    private int[] lineStart;

    // Logical state variables
    boolean redrawBackground = true;
    boolean redrawText = true;

    /**
     *
     * Creates an instance
     */
    LevelScreen() {

    }

    /**
     * In state 1 builds the wrapped info text in bodyLines and sets its soft keys.
     */
    private void enterState(int state) {
        this.state = state;
        if (state == 1) {
            // Build the level info text
            bodyText = SaveData.nickLength == 0 ? GameScreens.textStrings[150] : SaveData.getNick(); // Load the player name
            bodyText = GameScreens.replaceBytes(GameScreens.textStrings[46], GameScreens.nameToken, bodyText);
            // The number shown is SaveData.level / 7 + 1, e.g. level 15 gives 3.
            bodyText = GameScreens.joinBytes(bodyText, GameScreens.replaceBytes(GameScreens.textStrings[47], GameScreens.worldToken, GameScreens.encodeNumber(SaveData.level / 7 + 1)), true);
            // One text entry per group of 7 levels, starting at entry 48.
            bodyText = GameScreens.joinBytes(bodyText, GameScreens.textStrings[48 + SaveData.level / 7], false);
            bodyLines = GameScreens.wrapText(bodyText, 121, (byte) 4);
            // Set the initial menu key set
            setSoftKeys(133, 0, 130, 0);
        }
    }

    /**
     * GameCanvas.hideNotify passes true. Only state 2
     * tracks the pause time.
     */
    protected final void setPaused(boolean paused) {
        super.setPaused(paused);
        if (state == 2) { // During the game i.e. lyrics running
            if (paused) { // Pause
                pauseStart = System.currentTimeMillis();
            } else { // Resume
                // Added to the start time in update, so lyric timings do not run on while the game
                // is paused.
                pausedTotal += System.currentTimeMillis() - pauseStart; // Accumulate the paused time
                // Need to fully redraw the body the screen
                redrawBackground = true;
                redrawText = true;
            }
        }
    }

    protected final void handleKey() {
        // Level selection cheat
        if (GameBoard.cheatMode) {
            // The cheat keeps the level within 0..41.
            if (keyCode == '6' && SaveData.level < 41) SaveData.level++;
            if (keyCode == '4' && SaveData.level > 0) SaveData.level--;
        }
        // The BACK has different key set usage.
        if (state == 1) {
            switch (keyCode) {
                // -26 is also the code GameCanvas.keyPressed turns -11 into.
                case -26:
                case -1:
                case 53:
                    // Start the level
                    GameCanvas.instance.setScreen(new GameBoard(14));
                    break;
                case -4:
                    GameCanvas.instance.setScreen(new MenuScreen(MenuScreen.ST_MAINMENU));
                    break;
            }
        } else {
            switch (keyCode) {
                case -26:
                case -1:
                case 53:
                    // Level 42 follows the final level. The game returns to the menu and the level
                    // restarts at 0.
                    if (SaveData.level == 42) {
                        // - Check if we are after the final level i.e. finished the game, then go to the main menu
                        GameCanvas.instance.setScreen(new MenuScreen(MenuScreen.ST_MAINMENU));
                        SaveData.level = 0;
                    } else {
                        // Progress moves on before the info state is shown, and the lyric music is
                        // stopped.
                        SaveData.progress++;
                        enterState(1);
                        MusicPlayer.releasePlayer(true);
                    }
                    break;
            }
        }
    }

    /**
     * finishTime holds the lyric start until the last timing is reached, then the moment it was
     * reached.
     */
    protected final void update() {
        long time;
        if (state == 2) {
            // Normal mode
            time = System.currentTimeMillis();
            if (index >= timings.length) {
                // Last line of the lyrics, wait for some time
                if (time - finishTime >= 2000) {
                    if (SaveData.level == 42) {
                        // - Check if we are after the final level i.e. finished the game, then go to the main menu
                        GameCanvas.instance.setScreen(new MenuScreen(MenuScreen.ST_MAINMENU));
                        SaveData.level = 0;
                        return;
                    }
                    enterState(1);
                    SaveData.progress++;
                }
                return;
            }

            // Timings are relative to the start minus paused time. Example: start at 1000 ms, 300
            // ms paused, timing 5000 fires at 6300 ms.
            if (finishTime > 0 && time - (finishTime + pausedTotal) >= timings[index]) {
                // lineStart is cumulative, so when index reaches it the current slide is done.
                // streak resets and becomes 1 for the first line of the next slide.
                if (lineStart[lineIndex] == index) {
                    streak = 0;
                    lineIndex++;
                    hits++;
                    redrawBackground = true;
                    redrawText = true;
                }
                // Next lines
                streak++;
                index++;
                redrawText = true;
                // Check if we just reached very last line ?
                if (index >= timings.length) {
                    finishTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * A failed map image load is ignored and spareImage stays null.
     */
    protected final void init() throws Exception {
        try {
            System.gc();
            spareImage = Image.createImage("/map.png");
        } catch (Exception e) {
        }
        SaveData.introSeen = true;
        // Lyrics play only on a level that is a multiple of 7 whose stage equals progress, e.g.
        // level 14 with progress 2, or on level 42.
        if (SaveData.level % 7 == 0 && SaveData.level / 7 == SaveData.progress || SaveData.level == 42) {
            // Show the lyrics of the reached stage
            state = 2;
            // Nevertheless, begin playing music
            loadLevel(SaveData.level / 7);
            setSoftKeys(138, 0, -1, 0);
            if (SaveData.level == 42) {
                // The last level is reached, the game is finished
                SaveData.finished = true;
                // This save holds level 42 with finished set, so the next loadGame resets the
                // save.
                SaveData.saveGame();
            }
        } else {
            // Show the level info
            MusicPlayer.releasePlayer(true);
            enterState(1);
        }
    }

    protected final void release() {
        spareImage = null;
        System.gc();
    }

    public final void paint(Graphics g) {
        if (state == 1) {
            // Info
            GameScreens.drawScreen(g, 2);
            g.setClip(0, 0, 132, 176);
            g.drawImage(spareImage, 0, 68, 20);
            GameScreens.drawFrame(g, 0, 0, 132, 68, 0);
            // Path. Lines between marks
            int px, py;
            // Two byte pairs per passed level. Even entries draw a 4x4 square from bgImage, odd
            // entries a 2x2 red dot, and only below 81.
            int marksCount = SaveData.level * 2;
            for (int i = 0; i < marksCount; i++) {
                px = GameScreens.levelData[1545 + i * 2];
                py = GameScreens.levelData[1545 + i * 2 + 1];
                // Stored bytes are read unsigned, e.g. -56 becomes 200.
                py = py < 0 ? 256 + py : py;
                px = px < 0 ? 256 + px : px;
                py += 77;
                g.setColor(0xff0000);
                if (i % 2 == 0) {
                    // Square mark of 4*4 size
                    g.setClip(px, py, 4, 4);
                    g.drawImage(bgImage, px - 73, py, 20);
                } else {
                    if (i < 81) {
                        g.setClip(px, py, 2, 2);
                        g.fillRect(px, py, 2, 2);
                    }
                }
            }
            // Marker of the current level
            px = GameScreens.levelData[1545 + marksCount * 2];
            py = GameScreens.levelData[1545 + marksCount * 2 + 1];
            py = py < 0 ? 256 + py : py;
            px = px < 0 ? 256 + px : px;
            py += 77;
            g.setClip(px - 5 + 1, py - 17 + 4, 10, 17);
            g.drawImage(bgImage, px - 5 + 1 - 22, py - 17 + 4 - 25, 20);
            // Draw text
            GameScreens.setFontMode((byte) 4);
            GameScreens.drawLines(g, bodyLines, 66, 12, 17, 0);
            // SK
            drawSoftKeys(g);
        } else {
            // Normal text mode
            if (redrawBackground) {
                GameScreens.drawScreen(g, 3);
                // Draw frame rect/rounded rect
                GameScreens.drawFrame(g, 0, 0, 132, 176 - 17, 0);
            }
            // Draw the lyrics
            if (redrawText) {
                int lastLinesCount = 0;
                // Sums the lines of all earlier slides, e.g. slide 2 starts at line 26.
                for (int i = 0; i < lineIndex; i++) lastLinesCount += lineLengths[i];
                GameScreens.drawParagraphs(g, lines, lastLinesCount, lineLengths[lineIndex], streak, 66, 10, redrawBackground, 17);
                redrawText = false;
            }
            drawSoftKeys(g);
            if (redrawBackground) redrawBackground = false;
        }
    }

    private void loadLevel(int levelNo) {
        parseLevel(levelNo);
        hits = 0;
        MusicPlayer.play(1, false);
        finishTime = System.currentTimeMillis();
    }

    /**
     * Song data: byte 0 holds the timing count, then 4 big endian bytes per timing, and the
     * remaining bytes are lyrics.
     */
    private void parseLevel(int levelNo) {
        int i;
        byte[] data = GameScreens.readSong(levelNo);
        timings = new int[data[0]];
        for (i = 0; i < timings.length; i++) {
            int b1 = data[1 + i * 4];
            b1 = b1 < 0 ? b1 + 256 : b1;
            int b2 = data[2 + i * 4];
            b2 = b2 < 0 ? b2 + 256 : b2;
            int b3 = data[3 + i * 4];
            b3 = b3 < 0 ? b3 + 256 : b3;
            int b4 = data[4 + i * 4];
            b4 = b4 < 0 ? b4 + 256 : b4;
            // Bytes 0, 0, 0x13, 0x88 give 5000 ms.
            timings[i] = (b1 << 8 << 8 << 8) | (b2 << 8 << 8) | (b3 << 8) | b4;
        }
        // data[0] == num of entries
        i = 1 + timings.length * 4;
        byte[] lyrics = new byte[data.length - i];
        System.arraycopy(data, i, lyrics, 0, lyrics.length);
        lines = GameScreens.wrapText(lyrics, 122, (byte) 4);
        int lineCount = lines.length;
        // So determine the number of the slides and distribute the lines onto the slides
        i = lineCount % 13;
        slideCount = lineCount / 13 + (i != 0 ? 1 : 0);
        lineLengths = new int[slideCount];
        lineStart = new int[slideCount];
        i = 0;
        for (int j = 0; j < slideCount; j++) {
            lineLengths[j] = lineCount > 13 ? 13 : lineCount;
            lineStart[j] = countLineHits(j, i, i + lineLengths[j]);
            i += lineLengths[j];
            lineCount -= lineLengths[j];
        }
    }

    /**
     * Counts, for each line in [start, end), every soft break plus the line end. A final soft
     * break counts once. The total is added to the previous slide's count, making lineStart
     * cumulative.
     */
    private int countLineHits(int paragraph, int start, int end) {
        int result = 0, wrappedLines = 0;
        for (int i = start; i < end; i++) {
            int lineLength = lines[i].length;
            for (int j = 0; j < lineLength; j++) {
                if (lines[i][j] == GameScreens.softBreakCode || j == lines[i].length - 1) {
                    result++;
                }
            }
        }
        return result + (paragraph > 0 ? lineStart[paragraph - 1] : 0);
    }
}
