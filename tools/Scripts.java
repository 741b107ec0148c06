import java.io.File;

class Scripts {
    static void write(File out, File data) throws Exception {
    }
}
