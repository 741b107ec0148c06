import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, Tables
{
   private static int lastKey;
    public static int menuIndex;
    public static int screenId;
    public static int menuMode;
    private static boolean scenePending;
    private static boolean paused;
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
    public static Sprite leftAnim;
    public static Sprite boxSprite;
    public static Sprite ghostSprite;
    public static Sprite lockSprite;
    public static int cameraX;
    public static int cameraY;
    private static boolean overlayFlag;
    private static int[] colorBuffer;
    private static int[] keyStates;
    private static String[] stringTable;
    private static int[] keyCodesA;
    private static int[] keyCodesB;
    public static final int[] animFrames;
    public static int[] activeArray;
    public static int loadStepCount;
    public static int loadProgress;
    private static int totalItems;
    private static boolean loadingDone;
    private static boolean isLoaded;
    private static boolean hasProgress;
    private static int progressStep;
    private static int progressSteps;
    public static int chapterIndex;
    private static byte[] spriteFlags;
    private static short[] spriteMasks;
    private static byte[] byteData;
    private static int[] bgTiles;
    private static int[] listItems;
    private static int[] colorTable;
    private static int[] listIndexMap;
    private static int[] listItemsCopy;
    private static int[] listValues;
    private static int listSelected;
    private static int listOffset;
    private static int listCount;
    private static int listVisibleCount;
    private static int nextAction;
    static boolean listActive;
    private static int flashTicks;
    private static boolean confirmPending;
    private static boolean gameOver;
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
    private static boolean restartRequested;
    private static boolean active;
    private static int hiscore;
	private static int combo;
	public static int frameTicks;
    private static boolean animating;
    static int exitCode;
    static boolean dirty3;
    static int delayTicks;
    static boolean flashing;
    static boolean buttonHeld;
    private static int shakeTime;
    public static int scaleFactor;
    public static Actor[] effects;
    private static int minKey;
    private static byte[][] mapRows;
    private static byte[] modelTypes;
    public static int cameraX2;
    public static int cameraY2;
    private static int mapWidth;
    public static int cutsceneId;
	public static boolean mapLoaded;
    private static byte[][][] animationData;
    private static short[] cinematicIds;
    private static short[] cinematicLengths;
    private static short[] cinematicCursors;
    private static byte[] cinematicFlags;
    public static boolean dirty4;
    private static boolean pendingTrigger;
    public static boolean hasMenu;
    private static boolean isFading;
    private static int fadeSteps;
    private static int pageCount;
    private static int pageIndex;
    private static int pageStart;
    private static int pageEnd;
    private static boolean cameraSnap;
    public static int scrollX;
    public static int scrollY;
    public static int dragX;
    public static int dragY;
    public static int pressX;
    public static int pressY;
    public static int cameraMode;
    public static int anchorX;
    public static int anchorY;
    private static int alertTimer;
    private static boolean alertShown;
    private static int[] keyCodeSequenceA;
    private static int[] keyCodeSequenceB;
    private static int[] hiscores;
    private static int hintTimer;
    private static int hintIndex;
    public static int playerIndex;
    public static boolean hintShown;
    public static boolean isCheatActive;
    public static boolean isBlinking;
    public static boolean downHeld;
    public static boolean fireHeld;
    public static boolean bombHeld;
    private static boolean pauseHeld;
    private static boolean downPressed;
    private static boolean pointerReleasedFlag;
    public static boolean effectVisible;
    public static boolean buttonActive;
    public static boolean dialogShown;
    public static boolean helpShown;
    public static boolean introShown;
    public static boolean keyF;
    public static boolean confirmShown;
    public static boolean keyH;
    public static boolean keyI;
    public static boolean isPopupBOpen;
    public static boolean isPopupCOpen;
    private static boolean keyL;
    public static boolean debugMode;
    private static Vector buttons;
    static Button activeItem;
    public static boolean dirty;
    static int msgX;
    static int msgY;
    static int bitReaderPos;
    static int msgFrames;
    private static int animCounter;
    private static int progressBarWidth;
    private static int savedCursor;
    private static int selectedLevel;
    public static int bulletCount;
    public static int bulletMax;
    private static boolean bossActive;
    private static int bobOffsetA;
    private static int bobOffsetB;
    private static Sprite bossSprite;
    private static boolean bossDefeated;
    private static boolean bossFlash;
    private static int enemyCount;
    private static int enemyLimit;
    private static boolean enemyAlive;
    private static boolean downArrowShown;
    private static int coinCount;
    private static int frameIndex;
    private static int doorCount;
    private static int baseIndex;
    private static int maxIndex;
    private static int languageIndex;
    private static boolean exitOpen;
    private static Image[] iconImages;
    public static Sprite2[] sprites;
    public static Actor player;
    public static Actor enemySprite;
    private static Actor cursorMenu;
    public static String currentText;
    private static int bgScrollX;
    private static int bgScrollY;
    public static short[] bgIndex;
    public static boolean bgVisible;
    private static boolean autoPlay;
    private static boolean exitRequested;
    static Image backBuffer;
    static Graphics offscreenGraphics;
    private static boolean hudDirty;
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    private static Graphics frontGraphics = null;
    static boolean fullRedraw;
    private static int frameTime;
    private static long lastFrameTime;
    private static long lastPaintTime;
    private static boolean forceRedraw;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static Display display;
    private static boolean needsRepaint;
    private static MIDlet midlet;
    private static int frameDelay = 1000 / 15;
    private long lastTick;
    private static int lastSound = -1;


    /** Backbuffer image */
    private static Image backImage = null;
    /** Graphics instance for the backbuffer image */
    private static Graphics backBuffer3 = null;
    private static boolean vibrateOn = true;
    static int animSpeed;
    private static long lastTime;
    private static int accumulatedMs;
    static int frameCount;
    static GameCanvas instance;
    private static byte[] dataA;
    private static byte[] dataB;
    private static int noKey = -9999;
    private static int fadeTimer;
    private static Hashtable cacheA;
    private static Hashtable cacheB;
    private static int fontSize = 24;
	private static int fixedOne = 1 << 8;
    private static Random random;
	static int frameIndexA;
	static int frameIndexB;
	private static int viewWidth = 1 << 8;
	private static int viewHeight = 804;
    private static String baseUrl;
    private static InputStream currentStream;
    private static int readCount;
    private static byte[] memoryData;
    private static int memoryOffset;
    private static int flagsA;
    private static short pageSeed;
    private static int[] intArrayA;
    private static short blockCount;
    private static short[] blockStarts;
    private static int currentBlock;
    static int lastFlags;
    private static boolean hasLastByte;
    private static byte[] byteArrayA;
	private static byte[][] bufferData;
	private static int bytesRead = 0;
	private static String charset = "UTF-8";
    private static int[] intArrayB;
    private static byte[][] byteMatrixB;
    private static int[] entryCounts;
    private static int[][] entryOffsets;
    private static String englishCode = "EN";
    private static String germanCode = "DE";
    private static String frenchCode = "FR";
    private static String italianCode = "IT";
    private static String langES = "ES";
    private static String brazilianCode = "BR";
    private static String langPT = "PT";
    private static String japaneseCode = "JP";
    private static String chineseCode = "CN";
    private static String koreanCode = "KR";
    private static String langRU = "RU";
    private static String langTR = "TR";
    private static String langPL = "PL";
    private static String czechCode = "CZ";
    private static String dutchCode = "NL";

    private static int[][] charRanges = {
            {4096, 4108, 4144, 4156, 4180, 4264, 4312, 4732},
            {4204, 4228, 4276, 4372, 4408, 4552, 4732},
            {4288, 4384, 4420, 4432, 4540, 4588, 4732},
            {4240, 4468, 4480, 4504, 4648, 4672, 4696, 4732}};

    private static short[] tableA = {2049, 2050, 2596, 2090, 2091, 2092, 2093, 2094, 2273, 2285, 2205, 2288, 2206,
            2265, 2259, 2260, 2261, 2262, 2292, 2095, 2096, 2097, 2098, 2099, 2100, 2231, 2118, 2106, 2107, 2108,
            2110, 2111, 2112, 2121, 2122, 2203, 2200, 2123, 2124, 2125, 2126, 2127, 2128, 2129, 2130, 2131, 2132,
            2133, 2134, 2287, 2293, 2163, 2164, 2165, 2166, 2167, 2168, 2169, 2182, 2183, 2184, 2185, 2186, 2187,
            2188, 2290, 2272, 2266, 2268, 2135, 2136, 2137, 2138, 2139, 2142, 2143, 2144, 2145, 2212, 2235, 2291, 2230,
            2152, 2267, 2154, 2269, 2239, 2241, 2243, 2102, 2207, 2170, 2171, 2172, 2173, 2174, 2175, 2176, 2177, 2178,
            2179, 2180, 2181, 2189, 2190, 2270, 2271, 2101, 2232, 2252, 2251, 2250, 2253, 2254, 2255, 2256, 2215, 2216,
            2217, 2218, 2219, 2120, 2244, 2248, 2245, 2246, 2249, 2208, 2088, 2105, 2117, 3109, 3110, 3111, 3112, 3113,
            3114, 3115, 3116, 3117, 3017, 2289, 3118};

    private static short[] tableB = {2307, 2308, 2309, 2310, 2311, 2312, 2314, 2315, 2316, 2317, 2318, 2319, 2305,
            2328, 2329, 2330, 2331, 2332, 2333, 2357, 2360, 2369, 2370, 2372, 2373, 2374, 2375, 2494, 2495, 2500,
            2501, 2320, 2322, 2323, 2324, 2325, 2326, 2334, 2361, 2362, 2363, 2364, 2365, 2366, 2367, 2368, 2376,
            2387, 2492, 2493, 2496, 2491, 2306, 2335, 2336, 2337, 2338, 2340, 2341, 2521, 2522, 2523, 2524, 2525,
            2526, 2527, 2528, 2342, 2343, 2344, 2388, 3122, 2285, 2498, 2499, 2502, 2497, 2503, 2504, 2296, 2297,
            2298, 2299, 2300, 2301, 2302, 2303, 2304, 2346, 2349, 2350, 2106, 2384, 2194, 2195, 2385, 2050, 3118};

    private static short[] tableC = {2398, 2399, 2400, 2401, 2402, 2403, 2404, 2428, 2429, 2430, 2431, 2432, 2433,
            2434, 2435, 2436, 2437, 2438, 2439, 2474, 2483, 2488, 2489, 2508, 2509, 2514, 2515, 2396, 2397, 2405,
            2423, 2424, 2425, 2426, 2427, 2440, 2466, 2467, 2468, 2469, 2470, 2471, 2472, 2473, 2484, 2486, 2487,
            2490, 2506, 2507, 2510, 2505, 2512, 2513, 2516, 2511, 2285, 2503, 2504, 2389, 2390, 2391, 2392, 2393,
            2394, 2395, 2529, 2441, 2442, 2443, 2444, 2445, 2446, 2447, 2448, 2449, 2450, 2451, 2452, 2453, 2454,
            2455, 2456, 2457, 2458, 2459, 2460, 2461, 2462, 2463, 2464, 2465, 2475, 2476, 2477, 2478, 2479, 2480,
            2481, 2482, 2106, 2313, 2327, 2347, 2371, 2406, 2407, 2408, 2409, 2410, 2411, 2194, 2195, 3122, 2050,
            2252, 2517, 2519, 3118};

    private static short[] tableD = {3006, 3007, 3008, 3009, 3010, 3017, 3037, 3038, 3015, 3016, 3023, 3024, 3025,
            3026, 3027, 3028, 3029, 3030, 3031, 3032, 3033, 3034, 3035, 3036, 3053, 3054, 3055, 3056, 3047, 3048,
            3049, 3050, 3051, 3052, 3039, 3040, 3041, 2999, 3043, 3044, 3045, 3046, 3080, 3083, 3084, 3079, 3088,
            3096, 3097, 2640, 2656, 2657, 2670, 2661, 2663, 2665, 2666, 2667, 2668, 2669, 2671, 2662, 2675, 2672,
            2673, 2624, 2625, 2626, 2627, 2628, 2629, 2630, 2631, 2633, 2634, 2677, 2678, 2679, 2680, 2681, 2682,
            2722, 3101, 3102, 3103, 3104, 3105, 3106, 3107, 3108, 3109, 3110, 3111, 3112, 3113, 3114, 3115, 3116,
            3117, 3012, 3013, 3014, 3020, 3021, 3022, 2567, 2568, 2569, 2570, 2571, 2572, 3058, 3059, 3060, 3061,
            3062, 3063, 3064, 3065, 3066, 3067, 3068, 3069, 3070, 3071, 3072, 3073, 3074, 3075, 3076, 3077, 2598,
            2596, 2639, 2659, 2660, 2676, 2287, 2232, 2106, 3089, 3090, 3091, 3092, 3093, 3094, 3095, 3100, 2276,
            2050, 2275, 3118};


    private static RecordStore recordStore;
    private static int color;

    static
    {
        cameraX = -1;
        cameraY = -1;
        overlayFlag = false;
        colorBuffer = null;
        keyStates = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 39, 141, 34};
        stringTable = new String[]{"/9", "/10", "/11", "/12"};
        keyCodesA = new int[]{44, 40, 6, 140, 0, 2, 41, 0, 42};
        keyCodesB = new int[]{40, 6, 140, 0, 2, 41, 0};
        animFrames = new int[]{22, 21, 20, 24};
        bgTiles = new int[]{95, 64, 72, 75, 70, 78, 97, 122, 83};
        listItems = new int[]{96, 78, 61, 83};
        (new int[1])[0] = 29;
        int[] sparePair = {6, 7};
        colorTable = new int[]{29, 79, 86, 81};
        (new int[1])[0] = 0;
        int[] spareCodes = {66, 67};
        listIndexMap = new int[9];
        listValues = new int[20];
        listActive = true;
        flashTicks = 0;
        commandTable = new int[750];
        // record sizes in bytes: byte arrays count once, int arrays four times
        extraSize = 8 + GameData.savedFlags.length + (GameData.savedValues.length << 2) + (Actor.savedX.length << 2)
                + (Actor.savedY.length << 2) + (Actor.savedState.length << 2) + 4 + 4 + (commandTable.length << 2);
        levelCount = 4 + (GameData.levelScores.length << 2);
        markerCount = 0;
        exitCode = 0;
        flashing = false;
        buttonHeld = false;
        mapRows = new byte[][]{{68, 32, 6, 7, 9, 49, 46}, {106, 51, 35, 52, 54, 55}, {106, 51, 35, 52, 54, 55, 107, 39},
                {39, 38, 67, 40}};
        modelTypes = new byte[]{1, 2, 2, 3};
        keyCodeSequenceA = new int[]{8, 14, 13, 14, 9, 9};
        keyCodeSequenceB = new int[]{12, 8, 10, 10, 8};
        hiscores = new int[]{210, 311, 210, 210, 311};
        downHeld = false;
        fireHeld = false;
        bombHeld = false;
        pauseHeld = false;
        downPressed = false;
        pointerReleasedFlag = false;
        effectVisible = false;
        buttonActive = false;
        dialogShown = false;
        helpShown = false;
        introShown = false;
        keyF = false;
        confirmShown = false;
        keyH = false;
        keyI = false;
        isPopupBOpen = false;
        isPopupCOpen = false;
        keyL = false;
        debugMode = true;
        buttons = new Vector<>(10);
        activeItem = null;
        dirty = false;
        msgX = 0;
        msgY = 0;
        bitReaderPos = 0;
        msgFrames = 0;
        animCounter = 0;
        progressBarWidth = 0;
        savedCursor = 0;
        bossActive = false;
        bobOffsetA = 200;
        bobOffsetB = 200;
        bossDefeated = false;
        bossFlash = false;
        enemyCount = 0;
        coinCount = 0;
        frameIndex = 0;
        doorCount = 0;
        baseIndex = 0;
        maxIndex = 0;
        hudDirty = false;
    }

    public static void setStage(int stage)
    {
        menuMode = stage;
        scenePending = true;
    }

}
