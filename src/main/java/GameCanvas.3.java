import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Tables {
    // record store name
    private static final String RMS_ID = "AroundTheWorld";
    public static int menuIndex;
    public static int screenId;
    public static int menuMode;
    private static int frameCounter;
    public static int elapsedTime;
    private static Sprite hudLeft;
    private static Sprite hudRight;
    public static Sprite buttonLeft;
    private static Sprite effect;
    public static Sprite cursorA;
    public static Sprite cursorSprite;
    public static Sprite leftAnim;
    public static Sprite boxSprite;
    private static String[] stringTable;
    private static int[] levelCounts;
    public static final int[] animFrames;
    public static int[] activeArray;
    public static int nextState;
    public static int chapterIndex;
    private static int[] bgTiles;
    private static int[] levelPositions;
    private static int[] recordIds;
    private static int[] itemValues;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int rowCount;
    private static int colCount;
    private static int nextAction;
    static boolean redrawNeeded;
    private static int flashTicks;
    private static boolean confirmPending;
    private static int cursorX;
    private static int inputCode;
    private static String currentLabel;
    private static int inputSubCode;
    private static boolean confirmFlag;
    private static int bonus;
    private static int[] commandTable;
    public static boolean soundOn;
    public static boolean isTutorial;
    private static boolean dirty2;
    private static int extraSize;
    private static int levelCount;
    private static byte[] saveBuffer;
    private static int markerCount;
    private static boolean active;
    static boolean dirty3;
    static boolean flashing;
    static boolean buttonHeld;
    public static int cameraX2;
    private static int mapWidth;
    public static boolean touchHeld;
    public static boolean fireHeld;
    public static boolean bombHeld;
    public static boolean effectVisible;
    public static boolean helpShown;
    public static boolean introShown;
    public static boolean keyH;
    public static boolean keyI;
    static Button activeItem;
    private static boolean exitOpen;
    private static Image[] iconImages;
    public static Sprite2[] sprites;
    private static int bgScrollX;
    private static int bgScrollY;
    public static boolean bgVisible;
    private static boolean autoPlay;
    static Image backBuffer;
    static Graphics offscreenGraphics;
    public static Graphics screenGraphics = null;
    private static int frameTime;
    private static long lastFrameTime;
    static int animSpeed;

    private static void updateArrowAnimations() {
        if (bombHeld && activeItem != null && activeItem.slot == 203 && !keyH) {
            if (scrollOffset > 0) {
                keyH = true;
                leftAnim = new Sprite(sprites[114], 0, 0);
                leftAnim.setAnim(9, 1);
                leftAnim.setPos(115, 69);
                GameCanvas.clearTouch();
            }
        } else if (bombHeld && activeItem != null && activeItem.slot == 204 && !keyI) {
            if (scrollOffset < rowCount - colCount) {
                keyI = true;
                boxSprite = new Sprite(sprites[114], 0, 0);
                boxSprite.setAnim(10, 1);
                boxSprite.setPos(115, 209);
                GameCanvas.clearTouch();
            }
        }
        if (keyH && leftAnim != null) {
            leftAnim.update(animSpeed);
        }
        if (keyI && boxSprite != null) {
            boxSprite.update(animSpeed);
        }
        if (keyH && leftAnim != null && leftAnim.isDone()) {
            --scrollOffset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            keyH = false;
            leftAnim = null;
            activeItem = null;
            bgVisible = true;
            redrawNeeded = true;
        }
        if (keyI && boxSprite != null && boxSprite.isDone()) {
            ++scrollOffset;
            if (scrollOffset > rowCount - colCount) {
                scrollOffset = rowCount - colCount;
            }
            keyI = false;
            boxSprite = null;
            activeItem = null;
            bgVisible = true;
            redrawNeeded = true;
        }
    }

    private static boolean handleAction(boolean bl) {
        if (nextAction != 0) {
            bgScrollX = -1;
        }
        if (bgScrollX < 0) {
            int n2;
            if (screenId != 15) {
                bgVisible = true;
            }
            bgScrollY = 0;
            bgScrollX = 0;
            if (nextAction == 4) {
                GameCanvas.setStage(nextState);
            } else if (nextAction == 1) {
                GameCanvas.setStage(4);
            } else if (nextAction == 2) {
                confirmPending = true;
                redrawNeeded = true;
                bgScrollX = 1;
            } else if (nextAction == 3) {
                if (screenId == 15) {
                    if (inputCode == 98 && inputSubCode == 0) {
                        if (cameraX2 == 102) {
                            Config.reset();
                        }
                        if (flashing) {
                            flashing = false;
                        }
                        if (buttonHeld) {
                            buttonHeld = false;
                        }
                        activeArray = animFrames;
                        nextState = 6;
                        GameCanvas.setStage(4);
                    } else if (inputCode == 39 && inputSubCode == 0) {
                        frameTime = -1;
                    }
                } else if (screenId == 10 && inputCode == 89 && inputSubCode == 1) {
                    GameCanvas.clearHotspots();
                    GameCanvas.drawBox(0, 0, 400, 240, 213);
                    int n3 = rowCount;
                    n2 = colCount;
                    int n4 = n3;
                    int n5 = 127 - Math.min(n3, n2) * 14;
                    int n6 = 0;
                    while (n6 < Math.min(rowCount, colCount)) {
                        GameCanvas.drawBox(100, n5 + n6 * 38, 200, 28, scrollOffset + n6);
                        ++n6;
                    }
                    GameCanvas.drawBox(0, 200, 67, 40, 202);
                }
                confirmPending = false;
                redrawNeeded = true;
                if (sprites[0] != null) {
                    sprites[0].draw(screenGraphics, 151, 0, 0, 0);
                }
                bgScrollX = 1;
            }
            nextAction = 0;
            return true;
        }
        return false;
    }

    // Rows are cached into the back buffer while a redraw is pending; highlights and arrows are drawn on top.
    private static void drawMenu(int n2) {
        int n3;
        int n4;
        int n5;
        int n6;
        int n7;
        int n8 = 127 - Math.min(rowCount, colCount) * 14;
        int n10 = 15;
        n4 = 115;
        if (screenId >= 10 && screenId <= 17) {
            n10 = 100;
            n4 = 200;
        }
        n7 = n8;
        if (redrawNeeded) {
            Graphics graphics = screenGraphics;
            screenGraphics = offscreenGraphics;
            n6 = 0;
            while (n6 < Math.min(rowCount, colCount)) {
                n3 = (scrollOffset + n6) % rowCount;
                if (n3 >= 0) {
                    String string = recordIds != null ? GameCanvas.getString2(itemValues[n3] & 0xFFFFFFF) : new StringBuffer().append(GameCanvas.getString2(0)).append(" ").append(n3 + 1).toString();
                    sprites[118].setText(string.toUpperCase());
                    sprites[114].setFlag(0);
                    if ((itemValues[n3] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[114].setFlag(1);
                    }
                    if (effectVisible && n6 == selectedIndex) {
                        if (effect != null) {
                            effect.setPos(n10, n8);
                            effect.paint();
                        } else {
                            sprites[114].draw(screenGraphics, 0, n10, n8, 0);
                        }
                    } else {
                        sprites[114].draw(screenGraphics, 0, n10, n8, 0);
                    }
                    sprites[118].setFlag(0);
                    if ((itemValues[n3] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[118].setFlag(4);
                    }
                    if ((itemValues[n3] & 0x20000000) == 536870912) {
                        sprites[118].setFlag(2);
                    }
                    if (itemValues[n3] == 95) {
                        string = new StringBuffer().append(string).append(" ").append(GameCanvas.countLevelMarks()).append("%").toString();
                    } else if (itemValues[n3] == 29) {
                        string = new StringBuffer().append(string).append(": ").append(active ? GameCanvas.getString2(34) : GameCanvas.getString2(35)).toString();
                    }
                    sprites[118].drawText(screenGraphics, string, n4, n8 + 19, 3);
                }
                n8 += 38;
                ++n6;
            }
            screenGraphics = graphics;
            if (flashTicks >= 5) {
                redrawNeeded = false;
                flashTicks = 0;
            } else {
                ++flashTicks;
            }
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        n6 = 0;
        while (n6 < Math.min(rowCount, colCount)) {
            n3 = (scrollOffset + n6) % rowCount;
            if (effectVisible && n6 == selectedIndex && effect != null) {
                effect.setPos(n10, n7 + n6 * 38);
                effect.paint();
            } else if ((fireHeld || touchHeld) && activeItem != null
                    && activeItem.slot == n6 && (itemValues[n3] & 0x80000000) != Integer.MIN_VALUE) {
                sprites[114].draw(screenGraphics, 1, n10, n7 + n6 * 38, 0);
            }
            if (n6 == selectedIndex || activeItem != null && activeItem.slot == n6) {
                String string = recordIds != null ? GameCanvas.getString2(itemValues[n3] & 0xFFFFFFF) : new StringBuffer().append(GameCanvas.getString2(0)).append(" ").append(n3 + 1).toString();
                if (itemValues[n3] == 95) {
                    string = new StringBuffer().append(string).append(" ").append(GameCanvas.countLevelMarks()).append("%").toString();
                } else if (itemValues[n3] == 29) {
                    string = new StringBuffer().append(string).append(": ").append(active ? GameCanvas.getString2(34) : GameCanvas.getString2(35)).toString();
                }
                if ((itemValues[n3] & 0x20000000) == 536870912) {
                    sprites[118].setFlag(2);
                }
                sprites[118].drawText(screenGraphics, string, n4, n7 + n6 * 38 + 19, 3);
            }
            ++n6;
        }
        n8 = 127 - Math.min(rowCount, colCount) * 14;
        n7 = 0;
        while (n7 < Math.min(rowCount, colCount)) {
            n6 = (scrollOffset + n7) % rowCount;
            if ((itemValues[n6] & 0x40000000) == 1073741824 && !autoPlay) {
                if (frameCounter % 10 < 5) {
                    GameCanvas.drawImageSafe(screenGraphics, iconImages[1], 229, n8 - 9, 24, true);
                }
            }
            n8 += 38;
            ++n7;
        }
        n5 = GameCanvas.findJustReleased();
        if (rowCount > colCount) {
            if (scrollOffset > 0) {
                if (n5 == 8 || n5 == 1 || (touchHeld || fireHeld) && activeItem != null && activeItem.slot == 203) {
                    if (screenId == 6) {
                        sprites[114].draw(screenGraphics, 3, 115, 69, 0);
                    } else if (screenId == 10) {
                        sprites[114].draw(screenGraphics, 3, 200, 137, 0);
                    }
                } else {
                    hudLeft.paint();
                }
            }
            if (scrollOffset < rowCount - colCount) {
                if (n5 == 14 || n5 == 2 || (touchHeld || fireHeld) && activeItem != null && activeItem.slot == 204) {
                    if (screenId == 6) {
                        sprites[114].draw(screenGraphics, 5, 115, 209, 0);
                    } else if (screenId == 10) {
                        sprites[114].draw(screenGraphics, 5, 200, 265, 0);
                    }
                } else {
                    hudRight.paint();
                }
            }
        }
        if (effectVisible && effect != null) {
            effect.update(animSpeed);
            if (effect.isDone()) {
                effectVisible = false;
                effect = null;
            }
        }
    }

    // Value of the last flagged entry, with 0 shown as 1 and 100 as 99.
    private static int countLevelMarks() {
        int n2 = 0;
        int n3 = Tables.positionPairs.length;
        --n3;
        while (n3 >= 0) {
            if ((Config.getFlag(Tables.positionPairs[n3][0] - 1) & 4) != 0) {
                n2 = Tables.positionPairs[n3][1];
                break;
            }
            --n3;
        }
        if (n2 == 0) {
            return 1;
        }
        if (n2 == 100) {
            return 99;
        }
        return n2;
    }

    private static void showTitle(String string) {
        cursorX = 0;
        inputCode = -1;
        currentLabel = string;
        sprites[116].setText(currentLabel);
        bonus = Sprite2.loadScript();
        bgVisible = true;
    }

    private static void showInfoScreen(int n2, int n3, boolean bl) {
        exitOpen = false;
        cursorX = 1;
        confirmFlag = bl;
        inputCode = n2;
        currentLabel = GameCanvas.getString2(n2);
        inputSubCode = n3;
        sprites[116].setText(currentLabel);
        bonus = Sprite2.loadScript();
        GameCanvas.clearHotspots();
        inputSubCode = 2;
        introShown = false;
        helpShown = false;
        GameCanvas.drawBox(0, 0, 400, 240, 213);
        GameCanvas.drawBox(133, 119, 45, 45, 0);
        GameCanvas.drawBox(220, 119, 45, 45, 1);
        bgVisible = true;
    }

    public static final String getText(int n2) {
        return GameCanvas.getString2(n2);
    }

    private static void resetSaveState() {
        soundOn = false;
        isTutorial = false;
        dirty2 = false;
        saveBuffer = new byte[8 + extraSize + (levelCount << 1)];
        GameCanvas.initCommands();
        GameCanvas.saveGame(false);
    }

    // Writes flags, progress and actor state into the save buffer and stores it in the record store.
    public static void saveGame(boolean bl) {
        int n2 = 8;
        GameCanvas.writeByte(saveBuffer, 4, autoPlay ? 1 : 0);
        GameCanvas.writeByte(saveBuffer, 3, dirty2 ? 1 : 0);
        GameCanvas.writeByte(saveBuffer, 5, soundOn ? 1 : 0);
        GameCanvas.writeByte(saveBuffer, 6, isTutorial ? 1 : 0);
        int n3 = n2 + 1;
        saveBuffer[n2] = (byte) chapterIndex;
        n2 = n3 + 1;
        saveBuffer[n3] = (byte) (active ? 1 : 0);
        saveBuffer[n2++] = 0;
        n2 = GameCanvas.writeInt(saveBuffer, n2, Config.randomSeed);
        n3 = n2 + 1;
        saveBuffer[n2] = (byte) Actor.actorKind;
        n2 = 0;
        while (n2 < Config.configBytes.length) {
            saveBuffer[n3++] = (byte) Config.configBytes[n2];
            ++n2;
        }
        n2 = 0;
        while (n2 < Config.configInts.length) {
            n3 = GameCanvas.writeInt(saveBuffer, n3, Config.configInts[n2]);
            ++n2;
        }
        n2 = 0;
        while (n2 < Actor.actorAttrs.length) {
            n3 = GameCanvas.writeInt(saveBuffer, n3, Actor.actorAttrs[n2]);
            ++n2;
        }
        n2 = 0;
        while (n2 < Actor.actorStates.length) {
            n3 = GameCanvas.writeInt(saveBuffer, n3, Actor.actorStates[n2]);
            ++n2;
        }
        n2 = 0;
        while (n2 < Actor.actorTimers.length) {
            n3 = GameCanvas.writeInt(saveBuffer, n3, Actor.actorTimers[n2]);
            ++n2;
        }
        n3 = GameCanvas.writeInt(saveBuffer, n3, Actor.actorCount);
        n3 = GameCanvas.writeInt(saveBuffer, n3, markerCount);
        n2 = 0;
        while (n2 < commandTable.length) {
            n3 = GameCanvas.writeInt(saveBuffer, n3, commandTable[n2]);
            ++n2;
        }
        saveBuffer[n3++] = (byte) Config.configFlagA;
        saveBuffer[n3++] = (byte) Config.configFlagB;
        n3 = GameCanvas.writeShort(saveBuffer, n3, (short) Config.configShort);
        n2 = 0;
        while (n2 < Config.configValues.length) {
            n3 = GameCanvas.writeInt(saveBuffer, n3, Config.configValues[n2]);
            ++n2;
        }
        GameCanvas.writeRecord(RMS_ID, saveBuffer, 0, saveBuffer.length);
    }

    // Restores state from the save buffer; a missing or too short record resets the save.
    private static void loadGame(boolean bl, boolean bl2, boolean bl3) {
        if (bl) {
            saveBuffer = GameCanvas.readRecord(RMS_ID);
        }
        if (saveBuffer == null || saveBuffer.length < 8) {
            GameCanvas.resetSaveState();
            return;
        }
        int n2 = 0;
        autoPlay = saveBuffer[4] == 1;
        dirty2 = saveBuffer[3] == 1;
        soundOn = saveBuffer[5] == 1;
        isTutorial = saveBuffer[6] == 1;
        if (bl2) {
            n2 = 8;
            chapterIndex = saveBuffer[n2++];
            n2 += 2;
            Config.randomSeed = GameCanvas.readInt(saveBuffer, 11);
            n2 += 4;
            Actor.actorKind = saveBuffer[n2++];
            int n3 = 0;
            while (n3 < Config.configBytes.length) {
                Config.configBytes[n3] = saveBuffer[n2++];
                ++n3;
            }
            n3 = 0;
            while (n3 < Config.configInts.length) {
                Config.configInts[n3] = GameCanvas.readInt(saveBuffer, n2);
                n2 += 4;
                ++n3;
            }
            n3 = 0;
            while (n3 < Actor.actorAttrs.length) {
                Actor.actorAttrs[n3] = GameCanvas.readInt(saveBuffer, n2);
                n2 += 4;
                ++n3;
            }
            n3 = 0;
            while (n3 < Actor.actorStates.length) {
                Actor.actorStates[n3] = GameCanvas.readInt(saveBuffer, n2);
                n2 += 4;
                ++n3;
            }
            n3 = 0;
            while (n3 < Actor.actorTimers.length) {
                Actor.actorTimers[n3] = GameCanvas.readInt(saveBuffer, n2);
                n2 += 4;
                ++n3;
            }
            Actor.actorCount = GameCanvas.readInt(saveBuffer, n2);
            n2 += 4;
            markerCount = GameCanvas.readInt(saveBuffer, n2);
            n2 += 4;
            n3 = 0;
            while (n3 < commandTable.length) {
                commandTable[n3] = GameCanvas.readInt(saveBuffer, n2);
                n2 += 4;
                ++n3;
            }
        }
        n2 = !bl2 ? 8 + extraSize : n2;
        if (mapWidth == 107) {
            n2 += 4;
        } else {
            Config.configFlagA = saveBuffer[n2++];
            Config.configFlagB = saveBuffer[n2++];
            Config.configShort = GameCanvas.readShort(saveBuffer, n2);
            n2 += 2;
        }
        int n4 = 0;
        while (n4 < Config.configValues.length) {
            Config.configValues[n4] = GameCanvas.readInt(saveBuffer, n2);
            n2 += 4;
            ++n4;
        }
    }

    private static void resetUnlocks() {
        int n2 = 0;
        while (n2 < commandTable.length) {
            commandTable[n2] = -1;
            ++n2;
        }
        markerCount = 0;
    }

    // Stores an actor's id, state, position and frame in a five-int slot of the command table.
    static void addSaveMarker(Actor actor, boolean bl) {
        int n2;
        if (!(actor.state == 1 && (actor.kind != 91 || bl)
                || actor.state == 2
                || actor.kind == 54 && (actor.sprite.getFrame() == 45 || actor.sprite.getFrame() == 46)
                || actor.kind == 96 && (actor.sprite.getFrame() == 8 || actor.sprite.getFrame() == 10 || actor.sprite.getFrame() == 11) || actor.kind == 110)) {
            return;
        }
        n2 = -1;
        int n3 = 0;
        while (n3 < markerCount) {
            if (commandTable[n3] == actor.id) {
                n2 = n3;
                break;
            }
            n3 += 5;
        }
        if (n2 == -1) {
            n2 = markerCount;
            markerCount += 5;
        }
        commandTable[n2] = actor.id;
        if (bl) {
            commandTable[n2 + 1] = 32768;
        } else {
            commandTable[n2 + 1] = actor.param;
        }
        commandTable[n2 + 2] = actor.x;
        commandTable[n2 + 3] = actor.y;
        if (actor.sprite != null) {
            commandTable[n2 + 4] = actor.sprite.getFrame();
        } else if (actor.kind == 106) {
            commandTable[n2 + 4] = actor.tag;
        }
    }

    private static int writeByte(byte[] byArray, int n2, int n3) {
        byArray[n2++] = (byte) n3;
        return n2;
    }

    static int writeShort(byte[] byArray, int n2, short s2) {
        byArray[n2++] = (byte) s2;
        byArray[n2++] = (byte) (s2 >>> 8);
        return n2;
    }

    private static int writeInt(byte[] byArray, int n2, int n3) {
        byArray[n2++] = (byte) n3;
        byArray[n2++] = (byte) (n3 >>> 8);
        byArray[n2++] = (byte) (n3 >>> 16);
        byArray[n2++] = (byte) (n3 >>> 24);
        return n2;
    }

    static short readShort(byte[] byArray, int n2) {
        return (short) (byArray[n2++] & 0xFF | (byArray[n2] & 0xFF) << 8);
    }

    private static int readInt(byte[] byArray, int n2) {
        return (byArray[n2++] & 0xFF) << 0 | (byArray[n2++] & 0xFF) << 8 | (byArray[n2++] & 0xFF) << 16 | (byArray[n2] & 0xFF) << 24;
    }

    public static void drawText(int n2, int n3, String string, int n4, int n5, int n6) {
        sprites[n2].setFlag(n3);
        sprites[n2].drawText(screenGraphics, string, n4, n5, n6);
    }

    public static void drawTextOn(Graphics graphics, int n2, int n3, String string, int n4, int n5, int n6) {
        sprites[n2].setFlag(n3);
        sprites[n2].drawText(graphics, string, n4, n5, n6);
    }
}
