/*
 * Keeps sound clips as byte arrays with their MIME types in 17 static slots and plays at most one
 * at a time through a single MMAPI Player. load fills a slot, play stops the current player and
 * builds a new one from the stored bytes, and stopCurrent stops and closes it. currentIndex
 * records which slot is sounding. init must run before load or unload, because these index the
 * tables directly.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer
{
    private static byte[][] sounds;
    private static Player player;
    private static int lockedIndex;
    private static String[] mimeTypes;
    /**
     * -2 before anything has played and -1 after a stop; neither matches a slot, so the repeat
     * check in play cannot skip a request.
     */
    private static int currentIndex;
    
    static {
        SoundPlayer.sounds = null;
        SoundPlayer.player = null;
        SoundPlayer.lockedIndex = -1;
        SoundPlayer.mimeTypes = null;
        SoundPlayer.currentIndex = -2;
    }
    
    static void init(final int maxIndex) {
        SoundPlayer.mimeTypes = new String[17];
        SoundPlayer.sounds = new byte[17][];
    }
    
    static boolean isPlaying() {
        try {
            if (SoundPlayer.player == null) {
                return false;
            }
            // 400 is Player.STARTED; any other state, or an exception from the player, counts as
            // not playing.
            if (SoundPlayer.player.getState() != 400) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    static void load(final int index) {
        if (index < 0) {
            return;
        }
        SoundPlayer.sounds[index] = GameCanvas.readBlock(index);
        SoundPlayer.mimeTypes[index] = GameCanvas.getString(GameCanvas.entryHeader);
    }
    
    static boolean isLoaded(final int index) {
        return index >= 0 && SoundPlayer.sounds != null && index < SoundPlayer.sounds.length && SoundPlayer.sounds[index] != null;
    }
    
    static void unload(final int index) {
        if (index < 0 || index >= SoundPlayer.sounds.length) {
            return;
        }
        SoundPlayer.mimeTypes[index] = null;
        SoundPlayer.sounds[index] = null;
    }
    
    /**
     * A request for the sound already started is ignored rather than restarted. stopCurrent runs
     * with the previous lockedIndex, and lockedIndex is cleared afterwards so the next stop closes
     * the new player. Looping sounds are set to repeat 100 times.
     */
    static void play(final int priority, final int index, final boolean loop) {
        if (index < 0) {
            return;
        }
        try {
            if (SoundPlayer.sounds == null || SoundPlayer.sounds[index] == null || SoundPlayer.mimeTypes[index].compareTo("") == 0) {
                return;
            }
            if (SoundPlayer.player != null && SoundPlayer.currentIndex == index && SoundPlayer.player.getState() == 400) {
                return;
            }
            stopCurrent();
            SoundPlayer.lockedIndex = -1;
            if ((SoundPlayer.player = Manager.createPlayer(new ByteArrayInputStream(SoundPlayer.sounds[index]), SoundPlayer.mimeTypes[index])) != null) {
                SoundPlayer.player.setLoopCount(loop ? 100 : 1);
                SoundPlayer.player.start();
            }
            SoundPlayer.currentIndex = index;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static final void stopAll() {
        stopCurrent();
    }
    
    private static void stopCurrent() {
        try {
            if (SoundPlayer.player == null) {
                return;
            }
            SoundPlayer.player.stop();
            // While lockedIndex is set, the player is only stopped and kept, not closed.
            if (SoundPlayer.lockedIndex == -1) {
                SoundPlayer.player.close();
                SoundPlayer.player = null;
            }
            SoundPlayer.currentIndex = -1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
