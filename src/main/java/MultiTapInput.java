import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Field state: digits holds one Byte per symbol. In multi tap mode the last symbol stays
 * replaceable while the same key is pressed again before idleTimeout runs out.
 */
public final class MultiTapInput {

    /*
    Text input field working like multi tap on phone keypads.
    * Keys 0..9 enter symbols. In multi tap mode repeated presses of keys 2..9 cycle through the symbols of the key,
      in raw mode every press enters a new symbol.
    * Star or the left soft key removes the last symbol.
    */
    // Key to byte [][] for non raw input
    private static byte[][] keyMap = {
        // 0
            { 15 },
        // 1
            { 16 },
        // 2
            { 32, 33, 34, 17 },
        // 3
            { 35, 36, 37, 18 },
        // 4
            { 38, 39, 40, 19 },
        // 5
            { 41, 42, 43, 20 },
        // 6
            { 44, 45, 46, 21 },
        // 7
            { 47, 48, 49, 50, 22 },
        // 8
            { 51, 52, 53, 23 },
        // 9
            { 54, 55, 56, 57, 24 }
    };

    // This is how much ms the user has to get in another key press so that additional key press
    // to be recognized as 'a next character' and not a continuation of a previous one
    private int idleTimeout = 2000;

    // Blink period of the editing cursor in ms
    private int blinkPeriod = 500;

    // This is the text accumulated so far
    private Vector digits;

    // Text width to draw the enter field, with the padding for the reversed rect
    private int textWidth;

    // If true cursor is displayed
    private boolean cursorVisible = false;

    // The time when the current multi tap character will be accepted as final and
    // multi tap letter switch will not be allowed anymore.
    private long expireTime = 0;

    // Start of the current blink phase, -1 when a new phase is due
    long lastTick = -1;

    // Raw mode or multi tap mode
    private boolean rawMode;

    // This is for keeping the current character that user selected by hitting the key for the last key
    private byte tapIndex = -1;

    // Special flag for multi tap when switching from one key to a next key, but the letter is not timed yet.
    private boolean tapPending = false;

    // Max expected length
    private int maxLength;

    // This is to store the last key pressed so then the next key press will be in the same session
    private int lastKey = 0;

    // Lock flag, queried by the owner of the field
    private boolean locked = false;

    /**
     * Restarts the idle timer and makes the cursor visibility follow the lock flag, so a locked
     * field shows its cursor at once.
     */
    public final void setLocked(boolean locked) {
        this.locked = locked;
        resetTimer();
        cursorVisible = locked;
    }

    public final boolean isLocked() {
        return locked;
    }

    // Prepares user input field
    public MultiTapInput(byte[] text, boolean rawFormat, int maxLength, int blinkMsecs, int idleMsecs) {
        setText(text);
        this.rawMode = rawFormat;
        this.maxLength = maxLength;
        // Zero or negative arguments keep the defaults of 500 ms blink and 2000 ms idle.
        blinkPeriod = blinkMsecs > 0 ? blinkMsecs : blinkPeriod;
        idleTimeout = idleMsecs > 0 ? idleMsecs : idleTimeout;
        textWidth = 0;
        // Estimate the field width from the glyph width of the font
        GameScreens.setFontMode((byte) 5);
        // Room for maxLength + 1 glyphs, each one pixel wider. Example: maxLength 8 and a glyph
        // width of 5 give 9 * 6 = 54.
        for (int i = 0; i < maxLength + 1; i++) {
            // +1 if for padding for the reversed rect
            textWidth += GameScreens.glyphWidth('6') + 1;
        }
    }

    public final void setText(byte[] text) {
        // A null text gives an empty field.
        int length = text != null ? text.length : 0;
        digits = new Vector();
        for (int i = 0; i < length; i++) digits.addElement(new Byte(text[i]));
    }

    public final void pressKey(int key) {
        // Backspace on an empty field does nothing. After a removal tapIndex -1 and lastKey 0 make
        // the next digit start a new symbol.
        if (key == -8 /* left soft */ || key == '*' /* backspace for kp */) {
            // Remove very last character
            if (digits.size() > 0) {
                digits.removeElementAt(digits.size() - 1);
                // Reset the previous timed character i.e. dont merge with the removed one
                resetTimer();
                tapIndex = -1;
                lastKey = 0;
                tapPending = false;
            }
        } else if (key >= '0' && key <= '9') {
            // The idle window is counted from the latest digit press, not from the first press of
            // a key.
            resetTimer();
            // Get the character that need to be put into char area
            tapIndex++;
            // This is 'a next' key, i.e. not a multi tap letter?
            boolean nextTyping = !rawMode && key > '1' ? false : true;
            // tapIndex was already incremented above. It is reset to 0 here because a different
            // key, or a non-multi-tap key, starts over.
            if (key != lastKey || nextTyping) {
                // Start from scratch
                // If letters are in raw mode, tap pending is always false
                tapPending = !nextTyping;
                tapIndex = 0;
                // Add a new letter, no matter in which mode it is
                if (digits.size() < maxLength) {
                    // Add a new digit
                    digits.addElement(new Byte(keyChar(key)));
                } else {
                    // Replace a very last digit
                    digits.setElementAt(new Byte(keyChar(key)), digits.size() - 1);
                }
                // Only a repeat of this key within the idle window cycles instead of adding.
                lastKey = key;
            } else {
                // Same key again: replace the current letter with the next symbol of the key
                digits.setElementAt(new Byte(keyChar(key)), digits.size() - 1);
            }
        }
    }

    // Converts specified key hit to stored byte value, using current tap index
    private byte keyChar(int key) {
        // Raw value is key - 33, e.g. '0' (48) gives 15 and '9' (57) gives 24. Each value equals
        // the last entry of the matching keyMap row.
        if (rawMode) return (byte) (key - 33);
        // Cycles through the row. On key '7' (5 entries) the sixth press, tapIndex 5, wraps back
        // to entry 0.
        return keyMap[key - '0'][tapIndex % keyMap[key - '0'].length];
    }

    /**
     * Must be called every frame. Once idleTimeout passes without a press, a pending multi tap
     * symbol is committed, so the same key then adds a new symbol.
     */
    public final void tick() {
        // Check current expiration time is reached
        if (System.currentTimeMillis() >= expireTime) {
            if (tapPending) {
                resetTimer();
                tapIndex = -1;
                lastKey = 0;
                tapPending = false;
            }
        }
        // Handle the blinks
        if (lastTick == -1) lastTick = System.currentTimeMillis();
        else if (System.currentTimeMillis() - lastTick > blinkPeriod) {
            cursorVisible = !cursorVisible;
            lastTick = -1;
        }
    }

    /**
     * Returns a new array, so changes to it do not touch the field.
     */
    public final byte[] getText() {
        byte[] text = new byte[digits.size()];
        for (int i = 0; i < text.length; i++) text[i] = ((Byte) digits.elementAt(i)).byteValue();
        return text;
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        // With HCENTER, x moves left by half the width, e.g. 54 gives 27.
        if ((anchor & Graphics.HCENTER) != 0) x -= textWidth >> 1;
        int fgColor = GameScreens.lineHeight + 2; // Height of the content inside the reversed field
        g.setClip(0, 0, 132, 176);
        g.setColor(0xdeb64a);
        // The outer rect is one pixel larger on every side than the inner one below, which leaves
        // a one pixel border.
        g.fillRect(x - 2, y - 5, textWidth + 2, fgColor + 2);
        g.setColor(0x785a2c);
        g.fillRect(x - 1, y - 4, textWidth, fgColor);
        byte[] dummy = new byte[digits.size()];
        // Copy the actual text in the dummy array that was typed so far
        for (int i = 0; i < dummy.length; i++) dummy[i] = ((Byte) digits.elementAt(i)).byteValue();
        // The cursor goes right after the text
        int cursorX = x + GameScreens.measureText(dummy) + 1; // One pixel for 1-length char to get underlined correctly
        // If the cursor is visible, it is the underlined character. and if there is actually any digits in the field
        if (cursorVisible) {
            g.setColor(0xffffff);
            // While a tap is pending or the field is full, the next press replaces the last glyph,
            // so that glyph is highlighted. Otherwise a one pixel bar follows the text.
            if ((tapPending || digits.size() == maxLength) && dummy.length > 0) {
                int glyph = GameScreens.glyphWidth(dummy[dummy.length - 1]) + 1;
                g.fillRect(cursorX - glyph, y - 3, glyph, fgColor - 2);
            } else g.fillRect(cursorX, y - 3, 1, fgColor - 2);
        }
        // Draw all the digits so far
        GameScreens.drawText(g, dummy, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the moment after which tick commits a pending multi tap symbol.
     */
    private void resetTimer() {
        expireTime = System.currentTimeMillis() + idleTimeout; // This is new expiration timer
    }
}
