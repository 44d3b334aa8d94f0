/*
 * Reads each source as a list of kept lines, turns it into bytes with one converter per format,
 * and writes the result under OUT. Level and story records are placed and size-checked against
 * offset tables held by GameScreens, so the output fits the layout the game reads back. The
 * converters share no state and may run in any order.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files into src/main/resources from their readable sources in data/:
 * lang0..4.txt -> lang0..4.dat, levels.txt -> levels.dat, songs.txt -> Songs.dat. Text goes
 * through the game's own GameScreens.encodeText, and the story timings are counted on
 * GameScreens.wrapText's lines the way LevelScreen counts them. Run as the README says.
 */
public class DataFiles {
    /**
     * Relative, so it resolves against the directory the tool is started from.
     */
    static final String OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        for (int n = 0; n < 5; n++) write("lang" + n + ".dat", language(lines("data/lang" + n + ".txt")));
        write("levels.dat", levels(lines("data/levels.txt")));
        write("Songs.dat", songs(lines("data/songs.txt")));
    }

    static List<String> lines(String file) throws IOException {
        List<String> result = new ArrayList<>();
        // A line is dropped as a comment only when '#' is its very first character, and
        // whitespace-only lines are dropped too.
        for (String line : Files.readAllLines(Paths.get(file)))
            if (!line.trim().isEmpty() && !line.startsWith("#")) result.add(line);
        return result;
    }

    static void write(String name, byte[] data) throws IOException {
        // Opening replaces any existing file, and try-with-resources closes the stream even when
        // the write throws.
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    /** Big-endian total length, 156 little-endian offsets, then the strings. */
    static byte[] language(List<String> source) {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        // Two length bytes plus a two-byte offset for each of the 156 strings: 314 bytes.
        byte[] head = new byte[2 + 156 * 2];
        for (int id = 0; id < 156; id++) {
            String line = source.get(id);
            // Lines must come in id order, each starting with its three-digit id and one
            // separator, so the eighth kept line must begin with 007.
            if (Integer.parseInt(line.substring(0, 3)) != id) throw new IllegalArgumentException("id " + id + ": " + line);
            // Offsets count from the start of the string area and are stored low byte first.
            head[2 + id * 2] = (byte) strings.size();
            head[3 + id * 2] = (byte) (strings.size() >> 8);
            byte[] text = GameScreens.encodeText(line.substring(4));
            strings.write(text, 0, text.length);
        }
        // 12 * 26 is 312, the size of the offset table, so the stored length covers the offsets
        // and strings but not its own two bytes; with 1000 bytes of text it is 1312, stored high
        // byte first.
        int totalLen = 12 * 26 + strings.size();
        head[0] = (byte) (totalLen >> 8);
        head[1] = (byte) totalLen;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        out.write(strings.toByteArray(), 0, strings.size());
        return out.toByteArray();
    }

    /** Records at GameScreens.levelDataOffsets (the last one runs to 1545), then the map path. */
    static byte[] levels(List<String> source) {
        int[] offsets = GameScreens.levelDataOffsets;
        // Zero-filled, so the cell bits can be ORed in and cells never set stay 0.
        byte[] data = new byte[1545];
        List<Integer> path = new ArrayList<>();
        int id = -1, rowCount = 0, pairCount = 0;
        String cells = "";
        for (String line : source) {
            String[] words = line.trim().split(" ");
            if (words[0].equals("level")) {
                id = Integer.parseInt(words[1]);
                rowCount = 0;
            } else if (words[0].equals("targets")) {
                pairCount = words.length - 1;
                int end = id + 1 < offsets.length ? offsets[id + 1] : 1545;
                // Space left after the flag byte, the pair count and the pairs: 0 for a level
                // without a grid, or 25 for ten rows of ten two-bit cells; a 31-byte record with 2
                // pairs gives 31 - 2 - 4 = 25.
                int grid = end - offsets[id] - 2 - 2 * pairCount;
                if (grid != 0 && grid != 25) throw new IllegalArgumentException("level " + id + " has a wrong target count");
                int at = offsets[id];
                data[at] = (byte) (grid == 25 ? 1 : 0);
                // The pair count sits after the flag byte and the grid, if there is one.
                at += grid + 1;
                data[at] = (byte) pairCount;
                for (int i = 0; i < pairCount; i++) {
                    String[] pair = words[i + 1].split(":");
                    data[at + 1 + i * 2] = (byte) Integer.parseInt(pair[0]);
                    data[at + 2 + i * 2] = (byte) Integer.parseInt(pair[1]);
                }
            } else if (words[0].equals("row")) {
                // Cell n of the record is board[n / 10][n % 10]: ten cells make one screen column.
                for (int col = 0; col < 10; col++) {
                    int value = ".JBD".indexOf(words[1].charAt(col));
                    // Cells pack four to a byte, first cell in the top two bits: n = 13 goes to
                    // byte offsets[id] + 1 + 3 with shift 6 - 2 = 4.
                    int n = col * 10 + rowCount, at = offsets[id] + 1 + n / 4, shift = 6 - (n % 4) * 2;
                    data[at] |= (byte) (value << shift);
                }
                rowCount++;
            } else if (words[0].equals("path")) {
                for (int i = 1; i < words.length; i++)
                    for (String v : words[i].split(",")) path.add(Integer.parseInt(v));
            }
        }
        byte[] result = new byte[1545 + path.size()];
        System.arraycopy(data, 0, result, 0, 1545);
        for (int i = 0; i < path.size(); i++) result[1545 + i] = (byte) (int) path.get(i);
        return result;
    }

    /** Each record: word count, big-endian timings, the text, padded with paragraph codes. */
    static byte[] songs(List<String> source) throws Exception {
        // The offsets are read by reflection; entry k + 1 bounds story k, so the table needs one
        // more entry than there are stories.
        Field field = GameScreens.class.getDeclaredField("songDataOffsets");
        field.setAccessible(true);
        int[] offsets = (int[]) field.get(null);
        List<Integer> wordTimes = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String line : source) {
            if (line.startsWith("=== ")) {
                wordTimes.add(Integer.parseInt(line.substring(4).trim()));
                texts.add("");
            } else {
                int last = texts.size() - 1;
                // Lines after a header are joined to that story with single spaces.
                texts.set(last, (texts.get(last) + " " + line.trim()).trim());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < texts.size(); k++) {
            // Spaces around '|' are removed before encoding so the marker touches the words on
            // either side.
            byte[] text = GameScreens.encodeText(texts.get(k).replace("| ", "|").replace(" |", "|"));
            int hits = 0;
            for (byte[] line : GameScreens.wrapText(text, 122, (byte) 4))
                for (int j = 0; j < line.length; j++)
                    if (line[j] == GameScreens.softBreakCode || j == line.length - 1) hits++;
            // With 3 timings and 40 text bytes, used is 1 + 12 + 40 = 53, and it must not exceed
            // the record's size.
            int size = offsets[k + 1] - offsets[k], used = 1 + hits * 4 + text.length;
            if (hits > 127 || used > size) throw new IllegalArgumentException("story " + k + " is too long");
            out.write(hits);
            for (int i = 0; i < hits; i++) {
                // Timings start at 1000 ms and grow by the story's step, so a step of 400 gives
                // 1000, 1400, 1800 and so on, each written high byte first.
                int ms = 1000 + i * wordTimes.get(k);
                out.write(new byte[] {(byte) (ms >> 24), (byte) (ms >> 16), (byte) (ms >> 8), (byte) ms}, 0, 4);
            }
            out.write(text, 0, text.length);
            // Padding fills the record to its exact size so the next story begins at its own
            // offset.
            for (int i = used; i < size; i++) out.write(GameScreens.hardBreakCode);
        }
        return out.toByteArray();
    }
}
