/*
 * Front-end menu run as a state machine on the static state field. A logo shows for six seconds,
 * then a language list or sound prompt, then a three-second splash, then the main menu with its
 * options, name entry, help, credits, exit and new-game confirmation pages. showState prepares
 * text and soft keys for some states and then records the state, while handleKey also switches
 * some states directly. update drives the timed steps, and paint draws the current state. init
 * resets the menu cursor on every call but does its property and language setup only once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen extends BaseScreen {
	
	/**
	 * Static, so the one-time part of init runs once even across new MenuScreen instances.
	 */
	public static boolean initialized = false;

	/**
	 * Text indices of the main menu, set in init to linkMenuIds when the More-Games property
	 * exists and to plainMenuIds otherwise.
	 */
	private static int[] menuIndices = null;	
	private static String moreGamesUrl = null;
	
	// text indices of the main menu items; 155 is the extra "more games" item
	private static int[] linkMenuIds = {2, 3, 4, 5, 155, 6, 7, 8};
	private static int[] plainMenuIds = {2, 3, 4, 5, 6, 7, 8};
	private static byte[] versionBytes = null;
	private static byte[] footerBytes = null;
	
	/**
	 * First selectable menu row; 1 skips the first item, and menuCursor runs from here to the last
	 * index.
	 */
	private byte menuOffset = 0;	
	private byte menuCursor = 0;
	private static int langCursor = 0;
	/**
	 * Set once the main menu has been prepared; after that, the language list returns to options
	 * instead of continuing first-run setup.
	 */
	private boolean gameLoaded = false;
	
	static final byte ST_SPLASHTEXT = 0;
	static final byte ST_LANGLIST = 1;
	static final byte ST_SOUNDSETUP = 2;
	static final byte ST_SPLASH = 3;
	static final byte ST_MAINMENU = 4;
	static final byte ST_OPTIONS = 5;
	static final byte ST_INPUTNICK = 6;
	static final byte ST_HELP = 7;
	static final byte ST_CREDITS = 8;
	static final byte ST_EXITGAME = 9;
	static final byte ST_STARTNEWGAME = 10;
	
	static int state = ST_SPLASHTEXT;

	private long startTime = -1;
	private Image logoImage;
	private Image splashImage;
	
	MultiTapInput textInput;
	
	/**
	 * -1 means no cheat sequence is being collected.
	 */
	private int cheatCode = -1;
	private byte cheatStep = 0;
	
	// -----------------------------------------------------------------------
			
	private static byte[] langCodes;
	public static int labelWidth = 0;

	// -----------------------------------------------------------------------
	
	private void showState(int newState) {
		
		// Exceptions during setup are dropped and the state is still set, so a failed splash load
		// leaves ST_SPLASH with a null image.
		try {
			
			switch(newState) {
			case ST_SOUNDSETUP:
				setBodyLines(GameScreens.textStrings[0], 121);
				setSoftKeys(134, 0, 135, 0);
				break;
				
			case ST_SPLASH:
				splashImage = Image.createImage("/splash.png");
				// Start of the 3000 ms splash period that update checks.
				startTime = System.currentTimeMillis();
				setSoftKeys(-1, 0, -1, 0);
				break;
				
			case ST_MAINMENU: {
				
				GameScreens.setFontMode((byte)5);
				symbolImage = null;
								
				// Without a saved name, textStrings[150] is used. nickLength bytes are copied into
				// a new array, which becomes both part of the title and the first text of a new
				// MultiTapInput.
				int nickLength = SaveData.nickLength == 0 ? GameScreens.textStrings[150].length : SaveData.nickLength;
				byte[] nick = new byte[nickLength];
				
				System.arraycopy(	SaveData.nickLength == 0 
								? 	GameScreens.textStrings[150]
						        :	SaveData.getNick(), 0, nick, 0, nickLength);
				
				titleText = GameScreens.joinBytes(GameScreens.textStrings[1], nick, false);
				setSoftKeys(143, 0, 8, 0);
				
				gameLoaded = true;
				textInput = new MultiTapInput(nick, false, 8, -1, -1);
			}
				break;
				
			case ST_OPTIONS:
				selection = 0;
				setSoftKeys(148, 0, 130, 0);
				titleText = GameScreens.textStrings[4];
				break;
			
			case ST_EXITGAME:
				setBodyLines(GameScreens.textStrings[18], 121);
				setSoftKeys(134, 0, 135, 0);
				titleText = GameScreens.textStrings[8];
				break;
			}
									
		} catch(Exception exception) {}
				
		state = newState;
	
	}
	
	/**
	 * Enters the given state; showState prepares only sound setup, splash, main menu, options and
	 * exit, so for any other state only the state is set.
	 */
	MenuScreen(byte splashScreen) {

		showState(splashScreen);

	}
	
	// -----------------------------------------------------------------------	

	private void openMoreGames() {
		
		// Without the More-Games property, nothing happens.
		if(moreGamesUrl == null)
			return;
		
		try {

			// platformRequest returns true when the MIDlet must exit for the request to go ahead,
			// so music stops and the app is destroyed. Otherwise, or on an exception, the main
			// menu is prepared again.
			if(Kernel.instance.platformRequest(moreGamesUrl)) {
				MusicPlayer.stop();
				Kernel.instance.destroyApp(true);
				return;
			}
								
		}
		catch(Exception exception) {}
		
		showState(ST_MAINMENU);
		
	}
	
	// key codes: -26 select, -60 down, -59 up, -4 left soft key
	protected final void handleKey() {
		
		// '#' starts the cheat code sequence
		if (cheatCode == -1 && keyCode == 35) {
			
			// Collection starts on '#' (35), and that key is folded in at once: 0 shifted left
			// twice, ORed with 35, gives 35, with cheatStep 1.
			cheatStep = 0;
			cheatCode = 0;
			
		}
		
		if (cheatCode != -1) {
			
			// Each key shifts the value two bits and ORs in the raw key code, before the key
			// conversion below.
			cheatCode <<= 2;
			cheatCode |= keyCode;
			cheatStep++;
			
			// Cheat mode toggles only when the seventh key brings the value to exactly the fixed
			// number; more than seven keys, or a larger value, abandons the sequence.
			if (cheatStep == 7 && cheatCode == 180223)
				GameBoard.cheatMode = !GameBoard.cheatMode;
			
			if (cheatStep > 7 || cheatCode > 180223) {
				
				cheatCode = -1;
				cheatStep = 0;
				
			}
			
		}

		// In name entry no key is converted, so digits reach the multi-tap input raw; everywhere
		// else -1 also becomes select.
		if(state != ST_INPUTNICK) {
			
			// convert some keys: 5 to select, 8 to down, 2 to up
			if(keyCode == -1 || keyCode == 53)
				keyCode = -26;
			
			if(keyCode == 56)
				keyCode = -60;
			
			if(keyCode == 50)
				keyCode = -59;
			
		}
		
		// Up or down, including a converted '2' or '8', cancels a cheat sequence.
		if(keyCode == -60 || keyCode == -59) {
			cheatCode = -1;
			cheatStep = 0;
		}
				
		// -----------------------------------------------------------------------
		
		switch(state) {
								
		case ST_LANGLIST:
			switch(keyCode) {
			
			case -59:
				if(langCursor > 0) langCursor--; else break;
				break;
				
			case -60:
				if(langCursor < langCodes.length-1) langCursor++; else break;
				break;
				
			case -26:
				
				// set language
				GameScreens.loadLanguage(langCodes[langCursor]);
				
				// update language-depended variables
				labelWidth = GameScreens.measureMaxWidth(menuIndices, (byte)6);

				byte langN = langCodes[langCursor];												

				// Saved as a decimal string; update reads back only the first byte, which is
				// enough for codes 0 to 4.
				SaveData.writeRecord("lang", (langN+"").getBytes() );

				if(gameLoaded)
					showState(ST_OPTIONS);
				else
					showState(ST_SOUNDSETUP);
				break;
				
			// Back returns to options when the list was opened from there; otherwise it quits.
			case -4:
				if(gameLoaded)
					showState(ST_OPTIONS);
				else
					Kernel.instance.destroyApp(true);
				break;
			
			}
			
			break;
		
		case ST_SOUNDSETUP:
			switch(keyCode) {

			case -26:
				
				// Select turns sound and music on and starts the music, while back turns both off;
				// either way the splash follows.
				SaveData.soundEnabled = true;
				SaveData.musicEnabled = true;
				
				MusicPlayer.play(0, true);
				
				showState(ST_SPLASH);
				break;
			
			case -4:

				SaveData.soundEnabled = false;
				SaveData.musicEnabled = false;
				
				showState(ST_SPLASH);
				break;
			
			}
			
			break;
			
		case ST_MAINMENU:
			switch(keyCode) {
			
			case -60:
				// At either end of the list the key is ignored and the method returns.
				if(menuCursor < menuIndices.length-1) menuCursor++; else return;
				break;
				
			case -59:
				if(menuCursor > menuOffset) menuCursor--; else return;
				break;
				
			case -26:				
				
				// Maps the cursor row to an action. With the link list, row 4 becomes action 9 and
				// later rows drop by one, so cursor 5 gives 4, the help page. This local hides the
				// selection field.
				byte selection = menuCursor;
				
				// если мы назначили кнопку "другие игры"
				if(moreGamesUrl != null) {
					// если выбрали "другие игры"
					if(selection == 4)
						selection = 9;
					// если выбрали любое другое пункт следующее после пункта "другие игры"
					else if(selection > 3)
						selection--;
				}
				
				switch(selection) {
				case 0:
					
					GameCanvas.instance.setScreen(new LevelScreen());
					
					break;
				
				case 1:
					
					// When introSeen is set, a confirmation page comes first; otherwise a
					// LevelScreen starts at once.
					if(SaveData.introSeen) {
						state = ST_STARTNEWGAME;
						setSoftKeys(134, 0, 135, 0);
						titleText = GameScreens.textStrings[3];
						setBodyLines(GameScreens.textStrings[152], 121);
					}
					else
						GameCanvas.instance.setScreen(new LevelScreen());
				
					break;
				
				case 2:
					showState(ST_OPTIONS);
					break;
					
				case 3:
					// Name entry is set up here without showState; the input is locked while
					// editing and prefilled with the default name when none is saved.
					state = ST_INPUTNICK;
					textInput.setLocked(true);
					if(SaveData.nickLength == 0)
						textInput.setText(GameScreens.textStrings[150]);
					titleText = GameScreens.textStrings[5];
					setBodyLines(GameScreens.textStrings[15], 122);
					setSoftKeys(139, 0, 130, 0);
					break;
					
				case 4:
					state = ST_HELP;
					scroll = 0;
					titleText = GameScreens.textStrings[6];
					setSoftKeys(-1, 0, 130, 0);
					
					// If the symbol image fails to load, the help screen is still shown.
					try {

						symbolImage = Image.createImage("/symbols.png");
						
					} catch(Exception e) {}
					
					break;
					
				case 5:
					state = ST_CREDITS;
					
					// The credits text is textStrings[16], the version, textStrings[17] and the
					// footer, joined in that order.
					bodyText = GameScreens.joinBytes(GameScreens.textStrings[16], versionBytes, false);
					bodyText = GameScreens.joinBytes(bodyText, GameScreens.textStrings[17], true);
					bodyText = GameScreens.joinBytes(bodyText, footerBytes, true);
					setBodyLines(bodyText, 121);
					
					setSoftKeys(-1, 0, 130, 0);
					titleText = GameScreens.textStrings[7];
					break;
					
				case 6:
					showState(ST_EXITGAME);
					break;
					
				case 9:
					openMoreGames();
					break;
				}
								
				break;
								
			case -4:
				showState(ST_EXITGAME);
				break;
				
			}
			
			break;
		
			case ST_EXITGAME:
				switch(keyCode)
				{
				case -26:
					Kernel.instance.destroyApp(true);
					break;
				case -4:
					showState(ST_MAINMENU);
					break;
				}
				break;
				
		case ST_OPTIONS:
			
			// selection runs from 0 to optionsCount. With one language that is rows 0 to 2, so the
			// language row (3) can't be reached.
			int optionsCount = 2;
			if(langCodes.length > 1) optionsCount++;
												
			switch(keyCode) {
			
			case -60:
				if(selection < optionsCount) selection++; else return;
				break;
				
			case -59:
				if(selection > 0)  selection--; else return;
				break;
				
			case -26:
				
				if(selection == 0) {
					SaveData.soundEnabled = !SaveData.soundEnabled;
				}
				else if(selection == 1) {
					SaveData.musicEnabled = !SaveData.musicEnabled;
					
					if(SaveData.musicEnabled)
						MusicPlayer.play(0, true);
					else
						MusicPlayer.releasePlayer(false);
				}
				else if(selection == 2) {
					SaveData.hintsOn = !SaveData.hintsOn;
				}
				else {
					// show language option menu
					state = ST_LANGLIST;
					// The list always opens at its first language; titleText is cleared because
					// paint draws the highlighted language's title itself.
					langCursor = 0;
					titleText = null;
				}
				
				break;
												
			case -4:
				showState(ST_MAINMENU);
				break;
			}
			
			break;
			
		case ST_STARTNEWGAME:
			
			switch(keyCode) {
			
			case -4:
				showState(ST_MAINMENU);
				break;
				
			case -26:

				SaveData.resetGame();
				GameCanvas.instance.setScreen(new LevelScreen());
				
				break;
			}
			
			break;
			
		case ST_CREDITS:
			
			switch(keyCode) {
			
			case -4:
				showState(ST_MAINMENU);
				break;
				
			}
			
			break;

		case ST_HELP:
			
			switch(keyCode) {
			
			case -60:
				// Help page scrolling is capped to the range 0..8.
				if(scroll < 8) scroll++;
				break;
				
			case -59:
				if(scroll > 0) scroll--;
				break;
			
			case -4:
				showState(ST_MAINMENU);
				break;
				
			}
			
			break;
			
		case ST_INPUTNICK:
			
			switch(keyCode) {

			case -4:
				showState(ST_MAINMENU);
				break;

			case -1:
				// -1 is not converted in this state, so it confirms the name. An empty name is
				// ignored; a non-empty one is saved, the input is unlocked and the main menu is
				// rebuilt.
				if(textInput.getText().length > 0) {
					SaveData.saveNick(textInput.getText(), textInput.getText().length);
					textInput.setLocked(false);
					showState(ST_MAINMENU);
					return;
				}
				else {
					return;
				}
				
			default:
				// All other keys, including '2', '5' and '8', go to the multi-tap input.
				textInput.pressKey(keyCode);
				break;
			}
			
			break;
			
		}
		
	}
	
	protected final void onActivityChanged () {
	
	}
	
	protected final void init() throws Exception {
		selection = 0;
		
		// At level 42, a finished game is reset and its first item hidden, while an unfinished one
		// shows all items. At other levels, the first item stays hidden until introSeen is set.
		if(SaveData.level == 42) {
			if(SaveData.finished) {
				SaveData.resetGame();
				menuOffset = 1;
			}
			else
				menuOffset = 0;
		}
		else
			menuOffset = (byte)(SaveData.introSeen ? 0 : 1);
		
		menuCursor = menuOffset;
		
		// Music resumes only on the main menu and only when music is enabled.
		if(state == ST_MAINMENU && SaveData.musicEnabled)
			MusicPlayer.play(0, true);
		
		if(initialized)
			return;
		
		initialized = true;
		
		SaveData.loadNick();
				
		logoImage = Image.createImage("/logo.png");
		
		final String version = Kernel.instance.getAppProperty("MIDlet-Version");
		
		final String soundProperty = Kernel.instance.getAppProperty("SOUND_ENABLED");
		final String musicProperty = Kernel.instance.getAppProperty("MUSIC_ENABLED");

		// устанавливаем значения по умолчанию
		SaveData.soundEnabled = soundProperty != null && soundProperty.equals("ON");
		SaveData.musicEnabled = musicProperty != null && musicProperty.equals("ON");
	
		final String lang = Kernel.instance.getAppProperty("Default-Languages");
				
		moreGamesUrl = Kernel.instance.getAppProperty("More-Games");
		menuIndices = (moreGamesUrl != null) ? linkMenuIds : plainMenuIds;
			
		// A missing MIDlet-Version falls back to separatorSeq; a missing Default-Languages falls
		// back to the five letters EFIGS.
		versionBytes = (version != null) ? GameScreens.encodeText(version) : GameScreens.separatorSeq;
		footerBytes = GameScreens.footerText;
				
		final String gameLanguages = (lang != null) ? lang : "EFIGS";
								
		// One code per letter: E 0, F 1, I 2, G 3, S 4; an unknown letter leaves 0.
		langCodes = new byte[gameLanguages.length()];
		
		for(int i = 0; i < gameLanguages.length(); i++)
			switch(gameLanguages.charAt(i)) {
			case 'E':
				langCodes[i] = 0;
				break;
			case 'F':
				langCodes[i] = 1;
				break;
			case 'I':
				langCodes[i] = 2;
				break;
			case 'G':
				langCodes[i] = 3;
				break;
			case 'S':
				langCodes[i] = 4;
				break;
			}
		
		// Starts the 6000 ms logo period of ST_SPLASHTEXT.
		startTime = System.currentTimeMillis();
	}
	
	protected final void release() {

		splashImage = null;
		symbolImage = null;
		
		MusicPlayer.releasePlayer(false);
		
	}
	
	public final void update() throws Exception {
		
		switch(state) {
		case ST_INPUTNICK:
			// The input is ticked only while it is locked for editing.
			if(textInput.isLocked())
				textInput.tick();
			
			break;
		case ST_LANGLIST:
			
			// The soft-key labels follow the highlighted language, so they appear in that language
			// before it is chosen. The right label comes from promptTexts once the game is loaded
			// and from hintTexts during first-run setup.
			if(gameLoaded)
				setSoftKeyLabels(GameScreens.optionTexts[langCodes[langCursor]], 0, GameScreens.promptTexts[langCodes[langCursor]], 0);
			else
				setSoftKeyLabels(GameScreens.optionTexts[langCodes[langCursor]], 0, GameScreens.hintTexts[langCodes[langCursor]], 0);
			
			break;
			
		case ST_SPLASH:
			if(System.currentTimeMillis() - startTime > 3000) {
				splashImage = null;
				System.gc();
				showState(ST_MAINMENU);
			}
			
			break;
			
		case ST_SPLASHTEXT:
			// After 6000 ms the logo is dropped, language 0 is loaded so that widths can be
			// measured, and the fonts and frame images are loaded; a failed image load propagates
			// out of update.
			if(System.currentTimeMillis() - startTime > 6000) {
				
				// выгрузить не нужные изображения
				logoImage = null;
				System.gc();
				
				// разобраться с выбором языков игры
				GameScreens.loadLanguage(0);
								
				labelWidth = GameScreens.measureMaxWidth(menuIndices, (byte)6);
				
				// load fonts and frame images
				GameScreens.fontImageA = Image.createImage("/fontbig.png");
				bgImage = Image.createImage("/frame.png");
				statueImage = Image.createImage("/statue.png");
				GameScreens.fontImageB = Image.createImage("/fontsmall.png");
				GameScreens.activeFont = GameScreens.fontImageA;
				
				int language = 0;
				byte[] lang = SaveData.readRecord("lang");
				
				// The record holds a digit, so subtracting 48, the code of '0', gives the
				// language. With no record, several languages open the list and a single one is
				// loaded directly; otherwise the saved language is used.
				if(lang != null) language = lang[0] - 48;

				if(lang == null && langCodes.length > 1)
					showState(ST_LANGLIST);
				else if(lang == null && langCodes.length == 1) {
					GameScreens.loadLanguage(langCodes[0]);
					labelWidth = GameScreens.measureMaxWidth(menuIndices, (byte)6);
					showState(ST_SOUNDSETUP);
				}
				else {
					GameScreens.loadLanguage(language);
					
					labelWidth = GameScreens.measureMaxWidth(menuIndices, (byte)6);
					showState(ST_SOUNDSETUP);
				}
				
			}
			
			break;
		}
		
	}
		
	protected final void paint(Graphics g) {
	
		// Each frame starts by clearing the full 132x176 area to black.
		g.setColor(0x000000);
		g.setClip(0, 0, 132, 176);
		g.fillRect(0, 0, 132, 176);
		
		switch(state) {
		
		case ST_SOUNDSETUP:
		case ST_STARTNEWGAME:
		case ST_CREDITS:
		case ST_EXITGAME:
			
			GameScreens.drawScreen(g, 0);
			
			GameScreens.setFontMode((byte)5);
			GameScreens.drawLines(g, bodyLines, 66, 88, 3, 2);
			
			break;
				
		case ST_LANGLIST: {
			
			GameScreens.drawScreen(g, 0);
			
			g.setClip(0, 0, 132, 176);
			g.setColor(0xDEB64A);
			
			GameScreens.setFontMode((byte)5);
			
			// The highlight width is the first language's title width plus 4, and the list is
			// centred on y 88. With 5 languages and lineHeight 10, y1 is 88 - 4 * 12 = 40 and the
			// first row is at 40 + 12 + 11 = 63.
			final int langMaxWidth = GameScreens.measureText(GameScreens.titleTexts[langCodes[0]]) + 4;
			final int y1 = 88 - ((langCodes.length + 3) >> 1) * (GameScreens.lineHeight + 2);
			
			GameScreens.drawText(g, GameScreens.titleTexts[langCodes[langCursor]], 66, 7, 17);
			
			int __y = y1 + GameScreens.lineHeight + 2 + 11;
			
			if(langCursor > 0)
				GameScreens.drawArrow(g, 66, __y - 11, false);
					
			for(int i = 0; i < langCodes.length; i++) {			
				
				if(i == langCursor) {
					
					// The selected row gets a gold border one pixel outside a brown fill.
					g.setClip(65 - (langMaxWidth >> 1), __y - 3 - 1, langMaxWidth + 2, GameScreens.lineHeight + 2);
					g.fillRect(65 - (langMaxWidth >> 1), __y - 3 - 1, langMaxWidth + 2, GameScreens.lineHeight + 2);
					g.setColor(0x785A2C);
					g.fillRect(66 - (langMaxWidth >> 1), __y - 3, langMaxWidth, GameScreens.lineHeight);
				}				
				
				GameScreens.drawText(g, GameScreens.labelTexts[langCodes[i]], 66, __y, 17);
				
				__y += GameScreens.lineHeight + 2;
			}
			
			if(langCursor < langCodes.length - 1)
				GameScreens.drawArrow(g, 66, __y, true);
						
			break;
		}
		
		case ST_SPLASHTEXT:
			g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;

		case ST_SPLASH:
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
			
		case ST_MAINMENU: {
			
			GameScreens.drawScreen(g, 1);
						
			// offset is the first of five rows drawn. With menuOffset 0 and seven items, cursor 0
			// to 2 keeps offset 0, cursor 3 gives 1, and cursor 4 or more gives 2, showing rows 2
			// to 6. With the link list, cursor 5 or more gives 3, showing rows 3 to 7. offset + 5
			// therefore never passes the list's end.
			int offset = menuOffset;
			if(menuCursor >= 3+menuOffset) offset = 1+menuOffset;
			if(menuOffset == 0 && menuCursor >= 4) offset = 2;
			
			if(moreGamesUrl != null && menuCursor >= 5) offset = 3;
			
			// Centres the list on y 88: with seven items and lineHeight 10, y0 is 88 - 3 * 12 =
			// 52, and the down arrow sits seven line heights lower.
			final int y0 = 88 - (((menuIndices.length - 1) >> 1) * (GameScreens.lineHeight + 2));
			
			if(menuCursor > menuOffset)
				GameScreens.drawArrow(g, 66, y0, false);		// верхняя стрелка
			
			if(menuCursor < menuIndices.length - 1)
				GameScreens.drawArrow(g, 66, y0 + 7 * GameScreens.lineHeight, true);	// нижняя стрелка
			
			int _y = y0 + GameScreens.lineHeight;
			g.setClip(0, 0, 132, 176);
			
			GameScreens.setFontMode((byte)5);
			g.setColor(0xDEB64A);
			g.fillRect(10, _y + (menuCursor - offset) * (GameScreens.lineHeight + 2) - 1 - 3, labelWidth + 2, GameScreens.lineHeight + 2);
			g.setColor(0x785A2C);
			g.fillRect(11, _y + (menuCursor - offset) * (GameScreens.lineHeight + 2) - 3, labelWidth, GameScreens.lineHeight);
			// draw the five visible menu items
			for(int i = offset, j = 0; i < offset + 5; i++, j++)
				GameScreens.drawText(g, GameScreens.textStrings[menuIndices[i]], 13, _y + j * (GameScreens.lineHeight + 2), 20);
								
			break;
		}
			
		case ST_HELP:
			
			GameScreens.drawHelp(g, scroll);
			break;
			
		case ST_INPUTNICK: {
			
			GameScreens.drawScreen(g, 0);
			
			// Body lines start three line heights above the centre, and the input text is centred
			// on y 88.
			int __y = 88 - 3 * GameScreens.lineHeight ;
			
			GameScreens.setFontMode((byte)5);
			GameScreens.drawLines(g, bodyLines, 66, __y, 17, 0);
			
			__y = 88 - (GameScreens.lineHeight >> 1);
			textInput.paint(g, 66, __y, 1);			
			
			break;
		}
		
		case ST_OPTIONS:
			
			GameScreens.drawScreen(g, 1);

			GameScreens.drawOptions(g, selection, 13, langCodes.length > 1);
			
			break;
			
		}
				
		// Soft keys and the title are drawn after the state's content, so they sit on top.
		drawSoftKeys(g);
		drawTitle(g);
		
		if (GameBoard.cheatMode && state == ST_MAINMENU) {
			
			GameScreens.setFontMode((byte)6);
			GameScreens.drawText(g, GameScreens.encodeText("Cheat mode"), 76, 22, 17);
			
		}
		
	}

}
