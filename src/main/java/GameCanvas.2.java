import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Tables {
  private static int returnScreen;
  public static int menuIndex;
  public static int screenId;
  public static int stateParam;
  private static int frameCounter;
  public static int elapsedTime;
  private static Sprite hudLeft;
  private static Sprite hudRight;
  public static Sprite buttonLeft;
  public static Sprite buttonRight;
  private static Sprite effect;
  public static Sprite buttonSprite;
  public static Sprite cursorA;
  public static Sprite cursorB;
  public static Sprite dialogSprite;
  public static Sprite cursorSprite;
  public static Sprite confirmLayer;
  public static Sprite boxSprite;
  public static Sprite ghostSprite;
  public static Sprite lockSprite;
  public static int pendingCommand;
  private static int[] colorBuffer;
  private static int[] keyStates;
  private static String[] stringTable;
  private static int[] defaultPath;
  private static int[] levelCounts;
  public static final int[] layoutTable;
  public static int[] activeArray;
  public static int nextState;
  public static int loadStepIndex;
  private static int totalItems;
  private static boolean loadingDone;
  private static boolean isLoaded;
  private static boolean hasProgress;
  private static int progressStep;
  private static int progressSteps;
  public static int chapterIndex;
  private static byte[] spriteIndex;
  private static short[] pageOffsets;
  private static byte[] byteData;
  private static int[] bgTiles;
  private static int[] levelPositions;
  private static int[] menuTable;
  private static int[] cooldowns;
  private static int[] menuFlags;
  private static int[] itemCodes;
  private static int selectedIndex;
  private static int pageBase;
  private static int nextAction;
  static boolean redrawNeeded;
  private static boolean menuSuppressed;
  private static boolean dialogClosed;
  private static int dialogId;
  private static String currentLabel;
  private static int dialogChoice;
  private static int[] commandTable;
  public static boolean soundOn;
  public static boolean optionEnabled;
  private static boolean isRestarting;
  private static byte[] settings;
  private static boolean newGameRequested;
  private static boolean loadConfirmed;
  private static int soundId;
  public static int tickCount;
  private static boolean resumeSound;
  static int fadeAlpha;
  static boolean showLevelLabel;
  static int levelLabelId;
  static boolean levelIntro;
  static boolean showHint;
  public static Actor[] effects;
  public static int nextScene;
  private static int pendingScene;
  public static int transitionMode;
  public static boolean hasMenu;
  private static boolean transitionDone;
  private static int fadeDuration;
  public static int scrollX;
  public static int scrollY;
  private static int[] keyCodeSequenceA;
  private static int[] keyCodeSequenceB;
  private static int[] hiscores;
  private static int frameIndex;
  private static int hintIndex;
  public static int playerIndex;
  public static boolean hintShown;
  public static boolean debugMode;
  public static boolean isBlinking;
  public static boolean triggerLeft;
  public static boolean triggerRight;
  public static boolean isPopupBOpen;
  public static boolean effectVisible;
  public static boolean buttonActive;
  public static boolean dialogShown;
  public static boolean confirmShown;
  public static boolean ghostActive;
  public static boolean lockActive;
  public static boolean returnToGame;
  static TouchItem activeItem;
  private static int animCounter;
  private static int progressBarWidth;
  private static int queuedSound;
  private static int selectedLevel;
  public static int totalCount;
  public static int collectedCount;
  private static boolean backgroundDrawn;
  private static int pageIndex;
  private static int savedFontIndex;
  private static int pageCount;
  private static int firstPageText;
  private static int lastPageText;
  private static int languageIndex;
  private static boolean screenVisible;
  private static Image[] iconImages;
  public static Sprite2[] sprites;
  public static Actor enemySprite;
  private static Actor cursorMenu;
  public static String currentText;
  private static int menuScrollStep;
  private static int menuScrollY;
  public static short[] textLayout;
  public static boolean bgVisible;
  private static boolean bookmarkOpened;
  private static boolean settingsOpened;
  static Image backBuffer;
  static Graphics offscreenGraphics;
  public static Graphics screenGraphics = null;
  private static boolean forceRedraw;
  static int animSpeed;
  private static String charset = "UTF-8";

  // Dispatches a message (0 enter, 1 update, 2 paint, 3 leave, 4/5 hide/show) to the current screen state.
  private void stateMachine(int messageID) {
    try {
      switch (screenId) {
        case 1: {
          if (messageID == 0) {
            charset = "UTF-8";
            iconImages = new Image[2];
            sprites = new Sprite2[123];
            effects = new Actor[1000];
            spriteIndex = new byte[123];
            pageOffsets = new short[123];
            byteData = new byte[17];
            loadConfirmed = false;
            screenVisible = false;
            String language = "EN";
            int langIndex;
            if (language != "EN") {
              if (language == "DE") langIndex = 1;
              else if (language == "FR") langIndex = 2;
              else if (language == "IT") langIndex = 3;
              else if (language == "ES") langIndex = 4;
              else if (language == "BR") langIndex = 5;
              else if (language == "PT") langIndex = 6;
              else if (language == "JP") langIndex = 7;
              else if (language == "CN") langIndex = 8;
              else if (language == "KR") langIndex = 9;
              else if (language == "RU") langIndex = 10;
              else if (language == "PL") langIndex = 12;
              else if (language == "TR") langIndex = 11;
              else if (language == "CZ") langIndex = 13;
              else if (language == "NL") langIndex = 14;
              else langIndex = 0;
            } else {
              langIndex = 0;
            }
            languageIndex = langIndex;
          }
          if (messageID == 1) setStage(2);
          if (messageID == 4) screenVisible = false;
          if (messageID == 5) {
            screenVisible = true;
          }
          return;
        }

        case 2: {
          if (messageID == 0) {
            loadResource("/4");
            sprites[112] = createSprite(0, 1, true, true);
            closeAndReset();
            bgVisible = true;
          }
          if (messageID == 1 && elapsedTime > 2000) {
            String path = "/" + getLanguageCode(languageIndex);
            loadTextPage(path, 0);

            loadResource("/2");
            sprites[118] = createSprite(1, 15, false, false);
            sprites[116] = createSprite(0, 3, true, false);
            sprites[116].setLoop(1);
            sprites[117] = sprites[116];
            sprites[117].setLoop(1);
            short[] paths = (short[]) readObjectAt(2);
            sprites[118].setPathData(paths);
            sprites[116].setPathData(paths);
            closeAndReset();

            loadResource("/4");
            sprites[113] = createSprite(1, 1, true, true);
            sprites[114] = createSprite(3, 1, true, false);
            sprites[114].setPanel(1, 0, 2, -1);
            closeAndReset();

            loadResource("/7");
            if (sprites[1] == null) sprites[1] = createSprite(1, 1, false, false);
            if (sprites[0] == null) sprites[0] = createSprite(0, 1, true, true);
            if (sprites[74] == null) sprites[74] = createSprite(74, 1, false, false);
            if (sprites[71] == null) sprites[71] = createSprite(71, 1, false, false);
            closeAndReset();

            if (cursorA == null) cursorA = new Sprite(sprites[0], 0, 0);
            if (cursorB == null) cursorB = new Sprite(sprites[0], 0, 0);

            setStage(3);
          }
          if (messageID == 2 && (bgVisible || forceRedraw)) {
            setDrawColor(0xFF000000);
            fillBar(0, 0, 400, 240);
            sprites[112].drawFrame(screenGraphics, 0, 200, 120, 0);
            bgVisible = false;
          }
          if (messageID == 3) {
            sprites[112] = null;
          }
          return;
        }

        case 3: {
          if (messageID == 0) {
            setScene(-1, -1, false);
            showInfoScreen(28, 0, false);
            menuSuppressed = true;
            menuScrollStep = 1;
            menuScrollY = 0;
          }
          if (messageID == 1) {
            if (dialogClosed) {
              dialogClosed = false;
              if (dialogId == 28) {
                if (dialogChoice == 0) loadConfirmed = true;
                else loadConfirmed = false;
              }
            }
            activeArray = keyStates;
            setStage(4);
            loadGame(true, false, false);
            collectedCount = Config.collectedCount;
            totalCount = Config.totalCount;
          }
          if (messageID == 2) {
            setDrawColor(0);
            fillBar(0, 0, 400, 240);
          }
          return;
        }

        case 4: {
          if (messageID == 0) {
            progressBarWidth = 0;
            redrawNeeded = true;
            setScene(-1, -1, false);
            isLoaded = false;
            loadingDone = true;
            loadStepIndex = 0;
            totalItems = activeArray.length;
            hasProgress = false;
            setSleepMs(1);
            transitionMode = 200;
            fadeAlpha = 255;
            if (pendingScene != 0) nextScene = pendingScene;

            loadResource("/7");
            if (sprites[1] == null) sprites[1] = createSprite(1, 1, false, false);
            if (sprites[2] == null) sprites[2] = createSprite(2, 1, false, false);
            scrollX = 0;
            scrollY = 0;
            closeAndReset();

            if (activeArray == defaultPath) {
              if (chapterIndex == 0) currentText = getText(105);
              else currentText = getText(406 + chapterIndex);
              textLayout = sprites[117].measureText(currentText, 300, 0);
              loadStepIndex = 0;
              SaveData.progressIndex = 0;
              sprites[115] = null;
            }
            selectSpriteB();
            animCounter = 0;
          }

          if (messageID == 3) {
            setSleepMs(-1);
            activeArray = null;
          }

          if (messageID == 1) {
            updateProgress();
            if (loadingDone && isLoaded) {
              setStage(nextState);
              loadingDone = false;
              nextState = -1;
            }
          }

          if (messageID == 2) {
            setClipRegion(0, 0, 400, 240);
            if (activeArray == keyStates) {
              sprites[113].drawFrame(offscreenGraphics, 0, 200, 120, 0);
            } else if (sprites[1] != null && redrawNeeded) {
              sprites[1].drawFrame(offscreenGraphics, 1, 0, 0, 0);
              sprites[1].drawFrame(offscreenGraphics, 0, 0, 0, 0);
            }

            // Progress bar width, optionally advanced in sub-steps within the current item
            if (hasProgress && progressSteps > 0) {
              int next = loadStepIndex + 2 < totalItems ? loadStepIndex + 2 : totalItems;
              int s2 = 200 * (loadStepIndex + 1) / totalItems;
              int s3 = next * 200 / totalItems;
              int stepSize = (s3 - s2) / progressSteps;
              progressBarWidth = 200 * (loadStepIndex + 1) / totalItems + stepSize * (progressStep + 1);
              if (progressBarWidth > s3) progressBarWidth = s3;
            } else {
              progressBarWidth = 200 * (loadStepIndex + 1) / totalItems;
            }

            if (progressBarWidth >= 67 && progressBarWidth <= 90) animCounter++;
            if (progressBarWidth > 200) progressBarWidth = 200;
            if (activeArray == defaultPath) {
              drawHeader(offscreenGraphics);
              redrawNeeded = false;
            }

            if (!isLoaded) {
              if (nextState == 18 && progressBarWidth >= 120) {
                redrawNeeded = true;
                drawHeader(screenGraphics);
              } else {
                screenGraphics.drawImage(backBuffer, 0, 0, 0);
              }
            }

            if (!isLoaded) {
              if (activeArray != keyStates) {
                drawText(117, 1, getText(36), 200, 210, 17);
              }
              int icon = progressBarWidth / 20;
              int blink;
              if ((blink = animCounter / 10 % 4) > 3) blink = 3;
              if (animCounter >= 0) icon += blink;
              if (icon > 10) icon = 10;

              if (sprites[1] != null) {
                if (activeArray != keyStates) sprites[1].drawFrame(screenGraphics, icon + 9, 110, 190, 0);
                else sprites[1].drawFrame(screenGraphics, icon + 9, 110, 150, 0);
              }
              if (icon == 13 && activeArray == defaultPath) {
                setClipRegion(111, 0, progressBarWidth - 12, 240);
                sprites[1].drawFrame(screenGraphics, 19, 110, 190, 0);
                setClipRegion(0, 0, 400, 240);
              }
              return;
            }
          }
          return;
        }

        case 5: {
          if (messageID == 0) {
            setScene(-1, -1, false);
            menuScrollStep = 1;
            menuScrollY = 0;
            if (sprites[113] == null) {
              loadResource("/4");
              sprites[113] = createSprite(1, 1, true, false);
              closeAndReset();
            }
            playSound(0, true);
          }
          int reason;
          if (messageID == 1 && ((reason = findJustReleased()) == 5 || reason == 11)) {
            setStage(6);
          }
          if (messageID == 2) {
            sprites[113].drawFrame(screenGraphics, 0, 200, 120, 0);
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
              drawText(118, 1, getText(38), 200, 130, 1);
              return;
            }
          }
          return;
        }

        case 6: {
          if (messageID == 0) {
            clearTouch();
            selectedIndex = -1;
            sprites[113] = null;
            loadGame(false, false, false);
            if (debugMode) hintShown = true;
            if (sprites[115] == null) {
              loadResource("/4");
              sprites[115] = createSprite(2, 1, true, false);
              closeAndReset();
            }
            loadTable(0, bgTiles, 3);
            if (!soundOn) {
              setItemVisible(95, true);
            }
            setItemVisible(70, true);
            if (!hintShown) {
              setItemVisible(122, true);
              setItemVisible(97, true);
            }
            if (DeviceInfo.hasTouch()) {
              setItemFlags(72, 0x60000048);
            } else {
              setItemVisible(72, true);
            }
            if (!DeviceInfo.isOptionAvailable()) {
              setItemVisible(75, true);
            } else {
              setItemFlags(75, 0x2000004B);
            }
            setScene(-1, -1, false);
            menuScrollStep = 1;
            menuScrollY = 0;
            bgVisible = true;
            playSound(0, true);
            resetLevel();
            SaveData.slotBData = null;
            SaveData.slotBName = null;
            SaveData.slotAData = null;
            SaveData.slotAName = null;
          }

          if (messageID == 3) {
            cooldowns[0] = pageBase;
          }

          if (messageID == 1) {
            if (dialogClosed) {
              dialogClosed = false;
              menuScrollY = 0;
              menuScrollStep = 1;
              if (dialogId == 39 && dialogChoice == 0) {
                resetRunState();
                break;
              }
              if (dialogId == 424 && dialogChoice == 0) {
                soundOn = false;
                isRestarting = false;
                resetPlayer();
                saveGame(false);
                nextState = 18;
                activeArray = defaultPath;
                setStage(4);
                hintShown = false;
              }
            } else {
              // Key and touch sequences that toggle hidden menu entries
              cheatCheck: {
                int pressed;
                if ((pressed = findJustReleased()) == keyCodeSequenceA[frameIndex]) {
                  if (++frameIndex == keyCodeSequenceA.length) {
                    frameIndex = 0;
                    hintShown = !hintShown;
                    nextAction = 2;
                    showTitle(getText(92));
                    debugMode = true;
                    hintShown = true;
                    break cheatCheck;
                  }
                } else if (pressed != -1) {
                  frameIndex = 0;
                }

                if (pressed == keyCodeSequenceB[hintIndex]) {
                  if (++hintIndex == keyCodeSequenceB.length) {
                    hintIndex = 0;
                    nextAction = 2;
                    showTitle(getText(92));
                    break cheatCheck;
                  }
                } else if (pressed != -1) {
                  hintIndex = 0;
                }

                if (pressed == hiscores[playerIndex]) {
                  if (++playerIndex == hiscores.length) {
                    playerIndex = 0;
                    hintShown = !hintShown;
                    nextAction = 2;
                    showTitle(getText(92));
                    break cheatCheck;
                  }
                } else if (pressed != -1) {
                  playerIndex = 0;
                }

                if (isPopupBOpen && activeItem != null) {
                  System.out.println(activeItem.code);
                  if (activeItem.code != 210 && activeItem.code != 311 || activeItem.code != hiscores[playerIndex]) {
                    playerIndex = 0;
                  } else if (++playerIndex == hiscores.length) {
                    playerIndex = 0;
                    debugMode = true;
                    hintShown = true;
                    nextAction = 2;
                    showTitle(getText(92));
                  }
                }
              }

              updateArrowAnimations();
              if (hudLeft != null) {
                hudLeft.setPosition(115, 69);
                hudLeft.advance(animSpeed);
              }
              if (hudRight != null) {
                hudRight.setPosition(115, 209);
                hudRight.advance(animSpeed);
              }
              if (isPopupBOpen && activeItem != null && (activeItem.code == 210 || activeItem.code == 311)) {
                clearTouch();
              }

              if (isPopupBOpen && activeItem != null && activeItem.code > -1 && activeItem.code < 4 && !effectVisible) {
                effectVisible = true;
                selectedIndex = activeItem.code;
                (effect = new Sprite(sprites[114], 0, 0)).setAnimation(3, 1);
                clearTouch();
              }

              // Run the selected menu entry once its click animation has finished
              if (!effectVisible && selectedIndex != -1) {
                if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 64) {
                  if (soundOn) {
                    nextAction = 2;
                    cooldowns[0] = pageBase;
                    showInfoScreen(424, 1, true);
                  } else {
                    nextAction = 1;
                    nextState = 18;
                    activeArray = defaultPath;
                    hintShown = false;
                    resetPlayer();
                    soundOn = false;
                    isRestarting = false;
                    saveGame(false);
                  }
                } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 95) {
                  nextAction = 1;
                  nextState = 18;
                  activeArray = defaultPath;
                  hintShown = false;
                  resetPlayer();
                  newGameRequested = true;
                  loadGame(false, true, false);
                } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 122) {
                  nextAction = 4;
                  nextState = 11;
                  isBlinking = false;
                } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 97) {
                  nextAction = 4;
                  nextState = 8;
                  isBlinking = true;
                  hintShown = false;
                } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) != 72
                    && (itemCodes[selectedIndex + pageBase] & 0xfffffff) != 73
                    && (itemCodes[selectedIndex + pageBase] & 0xfffffff) != 74) {
                  if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 75) {
                    nextAction = 4;
                    nextState = 21;
                    selectSpriteB();
                    settingsOpened = true;
                  } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 78) {
                    nextAction = 4;
                    nextState = 10;
                    screenVisible = false;
                    cooldowns[2] = 0;
                  } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 83) {
                    nextAction = 2;
                    cooldowns[0] = pageBase;
                    showInfoScreen(39, 1, true);
                  }
                } else {
                  nextAction = 4;
                  nextState = 21;
                  selectSpriteB();
                  loadGame(false, true, false);
                  bookmarkOpened = true;
                  saveGame(false);
                  settingsOpened = false;
                }
              }
            }
            handleAction(true);
          }

          if (messageID == 2 && (dialogId != 424 || dialogChoice != 0)) {
            if (!bookmarkOpened) bgVisible = true;
            if (!bgVisible && !forceRedraw) return;
            renderScene();
            if (!menuSuppressed) {
              drawMenu(127);
              if (frameCounter % 10 < 5 && !bookmarkOpened && DeviceInfo.hasTouch() && pageBase < (soundOn ? 3 : 2)) {
                setClipRegion(0, 0, 400, 240);
              }
              return;
            }
          }
          return;
        }

        case 8:
          runScreenPhase(messageID);
          return;

        case 9: {
          if (messageID == 0) {
            if (sprites[0] == null) {
              loadResource("/7");
              sprites[0] = createSprite(0, 1, true, false);
              closeAndReset();
            }
            setScene(2, -1, false);
            clearHotspots();
            addSprite(0, 0, 400, 240, 213);
            addSprite(-55, 180, 510, 100, 355);
            addSprite(-55, 320, 510, 100, 356);
            addSprite(0, 200, 67, 40, 202);
            menuScrollStep = 1;
            menuScrollY = 0;
            bgVisible = true;
          }

          if (messageID == 1) {
            int reason = findJustReleased();
            if (isPopupBOpen && activeItem != null && activeItem.code == 355) {
              nextAction = 4;
              nextState = 12;
            } else if (isPopupBOpen && activeItem != null && activeItem.code == 356) {
              nextAction = 4;
              nextState = 12;
            } else if (reason == 19 || isPopupBOpen && activeItem != null && activeItem.code == 202) {
              nextAction = 4;
              nextState = 6;
            }
            handleAction(true);
          }

          if (messageID == 2 && (bgVisible || forceRedraw)) {
            if (sprites[0] != null) {
              sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
              drawMessage(70, 0);
            }
            sprites[0].drawFrame(screenGraphics, 179, 73, 80, 0);
            drawText(118, 2, getText(66), 120, 105, 3);
            if (soundOn) {
              drawText(117, 0, getText(106 + (settings[8] << 1)), 203, 105, 3);
              drawText(117, 0, getText(68), 308, 95, 3);
              StringBuffer sb;
              (sb = new StringBuffer()).append(collectedCount);
              sb.append("/");
              sb.append(totalCount);
              drawText(117, 0, sb.toString(), 308, 107, 3);
            }
            bgVisible = false;
          }
          return;
        }

        case 10:
          runMainScreen(messageID);
          return;

        case 11: {
          if (messageID == 0) {
            setScene(2, 0, false);
            clearHotspots();
            addSprite(0, 200, 67, 40, 202);
            addSprite(333, 200, 67, 40, 201);
            addSprite(175, 35, 37, 37, 0);
            addSprite(220, 35, 37, 37, 1);
            addSprite(175, 85, 37, 37, 2);
            addSprite(220, 85, 37, 37, 3);
            menuScrollStep = 1;
            menuScrollY = 0;
            bgVisible = true;
            selectedLevel = 1;
            redrawNeeded = true;
          }

          if (messageID == 1) {
            int reason = findJustReleased();
            // Arrow hotspots 0..3 change the tens and units digit of the level number
            if (isPopupBOpen && activeItem != null) {
              if (activeItem.code == 0) {
                redrawNeeded = true;
                if ((selectedLevel - 1) / 10 < (Tables.stageTable.length - 1) / 10) selectedLevel += 10;
              } else if (activeItem.code == 1) {
                redrawNeeded = true;
                if (selectedLevel - 1 < Tables.stageTable.length - 1) selectedLevel++;
              } else if (activeItem.code == 2) {
                redrawNeeded = true;
                if (selectedLevel / 10 > 0) selectedLevel -= 10;
              } else if (activeItem.code == 3) {
                redrawNeeded = true;
                if (selectedLevel - 1 > 0) selectedLevel--;
              }
              activeItem = null;
            }

            if (reason == 18) {
              nextAction = 1;
              nextState = 18;
              activeArray = levelCounts;
              Config.selectLevel(selectedLevel - 1, null, null);
              queueCommand(102);
            } else if (reason == 19) {
              nextAction = 4;
              nextState = 6;
            }
            handleAction(true);
          }

          if (messageID == 2) {
            renderScene();
            if (redrawNeeded) {
              sprites[118].drawText(screenGraphics, getText(122), 200, 40, 3);
              fillTriangleMirrored(205, 50, 200, 60, 210, 60);
              fillTriangleMirrored(205, 100, 200, 90, 210, 90);
              fillTriangleMirrored(235, 50, 230, 60, 240, 60);
              fillTriangleMirrored(235, 100, 230, 90, 240, 90);
              sprites[118].drawText(screenGraphics,
                  getText(123) + "  " + selectedLevel / 10 + "   " + selectedLevel % 10, 200, 80, 3);
              sprites[118].drawText(screenGraphics, getText(287 + (selectedLevel - 1)), 200, 160, 3);
              redrawNeeded = false;
            }
            setClipRegion(0, 0, 400, 240);
          }
          return;
        }

        case 14:
        case 17:
          return;

        case 15: {
          if (messageID == 0) {
            loadTable(3, levelPositions, 4);
            resetLevel();
            setScene(-1, -1, false);
            menuScrollStep = 1;
            menuScrollY = 0;
            bgVisible = true;
            backgroundDrawn = false;
          }

          if (messageID == 3) {
            cooldowns[3] = selectedIndex;
            Config.levelDone = true;
          }

          if (messageID == 1) {
            if (isAnimating()) selectSpriteB();
            if (dialogClosed) {
              menuScrollY = 0;
              menuScrollStep = 1;
              break;
            }
            updateArrowAnimations();
            if (hudLeft != null) {
              hudLeft.setPosition(200, 137);
              hudLeft.advance(animSpeed);
            }
            if (hudRight != null) {
              hudRight.setPosition(200, 265);
              hudRight.advance(animSpeed);
            }
            int reason = findJustReleased();
            if (isPopupBOpen && activeItem != null && activeItem.code > -1 && activeItem.code < 4 && !effectVisible) {
              effectVisible = true;
              selectedIndex = activeItem.code;
              (effect = new Sprite(sprites[114], 0, 0)).setAnimation(3, 1);
              clearTouch();
              reason = 5;
            }

            if (!effectVisible && selectedIndex != -1) {
              if (nextAction == 4) return;
              setSpeed(9);
              if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 96) {
                returnToGame = true;
                nextAction = 4;
                nextState = 18;
                if (resumeSound) playSound(soundId, true);
                Sprite.activate(0);
                Sprite.activate(1);
              } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 78) {
                nextAction = 4;
                nextState = 16;
              } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 61) {
                nextAction = 2;
                screenVisible = false;
                showInfoScreen(98, 1, true);
              } else if ((itemCodes[selectedIndex + pageBase] & 0xfffffff) == 83) {
                nextAction = 2;
                screenVisible = false;
                showInfoScreen(39, 1, true);
              }
            } else if (reason == 19) {
              if (nextAction == 4) return;
              setSpeed(10);
              nextAction = 4;
              nextState = 18;
              if (resumeSound) playSound(soundId, true);
              returnToGame = true;
              Sprite.activate(0);
              Sprite.activate(1);
            }
            handleAction(true);
          }

          if (messageID == 2) {
            if (dialogClosed) {
              dialogClosed = false;
              break;
            }
            if (!backgroundDrawn) {
              Graphics old = screenGraphics;
              screenGraphics = offscreenGraphics;
              if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
              screenGraphics = old;
              backgroundDrawn = true;
            }
            if (!menuSuppressed) {
              if (sprites[0] != null) drawMessage(94, 0);
              drawMenu(127);
              setClipRegion(0, 0, 400, 240);
            }
          }

          if (messageID == 4) {
            screenVisible = false;
          }
          if (messageID == 5) {
            screenVisible = true;
          }
          return;
        }

        case 16:
          runOptionsScreen(messageID);
          return;

        case 18: {
          if (messageID == 0) {
            setScene(-1, -2, false);
            clearHotspots();
            addSprite(175, 0, 50, 50, 210);
            addSprite(0, 0, 50, 40, 201);
            addSprite(310, 0, 90, 50, 202);
            if (nextScene == 103) {
              addSprite(62, 0, 338, 240, 202);
              addSprite(0, 40, 62, 200, 202);
            }
            if (dialogSprite == null) dialogSprite = new Sprite(sprites[0], 0, 0);
            activeArray = null;
            frameTicks_reset();
          }

          if (messageID == 1) {
            if (dialogShown && dialogSprite != null && dialogSprite.isFinished() || forceRedraw) {
              if (nextScene == 102 && (Config.sceneIndex == 1 || Config.sceneIndex == 2 || Config.sceneIndex == 3)) break;
              if (nextScene != 105 && nextScene != 106) {
                if (nextScene == 102 && Config.sceneIndex == 6) Config.paused = true;
                screenVisible = true;
                setStage(15);
                dialogShown = false;
                dialogSprite = null;
                frameTicks_reset();

                // Keep a copy of the current text box in a save slot
                if (nextScene == 103 && textLayout != null) {
                  if (SaveData.slotAValid) {
                    SaveData.slotAData = new short[1000];
                    System.arraycopy(textLayout, 0, SaveData.slotAData, 0, Sprite2.data.length);
                    SaveData.slotAName = new String(currentText);
                  } else {
                    SaveData.slotBData = new short[1000];
                    System.arraycopy(textLayout, 0, SaveData.slotBData, 0, Sprite2.data.length);
                    SaveData.slotBName = new String(currentText);
                    SaveData.slotIndex = loadStepIndex;
                  }
                }
                if (isAnimating()) {
                  selectSpriteB();
                  if (soundId >= 0) resumeSound = true;
                }
                break;
              }
              return;
            }
            renderUpdate();
          }

          if (messageID == 2) {
            setClipRegion(0, 0, 400, 240);
            if (nextScene == 102) {
              if (!levelIntro && !showHint) {
                Config.draw();
              } else {
                Sprite.drawLayer(screenGraphics, 0, 20, 0);
                Actor.setAllEnabled(false);
                Actor.setEnabledGroup(3, false);
                if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 186, 200, 205, 0);
                if (!showHint && levelIntro) {
                  drawText(117, 0, getText(122) + "  " + Config.count, 200, 175, 17);
                  drawText(117, 1, getText(287 + Config.index), 200, 192, 17);
                  drawText(117, 0, getText(206), 200, 205, 17);
                } else if (showHint) {
                  currentText = replacePlaceholder(currentText = getText(2050), "5");
                  textLayout = sprites[117].measureText(currentText, 370, 0);
                  sprites[117].setAlign(1);
                  int spacing = sprites[117].getLineSpacing();
                  sprites[117].setLineSpacing(spacing);
                  sprites[117].drawText(screenGraphics, currentText, textLayout, 200, 189, 0, 999, 3);
                  sprites[117].setLineSpacing(spacing);
                }

                SaveData.cursor.x = scrollX + 200 << 8;
                SaveData.cursor.y = scrollY + 231 << 8;
                SaveData.cursor.update();

                if (Actor.isHit(0, 0, 50, 40)) {
                  sprites[0].drawFrame(screenGraphics, 17, 0, 0, 0);
                } else {
                  sprites[0].drawFrame(screenGraphics, 16, 0, 0, 0);
                }
                sprites[0].drawFrame(screenGraphics, 100, 200, 0, 0);
                if (!hasMenu && showLevelLabel) drawText(117, 2, getText(levelLabelId), 158, 5, 20);
                if (dialogSprite != null && dialogShown) dialogSprite.draw();
              }
            } else if (nextScene == 106) {
              setDrawColor(0);
              fillBar(0, 0, 400, 240);
              if (sprites[4] != null && sprites[3] != null) {
                drawText(118, 6, getText(452), 200, 20, 3);
                sprites[0].drawFrame(screenGraphics, 203, 200, 80, 0);
                sprites[4].drawFrame(screenGraphics, 0, 0, 120, 129, 0);
                sprites[3].drawFrame(screenGraphics, 0, 0, 280, 129, 1);
                drawText(118, 0, getText(448), 380, 215, 40);
                int origAlign = sprites[117].getAlign();
                int origSpacing = sprites[117].getLineSpacing();
                sprites[117].setAlign(1);
                sprites[117].setLineSpacing(4);
                sprites[117].drawText(screenGraphics, currentText, textLayout, 200, 160, 0, 1000, 3, 1000);
                sprites[117].setAlign(origAlign);
                sprites[117].setLineSpacing(origSpacing);
                if (frameCounter % 10 > 5) drawText(117, 1, getText(40), 200, 230, 33);
              }
            } else if (nextScene == 105) {
              if (sprites[1] != null) {
                sprites[1].drawFrame(screenGraphics, 1, 0, 0, 0);
                sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0);
                if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 149, 200, 100, 0);
                sprites[1].drawFrame(screenGraphics, 2 + chapterIndex, 200, 70, 0);
                drawText(118, 0, getText(107 + 2 * chapterIndex), 200, 140, 3);
              }
              if (transitionMode != 202 && transitionMode != 200 && (loadStepIndex > textLayout[0] || nextScene == 105)
                  && (System.currentTimeMillis() & 0x200L) != 0L) {
                setClipRegion(0, 0, 400, 240);
                drawText(117, 1, getText(40), 200, 225, 3);
              }
            } else {
              Sprite.drawLayer(screenGraphics, 0, 20, 0);
              Actor.setAllEnabled(false);
              Actor.setEnabledGroup(3, false);
              if (nextScene == 101) {
                enemySprite.update();
                if (enemySprite.sprite.isFinished()) {
                  enemySprite.setState(4);
                }
              }

              if (!hasMenu || nextScene == 103) {
                sprites[0].drawFrame(screenGraphics, 100, 200, 0, 0);
                if (showLevelLabel) drawText(117, 2, getText(levelLabelId), 158, 5, 20);
                if (!Actor.isHit(350, 0, 50, 45) && !Actor.isHitArea(350, 0, 50, 45)) {
                  if (SaveData.slotAValid) {
                    sprites[0].drawFrame(screenGraphics, 32, 358, 0, 0);
                  } else if (!cursorMenu.hasFlag(4) && !cursorMenu.sprite.isFinished()) {
                    cursorMenu.x = 358 + scrollX << 8;
                    cursorMenu.y = 0 + scrollY << 8;
                    cursorMenu.update();
                  } else {
                    sprites[0].drawFrame(screenGraphics, 45, 358, 0, 0);
                  }
                } else {
                  sprites[0].drawFrame(screenGraphics, 46, 358, 0, 0);
                }
              }

              if (nextScene == 103) {
                SaveData.draw();
              }

              if ((transitionMode == 202 || transitionMode == 200) && transitionMode == 200 && progressBarWidth > 100) {
                playSound(queuedSound, false);
                progressBarWidth = 0;
              }

              if (nextScene == 101) Actor.setEnabledGroup(4, false);
              SaveData.update();

              if (hasMenu && nextScene == 101) {
                if (transitionDone) {
                  setColor(fadeAlpha << 24);
                  fillRect(screenGraphics, 0, 30, 400, 180);
                  fadeAlpha -= 255 / fadeDuration;
                  if (fadeAlpha < 0) fadeAlpha = 0;
                  if (fadeAlpha == 0) transitionDone = false;
                }
                setDrawColor(0);
                fillBar(0, 0, 400, 30);
                fillBar(0, 210, 400, 30);
                if (Actor.isHit(282, 211, 115, 30)) {
                  sprites[0].drawFrame(screenGraphics, 187, 282, 211, 0);
                } else {
                  sprites[0].drawFrame(screenGraphics, 188, 282, 211, 0);
                }
                if (confirmShown && confirmLayer != null) confirmLayer.draw();
                int width = sprites[0].getWidth(187);
                drawText(118, 0, getText(5), 342 + (width >> 1), 236, 33);
              }

              if (Actor.isHit(0, 0, 50, 40)) {
                sprites[0].drawFrame(screenGraphics, 17, 0, 0, 0);
              } else {
                sprites[0].drawFrame(screenGraphics, 16, 0, 0, 0);
              }
              if (dialogSprite != null && dialogShown) dialogSprite.draw();
            }
          }

          if (messageID == 4) {
            screenVisible = false;
          }
          if (messageID == 5 && nextScene != 105) {
            screenVisible = true;
          }
          return;
        }

        case 19:
          runVersionScreen(messageID);
          return;

        case 20: {
          if (messageID == 0) {
            firstPageText = 437;
            lastPageText = 447;
            pageCount = lastPageText - firstPageText + 1 + 2;
            setScene(2, -1, false);
            clearHotspots();
            addSprite(0, 0, 400, 240, 213);
            addSprite(0, 200, 67, 40, 202);
            addSprite(15, 100, 30, 45, 205);
            addSprite(355, 100, 30, 45, 206);
            pageIndex = 0;
            sprites[117].setLineSpacing(5);
            savedFontIndex = sprites[117].getFontIndex();
            sprites[117].reset();
            if (sprites[74] == null || sprites[76] == null) {
              loadResource("/7");
              if (sprites[74] == null) sprites[74] = createSprite(74, 1, false, false);
              if (sprites[76] == null) sprites[76] = createSprite(76, 1, false, false);
              closeAndReset();
            }
            redrawNeeded = true;
          }

          if (messageID == 1) {
            if (isPopupBOpen && activeItem != null && activeItem.code == 202 && !buttonActive) {
              buttonActive = true;
              (buttonSprite = new Sprite(sprites[114], 0, 0)).setAnimation(6, 1);
              clearTouch();
            } else if (isPopupBOpen && activeItem != null && activeItem.code == 205 && !ghostActive) {
              ghostActive = true;
              (ghostSprite = new Sprite(sprites[114], 0, 0)).setAnimation(8, 1);
              ghostSprite.setPosition(30, 120);
              clearTouch();
            } else if (isPopupBOpen && activeItem != null && activeItem.code == 206 && !lockActive) {
              lockActive = true;
              (lockSprite = new Sprite(sprites[114], 0, 0)).setAnimation(7, 1);
              lockSprite.setPosition(370, 120);
              clearTouch();
            }

            if (buttonActive) buttonSprite.advance(animSpeed);
            if (ghostActive && ghostSprite != null) ghostSprite.advance(animSpeed);
            if (lockActive && lockSprite != null) lockSprite.advance(animSpeed);

            // Each action runs once its button animation has finished
            if (buttonSprite != null && buttonSprite.isFinished() && buttonActive) {
              buttonActive = false;
              buttonSprite = null;
              setSpeed(10);
              setStage(returnScreen == 10 ? 10 : 16);
              currentLabel = null;
              redrawNeeded = true;
            }
            if (ghostActive && ghostSprite != null && ghostSprite.isFinished()) {
              if (--pageIndex < 0) pageIndex = pageCount - 1;
              ghostActive = false;
              ghostSprite = null;
              redrawNeeded = true;
            }
            if (lockActive && lockSprite != null && lockSprite.isFinished()) {
              if (++pageIndex > pageCount - 1) pageIndex = 0;
              clearTouch();
              lockActive = false;
              lockSprite = null;
              redrawNeeded = true;
            }
          }

          if (messageID == 2) {
            if (redrawNeeded) {
              Graphics old = screenGraphics;
              screenGraphics = offscreenGraphics;
              if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
              sprites[0].drawFrame(screenGraphics, 170, 120, 0, 0);
              sprites[118].drawText(screenGraphics, getText(79), 200, 25, 3);
              drawCounter();
              sprites[117].setAlign(1);
              sprites[117].drawText(screenGraphics, "" + (pageIndex + 1) + "/" + pageCount, 200, 220, 17);
              screenGraphics = old;
              redrawNeeded = false;
            }
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            int leftIcon = 20;
            int rightIcon = 18;
            int offset = 0;
            if ((triggerRight || triggerLeft) && activeItem != null) {
              if (activeItem.code == 205) leftIcon++;
              else if (activeItem.code == 206) rightIcon++;
            }
            if ((System.currentTimeMillis() & 0x200L) != 0L) offset += 2;
            sprites[114].drawFrame(screenGraphics, leftIcon, 25 - offset, 120, 0);
            sprites[114].drawFrame(screenGraphics, rightIcon, offset + 375, 120, 0);
          }

          if (messageID == 3) {
            sprites[117].setFontIndex(savedFontIndex);
          }
          return;
        }

        case 21:
          dispatchAction(messageID);
          return;

        default: {
          StringBuffer sb;
          (sb = new StringBuffer()).append("State [");
          sb.append(screenId);
          sb.append("] is undefined. Message sent was: ");
          sb.append(messageID);
          break;
        }
      }
      return;
    } catch (Exception ex) {
      new StringBuffer().append("Exception from StateMachine messageID[").append(messageID).append("] and stateID[")
          .append(screenId).append("]");
      ex.printStackTrace();
      return;
    }
  }
}
