import java.io.File;

/**
 * Builds the game's resource files (the packs /0-/5, /7, /8, /9-/12 and the text /EN) from the readable
 * sources in src/main/data. Run by the build: MakeResources <output folder> <data folder>.
 */
public class MakeResources {
    public static void main(String[] args) throws Exception {
        File out = new File(args[0]);
        File data = new File(args[1]);
        out.mkdirs();
        Sprites.write(out, data);
        Texts.write(out, data);
        Sounds.write(out, data);
        Scripts.write(out, data);
        Levels.write(out, data);
    }
}
