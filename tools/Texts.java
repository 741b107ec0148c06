import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * The text pack /EN from EN.txt: three entries, one per text table (ids 0-2047, 2048-4095, 4096-6143),
 * each [u8 table][u32 count][count x u32 end offset][UTF-8 strings] as loadTextPage/loadChapterTexts read it.
 * An id the file leaves out gets a filler: an empty string reads as null and the callers use it at once.
 */
class Texts {
    static final int COUNT = 2048;
    static final String FILLER = "...";

    static void write(File out, File data) throws Exception {
        String[] texts = new String[3 * COUNT];
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(data, "EN.txt")), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                int tab = line.indexOf('\t');
                if (line.startsWith("#") || tab < 0) {
                    continue;
                }
                texts[Integer.parseInt(line.substring(0, tab).trim())] = line.substring(tab + 1).replace("\\n", "\n");
            }
        }
        Pack pack = new Pack();
        for (int table = 0; table < 3; table++) {
            Out strings = new Out();
            Out entry = new Out().u8(table).s32(COUNT);
            for (int k = 0; k < COUNT; k++) {
                String s = texts[table * COUNT + k];
                strings.bytes((s == null || s.isEmpty() ? FILLER : s).getBytes("UTF-8"));
                entry.s32(strings.size());
            }
            pack.add(entry.bytes(strings.toByteArray()).toByteArray());
        }
        pack.save(out, "EN");
    }
}
