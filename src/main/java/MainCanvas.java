import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas
  implements Runnable, GameDefs
{
  public static int sceneIndex;
  private static Sprite menuSpriteA;
  private static Sprite menuSpriteB;
  public static Sprite selectSpriteA;
  public static Sprite selectSpriteB;
  private static Sprite optionSprite;
  public static Sprite softkeySprite;
  public static Sprite spareSprite;
  public static Sprite dialogSprite;
  public static Sprite leftAnim;
  public static Sprite boxSprite;
  public static Sprite ghostSprite;
  public static Sprite lockSprite;
  public static int cameraX;
  public static int cameraY;
  private static boolean overlayFlag;
  private static int[] colorBuffer;
  private static int[] backBuffer2;
  private static String[] stringTable;
  public static int[] activeArray;
  public static int nextState;
  public static int loadProgress;
  private static int totalItems;
  private static boolean isLoaded;
  private static boolean hasProgress;
  private static int progressStep;
  private static int progressSteps;
  public static int chapterIndex;
  // per-sprite request flags: 1 load, 2 unload, 4 pending; 0x8, 0x10, 0x20 are load options
  private static byte[] spriteIndex;

  private static short[] pageOffsets;
  // per-sound request flags
  private static byte[] byteData;
  private static int[] extraValues;
  private static int[] cooldowns;
  private static int[] recordIds;
  private static int[] listValues;
  private static int selectedIndex;
  private static int listScrollOffset;

  private static int rowCount;
  private static int colCount;
  static boolean redrawNeeded;
  public static boolean optionFlag;
  private static boolean isRestarting;
  static boolean pendingFlag;
  private static byte[][] mapRows;
  private static byte[] mapPalette;
  public static int cameraX2;
  public static boolean mapLoaded;
  public static boolean repaintNeeded;
  private static boolean isFading;
  private static int itemCount;
  private static int maxX;
  private static int pageCount;
  private static int maxY;
  private static boolean cameraSnap;
  public static int cameraMode;
  public static int x;
  public static int y;
  private static boolean alertShown;
  public static boolean downHeld;
  public static boolean fireHeld;
  public static boolean buttonActive;
  private static Vector objectQueue;
  static GameItem activeItem;
  private static int savedCursor;
  private static int languageIndex;
  private static Image[] iconImages;
  public static Sprite2[] sprites;
  public static Actor player;
  public static Actor enemySprite;
  private static Actor cursorMenu;
  public static Graphics screenGraphics = null;
  static MainCanvas instance;

  public static void setOverlayTarget(int rightKey, int leftKey, boolean flag)
  {
    cameraX = leftKey;
    cameraY = rightKey;
    Hud.dirtyFlags |= Hud.softkeyFlag;
    overlayFlag = flag;
  }

  private static void drawSoftkeys()
  {
    if ((sprites == null) || (sprites[118] == null))
      return;
    sprites[118].selectPalette(0);

    // draw the left softkey
    if ((cameraX != -1) && (cameraX != -2) && (cameraX != -3) && (cameraX == 4)) {
      if (((!fireHeld) && (!downHeld)) || (activeItem == null) || (activeItem.kind != 303))
        sprites[74].paintFrame(screenGraphics, 98, 330, 202, 0);
      else {
        sprites[74].paintFrame(screenGraphics, 99, 330, 202, 0);
      }
      if ((Hud.showOverlay) && (Hud.overlay != null))
        Hud.overlay.draw();
    }
    // draw the right softkey
    if ((cameraY != -1) && (cameraY != -2) && (cameraY != -3) && (cameraY == 2))
    {
      if (buttonActive)
      {
        softkeySprite.setPosition(0, 202);
        softkeySprite.draw();
      }
      else if ((fireHeld) || (downHeld))
      {
        if ((activeItem != null) && (activeItem.kind == 202))
          sprites[114].paintFrame(screenGraphics, 17, 0, 202, 0);
        else
          sprites[114].paintFrame(screenGraphics, 16, 0, 202, 0);
      }
      else {
        sprites[114].paintFrame(screenGraphics, 16, 0, 202, 0);
      }
    }
  }

  static void clearOverlay()
  {
    cameraY = -1;
    overlayFlag = false;
  }

  // executes one step of the current loading sequence
  private static void runLoadStep()
  {
    try
    {
      switch (activeArray[loadProgress])
      {
      case 0:
        closeAndReset();
        break;
      case 30:
        new StringBuffer().append("/").append(languageCode(languageIndex));
        break;
      case 6:
        loadResource("/7");
        break;
      case 1:
        loadResource("/2");
        break;
      case 2:
        loadResource("/8");
        break;
      case 24:
        if (sprites[115] == null)
        {
          loadResource("/4");
          sprites[115] = createSprite(2, 1, true, false);
          closeAndReset();
        }
        break;
      case 37:
        loadResource("/1");

        loadObject(0);
        loadObject(1);
        closeAndReset();

        break;
      case 39:
        loadStringPool("/0");

        SoundPlayer.init(17);
        for (int i = 0; i < 17; i++)
          if (!SoundPlayer.isLoaded(i + 0))
            byteData[(i + 0)] = 1;

        break;
      case 44:
        String path = new StringBuffer().append("/").append(languageCode(languageIndex)).toString();

        loadFontSet(path, 1);

        loadFontSet(path, 2);
      case 40:
        sprites[115] = null;

        for (int i = 0; i < 3; i++)
          setSpriteFlags(i + 3, 1, 0, 24);

        setSpriteFlags(2, 1, 0, -25);

        for (int i = 0; i < 4; i++)
        {
          if ((i + 41 == 48) && ((chapterIndex == 0) || (chapterIndex == 1) || (chapterIndex == 2) || (chapterIndex == 3)))
          {
            continue;
          }

          if ((i + 41 == 45) && ((chapterIndex == 0) || (chapterIndex == 1)))
          {
            continue;
          }

          if ((i + 41 == 44) && ((chapterIndex == 0) || (chapterIndex == 1) || (chapterIndex == 3)))
          {
            continue;
          }

          if ((i + 41 == 50) && (chapterIndex == 0))
            continue;
          setSpriteFlags(i + 41, 1, 0, 24);
        }

        for (int i = 0; i < mapRows[chapterIndex].length; i++)
        {
          int spriteId = mapRows[chapterIndex][i];
          setSpriteFlags(spriteId, 1, 0, 24);
        }

        setSpriteFlags(0, 1, 0, 88);
        setSpriteFlags(71, 1, 0, -25);
        setSpriteFlags(31, 1, 0, 24);
        setSpriteFlags(30, 1, 0, 24);
        setSpriteFlags(34, 1, 0, 24);
        setSpriteFlags(69, 1, 0, 24);
        setSpriteFlags(33, 1, 0, 24);
        if (sprites[74] == null)
          setSpriteFlags(74, 1, 0, -25);
        setSpriteFlags(75, 1, 0, -25);
        setSpriteFlags(109, 1, 0, 24);

        break;
      case 41:
        Sprite.initLayers(400, 220, 20, 20);

        sprites[121] = createSprite(0, 1, false, false);

        int k = 1;
        if ((chapterIndex == 2) || (chapterIndex == 4))
          k = 2;
        sprites[119] = createSprite(mapPalette[chapterIndex], k, true, false);
        if ((chapterIndex == 2) || (chapterIndex == 4))
        {
          sprites[119].selectPalette(1);
        }

        initImages();

        break;
      case 36:
        nextState = 5;

        break;
      case 42:
        if (isRestarting)
          cameraX2 = 101;
        else
          setState(105);

        if (cameraX2 == 105)
        {
          resetUnlocks();
          resetLevelState();
          queueCommand(-1, true);
        }
        else
        {
          resetLevelState();

          int j = chapterIndex;
          if (chapterIndex >= 5)
            j -= 2;
          else if (chapterIndex >= 2)
            j--;

          savedCursor = (j + 2);
        }

        loadResource(stringTable[chapterIndex]);

        byte[] mapSprites = readBlock(0);

        byte[] mapCinematics = readBlock(1);

        byte[] layerTiles = readBlock(2);

        byte[] layerFlags = readBlock(3);

        byte[] layerExtra = readBlock(4);

        Sprite.loadLayer(0, layerTiles, layerFlags, layerExtra, sprites[119], 0, 16, 1, 1, true);

        byte[] backTiles = readBlock(5);

        byte[] backFlags = readBlock(6);

        Sprite.loadPlainLayer(3, backTiles, backFlags, null, sprites[121], false, 16, 1, 1);

        Actor.initAll();
        closeAndReset();

        itemCount = 0;
        maxX = (Sprite.layerWidth(3) - 400);
        pageCount = 0;
        maxY = (Sprite.layerHeight(3) - 240);

        if (!isRestarting)
          Actor.selectedId = -1;
        SaveData.activeFlag = false;

        loadSprites(mapSprites);
        loadCinematics(mapCinematics);

        Actor.current = null;
        SaveData.reset();

        mapLoaded = false;

        if (enemySprite == null)
          enemySprite = new Actor();
        if (cursorMenu == null)
          cursorMenu = new Actor();
        enemySprite.sprite = new Sprite(sprites[31], 120, 120);
        enemySprite.sprite.setAnimation(3, 1);
        enemySprite.setState(4);

        cursorMenu.sprite = new Sprite(sprites[0], 120, 120);
        cursorMenu.sprite.setAnimation(9, 1);
        cursorMenu.setState(4);

        SaveData.partner.sprite = new Sprite(sprites[2], 120, 120);

        SaveData.effect.sprite = new Sprite(sprites[0], 120, 120);
        SaveData.effect.sprite.setAnimation(34, -1);
        alertShown = false;
        isFading = false;

        isRestarting = false;

        repaintNeeded = false;
        if (player != null)
        {
          cameraMode = 2;
          cameraSnap = true;

          updateCamera();

          cameraMode = 0;
        }
        break;
      case 35:
        if (menuSpriteA == null)
          menuSpriteA = new Sprite(sprites[114], 0, 0);
        if (menuSpriteB == null)
          menuSpriteB = new Sprite(sprites[114], 0, 0);

        menuSpriteB.setAnimation(1, -1);
        menuSpriteA.setAnimation(0, -1);

        if (leftAnim == null)
          leftAnim = new Sprite(sprites[114], 0, 0);
        if (boxSprite == null)
          boxSprite = new Sprite(sprites[114], 0, 0);
        if (ghostSprite == null)
          ghostSprite = new Sprite(sprites[114], 0, 0);
        if (lockSprite == null)
          lockSprite = new Sprite(sprites[114], 0, 0);

        if (selectSpriteA == null)
          selectSpriteA = new Sprite(sprites[114], 0, 0);
        if (selectSpriteB == null)
          selectSpriteB = new Sprite(sprites[114], 0, 0);

        selectSpriteB.setAnimation(5, -1);
        selectSpriteA.setAnimation(4, -1);

        if (optionSprite == null)
          optionSprite = new Sprite(sprites[114], 0, 0);

        if (softkeySprite == null)
          softkeySprite = new Sprite(sprites[114], 0, 0);

        if (dialogSprite == null)
          dialogSprite = new Sprite(sprites[0], 0, 0);
        break;
      default:
        break;
      case 21:
        Sprite.releaseLayer(0);
        Sprite.releaseLayer(1);
        Sprite.releaseLayer(2);
        Sprite.releaseLayer(3);

        sprites[119].release();
        sprites[119] = null;

        break;
      case 22:
        Actor.removeAll();

        clearSprites();
        unloadCinematics();

        player = null;
        SaveData.target.sprite = null;
        SaveData.targetActive = false;
        SaveData.targetIndex = -1;
        SaveData.targetSlot = -1;

        break;
      case 20:
        queueAllSprites();

        applySpriteEntries();
        break;

      case 34:
        loadResource("/5");
        byte[] imageData = readBlock(0);
        iconImages[1] = Image.createImage(imageData, 0, imageData.length);

        closeAndReset();

        DisplayHelper.show(GloftARTW.instance, instance, 400, 240);

        break;

      case 140:
        if (!hasProgress)
        {
          hasProgress = true;
          progressSteps = countSpriteFlagged();
          new StringBuffer().append("[0/").append(progressSteps).append("] - EXECUTE SPRITE REQUESTS");
        }

        hasProgress = handleSpriteRequests();

        break;
      case 141:
        if (!hasProgress)
        {
          hasProgress = true;
          progressSteps = countSoundFlagged();
          new StringBuffer().append("[0/").append(progressSteps).append("] - EXECUTE SOUND REQUESTS");

          loadResource("/3");
        }

        hasProgress = handleSoundRequests();

        if (!hasProgress)
        {
          closeAndReset();
        }

        if (!hasProgress);
      }
      System.gc();
      try
      {
        Thread.sleep(50L);
      } catch (Exception ignored) {
      }
    }
    catch (Exception ignored)
    {
    }

    if (!isLoaded)
    {
      if (hasProgress)
      {
        progressStep += 1;
      }
      else
      {
        loadProgress += 1;

        progressStep = 0;
        if (loadProgress >= totalItems)
          isLoaded = true;
      }
    }
  }

  public static Sprite2 createSprite(int resource, int palettes, boolean cache, boolean freeAfter)
  {
    return buildSprite(resource, palettes, cache, freeAfter, false);
  }

  private static Sprite2 buildSprite(int resource, int palettes, boolean cache, boolean freeAfter, boolean keepSource)
  {
    Sprite2 sprite = new Sprite2();
    sprite.load(readBlock(resource), 0);

    if (keepSource) {
      sprite.setKeepSource(true);
    }

    // build a cache for every palette bit that is set
    for (int i = 0; palettes >> i != 0; i++)
    {
      if ((palettes >> i & 0x1) == 0)
        continue;
      if (cache)
      {
        sprite.buildCache(i, 0, -1, -1);
      }
    }

    if ((cache) && (freeAfter)) {
      sprite.freeData();
    }

    return sprite;
  }

  private static boolean handleSpriteRequests()
  {
    boolean done = false;
    boolean stop = false;

    int j = findSpriteFlagged(0);
    if (j == -1) {
      done = true;
    }

    while (!done)
    {
      stop = !processSpriteEntry(j);
      j = findSpriteFlagged(j + 1);
      done = (stop) || (j == -1);
    }

    if (j >= 0)
      return true;

    return false;
  }

  private static void applySpriteEntries()
  {
    for (int j = findSpriteFlagged(0); j != -1; j = findSpriteFlagged(j))
      processSpriteEntry(j);
  }

  private static boolean processSpriteEntry(int index)
  {
    boolean result = false;

    if ((spriteIndex[index] & 0x1) != 0)
    {
      if (sprites[index] == null)
      {
        boolean cache = (spriteIndex[index] & 0x8) != 0;

        boolean freeAfter = (spriteIndex[index] & 0x10) != 0;
        boolean keepSource = (spriteIndex[index] & 0x20) != 0;

        sprites[index] = buildSprite(index, pageOffsets[index], cache, freeAfter, keepSource);

        spriteIndex[index] &= -8;
      }
      else
      {
        spriteIndex[index] &= -8;
      }
    }
    else if ((spriteIndex[index] & 0x2) != 0)
    {
      if ((pageOffsets[index] & 0xFFFF) == 65535)
      {
        sprites[index].release();
        sprites[index] = null;
        spriteIndex[index] = 0;
      }
      else
      {
        int mask = getSpriteMask(index);

        for (int j = 0; j < 16; j++)
        {
          if ((mask & pageOffsets[index] & 1 << j) == 0)
            continue;
          sprites[index].releaseCache(j, -1);
        }

        spriteIndex[index] &= -3;
      }

      pageOffsets[index] = 0;

      result = true;
    }
    else if ((spriteIndex[index] & 0x4) != 0)
    {
      result = true;
    }

    return result;
  }

  private static void queueAllSprites()
  {
    for (int i = 0; i < 112; i++)
    {
      if ((i == 1) || ((spriteIndex[i] & 0x44) != 0))
        continue;
      setSpriteFlags(i, 65535, 1, 0);
    }
  }

  // mode 0 requests a load, mode 1 an unload; options go into the upper flag bits
  private static void setSpriteFlags(int index, int palettes, int mode, int options)
  {
    if (mode == 0)
    {
      int missingPalettes = 0;
      int missingOptions = 0;
      missingPalettes = (~getSpriteMask(index) & palettes) != 0 ? 1 : 0;
      missingOptions = (~(spriteIndex[index] & 0xFFFFFFF8) & options) != 0 ? 1 : 0;

      if ((sprites[index] != null) && (missingPalettes == 0) && (missingOptions == 0))
        return;
    }
    else if (mode == 1)
    {
      if ((spriteIndex[index] & 0x1) != 0)
        spriteIndex[index] = 0;

      if (sprites[index] == null)
      {
        return;
      }
    }

    spriteIndex[index] = (byte)(options | 1 << mode);
    pageOffsets[index] = (short)palettes;
  }

  private static int findSpriteFlagged(int start)
  {
    for (int i = start; i < 123; i++)
    {
      if ((spriteIndex[i] & 0x3) != 0)
        return i;
    }
    return -1;
  }

  private static int countSpriteFlagged()
  {
    int i = 0;

    for (int j = 0; j < 123; j++)
    {
      if ((spriteIndex[j] & 0x1) != 0)
        i++;
    }
    return i;
  }

  private static int getSpriteMask(int index)
  {
    if (sprites[index] == null) {
      return 0;
    }
    int i = 0;
    for (int j = 0; j < 16; j++)
      if ((sprites[index].isCached(j)) || (((spriteIndex[index] & 0x20) != 0) && (sprites[index].hasSource(j))))
      {
        i |= 1 << j;
      }
    return i;
  }

  private static boolean handleSoundRequests()
  {
    boolean done = false;
    boolean stop = false;

    int k = findSoundFlagged(0);
    if (k == -1) {
      done = true;
    }

    while (!done)
    {
      stop = !handleSoundEntry(k);

      k = findSoundFlagged(k + 1);
      done = (stop) || (k == -1);
    }

    if (k >= 0)
      return true;

    return false;
  }

  private static boolean handleSoundEntry(int index)
  {
    boolean result = false;

    if (byteData[index] == 0)
    {
      return true;
    }

    if ((byteData[index] & 0x5) != 0)
    {
      if (SoundPlayer.isLoaded(index))
      {
        return true;
      }
      try
      {
        SoundPlayer.load(index);

        byteData[index] &= -2;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      result = false;
    }
    else if ((byteData[index] & 0xA) != 0)
    {
      if (!SoundPlayer.isLoaded(index))
      {
        return true;
      }
      try {
        SoundPlayer.unload(index);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      result = true;
    }

    return result;
  }

  private static int findSoundFlagged(int start)
  {
    for (int i = start; i < 17; i++)
    {
      if (byteData[i] != 0)
        return i;
    }
    return -1;
  }

  private static int countSoundFlagged()
  {
    int i = 0;

    for (int j = 0; j < 17; j++)
    {
      if ((byteData[j] & 0x1) != 0)
        i++;
    }
    return i;
  }

  private static void setListItems(int listId, int[] items, int visibleRows)
  {
    redrawNeeded = true;

    recordIds = items;

    rowCount = items.length;

    for (int i = 0; i < rowCount; i++)
      listValues[i] = items[i];

    listScrollOffset = 0;
    colCount = visibleRows;

    selectedIndex = (listId < 0 ? 0 : cooldowns[listId]);
    if (selectedIndex > rowCount) {
      selectedIndex = 0;
    }
    if (selectedIndex > colCount - 1)
      listScrollOffset = (selectedIndex - (colCount - 1));
  }

  private static void removeListItem(int item, boolean remove)
  {
    int shift = 0;

    for (int j = 0; j < rowCount; j++)
    {
      if (listValues[j] == item)
      {
        listValues[j] |= -2147483648;
        if (remove) {
          shift = 1;
        }
      }

      if (shift == 0)
        continue;
      listValues[j] = listValues[(j + 1)];
    }

    if (shift != 0)
    {
      rowCount -= 1;

      if (selectedIndex > rowCount) {
        selectedIndex = 0;
      }
      if (selectedIndex > colCount - 1)
        listScrollOffset = (selectedIndex - (colCount - 1));
    }
  }

  private static void replaceListItem(int oldValue, int newValue)
  {
    for (int i = 0; i < rowCount; i++)
    {
      if (listValues[i] != oldValue)
        continue;
      listValues[i] = newValue;
      return;
    }
  }
}
