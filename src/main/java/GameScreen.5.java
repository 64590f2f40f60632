/*
 * Game canvas for a tile-based building game. It keeps held keys as bit flags, checks whether the
 * 2x2 tile area under the cursor may be built on, and paints HUD pieces, popups, a language menu,
 * a progress bar and a scrolling credits row. All drawing copies clipped sub-rectangles of one
 * sprite sheet, with anchor 20 (top-left), into a 132x176 area. Most state is static and shared,
 * and several methods reuse the static loopIndex, tileX and tileY as scratch counters, so one
 * method's values stay valid only until another method writes them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable
{    
    /**
     * Held keys as bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 key code 49, 64 key code 57;
     * set in keyPressed and cleared bit by bit in keyReleased.
     */
    private static byte keyFlags = 0;
    /**
     * While this equals 4, both key handlers return at once, so keyFlags is neither set nor
     * cleared.
     */
    private static byte gameState = 9;
    private static boolean idle = true;
    private byte animDir = 1;
    private byte cursor = 2;
    private static int playerX = 0;
    private static int playerY = 0;
    /**
     * Result of findTarget; true only when no object blocks the cursor and all four tiles and
     * their overlays carry attribute bit 32.
     */
    private boolean canBuild = false;
    protected static byte cellSize = 10;
    private static int barFill = 0;
    private static Tower[] enemies = null;
    private static Tower[] items = null;
    private static byte[] tileAttributes = null;
    private static int mapOffset = 0;
    private final Graphics gfx = getGraphics();
    protected static boolean redraw = false;
    /**
     * Shared scratch counter; drawScrollingRow also reads it as its starting credit line, so
     * callers must set it first.
     */
    private static int loopIndex = 0;
    private static Image backgroundImage = null;
    private static Image headerImage = null;
    protected static Image spriteSheet = null;
    private static int cursorPos = 0;
    /**
     * Each cell packs a base tile index in the low byte and a 1-based overlay index in the next
     * byte; both are looked up in tileAttributes.
     */
    private static short[][] mapData = null;
    private static int tileX = 0;
    private static int tileY = 0;
    private static byte language = 0;
    private static byte ammo = 0;
    private static byte drawMode = 1;
    private static int rowY = 88;
    private static byte hitSprite = -1;
    private static byte hitItem = -1;
    private static boolean gameOver = false;
    private static byte dirtyFlag = -1;
    private static byte hoveredItem = -1;
    /**
     * Popup texts stored in pairs: line one at errorCode*2, optional line two at errorCode*2+1, so
     * 22 entries give codes 0 to 10.
     */
    private static byte[][] enemyData = new byte[22][0];
    private static byte[][] creditLines = new byte[29][0];
    /**
     * -1 means no popup; any key press while a code is set clears it and requests a redraw instead
     * of acting.
     */
    private static byte errorCode = -1;
    private static byte blinkTimer = 0;
    /**
     * Horizontal scroll offset of the credits row: the first line starts at x = 132 - highScore2.
     */
    private static short highScore2 = 0;
    /**
     * The bar fill is difficulty*64/difficultyMax; with 60 and 180 that is 3840/180 = 21 pixels.
     */
    private static int difficulty = 60;
    private static int difficultyMax = 180;
    
    // Looks for an object under the cursor and decides whether the 2x2 tile area there is buildable.
    private final void findTarget()
    {
        // Both results are reset on every call, so -1 after return means nothing sits exactly
        // under the cursor.
        hitSprite = -1;
        hitItem = -1;

        // During game over, dirtyFlag and hoveredItem keep their previous values and only
        // hitSprite and hitItem refresh.
        if (!gameOver)
        {
            dirtyFlag = -1;
            hoveredItem = -1;
        }

        this.canBuild = true;

        // Scans from the last index down, and the first hit returns. An object anchored at
        // (playerX, playerY+16) is selected. One merely overlapping (within 16 px horizontally, y
        // in playerY..playerY+32) forbids building but selects nothing, and the later entries are
        // not checked.
        for (loopIndex = enemies.length - 1; loopIndex != -1; loopIndex--)
        {
            if (enemies[loopIndex] == null)
                continue;

            if (enemies[loopIndex].x == playerX && enemies[loopIndex].y == playerY + 16)
            {
                hitSprite = (byte)loopIndex;
                
                if (!gameOver)
                {
                    dirtyFlag = hitSprite;
                    hoveredItem = -1;
                }
                
                this.canBuild = false;
                return;
            }
            else
            if (enemies[loopIndex].x - 16 <= playerX && enemies[loopIndex].x + 16 >= playerX && enemies[loopIndex].y - 32 <= playerY && enemies[loopIndex].y >= playerY)
            {
                this.canBuild = false;
                return;
            }
        }
        
        // Always true here, because any enemy hit has already returned.
        if (hitSprite == -1)
        {
            for (loopIndex = items.length - 1; loopIndex != -1; loopIndex--)
            {
                if (items[loopIndex] == null)
                    continue;

                if (items[loopIndex].x == playerX && items[loopIndex].y == playerY + 16)
                {
                    hitItem = (byte)loopIndex;
                    if (!gameOver)
                    {
                        hoveredItem = hitItem;
                        dirtyFlag = -1;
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

        // Pixel to tile: 16-pixel tiles, so playerX 40 gives tileX 2. tileX+1 and tileY+1 must
        // also lie inside mapData.
        tileX = playerX >> 4;
        tileY = playerY >> 4;
        
        // The low byte of each of the four cells indexes tileAttributes, and every one must have
        // bit 32 set.
        this.canBuild = (tileAttributes[mapData[tileX][tileY] & 255] & 32) != 0;
        this.canBuild &= (tileAttributes[mapData[tileX + 1][tileY] & 255] & 32) != 0;            
        this.canBuild &= (tileAttributes[mapData[tileX + 1][tileY + 1] & 255] & 32) != 0;
        this.canBuild &= (tileAttributes[mapData[tileX][tileY + 1] & 255] & 32) != 0;

        // Overlay index 0 gives mapOffset-1, which fails the cursorPos < mapOffset test and so
        // counts as buildable; overlay 3 checks tileAttributes[mapOffset+2].
        cursorPos = (mapData[tileX][tileY] >> 8 & 255) - 1 + mapOffset;
        this.canBuild &= cursorPos < mapOffset || (tileAttributes[cursorPos] & 32) != 0;

        cursorPos = (mapData[tileX + 1][tileY] >> 8 & 255) - 1 + mapOffset;
        this.canBuild &= cursorPos < mapOffset || (tileAttributes[cursorPos] & 32) != 0;

        cursorPos = (mapData[tileX + 1][tileY + 1] >> 8 & 255) - 1 + mapOffset;
        this.canBuild &= cursorPos < mapOffset || (tileAttributes[cursorPos] & 32) != 0;

        cursorPos = (mapData[tileX][tileY + 1] >> 8 & 255) - 1 + mapOffset;
        this.canBuild &= cursorPos < mapOffset || (tileAttributes[cursorPos] & 32) != 0;    
        
        if (this.canBuild)
        {
            // Any active item with targetMask bit 1 whose range (high nibble of attackPower, e.g.
            // 0x35 gives 3) covers (playerX, playerY+16) also forbids building.
            for (loopIndex = items.length - 1; loopIndex != -1; loopIndex--)
            {
                if (items[loopIndex].active && (items[loopIndex].targetMask & 1) != 0)
                {
                    if (Tower.inRange(items[loopIndex].x, items[loopIndex].y, playerX, playerY + 16, (items[loopIndex].attackPower & 240) >> 4))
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
                keyFlags &= -2;
                return;
            case LEFT:
                keyFlags &= -5;
                return;
            case RIGHT:
                keyFlags &= -9;
                return;
            case DOWN:
                keyFlags &= -3;
                return;
            case FIRE:
                keyFlags &= -17;
                return;
            default:
                if (key == 49)
                    keyFlags &= -33;
                else
                if (key == 57)
                    keyFlags &= -65;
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
                keyFlags |= 1;
                return;
            case LEFT:
                keyFlags |= 4;
                return;
            case RIGHT:
                keyFlags |= 8;
                return;
            case DOWN:
                keyFlags |= 2;
                return;
            // Game action 8 is FIRE and sets bit 16, the same bit keyReleased clears on FIRE.
            case 8:
            case 53:
                keyFlags |= 16;
                return;
            default:
                if (key == 49)
                    keyFlags |= 32;
                else
                if (key == 57)
                    keyFlags |= 64;
        }
    }

    private static final void drawItemPopup(Graphics gfx)
    {
        // An out-of-range code is dropped. With 22 entries, code 11 maps to index 22 and is
        // cleared without drawing.
        if (errorCode << 1 >= enemyData.length)
        {
            errorCode = -1;
            return;
        }
        
        // Two-line popup. The frame is the wider line plus 12 and centred. Widths 60 and 80 give a
        // frame 92 wide at x (132-92)>>1 = 20, with text at x 36 and 26.
        if (enemyData[(errorCode << 1) + 1] != null)
        {
            int firstWidth = measureBytes(enemyData[errorCode << 1]);
            int secondWidth = measureBytes(enemyData[(errorCode << 1) + 1]);
            drawFrame(gfx, 132 - (firstWidth < secondWidth ? secondWidth : firstWidth) - 12 >> 1, 70, (firstWidth < secondWidth ? secondWidth : firstWidth) + 12, 36, 0);
            // The clip is reset to the whole screen so the text is not cut to the last region
            // drawFrame set.
            gfx.setClip(0, 0, 132, 176);
            drawBytes(gfx, enemyData[errorCode << 1], 132 - firstWidth >> 1, 74);
            drawBytes(gfx, enemyData[(errorCode << 1) + 1], 132 - secondWidth >> 1, 88);
        }
        else
        {
            int firstWidth = measureBytes(enemyData[errorCode << 1]);
            drawFrame(gfx, 132 - firstWidth - 12 >> 1, 77, firstWidth + 12, 22, 0);
            gfx.setClip(0, 0, 132, 176);
            drawBytes(gfx, enemyData[errorCode << 1], 132 - firstWidth >> 1, 81);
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

    private static final void drawIcon(Graphics x, int tileIndex, int tileX, int tileY)
    {
        // Picks one 24x24 sheet cell; case 3 shows cell (48,24). Indexes outside 0 to 5 leave the
        // area untouched.
        x.setClip(tileX, tileY, 24, 24);

        switch (tileIndex)
        {
            case 0:
                x.drawImage(spriteSheet, tileX - 72, tileY - 48, 20);
                return;
            case 1:
                x.drawImage(spriteSheet, tileX - 24, tileY - 48, 20);
                return;
            case 2:
                x.drawImage(spriteSheet, tileX - 24, tileY, 20);
                return;
            case 3:
                x.drawImage(spriteSheet, tileX - 48, tileY - 24, 20);
                return;
            case 4:
                x.drawImage(spriteSheet, tileX - 72, tileY, 20);
                return;
            case 5:
                x.drawImage(spriteSheet, tileX, tileY - 48, 20);
        }
    }

    private final void paintHud()
    {
        if (idle)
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

        // blinkTimer>>3&3 steps every 8 ticks through four one-pixel strokes, repeating every 32
        // ticks.
        switch (blinkTimer >> 3 & 3)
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
        if (language == 0)
        {
            drawText(gfx, "Sprache w\u00e4hlen", 132 - measureText("Sprache w\u00e4hlen") >> 1, y + 4);
            drawText(gfx, "deutsch", 132 - measureText("deutsch") >> 1, y + 20);
        }
        else
        if (language == 1)
        {
            drawText(gfx, "Select language", 132 - measureText("Select language") >> 1, y + 4);
            drawText(gfx, "english", 132 - measureText("english") >> 1, y + 20);
        }
        else
        if (language == 2)
        {
            drawText(gfx, "Scegli la lingua", 132 - measureText("Scegli la lingua") >> 1, y + 4);
            drawText(gfx, "italiano", 132 - measureText("italiano") >> 1, y + 20);
        }
        else
        if (language == 3)
        {
            drawText(gfx, "Selecci\u00f3n de idioma", 132 - measureText("Selecci\u00f3n de idioma") >> 1, y + 4);
            drawText(gfx, "espa\u00f1ol", 132 - measureText("espa\u00f1ol") >> 1, y + 20);
        }
        else
        if (language == 4)
        {
            drawText(gfx, "Choix de la langue", 132 - measureText("Choix de la langue") >> 1, y + 4);
            drawText(gfx, "fran\u00e7ais", 132 - measureText("fran\u00e7ais") >> 1, y + 20);
        }
    }
    
    private static final void drawProgressBar(Graphics g, int y)
    {
        g.setClip(34, y - 6, 8, 13);
        g.drawImage(spriteSheet, -46, y - 6 - 96, 20);

        // Uses static tileX as its counter, overwriting the value findTarget left. The track
        // pieces land at x 42 + 7i, covering 42 to 84.
        for (tileX = 0; tileX < 7; tileX++)
        {
            g.setClip(84 + tileX * 14 >> 1, y - 6, 7, 13);
            g.drawImage(spriteSheet, (84 + tileX * 14 >> 1) - 81, y - 6 - 96, 20);
        }

        g.setClip(91, y - 6, 1, 13);
        g.drawImage(spriteSheet, 10, y - 6 - 96, 20);
        g.setClip(92, y - 6, 8, 13);
        g.drawImage(spriteSheet, 11, y - 6 - 96, 20);
        // Scales difficulty to 0 to 64 pixels while difficulty is at most difficultyMax. After the
        // loops below, barFill holds only the remainder under 8, which paintHud later reads.
        barFill = (difficulty << 6) / difficultyMax;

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
        g.setClip(0, rowY - 16, 132, 32);
        // Starts at the credit line the caller left in loopIndex.
        tileY = loopIndex;

        tileX = 132 - highScore2;

        // Draws lines left to right with a 12-pixel gap until x reaches 132. Indexes past the last
        // line add no width, so they act as a blank pause before wrapping.
        while (tileX < 132)
        {
            if (tileY < creditLines.length)
            {
                drawBytes(g, creditLines[tileY], tileX, 88);
                tileX += measureBytes(creditLines[tileY]) + 12;
            }

            tileY = (tileY + 1) % (creditLines.length + 5);
        }
    }
    
    private static final void drawTile(Graphics x, int tileX, int tileY, int flags1, int flags2)
    {
        x.setClip(tileX, tileY, 24, 24);
        // flags1's low two bits pick the column and the rest the row of a 24-pixel cell. flags1 6
        // gives column 2, row 1, which is sheet (48,24).
        x.drawImage(spriteSheet, tileX - (flags1 & 3) * 24, tileY - (flags1 >> 2) * 24, 20);

        // A positive flags2 overlays a 16x16 piece at offset (8,8), taken from sheet x 48 +
        // (flags2-1)*16, y 80. flags2 2 takes x 64.
        if (flags2 > 0)
        {
            x.setClip(tileX + 8, tileY + 8, 16, 16);
            x.drawImage(spriteSheet, tileX + 8 - (flags2 - 1 << 4) - 48, tileY + 8 - 80, 20);
        }
    }
}
