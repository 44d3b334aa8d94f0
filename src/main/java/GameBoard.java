/*
 * Runs one game screen that plays a timed single-player chain puzzle and a turn-based bet game
 * against a computer opponent on a 10x10 grid. update() advances a tick-driven state machine keyed
 * by screenState: intro reveal, play, chain collapse, shuffle, refill, spawn travel, swaps,
 * no-move handling, opponent search and replay, results and menus. handleKey() turns key codes
 * into chain building, swap and shuffle requests and menu choices, and paint() draws the panels
 * and every cell whose redraw flag is set. Chains are TileCell lists linked through next, made of
 * board cells and pooled cells from allocTile; resetFlags frees the whole pool, so a pooled list
 * must be used up before it runs. changeState does each state's entry work and refreshes the soft
 * keys, which assigning screenState directly skips, and resetLevel must run before the first tick
 * because it builds the board.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen for a 10x10 board of TileCell objects, indexed board[col][row]. playerMode 0 is the
 * timed single-player game, paid for with gold. playerMode 1 is the bet game, where the player and
 * a computer opponent take turns and pay from playerPool and opponentPool. screenState drives a
 * state machine shared by update(), handleKey() and paint(). dirtyMask collects bits naming the
 * panels paint() must redraw, and paint() resets it to 0 at the end.
 */
final class GameBoard extends BaseScreen
{

	/**
	 * rank is computed from the score in finishLevel and shown on the results screen; maxRank is
	 * the saved rank loaded in resetLevel, and a new rank is written to SaveData only when it
	 * exceeds it.
	 */
	private byte rank = 0, maxRank = 0;
	
	/**
	 * Set when the idle hint highlights a group after 4000 ms without input; update clears the
	 * highlight 2000 ms later and resets this flag.
	 */
	private boolean idleHintShown = false;
	/**
	 * Bet-game margin: the opponent only swaps when the swap's score beats 25 + scoreMargin;
	 * resetLevel sets 20 for the small stake and 15 for the large one.
	 */
	int scoreMargin = 10;
	/**
	 * When true, handleKey gives the star, pound and some digit keys debug actions on the timer,
	 * money, score, targets and bet screen.
	 */
	public static boolean cheatMode = false;
	/**
	 * Direction of the wobbleOffset swing; static, so every GameBoard shares it.
	 */
	private static boolean wobbleDirection = true;
	/**
	 * Flicker periods in ms for specialTile, indexed by its effectLife: a new effect (life 3)
	 * toggles every 1000 ms, life 1 every 100 ms.
	 */
	int[] animDelays =
	{ 100, 100, 500, 1000 };
	/**
	 * Text ids of the pause-menu rows; menuIndex 0 to 3 leads to resume, options (state 22), help
	 * (state 23) and quit (state 24) in handleKey.
	 */
	int[] menuItemIds =
	{ 10, 4, 6, 11 };
	/**
	 * resumeState is the game state the pause menu returns to; countdown stays -1 until a
	 * held-piece clear empties every target, then counts state 1 ticks up to 10 before
	 * finishLevel.
	 */
	int menuIndex = 0, resumeState, playerMode, screenState, countdown = -1;
	/**
	 * Start of the current time-bar blink interval; -1 makes the next updateTimer call restart it.
	 */
	long flashStart = -1L;
	int tickPeriod = 2000, blinkPeriod = 500;
	boolean blinkOn = true;
	/**
	 * Start of the current timer tick interval, -1 until updateTimer sets it.
	 */
	long timerStart = -1L;
	/**
	 * extraDelay lengthens only the next timer tick; timeLeft runs up to maxTimer (100) and starts
	 * at 50, and the bar is timeBarWidth pixels when full, so 50 left fills 38 * 50 / 100 = 19
	 * pixels.
	 */
	int extraDelay = 0, timerStep = 1, maxTimer = 100, timeLeft = maxTimer / 2, timeBarWidth = 38;
	/**
	 * In the bet game, true while the player moves and false while the opponent search and replay
	 * run.
	 */
	boolean myTurn;
	static Random rng = new Random();
	/**
	 * -1 while playing; 0 level cleared, 1 time ran out, 2 no move and no money left. It picks the
	 * soft keys and key actions of state 15.
	 */
	int gameOverReason = -1;
	/**
	 * Number of kind 3 cells shuffleBoard places; using one, or a spawn crushing one, decrements
	 * it, and finishLevel copies it back to SaveData.
	 */
	byte bonusMoves = 0;
	/**
	 * True once a chain from a kind 3 cell has grabbed one kind 0 cell; while set the chain cannot
	 * grow, decayPiece adds no score and consumeStock plays no sound.
	 */
	boolean pieceHeld = false;
	/**
	 * pendingColor is the target row index handed to pickRandomColor by the next state 4 refill;
	 * matchCount sums cells cleared while no specialTile exists, and above 20 triggers a new
	 * effect.
	 */
	int pendingColor = -1, matchCount = 0, score = 0, prevScore = 0, playerPoints = 0, opponentPoints = 0;
	/**
	 * Single-player money, copied from SaveData.gold at reset; each first clear of a fresh cell
	 * adds 1, and swaps and shuffles cost leftLabelSize and rightLabelSize.
	 */
	short playerGold = 0;
	/**
	 * Bet-game turn flags: canPlace lets the mover swap or shuffle, canMove lets it play a chain;
	 * changeState resets them for each turn.
	 */
	boolean canPlace = true, canMove = true;
	/**
	 * Bet-game money and capture counts; resetLevel sets both pools to the starting stake, each
	 * swap or shuffle costs 25, and each captured fresh cell adds 1 to the pool and 2 points at
	 * the end.
	 */
	int opponentPool = 50, playerPool = 50, opponentCaptures = 0, playerCaptures = 0;
	/**
	 * Stakes offered on the bet screen: stake 0 starts each pool at 50, stake 1 at 200 >> 1 = 100,
	 * and a win adds the stake to SaveData.gold.
	 */
	short[] betAmounts =
	{ 50, 200 };
	int selectedBet = 0;
	/**
	 * Animation frames advanced every second update: flickerFrame cycles 0 to 4 for kind 1,
	 * spriteFrame 0 to 2 for kind 3, and wobbleOffset swings 0 to 3 for kind 4.
	 */
	int flickerFrame = 0, spriteFrame = 0, wobbleOffset = 0;
	/**
	 * Flips on every update so the frame counters advance at half the update rate.
	 */
	boolean toggleTick = true;
	/**
	 * Phase counter shared by many states (reveal step, shuffle round, swap stage, search step,
	 * replay length); most state changes reset it to 0.
	 */
	int stepCounter = 0;
	/**
	 * Makes state 0 paint every cell's background once and redraw the block cells; paint clears it
	 * after the first frame.
	 */
	boolean needRedraw = true;
	/**
	 * Step limit of the running state: number of target rows in the intro reveal, or path length
	 * during the opponent replay.
	 */
	int totalSteps;
	/**
	 * Width of the pause-menu highlight bar: the widest menu label plus 2.
	 */
	public static int progressWidth = 0;
	int dirtyMask;
	/**
	 * Reusable cells for off-board chain links and search nodes; allocTile hands out free ones and
	 * doubles the array when none is free.
	 */
	TileCell[] tilePool = new TileCell[50];
	/**
	 * True while animateFall is playing one shift step of a chain in states 2 and 5.
	 */
	boolean animating = false;
	/**
	 * Best score of a plain path found in opponent search steps 5 to 9; -1 means none was found.
	 */
	int bestCandidateScore = -1;
	/**
	 * pathCodes holds the cells (col*10+row) of the opponent path that state 9 replays; shiftPath
	 * holds two paths joined through a swap gap.
	 */
	byte[] pathCodes, shiftPath;
	/**
	 * Opponent swap plan: bestScore and bestColor of the best pair of groups, bestTargetCell the
	 * gap cell (col*10+row) that joins them, targetCell the cell to move into that gap.
	 */
	int bestScore = -1, targetCell = -1, bestTargetCell = -1, bestColor = -1;
	/**
	 * Rows of {colour id, count left}: stageTargets belongs to the player, bonusTargets to the
	 * bet-game opponent.
	 */
	int[][] stageTargets, bonusTargets;
	TileCell[][] board;
	/**
	 * Cells that findMatches found with two matching neighbours; empty means no playable chain.
	 */
	Vector matchGroups;
	/**
	 * Drawing phase of the effect overlay, toggled at the animDelays period.
	 */
	boolean hintFlicker = true;
	/**
	 * Timestamps where -1 means the owning state restarts the clock on its next tick; cursorTime
	 * is also used as a blink counter in states 7 and 11.
	 */
	long hintTime = -1L, cursorTime = -1L, animTime = -1L, lastActionTime = -1L;
	/**
	 * selectedTile heads the chain list being built, collapsed or replayed; specialTile holds the
	 * active effect; spawnTile is the travelling kind 4 cell; swapTile is scratch space for
	 * swapTiles.
	 */
	TileCell selectedTile = null, specialTile = null, lastTile = null, spawnTile = null, swapTile = new TileCell();
	/**
	 * prevX, prevY are the cursor's last cell for redraw; targetX, targetY the goal of the state
	 * 12 cursor walk; selX, selY the first swap pick or the chain's entry cell; lastSelX, lastSelY
	 * the far end of a spawn shift.
	 */
	int cursorX = 0, cursorY = 0, prevX = 0, prevY = 0, targetX = -1, targetY = -1, selX = -1, selY = -1, lastSelX = -1,
			lastSelY = -1;
	/**
	 * State and step that state 12 switches to once the cursor reaches targetX, targetY.
	 */
	int nextState = -1, nextStep = -1;
	/**
	 * cursorVisible blinks the swapped cells; spawnedSpecial stays true while a kind 4 cell
	 * travels, which stops maybeMarkBonus from making a second one.
	 */
	boolean cursorVisible = true, spawnedSpecial = false;
	/**
	 * moveDir holds a direction code (4 left, 8 right, 16 up, 32 down) for spawns and shifts;
	 * chainLength counts chain cells and chainSpecials the kind 1 cells among them.
	 */
	int moveDir = -1, chainLength = 0, chainSpecials = 0;
	/**
	 * dragging is true while the player builds a chain, selecting while the player picks two cells
	 * to swap.
	 */
	boolean dragging = false, selecting = false;
	/**
	 * Wrapped text of the message box; while non-null, handleKey only dismisses it (state 8 also
	 * handles the key) and paint draws it over the board.
	 */
	byte[][] messageLines = null;
	/**
	 * messageKey 0 means no message is shown; messageValue is passed to drawPair under the text,
	 * -1 for none.
	 */
	int messageKey = 0, messageValue = -1;
	/**
	 * Level statistics for the results screen: [0] longest chain, [1] best single chain score, [2]
	 * fresh cells captured, [3] total chain score.
	 */
	int[] statTotals = new int[4];
	/**
	 * Tip bit queued for showTip on the next state 1 tick, -1 for none.
	 */
	int pendingEffect = -1;
	/**
	 * Previous pickColor result, so consecutive picks differ when possible.
	 */
	private int lastRoll = 0;
	private int rollCount = 0;
	private int startState = 0;
	Vector candidateList;
	/**
	 * groupSize is the fill index used by collectGroup; pairWeight is the points per fresh cell in
	 * scoreGroup.
	 */
	int groupSize = 0, pairWeight = 2;

	/**
	 * Jumps the cursor for the corner keys and marks the 3x3 block around the old cell for redraw,
	 * because the outline is drawn one pixel outside its cell. Ignored while dragging, since links
	 * are made only between neighbours.
	 */
	private void setCursor(int newX, int newY) 
	{
		if (!dragging) 
		{
			prevX = cursorX;
			prevY = cursorY;
			cursorX = newX;
			cursorY = newY;

			for (int dx = -1; dx < 2; dx++) 
			{
				for (int dy = -1; dy < 2; dy++) 
				{
					if (dx + prevX >= 0 && dy + prevY >= 0 && dx + prevX <= 9 && dy + prevY <= 9) 
					{
						board[dx + prevX][dy + prevY].redraw = true;
					}
				}
			}
		}
	}

	protected final int getLabelStyle() 
	{
		return playerMode;
	}

	/**
	 * Exchanges kind, colour and effect between two cells but leaves position, links and flags in
	 * place; specialTile follows its effect to the other cell.
	 */
	private void swapTiles(TileCell tile, TileCell other) 
	{
		swapTile.kind = tile.kind;
		swapTile.color = tile.color;
		swapTile.effect = tile.effect;
		swapTile.effectLife = tile.effectLife;
		tile.kind = other.kind;
		tile.color = other.color;
		tile.effect = other.effect;
		tile.effectLife = other.effectLife;
		other.kind = swapTile.kind;
		other.color = swapTile.color;
		other.effect = swapTile.effect;
		other.effectLife = swapTile.effectLife;
		if (specialTile == other) 
		{
			specialTile = tile;
		} 
		else if (specialTile == tile) 
		{
			specialTile = other;
		}
	}

	/**
	 * Runs decayPiece on the up to four orthogonal neighbours that lie on the board; true if any
	 * block changed.
	 */
	private boolean decayNeighbors(int x, int y) 
	{
		boolean decayed = false;

		if (x + 1 <= 9) 
		{
			decayed |= decayPiece(board[x + 1][y]);
		}

		if (x - 1 >= 0) 
		{
			decayed |= decayPiece(board[x - 1][y]);
		}

		if (y + 1 <= 9) 
		{
			decayed |= decayPiece(board[x][y + 1]);
		}

		if (y - 1 >= 0) 
		{
			decayed |= decayPiece(board[x][y - 1]);
		}

		return decayed;
	}

	/**
	 * Does the entry work for newState, then stores it and refreshes the soft keys; code that
	 * assigns screenState directly skips both.
	 */
	private void changeState(int newState) 
	{
		switch (newState) 
		{
		case 0:
			resetLevel();
			MusicPlayer.play(2, false);
			break;

		// Entering play: in the bet game the turn flag for the side to move is reopened, and
		// lastActionTime restarts the idle-hint clock.
		case 1:
			if (playerMode == 1) 
			{
				if (myTurn) 
				{
					canPlace = true;
				} 
				else 
				{
					canMove = true;
				}
				dirtyMask |= 32768;
			}
			dirtyMask |= 512;
			lastActionTime = System.currentTimeMillis();
			break;

		// Entering a shuffle charges its cost, except when arriving from the pause menu (state
		// 21), so a shuffle resumed through resumeState is not paid twice.
		case 3:
			if (playerMode == 0) 
			{
				if (screenState != 21)
					playerGold -= rightLabelSize;
				dirtyMask |= 16;
				break;
			} 
			else if (myTurn) 
			{
				if (screenState != 21)
					playerPool -= 25;
				canMove = false;
				canPlace = true;
				dirtyMask |= 32;
			} 
			else 
			{
				if (screenState != 21)
					opponentPool -= 25;
				screenState = 10;
				canPlace = false;
				canMove = true;
				dirtyMask |= 32832;
			}
			break;

		case 7:
			MusicPlayer.play(8, false);
			if (playerMode == 0)
				break;

			if (myTurn) 
			{
				canMove = false;
				canPlace = true;
			} 
			else 
			{
				canPlace = false;
				canMove = true;
			}
			break;

		case 13:
			blinkOn = true;
			dirtyMask |= 4096;
			break;

		case 14:
		{
			// Stage intro text: world is level/7 + 1 and stage is level%7 + 1, so level 10 reads
			// world 2, stage 4.
			byte levelNum = SaveData.level;
			bodyText = GameScreens.joinEntries(55, 144, true);
			bodyText = GameScreens.replaceBytes(bodyText, GameScreens.worldToken, GameScreens.encodeNumber(levelNum / 7 + 1));
			bodyText = GameScreens.replaceBytes(bodyText, GameScreens.stageToken, GameScreens.encodeNumber(levelNum % 7 + 1));
			// Maps level%7 to a reward text: 0 and 3 give 0 (the gold stages), 1 and 2 stay, 4, 5
			// and 6 become 3, 4 and 5; level 41 has its own text.
			int sub = levelNum % 7;
			if (sub == 3)
				sub = 0;
			else if (sub > 3)
				sub--;

			byte[] msg = null;
			if (levelNum == 41) 
				msg = GameScreens.textStrings[153];
			else 
				msg = GameScreens.textStrings[56 + sub];

			if (sub == 0) 
			{
				// Same gold amount finishLevel pays: + binds before >>, so level 10 gives (10 +
				// 20) >> 1 = 15.
				int amount = levelNum / 7 * 10 + 20 >> 1;
				msg = GameScreens.replaceBytes(msg, GameScreens.amountToken, GameScreens.encodeNumber(amount));
			}

			bodyText = GameScreens.joinBytes(bodyText, msg, true);
			bodyLines = GameScreens.wrapText(bodyText, 99, (byte) 5);
			dirtyMask |= 55959;
			break;
		}
		case 17:
		{
			// finishLevel has already incremented SaveData.level when this runs, so level - 1 is
			// the stage just completed.
			int sub = (SaveData.level - 1) % 7;
			if (sub == 3)
				sub = 0;
			else if (sub > 3)
				sub--;

			// sub 5 is the last stage of a world; once finishLevel has raised the level to 42 the
			// ending text appears instead.
			if (sub != 5) 
			{
				bodyText = GameScreens.textStrings[97 + sub];
				if (sub == 0) 
				{
					// Uses the incremented level, but only stages with level%7 of 0 or 3 reach
					// here, so level/7 is unchanged and the amount matches the gold that
					// finishLevel paid.
					int boxW = SaveData.level / 7 * 10 + 20;
					bodyText = GameScreens.replaceBytes(bodyText, GameScreens.amountToken, GameScreens.encodeNumber(boxW >> 1));
				}
				bodyText = GameScreens.joinBytes(GameScreens.textStrings[96], bodyText, true);
			} 
			else if (SaveData.level == 42) 
			{
				bodyText = GameScreens.joinEntries(62, 118, true);
				dirtyMask |= 55959;
			} 
			else 
			{
				bodyText = GameScreens.textStrings[117];
			}

			bodyLines = GameScreens.wrapText(bodyText, 88, (byte) 5);
		}
		// falls through
		case 15:
			dirtyMask |= 55959;
			break;

		case 16:
			dirtyMask |= 55959;
			bodyLines = GameScreens.wrapText(GameScreens.textStrings[54], 99, (byte) 5);
			break;

		case 18:
			dirtyMask = 8704;
			titleText = GameScreens.textStrings[105];
			break;

		case 19:
			bodyLines = GameScreens.wrapText(GameScreens.textStrings[109], 99, (byte) 5);
			dirtyMask |= 55919;
			break;

		// Bet result: each side scores chain points + 50 per emptied target row + 2 per capture,
		// and the player wins only on a strictly higher total, so 40 + 100 + 20 = 160 against 160
		// loses.
		case 20:
			if (playerPoints + countEmptyRows(true) * 50 + playerCaptures * 2 > opponentPoints
					+ countEmptyRows(false) * 50 + opponentCaptures * 2) 
			{
				SaveData.gold = (short) (SaveData.gold + betAmounts[selectedBet]);
				bodyText = GameScreens.replaceBytes(GameScreens.textStrings[115], GameScreens.amountToken, GameScreens.encodeNumber(betAmounts[selectedBet]));
				bodyLines = GameScreens.wrapText(bodyText, 122, (byte) 1);
				SaveData.saveGame();
			} 
			else 
			{
				bodyLines = GameScreens.wrapText(GameScreens.textStrings[116], 122, (byte) 5);
			}

			titleText = GameScreens.textStrings[110];
			dirtyMask |= 512;
			break;

		case 21:
			titleText = null;
			menuIndex = 0;
			progressWidth = GameScreens.measureMaxWidth(menuItemIds, (byte) 5) + 2;

			// Only game states are remembered, so opening options or help from the menu does not
			// overwrite the state to resume.
			if (screenState < 21) 
			{
				resumeState = screenState;
			}

			repaintAll();
			break;

		case 22:
			selection = 0;
			break;

		case 23:
			scroll = 0;
			titleText = GameScreens.textStrings[6];
			repaintAll();
			break;

		case 24:
			bodyLines = GameScreens.wrapText(GameScreens.textStrings[18], 99, (byte) 5);
			repaintAll();
			break;
		}

		screenState = newState;
		refreshCommands();
	}

	/**
	 * Picks the soft-key labels for the current state, with a shown message box taking precedence;
	 * setSoftKeys reports a change, and any change sets bit 512 so paint redraws the keys.
	 */
	private void refreshCommands() 
	{
		boolean changed = false;

		if (messageLines != null) 
		{
			changed |= setSoftKeys(139, 1, 130, 1);

			if (changed) 
			{
				dirtyMask |= 512;
			}

			return;
		}

		switch (screenState) 
		{
		case 0:
			// When the player can pay neither the swap cost (leftLabelSize) nor the shuffle cost
			// (rightLabelSize), -1 replaces label id 149 and the money panel is redrawn.
			if (playerMode == 0 && playerGold < leftLabelSize && playerGold < rightLabelSize) 
			{
				setSoftKeys(-1, 1, 130, 1);
				dirtyMask |= (16 | 256);
			} 
			else 
			{
				setSoftKeys(149, 1, 130, 1);
			}

			dirtyMask |= 512;
			break;

		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
			// During a swap selection the -1 label is used too, and the money panels of the
			// current mode are redrawn.
			if (selecting) 
			{
				changed |= setSoftKeys(-1, 1, 130, 1);
				dirtyMask |= (256 | 512);
				if (playerMode == 0)
					dirtyMask |= 16;
				else
					dirtyMask |= 64 | 32;
			} 
			else if (playerMode == 0 && playerGold < leftLabelSize && playerGold < rightLabelSize) 
			{
				changed |= setSoftKeys(-1, 1, 130, 1);
				dirtyMask |= (256 | 16 | 512);
			} 
			else if (playerMode == 1 && playerPool < 25) 
			{
				changed |= setSoftKeys(-1, 1, 130, 1);
				dirtyMask |= (256 | 64 | 32 | 512);
			} 
			else 
			{
				changed |= setSoftKeys(149, 1, 130, 1);
			}
			break;

		case 3:
			changed |= setSoftKeys(149, 1, 130, 1);
			break;

		case 13:
			changed |= setSoftKeys(131, 2, 132, 2);
			break;

		case 14:
			changed |= setSoftKeys(133, 1, 130, 1);
			break;

		case 15:
			if (gameOverReason == 0) 
			{
				changed |= setSoftKeys(139, 1, 130, 1);
			} 
			else if (gameOverReason == 1) 
			{
				changed |= setSoftKeys(134, 1, 135, 1);
			} 
			else if (gameOverReason == 2) 
			{
				changed |= setSoftKeys(140, 1, 141, 1);
			} 
			break;

		case 16:
			changed |= setSoftKeys(134, 1, 135, 1);
			break;

		case 17:
			changed |= setSoftKeys(139, 1, 130, 1);
			break;

		case 18:
			changed |= setSoftKeys(140, 0, 141, 0);
			break;

		case 19:
			changed |= setSoftKeys(140, 1, 130, 1);
			break;

		case 20:
			changed |= setSoftKeys(139, 0, 130, 0);
			break;

		case 21:
			changed |= setSoftKeys(143, 1, -1, 1);
			break;

		case 22:
			changed |= setSoftKeys(148, 1, 130, 1);
			break;

		case 23:
			changed |= setSoftKeys(-1, 0, 130, 0);
			break;

		case 24:
			changed |= setSoftKeys(134, 1, 135, 1);
			break;
		}

		if (changed) 
		{
			dirtyMask |= 512;
		}
	}

	/**
	 * Shows the tip for one bit of SaveData.shownTips only once; type 4 is the only one that
	 * repeats. The bit is recorded even when tips are off or in the bet game, where the tip is
	 * only suppressed.
	 */
	private void showTip(int type) 
	{
		if ((SaveData.shownTips & type) == type && type != 4) 
		{
			refreshCommands();
			return;
		}

		SaveData.shownTips |= type;
		if (!SaveData.hintsOn || playerMode == 1) 
		{
			clearMessage(false);
			return;
		}
		switch (type) 
		{
		case 1:
			showMessage(38, 122, 2, 65296);
			break;

		case 2:
			showMessage(45, 121, 2, 5406);
			break;

		case 4:
			showMessage(39, 126, 2, 65316);
			break;
		case 8:
			showMessage(44, 127, 2, 65302);
			break;
		case 16:
			showMessage(42, 119, 2, 65300);
			break;
		case 32:
			showMessage(43, 120, 2, 65283);
			break;
		case 64:
			showMessage(37, 123, 2, 1054);
			break;
		case 128:
			showMessage(36, 124, 2, 1310);
			break;
		case 256:
			showMessage(35, 125, 2, 1566);
			break;
		case 512:
			showMessage(146, 147, 2, -1);
			break;
		case 1024:
			showMessage(-1, 22, 2, -1);
			break;
		case 2048:
			showMessage(-1, 26, 2, -1);
		}
		refreshCommands();
	}

	/**
	 * Drops the request while a message with the same key is shown. Every call here passes 2, so
	 * a second message does not replace the first.
	 */
	private void showMessage(int stringSet, int stringId, int key, int value) {
		if (key == messageKey) 
		{
			return;
		}
		messageValue = value;
		messageKey = key;
		byte[] message;
		if (stringSet == -1) 
		{
			message = GameScreens.textStrings[stringId];
		} 
		else 
		{
			message = GameScreens.joinEntries(stringSet, stringId, true);
		}
		messageLines = GameScreens.wrapText(message, 99, (byte) 0);
	}

	/**
	 * Rebuilds the level from its layout and clears all per-level state; the first call also
	 * creates the board, so it must run before any tick or paint.
	 */
	private void resetLevel() 
	{
		int levelNum = SaveData.level;
		bonusMoves = SaveData.bonusMoves;
		maxRank = SaveData.rank;
		SaveData.introSeen = !(levelNum == 42);

		// The bet game uses layouts 42 and 43 by stake and loads an opponent target table; each
		// pool starts at the stake, halved for stake 1.
		if (playerMode == 1) 
		{
			levelNum = 42 + selectedBet;
			bonusTargets = GameScreens.getLevelPairs(levelNum);
			int startAmount = selectedBet == 0 ? betAmounts[selectedBet] : betAmounts[selectedBet] >> 1;
			playerPool = startAmount;
			opponentPool = startAmount;
			playerCaptures = 0;
			opponentCaptures = 0;
			scoreMargin = selectedBet == 0 ? 20 : 15;
		} 
		else 
		{
			playerGold = SaveData.gold;
			score = SaveData.score;
			prevScore = score;
			dirtyMask |= 2064;
		}

		int[][] array = GameScreens.getLevelGrid(levelNum);
		stageTargets = GameScreens.getLevelPairs(levelNum);

		if (board == null) 
		{
			board = new TileCell[10][10];
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					board[x][y] = new TileCell(x, y, array[x][y]);
				}
			}
		} 
		else 
		{
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					int layoutValue = array[x][y];
					// Reused cells take the layout value with 2 and above raised by 4, so values 2
					// and 3 become the block kinds 6 and 7.
					board[x][y].kind = layoutValue > 1 ? layoutValue + 4 : layoutValue;
					board[x][y].color = -1;
					board[x][y].fresh = true;
					board[x][y].effect = 0;
					board[x][y].next = null;
				}
			}
		}

		dirtyMask |= 4;
		int groupIdx = SaveData.level / 7;
		// Shuffle cost (rightLabelSize) and swap cost (leftLabelSize) fall by 2 per world and by 2
		// more late in a world: level 9 gives 30 - (1 + 1) * 2 = 26 and 30 - (1 + 0) * 2 = 28.
		rightLabelSize = (byte) (30 - (groupIdx + (SaveData.level % 7 > 1 ? 1 : 0)) * 2);
		leftLabelSize = (byte) (30 - (groupIdx + (SaveData.level % 7 > 5 ? 1 : 0)) * 2);
		animating = false;
		bestCandidateScore = -1;
		pathCodes = null;
		tickPeriod = 2000;
		extraDelay = 0;
		timerStep = 1;
		timeLeft = maxTimer / 2;
		bestScore = -1;
		targetCell = -1;
		bestTargetCell = -1;
		bestColor = -1;
		if (matchGroups != null)
			matchGroups.removeAllElements();
		hintFlicker = true;
		hintTime = -1L;
		cursorVisible = true;
		cursorTime = -1L;
		animTime = -1L;
		lastActionTime = System.currentTimeMillis();
		selectedTile = null;
		specialTile = null;
		lastTile = null;
		spawnTile = null;
		cursorX = 4;
		cursorY = 4;
		prevX = 0;
		prevY = 0;
		targetX = -1;
		targetY = -1;
		selX = -1;
		selY = -1;
		lastSelX = -1;
		lastSelY = -1;
		nextState = -1;
		nextStep = -1;
		spawnedSpecial = false;
		moveDir = -1;
		chainLength = 0;
		chainSpecials = 0;
		dragging = false;
		selecting = false;
		messageLines = null;
		bodyLines = null;
		titleText = null;
		playerPoints = 0;
		opponentPoints = 0;
		myTurn = true;
		canPlace = false;
		canMove = true;
		countdown = -1;
		pendingColor = -1;
		for (int i = 0; i < statTotals.length; i++) 
		{
			statTotals[i] = 0;
		}
		// The intro reveal takes one step per target row.
		totalSteps = stageTargets.length;
		// Recolours until findMatches reports a playable group, so a level never starts without a
		// move.
		while (shuffleBoard())
		{
			
		}
	}

	/**
	 * Encodes a search-node list as col*10+row bytes, so (3, 7) becomes 37; the array size is the
	 * head's pathLength, which findPathNode keeps equal to the list length.
	 */
	private void buildPath(TileCell tile) 
	{
		int index = 0;
		pathCodes = new byte[tile.pathLength];
		while (tile != null) 
		{
			pathCodes[index] = (byte) (tile.col * 10 + tile.row);
			index++;
			tile = tile.next;
		}
	}

	/**
	 * Joins two search paths through a gap: from's cells go in reverse before the gap code and
	 * to's cells after it. With lengths 2 and 3 the array has 6 entries with the gap at index 2,
	 * and the replay runs from from's far end, across the gap, to to's far end.
	 */
	private void buildShiftPath(TileCell from, TileCell to, int code) 
	{
		int fromLen = from.pathLength;
		int toLen = to.pathLength;
		shiftPath = new byte[fromLen + toLen + 1];
		shiftPath[fromLen] = (byte) code;

		int pos = fromLen - 1;
		while (from != null) 
		{
			shiftPath[pos] = (byte) (from.col * 10 + from.row);
			from = from.next;
			pos--;
		}

		pos = fromLen + 1;
		while (to != null) 
		{
			shiftPath[pos] = (byte) (to.col * 10 + to.row);
			to = to.next;
			pos++;
		}
	}

	/**
	 * Linear search of column 0; -1 when the colour has no target row.
	 */
	private static int findRow(int[][] table, int colorId) 
	{
		for (int i = 0; i < table.length; i++) 
		{
			if (colorId == table[i][0]) 
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Subtracts count from the colour's row, stopping at 0; an unknown colour changes nothing.
	 * Sound 7 marks a row just emptied and 3 a partial take, and no sound plays when all rows are
	 * empty or a piece is held.
	 */
	private void consumeStock(int colorId, int count, boolean useBonus) 
	{
		int[][] source = useBonus ? bonusTargets : stageTargets;
		int rowIdx = findRow(source, colorId);
		int soundId = 3;
		if (rowIdx == -1)
			return;

		if (source[rowIdx][1] - count > 0) 
		{
			source[rowIdx][1] -= count;
		} 
		else 
		{
			if (source[rowIdx][1] != 0) 
			{
				soundId = 7;
			}
			source[rowIdx][1] = 0;
		}

		int remaining = 0;
		for (int i = 0; i < source.length; i++) 
		{
			remaining += source[i][1];
		}

		if (remaining > 0 && !pieceHeld) 
		{
			MusicPlayer.play(soundId, false);
		}
	}

	/**
	 * Same as consumeStock; used by the held-piece clear and the opponent replay.
	 */
	private void reduceTarget(int colorId, int count, boolean useBonus) 
	{
		consumeStock(colorId, count, useBonus);
	}

	/**
	 * Counts emptied rows in the player's or the opponent's table; the opponent table is read with
	 * stageTargets' length, so it needs at least that many rows.
	 */
	private int countEmptyRows(boolean usePlayerTable) {
		int count = 0;
		for (int i = 0; i < stageTargets.length; i++) 
		{
			if (usePlayerTable) 
			{
				if (stageTargets[i][1] == 0) 
				{
					count++;
				}
			} 
			else if (bonusTargets[i][1] == 0) 
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Colour of the first coloured, cleared (kind 5) or kind 2 cell; kind 1 cells are skipped, so
	 * a chain of only kind 1 cells returns -1. Kind 5 is accepted because the opponent replay
	 * clears cells before reading the colour.
	 */
	private static int findGroupColor(TileCell tile) 
	{
		while (tile != null) 
		{
			if (tile.kind == 0 || tile.kind == 5 || tile.kind == 2) 
			{
				return tile.color;
			}
			tile = tile.next;
		}
		return -1;
	}

	/**
	 * Links next after current if the rules allow it, marking it selected and counting it. From a
	 * kind 3 start, exactly one kind 0 cell can be grabbed. Otherwise next must be kind 0 to 2
	 * with the chain colour or be kind 1, and a kind 1 current with no colour yet accepts any such
	 * cell.
	 */
	private boolean tryExtendChain(TileCell current, TileCell next) 
	{
		if (current.kind == 3 || pieceHeld) 
		{
			if (next.kind == 0 && !pieceHeld) 
			{
				pieceHeld = true;
				next.selected = true;
				next.redraw = true;
				chainLength++;
				current.next = next;
				return true;
			}
			return false;
		}

		int groupColor = findGroupColor(selectedTile);
		if (next.kind <= 2) 
		{
			if (current.kind == 1 && groupColor == -1) 
			{
				next.selected = true;
				next.redraw = true;
				chainLength++;
				current.next = next;
				return true;
			}

			if (next.color == groupColor || next.kind == 1) 
			{
				next.selected = true;
				next.redraw = true;
				chainLength++;
				if (next.kind == 1) 
				{
					chainSpecials++;
				}
				current.next = next;
				return true;
			}
		}

		return false;
	}

	/**
	 * Steps the chain back one cell, which works only when next is current's predecessor, so the
	 * cursor can retrace only the last link. Unlinking from a kind 3 start releases the held
	 * piece.
	 */
	private boolean undoLink(TileCell current, TileCell next) 
	{
		if (next.next == current) 
		{
			if (next.kind == 3) 
			{
				pieceHeld = false;
			}
			current.selected = false;
			current.redraw = true;
			next.next = null;
			next.moveDir = 0;
			if (current.kind == 1) 
			{
				chainSpecials--;
			}
			chainLength--;
			return true;
		}
		return false;
	}

	/**
	 * Weakens a block: kind 6 becomes kind 0, kind 7 becomes kind 6 and is marked doubled so a
	 * second neighbour in the same chain cannot clear it too (resetFlags clears doubled). Each
	 * step scores 5 unless a piece is held.
	 */
	private boolean decayPiece(TileCell tile) 
	{
		if (tile.kind == 6 && !tile.doubled) {
			tile.kind = 0;
			tile.dirtyFlag = true;
			tile.redraw = true;
			if (!pieceHeld) {
				score += 5;
			}
			return true;
		} else if (tile.kind == 7 && !tile.doubled) {
			tile.kind = 6;
			tile.redraw = true;
			tile.doubled = true;
			if (!pieceHeld) {
				score += 5;
			}
			return true;
		}

		return false;
	}

	/**
	 * Marks panels the cursor drawing can overlap: the border when the cursor is at an edge and,
	 * in the bet game, the bars at the top and the side lists, since the score box starts at
	 * (cursorX + 1) * 11 and for column 8 spans 99 to 115, past x = 111.
	 */
	private void updateStatusFlags() 
	{
		if (prevX == 0 || prevX >= 8 || prevY == 0 || prevY == 9) 
		{
			dirtyMask |= 2;
		}

		if (playerMode == 1 && chainLength > 1) 
		{
			if (cursorY <= 1 || prevY <= 1) 
			{
				dirtyMask |= 6144;
			}

			if (prevY <= 1 && prevX >= 8) 
			{
				dirtyMask |= 6148;
			}

			if (prevX >= 8) 
			{
				if (prevY <= 6) 
				{
					dirtyMask |= 4;
				}

				if (prevY >= 4) 
				{
					dirtyMask |= 8;
				}
			}
		}
	}

	/**
	 * Hides the message box and its value and drops any queued tip; with redrawBoard every cell is
	 * repainted to erase the box.
	 */
	private void clearMessage(boolean redrawBoard) 
	{
		messageLines = null;
		messageValue = -1;
		pendingEffect = -1;
		messageKey = 0;
		dirtyMask |= 512;
		if (!redrawBoard)
			return;
		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				board[x][y].redraw = true;
			}
		}
	}

	/**
	 * Prepares a cleared chain to collapse. From the chain start it walks away from the chain,
	 * prepending board cells until the edge, a kind 2 cell or a kind above 4, then puts
	 * chainLength - startOffset new pooled cells in front. State 2 then shifts kinds and colours
	 * one step per pass, freeing a pooled cell each time, until the cleared cells are filled.
	 */
	private void growChain(int startOffset) 
	{
		int dir = selectedTile.moveDir;
		int cx = selectedTile.col;
		int cy = selectedTile.row;

		switch (dir) 
		{
		case 4:
			cx++;
			while (cx <= 9 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2) {
				board[cx][cy].next = selectedTile;
				board[cx][cy].moveDir = board[cx][cy].pathLength = dir;
				selectedTile = board[cx][cy];
				cx++;
			}
			break;

		case 8:
			cx--;
			while (cx >= 0 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2) {
				board[cx][cy].next = selectedTile;
				board[cx][cy].moveDir = board[cx][cy].pathLength = dir;
				selectedTile = board[cx][cy];
				cx--;
			}
			break;

		case 16:
			cy++;
			while (cy <= 9 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2) {
				board[cx][cy].next = selectedTile;
				board[cx][cy].moveDir = board[cx][cy].pathLength = dir;
				selectedTile = board[cx][cy];
				cy++;
			}
			break;

		case 32:
			cy--;
			while (cy >= 0 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2) {
				board[cx][cy].next = selectedTile;
				board[cx][cy].moveDir = board[cx][cy].pathLength = dir;
				selectedTile = board[cx][cy];
				cy--;
			}
			break;
		}

		if (!spawnedSpecial)
			moveDir = dir;

		// Kind 2 cells in the chain stayed on the board, so they need no replacement cell.
		int total = chainLength - startOffset;
		TileCell head = createChain(total);
		TileCell node = head;
		TileCell tail = null;
		TileCell source = selectedTile;

		while (node != null) 
		{
			if (node.next == null)
				tail = node;

			// A new cell keeps newTile's random colour unless the roll beats the chance; then it
			// is recoloured to differ from the neighbours of the board cell at the same list
			// position. Mode 0 hits on 91 to 99 of 0 to 99, 9 in 100.
			int chance;
			if (playerMode == 1)
				chance = selectedBet == 0 ? 75 : 15;
			else
				chance = 90;

			if (Math.abs(rng.nextInt() % 100) > chance) 
			{
				pickColor(node, neighborColors(source));
			}

			source = source.next;
			node = node.next;
		}

		// The last new cell links to the board head, whose position is kept in selX, selY.
		tail.next = selectedTile;
		selX = selectedTile.col;
		selY = selectedTile.row;
		selectedTile = head;
	}

	/**
	 * A chain of 6 or more clears all but its last cell, which becomes kind 1 and leaves the list;
	 * early levels also queue tip 1. The kind check skips a last cell that stayed uncleared.
	 */
	private void trimChain(int originalLength) 
	{
		if (originalLength <= 5)
			return;

		// find the second-to-last node of the chain
		TileCell node = selectedTile;
		while (node.next.next != null) 
		{
			node = node.next;
		}

		if (lastTile.kind == 5) 
		{
			lastTile = node;
			node.next.kind = 1;
			if (SaveData.level < 4)
				pendingEffect = 1;

			node.next.selected = false;
			node.next.redraw = true;
			node.next.moveDir = -1;
			node.next = null;
			chainLength--;
		}
	}

	/**
	 * Routes one key press by screenState; an open message box takes the key first.
	 */
	protected final void handleKey() {
		// Fire keys act as -1 in dialogs and whenever a message box is open.
		if ((messageLines != null || screenState != 1 && screenState != 13) && (keyCode == -26 || keyCode == 53)) 
		{
			keyCode = -1;
		}

		if (messageLines != null) 
		{
			if (keyCode == -1 || keyCode == -4) 
			{
				if (keyCode == -4) 
				{
					setPaused(true);
				}
				clearMessage(true);
				refreshCommands();
			}

			// State 8 still handles the key, so dismissing its no-move message also resumes play.
			if (screenState != 8) 
			{
				return;
			}
		}

		// Debug keys: star slows timer ticks to 5000 ms, pound fills the money, 1 adds 1000 score,
		// 3 opens the bet screen, 9 leaves 3 of the first target and none of the rest.
		if (cheatMode) 
		{
			if (keyCode == 42) 
			{
				tickPeriod = 5000;
				return;
			} 
			else if (keyCode == 35) 
			{
				if (playerMode == 1) 
				{
					opponentPool = 0;
					playerPool = 999;
					dirtyMask |= 64;
				} 
				else 
				{
					playerGold = 999;
					dirtyMask |= 16;
				}
				return;
			} 
			else if (keyCode == 48) 
			{
				return;
			} 
			else if (keyCode == 49) 
			{
				score += 1000;
				dirtyMask |= 2048;
				return;
			}
			else if (keyCode == 51) 
			{
				changeState(18);
				refreshCommands();

				return;
			}
			else if (keyCode == 55) 
			{
				return;
			} 
			else if (keyCode == 57)
			{
				stageTargets[0][1] = 3;
				for (int i = 1; i < stageTargets.length; i++) 
				{
					stageTargets[i][1] = 0;
				}
				dirtyMask |= 2052;
				return;
			}
		}

		switch (screenState) 
		{
		case 1:
			// prevX, prevY let the end of update redraw the cursor's old area.
			prevX = cursorX;
			prevY = cursorY;
			switch (keyCode) 
			{
			case 54:
			case -62:
				if (cursorX >= 9) {
					break;
				}

				// While dragging, moving onto a selected cell can only undo the last link;
				// otherwise the move tries to extend the chain, and the cursor stays put if the
				// cell does not fit. moveDir 8 records that the next cell lies to the right.
				if (dragging) 
				{
					TileCell linkTile = board[cursorX][cursorY];
					TileCell neighborTile = board[cursorX + 1][cursorY];
					if (neighborTile.selected) 
					{
						if (undoLink(linkTile, neighborTile)) 
						{
							cursorX++;
						}
						break;
					}

					if (tryExtendChain(linkTile, neighborTile)) 
					{
						linkTile.moveDir = 8;
						cursorX++;
					}
					break;
				} 
				cursorX++;
				break;

			case 52:
			case -61:
				if (cursorX <= 0)
					break;

				if (dragging) 
				{
					TileCell linkTile = board[cursorX][cursorY];
					TileCell neighborTile = board[cursorX - 1][cursorY];
					if (neighborTile.selected) 
					{
						if (undoLink(linkTile, neighborTile)) 
						{
							cursorX--;
						}
						break;
					}

					if (tryExtendChain(linkTile, neighborTile)) 
					{
						linkTile.moveDir = 4;
						cursorX--;
					}
					break;
				} 
				cursorX--;
				break;

			case 56:
			case -60:
				if (cursorY >= 9)
					break;
				if (dragging) 
				{
					TileCell linkTile = board[cursorX][cursorY];
					TileCell neighborTile = board[cursorX][cursorY + 1];
					if (neighborTile.selected) {
						if (undoLink(linkTile, neighborTile)) 
						{
							cursorY++;
						}
						break;
					} 
					else if (tryExtendChain(linkTile, neighborTile)) 
					{
						linkTile.moveDir = 32;
						cursorY++;
					}
					break;
				} 
				cursorY++;
				break;

			case 50:
			case -59:
				if (cursorY <= 0)
					break;

				if (dragging) 
				{
					TileCell linkTile = board[cursorX][cursorY];
					TileCell neighborTile = board[cursorX][cursorY - 1];
					if (neighborTile.selected) 
					{
						if (undoLink(linkTile, neighborTile))
						{
							cursorY--;
						}
						break;
					}

					if (tryExtendChain(linkTile, neighborTile)) 
					{
						linkTile.moveDir = 16;
						cursorY--;
					}
					break;
				} 
				cursorY--;
				break;

			case 53:
			case -26:
			{
				// Swap selection: the first fire picks a cell of kind below 4 other than 2;
				// picking the same cell again cancels, and any other valid cell starts the swap
				// animation of state 7.
				if (selecting) 
				{
					if (selX == -1 && selY == -1) 
					{
						if (board[cursorX][cursorY].kind < 4 && board[cursorX][cursorY].kind != 2)
						{
							selX = cursorX;
							selY = cursorY;
							break;
						}
						return;
					}

					if (board[cursorX][cursorY].kind < 4 && board[cursorX][cursorY].kind != 2)
					{
						if (selY == 0 || selX == 0 || selY == 9 || selX == 9) 
						{
							dirtyMask |= 2;
						}
						stepCounter = 0;
						if (cursorX == selX && cursorY == selY) 
						{
							changeState(1);

							selecting = false;
							selY = -1;
							selX = -1;
							refreshCommands();
							return;
						}

						changeState(7);
						return;
					}
					return;
				}

				// A chain may start on a cell of kind 0 to 3; earlier highlights and links are
				// cleared first.
				if (!dragging) 
				{
					TileCell startTile = board[cursorX][cursorY];
					if (startTile.kind <= 3) 
					{
						dragging = true;
						clearVisited(true);
						resetFlags(true);
						chainLength = 1;
						chainSpecials = startTile.kind == 1 ? 1 : 0;
						startTile.selected = true;
						selectedTile = startTile;
					}
					break;
				}

				// A chain of 3 or more made only of kind 1 cells has no colour and cannot be
				// released.
				int chainColor = findGroupColor(selectedTile);
				if (chainLength > 2 && chainColor == -1)
				{
					return;
				}
				lastTile = board[cursorX][cursorY];
				dragging = false;
				TileCell tile = selectedTile;
				int twoCount = 0, specialCount = 0, scaleFactor = 1;
				// Clearing: kind 2 cells turn into kind 0 and stay, other cells become kind 5,
				// blocks next to each cell decay, and each fresh cleared cell pays 1. pathLength
				// is reused to hold a direction that animateFall reads in state 2.
				if (chainLength > 2) 
				{
					if (chainLength <= 5)
						pendingEffect = 2048;
					tile.pathLength = tile.moveDir;
					while (tile != null) 
					{
						if (tile.kind == 2) 
						{
							twoCount++;
							tile.kind = 0;
						} 
						else if (tile.kind <= 1) 
						{
							if (tile.kind == 1)
							{
								specialCount++;
							}
							tile.kind = 5;
						}
						decayNeighbors(tile.col, tile.row);
						if (tile.next != null) 
						{
							tile.next.pathLength = tile.moveDir;
						}
						if (tile.fresh && tile.kind == 5) 
						{
							tile.fresh = false;
							if (playerMode == 0) 
							{
								dirtyMask |= 16;
								playerGold++;
								statTotals[2]++;
							} 
							else 
							{
								playerPool++;
								playerCaptures++;
								dirtyMask |= 32;
							}
						}
						// Effects fire only in single player: 1 doubles both the stock taken and
						// the score, 2 delays the next timer tick by 1000 ms per chain cell, 3
						// decays every block and turns every kind 2 cell into kind 0.
						if (tile.effect > 0 && playerMode == 0) 
						{
							switch (tile.effect) 
							{
							case 1:
								scaleFactor = 2;
								break;

							case 2:
								extraDelay = chainLength * 1000;
								break;

							case 3:
								for (int x = 0; x < 10; x++) 
								{
									for (int y = 0; y < 10; y++) 
									{
										if (board[x][y].kind >= 6) 
										{
											decayPiece(board[x][y]);
										} 
										else if (board[x][y].kind == 2) 
										{
											board[x][y].kind = 0;
											board[x][y].redraw = true;
										}
									}
								}
								break;
							}
							tile.effect = 0;
							tile.effectLife = 0;
							specialTile = null;
						}
						tile.selected = false;
						tile.redraw = true;
						tile = tile.next;
					}
					int chainTotal = chainLength - twoCount;
					consumeStock(chainColor, chainTotal * scaleFactor, false);
					if (playerMode == 0) 
					{
						// Score grows roughly with the square of the length: chainTotal 5 with one
						// kind 1 cell and no effect gives 5 * 3 * 2 * 1 = 30; the bet game adds
						// bonusFor points instead.
						int scored = chainTotal * (chainTotal - 2) * (specialCount + 1) * scaleFactor;
						if (chainTotal > statTotals[0]) 
						{
							statTotals[0] = chainTotal;
						}
						if (scored > statTotals[1]) 
						{
							statTotals[1] = scored;
						}
						statTotals[3] += scored;
						score += scored;
					} 
					else 
					{
						playerPoints += bonusFor(chainLength, specialCount);
					}
					// trimChain runs before growChain, so a kept kind 1 end is not counted for
					// refilling.
					trimChain(chainTotal);
					if (chainTotal > 0)
					{
						growChain(twoCount);
					}
					int refill = chainTotal * 1;
					// Each cleared cell adds 1 to timeLeft, capped at maxTimer: 95 + 7 gives 100.
					timeLeft = timeLeft + refill > maxTimer ? maxTimer : timeLeft + refill;
					score += twoCount * 5;
					// An active effect loses one life per chain; matchCount only grows while none
					// is active.
					if (specialTile != null) 
					{
						specialTile.effectLife--;
						if (specialTile.effectLife <= 0) {
							specialTile.effect = 0;
							specialTile.redraw = true;
							specialTile = null;
						}
					} 
					else 
					{
						matchCount += chainTotal;
					}
					dirtyMask |= 6148;
					screenState = 2;
					break;

				}
				// Held-piece clear: the kind 3 start becomes an empty kind 0 cell, and every kind
				// 0 or 2 cell of the grabbed colour is emptied (colour -1), paying for fresh cells
				// and decaying blocks. State 4 refills the empty cells, passing the removed
				// colour's row to pickRandomColor.
				if (chainLength == 2 && pieceHeld) 
				{
					selectedTile.kind = 0;
					selectedTile.color = -1;
					TileCell keep = selectedTile;
					selectedTile.next.selected = false;
					keep.selected = false;
					selectedTile.redraw = true;
					decayNeighbors(selectedTile.col, selectedTile.row);
					if (selectedTile.fresh) 
					{
						selectedTile.fresh = false;
						dirtyMask |= 16;
						playerGold++;
						statTotals[2]++;
					}
					int removedColor = selectedTile.next.color;
					int removed = 0;
					for (int x = 0; x < 10; x++) 
					{
						for (int y = 0; y < 10; y++) {
							if (board[x][y].color == removedColor && (board[x][y].kind == 0 || board[x][y].kind == 2)) 
							{
								board[x][y].redraw = true;
								board[x][y].kind = 0;
								board[x][y].color = -1;
								decayNeighbors(x, y);
								if (board[x][y].fresh) 
								{
									board[x][y].fresh = false;
									dirtyMask |= 16;
									playerGold++;
									statTotals[2]++;
								}
								if (specialTile == board[x][y]) 
								{
									specialTile.effect = 0;
									specialTile.effectLife = 0;
									specialTile = null;
								}
								removed++;
							}
						}
					}
					reduceTarget(removedColor, removed, false);
					pieceHeld = false;
					dirtyMask |= 2052;
					if (specialTile == null)
					{
						matchCount += removed;
					}
					stepCounter = 0;
					totalSteps = 4;
					// Using the piece spends one bonus move; if every target is now empty,
					// countdown makes state 1 end the level.
					bonusMoves--;
					int remaining = 0;
					for (int i = 0; i < stageTargets.length; i++) 
					{
						remaining += stageTargets[i][1];
					}
					if (remaining == 0)
					{
						countdown = 0;
					}
					pendingColor = findRow(stageTargets, removedColor);
					screenState = 4;
					MusicPlayer.play(8, false);
					break;
				}
				// A chain of 1 or 2 cells without a held piece is dropped.
				resetFlags(true);
				lastActionTime = System.currentTimeMillis();
				break;
			}
			case -4:
				setPaused(true);
				break;
			case -1:
				// Key -1 opens the swap/shuffle prompt (state 13) only outside a drag or
				// selection. Mode 0 also needs the shuffle cost in gold; the bet game needs the
				// player's turn and 25 in playerPool.
				if ((playerMode == 0 && !selecting && !dragging && screenState == 1 && playerGold >= rightLabelSize)
						|| (playerMode == 1 && !selecting && !dragging && canMove && screenState == 1 && myTurn
								&& playerPool >= 25)) 
				{
					changeState(13);
					showTip(512);
				}
				break;
			// Number keys 1, 3, 7 and 9 jump the cursor to the corners.
			case 49:
				setCursor(0, 0);
				break;

			case 51:
				setCursor(9, 0);
				break;

			case 55:
				setCursor(0, 9);
				break;

			case 57:
				setCursor(9, 9);
				break;
			}
			updateStatusFlags();
			break;

		// -1 on the no-move screen clears the message and returns to play.
		case 8:
			if (keyCode == -1) 
			{
				clearMessage(true);
				changeState(1);
				stepCounter = 0;
			}

			if (keyCode == -4) 
			{
				setPaused(true);
			}
			break;

		// Swap/shuffle prompt: -1 starts a swap selection if the swap is affordable (the bet game
		// skips that check), -4 starts a shuffle, any other key returns to play.
		case 13:
			if (keyCode == -1) 
			{
				if (playerMode == 0 && playerGold >= leftLabelSize || playerMode == 1) 
				{
					clearVisited(true);
					selY = -1;
					selX = -1;
					selecting = true;
					changeState(1);
				}
				break;
			} 

			if (keyCode == -4) 
			{
				changeState(3);

				MusicPlayer.play(2, false);
				stepCounter = 0;
				lastActionTime = -1L;
				break;
			}

			changeState(1);
			break;

		// -1 on the stage intro starts the reveal; on the first level, before hints were ever
		// asked, the hint question (state 16) comes first.
		case 14:
			if (keyCode == -1) 
			{
				int nextState = 0;
				stepCounter = 0;
				needRedraw = true;
				if (SaveData.level == 0 && SaveData.tipsAsked == -1) 
				{
					nextState = 16;
				}
				changeState(nextState);
			}

			if (keyCode == -4) 
			{
				setPaused(true);
			}
			break;

		case 15:
			if (keyCode != -1 && keyCode != -4)
				break;

			// Results keys by gameOverReason: 0 goes on to the next-stage text, 1 retries the
			// level or leaves, 2 offers the bet screen or goes to the main menu.
			switch (gameOverReason) 
			{
			case 0:
				if (keyCode == -4) 
				{
					setPaused(true);
				} 
				else 
				{
					changeState(17);
				}
				break;

			case 1:
				if (keyCode != -4) 
				{
					stepCounter = 0;
					needRedraw = true;
					changeState(0);
				} 
				else 
				{
					GameCanvas.instance.setScreen(new LevelScreen());
				}
				break;

			case 2:
				if (keyCode != -4) 
				{
					changeState(18);
				} 
				else 
				{
					GameCanvas.instance.setScreen(new MenuScreen(MenuScreen.ST_MAINMENU));
				}
				break;
			}
			break;

		// -1 turns hints on and -4 off; either way the question is marked as asked.
		case 16:
			if (keyCode == -1 || keyCode == -4) 
			{
				SaveData.hintsOn = keyCode != -4;
				SaveData.tipsAsked = 0;
				changeState(0);
				needRedraw = true;
			}
			break;

		// After the last level either key leaves the game; otherwise -1 opens the level screen.
		case 17:
			if (SaveData.level == 42 && (keyCode == -1 || keyCode == -4)) 
			{
				GameCanvas currentCanvas = GameCanvas.instance;
				BaseScreen nextScreen;
				if (keyCode == -4) 
				{
					nextScreen = new MenuScreen(MenuScreen.ST_MAINMENU);
				} 
				else 
				{
					nextScreen = new LevelScreen();
				}
				currentCanvas.setScreen(nextScreen);
				return;
			}

			if (keyCode == -1) 
			{
				GameCanvas.instance.setScreen(new LevelScreen());
			}

			if (keyCode == -4) 
			{
				setPaused(true);
			}
			break;

		// Bet screen: up and down pick the stake, and -1 starts the bet game, showing its rules
		// only the first time.
		case 18:
			switch (keyCode) 
			{
			case -60:
			case 56:
				selectedBet = 1;
				break;

			case -59:
			case 50:
				selectedBet = 0;
				break;

			case -4:
				GameCanvas.instance.setScreen(new LevelScreen());
				break;

			case -1:
				playerMode = 1;
				resetLevel();
				stepCounter = 0;
				needRedraw = true;
				if (SaveData.firstBonusGame) 
				{
					SaveData.firstBonusGame = false;
					changeState(19);
				}
				else
				{
					changeState(0);
				}
				dirtyMask |= 55918;
				break;
			}
			break;

		case 19:
			needRedraw = true;
			if (keyCode == -1) 
			{
				changeState(0);
			}

			if (keyCode == -4) 
			{
				setPaused(true);
			}
			break;

		case 20:
			if (keyCode == -1) 
			{
				GameCanvas.instance.setScreen(new LevelScreen());
			}

			if (keyCode == -4) 
			{
				setPaused(true);
			}
			break;

		case 21:
			switch (keyCode) 
			{
			case -60:
			case 56:
				if (menuIndex < menuItemIds.length - 1)
					menuIndex++;
				break;

			case -59:
			case 50:
				if (menuIndex > 0)
					menuIndex--;
				break;

			case -1:
				// Resume returns to the saved state, but the intro (state 0) resumes as play
				// because changeState(0) would reset the level.
				switch (menuIndex) 
				{
				case 0:

					changeState(resumeState == 0 ? 1 : resumeState);
					lastActionTime = System.currentTimeMillis();
					break;

				case 1:
					changeState(22);
					break;

				case 2:
					titleText = GameScreens.textStrings[6];
					changeState(23);
					break;

				case 3:
					changeState(24);
				}
				break;
			}
			break;

		case 22:
			switch (keyCode) 
			{
			case -60:
			case 56:
				// Three option rows toggle sound, music and hints.
				if (selection < 2)
					selection++;
				break;

			case -59:
			case 50:
				if (selection > 0)
					selection--;
				break;

			case -4:
				changeState(21);
				break;

			case -1:
				if (selection == 0) 
				{
					SaveData.soundEnabled = !SaveData.soundEnabled;
				} 
				else if (selection == 1) 
				{
					SaveData.musicEnabled = !SaveData.musicEnabled;
				} 
				else if (selection == 2) 
				{
					SaveData.hintsOn = !SaveData.hintsOn;
				}
				break;
			}
			break;

		case 23:
			switch (keyCode) 
			{
			case -60:
			case 56:
				// Help scrolls through positions 0 to 8.
				if (scroll < 8)
					scroll++;
				break;

			case -59:
			case 50:
				if (scroll > 0)
					scroll--;
				break;

			case -4:
				changeState(21);
				break;
			}
			break;

		// Confirmed quit saves and returns to the main menu.
		case 24:
			if (keyCode == -1) 
			{
				GameCanvas.instance.setScreen(new MenuScreen(MenuScreen.ST_MAINMENU));
				SaveData.saveGame();
			}

			if (keyCode == -4)
				setPaused(true);
			break;

		default:
			if (keyCode == -4) 
			{
				setPaused(true);
			}
			break;
		}

		// Select, back and fire keys may have changed the state, so the soft-key labels are
		// recomputed.
		if (keyCode == -1 || keyCode == -4 || keyCode == -26 || keyCode == 53) 
		{
			refreshCommands();
		}
	}

	/**
	 * Frees a pooled cell: clears its position, links, kind and offsets and sets free so allocTile
	 * can hand it out again.
	 */
	private static void resetTile(TileCell tile) {
		tile.next = null;
		tile.free = true;
		tile.row = -1;
		tile.col = -1;
		tile.offsetY = 0;
		tile.offsetX = 0;
		tile.kind = 0;
		tile.prevKind = 0;
		tile.color = 0;
		tile.prevColor = 0;
		tile.moveDir = 0;
		tile.pathLength = 0;
	}

	/**
	 * Builds a list of segmentCount fresh pooled cells in order and returns its head, null for 0.
	 */
	private TileCell createChain(int segmentCount) {
		TileCell head = null;
		TileCell tail = null;
		for (int i = 0; i < segmentCount; i++) {
			TileCell tile = newTile();
			if (head == null) 
			{
				tail = tile;
				head = tail;
			} 
			else 
			{
				tail.next = tile;
				tail = tail.next;
			}
		}
		return head;
	}

	/**
	 * Picks one of the four direction codes: 4 shifted left by 0 to 3 gives 4, 8, 16 or 32.
	 */
	private void randomizeMoveDir() 
	{
		moveDir = 4;
		moveDir <<= Math.abs(rng.nextInt() % 4);
	}

	/**
	 * A pooled kind 0 cell with a random target colour; in single player maybeMarkBonus may first
	 * turn it into a spawn or block cell.
	 */
	private TileCell newTile() {
		TileCell tile = allocTile();
		tile.kind = 0;
		if (playerMode == 0) 
		{
			maybeMarkBonus(tile, false);
		}
		tile.color = pickRandomColor(-1);
		return tile;
	}

	/**
	 * From level 28, with no spawn active, 25 in 1000 cells become a kind 4 spawn; failing that,
	 * from level 1, 50 in 1000 become a block, kind 6, or kind 7 from level 14. The first level
	 * where each appears queues its tip, and a spawn made during a refill also gets a direction
	 * and a chain behind it.
	 */
	private void maybeMarkBonus(TileCell tile, boolean isSpawn) 
	{
		byte levelNum = SaveData.level;

		if (!spawnedSpecial && levelNum >= 28 && Math.abs(rng.nextInt() % 1000) < 25) 
		{
			spawnedSpecial = true;
			pendingEffect = 8;
			tile.kind = 4;
			tile.color = -1;
			if (isSpawn) 
			{
				spawnTile = tile;
				randomizeMoveDir();
				spawnTile.moveDir = moveDir;
				growChain(0);
			}
		} else if (levelNum > 0 && Math.abs(rng.nextInt() % 1000) < 50) 
		{
			tile.kind = 6;
			if (levelNum == 1)
				pendingEffect = 16;

			if (levelNum >= 14) 
			{
				tile.kind = 7;
				if (levelNum == 14)
					pendingEffect = 32;
			}
		}
	}

	/**
	 * Colours of the kind 0 neighbours to the left, above, right and below; 0 where a neighbour is
	 * missing or of another kind.
	 */
	private int[] neighborColors(TileCell tile) 
	{
		int cx = tile.col;
		int cy = tile.row;
		int[] colors = new int[4];
		if (cx > 0 && board[cx - 1][cy].kind == 0)
			colors[0] = board[cx - 1][cy].color;

		if (cy > 0 && board[cx][cy - 1].kind == 0)
			colors[1] = board[cx][cy - 1].color;

		if (cx < 9 && board[cx + 1][cy].kind == 0)
			colors[2] = board[cx + 1][cy].color;

		if (cy < 9 && board[cx][cy + 1].kind == 0)
			colors[3] = board[cx][cy + 1].color;

		return colors;
	}

	/**
	 * Rerolls while the colour equals the previous pick or any entry of avoid; after 15 clashing
	 * rolls the 16th roll is taken as it is.
	 */
	private void pickColor(TileCell tile, int[] avoid) 
	{
		boolean retry = true;
		rollCount = 0;
		while (retry) 
		{
			int result = pickRandomColor(-1);
			rollCount++;
			boolean clash = false;
			if (result == lastRoll) 
			{
				clash = true;
			} 
			else 
			{
				for (int i = 0; i < avoid.length; i++)
				{
					if (result == avoid[i])
					{
						clash = true;
					}
				}
			}
			// give up avoiding clashes after 15 rolls
			if (clash && rollCount <= 15) 
			{
				continue;
			}
			lastRoll = result;
			retry = false;
			tile.color = result;
		}
	}

	/**
	 * startState is entered at the end of init.
	 */
	GameBoard(int startState)
	{
		this.startState = startState;
	}

	/**
	 * Drops the spare image before loading the symbol sheet, fills the tile pool, builds the
	 * level, then enters startState with every panel dirty.
	 */
	protected final void init() throws Exception 
	{
		BaseScreen.spareImage = null;
		System.gc();
		BaseScreen.symbolImage = Image.createImage("/symbols.png");
		selection = 0;
		scroll = 0;
		for (int i = 0; i < tilePool.length; i++) 
		{
			tilePool[i] = new TileCell();
		}
		resetLevel();
		stepCounter = 0;
		changeState(startState);
		dirtyMask |= 55959;
	}

	/**
	 * Ends a cleared single-player level: pays stage rewards, advances SaveData.level, adds 12
	 * points per unit of time left (30 left gives 360), updates the rank and saves.
	 */
	private void finishLevel() 
	{
		gameOverReason = 0;
		clearMessage(false);
		int levelMod7 = SaveData.level % 7;
		SaveData.bonusMoves = bonusMoves;
		switch (levelMod7) 
		{
		// Stages with level%7 of 0 or 3 pay gold, level 10 paying (10 + 20) >> 1 = 15; a stage
		// with level%7 of 4 grants a bonus move.
		case 0:
		case 3:
			int bonus = SaveData.level / 7 * 10 + 20 >> 1;
			playerGold += bonus;
			break;

		case 4:
			SaveData.bonusMoves++;
			break;
		}

		SaveData.gold = playerGold;
		SaveData.level++;
		score += timeLeft * 12;
		SaveData.score = score;
		rank = 0;
		if (score >= GameScreens.rankScores[GameScreens.rankScores.length - 1] * 100) 
		{
			rank = maxRank = SaveData.rank = (byte) (GameScreens.rankScores.length - 1);
		} 
		else 
		{
			// Rank rises while the next table entry times 100 is below the score: if rankScores[1]
			// * 100 is below the score and rankScores[2] * 100 is not, rank ends at 1.
			while (GameScreens.rankScores[rank + 1] * 100 < score) 
			{
				rank++;
			}

			if (rank > maxRank) 
			{
				SaveData.rank = rank;
			}
		}
		bodyText = GameScreens.joinEntries(62, 63, true);
		bodyLines = GameScreens.wrapText(bodyText, 99, (byte) 5);
		screenState = 15;
		dirtyMask |= 55959;
		refreshCommands();
		SaveData.saveGame();
		MusicPlayer.play(9, false);
		stepCounter = 0;
	}

	protected final void release() 
	{
	}

	/**
	 * Marks a full redraw: every cell in board states, the panel bits in menu states (a smaller
	 * mask in the bet game), plus the soft keys and timer.
	 */
	protected final void repaintAll() 
	{
		switch (screenState) 
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					board[x][y].redraw = true;
				}
			}
			break;

		case 21:
		case 22:
		case 24:
			dirtyMask |= (playerMode == 1 ? 55919 : 55959);
			break;
		}

		blinkOn = true;
		dirtyMask |= 4608;
	}

	/**
	 * Depth-first walk over selected neighbours, writing each cell into out; visited prevents
	 * revisits. It relies on countConnected having marked the group as selected.
	 */
	private void collectGroup(TileCell[] out, int x, int y) 
	{
		board[x][y].visited = true;
		out[groupSize] = board[x][y];
		groupSize++;
		if (x - 1 >= 0 && board[x - 1][y].selected && !board[x - 1][y].visited)
			collectGroup(out, x - 1, y);

		if (y - 1 >= 0 && board[x][y - 1].selected && !board[x][y - 1].visited)
			collectGroup(out, x, y - 1);

		if (x + 1 <= 9 && board[x + 1][y].selected && !board[x + 1][y].visited)
			collectGroup(out, x + 1, y);

		if (y + 1 <= 9 && board[x][y + 1].selected && !board[x][y + 1].visited)
			collectGroup(out, x, y + 1);
	}

	/**
	 * Decodes col*10+row (37 is column 3, row 7) and returns that cell's group; the array length
	 * comes from the cell's effect field, which the opponent search filled with the group size.
	 * visited is cleared afterwards for the next call.
	 */
	private TileCell[] getGroupTiles(Integer encoded) {
		int code = encoded.intValue();
		int x = code / 10;
		int y = code % 10;
		TileCell[] out = new TileCell[board[x][y].effect];
		groupSize = 0;
		collectGroup(out, x, y);
		for (int i = 0; i < out.length; i++) 
		{
			out[i].visited = false;
		}
		return out;
	}

	/**
	 * Linear search of shiftPath for an encoded cell.
	 */
	private boolean isInPath(int encoded) 
	{
		for (int i = 0; i < shiftPath.length; i++) 
		{
			if (shiftPath[i] == encoded)
				return true;
		}
		return false;
	}

	/**
	 * The timer ticks every tickPeriod ms, 150 ms sooner per emptied target row, later by any
	 * extraDelay: two rows done gives 2000 - 2 * 150 = 1700 ms. timeLeft starts at 50, and at 0 the
	 * level is lost (gameOverReason 1). The bar's blink phase flips every blinkPeriod ms.
	 */
	private void updateTimer() 
	{
		if (timerStart == -1L)
			timerStart = System.currentTimeMillis();

		if (flashStart == -1L)
			flashStart = System.currentTimeMillis();

		if (System.currentTimeMillis() - flashStart > blinkPeriod) 
		{
			flashStart = -1L;
			dirtyMask |= 4096;
			blinkOn = !blinkOn;
		}

		int delay = tickPeriod - countEmptyRows(true) * 150 + extraDelay;
		if (System.currentTimeMillis() - timerStart > delay) 
		{
			timerStart = -1L;
			extraDelay = 0;
			timeLeft -= timerStep;

			if (timeLeft <= 0) 
			{
				screenState = 15;
				gameOverReason = 1;
				dirtyMask |= 55959;
				bodyText = GameScreens.joinEntries(102, 103, true);
				bodyLines = GameScreens.wrapText(bodyText, 99, (byte) 5);
				refreshCommands();
				return;
			}
		}
	}

	/**
	 * Turns a board cell into kind 2 with a 5 in 1000 chance; off-board coordinates are ignored.
	 */
	private void maybeSpawnSpecial(int col, int row) 
	{
		if (col >= 0 && col <= 9 && row >= 0 && row <= 9 && Math.abs(rng.nextInt() % 1000) < 5) {
			board[col][row].kind = 2;
			board[col][row].redraw = true;
		}
	}

	/**
	 * Moves every uncleared cell of the chain list by one frame, in state 2 by its stored
	 * direction and in state 5 by the spawn's. An offset leaves the 255 marker for 5 or -5 pixels
	 * and on the next tick goes back to 255 with done set, so each shift takes two ticks; in state
	 * 5 the move then pauses in state 6.
	 */
	private void animateFall() 
	{
		boolean done = false;
		TileCell tile = selectedTile;

		while (tile != null) 
		{
			tile.redraw = true;
			tile.dirty = true;
			if (tile.kind != 5) 
			{
				int dir = screenState == 2 ? tile.pathLength : moveDir;
				switch (dir) {
				case 4:
					if (tile.offsetX == 255)
						tile.offsetX = 5;
					else if (tile.offsetX == 5) {
						tile.offsetX = 255;
						done = true;
					} else
						tile.offsetX -= 5;
					break;
				case 8:
					if (tile.offsetX == 255)
						tile.offsetX = -5;
					else if (tile.offsetX == -5) {
						tile.offsetX = 255;
						done = true;
					} else
						tile.offsetX += 5;
					break;
				case 16:
					if (tile.offsetY == 255)
						tile.offsetY = 5;
					else if (tile.offsetY == 5) {
						tile.offsetY = 255;
						done = true;
					} else
						tile.offsetY -= 5;
					break;
				case 32:
					if (tile.offsetY == 255)
						tile.offsetY = -5;
					else if (tile.offsetY == -5) {
						tile.offsetY = 255;
						done = true;
					} else
						tile.offsetY += 5;
					break;
				}
			}
			tile = tile.next;
		}
		if (done) {
			animating = false;
			if (screenState == 5) 
			{
				stepCounter = 0;
				tile = selectedTile;
				while (tile != null) 
				{
					tile.redraw = true;
					tile = tile.next;
				}
				screenState = 6;
				lastActionTime = -1L;
			}
		}
	}

	/**
	 * One game tick: runs the current state's step, then advances sprite frames and marks cells
	 * around the cursor for redraw.
	 */
	protected final void update() 
	{
		byte levelNum = SaveData.level;
		// In single player a spawn cell cannot also carry an effect; the bet game has neither.
		if (playerMode == 0) 
		{
			if (spawnTile != null && spawnTile == specialTile) 
			{
				specialTile.effect = 0;
				specialTile.effectLife = 0;
				specialTile = null;
			}
		} 
		else 
		{
			specialTile = null;
			spawnTile = null;
		}
		switch (screenState) 
		{
		// Intro reveal: every 350 ms the next target row's colour is highlighted, and after the
		// last row play starts with the level's tips; 4 rows take about 1400 ms.
		case 0:
			if (System.currentTimeMillis() - lastActionTime > 350L) 
			{
				lastActionTime = System.currentTimeMillis();
				stepCounter++;
			}
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					if (needRedraw && board[x][y].kind >= 6) 
					{
						board[x][y].redraw = true;
					}
					if (stepCounter > 0 && stepCounter <= totalSteps && board[x][y].kind == 0 
							&& board[x][y].color == stageTargets[stepCounter - 1][0]) 
					{
						board[x][y].redraw = true;
					}
				}
			}
			if (stepCounter >= totalSteps) 
			{
				changeState(1);
				if (levelNum == 0)
					showTip(1024);
				if (levelNum == 2)
					showTip(16);
				if (levelNum == 4)
					showTip(1);
				if (levelNum == 16)
					showTip(32);
				if (levelNum % 7 == 5)
					showTip(4);
				lastActionTime = System.currentTimeMillis();
			}
			break;
		case 1:
			// countdown shows 10 more ticks of the board before the results.
			if (countdown > -1 && playerMode == 0) 
			{
				if (countdown >= 10) 
				{
					finishLevel();
					return;
				} 
				countdown++;
				return;
			} 

			if (pendingEffect != -1) 
			{
				showTip(pendingEffect);
				pendingEffect = -1;
			} 
			// The timer stops while a key 2 message is shown.
			if (playerMode == 0 && messageKey != 2) 
			{
				updateTimer();
			}
			if (!dragging && !selecting) 
			{
				// Idle hint: after 4000 ms without input, a random cell from matchGroups has its
				// group highlighted through countConnected's selected flags; the highlight is
				// cleared 2000 ms later.
				if (idleHintShown && System.currentTimeMillis() - lastActionTime > 2000L) 
				{
					clearVisited(true);
					idleHintShown = false;
				}
				if (System.currentTimeMillis() - lastActionTime > 4000L) {
					lastActionTime = System.currentTimeMillis();
					idleHintShown = true;
					if (matchGroups.size() != 0) 
					{
						int randomIndex = Math.abs(rng.nextInt() % matchGroups.size());
						TileCell selectedTileForHint = (TileCell) matchGroups.elementAt(randomIndex);
						countConnected(selectedTileForHint.col, selectedTileForHint.row, selectedTileForHint.color);
					}
				}
			}
			break;
		case 2:
		{
			// Collapse finished: the head is back on the board and no shift is running. Matches
			// are recomputed, then the mode decides what comes next.
			if (selectedTile.col != -1 && selectedTile.row != -1 && !animating) 
			{
				lastActionTime = -1L;
				resetFlags(true);
				boolean noMoves = findMatches();
				int remaining = 0;
				if (playerMode == 0) 
				{
					for (int i = 0; i < stageTargets.length; i++) 
					{
						remaining += stageTargets[i][1];
					}
					if (remaining == 0) 
					{
						finishLevel();
						return;
					}
					// After more than 20 cells cleared, a random kind 0 or 2 cell gets an effect
					// with an 80 in 100 chance: effect 1 from level 2, up to 2 from level 5, up to
					// 3 from level 7, with life 3 and tip bit 64, 128 or 256.
					if (matchCount > 20) 
					{
						matchCount = 0;
						int maxEffect = 0;
						if (levelNum >= 2)
							maxEffect = 1;
						if (levelNum >= 5)
							maxEffect = 2;
						if (levelNum >= 7)
							maxEffect = 3;
						if (maxEffect > 0 && Math.abs(rng.nextInt() % 1000) < 800) 
						{
							int cx;
							int cy;
							do 
							{
								int index = Math.abs(rng.nextInt() % 100);
								cx = index / 10;
								cy = index % 10;
							} 
							while (board[cx][cy].kind != 0 && board[cx][cy].kind != 2);
							specialTile = board[cx][cy];
							specialTile.effect = Math.abs(rng.nextInt() % maxEffect) + 1;
							specialTile.effectLife = 3;
							pendingEffect = 64 << specialTile.effect - 1;
							specialTile.redraw = true;
						}
					}
					// From level 4 each kind 0 cell may turn kind 2 (1 in 1000), and kind 2 cells
					// may spread to their neighbours.
					if (levelNum >= 4) 
					{
						for (int x = 0; x < 10; x++) 
						{
							for (int y = 0; y < 10; y++) 
							{
								if (board[x][y].kind == 0 && Math.abs(rng.nextInt() % 1000) < 1) 
								{
									board[x][y].kind = 2;
									pendingEffect = 2;
									board[x][y].redraw = true;
								}
								if (board[x][y].kind == 2) 
								{
									maybeSpawnSpecial(x - 1, y);
									maybeSpawnSpecial(x + 1, y);
									maybeSpawnSpecial(x, y - 1);
									maybeSpawnSpecial(x, y + 1);
								}
							}
						}
					}
					// A pending spawn moves before play resumes.
					if (spawnedSpecial) 
					{
						changeState(5);
						stepCounter = 0;
						selectedTile = null;
						lastSelY = -1;
						lastSelX = -1;
						return;
					}
					if (noMoves) 
					{
						screenState = 8;
					} 
					else 
					{
						changeState(1);
					}
					selY = -1;
					selX = -1;
					stepCounter = 0;
					return;
				}
				// Bet game, player's turn done: the player wins on empty targets; otherwise the
				// opponent search (state 10) starts with its scores reset.
				if (myTurn) 
				{
					for (int i = 0; i < stageTargets.length; i++) 
					{
						remaining += stageTargets[i][1];
					}
					if (remaining == 0) 
					{
						changeState(20);
						return;
					}
					myTurn = false;
					stepCounter = 0;
					bestScore = -1;
					bestCandidateScore = -1;
					screenState = 10;
					dirtyMask |= 32768;
					selY = -1;
					selX = -1;
					return;
				}
				// Opponent's turn done: the opponent wins on empty targets; with no move left, the
				// game ends if the player cannot pay 25, otherwise the no-move message is shown
				// before play returns to the player.
				for (int i = 0; i < bonusTargets.length; i++) 
				{
					remaining += bonusTargets[i][1];
				}
				if (remaining == 0) 
				{
					changeState(20);
					return;
				}
				if (matchGroups.size() == 0) 
				{
					if (playerPool < 25) 
					{
						changeState(20);
						return;
					}
					showMessage(128, 129, 2, -1);
				}
				myTurn = true;
				canMove = true;
				selY = -1;
				selX = -1;
				changeState(1);
				return;
			}

			// One shift pass: prevColor and prevKind keep each cell's old values so the next cell
			// can take them, moving every kind, colour and effect one step along the list.
			TileCell head = selectedTile;
			head.prevColor = head.color;
			head.prevKind = head.kind;
			if (!animating)
			{
				TileCell tile = selectedTile;
				// Only cells up to the last cleared cell shift; the list is cut after it.
				while (tile != null) 
				{
					if (tile.kind == 5)
					{
						lastTile = tile;
					}
					tile = tile.next;
				}
				tile = lastTile;
				while (tile != null) 
				{
					TileCell temp = tile;
					tile = tile.next;
					temp.next = null;
					temp.selected = false;
				}
				
				lastTile.next = null;
				lastTile.selected = false;
				// shift colors and kinds one step along the chain
				while (head.next != null) 
				{
					head.next.prevColor = head.next.color;
					head.next.color = head.prevColor;
					head.next.prevKind = head.next.kind;
					head.next.kind = head.prevKind;
					if (head.effect > 0) 
					{
						head.next.effect = head.effect;
						head.next.effectLife = head.effectLife;
						specialTile = head.next;
						head.effect = 0;
						head.effectLife = 0;
					}
					if (head.next.kind == 4) {
						spawnTile = head.next;
						spawnTile.effect = 0;
						spawnTile.effectLife = 0;
						if (spawnTile == specialTile) {
							specialTile = null;
						}
					}

					head.redraw = true;
					head = head.next;
				}

				// The pooled head has passed its values on and is freed; the next pass starts from
				// the following cell.
				animating = true;
				TileCell old = selectedTile;
				selectedTile = selectedTile.next;
				resetTile(old);
			}
			animateFall();
			break;
		}
		// Shuffle: four rounds 350 ms apart, each repeating shuffleStep until a move exists; the
		// opponent's shuffle goes back to its search.
		case 3:
			if (lastActionTime == -1L)
			{
				lastActionTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - lastActionTime > 350L) 
			{
				lastActionTime = -1L;
				while (shuffleStep())
				{
					
				}
				stepCounter++;
				for (int x = 0; x < 10; x++) 
				{
					for (int y = 0; y < 10; y++) 
					{
						if (board[x][y].kind == 0)
						{
							board[x][y].redraw = true;
						}
					}
				}
			}
			if (stepCounter > 3) 
			{
				lastActionTime = -1L;
				if (playerMode == 1 && !myTurn) 
				{
					stepCounter = 0;
					changeState(10);
					break;
				} 
				changeState(1);
			}
			break;
		// Refill after a held-piece clear: after 5 ticks every empty kind 0 cell gets a colour and
		// may become special, then a pending spawn moves.
		case 4:
			if (stepCounter++ > 4) 
			{
				stepCounter = 0;
				for (int x = 0; x < 10; x++) 
				{
					for (int y = 0; y < 10; y++) 
					{
						if (board[x][y].color == -1 && board[x][y].kind == 0) 
						{
							maybeMarkBonus(board[x][y], true);
							board[x][y].color = pickRandomColor(pendingColor);
							board[x][y].redraw = true;
						}
					}
				}
				pendingColor = -1;
				if (spawnedSpecial) 
				{
					changeState(5);
					stepCounter = 0;
					selectedTile = null;
					lastSelY = -1;
					lastSelX = -1;
				} 
				else 
				{
					changeState(1);
				}
			}
			break;
		// Spawn move: after a 300 ms pause the spawn takes the cell ahead in moveDir, or a pooled
		// cell past the edge, which becomes kind 5; crushing a kind 3 cell costs a bonus move. The
		// cells behind it and a new pooled head then shift one step as in state 2.
		case 5:
			if (lastActionTime == -1L)
			{
				lastActionTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - lastActionTime < 300L) 
			{
				animating = false;
				lastSelX = 255;
				lastSelY = 255;
				break;
			}
			if (!animating) 
			{
				selectedTile = spawnTile;
				int x = spawnTile.col;
				int y = spawnTile.row;
				// moveDir 4 moves left: the cell at x - 1 is taken and the cells to the right are
				// chained behind.
				switch (moveDir) 
				{
				case 4:
					if (x - 1 >= 0)
					{
						spawnTile.next = board[x - 1][y];
					}
					else
					{
						spawnTile.next = newTile();
					}
					x++;
					while (x <= 9 && board[x][y].kind <= 4 && board[x][y].kind != 2) 
					{
						board[x][y].next = selectedTile;
						board[x][y].moveDir = board[x][y].pathLength = moveDir;
						selectedTile = board[x][y];
						x++;
					}
					break;

				case 8:
					if (x + 1 <= 9)
					{
						spawnTile.next = board[x + 1][y];
					}
					else
					{
						spawnTile.next = newTile();
					}
					x--;
					while (x >= 0 && board[x][y].kind <= 4 && board[x][y].kind != 2) 
					{
						board[x][y].next = selectedTile;
						board[x][y].moveDir = board[x][y].pathLength = moveDir;
						selectedTile = board[x][y];
						x--;
					}
					break;

				case 16:
					if (y - 1 >= 0)
					{
						spawnTile.next = board[x][y - 1];
					}
					else
					{
						spawnTile.next = newTile();
					}
					y++;
					while (y <= 9 && board[x][y].kind <= 4 && board[x][y].kind != 2) 
					{
						board[x][y].next = selectedTile;
						board[x][y].moveDir = board[x][y].pathLength = moveDir;
						selectedTile = board[x][y];
						y++;
					}
					break;

				case 32:
					if (y + 1 <= 9)
					{
						spawnTile.next = board[x][y + 1];
					}
					else
					{
						spawnTile.next = newTile();
					}
					y--;
					while (y >= 0 && board[x][y].kind <= 4 && board[x][y].kind != 2) 
					{
						board[x][y].next = selectedTile;
						board[x][y].moveDir = board[x][y].pathLength = moveDir;
						selectedTile = board[x][y];
						y--;
					}
					break;
				}
				
				lastSelY = selectedTile.row;
				lastSelX = selectedTile.col;
				TileCell start = newTile();
				start.next = selectedTile;
				selectedTile = start;
				if (spawnTile.next.kind == 3) 
				{
					bonusMoves--;
				}
				spawnTile.next.kind = 5;
				TileCell prev = selectedTile;
				prev.prevColor = prev.color;
				prev.prevKind = prev.kind;
				while (prev.next != null) 
				{
					prev.next.prevColor = prev.next.color;
					prev.next.color = prev.prevColor;
					prev.next.prevKind = prev.next.kind;
					prev.next.kind = prev.prevKind;
					if (prev.effect > 0) 
					{
						prev.next.effect = prev.effect;
						prev.next.effectLife = prev.effectLife;
						specialTile = prev.next;
						prev.effect = 0;
						prev.effectLife = 0;
					}
					if (prev.next.kind == 4)
						spawnTile = prev.next;
					prev.redraw = true;
					prev = prev.next;
				}
				animating = true;
				TileCell old = selectedTile;
				selectedTile = selectedTile.next;
				resetTile(old);
			}
			animateFall();
			break;
	
		// Pause after a spawn move; a spawn shifted off the board is freed and the spawn ends,
		// otherwise it keeps the new random direction for its next move.
		case 6:
		{
			TileCell temp = selectedTile;
			while (temp != null) 
			{
				temp.redraw = true;
				temp = temp.next;
			}
			if (lastActionTime == -1L)
			{
				lastActionTime = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - lastActionTime < 300L) 
			{
				break;
			} 
			randomizeMoveDir();
			if (spawnTile.col == -1 && spawnTile.row == -1) 
			{
				resetTile(spawnTile);
				spawnTile = null;
				moveDir = -1;
				spawnedSpecial = false;
			}
			lastActionTime = -1L;
			resetFlags(true);
			if (findMatches()) 
			{
				screenState = 8;
			} 
			else 
			{
				changeState(1);
			}
			stepCounter = 0;
			break;
		}
		// Player swap animation: step 0 swaps the cells, step 1 blinks the first cell every 200
		// ms, and step 2 pays the swap cost and checks for moves.
		case 7:
			updateStatusFlags();
			if (stepCounter == 0) 
			{
				swapTiles(board[cursorX][cursorY], board[selX][selY]);
				board[selX][selY].redraw = true;
				for (int dx = -1; dx < 2; dx++) 
				{
					for (int dy = -1; dy < 2; dy++) 
					{
						if (dx + selX >= 0 && dy + selY >= 0 && dx + selX <= 9 && dy + selY <= 9) 
						{
							board[dx + selX][dy + selY].redraw = true;
						}
					}
				}
				selecting = false;
				lastActionTime = -1L;
				stepCounter = 1;
			} 
			else if (stepCounter == 1) 
			{
				if (animTime == -1L) 
				{
					animTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - animTime > 200L) {
					board[selX][selY].redraw = true;
					animTime = System.currentTimeMillis();
					cursorVisible = !cursorVisible;
					// cursorTime starts at -1 here, so the seventh blink ends the step.
					if (cursorTime++ > 4L) {
						cursorVisible = true;
						cursorTime = -1L;
						animTime = -1L;
						stepCounter = 2;
					}
				}
			} else 
			{
				selY = -1;
				selX = -1;
				if (playerMode == 0) 
				{
					playerGold -= leftLabelSize;
					dirtyMask |= 16;
				} 
				else 
				{
					playerPool -= 25;
					dirtyMask |= 32;
				}
				resetFlags(true);
				if (findMatches()) 
				{
					screenState = 8;
				} 
				else 
				{
					changeState(1);
				}
				stepCounter = 0;
			}
			break;

		// No move left. Single player: with money for neither swap nor shuffle the game ends
		// unless bonus moves remain, in which case a message is shown; with money a different
		// message is shown. Bet game: the mover gets a message if it can still act, else the
		// results come.
		case 8:
			if (playerMode == 0) 
			{
				if (matchGroups.size() == 0)
				{
					if (playerGold < leftLabelSize && playerGold < rightLabelSize) 
					{
						if (bonusMoves <= 0) 
						{
							screenState = 15;
							gameOverReason = 2;
							bodyText = GameScreens.joinEntries(102, 104, true);
							bodyLines = GameScreens.wrapText(bodyText, 99, (byte) 5);
							dirtyMask |= 55959;
							stepCounter = 0;
						} 
						else 
						{
							showMessage(128, 151, 2, -1);
						}
					} 
					else 
					{
						showMessage(128, 129, 2, -1);
					}

					refreshCommands();
				}
				break;
			} 

			if (canMove) 
			{
				showMessage(128, 129, 2, -1);
			} 
			else 
			{
				changeState(20);
			}

			refreshCommands();
			break;
	
		// Opponent replay: every 200 ms one more cell of pathCodes is selected and linked, with
		// directions set as in a player drag; after the last cell the path is cleared like a
		// player chain against the opponent's table and collapses in state 2.
		case 9:
			if (lastActionTime == -1L) 
			{
				lastActionTime = System.currentTimeMillis();
				selectedTile = null;
			}
			if (System.currentTimeMillis() - lastActionTime > 200L) 
			{
				prevX = cursorX;
				prevY = cursorY;
				updateStatusFlags();
				lastActionTime = System.currentTimeMillis();
				if (stepCounter < totalSteps) {
					stepCounter++;
					lastTile = board[pathCodes[stepCounter - 1] / 10][pathCodes[stepCounter - 1] % 10];
					selectedTile = board[pathCodes[0] / 10][pathCodes[0] % 10];
					for (int i = 0; i < stepCounter; i++) {
						int col = pathCodes[i] / 10;
						int row = pathCodes[i] % 10;
						board[col][row].selected = true;
						board[col][row].redraw = true;
						if (i + 1 < stepCounter) {
							int nextCol = pathCodes[i + 1] / 10;
							int nextRow = pathCodes[i + 1] % 10;
							board[col][row].next = board[nextCol][nextRow];
							if (col > nextCol)
								board[col][row].moveDir = 4;
							else if (col < nextCol)
								board[col][row].moveDir = 8;
							else if (row > nextRow)
								board[col][row].moveDir = 16;
							else if (row < nextRow)
								board[col][row].moveDir = 32;
						}
					}

					chainLength = stepCounter;
					cursorX = lastTile.col;
					cursorY = lastTile.row;
					break;
				}

				TileCell tile = selectedTile;
				tile.pathLength = tile.moveDir;
				chainSpecials = 0;
				while (tile != null) {
					if (tile.kind == 1)
						chainSpecials++;
					tile.kind = 5;
					if (tile.next != null)
						tile.next.pathLength = tile.moveDir;
					if (tile.fresh == true) {
						tile.fresh = false;
						opponentPool++;
						opponentCaptures++;
						dirtyMask |= 64;
					}
					tile.selected = false;
					tile.redraw = true;
					tile = tile.next;
				}
				// findGroupColor still finds the colour after kind 5 is set, because it accepts
				// kind 5 cells.
				reduceTarget(findGroupColor(selectedTile), chainLength, true);
				opponentPoints += bonusFor(chainLength, chainSpecials);
				dirtyMask |= 4104;
				trimChain(chainLength);
				growChain(0);
				changeState(2);
				return;
			}
			break;
	
		case 10:
			// Step 10 decides: shuffle, pass the turn, swap to join two groups, or replay the best
			// path.
			if (stepCounter >= 10) 
			{
				if (canPlace) 
				{
					// No path was found and no swap beats 25 + scoreMargin. The opponent shuffles
					// if it can pay 25; otherwise the turn goes back or the game ends.
					if (bestCandidateScore == -1 && bestScore < 25 + scoreMargin) 
					{
						if (25 <= opponentPool) 
						{
							changeState(3);
							MusicPlayer.play(2, false);
							stepCounter = 0;
							lastActionTime = -1L;
							refreshCommands();
							return;
						}
						if (playerPool > 25) 
						{
							myTurn = true;
							canMove = true;
							selY = -1;
							selX = -1;
							changeState(8);
						} 
						else 
						{
							changeState(20);
						}
						return;
					} 
					// A swap is used when it beats the best plain path and 25 + scoreMargin and 25
					// can be paid. The cell to move in is the first kind 1 cell not on the planned
					// path, else the first cell of the group colour not on it.
					if (bestScore > bestCandidateScore && bestScore > 25 + scoreMargin && 25 <= opponentPool) {
						bestCandidateScore = -1;
						lastActionTime = -1;
						opponentPool -= 25;
						dirtyMask |= 64;
						int tx = -1;
						int ty = -1;
						for (int i = 0; i < 100; i++) 
						{
							int x = i / 10;
							int y = i % 10;
							if (board[x][y].color != bestColor && board[x][y].kind != 1)
							{
								continue;
							}
							if (board[x][y].kind == 1) 
							{
								if (!isInPath(i)) 
								{
									tx = x;
									ty = y;
									break;
								}
							} 
							else if (tx == -1 && ty == -1 && !isInPath(i)) 
							{
								tx = x;
								ty = y;
							}
						}
	
						if (tx != -1 && ty != -1) 
						{
							targetCell = tx * 10 + ty;
							selecting = true;
							resetFlags(true);
							screenState = 11;
							stepCounter = 0;
							refreshCommands();
							return;
						}
					} 
					dirtyMask |= 2;
				}
	
				// No plain path: the turn returns to the player if their pool exceeds 25, else the
				// game ends.
				if (bestCandidateScore == -1) 
				{
					if (playerPool > 25) 
					{
						myTurn = true;
						canMove = true;
						selY = -1;
						selX = -1;
						if (findMatches())
						{
							changeState(8);
						}
						else
						{
							changeState(1);
						}
					} 
					else 
					{
						changeState(20);
					}
					return;
				}
				// Replay the plain path: the cursor first walks to its first cell in state 12,
				// then state 9 replays it.
				bestColor = -1;
				bestTargetCell = -1;
				bestScore = -1;
				bestCandidateScore = -1;
				lastActionTime = -1;
				selectedTile = null;
				chainLength = pathCodes.length;
				totalSteps = chainLength;
				nextStep = 0;
				nextState = 9;
				targetX = pathCodes[0] / 10;
				targetY = pathCodes[0] % 10;
				changeState(12);
				return;
			} 
			else if (stepCounter < 5) 
			{
				// Steps 0 to 4, one target colour each: every group of 2 or more is sized, then
				// every pair of groups with cells diagonal or two apart in a line is tested, since
				// swapping a cell into the gap would join two paths. Each joined path is scored
				// and the best kept.
				try {
					if (candidateList == null)
					{
						candidateList = new Vector();
					}
					clearVisited(true);
					int targetColor = stageTargets[stepCounter][0];
					candidateList.removeAllElements();
					for (int i = 0; i < 10; i++) 
					{
						for (int j = 0; j < 10; j++) 
						{
							if (board[i][j].selected || board[i][j].color != targetColor || board[i][j].kind != 0)
							{
								continue;
							}
							int size = countConnected(i, j, targetColor);
							board[i][j].effect = size;
							int encoded = i * 10 + j;
							if (size >= 2) 
							{
								candidateList.addElement(new Integer(encoded));
							}
						}
					}
					resetFlags(false);
					if (candidateList.size() >= 2) 
					{
						for (int i = 0; i < candidateList.size(); i++) 
						{
							for (int j = i + 1; j < candidateList.size(); j++) 
							{
								TileCell[] groupI = getGroupTiles((Integer) candidateList.elementAt(i));
								TileCell[] groupJ = getGroupTiles((Integer) candidateList.elementAt(j));
								for (int k = 0; k < groupI.length; k++) 
								{
									for (int l = 0; l < groupJ.length; l++) 
									{
										int dx = Math.abs(groupI[k].col - groupJ[l].col);
										int dy = Math.abs(groupI[k].row - groupJ[l].row);
										if (!(dx == 1 && dy == 1) && !(dx == 0 && dy == 2) && !(dy == 0 && dx == 2))
										{
											continue;
										}
										TileCell tileA = findPathNode(groupI[k].col, groupI[k].row, targetColor);
										TileCell tileB = findPathNode(groupJ[l].col, groupJ[l].row, targetColor);
										int midX;
										int midY;
										if (dx == 1 && dy == 1) 
										{
											if (!board[tileA.col][tileB.row].fresh && board[tileA.col][tileB.row].kind != 1) 
											{
												midX = tileB.col;
												midY = tileA.row;
											} 
											else 
											{
												midX = tileA.col;
												midY = tileB.row;
											}
										} 
										else if (dx == 0 && dy == 2) 
										{
											// Two apart in a column: the gap is the cell between,
											// so rows 3 and 5 give row 4.
											midX = tileA.col;
											midY = tileA.row < tileB.row ? tileA.row + 1 : tileB.row + 1;
										} 
										else 
										{
											midY = tileA.row;
											midX = (tileA.col < tileB.col ? tileA : tileB).col + 1;
										}
										// The score counts both paths plus the gap, adding a kind
										// 1 or fresh gap cell to the special or fresh count.
										int candidateScore = scoreGroup(tileA.pathLength + tileB.pathLength + 1, tileA.prevColor 
												+ tileB.prevColor + (board[midX][midY].kind == 1 ? 1 : 0), tileA.prevKind 
												+ tileB.prevKind + (board[midX][midY].fresh ? 1 : 0), findRow(bonusTargets, 
												targetColor));
										if (candidateScore > bestScore) 
										{
											bestScore = candidateScore;
											bestTargetCell = midX * 10 + midY;
											bestColor = targetColor;
											buildShiftPath(tileA, tileB, bestTargetCell);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			} else {
				// Steps 5 to 9 try every start cell in two columns each, step 7 covering columns 4
				// and 5, and keep the best path of 3 or more cells; buildPath copies it before
				// resetFlags frees the pooled nodes.
				int rowStart = (stepCounter - 5) * 2;
				int rowEnd = (stepCounter - 5) * 2 + 1;
	
				for (int x = rowStart; x <= rowEnd; x++) {
					for (int y = 0; y < 10; y++) {
						TileCell candidate = findPathNode(x, y, board[x][y].color);
						int candidateScore = scoreNode(candidate, findRow(bonusTargets, board[x][y].color));
						if (candidate.pathLength > 2 && candidateScore > bestCandidateScore && candidate.pathLength > 2) {
							bestCandidateScore = candidateScore;
							buildPath(candidate);
						}
						resetFlags(true);
					}
				}
			}
			stepCounter++;
			break;
		// Opponent swap animation in 200 ms steps: walk to the piece, walk it to the gap, swap
		// kind and colour, blink, then replay shiftPath from its first cell.
		case 11:
			if (System.currentTimeMillis() - lastActionTime <= 200L)
				break;
	
			lastActionTime = System.currentTimeMillis();
			switch (stepCounter) 
			{
			case 0:
				cursorVisible = true;
				nextStep = 1;
				nextState = 11;
				targetX = targetCell / 10;
				targetY = targetCell % 10;
				lastActionTime = System.currentTimeMillis();
				changeState(12);
				break;
	
			case 1:
				nextStep = 2;
				nextState = 11;
				selX = cursorX;
				selY = cursorY;
				targetX = bestTargetCell / 10;
				targetY = bestTargetCell % 10;
				lastActionTime = System.currentTimeMillis();
				changeState(12);
				break;
	
			case 2:
			{
				MusicPlayer.play(8, false);
				int savedKind = board[selX][selY].kind;
				int savedColor = board[selX][selY].color;
				board[selX][selY].kind = board[cursorX][cursorY].kind;
				board[selX][selY].color = board[cursorX][cursorY].color;
				board[cursorX][cursorY].kind = savedKind;
				board[cursorX][cursorY].color = savedColor;
				lastActionTime = -1L;
				cursorVisible = false;
				cursorTime = 0L;
				stepCounter = 3;
				break;
			}
	
			case 3:
				cursorVisible = !cursorVisible;
				// cursorTime was set to 0, so six toggles end the blink.
				if (cursorTime++ > 4L) {
					cursorVisible = true;
					cursorTime = -1L;
					stepCounter = 4;
				}
				break;
	
			case 4:
				for (int dx = -1; dx < 2; dx++) {
					for (int dy = -1; dy < 2; dy++)
						if (dx + selX >= 0 && dy + selY >= 0 && dx + selX <= 9 && dy + selY <= 9) {
							board[dx + selX][dy + selY].redraw = true;
						}
				}
				if (selX == 0 || selX == 9 || selY == 0 || selY == 9)
					dirtyMask |= 2;
				selY = -1;
				selX = -1;
				resetFlags(true);
				targetX = shiftPath[0] / 10;
				targetY = shiftPath[0] % 10;
				nextStep = 0;
				nextState = 9;
				bestColor = -1;
				bestTargetCell = -1;
				bestScore = -1;
				bestCandidateScore = -1;
				lastActionTime = -1;
				selectedTile = null;
				pathCodes = shiftPath;
				stepCounter = 0;
				chainLength = shiftPath.length;
				totalSteps = chainLength;
				resetFlags(true);
				selecting = false;
				changeState(12);
				break;
			}
			if (stepCounter == 2 || stepCounter == 3) 
			{
				for (int dx = -1; dx < 2; dx++) {
					for (int dy = -1; dy < 2; dy++) {
						if (dx + selX >= 0 && dy + selY >= 0 && dx + selX <= 9 && dy + selY <= 9) 
						{
							board[dx + selX][dy + selY].redraw = true;
						}
					}
				}
			}
			break;

		// Cursor walk: one cell per 200 ms, columns first and then rows, after which nextState and
		// nextStep take over; from (2, 5) to (4, 3) takes four moves.
		case 12:
			if (System.currentTimeMillis() - lastActionTime <= 200L)
				break;

			lastActionTime = System.currentTimeMillis();

			prevX = cursorX;
			prevY = cursorY;
			if (prevX == 0 || prevX >= 8 || prevY == 0 || prevY == 9) 
			{
				dirtyMask |= 2;
			}

			if (targetX != cursorX) 
			{
				if (cursorX > targetX) 
				{
					cursorX--;
				} 
				else 
				{
					cursorX++;
				}
			} 
			else if (targetY != cursorY) 
			{
				if (cursorY > targetY) 
				{
					cursorY--;
				} 
				else 
				{
					cursorY++;
				}
			} 
			else 
			{
				screenState = nextState;
				stepCounter = nextStep;
			}
			break;

		case 20:
			dirtyMask |= 512;
			break;

		case 21:
		case 22:
			repaintAll();
			break;

		case 23:
			dirtyMask |= 512;
			break;
		}

		// Every second tick the frames advance; wobbleOffset runs 0, 1, 2, 3, 2, 1, 0 and repeats.
		if (toggleTick = !toggleTick) 
		{
			flickerFrame++;
			spriteFrame++;
			if (wobbleOffset < 0) {
				wobbleOffset = 0;
				wobbleDirection = true;
			}
			wobbleOffset = wobbleDirection ? wobbleOffset + 1 : wobbleOffset - 1;
			if (wobbleOffset >= 3 || wobbleOffset < 1)
				wobbleDirection = !wobbleDirection;

		}
		if (flickerFrame >= 5)
			flickerFrame = 0;
		if (spriteFrame >= 3)
			spriteFrame = 0;

		// The effect overlay flickers faster as the effect's life runs down.
		if (specialTile != null) 
		{
			if (System.currentTimeMillis() - hintTime >= animDelays[specialTile.effectLife]) 
			{
				hintTime = System.currentTimeMillis();
				hintFlicker = !hintFlicker;
			}
			specialTile.redraw = true;
		}

		// In board states the cells around the cursor are redrawn: a 3x3 block, one cell wider on
		// the side it came from to erase the old outline, and in the bet game one more cell right
		// and up for the score box.
		if (screenState != 0 && screenState < 14) 
		{
			int xMin = -1;
			int yMin = -1;
			int xMax = 2;
			int yMax = 2;
			if (prevX > cursorX)
			{
				xMax = 3;
			}
			if (prevX < cursorX)
			{
				xMin = -2;
			}
			if (prevY > cursorY)
			{
				yMax = 3;
			}
			if (prevY < cursorY)
			{
				yMin = -2;
			}
			if (playerMode == 1 && chainLength > 1) 
			{
				xMax++;
				yMin--;
			}
			for (int dx = xMin; dx < xMax; dx++) 
			{
				for (int dy = yMin; dy < yMax; dy++) 
				{
					if (dx + cursorX >= 0 && dy + cursorY >= 0 && dx + cursorX <= 9 && dy + cursorY <= 9) 
					{
						board[dx + cursorX][dy + cursorY].redraw = true;
					}
				}
			}
		}
	}

	/**
	 * True if taking count would empty the row at index colorId, which is a row index and not a
	 * colour id; a row with 3 left is met by 3 or more.
	 */
	private boolean isTargetMet(int colorId, boolean usePlayerTable, int count) 
	{
		int[][] source = usePlayerTable ? stageTargets : bonusTargets;
		if (source[colorId][1] - count <= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Scores a path: triangular in its length, times 1 + kind 1 cells, plus pairWeight per fresh
	 * cell, with 25 more if it empties the opponent's row and, at stake 1, 16 more if it also
	 * empties the player's. Length 4, one kind 1 and two fresh give 4 * 5 / 2 * 2 + 2 * 2 = 24, or
	 * 49 if the row had 3 left.
	 */
	private int scoreGroup(int pathLength, int specialCount, int freshCount, int bonusRow) 
	{
		int score = pathLength * (pathLength + 1) / 2 * (specialCount + 1) + freshCount * pairWeight;
		if (bonusTargets[bonusRow][1] == 0)
		{
			return score;
		}

		if (isTargetMet(bonusRow, false, pathLength))
		{
			score += 25;
		}

		if (selectedBet == 1 && isTargetMet(bonusRow, true, pathLength))
		{
			score += 16;
		}

		return score;
	}

	/**
	 * Bet points for a chain: 2 + (n - 1) is n + 1, so n(n + 1)/2 times 1 + kind 1 cells; 5 cells
	 * with no kind 1 give 15.
	 */
	private static int bonusFor(int chainLength, int chainSpecials) 
	{
		return chainLength * (2 + (chainLength - 1)) / 2 * (chainSpecials + 1);
	}

	/**
	 * Reads the totals findPathNode stores in a node (length, kind 1 count in prevColor, fresh
	 * count in prevKind); -1 for no node.
	 */
	private int scoreNode(TileCell tile, int bonusRow) 
	{
		if (tile == null)
		{
			return -1;
		}
		return scoreGroup(tile.pathLength, tile.prevColor, tile.prevKind, bonusRow);
	}

	/**
	 * Finds the best-scoring simple path from a cell through cells of the colour or kind 1.
	 * visited marks the current path and is cleared on return, so every path is explored, which
	 * grows fast with group size. Returns a pooled node list whose head holds the totals.
	 */
	private TileCell findPathNode(int col, int row, int color) 
	{
		board[col][row].visited = true;
		TileCell[] neighbors = new TileCell[4];
		if (col - 1 >= 0 && !board[col - 1][row].visited && (color == board[col - 1][row].color || board[col - 1][row].kind == 1)) 
		{
			neighbors[0] = findPathNode(col - 1, row, color);
		}
		if (row - 1 >= 0 && !board[col][row - 1].visited && (color == board[col][row - 1].color || board[col][row - 1].kind == 1)) 
		{
			neighbors[1] = findPathNode(col, row - 1, color);
		}
		if (col + 1 <= 9 && !board[col + 1][row].visited && (color == board[col + 1][row].color || board[col + 1][row].kind == 1)) 
		{
			neighbors[2] = findPathNode(col + 1, row, color);
		}
		if (row + 1 <= 9 && !board[col][row + 1].visited 
				&& (color == board[col][row + 1].color || board[col][row + 1].kind == 1)) 
		{
			neighbors[3] = findPathNode(col, row + 1, color);
		}
		int bestScore = -1;
		int bestIdx = 0;
		int bestPathLen = -1;
		int bestSpecials = -1;
		int bestFresh = -1;
		for (int i = 0; i < 4; i++) 
		{
			int score = scoreNode(neighbors[i], findRow(bonusTargets, color));
			if (neighbors[i] != null && score > bestScore) 
			{
				bestIdx = i;
				bestScore = score;
				bestPathLen = neighbors[i].pathLength;
				bestSpecials = neighbors[i].prevColor;
				bestFresh = neighbors[i].prevKind;
			}
		}
		board[col][row].visited = false;
		int freshVal = 0;
		if (board[col][row].fresh) 
		{
			freshVal = 1;
		}
		int specialVal = 0;
		if (board[col][row].kind == 1) 
		{
			specialVal = 1;
		}
		if (bestScore == -1) 
		{
			return buildPathNode(1, specialVal, freshVal, null, col, row);
		}
		return buildPathNode(1 + bestPathLen, specialVal + bestSpecials, freshVal + bestFresh, neighbors[bestIdx], col, row);
	}

	/**
	 * Returns the first free pooled cell with every field reset; when all are taken the pool
	 * doubles, 50 to 100 for example, and cell 50 is used. Offsets of 255 mean no slide offset.
	 */
	private TileCell allocTile() {
		TileCell tile = null;

		for (int i = 0; i < tilePool.length; i++) 
		{
			if (tilePool[i].free) 
			{
				tile = tilePool[i];
				break;
			}
		}

		if (tile == null) 
		{
			int bufferLen = tilePool.length;
			TileCell[] newPool = new TileCell[bufferLen * 2];
			for (int i = 0; i < bufferLen * 2; i++) 
			{
				newPool[i] = i < bufferLen ? tilePool[i] : new TileCell();
			}
			tilePool = newPool;
			tile = tilePool[bufferLen];
		}

		tile.free = false;
		tile.kind = 0;
		tile.color = 0;
		tile.fresh = true;
		tile.next = null;
		tile.effect = 0;
		tile.effectLife = 0;
		tile.offsetX = 255;
		tile.offsetY = 255;
		tile.row = -1;
		tile.col = -1;
		tile.moveDir = -1;
		tile.neighborCount = 0;
		tile.prevKind = 0;
		tile.prevColor = 0;
		tile.pathLength = 0;
		tile.visited = false;
		tile.redraw = false;
		tile.dirty = false;
		tile.selected = false;
		tile.dirtyFlag = false;
		tile.doubled = false;

		return tile;
	}

	/**
	 * Pooled search node carrying path totals in pathLength, prevColor and prevKind and linking to
	 * the rest of the path.
	 */
	private TileCell buildPathNode(int pathLength, int prevColor, int prevKind, TileCell next, int col, int row) 
	{
		TileCell tile = allocTile();
		tile.pathLength = pathLength;
		tile.prevColor = prevColor;
		tile.prevKind = prevKind;
		tile.next = next;
		tile.col = col;
		tile.row = row;
		return tile;
	}

	/**
	 * Flood fill from a cell through unselected kind 0 to 2 neighbours of targetId or kind 1,
	 * marking each selected and for redraw; returns the number of cells reached. The selected
	 * flags stay set until a caller clears them.
	 */
	private int countConnected(int x, int y, int targetId) 
	{
		board[x][y].selected = true;
		board[x][y].redraw = true;
		int xMinus = 0;
		int yMinus = 0;
		int xPlus = 0;
		int yPlus = 0;
		if (x - 1 >= 0 && board[x - 1][y].kind <= 2 && !board[x - 1][y].selected 
				&& (targetId == board[x - 1][y].color || board[x - 1][y].kind == 1))
		{
			xMinus = countConnected(x - 1, y, targetId);
		}
		if (y - 1 >= 0 && board[x][y - 1].kind <= 2 && !board[x][y - 1].selected 
				&& (targetId == board[x][y - 1].color || board[x][y - 1].kind == 1))
		{
			yMinus = countConnected(x, y - 1, targetId);
		}
		if (x + 1 <= 9 && board[x + 1][y].kind <= 2 && !board[x + 1][y].selected 
				&& (targetId == board[x + 1][y].color || board[x + 1][y].kind == 1))
		{
			xPlus = countConnected(x + 1, y, targetId);
		}
		if (y + 1 <= 9 && board[x][y + 1].kind <= 2 && !board[x][y + 1].selected 
				&& (targetId == board[x][y + 1].color || board[x][y + 1].kind == 1))
		{
			yPlus = countConnected(x, y + 1, targetId);
		}
		return 1 + xMinus + yMinus + xPlus + yPlus;
	}

	/**
	 * Clears links, directions, doubled and visited on every board cell (plus the search totals in
	 * the bet game), optionally the selection, and frees every pooled cell, so pooled lists must
	 * be finished with first.
	 */
	private void resetFlags(boolean full) 
	{
		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				board[x][y].dirty = false;
				board[x][y].next = null;
				board[x][y].moveDir = 0;
				board[x][y].doubled = false;
				if (playerMode == 1) 
				{
					board[x][y].prevColor = 0;
					board[x][y].pathLength = 0;
					board[x][y].prevKind = 0;
				}
				board[x][y].visited = false;
				if (full) 
				{
					board[x][y].selected = false;
				}
			}
		}
		for (int i = 0; i < tilePool.length; i++) 
		{
			resetTile(tilePool[i]);
		}
	}

	/**
	 * Zeroes the per-cell matching-neighbour counts before findMatches refills them.
	 */
	private void clearCounters() 
	{
		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				board[x][y].neighborCount = 0;
			}
		}
	}

	/**
	 * Draws the cell background clipped to its 11x11 square at (col*11, row*11 + 30): frame 0
	 * normal, 1 selected (not during the opponent search), 2 for a cell no longer fresh. Shifting
	 * the sheet 11 pixels left per frame picks it; anchor 20 is top-left. Block kinds 6 and 7 get
	 * no background.
	 */
	private void drawTileBase(Graphics g, TileCell tile) 
	{
		if (tile.col == -1 || tile.row == -1)
		{
			return;
		}
		g.setClip(tile.col * 11 + 0, tile.row * 11 + 30, 11, 11);
		if (tile.kind < 6) 
		{
			int col = 0;
			if (tile.selected && screenState != 10)
			{
				col = 1;
			}
			else if (!tile.fresh)
			{
				col = 2;
			}
			g.drawImage(BaseScreen.symbolImage, tile.col * 11 + 0 - 11 * col, tile.row * 11 + 30, 20);
		}
		tile.dirtyFlag = false;
	}

	/**
	 * Draws a cell's sprite, skipping cleared and off-board cells and, while a swap blinks, the
	 * two swapped cells. The sprite column and row come from the kind, else from the colour, so
	 * colour 17 uses column 3, row 1; offsets other than 255 slide the sprite.
	 */
	private void drawTile(Graphics g, TileCell tile, boolean clipMode) 
	{
		if (tile.kind == 5 || tile.col == -1 || tile.row == -1)
		{
			return;
		}
			
		if (!tile.dirty) 
		{
			drawTileBase(g, tile);
		}
		if ((screenState == 11 && 
				!cursorVisible && 
				(tile.col == cursorX && tile.row == cursorY || tile.col == selX && tile.row == selY))
				|| (screenState == 7 && 
				!cursorVisible && 
				(tile.col == cursorX && tile.row == cursorY || tile.col == selX && tile.row == selY))) 
		{
			return;
		}
		int col = 0;
		int row = 0;
		switch (tile.kind) 
		{
		case 4:
			switch (moveDir) 
			{
			case 4:
				col = 7;
				row = 0 + wobbleOffset;
				break;

			case 8:
				col = 7;
				row = 4 + wobbleOffset;
				break;

			case 32:
				col = 8;
				row = 0 + wobbleOffset;
				break;

			case 16:
				col = 8;
				row = 4 + wobbleOffset;
				break;
			}
			break;

		case 1:
			col = flickerFrame;
			row = 1;
			break;

		case 3:
			col = 6;
			row = 2 + spriteFrame;
			break;

		case 6:
			col = 5;
			row = 1;
			break;

		case 7:
			col = 3;
			break;

		default:
			col = tile.color % 14;
			row = tile.color / 14;
			break;
		}
		int dx = 0;
		int dy = 0;
		if (tile.offsetX != 255)
		{
			dx = tile.offsetX;
		}
		if (tile.offsetY != 255)
		{
			dy = tile.offsetY;
		}
		if (clipMode) 
		{
			
			if (dy != 255) 
			{
				g.setClip(tile.col * 11 + 0, tile.row * 11 + 30, 11, 11 - dy);
			} 
			else 
			{
				g.setClip(tile.col * 11 + 0, tile.row * 11 + 30, 11 - dx, 11);
			}
		} 
		else 
		{
			g.setClip(tile.col * 11 + 0 + dx, tile.row * 11 + 30 + dy, 11, 11);
		}
		g.drawImage(BaseScreen.symbolImage, tile.col * 11 + 0 + dx - col * 11, tile.row * 11 + 30 + dy - row * 11, 20);
		// Single-player overlays for kind 2 cells and for an active effect.
		if (playerMode == 0) 
		{
			if (tile.kind == 2) 
			{
				g.setClip(tile.col * 11 + 0 + dx, tile.row * 11 + 30 + dy, 11, 11);
				g.drawImage(BaseScreen.symbolImage, tile.col * 11 + 0 + dx - 66, tile.row * 11 + 30 + dy - 11, 20);
			}
			if (tile.effect > 0 && screenState != 4) 
			{
				g.setClip(tile.col * 11 + 0 + dx, tile.row * 11 + 30 + dy, 11, 11);
				int srcX = hintFlicker ? -1 : 4 + (tile.effect - 1);
				int srcY = 0;
				g.drawImage(BaseScreen.symbolImage, tile.col * 11 + 0 + dx - srcX * 11, tile.row * 11 + 30 + dy - srcY * 11, 20);
			}
		}
		tile.redraw = false;
	}

	/**
	 * Outlines the chain while dragging or replaying, leaving out edges shared with a linked
	 * neighbour (side 0 left, 1 top, 2 right, 3 bottom), then the swap pick and the cursor box,
	 * whose colour shows whose turn it is.
	 */
	private void drawCursor(Graphics g) 
	{
		if (isPaused())
		{
			return;
		}

		g.setColor(16711680);
		if (dragging || screenState == 9) 
		{
			int prevDir = 0;
			TileCell tile = selectedTile;
			if (screenState == 9) 
			{
				chainSpecials = 0;
			}
			
			while (tile != null) 
			{
				tile.redraw = true;
				if (screenState == 9 && tile.kind == 1)
				{
					chainSpecials++;
				}
				// sides that connect to a neighbouring chain cell get no border line
				boolean[] sides = new boolean[4];
				if (tile != selectedTile) 
				{
					switch (prevDir) 
					{
					case 4:
						sides[2] = true;
						break;

					case 8:
						sides[0] = true;
						break;

					case 16:
						sides[3] = true;
						break;

					case 32:
						sides[1] = true;
						break;
					}
				}
				if (tile.next != null) 
				{
					switch (tile.moveDir) 
					{
					case 4:
						sides[0] = true;
						prevDir = 4;
						break;

					case 8:
						sides[2] = true;
						prevDir = 8;
						break;

					case 16:
						sides[1] = true;
						prevDir = 16;
						break;

					case 32:
						sides[3] = true;
						prevDir = 32;
						break;
					}
				}
				g.setColor(16776960);
				if (tile.col >= 0 && tile.row >= 0) 
				{
					for (int side = 0; side < 4; side++) 
					{
						if (!sides[side])
						{
							int left = tile.col * 11 + 0;
							int top = tile.row * 11 + 30;
							switch (side) 
							{
							case 0:
								g.drawLine(left, top, left, top + 11 - 1);
								break;

							case 1:
								g.drawLine(left, top, left + 11 - 1, top);
								break;

							case 2:
								g.drawLine(left + 11 - 1, top, left + 11 - 1, top + 11 - 1);
								break;

							case 3:
								g.drawLine(left, top + 11 - 1, left + 11 - 1, top + 11 - 1);
								break;
							}
						}
					}
				}
				tile = tile.next;
			}
		}
		if (selecting) 
		{
			g.setColor(65280);

			if (selX != -1 && selY != -1) 
			{
				int left = selX * 11 + 0;
				int top = selY * 11 + 30;
				g.drawRect(left, top, 10, 10);
				g.drawRect(left - 1, top - 1, 12, 12);
			}
		} 
		else if (playerMode == 1 && !myTurn) 
		{
			g.setColor(255);
		} 
		else 
		{
			if (dragging)
			{
				g.setColor(15511112);
			}
			else
			{
				g.setColor(16711680);
			}
		}

		int cursorLeft = cursorX * 11 + 0;
		int cursorTop = cursorY * 11 + 30;
		g.drawRect(cursorLeft, cursorTop, 10, 10);
		g.drawRect(cursorLeft - 1, cursorTop - 1, 12, 12);
		// The bet game shows the chain's bonusFor points in a box right of and above the cursor.
		if (playerMode == 1 && (dragging || screenState == 9 && stepCounter > 2) && chainLength > 2) 
		{
			g.setColor(0);
			int left = (cursorX + 1) * 11 + 0;
			int top = (cursorY - 1) * 11 + 30 + 3;
			g.fillRect(left, top, 16, 9);
			GameScreens.setFontMode((byte) 1);
			GameScreens.drawText(g, GameScreens.encodeNumber(bonusFor(chainLength, chainSpecials)), left + 8, top + 2, 17);
		}
	}

	/**
	 * dirtyMask bits pick the panels to redraw: 16 gold, 32 playerPool, 64 opponentPool, 2048
	 * score, 4096 timer or opponent points, 4 and 8 target lists. Board cells redraw by their own
	 * redraw flags. The mask is reset at the end.
	 */
	protected final void paint(Graphics g) 
	{
		g.setClip(0, 0, 132, 176);
		if (dirtyMask > 0) 
		{
			if ((dirtyMask & 16384) == 16384)
			{
				GameScreens.drawScreen(g, 4);
			}

			if ((dirtyMask & 8192) == 8192)
			{
				GameScreens.drawScreen(g, 0);
			}

			int maxHeight = playerMode == 1 ? 63 : 66;
			if ((dirtyMask & 2) == 2) 
			{
				g.setClip(0, 0, 132, 176);
				g.setColor(4200973);
				g.setColor(2560542);
				g.fillRect(0, 9, 110, 21);
				g.fillRect(0, 141, 110, 21);
				g.fillRect(110, 29, 1, 112);
				g.setClip(0, 19, 110, 11);
				g.drawImage(BaseScreen.bgImage, 0, -63, 20);
				g.setClip(0, 140, 110, 11);
				g.drawImage(BaseScreen.bgImage, 0, 48, 20);
			}
			if ((dirtyMask & 128) == 128) 
			{
				g.setColor(1251874);
				g.setClip(111, 100, 21, 65);
				g.fillRect(0, 0, 132, 176);
				g.drawImage(BaseScreen.bgImage, 22, 94, 20);
				g.setClip(111, 78, 21, 6);
				g.fillRect(0, 0, 132, 176);
				g.drawImage(BaseScreen.bgImage, 22, 78, 20);
			}

			if ((dirtyMask & 1) == 1) 
			{
				g.setClip(0, 0, 132, 176);
				g.setColor(14595658);
				g.drawRect(0, 30, 109, 108);
			}

			if ((dirtyMask & 4) == 4) 
			{
				g.setClip(111, 1, 21, 11);
				g.drawImage(BaseScreen.bgImage, 68, 1, 20);
				g.setClip(0, 0, 132, 176);
				g.setColor(14400118);
				g.fillRect(111, 12, 21, maxHeight);
				dirtyMask |= 32768;
				GameScreens.drawItemList(g, 115, 0, stageTargets, 16);
			}

			if ((dirtyMask & 8) == 8 && playerMode == 1) 
			{
				g.setClip(0, 0, 132, 176);
				g.setColor(1251874);
				g.fillRect(111, 75, 21, 63);
				dirtyMask |= 32768;
				GameScreens.drawItemList(g, 115, 93, bonusTargets, 32);
			}

			if ((dirtyMask & 256) == 256)
			{
				GameScreens.drawBackdrop(g, false, true, 1);
			}

			if ((dirtyMask & 16) == 16) 
			{
				g.setClip(56, 166, 21, 11);
				g.drawImage(BaseScreen.bgImage, -8, 107, 20);
				GameScreens.setFontMode((byte) 1);
				GameScreens.drawText(g, GameScreens.encodeNumber(playerGold), 66, 169, 17);
			}
			if ((dirtyMask & 32) == 32) 
			{
				g.setClip(48, 166, 18, 10);
				g.drawImage(BaseScreen.bgImage, 26, 151, 20);
				GameScreens.setFontMode((byte) 0);
				GameScreens.drawText(g, GameScreens.encodeNumber(playerPool), 57, 169, 17);
			}
			if ((dirtyMask & 64) == 64) 
			{
				g.setClip(66, 166, 18, 10);
				g.drawImage(BaseScreen.bgImage, 44, 161, 20);
				GameScreens.setFontMode((byte) 2);
				GameScreens.drawText(g, GameScreens.encodeNumber(opponentPool), 75, 169, 17); 
			}
			if ((dirtyMask & 2048) == 2048) 
			{
				g.setClip(0, 0, 132, 176);
				g.setColor(1251874);
				int width = 54;
				if (playerMode == 1)
				{
					width = 107;
				}
				g.fillRect(1, 0, width, 6);
				GameScreens.setFontMode((byte) 1);
				GameScreens.drawText(g, GameScreens.textStrings[142], 1, 1, 20);
				if (playerMode == 1) 
				{
					g.setClip(0, 0, 132, 176);
					dirtyMask |= 4096;
					g.setColor(14595658);
					g.fillRect(38, 0, 29, 7);
					g.setColor(16777215);
					g.fillRect(39, 0, 27, 7);
					GameScreens.setFontMode((byte) 0);
					GameScreens.drawText(g, GameScreens.encodeNumber(playerPoints), 53, 1, 17);
				} 
				else 
				{
					GameScreens.setFontMode((byte) 1);
					GameScreens.drawText(g, GameScreens.encodeNumber(score), GameScreens.measureText(GameScreens.textStrings[142]) + 3, 1, 20);
				}
			}
			if ((dirtyMask & 4096) == 4096) 
			{
				GameScreens.setFontMode((byte) 1);
				g.setClip(0, 0, 132, 176);
				if (playerMode == 1) 
				{
					g.setClip(0, 0, 132, 176);
					g.setColor(14595658);
					g.fillRect(65, 0, 29, 7);
					g.setColor(0);
					g.fillRect(66, 0, 27, 7);
					GameScreens.setFontMode((byte) 2);
					GameScreens.drawText(g, GameScreens.encodeNumber(opponentPoints), 79, 1, 17);
				} 
				else 
				{
					g.setColor(14595658);
					g.fillRect(66, 0, 40, 6);
					g.setColor(0);
					g.fillRect(67, 1, 38, 4);
					int fractionVisible = timeBarWidth * timeLeft / maxTimer;
					if (timeLeft >= maxTimer)
					{
						fractionVisible = timeBarWidth;
					}
					if (timeLeft > maxTimer / 6) 
					{
						g.setColor(255);
						g.fillRect(67, 1, fractionVisible, 4);
					} 
					else if (blinkOn) 
					{
						g.setColor(16711680);
						g.fillRect(67, 1, fractionVisible, 4);
					}
				}
			}
			if ((dirtyMask & 32768) == 32768 && playerMode == 1) 
			{
				if (myTurn) 
				{
					g.setClip(114, 69, 5, 5);
					g.drawImage(BaseScreen.bgImage, 41, 60, 20);
					g.setClip(114, 76, 5, 5);
					g.drawImage(BaseScreen.bgImage, 41, 72, 20);
				}
				else 
				{
					g.setClip(114, 69, 5, 5);
					g.drawImage(BaseScreen.bgImage, 41, 65, 20);
					g.setClip(114, 76, 5, 5);
					g.drawImage(BaseScreen.bgImage, 41, 67, 20);
				}
			}
		}
		// Board states draw only cells flagged for redraw plus the animated kinds 1, 3 and 4; the
		// cursor is drawn in play and in the opponent states.
		switch (screenState) 
		{
		case 0:
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					if (needRedraw) 
					{
						drawTileBase(g, board[x][y]);
					}
					if (board[x][y].redraw) 
					{
						drawTile(g, board[x][y], false);
					}
				}
			}
			needRedraw = false;
			break;

		case 1:
		case 3:
		case 4:
		case 8:
		case 13:
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					if (board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4) 
					{
						drawTile(g, board[x][y], false);
					}
				}
			}
			g.setClip(0, 0, 132, 176);
			if (screenState == 1) 
			{
				drawCursor(g);
			}
			break;

		// During a shift, the chain cells' backgrounds are cleared first so sliding sprites leave
		// no trail.
		case 2:
		case 5:
		{
			TileCell node = selectedTile;
			while (node != null) 
			{
				drawTileBase(g, node);
				node = node.next;
			}
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					if (board[x][y].redraw && board[x][y].dirtyFlag) 
					{
						drawTileBase(g, board[x][y]);
					}
					if ((screenState != 2 || x != selX || y != selY || !animating)
							&& (screenState != 5 || x != lastSelX || y != lastSelY || !animating)
							&& (board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4)) 
					{
						drawTile(g, board[x][y], false);
					}
				}
			}
			break;
		}

		case 6:
		{
			TileCell node = selectedTile;
			while (node != null) 
			{
				drawTileBase(g, node);
				node = node.next;
			}
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					if (board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4) 
					{
						drawTile(g, board[x][y], false);
					}
				}
			}
			break;
		}

		case 7:
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					if (board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4) 
					{
						drawTile(g, board[x][y], false);
					}
				}
			}
			break;

		case 9:
		case 10:
		case 11:
		case 12:
			for (int x = 0; x < 10; x++) 
			{
				for (int y = 0; y < 10; y++) 
				{
					if (board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4) 
					{
						drawTile(g, board[x][y], false);
					}
				}
			}
			g.setClip(0, 0, 132, 176);
			drawCursor(g);
			break;

		case 14:
		case 16:
		case 17:
		case 19:
		case 24:
			GameScreens.setFontMode((byte) 5);
			if (bodyLines != null)
			{
				GameScreens.drawLines(g, bodyLines, 55, 85, 3, 0);
			}
			break;

		case 15:
			// Level results: the four statistics, then a rank line whose text differs when this
			// level's score first crossed the top entry's score, and the next threshold while
			// maxRank is below 24.
			if (gameOverReason == 0) 
			{
				GameScreens.setFontMode((byte) 1);
				GameScreens.drawText(g, GameScreens.textStrings[62], 55, 35, 17);
				GameScreens.drawText(g, GameScreens.textStrings[63], 55, 45, 17);
				int y = 55;
				
				for (int i = 0; i < 4; i++) 
				{
					GameScreens.drawText(g, GameScreens.textStrings[64 + i], 5, y, 20);
					GameScreens.drawText(g, GameScreens.encodeNumber(statTotals[i]), 90, y, 24);
					y += 10;
				}
				byte[][] message;
				if (rank <= maxRank) 
				{
					int topScore = GameScreens.rankScores[GameScreens.rankScores.length - 1] * 100;
					if (prevScore < topScore && score >= topScore)
					{
						bodyText = GameScreens.joinBytes(GameScreens.textStrings[70], GameScreens.textStrings[SaveData.rank + 71], true);
					}
					else
					{
						bodyText = GameScreens.joinBytes(GameScreens.textStrings[68], GameScreens.textStrings[SaveData.rank + 71], true);
					}
					message = GameScreens.wrapText(bodyText, 110, (byte) 2);
					GameScreens.drawLines(g, message, 55, y, 17, 0);
					if (maxRank < 24)
					{
						message = GameScreens.wrapText(GameScreens.joinBytes(GameScreens.textStrings[69],
								GameScreens.encodeNumber(GameScreens.rankScores[SaveData.rank + 1] * 100), true), 110, (byte) 2);
					}
					y += 20;
				}
				else 
				{
					message = GameScreens.wrapText(GameScreens.joinBytes(GameScreens.textStrings[70], GameScreens.textStrings[SaveData.rank + 71], true), 110, (byte) 2);
				}
				if (maxRank < 24)
				{
					GameScreens.drawLines(g, message, 55, y, 17, 0);
				}
				break;
			}
			GameScreens.setFontMode((byte) 5);
			if (bodyLines != null)
			{
				GameScreens.drawLines(g, bodyLines, 55, 85, 3, 0);
			}
			break;

		case 18:
		{
			GameScreens.setFontMode((byte) 1);
			byte[][] lines = GameScreens.wrapText(GameScreens.textStrings[106], 108, (byte) 1);
			GameScreens.drawLines(g, lines, 66, 91, 3, 0);
			int startY = 91 - (GameScreens.lineHeight * (lines.length / 2) + 3);
			for (int i = 0; i < lines.length - 1 && lines[i].length != 0; i++) 
			{
				startY += GameScreens.lineHeight + 2;
			}
			int boxWidth = GameScreens.measureText(GameScreens.encodeNumber(betAmounts[1])) + 4;
			g.setClip(0, 0, 132, 176);
			g.setColor(1251874);
			g.fillRect(66 - (boxWidth >> 1) - 1, startY - 3 - 1, boxWidth + 2, (GameScreens.lineHeight + 2 + 2) * 2);
			g.setColor(14595658);
			g.fillRect(66 - (boxWidth >> 1) - 1, startY + selectedBet * GameScreens.lineHeight + 2 - 3 - 1, boxWidth + 2, 13);
			g.setColor(7887404);
			g.fillRect(66 - (boxWidth >> 1), startY + selectedBet * GameScreens.lineHeight + 2 - 3, boxWidth, 11);
			for (int i = 0; i < betAmounts.length; i++) 
			{
				GameScreens.drawText(g, GameScreens.encodeNumber(betAmounts[i]), 66, startY + i * GameScreens.lineHeight + 2, 17);
			}
			break;
		}

		// Result table rows: chain points, 50 per emptied row, 2 per capture, and their sum.
		case 20:
		{
			int[] ranks =
			{ 111, 112, 113, 114 };
			int colWidth = GameScreens.measureMaxWidth(ranks, (byte) 2) + 6;
			int labelWidth = GameScreens.measureText(GameScreens.textStrings[107]) + 6;
			GameScreens.drawScreen(g, 0);
			GameScreens.drawText(g, GameScreens.textStrings[107], colWidth, 48, 17);
			GameScreens.setFontMode((byte) 0);
			GameScreens.drawText(g, GameScreens.textStrings[108], colWidth + labelWidth, 48, 17);
			GameScreens.setFontMode((byte) 1);
			int y = 48 + (GameScreens.lineHeight >> 1);
			for (int i = 0; i < 4; i++) 
			{
				y += GameScreens.lineHeight;
				GameScreens.drawText(g, GameScreens.textStrings[111 + i], 7, y, 20);
				switch (i) 
				{
				case 0:
					GameScreens.drawText(g, GameScreens.encodeNumber(playerPoints), colWidth, y, 20);
					GameScreens.drawText(g, GameScreens.encodeNumber(opponentPoints), colWidth + labelWidth, y, 20);
					break;

				case 1:
					GameScreens.drawText(g, GameScreens.encodeNumber(countEmptyRows(true) * 50), colWidth, y, 20);
					GameScreens.drawText(g, GameScreens.encodeNumber(countEmptyRows(false) * 50), colWidth + labelWidth, y, 20);
					break;

				case 2:
					GameScreens.drawText(g, GameScreens.encodeNumber(playerCaptures * 2), colWidth, y, 20);
					GameScreens.drawText(g, GameScreens.encodeNumber(opponentCaptures * 2), colWidth + labelWidth, y, 20);
					break;

				case 3:
					GameScreens.drawText(g, GameScreens.encodeNumber(playerPoints + countEmptyRows(true) * 50 + playerCaptures * 2), colWidth, y, 20);
					GameScreens.drawText(g, GameScreens.encodeNumber(opponentPoints + countEmptyRows(false) * 50 + opponentCaptures * 2), colWidth + labelWidth,
							y, 20);
					break;
				}

				GameScreens.setFontMode((byte) 1);
			}
			y += GameScreens.lineHeight + 2;
			if (bodyLines != null)
			{
				GameScreens.drawLines(g, bodyLines, 66, y, 17, 0);
			}
			break;
		}

		case 21:
			g.setClip(0, 0, 132, 176);
			g.setColor(1251874);
			g.fillRect(0, 30, 110, 110);
			g.setColor(14595658);
			g.drawRect(0, 30, 109, 108);
			GameScreens.setFontMode((byte) 5);
			g.setColor(14595658);
			g.fillRect(10, 63 + menuIndex * (GameScreens.lineHeight + 2) - 1, progressWidth + 2, 13);
			g.setColor(7887404);
			g.fillRect(11, 63 + menuIndex * (GameScreens.lineHeight + 2), progressWidth, 11);
			GameScreens.drawText(g, GameScreens.textStrings[9], 55, 44, 17);
			for (int i = 0; i < menuItemIds.length; i++) 
			{
				GameScreens.drawText(g, GameScreens.textStrings[menuItemIds[i]], 15, 66 + i * (GameScreens.lineHeight + 2), 20);
				if (menuIndex > 0)
				{
					GameScreens.drawArrow(g, 55, 52, false);
				}
				if (menuIndex < menuItemIds.length - 1)
				{
					GameScreens.drawArrow(g, 55, 129, true);
				}
			}
			break;

		case 22:
			g.setClip(0, 0, 132, 176);
			g.setColor(1251874);
			g.fillRect(0, 30, 110, 110);
			g.setColor(14595658);
			g.drawRect(0, 30, 109, 108);
			GameScreens.drawOptions(g, selection, 13, false);
			break;

		case 23:
			GameScreens.drawHelp(g, scroll);
			break;
		}
		if ((dirtyMask & 512) == 512)
		{
			drawSoftKeys(g);
		}

		g.setClip(0, 0, 132, 176);
		if (titleText != null) 
		{
			GameScreens.setFontMode((byte) 5);
			GameScreens.drawText(g, titleText, 66, 7, 17);
		}
		// The message box is drawn last so it covers the board and panels.
		if (messageLines != null) 
		{
			g.setColor(7554061);
			g.fillRect(3, 34, 103, 101);
			g.setColor(16773065);
			g.fillRect(4, 35, 101, 99);
			if (playerMode != 1) 
			{
				g.setClip(105, 96, 7, 16);
				g.drawImage(BaseScreen.bgImage, 70, 30, 20);
			}
			GameScreens.setFontMode((byte) 0);
			GameScreens.drawLines(g, messageLines, 54, 45, 17, 0);
			if (messageValue != -1) 
			{
				int messageOffset = 2;
				if (messageLines[1].length > 0)
				{
					messageOffset = 3;
				}
				GameScreens.drawPair(g, messageValue, 49, 35 + 10 * messageOffset);
			}
		}

		dirtyMask = 0;
	}

	/**
	 * paused true goes into the in-game menu (state 21) and drops any message box.
	 */
	public final void setPaused(boolean paused) 
	{
		super.setPaused(paused);
		titleText = null;
		refreshCommands();
		if (paused) 
		{
			MusicPlayer.stop();
			if (messageLines != null) 
			{
				clearMessage(false);
			}
			menuIndex = 0;
			changeState(21);
		}
	}

	/**
	 * Picks a target colour. The roll nextInt() % pool, plus 10 when a preferred row baseIndex is
	 * given, is made positive and divided by 10. A result past the last row falls back to
	 * baseIndex: with 5 rows and baseIndex 2, a sum of 53 gives 5, so row 2 is returned.
	 */
	private int pickRandomColor(int baseIndex) 
	{
		int pool = 50;
		if (SaveData.level >= 21 && playerMode == 0) 
		{
			pool = 60;
		}
		int groupIndex = Math.abs(rng.nextInt() % pool + (baseIndex > -1 ? 10 : 0)) / 10;
		if (groupIndex > stageTargets.length - 1) 
		{
			groupIndex = baseIndex;
		}
		return stageTargets[groupIndex][0];
	}

	/**
	 * Recolours the board for a new start: kind 3 cells go back to kind 0, plain and block cells
	 * get random colours, then in single player bonusMoves kind 3 cells land on random kind 0
	 * cells. Returns findMatches, so true asks the caller to try again.
	 */
	private boolean shuffleBoard() 
	{
		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				if (board[x][y].kind == 3)
				{
					board[x][y].kind = 0;
				}
				board[x][y].neighborCount = 0;
			}
		}

		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				if (board[x][y].kind == 0 || board[x][y].kind >= 6) 
				{
					board[x][y].color = pickRandomColor(-1);
				}
			}
		}
		if (playerMode == 0) 
		{
			for (int i = 0; i < bonusMoves; i++) 
			{
				int index = Math.abs(rng.nextInt() % 100);
				int x = index / 10;
				int y = index % 10;
				while (board[x][y].kind != 0) 
				{
					index = Math.abs(rng.nextInt() % 100);
					x = index / 10;
					y = index % 10;
				}
				board[x][y].kind = 3;
			}
		}
		return findMatches();
	}

	/**
	 * Swaps each cell with a random later cell, skipping kind 2 and kinds 4 and above on either
	 * side; cell 37 picks 38 + r % 62, a cell from 38 to 99. Returns true when no move exists.
	 */
	private boolean shuffleStep() 
	{
		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				int index = y + x * 10;
				if (100 - index - 1 < 2)
				{
					break;
				}
				int randomIndex = index + Math.abs(rng.nextInt()) % (100 - index - 1) + 1;
				int targetX = randomIndex / 10;
				int targetY = randomIndex % 10;
				if (board[x][y].kind >= 4 || board[x][y].kind == 2 || board[targetX][targetY].kind >= 4 || board[targetX][targetY].kind == 2)
				{
					continue;
				}
				swapTiles(board[x][y], board[targetX][targetY]);

			}
		}
		return findMatches();
	}

	/**
	 * Rebuilds matchGroups. A kind 0 or 2 cell counts itself plus each kind 0 to 2 neighbour of
	 * its colour or of kind 1; any connected run of three such cells has a middle cell with two
	 * matching neighbours, so a count of 3 marks a playable cell. A kind 1 cell takes the first
	 * neighbour colour whose group reaches 3.
	 */
	private boolean findMatches() 
	{
		clearCounters();
		if (matchGroups == null)
		{
			matchGroups = new Vector();
		}
		else
		{
			matchGroups.removeAllElements();
		}
		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				TileCell tile = board[x][y];
				if (tile.kind == 0 || tile.kind == 2) 
				{
					tile.neighborCount = 1;
					TileCell other;
					if (x - 1 >= 0 && board[x - 1][y].kind <= 2 && ((other = board[x - 1][y]).color == tile.color || other.kind == 1)) 
					{
						tile.neighborCount++;
					}
					if (x + 1 <= 9 && board[x + 1][y].kind <= 2 && ((other = board[x + 1][y]).color == tile.color || other.kind == 1)) 
					{
						tile.neighborCount++;
					}
					if (y - 1 >= 0 && board[x][y - 1].kind <= 2 && ((other = board[x][y - 1]).color == tile.color || other.kind == 1)) 
					{
						tile.neighborCount++;
					}
					if (y + 1 <= 9 && board[x][y + 1].kind <= 2 && ((other = board[x][y + 1]).color == tile.color || other.kind == 1)) 
					{
						tile.neighborCount++;
					}
				} 
				else if (tile.kind == 1) 
				{
					int[] colors = new int[4];
					if (x - 1 >= 0 && (board[x - 1][y].kind == 0 || board[x - 1][y].kind == 2))
					{
						colors[0] = board[x - 1][y].color;
					}
					if (x + 1 <= 9 && (board[x + 1][y].kind == 0 || board[x + 1][y].kind == 2))
					{
						colors[1] = board[x + 1][y].color;
					}
					if (y - 1 >= 0 && (board[x][y - 1].kind == 0 || board[x][y - 1].kind == 2))
					{
						colors[2] = board[x][y - 1].color;
					}
					if (y + 1 <= 9 && (board[x][y + 1].kind == 0 || board[x][y + 1].kind == 2))
					{
						colors[3] = board[x][y + 1].color;
					}
					for (int i = 0; i < colors.length; i++) 
					{
						if (colors[i] == 0)
						{
							continue;
						}
						clearVisited(false);
						int neighborCount;
						if ((neighborCount = countConnected(tile.col, tile.row, colors[i])) >= 3) 
						{
							tile.color = colors[i];
							tile.neighborCount = neighborCount;
							break;
						}
					}
				}
				if (tile.neighborCount >= 3) 
				{
					matchGroups.addElement(board[x][y]);
				}
			}
		}
		clearVisited(false);
		// true when no move is left on the board
		return matchGroups.size() < 1;
	}

	/**
	 * Unselects every selected cell, marking it for repaint only when redraw is true.
	 */
	private void clearVisited(boolean redraw) 
	{
		for (int x = 0; x < 10; x++) 
		{
			for (int y = 0; y < 10; y++) 
			{
				if (board[x][y].selected) 
				{
					board[x][y].selected = false;
					board[x][y].redraw = redraw;
				}
			}
		}
	}
}
