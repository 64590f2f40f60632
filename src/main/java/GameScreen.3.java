/*
 * Runs the whole game on one thread. A fixed 25 ms frame loop reads a shared bit set of held keys,
 * advances whichever screen gameState selects, and repaints only when some step has set redraw.
 * During play the work is spread over four frames in turn: effects, a scripted list of level
 * commands with a unit update, a wobble animation, and a pre-wave countdown or tower ticks. Menus,
 * the title screen and first-time setup are state machines keyed on menuState, with the
 * highlighted option held in language. Longer work runs on a separate thread executing gameLoop,
 * with nextLevel set just before each start, while gameState 4 shows a blinking screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Draws into the GameCanvas buffer through gfx and shows the result with flushGraphics once per
 * redrawn frame; as a Runnable it is the body of the thread stored in gameThread.
 */
final class GameScreen extends GameCanvas implements Runnable {
   
   /**
    * Bit set of held keys read every frame: 1 moves up, 2 down, 4 left, 8 right, 16 selects, 32
    * goes back and 64 marks the unit under the cursor. Handlers clear 16, 32 and 64 after acting,
    * so one press acts only once.
    */
   private static byte        keyFlags      = 0;
   /**
    * Time of the last accepted press. Further directional presses are ignored until more than 300
    * ms have passed, and the splash screen in state 8 also uses it as the start of its 2000 ms
    * timeout.
    */
   private static long        lastKeyTime   = 0L;

   private static Random      random        = new Random(System.currentTimeMillis());
   /**
    * Number appended to "TDSave" to name the save record. A value of -1 means no slot, and the
    * continue option then refuses with errorCode 9.
    */
   private static byte        saveSlot      = -1;
   private static byte[][]    boardState    = null;
   private static boolean     gameLoaded    = false;

   /**
    * run keeps looping only while this equals the running thread, so assigning another thread or
    * null ends the loop after the current frame. volatile makes that change visible to the loop
    * thread.
    */
   private volatile Thread    gameThread    = null;

   private static long        frameTime     = 0L;
   private static long        elapsedTime   = 0L;
   private static long        frameCounter  = 0L;
   /**
    * Selects the screen handled each frame. It starts at 9, the first-time choices, which lead to
    * the splash state 8.
    */
   private static byte        gameState     = 9;
   private static boolean     idle          = true;

   /**
    * animDir and animStep together make a small back-and-forth offset, stepped every fourth frame
    * between -2 and 2.
    */
   private byte               animDir       = 1;
   private byte               animStep      = 0;
   /**
    * Direction bits of the last move (8 right, 4 left, 2 down, 1 up). While the position sits
    * between cells, these bits decide which way it keeps stepping.
    */
   private byte               cursor        = 2;

   /**
    * Cursor position in pixels. Cells are 16 pixels wide, so playerX >> 4 is the column, and a
    * value whose low four bits are zero lies exactly on a cell.
    */
   private static int         playerX       = 0;
   private static int         playerY       = 0;
   /**
    * Checked before the build option is allowed; cleared after each build and set after a sale.
    */
   private boolean            canBuild      = false;
   protected static Enemy[]   actors        = null;
   protected static byte      cellSize      = 10;
   private static byte        maxLevel      = 10;
   private static byte        bonus2        = 0;
   protected static short     baseScore     = 10;
   private static byte        energyMax     = 10;
   private static byte        count         = 0;
   private static boolean     hasUpgrade    = false;
   protected static byte      bonusPercent  = 100;
   private static short       bonus         = 0;
   protected static boolean   flagA         = true;
   private static short       bestTime      = 0;
   private static boolean     firstRun      = true;
   protected static int       coins         = 0;
   private static int         builtMask     = 0;
   private static Tower[]     enemies       = null;
   private static Tower[]     items         = null;
   private static short       lives         = 0;
   private static byte        mode          = 0;
   private static byte        pageIndex     = 0;
   private static byte        hitCount      = 0;
   private static byte        gold          = 0;
   private static byte        stage         = 0;
   /**
    * Countdown to the start of spawning, decremented once every four frames. Spawning needs it at
    * zero or below, and reaching zero from above sets loadingData.
    */
   private static short       frameCounter2 = 0;
   private static short       highScore     = 255;
   private static String      statusText    = "";
   /**
    * cursorX and cursorY hold the spawn cell; both are shifted left by 4 to get pixels.
    */
   private static byte        cursorX       = 0;
   private static byte        cursorY       = 0;
   private static byte        selectedIndex = 0;
   /**
    * Level script rows. Byte 0 of each row is an opcode and the following bytes are its arguments;
    * rows are read at index experience.
    */
   private static byte[][]    levelFlags    = null;
   private static int         experience     = 0;
   /**
    * While true, the script runs row after row within a single frame; the opcodes that must wait
    * clear it.
    */
   private static boolean     levelComplete  = false;
   private static boolean     loadingData    = false;
   /**
    * Delay before the script resumes; when it counts down to zero, levelComplete is set again if
    * rows remain.
    */
   private static byte        phase         = 0;

   private final Graphics     gfx           = getGraphics();
   private static int         cameraX       = 0;
   private static int         cameraY       = 0;
   protected static boolean   redraw        = false;
   private static int         loopIndex     = 0;
   private static Image       backgroundImage = null;
   private static int         bgX           = 0;
   private static int         bgY           = 0;
   protected static int       mapWidth      = 0;
   private static int         mapHeight     = 0;
   private static byte        currentLevel  = 0;
   private static int         loopIndex2    = 0;
   private static int         colIndex      = 0;
   private static byte        selectedIndex2= 0;
   /**
    * Tower types offered by the build menu, indexed by the highlighted option.
    */
   private static byte[]      buildList     = new byte[0];
   private static byte        menuState     = 0;
   /**
    * Index of the highlighted option in whatever menu is open; every menu state reuses it.
    */
   private static byte        language      = 0;
   private static byte        ammo          = 0;
   private static byte[]      dataBuffer    = null;
   private static byte        drawMode      = 1;
   private static int         menuXPx       = 66;
   private static int         barYPx        = 88;
   /**
    * Above -1 while a menu carousel move is still animating; stepCursor advances it and input
    * waits until it finishes.
    */
   private static byte        pendingAction = -1;
   private static byte        animPhase     = 0;
   private static byte        lastAction    = 0;
   /**
    * hitSprite and hitItem index enemies and items for whatever lies under the cursor, or hold -1
    * for nothing.
    */
   private static byte        hitSprite     = -1;
   private static byte        hitItem       = -1;
   private static boolean     gameOver      = false;
   private static byte        dirtyFlag      = -1;
   private static byte        hoveredItem    = -1;
   private static int         loadCount      = 0;
   private static byte[]      bitBuffer      = null;
   private static byte[][]    frames6a  = new byte[6][0];
   private static byte[][]    frames5  = new byte[5][0];
   private static byte[][]    creditLines   = new byte[29][0];
   /**
    * A value other than -1 makes the title screen draw a popup; the menus set codes such as 5 when
    * baseScore is too low.
    */
   private static byte        errorCode      = -1;
   private static byte        blinkTimer     = 0;

   private static Effect[]    effects        = null;
   private static int         frameTimer     = 0;
   private static String      codeText       = null;
   /**
    * Horizontal scroll counter for the current credit line on the title screen.
    */
   private static short       highScore2     = 0;
   private static boolean     hasBonusA      = false;
   private static boolean     gameOver2      = false;

   private static byte        bonusB        = 0;
   private static int         animTimerG    = 0;
   private static int         animTimerH    = 0;
   private static int         difficulty    = 60;
   /**
    * Set just before each start of the gameLoop thread.
    */
   private static byte        nextLevel      = 0;

   private Runnable gameLoop = new GameLoopTask(this);

   /**
    * Each pass handles one frame. It stamps frameTime, counts the frame, runs the gameState
    * handler, repaints if redraw was set, then sleeps the rest of the 25 ms budget. A handler's
    * break leaves the state switch, not the loop.
    */
   public final void run() {
      GameScreen screen;
      try {
         while(this.gameThread == Thread.currentThread()) {
            frameTime = System.currentTimeMillis();
            ++frameCounter;
            switch(gameState) {
            case 0:
               // Spawns only on the frame where frameCounter & 3 is 1, after the countdown has run
               // out and while hitCount enemies remain. selectedIndex counts those frames down to
               // the next spawn.
               if(hitCount > 0 && frameCounter2 <= 0 && (frameCounter & 3L) == 1L) {
                  --selectedIndex;
                  if(selectedIndex <= 0) {
                     // Spawns at the spawn cell in pixels; for example, cell (3, 5) becomes (48,
                     // 80). After each spawn the gap is reset from Enemy.getSpeedStep.
                     register(new Enemy(cursorX << 4, cursorY << 4), false);
                     --hitCount;
                     selectedIndex = Enemy.getSpeedStep();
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
                  if(phase > 0) {
                     --phase;
                     // The script resumes only when the delay reaches zero and unread rows remain.
                     levelComplete = phase <= 0 && levelFlags != null && experience < levelFlags.length;
                  }

                  // Executes rows while levelComplete stays true. Opcodes 8, 33 and 34 let the
                  // next row run in the same frame, while 3, 14 and 32 clear the flag and stop.
                  // Unknown opcodes are skipped, and experience advances after every row.
                  while(levelComplete && levelFlags != null && experience < levelFlags.length) {
                     switch(levelFlags[experience][0]) {
                     case 3:
                        loadCount = 0;
                        bitBuffer = null;
                        // Story opcode. Bytes 1 and 2 form a big-endian record number; for
                        // example, 0x01 and 0x02 give 258. The & 255 stops the bytes being read as
                        // negative values. If advanceStreamPos succeeds, the story screen (state
                        // 1) takes over.
                        bitBuffer = loadRecord("TTD_STORY", ((levelFlags[experience][1] & 255) << 8) | (levelFlags[experience][2] & 255));
                        animTimerG = 0;
                        gameState = (byte)(advanceStreamPos()?1:0);
                        levelComplete = false;
                        redraw = true;
                        break;
                     case 8:
                        // Sets the pre-wave countdown length from the unsigned byte 1. When
                        // Enemy.difficulty is 2 it is cut by 50 and floored at 1; for example, 40
                        // becomes -10 and then 1.
                        highScore = (short)(levelFlags[experience][1] & 255);
                        if(Enemy.difficulty == 2) {
                           highScore = (short)(highScore - 50);
                           if(highScore < 1) {
                              highScore = 1;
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
                           ou.writeShort(baseScore);
                           ou.writeByte(cellSize);
                           ou.writeByte(maxLevel);
                           ou.writeByte(bonus2);
                           ou.writeByte(stage);
                           ou.writeShort(highScore);
                           ou.writeInt(experience);
                           ou.writeByte(cursorX);
                           ou.writeByte(cursorY);
                           ou.writeByte(Enemy.bountyBonus);
                           ou.writeByte(Enemy.critBonus);
                           ou.writeByte(bonusPercent);
                           // Towers are written with a count first, then from the last index to
                           // the first. An empty slot is a single 255 byte; otherwise the record
                           // holds type, x, y, level, then length-prefixed aura shorts and slot
                           // bytes, each also in reverse order, with a length of 0 written for a
                           // null array.
                           ou.writeByte(enemies.length);
                           int offset = enemies.length - 1;

                           while(offset != -1) {
                              if(enemies[offset] == null) {
                                 ou.writeByte(255);
                              } else {
                                 ou.writeByte(enemies[offset].type);
                                 ou.writeInt(enemies[offset].x);
                                 ou.writeInt(enemies[offset].y);
                                 ou.writeByte(enemies[offset].level);
                                 if(enemies[offset].auras == null) {
                                    ou.writeByte(0);
                                 } else {
                                    ou.writeByte(enemies[offset].auras.length);
                                    int auraIndex = enemies[offset].auras.length - 1;
      
                                    while(auraIndex != -1) {
                                       ou.writeShort(enemies[offset].auras[auraIndex]);
                                       --auraIndex;
                                    }
                                 }
      
                                 if(enemies[offset].slots == null) {
                                    ou.writeByte(0);
                                 } else {
                                    ou.writeByte(enemies[offset].slots.length);
                                    int slotIndex = enemies[offset].slots.length - 1;
      
                                    while(slotIndex != -1) {
                                       ou.writeByte(enemies[offset].slots[slotIndex]);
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
                                 ou.writeByte(items[offset].slot);
                                 ou.writeBoolean(items[offset].active);
                              }
                              --offset;
                           }
         
                           ou.writeBoolean(hasBonusA);
                           ou.writeBoolean(gameOver2);
                           ou.writeShort(bonus);
                           ou.writeBoolean(flagA);
                           ou.writeInt(coins);
                           ou.writeInt(builtMask);
                           ou.writeBoolean(firstRun);
                           ou.writeShort(bestTime);
         
                           // The old record is deleted before the new one is written under the
                           // same name.
                           deleteRecord("TDSave" + saveSlot);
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
                        ++stage;
                        mode = levelFlags[experience][2];
                        pageIndex = levelFlags[experience][3];
                        // The wave value is a little-endian short from bytes 4 and 5; for example,
                        // 0x2C and 0x01 give 300.
                        lives = (short)(levelFlags[experience][4] & 255);
                        lives = (short)(lives | ((levelFlags[experience][5] & 255) << 8));
                        hitCount = levelFlags[experience][6];
                        loadStage(lives);

                        // Loads the path for this wave from the spawn cell and the mode and page
                        // bytes; frameCounter2 then starts the pre-wave countdown.
                        Enemy.loadSpriteAndPath(cursorX, cursorY, mode, pageIndex);
                        frameCounter2 = highScore;
                        levelComplete = false;
                        // Spending sets firstRun false, so bestTime counts the waves reached with
                        // no purchase since the previous wave began. The flag is then reset for
                        // the new wave.
                        if(firstRun) {
                           ++bestTime;
                        }
                        firstRun = true;
                        // Builds the status label; for example, stage 3, gold 0 and 12 spawns give
                        // "3-0(12)".
                        statusText = "" + stage + "-" + gold + "(" + hitCount + ")";
                        break;
                     case 32:
                        finishLevel(levelFlags[experience][1] & 255, false);
                        levelComplete = false;
                        break;
                     case 33:
                        loopIndex = items.length - 1;

                        while(loopIndex != -1) {
                           // The low four bits of byte 1 pick the item slot and bit 7 gives the
                           // new active state; for example, 0x83 activates slot 3. Only the first
                           // matching item is changed.
                           if(items[loopIndex].slot == (levelFlags[experience][1] & 15)) {
                              items[loopIndex].setActive((levelFlags[experience][1] & 128) != 0);
                              redraw = true;
                              break;
                           }
                           --loopIndex;
                        }
                        break;
                     case 34:
                        // Moves the spawn cell. During stage 0 the view also scrolls to it.
                        cursorX = (byte)levelFlags[experience][1];
                        cursorY = (byte)levelFlags[experience][2];
                        if(stage == 0) {
                           clampScroll(cursorX << 4, cursorY << 4);
                        }
                        break;
                     }
   
                     ++experience;
                  }

                  // Ticks every item and updates every live unit. Empty unit slots are null and
                  // skipped, while items are assumed present.
                  loopIndex = items.length - 1;

                  while(loopIndex != -1) {
                     items[loopIndex].tick();
                     --loopIndex;
                  }

                  loopIndex = actors.length - 1;

                  while(loopIndex != -1) {
                     if(actors[loopIndex] != null) {
                        actors[loopIndex].update();
                     }
                     --loopIndex;
                  }

                  // When cellSize has dropped to zero or below, the level ends through finishLevel
                  // with the true flag.
                  if(cellSize <= 0) {
                     finishLevel(currentLevel, true);
                  }
                  sortTasks();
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
                  if(loadingData) {
                     loopIndex = enemies.length - 1;
   
                     while(loopIndex != -1) {
                        if(enemies[loopIndex] != null) {
                           enemies[loopIndex].tick();
                        }
                        --loopIndex;
                     }
                     break;
                  }

                  if(frameCounter2 > 0) {
                     --frameCounter2;
                     if(frameCounter2 <= 0) {
                        loadingData = true;
                     }
                     redraw = true;
                  }
               }

               // New moves start only when the cursor is exactly on a cell and no script rows are
               // pending. Only one input is taken per frame, checked in order: select, mark,
               // right, left, down, up.
               if((playerX & 15) == 0 && (playerY & 15) == 0 && !levelComplete) {
                  if((keyFlags & 16) != 0 && gameState == 0) {
                     // Select opens the menu that matches what lies under the cursor: the tower
                     // menu (5), the clear-item menu (6) for an active item, or the general menu
                     // (1). drawMode sets the number of options shown, so the general menu has
                     // four options only with hasUpgrade.
                     gameState = 2;
                     if(hitSprite != -1) {
                        menuState = 5;
                        filterCandidates();

                        drawMode = (byte)(dataBuffer != null?3:2);
                        setCursorIndex(1);
                     } else {
                        if(hitItem != -1 && items[hitItem].active) {
                           menuState = 6;
                           drawMode = 2;
                           setCursorIndex(1);
                        } else {
                           menuState = 1;
                           drawMode = (byte)(hasUpgrade?4:3);
                           setCursorIndex(0);
                        }
                     }

                     // The mask -17 clears bit 16, so one press opens the menu only once.
                     keyFlags = (byte)(keyFlags & -17);
                     redraw = true;
                     break;
                  } else if((keyFlags & 64) != 0 && gameState == 0) {
                     // Marks the tower or item under the cursor; gameOver is true only when
                     // something is there. Selling or clearing that same target later clears the
                     // flag.
                     gameOver = hitItem != -1 || hitSprite != -1;
                     hoveredItem = hitItem;
                     dirtyFlag = hitSprite;

                     keyFlags = (byte)(keyFlags & -65);
                     redraw = true;
                     break;
                  } else if((keyFlags & 8) != 0 && playerX >> 4 < mapWidth - 2) {
                     playerX += 4;
                     cursor = 8;
                     moveCursor(1, 0);
                     clampViewport();
                     // The background offsets wrap the camera position by the 176 by 192
                     // background size; for example, cameraX 200 gives bgX 24.
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                     break;
                  } else if((keyFlags & 4) != 0 && playerX >> 4 > 0) {
                     playerX -= 4;
                     cursor = 4;
                     moveCursor(-1, 0);
                     clampViewport();
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                     break;
                  } else if((keyFlags & 2) != 0 && playerY >> 4 < mapHeight - 2) {
                     playerY += 4;
                     cursor = 2;
                     moveCursor(0, 1);
                     clampViewport();
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                     break;
                  } else if((keyFlags & 1) != 0 && playerY >> 4 > 0) {
                     playerY -= 4;
                     cursor = 1;
                     moveCursor(0, -1);
                     clampViewport();
                     bgX = cameraX % 176;
                     bgY = cameraY % 192;
                     redraw = true;
                  }
                  break;
               } else {
                  // Finishes a move between cells 4 pixels per frame, in the direction held in
                  // cursor; for example, with cursor 8 and playerX 36, the values 40, 44 and 48
                  // follow.
                  if((playerX & 15) != 0) {
                     playerX += (cursor & 8) == 0?-4:4;
                     redraw = true;
                  } else if((playerY & 15) != 0) {
                     playerY += (cursor & 2) == 0?-4:4;
                     redraw = true;
                  }

                  if(redraw) {
                     // Looks up what is under the cursor only after it lands on a cell, which
                     // refreshes hitSprite and hitItem for the next select.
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
               if((keyFlags & 16) != 0) {
                  if(advanceStreamPos()) {
                     gameState = 1;
                  } else {
                     levelComplete = levelFlags != null && experience < levelFlags.length;
                     gameState = 0;
                  }

                  keyFlags = (byte)(keyFlags & -17);
                  redraw = true;
               }
               break;
            case 2:
               screen = this;
               // While the carousel animates, input is ignored. Menus with four or more options
               // advance only on even frames, so their animation runs at half speed.
               if(pendingAction > -1) {
                  if(drawMode >= 4 && (frameCounter & 1L) != 0L) {
                     break;
                  }
                  stepCursor();
                  redraw = true;
                  break;
               }

               // Directional keys accept a press only after the 300 ms throttle. Most menus use
               // left and right; menuStates 9 and 14 use up and down instead, and menuState 15
               // maps left and right to volume.
               if((keyFlags & 15) != 0 && frameTime - lastKeyTime > 300L) {
                  if(menuState != 9 && menuState != 14) {
                     if((keyFlags & 8) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState != 15) {
                           startMoveDown();
                        } else {
                           volumeUp();
                        }
                        redraw = true;
                        break;
                     } else if((keyFlags & 4) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState != 15) {
                           startMoveUp();
                        } else {
                           volumeDown();
                        }
                        redraw = true;
                     }
                     break;
                  } else {
                     if((keyFlags & 1) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 9) {
                           // Steps backward through dataBuffer with wraparound: adding length - 1
                           // before the modulo keeps the index non-negative. For example, index 0
                           // with length 3 goes to 2.
                           selectedIndex2 = (byte)((selectedIndex2 + dataBuffer.length - 1) % dataBuffer.length);
                        } else if(language > 0) {
                           --language;
                        } else {
                           language = 6;
                        }
                        redraw = true;
                        break;
                     }

                     if((keyFlags & 2) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 9) {
                           selectedIndex2 = (byte)(++selectedIndex2 % dataBuffer.length);
                        } else if(language < 6) {
                           ++language;
                        } else {
                           language = 0;
                        }
                        redraw = true;
                     }
                     break;
                  }
               }

               if((keyFlags & 16) != 0) {
                  switch(menuState) {
                  case 1:
                     // Build needs canBuild, a non-empty buildList and count below energyMax; the
                     // failures set error codes 0, 1 and 4.
                     if(language == 0) {
                        if(!screen.canBuild) {
                           errorCode = 0;
                           break;
                        }

                        if(buildList.length == 0) {
                           errorCode = 1;
                           break;
                        }

                        if(count >= energyMax) {
                           errorCode = 4;
                           break;
                        }

                        drawMode = 2;
                        menuState = 12;

                        setCursorIndex(0);
                     } else if(language == 1) {
                        drawMode = 4;
                        setCursorIndex(0);
                        menuState = 4;
                     } else if(language == 2 && !loadingData && frameCounter2 != 0) {
                        drawMode = 2;
                        setCursorIndex(1);
                        menuState = 2;
                     } else if(language == 3) {
                        if(!hasUpgrade) {
                           errorCode = 6;
                           break;
                        }

                        drawMode = 4;
                        setCursorIndex(0);
                        menuState = 10;
                     }
                     break;
                  case 2:
                     // Confirming the early start adds the countdown ticks that remain to bonus;
                     // for example, 120 ticks left adds 120. It then starts the wave at once.
                     if(language == 0) {
                        if(frameCounter2 > 0) {
                           bonus += frameCounter2;
                        }

                        frameCounter2 = 0;
                        loadingData = true;
                     }

                     menuState = 0;
                     gameState = 0;
                     break;
                  case 3:
                     menuState = 0;
                     if(language == 0) {
                        gameState = 4;
                        idle = false;
                        // Option 0 hands over to the gameLoop thread with nextLevel 1, while the
                        // blinking wait screen (state 4) runs here.
                        nextLevel = 1;
                        new Thread(screen.gameLoop).start();
                     } else {
                        gameState = 0;
                     }
                     break;
                  case 4:
                     if(language == 1) {
                        menuState = 14;
                        language = 0;
                     } else if(language == 2) {
                        drawMode = 2;
                        setCursorIndex(1);
                        menuState = 3;
                     } else if(language == 0) {
                        menuState = 15;
                     } else if(language == 3) {
                        drawMode = 2;
                        setCursorIndex(1);
                        menuState = 11;
                     }
                     break;
                  case 5:
                     if(language == 2) {
                        if(hitSprite != -1 && hitSprite < enemies.length && enemies[hitSprite] != null) {
                           if(dataBuffer == null) {
                              errorCode = 2;
                              break;
                           }

                           // The slot menu has one option per slot of the selected tower, and it
                           // needs a non-null dataBuffer.
                           drawMode = (byte)enemies[hitSprite].slots.length;
                           setCursorIndex(0);
                           menuState = 8;
                        }
                     } else if(language == 1) {
                        if(hitSprite == -1 || hitSprite >= enemies.length || enemies[hitSprite] == null || !enemies[hitSprite].canUpgrade()) {
                           errorCode = 3;
                           break;
                        }

                        // The price of the next level is scaled by bonusPercent with integer
                        // division; for example, a price of 40 at 90 percent costs 36. The upgrade
                        // is applied now as a preview and is charged or undone in menuState 7.
                        if(Tower.templates[enemies[hitSprite].type][enemies[hitSprite].level + 1].price * bonusPercent / 100 > baseScore) {
                           errorCode = 5;
                           break;
                        }

                        if(enemies[hitSprite].kind == 1) {
                           updateDepth();
                        }
                        enemies[hitSprite].upgrade();
                        drawMode = 2;
                        setCursorIndex(1);
                        menuState = 7;
                     } else if(language == 0) {
                        drawMode = 2;
                        setCursorIndex(1);
                        menuState = 6;
                     }
                     break;
                  case 6:
                     if(language == 0) {
                        if(hitItem != -1) {
                           // Clearing an item costs its scaled price. The item is deactivated,
                           // removed and replaced by an effect at the cursor centre, which is 16
                           // pixels in.
                           if(items[hitItem].price * bonusPercent / 100 > baseScore) {
                              errorCode = 5;
                           } else {
                              if(hitItem == hoveredItem) {
                                 gameOver = false;
                              }

                              baseScore = (short)(baseScore - items[hitItem].price * bonusPercent / 100);
                              firstRun = false;
                              drawScoreDisplay(baseScore);
                              items[hitItem].setActive(false);
                              remove(items[hitItem], true);
                              addEntity(new Effect(playerX + 16, playerY + 16, (byte)6));
                              screen.findTarget();
                           }
                        }

                        if(hitSprite != -1 && hitSprite < enemies.length && enemies[hitSprite] != null) {
                           if(hitSprite == dirtyFlag) {
                              gameOver = false;
                           }

                           // Selling adds computeSellPrice to baseScore, removes the tower and
                           // frees the cell for building. For towers of kind 1, updateDepth runs
                           // first.
                           baseScore = (short)(baseScore + enemies[hitSprite].computeSellPrice());

                           drawScoreDisplay(baseScore);
                           if(enemies[hitSprite].kind == 1) {
                              updateDepth();
                           }
                           remove(enemies[hitSprite], false);
                           addEntity(new Effect(playerX + 16, playerY + 16, (byte)6));
                           screen.findTarget();
                           screen.canBuild = true;
                        }
                     }

                     menuState = 0;
                     dataBuffer = null;
                     gameState = 0;
                     break;
                  case 7:
                     if(hitSprite != -1 && hitSprite < enemies.length && enemies[hitSprite] != null) {
                        // Option 1 undoes the previewed upgrade. Any other option pays the tower's
                        // price, read after the upgrade and scaled by bonusPercent.
                        if(language == 1) {
                           enemies[hitSprite].downgrade();
                        } else {
                           baseScore = (short)(baseScore - enemies[hitSprite].price * bonusPercent / 100);
                           firstRun = false;
                           drawScoreDisplay(baseScore);
                        }
                     }

                     if(enemies[hitSprite].kind == 1) {
                        applyOthersToSelected();
                     }

                     menuState = 0;
                     dataBuffer = null;
                     gameState = 0;
                     break;
                  case 8:
                     menuState = 9;
                     selectedIndex2 = 0;
                     break;
                  case 9:
                     // The cost of the chosen slot entry is the unsigned byte at row id * 5,
                     // column 1 of Tower.levelData. The slot picked earlier is passed as language,
                     // and the menu returns to 8 so that more slots can be filled.
                     if((Tower.levelData[dataBuffer[selectedIndex2] * 5][1] & 255) <= baseScore) {
                        if(enemies[hitSprite].kind == 1) {
                           updateDepth();
                        }
                        enemies[hitSprite].assignSlot(dataBuffer[selectedIndex2], language);
                        if(enemies[hitSprite].kind == 1) {
                           applyOthersToSelected();
                        }
                        baseScore = (short)(baseScore - (Tower.levelData[dataBuffer[selectedIndex2] * 5][1] & 255));
                        firstRun = false;
                        drawScoreDisplay(baseScore);
                        menuState = 8;
                     } else {
                        errorCode = 5;
                     }
                     break;
                  case 10:
                     if(language == 0) {
                        // Global upgrades. bountyBonus costs 25 and stops at 4. critBonus costs
                        // 14, adds 15 and raises evasion, until it reaches 110. A discount costs
                        // 25 and lowers bonusPercent by 10, down to 60. Code 8 means the upgrade
                        // is at its maximum.
                        if(Enemy.bountyBonus < 4) {
                           if(baseScore >= 25) {
                              baseScore -= 25;
                              ++Enemy.bountyBonus;
                           } else {
                              errorCode = 5;
                           }
                        } else {
                           errorCode = 8;
                        }
                     } else if(language == 1) {
                        if(Enemy.critBonus < 110) {
                           if(baseScore >= 14) {
                              baseScore -= 14;
                              Enemy.critBonus += 15;
                              ++Enemy.evasion;
                           } else {
                              errorCode = 5;
                           }
                        } else {
                           errorCode = 8;
                        }
                     } else if(language == 2) {
                        if(bonusPercent > 60) {
                           if(baseScore >= 25) {
                              baseScore -= 25;
                              bonusPercent -= 10;
                           } else {
                              errorCode = 5;
                           }
                        } else {
                           errorCode = 8;
                        }
                     } else if(language == 3) {
                        // The cost of raising cellSize grows with each purchase as 10 + 5 *
                        // bonus2; for example, a third purchase (bonus2 = 2) costs 20. Code 7
                        // means cellSize has reached maxLevel.
                        if(baseScore < 10 + (bonus2 * 5)) {
                           errorCode = 5;
                        } else if(cellSize < maxLevel) {
                           baseScore -= 10 + (bonus2 * 5);
                           ++bonus2;
                           drawHealthBar(cellSize + 1);
                        } else {
                           errorCode = 7;
                        }
                     }
                     // This runs after every choice in the upgrade menu, so it marks spending and
                     // redraws the score even when an error code was set.
                     firstRun = false;
                     drawScoreDisplay(baseScore);
                     break;
                  case 11:
                     menuState = 0;
                     gameState = 0;
                     if(language == 0) {
                        gameState = 4;
                        idle = false;
                        nextLevel = 6;
                        new Thread(screen.gameLoop).start();
                     }
                     break;
                  case 12:
                     // Builds the type at the highlighted buildList entry at the cursor position,
                     // charging its level-0 price scaled by bonusPercent. It records that option
                     // index as a bit in builtMask.
                     if(baseScore < Tower.templates[buildList[language]][0].price * bonusPercent / 100) {
                        errorCode = 5;
                        break;
                     }

                     baseScore -= Tower.templates[buildList[language]][0].price * bonusPercent / 100;
                     firstRun = false;
                     drawScoreDisplay(baseScore);
                     register(new Tower(buildList[language], playerX, playerY, -1, 0), false);
                     addEntity(new Effect(playerX + 16, playerY + 16, (byte)6));
                     builtMask |= 1 << language;
                     menuState = 0;
                     screen.findTarget();
                     applyOthersToSelected();
                     gameState = 0;
                     screen.canBuild = false;
                     break;
                  case 13:
                  default:
                     break;
                  case 14:
                     // Pages through seven screens with select, then returns to the options menu.
                     if(language < 6) {
                        ++language;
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

                  keyFlags &= -17;
                  redraw = true;
                  break;
               }

               // Back moves up one menu level. Leaving the upgrade confirmation also undoes the
               // previewed upgrade with downgrade, and leaving the volume screen saves the
               // options.
               if((keyFlags & 32) != 0) {
                  switch(menuState) {
                  case 1:
                     menuState = 0;
                     gameState = 0;
                     break;
                  case 2:
                     drawMode = (byte)(hasUpgrade?4:3);
                     setCursorIndex(2);
                     menuState = 1;
                     break;
                  case 3:
                     drawMode = 4;
                     setCursorIndex(2);
                     menuState = 4;
                     break;
                  case 4:
                     drawMode = (byte)(hasUpgrade?4:3);
                     setCursorIndex(1);
                     menuState = 1;
                     break;
                  case 5:
                     menuState = 0;
                     dataBuffer = null;
                     gameState = 0;
                     break;
                  case 6:
                     if(hitItem != -1) {
                        menuState = 0;
                        dataBuffer = null;
                        gameState = 0;
                     } else {
                        drawMode = (byte)(dataBuffer != null?3:2);
                        setCursorIndex(0);
                        menuState = 5;
                     }
                     break;
                  case 7:
                     if(hitSprite != -1 && hitSprite < enemies.length && enemies[hitSprite] != null) {
                        enemies[hitSprite].downgrade();
                        if(enemies[hitSprite].kind == 1) {
                           applyOthersToSelected();
                        }
                     }
                     drawMode = (byte)(dataBuffer != null?3:2);
                     setCursorIndex(1);
                     menuState = 5;
                     break;
                  case 8:
                     drawMode = 3;
                     setCursorIndex(2);
                     menuState = 5;
                     break;
                  case 9:
                     menuState = 8;
                     break;
                  case 10:
                     drawMode = 4;
                     setCursorIndex(3);
                     menuState = 1;
                     break;
                  case 11:
                     menuState = 4;
                     drawMode = 4;
                     setCursorIndex(3);
                     break;
                  case 12:
                     drawMode = (byte)(hasUpgrade?4:3);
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

                  keyFlags &= -33;
                  redraw = true;
                  break;
               }
               break;
            case 3:
               screen = this;
               // Scroll the credit line; wrap to the next line once it has left the screen
               if((frameCounter & 1L) == 0L && menuState == 0) {
                  // The credit line moves 2 pixels every other frame. Once the line's width plus
                  // 144 is passed, it restarts at 132, the screen width, and the next of the 29
                  // lines is shown.
                  highScore2 += 2;
                  if(highScore2 >= 144 + measureBytes(creditLines[loopIndex])) {
                     highScore2 = 132;
                     loopIndex = ++loopIndex % creditLines.length;
                  }
                  redraw = true;
               }

               if(pendingAction > -1) {
                  stepCursor();
                  redraw = true;
                  break;
               }

               if((keyFlags & 15) != 0 && frameTime - lastKeyTime > 300L) {
                  if((keyFlags & 8) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        startMoveDown();
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        volumeUp();
                        redraw = true;
                        break;
                     } else if(menuState == 5) {
                        // On the language menu (menuState 5), left and right wrap through five
                        // choices; adding 4 before % 5 steps back without going negative.
                        language = (byte)(++language % 5);
                        redraw = true;
                     }
                     break;
                  } else if((keyFlags & 4) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        startMoveUp();
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        volumeDown();
                        redraw = true;
                        break;
                     } else if(menuState == 5) {
                        language = (byte)((language + 4) % 5);
                        redraw = true;
                     }
                     break;
                  } else {
                     if((keyFlags & 2) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 6) {
                           if(language < 6) {
                              ++language;
                           } else {
                              language = 0;
                           }
                           redraw = true;
                        }
                        break;
                     } else if((keyFlags & 1) != 0) {
                        lastKeyTime = frameTime;
                        if(menuState == 6) {
                           if(language > 0) {
                              language = (byte)(language - 1);
                           } else {
                              language = 6;
                           }
                           redraw = true;
                        }
                     }
                     break;
                  }
               } else {
                  if((keyFlags & 16) != 0) {
                     if(menuState == 0) {
                        // Title menu actions. 0 starts a new game, 1 opens the help pages, 2
                        // volume, 3 quits, 4 continues a save and 5 opens the language choice.
                        switch(language) {
                        case 0:
                           releaseBackground();
                           boardState = null;
                           saveSlot = -1;
                           currentLevel = 0;
                           loadMenuScreen();
                           break;
                        case 1:
                           menuState = 6;
                           language = 0;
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
                           // gameLoop thread takes over with nextLevel 4; otherwise a new game
                           // starts, loading the profile first when boardState is empty.
                           loadOptions();
                           if(saveSlot == -1) {
                              errorCode = 9;
                              break;
                           }

                           String saveName = "TDSave" + saveSlot;
                           if(loadRecord(saveName, 0) != null) {
                              gameState = 4;
                              idle = false;
                              nextLevel = 4;
                              new Thread(screen.gameLoop).start();
                           } else {
                              releaseBackground();
                              if(boardState == null) {
                                 loadProfile(saveSlot);
                              }
                              currentLevel = 0;
                              loadMenuScreen();
                           }
                           break;
                        case 5:
                           menuState = 5;
                           language = ammo;
                           redraw = true;
                        }
                     } else if(menuState == 5) {
                        // Stores the chosen language in ammo, saves the options and lets the
                        // gameLoop thread rebuild with nextLevel 5.
                        ammo = language;

                        idle = true;
                        language = 0;
                        menuState = 0;
                        saveOptions();
                        gameState = 4;
                        nextLevel = 5;
                        new Thread(screen.gameLoop).start();
                        redraw = true;
                     } else if(menuState == 6) {
                        if(language < 6) {
                           ++language;
                        } else {
                           menuState = 0;
                           language = 1;
                        }
                        redraw = true;
                     } else if(menuState == 1) {
                        menuState = 0;
                        language = 2;

                        saveOptions();
                        redraw = true;
                     }

                     keyFlags &= -17;
                     break;
                  }

                  if((keyFlags & 32) != 0) {
                     // Back from the language menu puts the highlight back on option 5; back from
                     // the help pages restores option 1.
                     if(menuState == 5) {
                        language = 5;
                        menuState = 0;
                        redraw = true;
                     }

                     if(menuState == 6) {
                        language = 1;
                        menuState = 0;
                        redraw = true;
                     } else if(menuState == 1) {
                        menuState = 0;
                        language = 2;

                        saveOptions();
                        redraw = true;
                     }

                     keyFlags &= -33;
                  }
                  break;
               }
            case 4:
               // Cycles blinkTimer from 31 down to 0 and repaints on every third value, giving a
               // blink while the other thread works.
               --blinkTimer;
               if(blinkTimer < 0) {
                  blinkTimer = 31;
               }
               redraw = blinkTimer % 3 == 0;
               break;
            case 5:
               updateGameState();
               break;
            case 6:
               updateGameAlt();
               break;
            case 7:
               updateGame();
               break;
            case 8:
               // The splash advances on select or after 2 seconds. The first step swaps in a
               // second image and restarts the timer. The next step opens the title if gameLoaded
               // is set; otherwise it waits in state 4. A failed "/h.png" load leaves run through
               // its IOException handler.
               if((keyFlags & 16) != 0 || frameTime - lastKeyTime > 2000L) {
                  keyFlags = (byte)(keyFlags & -17);
                  if(language == 0) {
                     backgroundImage = null;
                     backgroundImage = Image.createImage("/h.png");
                     language = 1;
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
               if((keyFlags & 15) != 0 && frameTime - lastKeyTime > 300L) {
                  if((keyFlags & 8) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        // First-time setup, step 1: pick one of five entries, wrapping with % 5.
                        // Step 2 is a two-way choice, where left picks 0 and right picks 1.
                        language = (byte)(++language % 5);
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        language = 1;
                        redraw = true;
                     }
                     break;
                  } else if((keyFlags & 4) != 0) {
                     lastKeyTime = frameTime;
                     if(menuState == 0) {
                        language = (byte)((language + 4) % 5);
                        redraw = true;
                        break;
                     } else if(menuState == 1) {
                        language = 0;
                        redraw = true;
                     }
                  }
                  break;
               } else if((keyFlags & 16) != 0 && frameTime - lastKeyTime > 300L) {
                  keyFlags = (byte)(keyFlags & -17);
                  lastKeyTime = frameTime;
                  if(menuState == 0) {
                     ammo = language;

                     language = 1;
                     menuState = 1;
                  } else {
                     // Choice 1 sets difficulty to 0. The options are then saved and the splash is
                     // shown while the gameLoop thread starts with nextLevel 0.
                     if(language == 1) {
                        difficulty = 0;
                     }

                     saveOptions();
                     gameState = 8;
                     idle = true;
                     menuState = 0;
                     language = 0;
                     try {
                        backgroundImage = null;
                        backgroundImage = Image.createImage("/l.png");
                     } catch (IOException e) {
                        // Empty catch block
                     }
                     nextLevel = 0;
                     new Thread(gameLoop).start();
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
                   screen = this;
                   gfx.setClip(0, 0, 132, 176);
                   screen.gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                   if(menuState == 0) {
                      drawFrame(screen.gfx, 2, 152, 128, 24, 0);
                      // Centres the label as (132 - width) >> 1; the subtraction binds tighter
                      // than the shift, so a width of 60 gives x = 36.
                      drawBytes(screen.gfx, frames6a[language], 132 - measureBytes(frames6a[language]) >> 1, 156);
                      // The carousel offset is 0 when no move is pending (pendingAction -1) and
                      // otherwise grows with the move's index and animPhase. Five icons around the
                      // current option are drawn at fixed spacing from menuXPx.
                      loopIndex2 = 5 * (pendingAction + 1) * animPhase;
                      drawFrame(screen.gfx, menuXPx - 16, barYPx + 32, 32, 32, 1);
                      drawIcon(screen.gfx, (language + 4) % 6, loopIndex2 - 24, barYPx + 36);
                      drawIcon(screen.gfx, (language + 5) % 6, loopIndex2 + menuXPx - 33 - 18, barYPx + 36);
                      drawIcon(screen.gfx, language % 6, loopIndex2 + menuXPx - 12, barYPx + 36);
                      drawIcon(screen.gfx, (language + 1) % 6, loopIndex2 + menuXPx + 33 - 6, barYPx + 36);
                      drawIcon(screen.gfx, (language + 2) % 6, loopIndex2 + menuXPx + 66, barYPx + 36);
                      drawScrollingRow(screen.gfx);
                   } else if(menuState == 1) {
                      drawProgressBar(screen.gfx, barYPx + 48);
                   } else if(menuState == 6) {
                      drawPanel(screen.gfx);
                   } else if(menuState == 5) {
                      screen.paintLanguageMenu(136);
                   }
                   if(errorCode != -1) {
                      drawItemPopup(screen.gfx);
                   }
                   break;
                case 4:
                   paintHud();
                   break;
                case 5:
                   drawMenu();
                   break;
                case 6:
                   render();
                   drawHud();
                   break;
                case 7:
                   render();
                   screen = this;
                   drawFrame(gfx, 2, 58, 128, 22, 0);
                   drawBytes(screen.gfx, frames5[0], 14, 61);
                   drawFrame(gfx, 2, 88, 128, 36, 0);
                   drawBytes(screen.gfx, frames5[1], 8, 91);
                   // The two values are right-aligned so that they end at x = 124.
                   drawText(screen.gfx, (new StringBuffer()).append("").append(frameTimer).toString(), 124 - measureText((new StringBuffer()).append("").append(frameTimer).toString()), 91);
                   drawBytes(screen.gfx, frames5[2], 8, 105);
                   drawText(screen.gfx, (new StringBuffer()).append("").append(codeText).toString(), 124 - measureText((new StringBuffer()).append("").append(codeText).toString()), 105);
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
                   screen = this;
                
                   gfx.setClip(0, 0, 132, 176);
                   screen.gfx.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                   if(menuState == 0) {
                      screen.paintLanguageMenu(68);
                
                   } else {
                      drawFrame(screen.gfx, 2, 64, 128, 48, 0);
                      // The highlight frame sits at x = 26 for choice 0 and x = 74 for choice 1, 4
                      // pixels left of each option's tile.
                      drawFrame(screen.gfx, 52 + 96 * language >> 1, 84, 32, 24, -1);
                      drawTile(screen.gfx, 30, 84, 4, -1);
                      drawTile(screen.gfx, 78, 84, 5, -1);
                      // ammo picks which of five label spellings is drawn above the two choices.
                      if(ammo == 0) {
                         drawText(screen.gfx, "Musik", 132 - measureText("Musik") >> 1, 68);
                
                      } else if(ammo == 1) {
                         drawText(screen.gfx, "Music", 132 - measureText("Music") >> 1, 68);
                
                      } else if(ammo == 2) {
                         drawText(screen.gfx, "Musica", 132 - measureText("Musica") >> 1, 68);
                
                      } else if(ammo == 3) {
                         drawText(screen.gfx, "M\u00fasica", 132 - measureText("M\u00fasica") >> 1, 68);
                
                      } else if(ammo == 4) {
                         drawText(screen.gfx, "Musique", 132 - measureText("Musique") >> 1, 68);
                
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
}
