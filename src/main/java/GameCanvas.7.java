import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, Tables {
    private static int pendingLabel;
    public static int menuIndex;
    public static int screenId;
    public static int menuMode;
    private static boolean scenePending;
    private static boolean paused;
    private static int frameCounter;
    public static int elapsedTime;
    private static Sprite optionSprite;
    public static Sprite softkeySprite;
    public static Sprite menuSprite;
    private static Sprite arrowSprite;
    public static Sprite cursorSprite;
    public static Sprite dialogSprite;
    public static Sprite cursorB;
    public static Sprite ghostSprite;
    public static Sprite lockSprite;
    public static Sprite confirmLayer;
    public static Sprite boxSprite;
    public static Sprite frameSprite;
    public static int pendingCommand;
    public static int pendingEvent;
    private static boolean overlayFlag;
    public static final int[] animFrames;
    public static int chapterIndex;
    private static int[] menuItems;
    private static int[] optionItems;
    private static int firstItem;
    private static int rowCount;
    private static int colCount;
    private static int nextAction;
    static boolean redrawNeeded;
    private static boolean confirmPending;
    private static boolean gameOver;
    private static int cursorX;
    private static int pauseRef;
    private static String currentLabel;
    private static int inputSubCode;
    private static boolean confirmFlag;
    private static int bonus;
    public static boolean soundOn;
    private static boolean animating;
    private static int combo;
    public static int frameTicks;
    private static boolean soundInterrupted;
    static boolean textReady;
    public static Entity[] entities;
    private static int[] valueTable;
    public static boolean hintShown;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean bombHeld;
    private static boolean downPressed;
    private static boolean pauseHeld;
    private static boolean pointerReleasedFlag;
    public static boolean helpShown;
    public static boolean introShown;
    public static boolean debugMode;
    static TouchTarget activeItem;
    private static boolean bossDefeated;
    private static boolean active;
    public static SpriteSheet[] sprites;
    public static short[] bgIndex;
    public static boolean bgVisible;
    private static boolean exitRequested;
    static Image backBuffer;
    static Graphics offscreenGraphics;
    private static boolean hudDirty;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    private static Graphics currentGraphics = null;
    static boolean fullRedraw;
    private static int frameTime;
    private static long lastFrameTime;
    private static long lastPaintTime;
    private static boolean forceRedraw;
    private static int scrW = 320;
    private static int scrH = 240;
    private static Display display;
    private static boolean needsRepaint;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long lastTick;
    private static int lastSound = -1;
    static int animSpeed;
    private static long lastTime;
    private static int accumulatedMs;
    static int frameCount;
    static GameCanvas instance;
    private static byte[] dataA;
    private static byte[] dataB;
    private static int fadeTimer;
    private static Hashtable cacheA;
    private static Hashtable cacheB;
    private static int fontSize = 24;
    private static Random random;
    private static byte[][] bufferData;
    private static int focusIndex;

    private static void processState(int i) {
        if (i == 0) {
            setSoftkeys(-1, -1, false);
            if (exitRequested) {
                DeviceInfo.reset();
            } else {
                int i2 = 36;
                DeviceInfo.show(getString2(36), 0);
            }
        }
        if (i == 3) {
            exitRequested = false;
            setStage(6);
        }
        if (i == 1) {
            int findReleased = findJustReleased();
            int i3 = 0;
            switch (findReleased) {
                case 1:
                case 8:
                    i3 = 21;
                    break;
                case 2:
                case 14:
                    i3 = 32;
                    break;
                case 3:
                case 10:
                    i3 = 23;
                    break;
                case 4:
                case 12:
                    i3 = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    i3 = 25;
                    break;
                case 19:
                    i3 = 26;
                    break;
            }
            if (DeviceInfo.handleKey(i3)) {
                exitRequested = false;
                setStage(6);
            }
        }
        if (i == 2) {
            DeviceInfo.paint(screenGraphics);
        }
        if (i == 4) {
            DeviceInfo.setPaused(false);
        }
        if (i == 5) {
            DeviceInfo.setPaused(true);
        }
    }

    GameCanvas(Object obj, Object obj2) {
        instance = this;
        frameTime = -1;
        needsRepaint = true;
        midlet = (MIDlet) obj;
        display = (Display) obj2;
        setFullScreen();
        cacheB = new Hashtable();
        cacheA = new Hashtable();
        cacheA.put(new Integer(48), new Integer(6));
        cacheA.put(new Integer(49), new Integer(7));
        cacheA.put(new Integer(50), new Integer(1));
        cacheA.put(new Integer(51), new Integer(9));
        cacheA.put(new Integer(52), new Integer(3));
        cacheA.put(new Integer(53), new Integer(5));
        cacheA.put(new Integer(54), new Integer(4));
        cacheA.put(new Integer(55), new Integer(13));
        cacheA.put(new Integer(56), new Integer(2));
        cacheA.put(new Integer(57), new Integer(15));
        cacheA.put(new Integer(35), new Integer(17));
        cacheA.put(new Integer(42), new Integer(16));
        cacheA.put(new Integer(-6), new Integer(18));
        cacheA.put(new Integer(-7), new Integer(19));
        cacheB.put(new Integer(-5), new Integer(5));
        cacheB.put(new Integer(-1), new Integer(1));
        cacheB.put(new Integer(-2), new Integer(2));
        cacheB.put(new Integer(-3), new Integer(3));
        cacheB.put(new Integer(-4), new Integer(4));
        lastTime = System.currentTimeMillis();
        this.lastTick = lastTime;
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        screenId = 1;
        pendingLabel = -1;
        menuMode = -1;
        scenePending = false;
        paused = true;
        frameCounter = 0;
        elapsedTime = 0;
        initImages();
    }

    public final void hideNotify() {
        hudDirty = true;
        if (isCommandBusy()) {
            stopSound();
            if (combo >= 0) {
                soundInterrupted = true;
            }
        }
        initGame();
        handleStateMessage(5);
    }

    public final void showNotify() {
        hudDirty = true;
        stopSound();
        if (combo >= 0) {
            soundInterrupted = true;
        }
        resumeGame();
        handleStateMessage(4);
    }

    public static void initImages() {
        if (Sprite.images == null) {
            Sprite.images = new Image[5][1];
            Sprite.graphics = new Graphics[5][1];
            Sprite.images[Sprite.bufferIndex][0] = Image.createImage(240, 420);
            Sprite.graphics[Sprite.bufferIndex][0] = Sprite.images[Sprite.bufferIndex][0].getGraphics();
        }
        if (backBuffer == null) {
            backBuffer = Sprite.images[Sprite.bufferIndex][0];
            offscreenGraphics = backBuffer.getGraphics();
        }
    }

    protected final void startThread() {
        if (frameTime >= 0) return;
        scrW = 320;
        scrH = 240;
        dataA = new byte[fontSize];
        dataB = new byte[fontSize];
        long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        frameTime = 0;
        new Thread(this).start();
    }

    protected static void initGame() {
        if (fullRedraw) return;
        fullRedraw = true;
        Sprite.suspend();
    }

    protected final void resumeGame() {
        if (!fullRedraw) return;
        lastFrameTime = System.currentTimeMillis();
        lastTime = lastFrameTime;
        this.lastTick = lastFrameTime;
        fullRedraw = false;
        setFullScreen();
        forceRedraw = true;
        if (!needsRepaint) {
            repaint();
        }
        clearKeyStates();
    }

    public final void sizeChanged(int w, int h) {
    }

    private void setFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    protected static final void resetRunState() {
        frameTime = -1;
    }

    public final void run() {
        try {
            setFullScreen();
            needsRepaint = false;
            while (frameTime >= 0) {
                if (fullRedraw) {
                    this.lastTick = Math.min(this.lastTick, System.currentTimeMillis());
                    Thread.sleep(1L);
                } else {
                    repaint();
                    serviceRepaints();
                    bombHeld = pointerReleasedFlag;
                    downHeld = downPressed;
                    fireHeld = pauseHeld;
                    pointerReleasedFlag = false;
                    if (scenePending) {
                        handleStateMessage(3);
                        scenePending = false;
                        paused = true;
                        menuIndex = pendingLabel = screenId;
                        screenId = menuMode;
                        menuMode = -1;
                    }
                    if (paused) {
                        paused = false;
                        frameCounter = 0;
                        elapsedTime = 0;
                        handleStateMessage(0);
                    }
                    if (confirmPending) {
                        if (!active) {
                            int newState = -1;
                            if (bombHeld && activeItem != null && activeItem.index == 0 && !helpShown && !introShown) {
                                inputSubCode = activeItem.index;
                                helpShown = true;
                                dialogSprite = new Sprite(sprites[0], 0, 0);
                                dialogSprite.setAnimation(42, 1);
                                dialogSprite.setPosition(133, 119);
                                clearTouch();
                                newState = 18;
                            } else if (bombHeld && activeItem != null && activeItem.index == 1 && !introShown && !helpShown) {
                                inputSubCode = activeItem.index;
                                introShown = true;
                                cursorB = new Sprite(sprites[0], 0, 0);
                                cursorB.setAnimation(43, 1);
                                cursorB.setPosition(220, 119);
                                clearTouch();
                                newState = 18;
                            }
                            if (helpShown) {
                                dialogSprite.update(animSpeed);
                            } else if (introShown) {
                                cursorB.update(animSpeed);
                            }
                            if (cursorX == 1 && (newState == 10 || newState == 3 || newState == 12 || newState == 4)) {
                                inputSubCode = (inputSubCode + 1) % 2;
                                bgVisible = true;
                                redrawNeeded = true;
                            }
                            if ((helpShown && dialogSprite != null && dialogSprite.isFinished()) || (introShown && cursorB != null && cursorB.isFinished())) {
                                if (pauseRef != 28) {
                                    playEffect(9);
                                }
                                clearHotspots();
                                switch (screenId) {
                                    case 3:
                                        addHotspot(0, 0, 400, 240, 0);
                                        break;
                                    case 15:
                                        bossDefeated = false;
                                    case 6:
                                    case 16:
                                        drawMainMenu();
                                        break;
                                    case 10: {
                                        setupMenu(2, optionItems, 4);
                                        if (!soundOn) {
                                            addMenuItem(86, false);
                                        }
                                        setSoftkeys(2, -1, false);
                                        // rows are centred vertically around the middle of the screen
                                        int top = 127 - Math.min(rowCount, colCount) * 14;
                                        for (int row = 0; row < Math.min(rowCount, colCount); row++) {
                                            addHotspot(100, top + row * 38, 200, 28, firstItem + row);
                                        }
                                        addHotspot(0, 200, 67, 40, 202);
                                        break;
                                    }
                                }
                                if (helpShown) {
                                    helpShown = false;
                                    dialogSprite = null;
                                } else if (introShown) {
                                    introShown = false;
                                    cursorB = null;
                                }
                                nextAction = 3;
                                gameOver = true;
                            }
                            if (currentLabel.endsWith(getString2(92))) {
                                setupMenu(0, menuItems, 3);
                                if (!soundOn) {
                                    addMenuItem(95, true);
                                }
                                addMenuItem(70, true);
                                if (!hintShown) {
                                    addMenuItem(122, true);
                                    addMenuItem(97, true);
                                }
                                clearHotspots();
                                switch (screenId) {
                                    case 3:
                                        addHotspot(0, 0, 400, 240, 0);
                                        break;
                                    case 6:
                                    case 10:
                                    case 15:
                                    case 16:
                                        drawMainMenu();
                                        break;
                                }
                                boolean enabled = DeviceInfo.isSoundOn();
                                if (enabled) {
                                    addMenuItemFlags(72, 1610612808);
                                } else {
                                    addMenuItem(72, true);
                                }
                                if (!DeviceInfo.isVibrationOn()) {
                                    addMenuItem(75, true);
                                } else {
                                    addMenuItemFlags(75, 536870987);
                                }
                                nextAction = 3;
                                gameOver = true;
                            }
                            if (cursorX == 1 && confirmFlag && newState == 19) {
                                gameOver = true;
                                nextAction = 3;
                                playEffect(10);
                                inputSubCode = 2;
                                bossDefeated = false;
                            }
                            handleAction(true);
                        }
                        if (!confirmPending) {
                            clearKeyStates();
                            handleStateMessage(1);
                        }
                    } else {
                        handleStateMessage(1);
                    }
                    frameCounter++;
                    elapsedTime += animSpeed;
                    forceRedraw = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    this.lastTick = Math.min(this.lastTick, currentTimeMillis);
                    if (lastSound >= 0) {
                        if (lastSound == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastSound);
                        }
                    } else {
                        Thread.sleep(Math.max(1L, frameDelay - (currentTimeMillis - this.lastTick)));
                    }
                    this.lastTick = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            frameTime = -1;
        }
        dataA = null;
        dataB = null;
        bufferData = null;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        currentGraphics = graphics;
        long currentTimeMillis = System.currentTimeMillis() - lastPaintTime;
        lastPaintTime = System.currentTimeMillis();
        if (currentTimeMillis > 3000 && lastPaintTime != 0) {
            initGame();
            resumeGame();
        }
        if (fullRedraw) return;
        if (needsRepaint) return;
        needsRepaint = true;
        for (int i = 0; i < fontSize; i++) {
            dataA[i] = dataB[i];
            if (dataB[i] != 0) {
                if (dataB[i] < 0) {
                    dataB[i] = 0;
                } else if (dataB[i] < 126) {
                    dataB[i] = (byte) (dataB[i] + 1);
                    if (i >= 18) {
                        dataB[i] = (byte) (-dataB[i]);
                    }
                }
            }
        }
        if (fadeTimer > 0) {
            if (fadeTimer != Integer.MAX_VALUE) {
                fadeTimer -= animSpeed;
            }
            clearKeyStates();
        }
        lastFrameTime = System.currentTimeMillis();
        animSpeed = (int) (lastFrameTime - lastTime);
        if (animSpeed < 0) {
            animSpeed = 0;
        }
        if (animSpeed > 1000) {
            animSpeed = 1000;
        }
        lastTime = lastFrameTime;
        accumulatedMs = (int) (accumulatedMs + animSpeed);
        frameCount++;
        try {
            backGraphics = graphics;
            screenGraphics = graphics;
            if (forceRedraw) {
                hudDirty = true;
            }
            if (confirmPending) {
                if (bgVisible || forceRedraw) {
                    handleStateMessage(2);
                    bgVisible = false;
                    redrawNeeded = true;
                }
                int actualHeight = bonus + 32;
                if (sprites[1] == null) {
                    openResource("/7");
                    sprites[1] = loadSpriteSheet(1, 1, false, false);
                    closeAndReset();
                }
                if (cursorX == 0) {
                    focusIndex = -1;
                    fillRect(screenGraphics, 15, 120 - (actualHeight >> 1), 370, actualHeight);
                    screenGraphics.setColor(-1);
                    drawRectMirrored(screenGraphics, 15, 120 - (actualHeight >> 1), 370, actualHeight);
                    sprites[118].drawString(screenGraphics, currentLabel, 200, 125, 3);
                } else if (cursorX == 1) {
                    int i;
                    if (redrawNeeded) {
                        Graphics graphics2 = screenGraphics;
                        screenGraphics = offscreenGraphics;
                        if (sprites[0] != null) {
                            sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
                        }
                        actualHeight += 88;
                        if (sprites[1] != null) {
                            sprites[1].drawFrame(screenGraphics, 1, 0, 0, 0);
                        }
                        sprites[114].drawFrame(screenGraphics, 14, 200, (120 - (actualHeight >> 1)) - 17, 0);
                        int i2 = 120 - (actualHeight >> 1);
                        bgIndex = sprites[118].wrapText(currentLabel, 370, 0);
                        sprites[118].setLineSpacing(10);
                        i = i2 + 16 + (bonus >> 1);
                        sprites[118].drawWrappedText(screenGraphics, currentLabel, bgIndex, 200, i, 0, 999, 3);
                        sprites[118].resetLineSpacing();
                        i += 16 + (bonus >> 1) + 28;
                        screenGraphics = graphics2;
                        redrawNeeded = false;
                    } else {
                        actualHeight += 88;
                        i = 120 - (actualHeight >> 1);
                        i += 16 + (bonus >> 1);
                        i += 16 + (bonus >> 1) + 28;
                    }
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    int i2 = 158;
                    if ((fireHeld || downHeld) && activeItem != null && activeItem.index == 0) {
                        i2 = 159;
                    }
                    sprites[0].drawFrame(screenGraphics, i2, 133, 119, 0);
                    if (helpShown && dialogSprite != null) {
                        dialogSprite.draw();
                    }
                    i2 = 160;
                    if ((fireHeld || downHeld) && activeItem != null && activeItem.index == 1) {
                        i2 = 161;
                    }
                    sprites[0].drawFrame(screenGraphics, i2, 220, 119, 0);
                    if (introShown && cursorB != null) {
                        cursorB.draw();
                    }
                    sprites[114].drawFrame(screenGraphics, 15, 200, i + (actualHeight >> 1) - 10, 0);
                }
                int i3 = pendingCommand;
                int i2 = pendingEvent;
                boolean z = overlayFlag;
                if (cursorX == 1) {
                    if (confirmFlag) {
                        setSoftkeys(2, 0, true);
                    } else {
                        setSoftkeys(-1, 0, true);
                    }
                    setSoftkeys(-1, -1, true);
                } else {
                    setSoftkeys(-1, 1, true);
                }
                drawSoftkeys();
                setSoftkeys(i2, i3, z);
            } else {
                handleStateMessage(2);
                drawSoftkeys();
            }
            if (hudDirty) {
                if (animating && screenId != 15 && screenId != 4 && screenId != 21) {
                    if (screenId == 18) {
                        hudDirty = false;
                    } else {
                        stopSound();
                        queueCommand(combo, true);
                    }
                }
                hudDirty = false;
            }
        } catch (Exception e) {
            frameTime = -1;
        }
        needsRepaint = false;
        currentGraphics = null;
    }

    private static void setSleepMs(int sleepMs) {
        lastSound = sleepMs;
    }

    protected final void keyPressed(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        if (dataB == null) return;
        if (dataB[mappedKey] > 0) return;
        if (dataB[mappedKey] < 0) {
            dataB[mappedKey] = 0;
        }
        if (dataB[mappedKey] < 126) {
            dataB[mappedKey] = (byte) (dataB[mappedKey] + 1);
        }
    }

    protected final void keyReleased(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        if (dataB == null) return;
        if (dataB[mappedKey] > 0) {
            dataB[mappedKey] = (byte) (-dataB[mappedKey]);
        }
    }

    private static void putKeyMapping(boolean simulation, int keyCode, int mappedKey) {
        Integer num = new Integer(keyCode);
        Hashtable hashtable = cacheA;
        if (((Integer) hashtable.get(num)) != null) {
            hashtable.remove(num);
        }
        hashtable.put(num, new Integer(mappedKey));
    }

    private static byte mapKeyCode(int keyCode) {
        Integer num = new Integer(keyCode);
        if (cacheA == null) return 0;
        Integer num2 = (Integer) cacheA.get(num);
        if (num2 != null) return num2.byteValue();
        num2 = (Integer) cacheB.get(num);
        if (num2 != null) return num2.byteValue();
        return 0;
    }

    public static void clearKeyStates() {
        if (dataA == null || dataB == null) return;
        for (int i = 0; i < fontSize; i++) {
            dataA[i] = 0;
            dataB[i] = 0;
        }
    }

    public static int findJustPressed() {
        for (int i = fontSize; --i >= 0; ) {
            if (dataA[i] == 1) return i;
        }
        return -1;
    }

    public static int findJustReleased() {
        for (int i = fontSize; --i >= 0; ) {
            if (dataA[i] < 0) return i;
        }
        return -1;
    }
}
