import java.io.ByteArrayOutputStream;

/** Little-endian byte writer, as the game's readers read. */
class Out extends ByteArrayOutputStream {
    Out u8(int v) {
        write(v);
        return this;
    }

    Out s16(int v) {
        write(v);
        write(v >> 8);
        return this;
    }

    Out s32(int v) {
        s16(v);
        s16(v >> 16);
        return this;
    }

    Out bytes(byte[] b) {
        write(b, 0, b.length);
        return this;
    }

    /** A tagged short[] (type 1, 16-bit values) as readObjectAt reads it. */
    Out shorts(int[] v) {
        u8(v.length > 255 ? 0x19 : 0x11);
        if (v.length > 255) {
            s16(v.length);
        } else {
            u8(v.length);
        }
        for (int x : v) {
            s16(x);
        }
        return this;
    }
}
