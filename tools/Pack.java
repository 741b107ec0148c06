/*
 * Collects entries in order and turns them into one little-endian pack in which each entry is
 * stored as a flag byte followed by its payload.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A single-file pack: u16 count, u16 1, u16 0, (count+1) u32 offsets, then each entry as [u8 flag][payload]. */
class Pack {
    final List<byte[]> entries = new ArrayList<>();

    Pack add(int flag, byte[] payload) {
        byte[] e = new byte[payload.length + 1];
        e[0] = (byte) flag;
        System.arraycopy(payload, 0, e, 1, payload.length);
        entries.add(e);
        return this;
    }

    Pack add(byte[] payload) {
        return add(0, payload);
    }

    byte[] bytes() {
        int n = entries.size();
        Out o = new Out().s16(n).s16(1).s16(0);
        // The header is 6 bytes plus n+1 u32 offsets; with 2 entries, the first entry starts at 6
        // + 12 = 18.
        int off = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            o.s32(off);
            off += e.length;
        }
        // The closing offset marks the end, so entry i is the span between offsets i and i+1.
        o.s32(off);
        for (byte[] e : entries) {
            o.bytes(e);
        }
        return o.toByteArray();
    }

    void save(File dir, String name) throws Exception {
        write(dir, name, bytes());
    }

    static void write(File dir, String name, byte[] data) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }
}
