import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that runs the 10x10 board. gameMode 0 is paid for with coins; gameMode 1 alternates turns
 * between the player and a side whose moves come from the search in state 10. The state field
 * drives both updateFrame and render. board[col][row] is drawn at x = col*18+9 and y = row*18+80, so the
 * first index (col, cursorRow) moves horizontally on screen and the second (row, cursorCol)
 * vertically.
 */
public final class BoardScreen extends BaseScreen
{
    private byte rank = 0;
    private byte maxRank = 0;
    private boolean hintShown = false;
    public int spareLimit = 10;
    public static boolean cheatEnabled = false;
    private static boolean swayDirection = true;

    public int[] flashIntervals;
    public int[] menuIconIds;
    public int menuIndex;
    public int startLevel;
    public int gameMode;
    public int state;
    public int countdown;
    public long blinkStart;
    public int dropIntervalMs;
    public int blinkPeriod;
    public boolean blinkOn;
    public long dropTimerStart;
    public int dropBonus;
    public int dropStep;
    public int levelGoal;
    public int dropProgress;
    public int barMaxWidth;
    public boolean isPlayerTurn;
    public static Random rng;
    public int puzzleMode;
    public byte bonusMoves;
    public boolean specialLinked;
    public int nextPieceSeed;
    public int comboScore;
    public int score;
    public int startScore;
    public int playerScore;
    public int opponentScore;
    public short coins;
    public boolean canInteract;
    public boolean canRetry;
    public int playerEnergy;
    public int playerCredits;
    public int opponentCaptures;
    public int playerCaptures;
    public short[] betOptions;
    public int selectedIndex;
    public int frameTick;
    public int spriteFrame;
    public int swayOffset;
    public boolean tickToggle;
    public int stepCounter;
    public int maxSteps;
    public int redrawFlags;
    public Cell[] cellPool;
    public boolean moveInProgress;
    public int bestMergeScore;
    public byte[] pathCells;
    public byte[] mergePath;
    public int candidateScore;
    public int targetCellIndex;
    public int bestCellIndex;
    public int bestColor;
    public int[][] pieceTable;
    public int[][] playerPieceTable;
    public Cell[][] board;
    public Vector matchGroups;
    public boolean flashOn;
    public long flashToggleTime;
    public boolean moveCursorOn;
    public long flickerCount;
    public long flickerStart;
    public long stateStartTime;
    public Cell headCell;
    public Cell hintCell;
    public Cell lastCell;
    public Cell spawnCell;
    public Cell tempCell;
    public int cursorRow;
    public int cursorCol;
    public int prevRow;
    public int prevCol;
    public int targetRow;
    public int targetCol;
    public int selectRow;
    public int selectCol;
    public int animRow;
    public int animCol;
    public int nextState;
    public int nextSubState;
    public boolean spawnSpecial;
    public int chainDirection;
    public int chainLength;
    public int chainSpecialCount;
    public boolean isDragging;
    public boolean isSelecting;
    public byte[][] messageLines;
    public int messageKind;
    public int messageIcon;
    public int[] statTotals;
    public int pendingEffect;
    private int lastFrameValue;
    private int retryCount;
    public Vector mergeCandidates;
    public int groupSize;
    public int dropRate;
    
    /**
     * Corner jump used by keys 1, 3, 7 and 9; ignored while dragging. The 3x3 around the old
     * position is repainted.
     */
    private void moveCursor(int row, int col)
    {
        if(!isDragging)
        {
            prevRow = cursorRow;
            prevCol = cursorCol;
            cursorRow = row;
            cursorCol = col;
            for(int i = -1; i < 2; i++)
            {
                for(int j = -1; j < 2; j++)
                    if(i + prevRow >= 0 && j + prevCol >= 0 && i + prevRow <= 9 && j + prevCol <= 9)
                        board[i + prevRow][j + prevCol].redraw = true;

            }

        }
    }
    
    public final int getLabelStyle()
    {
        return gameMode;
    }
    
    /**
     * Exchanges kind, color, effect and effectLife while the Cell objects stay on their squares (col and row untouched).
     * hintCell follows its bonus to the other square.
     */
    public final void swapCells(Cell a, Cell b)
    {
        tempCell.kind = a.kind;
        tempCell.color = a.color;
        tempCell.effect = a.effect;
        tempCell.effectLife = a.effectLife;
        a.kind = b.kind;
        a.color = b.color;
        a.effect = b.effect;
        a.effectLife = b.effectLife;
        b.kind = tempCell.kind;
        b.color = tempCell.color;
        b.effect = tempCell.effect;
        b.effectLife = tempCell.effectLife;
        if(hintCell == b)
        {
            hintCell = a;
            return;
        }
        if(hintCell == a)
            hintCell = b;
    }
    
    /**
     * Applies upgradeCell to the four orthogonal neighbours and returns true if any of them
     * changed.
     */
    public final boolean hasNeighborInGroup(int y, int x)
    {
        boolean flag = false;
        if(y + 1 <= 9)
            flag |= upgradeCell(board[y + 1][x]);
        if(y - 1 >= 0)
            flag |= upgradeCell(board[y - 1][x]);
        if(x + 1 <= 9)
            flag |= upgradeCell(board[y][x + 1]);
        if(x - 1 >= 0)
            flag |= upgradeCell(board[y][x - 1]);
        return flag;
    }
    
    /**
     * Runs the entry actions for state i, then stores it and refreshes the soft keys. state is
     * assigned after the switch, so cases that read state still see the previous one.
     */
    public final void setState(int i)
    {
        switch(i)
        {
        case 0:
            MusicPlayer.play(2, false);
            startGame();
            break;

        case 1:
            if(gameMode == 1)
            {
                if(isPlayerTurn)
                    canInteract = true;
                else
                    canRetry = true;
                redrawFlags |= 0x8000;
            }
            stateStartTime = System.currentTimeMillis();
            break;

        // Paid shuffle: leftValue coins in mode 0. In mode 1 it costs 25 credits on the player's
        // turn or 25 energy on the other side's.
        case 3:
            if(gameMode == 0)
            {
                coins -= leftLabelSize;
                redrawFlags |= 0x10;
                break;
            }
            if(isPlayerTurn)
            {
                playerCredits -= 25;
                canRetry = false;
                canInteract = true;
                redrawFlags |= 0x20;
                break;
            }
            playerEnergy -= 25;
            countdown = 10;
            canInteract = false;
            canRetry = true;
            redrawFlags |= 0x8040;
            break;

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

        // Level intro text. Levels come in groups of 7, so stage 8 shows 2 and 2. k maps stage % 7
        // values 0..6 to 0,1,2,0,3,4,5 to pick the text. For k 0 the reward (stage/7*10+20)/2 is
        // inserted, e.g. 20 at stage 14.
        case 14:
            byte byte0 = GameData.stage;
            frameImage = GameData2.concatStrings(55, 144, true);
            frameImage = GameData2.replaceBytes(frameImage, GameData2.fontCodeB, GameData2.toAsciiBytes((byte0 / 7) + 1));
            frameImage = GameData2.replaceBytes(frameImage, GameData2.fontCodeC, GameData2.toAsciiBytes((byte0 % 7) + 1));
            int k = byte0 % 7;
            if(k == 3)
                k = 0;
            else
            if(k > 3)
                k--;
            byte[] text;
            if(byte0 == 41)
                text = GameData2.langStrings[153];
            else
                text = GameData2.langStrings[k + 56];
            if(k == 0)
                text = GameData2.replaceBytes(text, GameData2.fontCodeD, GameData2.toAsciiBytes(((byte0 / 7) * 10 + 20) >> 1));
            frameImage = GameData2.concatWithSeparator(frameImage, text, true);
            itemImages = GameData2.splitLines(frameImage, 162, (byte)5);
            redrawFlags |= 0xda95;
            break;

        case 17:
            // advanceLevel has already raised stage, so stage - 1 is the level just finished.
            byte byte1 = GameData.stage;
            int l = (byte1 - 1) % 7;
            if(l == 3)
                l = 0;
            else
            if(l > 3)
                l--;
            if(l != 5)
            {
                frameImage = GameData2.langStrings[l + 97];
                if(l == 0)
                {
                    int i1 = (byte1 / 7) * 10 + 20 >> 1;
                    frameImage = GameData2.replaceBytes(frameImage, GameData2.fontCodeD, GameData2.toAsciiBytes(i1));
                }
                frameImage = GameData2.concatWithSeparator(GameData2.langStrings[96], frameImage, true);
            } else
            if(GameData.stage == 42)
                frameImage = GameData2.concatStrings(62, 118, true);
            else
                frameImage = GameData2.langStrings[117];
            itemImages = GameData2.splitLines(frameImage, 144, (byte)5);
            // fall through

        case 15:
            redrawFlags |= 0xda95;
            break;

        case 16:
            redrawFlags |= 0xda95;
            itemImages = GameData2.splitLines(GameData2.langStrings[54], 162, (byte)5);
            break;

        case 18:
            redrawFlags = 8704;
            titleImage = GameData2.langStrings[105];
            break;

        case 19:
            itemImages = GameData2.splitLines(GameData2.langStrings[109], 162, (byte)5);
            redrawFlags |= 0xda6d;
            break;

        case 20:
            // Final totals are score plus 50 per emptied row plus 2 per capture, e.g. 120 + 2*50 +
            // 7*2 = 234. A tie is not a win.
            int j = playerScore + countCleared(true) * 50 + playerCaptures * 2;
            int k1 = opponentScore + countCleared(false) * 50 + opponentCaptures * 2;
            if(j > k1)
            {
                GameData.bestScore += betOptions[selectedIndex];
                frameImage = GameData2.replaceBytes(GameData2.langStrings[115], GameData2.fontCodeD, GameData2.toAsciiBytes((long)betOptions[selectedIndex]));
                itemImages = GameData2.splitLines(frameImage, 180, (byte)5);
                GameData.saveGame();
            } else
            {
                itemImages = GameData2.splitLines(GameData2.langStrings[116], 180, (byte)5);
            }
            titleImage = GameData2.langStrings[110];
            redrawFlags |= 0x200;
            break;

        case 21:
            titleImage = null;
            menuIndex = 0;
            // state still holds the old value here. States below 21 are remembered so the first
            // menu entry can return to them.
            MusicPlayer.stop();
            if(state < 21)
                startLevel = state;
            onVisibilityChanged();
            break;

        case 22:
            selection = 0;
            break;

        case 23:
            scroll = 0;
            titleImage = GameData2.langStrings[6];
            onVisibilityChanged();
            break;

        case 24:
            itemImages = GameData2.splitLines(GameData2.langStrings[18], 162, (byte)5);
            onVisibilityChanged();
            break;
        }
        state = i;
        refreshRedrawFlags();
    }
    
    /**
     * Picks the soft-key labels for the current state; an open message overrides them. When
     * setSoftKeyIds returns true, 0x200 makes render repaint the soft keys.
     */
    public final void refreshRedrawFlags()
    {
        boolean flag = false;
        if(messageLines != null)
        {
            flag |= setSoftKeys(139, 0, 130, 0);
            if(flag)
                redrawFlags |= 0x200;
            return;
        }
        switch(state)
        {
        case 0:
            flag |= setSoftKeys(149, 2, 130, 0);
            break;

        case 1:
        case 9:
        case 10:
        case 11:
        case 12:
            if(isSelecting)
            {
                flag |= setSoftKeys(-1, 0, 130, 0);
                redrawFlags |= 0x300;
            } else
            {
                flag |= setSoftKeys(149, 2, 130, 0);
            }
            break;

        case 3:
            flag |= setSoftKeys(149, 2, 130, 0);
            break;

        case 13:
            flag |= setSoftKeys(131, 1, 132, 1);
            break;

        case 14:
            flag |= setSoftKeys(133, 0, 130, 0);
            break;

        case 15:
            if(puzzleMode == 0)
                flag |= setSoftKeys(139, 0, 130, 0);
            else
            if(puzzleMode == 1)
                flag |= setSoftKeys(134, 0, 135, 0);
            else
            if(puzzleMode == 2)
                flag |= setSoftKeys(140, 0, 141, 0);
            break;

        case 16:
            flag |= setSoftKeys(134, 0, 135, 0);
            break;

        case 17:
            flag |= setSoftKeys(139, 0, 130, 0);
            break;

        case 18:
            flag |= setSoftKeys(140, 0, 141, 0);
            break;

        case 19:
            flag |= setSoftKeys(140, 0, 130, 0);
            break;

        case 20:
            flag |= setSoftKeys(139, 0, 130, 0);
            break;

        case 21:
            flag |= setSoftKeys(143, 0, -1, 0);
            break;

        case 22:
            flag |= setSoftKeys(148, 0, 130, 0);
            break;

        case 23:
            flag |= setSoftKeys(-1, 0, 130, 0);
            break;

        case 24:
            flag |= setSoftKeys(134, 0, 135, 0);
            break;
        }
        if(flag)
            redrawFlags |= 0x200;
    }
    
    /**
     * Shows the message tied to mask at most once, as recorded in GameData.playTime; mask 4
     * repeats every time. The bit is recorded even when nothing is shown (GameData.vibrateOn
     * false, or mode 1), and in that case any open message is closed.
     */
    public final void showHint(int mask)
    {
        if((GameData.playTime & mask) != mask || mask == 4)
        {
            GameData.playTime |= mask;
            if(!GameData.vibrateOn || gameMode == 1)
            {
                clearBoard(false);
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
        refreshRedrawFlags();
    }
    
    /**
     * Ignored while a message of the same kind is open. Every caller passes kind 2, so the first
     * message wins until clearBoard resets messageKind. With i of -1, only string j is used.
     */
    public final void setMessage(int i, int j, int k, int l)
    {
        if(k == messageKind)
        {
            return;
        } else
        {
            messageIcon = l;
            messageKind = k;
            if(i == -1)
                messageLines = GameData2.splitLines(GameData2.langStrings[j], 160, (byte)0);
            else
                messageLines = GameData2.splitLines(GameData2.concatStrings(i, j, true), 160, (byte)0);
            return;
        }
    }
    
    /**
     * Resets the board and all per-level fields for GameData.stage (mode 0) or for level 42 +
     * selectedIndex (mode 1), then rerolls until a move exists.
     */
    public final void startGame()
    {
        int i = GameData.stage;
        bonusMoves = GameData.hintsUsed;
        maxRank = GameData.lives;
        GameData.completed = i != 42;
        if(gameMode == 1)
        {
            i = 42 + selectedIndex;
            playerPieceTable = GameData2.getLevelCoordinates(i);
            // Bet 0 starts both credits and energy at the full amount (50); bet 1 at half of it
            // (200 >> 1 = 100).
            int j = selectedIndex != 0 ? betOptions[selectedIndex] >> 1 : betOptions[selectedIndex];
            playerCredits = playerEnergy = j;
            playerCaptures = opponentCaptures = 0;
            spareLimit = selectedIndex != 0 ? 15 : 20;
        } else
        {
            coins = GameData.bestScore;
            score = GameData.totalPoints;
            startScore = score;
            redrawFlags |= 0x810;
        }
        int ai[][] = GameData2.getLevelGrid(i);
        pieceTable = GameData2.getLevelCoordinates(i);
        if(board == null)
        {
            board = new Cell[10][10];
            for(int k = 0; k < 10; k++)
            {
                for(int l = 0; l < 10; l++)
                    board[k][l] = new Cell(k, l, ai[k][l]);

            }

        } else
        {
            for(int i1 = 0; i1 < 10; i1++)
            {
                for(int j1 = 0; j1 < 10; j1++)
                {
                    int k1 = ai[i1][j1];
                    // On reuse, grid values above 1 are stored 4 higher: 2 becomes 6 and 3 becomes
                    // 7.
                    board[i1][j1].kind = k1 <= 1 ? k1 : k1 + 4;
                    board[i1][j1].color = -1;
                    board[i1][j1].fresh = true;
                    board[i1][j1].effect = 0;
                    board[i1][j1].next = null;
                }

            }

        }
        redrawFlags |= 4;
        int l1 = GameData.stage / 7;
        // Both prices drop by 2 per group of 7 stages, and by another 2 past the second level of a
        // group (leftValue) or past the sixth (rightValue). Stage 9 gives leftValue 26 and
        // rightValue 28.
        leftLabelSize = (byte)(30 - (l1 + (GameData.stage % 7 <= 1 ? 0 : 1)) * 2);
        rightLabelSize = (byte)(30 - (l1 + (GameData.stage % 7 <= 5 ? 0 : 1)) * 2);
        moveInProgress = false;
        bestMergeScore = -1;
        pathCells = null;
        dropIntervalMs = 1500;
        dropBonus = 0;
        dropStep = 1;
        // The drop bar starts half full.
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
        cursorRow = 4;
        cursorCol = 4;
        prevRow = 0;
        prevCol = 0;
        targetRow = -1;
        targetCol = -1;
        selectRow = -1;
        selectCol = -1;
        animRow = -1;
        animCol = -1;
        nextState = -1;
        nextSubState = -1;
        spawnSpecial = false;
        chainDirection = -1;
        chainLength = 0;
        chainSpecialCount = 0;
        isDragging = false;
        isSelecting = false;
        messageLines = (byte[][])null;
        itemImages = (byte[][])null;
        titleImage = null;
        playerScore = 0;
        opponentScore = 0;
        isPlayerTurn = true;
        canInteract = false;
        canRetry = true;
        countdown = -1;
        nextPieceSeed = -1;
        for(int i2 = 0; i2 < statTotals.length; i2++)
            statTotals[i2] = 0;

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
        int i = 0;
        pathCells = new byte[start.pathLength];
        Cell cell = start;
        while(cell != null) 
        {
            pathCells[i] = (byte)(cell.col * 10 + cell.row);
            cell = cell.next;
            i++;
        }
    }
    
    /**
     * Builds one path through both chains. start's cells go in reverse at 0..j-1, the middle
     * square i at j, then append's cells from j+1 on. With pathLength 2 and 3 the array has 6 entries and
     * the middle sits at index 2.
     */
    public final void recordMerge(Cell start, Cell append, int i)
    {
        int j = start.pathLength;
        int k = append.pathLength;
        int l = 0;
        mergePath = new byte[j + k + 1];
        mergePath[j] = (byte)i;
        Cell cell = start;
        for(int i1 = j - 1; cell != null;)
        {
            mergePath[i1] = (byte)(cell.col * 10 + cell.row);
            cell = cell.next;
            i1--;
        }

        Cell cell1;
        for(l = j + 1; append != null; l++)
        {
            cell1 = append;
            mergePath[l] = (byte)(cell1.col * 10 + cell1.row);
            append = append.next;
        }

    }
    
    /**
     * Index of the row whose first column equals value, or -1.
     */
    public final int indexOfRow(int[][] table, int value)
    {
        for(int i1 = 0; i1 < table.length; i1++)
            if(value == table[i1][0])
                return i1;

        return -1;
    }
    
    /**
     * Subtracts amount from the row whose first column is type, in pieceTable, or in
     * playerPieceTable when uiCheck is set; the count never goes below 0. Unknown types are
     * ignored. MusicPlayer.play receives 7 instead of 3 when this call empties a row that had pieces. It
     * is not called once every row is empty or while specialLinked is set.
     */
    private void consumePieces(int type, int amount, boolean uiCheck, boolean flag)
    {
        int ai[][] = uiCheck ? playerPieceTable : pieceTable;
        int i1 = indexOfRow(ai, type);
        if(i1 != -1)
        {
            int j1 = 3;
            if(ai[i1][1] - amount > 0)
            {
                ai[i1][1] -= amount;
            } else
            {
                if(ai[i1][1] != 0)
                    j1 = 7;
                ai[i1][1] = 0;
            }
            int k1 = 0;
            for(int l1 = 0; l1 < ai.length; l1++)
                k1 += ai[l1][1];

            if(k1 > 0 && !specialLinked)
                MusicPlayer.play(j1, false);
        }
    }
    
    private void consumePieces(int color, int i, boolean flag)
    {
        consumePieces(color, i, flag, false);
    }
    
    /**
     * Counts rows with nothing left. Both tables are read up to pieceTable.length, so
     * playerPieceTable needs at least that many rows.
     */
    private int countCleared(boolean uiCheck)
    {
        int i = 0;
        for(int j = 0; j < pieceTable.length; j++)
            if(uiCheck)
            {
                if(pieceTable[j][1] == 0)
                    i++;
            } else
            if(playerPieceTable[j][1] == 0)
                i++;

        return i;
    }
    
    /**
     * Returns the color of the first chain cell with kind 0, 5 or 2, or -1 when there is none, for example
     * when the chain holds only kind 1 cells.
     */
    private int findChainColor(Cell first)
    {
        for(Cell cell = first; cell != null; cell = cell.next)
            if(cell.kind == 0 || cell.kind == 5 || cell.kind == 2)
                return cell.color;

        return -1;
    }
    
    /**
     * Extends the drag from `from` onto the neighbour `to`. From an ordinary cell, `to` needs kind <=
     * 2 and either the chain's color (findChainColor) or kind 1. While the chain has no color yet, a kind-1
     * `from` accepts any such `to`. From a kind 3 cell the only step allowed is onto one kind 0 cell;
     * that sets specialLinked, which blocks every further link.
     */
    public final boolean tryLink(Cell from, Cell to)
    {
        if(from.kind != 3 && !specialLinked)
        {
            int i = findChainColor(headCell);
            if(to.kind <= 2)
            {
                if(from.kind == 1 && i == -1)
                {
                    to.selected = true;
                    to.redraw = true;
                    chainLength++;
                    from.next = to;
                    return true;
                }
                if(to.color == i || to.kind == 1)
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
     * Backing up only works when cell2 links straight to cell1, that is when the cursor returns to
     * the previous square. The link counters are undone.
     */
    public final boolean unlinkCell(Cell cell1, Cell cell2)
    {
        if(cell2.next == cell1)
        {
            if(cell2.kind == 3)
                specialLinked = false;
            cell1.selected = false;
            cell1.redraw = true;
            cell2.next = null;
            cell2.moveDir = 0;
            if(cell1.kind == 1)
                chainSpecialCount--;
            chainLength--;
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * kind 6 becomes 0 and kind 7 becomes 6, each worth 5 points unless specialLinked is set. doubled blocks a
     * second step within the same move, so a 7 never reaches 0 at once; resetBoardFlags clears doubled.
     */
    public final boolean upgradeCell(Cell cell)
    {
        if(cell.kind == 6 && !cell.doubled)
        {
            cell.kind = 0;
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
     * reach past col 9 into the side panels (4 upper, 8 lower, chosen by row) or above row 0 into the
     * strip repainted by bit 2.
     */
    public final void updateStatusFlags()
    {
        if(prevRow == 0 || prevRow >= 8 || prevCol == 0 || prevCol == 9)
            redrawFlags |= 1;
        if(gameMode == 1 && chainLength > 1 && (prevCol <= 1 && prevRow >= 8))
            redrawFlags |= 4;
        if(gameMode == 1 && chainLength > 1 && prevRow >= 8)
        {
            if(prevCol <= 6)
                redrawFlags |= 4;
            if(prevCol >= 4)
                redrawFlags |= 8;
        }
        if(gameMode == 1 && chainLength > 1 && prevCol == 0)
            redrawFlags |= 3;
    }
    
    /**
     * Closes the message box and repaints the soft keys and board border, plus the coin area in
     * mode 0. With redraw set, every board cell repaints too.
     */
    private void clearBoard(boolean redraw)
    {
        messageLines = (byte[][])null;
        messageIcon = -1;
        pendingEffect = -1;
        messageKind = 0;
        redrawFlags |= 0x200;
        redrawFlags |= 1;
        if(gameMode == 0)
            redrawFlags |= 0x80;
        if(!redraw)
            return;
        for(int i = 0; i < 10; i++)
        {
            for(int j = 0; j < 10; j++)
                board[i][j].redraw = true;

        }

    }
    
    /**
     * After a chain resolves, pulls every board cell beyond headCell in its moveDir direction into the
     * chain, stopping at kind 2 or kind > 4. It then prepends chainLength - i fresh pool cells whose
     * values will slide in. Unless a special is sliding, that direction becomes chainDirection.
     * Afterwards headCell points at the new pool cells and selectRow/selectCol at the last pulled
     * board cell.
     */
    private void extendChain(int i)
    {
        int j = headCell.moveDir;
        int k = headCell.col;
        int l = headCell.row;
        switch(j)
        {
        case 4:
            for(k++; k <= 9 && board[k][l].kind <= 4 && board[k][l].kind != 2; k++)
            {
                board[k][l].next = headCell;
                board[k][l].pathLength = j;
                board[k][l].moveDir = j;
                headCell = board[k][l];
            }

            break;

        case 8:
            for(k--; k >= 0 && board[k][l].kind <= 4 && board[k][l].kind != 2; k--)
            {
                board[k][l].next = headCell;
                board[k][l].pathLength = j;
                board[k][l].moveDir = j;
                headCell = board[k][l];
            }

            break;

        case 16:
            for(l++; l <= 9 && board[k][l].kind <= 4 && board[k][l].kind != 2; l++)
            {
                board[k][l].next = headCell;
                board[k][l].pathLength = j;
                board[k][l].moveDir = j;
                headCell = board[k][l];
            }

            break;

        case 32:
            for(l--; l >= 0 && board[k][l].kind <= 4 && board[k][l].kind != 2; l--)
            {
                board[k][l].next = headCell;
                board[k][l].pathLength = j;
                board[k][l].moveDir = j;
                headCell = board[k][l];
            }

            break;
        }
        if(!spawnSpecial)
            chainDirection = j;
        Cell cell = createChain(chainLength - i);
        Cell cell1 = cell;
        Cell cell2 = null;
        Cell cell3 = headCell;
        for(; cell1 != null; cell1 = cell1.next)
        {
            if(cell1.next == null)
                cell2 = cell1;
            int l1;
            if(gameMode == 1)
                l1 = selectedIndex == 0 ? 75 : 15;
            else
                l1 = 90;
            // Most new cells keep their random color. Draws above the threshold reroll it with
            // chooseColor so it differs from the board neighbours of the matching chain cell. In
            // mode 0 the threshold is 90, so only 91..99 reroll. Mode 1 rerolls more: threshold 75
            // with the small bet, 15 with the large one.
            if(Math.abs(rng.nextInt() % 100) > l1)
                chooseColor(cell1, neighborColors(cell3));
            cell3 = cell3.next;
        }

        // The tail of the new cells joins the old head, so the slide in state 2 runs through both.
        cell2.next = headCell;
        selectRow = headCell.col;
        selectCol = headCell.row;
        headCell = cell;
    }
    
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
    public final void finishChain(int i)
    {
        if(i > 5)
        {
            Cell cell;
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
     * Key handling for every state. Codes 48..57 are the digit keys 0..9.
     */
    public final void handleKey()
    {
        // Outside states 1 and 13, and whenever a message is open, the centre key (-5 or 5) acts
        // as -6.
        if((messageLines != null || state != 1 && state != 13) && (keyCode == -5 || keyCode == 53))
            keyCode = -6;
        if(messageLines != null)
        {
            if(keyCode == -6 || keyCode == -7)
            {
                if(keyCode == -7)
                    setActive(true);
                clearBoard(true);
                refreshRedrawFlags();
            }
            // With a message open, only state 8 goes on to handle the key.
            if(state != 8)
                return;
        }
        // Test keys, active only while cheatEnabled is set.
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
                    playerEnergy = 0;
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
                refreshRedrawFlags();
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
            prevRow = cursorRow;
            prevCol = cursorCol;
            // Codes -1/-2 and keys 2/8 step cursorCol (screen y); -3/-4 and keys 4/6 step
            // cursorRow (screen x). While dragging, each step either links the next square or
            // unlinks back onto the previous one.
            switch(keyCode)
            {
            case -1:
            case 50:
                if(cursorCol > 0)
                {
                    if(isDragging)
                    {
                        Cell cell = board[cursorRow][cursorCol];
                        Cell cell1 = board[cursorRow][cursorCol - 1];
                        if(cell1.selected)
                        {
                            if(unlinkCell(cell, cell1))
                                cursorCol--;
                        } else
                        if(tryLink(cell, cell1))
                        {
                            // moveDir records the direction of the link leaving this cell: 16 toward
                            // smaller row, 32 larger row, 4 smaller col, 8 larger col.
                            cell.moveDir = 16;
                            cursorCol--;
                        }
                    } else
                    {
                        cursorCol--;
                    }
                }
                break;

            case -2:
            case 56:
                if(cursorCol < 9)
                {
                    if(isDragging)
                    {
                        Cell cell2 = board[cursorRow][cursorCol];
                        Cell cell3 = board[cursorRow][cursorCol + 1];
                        if(cell3.selected)
                        {
                            if(unlinkCell(cell2, cell3))
                                cursorCol++;
                        } else
                        if(tryLink(cell2, cell3))
                        {
                            cell2.moveDir = 32;
                            cursorCol++;
                        }
                    } else
                    {
                        cursorCol++;
                    }
                }
                break;

            case -3:
            case 52:
                if(cursorRow > 0)
                {
                    if(isDragging)
                    {
                        Cell cell4 = board[cursorRow][cursorCol];
                        Cell cell5 = board[cursorRow - 1][cursorCol];
                        if(cell5.selected)
                        {
                            if(unlinkCell(cell4, cell5))
                                cursorRow--;
                        } else
                        if(tryLink(cell4, cell5))
                        {
                            cell4.moveDir = 4;
                            cursorRow--;
                        }
                    } else
                    {
                        cursorRow--;
                    }
                }
                break;

            case -4:
            case 54:
                if(cursorRow < 9)
                {
                    if(isDragging)
                    {
                        Cell cell6 = board[cursorRow][cursorCol];
                        Cell cell7 = board[cursorRow + 1][cursorCol];
                        if(cell7.selected)
                        {
                            if(unlinkCell(cell6, cell7))
                                cursorRow++;
                        } else
                        if(tryLink(cell6, cell7))
                        {
                            cell6.moveDir = 8;
                            cursorRow++;
                        }
                    } else
                    {
                        cursorRow++;
                    }
                }
                break;

            // Keys 1, 3, 7 and 9 jump to the corners (0,0), (9,0), (0,9) and (9,9).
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
                setActive(true);
                break;

            case -6: 
                // The paid-action menu (state 13) opens only when the cheaper action is
                // affordable: leftValue coins in mode 0 (never above rightValue), or 25 credits on
                // the player's turn in mode 1.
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
                        Cell cell8;
                        // A drag can start on any cell with kind <= 3.
                        if((cell8 = board[cursorRow][cursorCol]).kind <= 3)
                        {
                            isDragging = true;
                            clearVisited(true);
                            resetBoardFlags(true);
                            chainLength = 1;
                            if(cell8.kind == 1)
                                chainSpecialCount = 1;
                            else
                                chainSpecialCount = 0;
                            cell8.selected = true;
                            headCell = cell8;
                        }
                        break;
                    }
                    boolean flag = false;
                    int i1 = findChainColor(headCell);
                    // A chain longer than 2 with no color yet cannot be finished, so the drag
                    // continues.
                    if(chainLength > 2 && i1 == -1)
                        return;
                    lastCell = board[cursorRow][cursorCol];
                    isDragging = false;
                    Cell cell9 = headCell;
                    int k1 = 0;
                    int i2 = 0;
                    int k2 = 1;
                    // Chains of three or more resolve. Kind 2 cells in them turn to 0 and are not
                    // counted as linked.
                    if(chainLength > 2)
                    {
                        if(chainLength <= 5)
                            pendingEffect = 2048;
                        // Each cell's pathLength receives the direction of the link entering it;
                        // animateLinks reads it during state 2.
                        cell9.pathLength = cell9.moveDir;
                        for(; cell9 != null; cell9 = cell9.next)
                        {
                            if(cell9.kind == 2)
                            {
                                k1++;
                                cell9.kind = 0;
                            } else
                            if(cell9.kind <= 1)
                            {
                                if(cell9.kind == 1)
                                    i2++;
                                cell9.kind = 5;
                            }
                            flag = hasNeighborInGroup(cell9.col, cell9.row);
                            if(cell9.next != null)
                                cell9.next.pathLength = cell9.moveDir;
                            // A cell's fresh flag pays once: its first clear gives a coin in mode 0, or a
                            // credit and a capture in mode 1.
                            if(cell9.fresh && cell9.kind == 5)
                            {
                                cell9.fresh = false;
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
                            if(cell9.effect > 0 && gameMode == 0)
                            {
                                // Effect 1 doubles the chain. Effect 2 delays the next drop tick by 1000 ms
                                // per chain cell. Effect 3 upgrades every kind 6/7 cell and turns every kind
                                // 2 cell back to 0.
                                switch(cell9.effect)
                                {
                                case 1:
                                    k2 = 2;
                                    break;

                                case 2:
                                    dropBonus = chainLength * 1000;
                                    break;

                                case 3:
                                    for(int i3 = 0; i3 < 10; i3++)
                                    {
                                        for(int k3 = 0; k3 < 10; k3++)
                                            if(board[i3][k3].kind >= 6)
                                                upgradeCell(board[i3][k3]);
                                            else
                                            if(board[i3][k3].kind == 2)
                                            {
                                                board[i3][k3].kind = 0;
                                                board[i3][k3].redraw = true;
                                            }

                                    }

                                    break;
                                }
                                cell9.effect = 0;
                                cell9.effectLife = 0;
                                hintCell = null;
                            }
                            cell9.selected = false;
                            cell9.redraw = true;
                        }

                        int linked = chainLength - k1;
                        consumePieces(i1, linked * k2, false, k1 > 0 || flag);
                        if(gameMode == 0)
                        {
                            // Example: 5 linked cells, one kind 1 cell, doubled: 5*3*2*2 = 60. Two
                            // linked cells score 0.
                            int l2 = linked * (linked - 2) * (i2 + 1) * k2;
                            if(linked > statTotals[0])
                                statTotals[0] = linked;
                            if(l2 > statTotals[1])
                                statTotals[1] = l2;
                            statTotals[3] += l2;
                            score += l2;
                        } else
                        {
                            playerScore += scoreChain(chainLength, i2);
                        }
                        // finishChain can shorten chainLength by one, so extendChain then adds one
                        // fresh cell fewer.
                        finishChain(linked);
                        if(linked > 0)
                            extendChain(k1);
                        int j3 = 1 * linked;
                        if(dropProgress + j3 > levelGoal)
                            dropProgress = levelGoal;
                        else
                            dropProgress += j3;
                        score += 5 * k1;
                        // A live bonus loses one use per chain and vanishes at 0. Chains add to
                        // comboScore only while no bonus is on the board.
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
                        redrawFlags |= 0x1804;
                        state = 2;
                    } else
                    if(chainLength == 2 && specialLinked)
                    {
                        headCell.kind = 0;
                        headCell.color = -1;
                        cell9 = headCell;
                        headCell.next.selected = false;
                        cell9.selected = false;
                        headCell.redraw = true;
                        hasNeighborInGroup(headCell.col, headCell.row);
                        if(headCell.fresh)
                        {
                            headCell.fresh = false;
                            redrawFlags |= 0x10;
                            coins++;
                            statTotals[2]++;
                        }
                        int j2 = headCell.next.color;
                        int l3 = 0;
                        for(int l4 = 0; l4 < 10; l4++)
                        {
                            for(int l5 = 0; l5 < 10; l5++)
                                if(board[l4][l5].color == j2 && (board[l4][l5].kind == 0 || board[l4][l5].kind == 2))
                                {
                                    board[l4][l5].redraw = true;
                                    board[l4][l5].kind = 0;
                                    board[l4][l5].color = -1;
                                    hasNeighborInGroup(l4, l5);
                                    if(board[l4][l5].fresh)
                                    {
                                        board[l4][l5].fresh = false;
                                        redrawFlags |= 0x10;
                                        coins++;
                                        statTotals[2]++;
                                    }
                                    if(hintCell == board[l4][l5])
                                    {
                                        hintCell.effect = 0;
                                        hintCell.effectLife = 0;
                                        hintCell = null;
                                    }
                                    l3++;
                                }

                        }

                        consumePieces(j2, l3, false);
                        specialLinked = false;
                        redrawFlags |= 0x804;
                        if(hintCell == null)
                            comboScore += l3;
                        stepCounter = 0;
                        maxSteps = 4;
                        bonusMoves--;
                        int i4 = 0;
                        for(int i5 = 0; i5 < pieceTable.length; i5++)
                            i4 += pieceTable[i5][1];

                        // Emptying pieceTable this way wins the level through the countdown in
                        // state 1.
                        if(i4 == 0)
                            countdown = 0;
                        nextPieceSeed = indexOfRow(pieceTable, j2);
                        state = 4;
                        MusicPlayer.play(8, false);
                    } else
                    {
                        resetBoardFlags(true);
                        stateStartTime = System.currentTimeMillis();
                    }
                } else
                {
                    // Swap selection. The first press picks a square; a second press on the same
                    // square cancels, on another it starts the swap in state 7. Squares with kind >=
                    // 4 or kind 2 cannot take part.
                    if(selectRow == -1 && selectCol == -1)
                    {
                        if(board[cursorRow][cursorCol].kind >= 4 || board[cursorRow][cursorCol].kind == 2)
                            return;
                        selectRow = cursorRow;
                        selectCol = cursorCol;
                        break;
                    }
                    if(board[cursorRow][cursorCol].kind < 4 && board[cursorRow][cursorCol].kind != 2)
                    {
                        if(selectCol == 0 || selectRow == 0 || selectCol == 9 || selectRow == 9)
                            redrawFlags |= 1;
                        stepCounter = 0;
                        if(cursorRow == selectRow && cursorCol == selectCol)
                        {
                            setState(1);
                            isSelecting = false;
                            selectCol = -1;
                            selectRow = -1;
                            refreshRedrawFlags();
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
            if(keyCode == -6)
            {
                clearBoard(true);
                setState(1);
                stepCounter = 0;
            }
            if(keyCode == -7)
                setActive(true);
            break;

        // -6 buys a swap: the rightValue coins are checked here and paid when the swap ends. -7
        // buys a shuffle, paid in setState(3). Any other key closes the menu.
        case 13:
            if(keyCode == -6)
            {
                if(gameMode == 0 && coins >= rightLabelSize || gameMode == 1)
                {
                    clearVisited(true);
                    targetCol = -1;
                    targetRow = -1;
                    isSelecting = true;
                    setState(1);
                }
            } else
            if(keyCode == -7)
            {
                setState(3);
                MusicPlayer.play(2, false);
                stepCounter = 0;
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
                // On first start (stage 0, selected -1), state 16 comes first; its answer sets
                // GameData.vibrateOn.
                if(GameData.stage == 0 && GameData.selected == -1)
                    setState(16);
                else
                    setState(0);
            }
            if(keyCode == -7)
                setActive(true);
            break;

        case 18:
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
                startGame();
                stepCounter = 0;
                // GameData.musicOn is cleared here, so state 19 appears only while it was still
                // set.
                if(GameData.musicOn)
                {
                    GameData.musicOn = false;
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

        case 15:
            if(keyCode == -6 || keyCode == -7)
                switch(puzzleMode)
                {
                case 0:
                    if(keyCode == -7)
                        setActive(true);
                    else
                        setState(17);
                    break;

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
            if(keyCode == -6 || keyCode == -7)
            {
                GameData.vibrateOn = keyCode != -7;
                GameData.selected = 0;
                setState(0);
            }
            break;

        case 17:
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
                setActive(true);
            break;

        case 19:
            if(keyCode == -6)
                setState(0);
            if(keyCode == -7)
                setActive(true);
            break;

        case 20:
            if(keyCode == -6)
                GameCanvas.instance.setScreen(new LevelScreen());
            if(keyCode == -7)
                setActive(true);
            break;

        case 21:
            switch(keyCode)
            {
            case 50:
            case -1:
                if(menuIndex > 0)
                    menuIndex--;
                break;

            case 56:
            case -2:
                int i6 = menuIconIds.length - 1;
                if(menuIndex < i6)
                    menuIndex++;
                break;

            case -6: 
                switch(menuIndex)
                {
                // setState(0) would restart the level, so a pause taken during the intro resumes
                // in state 1.
                case 0:
                    if(startLevel == 0)
                        setState(1);
                    else
                        setState(startLevel);
                    stateStartTime = System.currentTimeMillis();
                    break;

                case 1:
                    setState(22);
                    break;

                case 2:
                    titleImage = GameData2.langStrings[6];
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
                    GameData.flagSet = !GameData.flagSet;
                else
                if(selection == 1)
                    GameData.soundOn = !GameData.soundOn;
                else
                if(selection == 2)
                    GameData.vibrateOn = !GameData.vibrateOn;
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
                if(scroll < 8)
                    scroll++;
                break;

            case -7: 
                setState(21);
                break;
            }
            break;

        case 24:
            if(keyCode == -6)
            {
                GameCanvas.instance.setScreen(new GameScreen((byte)4));
                GameData.saveGame();
            }
            if(keyCode == -7)
                setActive(true);
            break;

        default:
            if(keyCode == -7)
                setActive(true);
            break;
        }
        if(keyCode == -6 || keyCode == -7 || keyCode == -5 || keyCode == 53)
            refreshRedrawFlags();
    }
    
    /**
     * Returns a cell to the pool (free true) and takes it off the board (col and row -1). drawCell and
     * drawCellBase skip cells with col or row of -1.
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
        Cell cell = null;
        Cell cell1 = null;
        for(int i = 0; i < length; i++)
        {
            Cell cell2 = newCell();
            if(cell == null)
            {
                cell1 = cell2;
                cell = cell2;
            } else
            {
                cell1.next = cell2;
                cell1 = cell1.next;
            }
        }

        return cell;
    }
    
    /**
     * 4 shifted by 0..3 gives one of 4, 8, 16, 32.
     */
    private void pickRandomDirection()
    {
        chainDirection = 4;
        chainDirection <<= Math.abs(rng.nextInt() % 4);
    }
    
    /**
     * In mode 0 the cell may become special first; its color is then drawn from pickSpawnColor in every
     * case.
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
     * From stage 28, a new cell becomes kind 4 with chance 25 in 1000, only one at a time. With flag
     * set (during refill) its slide starts at once in a random direction. Otherwise, after stage
     * 0, 50 in 1000 become kind 6, or kind 7 from stage 14. Stages 1 and 14 queue the matching hint.
     */
    private void maybeSpawnSpecial(Cell cell, boolean flag)
    {
        byte byte0 = GameData.stage;
        if(!spawnSpecial && byte0 >= 28 && Math.abs(rng.nextInt() % 1000) < 25)
        {
            spawnSpecial = true;
            pendingEffect = 8;
            cell.kind = 4;
            cell.color = -1;
            if(flag)
            {
                spawnCell = cell;
                pickRandomDirection();
                spawnCell.moveDir = chainDirection;
                extendChain(0);
            }
        } else
        if(byte0 > 0 && Math.abs(rng.nextInt() % 1000) < 50)
        {
            cell.kind = 6;
            if(byte0 == 1)
                pendingEffect = 16;
            if(byte0 >= 14)
            {
                cell.kind = 7;
                if(byte0 == 14)
                    pendingEffect = 32;
            }
        }
    }
    
    /**
     * color of the orthogonal neighbours with kind 0. Other or missing squares stay 0.
     */
    private int[] neighborColors(Cell cell)
    {
        int i = cell.col;
        int j = cell.row;
        int[] ai = new int[4];
        if(i > 0 && board[i - 1][j].kind == 0)
            ai[0] = board[i - 1][j].color;
        if(j > 0 && board[i][j - 1].kind == 0)
            ai[1] = board[i][j - 1].color;
        if(i < 9 && board[i + 1][j].kind == 0)
            ai[2] = board[i + 1][j].color;
        if(j < 9 && board[i][j + 1].kind == 0)
            ai[3] = board[i][j + 1].color;
        return ai;
    }
    
    /**
     * Draws until the color differs from the last chosen value and from every given neighbour. The 16th
     * draw is accepted regardless.
     */
    private void chooseColor(Cell cell, int ai[])
    {
        boolean flag = true;
        for(retryCount = 0; flag;)
        {
            int i = pickSpawnColor(-1);
            retryCount++;
            boolean flag1 = false;
            if(i == lastFrameValue)
            {
                flag1 = true;
            } else
            {
                for(int j = 0; j < ai.length; j++)
                    if(i == ai[j])
                        flag1 = true;

            }
            if(flag1 && retryCount <= 15)
                continue;
            lastFrameValue = i;
            flag = false;
            cell.color = i;
        }

    }
    
    /**
     * cellPool is filled with Cell objects here, before any chain building allocates from it.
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
     * GameData.hintsUsed. Each point of drop progress left is worth 12: 80 left adds 960.
     */
    private void advanceLevel()
    {
        puzzleMode = 0;
        clearBoard(false);
        int i = GameData.stage % 7;
        GameData.hintsUsed = bonusMoves;
        switch(i)
        {
        case 0:
        case 3:
            int j = (GameData.stage / 7) * 10 + 20 >> 1;
            coins += j;
            break;

        case 4:
            GameData.hintsUsed++;
            break;
        }
        GameData.bestScore = coins;
        GameData.stage++;
        score += dropProgress * 12;
        GameData.totalPoints = score;
        rank = 0;
        if(score >= GameData2.scoreSteps[GameData2.scoreSteps.length - 1] * 100)
        {
            rank = (byte)(GameData2.scoreSteps.length - 1);
            maxRank = rank;
            GameData.lives = rank;
        } else
        {
            // rank stops at the first step whose next threshold (scoreSteps * 100) is not below
            // score. It cannot run past the end, because the top threshold was ruled out above.
            // GameData.lives only ever rises here.
            for(; GameData2.scoreSteps[rank + 1] * 100 < score; rank++);
            if(rank > maxRank)
                GameData.lives = rank;
        }
        frameImage = GameData2.concatStrings(62, 63, true);
        itemImages = GameData2.splitLines(frameImage, 162, (byte)5);
        state = 15;
        redrawFlags |= 0xda95;
        refreshRedrawFlags();
        GameData.saveGame();
        MusicPlayer.play(9, false);
        stepCounter = 0;
    }
    
    public final void release()
    {
    }
    
    /**
     * Forces a full repaint of the board (states 0..13) or of the menu frame, plus the area for
     * 0x1000 and the soft keys.
     */
    public final void onVisibilityChanged()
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
            for(int i = 0; i < 10; i++)
            {
                for(int j = 0; j < 10; j++)
                    board[i][j].redraw = true;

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
     * Recursive flood fill over squares with selected set. The caller sizes group and clears visited
     * afterwards.
     */
    public final void collectGroup(Cell group[], int i, int j)
    {
        board[i][j].visited = true;
        group[groupSize] = board[i][j];
        groupSize++;
        if(i - 1 >= 0 && board[i - 1][j].selected && !board[i - 1][j].visited)
            collectGroup(group, i - 1, j);
        if(j - 1 >= 0 && board[i][j - 1].selected && !board[i][j - 1].visited)
            collectGroup(group, i, j - 1);
        if(i + 1 <= 9 && board[i + 1][j].selected && !board[i + 1][j].visited)
            collectGroup(group, i + 1, j);
        if(j + 1 <= 9 && board[i][j + 1].selected && !board[i][j + 1].visited)
            collectGroup(group, i, j + 1);
    }
    
    /**
     * position encodes row*10+col, so 47 is (4,7). Collects the group reachable through squares
     * with selected set, using visited as a visited mark that is cleared before returning. The array has
     * board[row][col].effect slots, so effect must hold that group's size.
     */
    public final Cell[] getGroupCells(Integer position)
    {
        int i = position.intValue();
        int j = i / 10;
        int k = i % 10;
        Cell ac1[] = new Cell[board[j][k].effect];
        groupSize = 0;
        collectGroup(ac1, j, k);
        for(int l = 0; l < ac1.length; l++)
            ac1[l].visited = false;

        return ac1;
    }
    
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
     * puzzleMode 1). A start time of -1 means timing restarts on the next call.
     */
    private void updateTimers()
    {
        if(dropTimerStart == -1L)
            dropTimerStart = System.currentTimeMillis();
        if(blinkStart == -1L)
            blinkStart = System.currentTimeMillis();
        if(System.currentTimeMillis() - blinkStart > (long)blinkPeriod)
        {
            blinkStart = -1L;
            redrawFlags |= 0x1000;
            blinkOn = !blinkOn;
        }
        int i = (dropIntervalMs - countCleared(true) * 150) + dropBonus;
        if(System.currentTimeMillis() - dropTimerStart > (long)i)
        {
            dropTimerStart = -1L;
            dropBonus = 0;
            dropProgress -= dropStep;
            if(dropProgress <= 0)
            {
                state = 15;
                puzzleMode = 1;
                redrawFlags |= 0xda95;
                frameImage = GameData2.concatStrings(102, 103, true);
                itemImages = GameData2.splitLines(frameImage, 162, (byte)5);
                refreshRedrawFlags();
                return;
            }
        }
    }
    
    public final void spawnObstacle(int row, int col)
    {
        if(row >= 0 && row <= 9 && col >= 0 && col <= 9 && Math.abs(rng.nextInt() % 1000) < 5)
        {
            board[row][col].kind = 2;
            board[row][col].redraw = true;
        }
    }
    
    /**
     * Moves each link's drawing offset by half a square, 9 of the 18 pixels. 255 goes to ±9 and ±9
     * back to 255, so one square takes two calls. In state 2 the direction is the cell's own pathLength,
     * otherwise chainDirection; kind 5 cells do not move. Once a cell comes to rest, moveInProgress
     * clears, and in state 5 play moves on to state 6.
     */
    public final void animateLinks()
    {
        boolean flag = false;
        Cell cell = headCell;
        for(; cell != null; cell = cell.next)
        {
            cell.redraw = true;
            cell.dirty = true;
            if(cell.kind != 5)
            {
                int i = state != 2 ? chainDirection : cell.pathLength;
                // 255 marks a cell that is not sliding
                switch(i)
                {
                default:
                    break;

                case 4:
                    if(cell.offsetX == 255)
                    {
                        cell.offsetX = 9;
                        break;
                    }
                    if(cell.offsetX == 9)
                    {
                        cell.offsetX = 255;
                        flag = true;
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
                        flag = true;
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
                        flag = true;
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
                        flag = true;
                        break;
                    }
                    cell.offsetY += 9;
                    break;
                }
            }
        }

        if(flag)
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
    
    public final void update()
    {
        byte byte0 = GameData.stage;
        if(gameMode == 0)
        {
            // A bonus cannot stay on the sliding special cell. Mode 1 never keeps hintCell or
            // spawnCell.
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
        // Intro reveal. Every 350 ms stepCounter advances and cells with the color of pieceTable row
        // stepCounter-1 repaint; at stepCounter 0, kind >= 6 cells repaint. After maxSteps
        // (pieceTable.length) play starts and stage-specific hints are queued.
        case 0:
            if(System.currentTimeMillis() - stateStartTime > 350L)
            {
                stateStartTime = System.currentTimeMillis();
                stepCounter++;
            }
            for(int row = 0; row < 10; row++)
            {
                for(int col = 0; col < 10; col++)
                {
                    if(stepCounter == 0 && board[row][col].kind >= 6)
                        board[row][col].redraw = true;
                    if(stepCounter > 0 && stepCounter <= maxSteps && board[row][col].kind == 0 && board[row][col].color == pieceTable[stepCounter - 1][0])
                        board[row][col].redraw = true;
                }

            }

            if(stepCounter >= maxSteps)
            {
                setState(1);
                if(byte0 == 0)
                    showHint(1024);
                if(byte0 == 2)
                    showHint(16);
                if(byte0 == 4)
                    showHint(1);
                if(byte0 == 16)
                    showHint(32);
                if(byte0 % 7 == 5)
                    showHint(4);
                stateStartTime = System.currentTimeMillis();
            }
            break;

        // countdown is set to 0 when a special clear empties pieceTable; ten frames later the
        // level is won.
        case 1:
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
            if(pendingEffect != -1)
            {
                showHint(pendingEffect);
                pendingEffect = -1;
            }
            // The drop timer pauses while a kind 2 message is open.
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
                    if(matchGroups.size() != 0)
                    {
                        int pick = Math.abs(rng.nextInt() % matchGroups.size());
                        Cell hint = (Cell)matchGroups.elementAt(pick);
                        countGroupSize(hint.col, hint.row, hint.color);
                    }
                }
            }
            break;

        // While headCell is still a pool cell (col or row -1) the chain is sliding. Once a board cell
        // leads and no animation runs, the move is settled.
        case 2:
            if(headCell.col != -1 && headCell.row != -1 && !moveInProgress)
            {
                stateStartTime = -1L;
                resetBoardFlags(true);
                boolean flag = findMatchGroups();
                int i = 0;
                if(gameMode == 0)
                {
                    for(int i1 = 0; i1 < pieceTable.length; i1++)
                        i += pieceTable[i1][1];

                    if(i == 0)
                    {
                        advanceLevel();
                        return;
                    }
                    // Once more than 20 cells are cleared with no live bonus, there is an 80%
                    // chance (draw below 800 of 1000) of a bonus on a random kind 0 or kind 2 square.
                    // Its effect is 1..j1, where j1 rises at stages 2, 5 and 7.
                    if(comboScore > 20)
                    {
                        comboScore = 0;
                        int j1 = 0;
                        if(byte0 >= 2)
                            j1 = 1;
                        if(byte0 >= 5)
                            j1 = 2;
                        if(byte0 >= 7)
                            j1 = 3;
                        if(j1 > 0 && Math.abs(rng.nextInt() % 1000) < 800)
                        {
                            int row;
                            int col;
                            do
                            {
                                int pos = Math.abs(rng.nextInt() % 100);
                                row = pos / 10;
                                col = pos % 10;
                            } while(board[row][col].kind != 0 && board[row][col].kind != 2);
                            hintCell = board[row][col];
                            int k1 = Math.abs(rng.nextInt() % j1) + 1;
                            hintCell.effect = k1;
                            hintCell.effectLife = 3;
                            // Subtraction binds tighter than the shift, so effect 1, 2 and 3 give 64,
                            // 128 and 256, the showHint masks for those bonuses.
                            pendingEffect = 64 << hintCell.effect - 1;
                            hintCell.redraw = true;
                        }
                    }
                    // From stage 4, each kind 0 cell has a 1 in 1000 chance per settle to become kind 2.
                    // Every kind 2 cell then tries each neighbour through spawnObstacle, at 5 in 1000
                    // each.
                    if(byte0 >= 4)
                    {
                        for(int i2 = 0; i2 < 10; i2++)
                        {
                            for(int k2 = 0; k2 < 10; k2++)
                            {
                                if(board[i2][k2].kind == 0 && Math.abs(rng.nextInt() % 1000) < 1)
                                {
                                    board[i2][k2].kind = 2;
                                    pendingEffect = 2;
                                    board[i2][k2].redraw = true;
                                }
                                if(board[i2][k2].kind == 2)
                                {
                                    spawnObstacle(i2 - 1, k2);
                                    spawnObstacle(i2 + 1, k2);
                                    spawnObstacle(i2, k2 - 1);
                                    spawnObstacle(i2, k2 + 1);
                                }
                            }

                        }

                    }
                    if(spawnSpecial)
                    {
                        setState(5);
                        stepCounter = 0;
                        headCell = null;
                        animCol = -1;
                        animRow = -1;
                    } else
                    {
                        if(flag)
                            state = 8;
                        else
                            setState(1);
                        selectCol = -1;
                        selectRow = -1;
                        stepCounter = 0;
                    }
                    return;
                }
                // In mode 1 a settled move ends the match when the mover's table is empty;
                // otherwise the turn passes.
                if(isPlayerTurn)
                {
                    for(int j2 = 0; j2 < pieceTable.length; j2++)
                        i += pieceTable[j2][1];

                    if(i == 0)
                    {
                        setState(20);
                        return;
                    }
                    isPlayerTurn = false;
                    stepCounter = 0;
                    candidateScore = -1;
                    bestMergeScore = -1;
                    state = 10;
                    redrawFlags |= 0x8000;
                    selectCol = -1;
                    selectRow = -1;
                } else
                {
                    for(int k2 = 0; k2 < playerPieceTable.length; k2++)
                        i += playerPieceTable[k2][1];

                    if(i == 0)
                    {
                        setState(20);
                        return;
                    }
                    // If the player has no move left and cannot pay 25 credits, the match ends.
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
                    selectCol = -1;
                    selectRow = -1;
                    setState(1);
                }
                return;
            }
            // Each slide round copies every link's color and kind one step toward the tail, saving the
            // overwritten values in prevColor and prevKind for the next link. The pooled head is then dropped.
            // Bonus effect and effectLife travel along and carry hintCell with them.
            headCell.prevColor = headCell.color;
            headCell.prevKind = headCell.kind;
            if(!moveInProgress)
            {
                Cell cell;
                for(cell = headCell; cell != null; cell = cell.next)
                    if(cell.kind == 5)
                        lastCell = cell;

                // Links after the last kind 5 cell are cut, so only the cleared stretch shifts.
                cell = lastCell;
                while(cell != null) 
                {
                    Cell cell1 = cell;
                    cell = cell.next;
                    cell1.next = null;
                    cell1.selected = false;
                }
                lastCell.next = null;
                lastCell.selected = false;
                cell = headCell;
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
                Cell cell2 = headCell;
                headCell = headCell.next;
                resetCell(cell2);
            }
            animateLinks();
            break;

        // Every 350 ms the board is reshuffled until a move exists. After four rounds, about 1.4
        // s, play resumes, or in mode 1 the other side's search starts again.
        case 3:
            if(stateStartTime == -1L)
                stateStartTime = System.currentTimeMillis();
            if(System.currentTimeMillis() - stateStartTime > 350L)
            {
                stateStartTime = -1L;
                while(shuffleBoard());
                stepCounter++;
                for(int row = 0; row < 10; row++)
                {
                    for(int col = 0; col < 10; col++)
                        if(board[row][col].kind == 0)
                            board[row][col].redraw = true;

                }

            }
            if(stepCounter > 3)
            {
                stateStartTime = -1L;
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
                for(int row = 0; row < 10; row++)
                {
                    for(int col = 0; col < 10; col++)
                        if(board[row][col].color == -1 && board[row][col].kind == 0)
                        {
                            maybeSpawnSpecial(board[row][col], true);
                            board[row][col].color = pickSpawnColor(nextPieceSeed);
                            board[row][col].redraw = true;
                        }

                }

                nextPieceSeed = -1;
                if(spawnSpecial)
                {
                    setState(5);
                    stepCounter = 0;
                    headCell = null;
                    animCol = -1;
                    animRow = -1;
                    break;
                }
                setState(1);
            }
            break;

        // For the first 300 ms nothing slides. animRow and animCol of 255 lie off the board, so
        // render skips no square.
        case 5:
            if(stateStartTime == -1L)
                stateStartTime = System.currentTimeMillis();
            if(System.currentTimeMillis() - stateStartTime < 300L)
            {
                moveInProgress = false;
                animRow = 255;
                animCol = 255;
                break;
            }
            // Lines up every board cell beyond spawnCell in chainDirection, stopping at kind 2 or kind >
            // 4, behind a new pool cell. The line then slides one square per round, as in state 2.
            if(!moveInProgress)
            {
                headCell = spawnCell;
                int row = spawnCell.col;
                int col = spawnCell.row;
                switch(chainDirection)
                {
                case 4:
                    if(row - 1 >= 0)
                        spawnCell.next = board[row - 1][col];
                    else
                        spawnCell.next = newCell();
                    for(row++; row <= 9 && board[row][col].kind <= 4 && board[row][col].kind != 2; row++)
                    {
                        board[row][col].next = headCell;
                        board[row][col].moveDir = board[row][col].pathLength = chainDirection;
                        headCell = board[row][col];
                    }

                    break;

                case 8:
                    if(row + 1 <= 9)
                        spawnCell.next = board[row + 1][col];
                    else
                        spawnCell.next = newCell();
                    for(row--; row >= 0 && board[row][col].kind <= 4 && board[row][col].kind != 2; row--)
                    {
                        board[row][col].next = headCell;
                        board[row][col].moveDir = board[row][col].pathLength = chainDirection;
                        headCell = board[row][col];
                    }

                    break;

                case 16:
                    if(col - 1 >= 0)
                        spawnCell.next = board[row][col - 1];
                    else
                        spawnCell.next = newCell();
                    for(col++; col <= 9 && board[row][col].kind <= 4 && board[row][col].kind != 2; col++)
                    {
                        board[row][col].next = headCell;
                        board[row][col].moveDir = board[row][col].pathLength = chainDirection;
                        headCell = board[row][col];
                    }

                    break;

                case 32:
                    if(col + 1 <= 9)
                        spawnCell.next = board[row][col + 1];
                    else
                        spawnCell.next = newCell();
                    for(col--; col >= 0 && board[row][col].kind <= 4 && board[row][col].kind != 2; col--)
                    {
                        board[row][col].next = headCell;
                        board[row][col].moveDir = board[row][col].pathLength = chainDirection;
                        headCell = board[row][col];
                    }

                    break;
                }
                animCol = headCell.row;
                animRow = headCell.col;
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

        // After 300 ms the next direction is picked. If spawnCell has slid off the board (col and row
        // -1), it is returned to the pool and the special ends.
        case 6:
            for(Cell cell3 = headCell; cell3 != null; cell3 = cell3.next)
                cell3.redraw = true;

            if(stateStartTime == -1L)
                stateStartTime = System.currentTimeMillis();
            if(System.currentTimeMillis() - stateStartTime >= 300L)
            {
                pickRandomDirection();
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
        // both squares, and 2 checks for moves and charges rightValue coins or 25 credits.
        case 7:
            updateStatusFlags();
            if(stepCounter == 0)
            {
                swapCells(board[cursorRow][cursorCol], board[selectRow][selectCol]);
                board[selectRow][selectCol].redraw = true;
                for(int k = -1; k < 2; k++)
                {
                    for(int l1 = -1; l1 < 2; l1++)
                        if(k + selectRow >= 0 && l1 + selectCol >= 0 && k + selectRow <= 9 && l1 + selectCol <= 9)
                            board[k + selectRow][l1 + selectCol].redraw = true;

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
                    board[selectRow][selectCol].redraw = true;
                    flickerStart = System.currentTimeMillis();
                    moveCursorOn = !moveCursorOn;
                    // flickerCount starts at -1 here, so the squares toggle seven times, about 1.4
                    // s at 200 ms.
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
                selectCol = -1;
                selectRow = -1;
                resetBoardFlags(true);
                if(findMatchGroups())
                    state = 8;
                else
                    setState(1);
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

        // No move left. In mode 0, when coins cover neither paid action, the game ends unless
        // bonusMoves remain; otherwise a prompt is shown.
        case 8:
            if(gameMode == 0)
            {
                if(matchGroups.size() == 0)
                {
                    if(coins < rightLabelSize && coins < leftLabelSize)
                    {
                        if(bonusMoves > 0)
                        {
                            setMessage(128, 151, 2, -1);
                        } else
                        {
                            state = 15;
                            puzzleMode = 2;
                            frameImage = GameData2.concatStrings(102, 104, true);
                            itemImages = GameData2.splitLines(frameImage, 162, (byte)5);
                            redrawFlags |= 0xda95;
                            stepCounter = 0;
                        }
                    } else
                    {
                        setMessage(128, 129, 2, -1);
                    }
                    refreshRedrawFlags();
                }
                break;
            }
            if(canRetry)
                setMessage(128, 129, 2, -1);
            else
                setState(20);
            refreshRedrawFlags();
            break;

        // Replays pathCells: every 200 ms one more recorded square is linked, with next and moveDir rebuilt
        // from the coordinates. After maxSteps squares the chain resolves like a player chain but
        // is credited to the other side.
        case 9:
            if(stateStartTime == -1L)
            {
                stateStartTime = System.currentTimeMillis();
                headCell = null;
            }
            if(System.currentTimeMillis() - stateStartTime > 200L)
            {
                prevRow = cursorRow;
                prevCol = cursorCol;
                updateStatusFlags();
                stateStartTime = System.currentTimeMillis();
                if(stepCounter < maxSteps)
                {
                    stepCounter++;
                    lastCell = board[pathCells[stepCounter - 1] / 10][pathCells[stepCounter - 1] % 10];
                    headCell = board[pathCells[0] / 10][pathCells[0] % 10];
                    for(int i3 = 0; i3 < stepCounter; i3++)
                    {
                        int j4 = pathCells[i3] / 10;
                        int j5 = pathCells[i3] % 10;
                        board[j4][j5].selected = true;
                        board[j4][j5].redraw = true;
                        if(i3 + 1 < stepCounter)
                        {
                            int i6 = pathCells[i3 + 1] / 10;
                            int j6 = pathCells[i3 + 1] % 10;
                            board[j4][j5].next = board[i6][j6];
                            // Same moveDir codes as key input: 4 when the next square has a smaller col, 8
                            // larger col, 16 smaller row, 32 larger row.
                            if(j4 > i6)
                                board[j4][j5].moveDir = 4;
                            else
                            if(j4 < i6)
                                board[j4][j5].moveDir = 8;
                            else
                            if(j5 > j6)
                                board[j4][j5].moveDir = 16;
                            else
                            if(j5 < j6)
                                board[j4][j5].moveDir = 32;
                        }
                    }

                    chainLength = stepCounter;
                    cursorRow = lastCell.col;
                    cursorCol = lastCell.row;
                } else
                {
                    headCell.pathLength = headCell.moveDir;
                    chainSpecialCount = 0;
                    for(Cell cell4 = headCell; cell4 != null; cell4 = cell4.next)
                    {
                        if(cell4.kind == 1)
                            chainSpecialCount++;
                        cell4.kind = 5;
                        if(cell4.next != null)
                            cell4.next.pathLength = cell4.moveDir;
                        if(cell4.fresh)
                        {
                            cell4.fresh = false;
                            playerEnergy++;
                            opponentCaptures++;
                            redrawFlags |= 0x40;
                        }
                        cell4.selected = false;
                        cell4.redraw = true;
                    }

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

        // Search for the other side's move, one step per frame. Steps 0..4 look for swaps, 5..9
        // look for chains, and step 10 decides.
        case 10:
            // After ten steps it decides. With canInteract, a swap is used when candidateScore
            // beats both bestMergeScore and 25 + spareLimit and 25 energy is left: the threshold
            // is 45 with the 50 bet. A found chain (bestMergeScore > -1) is replayed through
            // states 12 and 9.
            if(stepCounter >= 10)
            {
                if(canInteract)
                {
                    // Nothing worth playing. Shuffle for 25 energy if affordable; otherwise pass
                    // the turn while playerCredits exceeds 25, or end the match.
                    if(bestMergeScore == -1 && candidateScore < 25 + spareLimit)
                    {
                        if(25 <= playerEnergy)
                        {
                            setState(3);
                            MusicPlayer.play(2, false);
                            stepCounter = 0;
                            stateStartTime = -1L;
                            refreshRedrawFlags();
                            return;
                        }
                        if(playerCredits > 25)
                        {
                            isPlayerTurn = true;
                            canRetry = true;
                            selectCol = -1;
                            selectRow = -1;
                            setState(8);
                            return;
                        } else
                        {
                            setState(20);
                            return;
                        }
                    }
                    if(candidateScore > bestMergeScore && candidateScore > 25 + spareLimit && 25 <= playerEnergy)
                    {
                        bestMergeScore = -1;
                        stateStartTime = -1;
                        playerEnergy -= 25;
                        redrawFlags |= 0x40;
                        int foundRow = -1;
                        int foundCol = -1;
                        // Finds the square to swap into bestCellIndex. The first kind-1 cell off the
                        // merge path wins at once; otherwise the first off-path cell with
                        // bestColor is taken.
                        for(int l2 = 0; l2 < 100; l2++)
                        {
                            int k4 = l2 / 10;
                            int k5 = l2 % 10;
                            if(board[k4][k5].color == bestColor || board[k4][k5].kind == 1)
                                if(board[k4][k5].kind != 1)
                                {
                                    if(foundRow == -1 && foundCol == -1 && !containsPath(l2))
                                    {
                                        foundRow = k4;
                                        foundCol = k5;
                                    }
                                } else
                                if(!containsPath(l2))
                                {
                                    foundRow = k4;
                                    foundCol = k5;
                                    break;
                                }
                        }

                        if(foundRow != -1 && foundCol != -1)
                        {
                            targetCellIndex = foundRow * 10 + foundCol;
                            isSelecting = true;
                            resetBoardFlags(true);
                            state = 11;
                            stepCounter = 0;
                            refreshRedrawFlags();
                            return;
                        }
                    }
                    redrawFlags |= 1;
                }
                if(bestMergeScore == -1)
                {
                    if(playerCredits > 25)
                    {
                        isPlayerTurn = true;
                        canRetry = true;
                        selectCol = -1;
                        selectRow = -1;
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
                    bestColor = -1;
                    bestCellIndex = -1;
                    candidateScore = -1;
                    bestMergeScore = -1;
                    stateStartTime = -1;
                    headCell = null;
                    // The replay first walks the cursor to the chain start (state 12); state 9
                    // then links one recorded square per tick.
                    maxSteps = chainLength = pathCells.length;
                    nextSubState = 0;
                    nextState = 9;
                    targetRow = pathCells[0] / 10;
                    targetCol = pathCells[0] % 10;
                    state = 12;
                }
                return;
            }
            // Each of steps 0..4 handles the pieceTable row at stepCounter. It groups every
            // unlinked kind 0 cell with that color, then looks for two groups that one swap could join.
            // An exception ends that step's search silently, and the step still counts.
            if(stepCounter < 5)
            {
                try
                {
                    if(mergeCandidates == null)
                        mergeCandidates = new Vector();
                    clearVisited(true);
                    int i6 = pieceTable[stepCounter][0];
                    mergeCandidates.removeAllElements();
                    for(int k6 = 0; k6 < 10; k6++)
                    {
                        for(int l6 = 0; l6 < 10; l6++)
                            if(!board[k6][l6].selected && board[k6][l6].color == i6 && board[k6][l6].kind == 0)
                            {
                                // effect keeps the group size at its starting square. getGroupCells
                                // sizes its array from it.
                                int i8 = countGroupSize(k6, l6, i6);
                                board[k6][l6].effect = i8;
                                int l8 = (k6 * 10 + l6);
                                if(i8 >= 2)
                                    mergeCandidates.addElement(new Integer(l8));
                            }

                    }

                    // false keeps selected, so the groups just marked stay walkable by getGroupCells
                    // below.
                    resetBoardFlags(false);
                    if(mergeCandidates.size() >= 2)
                    {
                        for(int i7 = 0; i7 < mergeCandidates.size(); i7++)
                        {
                            for(int j8 = i7 + 1; j8 < mergeCandidates.size(); j8++)
                            {
                                Cell ac1[] = getGroupCells((Integer)mergeCandidates.elementAt(i7));
                                Cell ac2[] = getGroupCells((Integer)mergeCandidates.elementAt(j8));
                                for(int j9 = 0; j9 < ac1.length; j9++)
                                {
                                    for(int k9 = 0; k9 < ac2.length; k9++)
                                    {
                                        int j10 = Math.abs(ac1[j9].col - ac2[k9].col);
                                        int l10 = Math.abs(ac1[j9].row - ac2[k9].row);
                                        // Two cells can be joined by one swap when they are
                                        // diagonal neighbours or two apart on a line. The square
                                        // between them becomes the swap target.
                                        if(j10 == 1 && l10 == 1 || j10 == 0 && l10 == 2 || l10 == 0 && j10 == 2)
                                        {
                                            Cell cell = buildGroup(ac1[j9].col, ac1[j9].row, i6);
                                            Cell cell5 = buildGroup(ac2[k9].col, ac2[k9].row, i6);
                                            int midRow;
                                            int midCol;
                                            if(j10 == 1 && l10 == 1)
                                            {
                                                if(!board[cell.col][cell5.row].fresh && board[cell.col][cell5.row].kind != 1)
                                                {
                                                    midRow = cell5.col;
                                                    midCol = cell.row;
                                                } else
                                                {
                                                    midRow = cell.col;
                                                    midCol = cell5.row;
                                                }
                                            } else
                                            if(j10 == 0 && l10 == 2)
                                            {
                                                midRow = cell.col;
                                                midCol = cell.row >= cell5.row ? cell5.row + 1 : cell.row + 1;
                                            } else
                                            {
                                                midCol = cell.row;
                                                midRow = cell.col >= cell5.col ? cell5.col + 1 : cell.col + 1;
                                            }
                                            // The joined path is both chains plus the middle
                                            // square. The middle adds one kind-1 cell or one fresh cell
                                            // when it has them.
                                            int j3 = scoreMerge(((cell.pathLength + cell5.pathLength) + 1), (cell.prevColor + cell5.prevColor) + (board[midRow][midCol].kind != 1 ? 0 : 1), (cell.prevKind + cell5.prevKind) + (board[midRow][midCol].fresh ? 1 : 0), indexOfRow(playerPieceTable, i6));
                                            if(j3 > candidateScore)
                                            {
                                                candidateScore = j3;
                                                bestCellIndex = midRow * 10 + midCol;
                                                bestColor = i6;
                                                // Coordinates are copied now because the pool cells
                                                // behind cell and cell5 are reset later.
                                                recordMerge(cell, cell5, bestCellIndex);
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
                // Steps 5..9 scan two rows each for the best plain chain: step 5 covers rows 0 and
                // 1, step 9 rows 8 and 9.
                int j = (stepCounter - 5) * 2;
                int l3 = ((stepCounter - 5) * 2 + 1);
                Cell cell6 = null;

                for(int j7 = j; j7 <= l3; j7++)
                {
                    for(int k8 = 0; k8 < 10; k8++)
                    {
                        cell6 = buildGroup(j7, k8, board[j7][k8].color);
                        int k7 = scoreCell(cell6, indexOfRow(playerPieceTable, board[j7][k8].color));
                        if(board[j7][k8].kind <= 2 && cell6.pathLength > 2 && k7 > bestMergeScore && cell6.pathLength > 2)
                        {
                            bestMergeScore = k7;
                            // Only coordinates are kept, because resetBoardFlags(true) on the next
                            // line frees cell6's pool cells.
                            recordChain(cell6);
                        }
                        resetBoardFlags(true);
                    }

                }

            }
            stepCounter++;
            break;

        // Scripted swap for the other side. Step 0 walks to targetCellIndex, 1 remembers it and
        // walks to bestCellIndex, 2 swaps, 3 flickers, and 4 hands mergePath to the state 9
        // replay.
        case 11:
            if(System.currentTimeMillis() - stateStartTime > 200L)
            {
                stateStartTime = System.currentTimeMillis();
                switch(stepCounter)
                {
                case 0:
                    moveCursorOn = true;
                    nextSubState = 1;
                    nextState = 11;
                    targetRow = targetCellIndex / 10;
                    targetCol = targetCellIndex % 10;
                    stateStartTime = System.currentTimeMillis();
                    state = 12;
                    break;

                case 1:
                    nextSubState = 2;
                    nextState = 11;
                    selectRow = cursorRow;
                    selectCol = cursorCol;
                    targetRow = bestCellIndex / 10;
                    targetCol = bestCellIndex % 10;
                    stateStartTime = System.currentTimeMillis();
                    state = 12;
                    break;

                case 2:
                {
                    MusicPlayer.play(8, false);
                    int k = board[selectRow][selectCol].kind;
                    int l1 = board[selectRow][selectCol].color;
                    // Unlike swapCells, only kind and color move here; effect and effectLife stay on their squares.
                    board[selectRow][selectCol].kind = board[cursorRow][cursorCol].kind;
                    board[selectRow][selectCol].color = board[cursorRow][cursorCol].color;
                    board[cursorRow][cursorCol].kind = k;
                    board[cursorRow][cursorCol].color = l1;
                    stateStartTime = -1L;
                    moveCursorOn = false;
                    flickerCount = 0L;
                    stepCounter = 3;
                    break;
                }

                case 3:
                    moveCursorOn = !moveCursorOn;
                    // flickerCount starts at 0 here, so the cursor toggles six times, about 1.2 s
                    // at 200 ms a tick.
                    if(flickerCount++ > 4L)
                    {
                        moveCursorOn = true;
                        flickerCount = -1L;
                        stepCounter = 4;
                    }
                    break;

                case 4:
                    for(int l2 = -1; l2 < 2; l2++)
                    {
                        for(int j3 = -1; j3 < 2; j3++)
                            if(l2 + selectRow >= 0 && j3 + selectCol >= 0 && l2 + selectRow <= 9 && j3 + selectCol <= 9)
                                board[l2 + selectRow][j3 + selectCol].redraw = true;

                    }

                    if(selectRow == 0 || selectRow == 9 || selectCol == 0 || selectCol == 9)
                        redrawFlags |= 1;
                    selectCol = -1;
                    selectRow = -1;
                    resetBoardFlags(true);
                    targetRow = mergePath[0] / 10;
                    targetCol = mergePath[0] % 10;
                    nextSubState = 0;
                    nextState = 9;
                    bestColor = -1;
                    bestCellIndex = -1;
                    candidateScore = -1;
                    bestMergeScore = -1;
                    stateStartTime = -1;
                    headCell = null;
                    pathCells = mergePath;
                    stepCounter = 0;
                    maxSteps = chainLength = mergePath.length;
                    resetBoardFlags(true);
                    isSelecting = false;
                    state = 12;
                    break;
                }
                if(stepCounter == 2 || stepCounter == 3)
                {
                    for(int l3 = -1; l3 < 2; l3++)
                    {
                        for(int k4 = -1; k4 < 2; k4++)
                            if(l3 + selectRow >= 0 && k4 + selectCol >= 0 && l3 + selectRow <= 9 && k4 + selectCol <= 9)
                                board[l3 + selectRow][k4 + selectCol].redraw = true;

                    }

                }
            }
            break;

        // Moves the cursor one square per 200 ms toward (targetRow, targetCol), rows first, then
        // enters nextState with stepCounter = nextSubState. From (4,4) to (6,1) takes five moves,
        // about one second.
        case 12:
            if(System.currentTimeMillis() - stateStartTime > 200L)
            {
                stateStartTime = System.currentTimeMillis();
                prevRow = cursorRow;
                prevCol = cursorCol;
                if(prevRow == 0 || prevRow >= 8 || prevCol == 0 || prevCol == 9)
                    redrawFlags |= 1;
                if(targetRow != cursorRow)
                {
                    if(cursorRow > targetRow)
                        cursorRow--;
                    else
                        cursorRow++;
                } else
                if(targetCol != cursorCol)
                {
                    if(cursorCol > targetCol)
                        cursorCol--;
                    else
                        cursorCol++;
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
            onVisibilityChanged();
            break;

        case 23:
            redrawFlags |= 0x200;
            break;
        }
        // The assignment inside the condition makes the counters advance every other frame.
        // swayOffset runs 0,1,2,3,2,1,0,1,...
        if(tickToggle = !tickToggle)
        {
            frameTick++;
            spriteFrame++;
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
        // frameTick cycles 0..11 and spriteFrame 0..2; drawCell uses them as sprite sheet
        // positions.
        if(frameTick >= 12)
            frameTick = 0;
        if(spriteFrame >= 3)
            spriteFrame = 0;
        if(hintCell != null)
        {
            // Flash speed follows effectLife: 1000 ms at 3, 500 at 2, 100 at 1 or 0.
            if(System.currentTimeMillis() - flashToggleTime >= (long)flashIntervals[hintCell.effectLife])
            {
                flashToggleTime = System.currentTimeMillis();
                flashOn = !flashOn;
            }
            hintCell.redraw = true;
        }
        // Repaints the squares around the cursor, stretching the window toward where it came from.
        // In mode 1 with a chain it reaches one square further in +col and -row to cover the score box
        // that drawHighlights puts beside the cursor.
        if(state != 0 && state < 14)
        {
            int j1 = -1;
            int i2 = -1;
            int j2 = 2;
            int k2 = 2;
            if(prevRow > cursorRow)
                j2 = 3;
            if(prevRow < cursorRow)
                j1 = -2;
            if(prevCol > cursorCol)
                k2 = 3;
            if(prevCol < cursorCol)
                i2 = -2;
            if(gameMode == 1 && chainLength > 1)
            {
                j2++;
                i2--;
            }
            for(int i3 = j1; i3 < j2; i3++)
            {
                for(int l3 = i2; l3 < k2; l3++)
                    if(i3 + cursorRow >= 0 && l3 + cursorCol >= 0 && i3 + cursorRow <= 9 && l3 + cursorCol <= 9)
                        board[i3 + cursorRow][l3 + cursorCol].redraw = true;

            }

        }
    }
    
    /**
     * True when taking j from row i would leave nothing (count - j <= 0). flag picks pieceTable,
     * otherwise playerPieceTable.
     */
    private boolean hasCapacity(int i, boolean flag, int j)
    {
        int ai1[][] = flag ? pieceTable : playerPieceTable;
        return ai1[i][1] - j <= 0;
    }
    
    /**
     * Score for a path of i cells holding j cells with kind 1 and k cells with fresh set, judged against
     * playerPieceTable row l. The base is the triangular number i(i+1)/2 times (j+1), plus
     * k*dropRate. For 4 cells, one kind-1 cell, two fresh cells and dropRate 2: 10*2 + 4 = 24. If that
     * row is already empty, no bonus is added. Otherwise +25 when i would empty it, and with
     * selectedIndex 1 another +16 when i would also empty the same row of pieceTable.
     */
    public final int scoreMerge(int i, int j, int k, int l)
    {
        int i1 = i * (i + 1) / 2 * (j + 1) + k * dropRate;
        if(playerPieceTable[l][1] == 0)
            return i1;
        if(hasCapacity(l, false, i))
            i1 += 25;
        if(selectedIndex == 1 && hasCapacity(l, true, i))
            i1 += 16;
        return i1;
    }
    
    /**
     * Triangular number times (j+1): 4 cells with no kind-1 cell give 10, with one give 20.
     */
    public final int scoreChain(int i, int j)
    {
        return ((2 + (i - 1)) * i) / 2 * (j + 1);
    }
    
    /**
     * A missing path, or one whose colour has no playerPieceTable row (i -1, as for a kind 1 cell
     * still without a colour), scores -1, so any real path beats it.
     */
    public final int scoreCell(Cell cell, int i)
    {
        if(cell == null || i == -1)
            return -1;
        else
            return scoreMerge(cell.pathLength, cell.prevColor, cell.prevKind, i);
    }
    
    /**
     * Depth-first search for the best-scoring simple path from (i,j) through cells with kind 2 or
     * less whose color equals k or whose kind is 1, as tryLink allows. visited marks squares on the current
     * path and is cleared on the way back, so every branch is tried; the work grows quickly with
     * group size. Returns a fresh pool cell for (i,j) whose next points to the best continuation. On
     * it, pathLength is the path length, prevColor the number of kind 1 cells and prevKind the number of cells with fresh set.
     * All returned cells come from cellPool and become invalid at the next resetBoardFlags.
     */
    public final Cell buildGroup(int i, int j, int k)
    {
        board[i][j].visited = true;
        Cell ac[] = new Cell[4];
        if(i - 1 >= 0 && board[i - 1][j].kind <= 2 && !board[i - 1][j].visited && (k == board[i - 1][j].color || board[i - 1][j].kind == 1))
            ac[0] = buildGroup(i - 1, j, k);
        if(j - 1 >= 0 && board[i][j - 1].kind <= 2 && !board[i][j - 1].visited && (k == board[i][j - 1].color || board[i][j - 1].kind == 1))
            ac[1] = buildGroup(i, j - 1, k);
        if(i + 1 <= 9 && board[i + 1][j].kind <= 2 && !board[i + 1][j].visited && (k == board[i + 1][j].color || board[i + 1][j].kind == 1))
            ac[2] = buildGroup(i + 1, j, k);
        if(j + 1 <= 9 && board[i][j + 1].kind <= 2 && !board[i][j + 1].visited && (k == board[i][j + 1].color || board[i][j + 1].kind == 1))
            ac[3] = buildGroup(i, j + 1, k);
        int l = 0;
        int i1 = -1;
        int j1 = -1;
        int k1 = -1;
        int l1 = -1;
        for(int i2 = 0; i2 < 4; i2++)
        {
            // Branches are compared with scoreCell, which gives -1 for a null branch, so an empty
            // slot is never chosen.
            int j2 = scoreCell(ac[i2], indexOfRow(playerPieceTable, k));
            if(ac[i2] != null && j2 > i1)
            {
                l = i2;
                i1 = j2;
                j1 = ac[i2].pathLength;
                k1 = ac[i2].prevColor;
                l1 = ac[i2].prevKind;
            }
        }

        board[i][j].visited = false;
        int k2 = 0;
        if(board[i][j].fresh)
            k2 = 1;
        int l2 = 0;
        if(board[i][j].kind == 1)
            l2 = 1;
        // No neighbour continued the path, so this square stands alone with length 1.
        if(i1 == -1)
            return makeCell(1, l2, k2, null, i, j);
        else
            return makeCell(1 + j1, l2 + k1, k2 + l1, ac[l], i, j);
    }
    
    /**
     * Hands out the first pool cell whose free is set and resets every field. offsetX and offsetY start at 255,
     * so the cell draws with no slide offset. When no cell is free the pool doubles, e.g. from 50
     * to 100, and the first new slot is used. cellPool must already hold Cell objects; onEnter
     * fills it.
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
    
    public final Cell makeCell(int p, int o, int n, Cell next, int k, int l)
    {
        Cell cell;
        (cell = allocateCell()).pathLength = p;
        cell.prevColor = o;
        cell.prevKind = n;
        cell.next = next;
        cell.col = k;
        cell.row = l;
        return cell;
    }
    
    /**
     * Counts the connected squares from (row,col) with kind <= 2 and either color equal to color or kind 1,
     * setting selected and redraw on each. selected is the visited mark, so callers clear it with clearVisited before
     * and after. Recursion can go as deep as the number of squares.
     */
    public final int countGroupSize(int row, int col, int color)
    {
        board[row][col].selected = true;
        board[row][col].redraw = true;
        int ai1[] = new int[4];
        if(row - 1 >= 0 && board[row - 1][col].kind <= 2 && !board[row - 1][col].selected && (color == board[row - 1][col].color || board[row - 1][col].kind == 1))
            ai1[0] = countGroupSize(row - 1, col, color);
        if(col - 1 >= 0 && board[row][col - 1].kind <= 2 && !board[row][col - 1].selected && (color == board[row][col - 1].color || board[row][col - 1].kind == 1))
            ai1[1] = countGroupSize(row, col - 1, color);
        if(row + 1 <= 9 && board[row + 1][col].kind <= 2 && !board[row + 1][col].selected && (color == board[row + 1][col].color || board[row + 1][col].kind == 1))
            ai1[2] = countGroupSize(row + 1, col, color);
        if(col + 1 <= 9 && board[row][col + 1].kind <= 2 && !board[row][col + 1].selected && (color == board[row][col + 1].color || board[row][col + 1].kind == 1))
            ai1[3] = countGroupSize(row, col + 1, color);
        int i1 = 1;
        for(int j1 = 0; j1 < 4; j1++)
            i1 += ai1[j1];

        return i1;
    }
    
    /**
     * Clears per-move fields on all 100 board cells and returns every pool cell through resetCell.
     * Any chain built from pool cells (buildGroup results, createChain output) is invalid
     * afterwards. With clearLinks false, selected survives; getGroupCells needs it to walk groups marked
     * by countGroupSize. In mode 1, prevColor, pathLength and prevKind are cleared too.
     */
    public final void resetBoardFlags(boolean clearLinks)
    {
        for(int row = 0; row < 10; row++)
        {
            for(int col = 0; col < 10; col++)
            {
                board[row][col].dirty = false;
                board[row][col].next = null;
                board[row][col].moveDir = 0;
                board[row][col].doubled = false;
                if(gameMode == 1)
                {
                    board[row][col].prevColor = 0;
                    board[row][col].pathLength = 0;
                    board[row][col].prevKind = 0;
                }
                board[row][col].visited = false;
                if(clearLinks)
                    board[row][col].selected = false;
            }
        }

        for(int i = 0; i < cellPool.length; i++)
            resetCell(cellPool[i]);

    }
    
    public final void clearMarks()
    {
        for(int i = 0; i < 10; i++)
        {
            for(int j = 0; j < 10; j++)
                board[i][j].neighborCount = 0;

        }

    }
    
    /**
     * Background tile: column 1 for a linked cell, except in state 10 where selected is only a search
     * mark; column 2 once fresh is spent. Cells with kind >= 6 get none.
     */
    public final void drawCellBase(Graphics g, Cell cell)
    {
        int i = 0;
        if(cell.col == -1 || cell.row == -1)
            return;
        g.setClip(cell.col * 18 + 9, cell.row * 18 + 80, 18, 18);
        if(cell.kind < 6)
        {
            if(cell.selected && state != 10)
                i = 1;
            else
            if(!cell.fresh)
                i = 2;
            g.drawImage(symbolImage, cell.col * 18 + 9 - 18 * i, cell.row * 18 + 80, 20);
        }
        cell.dirtyFlag = false;
    }
    
    /**
     * Skips kind 5 and off-board cells. For ordinary cells the sprite column and row come from color: color
     * 17 gives column 3, row 1, and kind 2 moves 7 columns right. For kind 1, 3 and 4 they come from the
     * animation counters. offsetX and offsetY offset the image during a slide, with 255 meaning none.
     */
    public final void drawCell(Graphics g, Cell cell, boolean flag)
    {
        if(cell.kind == 5 || cell.col == -1 || cell.row == -1)
            return;
        int i = 0;
        int j = 0;
        if(!cell.dirty)
            drawCellBase(g, cell);
        // Leaving these squares undrawn on alternate ticks makes the swapped pair flicker.
        if(state == 11 && !moveCursorOn && (cell.col == cursorRow && cell.row == cursorCol || cell.col == selectRow && cell.row == selectCol))
            return;
        if(state == 7 && !moveCursorOn && (cell.col == cursorRow && cell.row == cursorCol || cell.col == selectRow && cell.row == selectCol))
            return;
        switch(cell.kind)
        {
        default:
            j = cell.color % 14;
            i = cell.color / 14;
            if(cell.kind == 2)
                j += 7;
            break;

        case 1:
            j = frameTick;
            i = 1;
            break;

        case 6:
            j = 4;
            break;

        case 7:
            j = 3;
            break;

        case 3:
            j = 6;
            i = 2 + spriteFrame;
            break;

        case 4:
            switch(chainDirection)
            {
            case 4:
                j = 14;
                i = swayOffset;
                break;

            case 8:
                j = 14;
                i = 4 + swayOffset;
                break;

            case 16:
                j = 9 + swayOffset;
                i = 0;
                break;

            case 32:
                j = 5 + swayOffset;
                i = 0;
                break;

            default:
                break;
            }
            break;
        }
        int k = 0;
        int l = 0;
        if(cell.offsetX != 255)
            k = cell.offsetX;
        if(cell.offsetY != 255)
            l = cell.offsetY;
        if(flag)
        {
            if(l != 255)
                g.setClip(cell.col * 18 + 9, cell.row * 18 + 80, 18, 18 - l);
            else
                g.setClip(cell.col * 18 + 9, cell.row * 18 + 80, 18 - k, 18);
        } else
        {
            g.setClip(cell.col * 18 + 9 + k, cell.row * 18 + 80 + l, 18, 18);
        }
        g.drawImage(symbolImage, cell.col * 18 + 9 + k - j * 18, cell.row * 18 + 80 + l - i * 18, 20);
        if(gameMode == 0 && cell.effect > 0 && state != 4)
        {
            g.setClip(cell.col * 18 + 9 + k, cell.row * 18 + 80 + l, 18, 18);
            int i1;
            int j1;
            if(flashOn)
            {
                i1 = -1;
                j1 = -1;
            } else
            {
                i1 = 13;
                j1 = 2 + (cell.effect - 1);
            }
            g.drawImage(symbolImage, cell.col * 18 + 9 + k - i1 * 18, cell.row * 18 + 80 + l - j1 * 18, 20);
        }
        cell.redraw = false;
    }
    
    /**
     * Outlines each linked square on every side not joined to a neighbouring link. Side index 0 is
     * left, 1 top, 2 right, 3 bottom, since col maps to x. k carries the previous link's moveDir so the
     * side facing it stays open.
     */
    private void drawHighlights(Graphics g)
    {
        if(isActive())
            return;
        g.setColor(16711680);
        if(isDragging || state == 9)
        {
            Cell cell = headCell;
            int k = 0;
            boolean aflag[] = null;
            if(state == 9)
                chainSpecialCount = 0;
            for(; cell != null; cell = cell.next)
            {
                cell.redraw = true;
                if(state == 9 && cell.kind == 1)
                    chainSpecialCount++;
                aflag = new boolean[4];
                if(cell != headCell)
                    switch(k)
                    {
                    case 4:
                        aflag[2] = true;
                        break;

                    case 8:
                        aflag[0] = true;
                        break;

                    case 16:
                        aflag[3] = true;
                        break;

                    case 32:
                        aflag[1] = true;
                        break;
                    }
                if(cell.next != null)
                    switch(cell.moveDir)
                    {
                    case 4:
                        aflag[0] = true;
                        k = 4;
                        break;

                    case 8:
                        aflag[2] = true;
                        k = 8;
                        break;

                    case 16:
                        aflag[1] = true;
                        k = 16;
                        break;

                    case 32:
                        aflag[3] = true;
                        k = 32;
                        break;
                    }
                g.setColor(16776960);
                if(cell.col >= 0 && cell.row >= 0)
                {
                    for(int l = 0; l < 4; l++)
                    {
                        if(aflag[l])
                            continue;
                        int i1 = cell.col * 18 + 9;
                        int k1 = cell.row * 18 + 80;
                        switch(l)
                        {
                        case 0:
                            g.drawLine(i1, k1, i1, (k1 + 18) - 1);
                            break;

                        case 1:
                            g.drawLine(i1, k1, (i1 + 18) - 1, k1);
                            break;

                        case 2:
                            g.drawLine((i1 + 18) - 1, k1, (i1 + 18) - 1, (k1 + 18) - 1);
                            break;

                        case 3:
                            g.drawLine(i1, (k1 + 18) - 1, (i1 + 18) - 1, (k1 + 18) - 1);
                            break;
                        }
                    }

                }
            }

        }
        if(isSelecting)
        {
            g.setColor(65280);
            if(selectRow != -1 && selectCol != -1)
            {
                int j1 = selectRow * 18 + 9;
                int l1 = selectCol * 18 + 80;
                g.drawRect(j1, l1, 18 - 1, 18 - 1);
                g.drawRect(j1 - 1, l1 - 1, 18 + 1, 18 + 1);
            }
        } else
        if(gameMode == 1 && !isPlayerTurn)
            g.setColor(255);
        else
            g.setColor(16711680);
        int l1 = cursorRow * 18 + 9;
        int k2 = cursorCol * 18 + 80;
        g.drawRect(l1, k2, 18 - 1, 18 - 1);
        g.drawRect(l1 - 1, k2 - 1, 18 + 1, 18 + 1);
        // In mode 1 the running chain score is boxed right of and above the cursor.
        // updateStatusFlags and updateFrame repaint that area.
        if(gameMode == 1 && (isDragging || state == 9 && stepCounter > 2) && chainLength > 2)
        {
            g.setColor(0);
            int i2 = (cursorRow + 1) * 18 + 9;
            int l2 = (cursorCol - 1) * 18 + 80;
            g.fillRect(i2, l2, 27, 16);
            GameData2.setFontStyle((byte)1);
            GameData2.drawTextLine(g, GameData2.toAsciiBytes(scoreChain(chainLength, chainSpecialCount)), i2 + 13, l2 + 4, 17);
        }
    }
    
    /**
     * Repaints the HUD parts selected by redrawFlags bits, then the current state's content, then
     * the soft keys (0x200), the label and the message box. redrawFlags is zeroed at the end, so
     * each request paints once. j is the height left between the 49-pixel top and the bottom 31
     * pixels.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        int j = ScreenLayout.screenHeight - 49 - 26 - 5;
        if(redrawFlags > 0)
        {
            if((redrawFlags & 0x4000) == 16384)
                GameData2.drawFrame(g, 2);
            if((redrawFlags & 0x2000) == 8192)
                GameData2.drawFrame(g, 0);
            if((redrawFlags & 0x80) == 128)
            {
                g.setColor(5706270);
                g.setClip(ScreenLayout.buttonY, 49 + (j >> 1), 47, j >> 1);
                g.fillRect(ScreenLayout.buttonY, 49 + (j >> 1), 47, j >> 1);
                g.setClip(ScreenLayout.buttonY, (49 + j) - 118, 47, 118);
                g.drawImage(bgImage, ScreenLayout.buttonY - 158, ((49 + j) - 118) - 0, 20);
            }
            if((redrawFlags & 2) == 2)
            {
                g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                g.setColor(1251874);
                g.fillRect(4, 62, 190, 18);
                redrawFlags |= 1;
            }
            if((redrawFlags & 1) == 1)
            {
                g.setClip(3, 49, 5, j);
                g.setColor(5706270);
                g.fillRect(3, 49, 5, j);
                g.setClip(189, 49, 5, j);
                g.setColor(5706270);
                g.fillRect(189, 49, 5, j);
                g.setClip(8, 49, 182, 31);
                g.setColor(5706270);
                g.fillRect(8, 49, 182, 31);
                g.setClip(8, 260, 182, 49 + j - 260);
                g.setColor(5706270);
                g.fillRect(8, 260, 182, 49 + j - 260);
                g.setClip(4, 80, 5, 180);
                g.drawImage(bgImage, -319, 80, 20);
                g.setClip(189, 80, 5, 180);
                g.drawImage(bgImage, -139, 80, 20);
                g.setClip(9, 52, 182, 28);
                g.drawImage(bgImage, 9, -97, 20);
                g.setClip(9, 260, 182, 28);
                g.drawImage(bgImage, 9, 85, 20);
            }
            if((redrawFlags & 4) == 4)
            {
                int k = ScreenLayout.screenWidth - 4 - 42;
                int j2 = ScreenLayout.screenWidth - 4 - 194;
                g.setColor(5706270);
                g.setClip(194, 49, j2, j >> 1);
                g.fillRect(194, 49, j2, j >> 1);
                redrawFlags |= 0x8000;
                GameData2.drawPanel(g, k, 52, 42, 116, 1);
                GameData2.drawItemGrid(g, k, 52, pieceTable, 16);
            }
            if((redrawFlags & 8) == 8 && gameMode == 1)
            {
                int l = ScreenLayout.screenWidth - 4 - 42;
                int k2 = ScreenLayout.screenWidth - 4 - 194;
                g.setColor(5706270);
                g.setClip(194, 49 + (j >> 1), k2, j >> 1);
                g.fillRect(194, 49 + (j >> 1), k2, j >> 1);
                redrawFlags |= 0x8000;
                GameData2.drawPanel(g, l, (49 + j) - 3 - 116, 42, 116, 2);
                GameData2.drawItemGrid(g, l, ((49 + j) + 25) - 116, playerPieceTable, 32);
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
                GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerEnergy), (ScreenLayout.screenWidth >> 1) + 18 - 1, 15, 17);
                drawPanel(g);
            }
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
                    for(int i1 = 0; i1 < 6; i1++)
                    {
                        g.setClip(168 + i1 * 10, 27, 10, 14);
                        g.drawImage(bgImage, (168 + i1 * 10) - 189, 27 - 118, 20);
                    }

                    // Bar width is 66 * dropProgress / 100, so 50 gives 33 pixels. At or below one
                    // sixth of levelGoal (16) it only shows on blink.
                    int l2 = (barMaxWidth * dropProgress) / levelGoal;
                    if(dropProgress >= levelGoal)
                        l2 = barMaxWidth;
                    if(dropProgress > levelGoal / 6)
                    {
                        for(int i3 = 0; i3 < l2; i3++)
                        {
                            g.setClip(168 + i3, 27, 1, 14);
                            g.drawImage(bgImage, (168 + i3) - 179, 27 - 118, 20);
                        }

                    } else
                    if(blinkOn)
                    {
                        for(int j3 = 0; j3 < l2; j3++)
                        {
                            g.setClip(168 + j3, 27, 1, 14);
                            g.drawImage(bgImage, (168 + j3) - 188, 27 - 118, 20);
                        }

                    }
                    GameData2.drawTextLine(g, GameData2.langStrings[154], ScreenLayout.hudX + 38, 8, 17);
                }
            }
            if((redrawFlags & 0x8000) == 32768 && gameMode == 1)
            {
                int i2 = ScreenLayout.screenWidth - 4 - 14;
                int k3 = 49 + (j >> 1);
                if(isPlayerTurn)
                {
                    g.setClip(i2, k3 - 20, 11, 11);
                    g.drawImage(bgImage, i2 - 312, k3 - 20 - 11 - 162, 20);
                    g.setClip(i2, k3 + 7, 11, 11);
                    g.drawImage(bgImage, i2 - 312, k3 + 7 - 162, 20);
                } else
                {
                    g.setClip(i2, k3 - 20, 11, 11);
                    g.drawImage(bgImage, i2 - 312, k3 - 20 - 162, 20);
                    g.setClip(i2, k3 + 7, 11, 11);
                    g.drawImage(bgImage, i2 - 312, k3 + 7 - 11 - 162, 20);
                }
            }
            if((redrawFlags & 0x100) == 256)
                GameData2.drawBorderBands(g, false, true);
        }
        switch(state)
        {
        case 0:
            for(int row = 0; row < 10; row++)
            {
                for(int l1 = 0; l1 < 10; l1++)
                {
                    if(stepCounter == 0)
                        drawCellBase(g, board[row][l1]);
                    if(board[row][l1].redraw)
                        drawCell(g, board[row][l1], false);
                }

            }

            break;

        case 1:
        case 3:
        case 4:
        case 8:
        case 13:
            for(int k1 = 0; k1 < 10; k1++)
            {
                for(int i2 = 0; i2 < 10; i2++)
                    if(board[k1][i2].redraw || board[k1][i2].kind == 1 || board[k1][i2].kind == 3 || board[k1][i2].kind == 4)
                        drawCell(g, board[k1][i2], false);

            }

            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            if(state == 1)
                drawHighlights(g);
            break;

        case 2:
        case 5:
            for(Cell cell = headCell; cell != null; cell = cell.next)
                drawCellBase(g, cell);

            for(int k = 0; k < 10; k++)
            {
                for(int l = 0; l < 10; l++)
                {
                    if(board[k][l].redraw && board[k][l].dirtyFlag)
                        drawCellBase(g, board[k][l]);
                    if((state != 2 || k != selectRow || l != selectCol || !moveInProgress) && (state != 5 || k != animRow || l != animCol || !moveInProgress) && (board[k][l].redraw || board[k][l].kind == 1 || board[k][l].kind == 3 || board[k][l].kind == 4))
                        drawCell(g, board[k][l], false);
                }

            }

            break;

        case 6:
            for(Cell cell1 = headCell; cell1 != null; cell1 = cell1.next)
                drawCellBase(g, cell1);

            for(int l2 = 0; l2 < 10; l2++)
            {
                for(int l3 = 0; l3 < 10; l3++)
                    if(board[l2][l3].redraw || board[l2][l3].kind == 1 || board[l2][l3].kind == 3 || board[l2][l3].kind == 4)
                        drawCell(g, board[l2][l3], false);

            }

            break;

        case 7:
            for(int i3 = 0; i3 < 10; i3++)
            {
                for(int i4 = 0; i4 < 10; i4++)
                    if(board[i3][i4].redraw || board[i3][i4].kind == 1 || board[i3][i4].kind == 3 || board[i3][i4].kind == 4)
                        drawCell(g, board[i3][i4], false);

            }

            break;

        case 9:
        case 10:
        case 11:
        case 12:
            for(int j1 = 0; j1 < 10; j1++)
            {
                for(int i3 = 0; i3 < 10; i3++)
                    if(board[j1][i3].redraw || board[j1][i3].kind == 1 || board[j1][i3].kind == 3 || board[j1][i3].kind == 4)
                        drawCell(g, board[j1][i3], false);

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
            if(itemImages != null)
                GameData2.drawLines(g, itemImages, 95, 170, 3, 0);
            break;

        case 15:
            if(puzzleMode == 0)
            {
                GameData2.setFontStyle((byte)1);
                GameData2.drawTextLine(g, GameData2.langStrings[62], ScreenLayout.halfColumnX, 95, 17);
                GameData2.drawTextLine(g, GameData2.langStrings[63], ScreenLayout.halfColumnX, 110, 17);
                for(int j2 = 0; j2 < 4; j2++)
                {
                    GameData2.drawTextLine(g, GameData2.langStrings[64 + j2], 30, 125 + j2 * 15, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(statTotals[j2]), 180, 125 + j2 * 15, 24);
                }

                int i5 = 125 + 4 * GameData2.lineHeight + (GameData2.lineHeight >> 1);
                byte lines[][];
                if(rank <= maxRank)
                {
                    int j5 = GameData2.scoreSteps[GameData2.scoreSteps.length - 1] * 100;
                    if(startScore < j5 && score >= j5)
                        frameImage = GameData2.concatWithSeparator(GameData2.langStrings[70], GameData2.langStrings[GameData.lives + 71], true);
                    else
                        frameImage = GameData2.concatWithSeparator(GameData2.langStrings[68], GameData2.langStrings[GameData.lives + 71], true);
                    lines = GameData2.splitLines(frameImage, 162, (byte)2);
                    GameData2.drawLines(g, lines, ScreenLayout.halfColumnX, i5, 17, 0);
                    if(maxRank < 24)
                        lines = GameData2.splitLines(GameData2.concatWithSeparator(GameData2.langStrings[69], GameData2.toAsciiBytes(GameData2.scoreSteps[GameData.lives + 1] * 100), true), 140, (byte)2);
                    i5 += 30;
                } else
                {
                    lines = GameData2.splitLines(GameData2.concatWithSeparator(GameData2.langStrings[70], GameData2.langStrings[GameData.lives + 71], true), 140, (byte)2);
                }
                if(maxRank < 24)
                    GameData2.drawLines(g, lines, ScreenLayout.halfColumnX, i5, 17, 0);
                break;
            }
            GameData2.setFontStyle((byte)5);
            if(itemImages != null)
                GameData2.drawLines(g, itemImages, ScreenLayout.halfColumnX, 170, 3, 0);
            break;

        case 18:
        {
            GameData2.setFontStyle((byte)5);
            byte abyte0[][] = GameData2.splitLines(GameData2.langStrings[106], 140, (byte)5);
            GameData2.drawLines(g, abyte0, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3, 0);
            int j4 = (ScreenLayout.screenHeight >> 1) - (GameData2.lineHeight * (abyte0.length / 2) + 3);
            for(int k4 = 0; k4 < abyte0.length - 1 && abyte0[k4].length != 0; k4++)
                j4 += GameData2.lineHeight + 2;

            g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            g.setColor(1251874);
            g.fillRect((ScreenLayout.screenWidth >> 1) - 40 - 1, (j4 - 3) - 1, 82, 38 + 6);
            g.setColor(14595658);
            g.fillRect((ScreenLayout.screenWidth >> 1) - 40 - 1, (j4 + selectedIndex * 18 + 2 - 3) - 1, 82, 18 + 2);
            g.setColor(7887404);
            g.fillRect((ScreenLayout.screenWidth >> 1) - 40, j4 + selectedIndex * 18 + 2 - 3, 80, 18);
            for(int l4 = 0; l4 < betOptions.length; l4++)
                GameData2.drawTextLine(g, GameData2.toAsciiBytes(betOptions[l4]), ScreenLayout.screenWidth >> 1, j4 + l4 * 18 + 2, 17);

            break;
        }

        case 20:
        {
            GameData2.setFontStyle((byte)6);
            int k2 = 80 - GameData2.lineHeight;
            GameData2.drawFrame(g, 0);
            GameData2.drawTextLine(g, GameData2.langStrings[107], 134, k2, 17);
            GameData2.setFontStyle((byte)4);
            GameData2.drawTextLine(g, GameData2.langStrings[108], 194, k2, 17);
            GameData2.setFontStyle((byte)5);
            for(int j4 = 0; j4 < 4; j4++)
            {
                int i5 = 80 + j4 * GameData2.lineHeight;
                if(j4 > 2)
                    i5 += GameData2.lineHeight;
                if(j4 == 2)
                {
                    byte abyte1[][] = GameData2.splitLines(GameData2.langStrings[111 + j4], 150, (byte)5);
                    GameData2.drawLines(g, abyte1, 25, i5, 20, 0);
                } else
                {
                    GameData2.drawTextLine(g, GameData2.langStrings[111 + j4], 25, i5, 20);
                }
                switch(j4)
                {
                case 0:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerScore), 130, i5, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentScore), 190, i5, 20);
                    break;

                case 1:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(countCleared(true) * 50), 130, i5, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(countCleared(false) * 50), 190, i5, 20);
                    break;

                case 2:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerCaptures * 2), 130, i5 + GameData2.lineHeight, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentCaptures * 2), 190, i5 + GameData2.lineHeight, 20);
                    break;

                case 3:
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(playerScore + countCleared(true) * 50 + playerCaptures * 2), 130, i5, 20);
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(opponentScore + countCleared(false) * 50 + opponentCaptures * 2), 190, i5, 20);
                    break;
                }
                GameData2.setFontStyle((byte)5);
                if(itemImages != null)
                    GameData2.drawLines(g, itemImages, ScreenLayout.screenWidth >> 1, 224, 3, 0);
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
        if((redrawFlags & 0x200) == 512)
            drawSoftKeys(g);
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        if(titleImage != null)
            GameData2.drawTextLine(g, titleImage, ScreenLayout.screenWidth >> 1, 0 + 10, 17);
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
        redrawFlags = 0;
    }
    
    /**
     * Activating opens the pause menu (state 21), closing any open message first.
     */
    public final void setActive(boolean flag)
    {
        super.setActive(flag);
        titleImage = null;
        refreshRedrawFlags();
        if(flag)
        {
            if(messageLines != null)
                clearBoard(false);
            menuIndex = 0;
            setState(21);
        }
    }
    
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
     * Returns the first column of a random pieceTable row. The draw rng.nextInt() % i can be
     * negative. It is shifted by 10 when baseIndex >= 0, folded by Math.abs and divided by 10:
     * with i 50 and a draw of -37 the row is 3. A baseIndex >= 0 pushes the result toward higher
     * rows. A row past the end of the table is replaced by baseIndex. From stage 21 in mode 0, i
     * is 60, so one more row can come up.
     */
    public final int pickSpawnColor(int baseIndex)
    {
        int ai[][] = pieceTable;
        int i = 50;
        if(GameData.stage >= 21 && gameMode == 0)
            i = 60;
        int j = Math.abs(rng.nextInt() % i + (baseIndex <= -1 ? 0 : 10)) / 10;
        if(j > ai.length - 1)
            j = baseIndex;
        return ai[j][0];
    }
    
    /**
     * Turns existing kind 3 cells back to 0 and rerolls color for every cell with kind 0 or kind >= 6. In mode
     * 0 it then places bonusMoves new kind 3 cells on random kind 0 squares. Returns findMatchGroups(),
     * so true means the new board still has no move and the caller should try again.
     */
    public final boolean reshuffleBoard()
    {
        int i = 0;
        for(int j = 0; j < 10; j++)
        {
            for(int i2 = 0; i2 < 10; i2++)
            {
                if(board[j][i2].kind == 3)
                    board[j][i2].kind = 0;
                board[j][i2].neighborCount = 0;
            }

        }

        for(int k = 0; k < 10; k++)
        {
            for(int j2 = 0; j2 < 10; j2++)
                if(board[k][j2].kind == 0 || board[k][j2].kind >= 6)
                    board[k][j2].color = pickSpawnColor(-1);

        }

        if(gameMode == 0)
        {
            for(int l = 0; l < bonusMoves; l++)
            {
                int k1;
                do
                {
                    int j1;
                    // One draw of 0..99 gives both coordinates: 73 becomes row 7, column 3.
                    k1 = (j1 = Math.abs(rng.nextInt() % 100)) / 10;
                    i = j1 % 10;
                } while(board[k1][i].kind != 0);
                board[k1][i].kind = 3;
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
        int i = 0;
        for(int j = 0; j < 10; j++)
        {
            for(int k = 0; k < 10; k++)
            {
                int l = k + j * 10;
                // For linear index l the partner lies in l+1..99. From l 98 on, fewer than two
                // candidates remain, so the pass stops.
                if(100 - l - 1 < 2)
                    break;
                // Example: l 37 gives an offset of 1..62, so the partner index is 38..99 and never
                // leaves the board.
                int offset = Math.abs(rng.nextInt()) % (100 - l - 1) + 1;
                int i1 = (l + offset) / 10;
                i = (l + offset) % 10;
                if(board[j][k].kind >= 4 || board[j][k].kind == 2 || board[i1][i].kind >= 4 || board[i1][i].kind == 2)
                    continue;
                swapCells(board[j][k], board[i1][i]);
            }

        }

        return findMatchGroups();
    }
    
    /**
     * Rebuilds matchGroups with every cell that could start a chain of three or more. Returns true
     * when the list is EMPTY, that is when no move exists, so callers loop on it or go to state 8.
     * A cell with kind 0 or 2 counts itself plus each orthogonal neighbour with kind <= 2 whose color
     * matches or whose kind is 1. Two such neighbours give 3, which qualifies. The counts live in neighborCount,
     * so clearMarks must run first.
     */
    public final boolean findMatchGroups()
    {
        clearMarks();
        if(matchGroups == null)
            matchGroups = new Vector();
        else
            matchGroups.removeAllElements();
        for(int j = 0; j < 10; j++)
        {
            for(int k = 0; k < 10; k++)
            {
                Cell cell = board[j][k];
                if(cell.kind == 0 || cell.kind == 2)
                {
                    cell.neighborCount = 1;
                    if(j - 1 >= 0 && board[j - 1][k].kind <= 2)
                    {
                        Cell cell1;
                        if((cell1 = board[j - 1][k]).color == cell.color || cell1.kind == 1)
                            cell.neighborCount++;
                    }
                    if(j + 1 <= 9 && board[j + 1][k].kind <= 2)
                    {
                        Cell cell2;
                        if((cell2 = board[j + 1][k]).color == cell.color || cell2.kind == 1)
                            cell.neighborCount++;
                    }
                    if(k - 1 >= 0 && board[j][k - 1].kind <= 2)
                    {
                        Cell cell3;
                        if((cell3 = board[j][k - 1]).color == cell.color || cell3.kind == 1)
                            cell.neighborCount++;
                    }
                    if(k + 1 <= 9 && board[j][k + 1].kind <= 2)
                    {
                        Cell cell4;
                        if((cell4 = board[j][k + 1]).color == cell.color || cell4.kind == 1)
                            cell.neighborCount++;
                    }
                } else
                if(cell.kind == 1)
                {
                    int ai[] = new int[4];
                    if(j - 1 >= 0 && (board[j - 1][k].kind == 0 || board[j - 1][k].kind == 2))
                        ai[0] = board[j - 1][k].color;
                    if(j + 1 <= 9 && (board[j + 1][k].kind == 0 || board[j + 1][k].kind == 2))
                        ai[1] = board[j + 1][k].color;
                    if(k - 1 >= 0 && (board[j][k - 1].kind == 0 || board[j][k - 1].kind == 2))
                        ai[2] = board[j][k - 1].color;
                    if(k + 1 <= 9 && (board[j][k + 1].kind == 0 || board[j][k + 1].kind == 2))
                        ai[3] = board[j][k + 1].color;
                    // Slots still 0 were never filled and are skipped. The first neighbour color that
                    // yields a group of three or more becomes this cell's color.
                    for(int i1 = 0; i1 < ai.length; i1++)
                    {
                        if(ai[i1] == 0)
                            continue;
                        clearVisited(false);
                        int j1;
                        if((j1 = countGroupSize(cell.col, cell.row, ai[i1])) >= 3)
                        {
                            cell.color = ai[i1];
                            cell.neighborCount = j1;
                            break;
                        }
                    }

                }
                if(cell.neighborCount >= 3)
                    matchGroups.addElement(board[j][k]);
            }

        }

        // countGroupSize leaves selected set on every square it visits, so clear it here without forcing
        // repaints.
        clearVisited(false);
        if(matchGroups.size() < 1)
            return true;
        else
            return false;
    }
    
    public final void clearVisited(boolean flag)
    {
        for(int i = 0; i < 10; i++)
        {
            for(int j = 0; j < 10; j++)
                if(board[i][j].selected)
                {
                    board[i][j].selected = false;
                    board[i][j].redraw = flag;
                }

        }

    }

    public BoardScreen()
    {
        // Indexed by a hint cell's effectLife, 0..3.
        flashIntervals = new int[] {
            100, 100, 500, 1000
        };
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
        puzzleMode = -1;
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
        playerEnergy = 50;
        playerCredits = 50;
        opponentCaptures = 0;
        playerCaptures = 0;
        // The two bets; startGame and setState(20) index them by selectedIndex.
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
        // Only empty slots here; onEnter fills them with Cell objects.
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
        cursorRow = 0;
        cursorCol = 0;
        prevRow = 0;
        prevCol = 0;
        targetRow = -1;
        targetCol = -1;
        selectRow = -1;
        selectCol = -1;
        animRow = -1;
        animCol = -1;
        nextState = -1;
        nextSubState = -1;
        spawnSpecial = false;
        chainDirection = -1;
        chainLength = 0;
        chainSpecialCount = 0;
        isDragging = false;
        isSelecting = false;
        messageLines = (byte[][])null;
        messageKind = 0;
        messageIcon = -1;
        statTotals = new int[4];
        pendingEffect = -1;
        lastFrameValue = 0;
        retryCount = 0;
        groupSize = 0;
        dropRate = 2;
    }

    static 
    {
        rng = new Random();
    }
}
