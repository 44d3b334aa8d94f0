/*
 * Runs a 10x10 chain-linking puzzle as a state machine. update advances the current state,
 * handleKey reacts to key codes, and paint redraws only what redrawFlags bits and each cell's
 * redraw flag ask for. Squares are long-lived Cell objects in board, while chains are lists
 * through Cell.next that can mix board cells with temporary cells from cellPool. resetBoardFlags
 * returns all those pool cells at once. In mode 0 the player spends coins on swaps and shuffles
 * while a drop bar drains. In mode 1 the other side searches (state 10), walks its cursor (12),
 * may swap (11) and replays a chain (9), and GameData and GameData2 supply progress, settings and
 * text.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that runs the 10x10 board. gameMode 0 is paid for with coins; gameMode 1 alternates turns
 * between the player and a side whose moves come from the search in state 10. The state field
 * drives both update and paint. board[col][row] is drawn at x = col*18+9 and y = row*18+80, and
 * cursorX and cursorY index it the same way: the first index moves horizontally on screen, the
 * second vertically.
 */
public final class BoardScreen extends BaseScreen
{
    /**
     * Index into GameData2.scoreSteps reached by the current score; advanceLevel computes it and
     * paint compares it with maxRank to pick the rank text.
     */
    private byte rank = 0;
    /**
     * Rank stored in GameData when the level started; advanceLevel writes GameData.rank only when
     * the new rank goes above this.
     */
    private byte maxRank = 0;
    /**
     * True while the outline from the idle hint in state 1 is showing; the outline is cleared two
     * seconds later.
     */
    private boolean hintShown = false;
    /**
     * Margin above 25 that a merge candidate must beat before state 10 pays 25 energy for a swap;
     * startGame sets 20 for the small bet and 15 for the large one.
     */
    public int spareLimit = 10;
    /**
     * When set, handleKey consumes several digit and symbol keys before the normal state dispatch.
     */
    public static boolean cheatEnabled = false;
    /**
     * Static, so it is shared by every instance; it is the current direction of the swayOffset
     * bounce.
     */
    private static boolean swayDirection = true;

    public int[] flashIntervals;
    /**
     * String indexes of the pause menu entries; the length bounds menuIndex and the order matches
     * the menuIndex cases in handleKey.
     */
    public int[] menuIconIds;
    public int menuIndex;
    /**
     * State to go back to from the pause menu. setState(21) records it only when coming from a
     * state below 21, so moving between menu pages keeps the game state.
     */
    public int resumeState;
    /**
     * 0 for the coin game, 1 for the turn-based game against the searching side; most update,
     * scoring and HUD branches test it.
     */
    public int gameMode;
    /**
     * Current screen state. 0 is the intro reveal, 1 play, 2 chain slide, 3 shuffle, 4 refill, 5
     * and 6 the special slide, 7 swap, 8 no moves, 9 to 12 the other side's turn, 13 the paid
     * menu, 14 to 20 text screens, 21 to 24 the pause menus.
     */
    public int state;
    /**
     * -1 when idle. In mode 0 a value of 0 starts a count up to 10 frames in state 1, after which
     * advanceLevel runs.
     */
    public int countdown;
    /**
     * Start time of the current half-period of the drop-bar blink; -1 restarts timing on the next
     * updateTimers call.
     */
    public long blinkStart;
    /**
     * Base time between drop ticks in milliseconds, before the per-row reduction and dropBonus are
     * applied.
     */
    public int dropIntervalMs;
    /**
     * Milliseconds between blinkOn toggles.
     */
    public int blinkPeriod;
    public boolean blinkOn;
    /**
     * Start time of the current drop interval; -1 restarts timing on the next updateTimers call.
     */
    public long dropTimerStart;
    /**
     * Extra milliseconds added to the next drop interval only; updateTimers clears it when that
     * tick fires.
     */
    public int dropBonus;
    /**
     * Amount removed from dropProgress on each drop tick.
     */
    public int dropStep;
    /**
     * Upper bound of dropProgress and the divisor for the bar width.
     */
    public int levelGoal;
    /**
     * Drop bar level. It starts at half of levelGoal, rises by one per linked cell up to levelGoal
     * and falls by dropStep per tick; reaching 0 loses the level, and each point left is worth 12
     * on a win.
     */
    public int dropProgress;
    /**
     * Bar width in pixels when dropProgress equals levelGoal.
     */
    public int barMaxWidth;
    /**
     * In mode 1, true while the player moves and false while the searching side moves.
     */
    public boolean isPlayerTurn;
    /**
     * One generator shared by every random draw on this screen.
     */
    public static Random rng;
    /**
     * Why state 15 was entered: 0 level won, 1 drop bar empty, 2 no move and nothing affordable.
     * handleKey and refreshCommands branch on it; the constructor sets -1.
     */
    public int gameOverReason;
    /**
     * Number of kind 3 cells reshuffleBoard places in mode 0. Using a kind 3 cell or pushing one
     * out during a special slide lowers it, and advanceLevel writes it back to GameData.
     */
    public byte bonusMoves;
    /**
     * Set while a kind 3 cell has linked onto a kind 0 cell. It blocks every further link and
     * suppresses upgrade points and the consumePieces sound.
     */
    public boolean specialLinked;
    /**
     * pieceTable row index that state 4 passes to pickSpawnColor to bias the refill; -1 otherwise.
     */
    public int nextPieceSeed;
    /**
     * Cells cleared while no bonus is live; once it passes 20, state 2 may place a new bonus and
     * resets it.
     */
    public int comboScore;
    public int score;
    /**
     * Score at level start; paint compares it with score to see whether the top rank threshold was
     * crossed during this level.
     */
    public int startScore;
    public int playerScore;
    public int opponentScore;
    /**
     * Working copy of GameData.coins for mode 0, loaded in startGame and written back in
     * advanceLevel.
     */
    public short coins;
    /**
     * Mode 1 flag. It lets state 10 spend energy on a shuffle or swap, and a paid shuffle by the
     * searching side clears it.
     */
    public boolean canInteract;
    /**
     * Mode 1 flag. It must be true for the player to open the paid menu, and in state 8 it decides
     * between the no-move message and the final result.
     */
    public boolean canRetry;
    /**
     * Budget of the searching side in mode 1; each shuffle or swap it buys costs 25.
     */
    public int opponentEnergy;
    /**
     * Player budget in mode 1; each shuffle or swap costs 25, and each fresh cell cleared adds
     * one.
     */
    public int playerCredits;
    /**
     * Fresh cells cleared by the searching side; each is worth 2 in the final totals.
     */
    public int opponentCaptures;
    public int playerCaptures;
    /**
     * Stake choices shown in state 18; the chosen one sets the starting budgets and the coins won.
     */
    public short[] betOptions;
    /**
     * Index into betOptions, 0 or 1; it also picks layout 42 or 43 and changes scoring and reroll
     * chances.
     */
    public int selectedIndex;
    /**
     * Sprite column for kind 1 cells, cycling 0..11 once per two updates.
     */
    public int frameTick;
    /**
     * Sprite row offset for kind 3 cells, cycling 0..2.
     */
    public int spriteFrame;
    /**
     * Bounce offset for the kind 4 sprite, running 1,2,3,2,1,0 and again.
     */
    public int swayOffset;
    /**
     * Flips on every update so the animation counters advance only on every second call.
     */
    public boolean tickToggle;
    /**
     * General step counter; each state uses it for its own sub-steps, so every state change sets
     * it explicitly.
     */
    public int stepCounter;
    /**
     * Number of steps the current state runs: pieceTable rows in the intro, or the path length in
     * the replay of state 9.
     */
    public int maxSteps;
    /**
     * Bit set of HUD areas paint must redraw; paint tests each bit, draws that area and clears the
     * whole set at the end.
     */
    public int redrawFlags;
    /**
     * Temporary cells for chains and search results; allocateCell hands them out, and the array
     * doubles when all are in use.
     */
    public Cell[] cellPool;
    /**
     * True while one slide round is being animated; no new round starts until animateLinks sees a
     * cell come to rest.
     */
    public boolean moveInProgress;
    /**
     * Best single-chain score found by the search in steps 5..9 of state 10, or -1 when none was
     * found.
     */
    public int bestMergeScore;
    /**
     * Square codes (col*10+row) of the chain state 9 replays.
     */
    public byte[] pathCells;
    /**
     * Square codes of the best joined path found by the merge search in state 10.
     */
    public byte[] mergePath;
    /**
     * Best merge score found in steps 0..4 of state 10, or -1.
     */
    public int candidateScore;
    /**
     * Square code of the cell the searching side swaps into the gap.
     */
    public int targetCellIndex;
    /**
     * Square code of the gap square that would join two groups.
     */
    public int bestCellIndex;
    /**
     * Color of the groups the best merge would join.
     */
    public int bestColor;
    /**
     * Rows of {color, remaining count} the player must clear; consumePieces lowers the second
     * column and an all-zero table wins the level.
     */
    public int[][] pieceTable;
    /**
     * Rows of {color, remaining count} for the searching side in mode 1; scoring also reads it in
     * both modes to find bonus rows.
     */
    public int[][] opponentPieceTable;
    /**
     * The 10x10 grid of board cells. The Cell objects are created once and then reset in place by
     * startGame.
     */
    public Cell[][] board;
    /**
     * Board cells from which a chain of three or more could start, rebuilt by findMatchGroups;
     * empty means no move.
     */
    public Vector matchGroups;
    /**
     * Alternates the bonus overlay image on the bonus cell.
     */
    public boolean flashOn;
    /**
     * Time of the last flashOn toggle.
     */
    public long flashToggleTime;
    /**
     * Blink phase for the two swapped squares; drawCell skips them in states 7 and 11 while it is
     * false.
     */
    public boolean moveCursorOn;
    /**
     * Counts flicker toggles in states 7 and 11; -1 when no flicker is running.
     */
    public long flickerCount;
    public long flickerStart;
    /**
     * Start of the current timed step. -1 makes the timed states restart their timing on the next
     * update.
     */
    public long stateStartTime;
    /**
     * First link of the chain being built, slid or replayed.
     */
    public Cell headCell;
    /**
     * Board cell carrying the live bonus effect, or null; at most one exists, and effects moved by
     * a slide take it along.
     */
    public Cell hintCell;
    /**
     * Last link of the current chain.
     */
    public Cell lastCell;
    /**
     * The kind 4 cell while a special exists.
     */
    public Cell spawnCell;
    /**
     * Scratch cell that swapCells uses to hold one side's values.
     */
    public Cell tempCell;
    public int cursorX;
    public int cursorY;
    /**
     * Cursor position before the latest move; the repaint window and the HUD edge flags use it.
     */
    public int prevX;
    public int prevY;
    /**
     * Destination of the cursor walk in state 12.
     */
    public int targetX;
    public int targetY;
    /**
     * First square picked for a swap. extendChain and the search also store positions here, and
     * paint skips that square during a state 2 move.
     */
    public int selectX;
    public int selectY;
    /**
     * Square that paint skips while the special slides in state 5; 255 means none.
     */
    public int animX;
    public int animY;
    /**
     * State and step that state 12 switches to when the cursor reaches its target.
     */
    public int nextState;
    public int nextSubState;
    /**
     * True from the moment a kind 4 cell is created until it has slid off the board.
     */
    public boolean spawnSpecial;
    /**
     * Slide direction of the special (4, 8, 16 or 32), or -1; state 5 and drawCell read it.
     */
    public int chainDirection;
    /**
     * Number of links in the current chain.
     */
    public int chainLength;
    /**
     * Number of kind 1 cells in the current chain.
     */
    public int chainSpecialCount;
    /**
     * True while the player is building a chain with the cursor.
     */
    public boolean isDragging;
    /**
     * True while a swap is being chosen; cursor moves then pick squares instead of linking.
     */
    public boolean isSelecting;
    /**
     * Wrapped lines of the open message, or null when none is open; an open message takes over key
     * handling.
     */
    public byte[][] messageLines;
    /**
     * Kind of the open message, 0 when none; setMessage ignores requests of the same kind.
     */
    public int messageKind;
    /**
     * Tile drawn in the message box, or -1 for none.
     */
    public int messageIcon;
    /**
     * Level statistics shown on the win screen: [0] longest chain, [1] best chain score, [2] coins
     * from fresh cells, [3] total chain score.
     */
    public int[] statTotals;
    /**
     * showHint mask to show on the next state 1 update, or -1.
     */
    public int pendingEffect;
    /**
     * Last color chooseColor accepted, so the next cell avoids repeating it.
     */
    private int lastFrameValue;
    private int retryCount;
    /**
     * Square codes of same-color groups of two or more for the merge search.
     */
    public Vector mergeCandidates;
    /**
     * Next free slot in the array collectGroup fills.
     */
    public int groupSize;
    /**
     * Points per fresh cell in scoreMerge.
     */
    public int dropRate;
    
    /**
     * Jumps the cursor to (newX,newY); ignored while dragging so a chain cannot be split by a
     * jump. The cursor outline is drawn one pixel outside its square, so the 3x3 block around the
     * old position is repainted; update repaints around the new one.
     */
    private void moveCursor(int newX, int newY)
    {
        if(!isDragging)
        {
            prevX = cursorX;
            prevY = cursorY;
            cursorX = newX;
            cursorY = newY;
            for(int dx = -1; dx < 2; dx++)
            {
                for(int dy = -1; dy < 2; dy++)
                    if(dx + prevX >= 0 && dy + prevY >= 0 && dx + prevX <= 9 && dy + prevY <= 9)
                        board[dx + prevX][dy + prevY].redraw = true;

            }

        }
    }
    
    /**
     * Returns gameMode as the label style.
     */
    public final int getLabelStyle()
    {
        return gameMode;
    }
    
    /**
     * Exchanges kind, color, effect and effectLife while the Cell objects stay on their squares
     * (col and row untouched). hintCell follows its bonus to the other square.
     */
    public final void swapCells(Cell cell, Cell other)
    {
        // tempCell keeps cell's values while cell takes other's, then other takes them back.
        tempCell.kind = cell.kind;
        tempCell.color = cell.color;
        tempCell.effect = cell.effect;
        tempCell.effectLife = cell.effectLife;
        cell.kind = other.kind;
        cell.color = other.color;
        cell.effect = other.effect;
        cell.effectLife = other.effectLife;
        other.kind = tempCell.kind;
        other.color = tempCell.color;
        other.effect = tempCell.effect;
        other.effectLife = tempCell.effectLife;
        // Returning here stops the second test from seeing hintCell == cell and moving it straight
        // back.
        if(hintCell == other)
        {
            hintCell = cell;
            return;
        }
        if(hintCell == cell)
            hintCell = other;
    }
    
    /**
     * Offers each orthogonal neighbour of (x,y) to upgradeCell. The |= operator is not
     * short-circuiting, so every neighbour is tried even after one has changed; the result is true
     * if any did.
     */
    public final boolean upgradeNeighbors(int x, int y)
    {
        boolean upgraded = false;
        if(x + 1 <= 9)
            upgraded |= upgradeCell(board[x + 1][y]);
        if(x - 1 >= 0)
            upgraded |= upgradeCell(board[x - 1][y]);
        if(y + 1 <= 9)
            upgraded |= upgradeCell(board[x][y + 1]);
        if(y - 1 >= 0)
            upgraded |= upgradeCell(board[x][y - 1]);
        return upgraded;
    }
    
    /**
     * Runs the entry actions for newState, then stores it and refreshes the soft keys. state is
     * assigned after the switch, so cases that read state still see the previous one.
     */
    public final void setState(int newState)
    {
        switch(newState)
        {
        // Entering state 0 calls startGame, so the board and level counters are rebuilt before the
        // intro reveal.
        case 0:
            MusicPlayer.play(2, false);
            startGame();
            break;

        case 1:
            // In mode 1 the side about to move gets its flag back, and 0x8000 repaints the turn
            // arrows.
            if(gameMode == 1)
            {
                if(isPlayerTurn)
                    canInteract = true;
                else
                    canRetry = true;
                redrawFlags |= 0x8000;
            }
            // Restarts the idle timer that shows a hint outline after four seconds.
            stateStartTime = System.currentTimeMillis();
            break;

        // Paid shuffle: leftLabelSize coins in mode 0. In mode 1 it costs 25 credits on the
        // player's turn or 25 energy on the other side's.
        case 3:
            // The price is charged here while state 3 runs the shuffle animation.
            if(gameMode == 0)
            {
                coins -= leftLabelSize;
                redrawFlags |= 0x10;
                break;
            }
            if(isPlayerTurn)
            {
                // canRetry false keeps the player from opening the paid menu again this turn.
                playerCredits -= 25;
                canRetry = false;
                canInteract = true;
                redrawFlags |= 0x20;
                break;
            }
            // canInteract false stops the search in state 10 that follows the shuffle from buying
            // another action.
            opponentEnergy -= 25;
            countdown = 10;
            canInteract = false;
            canRetry = true;
            redrawFlags |= 0x8040;
            break;

        // Start of a swap; the price is charged when state 7 finishes.
        case 7:
            MusicPlayer.play(8, false);
            if(gameMode == 0)
                break;
            if(isPlayerTurn)
            {
                canRetry = false;
                canInteract = true;
            } else
            {
                canInteract = false;
                canRetry = true;
            }
            break;

        // Level intro text. Levels come in groups of 7, so stage 8 shows 2 and 2. introIndex maps
        // stage % 7 values 0..6 to 0,1,2,0,3,4,5 to pick the text. For introIndex 0 the reward
        // (stage/7*10+20)/2 is inserted, e.g. 20 at stage 14.
        case 14:
            byte levelNum = GameData.stage;
            bodyText = GameData2.concatStrings(55, 144, true);
            bodyText = GameData2.replaceBytes(bodyText, GameData2.worldToken, GameData2.toAsciiBytes((levelNum / 7) + 1));
            bodyText = GameData2.replaceBytes(bodyText, GameData2.stageToken, GameData2.toAsciiBytes((levelNum % 7) + 1));
            int introIndex = levelNum % 7;
            if(introIndex == 3)
                introIndex = 0;
            else
            if(introIndex > 3)
                introIndex--;
            byte[] text;
            // Stage 41 uses its own text instead of the group text.
            if(levelNum == 41)
                text = GameData2.langStrings[153];
            else
                text = GameData2.langStrings[introIndex + 56];
            if(introIndex == 0)
                text = GameData2.replaceBytes(text, GameData2.amountToken, GameData2.toAsciiBytes(((levelNum / 7) * 10 + 20) >> 1));
            bodyText = GameData2.concatWithSeparator(bodyText, text, true);
            bodyLines = GameData2.splitLines(bodyText, 162, (byte)5);
            redrawFlags |= 0xda95;
            break;

        case 17:
            // advanceLevel has already raised stage, so the completed level is stage - 1 and the
            // same 0,1,2,0,3,4,5 mapping is applied to it.
            byte nextStage = GameData.stage;
            int doneIndex = (nextStage - 1) % 7;
            if(doneIndex == 3)
                doneIndex = 0;
            else
            if(doneIndex > 3)
                doneIndex--;
            // doneIndex 5 marks the last level of a group of seven; stage 42 after the increment
            // means the last level has been finished.
            if(doneIndex != 5)
            {
                bodyText = GameData2.langStrings[doneIndex + 97];
                if(doneIndex == 0)
                {
                    // Same formula advanceLevel used for its payment: stage 8 gives (10+20)/2 =
                    // 15, matching the 15 paid when stage 7 was completed.
                    int reward = (nextStage / 7) * 10 + 20 >> 1;
                    bodyText = GameData2.replaceBytes(bodyText, GameData2.amountToken, GameData2.toAsciiBytes(reward));
                }
                bodyText = GameData2.concatWithSeparator(GameData2.langStrings[96], bodyText, true);
            } else
            if(GameData.stage == 42)
                bodyText = GameData2.concatStrings(62, 118, true);
            else
                bodyText = GameData2.langStrings[117];
            bodyLines = GameData2.splitLines(bodyText, 144, (byte)5);
            // fall through

        case 15:
            // Also reached from case 17, so that screen gets the same full HUD repaint.
            redrawFlags |= 0xda95;
            break;

        case 16:
            redrawFlags |= 0xda95;
            bodyLines = GameData2.splitLines(GameData2.langStrings[54], 162, (byte)5);
            break;

        case 18:
            // Assigns rather than ORs, so any other pending HUD bits are dropped for the bet
            // screen.
            redrawFlags = 8704;
            titleText = GameData2.langStrings[105];
            break;

        case 19:
            bodyLines = GameData2.splitLines(GameData2.langStrings[109], 162, (byte)5);
            redrawFlags |= 0xda6d;
            break;

        case 20:
            // Final totals: chain points plus 50 per emptied row plus 2 per fresh cell captured,
            // the same sums paint shows in the last row of state 20.
            int playerTotal = playerScore + countCleared(true) * 50 + playerCaptures * 2;
            int opponentTotal = opponentScore + countCleared(false) * 50 + opponentCaptures * 2;
            // Only a strict win pays the stake into GameData.coins and saves; a tie counts as a
            // loss.
            if(playerTotal > opponentTotal)
            {
                GameData.coins += betOptions[selectedIndex];
                bodyText = GameData2.replaceBytes(GameData2.langStrings[115], GameData2.amountToken, GameData2.toAsciiBytes(betOptions[selectedIndex]));
                bodyLines = GameData2.splitLines(bodyText, 180, (byte)5);
                GameData.saveGame();
            } else
            {
                bodyLines = GameData2.splitLines(GameData2.langStrings[116], 180, (byte)5);
            }
            titleText = GameData2.langStrings[110];
            redrawFlags |= 0x200;
            break;

        case 21:
            titleText = null;
            menuIndex = 0;
            MusicPlayer.stop();
            // Moving between menu pages passes through 21 from states above 21, and those must not
            // overwrite the game state to return to.
            if(state < 21)
                resumeState = state;
            repaintAll();
            break;

        case 22:
            selection = 0;
            break;

        case 23:
            scroll = 0;
            titleText = GameData2.langStrings[6];
            repaintAll();
            break;

        case 24:
            bodyLines = GameData2.splitLines(GameData2.langStrings[18], 162, (byte)5);
            repaintAll();
            break;
        }
        // refreshCommands reads state, so the soft keys follow the new state.
        state = newState;
        refreshCommands();
    }
    
    /**
     * Picks the soft-key labels for the current state; an open message overrides them. When
     * setSoftKeys returns true, 0x200 makes paint repaint the soft keys.
     */
    public final void refreshCommands()
    {
        boolean changed = false;
        if(messageLines != null)
        {
            // An open message always shows the same pair, whatever the state.
            changed |= setSoftKeys(139, 0, 130, 0);
            if(changed)
                redrawFlags |= 0x200;
            return;
        }
        switch(state)
        {
        case 0:
            changed |= setSoftKeys(149, 2, 130, 0);
            break;

        case 1:
        case 9:
        case 10:
        case 11:
        case 12:
            // While a swap square is being chosen, the first label is hidden (-1) and 0x100
            // redraws the border bands as well.
            if(isSelecting)
            {
                changed |= setSoftKeys(-1, 0, 130, 0);
                redrawFlags |= 0x300;
            } else
            {
                changed |= setSoftKeys(149, 2, 130, 0);
            }
            break;

        case 3:
            changed |= setSoftKeys(149, 2, 130, 0);
            break;

        case 13:
            changed |= setSoftKeys(131, 1, 132, 1);
            break;

        case 14:
            changed |= setSoftKeys(133, 0, 130, 0);
            break;

        case 15:
            // The labels follow the outcome, matching the choices handleKey accepts for each
            // gameOverReason.
            if(gameOverReason == 0)
                changed |= setSoftKeys(139, 0, 130, 0);
            else
            if(gameOverReason == 1)
                changed |= setSoftKeys(134, 0, 135, 0);
            else
            if(gameOverReason == 2)
                changed |= setSoftKeys(140, 0, 141, 0);
            break;

        case 16:
            changed |= setSoftKeys(134, 0, 135, 0);
            break;

        case 17:
            changed |= setSoftKeys(139, 0, 130, 0);
            break;

        case 18:
            changed |= setSoftKeys(140, 0, 141, 0);
            break;

        case 19:
            changed |= setSoftKeys(140, 0, 130, 0);
            break;

        case 20:
            changed |= setSoftKeys(139, 0, 130, 0);
            break;

        case 21:
            changed |= setSoftKeys(143, 0, -1, 0);
            break;

        case 22:
            changed |= setSoftKeys(148, 0, 130, 0);
            break;

        case 23:
            changed |= setSoftKeys(-1, 0, 130, 0);
            break;

        case 24:
            changed |= setSoftKeys(134, 0, 135, 0);
            break;
        }
        if(changed)
            redrawFlags |= 0x200;
    }
    
    /**
     * Shows the message tied to mask at most once, as recorded in GameData.shownTips; mask 4
     * repeats every time. The bit is recorded even when nothing is shown (GameData.hintsOn
     * false, or mode 1), and in that case any open message is closed.
     */
    public final void showHint(int mask)
    {
        if((GameData.shownTips & mask) != mask || mask == 4)
        {
            GameData.shownTips |= mask;
            if(!GameData.hintsOn || gameMode == 1)
            {
                clearMessage(false);
                return;
            }
            switch(mask)
            {
            case 1:
                setMessage(38, 122, 2, 65296);
                break;

            case 2:
                setMessage(45, 121, 2, 65321);
                break;

            case 4:
                setMessage(39, 126, 2, 65316);
                break;

            case 8:
                setMessage(44, 127, 2, 65292);
                break;

            case 16:
                setMessage(42, 119, 2, 65284);
                break;

            case 32:
                setMessage(43, 120, 2, 65283);
                break;

            case 64:
                setMessage(37, 123, 2, 11038);
                break;

            case 128:
                setMessage(36, 124, 2, 14878);
                break;

            case 256: 
                setMessage(35, 125, 2, 18718);
                break;

            case 512: 
                setMessage(146, 147, 2, -1);
                break;

            case 1024: 
                setMessage(-1, 22, 2, -1);
                break;

            case 2048: 
                setMessage(-1, 26, 2, -1);
                break;
            }
        }
        refreshCommands();
    }
    
    /**
     * Ignored while a message of the same kind is open. Every caller passes kind 2, so the first
     * message wins until clearMessage resets messageKind. With stringSet -1, only string stringId
     * is used.
     */
    public final void setMessage(int stringSet, int stringId, int kind, int value)
    {
        if(kind == messageKind)
        {
            return;
        } else
        {
            messageIcon = value;
            messageKind = kind;
            if(stringSet == -1)
                messageLines = GameData2.splitLines(GameData2.langStrings[stringId], 160, (byte)0);
            else
                messageLines = GameData2.splitLines(GameData2.concatStrings(stringSet, stringId, true), 160, (byte)0);
            return;
        }
    }
    
    /**
     * Builds the level: reads the layout and piece table for the stage (in mode 1 the layout 42
     * plus the bet index), resets the cells in place, sets prices, timers, cursor and chain state,
     * and reshuffles until a move exists. setState(0) calls it, and so do init and the bet screen.
     */
    public final void startGame()
    {
        int levelNum = GameData.stage;
        bonusMoves = GameData.bonusMoves;
        maxRank = GameData.rank;
        // Uses the stage before any mode 1 override, so only stage 42 marks completed false.
        GameData.completed = levelNum != 42;
        if(gameMode == 1)
        {
            levelNum = 42 + selectedIndex;
            opponentPieceTable = GameData2.getLevelCoordinates(levelNum);
            // The small bet (50) starts both budgets at 50, the large one (200) at 100.
            int startAmount = selectedIndex != 0 ? betOptions[selectedIndex] >> 1 : betOptions[selectedIndex];
            playerCredits = opponentEnergy = startAmount;
            playerCaptures = opponentCaptures = 0;
            spareLimit = selectedIndex != 0 ? 15 : 20;
        } else
        {
            // Mode 0 reads coins and score from GameData so the level continues the running
            // totals; 0x810 repaints the coin and score boxes.
            coins = GameData.coins;
            score = GameData.totalPoints;
            startScore = score;
            redrawFlags |= 0x810;
        }
        int grid[][] = GameData2.getLevelGrid(levelNum);
        pieceTable = GameData2.getLevelCoordinates(levelNum);
        // Cells are created once; later levels reuse them so chain references to board cells never
        // point at stale objects.
        if(board == null)
        {
            board = new Cell[10][10];
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                    board[x][y] = new Cell(x, y, grid[x][y]);

            }

        } else
        {
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                {
                    int layoutValue = grid[x][y];
                    // Layout values 0 and 1 are kept, and larger ones are shifted by 4, so 2
                    // becomes 6 and 3 becomes 7, the two upgradeable kinds.
                    board[x][y].kind = layoutValue <= 1 ? layoutValue : layoutValue + 4;
                    // Color -1 is replaced by reshuffleBoard for kind 0 and kind 6/7 cells, while
                    // kind 1 cells keep -1.
                    board[x][y].color = -1;
                    board[x][y].fresh = true;
                    board[x][y].effect = 0;
                    board[x][y].next = null;
                }

            }

        }
        // Bit 4 repaints the side panel with the new pieceTable.
        redrawFlags |= 4;
        int groupIdx = GameData.stage / 7;
        // Both prices drop by 2 per group of 7 stages, and by another 2 past the second level of a
        // group (leftLabelSize) or past the sixth (rightLabelSize). Stage 9 gives leftLabelSize 26
        // and rightLabelSize 28.
        leftLabelSize = (byte)(30 - (groupIdx + (GameData.stage % 7 <= 1 ? 0 : 1)) * 2);
        rightLabelSize = (byte)(30 - (groupIdx + (GameData.stage % 7 <= 5 ? 0 : 1)) * 2);
        moveInProgress = false;
        bestMergeScore = -1;
        pathCells = null;
        dropIntervalMs = 1500;
        dropBonus = 0;
        dropStep = 1;
        // The drop bar starts half full, 50 of 100.
        dropProgress = levelGoal / 2;
        candidateScore = -1;
        targetCellIndex = -1;
        bestCellIndex = -1;
        bestColor = -1;
        if(matchGroups != null)
            matchGroups.removeAllElements();
        flashOn = true;
        flashToggleTime = -1L;
        moveCursorOn = true;
        flickerCount = -1L;
        flickerStart = -1L;
        stateStartTime = System.currentTimeMillis();
        headCell = null;
        hintCell = null;
        lastCell = null;
        spawnCell = null;
        cursorX = 4;
        cursorY = 4;
        prevX = 0;
        prevY = 0;
        targetX = -1;
        targetY = -1;
        selectX = -1;
        selectY = -1;
        animX = -1;
        animY = -1;
        nextState = -1;
        nextSubState = -1;
        spawnSpecial = false;
        chainDirection = -1;
        chainLength = 0;
        chainSpecialCount = 0;
        isDragging = false;
        isSelecting = false;
        messageLines = null;
        bodyLines = null;
        titleText = null;
        playerScore = 0;
        opponentScore = 0;
        isPlayerTurn = true;
        canInteract = false;
        canRetry = true;
        countdown = -1;
        nextPieceSeed = -1;
        for(int i = 0; i < statTotals.length; i++)
            statTotals[i] = 0;

        // The intro reveal in state 0 takes one step per pieceTable row.
        maxSteps = pieceTable.length;
        // refill until at least one move is possible
        while(reshuffleBoard());
    }
    
    /**
     * Stores the chain's squares as col*10+row bytes: (3,7) becomes 37, and every value stays below
     * 100, inside byte range. start.pathLength must equal the chain length.
     */
    public final void recordChain(Cell start)
    {
        int index = 0;
        pathCells = new byte[start.pathLength];
        Cell cell = start;
        while(cell != null) 
        {
            pathCells[index] = (byte)(cell.col * 10 + cell.row);
            cell = cell.next;
            index++;
        }
    }
    
    /**
     * Builds one path through both chains. start's cells go in reverse at 0..fromLen-1, the middle
     * square code at fromLen, then append's cells from fromLen+1 on. With pathLength 2 and 3 the
     * array has 6 entries and the middle sits at index 2.
     */
    public final void recordMerge(Cell start, Cell append, int code)
    {
        int fromLen = start.pathLength;
        int toLen = append.pathLength;
        int pos = 0;
        mergePath = new byte[fromLen + toLen + 1];
        mergePath[fromLen] = (byte)code;
        Cell cell = start;
        // start's cells are written from the back, so the path runs from start's far end to the
        // cell next to the gap, then the gap, then append from its gap-side cell outward, forming
        // one connected walk.
        for(int headPos = fromLen - 1; cell != null;)
        {
            mergePath[headPos] = (byte)(cell.col * 10 + cell.row);
            cell = cell.next;
            headPos--;
        }

        Cell to;
        for(pos = fromLen + 1; append != null; pos++)
        {
            to = append;
            mergePath[pos] = (byte)(to.col * 10 + to.row);
            append = append.next;
        }

    }
    
    /**
     * Linear search of the first column; returns the row index, or -1 when no row has that value.
     */
    public final int indexOfRow(int[][] table, int value)
    {
        for(int i = 0; i < table.length; i++)
            if(value == table[i][0])
                return i;

        return -1;
    }
    
    /**
     * Subtracts amount from the row whose first column is type, in pieceTable, or in
     * opponentPieceTable when useOpponentTable is set; the count never goes below 0. Unknown types
     * are ignored. MusicPlayer.play receives 7 instead of 3 when this call empties a row that had
     * pieces. It is not called once every row is empty or while specialLinked is set.
     */
    private void consumePieces(int type, int amount, boolean useOpponentTable, boolean flag)
    {
        // Both tables share the {value, remaining} row layout, so one routine serves both sides.
        int source[][] = useOpponentTable ? opponentPieceTable : pieceTable;
        int rowIdx = indexOfRow(source, type);
        if(rowIdx != -1)
        {
            int soundId = 3;
            if(source[rowIdx][1] - amount > 0)
            {
                source[rowIdx][1] -= amount;
            } else
            {
                if(source[rowIdx][1] != 0)
                    soundId = 7;
                source[rowIdx][1] = 0;
            }
            // The sound plays only while pieces remain, so the move that empties the last row
            // stays silent.
            int remaining = 0;
            for(int i = 0; i < source.length; i++)
                remaining += source[i][1];

            if(remaining > 0 && !specialLinked)
                MusicPlayer.play(soundId, false);
        }
    }
    
    /**
     * Same as the four-argument form with its last argument false.
     */
    private void consumePieces(int color, int count, boolean useBonus)
    {
        consumePieces(color, count, useBonus, false);
    }
    
    /**
     * Counts rows with nothing left. Both tables are read up to pieceTable.length, so
     * opponentPieceTable needs at least that many rows.
     */
    private int countCleared(boolean usePlayerTable)
    {
        int count = 0;
        for(int i = 0; i < pieceTable.length; i++)
            if(usePlayerTable)
            {
                if(pieceTable[i][1] == 0)
                    count++;
            } else
            if(opponentPieceTable[i][1] == 0)
                count++;

        return count;
    }
    
    /**
     * Returns the color of the first chain cell with kind 0, 5 or 2, or -1 when there is none, for
     * example when the chain holds only kind 1 cells.
     */
    private int findChainColor(Cell first)
    {
        for(Cell cell = first; cell != null; cell = cell.next)
            if(cell.kind == 0 || cell.kind == 5 || cell.kind == 2)
                return cell.color;

        return -1;
    }
    
    /**
     * Extends the drag from `from` onto the neighbour `to`. From an ordinary cell, `to` needs kind
     * <= 2 and either the chain's color (findChainColor) or kind 1. While the chain has no color
     * yet, a kind-1 `from` accepts any such `to`. From a kind 3 cell the only step allowed is onto
     * one kind 0 cell; that sets specialLinked, which blocks every further link.
     */
    public final boolean tryLink(Cell from, Cell to)
    {
        if(from.kind != 3 && !specialLinked)
        {
            int groupColor = findChainColor(headCell);
            if(to.kind <= 2)
            {
                // A chain started on a kind 1 cell has no color yet, so its first colored
                // neighbour may set one.
                if(from.kind == 1 && groupColor == -1)
                {
                    to.selected = true;
                    to.redraw = true;
                    chainLength++;
                    from.next = to;
                    return true;
                }
                // A kind 1 cell joins any colored chain and counts toward chainSpecialCount, which
                // multiplies the chain score.
                if(to.color == groupColor || to.kind == 1)
                {
                    to.selected = true;
                    to.redraw = true;
                    chainLength++;
                    if(to.kind == 1)
                        chainSpecialCount++;
                    from.next = to;
                    return true;
                }
            }
            return false;
        }
        // Kind 3 can only lead a chain, because tryLink never links onto kind 3 (it needs to.kind
        // <= 2).
        if(to.kind == 0 && !specialLinked)
        {
            specialLinked = true;
            to.selected = true;
            to.redraw = true;
            chainLength++;
            from.next = to;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * Backing up only works when next links straight to current, that is when the cursor returns to
     * the previous square. The link counters are undone.
     */
    public final boolean unlinkCell(Cell current, Cell next)
    {
        if(next.next == current)
        {
            // Backing onto the kind 3 head undoes its one allowed link, so specialLinked is
            // released.
            if(next.kind == 3)
                specialLinked = false;
            current.selected = false;
            current.redraw = true;
            next.next = null;
            next.moveDir = 0;
            if(current.kind == 1)
                chainSpecialCount--;
            chainLength--;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * kind 6 becomes 0 and kind 7 becomes 6, each worth 5 points unless specialLinked is set.
     * doubled blocks a second step within the same move, so a 7 never reaches 0 at once;
     * resetBoardFlags clears doubled.
     */
    public final boolean upgradeCell(Cell cell)
    {
        if(cell.kind == 6 && !cell.doubled)
        {
            cell.kind = 0;
            // dirtyFlag makes paint in states 2 and 5 redraw the base tile, since kind 6/7 cells
            // draw without one.
            cell.dirtyFlag = true;
            cell.redraw = true;
            if(!specialLinked)
                score += 5;
            return true;
        }
        if(cell.kind == 7 && !cell.doubled)
        {
            cell.kind = 6;
            cell.redraw = true;
            cell.doubled = true;
            if(!specialLinked)
                score += 5;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * Marks HUD areas the cursor or its score box touched. Bit 1 (board border) is set when the
     * previous square is on an edge or in rows 8 and 9. In mode 1 with a chain, the score box can
     * reach past col 9 into the side panels (4 upper, 8 lower, chosen by row) or above row 0 into
     * the strip repainted by bit 2.
     */
    public final void updateStatusFlags()
    {
        if(prevX == 0 || prevX >= 8 || prevY == 0 || prevY == 9)
            redrawFlags |= 1;
        if(gameMode == 1 && chainLength > 1 && (prevY <= 1 && prevX >= 8))
            redrawFlags |= 4;
        if(gameMode == 1 && chainLength > 1 && prevX >= 8)
        {
            if(prevY <= 6)
                redrawFlags |= 4;
            if(prevY >= 4)
                redrawFlags |= 8;
        }
        if(gameMode == 1 && chainLength > 1 && prevY == 0)
            redrawFlags |= 3;
    }
    
    /**
     * Closes the message and drops any queued hint. It repaints the soft keys and board border,
     * plus the 0x80 area in mode 0, and with redraw true every square the box covered.
     */
    private void clearMessage(boolean redraw)
    {
        messageLines = null;
        messageIcon = -1;
        pendingEffect = -1;
        messageKind = 0;
        redrawFlags |= 0x200;
        redrawFlags |= 1;
        if(gameMode == 0)
            redrawFlags |= 0x80;
        if(!redraw)
            return;
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
                board[x][y].redraw = true;

        }

    }
    
    /**
     * After a chain resolves, pulls every board cell beyond headCell in its moveDir direction into
     * the chain, stopping at kind 2 or kind > 4. It then prepends chainLength - startOffset fresh
     * pool cells whose values will slide in. Unless a special is sliding, that direction becomes
     * chainDirection. Afterwards headCell points at the new pool cells and selectX/selectY at the
     * last pulled board cell.
     */
    private void extendChain(int startOffset)
    {
        int dir = headCell.moveDir;
        int cx = headCell.col;
        int cy = headCell.row;
        switch(dir)
        {
        case 4:
            // pathLength takes the direction, because animateLinks reads pathLength as the slide
            // direction during state 2.
            for(cx++; cx <= 9 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2; cx++)
            {
                board[cx][cy].next = headCell;
                board[cx][cy].pathLength = dir;
                board[cx][cy].moveDir = dir;
                headCell = board[cx][cy];
            }

            break;

        case 8:
            for(cx--; cx >= 0 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2; cx--)
            {
                board[cx][cy].next = headCell;
                board[cx][cy].pathLength = dir;
                board[cx][cy].moveDir = dir;
                headCell = board[cx][cy];
            }

            break;

        case 16:
            for(cy++; cy <= 9 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2; cy++)
            {
                board[cx][cy].next = headCell;
                board[cx][cy].pathLength = dir;
                board[cx][cy].moveDir = dir;
                headCell = board[cx][cy];
            }

            break;

        case 32:
            for(cy--; cy >= 0 && board[cx][cy].kind <= 4 && board[cx][cy].kind != 2; cy--)
            {
                board[cx][cy].next = headCell;
                board[cx][cy].pathLength = dir;
                board[cx][cy].moveDir = dir;
                headCell = board[cx][cy];
            }

            break;
        }
        if(!spawnSpecial)
            chainDirection = dir;
        // One pool cell per cleared square: a chain of 5 with one kind-2 cell (startOffset 1) adds
        // 4 cells, whose values slide in behind.
        Cell cell = createChain(chainLength - startOffset);
        Cell node = cell;
        Cell tail = null;
        // chainCell walks the board chain in step with the new cells, so each new cell avoids the
        // colors around the matching board square.
        Cell chainCell = headCell;
        for(; node != null; node = node.next)
        {
            if(node.next == null)
                tail = node;
            int chance;
            if(gameMode == 1)
                chance = selectedIndex == 0 ? 75 : 15;
            else
                chance = 90;
            // Most new cells keep their random color. Draws above the threshold reroll it with
            // chooseColor so it differs from the board neighbours of the matching chain cell. In
            // mode 0 the threshold is 90, so only 91..99 reroll. Mode 1 rerolls more: threshold 75
            // with the small bet, 15 with the large one.
            if(Math.abs(rng.nextInt() % 100) > chance)
                chooseColor(node, neighborColors(chainCell));
            chainCell = chainCell.next;
        }

        // The pool cells are placed in front of the board cells, so state 2 pushes their values
        // down the chain one square per round.
        tail.next = headCell;
        selectX = headCell.col;
        selectY = headCell.row;
        headCell = cell;
    }
    
    /**
     * Draws the outline of the top HUD box and restores two 12x6 corner pieces from bgImage; each
     * coin, credit and energy repaint calls it because those draws cover the box.
     */
    public final void drawPanel(Graphics g)
    {
        g.setColor(14595658);
        g.setClip(ScreenLayout.hudHalfX, 1, 72, 46);
        g.drawRect(ScreenLayout.hudHalfX, 1, 71, 46);
        g.setClip(ScreenLayout.hudHalfX + -6 + 1, 1, 12, 6);
        g.drawImage(bgImage, (ScreenLayout.hudHalfX + -6 + 1) - 284, 0 - 182, 20);
        g.setClip(ScreenLayout.hudHalfX + -6 + 72, 1, 12, 6);
        g.drawImage(bgImage, (ScreenLayout.hudHalfX + -6 + 72) - 284, 0 - 182, 20);
    }
    
    /**
     * For chains over 5 cells whose last cell got kind 5, that cell is detached and given kind 1
     * instead. The chain becomes one shorter and lastCell moves to the new end. Below stage 4 this
     * queues hint 1.
     */
    public final void finishChain(int originalLength)
    {
        if(originalLength > 5)
        {
            Cell cell;
            // Stops on the second-to-last link so its next, the chain end, can be cut off.
            for(cell = headCell; cell.next.next != null; cell = cell.next);
            if(lastCell.kind == 5)
            {
                lastCell = cell;
                cell.next.kind = 1;
                if(GameData.stage < 4)
                    pendingEffect = 1;
                cell.next.selected = false;
                cell.next.redraw = true;
                cell.next.moveDir = -1;
                cell.next = null;
                chainLength--;
            }
        }
    }
    
    /**
     * Handles keyCode for the current state: closing messages, cheat keys, cursor movement and
     * chain building in state 1, and choices on the menu and text screens. Paid actions cost
     * leftLabelSize and rightLabelSize coins in mode 0, or 25 credits in mode 1.
     */
    public final void handleKey()
    {
        // Outside states 1 and 13, and whenever a message is open, codes -5 and 53 act as -6, so
        // the same key confirms dialogs.
        if((messageLines != null || state != 1 && state != 13) && (keyCode == -5 || keyCode == 53))
            keyCode = -6;
        // An open message takes every key. -6 and -7 close it, and -7 also pauses; only in state 8
        // does handling continue, where the same -6 then resumes play.
        if(messageLines != null)
        {
            if(keyCode == -6 || keyCode == -7)
            {
                if(keyCode == -7)
                    setPaused(true);
                clearMessage(true);
                refreshCommands();
            }
            if(state != 8)
                return;
        }
        // Key 42 slows drop ticks to 5000 ms, 35 empties the other side's energy or sets coins to
        // 999, 49 adds 1000 points, 51 opens the bet screen, and 57 empties every row but the
        // first, which keeps 3. Keys 48 and 55 are swallowed.
        if(cheatEnabled)
        {
            if(keyCode == 42)
            {
                dropIntervalMs = 5000;
                return;
            }
            if(keyCode == 35)
            {
                if(gameMode == 1)
                {
                    opponentEnergy = 0;
                    redrawFlags |= 0x40;
                    return;
                } else
                {
                    coins = 999;
                    redrawFlags |= 0x10;
                    return;
                }
            }
            if(keyCode == 48)
            {
                return;
            }
            if(keyCode == 49)
            {
                score += 1000;
                redrawFlags |= 0x800;
                return;
            }
            if(keyCode == 51)
            {
                setState(18);
                refreshCommands();
                return;
            }
            if(keyCode == 55)
            {
                return;
            }
            if(keyCode == 57)
            {
                pieceTable[0][1] = 3;
                for(int i = 1; i < pieceTable.length; i++)
                    pieceTable[i][1] = 0;

                redrawFlags |= 0x804;
                return;
            }
        }
        switch(state)
        {
        case 1:
            // prevX and prevY let update widen the repaint window toward the square the cursor
            // leaves.
            prevX = cursorX;
            prevY = cursorY;
            // Codes -1/-2 and keys 2/8 step cursorY (screen y); -3/-4 and keys 4/6 step
            // cursorX (screen x). While dragging, each step either links the next square or
            // unlinks back onto the previous one.
            switch(keyCode)
            {
            case -1:
            case 50:
                if(cursorY > 0)
                {
                    if(isDragging)
                    {
                        Cell current = board[cursorX][cursorY];
                        Cell neighbor = board[cursorX][cursorY - 1];
                        // A selected neighbour is already in the chain, so moving onto it means
                        // backing up; unlinkCell accepts only the link just made.
                        if(neighbor.selected)
                        {
                            if(unlinkCell(current, neighbor))
                                cursorY--;
                        } else
                        if(tryLink(current, neighbor))
                        {
                            // moveDir records the direction of the link leaving this cell: 16
                            // toward smaller row, 32 larger row, 4 smaller col, 8 larger col.
                            current.moveDir = 16;
                            cursorY--;
                        }
                    } else
                    {
                        cursorY--;
                    }
                }
                break;

            case -2:
            case 56:
                if(cursorY < 9)
                {
                    if(isDragging)
                    {
                        Cell current = board[cursorX][cursorY];
                        Cell neighbor = board[cursorX][cursorY + 1];
                        if(neighbor.selected)
                        {
                            if(unlinkCell(current, neighbor))
                                cursorY++;
                        } else
                        if(tryLink(current, neighbor))
                        {
                            current.moveDir = 32;
                            cursorY++;
                        }
                    } else
                    {
                        cursorY++;
                    }
                }
                break;

            case -3:
            case 52:
                if(cursorX > 0)
                {
                    if(isDragging)
                    {
                        Cell current = board[cursorX][cursorY];
                        Cell neighbor = board[cursorX - 1][cursorY];
                        if(neighbor.selected)
                        {
                            if(unlinkCell(current, neighbor))
                                cursorX--;
                        } else
                        if(tryLink(current, neighbor))
                        {
                            current.moveDir = 4;
                            cursorX--;
                        }
                    } else
                    {
                        cursorX--;
                    }
                }
                break;

            case -4:
            case 54:
                if(cursorX < 9)
                {
                    if(isDragging)
                    {
                        Cell current = board[cursorX][cursorY];
                        Cell neighbor = board[cursorX + 1][cursorY];
                        if(neighbor.selected)
                        {
                            if(unlinkCell(current, neighbor))
                                cursorX++;
                        } else
                        if(tryLink(current, neighbor))
                        {
                            current.moveDir = 8;
                            cursorX++;
                        }
                    } else
                    {
                        cursorX++;
                    }
                }
                break;

            // Keys 7, 9, 1 and 3 jump the cursor to a corner unless a chain is being dragged.
            case 55:
                moveCursor(0, 9);
                break;

            case 57:
                moveCursor(9, 9);
                break;

            case 49:
                moveCursor(0, 0);
                break;

            case 51:
                moveCursor(9, 0);
                break;

            case -7: 
                setPaused(true);
                break;

            case -6: 
                // The paid-action menu (state 13) opens only when the cheaper action is affordable:
                // leftLabelSize coins in mode 0 (never above rightLabelSize), or 25 credits on the
                // player's turn in mode 1.
                if(gameMode == 0 && !isSelecting && !isDragging && state == 1 && coins >= leftLabelSize || gameMode == 1 && !isSelecting && !isDragging && canRetry && state == 1 && isPlayerTurn && playerCredits >= 25)
                {
                    setState(13);
                    showHint(512);
                }
                break;

            case 53:
            case -5: 
                if(!isSelecting)
                {
                    if(!isDragging)
                    {
                        Cell startCell;
                        // A drag can start on any cell with kind <= 3.
                        if((startCell = board[cursorX][cursorY]).kind <= 3)
                        {
                            isDragging = true;
                            // Clears any hint outline and frees pool cells and stale next links
                            // before a new chain starts.
                            clearVisited(true);
                            resetBoardFlags(true);
                            chainLength = 1;
                            if(startCell.kind == 1)
                                chainSpecialCount = 1;
                            else
                                chainSpecialCount = 0;
                            startCell.selected = true;
                            headCell = startCell;
                        }
                        break;
                    }
                    // From here on the second press finishes the chain on the current cursor
                    // square.
                    boolean upgraded = false;
                    int chainColor = findChainColor(headCell);
                    // A chain longer than 2 with no color yet cannot be finished, so the drag
                    // continues.
                    if(chainLength > 2 && chainColor == -1)
                        return;
                    // The chain end is the square under the cursor.
                    lastCell = board[cursorX][cursorY];
                    isDragging = false;
                    Cell link = headCell;
                    int twoCount = 0;
                    int specialCount = 0;
                    int scaleFactor = 1;
                    // Chains of three or more resolve. Kind 2 cells in them turn to 0 and are not
                    // counted as linked.
                    if(chainLength > 2)
                    {
                        // Chains of 3 to 5 queue hint 2048.
                        if(chainLength <= 5)
                            pendingEffect = 2048;
                        // Each cell's pathLength receives the direction of the link entering it;
                        // animateLinks reads it during state 2.
                        link.pathLength = link.moveDir;
                        for(; link != null; link = link.next)
                        {
                            // Kind 2 cells in the chain return to kind 0 and stay on the board;
                            // kind 0 and 1 cells become kind 5, the cleared squares that new
                            // values slide into.
                            if(link.kind == 2)
                            {
                                twoCount++;
                                link.kind = 0;
                            } else
                            if(link.kind <= 1)
                            {
                                if(link.kind == 1)
                                    specialCount++;
                                link.kind = 5;
                            }
                            upgraded = upgradeNeighbors(link.col, link.row);
                            if(link.next != null)
                                link.next.pathLength = link.moveDir;
                            // A cell's fresh flag pays once: its first clear gives a coin in mode
                            // 0, or a credit and a capture in mode 1.
                            if(link.fresh && link.kind == 5)
                            {
                                link.fresh = false;
                                if(gameMode == 0)
                                {
                                    redrawFlags |= 0x10;
                                    coins++;
                                    statTotals[2]++;
                                } else
                                {
                                    playerCredits++;
                                    playerCaptures++;
                                    redrawFlags |= 0x20;
                                }
                            }
                            if(link.effect > 0 && gameMode == 0)
                            {
                                // Effect 1 doubles the chain. Effect 2 delays the next drop tick by
                                // 1000 ms per chain cell. Effect 3 upgrades every kind 6/7 cell and
                                // turns every kind 2 cell back to 0.
                                switch(link.effect)
                                {
                                case 1:
                                    scaleFactor = 2;
                                    break;

                                case 2:
                                    dropBonus = chainLength * 1000;
                                    break;

                                case 3:
                                    for(int x = 0; x < 10; x++)
                                    {
                                        for(int y = 0; y < 10; y++)
                                            if(board[x][y].kind >= 6)
                                                upgradeCell(board[x][y]);
                                            else
                                            if(board[x][y].kind == 2)
                                            {
                                                board[x][y].kind = 0;
                                                board[x][y].redraw = true;
                                            }

                                    }

                                    break;
                                }
                                // A used bonus is spent at once, so hintCell is dropped and no
                                // other live bonus remains.
                                link.effect = 0;
                                link.effectLife = 0;
                                hintCell = null;
                            }
                            link.selected = false;
                            link.redraw = true;
                        }

                        // Only the cleared cells count toward pieces, score and the drop bar.
                        int linked = chainLength - twoCount;
                        // Doubling doubles the pieces taken: 6 linked cells with effect 1 remove
                        // 12 from that color's row.
                        consumePieces(chainColor, linked * scaleFactor, false, twoCount > 0 || upgraded);
                        if(gameMode == 0)
                        {
                            // Example: 5 linked cells, one kind 1 cell, doubled: 5*3*2*2 = 60. Two
                            // linked cells score 0.
                            int scored = linked * (linked - 2) * (specialCount + 1) * scaleFactor;
                            if(linked > statTotals[0])
                                statTotals[0] = linked;
                            if(scored > statTotals[1])
                                statTotals[1] = scored;
                            statTotals[3] += scored;
                            score += scored;
                        } else
                        {
                            // Mode 1 scores the whole chainLength including kind 2 cells: 4 cells
                            // with one kind-1 cell give 10*2 = 20.
                            playerScore += scoreChain(chainLength, specialCount);
                        }
                        // finishChain may turn the last cleared cell into kind 1 and shorten the
                        // chain, so it runs before extendChain counts pool cells.
                        finishChain(linked);
                        if(linked > 0)
                            extendChain(twoCount);
                        // The bar rises by one per cleared cell, capped at levelGoal: at 95 with 8
                        // cleared it stops at 100.
                        int refill = 1 * linked;
                        if(dropProgress + refill > levelGoal)
                            dropProgress = levelGoal;
                        else
                            dropProgress += refill;
                        // Each kind 2 cell freed by the chain is worth 5 points.
                        score += 5 * twoCount;
                        // A live bonus loses one life per resolved chain; starting at 3, it
                        // disappears after the third chain. comboScore only grows while no bonus
                        // is live.
                        if(hintCell != null)
                        {
                            hintCell.effectLife--;
                            if(hintCell.effectLife <= 0)
                            {
                                hintCell.effect = 0;
                                hintCell.redraw = true;
                                hintCell = null;
                            }
                        } else
                        {
                            comboScore += linked;
                        }
                        // Repaints the upper side panel, the score box and the drop bar area.
                        redrawFlags |= 0x1804;
                        // Assigned directly, skipping setState entry actions; refreshCommands
                        // still runs at the end of handleKey because the key was a fire code.
                        state = 2;
                    } else
                    if(chainLength == 2 && specialLinked)
                    {
                        // headCell is the kind 3 cell. It becomes an empty kind 0 square, which
                        // state 4 refills because its color is -1.
                        headCell.kind = 0;
                        headCell.color = -1;
                        link = headCell;
                        headCell.next.selected = false;
                        link.selected = false;
                        headCell.redraw = true;
                        upgradeNeighbors(headCell.col, headCell.row);
                        if(headCell.fresh)
                        {
                            headCell.fresh = false;
                            redrawFlags |= 0x10;
                            coins++;
                            statTotals[2]++;
                        }
                        // The second cell's color is removed everywhere, including that cell;
                        // every kind 0 or kind 2 square with it is emptied and pays its fresh
                        // coin.
                        int removedColor = headCell.next.color;
                        int removed = 0;
                        for(int x = 0; x < 10; x++)
                        {
                            for(int y = 0; y < 10; y++)
                                if(board[x][y].color == removedColor && (board[x][y].kind == 0 || board[x][y].kind == 2))
                                {
                                    board[x][y].redraw = true;
                                    board[x][y].kind = 0;
                                    board[x][y].color = -1;
                                    upgradeNeighbors(x, y);
                                    if(board[x][y].fresh)
                                    {
                                        board[x][y].fresh = false;
                                        redrawFlags |= 0x10;
                                        coins++;
                                        statTotals[2]++;
                                    }
                                    if(hintCell == board[x][y])
                                    {
                                        hintCell.effect = 0;
                                        hintCell.effectLife = 0;
                                        hintCell = null;
                                    }
                                    removed++;
                                }

                        }

                        // removed may exceed the row's count; consumePieces stops at 0.
                        consumePieces(removedColor, removed, false);
                        specialLinked = false;
                        redrawFlags |= 0x804;
                        if(hintCell == null)
                            comboScore += removed;
                        stepCounter = 0;
                        maxSteps = 4;
                        // The kind 3 cell is used up, so the next reshuffleBoard places one fewer.
                        bonusMoves--;
                        int remaining = 0;
                        for(int i = 0; i < pieceTable.length; i++)
                            remaining += pieceTable[i][1];

                        // If this emptied every row, countdown 0 ends the level ten frames into
                        // state 1, after state 4 has refilled the board.
                        if(remaining == 0)
                            countdown = 0;
                        // The refill favours the color just removed through pickSpawnColor's
                        // baseIndex.
                        nextPieceSeed = indexOfRow(pieceTable, removedColor);
                        state = 4;
                        MusicPlayer.play(8, false);
                    } else
                    {
                        // A chain of one or two cells does nothing. Its flags are cleared, nothing
                        // is charged, and the idle hint timer restarts.
                        resetBoardFlags(true);
                        stateStartTime = System.currentTimeMillis();
                    }
                } else
                {
                    // Swap selection. The first press picks a square; a second press on the same
                    // square cancels, on another it starts the swap in state 7. Squares with kind
                    // >= 4 or kind 2 cannot take part.
                    if(selectX == -1 && selectY == -1)
                    {
                        // The first pick refuses kind 2 and kind 4 or higher, so only plain, kind
                        // 1 and kind 3 squares can swap.
                        if(board[cursorX][cursorY].kind >= 4 || board[cursorX][cursorY].kind == 2)
                            return;
                        selectX = cursorX;
                        selectY = cursorY;
                        break;
                    }
                    if(board[cursorX][cursorY].kind < 4 && board[cursorX][cursorY].kind != 2)
                    {
                        // An edge square's outline touches the border, so the border is repainted.
                        if(selectY == 0 || selectX == 0 || selectY == 9 || selectX == 9)
                            redrawFlags |= 1;
                        stepCounter = 0;
                        if(cursorX == selectX && cursorY == selectY)
                        {
                            setState(1);
                            isSelecting = false;
                            selectY = -1;
                            selectX = -1;
                            refreshCommands();
                            return;
                        }
                        setState(7);
                        return;
                    }
                    return;
                }
                break;
            }
            updateStatusFlags();
            break;

        case 8:
            // The no-move message is closed and play resumes in state 1, where the player can open
            // the paid menu.
            if(keyCode == -6)
            {
                clearMessage(true);
                setState(1);
                stepCounter = 0;
            }
            if(keyCode == -7)
                setPaused(true);
            break;

        // -6 buys a swap: the rightLabelSize coins are checked here and paid when the swap ends. -7
        // buys a shuffle, paid in setState(3). Any other key closes the menu.
        case 13:
            if(keyCode == -6)
            {
                // Mode 1 does not check credits here; state 7 deducts 25 when the swap ends.
                if(gameMode == 0 && coins >= rightLabelSize || gameMode == 1)
                {
                    clearVisited(true);
                    targetY = -1;
                    targetX = -1;
                    isSelecting = true;
                    setState(1);
                }
            } else
            if(keyCode == -7)
            {
                setState(3);
                MusicPlayer.play(2, false);
                stepCounter = 0;
                // -1 makes state 3 start its 350 ms timer on the first update.
                stateStartTime = -1L;
            } else
            {
                setState(1);
            }
            break;

        case 14:
            if(keyCode == -6)
            {
                stepCounter = 0;
                // On first start (stage 0, tipsAsked -1), state 16 comes first; its answer sets
                // GameData.hintsOn.
                if(GameData.stage == 0 && GameData.tipsAsked == -1)
                    setState(16);
                else
                    setState(0);
            }
            if(keyCode == -7)
                setPaused(true);
            break;

        case 18:
            // Up picks the first bet and down the second; -6 starts the mode 1 game and -7 leaves
            // for LevelScreen.
            switch(keyCode)
            {
            default:
                break;

            case 50:
            case -1:
                selectedIndex = 0;
                break;

            case 56:
            case -2:
                selectedIndex = 1;
                break;

            case -6: 
                gameMode = 1;
                // startGame builds the mode 1 board here, and setState(0) calls it again when the
                // intro starts.
                startGame();
                stepCounter = 0;
                // GameData.firstBonusGame is cleared here, so state 19 appears only while it was
                // still set.
                if(GameData.firstBonusGame)
                {
                    GameData.firstBonusGame = false;
                    setState(19);
                } else
                {
                    setState(0);
                }
                redrawFlags |= 0xda6d;
                break;

            case -7: 
                GameCanvas.instance.setScreen(new LevelScreen());
                break;
            }
            break;

        // The keys mean different things per outcome: a win goes to the summary (17), an empty bar
        // retries the level, and no moves offers the bet screen (18).
        case 15:
            if(keyCode == -6 || keyCode == -7)
                switch(gameOverReason)
                {
                case 0:
                    if(keyCode == -7)
                        setPaused(true);
                    else
                        setState(17);
                    break;

                // stage is unchanged, so setState(0) replays the same level, and bit 2 repaints
                // the strip above the board.
                case 1:
                    if(keyCode == -7)
                    {
                        GameCanvas.instance.setScreen(new LevelScreen());
                    } else
                    {
                        stepCounter = 0;
                        setState(0);
                        redrawFlags |= 2;
                    }
                    break;

                case 2:
                    if(keyCode == -7)
                        GameCanvas.instance.setScreen(new GameScreen((byte)4));
                    else
                        setState(18);
                    break;
                }
            break;

        case 16:
            // -7 answers no to tips; both answers mark the question as asked.
            if(keyCode == -6 || keyCode == -7)
            {
                GameData.hintsOn = keyCode != -7;
                GameData.tipsAsked = 0;
                setState(0);
            }
            break;

        case 17:
            // After the last level both keys leave the board screen.
            if(GameData.stage == 42 && (keyCode == -6 || keyCode == -7))
            {
                if(keyCode == -7)
                    GameCanvas.instance.setScreen(new GameScreen((byte)4));
                else
                    GameCanvas.instance.setScreen(new LevelScreen());
                return;
            }
            if(keyCode == -6)
                GameCanvas.instance.setScreen(new LevelScreen());
            if(keyCode == -7)
                setPaused(true);
            break;

        case 19:
            if(keyCode == -6)
                setState(0);
            if(keyCode == -7)
                setPaused(true);
            break;

        case 20:
            if(keyCode == -6)
                GameCanvas.instance.setScreen(new LevelScreen());
            if(keyCode == -7)
                setPaused(true);
            break;

        case 21:
            // Pause menu: entry 0 resumes, 1 opens settings (22), 2 the scrolling page (23), 3
            // state 24.
            switch(keyCode)
            {
            case 50:
            case -1:
                if(menuIndex > 0)
                    menuIndex--;
                break;

            case 56:
            case -2:
                int lastIndex = menuIconIds.length - 1;
                if(menuIndex < lastIndex)
                    menuIndex++;
                break;

            case -6: 
                switch(menuIndex)
                {
                case 0:
                    // A pause during the intro resumes into play, because setState(0) would call
                    // startGame and rebuild the level.
                    if(resumeState == 0)
                        setState(1);
                    else
                        setState(resumeState);
                    stateStartTime = System.currentTimeMillis();
                    break;

                case 1:
                    setState(22);
                    break;

                case 2:
                    titleText = GameData2.langStrings[6];
                    setState(23);
                    break;

                case 3:
                    setState(24);
                    break;
                }
                break;
            }
            break;

        case 22:
            // Settings rows 0, 1 and 2 toggle sound, music and hints.
            switch(keyCode)
            {
            case -1:
            case 50:
                if(selection > 0)
                    selection--;
                break;

            case -2:
            case 56:
                if(selection < 2)
                    selection++;
                break;

            case -6: 
                if(selection == 0)
                    GameData.soundEnabled = !GameData.soundEnabled;
                else
                if(selection == 1)
                    GameData.musicEnabled = !GameData.musicEnabled;
                else
                if(selection == 2)
                    GameData.hintsOn = !GameData.hintsOn;
                break;

            case -7: 
                setState(21);
                break;
            }
            break;

        case 23:
            switch(keyCode)
            {
            case -1:
            case 50:
                if(scroll > 0)
                    scroll--;
                break;

            case -2:
            case 56:
                // The scrolling page allows offsets 0..8.
                if(scroll < 8)
                    scroll++;
                break;

            case -7: 
                setState(21);
                break;
            }
            break;

        case 24:
            // -6 leaves for GameScreen and saves progress.
            if(keyCode == -6)
            {
                GameCanvas.instance.setScreen(new GameScreen((byte)4));
                GameData.saveGame();
            }
            if(keyCode == -7)
                setPaused(true);
            break;

        default:
            if(keyCode == -7)
                setPaused(true);
            break;
        }
        // Command keys can change state or open and close messages, so the soft keys are
        // refreshed.
        if(keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 53)
            refreshCommands();
    }
    
    /**
     * Returns a cell to the pool (free true) and takes it off the board (col and row -1). drawCell
     * and drawCellBase skip cells with col or row of -1.
     */
    public final void resetCell(Cell cell)
    {
        cell.next = null;
        cell.free = true;
        cell.row = -1;
        cell.col = -1;
        cell.offsetY = 0;
        cell.offsetX = 0;
        cell.kind = 0;
        cell.prevKind = 0;
        cell.color = 0;
        cell.prevColor = 0;
        cell.moveDir = 0;
        cell.pathLength = 0;
    }
    
    /**
     * Links length fresh cells through next and returns the first, or null for length 0.
     */
    public final Cell createChain(int length)
    {
        Cell head = null;
        Cell tail = null;
        for(int i = 0; i < length; i++)
        {
            Cell node = newCell();
            if(head == null)
            {
                tail = node;
                head = node;
            } else
            {
                tail.next = node;
                tail = tail.next;
            }
        }

        return head;
    }
    
    /**
     * Shifting 4 left by 0..3 gives 4, 8, 16 or 32, the four link direction codes.
     */
    private void pickRandomDirection()
    {
        chainDirection = 4;
        chainDirection <<= Math.abs(rng.nextInt() % 4);
    }
    
    /**
     * In mode 0 the cell may become special first; its color is then drawn from pickSpawnColor in
     * every case.
     */
    public final Cell newCell()
    {
        Cell cell;
        (cell = allocateCell()).kind = 0;
        if(gameMode == 0)
            maybeSpawnSpecial(cell, false);
        cell.color = pickSpawnColor(-1);
        return cell;
    }
    
    /**
     * From stage 28, a new cell becomes kind 4 with chance 25 in 1000, only one at a time. With
     * flag set (during refill) its slide starts at once in a random direction. Otherwise, after
     * stage 0, 50 in 1000 become kind 6, or kind 7 from stage 14. Stages 1 and 14 queue the
     * matching hint.
     */
    private void maybeSpawnSpecial(Cell cell, boolean isSpawn)
    {
        byte levelNum = GameData.stage;
        if(!spawnSpecial && levelNum >= 28 && Math.abs(rng.nextInt() % 1000) < 25)
        {
            spawnSpecial = true;
            pendingEffect = 8;
            cell.kind = 4;
            cell.color = -1;
            if(isSpawn)
            {
                spawnCell = cell;
                // During refill the special gets its direction at once, so state 5 can start
                // sliding it.
                pickRandomDirection();
                spawnCell.moveDir = chainDirection;
                extendChain(0);
            }
        } else
        if(levelNum > 0 && Math.abs(rng.nextInt() % 1000) < 50)
        {
            cell.kind = 6;
            if(levelNum == 1)
                pendingEffect = 16;
            if(levelNum >= 14)
            {
                cell.kind = 7;
                if(levelNum == 14)
                    pendingEffect = 32;
            }
        }
    }
    
    /**
     * color of the orthogonal neighbours with kind 0. Other or missing squares stay 0.
     */
    private int[] neighborColors(Cell cell)
    {
        int cx = cell.col;
        int cy = cell.row;
        int[] colors = new int[4];
        if(cx > 0 && board[cx - 1][cy].kind == 0)
            colors[0] = board[cx - 1][cy].color;
        if(cy > 0 && board[cx][cy - 1].kind == 0)
            colors[1] = board[cx][cy - 1].color;
        if(cx < 9 && board[cx + 1][cy].kind == 0)
            colors[2] = board[cx + 1][cy].color;
        if(cy < 9 && board[cx][cy + 1].kind == 0)
            colors[3] = board[cx][cy + 1].color;
        return colors;
    }
    
    /**
     * Draws until the color differs from the last chosen value and from every given neighbour. The
     * 16th draw is accepted regardless.
     */
    private void chooseColor(Cell cell, int avoid[])
    {
        boolean retry = true;
        for(retryCount = 0; retry;)
        {
            int result = pickSpawnColor(-1);
            retryCount++;
            boolean clash = false;
            // Avoiding the last accepted value keeps two new cells in a row from sharing a color.
            if(result == lastFrameValue)
            {
                clash = true;
            } else
            {
                for(int i = 0; i < avoid.length; i++)
                    if(result == avoid[i])
                        clash = true;

            }
            if(clash && retryCount <= 15)
                continue;
            lastFrameValue = result;
            retry = false;
            cell.color = result;
        }

    }
    
    /**
     * Called once before use: fills the empty pool slots, builds the level and shows the level
     * intro (state 14), whose confirm key leads to state 0.
     */
    public final void init()
    {
        selection = 0;
        scroll = 0;
        for(int i = 0; i < cellPool.length; i++)
            cellPool[i] = new Cell();

        startGame();
        stepCounter = 0;
        setState(14);
        redrawFlags |= 0xda95;
    }
    
    /**
     * Level won. It pays the group reward, banks coins and score, advances stage and computes the
     * rank. stage % 7 of 0 or 3 pays (stage/7*10+20)/2 coins, e.g. 10 at stage 3; 4 adds one to
     * GameData.bonusMoves. Each point of drop progress left is worth 12: 80 left adds 960.
     */
    private void advanceLevel()
    {
        gameOverReason = 0;
        clearMessage(false);
        int levelMod7 = GameData.stage % 7;
        GameData.bonusMoves = bonusMoves;
        switch(levelMod7)
        {
        case 0:
        case 3:
            int bonus = (GameData.stage / 7) * 10 + 20 >> 1;
            coins += bonus;
            break;

        case 4:
            GameData.bonusMoves++;
            break;
        }
        GameData.coins = coins;
        GameData.stage++;
        score += dropProgress * 12;
        GameData.totalPoints = score;
        rank = 0;
        // At or above the top threshold the top rank is stored outright.
        if(score >= GameData2.scoreSteps[GameData2.scoreSteps.length - 1] * 100)
        {
            rank = (byte)(GameData2.scoreSteps.length - 1);
            maxRank = rank;
            GameData.rank = rank;
        } else
        {
            // rank stops at the first step whose next threshold (scoreSteps * 100) is not below
            // score. It cannot run past the end, because the top threshold was ruled out above.
            // GameData.rank only ever rises here.
            for(; GameData2.scoreSteps[rank + 1] * 100 < score; rank++);
            if(rank > maxRank)
                GameData.rank = rank;
        }
        bodyText = GameData2.concatStrings(62, 63, true);
        bodyLines = GameData2.splitLines(bodyText, 162, (byte)5);
        // Assigned directly, skipping setState entry actions, so refreshCommands is called by
        // hand.
        state = 15;
        redrawFlags |= 0xda95;
        refreshCommands();
        GameData.saveGame();
        MusicPlayer.play(9, false);
        stepCounter = 0;
    }
    
    public final void release()
    {
    }
    
    /**
     * Forces a full repaint of the current screen. Board states mark every square, the pause
     * screens request the full HUD for their mode, and every state gets the bar or opponent box
     * and the soft keys.
     */
    public final void repaintAll()
    {
        switch(state)
        {
        default:
            break;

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
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                    board[x][y].redraw = true;

            }

            break;

        case 21:
        case 22:
        case 24:
            if(gameMode == 1)
                redrawFlags |= 0xda6d;
            else
                redrawFlags |= 0xda95;
            break;
        }
        redrawFlags |= 0x1000;
        blinkOn = true;
        redrawFlags |= 0x200;
    }
    
    /**
     * Recursive flood fill over squares with selected set. The caller sizes group and clears
     * visited afterwards.
     */
    public final void collectGroup(Cell group[], int x, int y)
    {
        board[x][y].visited = true;
        group[groupSize] = board[x][y];
        groupSize++;
        if(x - 1 >= 0 && board[x - 1][y].selected && !board[x - 1][y].visited)
            collectGroup(group, x - 1, y);
        if(y - 1 >= 0 && board[x][y - 1].selected && !board[x][y - 1].visited)
            collectGroup(group, x, y - 1);
        if(x + 1 <= 9 && board[x + 1][y].selected && !board[x + 1][y].visited)
            collectGroup(group, x + 1, y);
        if(y + 1 <= 9 && board[x][y + 1].selected && !board[x][y + 1].visited)
            collectGroup(group, x, y + 1);
    }
    
    /**
     * position encodes x*10+y, so 47 is (4,7). Collects the group reachable through squares
     * with selected set, using visited as a mark that is cleared before returning. The array has
     * board[x][y].effect slots, so effect must hold that group's size.
     */
    public final Cell[] getGroupCells(Integer position)
    {
        int code = position.intValue();
        int x = code / 10;
        int y = code % 10;
        Cell out[] = new Cell[board[x][y].effect];
        groupSize = 0;
        collectGroup(out, x, y);
        for(int i = 0; i < out.length; i++)
            out[i].visited = false;

        return out;
    }
    
    /**
     * Linear scan of mergePath for a square code col*10+row; state 10 uses it to keep the swap
     * source off the planned path.
     */
    private boolean containsPath(int val)
    {
        for(int i = 0; i < mergePath.length; i++)
            if(mergePath[i] == val)
                return true;

        return false;
    }
    
    /**
     * Drives the blink of a low drop bar and the drop tick. Each tick lowers dropProgress by
     * dropStep. The interval is dropIntervalMs minus 150 ms per fully used pieceTable row, plus
     * dropBonus: with two rows done, 1500 - 300 = 1200 ms. At 0 the level is lost (state 15,
     * gameOverReason 1). A start time of -1 means timing restarts on the next call.
     */
    private void updateTimers()
    {
        if(dropTimerStart == -1L)
            dropTimerStart = System.currentTimeMillis();
        if(blinkStart == -1L)
            blinkStart = System.currentTimeMillis();
        if(System.currentTimeMillis() - blinkStart > blinkPeriod)
        {
            blinkStart = -1L;
            redrawFlags |= 0x1000;
            blinkOn = !blinkOn;
        }
        // Each emptied pieceTable row shortens the interval by 150 ms, so the bar drains faster as
        // the level nears its end.
        int delay = (dropIntervalMs - countCleared(true) * 150) + dropBonus;
        if(System.currentTimeMillis() - dropTimerStart > delay)
        {
            dropTimerStart = -1L;
            dropBonus = 0;
            dropProgress -= dropStep;
            if(dropProgress <= 0)
            {
                state = 15;
                gameOverReason = 1;
                redrawFlags |= 0xda95;
                bodyText = GameData2.concatStrings(102, 103, true);
                bodyLines = GameData2.splitLines(bodyText, 162, (byte)5);
                refreshCommands();
                return;
            }
        }
    }
    
    /**
     * With 5 in 1000 odds, turns square (col,row) into kind 2 whatever it held. Off-board
     * coordinates are rejected before any number is drawn, so callers can pass neighbours of edge
     * squares.
     */
    public final void spawnObstacle(int col, int row)
    {
        if(col >= 0 && col <= 9 && row >= 0 && row <= 9 && Math.abs(rng.nextInt() % 1000) < 5)
        {
            board[col][row].kind = 2;
            board[col][row].redraw = true;
        }
    }
    
    /**
     * Moves each link's drawing offset by half a square, 9 of the 18 pixels. 255 goes to ±9 and ±9
     * back to 255, so one square takes two calls. In state 2 the direction is the cell's own
     * pathLength, otherwise chainDirection; kind 5 cells do not move. Once a cell comes to rest,
     * moveInProgress clears, and in state 5 play moves on to state 6.
     */
    public final void animateLinks()
    {
        boolean done = false;
        Cell cell = headCell;
        for(; cell != null; cell = cell.next)
        {
            cell.redraw = true;
            cell.dirty = true;
            if(cell.kind != 5)
            {
                // In state 2 each link slides in its own entering direction, stored in pathLength;
                // in states 5 and 6 the whole line slides in chainDirection.
                int dir = state != 2 ? chainDirection : cell.pathLength;
                // 255 marks a cell that is not sliding
                switch(dir)
                {
                default:
                    break;

                case 4:
                    // A new value starts drawn half a square back toward where it came from, then
                    // settles at 255 on the next call.
                    if(cell.offsetX == 255)
                    {
                        cell.offsetX = 9;
                        break;
                    }
                    if(cell.offsetX == 9)
                    {
                        cell.offsetX = 255;
                        done = true;
                        break;
                    }
                    cell.offsetX -= 9;
                    break;

                case 8:
                    if(cell.offsetX == 255)
                    {
                        cell.offsetX = -9;
                        break;
                    }
                    if(cell.offsetX == -9)
                    {
                        cell.offsetX = 255;
                        done = true;
                        break;
                    }
                    cell.offsetX += 9;
                    break;

                case 16:
                    if(cell.offsetY == 255)
                    {
                        cell.offsetY = 9;
                        break;
                    }
                    if(cell.offsetY == 9)
                    {
                        cell.offsetY = 255;
                        done = true;
                        break;
                    }
                    cell.offsetY -= 9;
                    break;

                case 32:
                    if(cell.offsetY == 255)
                    {
                        cell.offsetY = -9;
                        break;
                    }
                    if(cell.offsetY == -9)
                    {
                        cell.offsetY = 255;
                        done = true;
                        break;
                    }
                    cell.offsetY += 9;
                    break;
                }
            }
        }

        // done is true once any link reaches its square, so one round spans two calls.
        if(done)
        {
            moveInProgress = false;
            if(state == 5)
            {
                stepCounter = 0;
                for(cell = headCell; cell != null; cell = cell.next)
                    cell.redraw = true;

                state = 6;
                stateStartTime = -1L;
            }
        }
    }
    
    /**
     * Runs one step of the current state, then advances the animation counters, the bonus flash
     * and the repaint window around the cursor.
     */
    public final void update()
    {
        byte levelNum = GameData.stage;
        // A bonus never rides on the sliding special in mode 0; mode 1 keeps neither a bonus cell
        // nor a special cell.
        if(gameMode == 0)
        {
            if(spawnCell != null && spawnCell == hintCell)
            {
                hintCell.effect = 0;
                hintCell.effectLife = 0;
                hintCell = null;
            }
        } else
        {
            hintCell = null;
            spawnCell = null;
        }
        switch(state)
        {
        // Intro reveal. Every 350 ms stepCounter advances and cells with the color of pieceTable
        // row stepCounter-1 repaint; at stepCounter 0, kind >= 6 cells repaint. After maxSteps
        // (pieceTable.length) play starts and stage-specific hints are queued.
        case 0:
            if(System.currentTimeMillis() - stateStartTime > 350L)
            {
                stateStartTime = System.currentTimeMillis();
                stepCounter++;
            }
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                {
                    if(stepCounter == 0 && board[x][y].kind >= 6)
                        board[x][y].redraw = true;
                    if(stepCounter > 0 && stepCounter <= maxSteps && board[x][y].kind == 0 && board[x][y].color == pieceTable[stepCounter - 1][0])
                        board[x][y].redraw = true;
                }

            }

            if(stepCounter >= maxSteps)
            {
                setState(1);
                if(levelNum == 0)
                    showHint(1024);
                if(levelNum == 2)
                    showHint(16);
                if(levelNum == 4)
                    showHint(1);
                if(levelNum == 16)
                    showHint(32);
                // Levels with stage % 7 == 5 show hint 4 each time, since showHint lets mask 4
                // repeat.
                if(levelNum % 7 == 5)
                    showHint(4);
                stateStartTime = System.currentTimeMillis();
            }
            break;

        case 1:
            // While the countdown runs, the rest of state 1 is skipped. At 0 it counts one per
            // update, and at 10 the level is won.
            if(countdown > -1 && gameMode == 0)
            {
                if(countdown >= 10)
                {
                    advanceLevel();
                    return;
                }
                countdown++;
                return;
            }
            // Hints queued during a chain or refill are shown once play is back in state 1.
            if(pendingEffect != -1)
            {
                showHint(pendingEffect);
                pendingEffect = -1;
            }
            // The drop timer is paused while a message is open.
            if(gameMode == 0 && messageKind != 2)
                updateTimers();
            if(!isDragging && !isSelecting)
            {
                // The hint outline stays for 2 s; then selected is cleared with a repaint.
                if(hintShown && System.currentTimeMillis() - stateStartTime > 2000L)
                {
                    clearVisited(true);
                    hintShown = false;
                }
                // after a pause, outline one possible move
                if(System.currentTimeMillis() - stateStartTime > 4000L)
                {
                    stateStartTime = System.currentTimeMillis();
                    hintShown = true;
                    // countGroupSize marks the group's squares selected, which drawCellBase shows
                    // as the linked tile; the 2 s check above clears it.
                    if(matchGroups.size() != 0)
                    {
                        int pick = Math.abs(rng.nextInt() % matchGroups.size());
                        Cell hint = (Cell)matchGroups.elementAt(pick);
                        countGroupSize(hint.col, hint.row, hint.color);
                    }
                }
            }
            break;

        // While headCell is still a pool cell (col or row -1) the chain is sliding. Once a board
        // cell leads and no animation runs, the move is settled.
        case 2:
            if(headCell.col != -1 && headCell.row != -1 && !moveInProgress)
            {
                stateStartTime = -1L;
                resetBoardFlags(true);
                // true means no move is left.
                boolean noMoves = findMatchGroups();
                int remaining = 0;
                if(gameMode == 0)
                {
                    for(int i = 0; i < pieceTable.length; i++)
                        remaining += pieceTable[i][1];

                    // All rows empty wins the level in mode 0.
                    if(remaining == 0)
                    {
                        advanceLevel();
                        return;
                    }
                    // Once more than 20 cells are cleared with no live bonus, there is an 80%
                    // chance (draw below 800 of 1000) of a bonus on a random kind 0 or kind 2
                    // square. Its effect is 1..maxEffect, where maxEffect rises at stages 2, 5 and
                    // 7.
                    if(comboScore > 20)
                    {
                        comboScore = 0;
                        int maxEffect = 0;
                        if(levelNum >= 2)
                            maxEffect = 1;
                        if(levelNum >= 5)
                            maxEffect = 2;
                        if(levelNum >= 7)
                            maxEffect = 3;
                        // maxEffect 0 below stage 2, so no bonus appears there.
                        if(maxEffect > 0 && Math.abs(rng.nextInt() % 1000) < 800)
                        {
                            int cx;
                            int cy;
                            do
                            {
                                int pos = Math.abs(rng.nextInt() % 100);
                                cx = pos / 10;
                                cy = pos % 10;
                            } while(board[cx][cy].kind != 0 && board[cx][cy].kind != 2);
                            hintCell = board[cx][cy];
                            // A random effect from 1 to maxEffect, e.g. 1..3 from stage 7, with
                            // three lives.
                            int newEffect = Math.abs(rng.nextInt() % maxEffect) + 1;
                            hintCell.effect = newEffect;
                            hintCell.effectLife = 3;
                            // Subtraction binds tighter than the shift, so effect 1, 2 and 3 give
                            // 64, 128 and 256, the showHint masks for those bonuses.
                            pendingEffect = 64 << hintCell.effect - 1;
                            hintCell.redraw = true;
                        }
                    }
                    // From stage 4, each kind 0 cell has a 1 in 1000 chance per settle to become
                    // kind 2. Every kind 2 cell then tries each neighbour through spawnObstacle, at
                    // 5 in 1000 each.
                    if(levelNum >= 4)
                    {
                        for(int x = 0; x < 10; x++)
                        {
                            for(int y = 0; y < 10; y++)
                            {
                                // Squares reached later in this same pass include ones just turned
                                // to kind 2, so those spread to their neighbours in the same
                                // settle.
                                if(board[x][y].kind == 0 && Math.abs(rng.nextInt() % 1000) < 1)
                                {
                                    board[x][y].kind = 2;
                                    pendingEffect = 2;
                                    board[x][y].redraw = true;
                                }
                                if(board[x][y].kind == 2)
                                {
                                    spawnObstacle(x - 1, y);
                                    spawnObstacle(x + 1, y);
                                    spawnObstacle(x, y - 1);
                                    spawnObstacle(x, y + 1);
                                }
                            }

                        }

                    }
                    // A special exists, so play goes to state 5 to slide it one square; headCell
                    // is cleared because its pool cells were just freed.
                    if(spawnSpecial)
                    {
                        setState(5);
                        stepCounter = 0;
                        headCell = null;
                        animY = -1;
                        animX = -1;
                    } else
                    {
                        // State 8 is entered directly, so setState entry actions are skipped;
                        // state 8 shows the message itself.
                        if(noMoves)
                            state = 8;
                        else
                            setState(1);
                        selectY = -1;
                        selectX = -1;
                        stepCounter = 0;
                    }
                    return;
                }
                // After the player's chain in mode 1: an empty player table ends the game,
                // otherwise the turn passes to the search in state 10.
                if(isPlayerTurn)
                {
                    for(int i = 0; i < pieceTable.length; i++)
                        remaining += pieceTable[i][1];

                    if(remaining == 0)
                    {
                        setState(20);
                        return;
                    }
                    // The search starts fresh: step 0 and no candidates.
                    isPlayerTurn = false;
                    stepCounter = 0;
                    candidateScore = -1;
                    bestMergeScore = -1;
                    state = 10;
                    redrawFlags |= 0x8000;
                    selectY = -1;
                    selectX = -1;
                } else
                {
                    // After the searching side's chain: an empty table for it ends the game.
                    for(int i = 0; i < opponentPieceTable.length; i++)
                        remaining += opponentPieceTable[i][1];

                    if(remaining == 0)
                    {
                        setState(20);
                        return;
                    }
                    // If the player now has no move, the game ends when a shuffle is unaffordable;
                    // otherwise a message says so and play still returns to state 1.
                    if(matchGroups.size() == 0)
                    {
                        if(playerCredits < 25)
                        {
                            setState(20);
                            return;
                        }
                        setMessage(128, 129, 2, -1);
                    }
                    isPlayerTurn = true;
                    canRetry = true;
                    selectY = -1;
                    selectX = -1;
                    setState(1);
                }
                return;
            }
            // Each slide round copies every link's color and kind one step toward the tail, saving
            // the overwritten values in prevColor and prevKind for the next link. The pooled head
            // is then dropped. Bonus effect and effectLife travel along and carry hintCell with
            // them.
            headCell.prevColor = headCell.color;
            headCell.prevKind = headCell.kind;
            if(!moveInProgress)
            {
                Cell cell;
                // Finds the last cleared square; links after it are not part of the slide.
                for(cell = headCell; cell != null; cell = cell.next)
                    if(cell.kind == 5)
                        lastCell = cell;

                // Links after the last kind 5 cell are cut, so only the cleared stretch shifts.
                cell = lastCell;
                while(cell != null) 
                {
                    Cell temp = cell;
                    cell = cell.next;
                    temp.next = null;
                    temp.selected = false;
                }
                lastCell.next = null;
                lastCell.selected = false;
                cell = headCell;
                // Values move from each link to the next one, the pool cells' new colors enter at
                // the front, and the head pool cell is dropped at the end of the round.
                for(; cell.next != null; cell = cell.next)
                {
                    cell.next.prevColor = cell.next.color;
                    cell.next.color = cell.prevColor;
                    cell.next.prevKind = cell.next.kind;
                    cell.next.kind = cell.prevKind;
                    if(cell.effect > 0)
                    {
                        cell.next.effect = cell.effect;
                        cell.next.effectLife = cell.effectLife;
                        hintCell = cell.next;
                        cell.effect = 0;
                        cell.effectLife = 0;
                    }
                    // A special carried along by the slide is tracked at its new square and cannot
                    // hold a bonus.
                    if(cell.next.kind == 4)
                    {
                        spawnCell = cell.next;
                        spawnCell.effect = 0;
                        spawnCell.effectLife = 0;
                        if(spawnCell == hintCell)
                            hintCell = null;
                    }
                    cell.redraw = true;
                }

                moveInProgress = true;
                Cell old = headCell;
                // Each round drops one pool cell, so a chain that added 4 pool cells takes 4
                // rounds, each spanning two updates.
                headCell = headCell.next;
                resetCell(old);
            }
            animateLinks();
            break;

        case 3:
            if(stateStartTime == -1L)
                stateStartTime = System.currentTimeMillis();
            if(System.currentTimeMillis() - stateStartTime > 350L)
            {
                // After 350 ms the board is shuffled, repeating while shuffleBoard reports no
                // move; four such shuffles, about 1.4 s, end the state.
                stateStartTime = -1L;
                while(shuffleBoard());
                stepCounter++;
                for(int x = 0; x < 10; x++)
                {
                    for(int y = 0; y < 10; y++)
                        if(board[x][y].kind == 0)
                            board[x][y].redraw = true;

                }

            }
            if(stepCounter > 3)
            {
                stateStartTime = -1L;
                // The searching side's shuffle returns to its search in state 10, whose
                // canInteract is now false.
                if(gameMode == 1 && !isPlayerTurn)
                {
                    stepCounter = 0;
                    setState(10);
                    break;
                }
                setState(1);
            }
            break;

        // Waits six frames, then refills squares emptied by a special clear (color -1, kind 0).
        // nextPieceSeed biases pickSpawnColor toward the row that was cleared, and any kind 4 cell
        // spawned starts its slide in state 5.
        case 4:
            if(stepCounter++ > 4)
            {
                stepCounter = 0;
                for(int x = 0; x < 10; x++)
                {
                    for(int y = 0; y < 10; y++)
                        if(board[x][y].color == -1 && board[x][y].kind == 0)
                        {
                            maybeSpawnSpecial(board[x][y], true);
                            board[x][y].color = pickSpawnColor(nextPieceSeed);
                            board[x][y].redraw = true;
                        }

                }

                nextPieceSeed = -1;
                // A special created during refill starts its slide in state 5.
                if(spawnSpecial)
                {
                    setState(5);
                    stepCounter = 0;
                    headCell = null;
                    animY = -1;
                    animX = -1;
                    break;
                }
                setState(1);
            }
            break;

        // For the first 300 ms nothing slides. animX and animY of 255 lie off the board, so
        // paint skips no square.
        case 5:
            if(stateStartTime == -1L)
                stateStartTime = System.currentTimeMillis();
            if(System.currentTimeMillis() - stateStartTime < 300L)
            {
                moveInProgress = false;
                animX = 255;
                animY = 255;
                break;
            }
            // Lines up every board cell beyond spawnCell in chainDirection, stopping at kind 2 or
            // kind > 4, behind a new pool cell. The line then slides one square per round, as in
            // state 2.
            if(!moveInProgress)
            {
                headCell = spawnCell;
                int x = spawnCell.col;
                int y = spawnCell.row;
                switch(chainDirection)
                {
                case 4:
                    // spawnCell.next is the square the special moves into. At the edge it is a
                    // fresh pool cell, so the special leaves the board.
                    if(x - 1 >= 0)
                        spawnCell.next = board[x - 1][y];
                    else
                        spawnCell.next = newCell();
                    // Board cells on the far side of the special, up to kind 2 or kind above 4,
                    // line up behind it; each moves one square forward.
                    for(x++; x <= 9 && board[x][y].kind <= 4 && board[x][y].kind != 2; x++)
                    {
                        board[x][y].next = headCell;
                        board[x][y].moveDir = board[x][y].pathLength = chainDirection;
                        headCell = board[x][y];
                    }

                    break;

                case 8:
                    if(x + 1 <= 9)
                        spawnCell.next = board[x + 1][y];
                    else
                        spawnCell.next = newCell();
                    for(x--; x >= 0 && board[x][y].kind <= 4 && board[x][y].kind != 2; x--)
                    {
                        board[x][y].next = headCell;
                        board[x][y].moveDir = board[x][y].pathLength = chainDirection;
                        headCell = board[x][y];
                    }

                    break;

                case 16:
                    if(y - 1 >= 0)
                        spawnCell.next = board[x][y - 1];
                    else
                        spawnCell.next = newCell();
                    for(y++; y <= 9 && board[x][y].kind <= 4 && board[x][y].kind != 2; y++)
                    {
                        board[x][y].next = headCell;
                        board[x][y].moveDir = board[x][y].pathLength = chainDirection;
                        headCell = board[x][y];
                    }

                    break;

                case 32:
                    if(y + 1 <= 9)
                        spawnCell.next = board[x][y + 1];
                    else
                        spawnCell.next = newCell();
                    for(y--; y >= 0 && board[x][y].kind <= 4 && board[x][y].kind != 2; y--)
                    {
                        board[x][y].next = headCell;
                        board[x][y].moveDir = board[x][y].pathLength = chainDirection;
                        headCell = board[x][y];
                    }

                    break;
                }
                // The farthest square receives a new value from the lead pool cell, so paint
                // leaves it undrawn while it slides in.
                animY = headCell.row;
                animX = headCell.col;
                // The lead pool cell supplies a new random value at the far end and is dropped
                // after this round.
                Cell lead = newCell();
                lead.next = headCell;
                headCell = lead;
                // bonusMoves drops when the cell pushed out had kind 3.
                if(spawnCell.next.kind == 3)
                    bonusMoves--;
                spawnCell.next.kind = 5;
                Cell cell = headCell;
                cell.prevColor = cell.color;
                cell.prevKind = cell.kind;
                for(; cell.next != null; cell = cell.next)
                {
                    cell.next.prevColor = cell.next.color;
                    cell.next.color = cell.prevColor;
                    cell.next.prevKind = cell.next.kind;
                    cell.next.kind = cell.prevKind;
                    if(cell.effect > 0)
                    {
                        cell.next.effect = cell.effect;
                        cell.next.effectLife = cell.effectLife;
                        hintCell = cell.next;
                        cell.effect = 0;
                        cell.effectLife = 0;
                    }
                    if(cell.next.kind == 4)
                        spawnCell = cell.next;
                    cell.redraw = true;
                }

                moveInProgress = true;
                Cell first = headCell;
                headCell = headCell.next;
                resetCell(first);
            }
            animateLinks();
            break;

        // After 300 ms the next direction is picked. If spawnCell has slid off the board (col and
        // row -1), it is returned to the pool and the special ends.
        case 6:
            for(Cell temp = headCell; temp != null; temp = temp.next)
                temp.redraw = true;

            if(stateStartTime == -1L)
                stateStartTime = System.currentTimeMillis();
            if(System.currentTimeMillis() - stateStartTime >= 300L)
            {
                // A new direction is picked every time; a special still on the board slides again
                // the next time state 2 settles a move.
                pickRandomDirection();
                // If the square ahead was off the board, the special moved into a pool cell with
                // col -1, so it has left and is freed.
                if(spawnCell.col == -1 && spawnCell.row == -1)
                {
                    resetCell(spawnCell);
                    spawnCell = null;
                    chainDirection = -1;
                    spawnSpecial = false;
                }
                stateStartTime = -1L;
                resetBoardFlags(true);
                if(findMatchGroups())
                    state = 8;
                else
                    setState(1);
                stepCounter = 0;
            }
            break;

        // Player swap. Step 0 swaps contents and repaints the 3x3 around the selection, 1 flickers
        // both squares, and 2 checks for moves and charges rightLabelSize coins or 25 credits.
        case 7:
            updateStatusFlags();
            if(stepCounter == 0)
            {
                // Contents move, but the Cell objects stay on their squares.
                swapCells(board[cursorX][cursorY], board[selectX][selectY]);
                board[selectX][selectY].redraw = true;
                // The outlines reach past the squares, so the 3x3 block around the first pick is
                // repainted.
                for(int dx = -1; dx < 2; dx++)
                {
                    for(int dy = -1; dy < 2; dy++)
                        if(dx + selectX >= 0 && dy + selectY >= 0 && dx + selectX <= 9 && dy + selectY <= 9)
                            board[dx + selectX][dy + selectY].redraw = true;

                }

                isSelecting = false;
                stateStartTime = -1L;
                stepCounter = 1;
            } else
            if(stepCounter == 1)
            {
                if(flickerStart == -1L)
                    flickerStart = System.currentTimeMillis();
                if(System.currentTimeMillis() - flickerStart > 200L)
                {
                    board[selectX][selectY].redraw = true;
                    flickerStart = System.currentTimeMillis();
                    moveCursorOn = !moveCursorOn;
                    // flickerCount starts at -1, so the check passes on the seventh toggle, about
                    // 1.4 s at 200 ms each.
                    if(flickerCount++ > 4L)
                    {
                        moveCursorOn = true;
                        flickerCount = -1L;
                        flickerStart = -1L;
                        stepCounter = 2;
                    }
                }
            } else
            {
                selectY = -1;
                selectX = -1;
                resetBoardFlags(true);
                if(findMatchGroups())
                    state = 8;
                else
                    setState(1);
                // The swap is charged only now, after it has been shown.
                if(gameMode == 0)
                {
                    coins -= rightLabelSize;
                    redrawFlags |= 0x10;
                } else
                {
                    playerCredits -= 25;
                    redrawFlags |= 0x20;
                }
                stepCounter = 0;
            }
            break;

        case 8:
            if(gameMode == 0)
            {
                // In mode 0 with no move: if neither price is affordable, the message depends on
                // bonusMoves, or the level is lost with reason 2. Otherwise a message points to
                // the paid actions.
                if(matchGroups.size() == 0)
                {
                    if(coins < rightLabelSize && coins < leftLabelSize)
                    {
                        // setMessage ignores repeats while a message of kind 2 is open, so calling
                        // it every update shows it once.
                        if(bonusMoves > 0)
                        {
                            setMessage(128, 151, 2, -1);
                        } else
                        {
                            state = 15;
                            gameOverReason = 2;
                            bodyText = GameData2.concatStrings(102, 104, true);
                            bodyLines = GameData2.splitLines(bodyText, 162, (byte)5);
                            redrawFlags |= 0xda95;
                            stepCounter = 0;
                        }
                    } else
                    {
                        setMessage(128, 129, 2, -1);
                    }
                    refreshCommands();
                }
                break;
            }
            // In mode 1 the no-move message appears only while canRetry allows a paid action;
            // otherwise the game goes to the result.
            if(canRetry)
                setMessage(128, 129, 2, -1);
            else
                setState(20);
            refreshCommands();
            break;

        // Replays pathCells: every 200 ms one more recorded square is linked, with next and moveDir
        // rebuilt from the coordinates. After maxSteps squares the chain resolves like a player
        // chain but is credited to the other side.
        case 9:
            if(stateStartTime == -1L)
            {
                stateStartTime = System.currentTimeMillis();
                headCell = null;
            }
            if(System.currentTimeMillis() - stateStartTime > 200L)
            {
                prevX = cursorX;
                prevY = cursorY;
                updateStatusFlags();
                stateStartTime = System.currentTimeMillis();
                // Every tick relinks the first stepCounter squares from scratch, so next and
                // moveDir always match pathCells.
                if(stepCounter < maxSteps)
                {
                    stepCounter++;
                    lastCell = board[pathCells[stepCounter - 1] / 10][pathCells[stepCounter - 1] % 10];
                    headCell = board[pathCells[0] / 10][pathCells[0] % 10];
                    for(int i = 0; i < stepCounter; i++)
                    {
                        int col = pathCells[i] / 10;
                        int row = pathCells[i] % 10;
                        board[col][row].selected = true;
                        board[col][row].redraw = true;
                        if(i + 1 < stepCounter)
                        {
                            int nextCol = pathCells[i + 1] / 10;
                            int nextRow = pathCells[i + 1] % 10;
                            board[col][row].next = board[nextCol][nextRow];
                            // Same moveDir codes as key input: 4 when the next square has a smaller
                            // col, 8 larger col, 16 smaller row, 32 larger row.
                            if(col > nextCol)
                                board[col][row].moveDir = 4;
                            else
                            if(col < nextCol)
                                board[col][row].moveDir = 8;
                            else
                            if(row > nextRow)
                                board[col][row].moveDir = 16;
                            else
                            if(row < nextRow)
                                board[col][row].moveDir = 32;
                        }
                    }

                    chainLength = stepCounter;
                    cursorX = lastCell.col;
                    cursorY = lastCell.row;
                } else
                {
                    // The replayed chain resolves like a player chain but pays energy and captures
                    // to the other side.
                    headCell.pathLength = headCell.moveDir;
                    chainSpecialCount = 0;
                    for(Cell link = headCell; link != null; link = link.next)
                    {
                        if(link.kind == 1)
                            chainSpecialCount++;
                        // Every replayed link becomes kind 5, kind 2 included, and no neighbour
                        // upgrades or bonus effects apply.
                        link.kind = 5;
                        if(link.next != null)
                            link.next.pathLength = link.moveDir;
                        if(link.fresh)
                        {
                            link.fresh = false;
                            opponentEnergy++;
                            opponentCaptures++;
                            redrawFlags |= 0x40;
                        }
                        link.selected = false;
                        link.redraw = true;
                    }

                    // The whole chain length is taken from the other side's table.
                    consumePieces(findChainColor(headCell), chainLength, true);
                    opponentScore += scoreChain(chainLength, chainSpecialCount);
                    redrawFlags |= 0x1008;
                    finishChain(chainLength);
                    extendChain(0);
                    setState(2);
                    return;
                }
            }
            break;

        case 10:
            // Steps 0..9 are done. The search result is acted on: a paid shuffle, a paid swap and
            // merge, a plain chain, or passing the turn.
            if(stepCounter >= 10)
            {
                if(canInteract)
                {
                    // No plain chain, and no merge worth more than 25 + spareLimit: shuffle if 25
                    // energy remains, else pass the turn, or end the game when the player's
                    // credits are 25 or less.
                    if(bestMergeScore == -1 && candidateScore < 25 + spareLimit)
                    {
                        if(25 <= opponentEnergy)
                        {
                            setState(3);
                            MusicPlayer.play(2, false);
                            stepCounter = 0;
                            stateStartTime = -1L;
                            refreshCommands();
                            return;
                        }
                        if(playerCredits > 25)
                        {
                            isPlayerTurn = true;
                            canRetry = true;
                            selectY = -1;
                            selectX = -1;
                            setState(8);
                            return;
                        } else
                        {
                            setState(20);
                            return;
                        }
                    }
                    // A merge must beat the best plain chain and exceed 25 + spareLimit, e.g. more
                    // than 45 with spareLimit 20, before 25 energy is spent on the swap.
                    if(candidateScore > bestMergeScore && candidateScore > 25 + spareLimit && 25 <= opponentEnergy)
                    {
                        bestMergeScore = -1;
                        stateStartTime = -1;
                        opponentEnergy -= 25;
                        redrawFlags |= 0x40;
                        int foundX = -1;
                        int foundY = -1;
                        // Finds the square to swap into bestCellIndex. The first kind-1 cell off
                        // the merge path wins at once; otherwise the first off-path cell with
                        // bestColor is taken.
                        for(int i = 0; i < 100; i++)
                        {
                            int x = i / 10;
                            int y = i % 10;
                            // Only cells of bestColor or kind 1 can fill the gap; a kind 1 off the
                            // path ends the scan, while a colored one is kept only if nothing was
                            // found yet.
                            if(board[x][y].color == bestColor || board[x][y].kind == 1)
                                if(board[x][y].kind != 1)
                                {
                                    if(foundX == -1 && foundY == -1 && !containsPath(i))
                                    {
                                        foundX = x;
                                        foundY = y;
                                    }
                                } else
                                if(!containsPath(i))
                                {
                                    foundX = x;
                                    foundY = y;
                                    break;
                                }
                        }

                        // With a source found, state 11 walks the cursor there, to the gap, and
                        // swaps.
                        if(foundX != -1 && foundY != -1)
                        {
                            targetCellIndex = foundX * 10 + foundY;
                            isSelecting = true;
                            resetBoardFlags(true);
                            state = 11;
                            stepCounter = 0;
                            refreshCommands();
                            return;
                        }
                    }
                    redrawFlags |= 1;
                }
                // No plain chain: the turn goes back to the player if their credits exceed 25
                // (state 8 when they have no move), or the game ends.
                if(bestMergeScore == -1)
                {
                    if(playerCredits > 25)
                    {
                        isPlayerTurn = true;
                        canRetry = true;
                        selectY = -1;
                        selectX = -1;
                        if(findMatchGroups())
                            setState(8);
                        else
                            setState(1);
                    } else
                    {
                        setState(20);
                    }
                } else
                {
                    // A plain chain was found: state 12 walks the cursor to its first square, then
                    // state 9 replays it from step 0.
                    bestColor = -1;
                    bestCellIndex = -1;
                    candidateScore = -1;
                    bestMergeScore = -1;
                    stateStartTime = -1;
                    headCell = null;
                    maxSteps = chainLength = pathCells.length;
                    nextSubState = 0;
                    nextState = 9;
                    targetX = pathCells[0] / 10;
                    targetY = pathCells[0] % 10;
                    state = 12;
                }
                return;
            }
            // Each of steps 0..4 handles the pieceTable row at stepCounter. It groups every
            // unlinked kind 0 cell with that color, then looks for two groups that one swap could
            // join. An exception ends that step's search silently, and the step still counts.
            if(stepCounter < 5)
            {
                try
                {
                    if(mergeCandidates == null)
                        mergeCandidates = new Vector();
                    // countGroupSize uses selected as its mark, so earlier marks are cleared
                    // first.
                    clearVisited(true);
                    int targetColor = pieceTable[stepCounter][0];
                    mergeCandidates.removeAllElements();
                    for(int i = 0; i < 10; i++)
                    {
                        for(int j = 0; j < 10; j++)
                            if(!board[i][j].selected && board[i][j].color == targetColor && board[i][j].kind == 0)
                            {
                                // effect keeps the group size at its starting square. getGroupCells
                                // sizes its array from it.
                                int size = countGroupSize(i, j, targetColor);
                                board[i][j].effect = size;
                                int encoded = (i * 10 + j);
                                if(size >= 2)
                                    mergeCandidates.addElement(new Integer(encoded));
                            }

                    }

                    // false keeps selected, so the groups just marked stay walkable by
                    // getGroupCells below.
                    resetBoardFlags(false);
                    // A merge needs at least two separate groups of this color.
                    if(mergeCandidates.size() >= 2)
                    {
                        for(int i = 0; i < mergeCandidates.size(); i++)
                        {
                            for(int j = i + 1; j < mergeCandidates.size(); j++)
                            {
                                Cell groupI[] = getGroupCells((Integer)mergeCandidates.elementAt(i));
                                Cell groupJ[] = getGroupCells((Integer)mergeCandidates.elementAt(j));
                                for(int k = 0; k < groupI.length; k++)
                                {
                                    for(int l = 0; l < groupJ.length; l++)
                                    {
                                        int dx = Math.abs(groupI[k].col - groupJ[l].col);
                                        int dy = Math.abs(groupI[k].row - groupJ[l].row);
                                        // Cells diagonal to each other, or two apart on one line,
                                        // share one gap square that a single swap could fill.
                                        if(dx == 1 && dy == 1 || dx == 0 && dy == 2 || dy == 0 && dx == 2)
                                        {
                                            // buildGroup from each facing cell returns that
                                            // group's best path leading away from the gap.
                                            Cell cell = buildGroup(groupI[k].col, groupI[k].row, targetColor);
                                            Cell cellB = buildGroup(groupJ[l].col, groupJ[l].row, targetColor);
                                            int midX;
                                            int midY;
                                            // For a diagonal pair there are two possible gaps;
                                            // (cellB.col, cell.row) is used unless the other
                                            // corner is neither fresh nor kind 1.
                                            if(dx == 1 && dy == 1)
                                            {
                                                if(!board[cell.col][cellB.row].fresh && board[cell.col][cellB.row].kind != 1)
                                                {
                                                    midX = cellB.col;
                                                    midY = cell.row;
                                                } else
                                                {
                                                    midX = cell.col;
                                                    midY = cellB.row;
                                                }
                                            } else
                                            if(dx == 0 && dy == 2)
                                            {
                                                // The gap lies between them: rows 3 and 5 give row
                                                // 4.
                                                midX = cell.col;
                                                midY = cell.row >= cellB.row ? cellB.row + 1 : cell.row + 1;
                                            } else
                                            {
                                                midY = cell.row;
                                                midX = cell.col >= cellB.col ? cellB.col + 1 : cell.col + 1;
                                            }
                                            // The joined path is both chains plus the middle
                                            // square. The middle adds one kind-1 cell or one fresh
                                            // cell when it has them.
                                            int mergeScore = scoreMerge(((cell.pathLength + cellB.pathLength) + 1), (cell.prevColor + cellB.prevColor) + (board[midX][midY].kind != 1 ? 0 : 1), (cell.prevKind + cellB.prevKind) + (board[midX][midY].fresh ? 1 : 0), indexOfRow(opponentPieceTable, targetColor));
                                            // The best merge over every pair, color and step 0..4
                                            // is kept.
                                            if(mergeScore > candidateScore)
                                            {
                                                candidateScore = mergeScore;
                                                bestCellIndex = midX * 10 + midY;
                                                bestColor = targetColor;
                                                // Coordinates are copied now because the pool cells
                                                // behind cell and cellB are reset later.
                                                recordMerge(cell, cellB, bestCellIndex);
                                            }
                                        }
                                    }

                                }

                            }

                        }

                    }
                }
                catch(Exception e) { }
            } else
            {
                // Steps 5..9 each try every square in two columns: step 5 covers columns 0 and 1,
                // step 9 columns 8 and 9.
                int xStart = (stepCounter - 5) * 2;
                int xEnd = ((stepCounter - 5) * 2 + 1);
                Cell candidate = null;

                for(int x = xStart; x <= xEnd; x++)
                {
                    for(int y = 0; y < 10; y++)
                    {
                        // Each square is tried with its own color, whatever its kind; the test
                        // below drops kinds above 2.
                        candidate = buildGroup(x, y, board[x][y].color);
                        int chainScore = scoreCell(candidate, indexOfRow(opponentPieceTable, board[x][y].color));
                        if(board[x][y].kind <= 2 && candidate.pathLength > 2 && chainScore > bestMergeScore && candidate.pathLength > 2)
                        {
                            bestMergeScore = chainScore;
                            // Only coordinates are kept, because resetBoardFlags(true) on the next
                            // line frees candidate's pool cells.
                            recordChain(candidate);
                        }
                        // Freeing the pool after every square keeps the search from growing the
                        // pool.
                        resetBoardFlags(true);
                    }

                }

            }
            stepCounter++;
            break;

        case 11:
            // One sub-step every 200 ms: 0 walks to the swap source, 1 walks to the gap, 2 swaps,
            // 3 flickers, 4 starts the replay of mergePath.
            if(System.currentTimeMillis() - stateStartTime > 200L)
            {
                stateStartTime = System.currentTimeMillis();
                switch(stepCounter)
                {
                case 0:
                    moveCursorOn = true;
                    nextSubState = 1;
                    nextState = 11;
                    targetX = targetCellIndex / 10;
                    targetY = targetCellIndex % 10;
                    stateStartTime = System.currentTimeMillis();
                    state = 12;
                    break;

                // The source position is kept in selectX and selectY while the cursor walks on to
                // the gap.
                case 1:
                    nextSubState = 2;
                    nextState = 11;
                    selectX = cursorX;
                    selectY = cursorY;
                    targetX = bestCellIndex / 10;
                    targetY = bestCellIndex % 10;
                    stateStartTime = System.currentTimeMillis();
                    state = 12;
                    break;

                case 2:
                {
                    MusicPlayer.play(8, false);
                    int savedKind = board[selectX][selectY].kind;
                    int savedColor = board[selectX][selectY].color;
                    // Unlike swapCells, only kind and color move here; effect and effectLife stay
                    // on their squares.
                    board[selectX][selectY].kind = board[cursorX][cursorY].kind;
                    board[selectX][selectY].color = board[cursorX][cursorY].color;
                    board[cursorX][cursorY].kind = savedKind;
                    board[cursorX][cursorY].color = savedColor;
                    stateStartTime = -1L;
                    moveCursorOn = false;
                    flickerCount = 0L;
                    stepCounter = 3;
                    break;
                }

                case 3:
                    moveCursorOn = !moveCursorOn;
                    if(flickerCount++ > 4L)
                    {
                        moveCursorOn = true;
                        flickerCount = -1L;
                        stepCounter = 4;
                    }
                    break;

                // Clears the outlines and sends the cursor to the first square of the joined path,
                // then state 9 replays it.
                case 4:
                    for(int dx = -1; dx < 2; dx++)
                    {
                        for(int dy = -1; dy < 2; dy++)
                            if(dx + selectX >= 0 && dy + selectY >= 0 && dx + selectX <= 9 && dy + selectY <= 9)
                                board[dx + selectX][dy + selectY].redraw = true;

                    }

                    if(selectX == 0 || selectX == 9 || selectY == 0 || selectY == 9)
                        redrawFlags |= 1;
                    selectY = -1;
                    selectX = -1;
                    resetBoardFlags(true);
                    targetX = mergePath[0] / 10;
                    targetY = mergePath[0] % 10;
                    nextSubState = 0;
                    nextState = 9;
                    bestColor = -1;
                    bestCellIndex = -1;
                    candidateScore = -1;
                    bestMergeScore = -1;
                    stateStartTime = -1;
                    headCell = null;
                    // pathCells now refers to the same array as mergePath.
                    pathCells = mergePath;
                    stepCounter = 0;
                    maxSteps = chainLength = mergePath.length;
                    resetBoardFlags(true);
                    isSelecting = false;
                    state = 12;
                    break;
                }
                // The swapped squares and their outlines are repainted during the swap and flicker
                // steps.
                if(stepCounter == 2 || stepCounter == 3)
                {
                    for(int dx = -1; dx < 2; dx++)
                    {
                        for(int dy = -1; dy < 2; dy++)
                            if(dx + selectX >= 0 && dy + selectY >= 0 && dx + selectX <= 9 && dy + selectY <= 9)
                                board[dx + selectX][dy + selectY].redraw = true;

                    }

                }
            }
            break;

        // Moves the cursor one square per 200 ms toward (targetX, targetY), x first, then
        // enters nextState with stepCounter = nextSubState. From (4,4) to (6,1) takes five moves,
        // about one second.
        case 12:
            if(System.currentTimeMillis() - stateStartTime > 200L)
            {
                stateStartTime = System.currentTimeMillis();
                prevX = cursorX;
                prevY = cursorY;
                // The cursor outline leaving an edge square overlaps the border.
                if(prevX == 0 || prevX >= 8 || prevY == 0 || prevY == 9)
                    redrawFlags |= 1;
                if(targetX != cursorX)
                {
                    if(cursorX > targetX)
                        cursorX--;
                    else
                        cursorX++;
                } else
                if(targetY != cursorY)
                {
                    if(cursorY > targetY)
                        cursorY--;
                    else
                        cursorY++;
                } else
                {
                    state = nextState;
                    stepCounter = nextSubState;
                }
            }
            break;

        case 20:
            redrawFlags |= 0x200;
            break;

        case 21:
        case 22:
            repaintAll();
            break;

        case 23:
            redrawFlags |= 0x200;
            break;
        }
        // The counters below advance on every second update.
        if(tickToggle = !tickToggle)
        {
            frameTick++;
            spriteFrame++;
            // swayOffset runs 1,2,3,2,1,0 and then again, the reversal happening at 3 and below 1.
            if(swayOffset < 0)
            {
                swayOffset = 0;
                swayDirection = true;
            }
            if(swayDirection)
                swayOffset++;
            else
                swayOffset--;
            if(swayOffset >= 3 || swayOffset < 1)
                swayDirection = !swayDirection;
        }
        // frameTick picks one of 12 sprite columns for kind 1 cells; spriteFrame one of three rows
        // for kind 3.
        if(frameTick >= 12)
            frameTick = 0;
        if(spriteFrame >= 3)
            spriteFrame = 0;
        if(hintCell != null)
        {
            // Flash speed follows effectLife: 1000 ms at 3, 500 at 2, 100 at 1 or 0.
            if(System.currentTimeMillis() - flashToggleTime >= flashIntervals[hintCell.effectLife])
            {
                flashToggleTime = System.currentTimeMillis();
                flashOn = !flashOn;
            }
            hintCell.redraw = true;
        }
        // Repaints the squares around the cursor, stretching the window toward where it came from.
        // In mode 1 with a chain it reaches one square further in +col and -row to cover the score
        // box that drawHighlights puts beside the cursor.
        if(state != 0 && state < 14)
        {
            int xMin = -1;
            int yMin = -1;
            int xMax = 2;
            int yMax = 2;
            // After a move to the left, for example, the window reaches cursorX+2, covering the
            // old square and the pixel of outline drawn beyond it.
            if(prevX > cursorX)
                xMax = 3;
            if(prevX < cursorX)
                xMin = -2;
            if(prevY > cursorY)
                yMax = 3;
            if(prevY < cursorY)
                yMin = -2;
            // The extra column to the right and row above cover the score box drawn beside the
            // cursor.
            if(gameMode == 1 && chainLength > 1)
            {
                xMax++;
                yMin--;
            }
            for(int dx = xMin; dx < xMax; dx++)
            {
                for(int dy = yMin; dy < yMax; dy++)
                    if(dx + cursorX >= 0 && dy + cursorY >= 0 && dx + cursorX <= 9 && dy + cursorY <= 9)
                        board[dx + cursorX][dy + cursorY].redraw = true;

            }

        }
    }
    
    /**
     * True when taking count from that row would empty it (remaining - count <= 0).
     * usePlayerTable picks pieceTable, otherwise opponentPieceTable.
     */
    private boolean isTargetMet(int row, boolean usePlayerTable, int count)
    {
        // Both tables share the {value, remaining} layout.
        int table[][] = usePlayerTable ? pieceTable : opponentPieceTable;
        return table[row][1] - count <= 0;
    }
    
    /**
     * Score for a path of pathLength cells holding specialCount cells with kind 1 and freshCount
     * cells with fresh set, judged against opponentPieceTable row bonusRow. The base is the
     * triangular number pathLength(pathLength+1)/2 times (specialCount+1), plus
     * freshCount*dropRate. For 4 cells, one kind-1 cell, two fresh cells and dropRate 2: 10*2 + 4 =
     * 24. If that row is already empty, no bonus is added. Otherwise +25 when pathLength would
     * empty it, and with selectedIndex 1 another +16 when pathLength would also empty the same row
     * of pieceTable.
     */
    public final int scoreMerge(int pathLength, int specialCount, int freshCount, int bonusRow)
    {
        // Integer division happens after the multiply, so the triangular number is exact: 5 cells
        // give 15.
        int total = pathLength * (pathLength + 1) / 2 * (specialCount + 1) + freshCount * dropRate;
        if(opponentPieceTable[bonusRow][1] == 0)
            return total;
        if(isTargetMet(bonusRow, false, pathLength))
            total += 25;
        if(selectedIndex == 1 && isTargetMet(bonusRow, true, pathLength))
            total += 16;
        return total;
    }
    
    /**
     * Triangular number times (specials+1): 4 cells with no kind-1 cell give 10, with one give 20.
     */
    public final int scoreChain(int length, int specials)
    {
        return ((2 + (length - 1)) * length) / 2 * (specials + 1);
    }
    
    /**
     * A missing path, or one whose colour has no opponentPieceTable row (bonusRow -1, as for a kind
     * 1 cell still without a colour), scores -1, so any real path beats it.
     */
    public final int scoreCell(Cell cell, int bonusRow)
    {
        if(cell == null || bonusRow == -1)
            return -1;
        else
            return scoreMerge(cell.pathLength, cell.prevColor, cell.prevKind, bonusRow);
    }
    
    /**
     * Depth-first search for the best-scoring simple path from (col,row) through cells with kind 2
     * or less whose color equals color or whose kind is 1, as tryLink allows. visited marks squares
     * on the current path and is cleared on the way back, so every branch is tried; the work grows
     * quickly with group size. Returns a fresh pool cell for (col,row) whose next points to the
     * best continuation. On it, pathLength is the path length, prevColor the number of kind 1 cells
     * and prevKind the number of cells with fresh set. All returned cells come from cellPool and
     * become invalid at the next resetBoardFlags.
     */
    public final Cell buildGroup(int col, int row, int color)
    {
        board[col][row].visited = true;
        Cell neighbors[] = new Cell[4];
        // Each neighbour that can continue the path is explored recursively while this square
        // stays marked.
        if(col - 1 >= 0 && board[col - 1][row].kind <= 2 && !board[col - 1][row].visited && (color == board[col - 1][row].color || board[col - 1][row].kind == 1))
            neighbors[0] = buildGroup(col - 1, row, color);
        if(row - 1 >= 0 && board[col][row - 1].kind <= 2 && !board[col][row - 1].visited && (color == board[col][row - 1].color || board[col][row - 1].kind == 1))
            neighbors[1] = buildGroup(col, row - 1, color);
        if(col + 1 <= 9 && board[col + 1][row].kind <= 2 && !board[col + 1][row].visited && (color == board[col + 1][row].color || board[col + 1][row].kind == 1))
            neighbors[2] = buildGroup(col + 1, row, color);
        if(row + 1 <= 9 && board[col][row + 1].kind <= 2 && !board[col][row + 1].visited && (color == board[col][row + 1].color || board[col][row + 1].kind == 1))
            neighbors[3] = buildGroup(col, row + 1, color);
        int bestIdx = 0;
        int bestScore = -1;
        int bestPathLen = -1;
        int bestSpecials = -1;
        int bestFresh = -1;
        for(int i = 0; i < 4; i++)
        {
            // Branches are ranked by scoreCell, so a longer branch can lose to one with more
            // kind-1 or fresh cells.
            int branchScore = scoreCell(neighbors[i], indexOfRow(opponentPieceTable, color));
            if(neighbors[i] != null && branchScore > bestScore)
            {
                bestIdx = i;
                bestScore = branchScore;
                bestPathLen = neighbors[i].pathLength;
                bestSpecials = neighbors[i].prevColor;
                bestFresh = neighbors[i].prevKind;
            }
        }

        // Unmarking on return lets other branches pass through this square.
        board[col][row].visited = false;
        int freshVal = 0;
        if(board[col][row].fresh)
            freshVal = 1;
        int specialVal = 0;
        if(board[col][row].kind == 1)
            specialVal = 1;
        // With no usable neighbour this square ends the path as a single cell.
        if(bestScore == -1)
            return makeCell(1, specialVal, freshVal, null, col, row);
        else
            return makeCell(1 + bestPathLen, specialVal + bestSpecials, freshVal + bestFresh, neighbors[bestIdx], col, row);
    }
    
    /**
     * Hands out the first pool cell whose free is set and resets every field. offsetX and offsetY
     * start at 255, so the cell draws with no slide offset. When no cell is free the pool doubles,
     * e.g. from 50 to 100, and the first new slot is used. cellPool must already hold Cell objects;
     * init fills it.
     */
    private Cell allocateCell()
    {
        Cell cell = null;
        for(int i = 0; i < cellPool.length; i++)
            if(cellPool[i].free)
            {
                cell = cellPool[i];
                break;
            }

        if(cell == null)
        {
            // pool exhausted: double its size
            int length = cellPool.length;
            // Existing cells are copied over, so chains already holding them stay valid.
            Cell grown[] = new Cell[length * 2];
            for(int i = 0; i < length * 2; i++)
                if(i < length)
                    grown[i] = cellPool[i];
                else
                    grown[i] = new Cell();

            cellPool = grown;
            cell = cellPool[length];
        }
        cell.free = false;
        cell.kind = 0;
        cell.color = 0;
        cell.fresh = true;
        cell.next = null;
        cell.effect = 0;
        cell.effectLife = 0;
        cell.offsetX = 255;
        cell.offsetY = 255;
        cell.row = -1;
        cell.col = -1;
        cell.moveDir = -1;
        cell.neighborCount = 0;
        cell.prevKind = 0;
        cell.prevColor = 0;
        cell.pathLength = 0;
        cell.visited = false;
        cell.redraw = false;
        cell.dirty = false;
        cell.selected = false;
        cell.dirtyFlag = false;
        cell.doubled = false;
        return cell;
    }
    
    /**
     * Allocates a pool cell at (col,row) carrying buildGroup's tallies: pathLength as length,
     * prevColor as kind-1 count, prevKind as fresh count, next as the continuation.
     */
    public final Cell makeCell(int pathLength, int prevColor, int prevKind, Cell next, int col, int row)
    {
        Cell cell;
        (cell = allocateCell()).pathLength = pathLength;
        cell.prevColor = prevColor;
        cell.prevKind = prevKind;
        cell.next = next;
        cell.col = col;
        cell.row = row;
        return cell;
    }
    
    /**
     * Counts the connected squares from (x,y) with kind <= 2 and either color equal to color or
     * kind 1, setting selected and redraw on each. selected is the visited mark, so callers clear
     * it with clearVisited before and after. Recursion can go as deep as the number of squares.
     */
    public final int countGroupSize(int x, int y, int color)
    {
        board[x][y].selected = true;
        board[x][y].redraw = true;
        int counts[] = new int[4];
        if(x - 1 >= 0 && board[x - 1][y].kind <= 2 && !board[x - 1][y].selected && (color == board[x - 1][y].color || board[x - 1][y].kind == 1))
            counts[0] = countGroupSize(x - 1, y, color);
        if(y - 1 >= 0 && board[x][y - 1].kind <= 2 && !board[x][y - 1].selected && (color == board[x][y - 1].color || board[x][y - 1].kind == 1))
            counts[1] = countGroupSize(x, y - 1, color);
        if(x + 1 <= 9 && board[x + 1][y].kind <= 2 && !board[x + 1][y].selected && (color == board[x + 1][y].color || board[x + 1][y].kind == 1))
            counts[2] = countGroupSize(x + 1, y, color);
        if(y + 1 <= 9 && board[x][y + 1].kind <= 2 && !board[x][y + 1].selected && (color == board[x][y + 1].color || board[x][y + 1].kind == 1))
            counts[3] = countGroupSize(x, y + 1, color);
        // Adds this square to the sizes of the four sub-searches; a neighbour not searched adds 0.
        int size = 1;
        for(int i = 0; i < 4; i++)
            size += counts[i];

        return size;
    }
    
    /**
     * Clears per-move fields on all 100 board cells and returns every pool cell through resetCell.
     * Any chain built from pool cells (buildGroup results, createChain output) is invalid
     * afterwards. With clearLinks false, selected survives; getGroupCells needs it to walk groups
     * marked by countGroupSize. In mode 1, prevColor, pathLength and prevKind are cleared too.
     */
    public final void resetBoardFlags(boolean clearLinks)
    {
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
            {
                board[x][y].dirty = false;
                board[x][y].next = null;
                board[x][y].moveDir = 0;
                board[x][y].doubled = false;
                // In mode 1 these fields hold search tallies and slide directions, so they are
                // cleared between moves.
                if(gameMode == 1)
                {
                    board[x][y].prevColor = 0;
                    board[x][y].pathLength = 0;
                    board[x][y].prevKind = 0;
                }
                board[x][y].visited = false;
                if(clearLinks)
                    board[x][y].selected = false;
            }
        }

        // Every pool cell is freed, whether or not it is in use.
        for(int i = 0; i < cellPool.length; i++)
            resetCell(cellPool[i]);

    }
    
    /**
     * Zeroes neighborCount on every square; findMatchGroups calls it first because it only writes
     * counts for some kinds.
     */
    public final void clearMarks()
    {
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
                board[x][y].neighborCount = 0;

        }

    }
    
    /**
     * Background tile: column 1 for a linked cell, except in state 10 where selected is only a
     * search mark; column 2 once fresh is spent. Cells with kind >= 6 get none.
     */
    public final void drawCellBase(Graphics g, Cell cell)
    {
        int col = 0;
        if(cell.col == -1 || cell.row == -1)
            return;
        // The clip keeps the sheet drawing inside this 18x18 square.
        g.setClip(cell.col * 18 + 9, cell.row * 18 + 80, 18, 18);
        if(cell.kind < 6)
        {
            if(cell.selected && state != 10)
                col = 1;
            else
            if(!cell.fresh)
                col = 2;
            // The sheet is shifted left 18 pixels per column, so column 1 or 2 shows that tile.
            g.drawImage(symbolImage, cell.col * 18 + 9 - 18 * col, cell.row * 18 + 80, 20);
        }
        // The base has been drawn, so the refresh dirtyFlag requested is done.
        cell.dirtyFlag = false;
    }
    
    /**
     * Skips kind 5 and off-board cells. For ordinary cells the sprite column and row come from
     * color: color 17 gives column 3, row 1, and kind 2 moves 7 columns right. For kind 1, 3 and 4
     * they come from the animation counters. offsetX and offsetY offset the image during a slide,
     * with 255 meaning none.
     */
    public final void drawCell(Graphics g, Cell cell, boolean clipMode)
    {
        if(cell.kind == 5 || cell.col == -1 || cell.row == -1)
            return;
        int row = 0;
        int col = 0;
        // dirty is set on slide links, whose base tiles paint draws separately.
        if(!cell.dirty)
            drawCellBase(g, cell);
        // Swapped squares blink by being skipped on the off phase.
        if(state == 11 && !moveCursorOn && (cell.col == cursorX && cell.row == cursorY || cell.col == selectX && cell.row == selectY))
            return;
        if(state == 7 && !moveCursorOn && (cell.col == cursorX && cell.row == cursorY || cell.col == selectX && cell.row == selectY))
            return;
        switch(cell.kind)
        {
        default:
            col = cell.color % 14;
            row = cell.color / 14;
            if(cell.kind == 2)
                col += 7;
            break;

        // Kind 1 cells animate through frameTick columns on row 1.
        case 1:
            col = frameTick;
            row = 1;
            break;

        case 6:
            col = 4;
            break;

        case 7:
            col = 3;
            break;

        case 3:
            col = 6;
            row = 2 + spriteFrame;
            break;

        // The special's sprite follows its direction and bounces with swayOffset.
        case 4:
            switch(chainDirection)
            {
            case 4:
                col = 14;
                row = swayOffset;
                break;

            case 8:
                col = 14;
                row = 4 + swayOffset;
                break;

            case 16:
                col = 9 + swayOffset;
                row = 0;
                break;

            case 32:
                col = 5 + swayOffset;
                row = 0;
                break;

            default:
                break;
            }
            break;
        }
        int dx = 0;
        int dy = 0;
        if(cell.offsetX != 255)
            dx = cell.offsetX;
        if(cell.offsetY != 255)
            dy = cell.offsetY;
        if(clipMode)
        {
            if(dy != 255)
                g.setClip(cell.col * 18 + 9, cell.row * 18 + 80, 18, 18 - dy);
            else
                g.setClip(cell.col * 18 + 9, cell.row * 18 + 80, 18 - dx, 18);
        } else
        {
            g.setClip(cell.col * 18 + 9 + dx, cell.row * 18 + 80 + dy, 18, 18);
        }
        g.drawImage(symbolImage, cell.col * 18 + 9 + dx - col * 18, cell.row * 18 + 80 + dy - row * 18, 20);
        // The bonus overlay alternates with flashOn; effects 1..3 use rows 2..4 of column 13 on
        // the off phase.
        if(gameMode == 0 && cell.effect > 0 && state != 4)
        {
            g.setClip(cell.col * 18 + 9 + dx, cell.row * 18 + 80 + dy, 18, 18);
            int srcX;
            int srcY;
            if(flashOn)
            {
                srcX = -1;
                srcY = -1;
            } else
            {
                srcX = 13;
                srcY = 2 + (cell.effect - 1);
            }
            g.drawImage(symbolImage, cell.col * 18 + 9 + dx - srcX * 18, cell.row * 18 + 80 + dy - srcY * 18, 20);
        }
        // The square is now current, so it is not redrawn until something marks it again.
        cell.redraw = false;
    }
    
    /**
     * Outlines each linked square on every side not joined to a neighbouring link. Side index 0 is
     * left, 1 top, 2 right, 3 bottom, since col maps to x. prevDir carries the previous link's
     * moveDir so the side facing it stays open.
     */
    private void drawHighlights(Graphics g)
    {
        if(isPaused())
            return;
        g.setColor(16711680);
        if(isDragging || state == 9)
        {
            Cell cell = headCell;
            int prevDir = 0;
            boolean sides[] = null;
            // During the replay the kind-1 count is rebuilt, so the score box shows the right
            // multiplier.
            if(state == 9)
                chainSpecialCount = 0;
            for(; cell != null; cell = cell.next)
            {
                cell.redraw = true;
                if(state == 9 && cell.kind == 1)
                    chainSpecialCount++;
                sides = new boolean[4];
                // The side facing the previous link is left open so linked squares read as one
                // shape.
                if(cell != headCell)
                    switch(prevDir)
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
                if(cell.next != null)
                    switch(cell.moveDir)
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
                g.setColor(16776960);
                // Pool cells (col -1) have no square to outline.
                if(cell.col >= 0 && cell.row >= 0)
                {
                    for(int side = 0; side < 4; side++)
                    {
                        if(sides[side])
                            continue;
                        int left = cell.col * 18 + 9;
                        int top = cell.row * 18 + 80;
                        switch(side)
                        {
                        case 0:
                            g.drawLine(left, top, left, (top + 18) - 1);
                            break;

                        case 1:
                            g.drawLine(left, top, (left + 18) - 1, top);
                            break;

                        case 2:
                            g.drawLine((left + 18) - 1, top, (left + 18) - 1, (top + 18) - 1);
                            break;

                        case 3:
                            g.drawLine(left, (top + 18) - 1, (left + 18) - 1, (top + 18) - 1);
                            break;
                        }
                    }

                }
            }

        }
        // In swap mode the first pick gets a double outline.
        if(isSelecting)
        {
            g.setColor(65280);
            if(selectX != -1 && selectY != -1)
            {
                int left = selectX * 18 + 9;
                int top = selectY * 18 + 80;
                g.drawRect(left, top, 18 - 1, 18 - 1);
                g.drawRect(left - 1, top - 1, 18 + 1, 18 + 1);
            }
        } else
        if(gameMode == 1 && !isPlayerTurn)
            g.setColor(255);
        else
            g.setColor(16711680);
        // The cursor outline is drawn one pixel outside the square as well as inside it.
        int cursorLeft = cursorX * 18 + 9;
        int cursorTop = cursorY * 18 + 80;
        g.drawRect(cursorLeft, cursorTop, 18 - 1, 18 - 1);
        g.drawRect(cursorLeft - 1, cursorTop - 1, 18 + 1, 18 + 1);
        // In mode 1 the running chain score is boxed right of and above the cursor.
        // updateStatusFlags and update repaint that area.
        if(gameMode == 1 && (isDragging || state == 9 && stepCounter > 2) && chainLength > 2)
        {
            g.setColor(0);
            int left = (cursorX + 1) * 18 + 9;
            int top = (cursorY - 1) * 18 + 80;
            g.fillRect(left, top, 27, 16);
            GameData2.setFontStyle((byte)1);
            GameData2.drawTextLine(g, GameData2.toAsciiBytes(scoreChain(chainLength, chainSpecialCount)), left + 13, top + 4, 17);
        }
    }
    
    /**
     * Repaints the HUD parts selected by redrawFlags bits, then the current state's content, then
     * the soft keys (0x200), the label and the message box. redrawFlags is zeroed at the end, so
     * each request paints once. sideHeight is the height left between the 49-pixel top and the
     * bottom 31 pixels.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        // sideHeight is the height left below the 49-pixel HUD after 31 pixels at the bottom.
        int sideHeight = ScreenLayout.screenHeight - 49 - 26 - 5;
        if(redrawFlags > 0)
        {
            if((redrawFlags & 0x4000) == 16384)
                GameData2.drawFrame(g, 2);
            if((redrawFlags & 0x2000) == 8192)
                GameData2.drawFrame(g, 0);
            if((redrawFlags & 0x80) == 128)
            {
                g.setColor(5706270);
                g.setClip(ScreenLayout.buttonX, 49 + (sideHeight >> 1), 47, sideHeight >> 1);
                g.fillRect(ScreenLayout.buttonX, 49 + (sideHeight >> 1), 47, sideHeight >> 1);
                g.setClip(ScreenLayout.buttonX, (49 + sideHeight) - 118, 47, 118);
                g.drawImage(bgImage, ScreenLayout.buttonX - 158, ((49 + sideHeight) - 118) - 0, 20);
            }
            // Bit 2 forces bit 1, which is tested next, so the border is redrawn over the strip in
            // this same call.
            if((redrawFlags & 2) == 2)
            {
                g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                g.setColor(1251874);
                g.fillRect(4, 62, 190, 18);
                redrawFlags |= 1;
            }
            if((redrawFlags & 1) == 1)
            {
                g.setClip(3, 49, 5, sideHeight);
                g.setColor(5706270);
                g.fillRect(3, 49, 5, sideHeight);
                g.setClip(189, 49, 5, sideHeight);
                g.setColor(5706270);
                g.fillRect(189, 49, 5, sideHeight);
                g.setClip(8, 49, 182, 31);
                g.setColor(5706270);
                g.fillRect(8, 49, 182, 31);
                g.setClip(8, 260, 182, 49 + sideHeight - 260);
                g.setColor(5706270);
                g.fillRect(8, 260, 182, 49 + sideHeight - 260);
                g.setClip(4, 80, 5, 180);
                g.drawImage(bgImage, -319, 80, 20);
                g.setClip(189, 80, 5, 180);
                g.drawImage(bgImage, -139, 80, 20);
                g.setClip(9, 52, 182, 28);
                g.drawImage(bgImage, 9, -97, 20);
                g.setClip(9, 260, 182, 28);
                g.drawImage(bgImage, 9, 85, 20);
            }
            // Bit 4 forces 0x8000, tested later, so the turn arrows are redrawn over the panel.
            if((redrawFlags & 4) == 4)
            {
                int panelX = ScreenLayout.screenWidth - 4 - 42;
                int stripWidth = ScreenLayout.screenWidth - 4 - 194;
                g.setColor(5706270);
                g.setClip(194, 49, stripWidth, sideHeight >> 1);
                g.fillRect(194, 49, stripWidth, sideHeight >> 1);
                redrawFlags |= 0x8000;
                GameData2.drawPanel(g, panelX, 52, 42, 116, 1);
                GameData2.drawItemGrid(g, panelX, 52, pieceTable, 16);
            }
            // The lower panel exists only in mode 1 and shows the other side's table.
            if((redrawFlags & 8) == 8 && gameMode == 1)
            {
                int panelX = ScreenLayout.screenWidth - 4 - 42;
                int stripWidth = ScreenLayout.screenWidth - 4 - 194;
                g.setColor(5706270);
                g.setClip(194, 49 + (sideHeight >> 1), stripWidth, sideHeight >> 1);
                g.fillRect(194, 49 + (sideHeight >> 1), stripWidth, sideHeight >> 1);
                redrawFlags |= 0x8000;
                GameData2.drawPanel(g, panelX, (49 + sideHeight) - 3 - 116, 42, 116, 2);
                GameData2.drawItemGrid(g, panelX, ((49 + sideHeight) + 25) - 116, opponentPieceTable, 32);
            }
            if((redrawFlags & 0x10) == 16)
            {
                g.setClip(ScreenLayout.hudHalfX, 1, 72, 46);
                g.drawImage(bgImage, ScreenLayout.hudHalfX - 0, 0 - 96, 20);
                GameData2.setFontStyle((byte)6);
                GameData2.drawTextLine(g, GameData2.toAsciiBytes(coins), ScreenLayout.screenWidth >> 1, 15, 17);
                drawPanel(g);
            }
            if((redrawFlags & 0x20) == 32)
            {
                g.setClip(ScreenLayout.hudHalfX, 1, 36, 46);
                g.drawImage(bgImage, ScreenLayout.hudHalfX - 72, 0 - 96, 20);
                GameData2.setFontStyle((byte)5);
                GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerCredits), (ScreenLayout.screenWidth >> 1) - 18, 15, 17);
                drawPanel(g);
            }
            if((redrawFlags & 0x40) == 64)
            {
                g.setClip(ScreenLayout.hudHalfX + 36, 1, 36, 46);
                g.drawImage(bgImage, (ScreenLayout.hudHalfX + 36) - 72 - 36, 0 - 96, 20);
                GameData2.setFontStyle((byte)5);
                GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentEnergy), (ScreenLayout.screenWidth >> 1) + 18 - 1, 15, 17);
                drawPanel(g);
            }
            // The left score box shows playerScore in mode 1 and score in mode 0.
            if((redrawFlags & 0x800) == 2048)
            {
                GameData2.setFontStyle((byte)1);
                g.setClip(6, 22, 77, 24);
                g.drawImage(bgImage, -68, -5, 20);
                GameData2.drawTextLine(g, GameData2.langStrings[142], 44, 8, 17);
                if(gameMode == 1)
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerScore), 44, 30, 17);
                else
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(score), 44, 30, 17);
            }
            // The right box shows the other side's score in mode 1 and the drop bar in mode 0.
            if((redrawFlags & 0x1000) == 4096)
            {
                GameData2.setFontStyle((byte)1);
                g.setClip(ScreenLayout.hudX, 22, 77, 24);
                g.drawImage(bgImage, ScreenLayout.hudX - 74, 22 - 27, 20);
                if(gameMode == 1)
                {
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentScore), ScreenLayout.hudX + 38, 30, 17);
                    GameData2.drawTextLine(g, GameData2.langStrings[142], ScreenLayout.hudX + 38, 8, 17);
                } else
                {
                    g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                    g.setClip(165, 27, 3, 14);
                    g.drawImage(bgImage, -11, -91, 20);
                    g.setClip(228, 27, 3, 14);
                    g.drawImage(bgImage, 52, -91, 20);
                    for(int i = 0; i < 6; i++)
                    {
                        g.setClip(168 + i * 10, 27, 10, 14);
                        g.drawImage(bgImage, (168 + i * 10) - 189, 27 - 118, 20);
                    }

                    // The bar width scales dropProgress: 50 of 100 gives 33 of 66 pixels.
                    int barWidth = (barMaxWidth * dropProgress) / levelGoal;
                    if(dropProgress >= levelGoal)
                        barWidth = barMaxWidth;
                    // A bar at 16 or less of 100 is drawn from another image and only on blinkOn
                    // frames, so it blinks.
                    if(dropProgress > levelGoal / 6)
                    {
                        for(int i = 0; i < barWidth; i++)
                        {
                            g.setClip(168 + i, 27, 1, 14);
                            g.drawImage(bgImage, (168 + i) - 179, 27 - 118, 20);
                        }

                    } else
                    if(blinkOn)
                    {
                        for(int i = 0; i < barWidth; i++)
                        {
                            g.setClip(168 + i, 27, 1, 14);
                            g.drawImage(bgImage, (168 + i) - 188, 27 - 118, 20);
                        }

                    }
                    GameData2.drawTextLine(g, GameData2.langStrings[154], ScreenLayout.hudX + 38, 8, 17);
                }
            }
            // The two arrow images are swapped between turns.
            if((redrawFlags & 0x8000) == 32768 && gameMode == 1)
            {
                int arrowX = ScreenLayout.screenWidth - 4 - 14;
                int arrowY = 49 + (sideHeight >> 1);
                if(isPlayerTurn)
                {
                    g.setClip(arrowX, arrowY - 20, 11, 11);
                    g.drawImage(bgImage, arrowX - 312, arrowY - 20 - 11 - 162, 20);
                    g.setClip(arrowX, arrowY + 7, 11, 11);
                    g.drawImage(bgImage, arrowX - 312, arrowY + 7 - 162, 20);
                } else
                {
                    g.setClip(arrowX, arrowY - 20, 11, 11);
                    g.drawImage(bgImage, arrowX - 312, arrowY - 20 - 162, 20);
                    g.setClip(arrowX, arrowY + 7, 11, 11);
                    g.drawImage(bgImage, arrowX - 312, arrowY + 7 - 11 - 162, 20);
                }
            }
            if((redrawFlags & 0x100) == 256)
                GameData2.drawBorderBands(g, false, true);
        }
        switch(state)
        {
        case 0:
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                {
                    // The first intro step draws every base tile once.
                    if(stepCounter == 0)
                        drawCellBase(g, board[x][y]);
                    if(board[x][y].redraw)
                        drawCell(g, board[x][y], false);
                }

            }

            break;

        case 1:
        case 3:
        case 4:
        case 8:
        case 13:
            // Kinds 1, 3 and 4 animate, so they are redrawn every frame whether marked or not.
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                    if(board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4)
                        drawCell(g, board[x][y], false);

            }

            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            // States 3, 4, 8 and 13 draw no outlines; only play does.
            if(state == 1)
                drawHighlights(g);
            break;

        case 2:
        case 5:
            // Base tiles under the sliding chain; drawCellBase skips pool cells.
            for(Cell cell = headCell; cell != null; cell = cell.next)
                drawCellBase(g, cell);

            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                {
                    // A square that just turned to kind 0 gets its base tile back.
                    if(board[x][y].redraw && board[x][y].dirtyFlag)
                        drawCellBase(g, board[x][y]);
                    // The square being filled by a slide is left undrawn until the move ends.
                    if((state != 2 || x != selectX || y != selectY || !moveInProgress) && (state != 5 || x != animX || y != animY || !moveInProgress) && (board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4))
                        drawCell(g, board[x][y], false);
                }

            }

            break;

        case 6:
            for(Cell node = headCell; node != null; node = node.next)
                drawCellBase(g, node);

            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                    if(board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4)
                        drawCell(g, board[x][y], false);

            }

            break;

        case 7:
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                    if(board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4)
                        drawCell(g, board[x][y], false);

            }

            break;

        case 9:
        case 10:
        case 11:
        case 12:
            for(int x = 0; x < 10; x++)
            {
                for(int y = 0; y < 10; y++)
                    if(board[x][y].redraw || board[x][y].kind == 1 || board[x][y].kind == 3 || board[x][y].kind == 4)
                        drawCell(g, board[x][y], false);

            }

            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            drawHighlights(g);
            break;

        case 14:
        case 16:
        case 17:
        case 19:
        case 24:
            GameData2.setFontStyle((byte)5);
            if(bodyLines != null)
                GameData2.drawLines(g, bodyLines, 95, 170, 3, 0);
            break;

        case 15:
            // A won level shows the four statistics and the rank text; other outcomes show
            // bodyLines.
            if(gameOverReason == 0)
            {
                GameData2.setFontStyle((byte)1);
                GameData2.drawTextLine(g, GameData2.langStrings[62], ScreenLayout.halfColumnX, 95, 17);
                GameData2.drawTextLine(g, GameData2.langStrings[63], ScreenLayout.halfColumnX, 110, 17);
                for(int i = 0; i < 4; i++)
                {
                    GameData2.drawTextLine(g, GameData2.langStrings[64 + i], 30, 125 + i * 15, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(statTotals[i]), 180, 125 + i * 15, 24);
                }

                int y = 125 + 4 * GameData2.lineHeight + (GameData2.lineHeight >> 1);
                byte lines[][];
                // rank at or below maxRank means no new rank this level; the next threshold is
                // shown below rank 24.
                if(rank <= maxRank)
                {
                    int topScore = GameData2.scoreSteps[GameData2.scoreSteps.length - 1] * 100;
                    if(startScore < topScore && score >= topScore)
                        bodyText = GameData2.concatWithSeparator(GameData2.langStrings[70], GameData2.langStrings[GameData.rank + 71], true);
                    else
                        bodyText = GameData2.concatWithSeparator(GameData2.langStrings[68], GameData2.langStrings[GameData.rank + 71], true);
                    lines = GameData2.splitLines(bodyText, 162, (byte)2);
                    GameData2.drawLines(g, lines, ScreenLayout.halfColumnX, y, 17, 0);
                    if(maxRank < 24)
                        lines = GameData2.splitLines(GameData2.concatWithSeparator(GameData2.langStrings[69], GameData2.toAsciiBytes(GameData2.scoreSteps[GameData.rank + 1] * 100), true), 140, (byte)2);
                    y += 30;
                } else
                {
                    lines = GameData2.splitLines(GameData2.concatWithSeparator(GameData2.langStrings[70], GameData2.langStrings[GameData.rank + 71], true), 140, (byte)2);
                }
                if(maxRank < 24)
                    GameData2.drawLines(g, lines, ScreenLayout.halfColumnX, y, 17, 0);
                break;
            }
            GameData2.setFontStyle((byte)5);
            if(bodyLines != null)
                GameData2.drawLines(g, bodyLines, ScreenLayout.halfColumnX, 170, 3, 0);
            break;

        case 18:
        {
            GameData2.setFontStyle((byte)5);
            byte lines[][] = GameData2.splitLines(GameData2.langStrings[106], 140, (byte)5);
            GameData2.drawLines(g, lines, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3, 0);
            // startY places the bet list below the wrapped text.
            int startY = (ScreenLayout.screenHeight >> 1) - (GameData2.lineHeight * (lines.length / 2) + 3);
            for(int i = 0; i < lines.length - 1 && lines[i].length != 0; i++)
                startY += GameData2.lineHeight + 2;

            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            g.setColor(1251874);
            g.fillRect((ScreenLayout.screenWidth >> 1) - 40 - 1, (startY - 3) - 1, 82, 38 + 6);
            g.setColor(14595658);
            // The highlight bar sits 18 pixels lower for the second bet.
            g.fillRect((ScreenLayout.screenWidth >> 1) - 40 - 1, (startY + selectedIndex * 18 + 2 - 3) - 1, 82, 18 + 2);
            g.setColor(7887404);
            g.fillRect((ScreenLayout.screenWidth >> 1) - 40, startY + selectedIndex * 18 + 2 - 3, 80, 18);
            for(int i = 0; i < betOptions.length; i++)
                GameData2.drawTextLine(g, GameData2.toAsciiBytes(betOptions[i]), ScreenLayout.screenWidth >> 1, startY + i * 18 + 2, 17);

            break;
        }

        case 20:
        {
            GameData2.setFontStyle((byte)6);
            int headerY = 80 - GameData2.lineHeight;
            GameData2.drawFrame(g, 0);
            GameData2.drawTextLine(g, GameData2.langStrings[107], 134, headerY, 17);
            GameData2.setFontStyle((byte)4);
            GameData2.drawTextLine(g, GameData2.langStrings[108], 194, headerY, 17);
            GameData2.setFontStyle((byte)5);
            // Rows: 0 scores, 1 emptied rows times 50, 2 captures times 2 (its label wraps, so
            // values sit one line lower), 3 totals.
            for(int i = 0; i < 4; i++)
            {
                int y = 80 + i * GameData2.lineHeight;
                if(i > 2)
                    y += GameData2.lineHeight;
                if(i == 2)
                {
                    byte wrapped[][] = GameData2.splitLines(GameData2.langStrings[111 + i], 150, (byte)5);
                    GameData2.drawLines(g, wrapped, 25, y, 20, 0);
                } else
                {
                    GameData2.drawTextLine(g, GameData2.langStrings[111 + i], 25, y, 20);
                }
                switch(i)
                {
                case 0:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerScore), 130, y, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentScore), 190, y, 20);
                    break;

                case 1:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(countCleared(true) * 50), 130, y, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(countCleared(false) * 50), 190, y, 20);
                    break;

                case 2:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerCaptures * 2), 130, y + GameData2.lineHeight, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentCaptures * 2), 190, y + GameData2.lineHeight, 20);
                    break;

                case 3:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerScore + countCleared(true) * 50 + playerCaptures * 2), 130, y, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentScore + countCleared(false) * 50 + opponentCaptures * 2), 190, y, 20);
                    break;
                }
                GameData2.setFontStyle((byte)5);
                if(bodyLines != null)
                    GameData2.drawLines(g, bodyLines, ScreenLayout.screenWidth >> 1, 224, 3, 0);
            }

            break;
        }

        case 21:
            paintOverlay(g);
            break;

        case 22:
            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            g.setColor(1251874);
            g.fillRect(9, 80, 180, 180);
            GameData2.drawMenu(g, selection, 20, false);
            break;

        case 23:
            GameData2.drawScreen(g, scroll);
            break;
        }
        // Soft keys are drawn only when 0x200 asked for them.
        if((redrawFlags & 0x200) == 512)
            drawSoftKeys(g);
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        if(titleText != null)
            GameData2.drawTextLine(g, titleText, ScreenLayout.screenWidth >> 1, 0 + 10, 17);
        // An open message is drawn last, above the board and HUD.
        if(messageLines != null)
        {
            g.setColor(7554061);
            g.fillRoundRect(0 + 11, 96, 172, 142, 10, 10);
            g.setColor(16578768);
            g.fillRoundRect(0 + 12, 97, 170, 140, 10, 10);
            g.setClip(182, 177, 16, 30);
            g.drawImage(bgImage, -30, -22, 20);
            GameData2.setFontStyle((byte)0);
            GameData2.drawLines(g, messageLines, 97, 97 + GameData2.lineHeight, 17, 0);
            if(messageIcon != -1)
                GameData2.drawTile(g, messageIcon, 88, 125);
        }
        // Every request has been painted, so the flags are consumed.
        redrawFlags = 0;
    }
    
    /**
     * Pausing opens the pause menu (state 21), closing any open message first.
     */
    public final void setPaused(boolean paused)
    {
        super.setPaused(paused);
        titleText = null;
        refreshCommands();
        // The message would otherwise stay over the pause menu.
        if(paused)
        {
            if(messageLines != null)
                clearMessage(false);
            menuIndex = 0;
            setState(21);
        }
    }
    
    /**
     * Draws the pause menu: box, highlight bar at menuIndex, title and entries, with arrows when
     * entries lie above or below the selection.
     */
    public final void paintOverlay(Graphics g)
    {
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        g.setColor(1251874);
        g.fillRect(9, 80, 180, 180);
        GameData2.setFontStyle((byte)5);
        g.setColor(14595658);
        g.fillRect(26, 134 + menuIndex * (GameData2.lineHeight + 2) - 1, GameBoard.progressWidth + 2, GameData2.lineHeight + 2);
        g.setColor(7887404);
        g.fillRect(27, 134 + menuIndex * (GameData2.lineHeight + 2), GameBoard.progressWidth, GameData2.lineHeight);
        GameData2.drawTextLine(g, GameData2.langStrings[9], 31, 90, 20);
        for(int i = 0; i < menuIconIds.length; i++)
        {
            GameData2.drawTextLine(g, GameData2.langStrings[menuIconIds[i]], 31, 137 + i * (GameData2.lineHeight + 2), 20);
            if(menuIndex > 0)
                GameData2.drawArrow(g, 99, 116, false);
            if(menuIndex < menuIconIds.length - 1)
                GameData2.drawArrow(g, 99, 242, true);
        }

    }
    
    /**
     * Returns the first column of a random pieceTable row. The draw rng.nextInt() % pool can be
     * negative. It is shifted by 10 when baseIndex >= 0, folded by Math.abs and divided by 10:
     * with pool 50 and a draw of -37 the row is 3. A baseIndex >= 0 pushes the result toward higher
     * rows. A row past the end of the table is replaced by baseIndex. From stage 21 in mode 0, pool
     * is 60, so one more row can come up.
     */
    public final int pickSpawnColor(int baseIndex)
    {
        int table[][] = pieceTable;
        int pool = 50;
        if(GameData.stage >= 21 && gameMode == 0)
            pool = 60;
        int groupIndex = Math.abs(rng.nextInt() % pool + (baseIndex <= -1 ? 0 : 10)) / 10;
        // With baseIndex -1 this can only trigger when the table has fewer rows than the draw
        // allows.
        if(groupIndex > table.length - 1)
            groupIndex = baseIndex;
        return table[groupIndex][0];
    }
    
    /**
     * Turns existing kind 3 cells back to 0 and rerolls color for every cell with kind 0 or kind >=
     * 6. In mode 0 it then places bonusMoves new kind 3 cells on random kind 0 squares. Returns
     * findMatchGroups(), so true means the new board still has no move and the caller should try
     * again.
     */
    public final boolean reshuffleBoard()
    {
        int bonusY = 0;
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
            {
                // Old kind 3 cells are removed first so the bonusMoves count is placed again from
                // scratch.
                if(board[x][y].kind == 3)
                    board[x][y].kind = 0;
                board[x][y].neighborCount = 0;
            }

        }

        // Kind 0 and kinds 6 and 7 get new colors; other kinds keep theirs.
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
                if(board[x][y].kind == 0 || board[x][y].kind >= 6)
                    board[x][y].color = pickSpawnColor(-1);

        }

        if(gameMode == 0)
        {
            for(int i = 0; i < bonusMoves; i++)
            {
                int bonusX;
                // Random squares are drawn until one with kind 0 is found.
                do
                {
                    int draw;
                    bonusX = (draw = Math.abs(rng.nextInt() % 100)) / 10;
                    bonusY = draw % 10;
                } while(board[bonusX][bonusY].kind != 0);
                board[bonusX][bonusY].kind = 3;
            }

        }
        return findMatchGroups();
    }
    
    /**
     * Swaps each square's contents with a random square later in row-major order. Squares with kind
     * >= 4 or kind 2 on either side stay put. Returns true when the result still has no move.
     */
    public final boolean shuffleBoard()
    {
        int targetY = 0;
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
            {
                int index = y + x * 10;
                // For linear index the partner lies in index+1..99. From index 98 on, fewer than
                // two candidates remain, so the pass stops.
                if(100 - index - 1 < 2)
                    break;
                // Example: index 37 gives an offset of 1..62, so the partner index is 38..99 and
                // never leaves the board.
                int offset = Math.abs(rng.nextInt()) % (100 - index - 1) + 1;
                int targetX = (index + offset) / 10;
                targetY = (index + offset) % 10;
                if(board[x][y].kind >= 4 || board[x][y].kind == 2 || board[targetX][targetY].kind >= 4 || board[targetX][targetY].kind == 2)
                    continue;
                swapCells(board[x][y], board[targetX][targetY]);
            }

        }

        return findMatchGroups();
    }
    
    /**
     * Rebuilds matchGroups with every cell that could start a chain of three or more. Returns true
     * when the list is EMPTY, that is when no move exists, so callers loop on it or go to state 8.
     * A cell with kind 0 or 2 counts itself plus each orthogonal neighbour with kind <= 2 whose
     * color matches or whose kind is 1. Two such neighbours give 3, which qualifies. The counts
     * live in neighborCount, so clearMarks must run first.
     */
    public final boolean findMatchGroups()
    {
        clearMarks();
        if(matchGroups == null)
            matchGroups = new Vector();
        else
            matchGroups.removeAllElements();
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
            {
                Cell cell = board[x][y];
                // A plain or kind 2 square counts itself plus every matching neighbour.
                if(cell.kind == 0 || cell.kind == 2)
                {
                    cell.neighborCount = 1;
                    if(x - 1 >= 0 && board[x - 1][y].kind <= 2)
                    {
                        Cell other;
                        if((other = board[x - 1][y]).color == cell.color || other.kind == 1)
                            cell.neighborCount++;
                    }
                    if(x + 1 <= 9 && board[x + 1][y].kind <= 2)
                    {
                        Cell other;
                        if((other = board[x + 1][y]).color == cell.color || other.kind == 1)
                            cell.neighborCount++;
                    }
                    if(y - 1 >= 0 && board[x][y - 1].kind <= 2)
                    {
                        Cell other;
                        if((other = board[x][y - 1]).color == cell.color || other.kind == 1)
                            cell.neighborCount++;
                    }
                    if(y + 1 <= 9 && board[x][y + 1].kind <= 2)
                    {
                        Cell other;
                        if((other = board[x][y + 1]).color == cell.color || other.kind == 1)
                            cell.neighborCount++;
                    }
                } else
                if(cell.kind == 1)
                {
                    // A kind 1 square tries the colors of its kind 0 and kind 2 neighbours as its
                    // own.
                    int colors[] = new int[4];
                    if(x - 1 >= 0 && (board[x - 1][y].kind == 0 || board[x - 1][y].kind == 2))
                        colors[0] = board[x - 1][y].color;
                    if(x + 1 <= 9 && (board[x + 1][y].kind == 0 || board[x + 1][y].kind == 2))
                        colors[1] = board[x + 1][y].color;
                    if(y - 1 >= 0 && (board[x][y - 1].kind == 0 || board[x][y - 1].kind == 2))
                        colors[2] = board[x][y - 1].color;
                    if(y + 1 <= 9 && (board[x][y + 1].kind == 0 || board[x][y + 1].kind == 2))
                        colors[3] = board[x][y + 1].color;
                    // Slots still 0 were never filled and are skipped. The first neighbour color
                    // that yields a group of three or more becomes this cell's color.
                    for(int i = 0; i < colors.length; i++)
                    {
                        if(colors[i] == 0)
                            continue;
                        clearVisited(false);
                        int neighborCount;
                        if((neighborCount = countGroupSize(cell.col, cell.row, colors[i])) >= 3)
                        {
                            cell.color = colors[i];
                            cell.neighborCount = neighborCount;
                            break;
                        }
                    }

                }
                // 3 or more means a chain of three can start here.
                if(cell.neighborCount >= 3)
                    matchGroups.addElement(board[x][y]);
            }

        }

        // countGroupSize leaves selected set on every square it visits, so clear it here without
        // forcing repaints.
        clearVisited(false);
        // The result is inverted: true means matchGroups is empty and no move exists.
        if(matchGroups.size() < 1)
            return true;
        else
            return false;
    }
    
    /**
     * Clears selected everywhere. Squares that had it get redraw set to the argument, so false
     * also drops their pending repaint.
     */
    public final void clearVisited(boolean redraw)
    {
        for(int x = 0; x < 10; x++)
        {
            for(int y = 0; y < 10; y++)
                if(board[x][y].selected)
                {
                    board[x][y].selected = false;
                    board[x][y].redraw = redraw;
                }

        }

    }

    /**
     * Sets defaults; init and startGame reset most of these again for each level.
     */
    public BoardScreen()
    {
        // Indexed by a hint cell's effectLife, 0..3.
        flashIntervals = new int[] {
            100, 100, 500, 1000
        };
        // String indexes for the pause entries in menuIndex order.
        menuIconIds = (new int[] {
            10, 4, 6, 11
        });
        menuIndex = 0;
        countdown = -1;
        blinkStart = -1L;
        dropIntervalMs = 1500;
        blinkPeriod = 500;
        blinkOn = true;
        dropTimerStart = -1L;
        dropBonus = 0;
        dropStep = 1;
        levelGoal = 100;
        dropProgress = levelGoal / 2;
        barMaxWidth = 66;
        gameOverReason = -1;
        bonusMoves = 0;
        specialLinked = false;
        nextPieceSeed = -1;
        comboScore = 0;
        score = 0;
        startScore = 0;
        playerScore = 0;
        opponentScore = 0;
        coins = 0;
        canInteract = true;
        canRetry = true;
        opponentEnergy = 50;
        playerCredits = 50;
        opponentCaptures = 0;
        playerCaptures = 0;
        // The stakes offered in state 18.
        betOptions = (new short[] {
            50, 200
        });
        selectedIndex = 0;
        frameTick = 0;
        spriteFrame = 0;
        swayOffset = 0;
        tickToggle = true;
        stepCounter = 0;
        redrawFlags = 0;
        // Only empty slots here; init fills them with Cell objects.
        cellPool = new Cell[50];
        moveInProgress = false;
        bestMergeScore = -1;
        candidateScore = -1;
        targetCellIndex = -1;
        bestCellIndex = -1;
        bestColor = -1;
        flashOn = true;
        flashToggleTime = -1L;
        moveCursorOn = true;
        flickerCount = -1L;
        flickerStart = -1L;
        stateStartTime = -1L;
        headCell = null;
        hintCell = null;
        lastCell = null;
        spawnCell = null;
        tempCell = new Cell();
        cursorX = 0;
        cursorY = 0;
        prevX = 0;
        prevY = 0;
        targetX = -1;
        targetY = -1;
        selectX = -1;
        selectY = -1;
        animX = -1;
        animY = -1;
        nextState = -1;
        nextSubState = -1;
        spawnSpecial = false;
        chainDirection = -1;
        chainLength = 0;
        chainSpecialCount = 0;
        isDragging = false;
        isSelecting = false;
        messageLines = null;
        messageKind = 0;
        messageIcon = -1;
        statTotals = new int[4];
        pendingEffect = -1;
        lastFrameValue = 0;
        retryCount = 0;
        groupSize = 0;
        // Each fresh cell adds 2 to a merge score.
        dropRate = 2;
    }

    /**
     * Runs once per class, so all instances share one Random.
     */
    static 
    {
        rng = new Random();
    }
}
