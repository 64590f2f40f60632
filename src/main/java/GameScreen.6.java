/*
 * Draws the game's menu screens onto the Graphics that GameCanvas.getGraphics returns. A map of
 * level markers is always painted first. Then one overlay picked by menuState is drawn on top, and
 * an item popup last when errorCode is set. All inputs are static fields set outside drawMenu,
 * which only reads them, except loopIndex2, colIndex and tileIndex, which it reuses as scratch
 * counters. A selected item blinks by being skipped whenever frameCounter2 & 3 is zero. Sprites
 * are cut from spriteSheet by clipping to the target cell, then drawing the whole sheet shifted so
 * the wanted source cell lands inside the clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Row 1 holds two entries per level. The even entry, when nonzero, makes the level visible on
     * the map. The odd entry holds four bits, one for each detail icon on the level screen.
     */
    private static byte[][] boardState = null;
    private static long frameCounter = 0L;
    private byte cursor = 2;
    protected static byte cellSize = 10;
    private static byte hitCount = 0;
    /**
     * Frame counter that drives the blink (low two bits) and the marker bounce (values 0 to 7).
     */
    private static short frameCounter2 = 0;
    /**
     * Four name rows for menu 1; an empty array means the row shows the frames13[8] placeholder
     * instead.
     */
    private static byte[][] levelFlags = null;
    private final Graphics gfx = getGraphics();
    protected static boolean redraw = false;
    private static Image backgroundImage = null;
    protected static Image spriteSheet = null;
    private static int cursorPos = 0;
    private static byte currentLevel = 0;
    private static int loopIndex2 = 0;
    private static int colIndex = 0;
    private static byte selectedIndex2 = 0;
    private static byte menuState = 0;
    private static byte language = 0;
    private static byte ammo = 0;
    /**
     * Twelve (x, y) offset pairs around (menuX, barY), read in pairs as slots of the icon ring in
     * menu 0.
     */
    private static final int[] clipTable = {-12, -12, -28, -12, -44, -12, -60, -12, -76, -12, -92, -12, 86, -12, 68, -12, 52, -12, 36, -12, 20, -12, 4, -12};
    private static int menuX = 66;
    private static int barY = 88;
    private static byte pendingAction = -1;
    private static byte lastAction = 0;
    private static byte[] bitBuffer = null;
    private static byte[][] dialogData = new byte[7][0];
    private static byte[][] bannerTexts = new byte[44][0];
    private static byte[][] frames6b = new byte[6][0];
    private static byte[][] frames13 = new byte[13][0];
    private static byte[][] frames34 = new byte[34][0];
    private static byte errorCode = -1;
    /**
     * One entry per level: {index, x, y} of its marker on the map. drawMenu walks it from the last
     * level down to 0.
     */
    private static short[][] levelTable = {{0, 116, 71}, {1, 94, 87}, {2, 108, 102}, {3, 123, 108}, {4, 108, 126}, {5, 81, 115}, {6, 33, 73}, {7, 46, 48}, {8, 63, 37}, {9, 23, 22}, {10, 8, 57}, {11, 9, 98}};
    /**
     * Even entries hold high-score name bytes and odd entries hold the two score bytes for the
     * same rank.
     */
    private static byte[][] cachedFrames = null;
    private static boolean hasBonusA = false;
    private static boolean gameOver2 = false;
    private static int tileIndex = 0;

    private final void drawMenu() {
        // Resets the clip to the full 132x176 screen so the background is not cut by a clip left
        // over from the last frame.
        gfx.setClip(0, 0, 132, 176);
        // Anchor 20 is Graphics.TOP | LEFT, so every drawImage here places the sheet's top-left
        // corner at the given point.
        gfx.drawImage(backgroundImage, 0, 0, 20);
        loopIndex2 = levelTable.length - 1;
        while (loopIndex2 != -1) {
            // The null test keeps boardState unread until it exists, and gameOver2 shows every
            // marker regardless.
            if (gameOver2 || boardState != null && boardState[1][loopIndex2 << 1] != 0) {
                if (currentLevel == loopIndex2) {
                    // Gives a 0, 8, 16, 8 bounce over frameCounter2 values 0 to 7. Any other value
                    // leaves colIndex as the previous code set it.
                    switch (frameCounter2) {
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
                    // The addition binds before the mask, so (frameCounter2 + loopIndex2) & 3
                    // picks one of four 12 px frames. This offsets each level's animation phase,
                    // and it only runs while menuState is -1.
                    gfx.drawImage(spriteSheet, levelTable[loopIndex2][1] + 1 - 24 - (menuState != -1 ? 0 : (frameCounter2 + loopIndex2 & 3) * 12), levelTable[loopIndex2][2] - 11 - 72, 20);
                }
            }
            loopIndex2--;
        }
        if (menuState == -1) {
            drawFrame(gfx, 34, 0, 64, 24, 0);
            // Subtraction binds before the shift, so this centres the text on the 132 px screen: a
            // 40 px label starts at (132 - 40) >> 1 = 46.
            drawText(gfx, new StringBuffer().append(hasBonusA ? "(C)" : "").append("Level ").append(currentLevel + 1).toString(), 132 - measureText(new StringBuffer().append(hasBonusA ? "(C)" : "").append("Level ").append(currentLevel + 1).toString()) >> 1, 5);
            drawFrame(gfx, 0, 154, 54, 22, 0);
            drawFrame(gfx, 78, 154, 54, 22, 0);
            drawBytes(gfx, frames13[0], 86, 158);
            drawBytes(gfx, frames13[1], 8, 158);
        } else if (menuState == 0) {
            // six icons placed on a ring, rotated by lastAction
            drawFrame(gfx, menuX + clipTable[0] - 4, barY + clipTable[1] - 4, 32, 32, 0);
            // Each icon uses ring slot lastAction + k for k = 0, 2, ... 10, wrapped by % 24 on the
            // doubled index. With lastAction 1 the first icon takes pair (-28, -12) and lands at
            // (38, 76). Changing lastAction rotates all six together.
            drawTile(gfx, menuX + clipTable[(lastAction << 1) % 24], barY + clipTable[((lastAction << 1) + 1) % 24], 9, -1);
            drawTile(gfx, menuX + clipTable[(lastAction + 2 << 1) % 24], barY + clipTable[((lastAction + 2 << 1) + 1) % 24], 10, -1);
            drawTile(gfx, menuX + clipTable[(lastAction + 4 << 1) % 24], barY + clipTable[((lastAction + 4 << 1) + 1) % 24], 3, -1);
            drawTile(gfx, menuX + clipTable[(lastAction + 6 << 1) % 24], barY + clipTable[((lastAction + 6 << 1) + 1) % 24], 6, -1);
            drawTile(gfx, menuX + clipTable[(lastAction + 8 << 1) % 24], barY + clipTable[((lastAction + 8 << 1) + 1) % 24], 1, -1);
            // Only this icon gets an extra value, 6 + Enemy.difficulty, instead of -1.
            drawTile(gfx, menuX + clipTable[(lastAction + 10 << 1) % 24], barY + clipTable[((lastAction + 10 << 1) + 1) % 24], 11, 6 + Enemy.difficulty);
            drawFrame(gfx, 2, 152, 128, 24, 0);
            drawBytes(gfx, frames6b[language], 132 - measureBytes(frames6b[language]) >> 1, 156);
        } else if (menuState == 1) {
            drawFrame(gfx, 2, 38, 128, 22, 0);
            drawFrame(gfx, 2, 56, 128, 64, 0);
            drawFrame(gfx, 2, 116, 128, 22, 0);
            drawBytes(gfx, frames13[2], 26, 43);
            // hitCount picks which of the three bottom buttons (0, 1, 2) blinks.
            if (hitCount != 0 || (frameCounter2 & 3) != 0) {
                drawText(gfx, "Ok", 16, 121);
            }
            if (hitCount != 1 || (frameCounter2 & 3) != 0) {
                // ammo selects the wording of the middle button, 0 to 4. Any other value leaves
                // that button blank.
                if (ammo == 0) {
                    drawText(gfx, "Neu", 100 - measureText("Neu") >> 1, 121);
                } else if (ammo == 1) {
                    drawText(gfx, "New", 100 - measureText("New") >> 1, 121);
                } else if (ammo == 2) {
                    drawText(gfx, "Nuovo", 100 - measureText("Nuovo") >> 1, 121);
                } else if (ammo == 3) {
                    drawText(gfx, "Nuevo", 100 - measureText("Nuevo") >> 1, 121);
                } else if (ammo == 4) {
                    drawText(gfx, "Nouvel", 100 - measureText("Nouvel") >> 1, 121);
                }
            }
            if (hitCount != 2 || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, frames13[5], 76, 121);
            }
            loopIndex2 = 0;
            // Four rows 14 px apart starting at y = 60. selectedIndex2 makes one row blink.
            while (loopIndex2 < 4) {
                if (selectedIndex2 != loopIndex2 || (frameCounter2 & 3) != 0) {
                    // Row 3 always shows fixed text rather than a numbered entry from levelFlags.
                    if (loopIndex2 == 3) {
                        drawBytes(gfx, frames13[3], 13, 60 + loopIndex2 * 14);
                    } else if (levelFlags[loopIndex2].length == 0) {
                        drawText(gfx, new StringBuffer().append(loopIndex2 + 1).append(".").toString(), 13, 60 + loopIndex2 * 14);
                        drawBytes(gfx, frames13[8], 25, 60 + loopIndex2 * 14);
                    } else {
                        drawText(gfx, new StringBuffer().append(loopIndex2 + 1).append(".").toString(), 13, 60 + loopIndex2 * 14);
                        drawBytes(gfx, levelFlags[loopIndex2], 25, 60 + loopIndex2 * 14);
                    }
                }
                loopIndex2++;
            }
        } else if (menuState == 2) {
            drawFrame(gfx, -1, 88, 134, 78, 0);
            drawFrame(gfx, -1, 10, 134, 22, 0);
            tileIndex = 0;
            colIndex = 92;
            // character grid: width in low nibble, row flag in next nibble, sheet offset in high byte
            while (colIndex < 162) {
                loopIndex2 = 3;
                while (loopIndex2 < 129 && tileIndex < 59) {
                    if (tileIndex != cursorPos || (frameCounter2 & 3) != 0) {
                        // The glyph width w comes from the low nibble and is centred on loopIndex2
                        // + 4. A glyph 6 wide in column x = 3 is clipped from 7 - 3 = 4.
                        gfx.setClip(loopIndex2 + 4 - ((waveTable[tileIndex] & 15) >> 1), colIndex, waveTable[tileIndex] & 15, 14);
                        // Bits 8 to 15 give the source x; any bit in 4 to 7 moves the source row
                        // from y = 112 to 126.
                        gfx.drawImage(spriteSheet, loopIndex2 + 4 - ((waveTable[tileIndex] & 15) >> 1) - (waveTable[tileIndex] >> 8 & 255), colIndex - (((waveTable[tileIndex] & 240) != 0 ? 14 : 0) + 112), 20);
                    }
                    tileIndex++;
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
            // cursorPos spans 0 to 61.
            if (59 != cursorPos || (frameCounter2 & 3) != 0) {
                gfx.setClip(loopIndex2, colIndex + 2, 10, 8);
                gfx.drawImage(spriteSheet, loopIndex2 - 64, colIndex + 2 - 104, 20);
            }
            loopIndex2 += 14;
            if (60 != cursorPos || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, frames13[4], loopIndex2, colIndex + 1);
            }
            loopIndex2 += 15;
            if (61 != cursorPos || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, frames13[5], loopIndex2, colIndex + 1);
            }
            colIndex = 14;
            // bitBuffer is the entered text, centred at the top of the screen at y = 14.
            loopIndex2 = 132 - measureBytes(bitBuffer) >> 1;
            drawBytes(gfx, bitBuffer, loopIndex2, colIndex);
        } else if (menuState == 3) {
            drawFrame(gfx, 2, 24, 128, 24, 0);
            drawFrame(gfx, 2, 44, 128, 108, 0);
            // In menu 3, language 0 shows the current level's detail page and any other value
            // shows the high-score table.
            if (language == 0) {
                drawBytes(gfx, frames13[6], 8, 29);
                drawText(gfx, new StringBuffer().append("").append(currentLevel + 1).toString(), 124 - measureText(new StringBuffer().append("").append(currentLevel + 1).toString()), 29);
                loopIndex2 = 0;
                while (loopIndex2 < 4) {
                    // Entry i sits at y = 11 + ((86 + 50i) >> 1), that is 54, 79, 104 and 129, 25
                    // px apart.
                    drawFrame(gfx, 7, 11 + (76 + 50 * loopIndex2 >> 1), 24, 24, -1);
                    // directionTable holds four codes per level at (currentLevel << 2) + i. Each
                    // code picks both the dialogData text and the icon case below.
                    drawBytes(gfx, dialogData[directionTable[(currentLevel << 2) + loopIndex2]], 41, 11 + (86 + 50 * loopIndex2 >> 1));
                    // The icon is drawn only when bit i of the level's odd boardState entry is
                    // set. This line reads boardState without the null test used on the map.
                    if ((boardState[1][(currentLevel << 1) + 1] >> loopIndex2 & 1) != 0) {
                        switch (directionTable[(currentLevel << 2) + loopIndex2]) {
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
                drawBytes(gfx, frames13[7], 132 - measureText("Highscore") >> 1, 29);
                loopIndex2 = 0;
                while (loopIndex2 < 6) {
                    drawText(gfx, new StringBuffer().append(loopIndex2 + 1).append(".").toString(), 11, 10 + (80 + 32 * loopIndex2 >> 1));
                    // A rank counts as filled when the second score byte is nonzero; otherwise the
                    // placeholder text is shown.
                    if (cachedFrames[(loopIndex2 << 1) + 1][1] != 0) {
                        // score is stored as two bytes, high byte first
                        colIndex = (cachedFrames[(loopIndex2 << 1) + 1][0] & 255) << 8 | cachedFrames[(loopIndex2 << 1) + 1][1] & 255;
                        drawBytes(gfx, cachedFrames[loopIndex2 << 1], 21, 10 + (80 + 32 * loopIndex2 >> 1));
                        // Scores are right-aligned to x = 121; rows are 16 px apart from y = 50.
                        drawText(gfx, new StringBuffer().append("").append(colIndex).toString(), 121 - measureText(new StringBuffer().append("").append(colIndex).toString()), 10 + (80 + 32 * loopIndex2 >> 1));
                    } else {
                        drawBytes(gfx, frames13[8], 21, 10 + (80 + 32 * loopIndex2 >> 1));
                    }
                    loopIndex2++;
                }
            }
        } else if (menuState == 4) {
            drawProgressBar(gfx, barY);
        } else if (menuState == 5) {
            // Three difficulty options at y = 64, 80 and 96 in a 48x56 box; the current
            // Enemy.difficulty blinks.
            colIndex = 60;
            drawFrame(gfx, 42, colIndex, 48, 56, 0);
            colIndex += 4;
            if (Enemy.difficulty != 0 || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, frames13[9], 132 - measureBytes(frames13[9]) >> 1, colIndex);
            }
            colIndex += 16;
            if (Enemy.difficulty != 1 || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, frames13[10], 132 - measureBytes(frames13[10]) >> 1, colIndex);
            }
            colIndex += 16;
            if (Enemy.difficulty != 2 || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, frames13[11], 132 - measureBytes(frames13[11]) >> 1, colIndex);
            }
        } else if (menuState == 6) {
            drawPanel(gfx);
        } else if (menuState == 7) {
            drawFrame(gfx, 2, 69, 128, 38, 0);
            drawBytes(gfx, frames13[12], 132 - measureBytes(frames13[12]) >> 1, 76);
            // Here language serves as the selected option, 0 or 1. (68 - w) >> 1 centres the first
            // choice at x = 34, and (196 - w) >> 1 centres the second at x = 98.
            if (language != 0 || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, bannerTexts[4], 68 - measureBytes(bannerTexts[4]) >> 1, 90);
            }
            if (language != 1 || (frameCounter2 & 3) != 0) {
                drawBytes(gfx, bannerTexts[5], 196 - measureBytes(bannerTexts[5]) >> 1, 90);
            }
        }
        // Drawn last so the popup covers whatever the selected menu painted.
        if (errorCode > -1) {
            drawItemPopup(gfx);
        }
    }

    // help pages; the page shown is chosen by language
    private static final void drawPanel(Graphics g) {
        // Every page shares a title frame, a 16 px side bar and a body frame. language values
        // other than 0 to 6 show only these and the marker.
        drawFrame(g, 2, 24, 128, 24, 0);
        drawFrame(g, 114, 44, 16, 108, 0);
        drawFrame(g, 2, 44, 118, 108, 0);
        // A 4x4 marker on the side bar moves 16 px down per page: page 0 at y = 48, page 6 at y =
        // 144.
        g.setClip(121, 14 + 16 * language + 34, 4, 4);
        g.drawImage(spriteSheet, 4, 14 + 16 * language + 34 - 84, 20);
        if (language == 0) {
            // Page 0 lists three text pairs 20 px apart, with right-hand values aligned to end at
            // x = 116, and ends with a fixed "9".
            drawBytes(g, frames34[0], 132 - measureBytes(frames34[0]) >> 1, 29);
            drawBytes(g, frames34[1], 6, 61);
            drawBytes(g, frames34[2], 116 - measureBytes(frames34[2]), 61);
            drawBytes(g, frames34[3], 6, 81);
            drawBytes(g, frames34[4], 116 - measureBytes(frames34[4]), 81);
            drawBytes(g, frames34[5], 6, 101);
            drawBytes(g, frames34[6], 116 - measureBytes(frames34[6]), 101);
            drawBytes(g, frames34[33], 6, 121);
            drawText(g, "9", 116 - measureText("9"), 121);
            return;
        }
        if (language == 3) {
            drawBytes(g, frames34[7], 132 - measureBytes(frames34[7]) >> 1, 29);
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
            // This line's x is taken from the width of the literal "Zielart", not from the
            // frames34 entry drawn beside it.
            g.drawLine(116 - measureText("Zielart") + 8, 85, 116 - measureText("Zielart") + 8, 93);
            drawBytes(g, frames34[8], 6, 93);
            drawBytes(g, frames34[9], 32, 117);
            drawBytes(g, frames34[10], 116 - measureBytes(frames34[10]), 93);
            return;
        }
        if (language == 4) {
            drawBytes(g, frames34[11], 132 - measureBytes(frames34[11]) >> 1, 29);
            g.setClip(6, 66, 16, 16);
            g.drawImage(spriteSheet, -122, 50, 20);
            drawBytes(g, frames34[12], 116 - measureBytes(frames34[12]), 66);
            g.setClip(6, 90, 16, 16);
            g.drawImage(spriteSheet, -170, 42, 20);
            drawBytes(g, frames34[13], 116 - measureBytes(frames34[13]), 90);
            g.setClip(6, 114, 16, 16);
            g.drawImage(spriteSheet, -170, 50, 20);
            drawBytes(g, frames34[14], 116 - measureBytes(frames34[14]), 114);
            return;
        }
        if (language == 5) {
            drawBytes(g, frames34[15], 132 - measureBytes(frames34[15]) >> 1, 29);
            g.setClip(6, 66, 16, 16);
            g.drawImage(spriteSheet, -170, 50, 20);
            drawBytes(g, frames34[16], 116 - measureBytes(frames34[16]), 66);
            g.setClip(6, 90, 16, 16);
            g.drawImage(spriteSheet, -170, -6, 20);
            drawBytes(g, frames34[17], 116 - measureBytes(frames34[17]), 90);
            g.setClip(6, 114, 16, 16);
            g.drawImage(spriteSheet, -170, 34, 20);
            drawBytes(g, frames34[18], 116 - measureBytes(frames34[18]), 114);
            return;
        }
        if (language == 6) {
            drawBytes(g, frames34[19], 132 - measureBytes(frames34[19]) >> 1, 29);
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
            EnemyType.drawSprite(g, 1, loopIndex2, 6, 55);
            drawBytes(g, frames34[20], 116 - measureBytes(frames34[20]), 55);
            EnemyType.drawSprite(g, 2, loopIndex2, 6, 73);
            drawBytes(g, frames34[21], 116 - measureBytes(frames34[21]), 73);
            EnemyType.drawSprite(g, 3, loopIndex2, 6, 91);
            drawBytes(g, frames34[22], 116 - measureBytes(frames34[22]), 91);
            EnemyType.drawSprite(g, 4, loopIndex2, 6, 109);
            drawBytes(g, frames34[23], 116 - measureBytes(frames34[23]), 109);
            EnemyType.drawSprite(g, 5, loopIndex2, 6, 127);
            drawBytes(g, frames34[24], 116 - measureBytes(frames34[24]), 127);
            // Only this page sets redraw, as its sprites change with frameCounter while the other
            // pages are static.
            redraw = true;
            return;
        }
        if (language == 1) {
            drawBytes(g, frames34[25], 132 - measureBytes(frames34[25]) >> 1, 29);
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
            drawBytes(g, frames34[26], 13, 93);
            drawBytes(g, frames34[27], 45, 117);
            drawBytes(g, frames34[28], 116 - measureBytes(frames34[28]), 117);
            return;
        }
        if (language == 2) {
            drawBytes(g, frames34[29], 132 - measureBytes(frames34[29]) >> 1, 29);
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
            drawBytes(g, frames34[30], (132 - measureBytes(frames34[30]) >> 1) - 3, 48);
            drawBytes(g, frames34[31], (132 - measureBytes(frames34[31]) >> 1) - 3, 64);
            drawBytes(g, frames34[32], (132 - measureBytes(frames34[32]) >> 1) - 3, 131);
        }
    }
}
