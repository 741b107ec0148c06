import java.io.File;

class Levels {
    static void write(File out, File data) throws Exception {
    }
}
