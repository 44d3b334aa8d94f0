/*
 * Holds the game's static tables and helpers: level records unpacked from levels.dat, language
 * strings from lang<n>.dat, bitmap-font text layout and drawing, panel and frame drawing from
 * bgImage, and MIDI playback. Text is handled as byte arrays of glyph codes, produced by
 * encodeText or toAsciiBytes and then measured, wrapped and drawn against glyphOffsets. Text
 * measuring and drawing read fontStyleIndex, fontLineIndex, activeFontImage and lineHeight, so
 * setFontStyle must run first. loadLanguage must run before anything indexes langStrings or
 * levelData. Playback keeps its Player in instance fields, and loadTrack, playTrack and stopTrack
 * all read and update currentTrack.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData2 {

    /**
     * Each entry is the index in levelData where level idx's record starts; the first byte of that
     * record is the level's type.
     */
    public static final int[] levelOffsets = { 0, 12, 24, 61, 73, 110, 147, 184, 221, 258, 295, 332, 369, 406, 443, 480, 517, 554, 591, 628, 665, 702, 741, 780, 819, 858, 897, 936, 975, 1014, 1053, 1092, 1131, 1170, 1209, 1248, 1287, 1326, 1365, 1404, 1443, 1482, 1521, 1533 };

    public static final int[] scoreSteps = { 0, 15, 40, 70, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650, 700, 750, 800, 850, 900, 950, 1000, 1100, 1200 };

    /**
     * Cumulative byte boundaries in Songs.dat: track n runs from entry n up to entry n + 1, so
     * there is one track fewer than entries.
     */
    private static int[] songOffsets = { 0, 886, 1863, 2855, 3827, 4778, 5746, 6733 };
        
    /**
     * Set only by loadLanguage, which reads levels.dat on its first call and keeps it across
     * language changes; while it is still null the level getters throw.
     */
    public static byte[] levelData = null;

    /**
     * Returns the (x, y) pairs of level idx. A type-1 record carries 25 packed grid bytes after
     * its type byte, so its pair list starts at offset 26 instead of 1. The list is a count byte
     * followed by the pairs. For example, a type-1 level at offset 24 has its count at byte 50 and
     * its first pair at bytes 51 and 52. Values are signed bytes, so a file byte above 127 comes
     * back negative.
     */
    public static final int[][] getLevelCoordinates(int idx) {
        int[][] coordinates = null;
        int startIdx = levelOffsets[idx] + 1;
        int levelType = 0;
        levelType = levelData[levelOffsets[idx]];
        if (levelType == 1) {
            startIdx = levelOffsets[idx] + 26;
        }
        coordinates = new int[levelData[startIdx]][2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i][0] = levelData[startIdx + i * 2 + 1];
            coordinates[i][1] = levelData[startIdx + i * 2 + 2];
        }
        return coordinates;
    }

    /**
     * Unpacks a type-1 level into a 10x10 grid of values 0 to 3, four 2-bit cells per byte, filled
     * row by row; any other type gives a grid of zeros.
     */
    public static final int[][] getLevelGrid(int idx) {
        int[][] grid = new int[10][10];
        int levelType = 0;
        levelType = levelData[levelOffsets[idx]];
        if (levelType == 1) {

            int startIdx = levelOffsets[idx] + 1;
            int n = 0;
            for (int j = 0; j < 25; j++) {
                int x = levelData[startIdx + j];
                for (int i = 0; i < 4; i++, n++) {
                    // Masking with 192 takes the top two bits of the low byte, so the sign bits of
                    // a negative byte do not matter. Byte 0xB4 (binary 10 11 01 00) fills four
                    // cells with 2, 3, 1 and 0 in that order, the shift bringing each next pair
                    // into place.
                    grid[n / 10][n % 10] = ((x & 192) >> 6);
                    x <<= 2;
                }
            }
        }
        return grid;
    }

    // Language strings ----------------------------------------------
    public static byte[] nameToken = { 4, 45 };

    public static byte[] worldToken = { 4, 50 };

    public static byte[] stageToken = { 4, 43 };

    public static byte[] amountToken = { 4, 44 };

    /**
     * One encoded string per row, filled by loadLanguage and read by fixed ids elsewhere in this
     * class, such as 12 to 14 and 145 for the menu.
     */
    public static byte[][] langStrings = null;

    /**
     * Glyph codes that encodeText writes for line breaks and spaces; splitLines and drawParagraph
     * test for the same values to wrap lines and count words.
     */
    public static int lineBreakCode = 64;

    public static int spaceCode = 67;

    public static final byte[][] presetLongTexts = {
            { 50, 36, 43, 36, 34, 51, 67, 56, 46, 52, 49, 67, 43, 32, 45, 38, 52, 32, 38, 36 },
            { 34, 39, 46, 40, 55, 67, 35, 36, 67, 43, 32, 67, 43, 32, 45, 38, 52, 36 },
            { 50, 36, 43, 36, 57, 40, 46, 45, 32, 67, 43, 40, 45, 38, 52, 32 },
            { 50, 47, 49, 32, 34, 39, 36, 67, 32, 52, 50, 54, 77, 39, 43, 36, 45 },
            { 50, 36, 43, 36, 34, 34, 40, 46, 45, 32, 49, 67, 40, 35, 40, 46, 44, 32 } };

    public static final byte[][] presetTexts = { { 36, 45, 38, 43, 40, 50, 39 },
            { 37, 49, 32, 45, 80, 32, 40, 50 }, { 40, 51, 32, 43, 40, 32, 45, 46 },
            { 35, 36, 52, 51, 50, 34, 39 }, { 36, 50, 47, 32, 90, 46, 43 } };

    public static final byte[][] presetShortTexts = { { 50, 36, 43, 36, 34, 51 },
            { 50, 36, 43, 36, 34, 51 }, { 50, 36, 43, 36, 57 }, { 32, 52, 50, 54 },
            { 36, 43, 36, 38, 40, 49 } };

    public static final byte[][] presetWords = { { 36, 55, 40, 51 },
            { 48, 52, 40, 51, 51, 36, 49 }, { 36, 50, 34, 40 },
            { 33, 36, 36, 45, 35, 36, 45 }, { 50, 32, 43, 40, 49 } };

    public static final byte[][] presetTags = { { 33, 32, 34, 42 }, { 47, 49, 36, 34 },
            { 47, 32, 36, 34, 13 }, { 57, 52, 49, 101, 34, 42 }, { 32, 45, 51, 13 } };

    /**
     * Loads levels.dat if it is not yet loaded, then the strings of language lang. The file holds
     * a 16-bit total length, then 156 little-endian 16-bit offsets, then the string bytes back to
     * back. String j runs from its offset to the next one, and the last ends at the total length
     * minus the 312-byte offset table. For example, offsets 0 and 5 make string 0 five bytes long.
     * Any failure, including a missing file, returns silently and can leave langStrings partly
     * filled.
     */
    public static final void loadLanguage(int lang) {
        DataInputStream in = null;
        try {
            if (levelData == null) {
                levelData = readResource("/levels.dat");
            }
            in = new DataInputStream(Kernel.instance
                    .getClass().getResourceAsStream(
                            "/lang" + lang + ".dat"));
            int dataLen, rows;
            // readShort reads big-endian, unlike the offsets read below.
            dataLen = in.readShort();
            rows = 156;
            langStrings = new byte[rows][];
            int[] offsets = new int[rows];
            for (int j = 0; j < rows; j++) {
                // Low byte first, then high byte.
                offsets[j] = in.read() | (in.read() << 8);
            }
            for (int j = 0; j < rows; j++) {
                int start = offsets[j];
                int end = j < rows - 1 ? offsets[j + 1]
                        : dataLen - 2 * rows;
                langStrings[j] = new byte[end - start];
                in.readFully(langStrings[j]);
            }
            for (int j = 0; j < rows; j++) {
                if (langStrings[j] == null) {
                    throw new Exception("exp " + j);
                            
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns typed text into glyph codes. The text is trimmed and upper-cased, a space becomes
     * spaceCode, '|' or a newline becomes lineBreakCode, characters below 'a' drop by 33 and the
     * rest by 59. For example, the digit '5' (53) becomes 20, the same code toAsciiBytes gives.
     * getBytes uses the platform default encoding, so a non-ASCII character can turn into several
     * bytes.
     */
    public static final byte[] encodeText(String text) {
        byte[] data = text.trim().toUpperCase().getBytes();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == ' ') {
                data[i] = (byte) spaceCode;
            } else if (data[i] == '|' || data[i] == 10) {
                data[i] = (byte) lineBreakCode;
            } else if (data[i] == 10 && i + 1 < data.length
                    && data[i + 1] == 13) {
                data[i] = (byte) spaceCode;
                data[i + 1] = (byte) lineBreakCode;
            } else {
                if (data[i] < 'a') {
                    data[i] -= (byte) 33;
                } else {
                    data[i] -= (byte) 59;
                }
            }
        }
        return data;
    }

    public static byte[] promptText = { 38, 39, 36, 43, 47, 31, 46, 33, 40, 44, 46, 33, 40, 13, 34, 46, 44 };

    // Resource and string utilities -------
        
    public static final byte[] readResource(String resPath) {
        // Reads the whole resource into memory one byte at a time. A missing resource makes
        // getResourceAsStream return null, so the first read throws and the method returns null,
        // as it does for any read error.
        byte[] data = null;
        try {
            InputStream in = null;
            in = Kernel.instance.getClass().getResourceAsStream(
                    resPath);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0; c = in.read()) {
                stream.write(c);
            }
            data = stream.toByteArray();
            in.close();
            stream.close();
            System.gc();
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    /**
     * Writes num in decimal as glyph codes by subtracting 33 from each character, as encodeText
     * does for digits and the minus sign: 25 gives {17, 20} and -3 gives {12, 18}.
     */
    public static final byte[] toAsciiBytes(long num) {
        byte[] data = (num + "").getBytes();
        for (int i = 0; i < data.length; i++) {
            data[i] -= 33;
        }
        return data;
    }

    /**
     * Replaces only the first occurrence of find in data and returns a new array; with no match it
     * returns data itself. For example, data {1, 2, 3}, find {2} and replace {7, 8} give {1, 7, 8,
     * 3}. An empty find, or a candidate match that would run past the end of data, throws inside
     * the try, and the method then also returns data unchanged.
     */
    public static final byte[] replaceBytes(byte[] data, byte[] find,
            byte[] replace) {
        try {
            int idx = -1;
            for (int i = 0; i < data.length; i++) {
                if (data[i] == find[0]) {
                    boolean success = true;
                    for (int j = 0; j < find.length; j++) {
                        if (find[j] != data[i + j]) {
                            success = false;
                            break;
                        }
                    }
                    if (success) {
                        idx = i;
                        break;
                    }
                }
            }
            if (idx < 0) {
                return data;
            }
            // The new length swaps find's length for replace's; the head, the replacement and the
            // tail after the match are then copied in that order.
            byte[] newData = new byte[data.length - find.length
                    + replace.length];
            for (int i = 0; i < idx; i++) {
                newData[i] = data[i];
            }
            for (int i = 0; i < replace.length; i++) {
                newData[i + idx] = replace[i];
            }
            for (int i = 0; i < data.length - (idx + find.length); i++) {
                newData[i + idx + replace.length] = data[i + idx
                        + find.length];
            }
            return newData;
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * Joins a and b with one separator byte, a line break when newLine is set and a space
     * otherwise, so the result is one byte longer than both inputs together.
     */
    public static final byte[] concatWithSeparator(byte[] a, byte[] b,
            boolean newLine) {
        byte[] c = new byte[a.length + b.length + 1];
        int idx = 0;
        for (int i = 0; i < a.length; i++, idx++) {
            c[idx] = a[i];
        }
        c[idx++] = (byte) (newLine ? lineBreakCode : spaceCode);
        for (int i = 0; i < b.length; i++, idx++) {
            c[idx] = b[i];
        }
        return c;
    }

    /**
     * Same join, with both parts taken from langStrings by id.
     */
    public static final byte[] concatStrings(int firstId, int secondId, boolean newLine) {
        return concatWithSeparator(langStrings[firstId], langStrings[secondId],
                newLine);
    }

    // Font, panel, and dialog rendering -------------
        
    public static Image fontImageLarge;

    public static Image fontImageSmall;

    /**
     * For each font row, the x position in the font image where each glyph code starts; a glyph's
     * width is the gap to the next entry. Row 0 goes with fontImageSmall and row 1 with
     * fontImageLarge.
     */
    public static int[][] glyphOffsets = {
            { 0, 3, 8, 15, 22, 29, 37, 39, 44, 49, 57, 64, 69, 74, 77, 82,
                    88, 92, 98, 104, 111, 117, 123, 129, 135, 141, 144, 147,
                    152, 158, 164, 170, 178, 184, 190, 196, 202, 208, 214, 220,
                    226, 229, 235, 241, 247, 255, 262, 269, 275, 282, 288, 294,
                    301, 308, 315, 323, 329, 336, 342, 345, 350, 353, 357, 362,
                    366, 368, 372, 378, 383, 386, 395, 404, 407, 413, 419, 425,
                    431, 437, 443, 449, 458, 464, 470, 476, 482, 489, 493, 496,
                    500, 504, 512, 519, 526, 533, 540, 547, 554, 559, 565, 572,
                    579, 586, 593, 600, 606, 612 },
            { 0, 3, 10, 19, 27, 38, 49, 53, 59, 65, 75, 82, 86, 94, 97, 105,
                    113, 118, 125, 132, 140, 147, 154, 162, 169, 176, 179, 183,
                    191, 199, 207, 216, 228, 237, 245, 253, 261, 268, 275, 283,
                    292, 297, 304, 312, 319, 329, 337, 346, 354, 363, 371, 379,
                    386, 394, 402, 412, 420, 430, 438, 443, 451, 456, 464, 469,
                    474, 477, 482, 491, 497, 500, 512, 524, 528, 536, 544, 552,
                    560, 568, 576, 584, 596, 604, 611, 618, 625, 632, 637, 642, 647,
                    652, 661, 669, 678, 687, 696, 705, 714, 722, 731, 739, 747,
                    755, 763, 772, 780, 789 } };

    public static Image activeFontImage;

    /**
     * Height of one band of glyphs in the active font image plus spacing; setFontStyle switches it
     * between 18 and 14.
     */
    public static int lineHeight = 14 + 4;

    /**
     * Both are set only by setFontStyle: the style picks the glyphOffsets row and the image, and
     * the line picks which horizontal band of that image the glyphs come from.
     */
    private static byte fontStyleIndex;

    private static byte fontLineIndex;

    /**
     * Width in pixels of glyph code c in the current style; for example, code 0 in row 0 is 3 - 0
     * = 3. Codes are table indices, so a negative byte, or a code at or past the last entry of the
     * row, throws.
     */
    public static final int getCharAdvance(int c) {
        return glyphOffsets[fontStyleIndex][c + 1]
                - glyphOffsets[fontStyleIndex][c];
    }

    /**
     * Sums the glyph widths and drops 1 for the trailing column after the last glyph; an empty
     * text gives -1.
     */
    public static final int measureWidth(byte[] text) {
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            count += getCharAdvance(text[i]);
        }
        return count - 1;
    }

    /**
     * The style byte holds the font in its upper bits and the band in its low two bits. Type 5
     * gives style 1 (large image, lineHeight 18) and band 1, so glyphs come from 18 pixels down;
     * type 1 gives style 0 (small image, lineHeight 14) and band 1. Only types 0 to 7 fit
     * glyphOffsets, which has two rows.
     */
    public static final void setFontStyle(byte type) {
        fontStyleIndex = (byte) (type >> 2);
        fontLineIndex = (byte) (type & 3);
        if (fontStyleIndex > 0) {
            activeFontImage = fontImageLarge;
            lineHeight = 14 + 4;
        } else {
            activeFontImage = fontImageSmall;
            lineHeight = 10 + 4;
        }
    }

    /**
     * Draws str one glyph at a time: it clips to the glyph's cell and draws the whole font image
     * shifted so that glyph lands in the cell. Flag 8 treats x as the right edge and flag 1 as the
     * centre, using widths in the current style; with neither flag, drawing starts at x.
     */
    public static final void drawTextLine(Graphics g, byte[] str, int x, int y,
            int flags) {
        int startX = x;
        if ((flags & 8) == 8) {
            startX -= measureWidth(str);
        } else if ((flags & 1) == 1) {
            startX -= measureWidth(str) >> 1;
        }
        for (int i = 0; i < str.length; i++) {
            int advance = GameData2.getCharAdvance(str[i]);
            // The cell and the chosen image band both start 3 pixels above y. The clip is still
            // set to the last glyph's cell when the method returns.
            g.setClip(startX, y - 3, advance, GameData2.lineHeight);
            g.drawImage(GameData2.activeFontImage, startX
                    - glyphOffsets[GameData2.fontStyleIndex][str[i]], (y - 3)
                    - GameData2.fontLineIndex * GameData2.lineHeight, 20);
            startX += advance;
        }
    }

    /**
     * Draws each line lineHeight plus gap below the one before and returns the y just past the
     * last line. Flag 2 first moves up by half the line count, rounded down, plus 3: four lines at
     * lineHeight 18 and gap 0 start 39 pixels higher.
     */
    public static final int drawLines(Graphics g, byte[][] str, int x, int y,
            int flags, int gap) {
        if ((flags & 2) == 2) {
            y -= (lineHeight + gap) * (str.length / 2) + 3;
        }
        for (int i = 0; i < str.length; i++) {
            drawTextLine(g, str[i], x, y, flags);
            y += lineHeight + gap;
        }
        return y;
    }

    /**
     * Draws rows startIndex to startIndex + rowCount - 1 at a fixed 18-pixel pitch, aligning each
     * row against the same x by style 24 (right) or 17 (centre). Words are counted across all
     * rows, each ending at a space or at a row's last byte. The first selectedIdx words use style
     * 6 and the rest style 4. When printing, every glyph is drawn; otherwise only the word at
     * 0-based position selectedIdx - 1 is drawn, with the space that ends it.
     */
    public static final void drawParagraph(Graphics g, byte[][] str,
            int startIndex, int rowCount, int selectedIdx, int x, int y,
            boolean printing, int style) {
        int initX = x;
        int row = 0;
        int words = 0;
        boolean selected = false;
        // Style 5 selects the large font before the first row is measured. Styles 4 and 6 use the
        // same glyph row, so widths stay the same while the row is drawn.
        GameData2.setFontStyle((byte) 5);
        for (int i = startIndex; i < startIndex + rowCount; i++) {
            int lineY = y + row * 18;
            byte[] line = str[i];
            if (style == 24) {
                x -= GameData2.measureWidth(line);
            } else if (style == 17) {
                x -= GameData2.measureWidth(line) >> 1;
            }
            byte b;
            int dx = x;
            for (int k = 0, end = line.length; k < end; k++) {
                b = line[k];
                if (words < selectedIdx && selectedIdx > 0) {
                    if (words == selectedIdx - 1 && !printing) {
                        selected = true;
                    }
                    GameData2.setFontStyle((byte) 6);
                } else {
                    GameData2.setFontStyle((byte) 4);
                }
                // words is raised after the style test, so the space that ends a word is drawn in
                // that word's style.
                if (b == GameData2.spaceCode || k == end - 1) {
                    words++;
                }
                if (printing || selected) {
                    g.setClip(dx, lineY - 3, GameData2.getCharAdvance(line[k]),
                            GameData2.lineHeight);
                    g.drawImage(GameData2.activeFontImage, dx
                            - GameData2.glyphOffsets[GameData2.fontStyleIndex][line[k]],
                            (lineY - 3) - GameData2.fontLineIndex
                                    * GameData2.lineHeight, 20);
                    // Reset for each glyph, so outside printing mode the test above must set it
                    // again for every glyph of the word.
                    selected = false;
                }
                dx += GameData2.getCharAdvance(line[k]);
            }
            // Restores x so the next row is aligned from the caller's x and not from the shifted
            // one.
            x = initX;
            row++;
        }
    }

    /**
     * Wraps text into lines for maxWidth in font type. It breaks at lineBreakCode and, when a line
     * overflows, at the line's last space; a word with no space before it in the line is cut just
     * after the glyph that crossed maxWidth. For example, if letters advance 6 and the space 4,
     * 'AB CD' at width 20 reaches 22 on C, backs up to the space and gives 'AB' and 'CD'. Each
     * line is a new array without the break or space it ended on.
     */
    public static final byte[][] splitLines(byte[] text, int maxWidth,
            byte type) {
        GameData2.setFontStyle(type);
        int idx = 0;
        Vector lines = new Vector();
        for (int i = 0; i < text.length;) {
            int lastSpace = -1;
            byte b;
            int width = 0;
            // Width is tested before the glyph is added, so the glyph that crosses maxWidth is
            // still taken; the overflow test below decides whether to back up.
            while (width < maxWidth && idx < text.length
                    && (b = text[idx]) != GameData2.lineBreakCode) {
                width += getCharAdvance(b);
                idx++;
                if (b == GameData2.spaceCode) {
                    lastSpace = idx - 1;
                }
            }
            // Nothing was taken, which happens at a line break at the start of the line or when
            // maxWidth is not positive; an empty line is added and one byte is skipped.
            if (i == idx) {

                lines.addElement(new byte[0]);
                idx++;
                i = idx;
                continue;
            }

            // Back up when the line overflowed, or when it filled maxWidth exactly in the middle
            // of a word, with neither the next byte nor the last byte taken being a space.
            if ((width > maxWidth)
                    || (width == maxWidth
                            && idx <= text.length - 1
                            && text[idx] != GameData2.spaceCode
                            && text[idx - 1] != GameData2.spaceCode)) {
                if (lastSpace >= 0) {
                    idx = lastSpace;
                }
            }
            byte[] str = new byte[idx - i];
            System.arraycopy(text, i, str, 0, idx - i);
            lines.addElement(str);
            // Skips one break or space after the line so the next line does not start with it.
            if (idx < text.length
                    && (text[idx] == GameData2.lineBreakCode || text[idx] == GameData2.spaceCode)) {
                idx++;
            }
            i = idx;
        }

        byte[][] str = new byte[lines.size()][];
        for (int j = 0; j < str.length; j++) {
            str[j] = (byte[]) lines.elementAt(j);
        }
        return str;
    }

    /**
     * Draws two columns of 18-pixel icons, with rows 30 pixels apart. Icon number items[i][0]
     * reads from a sheet 14 icons wide, so 30 is column 2, row 2. Flag 16 lays rows downward from
     * y + 15; otherwise rows run upward from y + 45. A count above zero is printed under its icon;
     * otherwise a fixed patch of bgImage is drawn there.
     */
    public static final void drawItemGrid(Graphics g, int x, int y,
            int[][] items, int flags) {
        int imgPadding = 4;
        int cellSize = 18;
        x += imgPadding;
        y += 15;
        // Counts are drawn in style 0, the first band of the small font.
        GameData2.setFontStyle((byte) 0);
        if ((flags & 16) == 16) {
            for (int i = 0; i < items.length; i++) {
                int col = i % 2;
                int row = i / 2;
                g.setClip(x + col * cellSize, y + row * 30, cellSize, cellSize);
                g.drawImage(BaseScreen.symbolImage, x + col * cellSize - cellSize
                        * (items[i][0] % 14), y + row * 30 - cellSize
                        * (items[i][0] / 14), 20);
                // A count is printed 3 pixels right of its icon and just below it. A zero or
                // negative count gets a 15x10 patch copied from bgImage at (284, 162) instead.
                if (items[i][1] > 0) {
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(items[i][1]), x + col
                            * cellSize + 3, y + row * 30 + cellSize, 20);
                } else {
                    g.setClip(x + col * cellSize + 3, y + row * 30 + cellSize
                            - 1, 15, 10);
                    g.drawImage(BaseScreen.bgImage, x + col * cellSize
                            + 3 - 284, y + row * 30 + cellSize - 1 - 162, 20);
                }
            }
        } else {
            // The upward layout starts at the second row position, y + 45, and each later row sits
            // 30 pixels higher.
            y += 30;
            for (int i = 0; i < items.length; i++) {
                int col = i % 2;
                int row = i / 2;
                g.setClip(x + col * cellSize, y - row * 30, cellSize, cellSize);
                g.drawImage(BaseScreen.symbolImage, x + col * cellSize - cellSize
                        * (items[i][0] % 14), y - row * 30 - cellSize
                        * (items[i][0] / 14), 20);
                if (items[i][1] > 0) {
                    GameData2.drawTextLine(g, GameData2.toAsciiBytes(items[i][1]), x + col
                            * cellSize + 3, y - row * 30 + cellSize, 20);
                } else {
                    g.setClip(x + col * cellSize + 3, y - row * 30 + cellSize
                            - 1, 15, 10);
                    g.drawImage(BaseScreen.bgImage, x + col * cellSize
                            + 3 - 284, y - row * 30 + cellSize - 1 - 162, 20);
                }
            }
        }
    }

    /**
     * Builds a box from 17x16 tiles of bgImage: a top row, middle bands up to 45 pixels tall,
     * and a bottom row at y + h - 16. Type 0 uses one set of right-edge tiles and types 1 and up
     * another. Type 2 takes its top row 37 pixels lower in the image, and type 1 takes its bottom
     * row from y 132 instead of 20.
     */
    public static final void drawPanel(Graphics g, int x, int y, int w, int h,
            int type) {
        // Tile sources in bgImage by x: 205 for the left column, 221 for top and bottom fill and
        // for the right cap of types 1 and up, 252 for the type-0 right cap, and 213 for middle
        // fill.
        int borderWidth = 17;
        int borderHeight = 16;
        int bottomAdjust = 0;
        if (type == 2) {
            bottomAdjust = 37;
        }
        int left = x;
        int top = y;

        {
            g.setClip(left, top, borderWidth, borderHeight);
            g.drawImage(BaseScreen.bgImage, left - 205,
                    top - bottomAdjust - 0, 20);
            left += borderWidth;
        }

        // The top fill starts after the left tile and clips its last tile to what is left of w;
        // the right cap is then drawn over the end.
        for (int i = left; i < x + w; i += borderWidth) {
            g.setClip(i, top, i + borderWidth <= x + w ? borderWidth : x + w
                    - i, borderHeight);
            g.drawImage(BaseScreen.bgImage, i - 221, top - 0
                    - bottomAdjust, 20);
        }
        {
            if (type >= 1) {
                g.setClip(x + w - borderWidth, top, borderWidth, borderHeight);
                g.drawImage(BaseScreen.bgImage, x + w - borderWidth
                        - 221, top - 0 - bottomAdjust, 20);
            } else {
                g.setClip(x + w - borderWidth, top, borderWidth, borderHeight);
                g.drawImage(BaseScreen.bgImage, x + w - borderWidth
                        - 252, top - 0 - bottomAdjust, 20);

            }
        }
        top += borderHeight;
        // Middle bands come from image y 44 and are 45 pixels tall, except that a band reaching
        // the bottom stops 1 pixel above y + h. With y 0 and h 116, bands cover 16 to 61 and 61 to
        // 106; at 106 the test 122 < 116 fails, and the bottom row is drawn at 100, over the end
        // of the last band.
        while (top + borderHeight < y + h) {
            left = x;
            int rowHeight = 45;
            if (top + rowHeight >= y + h) {
                rowHeight = y + h - top - 1;
            }
            {
                g.setClip(left, top, borderWidth, rowHeight);
                g.drawImage(BaseScreen.bgImage, left - 205,
                        top - 44, 20);
                left += borderWidth;
            }

            // Middle fill stops a full tile before the right edge, where the right cap is drawn.
            for (int i = left; i + borderWidth < x + w; i += borderWidth) {
                g.setClip(i, top, borderWidth, rowHeight);
                g.drawImage(BaseScreen.bgImage, i - 213, top - 44,
                        20);
            }
            {
                if (type >= 1) {
                    g.setClip(x + w - borderWidth, top, borderWidth, rowHeight);
                    g.drawImage(BaseScreen.bgImage, x + w - borderWidth
                            - 221, top - 44, 20);
                } else {
                    g.setClip(x + w - borderWidth, top, borderWidth, rowHeight);
                    g.drawImage(BaseScreen.bgImage, x + w - borderWidth
                            - 252, top - 44, 20);
                }
            }
            top += 45;
        }
        {
            left = x;
            // The bottom row is placed from the bottom edge, so it overlaps the last middle band
            // when h is not a whole number of bands.
            top = y + h - 16;
            {
                int fromY = 20;
                if (type == 1) {
                    fromY = 132;
                }
                g.setClip(left, top, borderWidth, borderHeight);
                g.drawImage(BaseScreen.bgImage, left - 205, top - fromY,
                        20);

                left += borderWidth;
            }

            for (int i = left; i < x + w; i += borderWidth) {
                g.setClip(i, top, i + borderWidth <= x + w ? borderWidth : x + w
                        - i, borderHeight);
                g.drawImage(BaseScreen.bgImage, i - 221, top - 0
                        - (type == 1 ? 132 : 20), 20);

            }
            if (type >= 1) {
                g.setClip(x + w - borderWidth, top, borderWidth, borderHeight);
                g.drawImage(BaseScreen.bgImage, x + w - borderWidth
                        - 221, top - (type == 1 ? 132 : 20), 20);
            } else {
                g.setClip(x + w - borderWidth, top, borderWidth, borderHeight);
                g.drawImage(BaseScreen.bgImage, x + w - borderWidth
                        - 252, top - (type == 1 ? 132 : 20), 20);

            }
        }
    }

    public static int pendingTrack;

    public static boolean pendingLoop = false;

    /**
     * Counts playback failures caught in loadTrack, stopTrack and playTrack; none of them
     * rethrows.
     */
    public int errorCount = 0;

    /**
     * Closes any current player, then builds a MIDI player from midiPaths[track], realizing and
     * prefetching it so that a later start only has to begin playback. On failure the player is
     * closed and left null and errorCount rises; playTrack checks for the null player.
     */
    public final void loadTrack(int track) {
        try {

            closeMusic();
            player = javax.microedition.media.Manager.createPlayer(
                    Kernel.instance.getClass().getResourceAsStream(
                            midiPaths[track]), "audio/midi");
            player.realize();
            player.prefetch();
            currentTrack = track;

        } catch (Exception e) {
            stopTrack(track, true);
            errorCount++;
        }
    }

    /**
     * With clear false, an existing player is only stopped and the method returns early, keeping
     * the player and currentTrack so playTrack can restart it without reloading. With clear true,
     * or when there is no player, the player is released and set to null and currentTrack becomes
     * -1. Stop and close errors only raise errorCount.
     */
    public final void stopTrack(int track, boolean clear) {
        try {
            if (player != null) {
                // Locks the player object, the same lock that playTrack takes around start.
                synchronized (player) {
                    if (player.getState() == javax.microedition.media.Player.STARTED) {
                        try {
                            player.stop();
                        } catch (Exception e) {
                            errorCount++;
                        }
                    }
                    if (clear) {
                        if (player.getState() != javax.microedition.media.Player.CLOSED) {
                            player.deallocate();
                        }
                        player.close();
                        player = null;
                    } else {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            player = null;
            errorCount++;
        }
        currentTrack = -1;
        System.gc();
    }

    /**
     * Indexed by track number; playTrack treats tracks 0 and 1 as music and the rest as sound
     * effects.
     */
    private static String[] midiPaths = { "/intro.mid", "/song.mid",
            "/open.mid", "/move_snake_small.mid", "/move_snake_big.mid",
            "/move_snake_small_1.mid", "/move_snake_big_1.mid", "/swap.mid",
            "/done.mid", "/win_1.mid" };

    /**
     * Shared by all playback methods and set to null whenever it is closed.
     */
    public javax.microedition.media.Player player;

    /**
     * Track loaded into player, or -1 when none is loaded; playTrack reloads whenever it differs
     * from the requested track.
     */
    private int currentTrack = -1;

    /**
     * Records the last requested track and loop flag in the static fields, then plays that track.
     */
    public final boolean requestTrack(int track, boolean loop) {
        pendingTrack = track;
        pendingLoop = loop;
        return playTrack(track, loop, false);
    }

    /**
     * Set for the length of a playTrack call.
     */
    private boolean playing = false;

    /**
     * Tracks 0 and 1 depend on musicEnabled; the others depend on soundEnabled. The playing flag
     * turns away a call made while another is in progress by returning false. A track that is
     * already started is left running and reported as success.
     */
    public final boolean playTrack(int track, boolean loop, boolean resumed) {
        if (track > 1 && !GameData.soundEnabled) {
            return false;
        }
        if (track <= 1 && !GameData.musicEnabled) {
            return false;
        }
        if (playing) {
            return false;
        }
        boolean success = true;
        playing = true;

        // A different track, or no player, triggers a fresh load; the same track reuses the
        // prefetched or stopped player.
        if (player == null || currentTrack != track) {
            loadTrack(track);
        }
        if (player != null
                && player.getState() != javax.microedition.media.Player.STARTED
                && player.getState() != javax.microedition.media.Player.CLOSED) {
            synchronized (player) {

                currentTrack = track;
                try {
                    // A loop count of -1 repeats without end; 1 plays once.
                    if (loop) {
                        player.setLoopCount(-1);
                    } else {
                        player.setLoopCount(1);
                    }
                    player.start();
                } catch (Exception e) {
                    success = false;
                    stopTrack(track, true);
                    errorCount++;
                }
            }
        }
        if (player == null) {
            success = false;
        }
        playing = false;
        return success;
    }

    public final void pauseMusic() {

        // Stops playback but keeps the player, so playTrack can resume the same track without
        // reloading it.
        stopTrack(0, false);
    }

    public final void closeMusic() {
        // Stops and releases the player.
        stopTrack(0, true);
    }

    // Misc UI ----------------------

    public static final void drawBorderBands(Graphics g, boolean top,
            boolean bottom) {
        // The bands cover x from 3 to screenWidth - 3 in 38-pixel pieces copied from bgImage at x
        // 74 and row 50, with the last piece clipped. With a 176-pixel screen, wd is 173 and
        // pieces start at 3, 41, 79, 117 and 155, the last one 18 wide. The top band sits at y 3
        // and the bottom band 2 pixels above the bottom edge.
        int wd = ScreenLayout.screenWidth - 4 + 1;
        int im = 38;
        int hi = 26;
        if (top) {
            for (int i = 3; i < wd; i += im) {
                int w = i + im + 1 <= wd ? im : wd - i;
                g.setClip(i, 3, w, hi);
                g.drawImage(BaseScreen.bgImage, i - 74, -47, 20);
            }
        }

        if (bottom) {
            for (int i = 3; i < wd; i += im) {
                int w = i + im + 1 < wd ? im : wd - i;
                g.setClip(i, ScreenLayout.screenHeight - 2 - hi, w, hi);
                g.drawImage(BaseScreen.bgImage, i - 74, ScreenLayout.screenHeight
                        - 2 - hi - 50, 20);
            }
        }
    }

    /**
     * Paints the background and border: a dark fill, the gradient image for types 0 and 1 (type 1
     * adds the statue at the right), a two-pixel outline, the border bands, then outlined header,
     * footer and body boxes. The header box is 26 tall for types below 2 and 44 otherwise, and the
     * body box fills the gap between header and footer. On a 208-pixel screen the footer starts at
     * 179, and a type-0 body starts at 30 and is 147 tall.
     */
    public static final void drawFrame(Graphics g, int type) {
        int yellow = 14595658;
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        g.setColor(0x131A22);
        g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

        if (type < 2) {
            g.drawImage(BaseScreen.gradientImage, 2, 30, 20);
            if (type == 1) {
                g.drawImage(BaseScreen.statueImage, ScreenLayout.screenWidth
                        - 2 - BaseScreen.statueImage.getWidth(), 30, 20);
            }
        }

        g.setColor(yellow);
        g.drawRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        g.drawRect(0, 0, ScreenLayout.screenWidth - 1, ScreenLayout.screenHeight
                - 1);
        drawBorderBands(g, true, true);
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

        if (type < 2) {
            g.drawRect(2, 2, ScreenLayout.screenWidth - 5, 26);
        } else {
            g.drawRect(2, 2, ScreenLayout.screenWidth - 5, 44);
        }
        int ytop = ScreenLayout.screenHeight - 2 - 26 - 1;
        g.drawRect(2, ytop, ScreenLayout.screenWidth - 5, 26);
        int ybot, ydiff;
        if (type < 2) {
            ybot = 30;
        } else {
            ybot = 48;
        }
        ydiff = ytop - ybot;
        g.drawRect(2, ybot, ScreenLayout.screenWidth - 5, ydiff - 2);
        // Corner ornaments from bgImage are drawn only for types below 2.
        if (type < 2) {
            g.setClip(2, 2, 50, 27);
            g.drawImage(BaseScreen.bgImage, 2, 2, 20);
            g.setClip(ScreenLayout.screenWidth - 2 - 50, 2, 50, 27);
            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 2 - 50
                    - 51, 2, 20);
            g.setClip(2, 30, 32, 32);
            g.drawImage(BaseScreen.bgImage, 2, 3, 20);
            g.setClip(ScreenLayout.screenWidth - 2 - 37, ybot, 37, 32);
            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 2 - 37
                    - 37, ybot - 27, 20);
            g.setClip(2, ybot + ydiff - 2 - 34, 33, 34);
            g.drawImage(BaseScreen.bgImage, 2, ybot + ydiff - 2 - 34 - 62,
                    20);
            g.setClip(ScreenLayout.screenWidth - 2 - 35 - 1, ybot + ydiff - 2
                    - 34, 35, 34);
            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 2 - 35
                    - 1 - 37, ybot + ydiff - 2 - 34 - 63, 20);
        }

    }

    // Music playback ---------------
    public static final byte[] readSong(int track) {
        // Reads the bytes of one track from Songs.dat by skipping to songOffsets[track] and
        // reading up to the next boundary; for example, track 1 skips 886 bytes and reads 977. The
        // name has no leading slash, so getResourceAsStream resolves it against the package of
        // Kernel.instance's class. track must be below songOffsets.length - 1, and any error
        // returns null.
        DataInputStream in = null;
        byte[] ret = null;
        try {
            in = new DataInputStream(Kernel.instance.getClass()
                    .getResourceAsStream("Songs.dat"));
            ret = new byte[songOffsets[track + 1] - songOffsets[track]];
            in.skipBytes(songOffsets[track]);
            in.readFully(ret, 0, songOffsets[track + 1] - songOffsets[track]);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static final void drawArrow(Graphics g, int x, int y, boolean down) {
        // Copies a 15x8 arrow centred on x from bgImage at x 269; the down arrow comes from 8 rows
        // below the up arrow at row 163.
        g.setClip(x - 7, y, 15, 8);
        g.drawImage(BaseScreen.bgImage, x - 7 - (286 - 17), y - (down ? 163 + 8
                : 163), 20);
    }

    /**
     * The fourth entry shows only when forSound is true. The first three entries get a box, ticked
     * when soundEnabled, musicEnabled or hintsOn is set, in that order. Arrows mark entries above
     * or below selected.
     */
    public static final void drawMenu(Graphics g, int selected, int x,
            boolean forSound) {
        int[] ids = { 12, 13, 14, 145 };
        int count = forSound ? ids.length : ids.length - 1;

        int maxWidth = 0;
        setFontStyle((byte) 5);
        for (int i = 0; i < count; i++) {
            int width = measureWidth(langStrings[ids[i]]);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }
        // Four pixels of padding, which sizes the highlight and places the checkboxes.
        maxWidth += 4;
        // The list starts half the entries, rounded up, above playCenterY. For example, 3 entries
        // at line height 18 start 2 * 20 = 40 pixels up.
        int y = ScreenLayout.playCenterY - (count + 1 >> 1) * (lineHeight + 2);
        // The up arrow is drawn when the selection can move up, and the down arrow below the list
        // when it can move down.
        if (selected > 0) {
            drawArrow(g, x + (maxWidth >> 1), y - lineHeight, false);
        }
        for (int i = 0; i < count; i++) {
            if (i == selected) {
                g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight
                        - 0);
                g.setColor(14595658);
                // Two fills make the highlight: an outer rectangle and an inner one 1 pixel
                // smaller on each side.
                g.fillRect(x - 3, y - 4, maxWidth + 2, lineHeight + 2);

                g.setColor(7887404);
                g.fillRect(x - 2, y - 3, maxWidth, lineHeight);
            }
            drawTextLine(g, langStrings[ids[i]], x, y, 20);
            // Only the first three entries, i below ids.length - 1, get a checkbox.
            if (i < ids.length - 1) {
                g.setClip(x + maxWidth + 5, y - 3, 21, 21);
                g.drawImage(BaseScreen.bgImage, x + maxWidth + 5 - 94, y
                        - 3 - (332 - 256), 20);

                if ((i == 0 && GameData.soundEnabled) || (i == 1 && GameData.musicEnabled)
                        || (i == 2 && GameData.hintsOn)) {
                    g.setClip(x + maxWidth + 9, y - 7, 25, 21);
                    g.drawImage(BaseScreen.bgImage, x + maxWidth + 9 - (286 - 171),
                            y - 7 - (332 - 256), 20);
                }
            }
            // Rows advance by lineHeight + 4, while the start offset used lineHeight + 2, so
            // longer lists end a little lower than a centred list would.
            y += lineHeight + 4;
        }
        if (selected < count - 1) {
            drawArrow(g, x + (maxWidth >> 1), y, true);
        }
    }

    // Draws two 18x18 symbols from a 15-column sheet; the low byte picks the first, the high byte the second
    public static final void drawTile(Graphics g, int tile, int x, int y) {

        // Both symbols share one 18x18 clip, so the second is drawn over the first. Tile 0x1003
        // draws symbol 3 (column 3, row 0) and then symbol 16 (column 1, row 1). low keeps every
        // bit outside 0xFF00, so values above 0xFFFF carry into it.
        int high = tile >> 8;
        int low = tile & ~0xFF00;
        int col1 = low % 15;
        int row1 = low / 15;
        int col2 = high % 15;
        int row2 = high / 15;

        g.setClip(x, y, 18, 18);
        g.drawImage(BoardScreen.symbolImage, x - col1 * 18, y - row1
                * 18, 20);
        g.drawImage(BoardScreen.symbolImage, x - col2 * 18, y - row2
                * 18, 20);
    }

    /**
     * Draws a help page: the frame, a page-specific picture on the right, a wrapped title and body
     * on the left, and arrows. Pages below 7 take the title from langStrings[19 + 2 * type] and
     * the body from the next id, so page 2 uses ids 23 and 24. Pages 7 and 8 set their own texts
     * and add rows of labels with tiles.
     */
    public static final void drawScreen(Graphics g, int type) {
        g.setColor(0x0);
        g
                .setClip(0, 0, ScreenLayout.screenWidth,
                        ScreenLayout.screenHeight);
        g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        drawFrame(g, 0);
        byte[] title = null;
        byte[][] body = null;
        {
            int[][] itemsA = { { 28, 25 }, { 29, 28 }, { 30, 13 },
                    { 31, 7 }, { 32, 33 } };
            int[][] itemsB = { { 28, 0 }, { 29, 0 }, { 30, 0 }, { 31, 7 },
                    { 32, 33 } };
            int[][] items = null;
            switch (type) {
            case 3:
                // Type 3 falls through to case 0 with itemsB, whose first three counts are 0, so
                // those cells show the bgImage patch instead of a number.
                items = itemsB;

            case 0:

                {
                    if (items == null) {
                        items = itemsA;
                    }
                    // The 42x116 panel is centred vertically, 10 pixels from the right edge, and
                    // the item grid is laid out downward inside it.
                    drawPanel(g, ScreenLayout.screenWidth - 10 - 42,
                            (ScreenLayout.screenHeight >> 1) - 58, 42, 116, 1);
                    drawItemGrid(g, ScreenLayout.screenWidth - 10 - 42,
                            (ScreenLayout.screenHeight >> 1) - 58, items, 16);
                }
                break;
            }
        }
        switch (type) {

        case 3:
        case 0:
            break;
        case 1: 
            g.setClip(ScreenLayout.screenWidth - 55 - 8,
                    (ScreenLayout.screenHeight >> 1) - 27, 55, 54);

            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 55
                    - 8 - (302 - 34), (ScreenLayout.screenHeight >> 1) - 27
                    - (322 - 269), 20);
                    
            break;
        case 2: 
        {
            int x = ScreenLayout.screenWidth - 76 - 7;
            int y = ScreenLayout.screenHeight >> 1;

            g.setClip(x, y, 76, 24);
            g.drawImage(BaseScreen.bgImage, x - (286 - 212), y - (332 - 305), 20);
            x += 8;
            y += 5;

            g.setClip(x - 3, y, 3, 14);
            g.drawImage(BaseScreen.bgImage, x - 3 - (677 - 501), y - (557 - 439), 20);
            g.setClip(x + 60, y, 3, 14);
            g.drawImage(BaseScreen.bgImage, x + 60 - (677 - 501), y - (557 - 439), 20);
            for (int i = 0; i < 6; i++) {
                g.setClip(x + 10 * i, y, 10, 14);
                g.drawImage(BaseScreen.bgImage, x + 10 * i - (732 - 543), y - (557 - 439),
                        20);
            }
            for (int i = 0; i < 3; i++) {

                g.setClip(x + 1 * i, y, 1, 14);
                g.drawImage(BaseScreen.bgImage, x + 1 * i - (726 - 547), y - (557 - 439), 20);
            }
            break;
        }
        case 4: 
            g.setClip(ScreenLayout.screenWidth - 55 - 5,
                    (ScreenLayout.screenHeight >> 1) - 55, 55, 55);
            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 55
                    - 5 - (302 - 34), (ScreenLayout.screenHeight >> 1) - 55
                    - (322 - 322), 20);

            g
                    .setClip(ScreenLayout.screenWidth - 55 - 5,
                            ScreenLayout.screenHeight >> 1, 55, 48);
            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 55
                    - 5 - (296 - 287), (ScreenLayout.screenHeight >> 1)
                    - (331 - 234), 20);

            // Draws the number 25 centred on its x in the small font.
            setFontStyle((byte) 1);
            drawTextLine(g, toAsciiBytes(25),
                    ScreenLayout.screenWidth - 27 - 5,
                    (ScreenLayout.screenHeight >> 1) + 5, 1 | 16);
            break;
        case 5: 
            g
                    .setClip(ScreenLayout.screenWidth - 46 - 0, (ScreenLayout.screenHeight >> 1)
                            - 40, 23, 40);
            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 46 - 0
                    - (286 - 104), (ScreenLayout.screenHeight >> 1) - 40 - (322 - 175), 20);

            break;
        case 6: 
        {
            int top = (ScreenLayout.screenHeight >> 1) - 77;
            int x = ScreenLayout.screenWidth - 48
                    - 5;
            g.setClip(x, top, 48, 118);
            g.drawImage(BaseScreen.bgImage, x - (286 - 128), top - 0, 20);
            g.setClip(ScreenLayout.screenWidth - 55 - 5,
                    top + 118, 55, 37);
            g.drawImage(BaseScreen.bgImage, ScreenLayout.screenWidth - 55
                    - 5 - (302 - 34), top + 118
                    - (322 - 269), 20);
            break;
        }

        case 7: {
            // Pages 7 and 8 wrap their body to ScreenLayout.leftColumnX and not to the width
            // computed below.
            body = splitLines(langStrings[34], ScreenLayout.leftColumnX, (byte) 1);
            title = langStrings[33]; 
            // Each code packs two symbols for drawTile: 18718 is 0x491E, so symbol 30 (column 0,
            // row 2) is drawn and then symbol 73 (column 13, row 4) over it.
            int[] codes = { 18718, 14878, 11038, 65296, 65316 };
            for (int i = 0; i < 5; i++) {
                drawTextLine(g, langStrings[35 + i], 12,
                        (ScreenLayout.screenHeight >> 1) - 5 + i * 19, 20);
                drawTile(g, codes[i], ScreenLayout.screenWidth - 40,
                        (ScreenLayout.screenHeight >> 1) - 7 + i * 19);
            }

            break;
        }
        case 8: { 
            body = splitLines(langStrings[41], ScreenLayout.leftColumnX, (byte) 1);
            title = langStrings[40];
            int[] codes = { 65284, 65283, 65292, 65321 };
            for (int i = 0; i < 4; i++) {
                drawTextLine(g, langStrings[42 + i], 12,
                        (ScreenLayout.screenHeight >> 1) - 5 + i * 19, 20);
                drawTile(g, codes[i], (ScreenLayout.screenWidth >> 1) + 20,
                        (ScreenLayout.screenHeight >> 1) - 7 + i * 19);
            }
            break;
        }
        default:
            break;
        }

        // Body width is two thirds of the screen, less 20 on page 2.
        int width = ScreenLayout.screenWidth - ScreenLayout.screenWidth / 3;
        if (type == 2) {
            width -= 20;
        }
        if (type < 7) {
            title = langStrings[(19 + type * 2)];
            body = GameData2.splitLines(langStrings[(19 + type * 2 + 1)], width,
                    (byte) 1);
        }
        // Title and body use style 1, the second band of the small font, with 14-pixel lines.
        GameData2.setFontStyle((byte) 1);
        int lh = GameData2.lineHeight;
        GameData2.drawTextLine(g, title, 12, ScreenLayout.screenHeight
                / 4 - 15, 20);
        drawLines(g, body, 12, ScreenLayout.screenHeight / 4
                + lh - 2, 20, 0);

        // The up arrow shows on every page after 0 and the down arrow on every page before 8, at
        // fixed y positions 40 and 265.
        if (type > 0) {
            drawArrow(g, ScreenLayout.screenWidth >> 1, 40,
                    false);
        }
        if (type < 8) {
            drawArrow(g, ScreenLayout.screenWidth >> 1, 265, true);
        }

    }

    public static byte[] scoreDigits = { 16, 13, 15, 13, 15 };
}
