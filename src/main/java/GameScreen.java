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
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import java.io.DataInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Almost every field is static, so separate instances would share one game state; only gfx,
 * gameThread, loader, canBuild and the animation and lastMove bytes belong to a single instance.
 */
final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Held keys as bits: 1 up, 2 down, 4 left, 8 right, 16 fire (select), 32 key code 49 (back)
     * and 64 key code 57 (marks the unit under the cursor). keyPressed sets them and keyReleased
     * clears them bit by bit. The direction bits are read every frame with auto-repeat; the
     * handlers clear 16, 32 and 64 once they act on them, so one press acts only once.
     */
    private static byte heldKeys = 0;
    /**
     * Time of the last accepted press. A direction key acts only when frameTime is more than 300
     * ms past it, and every handled direction resets it to frameTime; the splash screen in state 8
     * also uses it as the start of its 2000 ms timeout.
     */
    private static long lastKeyTime = 0L;
    /**
     * Seeded from the clock, so each run gets a different sequence.
     */
    private static Random random;
    /**
     * Current profile slot (0 to 3). A value of -1 means no profile is chosen; otherwise it comes
     * from byte 0 of the options record and is appended to "TDSave" to name the save record. At -1
     * the continue option refuses with errorCode 9, and loadGame would look up "TDSave-1".
     */
    private static byte saveSlot;
    /**
     * Profile data with three rows, or null when no profile record exists. Row 0 is the name, of
     * variable length and stored with a length prefix; it is also written as the name part of a
     * score record. Row 1 holds levelTable.length * 2 bytes (24 for the 12 rows), a pair per
     * level: the even entry, set to 1 by finishLevel, opens the level on the map when nonzero; the
     * odd entry is a 4-bit award mask, one bit per award icon on the level screen. Row 2 has one
     * byte, copied into Enemy.difficulty on load.
     */
    private static byte[][] profile = null;
    private static boolean gameLoaded = false;
    /**
     * run keeps looping only while this equals the running thread, so assigning another thread or
     * null ends the loop after the current frame; volatile makes that change visible to the loop
     * thread.
     */
    private volatile Thread gameThread = null;
    /**
     * Stamped with the current time at the start of each frame; key auto-repeat compares it with
     * lastKeyTime.
     */
    private static long frameTime = 0L;
    private static long elapsedTime = 0L;
    /**
     * Counts the frames run; its low bits pace animations and the periodic work.
     */
    private static long frameCounter = 0L;
    /**
     * Selects the screen handled each frame. Starts at 9, the first-time choices, which lead to
     * the splash state 8. The constructor switches it to 8 only on its thread-starting branch,
     * loadTitleScreen sets 3, loadMenuScreen sets 5, and loadGame and resetGame set 0 once a level
     * is ready. render adds the HUD gauges in state 0, the banner and text screen in 1 and the
     * menus in 2; other states show the map plus, when a tower is selected, its auras and level.
     * While it equals 4, both key handlers return at once, so heldKeys is left unchanged.
     */
    private static byte gameState = 9;
    private static boolean loadingOverTitle = true;
    /**
     * animDir and animStep together make a small back-and-forth offset, stepped every fourth frame
     * between -2 and 2. animStep is the inset in pixels of each of the four 16×16 quadrants of the
     * player marker; larger values pull the quadrants towards the centre.
     */
    private byte animDir = 1;
    private byte animStep = 0;
    /**
     * Direction bits of the last move (8 right, 4 left, 2 down, 1 up). While the position sits
     * between cells, these bits decide which way it keeps stepping.
     */
    private byte lastMove = 2;
    /**
     * Cursor position in pixels. Cells are 16 pixels wide, so playerX >> 4 is the column, and a
     * value whose low four bits are zero lies exactly on a cell.
     */
    private static int playerX = 0;
    private static int playerY = 0;
    /**
     * Set by findTarget: true only when no object blocks the cursor, all four tiles and their
     * overlays carry attribute bit 32 and no blocking item's range covers the spot. Checked before
     * the build option is allowed; cleared after each build and set after a sale. When true, the
     * player marker takes its sprite from 32 pixels further down the sprite sheet.
     */
    private boolean canBuild = false;
    /**
     * Every registered actor from enemies, towers and items, in descending depth order; each
     * change builds a new array rather than editing in place. render draws it from the last index
     * to the first and stops at the first entity found below the visible area, so the order of
     * this array decides which entities are reached.
     */
    private static Actor[] entities = new Actor[0];
    /**
     * enemies (Enemy), towers (non-item Tower) and items (item Tower) are slot arrays: register
     * fills the highest-index null slot and remove nulls it again, except that items shrinks by
     * one. loadMap replaces enemies with a fresh ten-slot array each time it runs.
     */
    protected static Enemy[] enemies = null;
    protected static byte lives = 10;
    private static byte maxLives = 10;
    private static byte livesBought = 0;
    protected static short money = 10;
    private static byte maxTowers = 10;
    private static byte towerCount = 0;
    private static boolean hasUpgrade = false;
    /**
     * Percentage applied to every displayed price as price * bonusPercent / 100 with integer
     * truncation, e.g. price 45 at 60 gives 27.
     */
    protected static byte bonusPercent = 100;
    /**
     * Loading progress: rises through 0, 10, 15, 20, 30, 50 and 60 during loadGameData, with
     * redraw set true at every step.
     */
    private static int barFill = 0;
    private static short earlyBonus = 0;
    protected static boolean noLifeLost = true;
    private static short unspentWaves = 0;
    private static boolean nothingSpent = true;
    protected static int usedSlotTypes = 0;
    private static int builtMask = 0;
    /**
     * loadMap resets towers to ten slots; items is sized from the level record and is only
     * rebuilt when loadMap is called with false.
     */
    private static Tower[] towers = null;
    private static Tower[] items = null;
    private static short enemyRecord = 0;
    private static byte goalX = 0;
    private static byte goalY = 0;
    /**
     * In play, the number of enemies of the wave still to spawn; in the profile menu, the selected
     * option (0 to 2), whose bottom button blinks.
     */
    private static byte spawnsLeft = 0;
    private static byte waveCount = 0;
    private static byte wave = 0;
    /**
     * In play, the pre-wave countdown: set from waveDelay, decremented once every four frames,
     * and spawning needs it at zero or below; reaching zero from above sets waveActive. While it
     * is above zero in state 0, its low two bits animate the spawn marker's corners, bits 2 and 3 pick the
     * header icon's phase, and its ratio to waveDelay sets the gauge fill. In the menus it is an
     * animation counter from 0 to 7, stepped every fourth frame, that drives the blink (low two
     * bits) and the marker bounce on the map.
     */
    private static short countdown = 0;
    /**
     * Length of the pre-wave countdown copied into countdown; starts at 255 and is set by the
     * level script (at least 1) or read back by loadGame. It is also the gauge divisor: fill =
     * (countdown << 5) / waveDelay pixels, so countdown equal to waveDelay gives the full
     * 32 pixels.
     */
    private static short waveDelay = 255;
    private static String waveLabel = "";
    /**
     * spawnX and spawnY hold the spawn cell; both are shifted left by 4 to get pixels.
     */
    private static byte spawnX = 0;
    private static byte spawnY = 0;
    private static byte spawnDelay = 0;
    /**
     * In play, the level script rows read by loadMap, each with its own length: byte 0 of a row
     * is an opcode and the following bytes are its arguments; rows are read at index scriptRow,
     * and rows whose first byte is 14 are counted into waveCount. In the profile menus, the names of
     * the four profile slots, each refilled by loadSlotName (which needs the outer array already
     * allocated); a zero-length array marks an empty slot, which menu 1 shows with the
     * menuTexts[8] placeholder and which opens the name keyboard when selected.
     */
    private static byte[][] levelScript = null;
    private static int scriptRow = 0;
    /**
     * While true, the script runs row after row within a single frame; the opcodes that must wait
     * clear it.
     */
    private static boolean scriptRunning = false;
    private static boolean waveActive = false;
    /**
     * Delay before the script resumes; when it counts down to zero, scriptRunning is set again if
     * rows remain.
     */
    private static byte scriptDelay = 0;
    /**
     * Mirrors the map ring buffer as [ring column][ring row], holding the raw map value last drawn
     * into each 16x16 cell so that unchanged cells can be skipped.
     */
    private static short[][] tileCache = null;
    private static byte[] tileAttributes = null;
    private static int overlayBase = 0;
    /**
     * Taken once in the constructor from GameCanvas.getGraphics, so it draws into the canvas's
     * off-screen buffer; every call of render uses this one shared Graphics, whose clip and
     * translation persist between calls.
     */
    private final Graphics gfx;
    /**
     * Translation of the map layer; render adds 16 to cameraY so the map begins under the header
     * strip.
     */
    private static int cameraX = 0;
    private static int cameraY = 0;
    /**
     * Set when the screen needs to be redrawn.
     */
    protected static boolean redraw = false;
    /**
     * loopIndex, loopIndex2, colIndex, minIndex and currentSprite are shared scratch fields:
     * render reuses loopIndex, loopIndex2 and colIndex for indices and coordinates in several
     * sections, and sortEntities uses loopIndex, loopIndex2, minIndex and currentSprite as its loop
     * counters and swap holder, so they carry no meaning from one use to the next.
     * drawScrollingRow reads loopIndex as its starting credit line, so callers must set it first.
     */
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
    /**
     * Selected key on the name entry keyboard; the map drawing and findTarget also use it as
     * scratch for tile indices.
     */
    private static int tileIndex = 0;
    /**
     * Indexed [column][row]. The low byte is a base tile index into tileSheet; a non-zero high
     * byte adds an overlay tile at index high + overlayBase - 1; both are looked up in
     * tileAttributes. loadMap stores the low seven bits of a cell's first byte and, when a second
     * byte is present, that byte shifted up by eight.
     */
    private static short[][] mapData = null;
    protected static int mapWidth = 0;
    private static int mapHeight = 0;
    /**
     * The selected level.
     */
    private static byte currentLevel = 0;
    private static byte levelTrack = 0;
    private static int loopIndex2 = 0;
    private static int colIndex = 0;
    /**
     * Selected profile slot (0 to 3) in the profile menus, and the selected entry of the slot list
     * in menu 9. saveScore sets it to the levelTable row matched by the level id, or -1 when none
     * matched; drawLevelWonPanel draws no award icons for -1.
     */
    private static byte selectedRow = 0;
    /**
     * Tower template indices offered by the build menu, collected by loadMap from three
     * consecutive groups in the level record. cursorIndex picks the highlighted (centre) entry, and
     * the carousel's wrap-around index arithmetic needs at least two entries.
     */
    private static byte[] buildList = new byte[0];
    /**
     * Starts as an empty array rather than null so filterCandidates can read its length before
     * loadMap assigns anything.
     */
    private static byte[] candidates = new byte[0];
    /**
     * Current menu screen. While gameState is 2 it chooses the open menu: 12 is the build
     * carousel, 9 with a non-empty slotChoices a list, 15 a progress bar, 14 a panel, and other
     * values a ring of icons laid out from row menuState - 1 of menuSlots.
     */
    private static byte menuState = 0;
    /**
     * Index of the highlighted option in whatever menu is open; every menu state reuses it.
     * stepCursor wraps it by 6, by buildList.length or by optionCount depending on the state. In
     * render it picks the carousel centre, the banner text column, the bonus line in menu 10 and
     * the slot in menu 8.
     */
    private static byte cursorIndex = 0;
    /**
     * Third byte of the options record; -1 marks that no valid options record was found.
     */
    private static byte language = 0;
    /**
     * One row per menuState from 1 to 11; each byte packs two 4-bit values passed to drawMenuIcon,
     * low nibble first, e.g. 48 gives 0 and 3. A row must have at least optionCount entries.
     */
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
    /**
     * Result of filterCandidates: the accepted candidate bytes in their original order, or null
     * when none pass.
     */
    private static byte[] slotChoices = null;
    /**
     * Number of icons on the menu ring, spread evenly over cursorOffsets's 12 slots; the two side
     * markers are drawn only while it is below 4. The cursor methods use it as both divisor and
     * modulus, so it must not be zero.
     */
    private static byte optionCount = 1;
    /**
     * Twelve (x, y) offset pairs relative to menuX and menuY, the slots of the icon ring in menu 0
     * and in the game menus; slot s reads entries (s << 1) % 24 and ((s << 1) + 1) % 24, so slot
     * numbers past 11 wrap around.
     */
    private static final int[] cursorOffsets = new int[]{-12, -12, -28, -12, -44, -12, -60, -12, -76, -12, -92, -12, 86, -12, 68, -12, 52, -12, 36, -12, 20, -12, 4, -12};
    private static int menuX = 66;
    private static int menuY = 88;
    /**
     * -1 means no cursor step is in progress. Above -1 while a menu move is still animating:
     * stepCursor advances it, and input waits until it finishes. With stepDir it shifts the
     * build carousel by (cursorStep + 1) * 5 * stepDir pixels, which is 0 at -1.
     */
    private static byte cursorStep = -1;
    private static byte stepDir = 0;
    /**
     * Rotates the ring of menu icons by this many slots.
     */
    private static byte ringRotation = 0;
    /**
     * hitTower and hitItem index towers and items for whatever lies under the cursor, or hold -1
     * for nothing. hitTower is the selected tower the aura and filter helpers act on, so it must
     * hold a valid index before any of them is called and while menus 5, 7 and 8 are open, because
     * their banners read towers[hitTower] directly. The scaled price of items[hitItem] is added
     * to the default banner.
     */
    private static byte hitTower = -1;
    private static byte hitItem = -1;
    private static boolean rangePinned = false;
    /**
     * Index into towers whose range area is shown when the carousel is closed, or -1; it takes
     * priority over rangeItem.
     */
    private static byte rangeTower = -1;
    private static byte rangeItem = -1;
    private static int pageStart = 0;
    /**
     * Byte stream consumed by the paging text draw; advanceStreamPos drops it once the read
     * position passes its end. On the name keyboard it holds the entered profile name: each value
     * is tileIndex + 1 (an index into keys), so keys index 0, the space, is never entered, and the
     * name is capped at 10 entries.
     */
    private static byte[] textBuffer = null;
    private static final short[] glyphTable = new short[]{5, 1285, 2565, 3845, 5125, 6405, 7685, 8965, 10241, 10501, 11781, 13061, 14343, 16134, 17669, 18949, 20230, 21765, 23045, 24325, 25605, 26885, 28169, 30469, 31749, -32507, -31227, -29947, -28667, -27387, -26107, -24827, -23547, -22267, -20988, -19963, -18683, -17407, -17150, 21, 1297, 1561, 3861, 5141, 6421, 7701, 8980, 10005, 11284, 12309, 13589, 14871, 16661, 17941, 19221, 20501, 21781, 23061, 24341, 25621, 26899, 27669, 28949, 30229, 31509, -32747, -31467, -30187, -28907, -27630, -27119, -26863, -26603, -25327, -25069, -24302, -23790, -23277, -22507, -21228, -20201, -18414, -17902, -17391, 37, 1317, 2597, 3877, 5157, 6434, 6946, 7462, 8997, 10277, 11557, 12837, 14117, -29947, 15396, 16420, 17441, 17701, 18981, 20261, 21541, 22821, 24098, 24610, 25123, 25891, 26661, 27941, 29221, 30501, 31269, -32475, -31192, -29143, -26843, -25563, -24283, -23003, -21723, -20445, -19677, -18907, -17627, 57, 2361, 4661, 5941, 7221, 8501, 9782, 11318, 12853, 14133, 15413, 16693, 17973, 19253, 20533, 21813};
    /**
     * The row counts of the text tables awardNames to towerKindTexts match the loop bounds in
     * loadTexts; each row is replaced there by a length-prefixed byte string.
     */
    private static byte[][] awardNames = new byte[7][0];
    private static byte[][] bannerTexts = new byte[44][0];
    private static byte[][] titleLabels = new byte[6][0];
    private static byte[][] mapMenuLabels = new byte[6][0];
    private static byte[][] menuTexts = new byte[13][0];
    private static byte[][] scoreLabels = new byte[5][0];
    /**
     * Popup texts stored in pairs: line one at errorCode * 2, optional line two at errorCode * 2
     * + 1, so 22 entries give codes 0 to 10.
     */
    private static byte[][] popupTexts = new byte[22][0];
    private static byte[][] creditLines = new byte[29][0];
    private static byte[][] helpTexts = new byte[34][0];
    private static byte[][] upgradeTexts = new byte[8][0];
    protected static byte[][] towerKindTexts = new byte[3][0];
    /**
     * -1 means no popup. Any other value makes render, and the title screen, end by drawing
     * drawErrorPopup on top of everything; the menus set codes such as 5 when money is too
     * low. Any key press while a code is set clears it and requests a redraw instead of acting.
     */
    private static byte errorCode = -1;
    private static byte spinnerPhase = 0;
    private static int colCounter = 0;
    private static int rowCounter = 0;
    /**
     * May be null; drawn last to first after the entities, so effects appear above them.
     */
    private static Effect[] effects = null;
    private static Effect[] effectsTemp = null;
    private static int lastRandom = 0;
    private static int minIndex = 0;
    private static Actor currentSprite = null;
    /**
     * Holds the final score computed by saveScore; drawLevelWonPanel prints it right-aligned.
     */
    private static int finalScore = 0;
    private static String scoreCode = null;
    /**
     * Horizontal scroll offset of the credits row on the title screen: the first line starts at
     * x = 132 - creditScroll.
     */
    private static short creditScroll = 0;
    /**
     * One row per level: {level number, x, y} of its marker on the level map; drawMenu walks it
     * from the last level down to 0. The first column of each row equals its row index; it is what
     * currentLevel is replaced with when a level is confirmed, and saveScore and finishLevel read
     * its low 4 bits as the level id. The row count of 12 caps currentLevel in loadMenuScreen,
     * bounds level selection on the map, sizes profile[1] at 24 bytes and fixes the high score
     * store at 72 records.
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
    private static final byte[] awardTypes = new byte[]{
        0, 1, 4, 6, 0, 1, 4, 6, 0, 1,
        4, 6, 0, 1, 4, 6, 0, 1, 4, 6,
        1, 2, 3, 4, 0, 2, 5, 6, 1, 2,
        5, 6, 2, 3, 4, 5, 2, 3, 4, 6,
        0, 1, 3, 5, 0, 2, 4, 6
    };
    /**
     * Filled by loadHighscores as six pairs, one per rank of the current level: even entries hold
     * the name bytes and odd entries the two score bytes. Empty slots keep the zero bytes from
     * allocation.
     */
    private static byte[][] scoreTable = null;
    private static boolean cheatBonus = false;
    /**
     * When true, all levels can be selected.
     */
    private static boolean cheatAllLevels = false;
    /**
     * cheatMoney is added to money and cheatLives to maxLives, only when loadMap is called with false.
     */
    private static byte cheatMoney = 0;
    private static byte cheatLives = 0;
    private static int panelX = 0;
    private static int panelY = 0;
    private static int penX = 0;
    private static int penY = 0;
    private static int wordEnd = 0;
    private static int wordStart = 0;
    private static int textPos = 0;
    private static int glyph = 0;
    private static int charIndex = 0;
    private static Player music;
    private static int currentTrack;
    /**
     * Acts as the mute flag: it is true exactly when the player should be muted, which happens
     * when volume reaches 0.
     */
    private static boolean muted;
    /**
     * Second byte of the options record, defaulting to 60. It is written as a signed byte but read
     * back with & 255, so values 0 to 255 survive the round trip. It serves as the music volume:
     * it moves in steps of 15 and is kept within 0..bonusLimit by volumeUp and volumeDown. The
     * bar fill is volume * 64 / maxVolume; with 60 and 180 that is 3840 / 180 = 21 pixels.
     */
    private static int volume;
    private static int maxVolume;
    /**
     * Task number for the loading thread, set just before each start of the loader thread.
     */
    private static byte loaderTask;
    /**
     * The same Runnable instance is started on a fresh Thread for every launch, so loaderTask and
     * gameState must be set before start().
     */
    private Runnable loader;

    GameScreen() {
        // Passing false keeps key events unsuppressed, so the usual key callbacks still fire.
        super(false);
        // Full screen first: the host gives a new buffer on the switch, and gfx must draw into it.
        this.setFullScreenMode(true);
        this.gfx = this.getGraphics();
        this.loader = new GameLoopTask(this);
        // Options must be read first, because the branches below test language and volume.
        loadOptions();
        gameState = 9;
        // No valid options record: gameState stays 9 with menuState 0.
        if (language == -1) {
            menuState = 0;
        } else if (volume > 0) {
            // Options exist with a positive volume: gameState stays 9 and no thread is started
            // here.
            menuState = 1;
            cursorIndex = 1;
        } else {
            // Only this branch, reached when volume is 0 or below, starts the loop thread from
            // the constructor.
            gameState = 8;
            loadingOverTitle = true;
            menuState = 0;
            cursorIndex = 0;
            barFill = 0;
            loaderTask = 0;
            (new Thread(this.loader)).start();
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
    private static boolean hasSaveForLevel(int level) {
        byte[] record;
        // The record name comes from the current slot, for example slot 2 gives "TDSave2"; & 255
        // compares the first byte as an unsigned value, and a missing record gives false.
        return (record = loadRecord(new StringBuffer().append("TDSave").append(saveSlot).toString(), 0)) != null && (record[0] & 255) == level;
    }

    private static final synchronized void loadOptions() {
        byte[] options;
        // Only a record of exactly three bytes is accepted; anything else resets saveSlot and language
        // to -1 and leaves volume at its current value.
        if ((options = loadRecord("VDBTOptions", 0)) != null && options.length == 3) {
            saveSlot = options[0];
            volume = options[1] & 255;
            language = options[2];
            applyVolume();
        } else {
            language = -1;
            saveSlot = -1;
            applyVolume();
        }

    }

    private static final synchronized void saveOptions() {
        byte[] options;
        (options = new byte[3])[0] = saveSlot;
        options[1] = (byte)volume;
        options[2] = language;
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
        enemies = null;
        entities = null;
        // Set to empty arrays rather than left null, matching the initial field values.
        entities = new Actor[0];
        towers = null;
        items = null;
        levelScript = null;
        if (effects != null) {
            effects = null;
        }

        buildList = null;
        buildList = new byte[0];
        candidates = null;
        candidates = new byte[0];
        enemyRecord = 0;
        spawnsLeft = 0;
        wave = 0;
        countdown = 0;
        waveActive = false;
        earlyBonus = 0;
        hitTower = -1;
        hitItem = -1;
        rangeItem = -1;
        rangeTower = -1;
        rangePinned = false;
        cheatBonus = false;
        cheatMoney = 0;
        cheatLives = 0;
        selectedRow = 0;
        System.gc();
    }

    /**
     * Clears the background, frame cache and menu selection state, and returns menuState and
     * cursorIndex to 0.
     */
    private static final void unloadMap() {
        backgroundImage = null;
        selectedRow = 0;
        cursorStep = -1;
        countdown = 0;
        scoreTable = null;
        cursorIndex = 0;
        menuState = 0;
        System.gc();
    }

    private static final void releaseBackground() {
        backgroundImage = null;
        selectedRow = 0;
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

        cursorStep = -1;
        cursorIndex = 0;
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
        if (saveSlot != -1 && profile == null) {
            loadProfile(saveSlot);
        }

        // Without a board, the menu starts in menuState 1 with fresh counters and four empty
        // levelScript rows, each filled by loadSlotName for slots 0 to 3.
        if (profile == null) {
            menuState = 1;
            scriptRow = 0;
            spawnsLeft = 0;
            levelScript = null;
            levelScript = new byte[4][0];
            loadSlotName(0);
            loadSlotName(1);
            loadSlotName(2);
            loadSlotName(3);
        } else {
            menuState = -1;
            // Advance to the last level that has a non-zero entry.
            currentLevel = 0;
            // Walks forward while the next level's entry at index 2 * (level + 1) in profile[1]
            // is non-zero. For example, non-zero entries at indices 2 and 4 with a zero at 6 stop
            // at level 2, and the table length keeps the level at 11 or below.
            while (currentLevel + 1 < levelTable.length && profile[1][currentLevel + 1 << 1] != 0) {
                ++currentLevel;
            }
        }

        tileIndex = 0;
        cursorStep = -1;
        countdown = 0;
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
        Tower.setSprites(null);
        Effect.setSprites(null);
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
                        tileIndex += overlayBase - 1;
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
                    tileIndex += overlayBase - 1;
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
    static final boolean isTileBlocked(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            if ((tileAttributes[mapData[col][row] & 255] & 128) != 0) {
                tileIndex = (mapData[col][row] >> 8 & 255) - 1 + overlayBase;
                // A high byte of 0 gives overlayBase - 1, which fails the first test, so a bit-7
                // base tile with no overlay returns false.
                if (tileIndex >= overlayBase && (tileAttributes[tileIndex] & 128) == 0) {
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
    protected static final void addEffect(Effect effect) {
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

    protected static final void removeEffect(Effect effect) {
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

    protected static final void drawLivesBar(int value) {
        // The value is cast to a byte, so values above 127 wrap to negative.
        lives = (byte)value;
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

            // The fill width is lives * 32 / maxLives, which gives 32 pixels when lives
            // equals maxLives, and maxLives must be non-zero. For example, 3 of 10 gives 9 pixels:
            // one full 8-pixel segment and a 1-pixel remainder. barFill is left holding that
            // remainder.
            for(barFill = (lives << 5) / maxLives; barFill >= 8; barFill -= 8) {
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
            drawText(g, new StringBuffer().append("").append(lives).toString(), 108, 1);
        }

    }

    protected static final void drawMoneyDisplay(int value) {
        // Capped at 999 to fit three digits; there is no lower cap.
        money = (short)(value > 999 ? 999 : value);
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
            drawText(g, new StringBuffer().append("").append(money / 100 % 10).toString(), 51, 1);
            drawText(g, new StringBuffer().append("").append(money / 10 % 10).toString(), 60, 1);
            drawText(g, new StringBuffer().append("").append(money % 10).toString(), 69, 1);
        }

    }

    private static final void drawTowerCountDisplay(int value) {
        towerCount = (byte)value;
        if (headerImage != null) {
            Graphics g = headerImage.getGraphics();
            g.setClip(15, 1, 9, 13);
            g.drawImage(spriteSheet, -65, -95, 20);
            g.setClip(24, 1, 9, 13);
            g.drawImage(spriteSheet, -56, -95, 20);
            // Shows maxTowers minus towerCount as two digits: with maxTowers 10 and towerCount 3, the
            // display reads "0" and "7".
            drawText(g, new StringBuffer().append("").append((maxTowers - towerCount) / 10 % 10).toString(), 17, 1);
            drawText(g, new StringBuffer().append("").append((maxTowers - towerCount) % 10).toString(), 26, 1);
        }

    }

    static {
        // Random is seeded from the clock. saveSlot -1 means no profile, and currentTrack -1 means
        // no track is selected.
        random = new Random(System.currentTimeMillis());
        saveSlot = -1;
        loaderTask = 0;
        music = null;
        currentTrack = -1;
        muted = false;
        volume = 60;
        maxVolume = 180;
    }

    /*
     * Keeps the game's actors in three fixed-size slot arrays plus one combined entities list, which
     * is kept sorted by descending getDepth. register places an actor in its array and inserts it into
     * entities. remove clears the actor from its array and from entities. When removing an Enemy
     * empties enemies while spawnsLeft is zero or less, scriptDelay is set to 10. start and stop resume or
     * pause music and set gameThread, while randomInt gives non-negative random values.
     */
  /**
   * Each call starts a new thread running this canvas; stop only clears gameThread and pauses
   * music.
   */
  final synchronized void start() {
    resumeMusic();
    gameThread = new Thread(this);
    gameThread.start();
  }

  final synchronized void stop() {
    gameThread = null;
    pauseMusic();
  }

  private final static void register(Actor actor, boolean isItem) {
    int idx = -1;

    // If the matching array is full, or the actor is neither Enemy nor Tower, idx stays -1 and the
    // method returns before attach, so the actor never enters entities.
    if (actor instanceof Enemy) {
      for (idx = enemies.length - 1; idx != -1; idx--) {
        if (enemies[idx] == null) {
          enemies[idx] = (Enemy) actor;
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && !isItem) {
      for (idx = towers.length - 1; idx != -1; idx--) {
        if (towers[idx] == null) {
          towers[idx] = (Tower) actor;
          drawTowerCountDisplay(towerCount + 1);
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && isItem) {
      for (idx = items.length - 1; idx != -1; idx--) {
        if (items[idx] == null) {
          items[idx] = (Tower) actor;
          break;
        }
      }
    }

    if (idx == -1) {
      return;
    }
    actor.attach();
    Actor[] newEntities = new Actor[entities.length + 1];
    int depth = actor.getDepth();
    // entities stay ordered by descending depth
    int insertAt;
    // Stops at the first entry whose depth is not greater: for depths [9,5,2] and a new depth 5,
    // insertAt is 1, giving [9,new 5,5,2], so a newcomer goes before equal depths.
    for (insertAt = 0; insertAt < entities.length && entities[insertAt].getDepth() > depth; insertAt++) {
    }
    if (insertAt > 0) {
      System.arraycopy(entities, 0, newEntities, 0, insertAt);
    }
    System.arraycopy(entities, insertAt, newEntities, insertAt + 1, entities.length - insertAt);
    newEntities[insertAt] = actor;
    entities = null;
    entities = newEntities;
  }

  /**
   * bound must be non-zero, since % by zero throws. A negative raw value is negated first: nextInt
   * -17 with bound 5 gives 17 % 5 = 2.
   */
  protected final static int randomInt(int bound) {
    lastRandom = random.nextInt();
    if (lastRandom < 0) {
      return -lastRandom % bound;
    }
    return lastRandom % bound;
  }

  protected final static void remove(Actor actor, boolean isItem) {
    int idx = -1;

    if (actor instanceof Enemy) {
      for (idx = enemies.length - 1; idx != -1; idx--) {
        if (enemies[idx] == actor) {
          enemies[idx] = null;
          // Only when spawnsLeft is zero or less and no Enemy slot is still filled are waveActive
          // cleared and scriptDelay set to 10.
          if (spawnsLeft <= 0) {
            boolean allEmpty = true;
            for (int i = enemies.length - 1; i != -1; i--) {
              if (enemies[i] != null) {
                allEmpty = false;
                break;
              }
            }
            if (allEmpty) {
              waveActive = false;
              scriptDelay = 10;
            }
          }
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && !isItem) {
      for (idx = towers.length - 1; idx != -1; idx--) {
        if (towers[idx] == actor) {
          towers[idx].clearState();
          towers[idx] = null;
          drawTowerCountDisplay(towerCount - 1);
          break;
        }
      }
    }

    else if ( ( (actor instanceof Tower)) && isItem) {
      for (idx = items.length - 1; idx != -1; idx--) {
        if (items[idx] == actor) {
          items[idx].clearState();
          items[idx] = null;
          // Unlike the other two arrays, items shrinks by one: removing slot 1 of [a,b,c] leaves
          // [a,c].
          Tower[] newItems = new Tower[items.length - 1];
          System.arraycopy(items, 0, newItems, 0, idx);
          if (idx < newItems.length) {
            System.arraycopy(items, idx + 1, newItems, idx, newItems.length - idx);
          }
          items = null;
          items = newItems;
          break;
        }
      }
    }

    if (idx == -1) {
      return;
    }
    idx = entities.length - 1;
    for (; idx != -1; idx--) {
      if (entities[idx] == actor) {
        break;
      }
    }

    // A one-entry list is replaced by the empty array without copying.
    if (entities.length - 1 <= 0) {
      entities = new Actor[0];
      return;
    }
    // Copies the entries before and after idx into an array one shorter, keeping their depth
    // order.
    Actor newEntities[] = new Actor[entities.length - 1];
    System.arraycopy(entities, 0, newEntities, 0, idx);
    if (idx < newEntities.length) {
      System.arraycopy(entities, idx + 1, newEntities, idx, newEntities.length - idx);
    }
    entities = null;

    entities =
        newEntities;
  }

  /**
   * Selection sort from the back: each pass finds the smallest depth in entities[0..loopIndex2-1]
   * and swaps it into slot loopIndex2-1, giving the same descending order register keeps; depths
   * [2,7,5] become [5,7,2], then [7,5,2].
   */
  private final static void sortEntities() {
    loopIndex2 = entities.length;

    while (loopIndex2 > 0) {
      minIndex = (loopIndex2 - 1);
      loopIndex = (loopIndex2 - 2);

      while (loopIndex != -1) {
        // Strict < keeps the highest index among equal minimum depths, so a tie already in the
        // last unsorted slot is not swapped.
        if (entities[loopIndex].getDepth() < entities[minIndex].getDepth()) {
          minIndex = loopIndex;
        }
        loopIndex--;
      }

      if ( (loopIndex2 - 1) != minIndex) {
        currentSprite = entities[minIndex];

        entities[minIndex] = entities[loopIndex2 - 1];

        entities[loopIndex2 - 1] = currentSprite;
        currentSprite = null;
      }

      loopIndex2--;
    }
  }

    /*
     * Runs the whole game on one thread. A fixed 25 ms frame loop reads a shared bit set of held keys,
     * advances whichever screen gameState selects, and repaints only when some step has set redraw.
     * During play the work is spread over four frames in turn: effects, a scripted list of level
     * commands with a unit update, a wobble animation, and a pre-wave countdown or tower ticks. Menus,
     * the title screen and first-time setup are state machines keyed on menuState, with the
     * highlighted option held in cursorIndex. Longer work runs on a separate thread executing loader,
     * with loaderTask set just before each start, while gameState 4 shows a blinking screen.
     */
    /**
     * Draws into the GameCanvas buffer through gfx and shows the result with flushGraphics once per
     * redrawn frame; as a Runnable it is the body of the thread stored in gameThread.
     */

   /**
    * Each pass handles one frame. It stamps frameTime, counts the frame, runs the gameState
    * handler, repaints if redraw was set, then sleeps the rest of the 25 ms budget. A handler's
    * break leaves the state switch, not the loop.
    */
   public final void run() {
      try {
         while(this.gameThread == Thread.currentThread()) {
            frameTime = System.currentTimeMillis();
            ++frameCounter;
            switch(gameState) {
            case 0:
               // Spawns only on the frame where frameCounter & 3 is 1, after the countdown has run
               // out and while spawnsLeft enemies remain. spawnDelay counts those frames down to
               // the next spawn.
               if(spawnsLeft > 0 && countdown <= 0 && (frameCounter & 3L) == 1L) {
                  --spawnDelay;
                  if(spawnDelay <= 0) {
                     // Spawns at the spawn cell in pixels; for example, cell (3, 5) becomes (48,
                     // 80). After each spawn the gap is reset from Enemy.getTicksPerTile.
                     register(new Enemy(spawnX << 4, spawnY << 4), false);
                     --spawnsLeft;
                     spawnDelay = Enemy.getTicksPerTile();
                  }
               }

               // Splits periodic work over four consecutive frames, so each case below runs once
               // every fourth frame (every 100 ms at 25 ms per frame).
               switch((int)(frameCounter & 3L)) {
               case 0:
                  if(effects != null) {
                     loopIndex = effects.length - 1;
   
                     // Walks the effects array from the last index down to 0; the same countdown
                     // pattern is used for every array in this method.
                     while(loopIndex != -1) {
                        effects[loopIndex].animate();
                        --loopIndex;
                     }
                  }
                  break;
               case 1:
                  if(scriptDelay > 0) {
                     --scriptDelay;
                     // The script resumes only when the delay reaches zero and unread rows remain.
                     scriptRunning = scriptDelay <= 0 && levelScript != null && scriptRow < levelScript.length;
                  }

                  // Executes rows while scriptRunning stays true. Opcodes 8, 33 and 34 let the
                  // next row run in the same frame, while 3, 14 and 32 clear the flag and stop.
                  // Unknown opcodes are skipped, and scriptRow advances after every row.
                  while(scriptRunning && levelScript != null && scriptRow < levelScript.length) {
                     switch(levelScript[scriptRow][0]) {
                     case 3:
                        pageStart = 0;
                        textBuffer = null;
                        // Story opcode. Bytes 1 and 2 form a big-endian record number; for
                        // example, 0x01 and 0x02 give 258. The & 255 stops the bytes being read as
                        // negative values. If advanceStreamPos succeeds, the story screen (state
                        // 1) takes over.
                        textBuffer = loadRecord("TTD_STORY", ((levelScript[scriptRow][1] & 255) << 8) | (levelScript[scriptRow][2] & 255));
                        textPos = 0;
                        gameState = (byte)(advanceStreamPos()?1:0);
                        scriptRunning = false;
                        redraw = true;
                        break;
                     case 8:
                        // Sets the pre-wave countdown length from the unsigned byte 1. When
                        // Enemy.difficulty is 2 it is cut by 50 and floored at 1; for example, 40
                        // becomes -10 and then 1.
                        waveDelay = (short)(levelScript[scriptRow][1] & 255);
                        if(Enemy.difficulty == 2) {
                           waveDelay = (short)(waveDelay - 50);
                           if(waveDelay < 1) {
                              waveDelay = 1;
                           }
                        }
                        break;
                     case 14:
                        // Save the game state before the next wave starts
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
         
                        DataOutputStream ou = new DataOutputStream(bos);
                        try {
                           ou.writeByte(currentLevel);
                           ou.writeLong(frameCounter);
                           ou.writeShort(money);
                           ou.writeByte(lives);
                           ou.writeByte(maxLives);
                           ou.writeByte(livesBought);
                           ou.writeByte(wave);
                           ou.writeShort(waveDelay);
                           ou.writeInt(scriptRow);
                           ou.writeByte(spawnX);
                           ou.writeByte(spawnY);
                           ou.writeByte(Enemy.bountyBonus);
                           ou.writeByte(Enemy.critBonus);
                           ou.writeByte(bonusPercent);
                           // Towers are written with a count first, then from the last index to
                           // the first. An empty slot is a single 255 byte; otherwise the record
                           // holds type, x, y, level, then length-prefixed aura shorts and slot
                           // bytes, each also in reverse order, with a length of 0 written for a
                           // null array.
                           ou.writeByte(towers.length);
                           int offset = towers.length - 1;

                           while(offset != -1) {
                              if(towers[offset] == null) {
                                 ou.writeByte(255);
                              } else {
                                 ou.writeByte(towers[offset].type);
                                 ou.writeInt(towers[offset].x);
                                 ou.writeInt(towers[offset].y);
                                 ou.writeByte(towers[offset].level);
                                 if(towers[offset].auras == null) {
                                    ou.writeByte(0);
                                 } else {
                                    ou.writeByte(towers[offset].auras.length);
                                    int auraIndex = towers[offset].auras.length - 1;
      
                                    while(auraIndex != -1) {
                                       ou.writeShort(towers[offset].auras[auraIndex]);
                                       --auraIndex;
                                    }
                                 }
      
                                 if(towers[offset].slots == null) {
                                    ou.writeByte(0);
                                 } else {
                                    ou.writeByte(towers[offset].slots.length);
                                    int slotIndex = towers[offset].slots.length - 1;
      
                                    while(slotIndex != -1) {
                                       ou.writeByte(towers[offset].slots[slotIndex]);
                                       --slotIndex;
                                    }
                                 }
                              }
                              --offset;
                           }
         
                           // Items use the same count-and-reverse order; each one holds type, x,
                           // y, slot and its active flag, and an empty slot is written as 255.
                           ou.writeByte(items.length);
                           offset = items.length - 1;

                           while(offset != -1) {
                              if(items[offset] == null) {
                                 ou.writeByte(255);
                              } else {
                                 ou.writeByte(items[offset].type);
                                 ou.writeInt(items[offset].x);
                                 ou.writeInt(items[offset].y);
                                 ou.writeByte(items[offset].itemId);
                                 ou.writeBoolean(items[offset].active);
                              }
                              --offset;
                           }
         
                           ou.writeBoolean(cheatBonus);
                           ou.writeBoolean(cheatAllLevels);
                           ou.writeShort(earlyBonus);
                           ou.writeBoolean(noLifeLost);
                           ou.writeInt(usedSlotTypes);
                           ou.writeInt(builtMask);
                           ou.writeBoolean(nothingSpent);
                           ou.writeShort(unspentWaves);
         
                           // The old record is deleted before the new one is written under the
                           // same name.
                           deleteStore("TDSave" + saveSlot);
                           saveRecord("TDSave" + saveSlot, bos.toByteArray(), 0, -1, false, 1);
                        } catch (IOException e) {
                           // Empty catch block
                        }

                        try {
                           ou.close();
                           bos.close();
                        } catch (Exception e) {
                           // Empty catch block
                        }
                        // The wave starts even if writing the save failed, because the IOException
                        // above is swallowed.
                        ++wave;
                        goalX = levelScript[scriptRow][2];
                        goalY = levelScript[scriptRow][3];
                        // The wave value is a little-endian short from bytes 4 and 5; for example,
                        // 0x2C and 0x01 give 300.
                        enemyRecord = (short)(levelScript[scriptRow][4] & 255);
                        enemyRecord = (short)(enemyRecord | ((levelScript[scriptRow][5] & 255) << 8));
                        spawnsLeft = levelScript[scriptRow][6];
                        loadEnemyPrototype(enemyRecord);

                        // Loads the path for this wave from the spawn cell and the goal
                        // bytes; countdown then starts the pre-wave countdown.
                        Enemy.loadSpriteAndPath(spawnX, spawnY, goalX, goalY);
                        countdown = waveDelay;
                        scriptRunning = false;
                        // Spending sets nothingSpent false, so unspentWaves counts the waves reached with
                        // no purchase since the previous wave began. The flag is then reset for
                        // the new wave.
                        if(nothingSpent) {
                           ++unspentWaves;
                        }
                        nothingSpent = true;
                        // Builds the status label; for example, wave 3, waveCount 0 and 12 spawns give
                        // "3-0(12)".
                        waveLabel = "" + wave + "-" + waveCount + "(" + spawnsLeft + ")";
                        break;
                     case 32:
                        finishLevel(levelScript[scriptRow][1] & 255, false);
                        scriptRunning = false;
                        break;
                     case 33:
                        loopIndex = items.length - 1;

                        while(loopIndex != -1) {
                           // The low four bits of byte 1 pick the item slot and bit 7 gives the
                           // new active state; for example, 0x83 activates slot 3. Only the first
                           // matching item is changed.
                           if(items[loopIndex].itemId == (levelScript[scriptRow][1] & 15)) {
                              items[loopIndex].setActive((levelScript[scriptRow][1] & 128) != 0);
                              redraw = true;
                              break;
                           }
                           --loopIndex;
                        }
                        break;
                     case 34:
                        // Moves the spawn cell. During wave 0 the view also scrolls to it.
                        spawnX = levelScript[scriptRow][1];
                        spawnY = levelScript[scriptRow][2];
                        if(wave == 0) {
                           placePlayer(spawnX << 4, spawnY << 4);
                        }
                        break;
                     }
   
                     ++scriptRow;
                  }

                  // Ticks every item and updates every live unit. Empty unit slots are null and
                  // skipped, while items are assumed present.
                  loopIndex = items.length - 1;

                  while(loopIndex != -1) {
                     items[loopIndex].tick();
                     --loopIndex;
                  }

                  loopIndex = enemies.length - 1;

                  while(loopIndex != -1) {
                     if(enemies[loopIndex] != null) {
                        enemies[loopIndex].update();
                     }
                     --loopIndex;
                  }

                  // When lives has dropped to zero or below, the level ends through finishLevel
                  // with the true flag.
                  if(lives <= 0) {
                     finishLevel(currentLevel, true);
                  }
                  sortEntities();
                  break;
               case 2:
                  if(effects != null) {
                     loopIndex = effects.length - 1;

                     while(loopIndex != -1) {
                        effects[loopIndex].animate();
                        --loopIndex;
                     }
                  }

                  // Bounces animStep between -2 and 2 in steps of one: 0, 1, 2, 1, 0, -1, -2, -1,
                  // 0.
                  if(animStep == 2) {
                     animDir = -1;
                  } else if(animStep == -2) {
                     animDir = 1;
                  }

                  animStep = (byte)(animStep + animDir);
                  redraw = true;
                  break;
               case 3:
                  // Once the countdown has finished, this frame ticks the towers instead of
                  // counting.
                  if(waveActive) {
                     loopIndex = towers.length - 1;
   
                     while(loopIndex != -1) {
                        if(towers[loopIndex] != null) {
                           towers[loopIndex].tick();
                        }
                        --loopIndex;
                     }
                     break;
                  }

                  if(countdown > 0) {
                     --countdown;
                     if(countdown <= 0) {
                        waveActive = true;
                     }
                     redraw = true;
                  }
               }

               // New moves start only when the cursor is exactly on a cell and no script rows are
               // pending. Only one input is taken per frame, checked in order: select, mark,
               // right, left, down, up.
               if((playerX & 15) == 0 && (playerY & 15) == 0 && !scriptRunning) {
                  if((heldKeys & 16) != 0 && gameState == 0) {
                     // Select opens the menu that matches what lies under the cursor: the tower
                     // menu (5), the clear-item menu (6) for an active item, or the general menu
                     // (1). optionCount sets the number of options shown, so the general menu has
                     // four options only with hasUpgrade.
                     gameState = 2;
                     if(hitTower != -1) {
                        menuState = 5;
                        filterCandidates();

                        optionCount = (byte)(slotChoices != null?3:2);
                        setCursorIndex(1);
                     } else {
                        if(hitItem != -1 && items[hitItem].active) {
                           menuState = 6;
                           optionCount = 2;
                           setCursorIndex(1);
                        } else {
                           menuState = 1;
                           optionCount = (byte)(hasUpgrade?4:3);
                           setCursorIndex(0);
                        }
                     }

                     // The mask -17 clears bit 16, so one press opens the menu only once.
                     heldKeys = (byte)(heldKeys & -17);
                     redraw = true;
                     break;
                  } else if((heldKeys & 64) != 0 && gameState == 0) {
                     // Marks the tower or item under the cursor; rangePinned is true only when
                     // something is there. Selling or clearing that same target later clears the
                     // flag.
                     rangePinned = hitItem != -1 || hitTower != -1;
                     rangeItem = hitItem;
                     rangeTower = hitTower;

                     heldKeys = (byte)(heldKeys & -65);
                     redraw = true;
                     break;
                  } else if((heldKeys & 8) != 0 && playerX >> 4 < mapWidth - 2) {
                     playerX += 4;
                     lastMove = 8;
                     redrawChangedTiles(1, 0);
                     clampViewport();
                     // The background offsets wrap the camera position by the 176 by 192
                     // background size; for example, cameraX 200 gives bgX 24.
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                     break;
                  } else if((heldKeys & 4) != 0 && playerX >> 4 > 0) {
                     playerX -= 4;
                     lastMove = 4;
                     redrawChangedTiles(-1, 0);
                     clampViewport();
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                     break;
                  } else if((heldKeys & 2) != 0 && playerY >> 4 < mapHeight - 2) {
                     playerY += 4;
                     lastMove = 2;
                     redrawChangedTiles(0, 1);
                     clampViewport();
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                     break;
                  } else if((heldKeys & 1) != 0 && playerY >> 4 > 0) {
                     playerY -= 4;
                     lastMove = 1;
                     redrawChangedTiles(0, -1);
                     clampViewport();
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                  }
                  break;
               } else {
                  // Finishes a move between cells 4 pixels per frame, in the direction held in
                  // lastMove; for example, with lastMove 8 and playerX 36, the values 40, 44 and 48
                  // follow.
                  if((playerX & 15) != 0) {
                     playerX += (lastMove & 8) == 0?-4:4;
                     redraw = true;
                  } else if((playerY & 15) != 0) {
                     playerY += (lastMove & 2) == 0?-4:4;
                     redraw = true;
                  }

                  if(redraw) {
                     // Looks up what is under the cursor only after it lands on a cell, which
                     // refreshes hitTower and hitItem for the next select.
                     if((playerX & 15) == 0 && (playerY & 15) == 0) {
                        findTarget();
                     }
                     clampViewport();
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     break;
                  }
                  break;
               }
            case 1:
               // On the story screen, select advances the text. When the text ends, play resumes
               // and the script continues if rows remain.
               if((heldKeys & 16) != 0) {
                  if(advanceStreamPos()) {
                     gameState = 1;
                  } else {
                     scriptRunning = levelScript != null && scriptRow < levelScript.length;
                     gameState = 0;
                  }

                  heldKeys = (byte)(heldKeys & -17);
                  redraw = true;
               }
               break;
            case 2:
               // While the carousel animates, input is ignored. Menus with four or more options
               // advance only on even frames, so their animation runs at half speed.
               if(cursorStep > -1) {
                  if(optionCount >= 4 && (frameCounter & 1L) != 0L) {
                     break;
                  }
                  stepCursor();
                  redraw = true;
                  break;
               }

               // Directional keys accept a press only after the 300 ms throttle. Most menus use
               // left and right; menuStates 9 and 14 use up and down instead, and menuState 15
               // maps left and right to volume.
               if((heldKeys & 15) != 0 && frameTime - lastKeyTime > 300L) {
                  if(menuState != 9 && menuState != 14) {
                     if((heldKeys & 8) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState != 15) {
                           startMoveRight();
                        } else {
                           volumeUp();
                        }
                        redraw = true;
                        break;
                     } else if((heldKeys & 4) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState != 15) {
                           startMoveLeft();
                        } else {
                           volumeDown();
                        }
                        redraw = true;
                     }
                     break;
                  } else {
                     if((heldKeys & 1) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 9) {
                           // Steps backward through slotChoices with wraparound: adding length - 1
                           // before the modulo keeps the index non-negative. For example, index 0
                           // with length 3 goes to 2.
                           selectedRow = (byte)((selectedRow + slotChoices.length - 1) % slotChoices.length);
                        } else if(cursorIndex > 0) {
                           --cursorIndex;
                        } else {
                           cursorIndex = 6;
                        }
                        redraw = true;
                        break;
                     }

                     if((heldKeys & 2) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 9) {
                           selectedRow = (byte)(++selectedRow % slotChoices.length);
                        } else if(cursorIndex < 6) {
                           ++cursorIndex;
                        } else {
                           cursorIndex = 0;
                        }
                        redraw = true;
                     }
                     break;
                  }
               }

               if((heldKeys & 16) != 0) {
                  switch(menuState) {
                  case 1:
                     // Build needs canBuild, a non-empty buildList and towerCount below maxTowers; the
                     // failures set error codes 0, 1 and 4.
                     if(cursorIndex == 0) {
                        if(!this.canBuild) {
                           errorCode = 0;
                           break;
                        }

                        if(buildList.length == 0) {
                           errorCode = 1;
                           break;
                        }

                        if(towerCount >= maxTowers) {
                           errorCode = 4;
                           break;
                        }

                        optionCount = 2;
                        menuState = 12;

                        setCursorIndex(0);
                     } else if(cursorIndex == 1) {
                        optionCount = 4;
                        setCursorIndex(0);
                        menuState = 4;
                     } else if(cursorIndex == 2 && !waveActive && countdown != 0) {
                        optionCount = 2;
                        setCursorIndex(1);
                        menuState = 2;
                     } else if(cursorIndex == 3) {
                        if(!hasUpgrade) {
                           errorCode = 6;
                           break;
                        }

                        optionCount = 4;
                        setCursorIndex(0);
                        menuState = 10;
                     }
                     break;
                  case 2:
                     // Confirming the early start adds the countdown ticks that remain to earlyBonus;
                     // for example, 120 ticks left adds 120. It then starts the wave at once.
                     if(cursorIndex == 0) {
                        if(countdown > 0) {
                           earlyBonus += countdown;
                        }

                        countdown = 0;
                        waveActive = true;
                     }

                     menuState = 0;
                     gameState = 0;
                     break;
                  case 3:
                     menuState = 0;
                     if(cursorIndex == 0) {
                        gameState = 4;
                        loadingOverTitle = false;
                        // Option 0 hands over to the loader thread with loaderTask 1, while the
                        // blinking wait screen (state 4) runs here.
                        loaderTask = 1;
                        new Thread(this.loader).start();
                     } else {
                        gameState = 0;
                     }
                     break;
                  case 4:
                     if(cursorIndex == 1) {
                        menuState = 14;
                        cursorIndex = 0;
                     } else if(cursorIndex == 2) {
                        optionCount = 2;
                        setCursorIndex(1);
                        menuState = 3;
                     } else if(cursorIndex == 0) {
                        menuState = 15;
                     } else if(cursorIndex == 3) {
                        optionCount = 2;
                        setCursorIndex(1);
                        menuState = 11;
                     }
                     break;
                  case 5:
                     if(cursorIndex == 2) {
                        if(hitTower != -1 && hitTower < towers.length && towers[hitTower] != null) {
                           if(slotChoices == null) {
                              errorCode = 2;
                              break;
                           }

                           // The slot menu has one option per slot of the selected tower, and it
                           // needs a non-null slotChoices.
                           optionCount = (byte)towers[hitTower].slots.length;
                           setCursorIndex(0);
                           menuState = 8;
                        }
                     } else if(cursorIndex == 1) {
                        if(hitTower == -1 || hitTower >= towers.length || towers[hitTower] == null || !towers[hitTower].canUpgrade()) {
                           errorCode = 3;
                           break;
                        }

                        // The price of the next level is scaled by bonusPercent with integer
                        // division; for example, a price of 40 at 90 percent costs 36. The upgrade
                        // is applied now as a preview and is charged or undone in menuState 7.
                        if(Tower.templates[towers[hitTower].type][towers[hitTower].level + 1].price * bonusPercent / 100 > money) {
                           errorCode = 5;
                           break;
                        }

                        if(towers[hitTower].kind == 1) {
                           removeSelectedAuras();
                        }
                        towers[hitTower].upgrade();
                        optionCount = 2;
                        setCursorIndex(1);
                        menuState = 7;
                     } else if(cursorIndex == 0) {
                        optionCount = 2;
                        setCursorIndex(1);
                        menuState = 6;
                     }
                     break;
                  case 6:
                     if(cursorIndex == 0) {
                        if(hitItem != -1) {
                           // Clearing an item costs its scaled price. The item is deactivated,
                           // removed and replaced by an effect at the cursor centre, which is 16
                           // pixels in.
                           if(items[hitItem].price * bonusPercent / 100 > money) {
                              errorCode = 5;
                           } else {
                              if(hitItem == rangeItem) {
                                 rangePinned = false;
                              }

                              money = (short)(money - items[hitItem].price * bonusPercent / 100);
                              nothingSpent = false;
                              drawMoneyDisplay(money);
                              items[hitItem].setActive(false);
                              remove(items[hitItem], true);
                              addEffect(new Effect(playerX + 16, playerY + 16, (byte)6));
                              this.findTarget();
                           }
                        }

                        if(hitTower != -1 && hitTower < towers.length && towers[hitTower] != null) {
                           if(hitTower == rangeTower) {
                              rangePinned = false;
                           }

                           // Selling adds computeSellPrice to money, removes the tower and
                           // frees the cell for building. For towers of kind 1, removeSelectedAuras
                           // runs first.
                           money = (short)(money + towers[hitTower].computeSellPrice());

                           drawMoneyDisplay(money);
                           if(towers[hitTower].kind == 1) {
                              removeSelectedAuras();
                           }
                           remove(towers[hitTower], false);
                           addEffect(new Effect(playerX + 16, playerY + 16, (byte)6));
                           this.findTarget();
                           this.canBuild = true;
                        }
                     }

                     menuState = 0;
                     slotChoices = null;
                     gameState = 0;
                     break;
                  case 7:
                     if(hitTower != -1 && hitTower < towers.length && towers[hitTower] != null) {
                        // Option 1 undoes the previewed upgrade. Any other option pays the tower's
                        // price, read after the upgrade and scaled by bonusPercent.
                        if(cursorIndex == 1) {
                           towers[hitTower].downgrade();
                        } else {
                           money = (short)(money - towers[hitTower].price * bonusPercent / 100);
                           nothingSpent = false;
                           drawMoneyDisplay(money);
                        }
                     }

                     if(towers[hitTower].kind == 1) {
                        applyAuras();
                     }

                     menuState = 0;
                     slotChoices = null;
                     gameState = 0;
                     break;
                  case 8:
                     menuState = 9;
                     selectedRow = 0;
                     break;
                  case 9:
                     // The cost of the chosen slot entry is the unsigned byte at row id * 5,
                     // column 1 of Tower.slotData. The slot picked earlier is passed as cursorIndex,
                     // and the menu returns to 8 so that more slots can be filled.
                     if((Tower.slotData[slotChoices[selectedRow] * 5][1] & 255) <= money) {
                        if(towers[hitTower].kind == 1) {
                           removeSelectedAuras();
                        }
                        towers[hitTower].assignSlot(slotChoices[selectedRow], cursorIndex);
                        if(towers[hitTower].kind == 1) {
                           applyAuras();
                        }
                        money = (short)(money - (Tower.slotData[slotChoices[selectedRow] * 5][1] & 255));
                        nothingSpent = false;
                        drawMoneyDisplay(money);
                        menuState = 8;
                     } else {
                        errorCode = 5;
                     }
                     break;
                  case 10:
                     if(cursorIndex == 0) {
                        // Global upgrades. bountyBonus costs 25 and stops at 4. critBonus costs
                        // 14, adds 15 and raises critChanceBonus, until it reaches 110. A discount costs
                        // 25 and lowers bonusPercent by 10, down to 60. Code 8 means the upgrade
                        // is at its maximum.
                        if(Enemy.bountyBonus < 4) {
                           if(money >= 25) {
                              money -= 25;
                              ++Enemy.bountyBonus;
                           } else {
                              errorCode = 5;
                           }
                        } else {
                           errorCode = 8;
                        }
                     } else if(cursorIndex == 1) {
                        if(Enemy.critBonus < 110) {
                           if(money >= 14) {
                              money -= 14;
                              Enemy.critBonus += 15;
                              ++Enemy.critChanceBonus;
                           } else {
                              errorCode = 5;
                           }
                        } else {
                           errorCode = 8;
                        }
                     } else if(cursorIndex == 2) {
                        if(bonusPercent > 60) {
                           if(money >= 25) {
                              money -= 25;
                              bonusPercent -= 10;
                           } else {
                              errorCode = 5;
                           }
                        } else {
                           errorCode = 8;
                        }
                     } else if(cursorIndex == 3) {
                        // The cost of raising lives grows with each purchase as 10 + 5 *
                        // livesBought; for example, a third purchase (livesBought = 2) costs 20. Code 7
                        // means lives has reached maxLives.
                        if(money < 10 + (livesBought * 5)) {
                           errorCode = 5;
                        } else if(lives < maxLives) {
                           money -= 10 + (livesBought * 5);
                           ++livesBought;
                           drawLivesBar(lives + 1);
                        } else {
                           errorCode = 7;
                        }
                     }
                     // This runs after every choice in the upgrade menu, so it marks spending and
                     // redraws the score even when an error code was set.
                     nothingSpent = false;
                     drawMoneyDisplay(money);
                     break;
                  case 11:
                     menuState = 0;
                     gameState = 0;
                     if(cursorIndex == 0) {
                        gameState = 4;
                        loadingOverTitle = false;
                        loaderTask = 6;
                        new Thread(this.loader).start();
                     }
                     break;
                  case 12:
                     // Builds the type at the highlighted buildList entry at the cursor position,
                     // charging its level-0 price scaled by bonusPercent. It records that option
                     // index as a bit in builtMask.
                     if(money < Tower.templates[buildList[cursorIndex]][0].price * bonusPercent / 100) {
                        errorCode = 5;
                        break;
                     }

                     money -= Tower.templates[buildList[cursorIndex]][0].price * bonusPercent / 100;
                     nothingSpent = false;
                     drawMoneyDisplay(money);
                     register(new Tower(buildList[cursorIndex], playerX, playerY, -1, 0), false);
                     addEffect(new Effect(playerX + 16, playerY + 16, (byte)6));
                     builtMask |= 1 << cursorIndex;
                     menuState = 0;
                     this.findTarget();
                     applyAuras();
                     gameState = 0;
                     this.canBuild = false;
                     break;
                  case 13:
                  default:
                     break;
                  case 14:
                     // Pages through seven screens with select, then returns to the options menu.
                     if(cursorIndex < 6) {
                        ++cursorIndex;
                     } else {
                        menuState = 4;
                        setCursorIndex(1);
                     }
                     break;
                  case 15:
                     menuState = 4;

                     saveOptions();
                     setCursorIndex(0);
                  }

                  heldKeys &= -17;
                  redraw = true;
                  break;
               }

               // Back moves up one menu level. Leaving the upgrade confirmation also undoes the
               // previewed upgrade with downgrade, and leaving the volume screen saves the
               // options.
               if((heldKeys & 32) != 0) {
                  switch(menuState) {
                  case 1:
                     menuState = 0;
                     gameState = 0;
                     break;
                  case 2:
                     optionCount = (byte)(hasUpgrade?4:3);
                     setCursorIndex(2);
                     menuState = 1;
                     break;
                  case 3:
                     optionCount = 4;
                     setCursorIndex(2);
                     menuState = 4;
                     break;
                  case 4:
                     optionCount = (byte)(hasUpgrade?4:3);
                     setCursorIndex(1);
                     menuState = 1;
                     break;
                  case 5:
                     menuState = 0;
                     slotChoices = null;
                     gameState = 0;
                     break;
                  case 6:
                     if(hitItem != -1) {
                        menuState = 0;
                        slotChoices = null;
                        gameState = 0;
                     } else {
                        optionCount = (byte)(slotChoices != null?3:2);
                        setCursorIndex(0);
                        menuState = 5;
                     }
                     break;
                  case 7:
                     if(hitTower != -1 && hitTower < towers.length && towers[hitTower] != null) {
                        towers[hitTower].downgrade();
                        if(towers[hitTower].kind == 1) {
                           applyAuras();
                        }
                     }
                     optionCount = (byte)(slotChoices != null?3:2);
                     setCursorIndex(1);
                     menuState = 5;
                     break;
                  case 8:
                     optionCount = 3;
                     setCursorIndex(2);
                     menuState = 5;
                     break;
                  case 9:
                     menuState = 8;
                     break;
                  case 10:
                     optionCount = 4;
                     setCursorIndex(3);
                     menuState = 1;
                     break;
                  case 11:
                     menuState = 4;
                     optionCount = 4;
                     setCursorIndex(3);
                     break;
                  case 12:
                     optionCount = (byte)(hasUpgrade?4:3);
                     menuState = 1;
                     setCursorIndex(0);
                     break;
                  case 13:
                  default:
                     break;
                  case 14:
                     menuState = 4;
                     setCursorIndex(1);
                     break;
                  case 15:
                     menuState = 4;

                     saveOptions();
                     setCursorIndex(0);
                  }

                  heldKeys &= -33;
                  redraw = true;
                  break;
               }
               break;
            case 3:
               // Scroll the credit line; wrap to the next line once it has left the screen
               if((frameCounter & 1L) == 0L && menuState == 0) {
                  // The credit line moves 2 pixels every other frame. Once the line's width plus
                  // 144 is passed, it restarts at 132, the screen width, and the next of the 29
                  // lines is shown.
                  creditScroll += 2;
                  if(creditScroll >= 144 + measureBytes(creditLines[loopIndex])) {
                     creditScroll = 132;
                     loopIndex = ++loopIndex % creditLines.length;
                  }
                  redraw = true;
               }

               if(cursorStep > -1) {
                  stepCursor();
                  redraw = true;
                  break;
               }

               if((heldKeys & 15) != 0 && frameTime - lastKeyTime > 300L) {
                  if((heldKeys & 8) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        startMoveRight();
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        volumeUp();
                        redraw = true;
                        break;
                     } else if(menuState == 5) {
                        // On the language menu (menuState 5), left and right wrap through five
                        // choices; adding 4 before % 5 steps back without going negative.
                        cursorIndex = (byte)(++cursorIndex % 5);
                        redraw = true;
                     }
                     break;
                  } else if((heldKeys & 4) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        startMoveLeft();
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        volumeDown();
                        redraw = true;
                        break;
                     } else if(menuState == 5) {
                        cursorIndex = (byte)((cursorIndex + 4) % 5);
                        redraw = true;
                     }
                     break;
                  } else {
                     if((heldKeys & 2) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 6) {
                           if(cursorIndex < 6) {
                              ++cursorIndex;
                           } else {
                              cursorIndex = 0;
                           }
                           redraw = true;
                        }
                        break;
                     } else if((heldKeys & 1) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 6) {
                           if(cursorIndex > 0) {
                              cursorIndex = (byte)(cursorIndex - 1);
                           } else {
                              cursorIndex = 6;
                           }
                           redraw = true;
                        }
                     }
                     break;
                  }
               } else {
                  if((heldKeys & 16) != 0) {
                     if(menuState == 0) {
                        // Title menu actions. 0 starts a new game, 1 opens the help pages, 2
                        // volume, 3 quits, 4 continues a save and 5 opens the language choice.
                        switch(cursorIndex) {
                        case 0:
                           releaseBackground();
                           profile = null;
                           saveSlot = -1;
                           currentLevel = 0;
                           loadMenuScreen();
                           break;
                        case 1:
                           menuState = 6;
                           cursorIndex = 0;
                           redraw = true;
                           break;
                        case 2:
                           menuState = 1;
                           redraw = true;
                           break;
                        case 3:
                           releaseAll();
                           
                           DOTC.quitApp();
                           redraw = false;
                           break;
                        case 4:
                           // Continue reloads options to learn saveSlot. If a record exists the
                           // loader thread takes over with loaderTask 4; otherwise a new game
                           // starts, loading the profile first when profile is empty.
                           loadOptions();
                           if(saveSlot == -1) {
                              errorCode = 9;
                              break;
                           }

                           String saveName = "TDSave" + saveSlot;
                           if(loadRecord(saveName, 0) != null) {
                              gameState = 4;
                              loadingOverTitle = false;
                              loaderTask = 4;
                              new Thread(this.loader).start();
                           } else {
                              releaseBackground();
                              if(profile == null) {
                                 loadProfile(saveSlot);
                              }
                              currentLevel = 0;
                              loadMenuScreen();
                           }
                           break;
                        case 5:
                           menuState = 5;
                           cursorIndex = language;
                           redraw = true;
                        }
                     } else if(menuState == 5) {
                        // Stores the chosen language, saves the options and lets the
                        // loader thread rebuild with loaderTask 5.
                        language = cursorIndex;

                        loadingOverTitle = true;
                        cursorIndex = 0;
                        menuState = 0;
                        saveOptions();
                        gameState = 4;
                        loaderTask = 5;
                        new Thread(this.loader).start();
                        redraw = true;
                     } else if(menuState == 6) {
                        if(cursorIndex < 6) {
                           ++cursorIndex;
                        } else {
                           menuState = 0;
                           cursorIndex = 1;
                        }
                        redraw = true;
                     } else if(menuState == 1) {
                        menuState = 0;
                        cursorIndex = 2;

                        saveOptions();
                        redraw = true;
                     }

                     heldKeys &= -17;
                     break;
                  }

                  if((heldKeys & 32) != 0) {
                     // Back from the language menu puts the highlight back on option 5; back from
                     // the help pages restores option 1.
                     if(menuState == 5) {
                        cursorIndex = 5;
                        menuState = 0;
                        redraw = true;
                     }

                     if(menuState == 6) {
                        cursorIndex = 1;
                        menuState = 0;
                        redraw = true;
                     } else if(menuState == 1) {
                        menuState = 0;
                        cursorIndex = 2;

                        saveOptions();
                        redraw = true;
                     }

                     heldKeys &= -33;
                  }
                  break;
               }
            case 4:
               // Cycles spinnerPhase from 31 down to 0 and repaints on every third value, giving a
               // blink while the other thread works.
               --spinnerPhase;
               if(spinnerPhase < 0) {
                  spinnerPhase = 31;
               }
               redraw = spinnerPhase % 3 == 0;
               break;
            case 5:
               updateMenuScreen();
               break;
            case 6:
               updateLevelWonScreen();
               break;
            case 7:
               updateLevelLostScreen();
               break;
            case 8:
               // The splash advances on select or after 2 seconds. The first step swaps in a
               // second image and restarts the timer. The next step opens the title if gameLoaded
               // is set; otherwise it waits in state 4. A failed "/h.png" load leaves run through
               // its IOException handler.
               if((heldKeys & 16) != 0 || frameTime - lastKeyTime > 2000L) {
                  heldKeys = (byte)(heldKeys & -17);
                  if(cursorIndex == 0) {
                     backgroundImage = null;
                     backgroundImage = Image.createImage("/h.png");
                     cursorIndex = 1;
                     lastKeyTime = frameTime;
                  } else if(gameLoaded) {
                     loadTitleScreen();
                  } else {
                     try {
                        backgroundImage = null;
                        backgroundImage = Image.createImage("/t.png");
                     } catch (IOException e) {
                        // Empty catch block
                     }
                     gameState = 4;
                  }
                  redraw = true;
               }
               break;
            case 9:
               if((heldKeys & 15) != 0 && frameTime - lastKeyTime > 300L) {
                  if((heldKeys & 8) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        // First-time setup, step 1: pick one of five entries, wrapping with % 5.
                        // Step 2 is a two-way choice, where left picks 0 and right picks 1.
                        cursorIndex = (byte)(++cursorIndex % 5);
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        cursorIndex = 1;
                        redraw = true;
                     }
                     break;
                  } else if((heldKeys & 4) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        cursorIndex = (byte)((cursorIndex + 4) % 5);
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        cursorIndex = 0;
                        redraw = true;
                     }
                  }
                  break;
               } else if((heldKeys & 16) != 0 && frameTime - lastKeyTime > 300L) {
                  heldKeys = (byte)(heldKeys & -17);
                  lastKeyTime = frameTime;
                  if(menuState == 0) {
                     language = cursorIndex;

                     cursorIndex = 1;
                     menuState = 1;
                  } else {
                     // Choice 1 sets volume to 0. The options are then saved and the splash is
                     // shown while the loader thread starts with loaderTask 0.
                     if(cursorIndex == 1) {
                        volume = 0;
                     }

                     saveOptions();
                     gameState = 8;
                     loadingOverTitle = true;
                     menuState = 0;
                     cursorIndex = 0;
                     try {
                        backgroundImage = null;
                        backgroundImage = Image.createImage("/l.png");
                     } catch (IOException e) {
                        // Empty catch block
                     }
                     loaderTask = 0;
                     new Thread(loader).start();
                  }
                  redraw = true;
                  break;
               }
            }
            // Paints only frames that asked for it and clears the flag first, so a handler can
            // request another frame. All drawing is clipped to the 132 by 176 screen.
            if(redraw) {
               redraw = false;
               switch(gameState) {
                case 0:
                   render();
                
                   break;
                case 1:
                   render();
                
                   break;
                case 2:
                   render();
                
                   break;
                case 3:
                   gfx.setClip(0, 0, 132, 176);
                   this.gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                   if(menuState == 0) {
                      drawFrame(this.gfx, 2, 152, 128, 24, 0);
                      // Centres the label as (132 - width) >> 1; the subtraction binds tighter
                      // than the shift, so a width of 60 gives x = 36.
                      drawBytes(this.gfx, titleLabels[cursorIndex], 132 - measureBytes(titleLabels[cursorIndex]) >> 1, 156);
                      // The carousel offset is 0 when no move is pending (cursorStep -1) and
                      // otherwise grows with the move's index and stepDir. Five icons around the
                      // current option are drawn at fixed spacing from menuX.
                      loopIndex2 = 5 * (cursorStep + 1) * stepDir;
                      drawFrame(this.gfx, menuX - 16, menuY + 32, 32, 32, 1);
                      drawIcon(this.gfx, (cursorIndex + 4) % 6, loopIndex2 - 24, menuY + 36);
                      drawIcon(this.gfx, (cursorIndex + 5) % 6, loopIndex2 + menuX - 33 - 18, menuY + 36);
                      drawIcon(this.gfx, cursorIndex % 6, loopIndex2 + menuX - 12, menuY + 36);
                      drawIcon(this.gfx, (cursorIndex + 1) % 6, loopIndex2 + menuX + 33 - 6, menuY + 36);
                      drawIcon(this.gfx, (cursorIndex + 2) % 6, loopIndex2 + menuX + 66, menuY + 36);
                      drawScrollingRow(this.gfx);
                   } else if(menuState == 1) {
                      drawVolumeBar(this.gfx, menuY + 48);
                   } else if(menuState == 6) {
                      drawHelpPage(this.gfx);
                   } else if(menuState == 5) {
                      this.paintLanguageMenu(136);
                   }
                   if(errorCode != -1) {
                      drawErrorPopup(this.gfx);
                   }
                   break;
                case 4:
                   paintLoadingScreen();
                   break;
                case 5:
                   drawMenu();
                   break;
                case 6:
                   render();
                   drawLevelWonPanel();
                   break;
                case 7:
                   render();
                   drawFrame(gfx, 2, 58, 128, 22, 0);
                   drawBytes(this.gfx, scoreLabels[0], 14, 61);
                   drawFrame(gfx, 2, 88, 128, 36, 0);
                   drawBytes(this.gfx, scoreLabels[1], 8, 91);
                   // The two values are right-aligned so that they end at x = 124.
                   drawText(this.gfx, (new StringBuffer()).append("").append(finalScore).toString(), 124 - measureText((new StringBuffer()).append("").append(finalScore).toString()), 91);
                   drawBytes(this.gfx, scoreLabels[2], 8, 105);
                   drawText(this.gfx, (new StringBuffer()).append("").append(scoreCode).toString(), 124 - measureText((new StringBuffer()).append("").append(scoreCode).toString()), 105);
                   break;
                case 8:
                   gfx.setClip(0, 0, 132, 176);
                   gfx.setColor(0);
                   gfx.fillRect(0, 0, 132, 176);
                   // Centres the splash image on a black screen; for example, a 100-pixel-wide
                   // image is drawn at x = 16.
                   gfx.drawImage(backgroundImage, 132 - backgroundImage.getWidth() >> 1, 176 - backgroundImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
                   break;
                case 9:
                
                   gfx.setClip(0, 0, 132, 176);
                   this.gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                   if(menuState == 0) {
                      this.paintLanguageMenu(68);
                
                   } else {
                      drawFrame(this.gfx, 2, 64, 128, 48, 0);
                      // The highlight frame sits at x = 26 for choice 0 and x = 74 for choice 1, 4
                      // pixels left of each option's tile.
                      drawFrame(this.gfx, 52 + 96 * cursorIndex >> 1, 84, 32, 24, -1);
                      drawMenuIcon(this.gfx, 30, 84, 4, -1);
                      drawMenuIcon(this.gfx, 78, 84, 5, -1);
                      // language picks which of five label spellings is drawn above the two choices.
                      if(language == 0) {
                         drawText(this.gfx, "Musik", 132 - measureText("Musik") >> 1, 68);
                
                      } else if(language == 1) {
                         drawText(this.gfx, "Music", 132 - measureText("Music") >> 1, 68);
                
                      } else if(language == 2) {
                         drawText(this.gfx, "Musica", 132 - measureText("Musica") >> 1, 68);
                
                      } else if(language == 3) {
                         drawText(this.gfx, "M\u00fasica", 132 - measureText("M\u00fasica") >> 1, 68);
                
                      } else if(language == 4) {
                         drawText(this.gfx, "Musique", 132 - measureText("Musique") >> 1, 68);
                
                      }
                   }
                }
               flushGraphics();
            }

            // Keeps a 25 ms frame: a frame that took 10 ms waits the remaining 15 ms, and a slower
            // frame only yields. The wait holds this object's monitor, so a notify on this object
            // ends it early.
            if((elapsedTime = System.currentTimeMillis() - frameTime) < 25L) {
               synchronized(this) {
                  this.wait(25L - elapsedTime);
               }
            } else {
               Thread.yield();
            }
         }
         return;
      } catch (IOException e) {
         e.printStackTrace();
         return;
      } catch (InterruptedException e) {
         return;
      }
   }

    /*
     * Runs a game screen's end-of-level work, its score panel and its effect spawning, and keeps a
     * ranked score table in the "VDBTHighscore" record store with six slots per level. saveScore does
     * the scoring: it sets award bits in profile, totals the score into finalScore, packs it into
     * the printable scoreCode and inserts it into the level's slots. It also sets selectedRow, which
     * drawLevelWonPanel then uses to draw the earned award icons. The methods share static fields, so
     * finishLevel must run saveScore before drawLevelWonPanel shows its results. initHighscoreStore must have
     * created the store first, because the other store methods open it without creating it.
     */
	private final void drawLevelWonPanel() {
		drawFrame(this.gfx, 2, 42, 128, 36, 0);
		drawBytes(this.gfx, scoreLabels[3], 37, 46);
		drawBytes(this.gfx, scoreLabels[4], 23, 60);
		drawFrame(this.gfx, 2, 88, 128, 36, 0);
		drawBytes(this.gfx, scoreLabels[1], 8, 91);
		// Right-aligned by subtracting the text width from x = 124, so numbers of any length end
		// at the same edge.
		drawText(this.gfx, "" + finalScore, 124 - measureText("" + finalScore), 91);
		drawBytes(this.gfx, scoreLabels[2], 8, 105);
		drawText(this.gfx, "" + scoreCode, 124 - measureText("" + scoreCode), 105);
		// Each earned award advances the x offset by 20, so icons pack left with no gaps for
		// unearned awards.
		colIndex = 0;
		if (selectedRow != -1) {
			loopIndex2 = 0;
			while (loopIndex2 < 4) {
				// Bit loopIndex2 of the level's award mask; awardTypes gives the kind of each
				// of the level's four awards, and that kind selects the icon's clip and sheet
				// offset.
				if (((profile[1][(selectedRow << 1) + 1] >> loopIndex2) & 1) != 0) {
					switch (awardTypes[(selectedRow << 2) + loopIndex2]) {
					case 0:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 76, 97, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 11 * 16, 126, Graphics.TOP | Graphics.LEFT);
						break;
					case 2:
						gfx.setClip(11 + colIndex + 2, 128, 12, 12);
						gfx.drawImage(spriteSheet, 11 + colIndex + 2, 32, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 3 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 5 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 4 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					case 6:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 6 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					colIndex += 20;
				}
				loopIndex2++;
			}
		}
	}

	/**
	 * Runs only when no store of that name exists, so existing scores are never reset. A one-byte
	 * record marks an empty slot; loadHighscores and saveScore test for that length.
	 */
	private final synchronized void initHighscoreStore() {
		String[] saveNames = RecordStore.listRecordStores();
		boolean found = false;
		int index = 0;
		while (saveNames != null && index < saveNames.length) {
			if (saveNames[index].equals("VDBTHighscore")) {
				found = true;
				break;
			} else {
				index++;
			}
		}
		if (found)
			return;
		RecordStore store = null;
		byte[] seed = new byte[] { 0 };
		try {
			store = RecordStore.openRecordStore("VDBTHighscore", true);
			// six empty score slots per level
			for (int recordIndex = 0; recordIndex < levelTable.length * 6; recordIndex++)
				store.addRecord(seed, 0, 1);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private final synchronized void loadHighscores() {
		RecordStore store = null;
		scoreTable = new byte[12][2];
		try {
			store = RecordStore.openRecordStore("VDBTHighscore", false);
			int rank = 0;
			// Reads records currentLevel*6+1 through currentLevel*6+6, e.g. level 2 reads records
			// 13 to 18.
			for (int index = currentLevel * 6; index < currentLevel * 6 + 6; index++) {
				byte[] record;
				// record layout: name length, name bytes, score high byte, score low byte
				if ((record = store.getRecord(index + 1)).length > 1) {
					scoreTable[rank << 1] = new byte[record[0] & 0xFF];
					System.arraycopy(record, 1, scoreTable[rank << 1], 0, record[0] & 0xFF);
					// The score is the last two bytes, high byte first, whatever the name length.
					scoreTable[(rank << 1) + 1][0] = record[record.length - 2];
					scoreTable[(rank << 1) + 1][1] = record[record.length - 1];
				}
				rank++;
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks up levelId in levelTable, keeping the last matching row. Unless skipBonus is set, it
	 * ORs earned award bits into that row's mask; bits are never cleared. It then builds the score
	 * and code, and stores the score unless it is zero.
	 */
	private static final synchronized void saveScore(int levelId, boolean skipBonus) {
		RecordStore store = null;
		byte levelRow = -1;
		for (int i = 0; i < levelTable.length; i++) {
			if ((levelTable[i][0] & 15) == levelId)
				levelRow = (byte) i;
		}
		selectedRow = levelRow;
		if (!skipBonus && levelRow != -1) {
			for (int j = 0; j < 4; j++) {
				switch (awardTypes[(levelRow << 2) + j]) {
				case 0:
					if (noLifeLost)
						profile[1][(levelRow << 1) + 1] |= 1 << j;
					break;
				// Earned when the shortfall of earlyBonus against waveDelay*waveCount is at most 20 percent:
				// with 255 and 4, k = 1020; earlyBonus 900 gives 120*100/1020 = 11, so the bit is set.
				case 1: {
					int k;
					if (((k = waveDelay * waveCount) - earlyBonus) * 100 / k <= 20)
						profile[1][(levelRow << 1) + 1] |= 1 << j;
					break;
				}
				// Earned only if no tower in towers has a zero entry in its slots array; null
				// towers and null slot arrays are skipped.
				case 2: {
					int k = 1;
					for (int m = towers.length - 1; m != -1; m--) {
						if (towers[m] != null && towers[m].slots != null) {
							for (int n = towers[m].slots.length - 1; n != -1; n--) {
								if (towers[m].slots[n] == 0) {
									k = 0;
									break;
								}
							}
							if (k == 0)
								break;
						}
					}
					if (k != 0)
						profile[1][(levelRow << 1) + 1] |= 1 << j;
					break;
				}
				// Earned when every candidate value names a set bit in usedSlotTypes; a null candidates
				// array counts as earned.
				case 3: {
					int k = 1;
					if (candidates != null) {
						for (int m = candidates.length - 1; m != -1; m--) {
							if (((usedSlotTypes >> (candidates[m] & 0xFF)) & 1) == 0) {
								k = 0;
								break;
							}
						}
					}
					if (k != 0)
						profile[1][(levelRow << 1) + 1] |= 1 << j;
					break;
				}
				// Earned when bits 0 through buildList.length-1 of builtMask are all set; an empty
				// list counts as earned.
				case 4: {
					int k = 1;
					for (int m = buildList.length - 1; m != -1; m--) {
						if (((builtMask >> m) & 1) == 0) {
							k = 0;
							break;
						}
					}
					if (k != 0)
						profile[1][(levelRow << 1) + 1] |= 1 << j;
					break;
				}
				case 5:
					if (items == null || items.length == 0)
						profile[1][(levelRow << 1) + 1] |= 1 << j;
					break;
				// Earned when unspentWaves is at least 20 percent of waveCount, e.g. unspentWaves 1 and waveCount 4
				// give 25.
				case 6:
					if (unspentWaves * 100 / waveCount >= 20)
						profile[1][(levelRow << 1) + 1] |= 1 << j;
					break;
				default:
					break;
				}
			}
		}
		// With no towers and zero earlyBonus, the defaults give 10 + 10*600/10 = 610. Difficulty 0
		// scales that to 366, and difficulty 2 scales it to 732.
		finalScore = money;
		for (int i = towers.length - 1; i != -1; i--) {
			if (towers[i] != null)
				finalScore += towers[i].computeSellPrice();
		}
		finalScore += earlyBonus;
		if (lives > 0)
			finalScore += lives * 600 / maxLives;
		if (Enemy.difficulty == 0)
			finalScore = finalScore * 6 / 10;
		else if (Enemy.difficulty == 2)
			finalScore = finalScore * 12 / 10;
		// pack random bits, score, level, level flags and difficulty into a 40-bit code
		long packed = (long) randomInt(2) << 39 | 0x6800000000L | (long) (finalScore >> 12 & 0xf) << 31
				| (long) (currentLevel >> 2 & 3) << 29 | 0x10000000L
				| (currentLevel < levelTable.length ? (profile[1][(currentLevel << 1) + 1] & 0xf) << 24 : 0L)
				| (finalScore >> 8 & 0xf) << 20 | (currentLevel & 3) << 18 | 0x28000L
				| (finalScore >> 4 & 0xf) << 10 | (Enemy.difficulty & 3) << 8 | 0x10L | finalScore & 0xf;
		scoreCode = "";
		// Takes eight 5-bit groups from bit 35 down to bit 0. Values 0 to 25 pick the character at
		// value + 1, and values 26 to 31 pick the one at value + 4, skipping three. A hyphen
		// follows the fourth group, giving two blocks of four characters.
		for (int i = 35; i >= 0; i -= 5) {
			if (((packed >> i) & 31l) + 1 > 26)
				scoreCode += " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".charAt((int) (((packed >> i) & 31l) + 4));
			else
				scoreCode += " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".charAt((int) (((packed >> i) & 31l) + 1));
			if (i == 20)
				scoreCode += "-";
		}
		// The code is still built for a zero score, but no record is written.
		if (finalScore == 0)
			return;
		try {
			if ((store = RecordStore.openRecordStore("VDBTHighscore", false)) != null) {
				int index = levelRow * 6;
				// The levelRow guard stops writes when the level id matched no row.
				while (index < levelRow * 6 + 6 && levelRow > -1) {
					byte[] record;
					// The first empty slot takes the new score, and the scan stops there.
					if ((record = store.getRecord(index + 1)).length == 1) {
						byte[] bs;
						(bs = new byte[1 + profile[0].length + 2])[0] = (byte) profile[0].length;
						System.arraycopy(profile[0], 0, bs, 1, profile[0].length);
						bs[bs.length - 2] = (byte) (finalScore >> 8);
						bs[bs.length - 1] = (byte) finalScore;
						store.setRecord(index + 1, bs, 0, bs.length);
						break;
					}
					// Scores are compared high byte first, so an equal score does not push an
					// older entry down.
					if (((record[record.length - 2] & 0xFF) << 8 | record[record.length - 1] & 0xFF) < finalScore) {
						byte[] bs = record;
						byte[] bs1;
						(bs1 = new byte[1 + profile[0].length + 2])[0] = (byte) profile[0].length;
						System.arraycopy(profile[0], 0, bs1, 1, profile[0].length);
						bs1[bs1.length - 2] = (byte) (finalScore >> 8);
						bs1[bs1.length - 1] = (byte) finalScore;
						store.setRecord(index + 1, bs1, 0, bs1.length);
						// move the lower scores of this level down one slot
						for (int shift = index + 1; shift < levelRow * 6 + 6; shift++) {
							byte[] record1 = store.getRecord(shift + 1);
							store.setRecord(shift + 1, bs, 0, bs.length);
							bs = record1;
						}
						break;
					}
					index++;
				}
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds effects only while fewer than eight exist, and at most in one pass, since count is read
	 * once. Positions are random within 132 by 176 units, offset by the negated camera.
	 */
	private static void spawnEffects(boolean lost) {
		int count;
		// With lost set, a pass adds two effects, types 1 and 6. Otherwise one of types 0, 2
		// or 3 is picked at random.
		for (int slot = count = effects != null ? effects.length : 0; slot < 8 && slot < count + 1; slot++) {
			if (lost) {
				addEffect(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 1));
				addEffect(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 6));
			} else {
				switch (randomInt(3)) {
				case 0:
					addEffect(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 0));
					break;
				case 1:
					addEffect(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 2));
					break;
				case 2:
					addEffect(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 3));
					break;
				default:
					break;
				}
			}
		}
	}

	private final void updateLevelLostScreen() {
		// Effects update and spawn only on even frames, so they run at half the frame rate.
		if ((frameCounter & 1) == 0 && effects != null) {
			for (loopIndex = effects.length - 1; loopIndex != -1; loopIndex--)
				effects[loopIndex].animate();
			spawnEffects(true);
		}
		if ((heldKeys & 0x10) != 0) {
			// Clearing the bit before starting the thread means one press starts exactly one
			// loader thread.
			heldKeys &= ~0x10;
			gameState = 4;
			loadingOverTitle = false;
			loaderTask = 1;
			new Thread(loader).start();
			redraw = true;
		}
	}

	/**
	 * Same as updateLevelLostScreen, except that spawnEffects draws the random effect types instead of the fixed
	 * pair.
	 */
	private final void updateLevelWonScreen() {
		if ((frameCounter & 1) == 0 && effects != null) {
			for (loopIndex = effects.length - 1; loopIndex != -1; loopIndex--)
				effects[loopIndex].animate();
			spawnEffects(false);
		}
		if ((heldKeys & 0x10) != 0) {
			heldKeys &= ~0x10;
			gameState = 4;
			loadingOverTitle = false;
			loaderTask = 1;
			new Thread(loader).start();
			redraw = true;
		}
	}

	/**
	 * Adds one to unspentWaves when nothing was bought since the last wave began, through
	 * nothingSpent. When cheatBonus is set, no score is stored. With lost set (the caller passes it
	 * when lives has run out) it stores
	 * the score without award checks, removes every actor and sets gameState 7. A completed level
	 * checks awards, marks the matching level row, deletes and rewrites the save slot, then sets
	 * gameState 6.
	 */
	private final void finishLevel(int levelId, boolean lost) {
		if (nothingSpent)
			unspentWaves++;
		nothingSpent = false;
		spawnEffects(lost);
		if (lost) {
			if (!cheatBonus)
				saveScore(currentLevel, true);
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null)
					remove(enemies[i], false);
			}
			gameState = 7;
		} else {
			if (!cheatBonus)
				saveScore(currentLevel, false);
			if (!cheatAllLevels) {
				for (int i = 0; i < levelTable.length; i++) {
					if ((levelTable[i][0] & 15) == levelId) {
						profile[1][i << 1] = 1;
						currentLevel = (byte) i;
					}
				}
			}
			// The old slot record is deleted before saveProfile writes the slot again.
			deleteStore("TDSave" + saveSlot);
			saveProfile(saveSlot);
			gameState = 6;
		}
	}


    /*
     * Game canvas for a tile-based building game. It keeps held keys as bit flags, checks whether the
     * 2x2 tile area under the cursor may be built on, and paints HUD pieces, popups, a language menu,
     * a progress bar and a scrolling credits row. All drawing copies clipped sub-rectangles of one
     * sprite sheet, with anchor 20 (top-left), into a 132x176 area. Most state is static and shared,
     * and several methods reuse the static loopIndex, loopIndex2 and colIndex as scratch counters, so one
     * method's values stay valid only until another method writes them.
     */
    // Looks for an object under the cursor and decides whether the 2x2 tile area there is buildable.
    private final void findTarget()
    {
        // Both results are reset on every call, so -1 after return means nothing sits exactly
        // under the cursor.
        hitTower = -1;
        hitItem = -1;

        // While the range is pinned, rangeTower and rangeItem keep their previous values and only
        // hitTower and hitItem refresh.
        if (!rangePinned)
        {
            rangeTower = -1;
            rangeItem = -1;
        }

        this.canBuild = true;

        // Scans from the last index down, and the first hit returns. An object anchored at
        // (playerX, playerY+16) is selected. One merely overlapping (within 16 px horizontally, y
        // in playerY..playerY+32) forbids building but selects nothing, and the later entries are
        // not checked.
        for (loopIndex = towers.length - 1; loopIndex != -1; loopIndex--)
        {
            if (towers[loopIndex] == null)
                continue;

            if (towers[loopIndex].x == playerX && towers[loopIndex].y == playerY + 16)
            {
                hitTower = (byte)loopIndex;
                
                if (!rangePinned)
                {
                    rangeTower = hitTower;
                    rangeItem = -1;
                }
                
                this.canBuild = false;
                return;
            }
            else
            if (towers[loopIndex].x - 16 <= playerX && towers[loopIndex].x + 16 >= playerX && towers[loopIndex].y - 32 <= playerY && towers[loopIndex].y >= playerY)
            {
                this.canBuild = false;
                return;
            }
        }
        
        // Always true here, because any enemy hit has already returned.
        if (hitTower == -1)
        {
            for (loopIndex = items.length - 1; loopIndex != -1; loopIndex--)
            {
                if (items[loopIndex] == null)
                    continue;

                if (items[loopIndex].x == playerX && items[loopIndex].y == playerY + 16)
                {
                    hitItem = (byte)loopIndex;
                    if (!rangePinned)
                    {
                        rangeItem = hitItem;
                        rangeTower = -1;
                    }
                    this.canBuild = false;
                    return;
                }
                else
                if (items[loopIndex].x - 16 <= playerX && items[loopIndex].x + 16 >= playerX && items[loopIndex].y - 32 <= playerY && items[loopIndex].y >= playerY)
                {
                    this.canBuild = false;
                    return;
                }
            }    
	    }

        // Pixel to tile: 16-pixel tiles, so playerX 40 gives loopIndex2 2. loopIndex2+1 and colIndex+1 must
        // also lie inside mapData.
        loopIndex2 = playerX >> 4;
        colIndex = playerY >> 4;
        
        // The low byte of each of the four cells indexes tileAttributes, and every one must have
        // bit 32 set.
        this.canBuild = (tileAttributes[mapData[loopIndex2][colIndex] & 255] & 32) != 0;
        this.canBuild &= (tileAttributes[mapData[loopIndex2 + 1][colIndex] & 255] & 32) != 0;            
        this.canBuild &= (tileAttributes[mapData[loopIndex2 + 1][colIndex + 1] & 255] & 32) != 0;
        this.canBuild &= (tileAttributes[mapData[loopIndex2][colIndex + 1] & 255] & 32) != 0;

        // Overlay index 0 gives overlayBase-1, which fails the tileIndex < overlayBase test and so
        // counts as buildable; overlay 3 checks tileAttributes[overlayBase+2].
        tileIndex = (mapData[loopIndex2][colIndex] >> 8 & 255) - 1 + overlayBase;
        this.canBuild &= tileIndex < overlayBase || (tileAttributes[tileIndex] & 32) != 0;

        tileIndex = (mapData[loopIndex2 + 1][colIndex] >> 8 & 255) - 1 + overlayBase;
        this.canBuild &= tileIndex < overlayBase || (tileAttributes[tileIndex] & 32) != 0;

        tileIndex = (mapData[loopIndex2 + 1][colIndex + 1] >> 8 & 255) - 1 + overlayBase;
        this.canBuild &= tileIndex < overlayBase || (tileAttributes[tileIndex] & 32) != 0;

        tileIndex = (mapData[loopIndex2][colIndex + 1] >> 8 & 255) - 1 + overlayBase;
        this.canBuild &= tileIndex < overlayBase || (tileAttributes[tileIndex] & 32) != 0;    
        
        if (this.canBuild)
        {
            // Any active item with targetMask bit 1 whose range (high nibble of ranges, e.g.
            // 0x35 gives 3) covers (playerX, playerY+16) also forbids building.
            for (loopIndex = items.length - 1; loopIndex != -1; loopIndex--)
            {
                if (items[loopIndex].active && (items[loopIndex].targetMask & 1) != 0)
                {
                    if (Tower.inRange(items[loopIndex].x, items[loopIndex].y, playerX, playerY + 16, (items[loopIndex].ranges & 240) >> 4))
                    {
                        this.canBuild = false;
                        return;
                    }
                }
            }
        }
    }
    
    protected final void keyReleased(int key)
    {
        if (gameState == 4)
            return;
        
        switch (getGameAction(key))
        {
            case UP:
                // Each negative constant is the complement of one bit, e.g. -2 is ~1 and clears
                // only the up bit.
                heldKeys &= -2;
                return;
            case LEFT:
                heldKeys &= -5;
                return;
            case RIGHT:
                heldKeys &= -9;
                return;
            case DOWN:
                heldKeys &= -3;
                return;
            case FIRE:
                heldKeys &= -17;
                return;
            default:
                if (key == 49)
                    heldKeys &= -33;
                else
                if (key == 57)
                    heldKeys &= -65;
        }
    }

    protected final void keyPressed(int key)
    {
        if (gameState == 4)
            return;
        
        if (errorCode != -1)
        {
            errorCode = -1;
            redraw = true;
            return;
        }
        
        switch (getGameAction(key))
        {
            case UP:
                heldKeys |= 1;
                return;
            case LEFT:
                heldKeys |= 4;
                return;
            case RIGHT:
                heldKeys |= 8;
                return;
            case DOWN:
                heldKeys |= 2;
                return;
            // Game action 8 is FIRE and sets bit 16, the same bit keyReleased clears on FIRE.
            case 8:
            case 53:
                heldKeys |= 16;
                return;
            default:
                if (key == 49)
                    heldKeys |= 32;
                else
                if (key == 57)
                    heldKeys |= 64;
        }
    }

    private static final void drawErrorPopup(Graphics gfx)
    {
        // An out-of-range code is dropped. With 22 entries, code 11 maps to index 22 and is
        // cleared without drawing.
        if (errorCode << 1 >= popupTexts.length)
        {
            errorCode = -1;
            return;
        }
        
        // Two-line popup. The frame is the wider line plus 12 and centred. Widths 60 and 80 give a
        // frame 92 wide at x (132-92)>>1 = 20, with text at x 36 and 26.
        if (popupTexts[(errorCode << 1) + 1] != null)
        {
            int firstWidth = measureBytes(popupTexts[errorCode << 1]);
            int secondWidth = measureBytes(popupTexts[(errorCode << 1) + 1]);
            drawFrame(gfx, 132 - (firstWidth < secondWidth ? secondWidth : firstWidth) - 12 >> 1, 70, (firstWidth < secondWidth ? secondWidth : firstWidth) + 12, 36, 0);
            // The clip is reset to the whole screen so the text is not cut to the last region
            // drawFrame set.
            gfx.setClip(0, 0, 132, 176);
            drawBytes(gfx, popupTexts[errorCode << 1], 132 - firstWidth >> 1, 74);
            drawBytes(gfx, popupTexts[(errorCode << 1) + 1], 132 - secondWidth >> 1, 88);
        }
        else
        {
            int firstWidth = measureBytes(popupTexts[errorCode << 1]);
            drawFrame(gfx, 132 - firstWidth - 12 >> 1, 77, firstWidth + 12, 22, 0);
            gfx.setClip(0, 0, 132, 176);
            drawBytes(gfx, popupTexts[errorCode << 1], 132 - firstWidth >> 1, 81);
        }
    }
    
    private static void createHeaderImage()
    {
        // Created once and then repainted on every call.
        if (headerImage == null)
            headerImage = Image.createImage(132, 16);

        Graphics gfx = headerImage.getGraphics();

        // Tiles a 32-pixel strip from sheet row 96 at x 0, 32, 64, 96, 128; the last copy is cut
        // at the image's 132-pixel edge.
        for (int offsetX = 0; offsetX < 132; offsetX += 32)
        {
            gfx.setClip(offsetX, 0, 32, 16);
            gfx.drawImage(spriteSheet, offsetX - 96, -96, 20);
        }

        // Three icons are laid over the strip after the background so they stay on top.
        gfx.setClip(0, 0, 14, 14);
        gfx.drawImage(spriteSheet, -81, -80, 20);
        gfx.setClip(34, 0, 16, 16);
        gfx.drawImage(spriteSheet, -78, -80, 20);
        gfx.setClip(79, 0, 16, 16);
        gfx.drawImage(spriteSheet, 3, -29, 20);
    }

    private static final void drawIcon(Graphics g, int iconIndex, int tileX, int tileY)
    {
        // Picks one 24x24 sheet cell; case 3 shows cell (48,24). Indexes outside 0 to 5 leave the
        // area untouched.
        g.setClip(tileX, tileY, 24, 24);

        switch (iconIndex)
        {
            case 0:
                g.drawImage(spriteSheet, tileX - 72, tileY - 48, 20);
                return;
            case 1:
                g.drawImage(spriteSheet, tileX - 24, tileY - 48, 20);
                return;
            case 2:
                g.drawImage(spriteSheet, tileX - 24, tileY, 20);
                return;
            case 3:
                g.drawImage(spriteSheet, tileX - 48, tileY - 24, 20);
                return;
            case 4:
                g.drawImage(spriteSheet, tileX - 72, tileY, 20);
                return;
            case 5:
                g.drawImage(spriteSheet, tileX, tileY - 48, 20);
        }
    }

    private final void paintLoadingScreen()
    {
        if (loadingOverTitle)
        {
            // The background is loaded on first need only; an IOException is swallowed.
            if (backgroundImage == null)
            {
                try
                {
                    backgroundImage = Image.createImage("/t.png");
                }
                catch (IOException ex) { }
            }

            gfx.setClip(0, 0, 132, 176);
            gfx.drawImage(backgroundImage, 0, 0, 20);
        }

        // Draws barFill as 8-pixel segments from the right, then the remainder at x 35. For 21:
        // segments at x 48 and 40, then a 5-pixel piece.
        loopIndex = barFill;

        while (loopIndex >= 8)
        {
            gfx.setClip(27 + loopIndex, 83, 8, 11);
            gfx.drawImage(spriteSheet, 27 + loopIndex - 128, -13, 20);
            loopIndex -= 8;
        }

        if (loopIndex > 0)
        {
            gfx.setClip(35, 83, loopIndex, 11);
            gfx.drawImage(spriteSheet, -93, -13, 20);
        }

        gfx.setClip(2, 80, 15, 15);
        gfx.drawImage(spriteSheet, -174, 80, 20);

        // spinnerPhase>>3&3 steps every 8 ticks through four one-pixel strokes, repeating every 32
        // ticks.
        switch (spinnerPhase >> 3 & 3)
        {
            case 0:
                gfx.setClip(4, 87, 6, 1);
                gfx.drawImage(spriteSheet, -77, -9, 20);
                return;
            case 1:
                gfx.setClip(9, 87, 1, 6);
                gfx.drawImage(spriteSheet, -72, -10, 20);
                return;
            case 2:
                gfx.setClip(9, 87, 6, 1);
                gfx.drawImage(spriteSheet, -72, -9, 20);
                return;
            case 3:
                gfx.setClip(9, 82, 1, 6);
                gfx.drawImage(spriteSheet, -72, -15, 20);
        }
    }

    private final void paintLanguageMenu(int y)
    {
        // The two small clips are the left and right arrow icons beside the language name.
        drawFrame(gfx, 2, y, 128, 40, 0);
        gfx.setClip(6, y + 24, 10, 8);
        gfx.drawImage(spriteSheet, -58, y + 24 - 104, 20);
        gfx.setClip(115, y + 24, 10, 8);
        gfx.drawImage(spriteSheet, 51, y + 24 - 96, 20);

        // Each title and name is centred as (132 - width)>>1. Values outside 0 to 4 draw only the
        // frame and arrows.
        if (cursorIndex == 0)
        {
            drawText(gfx, "Sprache w\u00e4hlen", 132 - measureText("Sprache w\u00e4hlen") >> 1, y + 4);
            drawText(gfx, "deutsch", 132 - measureText("deutsch") >> 1, y + 20);
        }
        else
        if (cursorIndex == 1)
        {
            drawText(gfx, "Select language", 132 - measureText("Select language") >> 1, y + 4);
            drawText(gfx, "english", 132 - measureText("english") >> 1, y + 20);
        }
        else
        if (cursorIndex == 2)
        {
            drawText(gfx, "Scegli la lingua", 132 - measureText("Scegli la lingua") >> 1, y + 4);
            drawText(gfx, "italiano", 132 - measureText("italiano") >> 1, y + 20);
        }
        else
        if (cursorIndex == 3)
        {
            drawText(gfx, "Selecci\u00f3n de idioma", 132 - measureText("Selecci\u00f3n de idioma") >> 1, y + 4);
            drawText(gfx, "espa\u00f1ol", 132 - measureText("espa\u00f1ol") >> 1, y + 20);
        }
        else
        if (cursorIndex == 4)
        {
            drawText(gfx, "Choix de la langue", 132 - measureText("Choix de la langue") >> 1, y + 4);
            drawText(gfx, "fran\u00e7ais", 132 - measureText("fran\u00e7ais") >> 1, y + 20);
        }
    }
    
    private static final void drawVolumeBar(Graphics g, int y)
    {
        g.setClip(34, y - 6, 8, 13);
        g.drawImage(spriteSheet, -46, y - 6 - 96, 20);

        // Uses static loopIndex2 as its counter, overwriting the value findTarget left. The track
        // pieces land at x 42 + 7i, covering 42 to 84.
        for (loopIndex2 = 0; loopIndex2 < 7; loopIndex2++)
        {
            g.setClip(84 + loopIndex2 * 14 >> 1, y - 6, 7, 13);
            g.drawImage(spriteSheet, (84 + loopIndex2 * 14 >> 1) - 81, y - 6 - 96, 20);
        }

        g.setClip(91, y - 6, 1, 13);
        g.drawImage(spriteSheet, 10, y - 6 - 96, 20);
        g.setClip(92, y - 6, 8, 13);
        g.drawImage(spriteSheet, 11, y - 6 - 96, 20);
        // Scales volume to 0 to 64 pixels while volume is at most maxVolume. After the
        // loops below, barFill holds only the remainder under 8, which paintLoadingScreen later reads.
        barFill = (volume << 6) / maxVolume;

        while (barFill >= 8)
        {
            g.setClip(27 + barFill, y - 5, 8, 11);
            g.drawImage(spriteSheet, 27 + barFill - 128, y - 5 - 96, 20);
            barFill -= 8;
        }

        if (barFill > 0)
        {
            g.setClip(35, y - 5, barFill, 11);
            g.drawImage(spriteSheet, -93, y - 5 - 96, 20);
        }
        
        g.setClip(19, y - 2, 13, 4);
        g.drawImage(spriteSheet, -77, y - 2 - 32, 20);
        g.setClip(102, y - 6, 8, 8);
        g.drawImage(spriteSheet, -18, y - 6 - 56, 20);
        g.setClip(106, y - 2, 8, 8);
        g.drawImage(spriteSheet, 10, y - 2 - 32, 20);
    }
    
    private static final void drawScrollingRow(Graphics g)
    {
        g.setClip(0, menuY - 16, 132, 32);
        // Starts at the credit line the caller left in loopIndex.
        colIndex = loopIndex;

        loopIndex2 = 132 - creditScroll;

        // Draws lines left to right with a 12-pixel gap until x reaches 132. Indexes past the last
        // line add no width, so they act as a blank pause before wrapping.
        while (loopIndex2 < 132)
        {
            if (colIndex < creditLines.length)
            {
                drawBytes(g, creditLines[colIndex], loopIndex2, 88);
                loopIndex2 += measureBytes(creditLines[colIndex]) + 12;
            }

            colIndex = (colIndex + 1) % (creditLines.length + 5);
        }
    }
    
    private static final void drawMenuIcon(Graphics g, int tileX, int tileY, int icon, int overlay)
    {
        g.setClip(tileX, tileY, 24, 24);
        // icon's low two bits pick the column and the rest the row of a 24-pixel cell. icon 6
        // gives column 2, row 1, which is sheet (48,24).
        g.drawImage(spriteSheet, tileX - (icon & 3) * 24, tileY - (icon >> 2) * 24, 20);

        // A positive overlay overlays a 16x16 piece at offset (8,8), taken from sheet x 48 +
        // (overlay-1)*16, y 80. overlay 2 takes x 64.
        if (overlay > 0)
        {
            g.setClip(tileX + 8, tileY + 8, 16, 16);
            g.drawImage(spriteSheet, tileX + 8 - (overlay - 1 << 4) - 48, tileY + 8 - 80, 20);
        }
    }

    /*
     * Draws the game's menu screens onto the Graphics that GameCanvas.getGraphics returns. A map of
     * level markers is always painted first. Then one overlay picked by menuState is drawn on top, and
     * an item popup last when errorCode is set. All inputs are static fields set outside drawMenu,
     * which only reads them, except loopIndex2, colIndex and panelX, which it reuses as scratch
     * counters. A selected item blinks by being skipped whenever countdown & 3 is zero. Sprites
     * are cut from spriteSheet by clipping to the target cell, then drawing the whole sheet shifted so
     * the wanted source cell lands inside the clip.
     */

    private final void drawMenu() {
        // Resets the clip to the full 132x176 screen so the background is not cut by a clip left
        // over from the last frame.
        gfx.setClip(0, 0, 132, 176);
        // Anchor 20 is Graphics.TOP | LEFT, so every drawImage here places the sheet's top-left
        // corner at the given point.
        gfx.drawImage(backgroundImage, 0, 0, 20);
        loopIndex2 = levelTable.length - 1;
        while (loopIndex2 != -1) {
            // The null test keeps profile unread until it exists, and cheatAllLevels shows every
            // marker regardless.
            if (cheatAllLevels || profile != null && profile[1][loopIndex2 << 1] != 0) {
                if (currentLevel == loopIndex2) {
                    // Gives a 0, 8, 16, 8 bounce over countdown values 0 to 7. Any other value
                    // leaves colIndex as the previous code set it.
                    switch (countdown) {
                        case 0:
                            colIndex = 0;
                            break;
                        case 1:
                            colIndex = 8;
                            break;
                        case 2:
                            colIndex = 16;
                            break;
                        case 3:
                            colIndex = 8;
                            break;
                        case 4:
                            colIndex = 0;
                            break;
                        case 5:
                            colIndex = 8;
                            break;
                        case 6:
                            colIndex = 16;
                            break;
                        case 7:
                            colIndex = 8;
                            break;
                    }
                    // Clips an 8x16 cell 3 px left of and 14 px above the marker point. For level
                    // 0 at (116, 71) with colIndex 8, the clip starts at (113, 57), the sheet is
                    // drawn at x = 113 - 24 - 8 = 81, and source columns 32 to 39 appear.
                    gfx.setClip(levelTable[loopIndex2][1] - 3, levelTable[loopIndex2][2] - 14, 8, 16);
                    gfx.drawImage(spriteSheet, levelTable[loopIndex2][1] - 3 - 24 - colIndex, levelTable[loopIndex2][2] - 14 - 81, 20);
                } else {
                    // Non-current levels get a 3x12 cell and a 12x8 cell from fixed sheet
                    // positions.
                    gfx.setClip(levelTable[loopIndex2][1] - 1, levelTable[loopIndex2][2] - 12, 3, 12);
                    gfx.drawImage(spriteSheet, levelTable[loopIndex2][1] - 1 - 89, levelTable[loopIndex2][2] - 11 - 96, 20);
                    gfx.setClip(levelTable[loopIndex2][1] + 1, levelTable[loopIndex2][2] - 11, 12, 8);
                    // The addition binds before the mask, so (countdown + loopIndex2) & 3
                    // picks one of four 12 px frames. This offsets each level's animation phase,
                    // and it only runs while menuState is -1.
                    gfx.drawImage(spriteSheet, levelTable[loopIndex2][1] + 1 - 24 - (menuState != -1 ? 0 : (countdown + loopIndex2 & 3) * 12), levelTable[loopIndex2][2] - 11 - 72, 20);
                }
            }
            loopIndex2--;
        }
        if (menuState == -1) {
            drawFrame(gfx, 34, 0, 64, 24, 0);
            // Subtraction binds before the shift, so this centres the text on the 132 px screen: a
            // 40 px label starts at (132 - 40) >> 1 = 46.
            drawText(gfx, new StringBuffer().append(cheatBonus ? "(C)" : "").append("Level ").append(currentLevel + 1).toString(), 132 - measureText(new StringBuffer().append(cheatBonus ? "(C)" : "").append("Level ").append(currentLevel + 1).toString()) >> 1, 5);
            drawFrame(gfx, 0, 154, 54, 22, 0);
            drawFrame(gfx, 78, 154, 54, 22, 0);
            drawBytes(gfx, menuTexts[0], 86, 158);
            drawBytes(gfx, menuTexts[1], 8, 158);
        } else if (menuState == 0) {
            // six icons placed on a ring, rotated by ringRotation
            drawFrame(gfx, menuX + cursorOffsets[0] - 4, menuY + cursorOffsets[1] - 4, 32, 32, 0);
            // Each icon uses ring slot ringRotation + k for k = 0, 2, ... 10, wrapped by
            // % cursorOffsets.length on the doubled index. With ringRotation 1 the first icon takes pair (-28, -12) and lands at
            // (38, 76). Changing ringRotation rotates all six together.
            drawMenuIcon(gfx, menuX + cursorOffsets[(ringRotation << 1) % cursorOffsets.length], menuY + cursorOffsets[((ringRotation << 1) + 1) % cursorOffsets.length], 9, -1);
            drawMenuIcon(gfx, menuX + cursorOffsets[(ringRotation + 2 << 1) % cursorOffsets.length], menuY + cursorOffsets[((ringRotation + 2 << 1) + 1) % cursorOffsets.length], 10, -1);
            drawMenuIcon(gfx, menuX + cursorOffsets[(ringRotation + 4 << 1) % cursorOffsets.length], menuY + cursorOffsets[((ringRotation + 4 << 1) + 1) % cursorOffsets.length], 3, -1);
            drawMenuIcon(gfx, menuX + cursorOffsets[(ringRotation + 6 << 1) % cursorOffsets.length], menuY + cursorOffsets[((ringRotation + 6 << 1) + 1) % cursorOffsets.length], 6, -1);
            drawMenuIcon(gfx, menuX + cursorOffsets[(ringRotation + 8 << 1) % cursorOffsets.length], menuY + cursorOffsets[((ringRotation + 8 << 1) + 1) % cursorOffsets.length], 1, -1);
            // Only this icon gets an extra value, 6 + Enemy.difficulty, instead of -1.
            drawMenuIcon(gfx, menuX + cursorOffsets[(ringRotation + 10 << 1) % cursorOffsets.length], menuY + cursorOffsets[((ringRotation + 10 << 1) + 1) % cursorOffsets.length], 11, 6 + Enemy.difficulty);
            drawFrame(gfx, 2, 152, 128, 24, 0);
            drawBytes(gfx, mapMenuLabels[cursorIndex], 132 - measureBytes(mapMenuLabels[cursorIndex]) >> 1, 156);
        } else if (menuState == 1) {
            drawFrame(gfx, 2, 38, 128, 22, 0);
            drawFrame(gfx, 2, 56, 128, 64, 0);
            drawFrame(gfx, 2, 116, 128, 22, 0);
            drawBytes(gfx, menuTexts[2], 26, 43);
            // spawnsLeft picks which of the three bottom buttons (0, 1, 2) blinks.
            if (spawnsLeft != 0 || (countdown & 3) != 0) {
                drawText(gfx, "Ok", 16, 121);
            }
            if (spawnsLeft != 1 || (countdown & 3) != 0) {
                // language selects the wording of the middle button, 0 to 4. Any other value leaves
                // that button blank.
                if (language == 0) {
                    drawText(gfx, "Neu", 100 - measureText("Neu") >> 1, 121);
                } else if (language == 1) {
                    drawText(gfx, "New", 100 - measureText("New") >> 1, 121);
                } else if (language == 2) {
                    drawText(gfx, "Nuovo", 100 - measureText("Nuovo") >> 1, 121);
                } else if (language == 3) {
                    drawText(gfx, "Nuevo", 100 - measureText("Nuevo") >> 1, 121);
                } else if (language == 4) {
                    drawText(gfx, "Nouvel", 100 - measureText("Nouvel") >> 1, 121);
                }
            }
            if (spawnsLeft != 2 || (countdown & 3) != 0) {
                drawBytes(gfx, menuTexts[5], 76, 121);
            }
            loopIndex2 = 0;
            // Four rows 14 px apart starting at y = 60. selectedRow makes one row blink.
            while (loopIndex2 < 4) {
                if (selectedRow != loopIndex2 || (countdown & 3) != 0) {
                    // Row 3 always shows fixed text rather than a numbered entry from levelScript.
                    if (loopIndex2 == 3) {
                        drawBytes(gfx, menuTexts[3], 13, 60 + loopIndex2 * 14);
                    } else if (levelScript[loopIndex2].length == 0) {
                        drawText(gfx, new StringBuffer().append(loopIndex2 + 1).append(".").toString(), 13, 60 + loopIndex2 * 14);
                        drawBytes(gfx, menuTexts[8], 25, 60 + loopIndex2 * 14);
                    } else {
                        drawText(gfx, new StringBuffer().append(loopIndex2 + 1).append(".").toString(), 13, 60 + loopIndex2 * 14);
                        drawBytes(gfx, levelScript[loopIndex2], 25, 60 + loopIndex2 * 14);
                    }
                }
                loopIndex2++;
            }
        } else if (menuState == 2) {
            drawFrame(gfx, -1, 88, 134, 78, 0);
            drawFrame(gfx, -1, 10, 134, 22, 0);
            panelX = 0;
            colIndex = 92;
            // character grid: width in low nibble, row flag in next nibble, sheet offset in high byte
            while (colIndex < 162) {
                loopIndex2 = 3;
                while (loopIndex2 < 129 && panelX < 59) {
                    if (panelX != tileIndex || (countdown & 3) != 0) {
                        // The glyph width w comes from the low nibble and is centred on loopIndex2
                        // + 4. A glyph 6 wide in column x = 3 is clipped from 7 - 3 = 4.
                        gfx.setClip(loopIndex2 + 4 - ((glyphTable[panelX] & 15) >> 1), colIndex, glyphTable[panelX] & 15, 14);
                        // Bits 8 to 15 give the source x; any bit in 4 to 7 moves the source row
                        // from y = 112 to 126.
                        gfx.drawImage(spriteSheet, loopIndex2 + 4 - ((glyphTable[panelX] & 15) >> 1) - (glyphTable[panelX] >> 8 & 255), colIndex - (((glyphTable[panelX] & 240) != 0 ? 14 : 0) + 112), 20);
                    }
                    panelX++;
                    loopIndex2 += 9;
                }
                colIndex += 14;
            }
            // After the grid, loopIndex2 holds the x just past the last character (30 for the
            // 59th) and colIndex has run to 162. Stepping back one row puts the extra controls on
            // the last row at x = 32. If the last row were empty, loopIndex2 would stay 3 and the
            // controls would start a new row.
            if (loopIndex2 > 3) {
                colIndex -= 14;
                loopIndex2 += 2;
            }
            // Cursor positions 59, 60 and 61 are the three controls after the characters, so
            // tileIndex spans 0 to 61.
            if (59 != tileIndex || (countdown & 3) != 0) {
                gfx.setClip(loopIndex2, colIndex + 2, 10, 8);
                gfx.drawImage(spriteSheet, loopIndex2 - 64, colIndex + 2 - 104, 20);
            }
            loopIndex2 += 14;
            if (60 != tileIndex || (countdown & 3) != 0) {
                drawBytes(gfx, menuTexts[4], loopIndex2, colIndex + 1);
            }
            loopIndex2 += 15;
            if (61 != tileIndex || (countdown & 3) != 0) {
                drawBytes(gfx, menuTexts[5], loopIndex2, colIndex + 1);
            }
            colIndex = 14;
            // textBuffer is the entered text, centred at the top of the screen at y = 14.
            loopIndex2 = 132 - measureBytes(textBuffer) >> 1;
            drawBytes(gfx, textBuffer, loopIndex2, colIndex);
        } else if (menuState == 3) {
            drawFrame(gfx, 2, 24, 128, 24, 0);
            drawFrame(gfx, 2, 44, 128, 108, 0);
            // In menu 3, cursorIndex 0 shows the current level's detail page and any other value
            // shows the high-score table.
            if (cursorIndex == 0) {
                drawBytes(gfx, menuTexts[6], 8, 29);
                drawText(gfx, new StringBuffer().append("").append(currentLevel + 1).toString(), 124 - measureText(new StringBuffer().append("").append(currentLevel + 1).toString()), 29);
                loopIndex2 = 0;
                while (loopIndex2 < 4) {
                    // Entry i sits at y = 11 + ((86 + 50i) >> 1), that is 54, 79, 104 and 129, 25
                    // px apart.
                    drawFrame(gfx, 7, 11 + (76 + 50 * loopIndex2 >> 1), 24, 24, -1);
                    // awardTypes holds four codes per level at (currentLevel << 2) + i. Each
                    // code picks both the awardNames text and the icon case below.
                    drawBytes(gfx, awardNames[awardTypes[(currentLevel << 2) + loopIndex2]], 41, 11 + (86 + 50 * loopIndex2 >> 1));
                    // The icon is drawn only when bit i of the level's odd profile entry is
                    // set. This line reads profile without the null test used on the map.
                    if ((profile[1][(currentLevel << 1) + 1] >> loopIndex2 & 1) != 0) {
                        switch (awardTypes[(currentLevel << 2) + loopIndex2]) {
                            case 0:
                                gfx.setClip(11, 10 + (86 + 50 * loopIndex2 >> 1), 16, 16);
                                gfx.drawImage(spriteSheet, -65, 10 + (86 + 50 * loopIndex2 >> 1) - 29, 20);
                                break;
                            case 1:
                                gfx.setClip(11, 10 + (86 + 50 * loopIndex2 >> 1), 15, 15);
                                gfx.drawImage(spriteSheet, -165, 10 + (86 + 50 * loopIndex2 >> 1), 20);
                                break;
                            case 2:
                                gfx.setClip(13, 10 + (88 + 50 * loopIndex2 >> 1), 12, 12);
                                gfx.drawImage(spriteSheet, 13, 10 + (88 + 50 * loopIndex2 >> 1) - 96, 20);
                                break;
                            case 3:
                                gfx.setClip(11, 10 + (86 + 50 * loopIndex2 >> 1), 16, 16);
                                gfx.drawImage(spriteSheet, -37, 10 + (86 + 50 * loopIndex2 >> 1) - 80, 20);
                                break;
                            case 4:
                                gfx.setClip(11, 10 + (86 + 50 * loopIndex2 >> 1), 16, 16);
                                gfx.drawImage(spriteSheet, -69, 10 + (86 + 50 * loopIndex2 >> 1) - 80, 20);
                                break;
                            case 5:
                                gfx.setClip(11, 10 + (86 + 50 * loopIndex2 >> 1), 16, 16);
                                gfx.drawImage(spriteSheet, -53, 10 + (86 + 50 * loopIndex2 >> 1) - 80, 20);
                                break;
                            case 6:
                                gfx.setClip(11, 10 + (86 + 50 * loopIndex2 >> 1), 16, 16);
                                gfx.drawImage(spriteSheet, -85, 10 + (86 + 50 * loopIndex2 >> 1) - 80, 20);
                                break;
                        }
                    }
                    loopIndex2++;
                }
            } else {
                drawBytes(gfx, menuTexts[7], 132 - measureBytes(menuTexts[7]) >> 1, 29);
                loopIndex2 = 0;
                while (loopIndex2 < 6) {
                    drawText(gfx, new StringBuffer().append(loopIndex2 + 1).append(".").toString(), 11, 10 + (80 + 32 * loopIndex2 >> 1));
                    // A rank counts as filled when either score byte is nonzero; otherwise the
                    // placeholder text is shown.
                    if ((scoreTable[(loopIndex2 << 1) + 1][0] | scoreTable[(loopIndex2 << 1) + 1][1]) != 0) {
                        // score is stored as two bytes, high byte first
                        colIndex = (scoreTable[(loopIndex2 << 1) + 1][0] & 255) << 8 | scoreTable[(loopIndex2 << 1) + 1][1] & 255;
                        drawBytes(gfx, scoreTable[loopIndex2 << 1], 21, 10 + (80 + 32 * loopIndex2 >> 1));
                        // Scores are right-aligned to x = 121; rows are 16 px apart from y = 50.
                        drawText(gfx, new StringBuffer().append("").append(colIndex).toString(), 121 - measureText(new StringBuffer().append("").append(colIndex).toString()), 10 + (80 + 32 * loopIndex2 >> 1));
                    } else {
                        drawBytes(gfx, menuTexts[8], 21, 10 + (80 + 32 * loopIndex2 >> 1));
                    }
                    loopIndex2++;
                }
            }
        } else if (menuState == 4) {
            drawVolumeBar(gfx, menuY);
        } else if (menuState == 5) {
            // Three difficulty options at y = 64, 80 and 96 in a 48x56 box; the current
            // Enemy.difficulty blinks.
            colIndex = 60;
            drawFrame(gfx, 42, colIndex, 48, 56, 0);
            colIndex += 4;
            if (Enemy.difficulty != 0 || (countdown & 3) != 0) {
                drawBytes(gfx, menuTexts[9], 132 - measureBytes(menuTexts[9]) >> 1, colIndex);
            }
            colIndex += 16;
            if (Enemy.difficulty != 1 || (countdown & 3) != 0) {
                drawBytes(gfx, menuTexts[10], 132 - measureBytes(menuTexts[10]) >> 1, colIndex);
            }
            colIndex += 16;
            if (Enemy.difficulty != 2 || (countdown & 3) != 0) {
                drawBytes(gfx, menuTexts[11], 132 - measureBytes(menuTexts[11]) >> 1, colIndex);
            }
        } else if (menuState == 6) {
            drawHelpPage(gfx);
        } else if (menuState == 7) {
            drawFrame(gfx, 2, 69, 128, 38, 0);
            drawBytes(gfx, menuTexts[12], 132 - measureBytes(menuTexts[12]) >> 1, 76);
            // Here cursorIndex serves as the selected option, 0 or 1. (68 - w) >> 1 centres the first
            // choice at x = 34, and (196 - w) >> 1 centres the second at x = 98.
            if (cursorIndex != 0 || (countdown & 3) != 0) {
                drawBytes(gfx, bannerTexts[4], 68 - measureBytes(bannerTexts[4]) >> 1, 90);
            }
            if (cursorIndex != 1 || (countdown & 3) != 0) {
                drawBytes(gfx, bannerTexts[5], 196 - measureBytes(bannerTexts[5]) >> 1, 90);
            }
        }
        // Drawn last so the popup covers whatever the selected menu painted.
        if (errorCode > -1) {
            drawErrorPopup(gfx);
        }
    }

    // help pages; the page shown is chosen by cursorIndex
    private static final void drawHelpPage(Graphics g) {
        // Every page shares a title frame, a 16 px side bar and a body frame. cursorIndex values
        // other than 0 to 6 show only these and the marker.
        drawFrame(g, 2, 24, 128, 24, 0);
        drawFrame(g, 114, 44, 16, 108, 0);
        drawFrame(g, 2, 44, 118, 108, 0);
        // A 4x4 marker on the side bar moves 16 px down per page: page 0 at y = 48, page 6 at y =
        // 144.
        g.setClip(121, 14 + 16 * cursorIndex + 34, 4, 4);
        g.drawImage(spriteSheet, 4, 14 + 16 * cursorIndex + 34 - 84, 20);
        if (cursorIndex == 0) {
            // Page 0 lists three text pairs 20 px apart, with right-hand values aligned to end at
            // x = 116, and ends with a fixed "9".
            drawBytes(g, helpTexts[0], 132 - measureBytes(helpTexts[0]) >> 1, 29);
            drawBytes(g, helpTexts[1], 6, 61);
            drawBytes(g, helpTexts[2], 116 - measureBytes(helpTexts[2]), 61);
            drawBytes(g, helpTexts[3], 6, 81);
            drawBytes(g, helpTexts[4], 116 - measureBytes(helpTexts[4]), 81);
            drawBytes(g, helpTexts[5], 6, 101);
            drawBytes(g, helpTexts[6], 116 - measureBytes(helpTexts[6]), 101);
            drawBytes(g, helpTexts[33], 6, 121);
            drawText(g, "9", 116 - measureText("9"), 121);
            return;
        }
        if (cursorIndex == 3) {
            drawBytes(g, helpTexts[7], 132 - measureBytes(helpTexts[7]) >> 1, 29);
            g.setClip(6, 69, 16, 16);
            g.drawImage(spriteSheet, -90, -11, 20);
            g.setClip(32, 69, 16, 16);
            g.drawImage(spriteSheet, -96, 53, 20);
            g.setClip(100, 69, 16, 16);
            g.drawImage(spriteSheet, -76, 53, 20);
            g.setClip(84, 69, 16, 16);
            g.drawImage(spriteSheet, -92, 37, 20);
            g.setColor(0);
            // The clip is widened again before drawing lines; the last 16x16 clip would otherwise
            // hide them.
            g.setClip(0, 0, 132, 176);
            g.drawLine(14, 85, 14, 93);
            g.drawLine(40, 85, 40, 117);
            g.drawLine(116 - measureBytes(helpTexts[10]) + 8, 85, 116 - measureBytes(helpTexts[10]) + 8, 93);
            drawBytes(g, helpTexts[8], 6, 93);
            drawBytes(g, helpTexts[9], 32, 117);
            drawBytes(g, helpTexts[10], 116 - measureBytes(helpTexts[10]), 93);
            return;
        }
        if (cursorIndex == 4) {
            drawBytes(g, helpTexts[11], 132 - measureBytes(helpTexts[11]) >> 1, 29);
            g.setClip(6, 66, 16, 16);
            g.drawImage(spriteSheet, -122, 50, 20);
            drawBytes(g, helpTexts[12], 116 - measureBytes(helpTexts[12]), 66);
            g.setClip(6, 90, 16, 16);
            g.drawImage(spriteSheet, -170, 42, 20);
            drawBytes(g, helpTexts[13], 116 - measureBytes(helpTexts[13]), 90);
            g.setClip(6, 114, 16, 16);
            g.drawImage(spriteSheet, -170, 50, 20);
            drawBytes(g, helpTexts[14], 116 - measureBytes(helpTexts[14]), 114);
            return;
        }
        if (cursorIndex == 5) {
            drawBytes(g, helpTexts[15], 132 - measureBytes(helpTexts[15]) >> 1, 29);
            g.setClip(6, 66, 16, 16);
            g.drawImage(spriteSheet, -170, 50, 20);
            drawBytes(g, helpTexts[16], 116 - measureBytes(helpTexts[16]), 66);
            g.setClip(6, 90, 16, 16);
            g.drawImage(spriteSheet, -170, -6, 20);
            drawBytes(g, helpTexts[17], 116 - measureBytes(helpTexts[17]), 90);
            g.setClip(6, 114, 16, 16);
            g.drawImage(spriteSheet, -170, 34, 20);
            drawBytes(g, helpTexts[18], 116 - measureBytes(helpTexts[18]), 114);
            return;
        }
        if (cursorIndex == 6) {
            drawBytes(g, helpTexts[19], 132 - measureBytes(helpTexts[19]) >> 1, 29);
            // frameCounter >> 2 advances the pose every four frames; the switch turns 0 to 7 into
            // poses 0, 1, 2, 1, 0, 1, 2, 1.
            switch ((int) (frameCounter >> 2 & 7L)) {
                case 0:
                    loopIndex2 = 0;
                    break;
                case 1:
                    loopIndex2 = 1;
                    break;
                case 2:
                    loopIndex2 = 2;
                    break;
                case 3:
                    loopIndex2 = 1;
                    break;
                case 4:
                    loopIndex2 = 0;
                    break;
                case 5:
                    loopIndex2 = 1;
                    break;
                case 6:
                    loopIndex2 = 2;
                    break;
                case 7:
                    loopIndex2 = 1;
                    break;
            }
            // Five sprites from EnemyType, types 1 to 5, in rows 18 px apart from y = 55, each
            // with a right-aligned caption.
            EnemyType.drawEffect(g, 1, loopIndex2, 6, 55);
            drawBytes(g, helpTexts[20], 116 - measureBytes(helpTexts[20]), 55);
            EnemyType.drawEffect(g, 2, loopIndex2, 6, 73);
            drawBytes(g, helpTexts[21], 116 - measureBytes(helpTexts[21]), 73);
            EnemyType.drawEffect(g, 3, loopIndex2, 6, 91);
            drawBytes(g, helpTexts[22], 116 - measureBytes(helpTexts[22]), 91);
            EnemyType.drawEffect(g, 4, loopIndex2, 6, 109);
            drawBytes(g, helpTexts[23], 116 - measureBytes(helpTexts[23]), 109);
            EnemyType.drawEffect(g, 5, loopIndex2, 6, 127);
            drawBytes(g, helpTexts[24], 116 - measureBytes(helpTexts[24]), 127);
            // Only this page sets redraw, as its sprites change with frameCounter while the other
            // pages are static.
            redraw = true;
            return;
        }
        if (cursorIndex == 1) {
            drawBytes(g, helpTexts[25], 132 - measureBytes(helpTexts[25]) >> 1, 29);
            loopIndex2 = 13;
            // Draws three 32x16 strips at x = 13, 45 and 77. The sheet is shifted by the same x
            // each time, so every strip shows source columns 96 to 127 at source y 96.
            while (loopIndex2 < 98) {
                g.setClip(loopIndex2, 69, 32, 16);
                g.drawImage(spriteSheet, loopIndex2 - 96, -27, 20);
                loopIndex2 += 32;
            }
            // Cells drawn after the strips overwrite parts of them, so this order must stay after
            // the loop.
            g.setClip(13, 69, 16, 16);
            g.drawImage(spriteSheet, -67, -11, 20);
            g.setClip(45, 69, 16, 16);
            g.drawImage(spriteSheet, -67, -11, 20);
            g.setClip(77, 69, 16, 16);
            g.drawImage(spriteSheet, 1, 40, 20);
            g.setClip(32, 70, 9, 13);
            g.drawImage(spriteSheet, -48, -26, 20);
            g.setClip(64, 70, 9, 13);
            g.drawImage(spriteSheet, -16, -26, 20);
            g.setClip(96, 70, 8, 13);
            g.drawImage(spriteSheet, 16, -26, 20);
            g.setClip(104, 70, 5, 13);
            g.drawImage(spriteSheet, 23, -26, 20);
            g.setColor(0);
            // The full-screen clip again lets the connector lines below reach beyond the last
            // sprite clip.
            g.setClip(0, 0, 132, 176);
            g.drawLine(21, 85, 21, 93);
            g.drawLine(53, 85, 53, 117);
            g.drawLine(85, 85, 85, 117);
            drawBytes(g, helpTexts[26], 13, 93);
            drawBytes(g, helpTexts[27], 45, 117);
            drawBytes(g, helpTexts[28], 116 - measureBytes(helpTexts[28]), 117);
            return;
        }
        if (cursorIndex == 2) {
            drawBytes(g, helpTexts[29], 132 - measureBytes(helpTexts[29]) >> 1, 29);
            g.setClip(34, 88, 15, 15);
            g.drawImage(spriteSheet, -142, 88, 20);
            g.setClip(54, 89, 8, 13);
            g.drawImage(spriteSheet, -26, -7, 20);
            g.setClip(62, 89, 6, 13);
            g.drawImage(spriteSheet, -19, -7, 20);
            g.setClip(68, 89, 6, 13);
            g.drawImage(spriteSheet, -13, -7, 20);
            g.setClip(74, 89, 6, 13);
            g.drawImage(spriteSheet, -7, -7, 20);
            g.setClip(80, 89, 8, 13);
            g.drawImage(spriteSheet, -1, -7, 20);
            g.setClip(34, 105, 16, 15);
            g.drawImage(spriteSheet, -110, 9, 20);
            // Fixed label beside the two sprite groups on this page; the captions below are
            // centred 3 px left of screen centre.
            drawText(g, "1-11 (5)", 54, 107);
            g.setColor(0);
            g.setClip(0, 0, 132, 176);
            g.drawLine(66, 77, 66, 88);
            g.drawLine(66, 120, 66, 130);
            drawBytes(g, helpTexts[30], (132 - measureBytes(helpTexts[30]) >> 1) - 3, 48);
            drawBytes(g, helpTexts[31], (132 - measureBytes(helpTexts[31]) >> 1) - 3, 64);
            drawBytes(g, helpTexts[32], (132 - measureBytes(helpTexts[32]) >> 1) - 3, 131);
        }
    }

    /*
     * Draws a tower-building game's screen onto a GameCanvas 132 pixels wide and 176 high, and stores
     * byte records in the MIDP record store. render takes nearly all its input from static fields:
     * game state, menu state, selection indices, camera offsets, prices and scratch counters. Whatever
     * code updates those fields therefore decides what the next frame shows. Each frame draws the
     * scrolled map in camera coordinates below a 16-pixel header, removes that translation for the
     * HUD, overlays the menu chosen by gameState and menuState, and ends with a popup while errorCode
     * is set. The three record helpers open and close the store on every call, ignore record store
     * failures, and are synchronized on the class so they never overlap.
     */

    // Draws the map, the selection cursor, the HUD and whatever menu is open.
    private final void render() {
        // The clip is reset to the whole screen because the previous frame ends with a small clip.
        // The four copies of backgroundImage, offset by 176 and 192, tile a 2×2 block shifted by
        // bgX, bgY and the 16-pixel header. Anchor 20 is TOP | LEFT.
        this.gfx.setClip(0, 0, 132, 176);
        this.gfx.drawImage(backgroundImage, bgX, bgY + 16, 20);
        this.gfx.drawImage(backgroundImage, bgX + 176, bgY + 16, 20);
        this.gfx.drawImage(backgroundImage, bgX, bgY + 192 + 16, 20);
        this.gfx.drawImage(backgroundImage, bgX + 176, bgY + 192 + 16, 20);
        // All map drawing from here uses world coordinates; the translate(-cameraX, -cameraY - 16)
        // further down must undo exactly this offset before the HUD is drawn.
        this.gfx.translate(cameraX, cameraY + 16);
        // The spawn cell is at (spawnX << 4, spawnY << 4), 16 pixels per cell, so spawnX 3
        // gives x 48. Its four 8×8 corners move inward by countdown & 3, cycling 0 to 3.
        if (countdown > 0 && gameState == 0) {
            this.gfx.setClip((spawnX << 4) + (countdown & 3), (spawnY << 4) + (countdown & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (spawnX << 4) + (countdown & 3) - 96,
                    (spawnY << 4) + (countdown & 3) - 80, 20);
            this.gfx.setClip((spawnX << 4) + 8 - (countdown & 3), (spawnY << 4) + (countdown & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (spawnX << 4) + 8 - (countdown & 3) - 104,
                    (spawnY << 4) + (countdown & 3) - 80, 20);
            this.gfx.setClip((spawnX << 4) + 8 - (countdown & 3), (spawnY << 4) + 8 - (countdown & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (spawnX << 4) + 8 - (countdown & 3) - 104,
                    (spawnY << 4) + 8 - (countdown & 3) - 88, 20);
            this.gfx.setClip((spawnX << 4) + (countdown & 3), (spawnY << 4) + 8 - (countdown & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (spawnX << 4) + (countdown & 3) - 96,
                    (spawnY << 4) + 8 - (countdown & 3) - 88, 20);
        }
        // Range preview priority: the template about to be built at the player position, else the
        // tower named by rangeTower, else the item named by rangeItem. The last two are passed
        // -1, -1 instead of a position.
        if (menuState == 12) {
            Tower.templates[buildList[cursorIndex]][0].drawRangeArea(this.gfx, playerX, playerY);
        } else if (rangeTower != -1) {
            towers[rangeTower].drawRangeArea(this.gfx, -1, -1);
        } else if (rangeItem != -1) {
            items[rangeItem].drawRangeArea(this.gfx, -1, -1);
        }
        // The player marker is drawn as four 16×16 quadrants of a 32×32 region at sheet x 96, y 0
        // (y 32 with canBuild); each quadrant is offset by animStep.
        this.gfx.setClip(playerX + animStep, playerY + animStep, 16, 16);
        this.gfx.drawImage(spriteSheet, playerX + animStep - 96,
                playerY + animStep - (canBuild ? 32 : 0), 20);
        this.gfx.setClip(playerX + 16 - animStep, playerY + animStep, 16, 16);
        this.gfx.drawImage(spriteSheet, playerX + 16 - animStep - 112,
                playerY + animStep - (canBuild ? 32 : 0), 20);
        this.gfx.setClip(playerX + 16 - animStep, playerY + 16 - animStep, 16, 16);
        this.gfx.drawImage(spriteSheet, playerX + 16 - animStep - 112,
                playerY + 16 - animStep - 16 - (canBuild ? 32 : 0), 20);
        this.gfx.setClip(playerX + animStep, playerY + 16 - animStep, 16, 16);
        this.gfx.drawImage(spriteSheet, playerX + animStep - 96,
                playerY + 16 - animStep - 16 - (canBuild ? 32 : 0), 20);
        // Entities are walked from the end. Those left of or above the view are skipped, those
        // inside are drawn, and those off to the right are passed over. The first one whose y
        // minus 16 is at or past the bottom edge ends the loop, so entities before it in the array
        // are not drawn.
        loopIndex = entities.length - 1;
        while (loopIndex != -1) {
            loopIndex2 = entities[loopIndex].getX();
            colIndex = entities[loopIndex].getY();
            if (loopIndex2 >= cameraX && colIndex >= cameraY) {
                if (loopIndex2 < -cameraX + 132
                        && colIndex - 16 <= -cameraY + 176) {
                    entities[loopIndex].draw(this.gfx);
                } else {
                    if (colIndex - 16 >= -cameraY + 176) {
                        break;
                    }
                }
            }
            --loopIndex;
        }
        if (effects != null) {
            loopIndex = effects.length - 1;
            while (loopIndex != -1) {
                effects[loopIndex].draw(this.gfx);
                --loopIndex;
            }
        }
        // Translation is removed here so the header and HUD below use screen coordinates.
        this.gfx.translate(-cameraX, -cameraY - 16);
        this.gfx.setClip(0, 0, 132, 16);
        this.gfx.drawImage(headerImage, 0, 0, 20);
        // State-0 HUD: an icon whose small bar moves through four positions as countdown >> 2
        // & 3 changes, then waveLabel, a five-piece gauge frame and the gauge fill.
        if (countdown > 0 && gameState == 0) {
            this.gfx.setClip(1, 17, 15, 15);
            this.gfx.drawImage(spriteSheet, -175, 17, 20);
            switch (countdown >> 2 & 0x3) {
                case 0:
                    this.gfx.setClip(3, 24, 6, 1);
                    this.gfx.drawImage(spriteSheet, -78, -73, 20);
                    break;
                case 1:
                    this.gfx.setClip(8, 24, 1, 6);
                    this.gfx.drawImage(spriteSheet, -73, -73, 20);
                    break;
                case 2:
                    this.gfx.setClip(8, 24, 6, 1);
                    this.gfx.drawImage(spriteSheet, -73, -73, 20);
                    break;
                case 3:
                    this.gfx.setClip(8, 19, 1, 6);
                    this.gfx.drawImage(spriteSheet, -73, -78, 20);
                    break;
            }
            this.gfx.setClip(1, 34, 16, 15);
            this.gfx.drawImage(spriteSheet, -143, -62, 20);
            this.gfx.setClip(20, 36, 12, 14);
            drawText(this.gfx, waveLabel, 20, 36);
            this.gfx.setClip(20, 18, 8, 13);
            this.gfx.drawImage(spriteSheet, -60, -78, 20);
            this.gfx.setClip(28, 18, 6, 13);
            this.gfx.drawImage(spriteSheet, -53, -78, 20);
            this.gfx.setClip(34, 18, 6, 13);
            this.gfx.drawImage(spriteSheet, -47, -78, 20);
            this.gfx.setClip(40, 18, 6, 13);
            this.gfx.drawImage(spriteSheet, -41, -78, 20);
            this.gfx.setClip(46, 18, 8, 13);
            this.gfx.drawImage(spriteSheet, -35, -78, 20);
            // Gauge width in pixels, from 0 to 32; e.g. countdown 128 with waveDelay 255 gives
            // 4096 / 255 = 16.
            barFill = (countdown << 5) / waveDelay;
            // Fill is drawn in 8-pixel chunks from the right end back towards x 21, then any
            // remainder below 8 at x 21; e.g. 19 gives chunks at x 32 and 24 and a 3-pixel piece.
            while (barFill >= 8) {
                this.gfx.setClip(21 + barFill - 8, 19, 8, 11);
                this.gfx.drawImage(spriteSheet, -123 + barFill, -77, 20);
                barFill -= 8;
            }
            if (barFill > 0) {
                this.gfx.setClip(21, 19, barFill, 11);
                this.gfx.drawImage(spriteSheet, -115, -77, 20);
            }
            Enemy.prototype.drawStatusIcons(this.gfx, 56, 16);
        }
        // The label lets the progress-bar and panel menus skip the rest of the menu drawing with
        // break menus and still reach the popup check at the end.
        menus: {
            if (gameState == 2) {
                if (menuState == 12) {
                    // Build carousel: two entries on each side of the selected one
                    loopIndex2 = (cursorStep + 1) * 5 * stepDir;
                    menuY -= 16;
                    drawFrame(gfx, menuX - 20, menuY - 28, 40, 78, 0);
                    // Neighbour indices wrap around buildList. With 5 entries and cursorIndex 0, the
                    // left entries are 3 and 4 and the right ones 1 and 2; with cursorIndex 4 the
                    // right ones are 0 and 1.
                    colIndex = buildList[cursorIndex > 1 ? cursorIndex - 2 : buildList.length - 2 + cursorIndex];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 - 32, menuY + 8);
                    gfx.setClip(loopIndex2 - 30, menuY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 - 30 - 112, menuY + 28 - 80, 20);
                    // Each entry's label is the template's level-0 price scaled by bonusPercent,
                    // drawn beside a 16×16 sprite taken from sheet position (112, 80).
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 - 30 + 16, menuY + 28);
                    colIndex = buildList[cursorIndex != 0 ? cursorIndex - 1 : buildList.length - 1];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + menuX - 33 - 24, menuY + 8);
                    gfx.setClip(loopIndex2 + menuX - 33 - 22, menuY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + menuX - 33 - 22 - 112, menuY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + menuX - 33 - 22 + 16, menuY + 28);
                    colIndex = buildList[cursorIndex];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + menuX - 16, menuY + 8);
                    gfx.setClip(loopIndex2 + menuX - 14, menuY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + menuX - 14 - 112, menuY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + menuX - 14 + 16, menuY + 28);
                    colIndex = buildList[cursorIndex < buildList.length - 1 ? cursorIndex + 1 : 0];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + menuX + 33 - 8, menuY + 8);
                    gfx.setClip(loopIndex2 + menuX + 33 - 6, menuY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + menuX + 33 - 6 - 112, menuY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + menuX + 33 - 6 + 16, menuY + 28);
                    colIndex = buildList[cursorIndex < buildList.length - 2 ? cursorIndex + 2
                            : 2 + cursorIndex - buildList.length];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + 132, menuY + 8);
                    gfx.setClip(loopIndex2 + 132 + 2, menuY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + 132 + 2 - 112, menuY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + 132 + 2 + 16, menuY + 28);
                    menuY += 16;
                    // A bottom frame holds the description of the centre entry only.
                    drawFrame(gfx, 6, 144, 120, 26, 0);
                    Tower.templates[buildList[cursorIndex]][0].drawStatus(gfx, 12, 149, 108);
                } else if (menuState == 9 && slotChoices.length > 0) {
                    drawFrame(gfx, 0, 16, 132, 127, 0);
                    drawFrame(gfx, 0, 139, 132, 37, 0);
                    gfx.setClip(4, 20, 124, 119);
                    gfx.setColor(16721194);
                    gfx.fillRect(4, 21 + selectedRow * 14, 124, 14);
                    for (loopIndex = 0; loopIndex < slotChoices.length; ++loopIndex) {
                        drawBytes(gfx, Tower.slotNames[slotChoices[loopIndex]], 6, 21 + loopIndex * 14);
                        Tower.drawCounter(gfx, 112, 80, Tower.slotData[slotChoices[loopIndex] * 5][1] & 0xff, 100,
                                112 - measureText("99"), 20 + loopIndex * 14);
                    }
                    drawWrappedText(gfx, Tower.slotDescriptions[slotChoices[selectedRow]], 4, 142, 124, 32, 0);
                } else {
                    if (menuState == 15) {
                        drawVolumeBar(gfx, menuY);
                        break menus;
                    }
                    if (menuState == 14) {
                        drawHelpPage(gfx);
                        break menus;
                    }
                    // Ring menu: the frame stays on cursorOffsets's first slot and icon k goes to slot
                    // (ringRotation + k * 12 / optionCount), shifted after the addition because <<
                    // binds looser than +; e.g. optionCount 4 and ringRotation 0 give slots 0, 3, 6 and
                    // 9.
                    drawFrame(gfx, menuX + cursorOffsets[0] - 4, menuY + cursorOffsets[1] - 4, 32, 32, 0);
                    loopIndex = 0;
                    while (loopIndex < optionCount) {
                        drawMenuIcon(gfx,
                                menuX + cursorOffsets[(ringRotation + loopIndex * 12 / optionCount << 1) % cursorOffsets.length],
                                menuY + cursorOffsets[((ringRotation + loopIndex * 12 / optionCount << 1) + 1)
                                        % cursorOffsets.length],
                                menuSlots[menuState - 1][loopIndex] & 0xf,
                                menuSlots[menuState - 1][loopIndex] >> 4);
                        // In menu 8 each occupied slot of the selected tower gets an overlay. Bits
                        // 13 to 15 of slotData[(slot - 1) * 5][0] pick a 12-pixel icon column, so
                        // a field value of 2 shifts the source 24 pixels.
                        if (menuState == 8 && hitTower != -1 && towers[hitTower].slots[loopIndex] != 0) {
                            loopIndex2 = cursorOffsets[(ringRotation + loopIndex * 12 / optionCount << 1) % cursorOffsets.length];
                            colIndex = cursorOffsets[((ringRotation + loopIndex * 12 / optionCount << 1) + 1)
                                    % cursorOffsets.length];
                            gfx.setClip(menuX + loopIndex2 + 4, menuY + colIndex + 4, 16, 16);
                            gfx.drawImage(spriteSheet, menuX + loopIndex2 - 112 + 4, menuY + colIndex - 64 + 4, 20);
                            gfx.setClip(menuX + loopIndex2 + 6, menuY + colIndex + 6, 12, 12);
                            gfx.drawImage(spriteSheet,
                                    menuX + loopIndex2 + 6
                                            - (Tower.slotData[(towers[hitTower].slots[loopIndex] - 1) * 5][0]
                                                    >> 13 & 7) * 12,
                                    menuY + colIndex - 96 + 6, 20);
                        }
                        ++loopIndex;
                    }
                    if (hitTower != -1) {
                        if (menuState != 8) {
                            drawFrame(gfx, 6, 144, 120, 26, 0);
                            towers[hitTower].drawStatus(gfx, 12, 149, 108);
                        } else if (menuState == 9) {
                            drawFrame(gfx, 6, 98, 120, 72, 0);
                        }
                    } else if (menuState == 10) {
                        drawFrame(gfx, 6, 130, 120, 40, 0);
                        if (cursorIndex == 0) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, upgradeTexts[0], 12, 134);
                            drawText(gfx,
                                    new StringBuffer().append("+").append(Enemy.bountyBonus).toString(),
                                    12 + measureBytes(upgradeTexts[0]), 134);
                            if (Enemy.bountyBonus < 4) {
                                drawBytes(gfx, upgradeTexts[1], 12, 150);
                            }
                        } else if (cursorIndex == 1) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, upgradeTexts[2], 12, 134);
                            drawText(gfx, new StringBuffer().append(Enemy.critBonus)
                                            .append("/").append(Enemy.critChanceBonus).toString(),
                                    12 + measureBytes(upgradeTexts[2]), 134);
                            if (Enemy.critBonus < 110) {
                                drawBytes(gfx, upgradeTexts[3], 12, 150);
                            }
                        } else if (cursorIndex == 2) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, upgradeTexts[4], 12, 134);
                            drawText(gfx, new StringBuffer().append(bonusPercent).append("%").toString(),
                                    12 + measureBytes(upgradeTexts[4]), 134);
                            if (bonusPercent > 60) {
                                drawBytes(gfx, upgradeTexts[5], 12, 150);
                            }
                        } else if (cursorIndex == 3) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, upgradeTexts[6], 12, 134);
                            drawText(gfx, new StringBuffer().append(10 + livesBought * 5).append(" Gold").toString(),
                                    12 + measureBytes(upgradeTexts[6]), 134);
                            drawBytes(gfx, upgradeTexts[7], 12, 150);
                        }
                    }
                }
                if (menuState == 1 && Enemy.prototype != null) {
                    Enemy.prototype.drawStatusIcons(gfx, 2, 134);
                }
                // The banner spans y 23 to 45 in every menu but the carousel and the list. Its
                // text is bannerTexts[((menuState - 1) << 2) + cursorIndex], four per menu, e.g.
                // menuState 5 with cursorIndex 1 gives 17; the 44 entries cover the 11 menu rows.
                if (bannerTexts != null && (menuState != 12 && menuState != 9)) {
                    drawFrame(gfx, 0, 23, 132, 22, 0);
                    if (optionCount < 4) {
                        gfx.setClip(menuX - 29, menuY - 4, 10, 8);
                        gfx.drawImage(spriteSheet, menuX - 29 - 64, menuY - 4 - 104, 20);
                        gfx.setClip(menuX + 19, menuY - 4, 10, 8);
                        gfx.drawImage(spriteSheet, menuX + 19 - 64, menuY - 4 - 96, 20);
                    }
                    gfx.setColor(16777215);
                    gfx.setClip(0, 23, 132, 22);
                    switch (menuState) {
                        case 5:
                            // In menu 5, entry 1 shows the next level's scaled price only when the
                            // tower has a next level, and entry 0 shows computeSellPrice. Anything
                            // else, including entry 1 at the top level, is centred: 66 is half of
                            // the 132-pixel width, so x = 66 - width / 2.
                            if (cursorIndex == 1 && towers[hitTower].canUpgrade()) {
                                drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + cursorIndex], 4, 27);
                                Tower.drawCounter(gfx, 112, 80,
                                        Tower.templates[towers[hitTower].type][towers[hitTower].level + 1].price
                                                * bonusPercent / 100,
                                        100, 112 - measureText("99"), 27);
                            } else if (cursorIndex == 0) {
                                drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + cursorIndex], 4, 27);
                                gfx.setClip(104 - measureText("99"), 31, 6, 8);
                                gfx.drawImage(spriteSheet, 104 - measureText("99") - 74, -65, 20);
                                Tower.drawCounter(gfx, 112, 80, towers[hitTower].computeSellPrice(), 100,
                                        112 - measureText("99"), 27);
                            } else {
                                drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + cursorIndex], 66 - (measureBytes(
                                        bannerTexts[(menuState - 1 << 2) + cursorIndex]) >> 1), 27);
                            }
                            break;
                        // Menu 7 shows the selected tower's own scaled price, with the counter
                        // positioned for three digits.
                        case 7:
                            drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + cursorIndex], 12, 27);
                            Tower.drawCounter(gfx, 112, 80, towers[hitTower].price * bonusPercent / 100, 1000,
                                    104 - measureText("999"), 27);
                            break;
                        // Menu 8 names the slot at the highlighted entry, or shows menuTexts[8]
                        // when that slot holds 0; stored slot values are 1-based, hence the - 1.
                        case 8:
                            if (towers[hitTower].slots[cursorIndex] != 0) {
                                drawBytes(gfx, Tower.slotNames[towers[hitTower].slots[cursorIndex] - 1],
                                        66 - (measureBytes(Tower.slotNames[towers[hitTower].slots[cursorIndex] - 1])
                                                >> 1), 27);
                            } else {
                                drawBytes(gfx, menuTexts[8], 66 - (measureBytes(menuTexts[8]) >> 1), 27);
                            }
                            break;
                        default:
                            drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + cursorIndex], 66 - (measureBytes(
                                    bannerTexts[(menuState - 1 << 2) + cursorIndex]) >> 1), 27);
                            if (hitItem != -1) {
                                Tower.drawCounter(gfx, 112, 80, items[hitItem].price * bonusPercent / 100, 100,
                                        104 - measureText("99"), 27);
                            }
                            break;
                    }
                }
            } else if (gameState == 1) {
                // State 1 centres the banner image horizontally with its bottom edge at y 104.
                // Below it go a 72-pixel frame and textBuffer's wrapped text, inset by 5 and 4
                // pixels, with pageStart as the last argument.
                colIndex = 104;
                loopIndex2 = 0;
                gfx.setClip(0, 0, 132, 176);
                gfx.drawImage(bannerImage, 132 - bannerImage.getWidth() >> 1,
                        colIndex - bannerImage.getHeight(), 20);
                drawFrame(gfx, loopIndex2, colIndex, 132, 72, 0);
                colIndex += 4;
                loopIndex2 += 5;
                drawWrappedText(gfx, textBuffer, loopIndex2, colIndex, 124, 64, pageStart);
            } else if (hitTower != -1) {
                towers[hitTower].drawAuras(this.gfx);
                drawFrame(this.gfx, 100, 17, 29, 20, 0);
                drawText(this.gfx, new StringBuffer().append("L: ")
                        .append(towers[hitTower].level + 1).toString(), 105, 20);
            }
        }
        // Drawn after everything else so the popup covers menus and HUD.
        if (errorCode != -1) {
            drawErrorPopup(this.gfx);
        }
    }

    // Overwrites record recordId (at least 1) when overwrite is set, falling back to appending; otherwise appends.
    private static final synchronized void saveRecord(final String storeName, final byte[] data, int offset,
                                                      int length, final boolean overwrite, int recordId) {
        RecordStore openRecordStore = null;
        // A recordId below 1 is treated as 1. A RecordStoreException from opening or from
        // setRecord, such as a missing store or record, falls back to creating the store and
        // appending, so the data then gets a new record id.
        if (overwrite) {
            try {
                openRecordStore = RecordStore.openRecordStore(storeName, false);
                // Bytes are always taken from index 0 of data; a length of zero or less stores the
                // whole array.
                openRecordStore.setRecord(recordId < 1 ? 1 : recordId, data, 0, (length > 0) ? length : data.length);
            } catch (RecordStoreException ex) {
                try {
                    if (openRecordStore != null) {
                        openRecordStore.closeRecordStore();
                    }
                    openRecordStore = RecordStore.openRecordStore(storeName, true);
                    openRecordStore.addRecord(data, 0, (length > 0) ? length : data.length);
                } catch (RecordStoreException ex2) {
                }
            }
        } else {
            // The append path catches any Exception, so a failed write leaves no trace for the
            // caller.
            try {
                openRecordStore = RecordStore.openRecordStore(storeName, true);
                openRecordStore.addRecord(data, 0, (length > 0) ? length : data.length);
            } catch (Exception ex3) {
            }
        }
        // Closing sits in its own try so a close failure is ignored; openRecordStore stays null
        // when every open failed.
        try {
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        } catch (Exception ex4) {
        }
    }

    // Returns record index + 1 of the store, or null if it cannot be read.
    private static synchronized byte[] loadRecord(final String storeName, final int index) {
        RecordStore openRecordStore = null;
        byte[] array = null;
        try {
            // The store is opened without create, so a missing store yields null instead of
            // creating an empty one; the finally block closes it even after a failed read.
            openRecordStore = RecordStore.openRecordStore(storeName, false);
            array = openRecordStore.getRecord(index + 1);
        } catch (RecordStoreException ex) {
        } finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
        }
        return array;
    }

    /**
     * Deletes the named store only when listRecordStores includes it. That call returns null when
     * the suite has no stores, which the loop condition allows for. A failed deletion, such as of
     * a store still open, is ignored and the method returns after the first match.
     */
    private static final synchronized void deleteStore(final String storeName) {
        final String[] listRecordStores = RecordStore.listRecordStores();
        for (int i = 0; listRecordStores != null && i < listRecordStores.length; ++i) {
            if (listRecordStores[i].equals(storeName)) {
                try {
                    RecordStore.deleteRecordStore(storeName);
                } catch (RecordStoreException ex) {
                }
                return;
            }
        }
    }


    /*
     * Loads level data for a tile-based game screen and drives a menu cursor, keeping nearly all state
     * in static fields shared by every instance. storeRecords copies length-prefixed records from a
     * byte buffer into the "TAMonster" record store, and loadEnemyPrototype later reads one record back to
     * rebuild the shared Enemy prototype. loadMap finds the current level's block in the m.dat
     * resource and decodes, in order, the tile grid, start position, flag rows, score and limit
     * values, build list and placed towers. As each stage finishes it raises barFill and sets redraw.
     * The cursor methods share cursorStep, stepDir, cursorIndex and ringRotation: a start method sets
     * a direction, stepCursor advances it once per call, and setCursorIndex jumps straight to an
     * index.
     */

    // Writes the length-prefixed records packed in the buffer into the "TAMonster" store;
    // returns the offset just past them.
    private final static int storeRecords(int offset, byte[] data) {
        deleteStore("TAMonster");
        // The count is two bytes, low byte first; for example 0x03 then 0x01 gives 3 | 256 = 259.
        int count = data[offset++] & 0xff;
        count |= (data[offset++] & 0xff) << 8;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("TAMonster", true);

            for (int remaining = count; remaining != 0; --remaining) {
                // Each record carries one length byte in front, so a record holds at most 255
                // bytes.
                int length = data[offset++] & 0xff;
                store.addRecord(data, offset, length);
                offset += length;
            }
        } catch (Exception ex) {
        }

        // Closing sits in its own try so the store still gets closed when adding a record threw
        // and ended the loop early.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return offset;
    }

    /**
     * Rebuilds Enemy.prototype from one record, leaving it unchanged when the record can't be
     * read. Bounty takes 12 bits, the first byte shifted left by four plus the low nibble of the
     * second: bytes 0x12 and 0x05 give 0x125.
     */
    private final static void loadEnemyPrototype(int recordId) {
        byte[] data = loadRecord("TAMonster", recordId);
        if (data == null) {
            return;
        }

        int pos = 0;
        Enemy monster = Enemy.prototype = new Enemy();

        ++pos;
        monster.bounty = (short) ((data[0] & 0xff) << 4);
        ++pos;
        monster.bounty |= data[1] & 0xf;
        ++pos;
        monster.skin = (byte) (data[2] & 127);
        ++pos;
        monster.kind = data[3];
        ++pos;

        int count;
        int slot;
        // The fifth byte counts the (slot, value) pairs that follow, so pos moves forward two
        // bytes for each resistance.
        for (count = data[4] & 255; count != 0; pos += 2) {
            slot = data[pos] & 255;
            monster.resistances[slot] = data[pos + 1];
            --count;
        }

        count = data[pos++] & 255;
        monster.statuses = new short[count];

        for (slot = 0; slot < count; ++slot) {
            monster.statuses[slot] = (short) (data[pos++] & 255);
        }

        // Buff values are big-endian 16-bit, so bytes 0x01 and 0x2C give 300.
        int buffCount = data[pos++] & 255;
        monster.buffs = new short[buffCount];

        for (int j = 0; j < buffCount; ++j) {
            monster.buffs[j] = (short) ((data[pos++] & 255) << 8);
            monster.buffs[j] |= data[pos++] & 255;
        }

        // maxHealth takes 10 bits: a full byte shifted left two plus the top two bits of the next
        // byte, whose low three bits give speed. Bytes 0x19 and 0xC2 give 100 | 3 = 103 and a
        // speed of 2.
        monster.maxHealth = (short) ((data[pos++] & 255) << 2);
        monster.maxHealth |= (data[pos] & 192) >> 6;
        monster.speed = (byte) (data[pos++] & 7);
        // dodgeChance and armored share one byte (the low seven bits and the top bit); the byte after
        // that sets the static Enemy.livesCost.
        monster.dodgeChance = (byte) (data[pos] & 127);
        monster.armored = (data[pos++] & 128) != 0;
        Enemy.livesCost = data[pos];
    }

    private final void loadMap(boolean fromSave) {
        byte[] rec;
        int tileOffset;
        int buildIndex;
        int lowByte;
        DataInputStream in;

        // barFill climbs 0, 10, 20, 28, 34, 42, 50 as stages finish, with redraw set each time so
        // progress can be repainted.
        this.barFill = 0;

        this.redraw = true;
        tileOffset = 0;
        buildIndex = 0;
        int scriptFlag = 0;
        rec = null;
        this.tileAttributes = null;
        this.mapData = null;

        towers = new Tower[10];
        enemies = new Enemy[10];

        in = new DataInputStream(this.getClass().getResourceAsStream("m.dat"));

        // skip the blocks of the other levels until the current one is reached
        try {
            int highByte = 0;

            // Each block in m.dat is a level byte, a big-endian two-byte length and a body; blocks
            // for other levels are skipped by that length, so bytes 0x01 0x04 skip 260 bytes.
            while (this.currentLevel != in.readByte()) {
                highByte = in.readByte() << 8;
                lowByte = in.readByte() & 255;
                in.skipBytes(highByte | lowByte);
            }

            highByte = in.readByte() << 8;
            lowByte = in.readByte() & 255;
            rec = new byte[highByte | lowByte];
            in.readFully(rec);
            in.close();
        } catch (IOException ex) {
        }

        this.barFill = 10;
        this.redraw = true;

        int index = 0;
        // The header gives the tile set number, then width and height in units of eight tiles (a
        // byte of 5 means 40 tiles), then scriptFlag.
        int tileSet = rec[index++] & 255;
        int width = (rec[index++] & 255) << 3;
        int height = (rec[index++] & 255) << 3;
        scriptFlag = rec[index++] & 255;
        in = new DataInputStream(this.getClass().getResourceAsStream("/" + tileSet + ".rts"));
        try {
            // The first byte of the .rts file is kept as tileOffset and the third is added to it
            // for the array size, so 16 and 32 read 48 attribute bytes.
            tileOffset = in.readByte() & 255;
            in.skipBytes(1);
            this.tileAttributes = new byte[tileOffset + (in.readByte() & 255)];
            in.readFully(this.tileAttributes);
        } catch (IOException ex) {
        } finally {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }

        this.mapData = new short[width][height];
        this.mapWidth = width;
        this.mapHeight = height;
        this.colIndex = 0;

        // Rows form the outer loop, so the record stores tiles row by row.
        while (this.colIndex < height) {
            this.loopIndex2 = 0;

            while (this.loopIndex2 < width) {
                this.mapData[this.loopIndex2][this.colIndex] = (byte) (rec[index] & 127);
                // a set high bit means a second byte follows with the upper bits of the tile
                if ((rec[index] & 128) != 0) {
                    ++index;
                    this.mapData[this.loopIndex2][this.colIndex] = (short) (this.mapData[this.loopIndex2][this.colIndex] | rec[index] << 8);
                }

                ++index;
                ++this.loopIndex2;
            }

            ++this.colIndex;
        }

        this.barFill = 20;
        this.redraw = true;

        // When scriptFlag is nonzero, a start tile and the flag rows follow; each row comes with its
        // own length byte. Without them the level has no script rows.
        this.levelScript = null;
        if (scriptFlag != 0) {
            this.spawnX = rec[index++];
            this.spawnY = rec[index++];
            this.levelScript = new byte[rec[index++] & 255][0];

            for (int row = 0; row < this.levelScript.length; ++row) {
                this.levelScript[row] = new byte[rec[index++] & 255];
                System.arraycopy(rec, index, this.levelScript[row], 0, this.levelScript[row].length);
                index += this.levelScript[row].length;
            }
        }

        this.barFill = 28;
        this.redraw = true;
        // On difficulty 0 the base score is raised by half using integer division, so 25 becomes
        // 37.
        this.money = (short) (rec[index++] & 255);
        if (Enemy.difficulty == 0) {
            this.money = (short) (this.money * 3 / 2);
        }

        if (!fromSave) {
            this.money += this.cheatMoney;
        }

        this.drawMoneyDisplay(this.money);

        // Difficulty 2 lowers this by 4; with fromSave false cheatLives is then added, and the result is
        // capped at 99 (16 plus 90 gives 106, which becomes 99).
        this.maxLives = rec[index++];
        if (Enemy.difficulty == 2) {
            this.maxLives = (byte) (this.maxLives - 4L);
        }

        if (!fromSave && (this.maxLives += this.cheatLives) > 99L) {
            this.maxLives = 99;
        }

        this.drawLivesBar(this.maxLives);

        // The low seven bits give maxTowers and the top bit gives hasUpgrade.
        this.maxTowers = (byte) (rec[index] & 127);
        this.hasUpgrade = (rec[index++] & 128) != 0;
        this.drawTowerCountDisplay(0);

        buildIndex = 0;
        this.buildList = null;
        // In each entry the upper six bits give the template index and the low two bits set that
        // template's maxLevel, so 0x1B gives index 6 with level 3.
        this.buildList = new byte[rec[index++] & 255];

        for (buildIndex = 0; buildIndex < this.buildList.length; ++buildIndex) {
            this.buildList[buildIndex] = (byte) ((rec[index] & 255) >> 2);
            Tower.templates[this.buildList[buildIndex]][0].maxLevel = (byte) (rec[index++] & 3);
        }

        this.barFill = 34;
        this.redraw = true;
        // A later group is appended by copying the earlier entries into a larger array, and
        // buildIndex carries on from where the previous group ended.
        byte[] previous = this.buildList;
        this.buildList = null;
        this.buildList = new byte[previous.length + (rec[index++] & 255)];
        System.arraycopy(previous, 0, this.buildList, 0, previous.length);

        for (; buildIndex < this.buildList.length; ++buildIndex) {
            this.buildList[buildIndex] = (byte) ((rec[index] & 255) >> 2);
            Tower.templates[this.buildList[buildIndex]][0].maxLevel = (byte) (rec[index++] & 3);
        }

        previous = this.buildList;
        this.buildList = null;
        this.buildList = new byte[previous.length + (rec[index++] & 255)];
        System.arraycopy(previous, 0, this.buildList, 0, previous.length);

        for (; buildIndex < this.buildList.length; ++buildIndex) {
            this.buildList[buildIndex] = (byte) ((rec[index] & 255) >> 2);
            Tower.templates[this.buildList[buildIndex]][0].maxLevel = (byte) (rec[index++] & 3);
        }

        this.barFill = 42;
        this.redraw = true;
        this.candidates = null;
        this.candidates = new byte[rec[index++] & 255];
        for (int j = 0; j < this.candidates.length; ++j) {
            this.candidates[j] = rec[index++];
        }

        this.levelTrack = rec[index++];

        if (!fromSave) {
            // Each item takes four bytes: a type, x and y tiles multiplied by 16, and one more
            // value; the flag passed to register is true when the template's kind is 3.
            this.items = new Tower[rec[index++] & 255];
            int type = 0;

            for (int j = 0; j < this.items.length; ++j) {
                type = rec[index++] & 255;
                Tower tower = new Tower(type, (rec[index++] & 255) << 4, (rec[index++] & 255) << 4, rec[index++] & 255, 0);
                this.register(tower, Tower.templates[type][0].kind == 3);
            }
        }

        this.barFill = 50;
        this.redraw = true;
        this.overlayBase = tileOffset;
        // Converts the start tile to a position by multiplying by 16.
        this.placePlayer(this.spawnX << 4, this.spawnY << 4);
        this.waveCount = 0;
        this.scriptRow = 0;
        // scriptRow is borrowed as the counter here and reset to zero afterwards.
        while (this.levelScript != null && this.scriptRow < this.levelScript.length) {
            if (this.levelScript[this.scriptRow][0] == 14) {
                ++this.waveCount;
            }
            ++this.scriptRow;
        }

        this.countdown = 0;
        this.scriptRow = 0;
        // Since scriptRow is zero at this point, this is true exactly when at least one flag row
        // exists.
        this.scriptRunning = this.levelScript != null && this.scriptRow < this.levelScript.length;
        this.nothingSpent = false;

        this.unspentWaves = 0;
        this.noLifeLost = true;
        this.usedSlotTypes = 0;
        this.builtMask = 0;

        try {
            // Each image is created only when the field is null, so an image loaded once is reused
            // by later calls.
            if (this.tileSheet == null) {
                this.tileSheet = Image.createImage("/" + tileSet + "t.png");
            }

            if (this.bannerImage == null) {
                this.bannerImage = Image.createImage("/v.png");
            }
        } catch (IOException ex) {
        }

        this.clampViewport();
        this.buildMapBuffer();
        // For example a cameraX of 400 gives bgX 48.
        this.bgX = this.cameraX % 176;
        this.bgY = this.cameraY % 192;
    }

    /**
     * Caps the position so its tile coordinate is at most size minus two; with mapHeight 40, a y
     * of 700 (tile 43) becomes 38 << 4 = 608. Only an upper limit is applied.
     */
    private final static void placePlayer(int x, int y) {

        if ((y >> 4) > (mapHeight - 2)) {
            y = (mapHeight - 2) << 4;
        }

        if ((x >> 4) > (mapWidth - 2)) {
            x = (mapWidth - 2) << 4;
        }

        playerX = x;
        playerY = y;
    }

    /**
     * Outside state 3 and menu 12, the step counts down from 12/optionCount to zero; otherwise it
     * counts up from zero.
     */
    private final static void startMoveLeft() {
        if (gameState != 3 && menuState != 12) {
            stepDir = -1;
            cursorStep = (byte) (12 / optionCount);
        } else {
            cursorStep = 0;
            stepDir = 1;
        }

    }

    /**
     * In the general case the index moves back one step straight away, wrapping so that
     * optionCount 4 takes index 0 to 3; stepCursor then only runs the animation.
     */
    private final static void startMoveRight() {
        if (gameState != 3 && menuState != 12) {
            cursorStep = 0;
            stepDir = 1;
            cursorIndex = (byte) ((cursorIndex + optionCount - 1L) % optionCount);
        } else {
            cursorStep = 0;
            stepDir = -1;
        }

    }

    /**
     * In state 3 each call adds one until a multiple of 8 is reached (eight calls from zero), then
     * the index wraps over six entries. Menu 12 adds two, so four calls. Otherwise the step ends
     * on a multiple of 12/optionCount; with divisor 3 that is four calls.
     */
    private final static void stepCursor() {

        if (gameState == 3) {
            ++cursorStep;
            if ((cursorStep & 7) == 0) {
                cursorStep = -1;
                if (stepDir < 0) {
                    cursorIndex = (byte) ((cursorIndex + 1L) % 6L);
                } else {
                    cursorIndex = (byte) ((cursorIndex + 5L) % 6L);
                }
            }
        } else if (menuState == 12) {
            cursorStep = (byte) (cursorStep + 2);
            if ((cursorStep & 7) == 0) {
                cursorStep = -1;
                if (stepDir < 0) {
                    cursorIndex = (byte) ((cursorIndex + 1L) % buildList.length);
                } else {
                    cursorIndex = (byte) ((cursorIndex + buildList.length - 1L) % buildList.length);
                }
            }
        } else {
            cursorStep = (byte) (cursorStep + stepDir);
            if (cursorStep % (12L / optionCount) == 0) {
                cursorStep = -1;
                if (stepDir < 0) {
                    cursorIndex = (byte) ((cursorIndex + 1L) % optionCount);
                }
            }
        }

        // Tracks rotation in twelfths, wrapping 11 plus 1 to 0 and 0 minus 1 to 11.
        ringRotation = (byte) ((ringRotation +  stepDir + 12L) % 12L);
    }

    /**
     * Also sets the rotation to match the index; with optionCount 4, index 1 gives (4 - 1) * 3 =
     * 9.
     */
    private final static void setCursorIndex(int index) {
        cursorStep = -1;
        cursorIndex = (byte) index;
        if (gameState == 2 && menuState != 12 || gameState == 5) {
            ringRotation = (byte) ((optionCount - index) * (12 / optionCount));
        }

    }


    /*
     * Runs the menu side of a game canvas, one frame per call of updateMenuScreen. That method reads
     * the static heldKeys bitmask and moves between menu screens held in menuState. Bits 16 (select)
     * and 32 (back) act once per press; the four direction bits repeat every 300 ms of frameTime.
     * Profiles live in profile (name, level flags, difficulty), the four slots live in levelScript,
     * and the name keyboard builds its entry in textBuffer. Launching a level sets gameState to 4,
     * clears loadingOverTitle, stores a task number in loaderTask and runs loader on a new thread.
     */

	// characters that can be entered as a profile name (index into this string)
	private static final String keys = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e";

	// Handles the menu input and animation timing of one frame

	final private void updateMenuScreen() {
		// every 4th frame advance the animation counter (0 - 7)
		if ((frameCounter & 3) == 0) {
			// Masking with 7 wraps the counter, e.g. 7 + 1 = 8, 8 & 7 = 0; the frameCounter & 3
			// test runs this on frames 0, 4, 8 and so on.
			countdown = (short) ((countdown + 1) & 7);
			redraw = true;
		}
		// While the main menu animates, the cursor steps on every even frame and no key is read,
		// so presses stay in heldKeys until the animation ends.
		if ((menuState == 0) && (cursorStep > -1)) {
			if ((frameCounter & 1) == 0) {
				stepCursor();
				redraw = true;
			}
		} else {
			// Select wins over back and directions in the same frame; clearing bit 16 first means
			// a held key does not fire again.
			if ((heldKeys & 16) != 0) {
				heldKeys ^= 16;
				if (menuState == 7) {
					// left choice from menu with two options
					if (cursorIndex == 0) {
						// Task 2 is only started once the record named TDSave plus the slot digit
						// is found; if it is missing nothing changes and the choice stays on
						// screen.
						if (loadRecord(new StringBuffer().append("TDSave").append(saveSlot).toString(), 0) != null) {
							gameState = 4;
							loadingOverTitle = false;
							loaderTask = 2;
							(new Thread(loader)).start();
						}
					} else {
						gameState = 4;
						loadingOverTitle = false;
						loaderTask = 3;
						(new Thread(loader)).start();
					}
				} else if (menuState == 3) {
					// The first select only moves the highlight to option 1; a select while option
					// 1 is highlighted confirms the level.
					if (cursorIndex == 0) {
						cursorIndex = 1;
					} else {
						currentLevel = (byte) levelTable[currentLevel][0];
						// check if saving slot has valid data
						if (hasSaveForLevel(currentLevel)) {
							cursorIndex = 0;
							// show choice of two 'continue' options
							menuState = 7;
						} else {
							gameState = 4;
							loadingOverTitle = false;
							loaderTask = 3;
							(new Thread(loader)).start();
						}
					}
				} else if (menuState == 1) {
					if (spawnsLeft == 0) {
						spawnsLeft = 0;
						// A zero-length slot array means no profile there, so selecting it opens
						// the name keyboard with an empty entry.
						if (levelScript[selectedRow].length == 0) {
							// empty slot, enter a new profile name
							levelScript = null;
							menuState = 2;
							textBuffer = new byte[0];
							spawnsLeft = 0;
						} else {
							// was another profile selected?
							if (saveSlot != selectedRow) {
								loadProfile(saveSlot = selectedRow);
								saveOptions();
							}
							menuState = -1;
							currentLevel = 0;
							// select the last unlocked level
							while ((currentLevel + 1 < levelTable.length) && (profile[1][((currentLevel + 1) << 1)] != 0)) {
								currentLevel++;
							}
						}
					} else if (spawnsLeft == 1) {
						levelScript = null;
						menuState = 2;
						textBuffer = new byte[0];
						spawnsLeft = 0;
					} else if (spawnsLeft == 2) {
						// menu back activated
						if (profile == null) {
							menuState = 2;
							levelScript = null;
							textBuffer = new byte[0];
							spawnsLeft = 0;
							unloadMap();
							loadTitleScreen();
						} else {
							menuState = -1;
						}
						spawnsLeft = 0;
					}
				} else if (menuState == 2) {
					// The keyboard has 14 keys per row: positions 0 to 58 are characters, 59 is
					// delete, 60 is enter and 61 is back.
					if (tileIndex < 59) {
						// append the selected character
						if (textBuffer.length < 10) {
							byte[] old = textBuffer;
							textBuffer = null;
							textBuffer = new byte[old.length + 1];
							System.arraycopy(old, 0, textBuffer, 0, old.length);
							textBuffer[textBuffer.length - 1] = (byte) (tileIndex + 1);
						}
					} else if (tileIndex == 59) {
						// delete key
						if (textBuffer.length > 0) {
							byte[] old = textBuffer;
							textBuffer = null;
							textBuffer = new byte[old.length - 1];
							// Copying one entry fewer than the old array holds drops the last
							// character; an empty entry is left unchanged.
							System.arraycopy(old, 0, textBuffer, 0, textBuffer.length);
						}
					} else if (tileIndex == 60) {
						// enter key
						if (textBuffer.length > 0) {
							if (selectedRow == 3) {
								// the fourth slot only takes codes, no profile is created for it
								if (textBuffer[0] == keys.indexOf("V")) {
									// Accepted only with a loaded profile and an exact ten-entry
									// match; it clears scriptRow and the slots, picks level 12,
									// one past the map table, and returns early without reloading
									// the profile list.
									if ((profile != null) && (textBuffer.length == 10) && (textBuffer[1] == keys.indexOf("i")) && (textBuffer[2] == keys.indexOf("n")) && (textBuffer[3] == keys.indexOf("c")) && (textBuffer[4] == keys.indexOf("e")) && (textBuffer[5] == keys.indexOf("R")) && (textBuffer[6] == keys.indexOf("u")) && (textBuffer[7] == keys.indexOf("l")) && (textBuffer[8] == keys.indexOf("e")) && (textBuffer[9] == keys.indexOf("s"))) {
										scriptRow = 0;
										spawnsLeft = 0;
										levelScript = null;
										levelScript = new byte[4][0];
										currentLevel = 12;
										if (hasSaveForLevel(12)) {
											cursorIndex = 0;
											menuState = 7;
										} else {
											gameState = 4;
											loadingOverTitle = false;
											loaderTask = 3;
											(new Thread(loader)).start();
										}
										return;
									}
								} else if (textBuffer[0] == keys.indexOf("C")) {
									// The first letter picks the code group, then each code must
									// match its exact length and letters; any other entry falls
									// through and just returns to the slot list.
									if ((textBuffer.length == 4) && (textBuffer[1] == keys.indexOf("A")) && (textBuffer[2] == keys.indexOf("L")) && (textBuffer[3] == keys.indexOf("L"))) {
										cheatAllLevels = true;
									} else if ((textBuffer.length == 6) && (textBuffer[1] == keys.indexOf("M")) && (textBuffer[2] == keys.indexOf("O")) && (textBuffer[3] == keys.indexOf("N")) && (textBuffer[4] == keys.indexOf("E")) && (textBuffer[5] == keys.indexOf("Y"))) {
										// Both this code and the next set cheatBonus, each storing
										// its own amount in cheatMoney or cheatLives.
										cheatMoney = 100;
										cheatBonus = true;
									} else if ((textBuffer.length == 5) && (textBuffer[1] == keys.indexOf("L")) && (textBuffer[2] == keys.indexOf("I")) && (textBuffer[3] == keys.indexOf("V")) && (textBuffer[4] == keys.indexOf("E"))) {
										cheatLives = 5;
										cheatBonus = true;
									} else if ((textBuffer.length == 6) && (textBuffer[1] == keys.indexOf("C")) && (textBuffer[2] == keys.indexOf("L")) && (textBuffer[3] == keys.indexOf("E")) && (textBuffer[4] == keys.indexOf("A")) && (textBuffer[5] == keys.indexOf("N"))) {
										// reset all codes
										cheatBonus = false;
										cheatAllLevels = false;
										cheatLives = 0;
										cheatMoney = 0;
									}
								}
								// back to the profile selection
								menuState = 1;
								// All four slots are re-read into fresh empty arrays, the same way
								// the main menu opens the profile list.
								scriptRow = 0;
								spawnsLeft = 0;
								levelScript = null;
								levelScript = new byte[4][0];
								loadSlotName(0);
								loadSlotName(1);
								loadSlotName(2);
								loadSlotName(3);
							} else {
								// create a new profile
								profile = new byte[3][1];
								// The entry array becomes the profile name by reference; textBuffer
								// is nulled afterwards, so only profile holds it.
								profile[0] = textBuffer; // profile name
								profile[1] = new byte[levelTable.length << 1]; // level progress, only the first level is open
								for (int i = 0; i < profile[1].length; i += 2) {
									// For i = 0 the open flag is 1 and every other level gets 0,
									// so a new profile can only start level 0.
									profile[1][i] = (byte) (i > 0 ? 0 : 1);
									profile[1][i + 1] = 0;
								}
								// The default difficulty 1 is kept both in Enemy and in the
								// profile so the difficulty menu opens on it.
								Enemy.difficulty = 1;
								profile[2][0] = 1;
								saveSlot = selectedRow;
								saveOptions();
								saveProfile(saveSlot);
								// go to the difficulty menu
								menuState = 5;
								currentLevel = 0;
							}
							textBuffer = null;
						}
					} else if (tileIndex == 61) {
						// back key
						textBuffer = null;
						if (profile == null) {
							unloadMap();
							loadTitleScreen();
						} else {
							menuState = -1;
						}
					}
				} else if (menuState == 0) {
					// cursorIndex holds the highlighted main menu item, 0 to 5 here.
					switch (cursorIndex) {
					case 0:
						cursorIndex = 0;
						menuState = 6;
						break;
					case 1:
						menuState = 1;
						scriptRow = 0;
						spawnsLeft = 0;
						levelScript = null;
						levelScript = new byte[4][0];
						loadSlotName(0);
						loadSlotName(1);
						loadSlotName(2);
						loadSlotName(3);
						break;
					case 2:
						// continue with the saved game
						if (loadRecord(new StringBuffer().append("TDSave").append(saveSlot).toString(), 0) != null) {
							gameState = 4;
							loadingOverTitle = false;
							loaderTask = 2;
							(new Thread(loader)).start();
						} else {
							// Error 9 is set when no saved record exists for the current slot.
							errorCode = 9;
						}
						break;
					case 3:
						unloadMap();
						loadTitleScreen();
						break;
					case 4:
						menuState = 4;
						break;
					case 5:
						menuState = 5;
						break;
					}
				} else if (menuState == 5) {
					menuState = -1;
					// The chosen difficulty is copied into the profile before it is saved, so it
					// is stored with the slot.
					profile[2][0] = Enemy.difficulty;
					saveProfile(saveSlot);
				} else if (menuState == 6) {
					// Screen 6 has pages 0 to 6; select advances a page, and on the last page it
					// returns to the main menu.
					if (cursorIndex < 6) {
						cursorIndex = (byte) (cursorIndex + 1);
					} else {
						cursorIndex = 0;
						menuState = 0;
					}
				} else if (menuState == 4) {
					menuState = 0;
					saveOptions();
				} else if (menuState == -1) {
					// Select on the level map opens the confirm screen with option 0 highlighted
					// and loads the high scores for it.
					menuState = 3;
					cursorIndex = 0;
					loadHighscores();
				}
				redraw = true;
			} else if ((heldKeys & 32) != 0) {
				// States not listed ignore back, but bit 32 is still cleared below so the press is
				// consumed.
				switch (menuState) {
				case -1:
					menuState = 0;
					optionCount = 6;
					setCursorIndex(0);
					break;
				case 0:
					menuState = -1;
					break;
				case 3:
					menuState = -1;
					cursorIndex = 0;
					// scoreTable is dropped when leaving the confirm screen.
					scoreTable = null;
					break;
				case 4:
					menuState = 0;
					saveOptions();
					break;
				case 6:
					cursorIndex = 0;
					menuState = 0;
					break;
				}
				heldKeys ^= 32;
				redraw = true;
			} else if ((heldKeys & 15) != 0) {
				// wait some time before processing the key-press (auto-repeat)
				if ((frameTime - lastKeyTime) > 300) {
					// Only one direction is handled per frame, in the order bit 2, 8, 4, then 1.
					if ((heldKeys & 2) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							// The map cursor steps onto the next level only if it is open or
							// cheatAllLevels is set; otherwise the increment is undone, so at level 11
							// it stays at 11.
							if ((++currentLevel < levelTable.length) && (cheatAllLevels || (profile[1][(currentLevel) << 1] != 0))) {
							} else {
								currentLevel--;
							}
							break;
						case 1:
							// Precedence makes this (1 + slot) & 3, so slot 3 wraps to 0.
							selectedRow = (byte) (1 + selectedRow & 3);
							break;
						case 2:
							// from the last row wrap to the first row
							if (tileIndex / 14 == 4) {
								tileIndex %= 14;
								break;
							}
							// select the key below
							tileIndex += 14;
							if (tileIndex < 70) {
								if (tileIndex > 59) {
									tileIndex = 59;
								}
							} else {
								tileIndex %= 14;
							}
							break;
						case 3:
							// Pre-increment and masking toggle between options 0 and 1.
							cursorIndex = (byte) (++cursorIndex & 1);
							break;
						case 5:
							// Cycles difficulty 0, 1, 2, then back to 0.
							Enemy.difficulty = (byte) (++Enemy.difficulty % 3);
							break;
						case 6:
							if (cursorIndex < 6) {
								cursorIndex = (byte) (cursorIndex + 1);
							} else {
								cursorIndex = 0;
							}
							break;
						}
						// Resetting the animation counter restarts the highlight animation after
						// every move.
						countdown = 0;
						redraw = true;
					} else if ((heldKeys & 8) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							if ((++currentLevel < levelTable.length) && (cheatAllLevels || (profile[1][(currentLevel) << 1] != 0))) {
							} else {
								currentLevel--;
							}
							break;
						case 0:
							startMoveRight();
							break;
						case 1:
							spawnsLeft++;
							spawnsLeft = (byte) (spawnsLeft % 3);
							break;
						case 2:
							// move cursor one key to the right
							if (tileIndex % 14 == 13) {
								tileIndex -= 13;
							} else {
								tileIndex++;
							}
							if (tileIndex >= 62) {
								tileIndex = 56;
							}
							break;
						case 3:
							cursorIndex = (byte) (++cursorIndex & 1);
							break;
						case 4:
							volumeUp();
							break;
						case 7:
							cursorIndex = 1;
							break;
						}
						countdown = 0;
						redraw = true;
					} else if ((heldKeys & 4) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							if (--currentLevel < 0) {
								currentLevel = 0;
							}
							break;
						case 0:
							startMoveLeft();
							break;
						case 1:
							// Adding 2 modulo 3 steps backwards through the three options, e.g. 0
							// becomes 2.
							spawnsLeft += 2;
							spawnsLeft = (byte) (spawnsLeft % 3);
							break;
						case 2:
							// move cursor one key to the left
							if (tileIndex % 14 == 0) {
								tileIndex += 13;
							} else {
								tileIndex--;
							}
							if (tileIndex < 0) {
								tileIndex = 13;
							} else if (tileIndex >= 62) {
								tileIndex = 61;
							}
							break;
						case 3:
							cursorIndex = (byte) (++cursorIndex & 1);
							break;
						case 4:
							volumeDown();
							break;
						case 7:
							cursorIndex = 0;
							break;
						}
						countdown = 0;
						redraw = true;
					} else if ((heldKeys & 1) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							if (--currentLevel < 0) {
								currentLevel = 0;
							}
							break;
						case 1:
							// Adding 3 and masking with 3 steps back one slot, e.g. 0 becomes 3.
							selectedRow = (byte) (selectedRow + 3 & 3);
							break;
						case 2:
							// from the first row wrap to the last row
							if (tileIndex / 14 == 0) {
								tileIndex += 56;
								if (tileIndex >= 59) {
									tileIndex -= 14;
								}
							} else {
								tileIndex -= 14;
							}
							break;
						case 3:
							cursorIndex = (byte) (++cursorIndex & 1);
							break;
						case 5:
							// Adding 2 modulo 3 lowers the difficulty by one, e.g. 0 becomes 2.
							Enemy.difficulty = (byte) ((Enemy.difficulty += 2) % 3);
							break;
						case 6:
							// Moving back from page 0 wraps to page 6.
							if (cursorIndex > 0) {
								cursorIndex = (byte) (cursorIndex - 1);
							} else {
								cursorIndex = 6;
							}
							break;
						}
						countdown = 0;
						redraw = true;
					}
				}
			}
		}
	}
	

    /*
     * Holds a game canvas's static state and helpers for saved profiles, tower aura updates,
     * bitmap-font text, framed panels and looping MIDI music. Profiles are byte records in
     * "VDBTProfil": loadProfile unpacks one into profile and saveProfile packs profile back in
     * the same order, so a profile must be loaded before it is saved. The text routines look up glyph
     * metrics in glyphTable and blit cells from spriteSheet. They share the static animTimer scratch
     * fields, so they are not reentrant: a measure or draw call nested inside another clobbers its
     * loop counters. The music methods are synchronized and all work through the single shared Player
     * in music.
     */

  /**
   * Fills levelScript[slotIndex] from the slot's record, creating the record on first use. A
   * missing record or a one-byte record both give an empty array. Otherwise byte 0 is the count
   * and that many bytes follow it, so a record {3,a,b,c} yields {a,b,c}.
   */
  private static final void loadSlotName(int slotIndex)
  {
    byte[] buffer = null;

    levelScript[slotIndex] = null;
    if (loadRecord("VDBTProfil", slotIndex ) == null)
    {
      buffer = new byte[1];
      // A single zero byte marks a profile with no flags, which is why the next branch treats
      // length 1 as empty.
      saveRecord( "VDBTProfil", buffer, 0, buffer.length, true, slotIndex + 1 ); // save the empty profile
      levelScript[slotIndex] = new byte[0];
    } 
    else if ((buffer = loadRecord("VDBTProfil", slotIndex)).length == 1)
    {
      levelScript[slotIndex] = null;
      levelScript[slotIndex] = new byte[0];
    } 
    else
    {
      levelScript[slotIndex] = new byte[buffer[0]];
      System.arraycopy(buffer, 1, levelScript[slotIndex], 0, levelScript[slotIndex].length);
    }
  }

  private static final synchronized void saveProfile(int slotIndex)
  {
    // Record layout: one length byte, row 0, row 1, then the difficulty byte. For example, row 0
    // of length 3 and row 1 of length 24 give 1 + 3 + 24 + 1 = 29 bytes, with the difficulty at
    // index 28.
    byte[] data = new byte[1 + profile[0].length + profile[1].length + 1];
    data[0] = (byte)profile[0].length;
    System.arraycopy( profile[0], 0, data, 1, profile[0].length );
    System.arraycopy( profile[1], 0, data, 1 + profile[0].length, profile[1].length );
    data[1 + profile[0].length + profile[1].length] = profile[2][0];
    saveRecord( "VDBTProfil", data, 0, data.length, true, slotIndex + 1 );
  }

  /**
   * Inverse of saveProfile. Row 0's length comes from the leading byte, while row 1 always takes
   * levelTable.length * 2 bytes, so a record must hold at least that many after row 0. profile
   * stays null when the record is missing.
   */
  private static final synchronized void loadProfile(int slotIndex)
  {
    byte[] buffer = null;
    profile = null;
    if( (buffer = loadRecord( "VDBTProfil", slotIndex )) != null )
    {
      profile = new byte[3][1];
      profile[0] = new byte[buffer[0]];
      System.arraycopy( buffer, 1, profile[0], 0, profile[0].length );
      // Replaces the placeholder one-byte row from the allocation above with one sized from the
      // table, not from the record.
      profile[1] = new byte[levelTable.length << 1];
      System.arraycopy( buffer, 1 + profile[0].length, profile[1], 0, profile[1].length );
      profile[2][0] = buffer[1 + profile[0].length + profile[1].length];
      Enemy.difficulty = profile[2][0];
    }
  }

  private static final void removeSelectedAuras()
  {
    // Only a kind 1 tower with buffs spreads auras. Each buffs entry carries its aura id in
    // bits 8-15, and bits 4-7 of the source's ranges give the reach passed to Tower.inRange.
    if( towers[hitTower].kind == 1 && towers[hitTower].buffs != null ) {
      for( int i2 = towers.length - 1; i2 != -1; i2-- )
      {
        // Skips the tower itself, empty slots, and towers with kind bit 0 or bit 2 set, such as
        // kinds 1 and 5.
        if( i2 != hitTower && towers[i2] != null && (towers[i2].kind & 0x5) == 0 && Tower.inRange( towers[hitTower].x, towers[hitTower].y, towers[i2].x, towers[i2].y, (towers[hitTower].ranges >> 4 & 0xF) ) )
        {
          for( int bi = towers[hitTower].buffs.length - 1; bi != -1; bi-- )
            towers[i2].removeAura( towers[hitTower].buffs[bi] >> 8 & 0xFF );
          // Recomputes damages after all of this source's auras are removed, so the target's bonuses
          // reflect only the auras that remain.
          towers[i2].applyUpgradeBonuses();
        }
      }
    }
  }

  /**
   * Applies auras in the opposite direction from removeSelectedAuras, with two cases. If the
   * selected tower is kind 1, it pushes its auras onto eligible neighbours in its reach.
   * Otherwise, unless it is kind 3, it pulls auras from every kind 1 tower whose own reach covers
   * it.
   */
  private static final void applyAuras()
  {
    int i;
    if( towers[hitTower].kind == 1 ) {
      if( towers[hitTower].buffs != null ) {
          i = towers.length - 1;
          while( i != -1 )
          {
            if( i != hitTower && towers[i] != null && (towers[i].kind & 5) == 0 && Tower.inRange( towers[i].x, towers[i].y, towers[hitTower].x, towers[hitTower].y, (towers[hitTower].ranges >> 4 & 15) ) )
            {
              for( int b = towers[hitTower].buffs.length - 1; b != -1; b-- )
              {
                // Only entries whose low byte equals 100 are applied as auras, so an entry of
                // 0x0764 adds aura 7 and an entry of 0x0765 is ignored.
                if( (towers[hitTower].buffs[b] & 0xFF) == 100 )
                  towers[i].addAura( towers[hitTower].buffs[b] >> 8 & 0xFF );
              }
              towers[i].applyUpgradeBonuses();
            }
            i--;
          }      
        }
    } else if( towers[hitTower].kind != 3 ) {
      for( i = towers.length - 1; i != -1; i-- ) {
        if( i != hitTower ) {
          if( towers[i] != null ) {
            if( towers[i].kind == 1 ) {
              // Reach here comes from the source tower's ranges, not the selected one's, so
              // each neighbour decides whether it covers the selected tower.
              if( towers[i].buffs != null  && Tower.inRange( towers[i].x, towers[i].y, towers[hitTower].x, towers[hitTower].y, (towers[i].ranges >> 4 & 15) ) )
              {
                for( int b = towers[i].buffs.length - 1; b != -1; b-- )
                {
                  if( (towers[i].buffs[b] & 0xFF) == 100 )
                    towers[hitTower].addAura( towers[i].buffs[b] >> 8 & 0xFF );
                }
                towers[hitTower].applyUpgradeBonuses();
              }
            }
          }
        }
      }      
    }
  }

  /**
   * Runs two passes over candidates: it first counts the entries that Tower.acceptsSlot allows
   * for the selected tower's type, then allocates slotChoices of exactly that size and
   * copies them in order. With candidates {4,9,2} and only 9 rejected, slotChoices becomes {4,2}.
   */
  private static final void filterCandidates()
  {
    int matchCount = 0;

    // Cleared first so a tower with no slots, or with no matching candidates, leaves null
    // rather than the previous tower's result.
    slotChoices = null;
    if( towers[hitTower].slots != null && towers[hitTower].slots.length > 0 )
    {
      if( candidates.length != 0 )
      {
        loopIndex = candidates.length - 1;
        while( loopIndex != -1 )
        {
          if( Tower.acceptsSlot( towers[hitTower].type, candidates[loopIndex] & 0xFF ) ) matchCount++;
          loopIndex--;
        }
      }
    }
    if( matchCount > 0 )
    {
      slotChoices = new byte[matchCount];
      int next = 0;
      loopIndex = 0;
      while( loopIndex < candidates.length )
      {
        if( Tower.acceptsSlot( towers[hitTower].type, candidates[loopIndex] & 0xFF ) ) slotChoices[next++] = candidates[loopIndex];
        loopIndex++;
      }
    }
  }

  /**
   * Draws byte-coded text from firstByte onward one word at a time, wrapping at left_x + width and
   * stopping before a 16 px line would pass top_y + height. Byte 0 is a space, byte values with
   * both top bits set (192 and up) separate words, and 192 and 255 mean newline and end of text.
   * On return, textPos holds the index of the first byte not drawn, so a caller can continue
   * the text from there.
   */
  private static void drawWrappedText( Graphics graphics, byte[] text, int left_x, int top_y, int width, int height, int firstByte )
  {
    penX = left_x;
    penY = top_y;
    wordEnd = left_x;
    wordStart = firstByte;
    textPos = firstByte;
    while( true )
    {
      // Advance widths are the glyph's low nibble + 1; a glyph whose nibble is 5 moves the
      // measured end 6 px.
      if( textPos < text.length && (text[textPos] & 0xff) - 1 >= 0 && (text[textPos] & 0xc0) != 192 )
      {
        // measure the current word and wrap to the next line when it no longer fits
        if( (wordEnd += (glyphTable[(text[textPos] & 0xff) - 1] & 0xf) + 1) > left_x + width )
        {
          // the word moves whole, so the part measured so far goes with it
          wordEnd = wordEnd - penX + left_x;
          penX = left_x;
          penY = penY + 16;
        }
        // Checked only inside words, so a page ends just before the first word that would
        // overflow; that word is left undrawn.
        if( penY + 16 > top_y + height ) break;
      } else
      {
        // draw the pending word
        while( wordStart < textPos )
        {
          if( (glyph = (text[wordStart] & 0xff) - 1) < 0 )
          {
            penX = penX + 4;
          } else
          {
            graphics.setClip( penX, penY, glyphTable[glyph] & 0xF, 14 );
            graphics.drawImage( spriteSheet, penX - (glyphTable[glyph] >> 8 & 0xFF), penY - (((glyphTable[glyph] & 0xF0) >> 4) * 14 + 112), 20 );
            penX = penX + (glyphTable[glyph] & 0xF) + 1;
          }
          wordStart++;
        }
        // Skips the separator itself so the next word starts just after it.
        wordStart = textPos + 1;
        if( textPos >= text.length ) break;

        switch( text[textPos] & 0xFF )
        {
          case 0: // space
            penX = penX + 4;
            wordEnd = penX;
            break;

          case 192: // newline
            penX = left_x;
            wordEnd = left_x;
            penY = penY + 16;
            break;

          case 255: // end of text
            // Pushes the line top to the bottom edge, so the next word character fails the height
            // check and ends drawing.
            penY = top_y + height;
            break;

          default:
            break;
        }
      }
      textPos++;
    }

    // Reports the first undrawn byte: after a height break wordStart still points at the start of
    // the word that did not fit.
    textPos = wordStart;
  }

  /**
   * Draws a panel. When fill is not negative, the whole area is tiled with 16x16 background
   * cells, with the last row and column clipped to size & 0xF. Then 4 px edge strips and the four
   * 4x4 corners are drawn over it. For a width of 40, the fill tiles start at x, x+16 and x+32,
   * and the last one is clipped to 8 px.
   */
  private static final void drawFrame( Graphics graphics, int outter_x, int outter_y, int outter_width, int outter_height, int fill )
  {
    if( fill > -1 )
    {
      panelX = outter_x;
      while( panelX < outter_x + outter_width )
      {
        panelY = outter_y;
        while( panelY < outter_y + outter_height )
        {
          graphics.setClip( panelX, panelY, panelX + 16 > outter_x + outter_width ? outter_width & 0xF : 16, panelY + 16 > outter_y + outter_height ? outter_height & 0xF : 16 );
          graphics.drawImage( spriteSheet, panelX - 96, panelY - 64, 20 );
          panelY = panelY + 16;
        }
        panelX = panelX + 16;
      }
    }
    panelX = outter_x;
    // The loop covers only whole 16 px spans; the remainder from size & 0xF is drawn separately
    // below so that no strip spills past the frame.
    while( panelX < outter_x + outter_width - (outter_width & 0xF) )
    {
      graphics.setClip( panelX, outter_y, 16, 4 );
      graphics.drawImage( spriteSheet, panelX - 80, outter_y - 72, 20 );
      graphics.setClip( panelX, outter_y + outter_height - 4, 16, 4 );
      graphics.drawImage( spriteSheet, panelX - 80, outter_y + outter_height - 4 - 76, 20 );
      panelX = panelX + 16;
    }
    if( (outter_width & 0xF) != 0 )
    {
      graphics.setClip( outter_x + outter_width - (outter_width & 0xF), outter_y, outter_width & 0xF, 4 );
      graphics.drawImage( spriteSheet, outter_x + outter_width - (outter_width & 0xF) - 80, outter_y - 72, 20 );
      graphics.setClip( outter_x + outter_width - (outter_width & 0xF), outter_y + outter_height - 4, outter_width & 0xF, 4 );
      graphics.drawImage( spriteSheet, outter_x + outter_width - (outter_width & 0xF) - 80, outter_y + outter_height - 4 - 76, 20 );
    }
    panelY = outter_y;
    while( panelY < outter_y + outter_height - (outter_height & 0xF) )
    {
      graphics.setClip( outter_x, panelY, 4, 16 );
      graphics.drawImage( spriteSheet, outter_x - 92, panelY - 96, 20 );
      graphics.setClip( outter_x + outter_width - 4, panelY, 4, 16 );
      graphics.drawImage( spriteSheet, outter_x + outter_width - 96, panelY - 96, 20 );
      panelY = panelY + 16;
    }
    if( (outter_height & 0xF) != 0 )
    {
      graphics.setClip( outter_x, outter_y + outter_height - (outter_height & 0xF), 4, outter_height & 0xF );
      graphics.drawImage( spriteSheet, outter_x - 92, outter_y + outter_height - (outter_height & 0xF) - 96, 20 );
      graphics.setClip( outter_x + outter_width - 4, outter_y + outter_height - (outter_height & 0xF), 4, outter_height & 0xF );
      graphics.drawImage( spriteSheet, outter_x + outter_width - 96, outter_y + outter_height - (outter_height & 0xF) - 96, 20 );
    }
    // Corners come last so they overwrite the ends of the edge strips.
    graphics.setClip( outter_x, outter_y, 4, 4 );
    graphics.drawImage( spriteSheet, outter_x - 76, outter_y - 76, 20 );
    graphics.setClip( outter_x + outter_width - 4, outter_y, 4, 4 );
    graphics.drawImage( spriteSheet, outter_x + outter_width - 80, outter_y - 76, 20 );
    graphics.setClip( outter_x + outter_width - 4, outter_y + outter_height - 4, 4, 4 );
    graphics.drawImage( spriteSheet, outter_x + outter_width - 80, outter_y + outter_height - 80, 20 );
    graphics.setClip( outter_x, outter_y + outter_height - 4, 4, 4 );
    graphics.drawImage( spriteSheet, outter_x - 76, outter_y + outter_height - 80, 20 );
  }

  /**
   * Copies the text read position from textPos into pageStart. Once the position reaches the
   * end of textBuffer, it resets both positions and drops the buffer, returning false so the caller
   * stops paging.
   */
  private static final boolean advanceStreamPos()
  {
    if( (pageStart = textPos) >= textBuffer.length )
    {
      textPos = 0;
      pageStart = 0;
      textBuffer = null;
      return false;
    }
    return true;
  }

  /**
   * Measures byte-coded text with the same advance rule as drawBytes: code 0 adds 4 px and any
   * other code c adds (glyphTable[c - 1] & 0xF) + 1.
   */
  protected static final int measureBytes( byte[] text )
  {
    int total_width = 0;
    charIndex = 0;
    while( charIndex < text.length )
    {
      if( (glyph = text[charIndex] & 0xff) == 0 )
      {
        total_width = total_width + 4;
      } else
      {
        total_width = total_width + ((int)(glyphTable[glyph - 1] & 0xf) + 1);
      }
      charIndex++;
    }

    return total_width;
  }

  /**
   * Maps each character to its position in the glyph string (position 0 is the space, at 4 px, as
   * is any character not in the string) and sums advances as in measureBytes.
   */
  protected static final int measureText( String text )
  {
    int total_width = 0;
    charIndex = 0;
    while( charIndex < text.length() )
    {
      if( (glyph = (
            // Laenge des Textes bestimmen 
        " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
          .indexOf( text.substring( charIndex, charIndex + 1 ) ))) <= 0 )
      {
        total_width = total_width + 4;
      } else
      {
        total_width = total_width + ((int)(glyphTable[glyph - 1] & 0xf) + 1);
      }
      charIndex++;
    }

    return total_width;
  }

  /**
   * Draws a string through the same glyph string. The position minus one indexes glyphTable, so a
   * space (or any character not in the string) only advances 4 px. Each glyph entry packs its
   * width in bits 0-3, its sheet row in bits 4-7 and its sheet x in bits 8-15. The clip is left
   * set to the last glyph's cell.
   */
  protected static final void drawText( Graphics graphics, String text, int left_x, int top_y )
  {
    charIndex = 0;
    while( charIndex < text.length() )
    {
      if( (glyph = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
          .indexOf( text.substring( charIndex, charIndex + 1 ) ) - 1) < 0 )
      {
        left_x = left_x + 4;
      } else
      {
        graphics.setClip( left_x, top_y, glyphTable[glyph] & 0xF, 14 );
        // Shifts the sheet so the glyph lands in the clip: row r sits r * 14 + 112 px down the
        // sheet, for example row 2 at 140. Anchor 20 is TOP | LEFT.
        graphics.drawImage( spriteSheet, left_x - (glyphTable[glyph] >> 8 & 0xFF), top_y - (((glyphTable[glyph] & 0xF0) >> 4) * 14 + 112), 20 );
        left_x = left_x + (glyphTable[glyph] & 0xF) + 1;
      }
      charIndex++;
    }
  }
   
  /**
   * Byte-coded version of drawText: each byte is already the glyph position, so code 0 advances 4
   * px and code c draws glyphTable entry c - 1.
   */
  protected static final void drawBytes(Graphics graphics,byte[] text, int left_x, int top_y)   
  {
    charIndex = 0;  
    while (charIndex < text.length)
    {
      glyph = (text[charIndex] & 0xff) - 1;
      if (glyph < 0)
        {
          left_x = left_x + 4;
        }
      else 
        {
          graphics.setClip(left_x, top_y, glyphTable[glyph] & 0xF, 14);
          graphics.drawImage(spriteSheet, left_x - (glyphTable[glyph] >> 8 & 0xFF), top_y - (((glyphTable[glyph] & 0xF0) >> 4) * 14 + 112), 20);
          left_x = left_x + (glyphTable[glyph] & 0xF) + 1;
        }
    charIndex = charIndex + 1;
    }
  }  
   
  /**
   * Switches to track iTrack only when it differs from the current one, so repeated calls keep the
   * music going without restarting it. The track loads from the resource "<iTrack>.mid", loops
   * forever, and starts muted when volume is 0.
   */
  private static final synchronized void playMusic(int iTrack)
  {
    if( iTrack != currentTrack )
    {
      stopMusic();
      currentTrack = iTrack;
      try
      {
        music = Manager.createPlayer( ((Object) DOTC.instance).getClass().getResourceAsStream( currentTrack + ".mid" ), "audio/midi" );
        music.realize();
        music.setLoopCount( -1 );
        muted = volume == 0;
        ((VolumeControl)music.getControl( "VolumeControl" )).setMute( muted );
        ((VolumeControl)music.getControl( "VolumeControl" )).setLevel( volume );
        music.start();
      } catch( Exception e )
      {
        // Clears the track after any failure so a later call with the same number tries again.
        currentTrack = -1;
      }
    }
  }

  private static final synchronized void applyVolume()
  {
    if( music != null )
    {
      ((VolumeControl)music.getControl( "VolumeControl" )).setMute( muted );
      ((VolumeControl)music.getControl( "VolumeControl" )).setLevel( volume );
    }
  }

  /**
   * Raises the level by 15 up to maxVolume (60 becomes 75, and 180 stays 180) and always unmutes.
   */
  private static final synchronized void volumeUp()
  {
    muted = false;
    volume = volume + 15;
    if( volume >= maxVolume ) volume = maxVolume;
    applyVolume();
  }

  /**
   * Lowers the level by 15 down to 0 and mutes only when it reaches 0, so 15 becomes 0 and muted.
   */
  private static final synchronized void volumeDown()
  {
    volume = volume - 15;
    if( volume < 0 ) volume = 0;
    muted = volume == 0;
    applyVolume();
  }

  /**
   * Releases the player fully. A MediaException from stop is ignored so deallocate and close still
   * run, and currentTrack is reset so playMusic will reload even the same track.
   */
  private static final synchronized void stopMusic()
  {
    if( music != null )
    {
      try
      {
        music.stop();
      } catch( MediaException e ) { }
      music.deallocate();
      music.close();
      music = null;
    }
    currentTrack = -1;
  }

  /**
   * Restarts the existing player without reloading it; does nothing when no track is loaded.
   */
  private static final synchronized void resumeMusic()
  {
    if( music != null )
    {
      try
      {
        music.start();
      } catch( MediaException e ) { }
    }
  }

  /**
   * Stops playback but keeps the player, so resumeMusic can continue it.
   */
  private static final synchronized void pauseMusic()
  {
    if( music != null )
    {
      try
      {
        music.stop();
      } catch( MediaException e ) { }
    }
  }

  static byte getLoaderTask()
  {
    return loaderTask;
  }
  
  /**
   * Delegates to the given screen's initHighscoreStore.
   */
  static void initHighscores(GameScreen scr)
  {
    scr.initHighscoreStore();
  }

    /*
     * Loads the game's packed resources into shared static tables and offers small static entry points
     * for the game loop. loadGameData reads one binary resource in a fixed order: animated frames,
     * still frames, tower types with per-level stats, slot types, the enemy records through
     * storeRecords, then status and aura types. At each stage it raises barFill and sets redraw. loadTexts must run
     * after loadGameData, because it writes names and descriptions into Tower arrays that loadGameData
     * allocates. storeStory copies the current language's story records into a record store, and
     * loadImages hands the sprite sheets to Tower and Effect.
     */

	static void loadGameData(GameScreen screen) {
		barFill = 0;
		redraw = true;
		waveActive = false;
		byte[] data = null;
		// Bytes 0 to 6 are skipped; after the two increments the counts are read from bytes 7 and
		// 8, and data starts at index 9.
		int pos = 7;
		DataInputStream stream = new DataInputStream(screen.getClass().getResourceAsStream("/game.dat"));
		try {
			data = new byte[stream.available()];
			stream.readFully(data);
			stream.close();
		} catch (IOException ex) {
		}
		barFill = 10;
		redraw = true;
		pos++;
		byte animatedCount = Effect.animatedCount = data[7];
		pos++;
		// Animated entries come first, followed by data[8] still entries in the same array, so still
		// indices start at animatedCount.
		Effect.frames = new int[animatedCount + (data[8] & 0xff)][0][0];
		int anim;
		// each frame part packs image index, flip bit and two coordinates into one int
		for (anim = 0; anim < Effect.animatedCount; anim++) {
			int image = data[pos++] & 0xff;
			Effect.frames[anim] = new int[data[pos++] & 0xff][0];
			for (int frame = 0; frame < Effect.frames[anim].length; frame++) {
				Effect.frames[anim][frame] = new int[data[pos++] & 0xff];
				for (int part = 0; part < Effect.frames[anim][frame].length; part++) {
					// Only the low seven bits of the image index survive the shift to bit 25. For
					// example, image 3, flip byte 1 and bytes 0x0A, 0x14, 0x1E pack to 0x070A141E.
					Effect.frames[anim][frame][part] = image << 25;
					Effect.frames[anim][frame][part] |= (data[pos++] & 1) << 24;
					Effect.frames[anim][frame][part] |= (data[pos++] & 0xff) << 16;
					Effect.frames[anim][frame][part] |= (data[pos++] & 0xff) << 8;
					Effect.frames[anim][frame][part] |= data[pos++] & 0xff;
				}
			}
		}
		barFill = 15;
		redraw = true;
		// still images: one part per frame, without the low coordinate byte
		for (; anim < Effect.frames.length; anim++) {
			int image = data[pos++] & 0xff;
			// Each still frame reads two bytes: the flip byte and the byte placed at bit 16. The
			// image index is read once per entry.
			Effect.frames[anim] = new int[data[pos++] & 0xff][1];
			for (int frame = 0; frame < Effect.frames[anim].length; frame++) {
				Effect.frames[anim][frame][0] = image << 25;
				Effect.frames[anim][frame][0] |= (data[pos++] & 1) << 24;
				Effect.frames[anim][frame][0] |= (data[pos++] & 0xff) << 16;
			}
		}
		barFill = 20;
		redraw = true;
		Tower.templates = new Tower[data[pos++] & 0xff][1];
		for (int type = 0; type < Tower.templates.length; type++) {
			// The top three bits give the level count (0 to 7) and the low five bits give the
			// frame. For example, 0x43 means two levels and frame 3.
			Tower.templates[type] = new Tower[data[pos] >> 5 & 7];
			// Level 0 is created before the level loop so that frame, kind and targetMask land on
			// it; the loop then reuses it because it is not null.
			Tower.templates[type][0] = new Tower(type);
			Tower.templates[type][0].setFrame(data[pos++] & 0x1f);
			// Bits 4 to 6 of the second byte are the kind, and the low two bits are targetMask.
			Tower.templates[type][0].kind = (byte) (data[pos] >> 4 & 7);
			Tower.templates[type][0].targetMask = (byte) (data[pos++] & 3);
			for (int level = 0; level < Tower.templates[type].length; level++) {
				if (Tower.templates[type][level] == null) {
					Tower.templates[type][level] = new Tower(type);
				}
				Tower.templates[type][level].price = data[pos++];
				// bit mask telling which values follow; missing ones are taken from the previous level
				int flags = ((data[pos++] & 0xff) << 8) | data[pos++] & 0xff;
				if ((flags & 0x8000) != 0) {
					if (level == 0) {
						// A level-0 gold value also forces kind to 4, overriding the kind read
						// from the type header.
						Tower.templates[type][0].kind = 4;
					}
					Tower.templates[type][level].gold = data[pos++];
				} else if (level > 0) {
					Tower.templates[type][level].gold = Tower.templates[type][level - 1].gold;
				}
				if ((flags & 0x40) != 0) {
					Tower.templates[type][level].effectAnimation = data[pos++];
				} else if (level > 0) {
					Tower.templates[type][level].effectAnimation = Tower.templates[type][level - 1].effectAnimation;
				}
				if ((flags & 0x4000) != 0) {
					// Bits 3 to 6 and bit 7 of this byte are kept; bits 0 to 2 hold the slot count
					// read just below.
					Tower.templates[type][level].maxTargets = (byte) (data[pos] >> 3 & 0xf);
					Tower.templates[type][level].maxTargets |= data[pos] & 0x80;
				} else if (level > 0) {
					Tower.templates[type][level].maxTargets = Tower.templates[type][level - 1].maxTargets;
				}
				if ((flags & 0x80) != 0) {
					Tower.templates[type][level].slots = new byte[data[pos] & 7];
				} else if (level > 0) {
					// Only the slot count is inherited; the new array is filled with zeros, not
					// copied.
					Tower.templates[type][level].slots = new byte[Tower.templates[type][level - 1].slots.length];
				}
				// The attack and slot values share one byte, so it is consumed once if either flag
				// is set.
				if ((flags & 0x4080) != 0) {
					pos++;
				}
				if ((flags & 0x800) != 0) {
					Tower.templates[type][level].accuracy = (byte) (data[pos] & 0x7f);
					// The high bit switches critChance between 100 and 0; the low seven bits give the
					// accuracy, 0 to 127.
					Tower.templates[type][level].critChance = (byte) ((data[pos++] & 0x80) != 0 ? 100 : 0);
				} else if (level > 0) {
					Tower.templates[type][level].accuracy = Tower.templates[type][level - 1].accuracy;
					Tower.templates[type][level].critChance = Tower.templates[type][level - 1].critChance;
				}
				Tower.templates[type][level].damages = null;
				if ((flags & 0x400) != 0) {
					int count = data[pos++] & 0xff;
					Tower.templates[type][level].damages = new short[6];
					for (int n = 0; n < count; n++) {
						int value = ((data[pos++] & 0xff) << 8) | data[pos++] & 0xff;
						// The top nibble selects the slot and the low 12 bits are the value. For
						// example, 0x2123 stores 0x123 (291) in damages[2].
						Tower.templates[type][level].damages[value >> 12 & 0xf] = (short) (value & 0xfff);
					}
				} else if (level > 0) {
					// Copied into a new array so that each level owns its own damages.
					Tower.templates[type][level].damages = new short[Tower.templates[type][level - 1].damages.length];
					System.arraycopy(Tower.templates[type][level - 1].damages, 0, Tower.templates[type][level].damages, 0,
							Tower.templates[type][level].damages.length);
				}
				Tower.templates[type][level].buffs = null;
				if ((flags & 0x200) != 0) {
					Tower.templates[type][level].buffs = new short[data[pos++] & 0xff];
					for (int n = 0; n < Tower.templates[type][level].buffs.length; n++) {
						int value = ((data[pos++] & 0xff) << 8) | data[pos++] & 0xff;
						Tower.templates[type][level].buffs[n] = (short) value;
					}
				} else if (level > 0) {
					Tower.templates[type][level].buffs = new short[Tower.templates[type][level - 1].buffs.length];
					System.arraycopy(Tower.templates[type][level - 1].buffs, 0, Tower.templates[type][level].buffs, 0,
							Tower.templates[type][level].buffs.length);
				}
				Tower.templates[type][level].ranges = 0;
				if ((flags & 0x2000) != 0) {
					// The nibbles are swapped. With both flags set, the byte 0x5A gives low nibble
					// 5 and high nibble 0xA0, so ranges is 0xA5.
					Tower.templates[type][level].ranges = (byte) (data[pos] >> 4 & 0xf);
				} else if (level > 0) {
					Tower.templates[type][level].ranges = (byte) (Tower.templates[type][level - 1].ranges & 0xf);
				}
				if ((flags & 0x1000) != 0) {
					Tower.templates[type][level].ranges |= (byte) (data[pos] << 4 & 0xf0);
				} else if (level > 0) {
					Tower.templates[type][level].ranges |= (byte) (Tower.templates[type][level - 1].ranges & 0xf0);
				}
				// Both nibbles come from one byte, so it is skipped once if either flag is set.
				if ((flags & 0x3000) != 0) {
					pos++;
				}
				if ((flags & 0x20) != 0) {
					Tower.templates[type][level].reloadTime = data[pos++];
				} else if (level > 0) {
					Tower.templates[type][level].reloadTime = Tower.templates[type][level - 1].reloadTime;
				}
				if ((flags & 0x10) != 0) {
					Tower.templates[type][level].damage = data[pos++];
				} else if (level > 0) {
					Tower.templates[type][level].damage = Tower.templates[type][level - 1].damage;
				}
			}
		}
		barFill = 30;
		redraw = true;
		int slotTypeCount = data[pos++] & 0xff;
		Tower.slotData = new short[slotTypeCount * 5][0];
		Tower.slotNames = new byte[slotTypeCount][0];
		Tower.slotDescriptions = new byte[slotTypeCount][0];
		// five arrays per entry: header, byte list and three short lists
		for (int entry = 0; entry < slotTypeCount * 5; entry += 5) {
			Tower.slotData[entry] = new short[4];
			Tower.slotData[entry][0] = (short) ((data[pos++] & 0xff) << 8);
			Tower.slotData[entry][0] |= (short) (data[pos++] & 0xff);
			Tower.slotData[entry][2] = (short) (data[pos++] & 0xff);
			// Header bytes are stored in the order [2], [1], [3]. For example, bytes 01 02 03 04
			// 05 give the header {0x0102, 4, 3, 5}.
			Tower.slotData[entry][1] = (short) (data[pos++] & 0xff);
			Tower.slotData[entry][3] = (short) (data[pos++] & 0xff);
			Tower.slotData[entry + 1] = new short[data[pos++] & 0xff];
			for (int n = 0; n < Tower.slotData[entry + 1].length; n++) {
				Tower.slotData[entry + 1][n] = (short) (data[pos++] & 0xff);
			}
			Tower.slotData[entry + 2] = new short[data[pos++] & 0xff];
			for (int n = 0; n < Tower.slotData[entry + 2].length; n++) {
				int value = ((data[pos++] & 0xff) << 8) | data[pos++] & 0xff;
				Tower.slotData[entry + 2][n] = (short) value;
			}
			Tower.slotData[entry + 3] = new short[data[pos++] & 0xff];
			for (int n = 0; n < Tower.slotData[entry + 3].length; n++) {
				int value = ((data[pos++] & 0xff) << 8) | data[pos++] & 0xff;
				Tower.slotData[entry + 3][n] = (short) value;
			}
			Tower.slotData[entry + 4] = new short[data[pos++] & 0xff];
			for (int n = 0; n < Tower.slotData[entry + 4].length; n++) {
				int value = ((data[pos++] & 0xff) << 8) | data[pos++] & 0xff;
				Tower.slotData[entry + 4][n] = (short) value;
			}
		}
		// The returned value becomes the read position for the status and aura types.
		pos = storeRecords(pos, data);
		barFill = 50;
		redraw = true;
		// One count byte, then per type: a length-prefixed name, overlay priority, aura flag,
		// duration, always-hit flag and effect animation.
		EnemyType.types = new EnemyType[data[pos++] & 0xff];
		for (int id = 0; id < EnemyType.types.length; id++) {
			EnemyType.types[id] = new EnemyType();
			EnemyType.types[id].name = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, EnemyType.types[id].name, 0, EnemyType.types[id].name.length);
			pos += EnemyType.types[id].name.length;
			EnemyType.types[id].overlayPriority = data[pos++];
			EnemyType.types[id].aura = data[pos++] == 1;
			EnemyType.types[id].duration = data[pos++];
			EnemyType.types[id].alwaysHit = EnemyType.types[id].alwaysCrit = data[pos++] == 1;
			// The effectAnimation is stored one higher, so a stored 0 becomes -1.
			EnemyType.types[id].effectAnimation = (byte) (data[pos++] - 1);
			if (!EnemyType.types[id].aura) {
				// offsets are stored as sign and magnitude
				EnemyType.types[id].speedBonus = data[pos++];
				// Sign and magnitude: 0x85 becomes -5 and 0x05 stays 5.
				if ((EnemyType.types[id].speedBonus & 0x80) != 0) {
					EnemyType.types[id].speedBonus = (byte) -(EnemyType.types[id].speedBonus & 0x7f);
				}
				EnemyType.types[id].dodgeBonus = data[pos++];
				if ((EnemyType.types[id].dodgeBonus & 0x80) != 0) {
					EnemyType.types[id].dodgeBonus = (byte) -(EnemyType.types[id].dodgeBonus & 0x7f);
				}
				EnemyType.types[id].resistanceChanges = new short[data[pos++] & 0xff];
				for (int n = 0; n < EnemyType.types[id].resistanceChanges.length; n++) {
					EnemyType.types[id].resistanceChanges[n] = (short) ((data[pos++] & 0xff) << 8);
					EnemyType.types[id].resistanceChanges[n] |= data[pos++] & 0xff;
				}
				EnemyType.types[id].periodicDamage = (short) ((data[pos++] & 0xff) << 8);
				// A zero high byte means there is no link and no second byte. Otherwise the top
				// two bits choose the form. For example, 0x41 then 0x22 gives 0x100|0x22 = 0x122.
				// A first byte of 0x81 then 0x07 takes the other branch and gives -0x107.
				if (EnemyType.types[id].periodicDamage != 0) {
					if ((EnemyType.types[id].periodicDamage >> 14 & 3) == 1) {
						EnemyType.types[id].periodicDamage = (short) (EnemyType.types[id].periodicDamage & 0x300 | data[pos++] & 0xff);
					} else {
						EnemyType.types[id].periodicDamage = (short) (EnemyType.types[id].periodicDamage & 0x300 | data[pos++] & 0xff);
						EnemyType.types[id].periodicDamage = (short) -EnemyType.types[id].periodicDamage;
					}
				}
			} else {
				// Aura types store their damageChanges before reloadBonus and have no speedBonus, dodgeBonus,
				// resistanceChanges or periodicDamage, so those keep their defaults.
				EnemyType.types[id].damageChanges = new short[data[pos++] & 0xff];
				for (int n = 0; n < EnemyType.types[id].damageChanges.length; n++) {
					EnemyType.types[id].damageChanges[n] = (short) ((data[pos++] & 0xff) << 8);
					EnemyType.types[id].damageChanges[n] |= data[pos++] & 0xff;
				}
				EnemyType.types[id].reloadBonus = data[pos++];
				if ((EnemyType.types[id].reloadBonus & 0x80) != 0) {
					EnemyType.types[id].reloadBonus = (byte) -(EnemyType.types[id].reloadBonus & 0x7f);
				}
			}
		}
		barFill = 60;
		redraw = true;
		System.gc();
	}

	static void loadImages() {
		try {
			// Tower images come from one sheet and animation frames from another. If either fails
			// to load, the stack trace is printed and loading continues.
			Tower.setSprites(Image.createImage("/towers.png"));
			Effect.setSprites(Image.createImage("/b0.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	static void storeStory() {
		byte[] data = null;
		int pos = 0;
		// The resource name follows language; language 2 reads "/story2.dat".
		DataInputStream stream = new DataInputStream(DOTC.instance.getClass()
				.getResourceAsStream(new StringBuffer().append("/story").append(language).append(".dat").toString()));
		try {
			data = new byte[stream.available()];
			stream.readFully(data);
			stream.close();
		} catch (IOException ex) {
		}
		pos++;
		pos++;
		// The first two bytes give the big-endian record count, and five-byte index entries follow
		// from position 2.
		int recordCount = (data[0] & 0xff) << 8 | data[1] & 0xff;
		// The store is deleted before being opened with create set to true, so each call writes
		// only this language's records.
		deleteStore("TTD_STORY");
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TTD_STORY", true);
			// each record: two bytes length, three bytes offset into the same data
			for (int r = 0; r < recordCount; r++) {
				int length = ((data[pos++] & 0xff) << 8) | data[pos++] & 0xff;
				// The offset is 24-bit. For example, the entry 00 10 00 01 F4 adds 16 bytes
				// starting at offset 500 of the same buffer. Records are added in index order.
				int offset = ((data[pos++] & 0xff) << 16) | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
				store.addRecord(data, offset, length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex) {
			}
		}
	}

	static void loadTexts() {
		byte[] data = null;
		int pos = 0;
		DataInputStream stream = new DataInputStream(DOTC.instance.getClass()
				.getResourceAsStream(new StringBuffer().append("/st").append(language).append(".dat").toString()));
		try {
			data = new byte[stream.available()];
			stream.readFully(data);
			stream.close();
		} catch (IOException ex) {
		}
		// Every text is one length byte (0 to 255) followed by that many bytes. The groups are
		// read back to back in a fixed order.
		for (int t = 0; t < 6; t++) {
			titleLabels[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, titleLabels[t], 0, titleLabels[t].length);
			pos += titleLabels[t].length;
		}
		// some entries share the text of entry 4 or 5 and are not stored
		for (int t = 0; t < 44; t++) {
			if (t != 8 && t != 20 && t != 24 && t != 40) {
				if (t != 9 && t != 21 && t != 25 && t != 41) {
					bannerTexts[t] = new byte[data[pos++] & 0xff];
					System.arraycopy(data, pos, bannerTexts[t], 0, bannerTexts[t].length);
					pos += bannerTexts[t].length;
				} else {
					// These entries point to the same array object as entry 5, so a change to one
					// shows in both.
					bannerTexts[t] = bannerTexts[5];
				}
			} else {
				bannerTexts[t] = bannerTexts[4];
			}
		}
		for (int t = 0; t < 7; t++) {
			awardNames[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, awardNames[t], 0, awardNames[t].length);
			pos += awardNames[t].length;
		}
		for (int t = 0; t < 6; t++) {
			mapMenuLabels[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, mapMenuLabels[t], 0, mapMenuLabels[t].length);
			pos += mapMenuLabels[t].length;
		}
		for (int t = 0; t < 13; t++) {
			menuTexts[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, menuTexts[t], 0, menuTexts[t].length);
			pos += menuTexts[t].length;
		}
		for (int t = 0; t < 5; t++) {
			scoreLabels[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, scoreLabels[t], 0, scoreLabels[t].length);
			pos += scoreLabels[t].length;
		}
		for (int t = 0; t < 22; t++) {
			if (t != 7 && t != 11 && t != 15 && t != 17 && t != 19 && t != 21) {
				popupTexts[t] = new byte[data[pos++] & 0xff];
				System.arraycopy(data, pos, popupTexts[t], 0, popupTexts[t].length);
				pos += popupTexts[t].length;
			} else {
				// These six status slots take no bytes from the resource and stay null, so readers
				// must allow for null.
				popupTexts[t] = null;
			}
		}
		for (int t = 0; t < 29; t++) {
			creditLines[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, creditLines[t], 0, creditLines[t].length);
			pos += creditLines[t].length;
		}
		for (int t = 0; t < 34; t++) {
			helpTexts[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, helpTexts[t], 0, helpTexts[t].length);
			pos += helpTexts[t].length;
		}
		for (int t = 0; t < 8; t++) {
			upgradeTexts[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, upgradeTexts[t], 0, upgradeTexts[t].length);
			pos += upgradeTexts[t].length;
		}
		for (int t = 0; t < 3; t++) {
			towerKindTexts[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, towerKindTexts[t], 0, towerKindTexts[t].length);
			pos += towerKindTexts[t].length;
		}
		// These write into Tower.slotDescriptions, Tower.templates and Tower.slotNames, which only
		// exist after loadGameData. They assume at least 7 shots and 9 tower types.
		for (int t = 0; t < 7; t++) {
			Tower.slotDescriptions[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, Tower.slotDescriptions[t], 0, Tower.slotDescriptions[t].length);
			pos += Tower.slotDescriptions[t].length;
		}
		for (int t = 0; t < 9; t++) {
			Tower.templates[t][0].name = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, Tower.templates[t][0].name, 0, Tower.templates[t][0].name.length);
			pos += Tower.templates[t][0].name.length;
		}
		for (int t = 0; t < 7; t++) {
			Tower.slotNames[t] = new byte[data[pos++] & 0xff];
			System.arraycopy(data, pos, Tower.slotNames[t], 0, Tower.slotNames[t].length);
			pos += Tower.slotNames[t].length;
		}
	}

	static byte getScreenState() {
		// Starts at 9 before anything changes it.
		return gameState;
	}

	static void openTitleScreen(GameScreen screen) {
		// The screen argument is not used; the title is static state.
		loadTitleScreen();
	}

	static boolean markGameLoaded(boolean restart) {
		gameLoaded = true;
		return true;
	}

	static void saveGame() {
		saveOptions();
	}

	static void resetState() {
		releaseGameData();
	}

	static byte requestAction(byte action) {
		errorCode = 10;
		return 10;
	}

	static void openMenuScreen() {
		loadMenuScreen();
	}

    /*
     * Keeps the whole game state in static fields, so every GameScreen instance shares one game.
     * loadGame rebuilds that state from the record "TDSave" plus the slot number. It first reads the
     * level byte and calls loadMap(true), then overwrites fields in a fixed byte order, rebuilds the
     * towers and items Tower arrays, and finally sets gameState to 0. resetGame instead restores
     * default bonus values and loads a fresh level. The remaining static methods expose fields or
     * forward to a single call.
     */

    /* Spielstand aus dem Slot laden, sonst neues Level */
    static void loadGame(GameScreen game){
   
   {
        int offset = 0;
      
        // Every field below is read at the offset right after the previous one, so inserting or
        // reordering a field shifts everything after it. A record shorter than this layout throws
        // ArrayIndexOutOfBoundsException.
        byte[] data = loadRecord("TDSave"+saveSlot, 0);
        {
            waveActive = false;
            createHeaderImage();

            if(data != null)
            {
                currentLevel = data[offset++];    
                // The level is loaded before the remaining fields are read, so the saved values
                // overwrite whatever loadMap set.
                game.loadMap(true);
               
                // Eight bytes in big-endian order, and the upper four are cast to long before
                // shifting so they are not cut to 32 bits.
                frameCounter = (long)(data[offset++] & 0xFF) << 56  | (long)(data[offset++] & 0xFF) << 48
                          |  (long)(data[offset++] & 0xFF) << 40  | (long)(data[offset++] & 0xFF) << 32
                          |  (long)(data[offset++] & 0xFF) << 24  | (data[offset++] & 0xFF) << 16
                          |  (data[offset++] & 0xFF) << 8   |  data[offset++] & 0xFF;
                
                // Two big-endian bytes form an unsigned value, for example 0x01 and 0x2C give 300.
                drawMoneyDisplay(((data[offset++] & 0xFF) << 8
                               |  data[offset++] & 0xFF));
                lives = data[offset++];
                maxLives = data[offset++];
                livesBought = data[offset++];
             
                drawLivesBar(lives);
                wave = data[offset++];
                waveDelay = (short)((data[offset++] & 0xFF) << 8
                                 |   data[offset++] & 0xFF);
                // Four big-endian bytes, so a first byte of 0x80 or more makes scriptRow
                // negative.
                scriptRow = (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                          |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF;
                spawnX = data[offset++];
                spawnY = data[offset++];
                Enemy.bountyBonus = data[offset++];
                Enemy.critBonus   = data[offset++];
                
                // Maps critBonus in steps of 15 to critChanceBonus, for example 80 gives 2. Any value
                // outside 50, 65, 80, 95 and 110 leaves critChanceBonus unchanged.
                if (Enemy.critBonus == 50)  Enemy.critChanceBonus=0; else
                if (Enemy.critBonus == 65)  Enemy.critChanceBonus=1; else
                if (Enemy.critBonus == 80)  Enemy.critChanceBonus=2; else
                if (Enemy.critBonus == 95)  Enemy.critChanceBonus=3; else
                if (Enemy.critBonus == 110) Enemy.critChanceBonus=4;
                
                bonusPercent = data[offset++];
                towers = null;
                // The count is read unsigned, so it allows up to 255 entries.
                towers = new Tower[data[offset++] & 0xFF];  // Speicher für Towerarray
                byte type = 0;
                // barFill is set and redraw flagged between the enemy and item phases of loading.
                barFill = 55;
                redraw = true;
                for(int i = towers.length-1; i != -1; i--)
                {
                    // A type byte of -1 marks an empty entry; no further bytes are consumed for
                    // it, and this loop assigns nothing to the array itself.
                    if((type = data[offset++]) != -1)
                    {   /* Tower x,y Laden */
                        // x and y are four-byte big-endian ints, and 16 is subtracted from y, so a
                        // stored 116 becomes 100.
                        Tower t = new Tower(type, 
                        ((data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF)   << 16
                      |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF),
                       (((data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                      |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF)-16),
                        -1, data[offset++]);
                        register(t, false);
                        /* Tower aura und slots Laden */
                        t.auras = new short[data[offset++] & 0xFF]; 
                        for(int l = t.auras.length-1; l != -1; l--)
                        {
                            t.auras[l] = (short)((data[offset++] & 0xFF) << 8
                                              |   data[offset++] & 0xFF);
                        }
                        t.slots = new byte[data[offset++] & 0xFF];
                        for(int i2 = t.slots.length-1; i2 != -1; i2--)
                        {
                            t.slots[i2] = data[offset++];
                        }
                        // Runs only after auras and slots are filled, so it sees the restored
                        // values.
                        t.applyUpgradeBonuses();
                        
                    }
                    
                }
                barFill = 60;
                redraw = true;
                items = null;
                items = new Tower[data[offset++] & 0xFF];
                for(int i = items.length-1; i != -1; i--)
                {
                    if((type = data[offset++]) != -1)
                    {
                        // Unlike towers, the fourth constructor argument comes from the record
                        // and the fifth is fixed at 0.
                        Tower t = new Tower(type,
                         (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                      |  (data[offset++] & 0xFF)  << 8 |  data[offset++] & 0xFF, // x
                       (((data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                      |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF)-16), // y
                        data[offset++],0);
                        register(t, true);
                        // Only a byte equal to 1 counts as true; this holds for every boolean read
                        // below too.
                        t.setActive(data[offset++] == 1);                     // aktiv/zerstört
                    }
                }
                cheatBonus = (data[offset++] == 1);
                cheatAllLevels = (data[offset++] == 1);
                earlyBonus = (short)((data[offset++] & 0xFF)    << 8
                           |    data[offset++] & 0xFF) ;  
                noLifeLost = (data[offset++] == 1);
                usedSlotTypes = (data[offset++] & 0xFF)   << 24
                     |  (data[offset++] & 0xFF)   << 16 
                     |  (data[offset++] & 0xFF)   << 8
                     |  data[offset++] & 0xFF;
                builtMask = (data[offset++] & 0xFF)   << 24
                         |  (data[offset++] & 0xFF)   << 16 
                         |  (data[offset++] & 0xFF)   << 8
                         |  data[offset++] & 0xFF;
                nothingSpent = (data[offset++] == 1);
                unspentWaves = (short)((data[offset++] & 0xFF)   << 8
                               |   data[offset++] & 0xFF);
                
            }else
            {
                System.err.println("SaveGame konnte nicht geladen werden");
                // Without a record, a new level is loaded with false, and the fields read above
                // keep their current values.
                game.loadMap(false);
            }
         
            // Reached on both branches, so loading always ends with gameState 0 and a redraw.
            gameState = 0;
            redraw = true;
    		} 
   }
}
    
  
    static byte getLevelTrack() {
		return levelTrack;
	}

    static  void playTrack(final int track) {
    	playMusic(track);
	}


    /**
     * Restores the defaults that match the critChanceBonus mapping in loadGame, where critBonus 50
     * corresponds to critChanceBonus 0.
     */
    static  void resetGame(GameScreen game) {
		
		  bonusPercent = 100;
	      Enemy.bountyBonus = 0;
	      Enemy.critBonus = 50;
	      Enemy.critChanceBonus = 0;
	      livesBought = 0;
	      // Needs profile to be non-null with at least three rows, otherwise this throws before
	      // the level loads.
	      Enemy.difficulty = profile[2][0];
		  createHeaderImage();
	      game.loadMap(false);
	      // Plays music for levelTrack, the same value that getLevelTrack returns.
	      playMusic(levelTrack);
	      gameState = 0;
	      redraw = true;
	}

    static void releaseMenuBackground() {
        releaseBackground();
    }

    static byte[][] getProfile() {
		return profile;
	}

    static byte getSaveSlot() {
		
		return saveSlot;
	}

    /**
     * Forwards the level index unchanged to loadProfile.
     */
    static void loadProfileSlot(int slotIndex) {
        loadProfile(slotIndex);
    }
}
