/*
 * MIDlet entry point holding one static GameCanvas: the first startApp creates it and starts its
 * thread, every startApp resumes it, pauseApp pauses the game and destroyApp stops the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftARTW extends MIDlet {
    
    public static GameCanvas canvas;
    public static GloftARTW instance;
    
    public GloftARTW() {
        GloftARTW.instance = this;
    }
    
    public final void startApp() {
        if (GloftARTW.canvas == null) {
            (GloftARTW.canvas = new GameCanvas(this, Display.getDisplay(this))).startThread();
        }
        GloftARTW.canvas.resumeGame();
    }
    
    public final void pauseApp() {
        GameCanvas.pauseGame();
    }
    
    public final void destroyApp(final boolean b) {
        if (GloftARTW.canvas != null) {
            GameCanvas.stopThread();
        }
    }
}
