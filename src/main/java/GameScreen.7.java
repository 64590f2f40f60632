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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Starts at 9. render draws extra layers only for states 0 (HUD gauges), 1 (banner and text
     * screen) and 2 (menus); any other value shows the map plus, when a tower is selected, its
     * auras and level.
     */
    private static byte gameState = 9;
    /**
     * Inset in pixels for each of the four 16×16 quadrants of the player marker; larger values
     * pull the quadrants towards the centre.
     */
    private byte animStep = 0;
    private byte cursor = 2;
    private static int playerX = 0;
    private static int playerY = 0;
    /**
     * When true, the player marker takes its sprite from 32 pixels further down the sprite sheet.
     */
    private boolean canBuild = false;
    /**
     * Drawn from the last index to the first; the loop stops at the first entity found below the
     * visible area, so the order of this array decides which entities are reached.
     */
    private static Actor[] entities = new Actor[0];
    protected static byte cellSize = 10;
    private static byte bonus2 = 0;
    /**
     * Percentage applied to every displayed price as price * bonusPercent / 100 with integer
     * truncation, e.g. price 45 at 60 gives 27.
     */
    protected static byte bonusPercent = 100;
    private static int barFill = 0;
    private static Tower[] enemies = null;
    private static Tower[] items = null;
    /**
     * While above zero in state 0, its low two bits animate the cursor corners, bits 2 and 3 pick
     * the header icon's phase, and its ratio to highScore sets the gauge fill.
     */
    private static short frameCounter2 = 0;
    /**
     * Divisor of the gauge, fill = (frameCounter2 << 5) / highScore pixels, so frameCounter2 equal
     * to highScore gives the full 32 pixels; zero here would throw ArithmeticException during
     * render.
     */
    private static short highScore = 255;
    private static String statusText = "";
    private static byte cursorX = 0;
    private static byte cursorY = 0;
    /**
     * Taken once from GameCanvas.getGraphics, so every call of render draws into the canvas's
     * off-screen buffer with one shared Graphics whose clip and translation persist between calls.
     */
    private final Graphics gfx = getGraphics();
    /**
     * Translation of the map layer; render adds 16 to cameraY so the map begins under the header
     * strip.
     */
    private static int cameraX = 0;
    private static int cameraY = 0;
    /**
     * loopIndex, loopIndex2 and colIndex are scratch values reused by several sections of render
     * for indices and coordinates, so they carry no meaning from one section to the next.
     */
    private static int loopIndex = 0;
    private static Image backgroundImage = null;
    private static Image headerImage = null;

    protected static Image spriteSheet = null;

    private static Image bannerImage = null;

    private static int bgX = 0;
    private static int bgY = 0;

    private static int loopIndex2 = 0;
    private static int colIndex = 0;

    private static byte selectedIndex2 = 0;

    /**
     * Tower template indices offered by the build carousel; language picks the centre entry, and
     * the carousel's wrap-around index arithmetic needs at least two entries.
     */
    private static byte[] buildList = new byte[0];

    /**
     * Chooses the open menu while gameState is 2: 12 is the build carousel, 9 with a non-empty
     * dataBuffer a list, 15 a progress bar, 14 a panel, and other values a ring of icons laid out
     * from row menuState - 1 of menuSlots.
     */
    private static byte menuState = 0;

    /**
     * In render this is the index of the highlighted entry: the carousel centre, the banner text
     * column, the bonus line in menu 10 and the slot in menu 8.
     */
    private static byte language = 0;

    /**
     * One row per menuState from 1 to 11; each byte packs two 4-bit values passed to drawMenuIcon,
     * low nibble first, e.g. 48 gives 0 and 3. A row must have at least drawMode entries.
     */
    private static final byte[][] menuSlots = new byte[][] { { 48, 8, 2, 91 }, { 4, 5 }, { 4, 5 }, { 1, 9, 6, 53 }, { 32, 96, 16 }, { 4, 5 }, { 4, 5 }, { 12, 12, 12, 12 }, { 0 }, { 82, 66, 80, 87 },
            { 4, 5 } };

    private static byte[] dataBuffer = null;

    /**
     * Number of icons on the menu ring, spread evenly over clipTable's 12 slots; the two side
     * markers are drawn only while it is below 4.
     */
    private static byte drawMode = 1;

    /**
     * Twelve (x, y) offset pairs relative to menuX and barY; slot s reads entries (s << 1) % 24
     * and ((s << 1) + 1) % 24, so slot numbers past 11 wrap around.
     */
    private static final int[] clipTable = new int[] { -12, -12, -28, -12, -44, -12, -60, -12, -76, -12, -92, -12, 86, -12, 68, -12, 52, -12, 36, -12, 20, -12, 4, -12 };

    private static int menuX = 66;

    private static int barY = 88;

    /**
     * With animPhase, shifts the build carousel by (pendingAction + 1) * 5 * animPhase pixels; at
     * the default of -1 the shift is 0.
     */
    private static byte pendingAction = -1;

    private static byte animPhase = 0;

    /**
     * Rotates the ring of menu icons by this many slots.
     */
    private static byte lastAction = 0;

    /**
     * Index into enemies of the selected tower, or -1; it must be valid while menus 5, 7 and 8 are
     * open, because their banners read enemies[hitSprite] directly.
     */
    private static byte hitSprite = -1;

    /**
     * Index into items whose scaled price is added to the default banner, or -1 for none.
     */
    private static byte hitItem = -1;

    /**
     * Index into enemies whose range area is shown when the carousel is closed, or -1; it takes
     * priority over hoveredItem.
     */
    private static byte dirtyFlag = -1;

    private static byte hoveredItem = -1;

    private static int loadCount = 0;

    private static byte[] bitBuffer = null;

    private static byte[][] bannerTexts = new byte[44][0];

    private static byte[][] frames13 = new byte[13][0];

    private static byte[][] effectData = new byte[8][0];

    /**
     * Any value other than -1 makes render end by drawing drawItemPopup on top of everything.
     */
    private static byte errorCode = -1;

    /**
     * May be null; drawn last to first after the entities, so effects appear above them.
     */
    private static Effect[] effects = null;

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
        // The cursor cell is at (cursorX << 4, cursorY << 4), 16 pixels per cell, so cursorX 3
        // gives x 48. Its four 8×8 corners move inward by frameCounter2 & 3, cycling 0 to 3.
        if (frameCounter2 > 0 && gameState == 0) {
            this.gfx.setClip((cursorX << 4) + (frameCounter2 & 3), (cursorY << 4) + (frameCounter2 & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (cursorX << 4) + (frameCounter2 & 3) - 96,
                    (cursorY << 4) + (frameCounter2 & 3) - 80, 20);
            this.gfx.setClip((cursorX << 4) + 8 - (frameCounter2 & 3), (cursorY << 4) + (frameCounter2 & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (cursorX << 4) + 8 - (frameCounter2 & 3) - 104,
                    (cursorY << 4) + (frameCounter2 & 3) - 80, 20);
            this.gfx.setClip((cursorX << 4) + 8 - (frameCounter2 & 3), (cursorY << 4) + 8 - (frameCounter2 & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (cursorX << 4) + 8 - (frameCounter2 & 3) - 104,
                    (cursorY << 4) + 8 - (frameCounter2 & 3) - 88, 20);
            this.gfx.setClip((cursorX << 4) + (frameCounter2 & 3), (cursorY << 4) + 8 - (frameCounter2 & 3), 8, 8);
            this.gfx.drawImage(spriteSheet, (cursorX << 4) + (frameCounter2 & 3) - 96,
                    (cursorY << 4) + 8 - (frameCounter2 & 3) - 88, 20);
        }
        // Range preview priority: the template about to be built at the player position, else the
        // tower named by dirtyFlag, else the item named by hoveredItem. The last two are passed
        // -1, -1 instead of a position.
        if (menuState == 12) {
            Tower.templates[buildList[language]][0].drawRangeArea(this.gfx, playerX, playerY);
        } else if (dirtyFlag != -1) {
            enemies[dirtyFlag].drawRangeArea(this.gfx, -1, -1);
        } else if (hoveredItem != -1) {
            items[hoveredItem].drawRangeArea(this.gfx, -1, -1);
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
        // State-0 HUD: an icon whose small bar moves through four positions as frameCounter2 >> 2
        // & 3 changes, then statusText, a five-piece gauge frame and the gauge fill.
        if (frameCounter2 > 0 && gameState == 0) {
            this.gfx.setClip(1, 17, 15, 15);
            this.gfx.drawImage(spriteSheet, -175, 17, 20);
            switch (frameCounter2 >> 2 & 0x3) {
                case 0 -> {
                    this.gfx.setClip(3, 24, 6, 1);
                    this.gfx.drawImage(spriteSheet, -78, -73, 20);
                }
                case 1 -> {
                    this.gfx.setClip(8, 24, 1, 6);
                    this.gfx.drawImage(spriteSheet, -73, -73, 20);
                }
                case 2 -> {
                    this.gfx.setClip(8, 24, 6, 1);
                    this.gfx.drawImage(spriteSheet, -73, -73, 20);
                }
                case 3 -> {
                    this.gfx.setClip(8, 19, 1, 6);
                    this.gfx.drawImage(spriteSheet, -73, -78, 20);
                }
            }
            this.gfx.setClip(1, 34, 16, 15);
            this.gfx.drawImage(spriteSheet, -143, -62, 20);
            this.gfx.setClip(20, 36, 12, 14);
            drawText(this.gfx, statusText, 20, 36);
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
            // Gauge width in pixels, from 0 to 32; e.g. frameCounter2 128 with highScore 255 gives
            // 4096 / 255 = 16.
            barFill = (frameCounter2 << 5) / highScore;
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
                final Graphics gfx = this.gfx;
                if (menuState == 12) {
                    // Build carousel: two entries on each side of the selected one
                    loopIndex2 = (pendingAction + 1) * 5 * animPhase;
                    barY -= 16;
                    drawFrame(gfx, menuX - 20, barY - 28, 40, 78, 0);
                    // Neighbour indices wrap around buildList. With 5 entries and language 0, the
                    // left entries are 3 and 4 and the right ones 1 and 2; with language 4 the
                    // right ones are 0 and 1.
                    colIndex = buildList[language > 1 ? language - 2 : buildList.length - 2 + language];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 - 32, barY + 8);
                    gfx.setClip(loopIndex2 - 30, barY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 - 30 - 112, barY + 28 - 80, 20);
                    // Each entry's label is the template's level-0 price scaled by bonusPercent,
                    // drawn beside a 16×16 sprite taken from sheet position (112, 80).
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 - 30 + 16, barY + 28);
                    colIndex = buildList[language != 0 ? language - 1 : buildList.length - 1];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + menuX - 33 - 24, barY + 8);
                    gfx.setClip(loopIndex2 + menuX - 33 - 22, barY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + menuX - 33 - 22 - 112, barY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + menuX - 33 - 22 + 16, barY + 28);
                    colIndex = buildList[language];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + menuX - 16, barY + 8);
                    gfx.setClip(loopIndex2 + menuX - 14, barY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + menuX - 14 - 112, barY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + menuX - 14 + 16, barY + 28);
                    colIndex = buildList[language < buildList.length - 1 ? language + 1 : 0];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + menuX + 33 - 8, barY + 8);
                    gfx.setClip(loopIndex2 + menuX + 33 - 6, barY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + menuX + 33 - 6 - 112, barY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + menuX + 33 - 6 + 16, barY + 28);
                    colIndex = buildList[language < buildList.length - 2 ? language + 2
                            : 2 + language - buildList.length];
                    Tower.templates[colIndex][0].drawAt(gfx, loopIndex2 + 132, barY + 8);
                    gfx.setClip(loopIndex2 + 132 + 2, barY + 28, 16, 16);
                    gfx.drawImage(spriteSheet, loopIndex2 + 132 + 2 - 112, barY + 28 - 80, 20);
                    drawText(gfx,
                            new StringBuffer().append("")
                                    .append(Tower.templates[colIndex][0].price * bonusPercent / 100)
                                    .toString(),
                            loopIndex2 + 132 + 2 + 16, barY + 28);
                    barY += 16;
                    // A bottom frame holds the description of the centre entry only.
                    drawFrame(gfx, 6, 144, 120, 26, 0);
                    Tower.templates[buildList[language]][0].drawDescription(gfx, 12, 149, 108);
                } else if (menuState == 9 && dataBuffer.length > 0) {
                    drawFrame(gfx, 0, 16, 132, 127, 0);
                    drawFrame(gfx, 0, 139, 132, 37, 0);
                    gfx.setClip(4, 20, 124, 119);
                    gfx.setColor(16721194);
                    gfx.fillRect(4, 21 + selectedIndex2 * 14, 124, 14);
                    for (loopIndex = 0; loopIndex < dataBuffer.length; ++loopIndex) {
                        drawBytes(gfx, Tower.slotTable[dataBuffer[loopIndex]], 6, 21 + loopIndex * 14);
                        Tower.drawCounter(gfx, 112, 80, Tower.levelData[dataBuffer[loopIndex] * 5][1] & 0xff, 100,
                                112 - measureText("99"), 20 + loopIndex * 14);
                    }
                    drawWrappedText(gfx, Tower.extraTable[dataBuffer[selectedIndex2]], 4, 142, 124, 32, 0);
                } else {
                    if (menuState == 15) {
                        drawProgressBar(gfx, barY);
                        break menus;
                    }
                    if (menuState == 14) {
                        drawPanel(gfx);
                        break menus;
                    }
                    // Ring menu: the frame stays on clipTable's first slot and icon k goes to slot
                    // (lastAction + k * 12 / drawMode), shifted after the addition because <<
                    // binds looser than +; e.g. drawMode 4 and lastAction 0 give slots 0, 3, 6 and
                    // 9.
                    drawFrame(gfx, menuX + clipTable[0] - 4, barY + clipTable[1] - 4, 32, 32, 0);
                    loopIndex = 0;
                    while (loopIndex < drawMode) {
                        drawMenuIcon(gfx,
                                menuX + clipTable[(lastAction + loopIndex * 12 / drawMode << 1) % clipTable.length],
                                barY + clipTable[((lastAction + loopIndex * 12 / drawMode << 1) + 1)
                                        % clipTable.length],
                                menuSlots[menuState - 1][loopIndex] & 0xf,
                                menuSlots[menuState - 1][loopIndex] >> 4);
                        // In menu 8 each occupied slot of the selected tower gets an overlay. Bits
                        // 13 to 15 of levelData[(slot - 1) * 5][0] pick a 12-pixel icon column, so
                        // a field value of 2 shifts the source 24 pixels.
                        if (menuState == 8 && hitSprite != -1 && enemies[hitSprite].slots[loopIndex] != 0) {
                            loopIndex2 = clipTable[(lastAction + loopIndex * 12 / drawMode << 1) % clipTable.length];
                            colIndex = clipTable[((lastAction + loopIndex * 12 / drawMode << 1) + 1)
                                    % clipTable.length];
                            gfx.setClip(menuX + loopIndex2 + 4, barY + colIndex + 4, 16, 16);
                            gfx.drawImage(spriteSheet, menuX + loopIndex2 - 112 + 4, barY + colIndex - 64 + 4, 20);
                            gfx.setClip(menuX + loopIndex2 + 6, barY + colIndex + 6, 12, 12);
                            gfx.drawImage(spriteSheet,
                                    menuX + loopIndex2 + 6
                                            - (Tower.levelData[(enemies[hitSprite].slots[loopIndex] - 1) * 5][0]
                                                    >> 13 & 7) * 12,
                                    barY + colIndex - 96 + 6, 20);
                        }
                        ++loopIndex;
                    }
                    if (hitSprite != -1) {
                        if (menuState != 8) {
                            drawFrame(gfx, 6, 144, 120, 26, 0);
                            enemies[hitSprite].drawDescription(gfx, 12, 149, 108);
                        } else if (menuState == 9) {
                            drawFrame(gfx, 6, 98, 120, 72, 0);
                        }
                    } else if (menuState == 10) {
                        drawFrame(gfx, 6, 130, 120, 40, 0);
                        if (language == 0) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, effectData[0], 12, 134);
                            drawText(gfx,
                                    new StringBuffer().append("+").append(Enemy.bountyBonus).toString(),
                                    12 + measureBytes(effectData[0]), 134);
                            if (Enemy.bountyBonus < 4) {
                                drawBytes(gfx, effectData[1], 12, 150);
                            }
                        } else if (language == 1) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, effectData[2], 12, 134);
                            drawText(gfx, new StringBuffer().append(Enemy.critBonus)
                                            .append("/").append(Enemy.evasion).toString(),
                                    12 + measureBytes(effectData[2]), 134);
                            if (Enemy.critBonus < 110) {
                                drawBytes(gfx, effectData[3], 12, 150);
                            }
                        } else if (language == 2) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, effectData[4], 12, 134);
                            drawText(gfx, new StringBuffer().append(bonusPercent).append("%").toString(),
                                    12 + measureBytes(effectData[4]), 134);
                            if (bonusPercent > 60) {
                                drawBytes(gfx, effectData[5], 12, 150);
                            }
                        } else if (language == 3) {
                            gfx.setClip(12, 134, 108, 32);
                            drawBytes(gfx, effectData[6], 12, 134);
                            drawText(gfx, new StringBuffer().append(10 + bonus2 * 5).append(" Gold").toString(),
                                    12 + measureBytes(effectData[6]), 134);
                            drawBytes(gfx, effectData[7], 12, 150);
                        }
                    }
                }
                if (menuState == 1 && Enemy.prototype != null) {
                    Enemy.prototype.drawStatusIcons(gfx, 2, 134);
                }
                // The banner spans y 23 to 45 in every menu but the carousel and the list. Its
                // text is bannerTexts[((menuState - 1) << 2) + language], four per menu, e.g.
                // menuState 5 with language 1 gives 17; the 44 entries cover the 11 menu rows.
                if (bannerTexts != null && (menuState != 12 && menuState != 9)) {
                    drawFrame(gfx, 0, 23, 132, 22, 0);
                    if (drawMode < 4) {
                        gfx.setClip(menuX - 29, barY - 4, 10, 8);
                        gfx.drawImage(spriteSheet, menuX - 29 - 64, barY - 4 - 104, 20);
                        gfx.setClip(menuX + 19, barY - 4, 10, 8);
                        gfx.drawImage(spriteSheet, menuX + 19 - 64, barY - 4 - 96, 20);
                    }
                    gfx.setColor(16777215);
                    gfx.setClip(0, 23, 132, 22);
                    switch (menuState) {
                        case 5 -> {
                            // In menu 5, entry 1 shows the next level's scaled price only when the
                            // tower has a next level, and entry 0 shows computeSellPrice. Anything
                            // else, including entry 1 at the top level, is centred: 66 is half of
                            // the 132-pixel width, so x = 66 - width / 2.
                            if (language == 1 && enemies[hitSprite].hasNextLevel()) {
                                drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + language], 4, 27);
                                Tower.drawCounter(gfx, 112, 80,
                                        Tower.templates[enemies[hitSprite].typeIndex][enemies[hitSprite].level + 1].price
                                                * bonusPercent / 100,
                                        100, 112 - measureText("99"), 27);
                            } else if (language == 0) {
                                drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + language], 4, 27);
                                gfx.setClip(104 - measureText("99"), 31, 6, 8);
                                gfx.drawImage(spriteSheet, 104 - measureText("99") - 74, -65, 20);
                                Tower.drawCounter(gfx, 112, 80, enemies[hitSprite].computeSellPrice(), 100,
                                        112 - measureText("99"), 27);
                            } else {
                                drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + language], 66 - (measureBytes(
                                        bannerTexts[(menuState - 1 << 2) + language]) >> 1), 27);
                            }
                        }
                        // Menu 7 shows the selected tower's own scaled price, with the counter
                        // positioned for three digits.
                        case 7 -> {
                            drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + language], 12, 27);
                            Tower.drawCounter(gfx, 112, 80, enemies[hitSprite].price * bonusPercent / 100, 1000,
                                    104 - measureText("999"), 27);
                        }
                        // Menu 8 names the slot at the highlighted entry, or shows frames13[8]
                        // when that slot holds 0; stored slot values are 1-based, hence the - 1.
                        case 8 -> {
                            if (enemies[hitSprite].slots[language] != 0) {
                                drawBytes(gfx, Tower.slotTable[enemies[hitSprite].slots[language] - 1],
                                        66 - (measureBytes(Tower.slotTable[enemies[hitSprite].slots[language] - 1])
                                                >> 1), 27);
                            } else {
                                drawBytes(gfx, frames13[8], 66 - (measureBytes(frames13[8]) >> 1), 27);
                            }
                        }
                        default -> {
                            drawBytes(gfx, bannerTexts[(menuState - 1 << 2) + language], 66 - (measureBytes(
                                    bannerTexts[(menuState - 1 << 2) + language]) >> 1), 27);
                            if (hitItem != -1) {
                                Tower.drawCounter(gfx, 112, 80, items[hitItem].price * bonusPercent / 100, 100,
                                        104 - measureText("99"), 27);
                            }
                        }
                    }
                }
            } else if (gameState == 1) {
                // State 1 centres the banner image horizontally with its bottom edge at y 104.
                // Below it go a 72-pixel frame and bitBuffer's wrapped text, inset by 5 and 4
                // pixels, with loadCount as the last argument.
                final Graphics gfx4 = this.gfx;
                colIndex = 104;
                loopIndex2 = 0;
                gfx4.setClip(0, 0, 132, 176);
                gfx4.drawImage(bannerImage, 132 - bannerImage.getWidth() >> 1,
                        colIndex - bannerImage.getHeight(), 20);
                drawFrame(gfx4, loopIndex2, colIndex, 132, 72, 0);
                colIndex += 4;
                loopIndex2 += 5;
                drawWrappedText(gfx4, bitBuffer, loopIndex2, colIndex, 124, 64, loadCount);
            } else if (hitSprite != -1) {
                enemies[hitSprite].drawAuras(this.gfx);
                drawFrame(this.gfx, 100, 17, 29, 20, 0);
                drawText(this.gfx, new StringBuffer().append("L: ")
                        .append(enemies[hitSprite].level + 1).toString(), 105, 20);
            }
        }
        // Drawn after everything else so the popup covers menus and HUD.
        if (errorCode != -1) {
            drawItemPopup(this.gfx);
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
    private static final synchronized void deleteRecord(final String storeName) {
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

}
