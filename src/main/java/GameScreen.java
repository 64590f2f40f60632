/*
 * Runs the main game canvas, keeping nearly all game, menu and map state in static fields shared
 * by every instance. The constructor loads the stored options and the first images, and it starts
 * a GameLoopTask thread only when the stored options lead straight to state 8. Options and
 * profiles go through loadRecord and saveRecord under fixed record names. The map is drawn into an
 * off-screen 176x192 image that works as an 11 by 12 ring of 16-pixel tiles: buildMapBuffer fills
 * it once the camera is set, redrawChangedTiles repaints only the strip that scrolls into view,
 * and clampViewport keeps the camera centred on the player inside the map. The header counters are
 * painted onto headerImage by the draw*Display methods, and the release methods drop images and
 * arrays before the screen changes.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Almost every field is static, so separate instances would share one game state; only gfx,
 * gameThread, gameLoop, canBuild and the animation and cursor bytes belong to a single instance.
 */
final class GameScreen extends GameCanvas implements Runnable {
    private static byte tickCounter = 0;
    private static long lastKeyTime = 0L;
    private static Random random;
    /**
     * A value of -1 means no profile is chosen; otherwise it comes from byte 0 of the options
     * record and is appended to "TDSave" to name the save record.
     */
    private static byte saveSlot;
    private static byte[][] boardState = null;
    private static boolean gameLoaded = false;
    private volatile Thread gameThread = null;
    private static long frameTime = 0L;
    private static long elapsedTime = 0L;
    private static long frameCounter = 0L;
    /**
     * Starts at 9. The constructor switches it to 8 only on its thread-starting branch,
     * loadTitleScreen sets 3 and loadMenuScreen sets 5.
     */
    private static byte gameState = 9;
    private static boolean idle = true;
    private byte animDir = 1;
    private byte animStep = 0;
    private byte cursor = 2;
    private static int playerX = 0;
    private static int playerY = 0;
    private boolean canBuild = false;
    private static Actor[] entities = new Actor[0];
    protected static Enemy[] actors = null;
    protected static byte cellSize = 10;
    private static byte barScale = 10;
    private static byte barOffset = 0;
    protected static short baseScore = 10;
    private static byte energyMax = 10;
    private static byte count = 0;
    private static boolean hasUpgrade = false;
    protected static byte bonusPercent = 100;
    private static int barFill = 0;
    private static short bonus = 0;
    protected static boolean flagA = true;
    private static short bestTime = 0;
    private static boolean firstRun = true;
    protected static int coins = 0;
    private static int builtMask = 0;
    private static Tower[] enemies = null;
    private static Tower[] items = null;
    private static short lives = 0;
    private static byte mode = 0;
    private static byte pageIndex = 0;
    private static byte hitCount = 0;
    private static byte gold = 0;
    private static byte stage = 0;
    private static short frameCounter2 = 0;
    private static short highScore = 255;
    private static String statusText = "";
    private static byte cursorX = 0;
    private static byte cursorY = 0;
    private static byte selectedIndex = 0;
    private static byte[][] levelFlags = null;
    private static int experience = 0;
    private static boolean levelComplete = false;
    private static boolean loadingData = false;
    private static byte phase = 0;
    /**
     * Mirrors the map ring buffer as [ring column][ring row], holding the raw map value last drawn
     * into each 16x16 cell so that unchanged cells can be skipped.
     */
    private static short[][] tileCache = null;
    private static byte[] tileAttributes = null;
    private static int mapOffset = 0;
    /**
     * Taken once in the constructor from GameCanvas.getGraphics, so it draws into the canvas's
     * off-screen buffer.
     */
    private final Graphics gfx;
    private static int cameraX = 0;
    private static int cameraY = 0;
    protected static boolean redraw = false;
    private static int loopIndex = 0;
    /**
     * Reused for the title, menu or loading picture, and by buildMapBuffer for the 176x192 mutable
     * map buffer.
     */
    private static Image backgroundImage = null;
    private static Image headerImage = null;
    protected static Image spriteSheet = null;
    private static Image tileSheet = null;
    private static Image bannerImage = null;
    private static Graphics mapGraphics = null;
    private static int bgX = 0;
    private static int bgY = 0;
    private static int startCol = 0;
    private static int startRow = 0;
    private static int endCol = 0;
    private static int endRow = 0;
    private static int drawCol = 0;
    private static int drawRow = 0;
    private static int startColMod = 0;
    private static int tileIndex = 0;
    /**
     * Indexed [column][row]. The low byte is a base tile index into tileSheet; a non-zero high
     * byte adds an overlay tile at index high + mapOffset - 1.
     */
    private static short[][] mapData = null;
    protected static int mapWidth = 0;
    private static int mapHeight = 0;
    private static byte currentLevel = 0;
    private static byte colorIndex = 0;
    private static int loopIndex2 = 0;
    private static int colIndex = 0;
    private static byte selectedIndex2 = 0;
    private static byte[] buildList = new byte[0];
    private static byte[] candidates = new byte[0];
    private static byte menuState = 0;
    private static byte language = 0;
    /**
     * Third byte of the options record; -1 marks that no valid options record was found.
     */
    private static byte ammo = 0;
    private static final byte[][] menuSlots = new byte[][]{
        {48, 8, 2, 91},
        {4, 5},
        {4, 5},
        {1, 9, 6, 53},
        {32, 96, 16},
        {4, 5},
        {4, 5},
        {12, 12, 12, 12},
        {0},
        {82, 66, 80, 87},
        {4, 5}
    };
    private static byte[] dataBuffer = null;
    private static byte drawMode = 1;
    private static final int[] cursorOffsets = new int[]{-12, -12, -28, -12, -44, -12, -60, -12, -76, -12, -92, -12, 86, -12, 68, -12, 52, -12, 36, -12, 20, -12, 4, -12};
    private static int menuX = 66;
    private static int barY = 88;
    private static byte pendingAction = -1;
    private static byte prevAction = 0;
    private static byte lastAction = 0;
    private static byte hitSprite = -1;
    private static byte hitItem = -1;
    private static boolean gameOver = false;
    private static byte dirtyFlag = -1;
    private static byte hoveredItem = -1;
    private static int loadCount = 0;
    private static byte[] saveBuffer = null;
    private static final short[] waveTable = new short[]{5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343, 16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947, -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561, 3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061, 24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863, -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317, 2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701, 18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192, -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221, 8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813};
    private static byte[][] dialogData = new byte[7][0];
    private static byte[][] bannerTexts = new byte[44][0];
    private static byte[][] frames6a = new byte[6][0];
    private static byte[][] frames6b = new byte[6][0];
    private static byte[][] frames13 = new byte[13][0];
    private static byte[][] frames5 = new byte[5][0];
    private static byte[][] enemyData = new byte[22][0];
    private static byte[][] creditLines = new byte[29][0];
    private static byte[][] frames34 = new byte[34][0];
    private static byte[][] effectData = new byte[8][0];
    protected static byte[][] backgroundData = new byte[3][0];
    private static byte errorCode = -1;
    private static byte dirState = 0;
    private static int colCounter = 0;
    private static int rowCounter = 0;
    private static Effect[] effects = null;
    private static Effect[] effectsTemp = null;
    private static int lastRandom = 0;
    private static int minIndex = 0;
    private static Actor currentSprite = null;
    private static int frameTimer = 0;
    private static String codeText = null;
    private static short highScore2 = 0;
    /**
     * The first column of each row equals its row index, and the row count of 12 caps currentLevel
     * in loadMenuScreen.
     */
    private static short[][] levelTable = new short[][]{
        {0, 116, 71},
        {1, 94, 87},
        {2, 108, 102},
        {3, 123, 108},
        {4, 108, 126},
        {5, 81, 115},
        {6, 33, 73},
        {7, 46, 48},
        {8, 63, 37},
        {9, 23, 22},
        {10, 8, 57},
        {11, 9, 98}
    };
    private static final byte[] directionTable = new byte[]{
        0, 1, 4, 6, 0, 1, 4, 6, 0, 1,
        4, 6, 0, 1, 4, 6, 0, 1, 4, 6,
        1, 2, 3, 4, 0, 2, 5, 6, 1, 2,
        5, 6, 2, 3, 4, 5, 2, 3, 4, 6,
        0, 1, 3, 5, 0, 2, 4, 6
    };
    private static byte[][] cachedFrames = null;
    private static boolean hasBonusA = false;
    private static boolean gameOver2 = false;
    private static byte bonusA = 0;
    private static byte bonusB = 0;
    private static int animTimerA = 0;
    private static int animTimerB = 0;
    private static int animTimerC = 0;
    private static int animTimerD = 0;
    private static int animTimerE = 0;
    private static int animTimerF = 0;
    private static int animTimerG = 0;
    private static int animTimerH = 0;
    private static int animTimerI = 0;
    private static Player music;
    private static int currentTrack;
    private static boolean musicStarted;
    /**
     * Second byte of the options record, defaulting to 60. It is written as a signed byte but read
     * back with & 255, so values 0 to 255 survive the round trip.
     */
    private static int difficulty;
    private static int bonusLimit;
    private static byte nextLevel;
    private Runnable gameLoop;

    GameScreen() {
        // Passing false keeps key events unsuppressed, so the usual key callbacks still fire.
        super(false);
        this.gfx = this.getGraphics();
        this.gameLoop = new GameLoopTask(this);
        this.setFullScreenMode(true);
        // Options must be read first, because the branches below test ammo and difficulty.
        loadOptions();
        gameState = 9;
        // No valid options record: gameState stays 9 with menuState 0.
        if (ammo == -1) {
            menuState = 0;
        } else if (difficulty > 0) {
            // Options exist with a positive difficulty: gameState stays 9 and no thread is started
            // here.
            menuState = 1;
            language = 1;
        } else {
            // Only this branch, reached when difficulty is 0 or below, starts the loop thread from
            // the constructor.
            gameState = 8;
            idle = true;
            menuState = 0;
            language = 0;
            barFill = 0;
            nextLevel = 0;
            (new Thread(this.gameLoop)).start();
        }

        try {
            backgroundImage = null;
            spriteSheet = Image.createImage("/sys.png");
            // The branch above chooses the picture: state 9 loads /t.png and state 8 loads /l.png.
            // A missing resource is swallowed, leaving backgroundImage null while spriteSheet may
            // already be set.
            if (gameState == 9) {
                backgroundImage = Image.createImage("/t.png");
            } else {
                backgroundImage = Image.createImage("/l.png");
            }
        } catch (IOException ignored) {
        }

        lastKeyTime = System.currentTimeMillis();
        redraw = true;
    }

    // True when the first byte of the current slot's save record equals the given value.
    private static boolean isSaveVersion(int version) {
        byte[] record;
        // The record name comes from the current slot, for example slot 2 gives "TDSave2"; & 255
        // compares the first byte as an unsigned value, and a missing record gives false.
        return (record = loadRecord(new StringBuffer().append("TDSave").append(saveSlot).toString(), 0)) != null && (record[0] & 255) == version;
    }

    private static final synchronized void loadOptions() {
        byte[] options;
        // Only a record of exactly three bytes is accepted; anything else resets saveSlot and ammo
        // to -1 and leaves difficulty at its current value.
        if ((options = loadRecord("VDBTOptions", 0)) != null && options.length == 3) {
            saveSlot = options[0];
            difficulty = options[1] & 255;
            ammo = options[2];
            applyVolume();
        } else {
            ammo = -1;
            saveSlot = -1;
            applyVolume();
        }

    }

    private static final synchronized void saveOptions() {
        byte[] options;
        (options = new byte[3])[0] = saveSlot;
        options[1] = (byte)difficulty;
        options[2] = ammo;
        saveRecord("VDBTOptions", options, 0, options.length, true, 1);
    }

    /**
     * Drops every level-scoped image, array and counter so the old level can be collected. barFill
     * is left at 30 and redraw is raised so the next frame repaints.
     */
    private static final void releaseGameData() {
        barFill = 30;
        redraw = true;
        backgroundImage = null;
        tileSheet = null;
        headerImage = null;
        bannerImage = null;
        tileCache = null;
        mapData = null;
        tileAttributes = null;
        mapGraphics = null;
        actors = null;
        entities = null;
        // Set to empty arrays rather than left null, matching the initial field values.
        entities = new Actor[0];
        enemies = null;
        items = null;
        levelFlags = null;
        if (effects != null) {
            effects = null;
        }

        buildList = null;
        buildList = new byte[0];
        candidates = null;
        candidates = new byte[0];
        lives = 0;
        hitCount = 0;
        stage = 0;
        frameCounter2 = 0;
        loadingData = false;
        bonus = 0;
        hitSprite = -1;
        hitItem = -1;
        hoveredItem = -1;
        dirtyFlag = -1;
        gameOver = false;
        hasBonusA = false;
        bonusA = 0;
        bonusB = 0;
        selectedIndex2 = 0;
        System.gc();
    }

    /**
     * Clears the background, frame cache and menu selection state, and returns menuState and
     * language to 0.
     */
    private static final void unloadMap() {
        backgroundImage = null;
        selectedIndex2 = 0;
        pendingAction = -1;
        frameCounter2 = 0;
        cachedFrames = null;
        language = 0;
        menuState = 0;
        System.gc();
    }

    private static final void releaseBackground() {
        backgroundImage = null;
        selectedIndex2 = 0;
        System.gc();
    }

    /**
     * Switches to the title screen, state 3, and starts track 0. If /t.png fails to load,
     * backgroundImage stays null.
     */
    private static void loadTitleScreen() {
        try {
            backgroundImage = null;
            backgroundImage = Image.createImage("/t.png");
        } catch (IOException ignored) {
        }

        pendingAction = -1;
        language = 0;
        menuState = 0;
        loopIndex = 0;
        playMusic(0);
        gameState = 3;
        redraw = true;
    }

    private static final void loadMenuScreen() {
        try {
            backgroundImage = null;
            backgroundImage = Image.createImage("/m.png");
        } catch (IOException ignored) {
        }

        // A stored profile is loaded only when a slot is chosen and no board is in memory yet.
        if (saveSlot != -1 && boardState == null) {
            loadProfile(saveSlot);
        }

        // Without a board, the menu starts in menuState 1 with fresh counters and four empty
        // levelFlags rows, each filled by loadSlotData for slots 0 to 3.
        if (boardState == null) {
            menuState = 1;
            experience = 0;
            hitCount = 0;
            levelFlags = null;
            levelFlags = new byte[4][0];
            loadSlotData(0);
            loadSlotData(1);
            loadSlotData(2);
            loadSlotData(3);
        } else {
            menuState = -1;
            // Advance to the last level that has a non-zero entry.
            currentLevel = 0;
            // Walks forward while the next level's entry at index 2 * (level + 1) in boardState[1]
            // is non-zero. For example, non-zero entries at indices 2 and 4 with a zero at 6 stop
            // at level 2, and the table length keeps the level at 11 or below.
            while (currentLevel + 1 < levelTable.length && boardState[1][currentLevel + 1 << 1] != 0) {
                ++currentLevel;
            }
        }

        tileIndex = 0;
        pendingAction = -1;
        frameCounter2 = 0;
        playMusic(0);
        gameState = 5;
        redraw = true;
    }

    /**
     * Releases level data, the background and map state, clears the sprite images held by Tower
     * and Effect, and stops music, in that order.
     */
    protected static final void releaseAll() {
        releaseGameData();
        releaseBackground();
        unloadMap();
        Tower.setSprites((Image)null);
        Effect.setSprites((Image)null);
        stopMusic();
    }

    /**
     * Centres the camera on the player's centre (player position + 8) in a 132x160 view, clamped
     * to the map edges, with tiles 16 pixels wide. For example, a 20-column map is 320 pixels
     * wide; playerX 100 gives centre 108 and cameraX = 66 - 108 = -42, while a centre at 254 or
     * beyond pins cameraX at 132 - 320 = -188.
     */
    private static final void clampViewport() {
        // A map no wider than the view never scrolls horizontally.
        if (132 >= mapWidth << 4) {
            cameraX = 0;
        } else if (playerX + 8 <= 66) {
            cameraX = 0;
        } else if (playerX + 8 >= (mapWidth << 4) - 66) {
            cameraX = 132 - (mapWidth << 4);
        } else {
            cameraX = 66 - playerX - 8;
        }

        if (160 >= mapHeight << 4) {
            cameraY = 0;
        } else if (playerY + 8 <= 80) {
            cameraY = 0;
        } else if (playerY + 8 >= (mapHeight << 4) - 80) {
            // Equals 160 minus the map height in pixels, so the bottom edge of the map lines up
            // with the bottom of the view.
            cameraY = 176 - (mapHeight << 4) - 16;
        } else {
            cameraY = 80 - playerY - 8;
        }

    }

    // Redraws the column or row of tiles that scrolled into view; the buffer wraps as an 11x12 ring.
    private static final void redrawChangedTiles(int cols, int rows) {
        // A horizontal scroll repaints whole columns of 12 rows; a vertical scroll repaints rows
        // of 11 columns. When both are non-zero only the column case runs.
        if (cols != 0) {
            startRow = -cameraY >> 4;
            rows = 12;
            if (cols > 0) {
                // Scrolling right targets the rightmost column of the 176-pixel buffer, (-cameraX
                // + 160) >> 4; scrolling left targets the column just before the visible start,
                // and the count is made positive.
                startCol = -cameraX + 176 - 16 >> 4;
            } else {
                startCol = (-cameraX >> 4) - 1;
                cols = -cols;
            }
        } else if (rows != 0) {
            startCol = -cameraX >> 4;
            cols = 11;
            if (rows > 0) {
                startRow = -cameraY + 192 - 16 >> 4;
            } else {
                startRow = (-cameraY >> 4) - 1;
                rows = -rows;
            }
        }

        endCol = startCol + cols;
        endRow = startRow + rows;
        // The strip is clamped to the map, so strips past an edge shrink or become empty.
        if (startCol < 0) {
            startCol = 0;
        }

        if (endCol > mapWidth) {
            endCol = mapWidth;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        if (endRow > mapHeight) {
            endRow = mapHeight;
        }

        // A map cell always lands in ring cell (col % 11, row % 12), so a tile keeps its buffer
        // position however far the camera moves; the inner loops wrap drawCol at 11 and drawRow at
        // 12.
        startColMod = startCol % 11;
        drawRow = startRow % 12;
        rowCounter = startRow;

        while(rowCounter < endRow) {
            if (drawRow == 12) {
                drawRow = 0;
            }

            drawCol = startColMod;

            for(colCounter = startCol; colCounter < endCol; ++drawCol) {
                if (drawCol == 11) {
                    drawCol = 0;
                }

                // Only cells whose stored value changed are redrawn, which keeps a scroll step to
                // one strip of draws.
                if (tileCache[drawCol][drawRow] != mapData[colCounter][rowCounter]) {
                    tileCache[drawCol][drawRow] = mapData[colCounter][rowCounter];
                    tileIndex = mapData[colCounter][rowCounter] & 255;
                    mapGraphics.setClip(drawCol << 4, drawRow << 4, 16, 16);
                    // The tile sheet is 8 tiles wide: index 13 is sheet column 5, row 1. The whole
                    // sheet is drawn shifted by (drawCol - 5, drawRow - 1) tiles, and the clip
                    // leaves only that tile visible. Anchor 20 is TOP | LEFT.
                    mapGraphics.drawImage(tileSheet, drawCol - (tileIndex & 7) << 4, drawRow - (tileIndex >> 3) << 4, 20);
                    tileIndex = mapData[colCounter][rowCounter] >> 8 & 255;
                    if (tileIndex > 0) {
                        tileIndex += mapOffset - 1;
                        // The overlay is drawn when its own attribute has bit 0 set, or when the
                        // base tile's attribute has bit 0 clear.
                        if ((tileAttributes[tileIndex] & 1) == 1 || (tileAttributes[mapData[colCounter][rowCounter] & 255] & 1) != 1) {
                            mapGraphics.setClip(drawCol << 4, drawRow << 4, 16, 16);
                            mapGraphics.drawImage(tileSheet, drawCol - (tileIndex & 7) << 4, drawRow - (tileIndex >> 3) << 4, 20);
                        }
                    }
                }

                ++colCounter;
            }

            ++rowCounter;
            ++drawRow;
        }

    }

    /**
     * Builds the 176x192 mutable map buffer and draws every map tile in the current 11x12 window
     * into its ring cell, using the same tile and overlay rules as redrawChangedTiles. cameraX and
     * cameraY must already be set, for example by clampViewport.
     */
    private static final void buildMapBuffer() {
        backgroundImage = null;
        backgroundImage = Image.createImage(176, 192);
        mapGraphics = backgroundImage.getGraphics();
        tileCache = null;
        tileCache = new short[11][12];

        // Every cache cell starts at -1, so cells outside the clamped window count as not yet
        // drawn when redrawChangedTiles compares them, unless a map value is itself -1.
        for(loopIndex2 = tileCache.length - 1; loopIndex2 != -1; --loopIndex2) {
            for(colIndex = tileCache[0].length - 1; colIndex != -1; --colIndex) {
                tileCache[loopIndex2][colIndex] = -1;
            }
        }

        startCol = -cameraX >> 4;
        startRow = -cameraY >> 4;
        endCol = startCol + 11;
        endRow = startRow + 12;
        if (startCol < 0) {
            startCol = 0;
        }

        if (endCol > mapWidth) {
            endCol = mapWidth;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        if (endRow > mapHeight) {
            endRow = mapHeight;
        }

        startColMod = startCol % 11;
        drawRow = startRow % 12;

        for(int row = startRow; row < endRow; ++row) {
            if (drawRow == 12) {
                drawRow = 0;
            }

            drawCol = startColMod;

            for(int col = startCol; col < endCol; ++col) {
                if (drawCol == 11) {
                    drawCol = 0;
                }

                // The cache is filled in step with drawing, so later scrolls skip cells that
                // already hold the right tile.
                tileCache[drawCol][drawRow] = mapData[col][row];
                tileIndex = mapData[col][row] & 255;
                mapGraphics.setClip(drawCol << 4, drawRow << 4, 16, 16);
                mapGraphics.drawImage(tileSheet, drawCol - (tileIndex & 7) << 4, drawRow - (tileIndex >> 3) << 4, 20);
                tileIndex = mapData[col][row] >> 8 & 255;
                if (tileIndex > 0) {
                    tileIndex += mapOffset - 1;
                    if ((tileAttributes[tileIndex] & 1) == 1 || (tileAttributes[mapData[col][row] & 255] & 1) != 1) {
                        mapGraphics.setClip(drawCol << 4, drawRow << 4, 16, 16);
                        mapGraphics.drawImage(tileSheet, drawCol - (tileIndex & 7) << 4, drawRow - (tileIndex >> 3) << 4, 20);
                    }
                }

                ++drawCol;
            }

            ++drawRow;
        }
    }

    /**
     * Returns true for any cell outside the map and for any base tile whose attribute lacks bit 7.
     * Otherwise it returns true only when there is an overlay (a high byte of 1 or more) whose
     * attribute lacks bit 7. It also overwrites the shared tileIndex field used by the drawing
     * routines.
     */
    static final boolean isTilePassable(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            if ((tileAttributes[mapData[col][row] & 255] & 128) != 0) {
                tileIndex = (mapData[col][row] >> 8 & 255) - 1 + mapOffset;
                // A high byte of 0 gives mapOffset - 1, which fails the first test, so a bit-7
                // base tile with no overlay returns false.
                if (tileIndex >= mapOffset && (tileAttributes[tileIndex] & 128) == 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Appends by copying into a new array one element longer, so each add costs a full copy.
     * effectsTemp is only scratch space and ends null.
     */
    protected static final void addEntity(Effect effect) {
        if (effects == null) {
            effects = new Effect[1];
            effects[0] = effect;
        } else {
            effectsTemp = new Effect[effects.length + 1];
            System.arraycopy(effects, 0, effectsTemp, 0, effects.length);
            effectsTemp[effects.length] = effect;
            effects = null;
            effects = effectsTemp;
            effectsTemp = null;
        }
    }

    protected static final void removeEntity(Effect effect) {
        // An array of zero or one element is simply cleared, without checking which effect it
        // holds.
        if (effects != null && effects.length > 1) {
            // Searches from the end by reference, so with duplicates the last occurrence is
            // removed; the shared loopIndex field is used as the cursor.
            for(loopIndex = effects.length - 1; loopIndex != -1 && effects[loopIndex] != effect; --loopIndex) {
            }

            if (loopIndex != -1) {
                effectsTemp = new Effect[effects.length - 1];
                System.arraycopy(effects, 0, effectsTemp, 0, loopIndex);
                if (loopIndex < effectsTemp.length) {
                    // Closes the gap: removing b from [a, b, c] copies [a], then copies c into
                    // index 1. If the effect is not found, the array is unchanged.
                    System.arraycopy(effects, loopIndex + 1, effectsTemp, loopIndex, effectsTemp.length - loopIndex);
                }

                effects = null;
                effects = effectsTemp;
                effectsTemp = null;
            }
        } else {
            effects = null;
        }
    }

    protected static final void drawHealthBar(int value) {
        // The value is cast to a byte, so values above 127 wrap to negative.
        cellSize = (byte)value;
        if (headerImage != null) {
            Graphics g = headerImage.getGraphics();
            g.setClip(96, 1, 8, 13);
            g.drawImage(spriteSheet, 16, -95, 20);
            g.setClip(104, 1, 7, 13);
            g.drawImage(spriteSheet, 23, -95, 20);
            g.setClip(111, 1, 7, 13);
            g.drawImage(spriteSheet, 30, -95, 20);
            g.setClip(118, 1, 2, 13);
            g.drawImage(spriteSheet, 37, -95, 20);
            g.setClip(120, 1, 8, 13);
            g.drawImage(spriteSheet, 39, -95, 20);

            // The fill width is cellSize * 32 / barScale, which gives 32 pixels when cellSize
            // equals barScale, and barScale must be non-zero. For example, 3 of 10 gives 9 pixels:
            // one full 8-pixel segment and a 1-pixel remainder. barFill is left holding that
            // remainder.
            for(barFill = (cellSize << 5) / barScale; barFill >= 8; barFill -= 8) {
                g.setClip(97 + barFill - 8, 2, 8, 11);
                g.drawImage(spriteSheet, -31 + barFill - 8, -94, 20);
            }

            // The leftover under 8 pixels is drawn by narrowing the clip rather than with a
            // separate sprite.
            if (barFill > 0) {
                g.setClip(97, 2, barFill, 11);
                g.drawImage(spriteSheet, -31, -94, 20);
            }

            // The clip is reset to the whole 132x16 header before the number is drawn over the
            // bar.
            g.setClip(0, 0, 132, 16);
            drawText(g, new StringBuffer().append("").append(cellSize).toString(), 108, 1);
        }

    }

    protected static final void drawScoreDisplay(int value) {
        // Capped at 999 to fit three digits; there is no lower cap.
        baseScore = (short)(value > 999 ? 999 : value);
        if (headerImage != null) {
            Graphics g = headerImage.getGraphics();
            g.setClip(49, 1, 9, 13);
            g.drawImage(spriteSheet, -31, -95, 20);
            g.setClip(58, 1, 9, 13);
            g.drawImage(spriteSheet, -22, -95, 20);
            g.setClip(67, 1, 9, 13);
            g.drawImage(spriteSheet, -13, -95, 20);
            // Draws hundreds, tens and units separately, so 457 becomes "4", "5" and "7", and 42
            // shows as "0", "4", "2".
            drawText(g, new StringBuffer().append("").append(baseScore / 100 % 10).toString(), 51, 1);
            drawText(g, new StringBuffer().append("").append(baseScore / 10 % 10).toString(), 60, 1);
            drawText(g, new StringBuffer().append("").append(baseScore % 10).toString(), 69, 1);
        }

    }

    private static final void drawEnergyDisplay(int value) {
        count = (byte)value;
        if (headerImage != null) {
            Graphics g = headerImage.getGraphics();
            g.setClip(15, 1, 9, 13);
            g.drawImage(spriteSheet, -65, -95, 20);
            g.setClip(24, 1, 9, 13);
            g.drawImage(spriteSheet, -56, -95, 20);
            // Shows energyMax minus count as two digits: with energyMax 10 and count 3, the
            // display reads "0" and "7".
            drawText(g, new StringBuffer().append("").append((energyMax - count) / 10 % 10).toString(), 17, 1);
            drawText(g, new StringBuffer().append("").append((energyMax - count) % 10).toString(), 26, 1);
        }

    }

    static {
        // Random is seeded from the clock. saveSlot -1 means no profile, and currentTrack -1 means
        // no track is selected.
        random = new Random(System.currentTimeMillis());
        saveSlot = -1;
        nextLevel = 0;
        music = null;
        currentTrack = -1;
        musicStarted = false;
        difficulty = 60;
        bonusLimit = 180;
    }
}
