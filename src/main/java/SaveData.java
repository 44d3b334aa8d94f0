/*
 * Keeps the player's progress and nickname in the MIDP record store, each as one record with ID 1
 * in its own named store ("Game" and "nick"). saveGame packs the static progress fields into a
 * fixed-order byte stream, and loadGame reads them back in that same order. resetGame restores the
 * defaults and saves them at once. readRecord and writeRecord do the store work and swallow every
 * exception, so a missing or failing store shows up only as a null read or an unsaved write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

final class SaveData {
    // nick section
    public static int nickLength = 0;
    /**
     * Fixed 8-byte buffer; only the first nickLength bytes are the nick.
     */
    public static byte[] nickBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    public static byte level=0;
    public static byte rank=0;
    public static boolean firstBonusGame=true;
    public static short gold=0;
    public static int score=0;
    public static int shownTips=0;
    public static byte progress=0;
    public static byte bonusMoves=0;
    public static byte tipsAsked=-1;
    public static boolean introSeen=false;
    public static boolean finished=false;
    public static boolean soundEnabled = true;
    public static boolean hintsOn = true;
    public static boolean musicEnabled = true;

    public static byte[] getNick() {
        // Returns a new array of exactly nickLength bytes, so an empty nick (length 0) gives an
        // empty array.
        byte[] result = new byte[nickLength];
        System.arraycopy(nickBytes, 0, result, 0, nickLength);
        return result;
    }

    public static void loadNick() {
        byte[] data;
        if ((data = readRecord("nick")) != null) {
            // The record is copied over the start of nickBytes; older bytes past its length stay
            // but are ignored, because nickLength becomes the record's length.
            System.arraycopy(data, 0, nickBytes, 0, data.length);
            nickLength = data.length;
        }
    }

    public static void saveNick(byte[] name, int nameLength) {
        // nameLength must not exceed name.length or the 8 bytes of nickBytes, or arraycopy throws;
        // the stored record is the trimmed copy from getNick.
        System.arraycopy(name, 0, nickBytes, 0, nameLength);
        nickLength = nameLength;
        writeRecord("nick", getNick());
    }

    /**
     * The field order must match loadGame exactly. The nick, soundEnabled and musicEnabled are
     * not written here.
     */
    public static void saveGame() {
        ByteArrayOutputStream bas = null;
        DataOutputStream out = null;
        try {
            bas = new ByteArrayOutputStream();
            out = new DataOutputStream(bas);
            // Fixed layout of 19 bytes: level, finished, rank and firstBonusGame (1 byte each),
            // gold (2), score and shownTips (4 each), then progress, bonusMoves, tipsAsked,
            // introSeen and hintsOn (1 each).
            out.writeByte(level);
            out.writeBoolean(finished);
            out.writeByte(rank);
            out.writeBoolean(firstBonusGame);
            out.writeShort(gold);
            out.writeInt(score);
            out.writeInt(shownTips);
            out.writeByte(progress);
            out.writeByte(bonusMoves);
            out.writeByte(tipsAsked);
            out.writeBoolean(introSeen);
            out.writeBoolean(hintsOn);
            writeRecord("Game", bas.toByteArray());
        } catch (Exception ex) {
        }
        try {
            bas.close();
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the progress fields to the same values as their declarations, leaving the nick and the
     * sound and music switches as they are, then saves so the stored record matches.
     */
    public static void resetGame() {
        // Reset everything
        finished = false;
        level = 0;
        rank = 0;
        firstBonusGame = true;
        gold = 0;
        score = 0;
        shownTips = 0;
        progress = 0;
        bonusMoves = 0;
        tipsAsked = -1;
        introSeen = false;
        hintsOn = true;
        saveGame();
    }

    public static void loadGame() {
        DataInputStream in = null;
        ByteArrayInputStream bas = null;
        try {
                byte[] record;
                if ((record = readRecord("Game")) != null) {
                    bas = new ByteArrayInputStream(record);
                    in = new DataInputStream(bas);
                    try {
                        level = in.readByte();
                        finished = in.readBoolean();
                        // A save from a finished game (level 42 with finished set) is not resumed:
                        // the rest of the record is skipped and everything starts over.
                        if (level == 42 && finished) resetGame();
                        else {
                            rank = in.readByte();
                            firstBonusGame = in.readBoolean();
                            gold = in.readShort();
                            score = in.readInt();
                            shownTips = in.readInt();
                            progress = in.readByte();
                            bonusMoves = in.readByte();
                            tipsAsked = in.readByte();
                            introSeen = in.readBoolean();
                            hintsOn = in.readBoolean();
                        }
                    } catch (Exception ex) {
                        // Any read failure, such as a record shorter than 19 bytes, becomes an
                        // EOFException so the outer catch resets the game; with no record at all
                        // the fields keep their current values.
                        throw new EOFException();
                    }
                }
        } catch (EOFException e) {
            // The stored record could not be read
            resetGame();
        } catch (Exception e) {
        }
        try {
            if (bas != null) bas.close();
        } catch (Exception e) {
        }
        try {
            if (in != null) in.close();
        } catch (Exception e) {
        }
    }

    public static byte[] readRecord(String name) {
        byte[] record = null;
        RecordStore store = null;
        try {
            // false means a missing store is not created: the open throws, record stays null, and
            // closing the null store also throws, which the second catch absorbs.
            store = RecordStore.openRecordStore(name, false);
            record = store.getRecord(1);
        } catch (Exception ex) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return record;
    }

    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            if (data != null) {
                // A null data argument deletes the whole store instead.
                store = RecordStore.openRecordStore(name, true);
                try {
                    // If there is something so far
                    store.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException ex) {
                    // No record yet, add it
                    store.addRecord(data, 0, data.length);
                }
            } else RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
