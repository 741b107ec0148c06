import java.io.File;

class Sprites {
    static void write(File out, File data) throws Exception {
    }
}
