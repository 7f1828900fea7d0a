/*
 * Holds one game level's data: monster spawn tables, per-level tile-layer frame tables, a
 * collision grid, and the camera, shake and spawn state that works on them. loadLevel reads the
 * collision grid for the current levelIndex. For levels 7 and up it also builds the tile sprite
 * and copies that level's layer row. render then draws three layers at different camera offsets
 * and adds the primitive scenery for levels 0 to 6. followTarget moves the camera toward a target
 * and clamps it to the world size taken from the collision grid, so a grid must be loaded before
 * it runs. loadSpawns turns five-short spawn records into MonsterActor objects in
 * GameCanvas.actors. shakeX, shakeY, cameraLocked, levelComplete and lastSpawnKind are static, so
 * every Level instance shares them.
 */
import game.engine.res.DigitSprite;
import game.engine.res.MapLoader;
import javax.microedition.lcdui.Graphics;

/**
 * levelIndex selects the row in each per-level table and the collision grid, so changing it means
 * calling loadLevel and loadSpawns again.
 */
public class Level {
    /**
     * Built from image 6 of a map archive and drawn one frame per layer; it stays null until
     * loadLevel handles a level of 7 or more, and is created only while null.
     */
    public DigitSprite tileLayer;
    int tileColIndex;
    int tileRowIndex;

    // 绘制时使用的基准像素偏移（X、Y）
    private static int baseCameraX = 1048;
    private static int baseCameraY = 1048;

    public boolean restartRequested = false;

    // 当前关卡不同层的瓦片索引数组
    private int[] layerTileIds;

    /**
     * Set by startShake and cleared by updateShake on the fifth step; render advances the shake
     * only while this is true.
     */
    public boolean animating = false;
    /**
     * Counts shake steps from 0; updateShake reads it modulo 5 and then increments it.
     */
    public int frameCounter = 0;

    /**
     * Reset to false by loadSpawns each time a level's monsters are created.
     */
    public static boolean levelComplete = false;
    /**
     * Stays -1 until spawnSprite stores the kind of the monster it last added.
     */
    public static byte lastSpawnKind = -1;

    /**
     * Read only to derive screenMargin.
     */
    private final byte headerHeight;
    /**
     * Horizontal distance from a screen edge at which followTarget holds its target, e.g. a
     * 240-pixel screen gives (240 - 40) / 2 = 100.
     */
    private final int screenMargin;
    private final byte baseOffsetY;
    private final byte tileRowHeight;
    private final byte tileStep;
    /**
     * Written by updateShake and added only to the foreground and theme offsets in render; it
     * stays 0 when no shake is running.
     */
    static int shakeX;

    static int shakeY;

    /**
     * When true, followTarget leaves cameraX alone. clampCamera sets it and clears it, and
     * vertical following continues either way.
     */
    static boolean cameraLocked = false;



    // =========================================================================
    // 怪物生成数据
    // 格式：每组5个值 {列, 行, 类型, 参数, 0}
    // 列/行为瓦片坐标
    // =========================================================================
    protected short[][] spawnData;
    /**
     * Copy of spawnData[levelIndex] made by loadSpawns, read five shorts per monster; it is empty
     * until loadSpawns runs.
     */
    private short[] activeSpawns;

    public byte getTileWidth() {
        return tileWidth;
    }

    public byte getTileHeight() {
        return tileHeight;
    }

    public short getCameraX() {
        return cameraX;
    }

    public short getCameraY() {
        return cameraY;
    }

    /**
     * Fills the per-level tables indexed by levelIndex; each table has 15 rows (levels 0 to 14),
     * and every spawn row must hold a multiple of five shorts because loadSpawns reads whole
     * records.
     */
    public Level() {
        headerHeight = 40;
        // Depends on GameCanvas.screenWidth being set before a Level is constructed, since the
        // margin is fixed here and never recomputed.
        screenMargin = (GameCanvas.screenWidth - headerHeight) / 2;
        baseOffsetY = 0;
        tileRowHeight = 12;
        tileStep = 8;

        // =====================================================================
        // 怪物生成数据初始化：每关一个数组
        // =====================================================================
        spawnData = new short[][]{
                {
                        10, 8,  6, 10, 0,
                        14, 8,  6, 10, 0,
                        18, 4,  6, 10, 0,
                        22, 4,  6, 10, 0,
                        32, 4,  6, 10, 0,
                        36, 4,  6, 10, 0,
                        40, 4,  6, 10, 0,
                        48, 4,  6, 10, 0,
                        56, 4,  6, 10, 0,
                        62, 4,  6, 10, 0,
                        64, 4,  6, 10, 0,
                        70, 4,  6, 10, 0,
                        72, 4,  6, 10, 0,
                        80, 4,  6, 10, 0,
                        86, 4,  6, 10, 0,
                        88, 4,  6, 10, 0,
                        90, 4,  6, 10, 0
                },
                {
                        6,  8,  6, 10, 0,
                        10, 8,  6, 10, 0,
                        15, 8,  6, 10, 0,
                        20, 8,  6, 10, 0,
                        30, 8,  6, 10, 0,
                        36, 8,  6, 10, 0,
                        42, 8,  6, 10, 0,
                        50, 8,  6, 10, 0,
                        56, 8,  6, 10, 0,
                        60, 8,  6, 10, 0,
                        62, 8,  6, 10, 0,
                        66, 8,  6, 10, 0,
                        70, 8,  6, 10, 0
                },
                {
                        8,  6,  6, 10, 0,
                        12, 6,  6, 10, 0,
                        16, 6,  6, 10, 0,
                        20, 6,  6, 10, 0,
                        24, 6,  6, 10, 0,
                        30, 6,  6, 10, 0,
                        34, 6,  6, 10, 0,
                        40, 6,  6, 10, 0,
                        46, 6,  6, 10, 0,
                        48, 6,  6, 10, 0,
                        52, 6,  6, 10, 0,
                        62, 6,  6, 10, 0,
                        66, 6,  6, 10, 0,
                        68, 6,  6, 10, 0,
                        70, 6,  6, 10, 0
                },
                {
                        4,  8,  6, 10, 0,
                        12, 6,  6, 10, 0,
                        16, 6,  6, 10, 0,
                        20, 6,  6, 10, 0,
                        24, 6,  6, 10, 0,
                        28, 6,  6, 10, 0,
                        32, 6,  6, 10, 0,
                        40, 6,  6, 10, 0,
                        46, 6,  6, 10, 0,
                        50, 6,  6, 10, 0,
                        54, 6,  6, 10, 0,
                        58, 6,  6, 10, 0,
                        62, 6,  6, 10, 0,
                        64, 6,  6, 10, 0,
                        72, 6,  6, 10, 0,
                        76, 6,  6, 10, 0,
                        80, 6,  6, 10, 0,
                        88, 6,  6, 10, 0,
                        90, 6,  6, 10, 0
                },
                {
                        4,  8,  6, 10, 0,
                        6,  8,  6, 10, 0,
                        10, 8,  6, 10, 0,
                        20, 8,  6, 10, 0,
                        22, 8,  6, 10, 0,
                        26, 8,  6, 10, 0,
                        28, 8,  6, 10, 0,
                        36, 3,  6, 10, 0,
                        42, 3,  6, 10, 0,
                        46, 3,  6, 10, 0

                },
                new short[0],
                new short[0],
                {
                        22, 7,  5, 33, 0,
                        29, 7,  5, 34, 0,
                        42, 7,  5, 36, 0,
                        51, 7,  5, 37, 0
                },
                {
                        6,  10, 1, 15, 0,
                        8,  10, 1, 15, 0,
                        18, 10, 1, 15, 0,
                        20, 10, 1, 15, 0,
                        30, 10, 1, 15, 0,
                        32, 10, 1, 15, 0,
                        42, 10, 1, 15, 0,
                        44, 10, 1, 15, 0,
                        52, 10, 1, 15, 0,
                        56, 10, 1, 15, 0,
                        62, 10, 1, 15, 0,
                        64, 10, 1, 15, 0,
                        74, 10, 1, 15, 0,
                        76, 10, 1, 15, 0,
                        86, 10, 1, 15, 0,
                        88, 10, 1, 15, 0
                },
                {
                        8,  4,  2, 15, 0,
                        15, 4,  2, 15, 0,
                        22, 4,  2, 15, 0,
                        29, 4,  2, 15, 0,
                        35, 4,  2, 15, 0,
                        40, 4,  2, 15, 0,
                        40, 4,  2, 15, 0,
                        48, 4,  2, 15, 0,
                        50, 4,  2, 15, 0,
                        52, 4,  2, 15, 0,
                        54, 4,  2, 15, 0,
                        60, 4,  2, 15, 0,
                        64, 4,  2, 15, 0,
                        66, 4,  2, 15, 0,
                        72, 4,  2, 15, 0,
                        75, 4,  2, 15, 0,
                        76, 4,  2, 15, 0
                },
                {
                        80, 4,  2, 18, 0,
                        8,  4,  3, 15, 0,
                        10, 4,  3, 15, 0,
                        12, 4,  4, 15, 0,
                        14, 4,  3, 15, 0,
                        18, 4,  3, 15, 0,
                        20, 4,  4, 15, 0,
                        22, 4,  3, 15, 0,
                        26, 4,  3, 15, 0,
                        31, 4,  3, 15, 0,
                        35, 4,  3, 15, 0,
                        50, 4,  4, 15, 0,
                        58, 4,  3, 15, 0,
                        66, 4,  4, 15, 0
                },
                {
                        10, 8, 10, 15, 0,
                        20, 8, 10, 15, 0,
                        30, 8, 10, 15, 0,
                        40, 8, 10, 15, 0,
                        50, 8, 10, 15, 0,
                        60, 8, 10, 15, 0,
                        70, 8, 10, 15, 0,
                        80, 8, 10, 15, 0,
                        90, 8, 5, 18, 0
                },
                new short[0],
                new short[0],
                new short[0]
        };

        // Left empty until loadSpawns copies the current level's row.
        activeSpawns = new short[0];

        // =====================================================================
        // 瓦片尺寸（像素）
        // =====================================================================
        tileWidth = 16;
        // Used for world size in getPixelWidth and getPixelHeight; loadSpawns and spawnSprite
        // convert tiles to pixels with a literal 16, so both must change together.
        tileHeight = 16;

        // 当前关卡索引（0起始）
        levelIndex = 0;

        // =====================================================================
        // 图层映射表：每关一个数组，按层索引取瓦片编号，-1 表示该层不绘制
        // =====================================================================
        layerTable = new int[][]{
                {
                        -1, 1, 1, -1, 4, 4,
                        2, 1, 1, -1, 4, 4,
                        -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 4, 4,
                        7, 1, 1, -1, 4, 4,
                        -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 4, 4,
                        12, 1, 1, -1, 1, 1,
                        -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 4, 4,
                        17, 1, 1, -1, 4, 4,
                        -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 4, 4,
                        22, 1, 1, -1, 1, 1,
                        -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 1, 1,
                        0, 1, 1, -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 1, 1,
                        1, 1, 1, -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 1, 1,
                        1, 1, 1, -1, 1, 1,
                        -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 8, 1,
                        2, 1, 1, -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 8, 1,
                        2, 8, 1, -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 8, 1,
                        2, 8, 1, -1, 1, 1
                },
                {
                        -1, 1, 1, -1, 1, 1,
                        1, 4, 4, -1, 1, 1
                },
                new int[0],
                new int[0],
                new int[0]
        };

        // 碰撞数据：[行][列]，在 loadCollisionData 中加载
        collisionMap = new byte[0][];
    }

    // =========================================================================
    // 释放当前关卡地图资源
    // =========================================================================
    public void unloadMap(MapLoader loader) {
        // Only the sprite reference is dropped and the loader argument is not read; layerTileIds
        // and collisionMap stay, and the next loadLevel builds a new sprite because it creates one
        // only when tileLayer is null.
        tileLayer = null;
    }

    /**
     * After this, getPixelWidth, getPixelHeight and drawLayer for levels 7 and up need loadLevel
     * to run again before use.
     */
    public void clearMapData() {
        tileLayer = null;
        layerTileIds = null;
        collisionMap = null;
    }

    // =========================================================================
    // 初始化并加载关卡所需资源（地图图片、瓷砖、碰撞数据）
    // =========================================================================
    public void loadLevel(MapLoader loader) {
        // Runs for every level, including those below 7, so the world bounds used by followTarget
        // exist even for levels drawn only with primitives.
        loadCollisionData(loader);
        // Levels below 7 stop after the collision grid; tileLayer and layerTileIds keep whatever
        // they held, which is why drawLayer tests levelIndex first.
        if (levelIndex < 7) {
            return;
        }
        try {
            // 根据关卡加载对应地图资源
            switch (levelIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    loader.open("/map0");
                    if (tileLayer == null) {
                        tileLayer = new DigitSprite(loader, 0);
                        tileLayer.setImage(loader.getImage(6));
                    }
                    loader.close();
                case 5:
                case 6:
                    loader.open("/map2");
                    if (tileLayer == null) {
                        tileLayer = new DigitSprite(loader, 0);
                        tileLayer.setImage(loader.getImage(6));
                    }
                    loader.close();
                    break;
                case 7:
                    loader.open("/map3");
                    if (tileLayer == null) {
                        tileLayer = new DigitSprite(loader, 0);
                        tileLayer.setImage(loader.getImage(6));
                    }
                    loader.close();
                    break;
                case 8:
                case 9:
                case 10:
                    loader.open("/map4");
                    if (tileLayer == null) {
                        tileLayer = new DigitSprite(loader, 0);
                        tileLayer.setImage(loader.getImage(6));
                    }
                    loader.close();
                    break;
                case 11:
                    loader.open("/map5");
                    if (tileLayer == null) {
                        tileLayer = new DigitSprite(loader, 0);
                        tileLayer.setImage(loader.getImage(6));
                    }
                    loader.close();
                    break;
                default:
                    break;
            }
            // 复制当前关卡的瓦片索引配置
            layerTileIds = new int[layerTable[levelIndex].length];
            System.arraycopy(layerTable[levelIndex], 0, layerTileIds, 0, layerTable[levelIndex].length);
        } catch (Exception e) {
            GameUtils.logMessage("导入地图图片时出错关卡：" + levelIndex);
            e.printStackTrace();
        }
    }

    // =========================================================================
    // 加载当前关卡的碰撞数据
    // =========================================================================
    private void loadCollisionData(MapLoader loader) {
        // The /crashData archive holds one grid per level, fetched by levelIndex as [row][column];
        // its row count and first-row length fix the world size used by the camera clamp.
        collisionMap = null;
        loader.open("/crashData");
        collisionMap = loader.getGrid(levelIndex);
        loader.close();
    }

    /**
     * Calls made while a shake is running are ignored, so a shake cannot restart mid-cycle;
     * otherwise the counter restarts at step 0.
     */
    public void startShake() {
        if (animating) {
            // 忽略重复调用
            return;
        }
        animating = true; // 开启动画
        frameCounter = 0;       // 初始化帧计数器
    }

    /**
     * Runs a five-step cycle, one step per render: step 0 gives (-4, 2), 1 gives (0, -2), 2 gives
     * (-2, 2), 3 gives (0, -2), and step 4 zeroes both and ends the shake. The counter then stays
     * past 4 until startShake resets it.
     */
    public void updateShake() {
        // 模拟震动效果
        if (frameCounter % 5 == 0) {
            shakeX = -4;
            shakeY = 2;
        } else if (frameCounter % 5 == 1) {
            shakeX = 0;
            shakeY = -2;
        } else if (frameCounter % 5 == 2) {
            shakeX = -2;
            shakeY = 2;
        } else if (frameCounter % 5 == 3) {
            shakeX = 0;
            shakeY = -2;
        } else {
            // Clearing animating here stops render from calling this method again, so the offsets
            // stay at zero.
            animating = false; // 结束动画
            shakeX = 0;
            shakeY = 0;
        }

        // Incremented after the offsets are chosen, so the step used on this call is the counter's
        // value on entry.
        frameCounter++;
    }

    // =========================================================================
    // 绘制入口：按顺序绘制背景、中间层、前景和遮罩
    // =========================================================================
    public void render(Graphics canvas) {
        // drawBackground 使用 cameraX/3 视差
        drawBackground(canvas, -cameraX / 3 + baseCameraX, -cameraY + baseCameraY + 2);
        // The midground moves at full camera speed and the background at one third; e.g. cameraX
        // 300 puts the background at -100 + 1048 = 948 and the midground at 748, both shifted 2
        // pixels down.
        drawMidground(canvas, -cameraX + baseCameraX, -cameraY + baseCameraY + 2);
        // 前景层叠加震动偏移
        drawForeground(canvas, -cameraX + shakeX + baseCameraX, -cameraY + shakeY + baseCameraY);
        // Drawn after the foreground, so anything added to drawOverlay appears above all layers.
        drawOverlay(canvas);
        // The shake is advanced after drawing, so the offsets set now appear on the next frame;
        // the first frame after startShake still draws with zero offsets.
        if (animating) {
            updateShake();
        }
    }

    // =========================================================================
    // 背景层绘制：底色填充后绘制第0层
    // =========================================================================
    private void drawBackground(Graphics canvas, int x, int y) {
        // Fills the screen with a per-level color before layer 0. Levels 0 to 4 get a sky area and
        // a 40-pixel band at the bottom; levels 8 to 10 and 12 to 14 fall to black.
        switch (levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // The two fills split the screen at screenHeight - 40, so together they cover it
                // with no gap.
                GameUtils.drawFramedRect(0x7BC8E8, 0x7BC8E8, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 40, canvas);
                GameUtils.drawFramedRect(0x613529, 0x613529, 0, GameCanvas.screenHeight - 40, GameCanvas.screenWidth, 40, canvas);
                break;
            case 5:
            case 6:
                GameUtils.drawFramedRect(0x3E4E3E, 0x3E4E3E, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, canvas);
                break;
            case 7:
                GameUtils.drawFramedRect(0x7BC8E8, 0x7BC8E8, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, canvas);
                break;
            case 11:
                GameUtils.drawFramedRect(0xB3D0A5, 0xB3D0A5, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, canvas);
                break;
            default:
                GameUtils.drawFramedRect(0x000000, 0x000000, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, canvas);
                break;
        }
        // For levels below 7 drawLayer returns at once, so only the color fill is visible from
        // this method.
        drawLayer(canvas, x, y, 0);
    }

    // =========================================================================
    // 中间层绘制：第3层
    // =========================================================================
    private void drawMidground(Graphics canvas, int x, int y) {
        // Layer 3 of layerTileIds; a -1 entry there draws nothing.
        drawLayer(canvas, x, y, 3);
    }

    // =========================================================================
    // 前景层绘制：第6层及按关卡绘制的地形
    // =========================================================================
    private void drawForeground(Graphics canvas, int x, int y) {
        // Layer 6 is drawn before the theme, so primitive scenery appears above it.
        drawLayer(canvas, x, y, 6);
        // Removing the base offsets gives drawTheme -cameraX + shakeX horizontally and -cameraY +
        // shakeY + 128 vertically; drawTheme adds 16 more, so with cameraY 0 and no shake the
        // ground top is at screen y 144.
        drawTheme(canvas, x - baseCameraX, y - baseCameraY + 128);
    }

    // =========================================================================
    // 绘制指定索引的图层精灵（索引为-1时跳过）
    // =========================================================================
    private void drawLayer(Graphics canvas, int x, int y, int layer) {
        // The levelIndex check must come first, because layerTileIds is not set for levels below
        // 7. Levels 12 to 14 have no layer entries at all.
        if (levelIndex < 7 || layer >= layerTileIds.length || layerTileIds[layer] == -1) {
            return;
        }
        // The frame number comes from the level's layer row, e.g. level 7 draws frame 1 for layer
        // 6.
        tileLayer.drawFrame(x, y, layerTileIds[layer], 0, 0, canvas);
    }

    // =========================================================================
    // 按关卡绘制用图形原语构成的地形
    // =========================================================================
    private void drawTheme(Graphics canvas, int scrollX, int scrollY) {
        canvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Every scene below treats ty as the top of its 48-pixel ground band.
        int ty = scrollY + 16;
        // Only levels 0 to 6 have primitive scenery; later levels rely on the tile-sprite layers.
        switch (levelIndex) {
            case 0:
                drawGrassScene(canvas, scrollX, ty);
                break;
            case 1:
                drawSimpleScene(canvas, scrollX, ty);
                break;
            case 2:
                drawPlainScene(canvas, scrollX, ty);
                break;
            case 3:
                drawTownScene(canvas, scrollX, ty);
                break;
            case 4:
                drawStoneScene(canvas, scrollX, ty);
                break;
            case 5:
                drawGroundStrip(canvas, scrollX, ty);
                break;
            case 6:
                drawSeaScene(canvas, scrollX, ty);
                break;
            default:
                break;
        }
    }

    // =========================================================================
    // 各关场景绘制（drawTheme 的子方法）
    // =========================================================================

    // 地面 + 平台 + 斜线装饰 + 网格纹理
    private void drawGrassScene(Graphics canvas, int scrollX, int groundY) {
        canvas.setColor(0xBD6F39);
        // A 48-pixel ground band across the full screen width, independent of scroll.
        canvas.fillRect(0, groundY, GameCanvas.screenWidth, 48);

        // 平台
        canvas.setColor(0x613529);
        // drawCappedBar spans x to x + w + h, so the first bar covers world x 384 to 864, which is
        // where the second spike group starts.
        drawCappedBar(scrollX + 384, groundY + 16, 448, 32, canvas);
        drawCappedBar(scrollX + 1312, groundY + 16, 176, 32, canvas);
        canvas.setColor(0xBD6F39);
        // The lighter bar sits 32 pixels above the ground top at the same x ranges as the darker
        // ones, forming the upper face.
        drawCappedBar(scrollX + 384, groundY - 32, 448, 32, canvas);
        drawCappedBar(scrollX + 1312, groundY - 32, 176, 32, canvas);

        // 斜线装饰
        drawSpikes(scrollX + 384, groundY, canvas, 0);
        drawSpikes(scrollX + 864, groundY, canvas, 1);
        drawSpikes(scrollX + 1312, groundY, canvas, 0);

        // 网格纹理
        int tileW = 32;
        int tileH = 12;
        int tileX = scrollX % tileW;
        // -scrollX is the camera position (plus any shake), and the thresholds are tested from
        // high to low, so the first match wins. For example, cameraX 600 selects the 576 branch:
        // grids at world 608 on the upper level and 864 on the ground. Each grid covers 7 × 32 =
        // 224 pixels.
        if (-scrollX >= 1088) {
            drawGrid(scrollX + 1088, groundY, tileW, tileH, canvas, 0);
            drawGrid(scrollX + 1344, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 864) {
            // Java's % keeps the sign of scrollX, so scrollX -100 gives -4, aligning the grid to
            // world multiples of 32 across the screen.
            drawGrid(scrollX % tileW, groundY, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 576) {
            drawGrid(scrollX + 608, groundY - 32, tileW, tileH, canvas, 0);
            drawGrid(scrollX + 864, groundY, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 416) {
            drawGrid(scrollX % tileW, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 160) {
            drawGrid(scrollX + 160, groundY, tileW, tileH, canvas, 0);
            drawGrid(scrollX + 416, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 0) {
            drawGrid(scrollX % tileW, groundY, tileW, tileH, canvas, 0);
        }
    }

    // 简单场景：纯色地面 + 网格纹理
    private void drawSimpleScene(Graphics canvas, int scrollX, int groundY) {
        canvas.setColor(0xBD6F39);
        canvas.fillRect(0, groundY, GameCanvas.screenWidth, 48);
        int tileW = 32;
        // A single ground grid 224 pixels wide starting at scrollX % 32, so it repeats as the
        // camera moves.
        drawGrid(scrollX % tileW, groundY, tileW, 12, canvas, 0);
    }

    // 地面 + 长平台 + 斜线装饰 + 网格纹理
    private void drawPlainScene(Graphics canvas, int scrollX, int groundY) {
        canvas.setColor(0xBD6F39);
        canvas.fillRect(0, groundY, GameCanvas.screenWidth, 48);
        canvas.setColor(0x613529);
        // This bar covers world x 64 to 64 + 864 + 32 = 960, matching the right-facing spike group
        // at 960.
        drawCappedBar(scrollX + 64, groundY + 16, 864, 32, canvas);
        canvas.setColor(0xBD6F39);
        drawCappedBar(scrollX + 64, groundY - 32, 864, 32, canvas);

        drawSpikes(scrollX + 64, groundY, canvas, 0);
        drawSpikes(scrollX + 960, groundY, canvas, 1);

        int tileW = 32;
        int tileH = 12;
        int tileX = scrollX % tileW;
        if (-scrollX >= 960) {
            drawGrid(scrollX % tileW, groundY, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 704) {
            drawGrid(scrollX + 704, groundY - 32, tileW, tileH, canvas, 0);
            drawGrid(scrollX + 960, groundY, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 96) {
            drawGrid(scrollX % tileW, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 0) {
            // Near the level start, a 2 × 4 block of 32 × 12 rectangles is drawn from world x 0,
            // so the left 64 pixels of ground get full cell outlines.
            int startX = scrollX;
            canvas.setColor(0x6A4D32);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 4; j++) {
                    canvas.drawRect(startX + i * tileW, groundY + j * tileH, tileW, tileH);
                }
            }
            // The upper-level grid starts at world x 96, just past that rectangle block and the
            // left bar's slope.
            drawGrid(scrollX + 96, groundY - 32, tileW, tileH, canvas, 0);
        }
    }

    // 地面 + 两段平台 + 斜线装饰 + 网格纹理
    private void drawTownScene(Graphics canvas, int scrollX, int groundY) {
        canvas.setColor(0xBD6F39);
        canvas.fillRect(0, groundY, GameCanvas.screenWidth, 48);
        canvas.setColor(0x613529);
        // The bars span world 112 to 608 and 1056 to 1536, the four spike positions used below.
        drawCappedBar(scrollX + 112, groundY + 16, 464, 32, canvas);
        drawCappedBar(scrollX + 1056, groundY + 16, 448, 32, canvas);
        canvas.setColor(0xBD6F39);
        drawCappedBar(scrollX + 112, groundY - 32, 464, 32, canvas);
        drawCappedBar(scrollX + 1056, groundY - 32, 448, 32, canvas);

        drawSpikes(scrollX + 112, groundY, canvas, 0);
        drawSpikes(scrollX + 608, groundY, canvas, 1);
        drawSpikes(scrollX + 1056, groundY, canvas, 0);
        drawSpikes(scrollX + 1536, groundY, canvas, 1);

        int tileW = 32;
        int tileH = 12;
        int tileX = scrollX % tileW;
        if (-scrollX >= 1216) {
            drawGrid(scrollX + 1280, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 1088) {
            drawGrid(scrollX % tileW, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 864) {
            drawGrid(scrollX + 832, groundY, tileW, tileH, canvas, 0);
            drawGrid(scrollX + 1088, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 640) {
            drawGrid(scrollX % tileW, groundY, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 352) {
            drawGrid(scrollX + 352, groundY - 32, tileW, tileH, canvas, 0);
            drawGrid(scrollX + 608, groundY, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 160) {
            drawGrid(scrollX % tileW, groundY - 32, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 0) {
            // Three columns start 16 pixels in, so the outlined cells cover world x 16 to 112, up
            // to the first bar.
            int startX = scrollX;
            canvas.setColor(0x6A4D32);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 4; j++) {
                    canvas.drawRect(startX + i * tileW + 16, groundY + j * tileH, tileW, tileH);
                }
            }
            drawGrid(scrollX + 144, groundY - 32, tileW, tileH, canvas, 0);
        }
    }

    // 纯色地面 + 高台
    private void drawStoneScene(Graphics canvas, int scrollX, int groundY) {
        canvas.setColor(0xBD6F39);
        canvas.fillRect(0, groundY, GameCanvas.screenWidth, 48);
        canvas.setColor(0xBD6F39);
        // A tall light block from world 480 to 880 rises 80 pixels; the darker bar drawn next, 48
        // pixels lower and 304 wide, covers its lower part and spans 480 to 864.
        drawCappedBar(scrollX + 480, groundY - 80, 320, 80, canvas);
        canvas.setColor(0x613529);
        drawCappedBar(scrollX + 480, groundY - 32, 304, 80, canvas);
        drawSpikes(scrollX + 480, groundY, canvas, 0);
        drawSpikes(scrollX + 512, groundY - 32, canvas, 0);

        int tileW = 32;
        int tileH = 12;
        int tileX = scrollX % tileW;
        // Past camera x 256, the grids are fixed at world 256 on the ground and 560 on top of the
        // block; before that, one ground grid scrolls with the camera.
        if (-scrollX >= 256) {
            drawGrid(scrollX + 256, groundY, tileW, tileH, canvas, 0);
            drawGrid(scrollX + 560, groundY - 80, tileW, tileH, canvas, 0);
        } else if (-scrollX >= 0) {
            drawGrid(scrollX % tileW, groundY, tileW, tileH, canvas, 0);
        }
    }

    // 地面条纹场景：两道色带 + 菱形格纹
    private void drawGroundStrip(Graphics canvas, int scrollX, int groundY) {
        // Two bands fill ty + 32 to ty + 64 and ty + 64 to ty + 80; the diamond grid is drawn over
        // the first band.
        canvas.setColor(0xBEAE6A);
        canvas.fillRect(0, groundY + 32, GameCanvas.screenWidth, 32);
        canvas.setColor(0xA53828);
        canvas.fillRect(0, groundY + 64, GameCanvas.screenWidth, 16);
        int tileW = 48;
        // Five diamonds 48 wide cover 240 pixels starting at scrollX % 48.
        drawGrid(scrollX % tileW, groundY, tileW, 16, canvas, 1);
    }

    // 与 drawGroundStrip 相同
    private void drawSeaScene(Graphics canvas, int scrollX, int groundY) {
        // Level 6 draws exactly as level 5 does.
        drawGroundStrip(canvas, scrollX, groundY);
    }

    // =========================================================================
    // 绘制工具：带斜边的梯形块
    // =========================================================================
    // 中间部分为矩形，两侧为三角形
    private void drawCappedBar(int x, int y, int w, int h, Graphics canvas) {
        // 主矩形
        canvas.fillRect(x + h, y, w - h, h);
        // 左侧三角形（竖直边 + 斜边）
        canvas.fillTriangle(x + h, y, x, y + h, x + h, y + h);
        // 右侧三角形（斜边 + 竖直边），X 坐标基于 w 对称
        canvas.fillTriangle(x + w, y, x + w + h, y + h, x + w, y + h);
    }

    // =========================================================================
    // 绘制工具：网格线（多种模式），屏幕宽度小于160时不绘制
    // =========================================================================
    private void drawGrid(int startX, int startY, int cellW, int cellH, Graphics canvas, int mode) {
        // Screens narrower than 160 pixels get no grid lines at all.
        if (GameCanvas.screenWidth < 160) {
            return;
        }

        switch (mode) {
            // 方格（7列×4行）
            case 0:
                canvas.setColor(0x6A4D32);
                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 4; j++) {
                        canvas.drawLine(startX + i * cellW, startY + cellH * j,
                                startX + i * cellW + cellW, startY + cellH * j);
                        canvas.drawLine(startX + i * cellW, startY + cellH * j,
                                startX + i * cellW, startY + cellH * j + cellH);
                    }
                }
                break;

            // 菱形格纹（5列×2行）
            case 1:
                canvas.setColor(0xf5dfc4);
                // The diamonds start 32 pixels below startY, which for drawGroundStrip is the top
                // of the first color band.
                int rowOffset = startY + 32;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 2; j++) {
                        canvas.drawLine(startX + i * cellW, rowOffset + (cellH >> 1) + j * cellH,
                                startX + (cellW >> 1) + i * cellW, rowOffset + j * cellH);
                        canvas.drawLine(startX + i * cellW + (cellW >> 1), rowOffset + j * cellH,
                                startX + cellW + i * cellW, rowOffset + (cellH >> 1) + j * cellH);
                        canvas.drawLine(startX + i * cellW + cellW, rowOffset + (cellH >> 1) + j * cellH,
                                startX + (cellW >> 1) + i * cellW, rowOffset + cellH + j * cellH);
                        canvas.drawLine(startX + i * cellW + (cellW >> 1), rowOffset + cellH + j * cellH,
                                startX + i * cellW, rowOffset + (cellH >> 1) + j * cellH);
                    }
                }
                break;

        }
    }

    // 斜线装饰：direction 为 0 时向右延伸，否则向左
    private void drawSpikes(int x, int y, Graphics canvas, int direction) {
        // The same 160-pixel minimum as drawGrid, so narrow screens draw neither.
        if (GameCanvas.screenWidth < 160) {
            return;
        }

        canvas.setColor(0xF6F2AE);
        int segH = 12;
        if (direction == 0) {
            // 向右
            for (int i = 0; i < 2; i++) {
                canvas.drawLine(x, y + segH * i * 4, x + 32, y - 32 + segH * i * 4);
                canvas.drawLine(x + 16 * i, y - 16 * i, x + 16 * i, y - 16 * i + segH * 4);
            }
        } else {
            // 向左
            for (int i = 0; i < 2; i++) {
                canvas.drawLine(x, y + segH * i * 4, x - 32, y - 32 + segH * i * 4);
                canvas.drawLine(x - 16 * i, y - 16 * i, x - 16 * i, y - 16 * i + segH * 4);
            }
        }
    }

    /**
     * Empty, so render's final drawing step adds nothing.
     */
    private void drawOverlay(Graphics canvas) {
        // 遮罩层占位
    }

    // =========================================================================
    // 摄像机锁定：相机到达边界时锁定水平跟随，玩家回到区间内时解锁
    // =========================================================================
    protected void clampCamera(int leftLimit, int rightLimit) {
        // Reaching or passing either limit locks horizontal following; the unlock test comes
        // after, so it wins if both hold in the same call.
        if (cameraX >= rightLimit || cameraX <= leftLimit) {
            if (!cameraLocked) {
                cameraLocked = true;
            }

        }
        // The unlock window is offset by half the screen and pulled in 20 pixels on each side;
        // e.g. a 240-pixel screen with limits 0 and 1000 unlocks for player x from 140 to 1100.
        if (GameCanvas.player.x <= rightLimit - 20 + GameCanvas.screenWidth / 2
                && GameCanvas.player.x >= leftLimit + 20 + GameCanvas.screenWidth / 2) {
            if (cameraLocked) {
                cameraLocked = false;
            }
        }
    }

    // =========================================================================
    // 摄像机追踪角色：逐帧逼近目标位置
    // =========================================================================
    // targetX/Y：角色世界坐标；facingRight 决定角色在屏幕上的保持位置
    protected final void followTarget(int targetX, int targetY, boolean facingRight) {
        // Facing left, the target is held screenMargin pixels from the right edge; facing right,
        // screenMargin pixels from the left edge. The camera closes the gap at 12 pixels per frame
        // toward the opening side and 8 pixels per frame the other way, and snaps when within 10
        // pixels.
        if (!cameraLocked) {
            // 水平追踪：每帧有限步长逼近
            if (!facingRight) {
                // For example, a 240 screen, margin 100, cameraX 0 and targetX 200 gives 0 + 240 -
                // 100 - 200 = -60, below -10, so cameraX grows by 8 this frame.
                if (cameraX + GameCanvas.screenWidth - screenMargin - targetX > 10) {
                    cameraX -= 12;
                } else if (cameraX + GameCanvas.screenWidth - screenMargin - targetX < -10) {
                    cameraX += 8;
                } else {
                    // The snap is cast to short, so world positions must stay within short range.
                    cameraX = (short) (targetX - GameCanvas.screenWidth + screenMargin);
                }
            } else {
                if (cameraX + screenMargin - targetX > 10) {
                    cameraX -= 8;
                } else if (cameraX + screenMargin - targetX < -10) {
                    cameraX += 12;
                } else {
                    cameraX = (short) (targetX - screenMargin);
                }
            }
        }

        // 垂直追踪：每帧最多移动16像素
        if (cameraY + (GameCanvas.screenHeight >>> 1) + 0 - targetY > 10) {
            cameraY -= 16;
        } else if (cameraY + (GameCanvas.screenHeight >>> 1) + 0 - targetY < -10) {
            cameraY += 16;
        } else {
            cameraY = (short) (targetY - (GameCanvas.screenHeight >>> 1) - 0);
        }

        // 边界限制：左右不越过世界左边界和右边界
        cameraX = (short) Math.max(0, cameraX);
        cameraX = (short) (Math.min(getPixelWidth(), cameraX + GameCanvas.screenWidth) - GameCanvas.screenWidth);

        // 上下也不越过边界
        cameraY = (short) Math.max(0, cameraY);
        cameraY = (short) (Math.min(getPixelHeight(), cameraY + GameCanvas.screenHeight) - GameCanvas.screenHeight);
    }

    // =========================================================================
    // 世界尺寸查询（像素）：由碰撞数组尺寸换算
    // =========================================================================

    // 世界像素宽度 = 碰撞列数 × tileWidth
    public short getPixelWidth() {
        // Needs at least one loaded row; e.g. 100 columns × 16 gives 1600. The short cast wraps at
        // 2048 or more columns.
        return (short) (collisionMap[0].length * tileWidth);
    }

    // 世界像素高度 = 碰撞行数 × tileHeight
    public short getPixelHeight() {
        // The row count of the grid times 16, e.g. 12 rows give 192 pixels.
        return (short) (collisionMap.length * tileHeight);
    }

    // =========================================================================
    // 加载关卡怪物：复制 spawnData[levelIndex] 到 activeSpawns 并逐个生成角色
    // =========================================================================
    public void loadSpawns(MapLoader loader) {
        // Every existing actor is removed first, so this call replaces the whole population with
        // this level's monsters.
        GameCanvas.actors.removeAllElements();
        levelComplete = false;
        // Rows 5, 6 and 12 to 14 are empty, giving no monsters for those levels.
        activeSpawns = new short[spawnData[levelIndex].length];
        System.arraycopy(spawnData[levelIndex], 0, activeSpawns, 0, spawnData[levelIndex].length);
        int count = activeSpawns.length;
        int column = 0, row = 0, type = 0, param = 0, reserved = 0;
        int idx = 0;

        // Each record takes five shorts in the order column, row, type, parameter and fifth value;
        // e.g. level 0's 85 shorts give 17 monsters.
        while (idx < count) {
            column = activeSpawns[idx++];
            row = activeSpawns[idx++];
            type = activeSpawns[idx++];
            param = activeSpawns[idx++];
            reserved = activeSpawns[idx++];
            MonsterActor monster = new MonsterActor();
            // 列×16+8 = 像素X；行×16+16 = 像素Y
            monster.setX((short) (column * 16 + 8));
            monster.setY((short) (row * 16 + 16));
            monster.setMode((byte) param);
            // The first argument is computed from the record array length, so every monster of a
            // level gets the same value; e.g. 85 shorts give (85 - 1) / 3 = 28.
            monster.loadSprite((byte) ((count - 1) / 3), monster.getSpriteId(), loader);
            monster.actorType = (byte) type;
            // Called after position, mode, sprite and type are set, and before the monster joins
            // the actor list.
            monster.prepare();
            GameCanvas.actors.addElement(monster);
        }
    }

    /**
     * Adds one monster without clearing the actor list, with its own new MapLoader per call; type
     * is stored directly, and param goes to setMode as in loadSpawns.
     */
    public void spawnSprite(int x, int y, int param, int type, byte kind) {
        MapLoader loader = new MapLoader();
        MonsterActor monster = new MonsterActor();
        // 类型 0 和 10 使用像素坐标，其余使用瓦片坐标
        if (kind == 0 || kind == 10) {
            monster.setX((short) (x));
            monster.setY((short) (y));
        } else {
            // Tile coordinates use the same conversion as loadSpawns, e.g. (3, 5) becomes (56,
            // 96).
            monster.setX((short) (x * 16 + 8));
            monster.setY((short) (y * 16 + 16));
        }

        monster.setMode((byte) param);
        // Unlike loadSpawns, the first sprite argument here is always 0.
        monster.loadSprite((byte) 0, monster.getSpriteId(), loader);
        monster.actorType = (byte) type;
        lastSpawnKind = kind;
        monster.prepare();
        GameCanvas.actors.addElement(monster);

    }

    // =========================================================================
    // 当前关卡索引（0起始）
    // =========================================================================
    public byte levelIndex;

    // =========================================================================
    // 瓦块尺寸常量
    // =========================================================================
    public final byte tileWidth;
    public final byte tileHeight;

    // =========================================================================
    // 摄像机坐标（像素）：相机左上角在世界中的位置
    // =========================================================================
    public short cameraX;
    public short cameraY;

    // 每关的图层瓦片索引表
    private int[][] layerTable;

    // =========================================================================
    // 碰撞数据：[行][列]
    // =========================================================================
    public byte[][] collisionMap;
}
