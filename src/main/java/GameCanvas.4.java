import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Tables {

    public static int screenId;
    private static int frameCounter;
    public static int elapsedTime;
    private static Sprite menuSprite;
    public static Sprite buttonRight;
    private static Sprite optionSprite;
    public static Sprite cursorA;
    public static Sprite dialogSprite;
    public static Sprite confirmLayer;
    public static Sprite boxSprite;
    public static Sprite ghostSprite;
    private static String[] stringTable;
    public static int chapterIndex;
    private static byte[] spriteIndex;
    private static short[] pageOffsets;
    private static byte[] byteData;
    private static int[] levelPositions;
    private static int[] colorTable;
    private static int[] cooldowns;
    private static int[] recordIds;
    private static int[] listValues;
    static boolean redrawNeeded;
    private static String currentLabel;
    private static int[] commandTable;
    public static boolean freshStart;
    private static boolean reloadPending;
    private static boolean isRestarting;
    private static boolean soundOn;
    private static int combo;
    private static int hiscore;
    static int exitCode;
    static boolean dirty3;
    static boolean flashing;
    static boolean buttonHeld;
    public static int effectCount;
    public static Actor[] effects;
    private static int minKey;
    private static byte[][] mapRows;
    public static int cameraX2;
    public static int cameraY2;
    private static int mapWidth;
    public static int cutsceneId;
    public static boolean mapLoaded;
    public static boolean dirty4;
    public static int scrollX;
    public static int scrollY;
    public static int cameraMode;
    public static int anchorX;
    public static int anchorY;
    public static boolean touchHeld;
    public static boolean bombHeld;
    public static boolean dialogShown;
    public static boolean confirmShown;
    private static boolean unloading;
    static Button currentDialog;
    public static boolean dirty;
    static int scrollOffset;
    private static int coinCount;
    private static int baseIndex;
    private static int maxIndex;
    public static Sprite2[] sprites;
    public static Actor player;
    public static Actor enemySprite;
    public static String currentText;
    public static short[] bgIndex;
    static Image backBuffer;
    static Graphics offscreenGraphics;
    public static Graphics screenGraphics = null;
    static int animSpeed;

    private static void drawBackdrop() {

        if (GameCanvas.sprites[115] != null) {
            if (GameCanvas.redrawNeeded) {
                GameCanvas.sprites[115].drawFrame(GameCanvas.offscreenGraphics, 0, 200, 120, 0);
                GameCanvas.screenGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
            }
        }
        else {
            drawPanel(0, 0, 400, 240, -16777216, -1, 16);
        }
    }

    private static void drawCoinCounter() {

        final int n = GameCanvas.baseIndex + GameCanvas.coinCount;
        final int n2 = GameCanvas.coinCount + 1;
        int n3;
        if (n == GameCanvas.maxIndex + 1) {
            n3 = 148;
        }
        else if (n == GameCanvas.maxIndex + 2) {
            n3 = 149;
        }
        else {
            n3 = n;
        }
        GameCanvas.currentLabel = getString(n3);

        int n4 = 40;

        if (n2 >= 7 && n2 <= 11) {
            n4 = 140;
        }
        else if (n2 > 11) {
            n4 = 211;
        }
        GameCanvas.bgIndex = GameCanvas.sprites[117].wrapText(GameCanvas.currentLabel, 360 - n4, 0);

        GameCanvas.sprites[117].setTextColor(0);
        GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.bgIndex, n4, 132, 0, 999, 6);

        if (n2 == 7) {
            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 31, 53, 110, 0);
        }
        if (n2 == 8) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 25, 55, 125, 0);
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 26, 55, 125, 0);
        }
        if (n2 == 9) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 18, 56, 119, 0);
        }
        if (n2 == 10) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 20, 56, 119, 0);
        }
        if (n2 == 11) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 81, 44, 112, 0);
        }
        if (n2 > 11) {
            GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 20 + (n2 - 12), 119, 115, 0);
        }
    }

    public static void playSound(final int n) {

        if (GameCanvas.soundOn) {
            if (GameCanvas.hiscore == 0 && isCommandBusy()) {
                return;
            }

            Sprite.stopGroup(0);
            final int n2 = 0;

            if (GameCanvas.soundOn && n != -1) {
                try {
                    if (GameCanvas.combo < 2 || GameCanvas.combo > 4 || !isCommandBusy()) {
                        GameCanvas.combo = n;
                        if (n != 0 && (GameCanvas.combo < 5 || GameCanvas.combo > -1)) {
                            GameCanvas.hiscore = -1;
                        }
                        else {
                            GameCanvas.hiscore = n;
                        }
                        SoundPlayer.play(n2, n, false);
                    }
                }
                catch (Exception ex) {
                    System.out.println("5");
                    ex.printStackTrace();
                }
            }
            if (n != 0) {
                GameCanvas.hiscore = -1;
            }
        }
    }

    public static void queueCommand(final int n, final boolean b) {

        if (GameCanvas.soundOn) {
            if (n == -1) {
                return;
            }
            if (n != 0 && n != 5 && n != 6) {
                GameCanvas.hiscore = -1;
            }
            if (b) {
                GameCanvas.hiscore = n;
            }

            SoundPlayer.play(0, n, b);
        }
    }

    public static void stopAllSounds() {
        SoundPlayer.stopAll();

        if (GameCanvas.hiscore != 0) {

            GameCanvas.hiscore = -1;
        }
    }

    private static boolean isCommandBusy() {
        if (!GameCanvas.soundOn) {
            return false;
        }

        return SoundPlayer.isPlaying();
    }

    // Replaces every "$$" marker in s with s2
    private static String replaceMarker(final String s, final String s2) {
        String s3 = "";

        if (s.indexOf('$') < 0) {
            return s;
        }

        int n = 0;
        int i = 0;
        while (i >= 0) {
            if ((i = s.indexOf('$', i)) < 0 || i == s.length() - 1) {
                s3 = s3 + s.substring(n);
                i = -1;
            }
            else if (s.charAt(i + 1) == '$') {

                s3 = s3 + s.substring(n, i) + s2;
                n = (i += 2);
            }
            else {
                ++i;
            }
        }

        return s3;
    }

    private static void drawMessage(final int n, final int n2) {

        final Graphics screenGraphics = GameCanvas.screenGraphics;
        GameCanvas.screenGraphics = GameCanvas.offscreenGraphics;

        GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 170, 120, 0, 0);
        GameCanvas.sprites[118].drawText(GameCanvas.screenGraphics, getString(n), 200, 16, 17);
        GameCanvas.screenGraphics = screenGraphics;
    }

    private static void drawHeader(final Graphics screenGraphics) {

        if (!GameCanvas.redrawNeeded) {
            return;
        }

        final Graphics screenGraphics2 = GameCanvas.screenGraphics;

        GameCanvas.screenGraphics = screenGraphics;

        if (GameCanvas.chapterIndex == 0) {

            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 201, 24, 11, 0);

            drawLabel(118, 0, getString(450), 200, 23, 17);

            GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 0, 200, 44, 0);
        }

        GameCanvas.sprites[117].setTextColor(0);
        GameCanvas.sprites[117].setFont(5);

        GameCanvas.bgIndex = GameCanvas.sprites[117].wrapText(GameCanvas.currentText, 300, 0);
        GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.bgIndex, 200, 130, 0, 1000, 3);

        GameCanvas.screenGraphics = screenGraphics2;

        GameCanvas.redrawNeeded = false;
    }

    private static void updateState() {

        if (GameCanvas.cameraX2 == 102) {

            if (GameCanvas.bombHeld && GameCanvas.currentDialog != null && GameCanvas.currentDialog.action == 201 && !GameCanvas.dialogShown && Config.popupState == 0) {
                GameCanvas.dialogShown = true;

                GameCanvas.dialogSprite.setAnimation(44, 1);
                GameCanvas.dialogSprite.setPosition(0, 0);

                clearTouch();
            }
            if (GameCanvas.dialogShown) {
                GameCanvas.dialogSprite.update(GameCanvas.animSpeed);
            }
            if (!GameCanvas.flashing && !GameCanvas.buttonHeld) {
                Config.update();
            }
            else if (GameCanvas.buttonHeld) {
                if (GameCanvas.bombHeld && !Actor.isTouched(0, 0, 50, 40)) {
                    if (GameCanvas.flashing) {
                        GameCanvas.buttonHeld = false;
                    }
                    else {
                        if (Config.selectedActor != null && Config.selectedActor.type == 105) {
                            setState(103);

                            SaveData.open(Config.selectedActor.params[7], Config.selectedActor.params[8], Config.selectedActor.params[16]);

                            SaveData.source = Config.selectedActor;

                            GameCanvas.buttonHeld = false;
                        }
                        if (GameCanvas.cameraX2 != 103) {
                            setState(101);

                            GameCanvas.buttonHeld = false;
                        }
                    }
                }
            }
            else if (GameCanvas.bombHeld && !GameCanvas.buttonHeld && !Actor.isTouched(0, 0, 50, 40)) {
                if (Config.selectedActor != null && Config.selectedActor.type == 105) {
                    setState(103);

                    SaveData.open(Config.selectedActor.params[7], Config.selectedActor.params[8], Config.selectedActor.params[16]);

                    SaveData.source = Config.selectedActor;
                    GameCanvas.flashing = false;
                }
                if (GameCanvas.cameraX2 != 103) {
                    setState(101);
                    GameCanvas.flashing = false;
                }
            }
        }
        else if (GameCanvas.cameraX2 == 103) {
            if (GameCanvas.bombHeld && GameCanvas.currentDialog != null && GameCanvas.currentDialog.action == 201 && !GameCanvas.dialogShown) {

                GameCanvas.dialogShown = true;

                (GameCanvas.dialogSprite = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnimation(44, 1);
                GameCanvas.dialogSprite.setPosition(0, 0);

                clearTouch();

                GameCanvas.currentDialog = null;
            }
            if (GameCanvas.dialogShown) {
                GameCanvas.dialogSprite.update(GameCanvas.animSpeed);
            }

            boolean b = SaveData.isBusy();

            if (b || SaveData.paused) {
                return;
            }
            if ((SaveData.script[SaveData.position * 3] < 100 || SaveData.script[SaveData.position * 3] > 113) && Actor.isTouched(280, 137, 115, 30) && !GameCanvas.confirmShown) {

                GameCanvas.confirmShown = true;

                (GameCanvas.confirmLayer = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnimation(48, 1);
                GameCanvas.confirmLayer.setPosition(280, 137);

                clearTouch();
            }

            if (GameCanvas.confirmShown && GameCanvas.confirmLayer != null) {

                GameCanvas.confirmLayer.update(GameCanvas.animSpeed);

                if (GameCanvas.confirmLayer.isFinished()) {

                    SaveData.skipping = true;

                    GameCanvas.confirmShown = false;
                    GameCanvas.confirmLayer = null;
                }
                return;
            }

            if (!GameCanvas.dialogShown) {
                SaveData.step();
            }

            while (SaveData.skipping) {
                SaveData.step();
            }

        } else if (GameCanvas.cameraX2 == 106) {

            if (findJustReleased() == 11 || findJustReleased() == 5 || GameCanvas.bombHeld) {

                GameCanvas.unloading = true;

                Actor.resetAll();

                clearSprites();

                unloadCinematics();

                GameCanvas.player = null;

                Sprite.releaseGroup(0);
                Sprite.releaseGroup(1);
                Sprite.releaseGroup(2);
                Sprite.releaseGroup(3);

                GameCanvas.sprites[119].release();
                GameCanvas.sprites[119] = null;

                releaseLevel();
                releaseCommon();

                for (int i = 0; i < GameCanvas.mapRows[3].length; ++i) {
                    if (GameCanvas.sprites[GameCanvas.mapRows[3][i]] != null) {
                        GameCanvas.sprites[GameCanvas.mapRows[3][i]].release();
                        GameCanvas.sprites[GameCanvas.mapRows[3][i]] = null;
                    }
                }

                setStage(19);
            }
        } else if (GameCanvas.cameraX2 == 105) {

            pollInput();

            if (GameCanvas.bombHeld && GameCanvas.frameCounter > 6) {

                setState(101);

                GameCanvas.sprites[1] = null;

                Actor.pendingCount = 0;

                stopAllSounds();

                int int1 = GameCanvas.chapterIndex;

                if (GameCanvas.chapterIndex >= 5) {
                    int1 -= 2;
                }
                else if (GameCanvas.chapterIndex >= 2) {
                    --int1;
                }

                queueCommand(int1 + 2, false);
            }
        }
        else {

            pollInput();

            if (GameCanvas.cutsceneId == 202) {
                return;
            }

            if (GameCanvas.bombHeld && GameCanvas.currentDialog != null && GameCanvas.currentDialog.action == 201 && !GameCanvas.dialogShown) {

                GameCanvas.dialogShown = true;

                (GameCanvas.dialogSprite = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnimation(44, 1);
                GameCanvas.dialogSprite.setPosition(0, 0);

                clearTouch();
            }

            if (GameCanvas.dialogShown) {
                GameCanvas.dialogSprite.update(GameCanvas.animSpeed);
            }
            if (GameCanvas.dirty4 && !SaveData.paused) {
                if (Actor.isTouched(282, 211, 115, 30) && !GameCanvas.confirmShown) {

                    GameCanvas.confirmShown = true;

                    (GameCanvas.confirmLayer = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnimation(48, 1);
                    GameCanvas.confirmLayer.setPosition(282, 211);

                    clearTouch();
                }
                if (GameCanvas.confirmShown && GameCanvas.confirmLayer != null) {
                    GameCanvas.confirmLayer.update(GameCanvas.animSpeed);
                }
                if (GameCanvas.confirmShown && GameCanvas.confirmLayer != null && GameCanvas.confirmLayer.isFinished()) {

                    while (GameCanvas.dirty4 && GameCanvas.cameraX2 == 101) {
                        updateCinematics();
                    }

                    GameCanvas.confirmShown = false;
                    GameCanvas.confirmLayer = null;
                }
                else {
                    updateCinematics();
                }
            }
            final boolean busy = SaveData.isBusy();
            updateCamera();

            if (!GameCanvas.dirty4 && GameCanvas.cameraMode == 0 && !SaveData.paused) {
                GameCanvas.dirty3 = false;
                Actor.updateAll();
            }

            Actor.refresh(1);

            if (!GameCanvas.dirty4 && !busy && GameCanvas.cameraMode == 0 && !SaveData.paused && GameCanvas.cameraX2 == 101 && !(GameCanvas.touchHeld = (GameCanvas.currentDialog != null && GameCanvas.currentDialog.action == 201)) && !Actor.isPressed(350, 0, 50, 45) && GameCanvas.dirty) {
                if (!Actor.targeting && Actor.hasTarget()) {

                    if (GameCanvas.player.mode == 1 && (Actor.targetIndex = Actor.targetCount - 2) >= 0) {
                        Actor.selectTarget(true);
                    }
                }
                else {
                    GameCanvas.enemySprite.posX = (GameCanvas.scrollX + GameCanvas.scrollOffset) << 8;
                    GameCanvas.enemySprite.posY = getCameraScreenY() << 8;

                    if (Actor.targeting) {
                        GameCanvas.enemySprite.anim.setAnimation(3, 1);
                    }
                    else {
                        GameCanvas.enemySprite.anim.setAnimation(21, 1);
                    }

                    GameCanvas.enemySprite.spawn(4);
                }
            }

            Actor.targeting = false;
        }

        GameCanvas.bombHeld = false;
    }

    private static void loadSprites(final byte[] array) {

        GameCanvas.effectCount = 0;

        Actor.resetAll();

        int n = 0;

        // Each record is a count byte followed by that many little-endian 16-bit values
        while (n < array.length) {

            final int[] array2 = new int[array[n++]];

            for (int i = 0; i < array2.length; ++i) {
                array2[i] = (short) ((array[n++] & 0xFF) + (array[n++] << 8));
            }

            final int n2 = array2[0];

            Actor actor;
            switch (n2) {
                case 54:
                case 92:
                case 93:
                case 95:
                case 96:
                case 101:
                case 102:
                case 104:
                case 107:
                case 108: {
                    if (n2 == 54 && (array2[5] == 0 || array2[5] == 45)) {
                        actor = Actor.create(n2, 3, array2);
                        break;
                    }
                    if (n2 == 54 && array2[5] == 60) {
                        (actor = Actor.create(n2, 2, array2)).setFlag(16);
                        break;
                    }
                    actor = Actor.create(n2, 0, array2);
                    break;
                }
                case 103:
                case 105:
                case 106: {
                    actor = Actor.create(n2, 2, array2);
                    break;
                }
                case 110: {
                    actor = Actor.create(n2, 4, array2);
                    break;
                }
                default: {
                    actor = Actor.create(n2, 1, array2);

                    if (n2 == 53 && actor.anim.getAnimation() == 36) {
                        actor.setFlag(4096);
                        actor.setFlag(4);
                        actor.timer = 0;
                        break;
                    }
                    break;
                }
            }

            GameCanvas.effects[GameCanvas.effectCount++] = actor;

            if (GameCanvas.isRestarting) {
                final Actor actor2 = actor;
                if (actor2.group == 1 || actor2.group == 2 || (actor2.type == 54 && (actor2.anim.getAnimation() == 45 || actor2.anim.getAnimation() == 46)) || (actor2.type == 96 && (actor2.anim.getAnimation() == 8 || actor2.anim.getAnimation() == 10 || actor2.anim.getAnimation() == 11)) || actor2.type == 110) {

                    // Saved entries hold five values: id, status, x, y, animation
                    int k = 0;

                    while (k < GameCanvas.commandTable.length) {
                        if (GameCanvas.commandTable[k] == actor2.id) {
                            if (GameCanvas.commandTable[k + 1] == 32768) {
                                removeSprite(actor2);
                                break;
                            }
                            actor2.status = GameCanvas.commandTable[k + 1];
                            actor2.posX = GameCanvas.commandTable[k + 2];
                            actor2.posY = GameCanvas.commandTable[k + 3];
                            if (actor2.anim != null) {
                                if (actor2.type == 55 && GameCanvas.commandTable[k + 4] >= 4) {
                                    actor2.anim.setAnimation(GameCanvas.commandTable[k + 4] - 4, -1);
                                    break;
                                }
                                if (actor2.type == 56 && GameCanvas.commandTable[k + 4] >= 4) {
                                    actor2.anim.setAnimation(GameCanvas.commandTable[k + 4] - 4, -1);
                                    break;
                                }
                                if (actor2.type == 53 && (GameCanvas.commandTable[k + 4] == 31 || GameCanvas.commandTable[k + 4] == 32 || GameCanvas.commandTable[k + 4] == 11)) {
                                    actor2.anim.setAnimation(GameCanvas.commandTable[k + 4], 1);
                                    break;
                                }
                                actor2.anim.setAnimation(GameCanvas.commandTable[k + 4], -1);
                                break;
                            }
                            else {
                                if (actor2.type == 106) {
                                    actor2.mode = GameCanvas.commandTable[k + 4];
                                    break;
                                }
                                break;
                            }
                        }
                        else {
                            k += 5;
                        }
                    }
                }
            }
        }

        sortSprites(0);

        if (GameCanvas.isRestarting) {
            Actor.refresh(1);
            loadGame(false, true, false);
        }
        else {
            Actor.activeIndex = 0;
            GameCanvas.freshStart = true;

            for (int i = GameCanvas.effectCount; --i >= 0; ) {
                addSaveMarker(GameCanvas.effects[i], false);
            }
            saveGame(false);
        }
    }

    private static void sortSprites(final int n) {

        for (int i = n; i < GameCanvas.effectCount - 1; ++i) {
            for (int j = i; j < GameCanvas.effectCount; ++j) {
                if (GameCanvas.effects[i].id > GameCanvas.effects[j].id) {
                    final Actor actor = GameCanvas.effects[i];
                    GameCanvas.effects[i] = GameCanvas.effects[j];
                    GameCanvas.effects[j] = actor;
                }
            }
        }
        GameCanvas.minKey = GameCanvas.effects[GameCanvas.effectCount - 1].id - GameCanvas.effectCount + 1;
    }

    public static Actor findSprite(final int n) {

        if (n <= 0) {
            return null;
        }

        int min = Math.min(GameCanvas.effectCount - 1, n);
        int max = Math.max(0, n - GameCanvas.minKey - 1);
        int i = min;

        while (max <= min) {

            final int k = GameCanvas.effects[i].id;

            if (k > n) {
                min = i;
            }
            else if (k < n) {
                max = i;
            }
            else if (!GameCanvas.effects[i].hasFlag(1024)) {
                return GameCanvas.effects[i];
            }

            final int n2 = (max + min) / 2;

            if (i == n2) {
                break;
            }

            i = n2;
        }

        return null;
    }

    public static void removeSprite(final Actor actor) {
        int i = GameCanvas.effectCount;

        while (--i > 0) {
            if (GameCanvas.effects[i] == actor) {
                --GameCanvas.effectCount;
                GameCanvas.effects[i] = GameCanvas.effects[GameCanvas.effectCount];
                GameCanvas.effects[GameCanvas.effectCount] = null;
                sortSprites(i - 1);
                break;
            }
        }

        addSaveMarker(actor, true);

        if (actor.group > 0) {
            actor.unregister();
        }
    }

    public static Actor addSprite(final int n, final int n2, final int n3, final int n4) {

        final Actor actor = new Actor();

        actor.id = GameCanvas.minKey + GameCanvas.effectCount;

        GameCanvas.effects[GameCanvas.effectCount++] = actor;

        actor.type = n;

        if (n2 != -1) {
            actor.anim = new Sprite(GameCanvas.sprites[n2], byteToPixel(n3), byteToPixel(n4));
        }

        actor.setFlag(1024);

        actor.posX = n3;
        actor.posY = n4;

        if (actor.type == 300) {
            Actor.register(actor, 3);
        }
        else if (actor.type == 301) {
            Actor.register(actor, 4);
        }
        else {
            Actor.register(actor, 1);
        }

        return actor;
    }

    private static void clearSprites() {
        for (int i = 0; i < 1000; ++i) {
            GameCanvas.effects[i] = null;
        }
    }

    private static void resetRunState() {

        GameCanvas.cameraX2 = 105;

        GameCanvas.cameraY2 = -1;
        GameCanvas.mapWidth = 0;
        GameCanvas.cameraMode = 0;
        GameCanvas.chapterIndex = 0;
        GameCanvas.scrollX = 0;
        GameCanvas.scrollY = 0;

        if (!Config.keepLives) {
            Config.lives = 5;
        }

        GameCanvas.enemySprite = null;

        resetUnlocks();

        for (int n = 0; n < Config.flags.length; ++n) {
            Config.flags[n] = 0;
        }
        for (int n2 = 0; n2 < Config.counters.length; ++n2) {
            Config.counters[n2] = 0;
            Config.totals[n2] = 0;
        }
        for (int n3 = 0; n3 < Config.items.length; ++n3) {
            Config.items[n3] = 0;
        }

        Config.bonus = 0;
        Config.score = 0;
        Config.streak = 0;

        GameCanvas.mapLoaded = false;
        Actor.locked = false;
        Actor.focusId = -1;

        GameCanvas.flashing = false;
        GameCanvas.cooldowns[0] = 0;
    }

    public static void setState(final int n) {

        GameCanvas.cameraY2 = GameCanvas.cameraX2;
        GameCanvas.mapWidth = n;

        if (n != 102) {
            if (GameCanvas.mapWidth == 103) {
                GameCanvas.cameraX2 = GameCanvas.mapWidth;
                GameCanvas.player.mode = 0;
                Actor.targetCount = 0;

                GameCanvas.player.setMode(Actor.defaultMode, 0);
                return;
            }

            if (GameCanvas.mapWidth == 106) {

                GameCanvas.cameraX2 = GameCanvas.mapWidth;
                if (GameCanvas.sprites[0] == null) {
                    loadResource("/7");

                    GameCanvas.sprites[0] = loadSpriteSet(0, 1, true, false);
                    closeAndReset();
                }

                GameCanvas.currentText = getString(453);

                GameCanvas.bgIndex = GameCanvas.sprites[117].wrapText(GameCanvas.currentText, 390, 0);

                loadGame(false, true, false);

                GameCanvas.reloadPending = true;
                GameCanvas.freshStart = false;
                saveGame(false);

                return;
            }

            if (GameCanvas.mapWidth != 105) {
                if (GameCanvas.mapWidth == 101 && GameCanvas.cameraY2 == 102) {

                    addTouchZone(0, 0, 50, 40, 201);
                    addTouchZone(310, 0, 90, 50, 202);
                }
                else if (GameCanvas.cameraY2 != 102 && GameCanvas.cameraY2 != 103 && GameCanvas.cameraY2 != 107 && GameCanvas.cameraY2 != 105) {

                    GameCanvas.cutsceneId = 202;
                    GameCanvas.exitCode = 0;

                    if (GameCanvas.cameraY2 == 101) {
                        GameCanvas.mapLoaded = true;
                        return;
                    }
                    return;
                }
            }
        }

        GameCanvas.cameraX2 = GameCanvas.mapWidth;
    }
}
