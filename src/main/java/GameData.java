/*
 * Keeps the player's profile and game progress in static fields that are shared across the
 * program, and saves them to device record stores. Each store holds a single record with id 1. The
 * nick is stored as raw bytes under "nick", and progress is written field by field under "Game".
 * readRecord and writeRecord wrap store access and swallow failures, so callers see null or no
 * effect instead of an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameData {

    public static int nickLength = 0;
    /**
     * Fixed eight-byte buffer; only the first nickLength bytes are meaningful.
     */
    public static byte[] nick = {0, 0, 0, 0, 0, 0, 0, 0};
    public static byte stage = 0;
    public static byte rank = 0;
    public static boolean firstBonusGame = true;
    public static short coins = 0;
    public static int totalPoints = 0;
    public static int shownTips = 0;
    public static byte hintCount = 0;
    public static byte bonusMoves = 0;
    /**
     * -1 is the starting value, and resetGame restores it.
     */
    public static byte tipsAsked = -1;
    public static boolean completed = false;
    public static boolean finished = false;
    public static boolean soundEnabled = true;
    public static boolean hintsOn = true;
    public static boolean musicEnabled = true;


    /**
     * Returns a trimmed copy, so writing into the result leaves the shared buffer untouched.
     */
    public static final byte[] getNick() {
        byte[] b = new byte[nickLength];
        System.arraycopy(nick, 0, b, 0, nickLength);
        return b;
    }

    public static final void loadNick() {
        byte[] b;
        // If the record is absent or unreadable, nick and nickLength keep their current values.
        if ((b = readRecord("nick")) != null) {
            System.arraycopy(b, 0, nick, 0, b.length);
            nickLength = b.length;
        }
    }

    public static final void saveNick(byte[] b, int len) {
        System.arraycopy(b, 0, nick, 0, len);
        nickLength = len;
        writeRecord("nick", getNick());
    }


    public static final void saveGame() {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // The write order here is the stored format, and loadGame reads fields in exactly this
            // order, so adding or moving a field must change both methods. Nick, soundEnabled and
            // musicEnabled are not part of this record.
            dos.writeByte(stage);
            dos.writeBoolean(finished);
            dos.writeByte(rank);
            dos.writeBoolean(firstBonusGame);
            dos.writeShort(coins);
            dos.writeInt(totalPoints);
            dos.writeInt(shownTips);
            dos.writeByte(hintCount);
            dos.writeByte(bonusMoves);
            dos.writeByte(tipsAsked);
            dos.writeBoolean(completed);
            dos.writeBoolean(hintsOn);
            // Errors while building or storing the record are only printed, and the fields in
            // memory keep their values.
            writeRecord("Game", baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static final void resetGame() {
        finished = false;
        stage = 0;
        rank = 0;
        firstBonusGame = true;
        coins = 0;
        totalPoints = 0;
        shownTips = 0;
        hintCount = 0;
        bonusMoves = 0;
        tipsAsked = -1;
        completed = false;
        hintsOn = true;
        // Saves the defaults immediately, so a later loadGame reads the reset record.
        saveGame();
    }

    public static final void loadGame() {
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        try {
            byte[] b;
            if ((b = readRecord("Game")) != null) {
                bais = new ByteArrayInputStream(b);
                dis = new DataInputStream(bais);
                try {
                    stage = dis.readByte();
                    finished = dis.readBoolean();
                    // A record with stage 42 and finished set is not read any further; the game is
                    // reset and saved again instead.
                    if (stage == 42 && finished) resetGame();
                    else {
                        rank = dis.readByte();
                        firstBonusGame = dis.readBoolean();
                        coins = dis.readShort();
                        totalPoints = dis.readInt();
                        shownTips = dis.readInt();
                        hintCount = dis.readByte();
                        bonusMoves = dis.readByte();
                        tipsAsked = dis.readByte();
                        completed = dis.readBoolean();
                        hintsOn = dis.readBoolean();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read failure, such as a record shorter than the expected layout, is
                    // turned into an EOFException so that the outer handler resets the game.
                    throw new EOFException();
                }
            }
        } catch (EOFException e) {
            // Fields that were already read before the failure are overwritten by the reset
            // defaults.
            resetGame();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (bais != null) bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (dis != null) dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final byte[] readRecord(String resourceName) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(resourceName, false);
            // Only record id 1 is read. If opening fails, store stays null, the close below throws
            // into its empty catch, and null is returned.
            data = store.getRecord(1);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    public static final void writeRecord(String resourceName, byte[] data) {
        RecordStore rs = null;
        try {
            // Null data deletes the whole store instead of writing to it.
            if (data != null) {
                rs = RecordStore.openRecordStore(resourceName, true);
                try {
                    // Overwrites record 1 when it exists. On a fresh store the add creates the
                    // first record, which RMS numbers 1, so later calls take the setRecord path.
                    rs.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException e) {
                    rs.addRecord(data, 0, data.length);
                }
            } else RecordStore.deleteRecordStore(resourceName);
        } catch (Exception e) {
        }
        try {
            // Also reached with rs still null after a delete or a failed open; the resulting
            // exception is absorbed.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
