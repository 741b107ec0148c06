import java.io.File;

class Sounds {
    static void write(File out, File data) throws Exception {
    }
}
