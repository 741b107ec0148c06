/*
 * Runs the whole game on one full-screen MIDP canvas, driven by a thread loop. Each pass of run()
 * repaints, latches key and touch input for the frame, applies a screen change queued by setScreen
 * and sends numbered messages to handleStateMessage, which switches on screenId. Gameplay state
 * lives in static fields shared with Actor, Config, SaveData, Sprite and Sprite2. The loading
 * screen runs one step of a loadSteps list per frame, and the map scene drives actors, cinematics
 * and the camera. Resource packs, text tables and the save record are read through static helpers,
 * and drawing helpers turn the 400x240 layout into rotated device coordinates.
 */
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
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;

/**
 * The class implements Runnable so that run() can serve as the game loop thread, which startThread
 * creates. Nearly every field and helper is static, and the one canvas object is kept in instance
 * so that other code can reach it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the run loop at each screen switch to the id of the screen being left, the same value
     * that prevState receives.
     */
    public static int menuIndex;
    /**
     * Id of the screen whose branch handleStateMessage runs. Only the run loop changes it, and
     * only when a setScreen request is pending.
     */
    public static int screenId;
    /**
     * Screen requested by setScreen, or -1 when none is pending. The run loop reads it only after
     * the old screen's leave message, so a setScreen call made inside that leave message replaces
     * the request.
     */
    public static int pendingScreen;
    private static boolean screenPending;
    /**
     * Set after each switch, and by the constructor for the first screen, so that the next loop
     * pass resets frameCounter and elapsedTime and sends the enter message.
     */
    private static boolean enterPending;
    /**
     * Frames since the current screen was entered. Blinking uses it (frameCounter % 10 < 5), and
     * the chapter card ignores taps while it is 6 or less.
     */
    private static int frameCounter;
    /**
     * Milliseconds since the current screen was entered, summed from animSpeed. The splash screen
     * waits until it passes 2000 before loading fonts and texts.
     */
    public static int elapsedTime;
    /**
     * Idle arrow animations that drawMenu shows when the list can scroll further. They are created
     * from sprite 114 in load step 35, and screens reposition them each update.
     */
    private static Sprite scrollUpArrow;
    private static Sprite scrollDownArrow;
    /**
     * Press animation of a menu row. While it runs, rowPressed stays true, and the selected entry
     * is acted on only after drawMenu finishes the animation and clears rowPressed.
     */
    private static Sprite rowAnim;
    /**
     * Press animations of the dialog's yes and no buttons. The run loop closes the dialog only
     * after the one that was tapped has finished.
     */
    public static Sprite yesAnim;
    public static Sprite noAnim;
    public static Sprite pauseAnim;
    public static Sprite cursorSprite;
    public static Sprite skipAnim;
    public static Sprite scrollUpAnim;
    public static Sprite scrollDownAnim;
    public static Sprite prevPageAnim;
    public static Sprite nextPageAnim;
    /**
     * Soft key choices set through setSoftKeys; -1 hides a key. drawSoftkeys draws only left value
     * 4 (the sprite 74 button) and right value 2 (the back button), so other values show nothing.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    /**
     * Third argument of setSoftKeys. Paint saves it and restores it around dialog drawing.
     */
    private static boolean overlayFlag;
    private static int[] colorBuffer;
    /**
     * Load list for startup, which runInLoadStep-style processing runs one entry per frame through
     * runLoadStep. Values without a case in runLoadStep do nothing but still advance the progress
     * bar.
     */
    private static int[] bootSteps;
    /**
     * Resource names of the per-chapter map packs, indexed by chapterIndex. Their count also sets
     * how many buttons the chapter select screen creates.
     */
    private static String[] chapterPacks;
    /**
     * Teardown list used when leaving a stage for the main menu: remove actors (22), release map
     * layers (21), unload sprites (20), then make sure the menu backdrop sprite exists (24).
     */
    public static final int[] quitSteps;
    /**
     * Step list the loading screen works through. The loading screen compares it by identity with
     * bootSteps and chapterSteps to choose what to draw.
     */
    public static int[] loadSteps;
    private static int loadStepCount;
    /**
     * Set on entering the loading screen. Together with isLoaded it lets the update switch to
     * nextState exactly once.
     */
    private static boolean loadingDone;
    /**
     * Becomes true when loadStepIndex reaches loadStepCount.
     */
    private static boolean isLoaded;
    /**
     * True while a step that spans several frames (140 or 141) is still working. During that time
     * loadStepIndex holds and progressStep counts the sub-steps.
     */
    private static boolean stepInProgress;
    /**
     * Sub-step counter and sub-step total for the current multi-frame step. The loading bar uses
     * them to advance within one step's share of its width.
     */
    private static int progressStep;
    private static int progressSteps;
    /**
     * Chapter being played. It selects the map pack, the tileset, the sprite list, the text lists
     * and the music, and it is saved in byte 8. A value above 6 makes updatePhase start the
     * ending.
     */
    public static int chapterIndex;
    // per-sound request flags
    private static byte[] soundRequests;
    /**
     * Text ids of the main menu entries. setupMenu copies them into itemValues, where flag bits
     * above bit 27 can be added.
     */
    private static int[] mainMenuItems;
    /**
     * Deferred action for handleAction: 0 none, 1 go to the loading screen, 2 open the prepared
     * dialog, 3 close the dialog and apply its answer, 4 go to nextState.
     */
    private static int nextAction;
    /**
     * Counts the frames on which drawMenu has repainted the rows into the back buffer since
     * redrawNeeded was set.
     */
    private static int redrawFrames;
    /**
     * While true, the run loop handles the yes and no buttons instead of calling the screen's
     * update, and paint draws the dialog over the screen.
     */
    private static boolean dialogOpen;
    /**
     * 0 is a plain message box from showMessage, 1 a yes/no question from showQuestion.
     */
    private static int dialogType;
    /**
     * Text id of the open question, or -1 for a message. After dialogClosed, screens compare it
     * together with dialogAnswer.
     */
    private static int dialogId;
    private static String currentLabel;
    /**
     * 0 after yes, 1 after no, 2 while no choice has been made.
     */
    private static int dialogAnswer;
    private static boolean dialogCancellable;
    /**
     * Text height measured by Sprite2.getTextHeight after measureText. The dialog box height is
     * derived from it.
     */
    private static int dialogTextHeight;
    /**
     * Five ints per tracked actor (id, state, x, y, animation), so 750 ints hold 150 actors.
     * clearSaveMarkers fills every int with -1.
     */
    private static int[] saveMarkers;
    public static boolean saveExists;
    public static boolean isTutorial;
    private static boolean gameCompleted;
    private static int extraSize;
    private static int tailSize;
    /**
     * The whole save record. Header bytes 3..6 hold flags, progress starts at byte 8, and the tail
     * starts at 8 + extraSize.
     */
    private static byte[] saveBuffer;
    /**
     * Number of ints of saveMarkers in use, always a multiple of 5.
     */
    private static int markerCount;
    /**
     * Chosen in the sound question at startup and toggled in the options. Every sound call does
     * nothing while it is false, and saveGame writes it to byte 9.
     */
    private static boolean soundEnabled;
	public static int frameTicks;
    /**
     * Alpha of the fade overlay. The map paint lowers it by 255 / fadeSteps each frame while
     * isFading is set.
     */
    static int fadeAlpha;
    static boolean showZoneText;
    static int zoneTextId;
    static boolean miniGameWon;
    static boolean miniGameLost;
    /**
     * Bit set that loadCinematics fills from the ids of type-3 tracks.
     */
    private static int shakeTime;
    /**
     * Map actors kept sorted by id so that findActor can search them. Slots from 0 up to
     * actorCount are live.
     */
    public static Actor[] actors;
    /**
     * Lowest id that findActor and addActor assume, computed as last id minus actorCount plus 1.
     * When ids are contiguous, id k sits at index k - minKey.
     */
    private static int minKey;
    /**
     * Sprite ids that load step 40 queues for each chapter. Row 3 is also released when the ending
     * scene is left.
     */
    private static byte[][] chapterSprites;
    /**
     * Entry index in pack /8 of each chapter's tile sheet, which load step 41 uses.
     */
    private static byte[] chapterTilesets;
    /**
     * Sub-mode of the game screen (18): 101 map, 102 handled by Config, 103 script run by
     * SaveData, 105 chapter card, 106 ending.
     */
    public static int scene;
    public static int prevScene;
    /**
     * Last value passed to setScene. The loading screen applies it to scene on entry when it is
     * non-zero, and 107 makes loadGame skip the tail's first four bytes.
     */
    private static int requestedScene;
    /**
     * 200 is set when the loading screen is entered, 201 after the first map update, and 202
     * requests leaving the map.
     */
    public static int mapPhase;
	public static boolean nextMapPending;
    /**
     * Per cinematic and per track, the bytes copied from the map pack plus two trailing bytes.
     * Those two bytes hold the offset of the next keyframe to read.
     */
    private static byte[][][] cinematicTracks;
    private static short[] cinematicIds;
    /**
     * Highest key step of each cinematic, found while parsing.
     */
    private static short[] cinematicLengths;
    /**
     * Step each cinematic will play next. -1 means never started and -2 means finished; both let
     * playCinematicById start it again.
     */
    private static short[] cinematicCursors;
    /**
     * Per cinematic bits: 1 playing, 2 restart when finished, 4 has finished at least once.
     */
    private static byte[] cinematicFlags;
    public static boolean cinematicPlaying;
    /**
     * Set by cinematic action 102. When the cinematic ends it causes setScene(101), and load step
     * 42 clears it through resetLevelState.
     */
    private static boolean pendingTrigger;
    /**
     * Set by cinematic action 32 and cleared when the cinematic ends. While set, the map paint
     * draws black bars and the skip button.
     */
    public static boolean letterbox;
    private static boolean isFading;
    private static int fadeSteps;
    private static int pageIndex;
    private static int pageEnd;
    /**
     * Makes camera mode 2 jump straight onto the player once and then hand over to mode 0.
     */
    private static boolean cameraSnap;
    /**
     * Top-left corner of the view in map pixels. updateCamera and the cinematic camera clamp it to
     * 0..maxX and 0..maxY.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Scroll position that centres the player, as computed by setCameraTarget.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Pixels per frame the camera moves along each axis in the current mode.
     */
    public static int cameraStepX;
    public static int cameraStepY;
    // 3 = pan out to the target, 2 = pan back to the anchor
    public static int cameraMode;
    /**
     * Scroll position that camera mode 2 pans back to.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Frames the camera holds at the far end of a pan before it returns.
     */
    private static int panPauseTicks;
    /**
     * True while a camera track (type 1) of a playing cinematic controls the scroll, which stops
     * camera mode 1 from following the player.
     */
    private static boolean cameraScripted;
    /**
     * Key slot sequences that the main menu compares with findJustReleased. The slots are those
     * the constructor's key maps assign.
     */
    private static int[] keyCodeSequenceA;
    private static int[] keyCodeSequenceB;
    /**
     * Button codes of the two corner hotspots that layoutList adds on the main menu, expected in
     * this order.
     */
    private static int[] tapSequence;
    private static int sequenceBStep;
    public static int tapSequenceStep;
    /**
     * Keeps entries 122 and 97 in the main menu when set.
     */
    public static boolean hiddenItemsShown;
    public static boolean isBlinking;
    /**
     * Touch state for the current frame, copied from the pointer flags once per pass in run.
     */
    public static boolean touchPressed;
    public static boolean touchDragged;
    /**
     * Set by pointerReleased. run copies it into touchReleased and clears it every pass, so one
     * release is seen by only one frame's update.
     */
    private static boolean pointerReleasedFlag;
    public static boolean rowPressed;
    public static boolean pausePressed;
    public static boolean yesPressed;
    public static boolean noPressed;
    public static boolean keyF;
    public static boolean skipPressed;
    public static boolean scrollUpPressed;
    public static boolean scrollDownPressed;
    /**
     * Touch areas stored in rotated coordinates. Pointer callbacks search from the end, so buttons
     * added later win over the full-screen catch-all (code 213), which is usually added first.
     */
    private static Vector buttons;
    /**
     * Button under the pointer, chosen by the pointer callbacks. Its code identifies the control;
     * clearTouch and clearButtons set it to null.
     */
    static Button activeItem;
    public static boolean pointerDown;
    /**
     * Raw device coordinates of the pointer. getPointerMapX and getPointerMapY swap and flip them
     * into map coordinates.
     */
    static int pointerX;
    static int pointerY;
    static int pointerDownX;
    static int pointerDownY;
    /**
     * Counts frames the loading bar spends between 67 and 90 px. The count advances the loading
     * icon by up to 3 frames.
     */
    private static int animCounter;
    /**
     * Width of the loading bar, 0..200. The map paint also reads it while mapPhase is 200 to start
     * the chapter music once.
     */
    private static int progressBarWidth;
    /**
     * Music id for the map, set in load step 42 from the chapter number.
     */
    private static int chapterSound;
    /**
     * Stage number on the level select screen, starting at 1. It is shown as separate tens and
     * units digits.
     */
    private static int selectedLevel;
    private static int bobOffsetA;
    private static int bobOffsetB;
    /**
     * Zero-based help page. It wraps around in both directions.
     */
    private static int helpPage;
    private static int helpFirstText;
    private static int helpLastText;
    /**
     * Index that languageCode turns into the text pack name.
     */
    private static int languageIndex;
    /**
     * Slot 1 holds the blinking icon image loaded in step 34.
     */
    private static Image[] iconImages;
    /**
     * Loaded sprites by id, 123 slots. Fonts 116, 117 and 118 are used by drawText; 117 is the
     * same object as 116. queueUnloadAll only considers ids below 112.
     */
    public static Sprite2[] sprites;
    public static Actor player;
    /**
     * Marker actor drawn where a map tap landed. It is hidden again through flag 4 when its
     * animation ends.
     */
    public static Actor walkMarker;
    private static Actor cursorMenu;
    /**
     * Text and its wrap table currently shown by the chapter card, the ending and the about
     * screen.
     */
    public static String currentText;
    public static short[] textLines;
    /**
     * Screens paint only while this or forceRedraw is set, and most clear it after painting.
     */
    public static boolean screenDirty;
    /**
     * Saved in header byte 4. Until it is set, the main menu repaints every frame and flagged
     * entries blink.
     */
    private static boolean promoSeen;
    /**
     * Chooses between DeviceInfo.reset and DeviceInfo.show when the promotion screen is entered.
     */
    private static boolean exitRequested;
    /**
     * The 240x420 image from initImages. Screens draw cached content into it through
     * offscreenGraphics and blit it to the screen.
     */
    static Image backBuffer;
    static Graphics offscreenGraphics;
    private static boolean resumeMusic;
    /**
     * Target of all drawing helpers. Screens swap it to offscreenGraphics to draw into the back
     * buffer and then restore it; paint sets it to the canvas Graphics.
     */
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    static boolean suspended;
    /**
     * -1 means stopped or asked to stop, 0 means running. run leaves its loop as soon as it turns
     * negative.
     */
    private static int runState;
    private static long lastFrameTime;
    private static long lastPaintTime;
    /**
     * Set by resumeGame and cleared at the end of each pass. It forces screens to repaint fully.
     */
    private static boolean forceRedraw;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static Display display;
    /**
     * Reentry guard for paint. It starts true so that nothing is painted before run begins.
     */
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target frame time of 66 ms, about 15 frames per second.
     */
    private static int frameDelay = 1000 / 15;
    private long lastTick;
    /**
     * -1 paces frames with frameDelay, 0 yields, and a positive value sleeps that many ms. The
     * loading screen sets it to 1.
     */
    private static int sleepOverride = -1;


    /** Backbuffer image */
    private static Image backImage = null;
    /** Graphics instance for the backbuffer image */
    private static Graphics backBuffer3 = null;
    private static boolean vibrateOn = true;
    /**
     * Milliseconds between the last two paints, clamped to 0..1000. It is passed to every
     * animation update.
     */
    static int animSpeed;
    private static long lastTime;
    private static int accumulatedMs;
    static int frameCount;
    static GameCanvas instance;
    /**
     * Snapshot of liveKeys taken at the start of each paint. A positive value is the number of
     * paints the key has been held (1 on the press frame); a negative value means released this
     * frame.
     */
    private static byte[] frameKeys;
    /**
     * Key states written by the key callbacks between paints.
     */
    private static byte[] liveKeys;
    private static int noKey = -9999;
    private static int fadeTimer;
    private static Hashtable keyMap;
    private static Hashtable arrowKeyMap;
    /**
     * Number of key slots; key codes map onto slots 0..23.
     */
    private static int keySlots = 24;
	/**
	 * The value 1.0 in 8.8 fixed point. toPixel adds half of it to round.
	 */
	private static int fixedOne = 1 << 8;
    private static Random random;
	/**
	 * Crossing point written by segmentIntersect when it returns 1.
	 */
	static int crossX;
	static int crossY;
	private static int viewWidth = 1 << 8;
	private static int viewHeight = 804;
    /**
     * Name of the open pack. loadResource returns at once when asked for the same name.
     */
    private static String packName;
    private static InputStream currentStream;
    /**
     * Source mode of openStream: 1 reads a class resource, 3 reads memoryData from memoryOffset.
     */
    private static int readCount;
    private static byte[] memoryData;
    private static int memoryOffset;
    /**
     * Bytes consumed from currentStream. seekToEntry uses it to decide between skipping forward
     * and reopening the file.
     */
    private static int streamPos;
    /**
     * Start offsets of the current block file's entries plus one end value, so the length of entry
     * k is entryPositions[k + 1] - entryPositions[k].
     */
    private static int[] entryPositions;
    private static short blockCount;
    /**
     * First entry index held in each block file; block b is read from the pack name plus "." and
     * b.
     */
    private static short[] blockStarts;
    private static int currentBlock;
    /**
     * First byte of the entry last reached by seekToEntry. It is not part of the bytes readBlock
     * returns.
     */
    static int entryHeader;
    private static boolean hasLastByte;
    private static byte[] skipBuffer;
	/**
	 * Strings read once from pack /0 by load step 39. They are dropped when the loop ends.
	 */
	private static byte[][] stringPool;
	/**
	 * Bytes counted by the stream readers. readObjectAt adds the count to streamPos so that later
	 * seeks stay correct.
	 */
	private static int bytesRead = 0;
	private static String charset = "UTF-8";
    /**
     * Maps each of 64 page slots to the text table it loaded, or -1 when empty.
     */
    private static int[] slotTables;
    private static byte[][] textBytes;
    /**
     * Per text table: entry counts, offsets (count + 1 values) and the raw bytes.
     */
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

    // First ids of each group of 12 strings per chapter; 4732 starts the trailing group of 25
    private static int[][] textGroupStarts = {
            {4096, 4108, 4144, 4156, 4180, 4264, 4312, 4732},
            {4204, 4228, 4276, 4372, 4408, 4552, 4732},
            {4288, 4384, 4420, 4432, 4540, 4588, 4732},
            {4240, 4468, 4480, 4504, 4648, 4672, 4696, 4732}};

    /**
     * Table-1 text ids kept for chapter 0, in the order readPageSubset stores them. getText turns
     * an id into its position in this list, so an id missing from it reads as null.
     */
    private static short[] chapter0Texts = {2049, 2050, 2596, 2090, 2091, 2092, 2093, 2094, 2273, 2285, 2205, 2288, 2206,
            2265, 2259, 2260, 2261, 2262, 2292, 2095, 2096, 2097, 2098, 2099, 2100, 2231, 2118, 2106, 2107, 2108,
            2110, 2111, 2112, 2121, 2122, 2203, 2200, 2123, 2124, 2125, 2126, 2127, 2128, 2129, 2130, 2131, 2132,
            2133, 2134, 2287, 2293, 2163, 2164, 2165, 2166, 2167, 2168, 2169, 2182, 2183, 2184, 2185, 2186, 2187,
            2188, 2290, 2272, 2266, 2268, 2135, 2136, 2137, 2138, 2139, 2142, 2143, 2144, 2145, 2212, 2235, 2291, 2230,
            2152, 2267, 2154, 2269, 2239, 2241, 2243, 2102, 2207, 2170, 2171, 2172, 2173, 2174, 2175, 2176, 2177, 2178,
            2179, 2180, 2181, 2189, 2190, 2270, 2271, 2101, 2232, 2252, 2251, 2250, 2253, 2254, 2255, 2256, 2215, 2216,
            2217, 2218, 2219, 2120, 2244, 2248, 2245, 2246, 2249, 2208, 2088, 2105, 2117, 3109, 3110, 3111, 3112, 3113,
            3114, 3115, 3116, 3117, 3017, 2289, 3118};

    /**
     * Same role as chapter0Texts, for chapter 1.
     */
    private static short[] chapter1Texts = {2307, 2308, 2309, 2310, 2311, 2312, 2314, 2315, 2316, 2317, 2318, 2319, 2305,
            2328, 2329, 2330, 2331, 2332, 2333, 2357, 2360, 2369, 2370, 2372, 2373, 2374, 2375, 2494, 2495, 2500,
            2501, 2320, 2322, 2323, 2324, 2325, 2326, 2334, 2361, 2362, 2363, 2364, 2365, 2366, 2367, 2368, 2376,
            2387, 2492, 2493, 2496, 2491, 2306, 2335, 2336, 2337, 2338, 2340, 2341, 2521, 2522, 2523, 2524, 2525,
            2526, 2527, 2528, 2342, 2343, 2344, 2388, 3122, 2285, 2498, 2499, 2502, 2497, 2503, 2504, 2296, 2297,
            2298, 2299, 2300, 2301, 2302, 2303, 2304, 2346, 2349, 2350, 2106, 2384, 2194, 2195, 2385, 2050, 3118};

    /**
     * Same role as chapter0Texts, for chapter 2.
     */
    private static short[] chapter2Texts = {2398, 2399, 2400, 2401, 2402, 2403, 2404, 2428, 2429, 2430, 2431, 2432, 2433,
            2434, 2435, 2436, 2437, 2438, 2439, 2474, 2483, 2488, 2489, 2508, 2509, 2514, 2515, 2396, 2397, 2405,
            2423, 2424, 2425, 2426, 2427, 2440, 2466, 2467, 2468, 2469, 2470, 2471, 2472, 2473, 2484, 2486, 2487,
            2490, 2506, 2507, 2510, 2505, 2512, 2513, 2516, 2511, 2285, 2503, 2504, 2389, 2390, 2391, 2392, 2393,
            2394, 2395, 2529, 2441, 2442, 2443, 2444, 2445, 2446, 2447, 2448, 2449, 2450, 2451, 2452, 2453, 2454,
            2455, 2456, 2457, 2458, 2459, 2460, 2461, 2462, 2463, 2464, 2465, 2475, 2476, 2477, 2478, 2479, 2480,
            2481, 2482, 2106, 2313, 2327, 2347, 2371, 2406, 2407, 2408, 2409, 2410, 2411, 2194, 2195, 3122, 2050,
            2252, 2517, 2519, 3118};

    /**
     * Same role as chapter0Texts, for chapter 3.
     */
    private static short[] chapter3Texts = {3006, 3007, 3008, 3009, 3010, 3017, 3037, 3038, 3015, 3016, 3023, 3024, 3025,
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
    /**
     * ARGB colour that fillRect applies before filling.
     */
    private static int color;

    /**
     * Runs once when the class loads. Reading Config's and Actor's arrays for extraSize
     * initialises those classes first.
     */
    static
    {
        leftSoftKey = -1;
        rightSoftKey = -1;
        overlayFlag = false;
        colorBuffer = null;
        // Boot list example: step 35 creates the UI animations, 37 loads the scripts, 39 loads
        // strings and marks sounds, 141 loads the sounds, 34 loads the icon, and 36 makes the
        // title screen the next state.
        bootSteps = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 39, 141, 34};
        chapterPacks = new String[]{"/9", "/10", "/11", "/12"};
        chapterSteps = new int[]{44, 40, 6, 140, 0, 2, 41, 0, 42};
        stageSteps = new int[]{40, 6, 140, 0, 2, 41, 0};
        quitSteps = new int[]{22, 21, 20, 24};
        mainMenuItems = new int[]{95, 64, 72, 75, 70, 78, 97, 122, 83};
        pauseMenuItems = new int[]{96, 78, 61, 83};
        optionItems = new int[]{29, 79, 86, 81};
        // Remembered list positions: index 0 the main menu scroll, 2 the options selection, 3 the
        // pause selection. setupMenu reads menuMemory[listId] as the starting selection.
        menuMemory = new int[9];
        // Room for 20 list entries. disableMenuItem reads one past rowCount, so lists must stay
        // shorter than 20.
        itemValues = new int[20];
        redrawNeeded = true;
        redrawFrames = 0;
        saveMarkers = new int[750];
        // record sizes in bytes: byte arrays count once, int arrays four times
        extraSize = 8 + Config.stageStatus.length + (Config.configInts.length << 2) + (Actor.trailX.length << 2)
                + (Actor.trailY.length << 2) + (Actor.trailHeading.length << 2) + 4 + 4 + (saveMarkers.length << 2);
        // The tail is two flag bytes, one short and four bytes per config value; saveGame writes
        // it and loadGame reads it in that order.
        tailSize = 4 + (Config.configValues.length << 2);
        markerCount = 0;
        fadeAlpha = 0;
        miniGameWon = false;
        miniGameLost = false;
        // Chapter 2's list extends chapter 1's list with sprites 107 and 39.
        chapterSprites = new byte[][]{{68, 32, 6, 7, 9, 49, 46}, {106, 51, 35, 52, 54, 55}, {106, 51, 35, 52, 54, 55, 107, 39},
                {39, 38, 67, 40}};
        chapterTilesets = new byte[]{1, 2, 2, 3};
        keyCodeSequenceA = new int[]{8, 14, 13, 14, 9, 9};
        keyCodeSequenceB = new int[]{12, 8, 10, 10, 8};
        tapSequence = new int[]{210, 311, 210, 210, 311};
        touchPressed = false;
        touchDragged = false;
        touchReleased = false;
        pointerPressedFlag = false;
        pointerDraggedFlag = false;
        pointerReleasedFlag = false;
        rowPressed = false;
        backPressed = false;
        pausePressed = false;
        yesPressed = false;
        noPressed = false;
        keyF = false;
        skipPressed = false;
        scrollUpPressed = false;
        scrollDownPressed = false;
        prevPagePressed = false;
        nextPagePressed = false;
        showUnlock = false;
        returnToGame = true;
        // Starts with room for 10 buttons and grows as needed.
        buttons = new Vector<>(10);
        activeItem = null;
        pointerDown = false;
        pointerX = 0;
        pointerY = 0;
        pointerDownX = 0;
        pointerDownY = 0;
        animCounter = 0;
        progressBarWidth = 0;
        chapterSound = 0;
        confirmMode = false;
        bobOffsetA = 200;
        bobOffsetB = 200;
        backgroundDrawn = false;
        unlockMessage = false;
        textScroll = 0;
        helpPage = 0;
        savedFontIndex = 0;
        pageCount = 0;
        helpFirstText = 0;
        helpLastText = 0;
        resumeMusic = false;
    }

    /**
     * Only records the request. On its next pass the run loop sends leave to the current screen,
     * switches, and sends enter, so the new screen starts with the next frame.
     */
    public static void setScreen(int stage)
    {
        pendingScreen = stage;
        screenPending = true;
    }

  /**
   * Map load list: chapter texts (44, which falls into 40), sprite requests (40), open /7, load
   * the queued sprites over several frames (140), close, open /8, layers and tileset (41), close,
   * map content (42).
   */
  private static int[] chapterSteps;
  /**
   * Same as chapterSteps without the chapter texts. Level select uses it to start a single stage.
   */
  private static int[] stageSteps;
  /**
   * Screen to go to after loading or after handleAction action 4. It is set to -1 once loading
   * finishes.
   */
  public static int nextState;
  /**
   * Index of the running load step. Other screens also store values in it, such as the about
   * screen and the text box copy made when pausing.
   */
  public static int loadStepIndex;
  // per-sprite request flags: 1 load, 2 unload, 4 pending; 0x8, 0x10, 0x20 are load options
  private static byte[] spriteRequests;
  /**
   * Palette bitmask requested for each sprite. 0xFFFF in an unload means release the whole sprite.
   */
  private static short[] spritePalettes;
  private static int[] pauseMenuItems;
  /**
   * Selected visible row, or -1 for none. List entries are found at selectedIndex + scrollOffset.
   */
  private static int selectedIndex;
  static boolean redrawNeeded;
  /**
   * Set by the run loop when a dialog finishes. Screens read dialogId and dialogAnswer on seeing
   * it and then clear it.
   */
  private static boolean dialogClosed;
  private static int sequenceAStep;
  public static boolean debugMode;
  public static boolean touchReleased;
  public static boolean prevPagePressed;
  public static boolean nextPagePressed;
  public static boolean returnToGame;
  /**
   * Copies of Config's counts taken when the save is first read, shown on screen 9.
   */
  public static int totalCount;
  public static int collectedCount;
  /**
   * Set once the pause or game options backdrop has been drawn into the back buffer. It is cleared
   * when the screen is entered or a dialog closes.
   */
  private static boolean backgroundDrawn;
  private static int savedFontIndex;
  private static int pageCount;
  /**
   * Set while the app is hidden. The run loop then ignores dialog input.
   */
  private static boolean dialogPaused;
  /**
   * handleAction reads a negative step as the trigger to run nextAction; the screens then set it
   * back to 1.
   */
  private static int menuScrollStep;
  private static int menuScrollY;

  // Dispatches a message (0 enter, 1 update, 2 paint, 3 leave, 4 shown, 5 hidden) to the current screen state.
  private void handleStateMessage(int messageID) {
    // Called from run for enter, update, leave, shown and hidden, and from paint for paint. A
    // break out of the switch ends the message just as return does, and any exception is printed
    // without stopping the loop.
    try {
      switch (screenId) {
        // Startup screen. It allocates the sprite, actor and request tables, then asks for the
        // splash screen on its first update.
        case 1: {
          if (messageID == 0) {
            charset = "UTF-8";
            iconImages = new Image[2];
            sprites = new Sprite2[123];
            actors = new Actor[1000];
            spriteRequests = new byte[123];
            spritePalettes = new short[123];
            soundRequests = new byte[17];
            soundEnabled = false;
            dialogPaused = false;
            // The language code here is fixed, so the first test fails, the else branch runs,
            // languageIndex becomes 0, and texts come from pack "/EN".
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
          if (messageID == 1) setScreen(2);
          if (messageID == 4) dialogPaused = false;
          if (messageID == 5) {
            dialogPaused = true;
          }
          return;
        }

        // Splash screen. It shows sprite 112 from pack /4 and, after 2 s, loads the texts, fonts
        // and common sprites in a single update.
        case 2: {
          if (messageID == 0) {
            loadResource("/4");
            // Palette mask 1 with caching and freeing: palette 0 is cached and the source data is
            // dropped.
            sprites[112] = createSprite(0, 1, true, true);
            closeAndReset();
            screenDirty = true;
          }
          // elapsedTime grows by animSpeed each frame, so the splash stays up at least 2000 ms
          // before the heavy loading runs.
          if (messageID == 1 && elapsedTime > 2000) {
            String path = "/" + languageCode(languageIndex);
            // Entry 0 of the language pack becomes a text table. Its table number comes from the
            // entry's own first byte, read in readPage.
            loadTextPage(path, 0);

            loadResource("/2");
            // Font 118 keeps palettes 0..3 (mask 15) without caches, while 116 caches palette 0
            // only.
            sprites[118] = createSprite(1, 15, false, false);
            sprites[116] = createSprite(0, 3, true, false);
            sprites[116].setCharSpacing(1);
            // 117 is the same object as 116, so spacing and palette changes made through either
            // name affect both.
            sprites[117] = sprites[116];
            sprites[117].setCharSpacing(1);
            // Entry 2 of /2 is a short array of character mappings, shared by both fonts.
            short[] paths = (short[]) readObjectAt(2);
            sprites[118].setCharMap(paths);
            sprites[116].setCharMap(paths);
            closeAndReset();

            loadResource("/4");
            sprites[113] = createSprite(1, 1, true, true);
            sprites[114] = createSprite(3, 1, true, false);
            sprites[114].buildCache(1, 0, 2, -1);
            closeAndReset();

            loadResource("/7");
            // The null checks keep sprites that already survive from earlier screens.
            if (sprites[1] == null) sprites[1] = createSprite(1, 1, false, false);
            if (sprites[0] == null) sprites[0] = createSprite(0, 1, true, true);
            if (sprites[74] == null) sprites[74] = createSprite(74, 1, false, false);
            if (sprites[71] == null) sprites[71] = createSprite(71, 1, false, false);
            closeAndReset();

            if (yesAnim == null) yesAnim = new Sprite(sprites[0], 0, 0);
            if (noAnim == null) noAnim = new Sprite(sprites[0], 0, 0);

            setScreen(3);
          }
          if (messageID == 2 && (screenDirty || forceRedraw)) {
            setDrawColor(0xFF000000);
            fillBar(0, 0, 400, 240);
            sprites[112].drawFrame(screenGraphics, 0, 200, 120, 0);
            screenDirty = false;
          }
          if (messageID == 3) {
            sprites[112] = null;
          }
          return;
        }

        // Sound question. While question 28 is open, the run loop handles it and this screen's
        // update is not called.
        case 3: {
          if (messageID == 0) {
            setSoftKeys(-1, -1, false);
            showQuestion(28, 0, false);
            dialogOpen = true;
            menuScrollStep = 1;
            menuScrollY = 0;
          }
          if (messageID == 1) {
            // Runs in the frame the dialog closed: answer 0 (yes) turns sound on.
            if (dialogClosed) {
              dialogClosed = false;
              if (dialogId == 28) {
                if (dialogAnswer == 0) soundEnabled = true;
                else soundEnabled = false;
              }
            }
            // Starts boot loading and reads the save record from the store (readStore true), which
            // sets saveBuffer and the header flags, then copies Config's counts.
            loadSteps = bootSteps;
            setScreen(4);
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

        // Loading screen. Each update runs one step of loadSteps, and paint shows a bar made of
        // icon frames.
        case 4: {
          if (messageID == 0) {
            progressBarWidth = 0;
            redrawNeeded = true;
            setSoftKeys(-1, -1, false);
            isLoaded = false;
            loadingDone = true;
            loadStepIndex = 0;
            loadStepCount = loadSteps.length;
            stepInProgress = false;
            // Sleeps 1 ms per frame instead of frame pacing so the steps run back to back; leaving
            // restores pacing.
            setSleepMs(1);
            mapPhase = 200;
            fadeAlpha = 255;
            // A scene requested through setScene before loading takes effect now.
            if (requestedScene != 0) scene = requestedScene;

            loadResource("/7");
            if (sprites[1] == null) sprites[1] = createSprite(1, 1, false, false);
            if (sprites[2] == null) sprites[2] = createSprite(2, 1, false, false);
            scrollX = 0;
            scrollY = 0;
            closeAndReset();

            // For map loads the intro text is wrapped once: text 105 for chapter 0, otherwise 406
            // + chapter, so chapter 2 shows text 408.
            if (loadSteps == chapterSteps) {
              if (chapterIndex == 0) currentText = getText(105);
              else currentText = getText(406 + chapterIndex);
              textLines = sprites[117].wrapText(currentText, 300, 0);
              loadStepIndex = 0;
              SaveData.progressIndex = 0;
              sprites[115] = null;
            }
            stopSound();
            animCounter = 0;
          }

          if (messageID == 3) {
            setSleepMs(-1);
            loadSteps = null;
          }

          // When the last step has run, the switch to nextState happens once, because loadingDone
          // is cleared.
          if (messageID == 1) {
            runLoadStep();
            if (loadingDone && isLoaded) {
              setScreen(nextState);
              loadingDone = false;
              nextState = -1;
            }
          }

          if (messageID == 2) {
            setClipRegion(0, 0, 400, 240);
            // Boot loading shows the splash sprite 113; other loads draw the map backdrop frames
            // from sprite 1 while redrawNeeded is set.
            if (loadSteps == bootSteps) {
              sprites[113].drawFrame(offscreenGraphics, 0, 200, 120, 0);
            } else if (sprites[1] != null && redrawNeeded) {
              sprites[1].drawFrame(offscreenGraphics, 1, 0, 0, 0);
              sprites[1].drawFrame(offscreenGraphics, 0, 0, 0, 0);
            }

            // Progress bar width, optionally advanced in sub-steps within the current item
            if (stepInProgress && progressSteps > 0) {
              // Example: 9 steps, index 3, 10 sub-steps and progressStep 4 give barStart 200*4/9 =
              // 88, barEnd 200*5/9 = 111, stepSize 23/10 = 2 and width 88 + 2*5 = 98, never more
              // than 111.
              int next = loadStepIndex + 2 < loadStepCount ? loadStepIndex + 2 : loadStepCount;
              int barStart = 200 * (loadStepIndex + 1) / loadStepCount;
              int barEnd = next * 200 / loadStepCount;
              int stepSize = (barEnd - barStart) / progressSteps;
              progressBarWidth = 200 * (loadStepIndex + 1) / loadStepCount + stepSize * (progressStep + 1);
              if (progressBarWidth > barEnd) progressBarWidth = barEnd;
            } else {
              // Without sub-steps the bar jumps per step: with 13 boot steps, index 0 gives 200/13
              // = 15 px and the last index gives 200.
              progressBarWidth = 200 * (loadStepIndex + 1) / loadStepCount;
            }

            // animCounter only advances while the bar is in this band; the icon code below adds
            // animCounter/10 % 4 to the frame.
            if (progressBarWidth >= 67 && progressBarWidth <= 90) animCounter++;
            if (progressBarWidth > 200) progressBarWidth = 200;
            if (loadSteps == chapterSteps) {
              drawChapterIntro(offscreenGraphics);
              redrawNeeded = false;
            }

            // While loading a map, once the bar passes 120 px the intro text is drawn straight to
            // the screen; otherwise the back buffer prepared above is copied.
            if (!isLoaded) {
              if (nextState == 18 && progressBarWidth >= 120) {
                redrawNeeded = true;
                drawChapterIntro(screenGraphics);
              } else {
                screenGraphics.drawImage(backBuffer, 0, 0, 0);
              }
            }

            if (!isLoaded) {
              if (loadSteps != bootSteps) {
                drawText(117, 1, getText(36), 200, 210, 17);
              }
              // One icon frame per 20 px, capped at 10 and offset by 9. Example: width 80 gives 4;
              // animCounter 25 adds 25/10 % 4 = 2, so frame 6 + 9 = 15 is drawn.
              int icon = progressBarWidth / 20;
              int blink;
              if ((blink = animCounter / 10 % 4) > 3) blink = 3;
              if (animCounter >= 0) icon += blink;
              if (icon > 10) icon = 10;

              if (sprites[1] != null) {
                if (loadSteps != bootSteps) sprites[1].drawFrame(screenGraphics, icon + 9, 110, 190, 0);
                else sprites[1].drawFrame(screenGraphics, icon + 9, 110, 150, 0);
              }
              if (icon == 13 && loadSteps == chapterSteps) {
                setClipRegion(111, 0, progressBarWidth - 12, 240);
                sprites[1].drawFrame(screenGraphics, 19, 110, 190, 0);
                setClipRegion(0, 0, 400, 240);
              }
              return;
            }
          }
          return;
        }

        // Title screen. It loads sprite 113 if needed, plays music 0 looping, and waits for fire
        // or key 5.
        case 5: {
          if (messageID == 0) {
            setSoftKeys(-1, -1, false);
            menuScrollStep = 1;
            menuScrollY = 0;
            if (sprites[113] == null) {
              loadResource("/4");
              sprites[113] = createSprite(1, 1, true, false);
              closeAndReset();
            }
            playMusic(0, true);
          }
          int reason;
          // Slot 5 comes from the fire code -5 and slot 11 from key code 53 (KEY_NUM5), both
          // mapped in the constructor.
          if (messageID == 1 && ((reason = findJustReleased()) == 5 || reason == 11)) {
            setScreen(6);
          }
          if (messageID == 2) {
            sprites[113].drawFrame(screenGraphics, 0, 200, 120, 0);
            // Bit 0x200 of the clock toggles every 512 ms, so the prompt blinks, visible half the
            // time.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
              drawText(118, 1, getText(38), 200, 130, 1);
              return;
            }
          }
          return;
        }

        // Main menu. Entering rebuilds the entry list from the save flags and the device's
        // capabilities.
        case 6: {
          if (messageID == 0) {
            clearTouch();
            selectedIndex = -1;
            sprites[113] = null;
            // Reads the header flags and tail from the buffer already in memory (readStore false),
            // without progress.
            loadGame(false, false, false);
            if (debugMode) hiddenItemsShown = true;
            if (sprites[115] == null) {
              loadResource("/4");
              sprites[115] = createSprite(2, 1, true, false);
              closeAndReset();
            }
            // List 0 with 3 visible rows. Removed entries: 95 without a save, 70 always, 122 and
            // 97 unless unlocked, 72 without touch, 75 when DeviceInfo reports it unavailable.
            setupMenu(0, mainMenuItems, 3);
            if (!saveExists) {
              disableMenuItem(95, true);
            }
            disableMenuItem(70, true);
            if (!hiddenItemsShown) {
              disableMenuItem(122, true);
              disableMenuItem(97, true);
            }
            if (DeviceInfo.hasTouch()) {
              // 0x60000048 keeps entry 72 in the low bits and adds 0x20000000 (text palette 2) and
              // 0x40000000 (blinking icon while promoSeen is false).
              setItemFlags(72, 0x60000048);
            } else {
              disableMenuItem(72, true);
            }
            if (!DeviceInfo.isOptionAvailable()) {
              disableMenuItem(75, true);
            } else {
              setItemFlags(75, 0x2000004B);
            }
            setSoftKeys(-1, -1, false);
            menuScrollStep = 1;
            menuScrollY = 0;
            screenDirty = true;
            playMusic(0, true);
            layoutList();
            SaveData.slotBData = null;
            SaveData.slotBName = null;
            SaveData.slotAData = null;
            SaveData.slotAName = null;
          }

          // Leaving remembers the scroll so that layoutList can restore it on return.
          if (messageID == 3) {
            menuMemory[0] = scrollOffset;
          }

          if (messageID == 1) {
            if (dialogClosed) {
              dialogClosed = false;
              menuScrollY = 0;
              menuScrollStep = 1;
              // Question 39 answered yes: stopThread makes run leave its loop and destroy the
              // MIDlet.
              if (dialogId == 39 && dialogAnswer == 0) {
                stopThread();
                break;
              }
              // Question 424 answered yes: progress is reset and saved, and chapter 0 loads
              // through the loading screen.
              if (dialogId == 424 && dialogAnswer == 0) {
                saveExists = false;
                gameCompleted = false;
                resetProgress();
                saveGame(false);
                nextState = 18;
                loadSteps = chapterSteps;
                setScreen(4);
                hiddenItemsShown = false;
              }
            } else {
              // Key and touch sequences that toggle hidden menu entries
              cheatCheck: {
                int pressed;
                // A matching release advances the sequence, any other release restarts it, and
                // frames with no release (-1) leave it unchanged. Finishing it shows text 92 as a
                // message.
                if ((pressed = findJustReleased()) == keyCodeSequenceA[sequenceAStep]) {
                  if (++sequenceAStep == keyCodeSequenceA.length) {
                    sequenceAStep = 0;
                    hiddenItemsShown = !hiddenItemsShown;
                    nextAction = 2;
                    showMessage(getText(92));
                    debugMode = true;
                    hiddenItemsShown = true;
                    break cheatCheck;
                  }
                } else if (pressed != -1) {
                  sequenceAStep = 0;
                }

                if (pressed == keyCodeSequenceB[sequenceBStep]) {
                  if (++sequenceBStep == keyCodeSequenceB.length) {
                    sequenceBStep = 0;
                    nextAction = 2;
                    showMessage(getText(92));
                    break cheatCheck;
                  }
                } else if (pressed != -1) {
                  sequenceBStep = 0;
                }

                if (pressed == tapSequence[tapSequenceStep]) {
                  if (++tapSequenceStep == tapSequence.length) {
                    tapSequenceStep = 0;
                    hiddenItemsShown = !hiddenItemsShown;
                    nextAction = 2;
                    showMessage(getText(92));
                    break cheatCheck;
                  }
                } else if (pressed != -1) {
                  tapSequenceStep = 0;
                }

                // Taps on the corner hotspots 210 and 311 in tapSequence's order unlock the hidden
                // entries; a tap on anything else restarts the sequence.
                if (touchReleased && activeItem != null) {
                  System.out.println(activeItem.code);
                  if (activeItem.code != 210 && activeItem.code != 311 || activeItem.code != tapSequence[tapSequenceStep]) {
                    tapSequenceStep = 0;
                  } else if (++tapSequenceStep == tapSequence.length) {
                    tapSequenceStep = 0;
                    debugMode = true;
                    hiddenItemsShown = true;
                    nextAction = 2;
                    showMessage(getText(92));
                  }
                }
              }

              updateArrowAnimations();
              if (scrollUpArrow != null) {
                scrollUpArrow.setPosition(115, 69);
                scrollUpArrow.update(animSpeed);
              }
              if (scrollDownArrow != null) {
                scrollDownArrow.setPosition(115, 209);
                scrollDownArrow.update(animSpeed);
              }
              // Corner hotspot taps are consumed here so they do not also act as row taps.
              if (touchReleased && activeItem != null && (activeItem.code == 210 || activeItem.code == 311)) {
                clearTouch();
              }

              // Row buttons carry visible-row codes 0..3. The press animation starts here, and the
              // entry runs only after drawMenu finishes the animation and clears rowPressed.
              if (touchReleased && activeItem != null && activeItem.code > -1 && activeItem.code < 4 && !rowPressed) {
                rowPressed = true;
                selectedIndex = activeItem.code;
                (rowAnim = new Sprite(sprites[114], 0, 0)).setAnim(3, 1);
                clearTouch();
              }

              // Run the selected menu entry once its click animation has finished
              if (!rowPressed && selectedIndex != -1) {
                // Masking with 0xfffffff drops the flag bits, so flagged entries still match their
                // text id; the entry index is the visible row plus scrollOffset.
                if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 64) {
                  // With a save present, confirmation 424 is asked first; without one, progress is
                  // reset, saved, and chapter 0 loads.
                  if (saveExists) {
                    nextAction = 2;
                    menuMemory[0] = scrollOffset;
                    showQuestion(424, 1, true);
                  } else {
                    nextAction = 1;
                    nextState = 18;
                    loadSteps = chapterSteps;
                    hiddenItemsShown = false;
                    resetProgress();
                    saveExists = false;
                    gameCompleted = false;
                    saveGame(false);
                  }
                } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 95) {
                  nextAction = 1;
                  nextState = 18;
                  loadSteps = chapterSteps;
                  hiddenItemsShown = false;
                  resetProgress();
                  isRestarting = true;
                  loadGame(false, true, false);
                } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 122) {
                  nextAction = 4;
                  nextState = 11;
                  isBlinking = false;
                } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 97) {
                  nextAction = 4;
                  nextState = 8;
                  isBlinking = true;
                  hiddenItemsShown = false;
                } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) != 72
                    && (itemValues[selectedIndex + scrollOffset] & 0xfffffff) != 73
                    && (itemValues[selectedIndex + scrollOffset] & 0xfffffff) != 74) {
                  // 75 opens the promotion screen with exitRequested, 78 opens the options, 83
                  // asks quit question 39.
                  if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 75) {
                    nextAction = 4;
                    nextState = 21;
                    stopSound();
                    exitRequested = true;
                  } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 78) {
                    nextAction = 4;
                    nextState = 10;
                    dialogPaused = false;
                    menuMemory[2] = 0;
                  } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 83) {
                    nextAction = 2;
                    menuMemory[0] = scrollOffset;
                    showQuestion(39, 1, true);
                  }
                } else {
                  nextAction = 4;
                  nextState = 21;
                  stopSound();
                  loadGame(false, true, false);
                  promoSeen = true;
                  saveGame(false);
                  exitRequested = false;
                }
              }
            }
            // Applies whatever nextAction the branches above set in this update.
            handleAction(true);
          }

          // Skipped once question 424 has been answered yes, so the menu is not redrawn while the
          // new game starts loading.
          if (messageID == 2 && (dialogId != 424 || dialogAnswer != 0)) {
            // Until the promotion entry has been seen, the menu repaints every frame so that its
            // icon can blink.
            if (!promoSeen) screenDirty = true;
            if (!screenDirty && !forceRedraw) return;
            drawBackdrop();
            if (!dialogOpen) {
              drawMenu(127);
              if (frameCounter % 10 < 5 && !promoSeen && DeviceInfo.hasTouch() && scrollOffset < (saveExists ? 3 : 2)) {
                setClipRegion(0, 0, 400, 240);
              }
              return;
            }
          }
          return;
        }

        case 8:
          chapterSelectScreen(messageID);
          return;

        // Screen 9 shows the save's chapter and collected counts. Back (slot 19 or button 202)
        // returns to the main menu.
        case 9: {
          if (messageID == 0) {
            if (sprites[0] == null) {
              loadResource("/7");
              sprites[0] = createSprite(0, 1, true, false);
              closeAndReset();
            }
            setSoftKeys(2, -1, false);
            clearButtons();
            addButton(0, 0, 400, 240, 213);
            addButton(-55, 180, 510, 100, 355);
            addButton(-55, 320, 510, 100, 356);
            addButton(0, 200, 67, 40, 202);
            menuScrollStep = 1;
            menuScrollY = 0;
            screenDirty = true;
          }

          if (messageID == 1) {
            int reason = findJustReleased();
            if (touchReleased && activeItem != null && activeItem.code == 355) {
              nextAction = 4;
              nextState = 12;
            } else if (touchReleased && activeItem != null && activeItem.code == 356) {
              nextAction = 4;
              nextState = 12;
            } else if (reason == 19 || touchReleased && activeItem != null && activeItem.code == 202) {
              nextAction = 4;
              nextState = 6;
            }
            handleAction(true);
          }

          if (messageID == 2 && (screenDirty || forceRedraw)) {
            if (sprites[0] != null) {
              sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
              drawTitle(70, 0);
            }
            sprites[0].drawFrame(screenGraphics, 179, 73, 80, 0);
            drawText(118, 2, getText(66), 120, 105, 3);
            if (saveExists) {
              // Byte 8 of the save holds chapterIndex and chapter texts are two ids apart, so
              // chapter 1 shows text 106 + 2 = 108.
              drawText(117, 0, getText(106 + (saveBuffer[8] << 1)), 203, 105, 3);
              drawText(117, 0, getText(68), 308, 95, 3);
              StringBuffer sb;
              (sb = new StringBuffer()).append(collectedCount);
              sb.append("/");
              sb.append(totalCount);
              drawText(117, 0, sb.toString(), 308, 107, 3);
            }
            screenDirty = false;
          }
          return;
        }

        case 10:
          optionsScreen(messageID);
          return;

        // Level select. The four arrow hotspots change the tens and units of the stage number.
        case 11: {
          if (messageID == 0) {
            setSoftKeys(2, 0, false);
            clearButtons();
            addButton(0, 200, 67, 40, 202);
            addButton(333, 200, 67, 40, 201);
            addButton(175, 35, 37, 37, 0);
            addButton(220, 35, 37, 37, 1);
            addButton(175, 85, 37, 37, 2);
            addButton(220, 85, 37, 37, 3);
            menuScrollStep = 1;
            menuScrollY = 0;
            screenDirty = true;
            selectedLevel = 1;
            redrawNeeded = true;
          }

          if (messageID == 1) {
            int reason = findJustReleased();
            // Arrow hotspots 0..3 change the tens and units digit of the level number
            if (touchReleased && activeItem != null) {
              if (activeItem.code == 0) {
                redrawNeeded = true;
                // Bounded by the stage table. Example with 25 stages: 7 becomes 17 on code 0, but
                // 17 stays 17 because 27 would exceed 25.
                if (selectedLevel + 10 <= Tables.stageTable.length) selectedLevel += 10;
              } else if (activeItem.code == 1) {
                redrawNeeded = true;
                if (selectedLevel - 1 < Tables.stageTable.length - 1) selectedLevel++;
              } else if (activeItem.code == 2) {
                redrawNeeded = true;
                if (selectedLevel > 10) selectedLevel -= 10;
              } else if (activeItem.code == 3) {
                redrawNeeded = true;
                if (selectedLevel - 1 > 0) selectedLevel--;
              }
              activeItem = null;
            }

            // Soft key slot 18 starts the chosen stage. Config.startStage takes the 0-based index,
            // the scene becomes 102, and stageSteps load it.
            if (reason == 18) {
              nextAction = 1;
              nextState = 18;
              loadSteps = stageSteps;
              Config.startStage(selectedLevel - 1, null, null);
              setScene(102);
            } else if (reason == 19) {
              nextAction = 4;
              nextState = 6;
            }
            handleAction(true);
          }

          if (messageID == 2) {
            drawBackdrop();
            if (redrawNeeded) {
              sprites[118].drawText(screenGraphics, getText(122), 200, 40, 3);
              fillTriangleTurned(205, 50, 200, 60, 210, 60);
              fillTriangleTurned(205, 100, 200, 90, 210, 90);
              fillTriangleTurned(235, 50, 230, 60, 240, 60);
              fillTriangleTurned(235, 100, 230, 90, 240, 90);
              // The digits are drawn apart, so level 17 shows as "1   7"; text 287 + (level - 1)
              // names the stage.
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

        // Pause screen. List 3 with 4 rows; its row buttons sit 2 px lower than other lists (top
        // 129 in layoutList).
        case 15: {
          if (messageID == 0) {
            setupMenu(3, pauseMenuItems, 4);
            layoutList();
            setSoftKeys(-1, -1, false);
            menuScrollStep = 1;
            menuScrollY = 0;
            screenDirty = true;
            backgroundDrawn = false;
          }

          if (messageID == 3) {
            menuMemory[3] = selectedIndex;
            // Leaving the pause screen also sets Config.levelDone.
            Config.levelDone = true;
          }

          if (messageID == 1) {
            // Sound that starts while paused is stopped again each update.
            if (isSoundPlaying()) stopSound();
            // dialogClosed stays set until the paint branch below clears it, so updates do nothing
            // until one paint has passed; handleAction in the run loop already applied the answer.
            if (dialogClosed) {
              menuScrollY = 0;
              menuScrollStep = 1;
              break;
            }
            updateArrowAnimations();
            if (scrollUpArrow != null) {
              scrollUpArrow.setPosition(200, 137);
              scrollUpArrow.update(animSpeed);
            }
            if (scrollDownArrow != null) {
              scrollDownArrow.setPosition(200, 265);
              scrollDownArrow.update(animSpeed);
            }
            int reason = findJustReleased();
            if (touchReleased && activeItem != null && activeItem.code > -1 && activeItem.code < 4 && !rowPressed) {
              rowPressed = true;
              selectedIndex = activeItem.code;
              (rowAnim = new Sprite(sprites[114], 0, 0)).setAnim(3, 1);
              clearTouch();
              // A row tap is reported as slot 5, so the back branch (slot 19) cannot also fire in
              // the same update.
              reason = 5;
            }

            if (!rowPressed && selectedIndex != -1) {
              // A screen change already queued is not repeated, and no extra sound is played.
              if (nextAction == 4) return;
              playSound(9);
              // 96 resumes the game: interrupted music restarts when soundInterrupted is set, and
              // Sprite.activate runs for 0 and 1.
              if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 96) {
                returnToGame = true;
                nextAction = 4;
                nextState = 18;
                if (soundInterrupted) playMusic(musicId, true);
                Sprite.activate(0);
                Sprite.activate(1);
              } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 78) {
                nextAction = 4;
                nextState = 16;
              } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 61) {
                nextAction = 2;
                dialogPaused = false;
                showQuestion(98, 1, true);
              } else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 83) {
                nextAction = 2;
                dialogPaused = false;
                showQuestion(39, 1, true);
              }
            } else if (reason == 19) {
              if (nextAction == 4) return;
              playSound(10);
              nextAction = 4;
              nextState = 18;
              if (soundInterrupted) playMusic(musicId, true);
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
            // The backdrop is drawn into the back buffer once per visit, and drawMenu blits the
            // buffer each frame.
            if (!backgroundDrawn) {
              Graphics old = screenGraphics;
              screenGraphics = offscreenGraphics;
              if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
              screenGraphics = old;
              backgroundDrawn = true;
            }
            if (!dialogOpen) {
              if (sprites[0] != null) drawTitle(94, 0);
              drawMenu(127);
              setClipRegion(0, 0, 400, 240);
            }
          }

          if (messageID == 4) {
            dialogPaused = false;
          }
          if (messageID == 5) {
            dialogPaused = true;
          }
          return;
        }

        case 16:
          gameOptionsScreen(messageID);
          return;

        // Game screen. Its work is split by scene in updateState and in the paint branch below.
        case 18: {
          if (messageID == 0) {
            // Buttons: 210 top centre, 201 top-left (pointerReleased turns it into soft key slot
            // 18), 202 top right (slot 19).
            setSoftKeys(-1, -2, false);
            clearButtons();
            addButton(175, 0, 50, 50, 210);
            addButton(0, 0, 50, 40, 201);
            addButton(310, 0, 90, 50, 202);
            // During a script scene the rest of the screen also acts as button 202.
            if (scene == 103) {
              addButton(62, 0, 338, 240, 202);
              addButton(0, 40, 62, 200, 202);
            }
            if (pauseAnim == null) pauseAnim = new Sprite(sprites[0], 0, 0);
            loadSteps = null;
            resetFrameTicks();
          }

          if (messageID == 1) {
            // The pause screen opens once the pause animation finishes, or when forceRedraw is set
            // after a resume. Scene 102 stages 1..3 and scenes 105 and 106 end this update without
            // running updateState.
            if (pausePressed && pauseAnim != null && pauseAnim.isFinished() || forceRedraw) {
              if (scene == 102 && (Config.sceneIndex == 1 || Config.sceneIndex == 2 || Config.sceneIndex == 3)) break;
              if (scene != 105 && scene != 106) {
                if (scene == 102 && Config.sceneIndex == 6) Config.paused = true;
                dialogPaused = true;
                setScreen(15);
                pausePressed = false;
                pauseAnim = null;
                resetFrameTicks();

                // Keep a copy of the current text box in a save slot
                if (scene == 103 && textLines != null) {
                  if (SaveData.slotAValid) {
                    SaveData.slotAData = new short[1000];
                    // Copies as many entries as Sprite2.lineTable holds into a new 1000-short
                    // buffer, together with the text.
                    System.arraycopy(textLines, 0, SaveData.slotAData, 0, Sprite2.lineTable.length);
                    SaveData.slotAName = new String(currentText);
                  } else {
                    SaveData.slotBData = new short[1000];
                    System.arraycopy(textLines, 0, SaveData.slotBData, 0, Sprite2.lineTable.length);
                    SaveData.slotBName = new String(currentText);
                    SaveData.slotIndex = loadStepIndex;
                  }
                }
                // Music cut off by pausing is marked so that resuming restarts musicId.
                if (isSoundPlaying()) {
                  stopSound();
                  if (musicId >= 0) soundInterrupted = true;
                }
                break;
              }
              return;
            }
            updateState();
          }

          if (messageID == 2) {
            setClipRegion(0, 0, 400, 240);
            // Scene 102 lets Config draw until a result flag is set, then draws the map, a banner
            // and the result text.
            if (scene == 102) {
              if (!miniGameWon && !miniGameLost) {
                Config.draw();
              } else {
                Sprite.drawLayer(screenGraphics, 0, 20, 0);
                Actor.updateLayers(false);
                Actor.updateLayer(3, false);
                if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 186, 200, 205, 0);
                if (!miniGameLost && miniGameWon) {
                  drawText(117, 0, getText(122) + "  " + Config.stageNumber, 200, 175, 17);
                  drawText(117, 1, getText(287 + Config.index), 200, 192, 17);
                  drawText(117, 0, getText(206), 200, 205, 17);
                } else if (miniGameLost) {
                  // Text 2050 with its "$$" replaced by "5".
                  currentText = replaceMarker(currentText = getText(2050), "5");
                  textLines = sprites[117].wrapText(currentText, 370, 0);
                  sprites[117].setAlign(1);
                  int spacing = sprites[117].getLineSpacing();
                  sprites[117].setLineSpacing(spacing);
                  sprites[117].drawWrappedText(screenGraphics, currentText, textLines, 200, 189, 0, 999, 3);
                  sprites[117].setLineSpacing(spacing);
                }

                // In Java + binds tighter than <<, so this is (scrollX + 200) << 8, the screen
                // point (200, 231) in fixed-point map coordinates.
                SaveData.cursor.posX = scrollX + 200 << 8;
                SaveData.cursor.posY = scrollY + 231 << 8;
                SaveData.cursor.update();

                // Frame 17 is drawn while the top-left 50x40 area is tapped, frame 16 otherwise.
                if (Actor.isTapped(0, 0, 50, 40)) {
                  sprites[0].drawFrame(screenGraphics, 17, 0, 0, 0);
                } else {
                  sprites[0].drawFrame(screenGraphics, 16, 0, 0, 0);
                }
                sprites[0].drawFrame(screenGraphics, 100, 200, 0, 0);
                if (!letterbox && showZoneText) drawText(117, 2, getText(zoneTextId), 158, 5, 20);
                if (pauseAnim != null && pausePressed) pauseAnim.draw();
              }
            } else if (scene == 106) {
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
                sprites[117].drawText(screenGraphics, currentText, textLines, 200, 160, 0, 1000, 3, 1000);
                sprites[117].setAlign(origAlign);
                sprites[117].setLineSpacing(origSpacing);
                if (frameCounter % 10 > 5) drawText(117, 1, getText(40), 200, 230, 33);
              }
            } else if (scene == 105) {
              if (sprites[1] != null) {
                sprites[1].drawFrame(screenGraphics, 1, 0, 0, 0);
                sprites[1].drawFrame(screenGraphics, 0, 0, 0, 0);
                if (sprites[0] != null) sprites[0].drawFrame(screenGraphics, 149, 200, 100, 0);
                sprites[1].drawFrame(screenGraphics, 2 + chapterIndex, 200, 70, 0);
                drawText(118, 0, getText(107 + 2 * chapterIndex), 200, 140, 3);
              }
              // The prompt appears only after mapPhase has left 200 and 202, and blinks with the
              // clock bit.
              if (mapPhase != 202 && mapPhase != 200 && (loadStepIndex > textLines[0] || scene == 105)
                  && (System.currentTimeMillis() & 0x200L) != 0L) {
                setClipRegion(0, 0, 400, 240);
                drawText(117, 1, getText(40), 200, 225, 3);
              }
            } else {
              Sprite.drawLayer(screenGraphics, 0, 20, 0);
              Actor.updateLayers(false);
              Actor.updateLayer(3, false);
              if (scene == 101) {
                walkMarker.update();
                if (walkMarker.anim.isFinished()) {
                  walkMarker.setFlag(4);
                }
              }

              if (!letterbox || scene == 103) {
                sprites[0].drawFrame(screenGraphics, 100, 200, 0, 0);
                if (showZoneText) drawText(117, 2, getText(zoneTextId), 158, 5, 20);
                // The top-right 50x45 corner shows frame 46 while touched. Otherwise it shows
                // frame 32 while slot A is valid, the cursorMenu animation until it ends, or else
                // frame 45.
                if (!Actor.isTapped(350, 0, 50, 45) && !Actor.isInPanelZone(350, 0, 50, 45)) {
                  if (SaveData.slotAValid) {
                    sprites[0].drawFrame(screenGraphics, 32, 358, 0, 0);
                  } else if (!cursorMenu.hasFlag(4) && !cursorMenu.anim.isFinished()) {
                    cursorMenu.posX = 358 + scrollX << 8;
                    cursorMenu.posY = 0 + scrollY << 8;
                    cursorMenu.update();
                  } else {
                    sprites[0].drawFrame(screenGraphics, 45, 358, 0, 0);
                  }
                } else {
                  sprites[0].drawFrame(screenGraphics, 46, 358, 0, 0);
                }
              }

              if (scene == 103) {
                SaveData.draw();
              }

              // The condition comes down to mapPhase == 200. Once the value is above 100, the
              // chapter music starts and the value is zeroed so it starts only once.
              if ((mapPhase == 202 || mapPhase == 200) && mapPhase == 200 && progressBarWidth > 100) {
                playMusic(chapterSound, false);
                progressBarWidth = 0;
              }

              if (scene == 101) Actor.updateLayer(4, false);
              SaveData.update();

              if (letterbox && scene == 101) {
                // The overlay alpha drops by 255 / fadeSteps per frame. Starting from 255 with
                // fadeSteps 10, it falls by 25 a frame and reaches 0 on the 11th frame (255, 230,
                // …, 5, then 0).
                if (isFading) {
                  setColor(fadeAlpha << 24);
                  fillRect(screenGraphics, 0, 30, 400, 180);
                  fadeAlpha -= 255 / fadeSteps;
                  if (fadeAlpha < 0) fadeAlpha = 0;
                  if (fadeAlpha == 0) isFading = false;
                }
                setDrawColor(0);
                fillBar(0, 0, 400, 30);
                fillBar(0, 210, 400, 30);
                if (Actor.isTapped(282, 211, 115, 30)) {
                  sprites[0].drawFrame(screenGraphics, 187, 282, 211, 0);
                } else {
                  sprites[0].drawFrame(screenGraphics, 188, 282, 211, 0);
                }
                if (skipPressed && skipAnim != null) skipAnim.draw();
                int width = sprites[0].getWidth(187);
                // The skip label is centred on the skip button at 342 plus half of frame 187's
                // width.
                drawText(118, 0, getText(5), 342 + (width >> 1), 236, 33);
              }

              if (Actor.isTapped(0, 0, 50, 40)) {
                sprites[0].drawFrame(screenGraphics, 17, 0, 0, 0);
              } else {
                sprites[0].drawFrame(screenGraphics, 16, 0, 0, 0);
              }
              if (pauseAnim != null && pausePressed) pauseAnim.draw();
            }
          }

          if (messageID == 4) {
            dialogPaused = false;
          }
          // Hiding does not pause the chapter card (scene 105).
          if (messageID == 5 && scene != 105) {
            dialogPaused = true;
          }
          return;
        }

        case 19:
          aboutScreen(messageID);
          return;

        // Help screen. Pages are paged with buttons 205 and 206, each acting after its press
        // animation.
        case 20: {
          if (messageID == 0) {
            helpFirstText = 437;
            helpLastText = 447;
            // Eleven help texts (437..447) plus two extra pages (texts 148 and 149) make 13 pages.
            pageCount = helpLastText - helpFirstText + 1 + 2;
            setSoftKeys(2, -1, false);
            clearButtons();
            addButton(0, 0, 400, 240, 213);
            addButton(0, 200, 67, 40, 202);
            addButton(15, 100, 30, 45, 205);
            addButton(355, 100, 30, 45, 206);
            helpPage = 0;
            sprites[117].setLineSpacing(5);
            // Font 117's palette is saved here and restored on leave, because drawHelpPage changes
            // it.
            savedFontIndex = sprites[117].getPalette();
            sprites[117].resetPalette();
            if (sprites[74] == null || sprites[76] == null) {
              loadResource("/7");
              if (sprites[74] == null) sprites[74] = createSprite(74, 1, false, false);
              if (sprites[76] == null) sprites[76] = createSprite(76, 1, false, false);
              closeAndReset();
            }
            redrawNeeded = true;
          }

          if (messageID == 1) {
            if (touchReleased && activeItem != null && activeItem.code == 202 && !backPressed) {
              backPressed = true;
              (backAnim = new Sprite(sprites[114], 0, 0)).setAnim(6, 1);
              clearTouch();
            } else if (touchReleased && activeItem != null && activeItem.code == 205 && !prevPagePressed) {
              prevPagePressed = true;
              (prevPageAnim = new Sprite(sprites[114], 0, 0)).setAnim(8, 1);
              prevPageAnim.setPosition(30, 120);
              clearTouch();
            } else if (touchReleased && activeItem != null && activeItem.code == 206 && !nextPagePressed) {
              nextPagePressed = true;
              (nextPageAnim = new Sprite(sprites[114], 0, 0)).setAnim(7, 1);
              nextPageAnim.setPosition(370, 120);
              clearTouch();
            }

            if (backPressed) backAnim.update(animSpeed);
            if (prevPagePressed && prevPageAnim != null) prevPageAnim.update(animSpeed);
            if (nextPagePressed && nextPageAnim != null) nextPageAnim.update(animSpeed);

            // Each action runs once its button animation has finished
            if (backAnim != null && backAnim.isFinished() && backPressed) {
              backPressed = false;
              backAnim = null;
              playSound(10);
              // Back returns to the options (10) when help was opened from there, and otherwise to
              // the in-game options (16).
              setScreen(prevState == 10 ? 10 : 16);
              currentLabel = null;
              redrawNeeded = true;
            }
            if (prevPagePressed && prevPageAnim != null && prevPageAnim.isFinished()) {
              // Pages wrap: going back from page 0 of 13 shows page 12, and going forward from 12
              // shows 0.
              if (--helpPage < 0) helpPage = pageCount - 1;
              prevPagePressed = false;
              prevPageAnim = null;
              redrawNeeded = true;
            }
            if (nextPagePressed && nextPageAnim != null && nextPageAnim.isFinished()) {
              if (++helpPage > pageCount - 1) helpPage = 0;
              clearTouch();
              nextPagePressed = false;
              nextPageAnim = null;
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
              drawHelpPage();
              sprites[117].setAlign(1);
              sprites[117].drawText(screenGraphics, "" + (helpPage + 1) + "/" + pageCount, 200, 220, 17);
              screenGraphics = old;
              redrawNeeded = false;
            }
            // The page arrows shift 2 px with the clock bit, and frames 21 and 19 replace 20 and
            // 18 while pressed.
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
            int leftIcon = 20;
            int rightIcon = 18;
            int offset = 0;
            if ((touchDragged || touchPressed) && activeItem != null) {
              if (activeItem.code == 205) leftIcon++;
              else if (activeItem.code == 206) rightIcon++;
            }
            if ((System.currentTimeMillis() & 0x200L) != 0L) offset += 2;
            sprites[114].drawFrame(screenGraphics, leftIcon, 25 - offset, 120, 0);
            sprites[114].drawFrame(screenGraphics, rightIcon, offset + 375, 120, 0);
          }

          if (messageID == 3) {
            sprites[117].setPalette(savedFontIndex);
          }
          return;
        }

        case 21:
          promotionScreen(messageID);
          return;

        // An unknown screen id builds a diagnostic string and ends the message.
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
    // record store name
    private static final String RMS_ID = "AroundTheWorld";
    /**
     * Array last passed to setupMenu. drawMenu only checks it for null to choose between text ids
     * and numbered labels.
     */
    private static int[] listItems;
    /**
     * Working copy of the list. The low 28 bits are the text id; 0x80000000 marks disabled,
     * 0x40000000 a blinking icon, and 0x20000000 the highlight palette.
     */
    private static int[] itemValues;
    /**
     * First list entry shown in row 0; it ranges over 0..rowCount - rowsShown.
     */
    private static int scrollOffset;
    private static int rowCount;
    private static int rowsShown;

    /**
     * Scroll buttons 203 and 204 start a one-shot animation only if the list can move that way.
     * When the animation ends the list moves one entry and rows are marked for redraw. Example: 9
     * rows with 3 shown allow offsets 0..6.
     */
    private static void updateArrowAnimations() {
        if (touchReleased && activeItem != null && activeItem.code == 203 && !scrollUpPressed) {
            if (scrollOffset > 0) {
                scrollUpPressed = true;
                scrollUpAnim = new Sprite(sprites[114], 0, 0);
                scrollUpAnim.setAnim(9, 1);
                scrollUpAnim.setPosition(115, 69);
                GameCanvas.clearTouch();
            }
        } else if (touchReleased && activeItem != null && activeItem.code == 204 && !scrollDownPressed) {
            if (scrollOffset < rowCount - rowsShown) {
                scrollDownPressed = true;
                scrollDownAnim = new Sprite(sprites[114], 0, 0);
                scrollDownAnim.setAnim(10, 1);
                scrollDownAnim.setPosition(115, 209);
                GameCanvas.clearTouch();
            }
        }
        if (scrollUpPressed && scrollUpAnim != null) {
            scrollUpAnim.update(animSpeed);
        }
        if (scrollDownPressed && scrollDownAnim != null) {
            scrollDownAnim.update(animSpeed);
        }
        if (scrollUpPressed && scrollUpAnim != null && scrollUpAnim.isFinished()) {
            --scrollOffset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            scrollUpPressed = false;
            scrollUpAnim = null;
            activeItem = null;
            screenDirty = true;
            redrawNeeded = true;
        }
        if (scrollDownPressed && scrollDownAnim != null && scrollDownAnim.isFinished()) {
            ++scrollOffset;
            if (scrollOffset > rowCount - rowsShown) {
                scrollOffset = rowCount - rowsShown;
            }
            scrollDownPressed = false;
            scrollDownAnim = null;
            activeItem = null;
            screenDirty = true;
            redrawNeeded = true;
        }
    }

    /**
     * Runs the deferred nextAction at most once per call. Any non-zero value makes menuScrollStep
     * negative, which is the trigger, and the method returns true when something ran. Screens call
     * it after setting nextAction and nextState in the same update.
     */
    private static boolean handleAction(boolean unused) {
        if (nextAction != 0) {
            menuScrollStep = -1;
        }
        if (menuScrollStep < 0) {
            if (screenId != 15) {
                screenDirty = true;
            }
            menuScrollY = 0;
            menuScrollStep = 0;
            // 4 goes to nextState directly, while 1 goes through the loading screen, which then
            // moves to nextState.
            if (nextAction == 4) {
                GameCanvas.setScreen(nextState);
            } else if (nextAction == 1) {
                GameCanvas.setScreen(4);
            } else if (nextAction == 2) {
                dialogOpen = true;
                redrawNeeded = true;
                menuScrollStep = 1;
            } else if (nextAction == 3) {
                if (screenId == 15) {
                    // Question 98 answered yes: result flags are cleared and quitSteps run on the
                    // loading screen before the main menu (6).
                    if (dialogId == 98 && dialogAnswer == 0) {
                        if (scene == 102) {
                            Config.reset();
                        }
                        if (miniGameWon) {
                            miniGameWon = false;
                        }
                        if (miniGameLost) {
                            miniGameLost = false;
                        }
                        loadSteps = quitSteps;
                        nextState = 6;
                        GameCanvas.setScreen(4);
                    } else if (dialogId == 39 && dialogAnswer == 0) {
                        // Question 39 answered yes on the pause screen: the run loop ends and the
                        // MIDlet is destroyed.
                        runState = -1;
                    }
                } else if (screenId == 10 && dialogId == 89 && dialogAnswer == 1) {
                    GameCanvas.clearButtons();
                    GameCanvas.addButton(0, 0, 400, 240, 213);
                    // Rows start at 127 - rows * 14 and are 38 px apart: 3 rows start at 85,
                    // giving 85, 123 and 161.
                    int top = 127 - Math.min(rowCount, rowsShown) * 14;
                    int row = 0;
                    while (row < Math.min(rowCount, rowsShown)) {
                        GameCanvas.addButton(100, top + row * 38, 200, 28, scrollOffset + row);
                        ++row;
                    }
                    GameCanvas.addButton(0, 200, 67, 40, 202);
                }
                dialogOpen = false;
                redrawNeeded = true;
                if (sprites[0] != null) {
                    sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
                }
                menuScrollStep = 1;
            }
            nextAction = 0;
            return true;
        }
        return false;
    }

    // Rows are cached into the back buffer while a redraw is pending; highlights and arrows are drawn on top.
    private static void drawMenu(int unused) {
        int item;
        int textX;
        int key;
        int i;
        int j;
        int y = 127 - Math.min(rowCount, rowsShown) * 14;
        int rowX = 15;
        textX = 115;
        // Screens 10..17 use rows at x 100 with text centred at 200; other screens use 15 and 115.
        if (screenId >= 10 && screenId <= 17) {
            rowX = 100;
            textX = 200;
        }
        j = y;
        if (redrawNeeded) {
            Graphics graphics = screenGraphics;
            screenGraphics = offscreenGraphics;
            i = 0;
            while (i < Math.min(rowCount, rowsShown)) {
                // Row i shows entry (scrollOffset + i) modulo rowCount.
                item = (scrollOffset + i) % rowCount;
                if (item >= 0) {
                    // Without listItems, rows are labelled with text 0 followed by the entry
                    // number.
                    String label = listItems != null ? GameCanvas.getText(itemValues[item] & 0xFFFFFFF) : new StringBuffer().append(GameCanvas.getText(0)).append(" ").append(item + 1).toString();
                    sprites[118].measureText(label.toUpperCase());
                    sprites[114].setPalette(0);
                    // Disabled entries (top bit) use palette 1 for the row frame and palette 4 for
                    // the text.
                    if ((itemValues[item] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[114].setPalette(1);
                    }
                    if (rowPressed && i == selectedIndex) {
                        if (rowAnim != null) {
                            rowAnim.setPosition(rowX, y);
                            rowAnim.draw();
                        } else {
                            sprites[114].drawFrame(screenGraphics, 0, rowX, y, 0);
                        }
                    } else {
                        sprites[114].drawFrame(screenGraphics, 0, rowX, y, 0);
                    }
                    sprites[118].setPalette(0);
                    if ((itemValues[item] & 0x80000000) == Integer.MIN_VALUE) {
                        sprites[118].setPalette(4);
                    }
                    if ((itemValues[item] & 0x20000000) == 536870912) {
                        sprites[118].setPalette(2);
                    }
                    if (itemValues[item] == 95) {
                        label = new StringBuffer().append(label).append(" ").append(GameCanvas.completionPercent()).append("%").toString();
                    } else if (itemValues[item] == 29) {
                        label = new StringBuffer().append(label).append(": ").append(soundEnabled ? GameCanvas.getText(34) : GameCanvas.getText(35)).toString();
                    }
                    sprites[118].drawText(screenGraphics, label, textX, y + 19, 3);
                }
                y += 38;
                ++i;
            }
            screenGraphics = graphics;
            // Rows are painted into the back buffer on six frames in a row (redrawFrames 0..5)
            // before redrawNeeded clears.
            if (redrawFrames >= 5) {
                redrawNeeded = false;
                redrawFrames = 0;
            } else {
                ++redrawFrames;
            }
        }
        // The cached rows are blitted every frame, then the pressed or touched row and its label
        // are drawn on top.
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        i = 0;
        while (i < Math.min(rowCount, rowsShown)) {
            item = (scrollOffset + i) % rowCount;
            if (rowPressed && i == selectedIndex && rowAnim != null) {
                rowAnim.setPosition(rowX, j + i * 38);
                rowAnim.draw();
            } else if ((touchDragged || touchPressed) && activeItem != null
                    && activeItem.code == i && (itemValues[item] & 0x80000000) != Integer.MIN_VALUE) {
                sprites[114].drawFrame(screenGraphics, 1, rowX, j + i * 38, 0);
            }
            if (i == selectedIndex || activeItem != null && activeItem.code == i) {
                String label = listItems != null ? GameCanvas.getText(itemValues[item] & 0xFFFFFFF) : new StringBuffer().append(GameCanvas.getText(0)).append(" ").append(item + 1).toString();
                if (itemValues[item] == 95) {
                    label = new StringBuffer().append(label).append(" ").append(GameCanvas.completionPercent()).append("%").toString();
                } else if (itemValues[item] == 29) {
                    label = new StringBuffer().append(label).append(": ").append(soundEnabled ? GameCanvas.getText(34) : GameCanvas.getText(35)).toString();
                }
                if ((itemValues[item] & 0x20000000) == 536870912) {
                    sprites[118].setPalette(2);
                }
                sprites[118].drawText(screenGraphics, label, textX, j + i * 38 + 19, 3);
            }
            ++i;
        }
        y = 127 - Math.min(rowCount, rowsShown) * 14;
        j = 0;
        while (j < Math.min(rowCount, rowsShown)) {
            i = (scrollOffset + j) % rowCount;
            // Entries flagged 0x40000000 show iconImages[1] on 5 of every 10 frames until
            // promoSeen is set.
            if ((itemValues[i] & 0x40000000) == 1073741824 && !promoSeen) {
                if (frameCounter % 10 < 5) {
                    GameCanvas.drawImageSafe(screenGraphics, iconImages[1], 229, y - 9, 24, true);
                }
            }
            y += 38;
            ++j;
        }
        // An arrow switches to its pressed frame when its key slot was released this frame or
        // while its button (203 or 204) is held.
        key = GameCanvas.findJustReleased();
        if (rowCount > rowsShown) {
            if (scrollOffset > 0) {
                if (key == 8 || key == 1 || (touchPressed || touchDragged) && activeItem != null && activeItem.code == 203) {
                    if (screenId == 6) {
                        sprites[114].drawFrame(screenGraphics, 3, 115, 69, 0);
                    } else if (screenId == 10) {
                        sprites[114].drawFrame(screenGraphics, 3, 200, 137, 0);
                    }
                } else {
                    scrollUpArrow.draw();
                }
            }
            if (scrollOffset < rowCount - rowsShown) {
                if (key == 14 || key == 2 || (touchPressed || touchDragged) && activeItem != null && activeItem.code == 204) {
                    if (screenId == 6) {
                        sprites[114].drawFrame(screenGraphics, 5, 115, 209, 0);
                    } else if (screenId == 10) {
                        sprites[114].drawFrame(screenGraphics, 5, 200, 265, 0);
                    }
                } else {
                    scrollDownArrow.draw();
                }
            }
        }
        // The row press animation advances here. When it ends rowPressed clears, and the screen
        // acts on selectedIndex in its next update.
        if (rowPressed && rowAnim != null) {
            rowAnim.update(animSpeed);
            if (rowAnim.isFinished()) {
                rowPressed = false;
                rowAnim = null;
            }
        }
    }

    // Value of the last flagged entry, with 0 shown as 1 and 100 as 99.
    private static int completionPercent() {
        int percent = 0;
        int j = Tables.completionSteps.length;
        --j;
        // Scans Tables.completionSteps from the end. Column 0 holds a 1-based stage and column 1 a
        // percentage; the last row whose stage has status bit 4 wins.
        while (j >= 0) {
            if ((Config.getStageStatus(Tables.completionSteps[j][0] - 1) & 4) != 0) {
                percent = Tables.completionSteps[j][1];
                break;
            }
            --j;
        }
        if (percent == 0) {
            return 1;
        }
        if (percent == 100) {
            return 99;
        }
        return percent;
    }

    /**
     * Prepares a type-0 message box without buttons. It opens only when the caller also sets
     * nextAction 2 for handleAction.
     */
    private static void showMessage(String text) {
        dialogType = 0;
        dialogId = -1;
        currentLabel = text;
        sprites[116].measureText(currentLabel);
        dialogTextHeight = Sprite2.getTextHeight();
        screenDirty = true;
    }

    /**
     * Replaces all buttons with a full-screen catch-all plus yes (code 0) and no (code 1).
     * dialogAnswer ends as 2 whatever answer is passed; the run loop stores 0 or 1 when a button
     * is tapped.
     */
    private static void showQuestion(int textId, int answer, boolean cancellable) {
        dialogPaused = false;
        dialogType = 1;
        dialogCancellable = cancellable;
        dialogId = textId;
        currentLabel = GameCanvas.getText(textId);
        dialogAnswer = answer;
        sprites[116].measureText(currentLabel);
        dialogTextHeight = Sprite2.getTextHeight();
        GameCanvas.clearButtons();
        dialogAnswer = 2;
        noPressed = false;
        yesPressed = false;
        GameCanvas.addButton(0, 0, 400, 240, 213);
        GameCanvas.addButton(133, 119, 45, 45, 0);
        GameCanvas.addButton(220, 119, 45, 45, 1);
        screenDirty = true;
    }

    /**
     * Builds a zeroed buffer of 8 header bytes, extraSize and two tail lengths, sets every marker
     * to -1, and writes it to the store at once.
     */
    private static void resetSaveState() {
        saveExists = false;
        isTutorial = false;
        gameCompleted = false;
        saveBuffer = new byte[8 + extraSize + (tailSize << 1)];
        GameCanvas.clearSaveMarkers();
        GameCanvas.saveGame(false);
    }

    // Writes flags, progress and actor state into the save buffer and stores it in the record store.
    public static void saveGame(boolean unused) {
        int j = 8;
        // Header bytes: 3 completed, 4 promotion seen, 5 save exists, 6 tutorial. Bytes 0..2 and 7
        // are not written here.
        GameCanvas.writeByte(saveBuffer, 4, promoSeen ? 1 : 0);
        GameCanvas.writeByte(saveBuffer, 3, gameCompleted ? 1 : 0);
        GameCanvas.writeByte(saveBuffer, 5, saveExists ? 1 : 0);
        GameCanvas.writeByte(saveBuffer, 6, isTutorial ? 1 : 0);
        int pos = j + 1;
        // Bytes 8..15: chapter, sound flag, a zero byte, the random seed at 11..14
        // (little-endian), then the actor kind.
        saveBuffer[j] = (byte) chapterIndex;
        j = pos + 1;
        saveBuffer[pos] = (byte) (soundEnabled ? 1 : 0);
        saveBuffer[j++] = 0;
        j = GameCanvas.writeInt(saveBuffer, j, Config.randomSeed);
        pos = j + 1;
        saveBuffer[j] = (byte) Actor.actorKind;
        // From byte 16: stage status bytes, then ints for config, trail X, Y and heading, the
        // actor count, the marker count and all 750 markers. Together they fill extraSize bytes
        // counted from byte 8.
        j = 0;
        while (j < Config.stageStatus.length) {
            saveBuffer[pos++] = Config.stageStatus[j];
            ++j;
        }
        j = 0;
        while (j < Config.configInts.length) {
            pos = GameCanvas.writeInt(saveBuffer, pos, Config.configInts[j]);
            ++j;
        }
        j = 0;
        while (j < Actor.trailX.length) {
            pos = GameCanvas.writeInt(saveBuffer, pos, Actor.trailX[j]);
            ++j;
        }
        j = 0;
        while (j < Actor.trailY.length) {
            pos = GameCanvas.writeInt(saveBuffer, pos, Actor.trailY[j]);
            ++j;
        }
        j = 0;
        while (j < Actor.trailHeading.length) {
            pos = GameCanvas.writeInt(saveBuffer, pos, Actor.trailHeading[j]);
            ++j;
        }
        pos = GameCanvas.writeInt(saveBuffer, pos, Actor.actorCount);
        pos = GameCanvas.writeInt(saveBuffer, pos, markerCount);
        j = 0;
        while (j < saveMarkers.length) {
            pos = GameCanvas.writeInt(saveBuffer, pos, saveMarkers[j]);
            ++j;
        }
        // Tail at 8 + extraSize: two flag bytes, one short, then the config values.
        saveBuffer[pos++] = (byte) Config.configFlagA;
        saveBuffer[pos++] = (byte) Config.configFlagB;
        pos = GameCanvas.writeShort(saveBuffer, pos, (short) Config.configShort);
        j = 0;
        while (j < Config.configValues.length) {
            pos = GameCanvas.writeInt(saveBuffer, pos, Config.configValues[j]);
            ++j;
        }
        // The buffer's full length is stored as the record.
        GameCanvas.writeRecord(RMS_ID, saveBuffer, 0, saveBuffer.length);
    }

    // Restores state from the save buffer; a missing or too short record resets the save.
    private static void loadGame(boolean readStore, boolean restoreProgress, boolean unused) {
        if (readStore) {
            saveBuffer = GameCanvas.readRecord(RMS_ID);
        }
        // With no record, or one shorter than 8 bytes, an empty record is built and saved instead.
        if (saveBuffer == null || saveBuffer.length < 8) {
            GameCanvas.resetSaveState();
            return;
        }
        int offset = 0;
        promoSeen = saveBuffer[4] == 1;
        gameCompleted = saveBuffer[3] == 1;
        saveExists = saveBuffer[5] == 1;
        isTutorial = saveBuffer[6] == 1;
        // Progress is restored only when asked. Otherwise reading jumps to the tail at 8 +
        // extraSize, so only the header flags and the tail are applied.
        if (restoreProgress) {
            offset = 8;
            chapterIndex = saveBuffer[offset++];
            // Skips the sound byte and the zero byte; the seed is read from the fixed byte 11.
            offset += 2;
            Config.randomSeed = GameCanvas.readInt(saveBuffer, 11);
            offset += 4;
            Actor.actorKind = saveBuffer[offset++];
            int j = 0;
            while (j < Config.stageStatus.length) {
                Config.stageStatus[j] = saveBuffer[offset++];
                ++j;
            }
            j = 0;
            while (j < Config.configInts.length) {
                Config.configInts[j] = GameCanvas.readInt(saveBuffer, offset);
                offset += 4;
                ++j;
            }
            j = 0;
            while (j < Actor.trailX.length) {
                Actor.trailX[j] = GameCanvas.readInt(saveBuffer, offset);
                offset += 4;
                ++j;
            }
            j = 0;
            while (j < Actor.trailY.length) {
                Actor.trailY[j] = GameCanvas.readInt(saveBuffer, offset);
                offset += 4;
                ++j;
            }
            j = 0;
            while (j < Actor.trailHeading.length) {
                Actor.trailHeading[j] = GameCanvas.readInt(saveBuffer, offset);
                offset += 4;
                ++j;
            }
            Actor.actorCount = GameCanvas.readInt(saveBuffer, offset);
            offset += 4;
            markerCount = GameCanvas.readInt(saveBuffer, offset);
            offset += 4;
            j = 0;
            while (j < saveMarkers.length) {
                saveMarkers[j] = GameCanvas.readInt(saveBuffer, offset);
                offset += 4;
                ++j;
            }
        }
        offset = !restoreProgress ? 8 + extraSize : offset;
        // Scene 107 skips the tail's flag bytes and short, keeping Config's current values.
        if (requestedScene == 107) {
            offset += 4;
        } else {
            Config.configFlagA = saveBuffer[offset++];
            Config.configFlagB = saveBuffer[offset++];
            Config.configShort = GameCanvas.readShort(saveBuffer, offset);
            offset += 2;
        }
        int j = 0;
        while (j < Config.configValues.length) {
            Config.configValues[j] = GameCanvas.readInt(saveBuffer, offset);
            offset += 4;
            ++j;
        }
    }

    /**
     * Sets every marker int to -1 and empties the list.
     */
    private static void clearSaveMarkers() {
        int j = 0;
        while (j < saveMarkers.length) {
            saveMarkers[j] = -1;
            ++j;
        }
        markerCount = 0;
    }

    // Stores an actor's id, state, position and frame in a five-int slot of saveMarkers.
    static void addSaveMarker(Actor actor, boolean removed) {
        // Only actors on layers 1 and 2, types 54 and 96 in certain animations, and type 110 are
        // tracked. A layer-1 actor of type 91 is tracked only when removed.
        int slot;
        if (!(actor.layer == 1 && (actor.type != 91 || removed)
                || actor.layer == 2
                || actor.type == 54 && (actor.anim.getAnimId() == 45 || actor.anim.getAnimId() == 46)
                || actor.type == 96 && (actor.anim.getAnimId() == 8 || actor.anim.getAnimId() == 10 || actor.anim.getAnimId() == 11) || actor.type == 110)) {
            return;
        }
        slot = -1;
        int i = 0;
        // Finds the actor's slot by id in steps of 5, or appends a new slot at markerCount.
        while (i < markerCount) {
            if (saveMarkers[i] == actor.id) {
                slot = i;
                break;
            }
            i += 5;
        }
        if (slot == -1) {
            slot = markerCount;
            markerCount += 5;
        }
        saveMarkers[slot] = actor.id;
        if (removed) {
            // 32768 marks a removed actor; loadActors removes it again on restore.
            saveMarkers[slot + 1] = 32768;
        } else {
            saveMarkers[slot + 1] = actor.state;
        }
        saveMarkers[slot + 2] = actor.posX;
        saveMarkers[slot + 3] = actor.posY;
        // Slot 4 keeps the animation id, or for a type-106 actor without animation its state.
        if (actor.anim != null) {
            saveMarkers[slot + 4] = actor.anim.getAnimId();
        } else if (actor.type == 106) {
            saveMarkers[slot + 4] = actor.state;
        }
    }

    /**
     * Returns the next position; callers writing to fixed offsets ignore it.
     */
    private static int writeByte(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        return pos;
    }

    /**
     * Little-endian: 0x1234 is written as 0x34 then 0x12, and pos + 2 is returned.
     */
    static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }

    /**
     * Little-endian: 258 is written as 2, 1, 0, 0, and pos + 4 is returned.
     */
    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 24);
        return pos;
    }

    /**
     * Inverse of writeShort. The cast sign-extends, so bytes 0xFF 0xFF read as -1.
     */
    static short readShort(byte[] buf, int pos) {
        return (short) (buf[pos++] & 0xFF | (buf[pos] & 0xFF) << 8);
    }

    /**
     * Inverse of writeInt: bytes 2, 1, 0, 0 read as 258.
     */
    private static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 0xFF) << 0 | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
    }

    /**
     * Sets the font sprite's palette and draws on screenGraphics. The palette stays changed for
     * later calls with the same font.
     */
    public static void drawText(int font, int palette, String text, int x, int y, int anchor) {
        sprites[font].setPalette(palette);
        sprites[font].drawText(screenGraphics, text, x, y, anchor);
    }

    public static void drawTextOn(Graphics graphics, int font, int palette, String text, int x, int y, int anchor) {
        sprites[font].setPalette(palette);
        sprites[font].drawText(graphics, text, x, y, anchor);
    }

    /**
     * Set by the continue entry. It makes loadActors apply saved markers and reread progress, and
     * load step 42 clears it.
     */
    private static boolean isRestarting;
    private static int playingSound;
    /**
     * Music to restart after an interruption, or -1. Only looping playMusic calls record it.
     */
    private static int musicId;
    public static int actorCount;

    /**
     * With sprite 115 loaded, the backdrop is drawn into the back buffer and blitted only while
     * redrawNeeded is set. Without it, a full-screen gradient is drawn from black at the bottom to
     * white at the top.
     */
    private static void drawBackdrop() {

        if (GameCanvas.sprites[115] != null) {
            if (GameCanvas.redrawNeeded) {
                GameCanvas.sprites[115].drawFrame(GameCanvas.offscreenGraphics, 0, 200, 120, 0);
                GameCanvas.screenGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
            }
        }
        else {
            drawGradientRect(0, 0, 400, 240, -16777216, -1, 16);
        }
    }

    private static void drawHelpPage() {

        final int n = GameCanvas.helpFirstText + GameCanvas.helpPage;
        final int page = GameCanvas.helpPage + 1;
        int textId;
        // The two pages after the last help text show texts 148 and 149.
        if (n == GameCanvas.helpLastText + 1) {
            textId = 148;
        }
        else if (n == GameCanvas.helpLastText + 2) {
            textId = 149;
        }
        else {
            textId = n;
        }
        GameCanvas.currentLabel = getText(textId);

        int textX = 40;

        // Pages 7..11 start the text at x 140 and pages 12..13 at x 211, leaving room for a
        // picture on the left; the wrap width is 360 minus that start.
        if (page >= 7 && page <= 11) {
            textX = 140;
        }
        else if (page > 11) {
            textX = 211;
        }
        GameCanvas.textLines = GameCanvas.sprites[117].wrapText(GameCanvas.currentLabel, 360 - textX, 0);

        GameCanvas.sprites[117].setPalette(0);
        GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.textLines, textX, 132, 0, 999, 6);

        if (page == 7) {
            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 31, 53, 110, 0);
        }
        if (page == 8) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 25, 55, 125, 0);
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 26, 55, 125, 0);
        }
        if (page == 9) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 18, 56, 119, 0);
        }
        if (page == 10) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 20, 56, 119, 0);
        }
        if (page == 11) {
            GameCanvas.sprites[74].drawFrame(GameCanvas.screenGraphics, 81, 44, 112, 0);
        }
        if (page > 11) {
            GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 20 + (page - 12), 119, 115, 0);
        }
    }

    /**
     * Does nothing with sound off, and drops effects while music 0 plays. Otherwise it stops group
     * 0 and plays n, unless the last sound started was 2..4 and is still playing.
     */
    public static void playSound(final int n) {

        if (GameCanvas.soundEnabled) {
            if (GameCanvas.musicId == 0 && isSoundPlaying()) {
                return;
            }

            Sprite.stopGroup(0);
            final int priority = 0;

            if (GameCanvas.soundEnabled && n != -1) {
                try {
                    if (GameCanvas.playingSound < 2 || GameCanvas.playingSound > 4 || !isSoundPlaying()) {
                        GameCanvas.playingSound = n;
                        if (n != 0 && (GameCanvas.playingSound < 5 || GameCanvas.playingSound > -1)) {
                            GameCanvas.musicId = -1;
                        }
                        else {
                            GameCanvas.musicId = n;
                        }
                        SoundPlayer.play(priority, n, false);
                    }
                }
                catch (Exception ex) {
                    System.out.println("5");
                    ex.printStackTrace();
                }
            }
            // Any sound other than 0 clears musicId, so interrupted music is not restarted
            // afterwards.
            if (n != 0) {
                GameCanvas.musicId = -1;
            }
        }
    }

    /**
     * Looping calls record n so that a later resume can restart it. Calls for ids other than 0, 5
     * and 6 clear it first.
     */
    public static void playMusic(final int n, final boolean b) {

        if (GameCanvas.soundEnabled) {
            if (n == -1) {
                return;
            }
            if (n != 0 && n != 5 && n != 6) {
                GameCanvas.musicId = -1;
            }
            if (b) {
                GameCanvas.musicId = n;
            }

            SoundPlayer.play(0, n, b);
        }
    }

    /**
     * Stops every channel; musicId is kept only when it is 0.
     */
    public static void stopSound() {
        SoundPlayer.stopAll();

        if (GameCanvas.musicId != 0) {

            GameCanvas.musicId = -1;
        }
    }

    /**
     * Reports false whenever sound is off, without asking SoundPlayer.
     */
    private static boolean isSoundPlaying() {
        if (!GameCanvas.soundEnabled) {
            return false;
        }

        return SoundPlayer.isPlaying();
    }

    // Replaces every "$$" marker in text with value
    private static String replaceMarker(final String text, final String value) {
        String result = "";

        if (text.indexOf('$') < 0) {
            return text;
        }

        int start = 0;
        int i = 0;
        while (i >= 0) {
            // Example: "Lives $$" with "5" gives "Lives 5". A lone '$' or a '$' at the very end is
            // copied unchanged.
            if ((i = text.indexOf('$', i)) < 0 || i == text.length() - 1) {
                result = result + text.substring(start);
                i = -1;
            }
            else if (text.charAt(i + 1) == '$') {

                result = result + text.substring(start, i) + value;
                start = (i += 2);
            }
            else {
                ++i;
            }
        }

        return result;
    }

    /**
     * Draws title frame 170 and the text into the back buffer by swapping screenGraphics, so the
     * title appears when the buffer is next blitted.
     */
    private static void drawTitle(final int textId, final int unused) {

        final Graphics screenGraphics = GameCanvas.screenGraphics;
        GameCanvas.screenGraphics = GameCanvas.offscreenGraphics;

        GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 170, 120, 0, 0);
        GameCanvas.sprites[118].drawText(GameCanvas.screenGraphics, getText(textId), 200, 16, 17);
        GameCanvas.screenGraphics = screenGraphics;
    }

    /**
     * Draws once per redrawNeeded into the given Graphics, with a header and picture for chapter
     * 0. It clears redrawNeeded, so callers set it again to redraw.
     */
    private static void drawChapterIntro(final Graphics screenGraphics) {

        if (!GameCanvas.redrawNeeded) {
            return;
        }

        final Graphics screenGraphics2 = GameCanvas.screenGraphics;

        GameCanvas.screenGraphics = screenGraphics;

        if (GameCanvas.chapterIndex == 0) {

            GameCanvas.sprites[0].drawFrame(GameCanvas.screenGraphics, 201, 24, 11, 0);

            drawText(118, 0, getText(450), 200, 23, 17);

            GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 0, 200, 44, 0);
        }

        GameCanvas.sprites[117].setPalette(0);
        GameCanvas.sprites[117].setLineSpacing(5);

        GameCanvas.textLines = GameCanvas.sprites[117].wrapText(GameCanvas.currentText, 300, 0);
        GameCanvas.sprites[117].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentText, GameCanvas.textLines, 200, 130, 0, 1000, 3);

        GameCanvas.screenGraphics = screenGraphics2;

        GameCanvas.redrawNeeded = false;
    }

    /**
     * Per-frame gameplay update for screen 18, chosen by scene. It always clears touchReleased at
     * the end, so each tap is consumed by one update.
     */
    private static void updateState() {

        if (GameCanvas.scene == 102) {

            // The pause button works in scene 102 only while Config reports popupState 0.
            if (GameCanvas.touchReleased && GameCanvas.activeItem != null && GameCanvas.activeItem.code == 201 && !GameCanvas.pausePressed && Config.popupState == 0) {
                GameCanvas.pausePressed = true;

                GameCanvas.pauseAnim.setAnim(44, 1);
                GameCanvas.pauseAnim.setPosition(0, 0);

                clearTouch();
            }
            if (GameCanvas.pausePressed) {
                GameCanvas.pauseAnim.update(GameCanvas.animSpeed);
            }
            // Config runs the stage until one of miniGameWon or miniGameLost is set.
            if (!GameCanvas.miniGameWon && !GameCanvas.miniGameLost) {
                Config.update();
            }
            else if (GameCanvas.miniGameLost) {
                // After a loss, a tap outside the pause corner continues: to the result actor's
                // script (type 105) in scene 103, or back to map scene 101.
                if (GameCanvas.touchReleased && !Actor.isTapped(0, 0, 50, 40)) {
                    if (GameCanvas.miniGameWon) {
                        GameCanvas.miniGameLost = false;
                    }
                    else {
                        if (Config.resultActor != null && Config.resultActor.type == 105) {
                            setScene(103);

                            SaveData.startScript(Config.resultActor.data[7], Config.resultActor.data[8], Config.resultActor.data[16]);

                            SaveData.commandOwner = Config.resultActor;

                            GameCanvas.miniGameLost = false;
                        }
                        if (GameCanvas.scene != 103) {
                            setScene(101);

                            GameCanvas.miniGameLost = false;
                        }
                    }
                }
            }
            else if (GameCanvas.touchReleased && !GameCanvas.miniGameLost && !Actor.isTapped(0, 0, 50, 40)) {
                if (Config.resultActor != null && Config.resultActor.type == 105) {
                    setScene(103);

                    SaveData.startScript(Config.resultActor.data[7], Config.resultActor.data[8], Config.resultActor.data[16]);

                    SaveData.commandOwner = Config.resultActor;
                    GameCanvas.miniGameWon = false;
                }
                if (GameCanvas.scene != 103) {
                    setScene(101);
                    GameCanvas.miniGameWon = false;
                }
            }
        }
        else if (GameCanvas.scene == 103) {
            if (GameCanvas.touchReleased && GameCanvas.activeItem != null && GameCanvas.activeItem.code == 201 && !GameCanvas.pausePressed) {

                GameCanvas.pausePressed = true;

                (GameCanvas.pauseAnim = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnim(44, 1);
                GameCanvas.pauseAnim.setPosition(0, 0);

                clearTouch();

                GameCanvas.activeItem = null;
            }
            if (GameCanvas.pausePressed) {
                GameCanvas.pauseAnim.update(GameCanvas.animSpeed);
            }

            boolean b = SaveData.isBusy();

            if (b || SaveData.paused) {
                return;
            }
            // The script holds three shorts per position, and the first is the command. Skip is
            // offered unless that command is in 100..113.
            if ((SaveData.script[SaveData.position * 3] < 100 || SaveData.script[SaveData.position * 3] > 113) && Actor.isTapped(280, 137, 115, 30) && !GameCanvas.skipPressed) {

                GameCanvas.skipPressed = true;

                (GameCanvas.skipAnim = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnim(48, 1);
                GameCanvas.skipAnim.setPosition(280, 137);

                clearTouch();
            }

            if (GameCanvas.skipPressed && GameCanvas.skipAnim != null) {

                GameCanvas.skipAnim.update(GameCanvas.animSpeed);

                if (GameCanvas.skipAnim.isFinished()) {

                    // After the skip animation, SaveData.skipping makes the loop below step the
                    // script until it clears the flag.
                    SaveData.skipping = true;

                    GameCanvas.skipPressed = false;
                    GameCanvas.skipAnim = null;
                }
                return;
            }

            if (!GameCanvas.pausePressed) {
                SaveData.step();
            }

            while (SaveData.skipping) {
                SaveData.step();
            }

        } else if (GameCanvas.scene == 106) {

            // Fire, key 5 or a tap leaves the ending. All map state is released, and the about
            // screen (19) opens with showUnlock set.
            if (findJustReleased() == 11 || findJustReleased() == 5 || GameCanvas.touchReleased) {

                GameCanvas.showUnlock = true;

                Actor.removeAll();

                clearActors();

                unloadCinematics();

                GameCanvas.player = null;

                Sprite.releaseLayer(0);
                Sprite.releaseLayer(1);
                Sprite.releaseLayer(2);
                Sprite.releaseLayer(3);

                GameCanvas.sprites[119].release();
                GameCanvas.sprites[119] = null;

                queueUnloadAll();
                applySpriteEntries();

                for (int i = 0; i < GameCanvas.chapterSprites[3].length; ++i) {
                    if (GameCanvas.sprites[GameCanvas.chapterSprites[3][i]] != null) {
                        GameCanvas.sprites[GameCanvas.chapterSprites[3][i]].release();
                        GameCanvas.sprites[GameCanvas.chapterSprites[3][i]] = null;
                    }
                }

                setScreen(19);
            }
        } else if (GameCanvas.scene == 105) {

            updatePhase();

            // Taps are ignored in the first 6 frames after screen 18 is entered. Then the map
            // starts with chapter music: chapters 0..6 play 2, 3, 3, 4, 5, 5, 6.
            if (GameCanvas.touchReleased && GameCanvas.frameCounter > 6) {

                setScene(101);

                GameCanvas.sprites[1] = null;

                Actor.pendingCount = 0;

                stopSound();

                int track = GameCanvas.chapterIndex;

                if (GameCanvas.chapterIndex >= 5) {
                    track -= 2;
                }
                else if (GameCanvas.chapterIndex >= 2) {
                    --track;
                }

                playMusic(track + 2, false);
            }
        }
        else {

            updatePhase();

            // Once leaving the map has been requested, nothing else updates.
            if (GameCanvas.mapPhase == 202) {
                return;
            }

            if (GameCanvas.touchReleased && GameCanvas.activeItem != null && GameCanvas.activeItem.code == 201 && !GameCanvas.pausePressed) {

                GameCanvas.pausePressed = true;

                (GameCanvas.pauseAnim = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnim(44, 1);
                GameCanvas.pauseAnim.setPosition(0, 0);

                clearTouch();
            }

            if (GameCanvas.pausePressed) {
                GameCanvas.pauseAnim.update(GameCanvas.animSpeed);
            }
            if (GameCanvas.cinematicPlaying && !SaveData.paused) {
                if (Actor.isTapped(282, 211, 115, 30) && !GameCanvas.skipPressed) {

                    GameCanvas.skipPressed = true;

                    (GameCanvas.skipAnim = new Sprite(GameCanvas.sprites[0], 0, 0)).setAnim(48, 1);
                    GameCanvas.skipAnim.setPosition(282, 211);

                    clearTouch();
                }
                if (GameCanvas.skipPressed && GameCanvas.skipAnim != null) {
                    GameCanvas.skipAnim.update(GameCanvas.animSpeed);
                }
                if (GameCanvas.skipPressed && GameCanvas.skipAnim != null && GameCanvas.skipAnim.isFinished()) {

                    // When the skip animation has finished, the cinematic is run to its end in
                    // this frame, for as long as the scene stays 101.
                    while (GameCanvas.cinematicPlaying && GameCanvas.scene == 101) {
                        updateCinematics();
                    }

                    GameCanvas.skipPressed = false;
                    GameCanvas.skipAnim = null;
                }
                else {
                    updateCinematics();
                }
            }
            final boolean busy = SaveData.isBusy();
            updateCamera();

            // Actors update only while no cinematic, camera pan or script pause is active; the
            // zone text is hidden on each such frame.
            if (!GameCanvas.cinematicPlaying && GameCanvas.cameraMode == 0 && !SaveData.paused) {
                GameCanvas.showZoneText = false;
                Actor.updateAll();
            }

            Actor.resortLayer(1);

            // Walking input on scene 101: a held pointer plans a path when nothing else is active.
            // The expression also stores into touchPressed whether the pointer is on button 201.
            if (!GameCanvas.cinematicPlaying && !busy && GameCanvas.cameraMode == 0 && !SaveData.paused && GameCanvas.scene == 101 && !(GameCanvas.touchPressed = (GameCanvas.activeItem != null && GameCanvas.activeItem.code == 201)) && !Actor.isInPanelZone(350, 0, 50, 45) && GameCanvas.pointerDown) {
                if (!Actor.pointerOnActor && Actor.planPath()) {

                    // For a player in state 1 with a path of two or more points, steering starts
                    // at the second-to-last point.
                    if (GameCanvas.player.state == 1 && (Actor.pathStep = Actor.pathLength - 2) >= 0) {
                        Actor.steerPlayer(true);
                    }
                }
                else {
                    // Otherwise the marker is placed at the pointer in map coordinates, using
                    // device y for map x as getPointerMapX does. It plays animation 3 over an
                    // actor and 21 elsewhere.
                    GameCanvas.walkMarker.posX = (GameCanvas.scrollX + GameCanvas.pointerY) << 8;
                    GameCanvas.walkMarker.posY = getPointerMapY() << 8;

                    if (Actor.pointerOnActor) {
                        GameCanvas.walkMarker.anim.setAnim(3, 1);
                    }
                    else {
                        GameCanvas.walkMarker.anim.setAnim(21, 1);
                    }

                    GameCanvas.walkMarker.clearFlag(4);
                }
            }

            // Reset after every map update.
            Actor.pointerOnActor = false;
        }

        GameCanvas.touchReleased = false;
    }

    /**
     * Builds the actors of a map block, then either restores their saved state (continue) or
     * records every actor as a fresh marker and saves. The second argument of Actor.create depends
     * on the type: 3 or 2 for some type-54 values, 2 for 103, 105 and 106, 4 for 110, 0 for the
     * listed types, 1 otherwise.
     */
    private static void loadActors(final byte[] array) {

        GameCanvas.actorCount = 0;

        Actor.removeAll();

        int n = 0;

        // Each record is a count byte followed by that many little-endian 16-bit values
        while (n < array.length) {

            final int[] record = new int[array[n++]];

            for (int i = 0; i < record.length; ++i) {
                // Java evaluates the low byte first: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF
                // give 255 - 256 = -1.
                record[i] = (short) ((array[n++] & 0xFF) + (array[n++] << 8));
            }

            final int type = record[0];

            Actor actor;
            switch (type) {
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
                    if (type == 54 && (record[5] == 0 || record[5] == 45)) {
                        actor = Actor.create(type, 3, record);
                        break;
                    }
                    if (type == 54 && record[5] == 60) {
                        (actor = Actor.create(type, 2, record)).setFlag(16);
                        break;
                    }
                    actor = Actor.create(type, 0, record);
                    break;
                }
                case 103:
                case 105:
                case 106: {
                    actor = Actor.create(type, 2, record);
                    break;
                }
                case 110: {
                    actor = Actor.create(type, 4, record);
                    break;
                }
                default: {
                    actor = Actor.create(type, 1, record);

                    // A type-53 actor that starts in animation 36 gets flags 4096 and 4 and a
                    // zeroed timer.
                    if (type == 53 && actor.anim.getAnimId() == 36) {
                        actor.setFlag(4096);
                        actor.setFlag(4);
                        actor.timer = 0;
                        break;
                    }
                    break;
                }
            }

            GameCanvas.actors[GameCanvas.actorCount++] = actor;

            if (GameCanvas.isRestarting) {
                final Actor actor2 = actor;
                // Same filter as addSaveMarker, without its type-91 exception.
                if (actor2.layer == 1 || actor2.layer == 2 || (actor2.type == 54 && (actor2.anim.getAnimId() == 45 || actor2.anim.getAnimId() == 46)) || (actor2.type == 96 && (actor2.anim.getAnimId() == 8 || actor2.anim.getAnimId() == 10 || actor2.anim.getAnimId() == 11)) || actor2.type == 110) {

                    // Saved entries hold five values: id, status, x, y, animation
                    int k = 0;

                    while (k < GameCanvas.saveMarkers.length) {
                        if (GameCanvas.saveMarkers[k] == actor2.id) {
                            // A removed mark deletes the actor again, which also keeps its marker.
                            if (GameCanvas.saveMarkers[k + 1] == 32768) {
                                removeActor(actor2);
                                break;
                            }
                            actor2.state = GameCanvas.saveMarkers[k + 1];
                            actor2.posX = GameCanvas.saveMarkers[k + 2];
                            actor2.posY = GameCanvas.saveMarkers[k + 3];
                            if (actor2.anim != null) {
                                // Types 55 and 56 saved with animation 4 or more resume at id - 4;
                                // type 53 replays 31, 32 or 11 with count 1; others get the saved
                                // id with -1.
                                if (actor2.type == 55 && GameCanvas.saveMarkers[k + 4] >= 4) {
                                    actor2.anim.setAnim(GameCanvas.saveMarkers[k + 4] - 4, -1);
                                    break;
                                }
                                if (actor2.type == 56 && GameCanvas.saveMarkers[k + 4] >= 4) {
                                    actor2.anim.setAnim(GameCanvas.saveMarkers[k + 4] - 4, -1);
                                    break;
                                }
                                if (actor2.type == 53 && (GameCanvas.saveMarkers[k + 4] == 31 || GameCanvas.saveMarkers[k + 4] == 32 || GameCanvas.saveMarkers[k + 4] == 11)) {
                                    actor2.anim.setAnim(GameCanvas.saveMarkers[k + 4], 1);
                                    break;
                                }
                                actor2.anim.setAnim(GameCanvas.saveMarkers[k + 4], -1);
                                break;
                            }
                            else {
                                if (actor2.type == 106) {
                                    actor2.state = GameCanvas.saveMarkers[k + 4];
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

        // Actors are sorted by id and minKey is set, which findActor depends on.
        sortActors(0);

        if (GameCanvas.isRestarting) {
            Actor.resortLayer(1);
            loadGame(false, true, false);
        }
        else {
            // For a new map, saveExists becomes true, every actor gets a marker, and the record is
            // written.
            Actor.activeIndex = 0;
            GameCanvas.saveExists = true;

            for (int i = GameCanvas.actorCount; --i >= 0; ) {
                addSaveMarker(GameCanvas.actors[i], false);
            }
            saveGame(false);
        }
    }

    /**
     * Exchange sort by ascending id from index n, taking about count² comparisons. Example: ids
     * 3..12 in 10 slots give minKey 12 - 10 + 1 = 3.
     */
    private static void sortActors(final int n) {

        for (int i = n; i < GameCanvas.actorCount - 1; ++i) {
            for (int j = i; j < GameCanvas.actorCount; ++j) {
                if (GameCanvas.actors[i].id > GameCanvas.actors[j].id) {
                    final Actor actor = GameCanvas.actors[i];
                    GameCanvas.actors[i] = GameCanvas.actors[j];
                    GameCanvas.actors[j] = actor;
                }
            }
        }
        GameCanvas.minKey = GameCanvas.actors[GameCanvas.actorCount - 1].id - GameCanvas.actorCount + 1;
    }

    /**
     * Binary search that starts from the bounds contiguous ids imply. It returns null for ids ≤ 0,
     * unknown ids, and actors with flag 1024. Example ids 1..10, n 4: upper 4, lower 2; index 4
     * has id 5, the next index 3 has id 4, and that actor is returned.
     */
    public static Actor findActor(final int n) {

        if (n <= 0) {
            return null;
        }

        int min = Math.min(GameCanvas.actorCount - 1, n);
        int max = Math.max(0, n - GameCanvas.minKey - 1);
        int i = min;

        while (max <= min) {

            final int k = GameCanvas.actors[i].id;

            if (k > n) {
                min = i;
            }
            else if (k < n) {
                max = i;
            }
            else if (!GameCanvas.actors[i].hasFlag(1024)) {
                return GameCanvas.actors[i];
            }

            final int mid = (max + min) / 2;

            if (i == mid) {
                break;
            }

            i = mid;
        }

        return null;
    }

    /**
     * Moves the last actor into the hole, re-sorts from one slot before it, records a removed
     * marker, and unlinks actors whose layer is above 0.
     */
    public static void removeActor(final Actor actor) {
        int i = GameCanvas.actorCount;

        while (--i >= 0) {
            if (GameCanvas.actors[i] == actor) {
                --GameCanvas.actorCount;
                GameCanvas.actors[i] = GameCanvas.actors[GameCanvas.actorCount];
                GameCanvas.actors[GameCanvas.actorCount] = null;
                if (GameCanvas.actorCount > 0) {
                    sortActors(Math.max(0, i - 1));
                }
                break;
            }
        }

        addSaveMarker(actor, true);

        if (actor.layer > 0) {
            actor.unlink();
        }
    }

    /**
     * The new actor gets id minKey + actorCount, one past the top when ids are contiguous, and
     * flag 1024, so findActor never returns it. x and y are fixed-point, and toPixel converts them
     * for the sprite. Actor.insertSorted receives 3 for type 300, 4 for 301 and 1 otherwise.
     */
    public static Actor addActor(final int n, final int sheet, final int x, final int y) {

        final Actor actor = new Actor();

        actor.id = GameCanvas.minKey + GameCanvas.actorCount;

        GameCanvas.actors[GameCanvas.actorCount++] = actor;

        actor.type = n;

        if (sheet != -1) {
            actor.anim = new Sprite(GameCanvas.sprites[sheet], toPixel(x), toPixel(y));
        }

        actor.setFlag(1024);

        actor.posX = x;
        actor.posY = y;

        if (actor.type == 300) {
            Actor.insertSorted(actor, 3);
        }
        else if (actor.type == 301) {
            Actor.insertSorted(actor, 4);
        }
        else {
            Actor.insertSorted(actor, 1);
        }

        return actor;
    }

    /**
     * Nulls all 1000 slots but leaves actorCount as it was.
     */
    private static void clearActors() {
        for (int i = 0; i < 1000; ++i) {
            GameCanvas.actors[i] = null;
        }
    }

    /**
     * New-game defaults: chapter card scene 105, chapter 0, camera reset, 5 lives unless
     * Config.keepLives, markers cleared, stage, counter and item tables zeroed. Nothing is saved
     * here.
     */
    private static void resetProgress() {

        GameCanvas.scene = 105;

        GameCanvas.prevScene = -1;
        GameCanvas.requestedScene = 0;
        GameCanvas.cameraMode = 0;
        GameCanvas.chapterIndex = 0;
        GameCanvas.scrollX = 0;
        GameCanvas.scrollY = 0;

        if (!Config.keepLives) {
            Config.lives = 5;
        }

        GameCanvas.walkMarker = null;

        clearSaveMarkers();

        for (int i = 0; i < Config.stageStatus.length; ++i) {
            Config.stageStatus[i] = 0;
        }
        for (int i = 0; i < Config.counters.length; ++i) {
            Config.counters[i] = 0;
            Config.totals[i] = 0;
        }
        for (int i = 0; i < Config.items.length; ++i) {
            Config.items[i] = 0;
        }

        Config.bonus = 0;
        Config.score = 0;
        Config.streak = 0;

        GameCanvas.nextMapPending = false;
        Actor.checkpointSaved = false;
        Actor.lastState = -1;

        GameCanvas.miniGameWon = false;
        GameCanvas.menuMemory[0] = 0;
    }

    /**
     * Records the previous and requested scene. 102 and 105 switch at once; 103 also stops the
     * player; 106 saves the game as completed; 101 coming from 102 adds the pause and back buttons
     * again. From a scene outside 102, 103, 105 and 107 the scene is kept, and mapPhase 202
     * requests leaving the map.
     */
    public static void setScene(final int n) {

        GameCanvas.prevScene = GameCanvas.scene;
        GameCanvas.requestedScene = n;

        if (n != 102) {
            if (GameCanvas.requestedScene == 103) {
                GameCanvas.scene = GameCanvas.requestedScene;
                // The player stops: state 0, no path, zero velocity.
                GameCanvas.player.state = 0;
                Actor.pathLength = 0;

                GameCanvas.player.setVelocity(Actor.heading, 0);
                return;
            }

            if (GameCanvas.requestedScene == 106) {

                GameCanvas.scene = GameCanvas.requestedScene;
                if (GameCanvas.sprites[0] == null) {
                    loadResource("/7");

                    GameCanvas.sprites[0] = createSprite(0, 1, true, false);
                    closeAndReset();
                }

                GameCanvas.currentText = getText(453);

                GameCanvas.textLines = GameCanvas.sprites[117].wrapText(GameCanvas.currentText, 390, 0);

                // Progress is reread so that the completion save keeps it, then saveExists is
                // cleared, which removes the continue entry from the menu.
                loadGame(false, true, false);

                GameCanvas.gameCompleted = true;
                GameCanvas.saveExists = false;
                saveGame(false);

                return;
            }

            if (GameCanvas.requestedScene != 105) {
                if (GameCanvas.requestedScene == 101 && GameCanvas.prevScene == 102) {

                    addButton(0, 0, 50, 40, 201);
                    addButton(310, 0, 90, 50, 202);
                }
                else if (GameCanvas.prevScene != 102 && GameCanvas.prevScene != 103 && GameCanvas.prevScene != 107 && GameCanvas.prevScene != 105) {

                    GameCanvas.mapPhase = 202;
                    GameCanvas.fadeAlpha = 0;

                    // Leaving map scene 101 this way marks the next map for loading in
                    // updatePhase.
                    if (GameCanvas.prevScene == 101) {
                        GameCanvas.nextMapPending = true;
                        return;
                    }
                    return;
                }
            }
        }

        GameCanvas.scene = GameCanvas.requestedScene;
    }
	/**
	 * Largest scroll positions: the back layer's size minus the 400x240 view, set in load step 42.
	 */
	private static int maxX;
	private static int maxY;

	/**
	 * Always returns true. In phase 202, a chapter past 6 starts the ending; with nextMapPending,
	 * the map is torn down and the loading screen loads chapterIndex's map before returning to
	 * screen 18. Phase 200 becomes 201 on the first update.
	 */
	private static boolean updatePhase() {
		if(mapPhase == 202) {
			if(chapterIndex > 6) {
				setScene(106);
				chapterIndex = 6;
			} else if(nextMapPending) {
				clearActors();
				unloadCinematics();
				Sprite.releaseLayer(0);
				Sprite.releaseLayer(1);
				Sprite.releaseLayer(2);
				Sprite.releaseLayer(3);
				sprites[119].release();
				sprites[119] = null;
				queueUnloadAll();
				applySpriteEntries();
				scrollX = 0;
				scrollY = 0;
				loadSteps = chapterSteps;
				nextState = 18;
				setScene(105);
				nextMapPending = false;
				setScreen(4);
			}

			return true;
		}

		if(mapPhase == 200) {
			mapPhase = 201;
			return true;
		}

		return true;
	}

	/**
	 * Marks the cinematic as playing from step 0, puts the camera in mode 1, resets the player's
	 * and shared timers, and stores each track's first keyframe offset. A camera track (type 1)
	 * hands the scroll to the script.
	 */
	private static void startCinematic(int cinematic) {
		byte[][] tracks = cinematicTracks[cinematic];
		cinematicCursors[cinematic] = 0;
		cinematicFlags[cinematic] |= 1;
		cinematicPlaying = true;
		cameraMode = 1;
		player.timer = 0;
		Actor.sharedTimer = 0;

		for(int track = 0; track < tracks.length; ++track) {
			byte[] trackData = tracks[track];
			// offset of the first keyframe, after the track header
			int dataStart = 4;
			switch(trackData[0]) {
				case 1:
					cameraScripted = true;
					break;
				case 2:
					short actorId;
					Actor actor = findActor(actorId = readShort(trackData, 2));
					Actor trackActor = actor;
					if(actor != null) {
						// Flag 512 marks an actor driven by a cinematic; it is cleared for type-2
						// tracks when the cinematic ends.
						actor.flags |= 512;
					}
					dataStart = 6;
					break;
				case 3:
					short spriteId = readShort(trackData, 2);
					if((cinematicFlags[cinematic] & 2) == 0) {
						if(spriteId >= sprites.length || sprites[spriteId] == null) {
							new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
						}

						writeShort(trackData, 2, (short) ((Actor) null).id);
					}

					dataStart = 6;
					break;
				default:
					break;
			}

			// The cursor goes into the two bytes that loadCinematics reserved at the end of each
			// track.
			writeShort(trackData, trackData.length - 2, (short)dataStart);
		}

	}

	private static int updateCinematics() {
		int activeCount = 0;

		for(int cinematic = 0; cinematic < cinematicIds.length; ++cinematic) {
			if(cinematicCursors[cinematic] >= 0) {
				if((cinematicFlags[cinematic] & 2) == 0) {
					++activeCount;
				}

				boolean finished = true;
				byte[][] tracks = cinematicTracks[cinematic];
				short step = cinematicCursors[cinematic]++;

				for(int track = 0; track < tracks.length; ++track) {
					byte[] trackData = tracks[track];
					byte trackType = trackData[0];
					Actor actor = null;
					switch(trackType) {
						case 2:
						case 3:
							if((actor = findActor(readShort(trackData, 2))) != null) {
								actor.flags |= 512;
								if(step == 0) {
									actor.flags &= ~4;
								}
								break;
							}
							continue;
						default:
							break;
					}

					// the last two bytes of a track hold the offset of its next keyframe
					int pos = readShort(trackData, trackData.length - 2);
					int end = trackData.length - 2;
					int targetX = 0;
					int targetY = 0;
					short targetStep = -1;

					while(pos < end) {
						short keyStep = readShort(trackData, pos);
						if(step < keyStep) {
							finished = false;
							if(step + 1 == keyStep) {
								writeShort(trackData, trackData.length - 2, (short)pos);
							}
						}

						pos += 2;
						byte actionCount = trackData[pos++];
						boolean hasTarget = false;

						for(int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
							int action;
							switch(action = trackData[pos++] & 255) {
								case 11:
								case 12:
								case 21:
								case 31:
								case 41: {
									short keyX = readShort(trackData, pos);
									pos += 2;
									short keyY = readShort(trackData, pos);
									pos += 2;
									if(keyStep >= step) {
										targetX = keyX;
										targetY = keyY;
										if(action == 12) {
											targetX -= 200;
											targetY -= 120;
										}

										targetStep = keyStep;
										hasTarget = true;
									}
									break;
								}
								case 22:
								case 42: {
									int animation = trackData[pos++] & 255;
									if(keyStep == step && animation != actor.anim.getAnimId()) {
										actor.anim.setAnim(animation, -1);
									}
									break;
								}
								case 23:
								case 43:
									pos += 4;
									break;
								case 24:
								case 44:
									pos += 4;
									break;
								case 32:
									pos += 2;
									letterbox = true;
									break;
								case 34: {
									short actorId = readShort(trackData, pos);
									pos += 2;
									short state = readShort(trackData, pos);
									pos += 2;
									if(keyStep == step) {
										switch(state) {
											case 0:
												if((actor = findActor(actorId)) != null) {
													actor.setEnabled(false);
												}
												break;
											case 1:
												if((actor = findActor(actorId)) != null) {
													actor.setEnabled(true);
												}
												break;
											default:
												break;
										}
									}
									break;
								}
								case 37: {
									short sound = readShort(trackData, pos);
									if(keyStep == step) {
										playSound(sound);
									}
									pos += 2;
									break;
								}
								case 36:
									pos += 2;
								case 35:
								case 39:
									pos += 2;
									pos += 2;
									pos += 2;
									break;
								case 38:
									pos += 4;
									break;
								case 101: {
									short dialogId = readShort(trackData, pos);
									pos += 2;
									short dialogParam = readShort(trackData, pos);
									pos += 2;
									if(keyStep == step) {
										setScene(103);
										SaveData.startScript(dialogId, dialogParam, -1);
									}
									break;
								}
								case 102: {
									int chapter = trackData[pos++] & 255;
									int extra = trackData[pos++] & 255;
									if(keyStep == step) {
										chapterIndex = chapter;
										pendingTrigger = true;
									}
									break;
								}
								case 103: {
									int sound = trackData[pos++] & 255;
									if(keyStep == step) {
										playSound(sound);
									}
									break;
								}
								case 104: {
									int mode = trackData[pos++] & 255;
									if(keyStep == step) {
										Actor.globalMode = mode;
									}
									break;
								}
								case 105: {
									int steps = trackData[pos++] & 255;
									if(keyStep == step) {
										fadeSteps = steps;
										isFading = true;
										fadeAlpha = 0;
									}
									break;
								}
								default:
									break;
							}
						}

						if(!hasTarget) {
							continue;
						}

						if(step == keyStep && pos < end) {
							finished = false;
							if(step + 1 == readShort(trackData, pos)) {
								writeShort(trackData, trackData.length - 2, (short)pos);
							}
						}
						break;
					}

					if(trackType == 1) {
						cameraMode = 1;
						if(targetStep >= 0) {
							int moveX = (targetX - scrollX) / (targetStep - step + 1);
							int moveY = (targetY - scrollY) / (targetStep - step + 1);
							scrollX += moveX;
							scrollY += moveY;
							scrollX = clamp(scrollX, 0, maxX);
							scrollY = clamp(scrollY, 0, maxY);
						}
					} else if(actor != null && targetStep >= 0) {
						int fixedX = targetX << 8;
						int fixedY = targetY << 8;
						actor.posX += (fixedX - actor.posX) / (targetStep - step + 1);
						actor.posY += (fixedY - actor.posY) / (targetStep - step + 1);
						if(actor == player) {
							Actor.heading = Actor.headingFromIndex(player.anim.getAnimId());

							for(int i = 4; i > 0; --i) {
								Actor.trailX[i] = Actor.trailX[i - 1];
								Actor.trailY[i] = Actor.trailY[i - 1];
								Actor.trailHeading[i] = Actor.trailHeading[i - 1];
							}

							Actor.trailX[0] = actor.posX;
							Actor.trailY[0] = actor.posY;
							Actor.trailHeading[0] = Actor.heading;
						}
					}
				}

				if(finished) {
					int index = cinematic;
					if(cinematicCursors[index] >= 0) {
						letterbox = false;
						isFading = false;
						byte[][] finalTracks = cinematicTracks[index];
						cinematicCursors[index] = -2;
						cinematicFlags[index] |= 4;
						cinematicFlags[index] &= ~1;
						cinematicPlaying = false;
						int buttonHeight = 40;
						int buttonWidth = 67;
						int buttonY = 200;
						int buttonX = 333;

						for(int i = buttons.size() - 1; i >= 0; --i) {
							Button button;
							if((button = (Button)buttons.elementAt(i)).x == 333 && button.y == 200 && button.width == 67 && button.height == 40) {
								buttons.removeElementAt(i);
								break;
							}
						}

						if(pendingTrigger) {
							pendingTrigger = false;
							setScene(101);
						}

						cameraMode = 0;
						cameraScripted = false;

						for(int i = 0; i < finalTracks.length; ++i) {
							byte[] trackData = finalTracks[i];
							switch(trackData[0]) {
								case 1:
									cameraScripted = false;
									break;
								case 2:
									short actorId;
									Actor actor = findActor(actorId = readShort(trackData, 2));
									Actor trackActor = actor;
									if(actor != null) {
										actor.flags &= ~512;
									}
									break;
								default:
									break;
							}
						}
					}

					if((cinematicFlags[cinematic] & 2) != 0) {
						startCinematic(cinematic);
					}
				}
			}
		}

		return activeCount;
	}

	public static Actor playCinematicById(int id) {
		if(id > 0) {
			int wanted = id;
			int index = 0;

			int found;
			while(true) {
				if(index >= cinematicIds.length) {
					found = -1;
					break;
				}

				if(cinematicIds[index] == wanted) {
					found = index;
					break;
				}

				++index;
			}

			int cinematic;
			if((cinematic = found) >= 0 && cinematicCursors[cinematic] < 0) {
				startCinematic(cinematic);
			}
		}

		return null;
	}

	private static void loadCinematics(byte[] data) {
		int pos = 0;
		byte kind = data[pos++];
		short cinematicCount = kind;
		cinematicTracks = new byte[cinematicCount][][];
		cinematicIds = new short[cinematicCount];
		cinematicLengths = new short[cinematicCount];
		new StringBuffer().append("number_of_cinematics = ").append(cinematicCount);

		for(int cinematic=0; cinematic<cinematicCount; cinematic++) {
			int maxStep = 0;
			int id = readShort(data, pos);
			pos += 2;
			cinematicIds[cinematic] = (short)id;
			int trackCount = data[pos++];
			pos += 2;
			cinematicTracks[cinematic] = new byte[trackCount][];
			new StringBuffer().append("number_of_tracks = ").append(trackCount);

			for(int track=0; track<trackCount; track++) {
				int trackStart = pos;
				int arrayIndex = data[pos++];
				pos++;
				switch(arrayIndex) {
					case 2:
						pos += 2;
						break;
					case 3:
						short flagId = readShort(data, pos);
						pos += 2;
						shakeTime |= 1L << flagId;
						break;
					default:
						break;
				}
				short keyCount = readShort(data, pos);
				pos += 2;
				for(int k=0; k<keyCount; k++) {
					short step = readShort(data, pos);
					pos += 2;
					if(step > maxStep) {
						maxStep = step;
					}
					byte actionCount = data[pos++];

					for(int actionIndex=0; actionIndex<actionCount; actionIndex++) {
						int action;
						// skip each action's arguments
						switch(action = data[pos++] & 255) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								pos += 2;
								break;
							case 22:
							case 42:
							case 103:
							case 104:
							case 105:
								++pos;
								continue;
							case 23:
							case 24:
							case 43:
							case 44:
								pos += 4;
								continue;
							case 32:
							case 102:
								pos += 2;
								continue;
							case 36:
								pos += 2;
							case 35:
							case 39:
								pos += 2;
							case 34:
							case 38:
								pos += 2;
								break;
							case 37:
								break;
							case 101:
								pos += 4;
								continue;
							default:
								continue;
						}
						pos += 2;
					}
				}
				int trackLength = pos - trackStart;
				cinematicTracks[cinematic][track] = new byte[trackLength + 2];
				System.arraycopy(data, trackStart, cinematicTracks[cinematic][track], 0, trackLength);
			}
			cinematicLengths[cinematic] = (short)maxStep;
		}

		cinematicCursors = new short[cinematicCount];

		for(int i = 0; i < cinematicCursors.length; ++i) {
			cinematicCursors[i] = -1;
		}

		cinematicFlags = new byte[cinematicCount];
	}

	private static void unloadCinematics() {
		cinematicTracks = null;
		cinematicIds = null;
		cinematicLengths = null;
		cinematicFlags = null;
		cinematicPlaying = false;
	}

	private static void updateCamera() {
		switch(cameraMode) {
			case 0: {
				setCameraTarget(player.posX, player.posY);
				int distX = cameraTargetX - scrollX;
				int distY = cameraTargetY - scrollY;
				if(distX <= -10) {
					cameraStepX = -10;
				} else if(distX >= 10) {
					cameraStepX = 10;
				} else {
					cameraStepX = 0;
				}

				if(distY <= -10) {
					cameraStepY = -10;
				} else if(distY >= 10) {
					cameraStepY = 10;
				} else {
					cameraStepY = 0;
				}

				scrollX += cameraStepX;
				scrollY += cameraStepY;
				break;
			}
			case 1:
				if(!cameraScripted) {
					setCameraTarget(player.posX, player.posY);
					cameraStepX = cameraTargetX - scrollX;
					cameraStepY = cameraTargetY - scrollY;
					scrollX += cameraStepX;
					scrollY += cameraStepY;
				}
				break;
			case 2: {
				if(cameraSnap) {
					setCameraTarget(player.posX, player.posY);
					cameraStepX = 0;
					cameraStepY = cameraTargetY - scrollY;
					scrollX = cameraTargetX;
					scrollY = cameraTargetY;
					cameraSnap = false;
					cameraMode = 0;
					break;
				}

				if(Actor.panTarget.anim.getAnimId() == 11) {
					if(!Actor.panTarget.anim.isFinished()) {
						return;
					}

					Actor.panTarget.anim.setAnim(9, -1);
				}

				if(panPauseTicks > 0) {
					--panPauseTicks;
					return;
				}

				int doneX = Math.abs(scrollX - anchorX) >= 10 && cameraStepX != 0 ? 0 : 1;
				int doneY = Math.abs(scrollY - anchorY) >= 10 && cameraStepY != 0 ? 0 : 1;

				if(doneX != 0 && doneY != 0) {
					cameraMode = 0;
					return;
				}

				if(doneX == 0) {
					scrollX += cameraStepX;
				}

				if(doneY == 0) {
					scrollY += cameraStepY;
				}
				break;
			}
			case 3: {
				int doneX = Math.abs(cameraTargetX - scrollX) >= 20 && cameraStepX != 0 ? 0 : 1;
				int doneY = Math.abs(cameraTargetY - scrollY) >= 20 && cameraStepY != 0 ? 0 : 1;

				if(doneX != 0 && doneY != 0) {
					Actor.panTarget.anim.setAnim(11, 1);
					playSound(15);
					panPauseTicks = 6;
					cameraStepX = -cameraStepX;
					cameraStepY = -cameraStepY;
					cameraMode = 2;
					return;
				}

				if(doneX == 0) {
					scrollX += cameraStepX;
				}

				if(doneY == 0) {
					scrollY += cameraStepY;
				}
				break;
			}
			default:
				break;
		}

		scrollX = clamp(scrollX, 0, maxX);
		scrollY = clamp(scrollY, 0, maxY);
		Sprite.setScroll(0, scrollX, scrollY);
		Sprite.setScroll(3, scrollX, scrollY);
		Sprite.clearStamps(0);
		Sprite.clearStamps(1);
		Actor.updateLayers(true);
	}

	public static int getPointerMapX() {
		return scrollX + pointerY;
	}

	public static int getPointerMapY() {
		return scrollY + (240 - pointerX);
	}

	static void setCameraTarget(int targetX, int targetY) {
		cameraTargetX = toPixel(targetX);
		cameraTargetY = toPixel(targetY);
		cameraTargetX -= 200;
		cameraTargetY -= 120;
		cameraTargetX = clamp(cameraTargetX, 0, maxX);
		cameraTargetY = clamp(cameraTargetY, 0, maxY);
	}

	private static int clamp(int value, int min, int max) {
		value = Math.max(value, min);
		value = Math.min(value, max);
		return value;
	}
	
	protected final void pointerPressed(int x, int y) {
		if(screenId == 21) {
			DeviceInfo.pointerPressed(x, y);
		} else {
			pointerReleasedFlag = false;
			pointerDraggedFlag = false;
			pointerDown = true;
			pointerDownX = x;
			pointerDownY = y;
			pointerX = x;
			pointerY = y;
			clearKeyStates();

			for(int i = buttons.size() - 1; i >= 0; --i) {
				Button button = (Button)buttons.elementAt(i);
				if(button.contains(x, y)) {
					pointerPressedFlag = true;
					activeItem = button;
					break;
				}
			}
		}
	}

	protected final void pointerReleased(int x, int y) {

		if(screenId == 21) {
			DeviceInfo.pointerReleased(x, y);
		} else {
			pointerX = x;
			pointerY = y;
			pointerPressedFlag = false;
			pointerDraggedFlag = false;
			pointerDown = false;
			pointerReleasedFlag = true;
			clearKeyStates();
			activeItem = null;

			for(int i = buttons.size() - 1; i >= 0; --i) {
				Button button;
				if((button = (Button)buttons.elementAt(i)).contains(x, y)) {
					activeItem = button;
					// on-screen buttons act as the matching key presses
					if(button.code == 201) {
						keyPressed(-6);
						keyReleased(-6);
					} else if(button.code == 202) {
						keyPressed(-7);
						keyReleased(-7);
					} else if(button.code == 203) {
						keyPressed(50);
						keyReleased(50);
					} else if(button.code == 204) {
						keyPressed(56);
						keyReleased(56);
					} else if(button.code == 205) {
						keyPressed(52);
						keyReleased(52);
					} else if(button.code == 206) {
						keyPressed(54);
						keyReleased(54);
					} else if(button.code < 201) {
						keyPressed(-5);
						keyReleased(-5);
					}

					break;
				}
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
		if(screenId == 21) {
			DeviceInfo.pointerDragged(x, y);
		} else {
			pointerReleasedFlag = false;
			pointerDraggedFlag = true;
			clearKeyStates();
			pointerX = x;
			pointerY = y;

			for(int i = buttons.size() - 1; i >= 0; --i) {
				Button button;
				if((button = (Button)buttons.elementAt(i)).contains(x, y)) {
					activeItem = button;
					break;
				}
			}
		}
	}
	
	
	private static int		prevState;
	public static Sprite	backAnim;
	private static int[]	optionItems;
	private static int[]	menuMemory;
	public static boolean	backPressed;
	private static boolean	showUnlock;
	private static boolean	confirmMode;
	private static Sprite	confirmAnim;
	private static boolean	unlockMessage;
	private static int		textScroll;
	private static int		savedLineSpacing;
	private static boolean	canScrollUp;
	private static boolean	canScrollDown;

	// Touch areas are stored in rotated coordinates
	public static void addButton(int x, int y, int w, int h, int id) {
		Button button = new Button(240 - y - h, x, h, w, id);
		buttons.addElement(button);
		activeItem = null;
	}

	public static void clearButtons() {
		buttons.removeAllElements();
		System.gc();
		if (screenId != 20) {
			selectedIndex = -1;
		}
		activeItem = null;
	}

	public static void clearTouch() {
		touchReleased = false;
		touchPressed = false;
		touchDragged = false;
		activeItem = null;
	}

	private static void layoutList() {
		clearButtons();
		int offset = 0;
		if (menuMemory[0] > rowCount) {
			menuMemory[0] = 0;
		}
		if (menuMemory[0] > 0 && screenId == 6) {
			offset = menuMemory[0];
		}
		scrollOffset = 0;
		addButton(0, 0, 400, 240, 213);
		if (screenId == 6) {
			addButton(0, 0, 50, 50, 210);
			addButton(350, 0, 50, 50, 311);
		}
		if (screenId >= 15 && screenId <= 17) {
			int top = 129 - Math.min(rowCount, rowsShown) * 14;
			for (int i = 0; i < Math.min(rowCount, rowsShown); i++) {
				addButton(100, top + i * 38, 200, 28, scrollOffset + i);
			}
		} else {
			int top = 127 - Math.min(rowCount, rowsShown) * 14;
			for (int i = 0; i < Math.min(rowCount, rowsShown); i++) {
				addButton(15, top + i * 38, 200, 28, scrollOffset + i);
			}
		}
		scrollOffset = offset;
		if (rowCount > rowsShown) {
			if (screenId == 6) {
				addButton(90, 52, 50, 35, 203);
				addButton(90, 192, 50, 35, 204);
			}
			if (screenId >= 10 && screenId <= 17) {
				addButton(100, 32, 50, 35, 203);
				addButton(100, 212, 50, 35, 204);
			}
		}
	}

	private static void chapterSelectScreen(int phase) {
		if (phase == 0) {
			setSoftKeys(2, -1, false);
			clearButtons();
			addButton(0, 200, 67, 40, 202);
			int top = 127 - chapterPacks.length * 14;
			for (int i = 0; i < chapterPacks.length; i++) {
				addButton(100, top + i * 28 - 12, 200, 28, i);
			}
			selectedIndex = -1;
			menuScrollStep = 1;
			menuScrollY = 0;
			screenDirty = true;
			redrawNeeded = true;
			saveBuffer = null;
			resetSaveState();
		}
		if (phase == 3) {
			menuMemory[2] = selectedIndex;
		}
		if (phase == 1) {
			int key = findJustReleased();
			if (touchReleased && activeItem != null && activeItem.code < chapterPacks.length) {
				selectedIndex = activeItem.code;
				clearTouch();
				key = 5;
				stopSound();
			}
			if (key != 18 && key != 11 && key != 5 || selectedIndex < 0) {
				if (key == 19) {
					nextAction = 4;
					nextState = 6;
				}
			} else {
				chapterIndex = selectedIndex;
				scene = 101;
				initLevel();
				loadLevel();
				scrollX = 0;
				scrollY = 0;
				loadSteps = chapterSteps;
				nextState = 18;
				setScreen(4);
			}
			handleAction(true);
		}
		if (phase == 2) {
			drawBackdrop();
			if (redrawNeeded) {
				setClipRegion(0, 0, 400, 240);
				sprites[118].drawText(screenGraphics, getText(78), 200, 40, 17);
				int top = 127 - chapterPacks.length * 14;
				sprites[118].setPalette(0);
				for (int i = 0; i < chapterPacks.length; i++) {
					sprites[118].drawText(screenGraphics, new StringBuffer().append(getText(46)).append(i + 1).toString().toUpperCase(), 200, top + i * 28, 17);
				}
				screenDirty = false;
				redrawNeeded = false;
			}
		}
	}

	private void optionsScreen(int phase) {
		if (phase == 0) {
			setupMenu(2, optionItems, 4);
			if (!saveExists) {
				disableMenuItem(86, false);
			}
			setSoftKeys(2, -1, false);
			clearButtons();
			addButton(0, 0, 400, 240, 213);
			int top = 127 - Math.min(rowCount, rowsShown) * 14;
			for (int i = 0; i < Math.min(rowCount, rowsShown); i++) {
				addButton(100, top + i * 38, 200, 28, scrollOffset + i);
			}
			addButton(0, 200, 67, 40, 202);
			if (rowCount > rowsShown) {
				addButton(100, 32, 50, 35, 203);
				addButton(100, 212, 50, 35, 204);
			}
			menuScrollStep = 1;
			menuScrollY = 0;
			if (backAnim == null) {
				backAnim = new Sprite(sprites[114], 0, 0);
			}
			screenDirty = true;
		}
		if (phase == 3) {
			menuMemory[2] = selectedIndex;
		}
		if (phase == 1) {
			if (confirmMode) {
				confirmAnim.update(animSpeed);
				if (touchReleased) {
					eraseProgress(0);
					confirmMode = false;
					confirmAnim = null;
					returnToOptions();
				}
			} else if (dialogClosed) {
				dialogClosed = false;
				menuScrollY = 0;
				menuScrollStep = 1;
				if (dialogId == 89 && dialogAnswer == 0) {
					saveBuffer = null;
					resetSaveState();
					confirmMode = true;
					(confirmAnim = new Sprite(sprites[0], 0, 0)).setAnim(34, -1);
					confirmAnim.setPosition(285, 137);
					clearButtons();
					setSoftKeys(-1, -1, false);
					screenDirty = true;
					touchReleased = false;
				}
			} else {
				updateArrowAnimations();
				if (scrollUpArrow != null) {
					scrollUpArrow.setPosition(200, 137);
					scrollUpArrow.update(animSpeed);
				}
				if (scrollDownArrow != null) {
					scrollDownArrow.setPosition(200, 265);
					scrollDownArrow.update(animSpeed);
				}
				// The top bit of an entry marks it as disabled
				if (touchReleased && activeItem != null && activeItem.code > -1 && activeItem.code < 4 && !rowPressed
						&& (itemValues[activeItem.code] & 0x80000000) != Integer.MIN_VALUE) {
					rowPressed = true;
					selectedIndex = activeItem.code;
					(rowAnim = new Sprite(sprites[114], 0, 0)).setAnim(3, 1);
					clearTouch();
					if (selectedIndex != 210) {}
				} else if (touchReleased && activeItem != null && activeItem.code == 202 && !backPressed) {
					backPressed = true;
					backAnim.setAnim(6, 1);
					clearTouch();
				}
				if (backPressed) {
					backAnim.update(animSpeed);
				}
				if (!rowPressed && selectedIndex != -1) {
					if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 86) {
						nextAction = 2;
						showQuestion(89, 1, true);
					} else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 29) {
						if (soundEnabled = !soundEnabled) {
							playMusic(0, true);
						} else {
							stopSound();
						}
						clearTouch();
						selectedIndex = -1;
						redrawNeeded = true;
					} else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 79) {
						nextAction = 4;
						nextState = 20;
					} else if ((itemValues[selectedIndex + scrollOffset] & 0xfffffff) == 81) {
						nextAction = 4;
						nextState = 19;
						showUnlock = false;
					}
				} else if (backAnim != null && backAnim.isFinished() && backPressed) {
					backPressed = false;
					backAnim = null;
					nextAction = 4;
					nextState = 6;
				}
			}
			handleAction(true);
		}
		if (phase == 2 && (screenDirty || forceRedraw)) {
			if (confirmMode) {
				sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
				sprites[0].drawFrame(screenGraphics, 202, 200, 120, 0);
				drawText(118, 0, getText(90), 200, 120, 17);
				sprites[114].drawFrame(screenGraphics, 14, 200, 120 - bobOffsetA, 0);
				sprites[114].drawFrame(screenGraphics, 15, 200, 120 + bobOffsetB, 0);
				confirmAnim.draw();
				return;
			}
			if (redrawNeeded && sprites[0] != null) {
				sprites[0].drawFrame(offscreenGraphics, 151, 0, 0, 0);
				drawTitle(78, 0);
			}
			drawMenu(127);
			setClipRegion(0, 0, 400, 240);
		}
	}

	private static void aboutScreen(int phase) {
		if (phase == 0) {
			if (showUnlock) {
				setSoftKeys(-1, 4, false);
			} else {
				setSoftKeys(2, -1, false);
			}
			clearButtons();
			addButton(0, 0, 400, 240, 213);
			if (showUnlock) {
				addButton(330, 202, 67, 40, 303);
			} else {
				addButton(0, 200, 67, 40, 202);
			}
			if (sprites[74] == null) {
				loadResource("/7");
				sprites[74] = createSprite(74, 1, false, false);
				closeAndReset();
			}
			String template = getText(104);
			currentText = template;
			String[] args = {midlet.getAppProperty("MIDlet-Version")};
			String result = "";
			String formatted;
			// Replace each "%sN" with args[N]
			if (template.indexOf('%') < 0) {
				formatted = template;
			} else {
				int start = 0;
				int pos = 0;
				do {
					if ((pos = template.indexOf('%', pos)) >= 0 && pos != template.length() - 1) {
						if (template.charAt(pos + 1) == 's') {
							int argIndex = -1;
							if (pos + 2 < template.length()) {
								argIndex = template.charAt(pos + 2) - '0';
							}
							if (argIndex >= 0 && argIndex <= 9) {
								String prefix = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
								result = new StringBuffer().append(prefix).append(args[argIndex]).toString();
								pos = start = pos + 3;
							} else {
								pos++;
							}
						} else {
							pos++;
						}
					} else {
						result = new StringBuffer().append(result).append(template.substring(start)).toString();
						pos = -1;
					}
				} while (pos >= 0);
				formatted = result;
			}
			currentText = formatted;
			textLines = sprites[117].wrapText(currentText, 350, 0);
			savedLineSpacing = sprites[117].getLineSpacing();
			sprites[117].setLineSpacing(7);
			loadStepIndex = 25;
			textScroll = 0;
			canScrollUp = false;
			canScrollDown = true;
			redrawNeeded = true;
			addButton(15, 100, 30, 45, 205);
			addButton(355, 100, 30, 45, 206);
		}
		if (phase == 3) {
			showUnlock = false;
			sprites[1] = null;
			sprites[117].setLineSpacing(savedLineSpacing);
		}
		if (phase == 1) {
			if (unlockMessage) {
				if (findJustReleased() == 11 || findJustReleased() == 5 || touchReleased) {
					setScreen(21);
					loadGame(false, true, false);
					promoSeen = true;
					saveGame(false);
					clearButtons();
					showUnlock = false;
					unlockMessage = false;
				}
			} else {
				int key = findJustReleased();
				if (touchReleased && activeItem != null && activeItem.code == 202 && !backPressed) {
					backPressed = true;
					(backAnim = new Sprite(sprites[114], 0, 0)).setAnim(6, 1);
					clearTouch();
				} else if (touchReleased && activeItem != null && activeItem.code == 303 && !Hud.selectKeyPressed && showUnlock) {
					Hud.selectKeyPressed = true;
					(Hud.selectKeyAnim = new Sprite(sprites[74], 0, 0)).setAnim(18, 1);
					Hud.selectKeyAnim.setPosition(330, 202);
					clearTouch();
				}
				if (Hud.selectKeyPressed) {
					Hud.selectKeyAnim.update(animSpeed);
				}
				if (backPressed) {
					backAnim.update(animSpeed);
				}
				if (backAnim != null && backAnim.isFinished() && backPressed) {
					backPressed = false;
					backAnim = null;
					playSound(10);
					if (prevState == 10) {
						setScreen(10);
					} else {
						setScreen(6);
					}
				} else if (Hud.selectKeyAnim != null && Hud.selectKeyAnim.isFinished() && Hud.selectKeyPressed) {
					Hud.selectKeyPressed = false;
					Hud.selectKeyAnim = null;
					if (prevState == 18) {
						if (Activation.tryActivate()) {
							unlockMessage = true;
							setSoftKeys(-1, -1, false);
							currentText = getText(449);
							textLines = sprites[118].wrapText(currentText, 350, 0);
							clearTouch();
							if (sprites[1] == null) {
								loadResource("/7");
								sprites[1] = createSprite(1, 1, false, false);
								closeAndReset();
							}
						} else {
							showUnlock = false;
							setScreen(6);
						}
					}
				} else if (touchReleased && activeItem != null && activeItem.code == 206) {
					canScrollUp = true;
					canScrollDown = true;
					if (textScroll + 11 < textLines[0]) {
						textScroll += 11;
						redrawNeeded = true;
					}
					if (textScroll + 11 >= textLines[0]) {
						canScrollDown = false;
					}
				} else if (touchReleased && activeItem != null && activeItem.code == 205) {
					canScrollUp = true;
					canScrollDown = true;
					if (textScroll - 11 >= 0) {
						textScroll -= 11;
						redrawNeeded = true;
					}
					if (textScroll == 0) {
						canScrollUp = false;
					}
				}
				if (key == 18 && prevState == 18) {
					if (Activation.tryActivate()) {
						unlockMessage = true;
						setSoftKeys(-1, -1, false);
						currentText = getText(449);
						textLines = sprites[118].wrapText(currentText, 350, 0);
						clearTouch();
						if (sprites[1] == null) {
							loadResource("/7");
							sprites[1] = createSprite(1, 1, false, false);
							closeAndReset();
						}
					} else {
						setScreen(6);
					}
				}
			}
		}
		if (phase == 2) {
			if (!unlockMessage && pendingScreen != 21) {
				if (redrawNeeded) {
					Graphics saved = screenGraphics;
					screenGraphics = offscreenGraphics;
					if (sprites[0] != null) {
						sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
					}
					sprites[118].drawText(screenGraphics, getText(81), 200, 20, 3);
					sprites[117].setPalette(0);
					sprites[117].drawWrappedText(screenGraphics, currentText, textLines, 200, 121, textScroll, 11, 3);
					setClipTurned(screenGraphics, 0, 0, 400, 240);
					screenGraphics = saved;
					redrawNeeded = false;
				}
				screenGraphics.drawImage(backBuffer, 0, 0, 0);
				// Arrows bob every 512 ms
				if (canScrollUp) {
					int frame = 20;
					if ((touchDragged || touchPressed) && activeItem != null && activeItem.code == 205) {
						frame++;
					}
					sprites[114].drawFrame(screenGraphics, frame, 25 - ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 120, 0);
				}
				if (canScrollDown) {
					int frame = 18;
					if ((touchDragged || touchPressed) && activeItem != null && activeItem.code == 206) {
						frame++;
					}
					sprites[114].drawFrame(screenGraphics, frame, 375 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 120, 0);
				}
			} else {
				if (sprites[0] != null) {
					sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
				}
				if (sprites[1] != null) {
					sprites[1].drawFrame(screenGraphics, 1, 0, 0, 0);
				}
				int spacing = sprites[118].getLineSpacing();
				sprites[118].setLineSpacing(18);
				sprites[118].drawWrappedText(screenGraphics, currentText, textLines, 200, 120, 0, 999, 3);
				sprites[118].setLineSpacing(spacing);
				if ((System.currentTimeMillis() & 0x200L) != 0L) {
					drawText(117, 1, getText(40), 200, 190, 3);
					return;
				}
			}
		}
	}

	private void gameOptionsScreen(int phase) {
		if (phase == 0) {
			setupMenu(2, optionItems, 4);
			disableMenuItem(86, true);
			disableMenuItem(81, true);
			clearButtons();
			addButton(0, 0, 400, 240, 213);
			int top = 125 - Math.min(rowCount, rowsShown) * 14;
			for (int i = 0; i < Math.min(rowCount, rowsShown); i++) {
				addButton(100, top + i * 38, 200, 28, scrollOffset + i);
			}
			addButton(0, 200, 67, 40, 202);
			setSoftKeys(2, -1, false);
			if (backAnim == null) {
				backAnim = new Sprite(sprites[114], 0, 0);
			}
			menuScrollStep = 1;
			menuScrollY = 0;
			screenDirty = true;
			backgroundDrawn = false;
		}
		if (phase == 3) {
			menuMemory[2] = selectedIndex;
		}
		if (phase == 1) {
			updateArrowAnimations();
			if (touchReleased && activeItem != null && activeItem.code > -1 && activeItem.code < 4 && !rowPressed
					&& (itemValues[activeItem.code] & 0x80000000) != Integer.MIN_VALUE) {
				rowPressed = true;
				selectedIndex = activeItem.code;
				(rowAnim = new Sprite(sprites[114], 0, 0)).setAnim(3, 1);
				clearTouch();
				if (selectedIndex != 210) {}
			} else if (touchReleased && activeItem != null && activeItem.code == 202 && !backPressed) {
				backPressed = true;
				backAnim.setAnim(6, 1);
				clearTouch();
			}
			if (backPressed) {
				backAnim.update(animSpeed);
			}
			if (!rowPressed && selectedIndex != -1) {
				if ((itemValues[selectedIndex] & 0xfffffff) == 29) {
					if (soundEnabled = !soundEnabled) {
						playSound(9);
					} else {
						stopSound();
					}
					clearTouch();
					selectedIndex = -1;
					redrawNeeded = true;
				} else if ((itemValues[selectedIndex] & 0xfffffff) == 79) {
					nextAction = 4;
					nextState = 20;
					playSound(9);
				}
			} else if (backAnim != null && backAnim.isFinished() && backPressed) {
				backPressed = false;
				backAnim = null;
				nextAction = 4;
				nextState = 15;
				playSound(10);
			}
			handleAction(true);
		}
		if (phase == 2 && (screenDirty || forceRedraw)) {
			if (!backgroundDrawn) {
				Graphics saved = screenGraphics;
				screenGraphics = offscreenGraphics;
				if (sprites[0] != null) {
					sprites[0].drawFrame(screenGraphics, 151, 0, 0, 0);
					drawTitle(78, 0);
				}
				screenGraphics = saved;
				backgroundDrawn = true;
			}
			drawMenu(127);
			setClipRegion(0, 0, 400, 240);
		}
	}
    public static Sprite softkeySprite;
    private static boolean soundInterrupted;
    private static boolean pointerPressedFlag;
    private static boolean pointerDraggedFlag;
    private static Graphics currentGraphics = null;

    private static void promotionScreen(int i) {
        if (i == 0) {
            setSoftKeys(-1, -1, false);
            if (exitRequested) {
                DeviceInfo.reset();
            } else {
                DeviceInfo.show(getText(36), 0);
            }
        }
        if (i == 3) {
            exitRequested = false;
            setScreen(6);
        }
        if (i == 1) {
            int key = findJustReleased();
            int action = 0;
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    action = 25;
                    break;
                case 19:
                    action = 26;
                    break;
            }
            if (DeviceInfo.handleKey(action)) {
                exitRequested = false;
                setScreen(6);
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

    GameCanvas(Object app, Object appDisplay) {
        instance = this;
        runState = -1;
        painting = true;
        midlet = (MIDlet) app;
        display = (Display) appDisplay;
        setFullScreen();
        arrowKeyMap = new Hashtable();
        keyMap = new Hashtable();
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        arrowKeyMap.put(new Integer(-5), new Integer(5));
        arrowKeyMap.put(new Integer(-1), new Integer(1));
        arrowKeyMap.put(new Integer(-2), new Integer(2));
        arrowKeyMap.put(new Integer(-3), new Integer(3));
        arrowKeyMap.put(new Integer(-4), new Integer(4));
        lastTime = System.currentTimeMillis();
        this.lastTick = lastTime;
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        screenId = 1;
        prevState = -1;
        pendingScreen = -1;
        screenPending = false;
        enterPending = true;
        frameCounter = 0;
        elapsedTime = 0;
        initImages();
    }

    public final void hideNotify() {
        if (isShown()) return; // the emulator's second setCurrent(this) hides the canvas it has just shown
        resumeMusic = true;
        if (isSoundPlaying()) {
            stopSound();
            if (musicId >= 0) {
                soundInterrupted = true;
            }
        }
        pauseGame();
        handleStateMessage(5);
    }

    public final void showNotify() {
        resumeMusic = true;
        stopSound();
        if (musicId >= 0) {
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
        if (runState >= 0) return;
        screenWidth = 320;
        screenHeight = 240;
        frameKeys = new byte[keySlots];
        liveKeys = new byte[keySlots];
        long currentTimeMillis = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        runState = 0;
        new Thread(this).start();
    }

    protected static void pauseGame() {
        if (suspended) return;
        suspended = true;
        Sprite.suspend();
    }

    protected final void resumeGame() {
        if (!suspended) return;
        lastFrameTime = System.currentTimeMillis();
        lastTime = lastFrameTime;
        this.lastTick = lastFrameTime;
        suspended = false;
        setFullScreen();
        forceRedraw = true;
        if (!painting) {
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

    protected static final void stopThread() {
        runState = -1;
    }

    public final void run() {
        try {
            setFullScreen();
            painting = false;
            while (runState >= 0) {
                if (suspended) {
                    this.lastTick = Math.min(this.lastTick, System.currentTimeMillis());
                    Thread.sleep(1L);
                } else {
                    repaint();
                    serviceRepaints();
                    touchReleased = pointerReleasedFlag;
                    touchPressed = pointerPressedFlag;
                    touchDragged = pointerDraggedFlag;
                    pointerReleasedFlag = false;
                    if (screenPending) {
                        handleStateMessage(3);
                        screenPending = false;
                        enterPending = true;
                        menuIndex = prevState = screenId;
                        screenId = pendingScreen;
                        pendingScreen = -1;
                    }
                    if (enterPending) {
                        enterPending = false;
                        frameCounter = 0;
                        elapsedTime = 0;
                        handleStateMessage(0);
                    }
                    if (dialogOpen) {
                        if (!dialogPaused) {
                            int newState = -1;
                            if (touchReleased && activeItem != null && activeItem.code == 0 && !yesPressed && !noPressed) {
                                dialogAnswer = activeItem.code;
                                yesPressed = true;
                                yesAnim = new Sprite(sprites[0], 0, 0);
                                yesAnim.setAnim(42, 1);
                                yesAnim.setPosition(133, 119);
                                clearTouch();
                                newState = 18;
                            } else if (touchReleased && activeItem != null && activeItem.code == 1 && !noPressed && !yesPressed) {
                                dialogAnswer = activeItem.code;
                                noPressed = true;
                                noAnim = new Sprite(sprites[0], 0, 0);
                                noAnim.setAnim(43, 1);
                                noAnim.setPosition(220, 119);
                                clearTouch();
                                newState = 18;
                            }
                            if (yesPressed) {
                                yesAnim.update(animSpeed);
                            } else if (noPressed) {
                                noAnim.update(animSpeed);
                            }
                            if (dialogType == 1 && (newState == 10 || newState == 3 || newState == 12 || newState == 4)) {
                                dialogAnswer = (dialogAnswer + 1) % 2;
                                screenDirty = true;
                                redrawNeeded = true;
                            }
                            if ((yesPressed && yesAnim != null && yesAnim.isFinished()) || (noPressed && noAnim != null && noAnim.isFinished())) {
                                if (dialogId != 28) {
                                    playSound(9);
                                }
                                clearButtons();
                                switch (screenId) {
                                    case 3:
                                        addButton(0, 0, 400, 240, 0);
                                        break;
                                    case 15:
                                        backgroundDrawn = false;
                                    case 6:
                                    case 16:
                                        layoutList();
                                        break;
                                    case 10: {
                                        setupMenu(2, optionItems, 4);
                                        if (!saveExists) {
                                            disableMenuItem(86, false);
                                        }
                                        setSoftKeys(2, -1, false);
                                        // rows are centred vertically around the middle of the screen
                                        int top = 127 - Math.min(rowCount, rowsShown) * 14;
                                        for (int row = 0; row < Math.min(rowCount, rowsShown); row++) {
                                            addButton(100, top + row * 38, 200, 28, scrollOffset + row);
                                        }
                                        addButton(0, 200, 67, 40, 202);
                                        break;
                                    }
                                }
                                if (yesPressed) {
                                    yesPressed = false;
                                    yesAnim = null;
                                } else if (noPressed) {
                                    noPressed = false;
                                    noAnim = null;
                                }
                                nextAction = 3;
                                dialogClosed = true;
                            }
                            if (currentLabel.endsWith(getText(92))) {
                                setupMenu(0, mainMenuItems, 3);
                                if (!saveExists) {
                                    disableMenuItem(95, true);
                                }
                                disableMenuItem(70, true);
                                if (!hiddenItemsShown) {
                                    disableMenuItem(122, true);
                                    disableMenuItem(97, true);
                                }
                                clearButtons();
                                switch (screenId) {
                                    case 3:
                                        addButton(0, 0, 400, 240, 0);
                                        break;
                                    case 6:
                                    case 10:
                                    case 15:
                                    case 16:
                                        layoutList();
                                        break;
                                }
                                boolean enabled = DeviceInfo.isSoundOn();
                                if (enabled) {
                                    setItemFlags(72, 1610612808);
                                } else {
                                    disableMenuItem(72, true);
                                }
                                if (!DeviceInfo.isVibrationOn()) {
                                    disableMenuItem(75, true);
                                } else {
                                    setItemFlags(75, 536870987);
                                }
                                nextAction = 3;
                                dialogClosed = true;
                            }
                            if (dialogType == 1 && dialogCancellable && newState == 19) {
                                dialogClosed = true;
                                nextAction = 3;
                                playSound(10);
                                dialogAnswer = 2;
                                backgroundDrawn = false;
                            }
                            handleAction(true);
                        }
                        if (!dialogOpen) {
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
                    if (sleepOverride >= 0) {
                        if (sleepOverride == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepOverride);
                        }
                    } else {
                        Thread.sleep(Math.max(1L, frameDelay - (currentTimeMillis - this.lastTick)));
                    }
                    this.lastTick = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            runState = -1;
        }
        frameKeys = null;
        liveKeys = null;
        stringPool = null;
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        currentGraphics = graphics;
        long currentTimeMillis = System.currentTimeMillis() - lastPaintTime;
        lastPaintTime = System.currentTimeMillis();
        if (currentTimeMillis > 3000 && lastPaintTime != 0) {
            pauseGame();
            resumeGame();
        }
        if (suspended) return;
        if (painting) return;
        painting = true;
        for (int i = 0; i < keySlots; i++) {
            frameKeys[i] = liveKeys[i];
            if (liveKeys[i] != 0) {
                if (liveKeys[i] < 0) {
                    liveKeys[i] = 0;
                } else if (liveKeys[i] < 126) {
                    liveKeys[i] = (byte) (liveKeys[i] + 1);
                    if (i >= 18) {
                        liveKeys[i] = (byte) (-liveKeys[i]);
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
                resumeMusic = true;
            }
            if (dialogOpen) {
                if (screenDirty || forceRedraw) {
                    handleStateMessage(2);
                    screenDirty = false;
                    redrawNeeded = true;
                }
                int actualHeight = dialogTextHeight + 32;
                if (sprites[1] == null) {
                    loadResource("/7");
                    sprites[1] = createSprite(1, 1, false, false);
                    closeAndReset();
                }
                if (dialogType == 0) {
                    color = -1;
                    fillRect(screenGraphics, 15, 120 - (actualHeight >> 1), 370, actualHeight);
                    screenGraphics.setColor(-1);
                    drawRectTurned(screenGraphics, 15, 120 - (actualHeight >> 1), 370, actualHeight);
                    sprites[118].drawText(screenGraphics, currentLabel, 200, 125, 3);
                } else if (dialogType == 1) {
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
                        textLines = sprites[118].wrapText(currentLabel, 370, 0);
                        sprites[118].setLineSpacing(10);
                        i = i2 + 16 + (dialogTextHeight >> 1);
                        sprites[118].drawWrappedText(screenGraphics, currentLabel, textLines, 200, i, 0, 999, 3);
                        sprites[118].resetLineSpacing();
                        i += 16 + (dialogTextHeight >> 1) + 28;
                        screenGraphics = graphics2;
                        redrawNeeded = false;
                    } else {
                        actualHeight += 88;
                        i = 120 - (actualHeight >> 1);
                        i += 16 + (dialogTextHeight >> 1);
                        i += 16 + (dialogTextHeight >> 1) + 28;
                    }
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    int i2 = 158;
                    if ((touchDragged || touchPressed) && activeItem != null && activeItem.code == 0) {
                        i2 = 159;
                    }
                    sprites[0].drawFrame(screenGraphics, i2, 133, 119, 0);
                    if (yesPressed && yesAnim != null) {
                        yesAnim.draw();
                    }
                    i2 = 160;
                    if ((touchDragged || touchPressed) && activeItem != null && activeItem.code == 1) {
                        i2 = 161;
                    }
                    sprites[0].drawFrame(screenGraphics, i2, 220, 119, 0);
                    if (noPressed && noAnim != null) {
                        noAnim.draw();
                    }
                    sprites[114].drawFrame(screenGraphics, 15, 200, i + (actualHeight >> 1) - 10, 0);
                }
                int i3 = leftSoftKey;
                int i2 = rightSoftKey;
                boolean z = overlayFlag;
                if (dialogType == 1) {
                    if (dialogCancellable) {
                        setSoftKeys(2, 0, true);
                    } else {
                        setSoftKeys(-1, 0, true);
                    }
                    setSoftKeys(-1, -1, true);
                } else {
                    setSoftKeys(-1, 1, true);
                }
                drawSoftkeys();
                setSoftKeys(i2, i3, z);
            } else {
                handleStateMessage(2);
                drawSoftkeys();
            }
            if (resumeMusic) {
                if (soundEnabled && screenId != 15 && screenId != 4 && screenId != 21) {
                    if (screenId == 18) {
                        resumeMusic = false;
                    } else {
                        stopSound();
                        playMusic(musicId, true);
                    }
                }
                resumeMusic = false;
            }
        } catch (Exception e) {
            runState = -1;
        }
        painting = false;
        currentGraphics = null;
    }

    private static void setSleepMs(int sleepMs) {
        sleepOverride = sleepMs;
    }

    protected final void keyPressed(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        if (liveKeys == null) return;
        if (liveKeys[mappedKey] > 0) return;
        if (liveKeys[mappedKey] < 0) {
            liveKeys[mappedKey] = 0;
        }
        if (liveKeys[mappedKey] < 126) {
            liveKeys[mappedKey] = (byte) (liveKeys[mappedKey] + 1);
        }
    }

    protected final void keyReleased(int keyCode) {
        int mappedKey = mapKeyCode(keyCode);
        if (liveKeys == null) return;
        if (liveKeys[mappedKey] > 0) {
            liveKeys[mappedKey] = (byte) (-liveKeys[mappedKey]);
        }
    }

    private static void putKeyMapping(boolean simulation, int keyCode, int mappedKey) {
        Integer num = new Integer(keyCode);
        Hashtable hashtable = keyMap;
        if (((Integer) hashtable.get(num)) != null) {
            hashtable.remove(num);
        }
        hashtable.put(num, new Integer(mappedKey));
    }

    private static byte mapKeyCode(int keyCode) {
        Integer num = new Integer(keyCode);
        if (keyMap == null) return 0;
        Integer num2 = (Integer) keyMap.get(num);
        if (num2 != null) return num2.byteValue();
        num2 = (Integer) arrowKeyMap.get(num);
        if (num2 != null) return num2.byteValue();
        return 0;
    }

    public static void clearKeyStates() {
        if (frameKeys == null || liveKeys == null) return;
        for (int i = 0; i < keySlots; i++) {
            frameKeys[i] = 0;
            liveKeys[i] = 0;
        }
    }

    public static int findJustPressed() {
        for (int i = keySlots; --i >= 0; ) {
            if (frameKeys[i] == 1) return i;
        }
        return -1;
    }

    public static int findJustReleased() {
        for (int i = keySlots; --i >= 0; ) {
            if (frameKeys[i] < 0) return i;
        }
        return -1;
    }























    public static Sprite2 bgSprites[];














    private static short packEntryCount;










    static final int toFixed(int value)
    {
	return value << 8;
    }

    static final int toPixel(int value)
    {
	return (value + (fixedOne >> 1)) >> 8;
    }

    private static boolean sameSign(long first, long second)
    {
		if ((first ^ second) >= 0L)
			return true;
		return false;
    }

    // Returns 1 and stores the crossing point in crossX/crossY when the segments
    // intersect, -1 when they are parallel, 0 when they do not meet.
    static int segmentIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
    {
		long abX = (long) (bx - ax);
		long cdX = (long) (cx - dx);
		int lo;
		int hi;
		if (abX < 0L)
		{
			lo = bx;
			hi = ax;
		} 
		else
		{
			hi = bx;
			lo = ax;
		}
		if (cdX > 0L)
		{
			if (hi < dx || cx < lo)
				return 0;
		} 
		else if (hi < cx || dx < lo)
			return 0;
	
		long abY = (long) (by - ay);
		long cdY = (long) (cy - dy);
		int loY;
		int hiY;
		if (abY < 0L)
		{
			loY = by;
			hiY = ay;
		} 
		else
		{
			hiY = by;
			loY = ay;
		}
		if (cdY > 0L)
		{
			if (hiY < dy || cy < loY)
			return 0;
		} 
		else if (hiY < cy || dy < loY)
			return 0;
	
		long acX = (long) (ax - cx);
		long acY = (long) (ay - cy);
		long crossD = cdY * acX - cdX * acY;
		long crossA;
		if ((crossA = abY * cdX - abX * cdY) > 0L)
		{
			if (crossD < 0L || crossD > crossA)
			return 0;
		} 
		else if (crossD > 0L || crossD < crossA)
			return 0;
	
		long crossB = abX * acY - abY * acX;
		if (crossA > 0L)
		{
			if (crossB < 0L || crossB > crossA)
			return 0;
		} 
		else if (crossB > 0L || crossB < crossA)
			return 0;
	
		if (crossA == 0L)
			return -1;
		long numA;
		long halfA = sameSign(numA = crossD * abX, crossA) ? crossA >> 1 : -crossA >> 1;
		crossX = (int) (ax + (numA + halfA) / crossA);
		long numB;
		long halfB = sameSign(numB = crossD * abY, crossA) ? crossA >> 1 : -crossA >> 1;
		crossY = (int) (ay + (numB + halfB) / crossA);
		return 1;
    }

    static final int absValue(int value)
    {
		return Math.abs(value);
    }

    private static void loadOffsets()
    {
		int count;
		if (currentBlock == blockCount - 1)
			count = packEntryCount - blockStarts[currentBlock];
		else
			count = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
		entryPositions = new int[count + 1];
		for (int k = 0; k < count + 1; k++)
			entryPositions[k] = (readByte() & 0xff) | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 |
				      (readByte() & 0xff) << 24;
    }

    static final void loadResource(String name)
    {
		String resource = name;
		readCount = 1;
		int index = 0;
		Object placeholder = null;
		String target = resource;
		if (packName != null && target != null && target.compareTo(packName) == 0)
			return;
		closeAndReset();
		packName = target;
		memoryData = null;
		memoryOffset = 0;
		currentStream = openStream(packName);
		packEntryCount = (short) readShort();
		blockStarts = new short[blockCount = (short) readShort()];
		for (int i = 0; i < blockCount; i++)
			blockStarts[i] = (short) readShort();
		currentBlock = 0;
		loadOffsets();
    }

    private static InputStream openStream(String name)
    {
		InputStream stream = null;
		if (readCount == 3)
			stream = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
		else if (readCount != 2 && readCount == 1)
		{
			InputStream resourceAsStream;
			stream = resourceAsStream = "".getClass().getResourceAsStream(name);
		}
		return stream;
    }

    static final void closeAndReset()
    {
		closeStream();
		if (readCount == 3)
			memoryData = null;
    }

    private static final void closeStream()
    {
		if (currentStream != null)
		{
			try
			{
				currentStream.close();
			}
			catch (Exception e1) {}
			currentStream = null;
		}
		streamPos = 0;
    }

    // Moves the stream to the given entry and returns its remaining length; the entry's
    // first byte is stored in entryHeader.
    private static int seekToEntry(int index)
    {
		int block;
	
		for (block = blockCount - 1; block >= 0 && blockStarts[block] > index; block--);
		if (currentBlock != block)
		{
			currentBlock = block;
			closeAndReset();
			if (currentBlock == 0)
			{
			String previousUrl = packName;
			packName = null;
			loadResource(previousUrl);
			}
			else
			{
			currentStream = openStream((new StringBuffer()).append(packName).append(".").append(currentBlock).
							   toString());
			loadOffsets();
			}
		}
		else if (currentStream == null)
		{
			if (currentBlock == 0)
			{
			String previousUrl = packName;
			packName = null;
			loadResource(previousUrl);
			}
			else
			currentStream = openStream((new StringBuffer()).append(packName).append(".").append(currentBlock).
						   toString());
		}
		int offset = index - blockStarts[currentBlock];
		int start = entryPositions[offset];
		int length = entryPositions[offset + 1] - entryPositions[offset];
		int pos = start;
		if (streamPos != pos)
		{
			if (streamPos > pos)
			{
				closeStream();
				if (currentBlock == 0)
					currentStream = openStream(packName);
				else
				currentStream = openStream((new StringBuffer()).append(packName).append(".").append(currentBlock).
							   toString());
			}
			else
				pos -= streamPos;
			skipBytes(pos);
		}
		hasLastByte = false;
		if (length > 0)
		{
			int flags;
			entryHeader = flags = readByte() & 0xff;
			length--;
		}
		return length;
    }

    static final byte[] readBlock(int index)
    {
		int length;
		byte[] bs;
		readFully(bs = new byte[length = seekToEntry(index)], 0, bs.length);
		return bs;
    }

    private static void skipBytes(int count)
    {
		if (count == 0)
			return;
		if (readCount == 3)
		{
			streamPos += count;
			try
			{
				while (count > 0)
					count = (int) (count - currentStream.skip(count));
			}
			catch (Exception e1) {}
			return;
		}
		if (skipBuffer == null)
			skipBuffer = new byte[256];
		for (; count > 256; count -= 256)
			readFully(skipBuffer, 0, 256);
	
		if (count > 0)
			readFully(skipBuffer, 0, count);
    }

    private static int readByte()
    {
		int value = 0;
		try
		{
			value = currentStream.read();
		}
		catch (Exception e1) {}
		streamPos++;
		return value;
    }

    private static int readShort()
    {
		return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readFully(byte buf[], int off, int len)
    {
		int pos = 0;
		int remaining = len;
		try
		{
			while (remaining > 0)
			{
				int read = currentStream.read(buf, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch (Exception e1) {}
		streamPos += len;
		return len;
    }

    private static Object readObjectAt(int index)
    {
		seekToEntry(index);
		bytesRead = 0;
		Object result = readObjectValue(currentStream);
		streamPos += bytesRead;
		return result;
    }

    private static void loadStringPool(String name)
    {
		if (stringPool == null)
		{
			InputStream savedStream = currentStream;
			currentStream = openStream(name);
			int count;
			stringPool = new byte[count = readByte()][];
			for (int i = 0; i < count; i++)
			{
				int length = readByte();
				stringPool[i] = new byte[length];
				readFully(stringPool[i], 0, length);
			}
	
			try
			{
			currentStream.close();
			}
			catch (Exception e1) {}
			currentStream = savedStream;
		}
    }

    static String getString(int index)
    {
		if (index >= stringPool.length)
			return "";
		try
		{
			return new String(stringPool[index], "UTF-8");
		}
		catch (Exception e1)
		{
			return "";
		}
    }

    static final int getScreenWidth()
    {
		return screenWidth;
    }

    static final int getScreenHeight()
    {
		return screenHeight;
    }

    static final int getCanvasWidth()
    {
		return Sprite2.canvasWidth;
    }

    static final void setDrawColor(int color)
    {
		screenGraphics.setColor(color);
    }

    private static void setRgbColor(int red, int green, int blue)
    {
		screenGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    static final void setClipRegion(int y, int x, int h, int w)
    {
		setClipTurned(screenGraphics, y, x, h, w);
    }

    static final int getClipY(Graphics graphics)
    {
		return graphics.getClipY();
    }

    static final int getClipX(Graphics graphics)
    {
		return Sprite2.canvasWidth - graphics.getClipX() - graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics)
    {
		return graphics.getClipHeight();
    }

    static final int getClipWidth(Graphics graphics)
    {
		return graphics.getClipWidth();
    }

    static final void clipRectTurned(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.clipRect(Sprite2.canvasWidth - x - w, y, w, h);
    }

    static final void setClipTurned(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.setClip(Sprite2.canvasWidth - x - w, y, w, h);
    }

    static final boolean isNotNull(Graphics graphics)
    {
		if (graphics != null)
			return true;
		return false;
    }

    private static void drawLineAt(int y1, int x1, int y2, int x2)
    {
		drawLineTurned(screenGraphics, y1, x1, y2, x2);
    }

    static final void drawLineTurned(Graphics graphics, int y1, int x1, int y2, int x2)
    {
		graphics.drawLine(Sprite2.canvasWidth - x1 - 1, y1, Sprite2.canvasWidth - x2 - 1, y2);
    }

    static final void fillBar(int unusedY, int x, int unusedH, int width)
    {
		fillRectTurned(screenGraphics, 0, x, 400, width);
    }

    static final void fillRectTurned(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.fillRect(Sprite2.canvasWidth - x - w, y, w, h);
    }

    static final void drawRectTurned(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.drawRect(screenHeight - x - w, y, w, h);
    }

    static final void fillArcTurned(int y, int x, int h, int w, int startAngle, int arcAngle)
    {
		screenGraphics.fillArc(Sprite2.canvasWidth - x - w, y, w, h, startAngle - 90, arcAngle);
    }

    static final void drawArcTurned(int y, int x, int h, int w, int startAngle, int arcAngle)
    {
		screenGraphics.drawArc(Sprite2.canvasWidth - x - w, y, w, h, startAngle - 90, arcAngle);
    }

    static final void drawImageSafe(Graphics graphics, Image image, int x, int y, int anchor, boolean turned)
    {
		try
		{
			if (turned)
			{
			int width = image.getWidth();
			int height = image.getHeight();
			int anchorCopy = anchor;
			int yCopy = y;
			int xCopy = x;
			int zero = 0;
			int heightCopy = height;
			int widthCopy = width;
			int unusedA = 0;
			int unusedB = 0;
			Image regionImage = image;
			drawRegionTurned(image, 0, 0, widthCopy, heightCopy, 0, xCopy, yCopy, anchorCopy, true);
			}
			else
			graphics.drawImage(image, x, y, anchor);
		}
		catch (Exception e1) {}
		return;
    }

    // Converts anchor, transform and position into the rotated screen space before drawing.
    private static final void drawRegionTurned(Image image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor, boolean unused)
    {
		int flags = 0;
		if ((anchor & 4) != 0)
			flags = 16;
		if ((anchor & 8) != 0)
			flags |= 0x20;
		if ((anchor & 0x10) != 0)
			flags |= 8;
		if ((anchor & 0x20) != 0)
			flags |= 4;
		if ((anchor & 1) != 0)
			flags |= 2;
		if ((anchor & 2) != 0)
			flags |= 1;
		if (transform == 0)
			transform = 5;
		else if (transform == 5)
			transform = 3;
		else if (transform == 3)
			transform = 6;
		else if (transform == 6)
			transform = 0;
		else if (transform == 2)
			transform = 7;
		int xCopy = x;
		int yCopy = (Sprite2.canvasWidth - y);
		x = xCopy;
		y = yCopy;
		anchor = flags;
		if (srcX < 0)
		{
			srcW += srcX;
			srcX = 0;
		}
		if (srcX + srcW >= image.getWidth())
			srcW += image.getWidth() - (srcX + srcW);
		if (srcY < 0)
		{
			srcH += srcY;
			srcY = 0;
		}
		if (srcY + srcH >= image.getHeight())
			srcH += image.getHeight() - (srcY + srcH);
		if (srcH > 0 && srcW > 0)
			try
			{
				screenGraphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, y, x, anchor);
			}
			catch (Exception e1) {}
    }

    static final void fillTriangleTurned(int y1, int x1, int y2, int x2, int y3, int x3)
    {
		int ax = screenHeight - x1;
		int ay = y1;
		int bx = screenHeight - x2;
		int by = y2;
		int cx = screenHeight - x3;
		screenGraphics.fillTriangle(ax, ay, bx, by, cx, y3);
    }

    static final Image createImageFromRgb(int rgb[], int w, int h, boolean alpha)
    {
		Image image;
	
		return image = Image.createRGBImage(rgb, w, h, alpha);
    }

    static final void drawRgbWithFlags(Graphics graphics, int rgb[], int offset, int scanlength, int x, int y, int w, int h, boolean alpha, boolean turned, int flags)
    {

        int unusedFlag = -1;
		int flagsCopy = flags;
		boolean turnedCopy = turned;
		boolean alphaCopy = alpha;
		int hCopy = h;
		int wCopy = w;
		int yCopy = y;
		int xCopy = x;
		int rgbCopy[] = rgb;
		Graphics graphicsCopy = graphics;
		drawRgbTransformed(graphics, rgbCopy, offset, scanlength, xCopy, yCopy, wCopy, hCopy, alphaCopy, flagsCopy, true);
    }

    static final void drawRgbTransformed(Graphics graphics, int rgb[], int offset, int scanlength, int x, int y, int w, int h, boolean alpha, int flags, boolean turned)
    {
		if (turned)
		{
			int turnedSize = h;
			if ((flags & 4) != 0)
			{
				turnedSize = w;
				int cleared;
				int toggled;
				if (((cleared = flags & -5) & 2) != 0)
					toggled = cleared & -3;
				else
					toggled = cleared | 2;
				if ((toggled & 1) != 0)
					flags = toggled & -2;
				else
					flags = toggled | 1;
			} else
			{
				flags |= 4;
			}
			int swapX = x;
			x = Sprite2.canvasWidth - y - turnedSize;
			y = swapX;
		}
		if (flags != 0)
		{
			if ((flags & 4) != 0)
			{
				int swap = w;
				w = h;
				h = swap;
				scanlength = w;
			}
			rgb = Sprite2.transformRgb(rgb, w, h, flags);
		}
		graphics.drawRGB(rgb, offset, scanlength, x, y, w, h, alpha);
    }

    public static final Image createImageFromBytes(byte data[], int offset, int length)
    {
		return Image.createImage(data, 0, length);
    }

    public static final void readImageRgb(Image image, int out[], int offset, int stride, int x, int y, int w, int h)
    {
		image.getRGB(out, 0, stride, 0, 0, w, h);
    }

    // Tag byte: low 3 bits select the element type, bit 3 a 16-bit count, the high nibble the encoding.
    private static Object readObjectValue(InputStream stream)
    {
		Object o1 = null;
		try
		{
			int tag;
	
			int encoding = (tag = readStreamByte(stream)) >> 4;
			int type = tag & 7;
			int count;
			if ((tag & 8) != 0)
			count = readUnsignedShort(stream);
			else
			count = readStreamByte(stream);
			switch (type)
			{
			case 0:
			{
				byte[] bs = new byte[count];
				for (int i = 0; i < count; i++) {
					bs[i] = (byte) readStreamByte(stream); }
		
				o1 = bs;
				break;
			}
	
			case 1:
			{
				short[] ss = new short[count];
				if (encoding == 0)
				{
					for (int i = 0; i < count; i++) {
						ss[i] = (byte) readStreamByte(stream); }
		
				}
				else
				{
					for (int i = 0; i < count; i++) {
						ss[i] = (short) readUnsignedShort(stream); }
				}
				o1 = ss;
				break;
			}
	
			case 2:
			{
				int[] is = new int[count];
				if (encoding == 0)
				{
					for (int i = 0; i < count; i++) {
						is[i] = (byte) readStreamByte(stream); }
				}
				else if (encoding == 1)
				{
					for (int i = 0; i < count; i++) {
						is[i] = (short) readUnsignedShort(stream); }
				}
				else
				{
					for (int i = 0; i < count; i++) {
						is[i] = readIntLE(stream); }
				}
				o1 = is;
				break;
			}
	
			default:
			{
				int kind;
				Object[] os;
				switch (kind = type & 3)
				{
				case 0:
					if (encoding == 2)
					{
						byte[][] bs;
						os = (bs = new byte[count][]);
					}
					else
					{
						byte[][][] bs;
						os = (bs = new byte[count][][]);
					}
					break;
	
				case 1:
					if (encoding == 2)
					{
						short[][] ss;
						os = (ss = new short[count][]);
					}
					else
					{
						short[][][] ss;
						os = (ss = new short[count][][]);
					}
					break;
	
				default:
					if (encoding == 2)
					{
						int[][] is;
						os = (is = new int[count][]);
					}
					else
					{
						int[][][] is;
						os = (is = new int[count][][]);
					}
					break;
				}
				for (int j = 0; j < count; j++) {
					os[j] = readObjectValue(stream); }
		
				o1 = os;
				break;
			}
			}
		}
		catch (Exception e1) {}
		return o1;
    }

    private static int readStreamByte(InputStream stream)
    throws IOException
    {
		int read;
		if ((read = stream.read()) >= 0)
			bytesRead++;
		return read;
    }

  private static int readUnsignedShort(InputStream stream) throws IOException {
      int low = readStreamByte(stream) & 255;
      int high = readStreamByte(stream) & 255;
      // LITTLE ENDIAN: lower byte first
      return low | (high << 8);
  }

  private static int readIntLE(InputStream stream) throws IOException {
    int byte0 = readStreamByte(stream) & 255;  // Byte 0 (LSB)
      int byte1 = readStreamByte(stream) & 255;  // Byte 1
      int byte2 = readStreamByte(stream) & 255;  // Byte 2
      int byte3 = readStreamByte(stream) & 255;  // Byte 3 (MSB)

      return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
  }

  private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         do {
            if (remaining <= 0) {
               break;
            }

            int read = stream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         } while(true);
      } catch (Exception e) {
      }

      bytesRead += length;
      return length;
  }

  private static String languageCode(int language) {
      switch(language) {
      case 0:
          return englishCode;
      case 1:
          return germanCode;
      case 2:
          return frenchCode;
      case 3:
          return italianCode;
      case 4:
          return langES;
      case 5:
          return brazilianCode;
      case 6:
          return langPT;
      case 7:
          return japaneseCode;
      case 8:
          return chineseCode;
      case 9:
          return koreanCode;
      case 10:
          return langRU;
      case 11:
          return langTR;
      case 12:
          return langPL;
      case 13:
          return czechCode;
      case 14:
          return dutchCode;
      default:
          return null;
      }
  }

  private static void loadTextPage(String name, int page) {
      releasePage(page);
      loadResource(name);
      seekToEntry(page);
      if (slotTables == null) {
          slotTables = new int[64];

        for (int index = 0; index < 64; index++) {
          slotTables[index] = -1;
        }

          textBytes = new byte[64][];
          entryOffsets = new int[64][];
          entryCounts = new int[64];
      }
      slotTables[page] = readPage(currentStream);
      closeAndReset();
  }

  // Reads a whole page, then keeps only the entries listed in ids, in that order
  private static int readPageSubset(InputStream stream, short[] ids) {
      int header = 0;

      try {
         header = readStreamByte(stream);
         entryCounts[header] = readIntLE(stream);
        if (entryCounts[header] > 2048) {
          entryCounts[header] = 2048;
        }
         entryOffsets[header] = new int[entryCounts[header] + 1];
         for (int index = 1; index < entryCounts[header] + 1; ++index) {
            entryOffsets[header][index] = readIntLE(stream);
         }

         textBytes[header] = new byte[entryOffsets[header][entryCounts[header]]];
         readFully(stream, textBytes[header], 0, textBytes[header].length);
         int totalLength = 0;
         int[] subsetOffsets = new int[ids.length + 1];
           for (int index = 0; index < ids.length; index++) {
            int itemRaw = ids[index] & 0x7FF;
            int itemComputed = entryOffsets[header][itemRaw + 1];
            int itemLength = itemComputed - entryOffsets[header][itemRaw];
            subsetOffsets[index] = totalLength;
            totalLength += itemLength;
        }

         subsetOffsets[ids.length] = totalLength;
         byte[] subsetBytes = new byte[totalLength];
        int copyPosition = 0;
        for (int index = 0; index < ids.length; ++index) {
          short value = ids[index];
          int itemRaw = value & 0x7FF;
            int itemComputed = entryOffsets[header][itemRaw + 1];
            int itemLength = itemComputed - entryOffsets[header][itemRaw];
            System.arraycopy(textBytes[header], entryOffsets[header][itemRaw], subsetBytes, copyPosition, itemLength);
            copyPosition += itemLength;
        }

         entryOffsets[header] = subsetOffsets;
         textBytes[header] = subsetBytes;
   } catch (Exception e) {
          e.printStackTrace();
      }

      return header;
  }

  private static int readPage(InputStream stream) {
    int header = 0;

    try {
       header = readStreamByte(stream);
       entryCounts[header] = readIntLE(stream);
       if (entryCounts[header] > 2048) {
        entryCounts[header] = 2048;
       }
       entryOffsets[header] = new int[entryCounts[header] + 1];
       for (int index = 1; index < entryCounts[header] + 1; ++index) {
        int value = readIntLE(stream);
          entryOffsets[header][index] = value;
       }

       textBytes[header] = new byte[entryOffsets[header][entryCounts[header]]];
       readFully(stream, textBytes[header], 0, textBytes[header].length);
   } catch (Exception e) {
    }

    return header;
  }

  private static void loadChapterTexts(String name, int page) {
      int slot = page;
      String resourceName = name;
    if (slotTables != null && textBytes != null) {
        loadResource(resourceName);
        seekToEntry(slot);
      if (slot == 2) {
        short[] ids = new short[(textGroupStarts[chapterIndex].length - 1) * 12 + 25];
        int count = 0;
          for(int range = 0; range < textGroupStarts[chapterIndex].length; ++range) {
              int size = textGroupStarts[chapterIndex][range] == 4732 ? 25 : 12;

              for(int offset = 0; offset < size; ++offset) {
                  ids[count] = (short)(textGroupStarts[chapterIndex][range] + offset);
                  ++count;
              }
          }
          switch(chapterIndex) {
              case 0:
                  slotTables[slot] = readPageSubset(currentStream, ids);
                  break;
              case 1:
                  slotTables[slot] = readPageSubset(currentStream, ids);
                  break;
              case 2:
                  slotTables[slot] = readPageSubset(currentStream, ids);
                  break;
              case 3:
                  slotTables[slot] = readPageSubset(currentStream, ids);
                  break;
              default:
                  slotTables[slot] = readPage(currentStream);
                  break;
          }
      }

      if (slot == 1) {
        switch(chapterIndex) {
            case 0:
                slotTables[slot] = readPageSubset(currentStream, chapter0Texts);
                break;
            case 1:
                slotTables[slot] = readPageSubset(currentStream, chapter1Texts);
                break;
            case 2:
                slotTables[slot] = readPageSubset(currentStream, chapter2Texts);
                break;
            case 3:
                slotTables[slot] = readPageSubset(currentStream, chapter3Texts);
                break;
            default:
                slotTables[slot] = readPage(currentStream);
        }
      } else if (slot != 2) {
          slotTables[slot] = readPage(currentStream);
      }

      closeAndReset();
    }
  }

  private static String decodeUtf8(byte[] bytes, int offset, int length) {
      char[] chars = new char[length];
      int count = 0;
      int position = offset;
      int end = offset + length;

      try {
        while(position < end) {
           if ((bytes[position] & 0x80) == 0) {
              chars[count++] = (char)bytes[position++];
         } else if ((bytes[position] & 224) == 224 && position + 2 < end && (bytes[position + 1] & 192) == 128 && (bytes[position + 2] & 192) == 128) {
              chars[count++] = (char)((bytes[position] & 15) << 12 | (bytes[position + 1] & 63) << 6 | bytes[position + 2] & 63);
              position += 3;
         } else {
            if ((bytes[position] & 192) != 192 || position + 1 >= end || (bytes[position + 1] & 192) != 128) {
              return "";
            }

              chars[count++] = (char)((bytes[position] & 31) << 6 | bytes[position + 1] & 63);
              position += 2;
         }
      }
      } catch (Exception e) {

         return "";
      }

      return new String(chars, 0, count);
  }

  private static int indexOfShort(short[] values, int value) {
      for (int index = 0; index < values.length; ++index) {
         if (values[index] == value) {
            return index;
        }
      }

      return -1;
  }

  // The id's upper bits select the table, its lower 11 bits the entry
  public static final String getText(int id) {
    int tableIndex = id >> 11;
    int entry = id & 0x7FF;

          try {
              if (tableIndex == 1) {
                      switch(chapterIndex) {
                          case 0:
                              entry = indexOfShort(chapter0Texts, id);
                              break;
                          case 1:
                              entry = indexOfShort(chapter1Texts, id);
                              break;
                          case 2:
                              entry = indexOfShort(chapter2Texts, id);
                              break;
                          case 3:
                              entry = indexOfShort(chapter3Texts, id);
                              break;
                          default:
                              break;
                      }

                      if (entry == -1) {
                          return null;
                      }
              } else if (tableIndex == 2) {
                      if (entry < 636) {
                          for(int range = 0; range < textGroupStarts[chapterIndex].length - 1; ++range) {
                              if ((textGroupStarts[chapterIndex][range] - 4096) / 12 == Config.index) {
                                  entry = range * 12 + entry % 12;
                                  break;
                              }
                          }
                      } else {
                          entry = (textGroupStarts[chapterIndex].length - 1) * 12 + (entry - 636);
                      }
              }

        int length = entryOffsets[tableIndex][entry + 1] - entryOffsets[tableIndex][entry];
        if (length == 0) {
            return null;
        }

         if (!charset.equals("UTF-8")) {
            return new String(textBytes[tableIndex], entryOffsets[tableIndex][entry], length, charset);
        }
         return decodeUtf8(textBytes[tableIndex], entryOffsets[tableIndex][entry], length);
          } catch (Exception e) {
            e.printStackTrace();
            return null;
          }
  }

  private static void releasePage(int slot) {
    if (slotTables != null) {
      int table = slotTables[slot];
      if (table == -1) {
        return;
      }

      entryOffsets[table] = null;
      textBytes[table] = null;
      entryCounts[table] = 0;
      slotTables[slot] = -1;
    }
  }


  private static void closeStore() {
      if (recordStore == null) {
        return;
      }

      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      recordStore = null;
  }

  private static void openStore(String name) throws RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
  }

  private static byte[] readRecord(String name) {
      byte[] data = null;

    try {
        openStore(name);
        if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
        }
    } catch (RecordStoreException e) {
        data = null;
    }

      closeStore();
      return data;
  }

  private static void writeRecord(String name, byte[] data, int offset, int length) {
      try {
        openStore(name);
        if (recordStore.getNumRecords() > 0) {
              recordStore.setRecord(1, data, 0, length);
        } else {
              recordStore.addRecord(data, 0, length);
        }
    } catch (RecordStoreException e) {
    }

      closeStore();
  }

  public static void setColor(int value) {
      color = value;
  }

  public static void fillRect(Graphics g, int x, int y, int width, int height) {
      g.setColor(color);
      fillRectTurned(g, x, y, width, height);
  }

  // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
  public static void drawGradientRect(int x, int y, int width, int height, int startColor, int endColor, int direction) {
      int startR = startColor >> 16 & 255;
      int startG = startColor >> 8 & 255;
      int startB = startColor & 255;
      int endR = endColor >> 16 & 255;
      int endG = endColor >> 8 & 255;
      int endB = endColor & 255;
      int deltaR = endR - startR;
      int deltaG = endG - startG;
      int deltaB = endB - startB;
      int right = x + width - 1;
      int bottom = y + height - 1;
      int red = startR << 16;
      int green = startG << 16;
      int blue = startB << 16;
      int stepR = 0;
      int stepG = 0;
      int stepB = 0;
      int pos;
      int span;
      if (direction == 4) {
          span = right - x;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = right; pos >= x; --pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(pos, y, pos, bottom);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      } else if (direction == 8) {
          span = right - x;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = x; pos <= right; ++pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(pos, y, pos, bottom);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      } else if (direction == 16) {
          span = bottom - y;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = bottom; pos >= y; --pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(x, pos, right, pos);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      } else if (direction == 32) {
          span = bottom - y;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = y; pos <= bottom; ++pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(x, pos, right, pos);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      }
  }

  static String replaceAll(String source, String target, String replacement) {
      String result = source;
      int index = source.indexOf(target);

      while(index != -1) {
         source = result.substring(0, index) + replacement + result.substring(index + target.length());
         result = source;
         index = source.indexOf(target, index + replacement.length());
      }

      return result;
  }
  public static Sprite selectSpriteB;


  public static void setSoftKeys(int rightKey, int leftKey, boolean flag)
  {
    leftSoftKey = leftKey;
    rightSoftKey = rightKey;
    Hud.dirtyFlags |= Hud.softkeyFlag;
    overlayFlag = flag;
  }

  private static void drawSoftkeys()
  {
    if ((sprites == null) || (sprites[118] == null))
      return;
    sprites[118].setPalette(0);

    // draw the left softkey
    if ((leftSoftKey != -1) && (leftSoftKey != -2) && (leftSoftKey != -3) && (leftSoftKey == 4)) {
      if (((!touchDragged) && (!touchPressed)) || (activeItem == null) || (activeItem.code != 303))
        sprites[74].drawFrame(screenGraphics, 98, 330, 202, 0);
      else {
        sprites[74].drawFrame(screenGraphics, 99, 330, 202, 0);
      }
      if ((Hud.selectKeyPressed) && (Hud.selectKeyAnim != null))
        Hud.selectKeyAnim.draw();
    }
    // draw the right softkey
    if ((rightSoftKey != -1) && (rightSoftKey != -2) && (rightSoftKey != -3) && (rightSoftKey == 2))
    {
      if (backPressed)
      {
        backAnim.setPosition(0, 202);
        backAnim.draw();
      }
      else if ((touchDragged) || (touchPressed))
      {
        if ((activeItem != null) && (activeItem.code == 202))
          sprites[114].drawFrame(screenGraphics, 17, 0, 202, 0);
        else
          sprites[114].drawFrame(screenGraphics, 16, 0, 202, 0);
      }
      else {
        sprites[114].drawFrame(screenGraphics, 16, 0, 202, 0);
      }
    }
  }

  static void clearOverlay()
  {
    rightSoftKey = -1;
    overlayFlag = false;
  }

  // executes one step of the current loading sequence
  private static void runLoadStep()
  {
    try
    {
      switch (loadSteps[loadStepIndex])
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

        SaveData.script = (short[]) readObjectAt(0);
        SaveData.starts = (short[]) readObjectAt(1);
        closeAndReset();

        break;
      case 39:
        loadStringPool("/0");

        SoundPlayer.init(17);
        for (int i = 0; i < 17; i++)
          if (!SoundPlayer.isLoaded(i + 0))
            soundRequests[(i + 0)] = 1;

        break;
      case 44:
        String path = new StringBuffer().append("/").append(languageCode(languageIndex)).toString();

        loadChapterTexts(path, 1);

        loadChapterTexts(path, 2);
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

        for (int i = 0; i < chapterSprites[chapterIndex].length; i++)
        {
          int spriteId = chapterSprites[chapterIndex][i];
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
        sprites[119] = createSprite(chapterTilesets[chapterIndex], k, true, false);
        if ((chapterIndex == 2) || (chapterIndex == 4))
        {
          sprites[119].setPalette(1);
        }

        initImages();

        break;
      case 36:
        nextState = 5;

        break;
      case 42:
        if (isRestarting)
          scene = 101;
        else
          setScene(105);

        if (scene == 105)
        {
          clearSaveMarkers();
          resetLevelState();
          playMusic(-1, true);
        }
        else
        {
          resetLevelState();

          int j = chapterIndex;
          if (chapterIndex >= 5)
            j -= 2;
          else if (chapterIndex >= 2)
            j--;

          chapterSound = (j + 2);
        }

        loadResource(chapterPacks[chapterIndex]);

        byte[] mapSprites = readBlock(0);

        byte[] mapCinematics = readBlock(1);

        byte[] layerTiles = readBlock(2);

        byte[] layerFlags = readBlock(3);

        byte[] layerExtra = readBlock(4);

        Sprite.loadLayer(0, layerTiles, layerFlags, layerExtra, sprites[119], 0, 16, 1, 1, true);

        byte[] backTiles = readBlock(5);

        byte[] backFlags = readBlock(6);

        Sprite.loadPlainLayer(3, backTiles, backFlags, null, sprites[121], false, 16, 1, 1);

        Actor.initPathfinding();
        closeAndReset();

        fadeSteps = 0;
        maxX = (Sprite.layerWidth(3) - 400);
        pageIndex = 0;
        maxY = (Sprite.layerHeight(3) - 240);

        if (!isRestarting)
          Actor.lastState = -1;
        SaveData.activeFlag = false;

        loadActors(mapSprites);
        loadCinematics(mapCinematics);

        Actor.panTarget = null;
        SaveData.reset();

        nextMapPending = false;

        if (walkMarker == null)
          walkMarker = new Actor();
        if (cursorMenu == null)
          cursorMenu = new Actor();
        walkMarker.anim = new Sprite(sprites[31], 120, 120);
        walkMarker.anim.setAnim(3, 1);
        walkMarker.setFlag(4);

        cursorMenu.anim = new Sprite(sprites[0], 120, 120);
        cursorMenu.anim.setAnim(9, 1);
        cursorMenu.setFlag(4);

        SaveData.partner.anim = new Sprite(sprites[2], 120, 120);

        SaveData.cursor.anim = new Sprite(sprites[0], 120, 120);
        SaveData.cursor.anim.setAnim(34, -1);
        cameraScripted = false;
        isFading = false;

        isRestarting = false;

        letterbox = false;
        if (player != null)
        {
          cameraMode = 2;
          cameraSnap = true;

          updateCamera();

          cameraMode = 0;
        }
        break;
      case 35:
        if (scrollUpArrow == null)
          scrollUpArrow = new Sprite(sprites[114], 0, 0);
        if (scrollDownArrow == null)
          scrollDownArrow = new Sprite(sprites[114], 0, 0);

        scrollDownArrow.setAnim(1, -1);
        scrollUpArrow.setAnim(0, -1);

        if (scrollUpAnim == null)
          scrollUpAnim = new Sprite(sprites[114], 0, 0);
        if (scrollDownAnim == null)
          scrollDownAnim = new Sprite(sprites[114], 0, 0);
        if (prevPageAnim == null)
          prevPageAnim = new Sprite(sprites[114], 0, 0);
        if (nextPageAnim == null)
          nextPageAnim = new Sprite(sprites[114], 0, 0);

        if (softkeySprite == null)
          softkeySprite = new Sprite(sprites[114], 0, 0);
        if (selectSpriteB == null)
          selectSpriteB = new Sprite(sprites[114], 0, 0);

        selectSpriteB.setAnim(5, -1);
        softkeySprite.setAnim(4, -1);

        if (rowAnim == null)
          rowAnim = new Sprite(sprites[114], 0, 0);

        if (backAnim == null)
          backAnim = new Sprite(sprites[114], 0, 0);

        if (pauseAnim == null)
          pauseAnim = new Sprite(sprites[0], 0, 0);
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

        clearActors();
        unloadCinematics();

        player = null;
        SaveData.target.anim = null;
        SaveData.targetActive = false;
        SaveData.targetIndex = -1;
        SaveData.targetSlot = -1;

        break;
      case 20:
        queueUnloadAll();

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
        if (!stepInProgress)
        {
          stepInProgress = true;
          progressSteps = countSpriteFlagged();
        }

        stepInProgress = handleSpriteRequests();

        break;
      case 141:
        if (!stepInProgress)
        {
          stepInProgress = true;
          progressSteps = countSoundFlagged();

          loadResource("/3");
        }

        stepInProgress = handleSoundRequests();

        if (!stepInProgress)
        {
          closeAndReset();
        }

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
      if (stepInProgress)
      {
        progressStep += 1;
      }
      else
      {
        loadStepIndex += 1;

        progressStep = 0;
        if (loadStepIndex >= loadStepCount)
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

    if ((spriteRequests[index] & 0x1) != 0)
    {
      if (sprites[index] == null)
      {
        boolean cache = (spriteRequests[index] & 0x8) != 0;

        boolean freeAfter = (spriteRequests[index] & 0x10) != 0;
        boolean keepSource = (spriteRequests[index] & 0x20) != 0;

        sprites[index] = buildSprite(index, spritePalettes[index], cache, freeAfter, keepSource);

        spriteRequests[index] &= -8;
      }
      else
      {
        spriteRequests[index] &= -8;
      }
    }
    else if ((spriteRequests[index] & 0x2) != 0)
    {
      if ((spritePalettes[index] & 0xFFFF) == 65535)
      {
        sprites[index].release();
        sprites[index] = null;
        spriteRequests[index] = 0;
      }
      else
      {
        int mask = getSpriteMask(index);

        for (int j = 0; j < 16; j++)
        {
          if ((mask & spritePalettes[index] & 1 << j) == 0)
            continue;
          sprites[index].releaseCache(j, -1);
        }

        spriteRequests[index] &= -3;
      }

      spritePalettes[index] = 0;

      result = true;
    }
    else if ((spriteRequests[index] & 0x4) != 0)
    {
      result = true;
    }

    return result;
  }

  private static void queueUnloadAll()
  {
    for (int i = 0; i < 112; i++)
    {
      if ((i == 1) || ((spriteRequests[i] & 0x44) != 0))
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
      missingOptions = (~(spriteRequests[index] & 0xFFFFFFF8) & options) != 0 ? 1 : 0;

      if ((sprites[index] != null) && (missingPalettes == 0) && (missingOptions == 0))
        return;
    }
    else if (mode == 1)
    {
      if ((spriteRequests[index] & 0x1) != 0)
        spriteRequests[index] = 0;

      if (sprites[index] == null)
      {
        return;
      }
    }

    spriteRequests[index] = (byte)(options | 1 << mode);
    spritePalettes[index] = (short)palettes;
  }

  private static int findSpriteFlagged(int start)
  {
    for (int i = start; i < 123; i++)
    {
      if ((spriteRequests[i] & 0x3) != 0)
        return i;
    }
    return -1;
  }

  private static int countSpriteFlagged()
  {
    int i = 0;

    for (int j = 0; j < 123; j++)
    {
      if ((spriteRequests[j] & 0x1) != 0)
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
      if ((sprites[index].isCached(j)) || (((spriteRequests[index] & 0x20) != 0) && (sprites[index].hasSource(j))))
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

    if (soundRequests[index] == 0)
    {
      return true;
    }

    if ((soundRequests[index] & 0x5) != 0)
    {
      if (SoundPlayer.isLoaded(index))
      {
        return true;
      }
      try
      {
        soundRequests[index] &= -2;

        SoundPlayer.load(index);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      result = false;
    }
    else if ((soundRequests[index] & 0xA) != 0)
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
      if (soundRequests[i] != 0)
        return i;
    }
    return -1;
  }

  private static int countSoundFlagged()
  {
    int i = 0;

    for (int j = 0; j < 17; j++)
    {
      if ((soundRequests[j] & 0x1) != 0)
        i++;
    }
    return i;
  }

  private static void setupMenu(int listId, int[] items, int visibleRows)
  {
    redrawNeeded = true;

    listItems = items;

    rowCount = items.length;

    for (int i = 0; i < rowCount; i++)
      itemValues[i] = items[i];

    scrollOffset = 0;
    rowsShown = visibleRows;

    selectedIndex = (listId < 0 ? 0 : menuMemory[listId]);
    if (selectedIndex >= rowCount) {
      selectedIndex = 0;
    }
    if (selectedIndex > rowsShown - 1)
      scrollOffset = (selectedIndex - (rowsShown - 1));
  }

  private static void disableMenuItem(int item, boolean remove)
  {
    int shift = 0;

    for (int j = 0; j < rowCount; j++)
    {
      if (itemValues[j] == item)
      {
        itemValues[j] |= -2147483648;
        if (remove) {
          shift = 1;
        }
      }

      if (shift == 0)
        continue;
      itemValues[j] = itemValues[(j + 1)];
    }

    if (shift != 0)
    {
      rowCount -= 1;

      if (selectedIndex > rowCount) {
        selectedIndex = 0;
      }
      if (selectedIndex > rowsShown - 1)
        scrollOffset = (selectedIndex - (rowsShown - 1));
    }
  }

  private static void setItemFlags(int oldValue, int newValue)
  {
    for (int i = 0; i < rowCount; i++)
    {
      if (itemValues[i] != oldValue)
        continue;
      itemValues[i] = newValue;
      return;
    }
  }
    // type-300 actors are drawn while it is false; nothing sets it
    static boolean hideIndicators;
    static void resetFrameTicks() { frameTicks = 0; }
    // before a map loads (load step 42): a chapter change left pending by a cinematic cut short is dropped
    static void resetLevelState() {
        pendingTrigger = false;
    }
    // map select: the load list and load step 42 set up the chosen chapter's map, nothing is left to them
    static void initLevel() { }
    static void loadLevel() { }
    // the erase of options item 86 was confirmed: the progress in memory and in the record starts afresh
    private static void eraseProgress(int choice) {
        resetProgress();
        saveGame(false);
    }

    // the erase progress screen is left: back to the options list
    private void returnToOptions() {
        optionsScreen(0);
    }
    // the camera pan runs on the press the caller set, nothing is left to it
    static void setPressed(int v) { }
}
