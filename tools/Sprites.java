/*
 * Draws every picture in memory with Java2D and serialises it through Sheet. Boxes and glyphs
 * become modules, modules are placed as pieces into frames, and frames are sequenced into timed
 * animations. Sheet.bytes packs the modules onto one image, writes one tinted PNG per palette,
 * then the module, frame and animation tables. write() builds the character list before the fonts,
 * because both fonts and the map entry share it: frame i of each font is the glyph of map[i].
 * Within one sheet, boxes of the same size and colour share a module.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the sprite packs in Sprite2's block layout (see src/main/java/Sprite2.java): /2 the two fonts, glyphs
 * drawn from a system font, and their character map; /4 the splash, title, menu backdrop and menu widgets;
 * /7 the game's sheets 0-111; /8 the tile sheets. The art is placeholder: plain boxes where the code draws
 * each frame, and the animations the code plays, most of them one frame long.
 */
class Sprites {
    // text colours of the font palettes, glyphs are drawn white and tinted
    static final int[] TEXT = {0xFFFFFF, 0xFFE040, 0x80D0FF, 0x80FF80, 0x909090, 0xFFA040, 0xFF6060};
    // palette 1 of the other sheets: darker
    static final int[] BOX = {0xFFFFFF, 0x808080};

    static void write(File out, File data) throws Exception {
        List<Integer> chars = new ArrayList<>();
        // Skips 127-159 (DEL and the C1 controls), leaving 95 + 96 = 191 characters.
        for (int c = 32; c < 256; c++) {
            if (c < 127 || c >= 160) {
                chars.add(c);
            }
        }
        // Eight code points above 255 follow the Latin range, taking frame indices 191-198, for
        // 199 characters in all.
        for (int c : new int[] {0x2013, 0x2014, 0x2018, 0x2019, 0x201C, 0x201D, 0x2026, 0x20AC}) {
            chars.add(c);
        }
        int[] map = new int[chars.size()];
        for (int i = 0; i < map.length; i++) {
            map[i] = chars.get(i);
        }
        // The small font gets three palettes and the large one all seven. With 199 values the map
        // is written in shorts()'s one-byte-length form.
        new Pack().add(font(map, 8, 3).bytes()).add(font(map, 15, TEXT.length).bytes())
                .add(new Out().shorts(map).toByteArray()).save(out, "2");

        Pack p4 = new Pack();
        // The order of the adds fixes the entry numbers: three screens as /4 0-2, then the menu
        // sheet as /4 3.
        p4.add(screen(0x101018, 0x303050).bytes());
        p4.add(screen(0x102040, 0x4060A0).bytes());
        p4.add(screen(0x182838, 0x284858).bytes());
        p4.add(menu().bytes());
        p4.save(out, "4");

        Pack p7 = new Pack();
        // Added in index order so that entry i matches sprites[i].
        for (int i = 0; i < 112; i++) {
            p7.add(sheet7(i).bytes());
        }
        p7.save(out, "7");

        // tile sheets: /8 0 is the walk grid's (never drawn), 1-3 the chapters' drawn maps; frame t is tile t:
        // 1 ground, 2 path, 3 wall, 4 water, 5 a thing standing on the ground
        Pack p8 = new Pack();
        int[] grounds = {0x406030, 0x507838, 0x806840, 0x707070};
        // One sheet per ground colour; only frames 1 and 5 differ between the sheets, and anim 0
        // shows the dark frame 0.
        for (int i = 0; i < 4; i++) {
            Sheet s = new Sheet(BOX);
            s.box(0, 0, 0, 20, 20, 0x202020);
            s.box(1, 0, 0, 20, 20, grounds[i]);
            s.box(2, 0, 0, 20, 20, 0xB09868);
            s.box(3, 0, 0, 20, 20, 0x383828);
            s.box(4, 0, 0, 20, 20, 0x305898);
            // Frame 5 gets two pieces: a full ground box and a 14x14 box inset by 3 px.
            s.box(5, 0, 0, 20, 20, grounds[i]).box(5, 3, 3, 14, 14, 0x805830);
            s.anim(0, 0, 1000);
            p8.add(s.bytes());
        }
        p8.save(out, "8");
    }

    /** A full-screen picture drawn at (200, 120): a backdrop and a band across it. */
    static Sheet screen(int back, int band) {
        Sheet s = new Sheet(BOX);
        // The offsets centre the 400x240 box on the draw point, so drawn at (200, 120) it covers x
        // 0-400 and y 0-240; the band is the middle 60 px.
        s.box(0, -200, -120, 400, 240, back);
        s.box(0, -200, -30, 400, 60, band);
        s.anim(0, 0, 1000);
        return s;
    }

    /** Sheet 114 (/4 3): list rows, arrows, dialog edges, back and page buttons; palette 1 is a disabled row. */
    static Sheet menu() {
        Sheet s = new Sheet(BOX);
        // Frame 2 gets no box and stays empty, so anims 0 and 1 blink their arrows every 400 ms by
        // alternating with it, and anims 2 and 5 show nothing.
        s.box(0, 0, 1, 200, 36, 0x305878);
        s.box(1, 0, 1, 200, 36, 0x5890B8);
        s.box(3, -20, -12, 40, 24, 0x6080A0);
        s.box(4, -20, -12, 40, 24, 0xA0C0E0);
        s.box(5, -20, -12, 40, 24, 0x6080A0);
        s.box(6, -20, -12, 40, 24, 0xA0C0E0);
        s.box(14, -185, -6, 370, 12, 0x6080A0);
        s.box(15, -185, -6, 370, 12, 0x6080A0);
        s.box(16, 0, 0, 67, 38, 0x804040);
        s.box(17, 0, 0, 67, 38, 0xC06060);
        s.box(18, -15, -22, 30, 45, 0x6080A0);
        s.box(19, -15, -22, 30, 45, 0xA0C0E0);
        s.box(20, -15, -22, 30, 45, 0x6080A0);
        s.box(21, -15, -22, 30, 45, 0xA0C0E0);
        s.frames(22);
        s.anim(0, 3, 400).step(2, 400);
        s.anim(1, 5, 400).step(2, 400);
        s.anim(2, 2, 1000);
        s.anim(3, 1, 150);
        s.anim(4, 16, 1000);
        s.anim(5, 2, 1000);
        s.anim(6, 17, 150);
        s.anim(7, 19, 150);
        s.anim(8, 21, 150);
        s.anim(9, 4, 150);
        s.anim(10, 6, 150);
        return s;
    }

    /** Entry i of /7 = GameCanvas.sprites[i]. */
    static Sheet sheet7(int i) {
        Sheet s = new Sheet(BOX);
        switch (i) {
            case 0:
                s.box(16, 0, 0, 50, 40, 0x406080);
                s.box(17, 0, 0, 50, 40, 0x80A0C0);
                s.box(31, 0, 0, 40, 40, 0xC0A040);
                s.box(32, 0, 0, 42, 40, 0x406080);
                s.box(45, 0, 0, 42, 40, 0x80A0C0);
                s.box(46, 0, 0, 42, 40, 0x406080);
                s.box(100, -200, 0, 400, 20, 0x203040);
                s.box(149, -80, -40, 160, 80, 0x305070);
                s.box(151, 0, 0, 400, 240, 0x182838);
                s.box(158, 0, 0, 45, 45, 0x308030);
                s.box(159, 0, 0, 45, 45, 0x60C060);
                s.box(160, 0, 0, 45, 45, 0x803030);
                s.box(161, 0, 0, 45, 45, 0xC06060);
                s.box(170, 0, 0, 160, 40, 0x305070);
                s.box(179, 0, 0, 270, 50, 0x305070);
                s.box(186, -190, -40, 380, 72, 0x203040);
                s.box(187, 60, 0, 56, 28, 0x406080);
                s.box(188, 60, 0, 56, 28, 0x80A0C0);
                s.box(201, -12, -11, 24, 22, 0xC0A040);
                s.box(202, -150, -70, 300, 140, 0x203040);
                s.box(203, -100, -40, 200, 80, 0x305070);
                s.box(204, -8, -8, 16, 16, 0xFFE040);
                s.frames(206);
                // All 49 anims first show the empty frame 205, which frames(206) creates; the
                // calls after the loop override selected ones, because anim() replaces an existing
                // list.
                for (int a = 0; a < 49; a++) {
                    s.anim(a, 205, 200);
                }
                s.anim(1, 204, 300);
                s.anim(2, 204, 300);
                s.anim(9, 45, 500);
                // Alternates the 16x16 marker of frame 204 with the empty frame 205, so the marker
                // blinks.
                s.anim(34, 204, 300).step(205, 300);
                s.anim(42, 159, 200);
                s.anim(43, 161, 200);
                s.anim(48, 188, 200);
                return s;
            case 1:
                s.box(1, 0, 0, 400, 240, 0x101828);
                for (int c = 0; c < 7; c++) {
                    // Each step adds 0x10, 0x08 and 0x10 per channel without carrying; c = 6 gives
                    // 0x9070C0.
                    s.box(2 + c, -80, -40, 160, 80, 0x304060 + 0x100810 * c);
                }
                for (int k = 0; k < 11; k++) {
                    // Frames 9-19 are bars 18 px to 198 px wide in 18-px steps, all starting at
                    // the draw point.
                    s.box(9 + k, 0, 0, 18 * k + 18, 10, 0x60A060);
                }
                s.anim(0, 0, 1000);
                return s;
            case 2:
                s.box(0, -20, 0, 40, 24, 0x806040);
                s.anim(0, 0, 1000);
                return s;
            case 3:
            case 4:
                s.box(0, -50, -40, 100, 80, 0x605080);
                s.anim(0, 0, 1000);
                return s;
            case 69:
                s.box(0, -9, -14, 18, 6, 0x202020);
                s.anim(0, 0, 1000);
                return s;
            case 74:
                s.box(18, 0, 0, 40, 40, 0xC0A040);
                s.box(20, 0, 0, 40, 40, 0x40A0C0);
                s.box(25, 0, 0, 40, 30, 0xA040C0);
                s.box(26, 0, 0, 20, 20, 0xC04040);
                s.box(81, 0, 0, 40, 40, 0x40C080);
                s.box(98, 0, 0, 67, 38, 0x406080);
                s.box(99, 0, 0, 67, 38, 0x80A0C0);
                s.frames(100);
                for (int a = 0; a < 19; a++) {
                    s.anim(a, 99, 200);
                }
                return s;
            case 76:
                s.box(20, 0, 0, 40, 40, 0x8080C0);
                s.box(21, 0, 0, 40, 40, 0xC08080);
                s.anim(0, 20, 1000);
                return s;
            default:
                // an actor: a body box with a mark on the side it faces (frame a faces a % 4: up, left, down,
                // right); sheets 41-67 (player, companion and other people) stand on the point 20 px below
                // the actor, the others are centred on it. Anim a shows frame a.
                int colour = 0x400000 + (i * 0x35A7 & 0x7F7F7F) + 0x303030;
                boolean person = i >= 41 && i <= 67;
                // A person's body spans y -40 to -10 and is 16 wide; any other actor spans y -10
                // to 10 and is 20 wide.
                int top = person ? -40 : -10;
                int h = person ? 30 : 20;
                int w = person ? 16 : 20;
                for (int a = 0; a < 64; a++) {
                    s.box(a, -w / 2, top, w, h, colour);
                    int side = a % 4;
                    // Side 1 puts the 6-px mark at the left edge, side 3 at the right edge, and
                    // sides 0 and 2 centre it across; vertically, side 0 is at the top, side 2 at
                    // the bottom, and sides 1 and 3 in the middle. For a person with a = 3: mx = 8
                    // - 6 = 2 and my = -40 + 15 - 3 = -28.
                    int mx = side == 1 ? -w / 2 : side == 3 ? w / 2 - 6 : -3;
                    int my = side == 0 ? top : side == 2 ? top + h - 6 : top + h / 2 - 3;
                    s.box(a, mx, my, 6, 6, 0xFFFFFF);
                    s.anim(a, a, 200);
                }
                return s;
        }
    }

    /** A font: one frame per character of map, glyphs of DejaVu Sans Bold at size, with a dark outline. */
    static Sheet font(int[] map, int size, int palettes) {
        // If the family is not installed, Java substitutes another font, so the glyph sizes follow
        // the machine that runs the build.
        Font f = new Font("DejaVu Sans", Font.BOLD, size);
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = scratch.createGraphics().getFontMetrics(f);
        // One height for every glyph, with 2 px added for the outline.
        int h = fm.getAscent() + fm.getDescent() + 2;
        // Copies the first `palettes` text colours: three for the small font, seven for the large
        // one.
        Sheet s = new Sheet(java.util.Arrays.copyOf(TEXT, palettes));
        for (int i = 0; i < map.length; i++) {
            String c = String.valueOf((char) map[i]);
            // Each glyph is 2 px wider than its advance, to hold the outline on both sides.
            int w = fm.stringWidth(c) + 2;
            BufferedImage g = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = g.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(f);
            g2.setColor(Color.BLACK);
            // Nine black copies at offsets 0-2 in x and y surround the white copy drawn at (1, 1)
            // with a one-pixel dark outline.
            for (int d = 0; d < 9; d++) {
                g2.drawString(c, d % 3, d / 3 + fm.getAscent());
            }
            g2.setColor(Color.WHITE);
            g2.drawString(c, 1, 1 + fm.getAscent());
            g2.dispose();
            // A glyph gets its own module, not a shared box, placed as frame i's only piece at (0,
            // 0).
            s.piece(i, s.module(g), 0, 0);
        }
        return s;
    }

    /** A sheet being built: modules packed on one image, frames of modules, animations of frames. */
    static class Sheet {
        /**
         * One colour per palette; bytes() writes a tinted copy of the packed image for each.
         */
        final int[] tints;
        final List<BufferedImage> modules = new ArrayList<>();
        /**
         * Maps the size-and-colour key to a module index, so repeated boxes in one sheet reuse a
         * single module.
         */
        final Map<String, Integer> boxes = new HashMap<>();
        /**
         * Each piece is {module, dx, dy, 0}, and the fourth value is written as is.
         */
        final List<List<int[]>> frames = new ArrayList<>();
        /**
         * Each step is {frame, ms}.
         */
        final List<List<int[]>> anims = new ArrayList<>();

        Sheet(int[] tints) {
            this.tints = tints;
        }

        int module(BufferedImage image) {
            modules.add(image);
            return modules.size() - 1;
        }

        /** Adds to frame a w x h box at (dx, dy), filled with colour inside a lighter edge. */
        Sheet box(int frame, int dx, int dy, int w, int h, int colour) {
            // For a 40x24 box of 0x6080A0, the key is "40x24:6324384".
            String key = w + "x" + h + ":" + colour;
            Integer m = boxes.get(key);
            if (m == null) {
                BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = b.createGraphics();
                // The whole box is filled with the twice-brightened colour, then the inner area is
                // filled with the colour itself, leaving a one-pixel light edge.
                g.setColor(new Color(colour).brighter().brighter());
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(colour));
                g.fillRect(1, 1, w - 2, h - 2);
                g.dispose();
                m = module(b);
                boxes.put(key, m);
            }
            return piece(frame, m, dx, dy);
        }

        Sheet piece(int frame, int module, int dx, int dy) {
            // Grows the frame list as needed, so frames can be filled in any order and any index
            // skipped stays an empty frame.
            frames(frame + 1);
            frames.get(frame).add(new int[] {module, dx, dy, 0});
            return this;
        }

        Sheet frames(int count) {
            while (frames.size() < count) {
                frames.add(new ArrayList<>());
            }
            return this;
        }

        /**
         * The step list of the animation most recently started by anim(); step() needs an earlier
         * anim() call.
         */
        List<int[]> last;

        /** Sets animation a to one step showing frame for ms; step() adds more. */
        Sheet anim(int a, int frame, int ms) {
            while (anims.size() <= a) {
                anims.add(new ArrayList<>());
            }
            last = new ArrayList<>();
            // Replaces any earlier list for a, so a later anim(a, ...) overrides the first one.
            anims.set(a, last);
            return step(frame, ms);
        }

        Sheet step(int frame, int ms) {
            last.add(new int[] {frame, ms});
            return this;
        }

        byte[] bytes() throws Exception {
            // shelf packing, 256 px wide rows (wider modules get their own row)
            int[][] at = new int[modules.size()][];
            int x = 0, y = 0, row = 0, width = 1;
            for (int i = 0; i < at.length; i++) {
                BufferedImage m = modules.get(i);
                // Starts a new row once the next module would pass 256 px. A module at x 0 is
                // never moved, so a 400-px box takes a row of its own and widens the image to 400.
                // Modules 200 and 100 wide end up on separate rows.
                if (x > 0 && x + m.getWidth() > 256) {
                    x = 0;
                    y += row;
                    row = 0;
                }
                at[i] = new int[] {x, y};
                x += m.getWidth();
                width = Math.max(width, x);
                row = Math.max(row, m.getHeight());
            }
            // Width starts at 1 and height is at least 1, so a sheet with no modules still gets a
            // valid 1x1 image.
            BufferedImage image = new BufferedImage(width, Math.max(1, y + row), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            for (int i = 0; i < at.length; i++) {
                g.drawImage(modules.get(i), at[i][0], at[i][1], null);
            }
            g.dispose();

            Out o = new Out().u8(tints.length);
            for (int tint : tints) {
                byte[] png = png(tinted(image, tint));
                o.s32(png.length).bytes(png);
            }
            // Module table: s16 count, then x, y, width and height per module. SpriteTest writes
            // this same layout by hand.
            o.s16(at.length);
            for (int i = 0; i < at.length; i++) {
                o.s16(at[i][0]).s16(at[i][1]).s16(modules.get(i).getWidth()).s16(modules.get(i).getHeight());
            }
            o.s16(frames.size());
            for (List<int[]> f : frames) {
                o.u8(f.size());
                for (int[] p : f) {
                    o.s16(p[0]).s16(p[1]).s16(p[2]).s16(p[3]);
                }
            }
            o.s16(anims.size());
            for (List<int[]> a : anims) {
                o.u8(a.size());
                for (int[] st : a) {
                    o.s16(st[0]).s16(st[1]);
                }
            }
            return o.toByteArray();
        }
    }

    static BufferedImage tinted(BufferedImage image, int tint) {
        BufferedImage t = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getRGB(x, y);
                // Multiplies each channel by the tint's: white becomes the tint, the black outline
                // stays black and alpha is kept. Palette 0x808080 turns 255 into 128.
                int r = (p >> 16 & 255) * (tint >> 16 & 255) / 255;
                int gr = (p >> 8 & 255) * (tint >> 8 & 255) / 255;
                int b = (p & 255) * (tint & 255) / 255;
                t.setRGB(x, y, p & 0xFF000000 | r << 16 | gr << 8 | b);
            }
        }
        return t;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // PNG keeps the alpha channel, so transparent areas outside the modules stay transparent.
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }
}
