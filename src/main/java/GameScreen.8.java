/*
 * Loads level data for a tile-based game screen and drives a menu cursor, keeping nearly all state
 * in static fields shared by every instance. storeRecords copies length-prefixed records from a
 * byte buffer into the "TAMonster" record store, and stageLoad later reads one record back to
 * rebuild the shared Enemy prototype. loadMap finds the current level's block in the m.dat
 * resource and decodes, in order, the tile grid, start position, flag rows, score and limit
 * values, build list and placed towers. As each stage finishes it raises barFill and sets redraw.
 * The cursor methods share pendingAction, animPhase, language and lastAction: a start method sets
 * a direction, stepCursor advances it once per call, and setCursorIndex jumps straight to an
 * index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Declared volatile so that a change made by one thread is seen by another thread reading it.
     */
    private volatile Thread thread = null;

    // 事件状态
    private static byte gameState = 9;
    private byte animStep = 0;

    private byte cursor = 2;

    // 场景位置
    private static int playerX = 0, playerY = 0;

    /**
     * loadMap replaces this with a fresh ten-slot array each time it runs.
     */
    protected static Enemy[] actors = null;
    private static byte maxLevel = 10;
    protected static short baseScore = 10;
    private static byte energyMax = 10;
    private static boolean hasUpgrade = false;
    private static int barFill = 0;

    protected static boolean levelLoaded = true;
    private static short bestTime = 0;
    private static boolean firstRun = true;

    protected static int coins = 0;
    private static int builtMask = 0;
    /**
     * loadMap resets enemies to ten slots; items is sized from the level record and is only
     * rebuilt when loadMap is called with false.
     */
    private static Tower[] enemies = null, items = null;
    private static byte gold = 0;
    private static short frameCounter2 = 0;
    private static byte cursorX = 0, cursorY = 0;
    /**
     * Holds one byte row per entry read by loadMap; rows whose first byte is 14 are counted into
     * gold.
     */
    private static byte[][] levelFlags = null;
    private static int experience = 0;
    private static boolean levelComplete = false;

    // 场景信息
    private static byte[] tileAttributes = null;
    private static int mapOffset = 0;

    private static int cameraX = 0, cameraY = 0;
    protected static boolean redraw = false;
    private static Image tileSheet = null, bannerImage = null;
    private static int bgX = 0, bgY = 0;
    /**
     * Indexed [column][row]; each value holds the low seven bits of its first byte and, when a
     * second byte is present, that byte shifted up by eight.
     */
    private static short[][] mapData = null;
    protected static int mapWidth = 0;
    private static int mapHeight = 0;
    private static byte currentLevel = 0;

    // 导入创建场景资源需要的参数
    private static int loopIndex2 = 0, colIndex = 0;
    private static byte colorIndex = 0;

    /**
     * Holds tower template indices collected from three consecutive groups in the level record.
     */
    private static byte[] buildList = new byte[0];

    private static byte[] candidates = new byte[0];
    private static byte menuState = 0;

    /**
     * Serves as the cursor's current index; stepCursor wraps it by 6, by buildList.length or by
     * stepDivisor depending on the state.
     */
    private static byte language = 0;
    /**
     * Used as both divisor and modulus by the cursor methods, so it must not be zero.
     */
    private static byte stepDivisor = 1;
    /**
     * A value of -1 means no cursor step is in progress.
     */
    private static byte pendingAction = -1;

    private static byte animPhase = 0;
    private static byte lastAction = 0;

    private static byte hitSprite = -1;
    private static byte hitItem = -1;

    /**
     * Added to baseScore and maxLevel only when loadMap is called with false.
     */
    private static byte bonusA = 0, bonusB = 0;

    // Writes the length-prefixed records packed in the buffer into the "TAMonster" store;
    // returns the offset just past them.
    private final static int storeRecords(int offset, byte[] record) {
        clearStore("TAMonster");
        // The count is two bytes, low byte first; for example 0x03 then 0x01 gives 3 | 256 = 259.
        int count = record[offset++] & 0xff;
        count |= (record[offset++] & 0xff) << 8;
        RecordStore store = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            store = RecordStore.openRecordStore("TAMonster", true);

            for (int remaining = count; remaining != 0; --remaining) {
                // Each record carries one length byte in front, so a record holds at most 255
                // bytes.
                int length = record[offset++] & 0xff;
                store.addRecord(record, offset, length);
                offset += length;
            }
        } catch (Exception ex) {
        }

        // Closing sits in its own try so the store still gets closed when adding a record threw
        // and ended the loop early.
        try {
            out.close();
            buffer.close();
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
    private final static void stageLoad(int recordId) {
        byte[] data = readRecord("TAMonster", recordId);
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
        monster.kind = (byte) data[3];
        ++pos;

        int count;
        int slot;
        // The fifth byte counts the (slot, value) pairs that follow, so pos moves forward two
        // bytes for each resistance.
        for (count = data[4] & 255; count != 0; pos += 2) {
            slot = data[pos] & 255;
            monster.resistances[slot] = (byte) data[pos + 1];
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
        // shield and armored share one byte (the low seven bits and the top bit); the byte after
        // that sets the static Enemy.tier.
        monster.shield = (byte) (data[pos] & 127);
        monster.armored = (data[pos++] & 128) != 0;
        Enemy.tier = (byte) data[pos];
    }

    private final void loadMap(boolean col) {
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
        int charNum = 0;
        rec = null;
        this.tileAttributes = null;
        this.mapData = null;

        enemies = new Tower[10];
        actors = new Enemy[10];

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
            in.read(rec, 0, rec.length);
            in.close();
        } catch (IOException ex) {
        }

        this.barFill = 10;
        this.redraw = true;

        int index = 0;
        // The header gives the tile set number, then width and height in units of eight tiles (a
        // byte of 5 means 40 tiles), then charNum.
        int tileSet = rec[index++] & 255;
        int width = (rec[index++] & 255) << 3;
        int height = (rec[index++] & 255) << 3;
        charNum = rec[index++] & 255;
        in = new DataInputStream(this.getClass().getResourceAsStream("/" + tileSet + ".rts"));
        try {
            // The first byte of the .rts file is kept as tileOffset and the third is added to it
            // for the array size, so 16 and 32 read 48 attribute bytes.
            tileOffset = in.readByte() & 255;
            in.skipBytes(1);
            this.tileAttributes = new byte[tileOffset + (in.readByte() & 255)];
            in.read(this.tileAttributes, 0, this.tileAttributes.length);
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

        // When charNum is nonzero, a start tile and the flag rows follow; each row comes with its
        // own length byte.
        if (charNum != 0) {
            this.cursorX = rec[index++];
            this.cursorY = rec[index++];
            this.levelFlags = null;
            this.levelFlags = new byte[rec[index++] & 255][0];

            for (int row = 0; row < this.levelFlags.length; ++row) {
                this.levelFlags[row] = new byte[rec[index++] & 255];
                System.arraycopy(rec, index, this.levelFlags[row], 0, this.levelFlags[row].length);
                index += this.levelFlags[row].length;
            }
        }

        this.barFill = 28;
        this.redraw = true;
        // On difficulty 0 the base score is raised by half using integer division, so 25 becomes
        // 37.
        this.baseScore = (short) (rec[index++] & 255);
        if (Enemy.difficulty == 0) {
            this.baseScore = (short) (this.baseScore * 3 / 2);
        }

        if (!col) {
            this.baseScore += this.bonusA;
        }

        this.drawScoreDisplay(this.baseScore);

        // Difficulty 2 lowers this by 4; with col false bonusB is then added, and the result is
        // capped at 99 (16 plus 90 gives 106, which becomes 99).
        this.maxLevel = rec[index++];
        if (Enemy.difficulty == 2) {
            this.maxLevel = (byte) (this.maxLevel - 4L);
        }

        if (!col && (this.maxLevel += this.bonusB) > 99L) {
            this.maxLevel = 99;
        }

        this.drawHealthBar(this.maxLevel);

        // The low seven bits give energyMax and the top bit gives hasUpgrade.
        this.energyMax = (byte) (rec[index] & 127);
        this.hasUpgrade = (rec[index++] & 128) != 0;
        this.drawEnergyDisplay(0);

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
            this.candidates[j] = (byte) rec[index++];
        }

        this.colorIndex = rec[index++];

        if (!col) {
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
        this.mapOffset = tileOffset;
        // Converts the start tile to a position by multiplying by 16.
        this.clampScroll(this.cursorX << 4, this.cursorY << 4);
        this.gold = 0;
        this.experience = 0;
        // experience is borrowed as the counter here and reset to zero afterwards.
        while (this.experience < this.levelFlags.length) {
            if (this.levelFlags[this.experience][0] == 14) {
                ++this.gold;
            }
            ++this.experience;
        }

        this.frameCounter2 = 0;
        this.experience = 0;
        // Since experience is zero at this point, this is true exactly when at least one flag row
        // exists.
        this.levelComplete = this.levelFlags != null && this.experience < this.levelFlags.length;
        this.firstRun = false;

        this.bestTime = 0;
        this.levelLoaded = true;
        this.coins = 0;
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
    private final static void clampScroll(int x, int y) {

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
     * Outside state 3 and menu 12, the step counts down from 12/stepDivisor to zero; otherwise it
     * counts up from zero.
     */
    private final static void startMoveUp() {
        if (gameState != 3 && menuState != 12) {
            animPhase = -1;
            pendingAction = (byte) (12 / stepDivisor);
        } else {
            pendingAction = 0;
            animPhase = 1;
        }

    }

    /**
     * In the general case the index moves back one step straight away, wrapping so that
     * stepDivisor 4 takes index 0 to 3; stepCursor then only runs the animation.
     */
    private final static void startMoveDown() {
        if (gameState != 3 && menuState != 12) {
            pendingAction = 0;
            animPhase = 1;
            language = (byte) ((language + stepDivisor - 1L) % stepDivisor);
        } else {
            pendingAction = 0;
            animPhase = -1;
        }

    }

    /**
     * In state 3 each call adds one until a multiple of 8 is reached (eight calls from zero), then
     * the index wraps over six entries. Menu 12 adds two, so four calls. Otherwise the step ends
     * on a multiple of 12/stepDivisor; with divisor 3 that is four calls.
     */
    private final static void stepCursor() {

        if (gameState == 3) {
            ++pendingAction;
            if ((pendingAction & 7) == 0) {
                pendingAction = -1;
                if (animPhase < 0) {
                    language = (byte) ((language + 1L) % 6L);
                } else {
                    language = (byte) ((language + 5L) % 6L);
                }
            }
        } else if (menuState == 12) {
            pendingAction = (byte) (pendingAction + 2);
            if ((pendingAction & 7) == 0) {
                pendingAction = -1;
                if (animPhase < 0) {
                    language = (byte) ((language + 1L) % buildList.length);
                } else {
                    language = (byte) ((language + buildList.length - 1L) % buildList.length);
                }
            }
        } else {
            pendingAction = (byte) (pendingAction + animPhase);
            if (pendingAction % (12L / stepDivisor) == 0) {
                pendingAction = -1;
                if (animPhase < 0) {
                    language = (byte) ((language + 1L) % stepDivisor);
                }
            }
        }

        // Tracks rotation in twelfths, wrapping 11 plus 1 to 0 and 0 minus 1 to 11.
        lastAction = (byte) ((lastAction +  animPhase + 12L) % 12L);
    }

    /**
     * Also sets the rotation to match the index; with stepDivisor 4, index 1 gives (4 - 1) * 3 =
     * 9.
     */
    private final static void setCursorIndex(int index) {
        pendingAction = -1;
        language = (byte) index;
        if (gameState == 2 && menuState != 12 || gameState == 5) {
            lastAction = (byte) ((stepDivisor - index) * (12 / stepDivisor));
        }

    }

}
