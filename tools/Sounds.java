import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The sound files: /0 the MIME type strings (u8 count, then u8 length + UTF-8 each), /3 the seventeen sounds
 * (entry = [u8 index into /0][MIDI file]) and /5 the blinking marker icon (entry 0 = a PNG).
 */
class Sounds {
    /** One tune per sound id: instrument, note length in ticks (96 a beat), then the notes (0 = rest). */
    static final int[][] TUNES = {
        {0, 48, 60, 64, 67, 72, 67, 64, 62, 65, 69, 72, 69, 65, 60}, // 0 title
        {0, 48, 67, 65, 64, 62, 60, 0, 60},                          // 1
        {0, 48, 60, 62, 64, 65, 67, 65, 64, 62, 60},                  // 2 chapter 1
        {73, 48, 69, 72, 76, 72, 69, 0, 67, 71, 74, 71, 67},          // 3 chapter 2
        {46, 48, 62, 66, 69, 74, 69, 66, 62, 0, 64, 67, 71},          // 4 chapter 3
        {19, 64, 57, 60, 64, 69, 64, 60, 57, 0, 55, 59, 62},          // 5 chapter 4
        {0, 48, 64, 67, 71, 76, 71, 67, 64},                          // 6
        {0, 48, 72, 71, 69, 67, 65, 64, 62, 60},                      // 7
        {0, 64, 60, 64, 67, 72, 76, 79, 84},                          // 8 ending
        {12, 12, 84},                                                 // 9 click
        {12, 12, 79, 72},                                             // 10 back
        {12, 24, 72, 76},                                             // 11
        {9, 16, 84, 88, 91},                                          // 12 item picked up
        {12, 24, 60, 55},                                             // 13
        {12, 24, 67, 72},                                             // 14
        {9, 24, 76, 79, 84},                                          // 15 camera pans to a marker
        {12, 24, 55, 60, 64},                                         // 16
    };

    static void write(File out, File data) throws Exception {
        byte[] mime = "audio/midi".getBytes("UTF-8");
        Pack.write(out, "0", new Out().u8(1).u8(mime.length).bytes(mime).toByteArray());

        Pack sounds = new Pack();
        for (int[] tune : TUNES) {
            sounds.add(0, midi(tune));
        }
        sounds.save(out, "3");

        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(255, 210, 40));
        g.fillOval(1, 1, 14, 14);
        g.setColor(new Color(120, 60, 0));
        g.drawOval(1, 1, 13, 13);
        g.fillRect(7, 4, 2, 5);
        g.fillRect(7, 10, 2, 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        new Pack().add(png.toByteArray()).save(out, "5");
    }

    /** A format-0 MIDI file: tempo 120, the instrument, then each note for its length on channel 0. */
    static byte[] midi(int[] tune) {
        Out track = new Out();
        track.bytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        track.u8(0).u8(0xC0).u8(tune[0]);
        int length = tune[1];
        int wait = 0;
        for (int i = 2; i < tune.length; i++) {
            if (tune[i] == 0) {
                wait += length;
                continue;
            }
            delta(track, wait).u8(0x90).u8(tune[i]).u8(100);
            delta(track, length).u8(0x80).u8(tune[i]).u8(0);
            wait = 0;
        }
        track.bytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        byte[] body = track.toByteArray();
        return new Out().bytes("MThd".getBytes()).bytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96})
                .bytes("MTrk".getBytes()).bytes(new byte[] {(byte) (body.length >> 24), (byte) (body.length >> 16),
                        (byte) (body.length >> 8), (byte) body.length}).bytes(body).toByteArray();
    }

    /** A variable-length delta time (7 bits a byte, high bit set on all but the last). */
    static Out delta(Out o, int ticks) {
        if (ticks > 127) {
            o.u8(0x80 | ticks >> 7);
        }
        return o.u8(ticks & 0x7F);
    }
}
