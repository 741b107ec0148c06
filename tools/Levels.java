import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chapter packs /9../12 from src/main/data/level0.txt..level3.txt. Each pack has the seven entries step 42
 * reads: 0 the objects (per record u8 n, n x s16), 1 the cinematics, 2 the drawn tile layer, 3 and 4 its flags
 * and extra (empty), 5 the walk layer, 6 its flags (empty). A tile layer is u16 width, u16 height, then one u8
 * tile a 20x20 cell, row by row. The source's sections are described in level0.txt.
 */
class Levels {
    /** Cinematic actions: name, code, then the argument sizes (s = s16, b = u8); missing arguments are 0. */
    static final String[] ACTIONS = {"pan 11 s s", "look 12 s s", "walk 21 s s", "anim 22 b", "bars 32 b b",
        "show 34 s s", "sound 37 s", "talk 101 s s", "chapter 102 b b", "mode 104 b", "fade 105 b"};

    static void write(File out, File data) throws Exception {
        for (int chapter = 0; chapter < 4; chapter++) {
            level(Files.readAllLines(new File(data, "level" + chapter + ".txt").toPath())).save(out, "" + (9 + chapter));
        }
    }

    static Pack level(List<String> lines) {
        int[][] legend = new int[128][];
        List<String> rows = new ArrayList<>();
        Out objects = new Out();
        List<Integer> ids = new ArrayList<>();
        List<List<List<String>>> cinematics = new ArrayList<>();
        String section = "";
        for (String line : lines) {
            line = line.replaceAll("#.*", "").trim();
            String[] w = line.split("\\s+");
            if (line.isEmpty()) {
                continue;
            }
            if (w[0].equals("tile")) {
                legend[w[1].charAt(0)] = new int[] {Integer.parseInt(w[2]), Integer.parseInt(w[3])};
            } else if (w[0].equals("map") || w[0].equals("objects") || w[0].equals("end")) {
                section = w[0];
            } else if (w[0].equals("cinematic")) {
                section = w[0];
                ids.add(Integer.parseInt(w[1]));
                cinematics.add(new ArrayList<>());
            } else if (w[0].equals("camera") || w[0].equals("actor")) {
                cinematics.get(cinematics.size() - 1).add(new ArrayList<>(Arrays.asList(line)));
            } else if (section.equals("map")) {
                rows.add(line);
            } else if (section.equals("objects")) {
                objects.u8(w.length);
                for (String v : w) {
                    objects.s16(Integer.parseInt(v));
                }
            } else {
                List<List<String>> tracks = cinematics.get(cinematics.size() - 1);
                tracks.get(tracks.size() - 1).add(line);
            }
        }
        // per cinematic: s16 id, u8 track count, 2 unused bytes; per track: u8 type (1 camera, 2 actor), u8 unused,
        // an actor's s16 id, s16 key count, the keys
        Out cinematicData = new Out().u8(cinematics.size());
        for (int i = 0; i < cinematics.size(); i++) {
            cinematicData.s16(ids.get(i)).u8(cinematics.get(i).size()).s16(0);
            for (List<String> track : cinematics.get(i)) {
                String[] w = track.get(0).split("\\s+");
                if (w[0].equals("camera")) {
                    cinematicData.u8(1).u8(0);
                } else {
                    cinematicData.u8(2).u8(0).s16(Integer.parseInt(w[1]));
                }
                cinematicData.s16(track.size() - 1);
                for (String key : track.subList(1, track.size())) {
                    key(cinematicData, key);
                }
            }
        }
        return new Pack().add(objects.toByteArray()).add(cinematicData.toByteArray())
                .add(layer(rows, legend, 0)).add(new byte[0]).add(new byte[0])
                .add(layer(rows, legend, 1)).add(new byte[0]);
    }

    /** One keyframe: "step action args ; action args ...". */
    static void key(Out keys, String line) {
        String[] actions = line.split(";");
        String[] first = actions[0].trim().split("\\s+", 2);
        keys.s16(Integer.parseInt(first[0])).u8(actions.length);
        actions[0] = first[1];
        for (String a : actions) {
            String[] w = a.trim().split("\\s+");
            String spec = null;
            for (String s : ACTIONS) {
                if (s.startsWith(w[0] + " ")) {
                    spec = s;
                }
            }
            if (spec == null) {
                throw new IllegalArgumentException("unknown cinematic action: " + a);
            }
            String[] s = spec.split(" ");
            keys.u8(Integer.parseInt(s[1]));
            for (int i = 2; i < s.length; i++) {
                int v = i - 1 < w.length ? Integer.parseInt(w[i - 1]) : 0;
                if (s[i].equals("s")) {
                    keys.s16(v);
                } else {
                    keys.u8(v);
                }
            }
        }
    }

    /** A tile layer from the map rows: column 0 of the legend for the drawn layer, column 1 for the walk layer. */
    static byte[] layer(List<String> rows, int[][] legend, int column) {
        int width = rows.get(0).length();
        Out o = new Out().s16(width).s16(rows.size());
        for (String row : rows) {
            if (row.length() != width) {
                throw new IllegalArgumentException("map row of another width: " + row);
            }
            for (char c : row.toCharArray()) {
                if (legend[c] == null) {
                    throw new IllegalArgumentException("map character without a tile line: " + c);
                }
                o.u8(legend[c][column]);
            }
        }
        return o.toByteArray();
    }
}
