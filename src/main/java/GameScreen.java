/*
 * Drives the screens shown before a LevelScreen is handed to GameCanvas, as a state machine held
 * in the static state field. The states are a timed logo (0), a language list (1), a sound prompt
 * (2), a timed splash (3), the main menu (4), options (5), nickname entry (6), a scrolled page
 * (7), a text page (8), an exit confirmation (9) and a restart confirmation (10). init reads
 * application properties once per run. update advances the timed states and loads images.
 * handleKey remaps keys and moves between states. paint redraws the whole screen only while
 * needsRepaint is set. Most transitions go through setState, but some menu actions assign state
 * directly and fill the title, body and soft keys themselves.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    /**
     * Static so the property and language setup in init runs once per application run, not once
     * per screen instance.
     */
    public static boolean initialized = false;
    /**
     * Set by every state change and key press and cleared by paint, which draws nothing while it
     * is false.
     */
    private boolean needsRepaint = true;
    /**
     * 0 when GameData.completed is true, otherwise 1; menuCursor never moves below it, so the
     * first menu entry can only be reached once the game is completed.
     */
    private byte firstItem = 0;
    /**
     * Index into visibleItems of the highlighted menu entry; handleKey turns it into an action and
     * paint derives the five-row window from it.
     */
    private byte menuCursor = 0;
    /**
     * Index into languageCodes of the highlighted language; static, and reset to 0 whenever the
     * options screen reopens the list.
     */
    private static int languageIndex = 0;
    /**
     * Becomes true the first time setState builds the menu. After that, the language list returns
     * to options instead of the sound prompt, and its -7 key no longer destroys the application.
     */
    private boolean resumable = false;
    /**
     * Static, so the value set by the constructor's setState is the one init and update test, and
     * every instance shares it.
     */
    public static int state = 0;
    /**
     * Start time in milliseconds of a timed state, 0 or 3; update moves on once more than 3000 ms
     * have passed.
     */
    private long stateStartTime = -1L;
    private Image logoImage;
    private Image splashImage;
    /**
     * -1 while no cheat sequence is being collected; otherwise it holds the raw key codes received
     * so far, packed by shift and OR.
     */
    private int cheatProgress = -1;
    /**
     * Number of keys packed into cheatProgress, with the starting '#' counted as the first.
     */
    private byte cheatStep = 0;
    /**
     * Created anew on every setState(4), holding the saved nickname or the default name; state 6
     * edits it, and update ticks it while it is locked.
     */
    public MultiTapInput menuPanel;
    /**
     * Read from the More-Games property. When it is non-null, fullMenuItems is used and its extra
     * entry leads to openMoreGames.
     */
    private static String moreGamesUrl = null;
    /**
     * MIDlet-Version encoded by GameData2.encodeText, or GameData2.scoreDigits when the property
     * is absent; it appears on the state 8 page.
     */
    private static byte[] versionText = null;
    private static byte[] copyrightText = null;
    /**
     * Each entry is a langStrings index for one menu label. It differs from reducedMenuItems only
     * by 155 at position 4.
     */
    private static int[] fullMenuItems = new int[]{2, 3, 4, 5, 155, 6, 7, 8};
    private static int[] reducedMenuItems = new int[]{2, 3, 4, 5, 6, 7, 8};
    /**
     * Set once in init to one of the two arrays above; menuCursor indexes it.
     */
    private static int[] visibleItems = null;
    /**
     * One code per letter of the Default-Languages property, kept in property order; the list
     * screen shows them in that order.
     */
    private static byte[] languageCodes = null;

    public final void setPaused(boolean paused) {
        super.setPaused(paused);
    }

    /**
     * True whenever state is 9, the screen where -5 destroys the application and -7 returns to the
     * menu.
     */
    public final boolean isFinished() {
        if (state == 9) {
            return true;
        }
        return false;
    }

    /**
     * Fills the title, body lines and soft keys for the target state, then stores the state and
     * asks for a repaint. States with no case here (0, 1, 6, 7, 8 and 10) are only stored.
     */
    private void setState(int newState) {
        switch (newState) {
            case 2:
                // Wraps the body text to the screen width minus twice the advance of character 54,
                // leaving one such margin on each side.
                this.setBodyLines(GameData2.langStrings[0], ScreenLayout.screenWidth - (GameData2.getCharAdvance(54) << 1));
                this.setSoftKeys(134, 0, 135, 0);
                break;
            case 3:
                // Restarts the timer so the splash stays for 3000 ms before update calls
                // setState(4).
                this.stateStartTime = System.currentTimeMillis();
                this.setSoftKeys(-1, 0, -1, 0);
                break;
            case 4:
                GameData2.setFontStyle((byte) 5);
                // Sizes the buffer to the saved nickname, or to the default name in
                // langStrings[150] when nickLength is 0. Example: nickLength 5 gives a 5-byte
                // buffer copied from getNick.
                byte[] name = new byte[GameData.nickLength == 0 ? GameData2.langStrings[150].length : GameData.nickLength];
                int len = GameData.nickLength == 0 ? GameData2.langStrings[150].length : GameData.nickLength;
                if (GameData.nickLength == 0) {
                    System.arraycopy(GameData2.langStrings[150], 0, name, 0, len);
                } else {
                    System.arraycopy(GameData.getNick(), 0, name, 0, len);
                }

                // The menu title joins langStrings[1] with the name, so it shows the current
                // nickname.
                this.titleText = GameData2.concatWithSeparator(GameData2.langStrings[1], name, false);
                this.setSoftKeys(143, 0, 8, 0);
                // Marks that the menu has been reached; the language list and update use this to
                // choose where to return and which labels to show.
                this.resumable = true;
                this.menuPanel = new MultiTapInput(name, false, 8, -1, -1);
                break;
            case 5:
                // The options list always opens with its first entry selected.
                this.selection = 0;
                this.setSoftKeys(148, 0, 130, 0);
                this.titleText = GameData2.langStrings[4];
                break;
            case 9:
                this.setBodyLines(GameData2.langStrings[18], ScreenLayout.screenWidth - (GameData2.getCharAdvance(54) << 1));
                this.setSoftKeys(134, 0, 135, 0);
                this.titleText = GameData2.langStrings[8];
        }

        state = newState;
        this.needsRepaint = true;
    }

    public GameScreen(byte newState) {
        this.setState(newState);
    }

    /**
     * Does nothing without a URL. When platformRequest returns true, music stops and the
     * application destroys itself. A false result or any exception goes back to the menu through
     * setState(4), which also rebuilds menuPanel.
     */
    private void openMoreGames() {
        if (moreGamesUrl != null) {
            try {
                boolean launched;
                if (launched = Kernel.instance.platformRequest(moreGamesUrl)) {
                    MusicPlayer.stop();
                    Kernel.instance.destroyApp(true);
                } else {
                    this.setState(4);
                }
            } catch (Exception ex) {
                this.setState(4);
                return;
            }

        }
    }

    public final void onActivityChanged() {
        this.needsRepaint = true;
    }

    /**
     * Three phases run in order. The raw key feeds the cheat sequence. Outside state 6, digit keys
     * are then remapped to navigation codes. Finally the possibly remapped keyCode is dispatched
     * by state.
     */
    public final void handleKey() {
        this.needsRepaint = true;
        // A key sequence starting with '#' toggles cheat mode
        if (this.cheatProgress == -1 && this.keyCode == 35) {
            this.cheatStep = 0;
            this.cheatProgress = 0;
        }

        if (this.cheatProgress != -1) {
            // Each key shifts the packed value two bits left and ORs in the key code. The match
            // with 180223 is checked only when the seventh key, counting the '#', arrives.
            this.cheatProgress <<= 2;
            this.cheatProgress |= this.keyCode;
            ++this.cheatStep;
            if (this.cheatStep == 7 && this.cheatProgress == 180223) {
                BoardScreen.cheatEnabled = !BoardScreen.cheatEnabled;
            }

            // Stops collecting once the sequence is longer than seven keys or the packed value
            // already exceeds the target.
            if (this.cheatStep > 7 || this.cheatProgress > 180223) {
                this.cheatProgress = -1;
                this.cheatStep = 0;
            }
        }

        // State 6 is skipped so that raw digits reach menuPanel for text entry. Elsewhere -6 and
        // '5' act as -5, '8' acts as -2 and '2' acts as -1.
        if (state != 6) {
            if (this.keyCode == -6 || this.keyCode == 53) {
                this.keyCode = -5;
            }

            if (this.keyCode == 56) {
                this.keyCode = -2;
            }

            if (this.keyCode == 50) {
                this.keyCode = -1;
            }
        }

        // Runs after this key has been packed, so a remapped up or down key cancels any cheat
        // sequence in progress.
        if (this.keyCode == -2 || this.keyCode == -1) {
            this.cheatProgress = -1;
            this.cheatStep = 0;
        }

        switch (state) {
            case 1:
                switch (this.keyCode) {
                    case -7:
                        // Once the menu has been reached, -7 returns to options; before that, it
                        // exits the application.
                        if (this.resumable) {
                            this.setState(5);
                            return;
                        }

                        Kernel.instance.destroyApp(true);
                        break;
                    case -5:
                        // The language code, not the list index, is saved as decimal text and read
                        // back in update as one digit. Example: code 3 is saved as "3", read
                        // as byte 51, and 51 minus 48 gives 3.
                        GameData2.loadLanguage(languageCodes[languageIndex]);
                        byte code = languageCodes[languageIndex];
                        GameData.writeRecord("lang", (new StringBuffer()).append(code).append("").toString().getBytes());
                        if (this.resumable) {
                            this.setState(5);
                            return;
                        }

                        this.setState(2);
                        break;
                    case -2:
                        // Clamped to the list, so pressing down on the last language does nothing.
                        if (languageIndex < languageCodes.length - 1) {
                            ++languageIndex;
                        }
                        break;
                    case -1:
                        if (languageIndex > 0) {
                            --languageIndex;
                        }
                }

                return;
            case 2:
                switch (this.keyCode) {
                    case -7:
                        // Either answer leads to the splash. -7 turns both sound and music off,
                        // and -5 turns both on and starts track 0 looping.
                        GameData.soundEnabled = false;
                        GameData.musicEnabled = false;
                        this.setState(3);
                        break;
                    case -5:
                        GameData.soundEnabled = true;
                        GameData.musicEnabled = true;
                        MusicPlayer.play(0, true);
                        this.setState(3);
                }

                return;
            // The splash ignores keys; only the timer in update ends it.
            case 3:
            default:
                return;
            case 4:
                switch (this.keyCode) {
                    case -7:
                        this.setState(9);
                        return;
                    case -5:
                        int cursor = this.menuCursor;
                        // With the extra "more games" entry, map the cursor back onto the fixed actions
                        if (moreGamesUrl != null) {
                            // Example with the full list: cursor 4 (entry 155) becomes 9, cursor 5
                            // becomes 4 and cursor 7 becomes 6. Cursors below 4 are unchanged.
                            if (cursor == 4) {
                                cursor = 9;
                            } else if (cursor > 3) {
                                --cursor;
                            }
                        }

                        switch (cursor) {
                            case 0:
                                GameCanvas.instance.setScreen(new LevelScreen());
                                break;
                            case 1:
                                // A completed game asks for confirmation in state 10 before
                                // resetGame. Otherwise the level screen opens at once. State is
                                // assigned directly, so the title, body and keys are set here.
                                if (GameData.completed) {
                                    state = 10;
                                    this.setSoftKeys(134, 0, 135, 0);
                                    this.titleText = GameData2.langStrings[3];
                                    this.setBodyLines(GameData2.langStrings[152], 150);
                                } else {
                                    GameCanvas.instance.setScreen(new LevelScreen());
                                }
                                break;
                            case 2:
                                this.setState(5);
                                break;
                            case 3:
                                // Enters editing with the panel locked, and shows the default name
                                // when no nickname is saved.
                                state = 6;
                                this.menuPanel.setLocked(true);
                                if (GameData.nickLength == 0) {
                                    this.menuPanel.setText(GameData2.langStrings[150]);
                                }

                                this.titleText = GameData2.langStrings[5];
                                this.setBodyLines(GameData2.langStrings[15], ScreenLayout.screenWidth - 10);
                                this.setSoftKeys(139, 0, 130, 0);
                                break;
                            case 4:
                                state = 7;
                                // The scrolled page always opens at the top; state 7 clamps scroll
                                // to 0..8.
                                this.scroll = 0;
                                this.titleText = GameData2.langStrings[6];
                                this.setSoftKeys(-1, 0, 130, 0);
                                break;
                            case 5:
                                state = 8;
                                this.bodyText = GameData2.concatWithSeparator(GameData2.langStrings[16], versionText, false);
                                this.bodyText = GameData2.concatWithSeparator(this.bodyText, GameData2.langStrings[17], true);
                                this.bodyText = GameData2.concatWithSeparator(this.bodyText, copyrightText, true);
                                this.bodyLines = GameData2.splitLines(this.bodyText, ScreenLayout.playWidth, (byte) 4);
                                this.setSoftKeys(-1, 0, 130, 0);
                                this.titleText = GameData2.langStrings[7];
                                break;
                            case 6:
                                this.setState(9);
                                break;
                            case 9:
                                this.openMoreGames();
                        }
                    // After a -5 action, control falls through to the shared break, so no other
                    // key handling runs.
                    case -6:
                    case -4:
                    case -3:
                    default:
                        break;
                    case -2:
                        // Clamped to the last visible entry; paint uses the same bound for its
                        // down arrow.
                        if (this.menuCursor < visibleItems.length - 1) {
                            ++this.menuCursor;
                        }
                        break;
                    case -1:
                        // Clamped to firstItem, so the first entry stays unreachable until the
                        // game is completed.
                        if (this.menuCursor > this.firstItem) {
                            --this.menuCursor;
                        }
                }

                return;
            case 5:
                switch (this.keyCode) {
                    case -7:
                        this.setState(4);
                        break;
                    case -5:
                        // Entries 0 to 2 toggle sound, music and hints. Any other selection, which
                        // can only be 3, opens the language list.
                        if (this.selection == 0) {
                            GameData.soundEnabled = !GameData.soundEnabled;
                        } else if (this.selection == 1) {
                            GameData.musicEnabled = !GameData.musicEnabled;
                            // Music starts or stops at once so the change is heard without leaving
                            // options.
                            if (GameData.musicEnabled) {
                                MusicPlayer.play(0, true);
                            } else {
                                MusicPlayer.releasePlayer(false);
                            }
                        } else if (this.selection == 2) {
                            GameData.hintsOn = !GameData.hintsOn;
                        } else {
                            // Assigned directly, so setState's bookkeeping is skipped. The title
                            // is cleared, and the highlight restarts at the first language
                            // whatever language is current.
                            state = 1;
                            languageIndex = 0;
                            this.titleText = null;
                        }
                        break;
                    case -2:
                        // Selection 3, the language entry, can only be reached when more than one
                        // language is configured.
                        int maxSelection = 2;
                        if (languageCodes.length > 1) {
                            maxSelection = 3;
                        }

                        if (this.selection < maxSelection) {
                            ++this.selection;
                        }
                        break;
                    case -1:
                        if (this.selection > 0) {
                            --this.selection;
                        }
                }

                return;
            case 6:
                switch (this.keyCode) {
                    case -7:
                        this.setState(4);
                        return;
                    case -6:
                        // An empty name is not saved, and the screen stays in editing.
                        if (this.menuPanel.getText().length > 0) {
                            GameData.saveNick(this.menuPanel.getText(), this.menuPanel.getText().length);
                            this.menuPanel.setLocked(false);
                            this.setState(4);
                        }

                        return;
                    default:
                        // Any other key, including digits left unmapped in this state, goes to the
                        // panel as raw text input.
                        this.menuPanel.pressKey(this.keyCode);
                }

                return;
            case 7:
                switch (this.keyCode) {
                    case -7:
                        this.setState(4);
                        break;
                    case -2:
                        // Scrolling is clamped to the range 0 to 8 whichever way it is pressed.
                        if (this.scroll < 8) {
                            ++this.scroll;
                        }
                        break;
                    case -1:
                        if (this.scroll > 0) {
                            --this.scroll;
                        }
                }

                return;
            case 8:
                if (this.keyCode == -7) {
                    this.setState(4);
                    return;
                }
                // Keys other than -7 are ignored on the text page.
                break;
            case 9:
                switch (this.keyCode) {
                    case -7:
                        this.setState(4);
                        break;
                    case -5:
                        Kernel.instance.destroyApp(true);
                }

                return;
            case 10:
                switch (this.keyCode) {
                    case -7:
                        this.setState(4);
                        break;
                    case -5:
                        // Clears progress before opening the level screen, so play restarts from
                        // the beginning.
                        GameData.resetGame();
                        GameCanvas.instance.setScreen(new LevelScreen());
                }
        }

    }

    /**
     * Runs on every activation. The menu cursor is reset on each call, but property reading and
     * language parsing happen only on the first call of a run.
     */
    public final void init() {
        this.selection = 0;
        // Example: with the game not completed, firstItem and menuCursor become 1, so the
        // highlight starts on the second entry.
        this.firstItem = (byte) (GameData.completed ? 0 : 1);
        this.menuCursor = this.firstItem;
        if (initialized) {
            // Returning to the menu with music enabled restarts track 0.
            if (state == 4 && GameData.musicEnabled) {
                MusicPlayer.play(0, true);
            }

        } else {
            try {
                // Set before loading, so later calls take the short path even if something below
                // throws; the catch swallows the exception and skips any remaining steps.
                initialized = true;
                GameData.loadNick();
                this.logoImage = Image.createImage("/logo.png");
                String version = Kernel.instance.getAppProperty("MIDlet-Version");
                String soundSetting = Kernel.instance.getAppProperty("SOUND_ENABLED");
                String musicSetting = Kernel.instance.getAppProperty("MUSIC_ENABLED");
                // Only the exact text "ON" enables sound or music; a missing property or any other
                // value leaves it off.
                GameData.soundEnabled = soundSetting != null && soundSetting.equals("ON");
                GameData.musicEnabled = musicSetting != null && musicSetting.equals("ON");
                String languages = Kernel.instance.getAppProperty("Default-Languages");
                moreGamesUrl = Kernel.instance.getAppProperty("More-Games");
                if (moreGamesUrl != null) {
                    visibleItems = fullMenuItems;
                } else {
                    visibleItems = reducedMenuItems;
                }

                if (version != null) {
                    versionText = GameData2.encodeText(version);
                } else {
                    versionText = GameData2.scoreDigits;
                }

                copyrightText = GameData2.promptText;
                if (languages == null) {
                    // With no property, all five letters apply, so the list holds five languages.
                    languages = "EFIGS";
                }

                languageCodes = new byte[languages.length()];

                for (int index = 0; index < languages.length(); ++index) {
                    switch (languages.charAt(index)) {
                        case 'E':
                            languageCodes[index] = 0;
                            break;
                        case 'F':
                            languageCodes[index] = 1;
                            break;
                        case 'G':
                            languageCodes[index] = 3;
                            break;
                        case 'I':
                            languageCodes[index] = 2;
                            break;
                        case 'S':
                            languageCodes[index] = 4;
                    }
                }
            } catch (Exception ex) {
            }

            // Starts the 3000 ms logo timer checked in update.
            this.stateStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Drops the references to the logo and splash images loaded by init and update.
     */
    public final void release() {
        this.logoImage = null;
        this.splashImage = null;
    }

    public final void update() {
        switch (state) {
            case 0:
                // Polled on each update until the logo has shown for 3000 ms. Then the remaining
                // images load, any exception is ignored, and the next state is chosen once.
                if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
                    try {
                        this.splashImage = Image.createImage("/splash.png");
                        bgImage = Image.createImage("/frame.png");
                        statueImage = Image.createImage("/statue.png");
                        symbolImage = Image.createImage("/symbols.png");
                        spareImage = Image.createImage("/map.png");
                        gradientImage = Image.createImage("/gradiant.png");
                        GameData2.fontImageSmall = Image.createImage("/fontsmall.png");
                        GameData2.fontImageLarge = Image.createImage("/fontbig.png");
                        GameData2.activeFontImage = GameData2.fontImageLarge;
                    } catch (Exception ex) {
                    }

                    byte[] langRecord = GameData.readRecord("lang");
                    int lang = 0;
                    // The record holds one decimal digit, so subtracting 48 yields the saved
                    // language code.
                    if (langRecord != null) {
                        lang = langRecord[0] - 48;
                    }

                    // With no saved record, several configured languages lead to the list, and a
                    // single one is loaded directly. A saved record skips the list in either case,
                    // and all non-list paths continue to the sound prompt.
                    if (langRecord == null && languageCodes.length > 1) {
                        this.setState(1);
                    } else if (langRecord == null && languageCodes.length == 1) {
                        GameData2.loadLanguage(languageCodes[0]);
                        this.setState(2);
                    } else {
                        GameData2.loadLanguage(lang);
                        this.setState(2);
                    }
                }
                break;
            case 1:
                // Labels come from preset tables indexed by the highlighted language code, so they
                // show in that language before it is loaded. resumable picks presetTags or
                // presetWords for the second label.
                if (this.resumable) {
                    this.needsRepaint = this.setSoftKeyLabels(GameData2.presetShortTexts[languageCodes[languageIndex]], 0, GameData2.presetTags[languageCodes[languageIndex]], 0);
                } else {
                    this.needsRepaint = this.setSoftKeyLabels(GameData2.presetShortTexts[languageCodes[languageIndex]], 0, GameData2.presetWords[languageCodes[languageIndex]], 0);
                }

                // Forced true whatever setSoftKeyLabels returned, so the list redraws on every
                // update.
                this.needsRepaint = true;
                break;
            case 3:
                if (System.currentTimeMillis() - this.stateStartTime > 3000L) {
                    this.setState(4);
                }
                break;
            case 6:
                // The panel is ticked and redrawn only while it is locked, which starts when state
                // 6 is entered from the menu.
                if (this.menuPanel.isLocked()) {
                    this.menuPanel.tick();
                    this.needsRepaint = true;
                }
        }

    }

    public final void paint(Graphics graphics) {
        if (this.needsRepaint) {
            this.needsRepaint = false;
            int zeroOffset = 0;
            int padding = 0;
            // Every repaint starts by clearing the full screen to black, so each state draws from
            // scratch.
            graphics.setColor(0);
            graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            switch (state) {
                case 0:
                    graphics.drawImage(this.logoImage, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3);
                    break;
                case 1:
                    GameData2.drawFrame(graphics, 0);
                    graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    graphics.setColor(14595658);
                    GameData2.setFontStyle((byte) 5);
                    int centerX = ScreenLayout.screenWidth >> 1;
                    // One width, taken from the first configured language's long text plus 4, is
                    // used for every highlight box.
                    int width = GameData2.measureWidth(GameData2.presetLongTexts[languageCodes[0]]) + 4;
                    // Centres the title and list with half of (count + 3) rows above playCenterY.
                    // Example: five languages put 4 rows of lineHeight + 2 above it.
                    int startY = ScreenLayout.playCenterY - (languageCodes.length + 3 >> 1) * (GameData2.lineHeight + 2);
                    GameData2.drawTextLine(graphics, GameData2.presetLongTexts[languageCodes[languageIndex]], ScreenLayout.screenWidth >> 1, startY, 17);
                    // Moves down one row plus an 18-pixel gap, which leaves room for the up arrow
                    // above the list.
                    startY += GameData2.lineHeight + 2 + 18;
                    if (languageIndex > 0) {
                        GameData2.drawArrow(graphics, centerX, startY - GameData2.lineHeight, false);
                    }

                    for (int index = 0; index < languageCodes.length; ++index) {
                        if (index == languageIndex) {
                            // Draws the highlight as an outer box in the current colour with an
                            // inner box one pixel smaller on each side.
                            graphics.setClip(centerX - 1 - (width >> 1), startY - 4, width + 2, GameData2.lineHeight + 2);
                            graphics.fillRect(centerX - 1 - (width >> 1), startY - 4, width + 2, GameData2.lineHeight + 2);
                            graphics.setColor(7887404);
                            graphics.fillRect(centerX - (width >> 1), startY - 3, width, GameData2.lineHeight);
                        }

                        GameData2.drawTextLine(graphics, GameData2.presetTexts[languageCodes[index]], ScreenLayout.screenWidth >> 1, startY, 17);
                        startY += GameData2.lineHeight + 2;
                    }

                    if (languageIndex < languageCodes.length - 1) {
                        GameData2.drawArrow(graphics, centerX, startY, true);
                    }
                    break;
                case 2:
                case 8:
                case 9:
                case 10:
                    GameData2.drawFrame(graphics, 0);
                    GameData2.setFontStyle((byte) 5);
                    GameData2.drawLines(graphics, this.bodyLines, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3, 2);
                    break;
                case 3:
                    graphics.drawImage(this.splashImage, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3);
                    break;
                case 4:
                    int maxWidth = 0;
                    int offsetX = 0;
                    int offsetY = 0;
                    // Example: with the URL, 8 items minus 1 is 7; without it, the reduced list
                    // also gives 7. Only this many labels are measured for the box width.
                    int menuItemCount = moreGamesUrl == null ? visibleItems.length : visibleItems.length - 1;
                    GameData2.setFontStyle((byte) 5);

                    for (int i = 0; i < menuItemCount; ++i) {
                        int itemWidth = GameData2.measureWidth(GameData2.langStrings[visibleItems[i]]);
                        if (maxWidth < itemWidth) {
                            maxWidth = itemWidth;
                        }
                    }

                    maxWidth += 4;
                    // Example: 7 items give 3 rows of lineHeight + 2 above playCenterY.
                    startY = ScreenLayout.playCenterY - (menuItemCount >> 1) * (GameData2.lineHeight + 2);
                    GameData2.drawFrame(graphics, 1);
                    // First visible row of the five-row menu window
                    int drawn = this.firstItem;
                    // Example: full list, firstItem 0, cursor 7 ends at drawn 3, so rows 3 to 7
                    // show the last entry. Reduced list, firstItem 1, cursor 6 gives drawn 2, so
                    // rows 2 to 6 show.
                    if (this.menuCursor >= 3 + this.firstItem) {
                        drawn = 1 + this.firstItem;
                    }

                    if (this.firstItem == 0 && this.menuCursor >= 4) {
                        drawn = 2;
                    }

                    if (moreGamesUrl != null && this.menuCursor >= 5) {
                        drawn = 3;
                    }

                    if (this.menuCursor > this.firstItem) {
                        GameData2.drawArrow(graphics, 17 + (maxWidth >> 1), startY - GameData2.lineHeight, false);
                    }

                    graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    int idx = drawn;

                    // Always draws five rows, from index drawn to drawn + 4.
                    for (int visibleRow = 0; idx < drawn + 5; ++visibleRow) {
                        // Highlights the row whose position in the window equals menuCursor minus
                        // drawn.
                        if (visibleRow == this.menuCursor - drawn) {
                            graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                            graphics.setColor(14595658);
                            graphics.fillRect(14, startY - 4, maxWidth + 2, GameData2.lineHeight + 2);
                            graphics.setColor(7887404);
                            graphics.fillRect(15, startY - 3, maxWidth, GameData2.lineHeight);
                        }

                        GameData2.drawTextLine(graphics, GameData2.langStrings[visibleItems[idx]], 17, startY, 20);
                        // Drawn rows are lineHeight + 4 apart, while startY was centred using
                        // lineHeight + 2.
                        startY += GameData2.lineHeight + 4;
                        ++idx;
                    }

                    // The down arrow shows whenever entries remain below the cursor in the whole
                    // list, not just in the window.
                    if (this.menuCursor < visibleItems.length - 1) {
                        GameData2.drawArrow(graphics, 17 + (maxWidth >> 1), startY, true);
                    }
                    break;
                case 5:
                    GameData2.drawFrame(graphics, 1);
                    // The last argument tells drawMenu whether to include the language entry,
                    // matching the selection limit in handleKey.
                    GameData2.drawMenu(graphics, this.selection, 17, languageCodes.length > 1);
                    break;
                case 6:
                    GameData2.drawFrame(graphics, 0);
                    // Body lines start three rows above playCenterY, and the input field is drawn
                    // half a line above it.
                    startY = ScreenLayout.playCenterY - 3 * GameData2.lineHeight;
                    int centerXPos = ScreenLayout.screenWidth >> 1;
                    GameData2.setFontStyle((byte) 5);
                    GameData2.drawLines(graphics, this.bodyLines, centerXPos, startY, 17, 0);
                    int inputY = ScreenLayout.playCenterY - (GameData2.lineHeight >> 1);
                    this.menuPanel.paint(graphics, ScreenLayout.screenWidth >> 1, inputY, 1);
                    break;
                case 7:
                    GameData2.drawScreen(graphics, this.scroll);
            }

            // Soft keys and the title are drawn over every state.
            this.drawSoftKeys(graphics);
            this.drawTitle(graphics);
            // While cheat mode is on, a banner is drawn near the top on every repaint.
            if (BoardScreen.cheatEnabled) {
                GameData2.setFontStyle((byte) 6);
                GameData2.drawTextLine(graphics, GameData2.encodeText("Cheat mode"), ScreenLayout.screenWidth >> 1, 30, 17);
            }
        }

    }
}
