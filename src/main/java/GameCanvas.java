/*
 * Runs a MIDP game on a Canvas whose own thread requests a repaint about every 80 ms; paint then
 * picks a draw method and an input method from the static currentScene. Key events collapse into
 * one static pendingKey slot: pressed() consumes it and held() only reads it, so each frame at
 * most one handler acts on a press. Scene changes go through setScene, and loads go through
 * startScene, which records a route and a sceneMode that updateLoading works through in steps of 5
 * per frame, building or freeing the static gameState, player, actors and sceneObjects. In play,
 * drawGame renders the level and its overlays, and updateGame sends input to the topmost open
 * prompt or to the player's current action, then moves the camera and checks exits, the ending and
 * death. The static draw helpers rely on the graphics field that paint sets.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import b.a.ResourceLoader;
import game.engine.res.DigitSprite;
import game.engine.res.MapLoader;
import d.LoaderFactory;

/**
 * The canvas is both the paint target and the Runnable body of the frame loop that startThread
 * launches. The static fields are shared game state that the static helpers here read and write
 * directly.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Created through LoaderFactory in the constructor. The exit and activation requests on it are
     * made from separate threads in handleExitPage and handleTip.
     */
    ResourceLoader loader;

    /**
     * Holds the flag that is read into feeFree here and during a menu load, and that a successful
     * activation in handleTip writes.
     */
    SaveStore saveStore;
    /**
     * Loaded lazily by drawTitle while feeFree is true, and dropped again once it turns false.
     */
    Image feeImage;
    /**
     * True when saveStore.getFlag() equals "0". Decided in the constructor and refreshed at step
     * 90 of a menu load.
     */
    boolean feeFree;
    public static final int tenA = 10;
    public static final int tenB = 10;
    private static final boolean enableFlag = true;
    public static final boolean debugOff = false;
    public static final boolean debugOn = false;

    // Raw key codes and game action codes used by the input handling
    private static final byte[] keyCodeTable = new byte[]{-1, -6, -2, -5, -20, '*', '#', -16, -21, -22, 'c', 1, 6, 2, 5, 8};
    public static final int keyLeft = keyCodeTable[0];
    public static final int keyUp = keyCodeTable[1];
    public static final int keyRight = keyCodeTable[2];
    public static final int keyDown = keyCodeTable[3];
    public static final int keyFire = keyCodeTable[4];
    public static final int keySoft1 = keyCodeTable[5];
    public static final int keySoft2 = keyCodeTable[6];
    public static final int keyMenu = keyCodeTable[7];
    public static final int keyOk = keyCodeTable[8];
    public static final int keyCancel = keyCodeTable[9];
    public static final int keyNone = keyCodeTable[10];
    public static final int keyNum0 = KEY_NUM0;
    public static final int keyNum1 = KEY_NUM1;
    public static final int keyNum2 = KEY_NUM2;
    public static final int keyNum3 = KEY_NUM3;
    public static final int keyNum4 = KEY_NUM4;
    public static final int keyNum5 = KEY_NUM5;
    public static final int keyNum6 = KEY_NUM6;
    public static final int keyNum7 = KEY_NUM7;
    public static final int keyNum8 = KEY_NUM8;
    public static final int keyNum9 = KEY_NUM9;
    public static final int keyPrev = keyCodeTable[11];
    public static final int keyNext = keyCodeTable[12];
    public static final int keyLeftAction = keyCodeTable[13];
    public static final int keyRightAction = keyCodeTable[14];
    public static final int keyFireAction = keyCodeTable[15];
    private static int frameCounter = 0;
    private static int pauseCounter = 0;
    /**
     * Frame budget in milliseconds for run(). A frame that finishes early sleeps for the rest, so
     * the loop repaints at most 12.5 times per second.
     */
    private static int frameDelay = 80;
    /**
     * run() loops while this is true. openWebsite and the exit page clear it, and run() then calls
     * midlet.quit() once its current frame ends.
     */
    private static boolean running = true;
    WMIDlet midlet;
    /**
     * The Graphics of the paint call in progress, kept in a static so the static draw helpers can
     * reach it. It is null before the first paint.
     */
    static Graphics graphics;
    Thread gameThread;
    /**
     * Small monospace font chosen by initFont. charWidth is the width of one CJK glyph in it and
     * fontHeight is its line height; together they size the boxes and the text-fit checks below.
     */
    public static Font uiFont;
    public static int screenWidth;
    public static int screenHeight;

    public static int charWidth;
    public static int fontHeight;
    /**
     * The single buffered key. handleKey writes it. keyReleased, pointerReleased, setScene,
     * showTip, disabling input and a matching pressed() call reset it to keyNone.
     */
    public static int pendingKey = keyNone;
    public static int lastKey = keyNone;
    public static int heldKey = keyNone;
    /**
     * While false, the key and pointer callbacks leave pendingKey untouched. setInputEnabled
     * changes it.
     */
    private static boolean inputEnabled = true;
    /**
     * Set on the first paint once initFont has run, because initFont needs the paint's Graphics.
     * setScene skips initFont until then.
     */
    private static boolean fontReady = false;
    /**
     * Anchor values are sums of Graphics constants: 36 = BOTTOM 32 + LEFT 4, 40 = BOTTOM + RIGHT
     * 8, 33 = BOTTOM + HCENTER 1, 17 = TOP 16 + HCENTER, 24 = TOP + RIGHT, 20 = TOP + LEFT.
     */
    static final int anchorBottomLeft = 36;
    static final int anchorBottomRight = 40;
    static final int anchorBottomCenter = 33;
    static final int anchorTopCenter = 17;
    static final int anchorTopRight = 24;
    static final int anchorTopLeft = 20;
    /**
     * The scene to return to from help and about. Callers set it just before switching to one of
     * those scenes.
     */
    public static byte nextScene = -1;
    /**
     * The scene that paint draws; changed only through setScene.
     */
    public static byte currentScene = 0;
    public static final byte sceneLogo = 0;
    public static final byte sceneSoundAsk = 10;
    public static final byte sceneTitle = 20;
    public static final byte sceneHelp = 21;
    public static final byte sceneAbout = 22;
    public static final byte sceneNetPrompt = 23;
    public static final byte scenePlay = 30;
    public static final byte sceneLeaveConfirm = 31;
    public static final byte sceneExitConfirm = 32;
    public static final byte sceneReserved40 = 40;
    public static final byte sceneEnding = 50;
    public static final byte sceneReserved60 = 60;
    public static final byte sceneLoading = 70;
    public static final byte sceneMenu = 80;
    public static final byte sceneStatus = 90;
    public static final byte sceneStory = 100;
    /**
     * Frame counter advanced by run() and wrapped to 0–999. tick % 3 gives the small pulse of the
     * title arrows and the flash arrow.
     */
    public static int tick = 0;
    /**
     * 0 after a new game: level-change loads take their route from findDirection. An exit from
     * level 4 sets 1, which load step 60 turns into 2 after restoring the player. At 2, which
     * Continue also sets, loads use sceneParam as the route.
     */
    public static byte sceneReset = 0;
    /**
     * Progress of the current load, raised by 5 per loading frame. setScene resets it unless
     * sceneMode is modeStartup.
     */
    private static int loadStep = 0;
    /**
     * Player state shared with other classes. It is created at step 35 of a new or continued load
     * and set to null by unloadGame, so play-scene code may run only after a load.
     */
    public static PlayerState player;
    int[][] zeroTable = {{0, 0, 0, 0}};
    /**
     * Actors updated and drawn on each play frame. Rebuilt at load step 60 and dropped by
     * unloadGame. Level 11 ends the game once this list is empty.
     */
    public static Vector actors;
    /**
     * Scene entries drawn by drawEntities. Recreated at load step 30 and cleared by unloadGame.
     */
    public static Vector sceneObjects;
    static DigitSprite effectSprite;
    int reservedInt;
    /**
     * While set, handleWorld ignores input unless reservedFlag is 5–8, and handleTip ignores all
     * keys.
     */
    public static boolean lockFlag = false;
    public static byte reservedFlag;
    public static byte reservedByte;
    public static byte reservedState = 0;
    /**
     * tipActive marks a blocking tip that takes all input until it is dismissed. tipCode picks its
     * tipLines entry or, above 50, the yes/no action in handleTip.
     */
    public static boolean tipActive = false;
    public static byte tipCode = 0;
    /**
     * flashVisible gates drawFlash. flashMode is the arrow style, and only mode 2 draws anything.
     */
    private static boolean flashVisible = false;
    private static byte flashMode = 1;
    /**
     * Shop overlay state: shopCursor picks one of the three levelNames rows, shopConfirm shows the
     * yes/no list, and shopChoice is 0 for yes and 1 for no.
     */
    private boolean shopOpen = false;
    private byte shopCursor = 0;
    private boolean shopConfirm = false;
    private byte shopChoice = 0;
    /**
     * Save-slot dialog state; dialogCursor is the slot, 0–2. A Continue load reads it at load step
     * 50 and only then closes the dialog, so its value must hold until that step.
     */
    private boolean dialogOpen = false;
    private byte dialogCursor = 0;
    /**
     * Three save slots. slotSaved caches which slots hold data, as openDialog sets and
     * handleDialog keeps up to date. slotLevels supplies the LV badge shown for each saved slot.
     */
    private static byte slotCount = 3;
    private boolean[] slotSaved = new boolean[slotCount];
    public static byte[] slotLevels = new byte[slotCount];
    /**
     * confirmOpen shows the save/load/delete list for an occupied slot, and slotActionCursor is
     * its row. dialogMode is true when the dialog was opened for saving.
     */
    private boolean confirmOpen = false;
    private byte slotActionCursor = 0;
    private boolean dialogMode = false;
    byte[] dirMap = {0, 1, 2, 3, 4, 5, 14, 16, 15, 17, 18, 19};
    /**
     * While true, drawGame shows the repair prompt and updateGame sends input to handleRepair.
     */
    private boolean repairPrompt = false;
    /**
     * The current level, shared with other classes. Created once at load step 20 and released by
     * unloadGame. Its levelIndex selects the levelTable row used for exits.
     */
    public static Level gameState;
    /**
     * One MapLoader reused for every bundle. Each use opens a bundle and closes it before
     * returning.
     */
    MapLoader resourceBundle = new MapLoader();
    /**
     * nearPlace[i] is true while the player stands at place i. placeIndex is the place in
     * question, or -1 after resetGame.
     */
    public static boolean[] nearPlace = new boolean[10];
    public static byte placeIndex = 0;
    /**
     * itemAnimTimer drives the grow-in of the place label. placeLabelX and placeLabelY are the
     * label's centre in level pixels, turned into screen pixels by subtracting the camera.
     */
    public static byte itemAnimTimer = 0;
    public static int placeLabelX = 0;
    public static int placeLabelY = 0;
    public static boolean gameStarted = false;
    /**
     * The kind of load updateLoading runs next: startup, new, continue, level change (modeLoad) or
     * return to the title (modeMenu). startScene sets it together with sceneParam.
     */
    public static byte sceneMode = 0;
    private static byte modeStartup = 0;
    public static byte modeNew = 1;
    private static byte modeContinue = 2;
    public static byte modeLoad = 3;
    private static byte modeMenu = 4;
    /**
     * Set by hideNotify. While true, paint shows only the resume screen.
     */
    boolean paused = false;
    /**
     * Logo animation clock, advanced once per drawLogo call. It resets at 56 on wide screens and
     * at 21 on narrow ones, so the byte does not overflow.
     */
    private byte animTick = 0;
    /**
     * The logo frames plus the sound-prompt and title art. Freed at startup load step 60.
     */
    private Image[] logoImages = null;
    Image bgImage = null;
    /**
     * The selected title entry, 0–6. updateTitle keeps it off 2.
     */
    private byte titleCursor = 0;
    /**
     * Help page index into pageTexts. Reset to 0 whenever help opens or closes.
     */
    private byte menuIndex = 0;
    /**
     * Title labels by titleCursor. Entry 7 replaces entry 3 while sound is on.
     */
    private String[] menuTexts = {"新游戏", "继续游戏", "更多游戏", "音乐关", "游戏帮助", "游戏关于", "退出游戏", "音乐开"};
    private String[] menuTextsNoSound = {"新游戏", "继续游戏", "更多游戏", "游戏帮助", "游戏关于", "退出游戏"};
    String[] pageTexts = {"基本操作^游戏中左软键进入系统^右软键进入菜单",
            "基本操作^数字1:后跳^数字2:上跳^数字3:前跳",
            "基本操作^数字4:向后走^数字5:攻击/确认^数字6:前进",
            "基本操作^导航键:方向和攻击^双击数字2:连跳",
            "基本属性^血是主角生命,到0死亡.",
            "基本属性^在升级之后主角各项属性都会增加."};
    String[] controlHelpText = {"基本操作^游戏中左软键属性/任务^右软键菜单",
            "基本操作^点主角左上角:后跳^点主角上方:上跳^点主角右上角:前跳",
            "基本操作^点主角左方:向后走^点主角:攻击/确认^点主角右方:前进",
            "基本操作^点主角下方:拾取^依次按确认键,下键,上键,释放'技能'",
            "基本操作^导航键:方向和攻击^双击主角上方:连跳",
            "基本属性^血是主角生命,到0死亡;蓝是技能值,释放技能会消耗技能值.",
            "基本属性^在升级之后主角各项属性都会增加."};
    /**
     * Pixel scroll of the about text, one pixel per frame. handleSupport resets it on leaving.
     */
    int scrollOffset = 0;
    /**
     * introTimer is the story scroll in pixels, capped for drawing at introLimit. introStep is the
     * page, 0 or 1.
     */
    int introTimer = 0;
    int introLimit = 0;
    byte introStep = 0;
    byte menuCursor = 0;
    /**
     * The in-game menu draws menuItemsAlt while sound is on and menuItems otherwise. Both have
     * five rows in the same order, which handleMenu relies on.
     */
    String[] menuItems = {"继续游戏", "声音:关", "游戏帮助", "关于游戏", "回主菜单"};
    String[] menuItemsAlt = {"继续游戏", "声音:开", "游戏帮助", "关于游戏", "回主菜单"};
    String[] menuItemsShort = {"继续游戏", "游戏帮助", "关于游戏", "回主菜单"};
    private String[] slotNames = {" 存 档 一 ", " 存 档 二 ", " 存 档 三 "};
    private String[] levelNames = {" 关 卡 一 ", " 关 卡 二 ", " 关 卡 三 "};
    private String[] confirmOptions = {" 确定 ", " 取消 "};
    private String[] slotActions = {"保存", "载入", "删除"};
    private Image lastImage = null;
    /**
     * The page shown by the exit scene: 0 is the yes/no question and 1 the closing page.
     */
    private byte exitState = 0;
    public static int introFrame = 0;
    /**
     * When true, drawCharacter makes the camera follow the first actor instead of the player.
     */
    boolean cameraOnActor = false;
    byte[] imageBytes;
    byte[][] saveData;
    String[] strings;
    protected Image menuBackground;
    protected Image gameNameImage;
    /**
     * Route index passed to startScene. A level-change load uses it as the levelTable route when
     * sceneReset is not 0.
     */
    private static byte sceneParam = 0;
    /**
     * The left screen edge counts as an exit in findDirection only while this is true.
     */
    private boolean hasStaff = false;
    /**
     * The actor being rendered by drawActors. After the loop it still refers to the last actor
     * drawn.
     */
    public static Actor currentActor;
    /**
     * Frame counters and one-shot flags for the two effect animations that drawPrimaryEffect and
     * drawSecondaryEffect run.
     */
    private static int primaryEffectFrame;
    private static int secondaryEffectFrame;
    private static boolean primaryEffectLimited;
    private static boolean secondaryEffectLimited;
    static byte nudge = 0;
    byte lastDir = -1;
    int offsetX = 20;
    int offsetY = 66;
    /**
     * Optional text of the current tip. When it is null, the text comes from battleTips or
     * tipLines.
     */
    public static String tipText = null;
    /**
     * Frames the current tip has been shown, counted by drawTipBox. handleTip makes some tips wait
     * 5 or 8 frames before they can be dismissed.
     */
    static byte tipFrames = 0;
    /**
     * Base size of the centred prompt box for tip codes of 50 and above. drawTipBox adds 30 by 20
     * pixels for long text on large fonts.
     */
    private static int tipWidth = 120;
    private static int tipHeight = 100;
    public static boolean soundOn = false;
    public static boolean paused2 = false;
    /**
     * Emptied by openChoice, whose choice of option group depends on its size.
     */
    Vector tipQueue = new Vector();
    /**
     * Place-menu state: choiceIndex is the highlighted option and pendingValue the place index the
     * menu was opened for.
     */
    private static boolean choiceActive = false;
    public static int pendingValue = 0;
    public static int choiceIndex = 0;
    byte choiceGroup = 0;
    /**
     * Rows 0–5 repeat rows 6–11. handleChoice acts on each option by its leading text.
     */
    String[][] choiceOptions = {{""}, {""}, {"进入死亡森林", "取消"},
            {"恢复", "保存", "取消"}, {""}, {"强化", "取消"}, {""}, {""},
            {"进入死亡森林", "取消"}, {"恢复", "保存", "取消"},
            {""}, {"强化", "取消"}};
    byte monsterState = 70;
    private boolean supportFlag = false;
    private boolean blocked = false;
    /**
     * When set, every monster near the screen is struck once. updateActors applies the strike and
     * clears the flag.
     */
    public static boolean screenStrike = false;
    public static int visibleFlag = 0;
    /**
     * Set when the death-forest option starts its level load.
     */
    public static boolean bossFlag = false;
    public static boolean warnFlag = false;
    /**
     * Screen flash state: startShake sets shakeFrames, and updateShake counts shakeCounter up to
     * it.
     */
    static int shakeCounter = 0;
    static int shakeFrames = 0;
    static boolean shaking = false;
    /**
     * tipPending marks a timed banner, tipTimer counts its frames so far, and tipIndex is its
     * battleTips entry.
     */
    public static boolean tipPending = false;
    public static int tipTimer = 0;
    public static int tipIndex = 0;
    /**
     * Banner texts picked by tipIndex when a mode-0 tip has no text of its own.
     */
    private String[] battleTips = {"拾取宝物", "背包已满", "未习得技能", "未获得新武器",
            "武器耐久过低，请修理武器。", "武器耐久过低，请修理武器。"};
    /**
     * Blocking-tip texts picked by tipCode when no text is given. Entries 17 and 18 are the save
     * and delete confirmations that handleDialog uses.
     */
    private String[] tipLines = {"按5键攻击", "依次按5键8键2键放必杀", "按4键向左移动", "按6键向右移动",
            "系统提示:一直向前走", "按3键前大跳", "按1键后大跳", "系统:挥刀,以示神威",
            "按2键上跳", "按0键使用技能", "按7键使用技能", "按9键使用技能",
            "按*键换武器", "按#键快捷键", "按8键拾取", "连续跳拾取树上的宝箱",
            "任务提示:到祈星礼拜堂探望爱人", "保存完毕", "删除完毕",
            "提示：在快捷栏中使用#键可以直接使用这些药品。", "保存完毕", "删除完毕"};
    /**
     * Label names by placeIndex. drawPlaceLabel reads this array for indices 0–6.
     */
    public static String[] placeNames = {"", "", "阿鲁佩洛", "碧丝卡", "", "埃德沙", "传送"};
    /**
     * Scroll offset shared by every drawTextBox call that has to scroll. It advances 2 pixels per
     * call.
     */
    static int scrollStep;
    // Each route entry holds five values: target level, tile x, tile y, camera x, camera y
    private short[][] levelTable = {{1, 3, 4, 0, 20, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0},
            {2, 3, 4, 0, 20, 0, -1, 15, -1, 20}, {3, 3, 4, 0, 20, 1, -1, 13, -1, 20},
            {4, 3, 4, 0, 20, 2, -1, 11, -1, 20}, {7, 3, 4, 0, 20, 3, -1, 12, -1, 20},
            {6, 3, 4, 0, 20, 4, -1, 11, -1, 20}, {7, 3, 4, 150, 20, 5, -1, 10, -1, 20},
            {8, 3, 4, 0, 10, 9, 3, 4, 0, 10, 10, 3, 4, 0, 10, 12, 3, 4, 0, 10, 13, 3, 10, 0, 10, 14, 3, 10, 0, 10, 11,
            10, 4, 0, 0, 5, 3, 4, 0, 20, 7, 29, 5, 400, 20}, {7, 4, 4, 0, 256, 7, 29, 5, 400, 20},
            {7, 4, 4, 0, 256, 7, 29, 5, 400, 20}, {7, 4, 4, 0, 256, 7, 29, 5, 400, 20},
            {7, 4, 4, 0, 60, 7, 29, 5, 400, 20}, {7, 4, 4, 0, 256, 7, 29, 5, 400, 20},
            {7, 4, 4, 0, 256, 7, 29, 5, 400, 20}, {7, 4, 4, 0, 256, 7, 29, 5, 400, 20}};

    protected void showNotify() {
    }

    /**
     * Called when the canvas is hidden. It stops the sound and sets paused, so paint shows the
     * resume screen; resuming restarts the scene's music through showScene.
     */
    protected void hideNotify() {
        GameUtils.stopSound(GameUtils.currentSound);
        this.paused = true;
    }

    /**
     * Sets up the loader, the save flag and the screen size, loads the startup art and enters the
     * sound prompt. The frame thread starts only after that, so the first repaint sees a complete
     * state.
     */
    public GameCanvas(WMIDlet midlet) {
        this.loader = LoaderFactory.getInstance();
        this.loader.init("/Menu.png");
        this.saveStore = new SaveStore();
        this.feeFree = "0".equals(this.saveStore.getFlag());
        this.midlet = midlet;
        this.setFullScreenMode(true);
        // tenA is the constant 10, so this switch always takes its first case and fixes the size
        // at 176 by 204.
        switch (tenA) {
            case tenA:
                screenWidth = 176;
                screenHeight = 204;
                break;
            default:
                break;
        }

        // The sprite viewport takes the size chosen just above, so this call has to follow the
        // switch.
        DigitSprite.setViewport(0, 0, screenWidth, screenHeight);
        if (screenWidth == 176 && screenHeight == 208) {
            DigitSprite.useClip = false;
        }

        // loadSystem, inside loadImages, creates effectSprite. The logo frames must exist before
        // drawLogo can run.
        this.loadImages();
        sceneMode = modeStartup;
        // Startup goes to the sound prompt. Because sceneMode is modeStartup, the load that
        // follows is the title load.
        setScene(sceneSoundAsk);
        this.startThread();
    }

    /**
     * Starts or stops background music for a scene. setScene calls it on every switch, and paint
     * calls it on resume.
     */
    public static void showScene(byte scene) {
        switch (scene) {
            case sceneLogo:
                // The logo jingle plays once, not looping, and only on screens wider than 170
                // pixels.
                if (screenWidth > 170) {
                    GameUtils.playSound((byte) 9, false);
                }
                break;
            case sceneTitle:
                GameUtils.playSound((byte) 0, true);
                break;
            case scenePlay:
                // Every levelIndex up to 14 ends in the same looping track 0. Above 14 no branch
                // matches and the current sound keeps playing.
                if (gameState.levelIndex <= 3) {
                    GameUtils.playSound((byte) 0, true);
                } else if (gameState.levelIndex == 4) {
                    GameUtils.playSound((byte) 0, true);
                } else if (gameState.levelIndex != 5 && gameState.levelIndex != 6) {
                    if (gameState.levelIndex == 7) {
                        GameUtils.playSound((byte) 0, true);
                    } else if (gameState.levelIndex != 8 && gameState.levelIndex != 9 && gameState.levelIndex != 10) {
                        if (gameState.levelIndex == 11) {
                            GameUtils.playSound((byte) 0, true);
                        } else if (gameState.levelIndex == 12 || gameState.levelIndex == 13 || gameState.levelIndex == 14) {
                            GameUtils.playSound((byte) 0, true);
                        }
                    } else {
                        GameUtils.playSound((byte) 0, true);
                    }
                } else {
                    GameUtils.playSound((byte) 0, true);
                }
                break;
            // The in-game menu keeps whatever is already playing.
            case sceneMenu:
                break;
            case sceneStory:
                GameUtils.playSound((byte) 0, true);
                break;
            default:
                // Scenes without music stop the current track; -1 means nothing is playing.
                if (GameUtils.currentSound != -1) {
                    GameUtils.stopSound(GameUtils.currentSound);
                }
                break;
        }

    }

    /**
     * Needs graphics to be set, because it applies the font there. That is why paint calls it
     * first and setScene calls it only after fontReady.
     */
    public static void initFont() {
        uiFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(uiFont);
        // The width of one wide glyph. Used with fontHeight to estimate how many characters fit in
        // a box.
        charWidth = (byte) uiFont.charWidth('人');
        fontHeight = graphics.getFont().getHeight();
    }

    public void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Loads the effect sprite and then the eleven startup images.
     */
    public void loadImages() {
        loadSystem(this.resourceBundle);
        // A single try covers all eleven loads, so a failed image leaves its slot and every later
        // slot null.
        try {
            this.logoImages = new Image[11];
            this.logoImages[0] = Image.createImage("/logo/000.png");
            this.logoImages[1] = Image.createImage("/logo/001.png");
            this.logoImages[2] = Image.createImage("/logo/002.png");
            this.logoImages[3] = Image.createImage("/logo/003.png");
            this.logoImages[4] = Image.createImage("/logo/004.png");
            this.logoImages[5] = Image.createImage("/logo/005.png");
            this.logoImages[6] = Image.createImage("/logo/006.png");
            this.logoImages[7] = Image.createImage("/logo/007.png");
            this.logoImages[8] = Image.createImage("/logo/008.png");
            this.logoImages[9] = Image.createImage("/logo/soundAsk.png");
            this.logoImages[10] = Image.createImage("/gameName.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each scene draws and then handles its input inside the same paint call, through the static
     * graphics field set below. Static helpers such as drawTextBox, drawButton and
     * drawPrimaryEffect must only run during paint.
     */
    public void paint(Graphics g) {
        // While paused, only keyFireAction matters: it clears paused and restarts the scene's
        // music. The resume screen is still drawn on that frame.
        if (this.paused) {
            if (pressed(keyFireAction)) {
                this.paused = false;
                showScene(currentScene);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("按5键继续", screenWidth >> 1, screenHeight >> 1, anchorBottomCenter);
            return;
        }

        // The first paint must store graphics before calling initFont. Later paints store the new
        // Graphics and apply the font to it again.
        if (!fontReady) {
            graphics = g;
            initFont();
            fontReady = true;
        } else {
            graphics = g;
            graphics.setFont(uiFont);
        }

        // Most scenes draw first and handle input afterwards in the same call, so a key's effect
        // shows on the next frame.
        switch (currentScene) {
            case sceneLogo:
                this.drawLogo();
                break;
            case sceneSoundAsk:
                this.drawSoundAsk();
                this.handleSoundAsk();
                break;
            case sceneTitle:
                this.drawTitle();
                if (this.dialogOpen) {
                    this.drawDialog(this.dialogMode);
                }

                // On the title, an open tip takes input before the save dialog, and the dialog
                // takes it before title navigation.
                if (tipPending || tipActive) {
                    this.drawTipBox();
                }

                if (tipActive) {
                    this.handleTip();
                } else if (this.dialogOpen) {
                    this.handleDialog(this.dialogMode);
                } else {
                    this.updateTitle();
                }
                break;
            case sceneHelp:
                this.drawHelp();
                this.handleHelp();
                break;
            case sceneAbout:
                this.drawSupport();
                this.handleSupport();
                break;
            case sceneNetPrompt:
                this.drawNetPrompt();
                this.openWebsite();
                break;
            case scenePlay:
                this.drawGame();
                this.updateGame();
                break;
            case sceneLeaveConfirm:
                this.drawExitConfirm();
                this.handleExitConfirm();
                break;
            case sceneExitConfirm:
                this.drawExitPage();
                this.handleExitPage();
                break;
            case sceneEnding:
                this.drawEnding();
                this.handleEnding();
                break;
            // Load steps advance only on frames where no transition effect is running. The effect
            // started by setScene therefore plays before any load work, and the load pauses while
            // an effect is active.
            case sceneLoading:
                if (!GameUtils.effectActive) {
                    this.drawLoading();
                    this.updateLoading();
                }
                break;
            case sceneMenu:
                this.drawMenu();
                this.handleMenu();
                break;
            case sceneStatus:
                this.drawStatus();
                if (tipPending || tipActive) {
                    this.drawTipBox();
                }

                if (tipActive) {
                    this.handleTip();
                } else {
                    this.handleStatus();
                }
                break;
            case sceneStory:
                this.drawStory();
                this.updateIntro();
                break;
            default:
                break;
        }
        // The effect is drawn last, over whatever the scene drew.
        GameUtils.updateEffect(graphics);
    }

    /**
     * Frame loop on its own thread. Each pass re-enables input once the effect reaches step 12,
     * advances tick, requests a repaint and sleeps for the rest of frameDelay.
     */
    public void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            // Input that was disabled for a transition comes back here once effectStep reaches 12.
            // The activation thread in handleTip sets effectStep to 12 directly.
            if (GameUtils.effectActive && GameUtils.effectStep >= 12) {
                setInputEnabled(true);
            }

            // Pre-increment, then wrap: 998 becomes 999, and 999 becomes 1000, which fails the
            // test and yields 0.
            tick = ++tick < 1000 ? tick : 0;
            this.repaint();
            // repaint() only queues a paint, so elapsed mostly measures the loop's own work. A
            // frame that takes 30 ms sleeps for 50.
            long elapsed = System.currentTimeMillis() - startTime;

            try {
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }
            } catch (Exception e) {
            }
        }

        // Reached once running has been cleared.
        this.midlet.quit();
    }

    /**
     * Disabling also drops the buffered key, so a press made just before does not act once input
     * returns.
     */
    public static void setInputEnabled(boolean enabled) {
        if (enabled) {
            inputEnabled = enabled;
        } else {
            inputEnabled = enabled;
            pendingKey = keyNone;
        }

    }

    /**
     * pendingKey holds a single value. keyOk and keyCancel are stored as raw codes. Any key whose
     * game action is 1, 2, 5, 6 or 8 is stored as that action number. Everything else is stored as
     * its raw code. The last five keyCodeTable entries are those action numbers, so keyPrev,
     * keyNext, keyLeftAction, keyRightAction and keyFireAction match presses that map to a game
     * action. Number keys that do not map arrive as KEY_NUM codes 48–57, which cannot collide
     * with 1–8.
     */
    private void handleKey(int keyCode) {
        if (keyCode != keyOk && keyCode != keyCancel) {
            int gameAction = this.getGameAction(keyCode);
            if (gameAction != 1 && gameAction != 2 && gameAction != 5 && gameAction != 6 && gameAction != 8) {
                pendingKey = keyCode;
            } else {
                pendingKey = gameAction;
            }
        } else {
            pendingKey = keyCode;
        }

    }

    /**
     * Only the latest press is kept: a second press before the next frame overwrites the first.
     */
    protected void keyPressed(int keyCode) {
        if (inputEnabled) {
            this.handleKey(keyCode);
        }
    }

    /**
     * While input is enabled, any release clears the buffer, whichever key was released. held()
     * therefore sees a key only between its press and a release.
     */
    protected void keyReleased(int keyCode) {
        if (inputEnabled) {
            pendingKey = keyNone;
        }
    }

    protected void keyRepeated(int keyCode) {
        if (inputEnabled) {
        }
    }

    protected void pointerPressed(int x, int y) {
        if (inputEnabled) {
        }
    }

    /**
     * A pointer release clears a held key the same way keyReleased does. Pointer presses set
     * nothing.
     */
    protected void pointerReleased(int x, int y) {
        if (inputEnabled) {
            pendingKey = keyNone;
        }
    }

    protected void pointerDragged(int x, int y) {
    }

    /**
     * Draws one frame of the logo animation per call and switches to the loading scene when the
     * animation ends.
     */
    public void drawLogo() {
        ++this.animTick;
        // Wide screens show a background frame and three images that cycle through frames 3–5,
        // each starting a few ticks after the one to its left. They then settle on frames 6, 7 and
        // 8.
        if (screenWidth > 170) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.clipRect(0, 0, screenWidth + 1, screenHeight + 1);
            graphics.drawImage(this.logoImages[0], screenWidth >> 1, screenHeight >> 1, 3);
            int leftFrame = 6;
            int midFrame = 1;
            int rightFrame = 2;
            int leftOffset = 0;
            int midOffset = 0;
            int rightOffset = 0;
            // From tick 11 the left image shows frame animTick % 3 + 3: tick 11 gives 5 and tick
            // 12 gives 3. The middle and right images show the next frame in 3–5, wrapping 5 to 3,
            // so at tick 16 the left shows 4, the middle 5 and the right 3.
            if (this.animTick > 10) {
                leftFrame = this.animTick % 3 + 3;
            }

            if (this.animTick > 13) {
                if (leftFrame == 5) {
                    midFrame = 3;
                } else {
                    midFrame = leftFrame + 1;
                }
            }

            if (this.animTick > 15) {
                if (midFrame == 5) {
                    rightFrame = 3;
                } else {
                    rightFrame = midFrame + 1;
                }
            }

            // The middle, left and right images then freeze on frames 6, 7 and 8 at ticks 33, 41
            // and 46.
            if (this.animTick > 32) {
                midFrame = 6;
            }

            if (this.animTick > 40) {
                leftFrame = 7;
            }

            if (this.animTick > 45) {
                rightFrame = 8;
            }

            // At tick 56 the logo ends. setScene runs before this frame's images are drawn, so the
            // last frame still appears.
            if (this.animTick > 55) {
                setScene(sceneLoading);
                this.animTick = 0;
            }

            // The offsets stay 0. The images sit 53 pixels left of centre, 1 pixel left of centre
            // and 51 pixels right of centre, anchored at their own centres (anchor 3 = HCENTER +
            // VCENTER).
            graphics.drawImage(this.logoImages[leftFrame], (screenWidth >> 1) - 53, (screenHeight >> 1) + leftOffset, 3);
            graphics.drawImage(this.logoImages[midFrame], (screenWidth >> 1) - 1, (screenHeight >> 1) + midOffset, 3);
            graphics.drawImage(this.logoImages[rightFrame], (screenWidth >> 1) + 51, (screenHeight >> 1) + rightOffset, 3);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.animTick > 20) {
                setScene(sceneLoading);
                this.animTick = 0;
            } else if (this.animTick > 10) {
                graphics.drawImage(this.logoImages[7], screenWidth >> 1, screenHeight >> 1, 3);
            } else if (this.animTick > 0) {
                graphics.drawImage(this.logoImages[6], screenWidth >> 1, screenHeight >> 1, 3);
                graphics.setColor(16777215);
                graphics.drawString("手机游戏", screenWidth >> 1, screenHeight - 30, anchorBottomCenter);
            }
        }

    }

    public void enterLoading() {
        setScene(sceneLoading);
    }

    /**
     * Yes is answered by keyOk and No by keyCancel in handleSoundAsk.
     */
    public void drawSoundAsk() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否开启声音？", screenWidth / 2, screenHeight >> 1, anchorTopCenter);
        graphics.drawString("是", 4, screenHeight - 4, anchorBottomLeft);
        graphics.drawString("否", screenWidth - 4, screenHeight - 4, anchorBottomRight);
    }

    /**
     * Both answers go to loading. sceneMode is still modeStartup here, so setScene neither resets
     * loadStep nor starts a transition, and the load that runs is the startup load.
     */
    public void handleSoundAsk() {
        if (pressed(keyOk)) {
            GameUtils.soundEnabled = true;
            setScene(sceneLoading);
        } else if (pressed(keyCancel)) {
            GameUtils.soundEnabled = false;
            setScene(sceneLoading);
        }

    }

    /**
     * Shared title background. It is also drawn under the about page when that page was opened
     * from the title.
     */
    public void drawTitleBase() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The menu background is loaded only for screens wider than 170 pixels, so it is drawn
        // under a matching size test.
        if (screenWidth > 170 && screenHeight > 200) {
            graphics.drawImage(this.menuBackground, 0, 0, anchorTopLeft);
        }

        graphics.drawImage(this.gameNameImage, screenWidth >> 1, screenHeight - 60, anchorBottomCenter);
        if (this.titleCursor == 2) {
            graphics.setColor(16711680);
        } else {
            graphics.setColor(16777215);
        }

        // Entry 3 shows menuTexts[7] while sound is on. Both labels name the same toggle.
        if (this.titleCursor == 3 && GameUtils.soundEnabled) {
            graphics.drawString(this.menuTexts[7], screenWidth >> 1, screenHeight - fontHeight * 2, anchorTopCenter);
        } else {
            graphics.drawString(this.menuTexts[this.titleCursor], screenWidth >> 1, screenHeight - fontHeight * 2, anchorTopCenter);
        }

        // The arrows sit three glyph widths left and right of centre and move outward by tick % 3
        // pixels, so they pulse.
        this.drawArrow((short) ((screenWidth >> 1) - charWidth * 3 - tick % 3), (short) (screenHeight - fontHeight * 2), (byte) 0);
        this.drawArrow((short) ((screenWidth >> 1) + charWidth * 3 + tick % 3), (short) (screenHeight - fontHeight * 2), (byte) 1);
    }

    /**
     * Direction 0 draws a 10-pixel-tall triangle pointing left, with its tip 5 pixels left of x.
     * Direction 1 draws the same triangle pointing right.
     */
    private void drawArrow(short x, short y, byte direction) {
        graphics.setColor(255);
        switch (direction) {
            case 0:
                graphics.fillTriangle(x, y, x - 5, y + 5, x, y + 10);
                break;
            case 1:
                graphics.fillTriangle(x, y, x + 5, y + 5, x, y + 10);
                break;
            default:
                break;
        }

    }

    /**
     * Adds the fee image over the title while feeFree is set.
     */
    public void drawTitle() {
        drawTitleBase();
        if (feeFree) {
            // Nothing is drawn on the frame the image is loaded; it appears from the next frame
            // on.
            if (feeImage == null) {
                try {
                    feeImage = Image.createImage("/logo/feeStr.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(feeImage, 0, 0, anchorTopLeft);
            }
        } else {
            if (feeImage != null) {
                feeImage = null;
            }
        }
    }

    /**
     * Called before a new game, so that the game's level exits take their route from
     * findDirection.
     */
    private void clearSceneReset() {
        sceneReset = 0;
    }

    /**
     * lastIndex is length - 2 = 6, so entry 7 is never selected; it
     * is only the sound-on label shown for entry 3. Entry 2 is skipped in both directions: from 1,
     * right goes to 3, and from 3, left goes to 1.
     */
    public void updateTitle() {
        byte lastIndex = (byte) (this.menuTexts.length - 2);
        if (pressed(keyLeftAction)) {
            if (this.titleCursor <= 0) {
                this.titleCursor = lastIndex;
            } else {
                --this.titleCursor;
            }

            if (this.titleCursor == 2) {
                this.titleCursor = 1;
            }
        } else if (pressed(keyRightAction)) {
            if (this.titleCursor >= lastIndex) {
                this.titleCursor = 0;
            } else {
                ++this.titleCursor;
            }

            if (this.titleCursor == 2) {
                this.titleCursor = 3;
            }
        } else if (pressed(keyFireAction)) {
            switch (this.titleCursor) {
                case 0:
                    // Entry 0 asks through a yes/no tip with code 53, and handleTip starts the new
                    // game if the player confirms.
                    showTip((byte) 1, (byte) 53, "开始新游戏？");
                    break;
                case 1:
                    // Entry 1 opens the slot dialog for loading (saving false).
                    this.openDialog(false);
                    break;
                case 2:
                    nextScene = sceneTitle;
                    setScene(sceneNetPrompt);
                    break;
                case 3:
                    GameUtils.soundEnabled = !GameUtils.soundEnabled;
                    GameUtils.playSound(GameUtils.currentSound, true);
                    break;
                case 4:
                    this.menuIndex = 0;
                    nextScene = sceneTitle;
                    setScene(sceneHelp);
                    break;
                case 5:
                    nextScene = sceneTitle;
                    setScene(sceneAbout);
                    break;
                case 6:
                    nextScene = sceneTitle;
                    setScene(sceneExitConfirm);
                    break;
                default:
                    break;
            }
        }

    }

    public void drawNetPrompt() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("连接网络", screenWidth >> 1, screenHeight >> 1, anchorBottomCenter);
        graphics.drawString("并退出游戏?", screenWidth >> 1, screenHeight >> 1, anchorTopCenter);
        graphics.drawString("是", 4, screenHeight - 4, anchorBottomLeft);
        graphics.drawString("否", screenWidth - 4, screenHeight - 4, anchorBottomRight);
    }

    /**
     * Each call stops the sound, ends the frame loop, passes a fixed address to platformRequest
     * and quits. A failed request is only logged.
     */
    public void openWebsite() {
        if (pressed(keyOk)) {
        }

        GameUtils.stopSound(GameUtils.currentSound);
        // With running false, run() leaves its loop after this frame and calls midlet.quit() as
        // well.
        running = false;

        try {
            this.midlet.platformRequest("http://portal.example/go");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            System.out.println("连接网络失败");
        }

        this.midlet.quit();
    }

    /**
     * Draws the help page for menuIndex, with a page label at the bottom.
     */
    public void drawHelp() {
        drawButton(0, 0, screenWidth, screenHeight, (byte) 2);
        int page = this.menuIndex + 1;
        String pageLabel = "<< " + page + " >>";
        // The end pages drop the arrow that has nowhere to go: page 1 of 6 reads "     1 >>", page
        // 6 reads "<< 6     ", and page 3 reads "<< 3 >>". The spaces keep the label at the same
        // length.
        if (this.menuIndex == 0) {
            pageLabel = "     " + page + " >>";
        } else if (this.menuIndex == this.pageTexts.length - 1) {
            pageLabel = "<< " + page + "     ";
        }

        graphics.drawString(pageLabel, screenWidth >> 1, screenHeight - 6, anchorBottomCenter);
        GameUtils.drawWrappedText(0, this.pageTexts[this.menuIndex], (short) (screenWidth - 10), (short) 4, (short) 4, (short) 0, graphics, uiFont);
    }

    /**
     * Left and right turn pages within 0 to pageTexts.length - 1. Cancel resets the page and
     * returns to nextScene.
     */
    public void handleHelp() {
        if (pressed(keyLeftAction)) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
            }
        } else if (pressed(keyRightAction)) {
            if (this.menuIndex < this.pageTexts.length - 1) {
                ++this.menuIndex;
            }
        } else if (pressed(keyCancel)) {
            this.menuIndex = 0;
            setScene(nextScene);
        }

    }

    /**
     * Draws the contact text scrolling upward one pixel per frame inside a clipped window, and
     * starts over once it has passed through.
     */
    public void drawSupport() {
        String[] lines = new String[]{"客服电话:", "", "010-55501234-0000"};
        if (nextScene == sceneTitle) {
            drawTitleBase();
        }

        drawButton(0, 0, screenWidth, screenHeight, (byte) 2);
        int textWidth = screenWidth - 10;
        int textHeight = screenHeight - 20;
        // Estimated content height: one row per line plus the extra rows the last line needs when
        // wrapped. With textWidth 166 and charWidth 12, 13 glyphs fit in a row, so a 17-character
        // last line adds 17 / 13 = 1 row, giving 4 rows.
        int contentHeight = lines.length * fontHeight + lines[lines.length - 1].length() / (textWidth / charWidth) * fontHeight;
        int viewHeight = screenHeight - 50;
        graphics.setClip(5, 10, textWidth, viewHeight);
        // scrollOffset restarts after the text has risen through the whole window plus its own
        // height.
        if (scrollOffset > contentHeight + viewHeight) {
            scrollOffset = 0;
        } else {
            ++scrollOffset;
        }

        for (int line = 0; line < lines.length; ++line) {
            GameUtils.drawWrappedText(0, lines[line], (short) textWidth, (short) (screenWidth / 2 - textWidth / 2), (short) (screenHeight / 2 - textHeight / 2 + line * fontHeight - scrollOffset + viewHeight), (short) 0, graphics, uiFont);
        }

    }

    public void handleSupport() {
        if (pressed(keyLeftAction)) {
        } else if (pressed(keyRightAction)) {
        } else if (pressed(keyCancel)) {
            scrollOffset = 0;
            setScene(nextScene);
        }

    }

    /**
     * Starts the screen effect and rewinds the story. updateIntro calls it just before switching
     * to play.
     */
    public void startTransition() {
        GameUtils.effectActive = true;
        GameUtils.effectStep = 0;
        this.introTimer = 0;
        this.introStep = 0;
    }

    /**
     * Scrolls one of two story pages upward inside a clip and keeps a skip hint on the bottom row.
     */
    public void drawStory() {
        GameUtils.drawFramedRect(0, 16777215, 0, 0, screenWidth, screenHeight, graphics);
        String[] story = new String[]{"西元时代，人类与怪兽和平相处了400余年，突然有一天怪兽们变的狂暴起来，原因是一个邪恶巫师控制了它们。就这样人与怪兽的战争开始了，一些体质比较好的人组成了猎杀怪物的组织、这些人被称为怪兽猎人，他们的使命是消灭邪恶力量让世界恢复和平。但现实是怪兽的数量超过了人类，只有消灭它们的首领才能避免更大的灾难", "我叫雷特福克斯，是最强的怪兽猎人，我得到消息，奥力埃塔村遭到熊怪袭击，熊怪的首领考拉—饼干把村民抓起来当成人质，我的任务就是打败它，解救人质。"};
        this.introLimit = 1000;
        int margin = 10;
        int top = 20;
        int clipX = 2 * margin;
        int clipY = top;
        int clipWidth = screenWidth - 3 * margin;
        int clipHeight = screenHeight - top - fontHeight - 2;
        // introLimit + 100 = 1100. Once introTimer reaches it, the view turns to page 1 and
        // restarts from the bottom; if page 1 is already showing, page 1 starts over.
        if (this.introTimer >= this.introLimit + 100) {
            this.introStep = 1;
            this.introTimer = 0;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The scroll stops at 1000 pixels, so the text rests there for the last 100 timer units
        // before the page turns.
        int scroll = this.introTimer;
        if (this.introTimer >= this.introLimit) {
            scroll = this.introLimit;
        }

        // The text starts at screenHeight - 10 - scroll, so at scroll 0 it sits at or below the
        // clip's bottom and rises as the timer grows. The first row is indented by two glyph
        // widths.
        GameUtils.drawWrappedText(16777215, story[this.introStep], (short) (clipWidth - 4), (short) (clipX + 2), (short) (screenHeight - 10 - scroll), (short) (2 * charWidth), graphics, uiFont);

        // The hint row is clipped separately, so the scrolling text cannot draw over it.
        graphics.setClip(0, screenHeight - fontHeight - 1, screenWidth, fontHeight);
        graphics.setColor(16777215);
        graphics.drawString("按5键跳过", screenWidth / 2, screenHeight - 1, anchorBottomCenter);
    }

    /**
     * Advances the story scroll by 2 per frame. Holding keyPrev lowers the net rate to 1, and
     * holding keyNext raises it to 4.
     */
    public void updateIntro() {
        this.introTimer += 2;
        if (held(keyPrev)) {
            --this.introTimer;
        } else if (held(keyNext)) {
            this.introTimer += 2;
        } else if (pressed(keyFireAction) | pressed(keyCancel) | pressed(keyOk)) {
            if (this.introStep == 0) {
                this.introStep = 1;
                this.introTimer = 0;
            } else if (this.introStep == 1) {
                this.startTransition();
                setScene(scenePlay);
            }
        }

    }

    /**
     * Draw order matters: level, actors, place label, player overlay, HUD, scene entries, then the
     * open prompts, the tip, the flash and the screen-shake fill. The player sprite itself is
     * drawn later by updateGame, on top of all of these.
     */
    public void drawGame() {
        gameState.render(graphics);
        drawActors(graphics);
        // The -1 test keeps the nearPlace lookup in range after resetGame.
        if (placeIndex > -1 && nearPlace[placeIndex]) {
            this.drawPlaceLabel();
        }

        player.drawOverlay(graphics, 0);
        this.drawTopBar();
        drawEntities(graphics, (byte) 0);
        if (this.repairPrompt) {
            this.drawRepairPrompt();
        }

        if (this.dialogOpen) {
            this.drawDialog(this.dialogMode);
        }

        if (this.shopOpen) {
            this.drawShop();
        }

        if (choiceActive) {
            this.drawChoice();
        }

        if (tipPending || tipActive) {
            this.drawTipBox();
        }

        this.drawFlash(flashMode);
        this.updateShake();
    }

    /**
     * Exactly one input handler runs per frame, in the priority tip, choice, shop, save dialog,
     * repair, then free movement. After that, the camera and the player are drawn, and the exit,
     * actor and end checks run on every frame.
     */
    public void updateGame() {
        if (tipActive) {
            this.handleTip();
        } else if (choiceActive) {
            this.handleChoice();
        } else if (this.shopOpen) {
            this.handleShop();
        } else if (this.dialogOpen) {
            this.handleDialog(this.dialogMode);
        } else if (this.repairPrompt) {
            this.handleRepair();
        } else {
            this.handleWorld();
        }

        this.drawCharacter();
        this.checkAutoMove();
        this.updateActors();
        this.checkEnd();
    }

    /**
     * Gold label sized from the measured gold text plus 4 pixels each way.
     */
    private void drawGold(int x, int y) {
        GameUtils.drawLabel(6569530, 16580161, x, y, uiFont.stringWidth("金:" + player.gold) + 4, fontHeight + 4, "金" + player.gold, 2, 2, graphics);
    }

    /**
     * Status page: level, HP and experience in a right column, base and combat stats on the left,
     * then gold and a back label.
     */
    private void drawStatus() {
        GameUtils.drawFramedRect(13663773, 0, 0, 0, screenWidth, screenHeight, graphics);
        GameUtils.drawFramedRect(15187846, 0, 0, 30, screenWidth, 126, graphics);
        // The right column starts one glyph past the width of the strength line, so it shifts with
        // the number of digits.
        int rightColumn = uiFont.stringWidth("力量: " + player.strength) + charWidth;
        int top = 34;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawString("等级" + player.level, rightColumn, top, anchorTopLeft);
        graphics.drawString("血" + player.hp, rightColumn, top + 17, anchorTopLeft);
        graphics.drawString("经验" + player.experience, rightColumn, top + 34, anchorTopLeft);
        int x = 2;
        int y = top;
        int lineHeight = 17;
        graphics.drawString("力量: " + player.strength, x, y, anchorTopLeft);
        graphics.drawString("体力: " + player.stamina, x, y + lineHeight, anchorTopLeft);
        graphics.drawString("防御: " + player.defense, x, y + 2 * lineHeight, anchorTopLeft);
        x = 2;
        y += 51;
        lineHeight = 17;
        // Attack is shown as a range from 80% to 120% using integer division: attack 52 gives
        // 41/62.
        graphics.drawString("攻击:" + player.attack * 4 / 5 + "/" + player.attack * 6 / 5, x, y, anchorTopLeft);
        graphics.drawString("命中: " + player.hitRate, x, y + lineHeight, anchorTopLeft);
        graphics.drawString("暴击: " + player.critRate, x, y + 2 * lineHeight, anchorTopLeft);
        graphics.drawString("闪避: " + player.dodgeRate, x, y + 3 * lineHeight, anchorTopLeft);
        this.drawGold((screenWidth >> 1) - (charWidth >> 1), screenHeight - fontHeight * 3);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        GameUtils.drawDialogBox(screenWidth - 2 * charWidth - 4, screenHeight - fontHeight - 4, 2 * charWidth + 4, fontHeight + 4, 0, "返回", graphics, uiFont);
    }

    private void handleStatus() {
        this.processStatus();
    }

    /**
     * Only keyCancel acts here, and it returns to play. The status page is reached from
     * handleSoftKeys.
     */
    private void processStatus() {
        if (pressed(keyOk)) {
        } else if (pressed(keyCancel)) {
            setScene(scenePlay);
        }

    }

    private void clearScreen() {
        GameUtils.drawFramedRect(0, 16777215, 0, 0, screenWidth, screenHeight, graphics);
    }

    /**
     * Centres a list box sized from the first label: its pixel width plus 12 wide, and fontHeight
     * + 4 per row high.
     */
    private void drawMenu() {
        this.clearScreen();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int itemHeight = fontHeight;
        int boxWidth = uiFont.stringWidth(this.menuItems[0]) + 12;
        int boxHeight = this.menuItems.length * (itemHeight + 4);
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = (screenHeight - boxHeight) / 2;
        if (GameUtils.soundEnabled) {
            GameUtils.drawListBox(boxX, boxY, boxWidth, boxHeight, itemHeight, this.menuCursor, this.menuItemsAlt, graphics, uiFont);
        } else {
            GameUtils.drawListBox(boxX, boxY, boxWidth, boxHeight, itemHeight, this.menuCursor, this.menuItems, graphics, uiFont);
        }

    }

    /**
     * The cursor runs 0–4 and clamps at both ends. Fire acts on the current row, and cancel
     * returns to play.
     */
    private void handleMenu() {
        if (pressed(keyPrev)) {
            if (this.menuCursor > 0) {
                --this.menuCursor;
            }
        } else if (pressed(keyNext)) {
            if (this.menuCursor < this.menuItems.length - 1) {
                ++this.menuCursor;
            }
        } else if (pressed(keyFireAction)) {
            switch (this.menuCursor) {
                case 0:
                    setScene(scenePlay);
                    break;
                // Row 1 toggles sound, and drawMenu then switches to the other label set.
                case 1:
                    GameUtils.soundEnabled = !GameUtils.soundEnabled;
                    GameUtils.playSound(GameUtils.currentSound, true);
                    break;
                case 2:
                    this.menuIndex = 0;
                    nextScene = sceneMenu;
                    setScene(sceneHelp);
                    break;
                case 3:
                    nextScene = sceneMenu;
                    setScene(sceneAbout);
                    break;
                case 4:
                    setScene(sceneLeaveConfirm);
                    break;
                default:
                    break;
            }
        } else if (pressed(keyCancel)) {
            setScene(scenePlay);
        }

    }

    private void drawExitConfirm() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("退出游戏", screenWidth >> 1, screenHeight >> 1, anchorBottomCenter);
        graphics.drawString("并返回主菜单?", screenWidth >> 1, screenHeight >> 1, anchorTopCenter);
        graphics.drawString("否", 4, screenHeight - 4, anchorBottomLeft);
        graphics.drawString("是", screenWidth - 4, screenHeight - 4, anchorBottomRight);
    }

    /**
     * keyOk returns to the in-game menu. keyCancel unloads the game and reaches the title through
     * a modeMenu load.
     */
    private void handleExitConfirm() {
        if (pressed(keyOk)) {
            setScene(sceneMenu);
        } else if (pressed(keyCancel)) {
            startScene((byte) 0, modeMenu);
        }

    }

    private void drawExitPage() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // Exit page 0 asks for confirmation; page 1 shows the closing image and text.
        switch (this.exitState) {
            case 0:
                graphics.drawString("确认退出游戏？", screenWidth >> 1, screenHeight >> 1, anchorTopCenter);
                graphics.drawString("是", 4, screenHeight - 4, anchorBottomLeft);
                graphics.drawString("否", screenWidth - 4, screenHeight - 4, anchorBottomRight);
                break;
            case 1:
                // The image is loaded on the first frame of page 1 and drawn from the next frame
                // on.
                if (this.lastImage == null) {
                    try {
                        this.lastImage = Image.createImage("/logo/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    graphics.drawImage(this.lastImage, screenWidth >> 1, screenHeight >> 1, 3);
                    graphics.drawString("更多精彩游戏", screenWidth >> 1, (screenHeight >> 1) - 2 * fontHeight, anchorTopCenter);
                    graphics.drawString("尽在游戏频道", screenWidth >> 1, (screenHeight >> 1) - fontHeight, anchorTopCenter);
                    graphics.drawString("wap.portal.example", screenWidth >> 1, screenHeight >> 1, anchorTopCenter);
                    graphics.drawString("确认", 4, screenHeight - 4, anchorBottomLeft);
                    graphics.drawString("退出", screenWidth - 4, screenHeight - 4, anchorBottomRight);
                }
                break;
            default:
                break;
        }

    }

    private void handleExitPage() {
        switch (this.exitState) {
            case 0:
                if (pressed(keyOk)) {
                    // loader.exit runs on its own thread, so this paint call returns without
                    // waiting for it.
                    new Thread(new Runnable() {
                        public void run() {
                            loader.exit(midlet);
                        }
                    }).start();
                } else if (pressed(keyCancel)) {
                    setScene(sceneTitle);
                }
                break;
            case 1:
                if (pressed(keyOk)) {
                    // On page 1, keyOk ends the loop, stops the sound, sends the platform request
                    // and quits. keyCancel quits at once.
                    running = false;
                    GameUtils.stopSound(GameUtils.currentSound);

                    try {
                        this.midlet.platformRequest("http://portal.example/go");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                        System.out.println("连接网络失败");
                    }

                    this.midlet.quit();
                    if (this.lastImage != null) {
                        this.lastImage = null;
                    }
                } else if (pressed(keyCancel)) {
                    this.midlet.quit();
                    if (this.lastImage != null) {
                        this.lastImage = null;
                    }
                }
                break;
            default:
                break;
        }

    }

    private void drawEnding() {
        GameUtils.drawFramedRect(0, 16777215, 0, 0, screenWidth, screenHeight, graphics);
        String text = "罗奇维斯打败旺达怀斯后,离开了菲特帝国。^期待新的冒险。";
        int halfWidth = 50;
        int halfHeight = 100;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GameUtils.drawWrappedText(16777215, text, (short) (2 * halfWidth), (short) (screenWidth / 2 - halfWidth), (short) (screenHeight / 2 - halfHeight), (short) 0, graphics, uiFont);
        graphics.drawString("游戏结束", screenWidth >> 1, screenHeight - (screenHeight >> 2), anchorBottomCenter);
    }

    /**
     * Either soft key leaves the ending for the title through a modeMenu load, which unloads the
     * game.
     */
    private void handleEnding() {
        if (pressed(keyCancel)) {
            startScene((byte) 0, modeMenu);
        } else if (pressed(keyOk)) {
            startScene((byte) 0, modeMenu);
        }

    }

    /**
     * Runs after the action handlers in handleWorld, so a soft key acts only if no handler
     * consumed it first.
     */
    private void handleSoftKeys() {
        // The status page is refused while hp is 0 or less.
        if (pressed(keyOk) && player.hp > 0) {
            setScene(sceneStatus);
        } else if (pressed(keyCancel)) {
            this.menuCursor = 0;
            setScene(sceneMenu);
        }

    }

    private void handleWorld() {
        // All player input, soft keys included, is ignored while inputLocked is set.
        if (player.inputLocked) {
            return;
        }
        // && binds tighter than ||. With lockFlag set, input passes only when reservedFlag is 5–8,
        // so 6 passes and 9 does not.
        if (!blocked && (!lockFlag || reservedFlag >= 5 && reservedFlag < 9) && !tipActive && !shopOpen && !choiceActive) {
            // nearPlace[placeIndex] marks standing at a place. There, 5 opens the shop (place 6)
            // or the place menu (places 0–5) instead of attacking.
            if (placeIndex > -1 && nearPlace[placeIndex]) {
                if (placeIndex == 6) {
                    if (pressed(keyFireAction)) {
                        this.openShop();
                        return;
                    }
                } else {
                    switch (placeIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (pressed(keyFireAction)) {
                                // A player who is already acting gets no menu, but the press is
                                // still consumed and the pose still changes.
                                if (!player.isActing()) {
                                    this.openChoice(placeIndex, (byte) 6);
                                }
                                if (player.getPose() != 1) {
                                    player.setAction((byte) 1);
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Dispatch on player.action. Standing uses 0 when facing is true and 1 when it is
            // false. Every other pair here uses the even code for facing false and the odd code
            // for facing true.
            switch (player.action) {
                case 0:
                case 1:
                case 70:
                case 71:
                    this.handleStanding();
                    break;
                case 2:
                case 3:
                    this.handleWalking();
                    break;
                case 8:
                case 9:
                case 14:
                case 15:
                    this.handleJumping();
                    break;
                case 10:
                case 11:
                case 16:
                case 17:
                    this.handleFalling();
                    break;
                case 18:
                case 19:
                    this.handleTurning();
                    break;
                case 50:
                case 51:
                case 52:
                case 53:
                    this.handleSecondJump();
                    break;
                case 54:
                case 55:
                case 56:
                case 57:
                    this.handleAfterSecondJump();
                    break;
                case 62:
                case 63:
                    this.handleCrouching();
                    break;
                case 72:
                case 73:
                case 74:
                case 75:
                    this.handleSkill();
                    break;
                case 76:
                case 77:
                    this.handleGroundAttack();
                    break;
                default:
                    break;
            }

            // Reached only when no press at a place returned above.
            this.handleSoftKeys();
        }
    }

    /**
     * Moves the camera first, then computes the player's screen position from it and draws the
     * player, so the sprite matches this frame's camera.
     */
    private void drawCharacter() {
        // cameraOnActor hands the camera to the first actor. With no actors, the camera stays where
        // it is.
        if (!cameraOnActor) {
            gameState.followTarget(player.x, player.y, player.facing);
        } else if (actors.size() > 0) {
            gameState.followTarget(((MonsterActor) actors.elementAt(0)).x, ((MonsterActor) actors.elementAt(0)).y, ((MonsterActor) actors.elementAt(0)).facing);
        }

        this.updateCharacterPos();
    }

    /**
     * Screen position is level position minus camera, cast to short. applyRoute also calls this
     * after moving the player.
     */
    private void updateCharacterPos() {
        player.screenX = (short) (player.x - gameState.cameraX);
        player.screenY = (short) (player.y - gameState.cameraY);
        player.draw(graphics);
    }

    /**
     * Progress bar 20 pixels above the bottom, drawn in white with a green fill.
     */
    public void drawLoading() {
        GameUtils.drawFramedRect(0, 16777215, 0, 0, screenWidth, screenHeight, graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int barWidth = screenWidth - 4;
        graphics.setColor(16777215);
        graphics.fillRect(2, screenHeight - 20, barWidth, 2);
        graphics.setColor(65280);
        // Fill width is loadStep * (barWidth / 90) + barWidth % 90. At width 176, barWidth is 172,
        // giving 1 pixel per step over a base of 82: step 50 fills 132 pixels and step 90 fills
        // all 172.
        graphics.fillRect(2, screenHeight - 20, loadStep * (barWidth / 90) + barWidth % 90, 2);
    }

    /**
     * Opens the Menu bundle in both cases. Case 0 loads the background from it on wide screens;
     * case 1 loads the title art from its own file.
     */
    private void loadMenuImage(int which) {
        this.resourceBundle.open("/Menu");
        if (which == 0) {
            if (screenWidth > 170) {
                this.menuBackground = this.resourceBundle.getImage(0);
            }
        } else if (which == 1) {
            try {
                this.gameNameImage = Image.createImage("/gameName.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.resourceBundle.close();
    }

    /**
     * Dropping the references lets the menu art be reclaimed during a game load.
     */
    private void releaseImages() {
        if (this.gameNameImage != null) {
            this.gameNameImage = null;
        }

        if (this.menuBackground != null) {
            this.menuBackground = null;
        }

    }

    /**
     * Clears two story flags on the player. A new game placed on level 7 or above calls it.
     */
    private void resetFlags() {
        player.storyFlag = false;
        player.eventFlag = false;
    }

    /**
     * Runs one load step per call. loadStep rises by 5 and each mode's switch acts only on the
     * listed multiples, so a load takes 20 effect-free frames and each case runs once.
     */
    public void updateLoading() {
        try {
            loadStep += 5;
            // Startup: menu art at steps 20 and 40, the logo frames are released at 60, and the
            // title opens at 100.
            if (sceneMode == modeStartup) {
                switch (loadStep) {
                    case 20:
                        this.loadMenuImage(0);
                        break;
                    case 40:
                        this.loadMenuImage(1);
                        break;
                    case 60:
                        if (this.logoImages != null) {
                            this.logoImages = null;
                        }
                        break;
                    case 100:
                        setScene(sceneTitle);
                        break;
                    default:
                        break;
                }
            } else if (sceneMode != modeNew && sceneMode != modeContinue) {
                // Level change: step 10 frees the old map and places the player by route, 20 loads
                // the new level, 40 loads its spawns, 60 finishes a level-4 reset, and 100 faces
                // right and enters play.
                if (sceneMode == modeLoad) {
                    switch (loadStep) {
                        case 10:
                            gameState.unloadMap(this.resourceBundle);
                            // With sceneReset 0 the route is read from where the player stands
                            // now; otherwise the sceneParam given to startScene is used. The route
                            // sets the target level and position before loadLevel reads
                            // levelIndex.
                            if (sceneReset == 0) {
                                this.applyRoute(this.findDirection());
                            } else {
                                this.applyRoute(sceneParam);
                            }

                            resetGame();
                            break;
                        case 20:
                            gameState.loadLevel(this.resourceBundle);
                            // With sceneReset 0 and sceneParam 1 (a left-edge exit passed by
                            // checkAutoMove), the camera moves to the level's right end and the
                            // player to 32 pixels before it.
                            if (sceneReset == 0 && sceneParam == 1) {
                                gameState.cameraX = (short) (gameState.getPixelWidth() - screenWidth);
                                player.setX((short) (gameState.getPixelWidth() - 32));
                            }
                            break;
                        case 40:
                            gameState.loadSpawns(this.resourceBundle);
                            break;
                        case 60:
                            // Leaving level 4 set sceneReset to 1. Here the player is restored and
                            // switched to weapon 0, and sceneReset becomes 2, so later loads use
                            // sceneParam.
                            if (sceneReset == 1) {
                                sceneReset = 2;
                                player.restoreStats();
                                player.weapon = 0;
                                player.setAction((byte) 0);
                            }
                            break;
                        case 100:
                            player.setFacing(true);
                            player.setAction((byte) 0);
                            setScene(scenePlay);
                            break;
                        default:
                            break;
                    }
                } else if (sceneMode == modeMenu) {
                    // Return to title: step 10 frees the game, 20 and 40 load the menu art, 90
                    // re-reads the fee flag, and 100 opens the title.
                    switch (loadStep) {
                        case 10:
                            this.unloadGame();
                            break;
                        case 20:
                            this.loadMenuImage(0);
                            break;
                        case 40:
                            this.loadMenuImage(1);
                            break;
                        case 90:
                            this.feeFree = "0".equals(this.saveStore.getFlag());
                            break;
                        case 100:
                            setScene(sceneTitle);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // New game and Continue share these steps; only the mode checks inside them
                // differ.
                switch (loadStep) {
                    case 10:
                        // Continue sets sceneReset to 2, so later level loads use sceneParam
                        // routes.
                        if (sceneMode == modeContinue) {
                            sceneReset = 2;
                        }

                        this.releaseImages();
                        this.resetGame();
                        break;
                    case 20:
                        // The level and the player are each created once and reused across games
                        // until unloadGame drops them.
                        if (gameState == null) {
                            gameState = new Level();
                        }
                        break;
                    case 30:
                        sceneObjects = new Vector();
                        SceneList.loadAll(this.resourceBundle);
                        break;
                    case 35:
                        if (player == null) {
                            player = new PlayerState((short) 6, (short) 4, gameState.getTileWidth(), gameState.getTileHeight());
                        }

                        player.load(this.resourceBundle);
                        break;
                    case 50:
                        // A new game starts at level 0. Continue fills the level and player from
                        // the slot chosen in the dialog and then closes the dialog.
                        if (sceneMode == modeNew) {
                            gameState.levelIndex = 0;
                            gameStarted = true;
                            break;
                        }
                        if (sceneMode == modeContinue) {
                            GameUtils.loadGameSlot(this.dialogCursor);
                            this.dialogOpen = false;
                            this.dialogCursor = 0;
                        }
                        break;
                    case 55:
                        // loadLevel runs after step 50, so it sees the level index set there.
                        gameState.loadLevel(this.resourceBundle);
                        break;
                    case 60:
                        actors = new Vector();
                        gameState.loadSpawns(this.resourceBundle);
                        if (sceneMode == modeNew && gameState.levelIndex >= 7) {
                            player.level = 1;
                            player.restoreStats();
                            this.resetFlags();
                        }
                        break;
                    case 100:
                        player.setAction((byte) 0);
                        // A new game shows the story first; Continue goes straight to play.
                        if (sceneMode == modeNew) {
                            setScene(sceneStory);
                            break;
                        }
                        setScene(scenePlay);
                        break;
                    default:
                        break;
                }
            }

            // The end of every load starts the screen effect again, with direction 0.
            if (loadStep >= 100) {
                GameUtils.effectActive = true;
                GameUtils.effectStep = 0;
                GameUtils.direction = 0;
            }
        } catch (Exception e) {
            // A failing step is logged with its step and mode. The rest of that step is skipped,
            // and the next call moves on to the following step.
            GameUtils.logMessage("载入数据时出错：" + loadStep + "::状态::" + sceneMode);
            e.printStackTrace();
        }

    }

    /**
     * Clears per-level flags and the flash before a level or a game loads. The level, player and
     * actors are left as they are.
     */
    private void resetGame() {
        paused2 = false;
        soundOn = false;
        lockFlag = false;
        this.supportFlag = false;

        for (int i = 0; i < nearPlace.length; ++i) {
            nearPlace[i] = false;
        }

        // -1 means no place is active. drawGame and handleWorld test for > -1 before indexing
        // nearPlace.
        placeIndex = -1;
        Level.cameraLocked = false;
        reservedFlag = 0;
        reservedByte = 0;
        flashMode = 0;
        hideFlash();
    }

    /**
     * Clears the same flags as resetGame, then frees the level, player, scene entries and actors.
     * The static game fields stay null until the next new or continued load.
     */
    private void unloadGame() {
        lockFlag = false;
        this.supportFlag = false;
        Level.cameraLocked = false;
        reservedFlag = 0;
        reservedByte = 0;
        flashMode = 0;
        hideFlash();
        if (gameState != null) {
            gameState.clearMapData();
            gameState = null;
        }

        if (player != null) {
            player.dispose();
            player = null;
        }

        if (sceneObjects != null) {
            SceneList.clearAll();
            sceneObjects = null;
        }

        if (actors != null) {
            actors.removeAllElements();
            actors = null;
        }

    }

    /**
     * findDirection can move or re-pose the player as a side effect, and it is called up to three
     * times here.
     */
    private void checkAutoMove() {
        // Walking (2 or 3) or action 15 with speed above 0 at an exit starts a level change,
        // except on level 7. The route is passed to startScene but read again at load step 10
        // while sceneReset is 0.
        if ((player.action == 2 || player.action == 3 || player.action == 15) && player.speed > 0 && this.findDirection() > -1 && gameState.levelIndex != 7) {
            startScene(this.findDirection(), modeLoad);
        }

        // At an exit of level 4, the player's level is set to 1 and sceneReset to 1; the load
        // completes that reset at step 60.
        if (this.findDirection() > -1 && gameState.levelIndex == 4) {
            sceneReset = 1;
            player.level = 1;
        }

    }

    /**
     * Stores the route and mode first, because setScene(sceneLoading) tests sceneMode to decide
     * whether to reset loadStep and start the effect.
     */
    public static void startScene(byte param, byte mode) {
        sceneParam = param;
        sceneMode = mode;
        setScene(sceneLoading);
    }

    /**
     * Returns the exit route for the player's position: 0 at the right edge, 1 at the left edge, 0
     * when the player is dead anywhere else, and -1 otherwise. At a right edge with no route it
     * pushes the player back by stepSize, and at an exit it sets the standing pose.
     */
    private byte findDirection() {
        // The right edge is the last 16 pixels. A -1 target in route 0 means the level has no
        // right exit.
        if (player.x >= gameState.getPixelWidth() - 16) {
            if (levelTable[gameState.levelIndex][0] == -1) {
                player.x -= player.stepSize;
                return -1;
            }
            player.setAction((byte) 0);
            return 0;
        }
        // The left edge is the first 16 pixels. Route 1 starts at entry 5 of the row.
        if (player.x <= 16) {
            if (!this.hasStaff) {
                return -1;
            }
            if (levelTable[gameState.levelIndex][5] == -1) {
                return -1;
            }
            player.setAction((byte) 1);
            return 1;
        }
        if (player.isDead()) {
            return 0;
        }
        return -1;
    }

    private void applyRoute(int route) {
        // Route r fills entries 5r to 5r+4 of the current level's row. In row 1, route 0 is {2, 3,
        // 4, 0, 20}: the player goes to tile (3, 4), the camera to (0, 20) and the level to 2. In
        // row 7, route 8 returns to level 7 itself at tile (29, 5) with the camera at (400, 20).
        player.setX((short) (levelTable[gameState.levelIndex][5 * route + 1] * gameState.getTileWidth()));
        player.setY((short) (levelTable[gameState.levelIndex][5 * route + 2] * gameState.getTileHeight()));
        gameState.cameraX = levelTable[gameState.levelIndex][5 * route + 3];
        gameState.cameraY = levelTable[gameState.levelIndex][5 * route + 4];
        // levelIndex is overwritten last, because the four lines above index the row by the old
        // level.
        gameState.levelIndex = (byte) levelTable[gameState.levelIndex][5 * route];
        // A walk in progress becomes the standing pose with the same facing: 3 becomes 0 and 2
        // becomes 1.
        if (player.action == 3) {
            player.setAction((byte) 0);
        } else if (player.action == 2) {
            player.setAction((byte) 1);
        }

        this.updateCharacterPos();
    }

    public static void setScene(byte scene) {
        switch (scene) {
            case sceneLoading:
                // Outside startup, entering loading rewinds loadStep and starts a transition with
                // a phase from randomInRange(0, 7). updateLoading then waits until the effect
                // ends.
                if (sceneMode != modeStartup) {
                    loadStep = 0;
                    GameUtils.effectActive = true;
                    GameUtils.effectStep = 0;
                    GameUtils.effectPhase = GameUtils.randomInRange(0, 7);
                    GameUtils.direction = 1;
                }
                break;
            default:
                break;
        }

        // After the first paint, the font is applied again on every scene change.
        if (fontReady) {
            initFont();
        }

        // Clearing the key stops the press that caused the switch from acting in the new scene.
        pendingKey = keyNone;
        currentScene = scene;
        showScene(scene);
    }

    private void handleStanding() {
        // Direction keys are tested with held(), so they also reach handleWalking on the next
        // frame. Jumps and crouch use pressed() and fire once per press.
        if (held(keyLeftAction)) {
            player.setFacing(false);
            player.resetAnim();
            player.setAction((byte) 2);
        } else if (held(keyRightAction)) {
            player.setFacing(true);
            player.resetAnim();
            player.setAction((byte) 3);
        } else if (pressed(keyNum1)) {
            player.setFacing(false);
            player.resetAnim();
            player.setAction((byte) 14);
        } else if (pressed(keyPrev)) {
            if (!player.facing) {
                player.setAction((byte) 8);
            } else {
                player.setAction((byte) 9);
            }
        } else if (pressed(keyNum3)) {
            player.setFacing(true);
            player.resetAnim();
            player.setAction((byte) 15);
        } else if (held(keyFireAction)) {
            // held already matched keyFireAction, so when the action is 70 or 71 the pressed() call
            // always succeeds and consumes the key. Those actions lower grabCounter by 6 instead
            // of attacking, and below 5 the player is pushed 16 px against the facing direction.
            if (player.action != 70 && player.action != 71 || !pressed(keyFireAction)) {
                player.setAttacking(true);
                if (!player.facing) {
                    player.setAction((byte) 76);
                } else {
                    player.setAction((byte) 77);
                }
            } else {
                player.grabCounter -= 6;
                if (player.grabCounter < 5) {
                    if (player.facing) {
                        player.x -= 16;
                    } else {
                        player.x += 16;
                    }
                }
            }
        } else if (pressed(keyNext)) {
            if (!player.facing) {
                player.setAction((byte) 62);
            } else {
                player.setAction((byte) 63);
            }
        }

    }

    private void handleWalking() {
        if (held(keyLeftAction)) {
            player.setFacing(false);
            player.resetAnim();
            // setAction is called only when the walk direction changes.
            if (player.action != 2) {
                player.setAction((byte) 2);
            }
        } else if (held(keyRightAction)) {
            player.setFacing(true);
            player.resetAnim();
            if (player.action != 3) {
                player.setAction((byte) 3);
            }
        } else if (pressed(keyNum1)) {
            player.setFacing(false);
            player.setAction((byte) 14);
        } else if (pressed(keyPrev)) {
            if (!player.facing) {
                player.setAction((byte) 8);
            } else {
                player.setAction((byte) 9);
            }
        } else if (pressed(keyNum3)) {
            player.setFacing(true);
            player.resetAnim();
            player.setAction((byte) 15);
        } else if (held(keyFireAction)) {
            if (!player.facing) {
                player.setAction((byte) 76);
            } else {
                player.setAction((byte) 77);
            }
        } else if (pressed(keyNext)) {
            if (!player.facing) {
                player.setAction((byte) 62);
            } else {
                player.setAction((byte) 63);
            }
        } else if (held(keyNone)) {
            if (!player.facing) {
                player.setAction((byte) 1);
            } else {
                player.setAction((byte) 0);
            }
        }

    }

    /**
     * Holding fire keeps holdTimer at 5 every frame. Once fire is released and speed is 0, the
     * player stands with the same facing.
     */
    private void handleGroundAttack() {
        if (held(keyFireAction)) {
            player.holdTimer = 5;
        } else if (!held(keyFireAction) && player.speed == 0) {
            if (!player.facing) {
                player.setAction((byte) 1);
            } else {
                player.setAction((byte) 0);
            }
        }

    }

    /**
     * Steers a jump in the air with 8 or 9. Holding fire switches to the jump attack, 22 or 23.
     */
    private void handleJumping() {
        // These pressed() calls consume and discard jump presses in this state. Walking reacts
        // only to keyLeftAction or keyRightAction being held.
        if (!pressed(keyNum1) && !pressed(keyPrev) && !pressed(keyNum3)) {
            if (held(keyLeftAction)) {
                player.setFacing(false);
                player.resetAnim();
                if (player.action != 8) {
                    player.setAction((byte) 8);
                }
            } else if (held(keyRightAction)) {
                player.setFacing(true);
                player.resetAnim();
                if (player.action != 9) {
                    player.setAction((byte) 9);
                }
            }
        }

        if (held(keyFireAction)) {
            if (!player.facing) {
                player.setAction((byte) 22);
            } else {
                player.setAction((byte) 23);
            }
        }

    }

    /**
     * While falling, a jump key starts a second jump with velocity reset: keyNum1 gives 52 with
     * facing false, keyNum3 gives 53 with facing true, and keyPrev gives 50 or 51 by facing. Held
     * directions steer the fall as 10 or 11.
     */
    private void handleFalling() {
        if (pressed(keyNum1)) {
            player.setFacing(false);
            player.resetVelocity();
            player.setAction((byte) 52);
        } else if (pressed(keyPrev)) {
            player.resetVelocity();
            if (!player.facing) {
                player.setAction((byte) 50);
            } else {
                player.setAction((byte) 51);
            }
        } else if (pressed(keyNum3)) {
            player.setFacing(true);
            player.resetVelocity();
            player.setAction((byte) 53);
        } else if (held(keyLeftAction)) {
            player.setFacing(false);
            player.resetAnim();
            if (player.action != 10) {
                player.setAction((byte) 10);
            }
        } else if (held(keyRightAction)) {
            player.setFacing(true);
            player.resetAnim();
            if (player.action != 11) {
                player.setAction((byte) 11);
            }
        }

        // As in handleJumping, attack overrides a move chosen above.
        if (held(keyFireAction)) {
            if (!player.facing) {
                player.setAction((byte) 24);
            } else {
                player.setAction((byte) 25);
            }
        }

    }

    /**
     * Steers the second jump as 50 or 51. Fire switches to 26 or 27, but here only when no
     * direction is held.
     */
    private void handleSecondJump() {
        if (held(keyLeftAction)) {
            player.setFacing(false);
            player.resetAnim();
            if (player.action != 50) {
                player.setAction((byte) 50);
            }
        } else if (held(keyRightAction)) {
            player.setFacing(true);
            player.resetAnim();
            if (player.action != 51) {
                player.setAction((byte) 51);
            }
        } else if (held(keyFireAction)) {
            if (!player.facing) {
                player.setAction((byte) 26);
            } else {
                player.setAction((byte) 27);
            }
        }

    }

    /**
     * Works like handleSecondJump for actions 54–57: steering uses 56 or 57, and fire gives 28 or
     * 29.
     */
    private void handleAfterSecondJump() {
        if (held(keyLeftAction)) {
            player.setFacing(false);
            player.resetAnim();
            if (player.action != 56) {
                player.setAction((byte) 56);
            }
        } else if (held(keyRightAction)) {
            player.setFacing(true);
            player.resetAnim();
            if (player.action != 57) {
                player.setAction((byte) 57);
            }
        } else if (held(keyFireAction)) {
            if (!player.facing) {
                player.setAction((byte) 28);
            } else {
                player.setAction((byte) 29);
            }
        }

    }

    /**
     * Turning only updates facing and leaves the action unchanged.
     */
    private void handleTurning() {
        if (held(keyLeftAction)) {
            player.setFacing(false);
            player.resetAnim();
        } else if (held(keyRightAction)) {
            player.setFacing(true);
            player.resetAnim();
        }

        if (held(keyFireAction)) {
        }

    }

    private void handleCrouching() {
        if (held(keyLeftAction)) {
            player.setFacing(false);
            player.resetAnim();
            player.setAction((byte) 2);
        } else if (held(keyRightAction)) {
            player.setFacing(true);
            player.resetAnim();
            player.setAction((byte) 3);
        } else if (pressed(keyNext)) {
            // Dropping through needs canDropDown() and, on level 7, player.y above 112. The player
            // then moves 16 pixels down and starts falling as 10 or 11.
            if ((gameState.levelIndex != 7 || player.y > 112) && player.canDropDown()) {
                player.setY((short) (player.y + 16));
                if (!player.facing) {
                    player.setAction((byte) 10);
                } else {
                    player.setAction((byte) 11);
                }
            }
        } else if (held(keyFireAction)) {
            if (!player.facing) {
                player.setAction((byte) 76);
            } else {
                player.setAction((byte) 77);
            }
        } else if (pressed(keyPrev)) {
            if (!player.facing) {
                player.setAction((byte) 1);
            } else {
                player.setAction((byte) 0);
            }
        }

    }

    /**
     * Only action 74 with weapon 1 reacts. A held direction turns the player when status 32 is
     * absent, the frame is not 1 and the phase is 1.
     */
    private void handleSkill() {
        if (player.weapon == 1 && player.action == 74) {
            if (held(keyLeftAction)) {
                if (!player.hasStatus((byte) 32) && player.getFrame() != 1 && player.getPhase() == 1) {
                    player.setFacing(false);
                    player.resetAnim();
                }
            } else if (held(keyRightAction) && !player.hasStatus((byte) 32) && player.getFrame() != 1 && player.getPhase() == 1) {
                player.setFacing(true);
                player.resetAnim();
            }
        }

    }

    /**
     * Consumes the key on a match, so a second pressed() for the same key in the same frame fails
     * and later handlers see keyNone.
     */
    public static boolean pressed(int key) {
        if (pendingKey == key) {
            pendingKey = keyNone;
            return true;
        }
        return false;
    }

    /**
     * Reads without consuming, so it stays true on every frame until something clears pendingKey.
     */
    public static boolean held(int key) {
        if (pendingKey == key) {
            return true;
        }
        return false;
    }

    /**
     * Layer 0 draws every entry except those on layer 10; any other layer value draws only layer
     * 10.
     */
    public static void drawEntities(Graphics g, byte layer) {
        Enumeration elements = sceneObjects.elements();

        while (elements.hasMoreElements()) {
            SceneList entry = (SceneList) elements.nextElement();
            if (layer == 0) {
                if (entry.layer != 10) {
                    entry.draw(g);
                }
            } else if (entry.layer == 10) {
                entry.draw(g);
            }
        }
    }

    /**
     * Each actor is stored in currentActor while it renders.
     */
    private void drawActors(Graphics g) {
        Enumeration elements = actors.elements();
        while (elements.hasMoreElements()) {
            currentActor = (Actor) elements.nextElement();
            currentActor.render(g);
        }
    }

    private void updateActors() {
        Enumeration elements = actors.elements();
        while (elements.hasMoreElements()) {
            Actor actor = (Actor) elements.nextElement();
            actor.update();
            // screenStrike is a one-frame strike. Every monster within 50 px outside either screen
            // edge takes a fixed 100 damage, and a kill pays out experience and gold at once. The
            // flag is cleared after the loop, so it hits only once.
            if (screenStrike && actor.screenX >= -50 && actor.screenX <= screenWidth + 50 && actor instanceof MonsterActor) {
                MonsterActor monster = (MonsterActor) actor;
                if (actor.facing) {
                    monster.setHitState((byte) 21);
                } else {
                    monster.setHitState((byte) 20);
                }
                actor.hurt = true;

                int damage = 100;
                actor.hp -= damage;

                actor.spawnHitEffect(actor.x, actor.y - actor.height / 2, (byte) 0, (byte) 0);
                actor.showDamage((short) damage, actor.x, actor.y - 10, actor.depth, (byte) 0, (byte) 4);
                if (actor.hp <= 0) {
                    player.experience += actor.getExpReward();
                    player.gold += actor.gold;
                    player.checkLevelUp();
                    actor.die();
                }
            }
        }

        if (screenStrike) {
            screenStrike = false;
        }
    }

    /**
     * Builds effectSprite from the System bundle with the bundle's image 6, then closes the
     * bundle.
     */
    private void loadSystem(MapLoader bundle) {
        bundle.open("/System");
        effectSprite = new DigitSprite(bundle, 0);
        effectSprite.setImage(bundle.getImage(6));
        bundle.close();
    }

    private void hideFlash() {
        if (flashVisible) {
            flashVisible = false;
        }

    }

    private static void showFlash(byte mode) {
        // Only the first request sets the mode; later ones are ignored until hideFlash runs.
        if (flashVisible) {
            return;
        }
        flashMode = mode;
        flashVisible = true;
    }

    /**
     * Only mode 2 draws: a green arrow 25 pixels from the right edge at y 45, made of a 15-pixel
     * triangle and a 20-pixel shaft, moving by tick % 3.
     */
    private void drawFlash(byte mode) {
        if (!flashVisible) {
            return;
        }
        int x = screenWidth - 25 + tick % 3;
        int y = 45;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(65280);
        switch (mode) {
            case 2:
                graphics.fillTriangle(x, y, x, y + 10, x + 15, y + 5);
                graphics.fillRect(x - 20, y + 3, 20, 4);
                break;
            default:
                break;
        }
    }

    /**
     * The pre-increment cycles frames 0–5. A limited effect starts its counter at 0 and clears
     * player.primaryEffect on its 13th call, when the counter reaches 13.
     */
    public static void drawPrimaryEffect(int x, int y) {
        effectSprite.drawFrame(x, y, 1, ++primaryEffectFrame % 6, 0, graphics);
        if (primaryEffectLimited && primaryEffectFrame > 12) {
            player.primaryEffect = false;
        }

    }

    /**
     * Same scheme as drawPrimaryEffect, using sprite row 2 and the secondary flags.
     */
    public static void drawSecondaryEffect(int x, int y) {
        effectSprite.drawFrame(x, y, 2, ++secondaryEffectFrame % 6, 0, graphics);
        if (secondaryEffectLimited && secondaryEffectFrame > 12) {
            player.secondaryEffect = false;
        }

    }

    /**
     * Only a limited start rewinds the frame counter; an unlimited start continues from the last
     * frame.
     */
    public void startPrimaryEffect(boolean limited) {
        player.primaryEffect = true;
        primaryEffectLimited = limited;
        if (primaryEffectLimited) {
            primaryEffectFrame = 0;
        }

    }

    public void stopPrimaryEffect() {
        player.primaryEffect = false;
        primaryEffectLimited = false;
    }

    public void startSecondaryEffect(boolean limited) {
        player.secondaryEffect = true;
        secondaryEffectLimited = limited;
        if (secondaryEffectLimited) {
            secondaryEffectFrame = 0;
        }

    }

    public void stopSecondaryEffect() {
        player.secondaryEffect = false;
        secondaryEffectLimited = false;
    }

    /**
     * Backing box for banners: 116 by 42 pixels, centred horizontally, 62 pixels above the bottom.
     */
    private void drawHeader() {
        GameUtils.drawStyledBox(15187846, 16777145, 9854277, (screenWidth >> 1) - 58, screenHeight - 62, 116, 42, graphics);
    }

    /**
     * Mode 0 is a timed banner: tipPending, cleared after 11 frames by drawTipBox, which uses
     * battleTips[code] when text is null. Any other mode is a blocking tip (tipActive) that uses
     * tipLines[code] when text is null. Codes above 50 are yes/no prompts handled in handleTip.
     * tipFrames restarts at 0 and counts the frames the tip has been shown.
     */
    public static void showTip(byte mode, byte code, String text) {
        // Mode 0 clears tipCode, so the banner gets the header box and the small layout.
        if (mode == 0) {
            tipPending = true;
            tipIndex = code;
            tipCode = 0;
        } else {
            tipActive = true;
            tipCode = code;
            tipIndex = 0;
        }
        tipText = text;
        tipTimer = 0;
        tipFrames = 0;
        // Dropping the buffered key keeps the press that raised the tip from dismissing it at
        // once.
        pendingKey = keyNone;
    }

    private void handleTip() {
        // While lockFlag or supportFlag is set, no key reaches the tip, so it stays on screen.
        if (!lockFlag && !this.supportFlag) {
            if (tipCode > 50) {
                // Prompts (codes above 50) treat fire or keyOk as yes and close on keyCancel.
                // Other keys leave them open.
                if (!pressed(keyFireAction) && !pressed(keyOk)) {
                    if (pressed(keyCancel)) {
                        tipActive = false;
                    }
                } else {
                    switch (tipCode) {
                        case 51:
                            // Healing costs 1000 gold: with 1500 gold the player keeps 500 and
                            // gets full hp and mp. The result is a mode-0 banner, which sets
                            // tipPending rather than tipActive, so clearing tipActive below leaves
                            // the banner on screen.
                            if (player.gold >= 1000) {
                                player.gold = player.gold - 1000;
                                player.hp = player.maxHp;
                                player.mp = player.maxMp;
                                showTip((byte) 0, (byte) 20, "恢复体力");
                                break;
                            }
                            showTip((byte) 0, (byte) 20, "金钱不足");
                            break;
                        case 52:
                            this.midlet.quit();
                            break;
                        case 53:
                            // The activation request runs on its own thread. Only when it succeeds
                            // does the thread store flag 1 and set effectStep to 12.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        if (loader.requestActivation(midlet, midlet.billingInfo, 8, "关卡激活", 0)) {
                                            saveStore.setFlag(1);
                                            GameUtils.effectStep = 12;
                                            System.out.println("注册成功");
                                        } else {
                                            System.out.println("注册失败");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                            // The new-game load starts on this frame without waiting for the
                            // thread. Clearing sceneReset makes the game's level exits use
                            // findDirection.
                            clearSceneReset();
                            startScene((byte) -1, modeNew);
                            break;
                        default:
                            break;
                    }

                    tipActive = false;
                }

            } else if (pressed(keyFireAction) || pressed(keyOk)) {
                // A tip whose tipLines entry or tipText starts with the mission-complete prefix
                // ignores dismissal for its first 8 frames, and code 50 for its first 5. The press
                // is consumed anyway, so the player must press again.
                if ((tipCode < this.tipLines.length && this.tipLines[tipCode].startsWith("任务完成") || tipText != null && tipText.startsWith("任务完成")) && tipFrames < 8) {
                    return;
                }

                if (tipCode == 50 && tipFrames < 5) {
                    return;
                }

                tipActive = false;
            }
        }
    }

    /**
     * This also advances tipFrames and the banner timer, so it must run exactly once per frame
     * while a tip is up.
     */
    private void drawTipBox() {
        try {
            // tipFrames reads 1 on the first drawn frame.
            ++tipFrames;
            if (tipCode < 50) {
                this.drawHeader();
            }

            int extraWidth = 0;
            int bottomGap = 10;
            // Codes from 12 up, and any supplied text, get a box 18 pixels wider.
            if (tipCode >= 12 || tipText != null) {
                extraWidth = 18;
            }

            // At 176 by 204 with extraWidth 18: boxX = 88 - 30 - 18 = 40, the width is 98, and
            // boxY = 204 - 60 = 144.
            int boxX = screenWidth / 2 - 30 - extraWidth;
            int boxY = screenHeight - 50 - bottomGap;
            int boxWidth = 80 + extraWidth;
            int boxHeight = 2 * (fontHeight + 1);
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            if (tipText != null) {
                // Prompts above 50 draw a centred box with confirm and back labels. With tipWidth
                // 120 the box is 120 by 100 at (28, 52) on a 176 by 204 screen.
                if (tipCode > 50) {
                    // On fonts 15 pixels or taller, text wider than three box lines (3 × 112 = 336
                    // pixels) gets a box enlarged to 150 by 120.
                    if (fontHeight >= 15 && uiFont.stringWidth(tipText) >= 3 * (tipWidth - 8)) {
                        drawTextBox((screenWidth >> 1) - (tipWidth + 30) / 2, (screenHeight >> 1) - (tipHeight + 20) / 2, tipWidth + 30, tipHeight + 20, tipText, (byte) 3);
                    } else {
                        drawTextBox((screenWidth >> 1) - tipWidth / 2, (screenHeight >> 1) - tipHeight / 2, tipWidth, tipHeight, tipText, (byte) 3);
                    }
                } else if (tipCode == 50) {
                    if (fontHeight >= 15 && uiFont.stringWidth(tipText) >= 2 * (tipWidth - 8)) {
                        drawTextBox((screenWidth >> 1) - (tipWidth + 30) / 2, (screenHeight >> 1) - (tipHeight + 20) / 2, tipWidth + 30, tipHeight + 20, tipText, (byte) 1);
                    } else {
                        drawTextBox((screenWidth >> 1) - tipWidth / 2, (screenHeight >> 1) - tipHeight / 2, tipWidth, tipHeight, tipText, (byte) 1);
                    }
                } else {
                    // A banner with text ends after 11 drawn frames, the same as a battleTips
                    // banner below.
                    if (tipPending && ++tipTimer > 10) {
                        tipPending = false;
                        tipTimer = 0;
                    }

                    // Text is drawn only while its length stays below two box widths of glyphs:
                    // with boxWidth 98 and charWidth 12, that means under 16 characters.
                    if (tipText.length() < 2 * boxWidth / charWidth) {
                        GameUtils.drawWrappedText(0, tipText, (short) boxWidth, (short) boxX, (short) boxY, (short) 0, graphics, uiFont);
                    }
                }
            } else if (tipPending) {
                if (this.battleTips[tipIndex].length() < 2 * boxWidth / charWidth) {
                    GameUtils.drawWrappedText(0, this.battleTips[tipIndex], (short) boxWidth, (short) boxX, (short) boxY, (short) 0, graphics, uiFont);
                }

                if (++tipTimer > 10) {
                    tipPending = false;
                    tipTimer = 0;
                }
            } else if (this.tipLines[tipCode].length() < 2 * boxWidth / charWidth) {
                GameUtils.drawWrappedText(0, this.tipLines[tipCode], (short) boxWidth, (short) boxX, (short) boxY, (short) 0, graphics, uiFont);
            }
        } catch (Exception e) {
            GameUtils.logQuad("DrawTip=" + tipText, "::" + tipPending, "::" + tipIndex,
                    "::" + tipCode);
            e.printStackTrace();
        }

    }

    private void setRepairFlag() {
        this.repairPrompt = true;
    }

    private void drawRepairPrompt() {
        drawTextBox((screenWidth >> 1) - 70, (screenHeight >> 1) - 50, 140, 100, "花费1000金币修复武器耐久?", (byte) 3);
    }

    /**
     * Repair costs 1000 gold and refills the durability of the current weapon, 0, 1 or 2, to
     * maxDurability. Either outcome shows a banner and closes the prompt.
     */
    private void handleRepair() {
        if (!pressed(keyFireAction) && !pressed(keyOk)) {
            if (pressed(keyCancel)) {
                this.repairPrompt = false;
            }
        } else {
            if (player.gold >= 1000) {
                player.gold = player.gold - 1000;
                if (player.weapon == 0) {
                    player.firstDurability = player.maxDurability;
                } else if (player.weapon == 1) {
                    player.secondDurability = player.maxDurability;
                } else if (player.weapon == 2) {
                    player.thirdDurability = player.maxDurability;
                }

                showTip((byte) 0, (byte) 0, "耐久恢复");
            } else {
                showTip((byte) 0, (byte) 0, "金钱不足");
            }

            this.repairPrompt = false;
        }

    }

    /**
     * Opens the slot dialog at slot 0 and marks the slots that GameUtils reports as saved. It only
     * sets marks; handleDialog clears a mark on delete.
     */
    private void openDialog(boolean saving) {
        this.dialogOpen = true;
        this.dialogCursor = 0;
        this.confirmOpen = false;
        this.slotActionCursor = 0;
        this.dialogMode = saving;

        for (byte slot = 0; slot < slotCount; ++slot) {
            if (GameUtils.hasSaveSlot(slot)) {
                this.slotSaved[slot] = true;
            }
        }

    }

    private void drawDialog(boolean saving) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int itemHeight = fontHeight + 10;
        int boxWidth = uiFont.stringWidth(this.slotNames[0]) + 60;
        int boxHeight = this.slotNames.length * (fontHeight + 18);
        GameUtils.drawListBox((screenWidth - boxWidth) / 2, (screenHeight - boxHeight) / 2, boxWidth, boxHeight, itemHeight, this.dialogCursor, this.slotNames, graphics, uiFont);

        for (byte slot = 0; slot < slotCount; ++slot) {
            if (this.slotSaved[slot]) {
                // Each saved slot gets an LV badge right of centre, one itemHeight lower per slot.
                // The clip keeps the badges in the lower-right area.
                graphics.setClip((screenWidth >> 1) + 30, (screenHeight >> 1) - 30, screenWidth >> 1,
                        screenHeight >> 1);
                GameUtils.drawFramedRect(14001260, 9854277, (screenWidth >> 1) + 28,
                        (screenHeight >> 1) - 32 + itemHeight * slot, charWidth * 2 + 4, fontHeight + 4, graphics);

                graphics.setColor(0);
                graphics.drawString("LV" + slotLevels[slot], (screenWidth >> 1) + 30,
                        (screenHeight >> 1) - 30 + itemHeight * slot, 0);
            }
        }

        if (this.confirmOpen) {
            int actionHeight = fontHeight;
            int actionWidth = uiFont.stringWidth(this.slotActions[0]) + 20;
            int actionsHeight = this.slotActions.length * fontHeight;
            // Shift binds looser than minus, so screenWidth - actionWidth >> 1 means (screenWidth
            // - actionWidth) / 2, and the list is centred.
            GameUtils.drawListBox(screenWidth - actionWidth >> 1, screenHeight - actionsHeight >> 1, actionWidth, actionsHeight, actionHeight, this.slotActionCursor, this.slotActions, graphics, uiFont);
        }

    }

    /**
     * Works on two levels: while confirmOpen, the cursor moves over save, load and delete;
     * otherwise it moves over the three slots. Cancel closes the current level.
     */
    private void handleDialog(boolean saving) {
        if (this.confirmOpen) {
            if (pressed(keyPrev)) {
                if (this.slotActionCursor > 0) {
                    --this.slotActionCursor;
                }
            } else if (pressed(keyNext)) {
                if (this.slotActionCursor < 2) {
                    ++this.slotActionCursor;
                }
            } else if (!pressed(keyFireAction) && !pressed(keyOk)) {
                if (pressed(keyCancel)) {
                    this.confirmOpen = false;
                    this.slotActionCursor = 0;
                }
            } else {
                // Save overwrites the slot, load starts a Continue load from it, and delete clears
                // the mark and the stored slot. Each action closes the action list.
                switch (this.slotActionCursor) {
                    case 0:
                        GameUtils.saveGameSlot(this.dialogCursor);
                        this.slotSaved[this.dialogCursor] = true;
                        showTip((byte) 1, (byte) 17, null);
                        break;
                    case 1:
                        // modeContinue reads dialogCursor at load step 50, not sceneParam. The -1
                        // only fills the parameter, and dialogCursor keeps its value for that
                        // step.
                        startScene((byte) -1, modeContinue);
                        break;
                    case 2:
                        this.slotSaved[this.dialogCursor] = false;
                        GameUtils.deleteGameSlot(this.dialogCursor);
                        showTip((byte) 1, (byte) 18, null);
                        break;
                    default:
                        break;
                }

                this.confirmOpen = false;
                this.slotActionCursor = 0;
            }
        } else if (pressed(keyPrev)) {
            if (this.dialogCursor > 0) {
                --this.dialogCursor;
            }
        } else if (pressed(keyNext)) {
            if (this.dialogCursor < 2) {
                ++this.dialogCursor;
            }
        } else if (!pressed(keyFireAction) && !pressed(keyOk)) {
            if (pressed(keyCancel)) {
                this.dialogOpen = false;
                this.dialogCursor = 0;
            }
        } else if (saving) {
            if (this.slotSaved[this.dialogCursor]) {
                this.confirmOpen = true;
                this.slotActionCursor = 0;
            } else {
                GameUtils.saveGameSlot(this.dialogCursor);
                this.slotSaved[this.dialogCursor] = true;
                showTip((byte) 1, (byte) 17, null);
            }
        } else if (this.slotSaved[this.dialogCursor]) {
            startScene((byte) -1, modeContinue);
        }

    }

    private void openShop() {
        this.shopOpen = true;
        this.shopCursor = 0;
        this.shopChoice = 0;
    }

    private void drawShop() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int itemHeight = fontHeight + 20;
        int boxWidth = uiFont.stringWidth(this.levelNames[0]) + 50;
        int boxHeight = this.levelNames.length * (fontHeight + 20);
        // As in drawDialog, minus binds tighter than >>, so boxX is the centred left edge. The
        // slot list sits 20 pixels left of it, and the yes/no list starts at the slot list's right
        // edge.
        int boxX = screenWidth - boxWidth >> 1;
        GameUtils.drawListBox(boxX - 20, screenHeight - boxHeight >> 1, boxWidth, boxHeight, itemHeight, this.shopCursor, this.levelNames, graphics, uiFont);
        if (this.shopConfirm) {
            int confirmItemHeight = fontHeight;
            int confirmWidth = uiFont.stringWidth(this.confirmOptions[0]) + 20;
            int confirmHeight = this.confirmOptions.length * fontHeight;
            GameUtils.drawListBox(boxX + boxWidth - 20, screenHeight - confirmHeight >> 1, confirmWidth, confirmHeight, confirmItemHeight, this.shopChoice, this.confirmOptions, graphics, uiFont);
        }

    }

    private void handleShop() {
        if (this.shopConfirm) {
            // There are two options, so up and down both toggle the choice.
            if (pressed(keyPrev)) {
                if (this.shopChoice == 0) {
                    this.shopChoice = 1;
                } else {
                    this.shopChoice = 0;
                }
            } else if (pressed(keyNext)) {
                if (this.shopChoice == 0) {
                    this.shopChoice = 1;
                } else {
                    this.shopChoice = 0;
                }
            } else if (pressed(keyFireAction)) {
                // Yes starts a level change with route shopCursor when player.x is above 200, and
                // with route 3 + shopCursor otherwise. In levelTable row 7, routes 0–2 lead to
                // levels 8–10 and routes 3–5 to levels 12–14.
                if (this.shopChoice == 0) {
                    if (player.x > 200) {
                        this.shopConfirm = false;
                        this.shopOpen = false;
                        startScene(this.shopCursor, modeLoad);
                    } else {
                        this.shopConfirm = false;
                        this.shopOpen = false;
                        startScene((byte) (3 + this.shopCursor), modeLoad);
                    }
                } else if (this.shopChoice == 1) {
                    this.shopChoice = 0;
                    this.shopConfirm = false;
                }
            } else if (pressed(keyCancel)) {
                this.shopConfirm = false;
            }

        } else if (pressed(keyPrev)) {
            if (this.shopCursor > 0) {
                --this.shopCursor;
            }
        } else if (pressed(keyNext)) {
            if (this.shopCursor < 2) {
                ++this.shopCursor;
            }
        } else if (pressed(keyFireAction)) {
            // Fire opens the confirmation only when player.x is above 500; otherwise the press
            // does nothing.
            if (player.x > 500) {
                this.shopConfirm = true;
                this.shopChoice = 0;
            }
        } else if (pressed(keyCancel)) {
            this.shopOpen = false;
        }

    }

    /**
     * Opens the place menu and keeps the given value in pendingValue.
     */
    private void openChoice(int value, byte group) {
        choiceActive = true;
        choiceIndex = 0;
        pendingValue = value;
        this.tipQueue.removeAllElements();
        // tipQueue was just emptied, so choiceGroup is always 6. The options then come from
        // choiceOptions rows 6–11, indexed by placeIndex 0–5.
        if (this.tipQueue.size() <= 0) {
            this.choiceGroup = 6;
        } else {
            this.choiceGroup = 0;
        }

    }

    /**
     * A bad row index is caught and logged with the group and placeIndex, so paint keeps running.
     */
    private void drawChoice() {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        try {
            GameUtils.drawListItemHighlight(choiceIndex, this.choiceOptions[this.choiceGroup + placeIndex], graphics, uiFont);
        } catch (Exception e) {
            GameUtils.logPair("err=" + this.choiceGroup, "" + placeIndex);
            e.printStackTrace();
        }

    }

    private void handleChoice() {
        if (pressed(keyPrev)) {
            if (choiceIndex > 0) {
                --choiceIndex;
            }
        } else if (pressed(keyNext)) {
            if (choiceIndex < this.choiceOptions[this.choiceGroup + placeIndex].length - 1) {
                ++choiceIndex;
            }
        } else if (pressed(keyFireAction)) {
            // choiceActive is cleared before acting, so the prompt, dialog or load that the option
            // opens takes input on the next frame.
            String option = this.choiceOptions[this.choiceGroup + placeIndex][choiceIndex];
            choiceActive = false;
            // Options are recognised by their leading text. Talk and cancel just close the menu;
            // heal asks through prompt 51; the death-forest option sets bossFlag and loads route
            // 6, which in row 7 leads to level 11 at tile (10, 4); save opens the slot dialog for
            // saving; enhance or repair opens the repair prompt.
            if (!option.startsWith("对话") && !option.startsWith("取消")) {
                if (option.startsWith("恢复")) {
                    showTip((byte) 1, (byte) 51, "花费1000金币恢复体力?");
                } else if (option.startsWith("进入死亡森林")) {
                    bossFlag = true;
                    startScene((byte) 6, modeLoad);
                } else if (option.startsWith("保存")) {
                    this.openDialog(true);
                } else if (option.startsWith("强化") || option.startsWith("修复")) {
                    this.setRepairFlag();
                }
            }
        } else if (pressed(keyCancel)) {
            choiceActive = false;
        }

    }

    /**
     * Converts the label's level position to screen pixels and grows the panel frame by frame
     * before writing the place name.
     */
    private void drawPlaceLabel() {
        int centerX = placeLabelX - gameState.cameraX;
        int centerY = placeLabelY - gameState.cameraY;
        int maxWidth = 100;
        int height = 60;
        // The panel grows 20 px
        // per frame around centerX: itemAnimTimer 3 gives 60 px starting at centerX - 30. It stops
        // at 100 px after 5 frames, which is when the place name is drawn.
        GameUtils.drawFramedRect(15187846, 4794408, centerX - itemAnimTimer * 10, centerY - height / 2 - 4, itemAnimTimer * 20, fontHeight + 8, graphics);
        if (itemAnimTimer * 20 >= maxWidth) {
            itemAnimTimer = (byte) (maxWidth / 20);
            graphics.setClip(centerX - (maxWidth >> 1), centerY - (height >> 1), maxWidth, height);
            graphics.setColor(0);
            // placeNames has 7 entries, so placeIndex must stay within 0–6 here.
            graphics.drawString(placeNames[placeIndex], centerX, centerY - height / 2, anchorTopCenter);
        } else {
            ++itemAnimTimer;
        }

    }

    /**
     * Draws the HUD: bars at the top and soft-key labels at the bottom.
     */
    private void drawTopBar() {
        this.drawTopPanel();
        this.drawBottomBar();
    }

    private void drawBottomBar() {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("系统", 5, screenHeight - 5, anchorBottomLeft);
        graphics.drawString("菜单", screenWidth - 5, screenHeight - 5, anchorBottomRight);
    }

    /**
     * Draws the left bar at (5, 5), the level text at the right, and the 40-pixel progress bar
     * ending 5 pixels from the right edge. The ticks then shade the left bar past
     * player.leftBarWidth.
     */
    private void drawTopPanel() {
        int barWidth = 40;
        int left = 5;
        int top = 5;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(13707820);
        graphics.fillRect(left, top, barWidth, 4);
        graphics.setColor(2167609);
        graphics.drawString("等级" + player.level, screenWidth - left, top + 6, anchorTopRight);
        this.drawProgress(screenWidth - left - barWidth, top, barWidth);
        this.drawLevelTicks(left, top, barWidth);
    }

    /**
     * Paints the columns from leftBarWidth to width - 1 in the dark colour, with trimmed corners.
     * Column width - 1 covers rows y+2 to y+3 and width - 2 covers y+1 to y+3; columns 0 and 1 are
     * shortened from the bottom, and the rest cover y to y+3. With width 40 and leftBarWidth 30,
     * columns 30–39 are painted.
     */
    private void drawLevelTicks(int x, int y, int width) {
        graphics.setColor(6044716);

        for (int i = 0; i < width - player.leftBarWidth(width); ++i) {
            if (player.leftBarWidth(width) + i == width - 1) {
                graphics.drawLine(x + player.leftBarWidth(width) + i, y + 2, x + player.leftBarWidth(width) + i, y + 2 + 1);
            } else if (player.leftBarWidth(width) + i == width - 2) {
                graphics.drawLine(x + player.leftBarWidth(width) + i, y + 1, x + player.leftBarWidth(width) + i, y + 1 + 2);
            } else if (player.leftBarWidth(width) + i == 0) {
                graphics.drawLine(x + player.leftBarWidth(width) + i, y, x + player.leftBarWidth(width) + i, y + 1);
            } else if (player.leftBarWidth(width) + i == 1) {
                graphics.drawLine(x + player.leftBarWidth(width) + i, y, x + player.leftBarWidth(width) + i, y + 2);
            } else {
                graphics.drawLine(x + player.leftBarWidth(width) + i, y, x + player.leftBarWidth(width) + i, y + 3);
            }
        }

    }

    /**
     * Paints the full width in the dark colour, then rightBarWidth pixels of fill from the left.
     */
    private void drawProgress(int x, int y, int width) {
        graphics.setColor(6044716);
        graphics.fillRect(x, y, width, 4);
        graphics.setColor(2881830);
        graphics.fillRect(x, y, player.rightBarWidth(width), 4);
    }

    private void checkEnd() {
        switch (gameState.levelIndex) {
            case 11:
                // Level 11 ends the game as soon as its actor list is empty.
                if (actors.size() == 0) {
                    setScene(sceneEnding);
                }
                break;
            default:
                break;
        }

        // Death on level 7 or above revives the player with at least 1 hp and starts a level
        // change, with route 8 on level 7 and route 1 elsewhere. Below level 7, death unloads the
        // game and returns to the title.
        if (player.isDead()) {
            if (gameState.levelIndex >= 7) {
                player.restoreStats();
                player.setAction((byte) 0);
                if (player.hp < 1) {
                    player.hp = 1;
                }

                if (gameState.levelIndex == 7) {
                    startScene((byte) 8, modeLoad);
                } else {
                    startScene((byte) 1, modeLoad);
                }
            } else {
                startScene((byte) 0, modeMenu);
            }
        }

    }

    /**
     * A request made while a shake is running is ignored.
     */
    public static void startShake(int frames) {
        if (shaking) {
        } else {
            shaking = true;
            shakeCounter = 0;
            shakeFrames = frames;
        }
    }

    /**
     * Cycles white, black and an untouched frame over the whole screen. A request for 5 frames
     * runs 6 frames: white at counts 0 and 3, black at 1 and 4.
     */
    public void updateShake() {
        if (!shaking) {
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (shakeCounter % 3 == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (shakeCounter % 3 == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else if (shakeCounter % 3 == 2) {
            }

            ++shakeCounter;
            if (shakeCounter > shakeFrames) {
                shaking = false;
            }

        }
    }

    /**
     * Framed box with an optional label: 1 draws a centred confirm label, 2 a back label at the
     * bottom right.
     */
    public static void drawButton(int x, int y, int width, int height, byte buttons) {
        GameUtils.drawFramedRect(15187846, 4794408, x, y, width, height, graphics);
        switch (buttons) {
            case 1:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + width / 2, y + height - 6, anchorBottomCenter);
                break;
            case 2:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("返回", x + width - 4, y + height - 6, anchorBottomRight);
                break;
            default:
                break;
        }

    }

    /**
     * Chooses one of three layouts from the text's pixel width, then adds button labels: 1
     * confirm, 2 back, 3 both.
     */
    public static void drawTextBox(int x, int y, int width, int height, String text, byte buttons) {
        GameUtils.drawFramedRect(15187846, 4794408, x, y, width, height, graphics);
        int textWidth = uiFont.stringWidth(text);
        // Text that fits on one line inside the 4-pixel borders is drawn centred.
        if (textWidth <= width - 8) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(0);
            graphics.drawString(text, x + width / 2, y + height / 2 + fontHeight / 2, anchorBottomCenter);
        } else if (textWidth / (width - 8) + 1 <= (height - 8) / fontHeight) {
            graphics.setClip(x, y, width, height);
            GameUtils.drawWrappedText(0, text, (short) (width - 10), (short) (x + 6), (short) (y + 6), (short) 0, graphics, uiFont);
        } else {
            graphics.setClip(x + 4, y + 4, width - 8, height - 8);
            GameUtils.drawWrappedText(0, text, (short) (width - 10), (short) (x + 6), (short) (y + height - scrollStep - 4), (short) 0, graphics, uiFont);
            if (scrollStep < 2 * (textWidth / (width - 8) + 1) * fontHeight + 10) {
                scrollStep += 2;
            } else {
                scrollStep = 0;
            }
        }

        switch (buttons) {
            case 1:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + width / 2, y + height - 6, anchorBottomCenter);
                break;
            case 2:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("返回", x + width - 4, y + height - 6, anchorBottomRight);
                break;
            case 3:
                graphics.setClip(x, y, width, height);
                graphics.setColor(0);
                graphics.drawString("确定", x + 4, y + height - 6, anchorBottomLeft);
                graphics.drawString("返回", x + width - 4, y + height - 6, anchorBottomRight);
                break;
            default:
                break;
        }

    }
}
