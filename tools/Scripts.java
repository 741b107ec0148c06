import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes /1 from src/main/data/scripts.txt for SaveData (load step 37): entry 0 a tagged short[] of all scripts'
 * triples (op, a, b) one after another, entry 1 a tagged short[] with the first triple of each script number.
 * Triple 0 is an end, where every number without a script starts.
 */
class Scripts {
    static final List<String> OPS = Arrays.asList("end", "say", "wait");

    static void write(File out, File data) throws Exception {
        List<Integer> code = new ArrayList<>(Arrays.asList(0, 0, 0));
        List<Integer> starts = new ArrayList<>();
        for (String l : Files.readAllLines(new File(data, "scripts.txt").toPath())) {
            String[] w = l.replaceAll("#.*", "").trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            if (w[0].equals("script")) {
                int n = Integer.parseInt(w[1]);
                while (starts.size() <= n) {
                    starts.add(0);
                }
                starts.set(n, code.size() / 3);
                continue;
            }
            int op = w[0].equals("game") ? 100 : w[0].equals("note") ? 101 : OPS.indexOf(w[0]);
            if (op < 0) {
                throw new IllegalArgumentException("scripts.txt: " + l);
            }
            code.add(op);
            code.add(w.length > 1 ? Integer.parseInt(w[1]) : 0);
            code.add(w.length > 2 ? Integer.parseInt(w[2]) : -1);
        }
        new Pack().add(new Out().shorts(ints(code)).toByteArray())
                .add(new Out().shorts(ints(starts)).toByteArray()).save(out, "1");
    }

    static int[] ints(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }
}
