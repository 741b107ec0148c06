import java.io.File;

class Texts {
    static void write(File out, File data) throws Exception {
    }
}
