/*
 * Holds a game canvas's static state and helpers for saved profiles, tower aura updates,
 * bitmap-font text, framed panels and looping MIDI music. Profiles are byte records in
 * "VDBTProfil": loadProfile unpacks one into boardState and saveProfile packs boardState back in
 * the same order, so a profile must be loaded before it is saved. The text routines look up glyph
 * metrics in waveTable and blit cells from spriteSheet. They share the static animTimer scratch
 * fields, so they are not reentrant: a measure or draw call nested inside another clobbers its
 * loop counters. The music methods are synchronized and all work through the single shared Player
 * in music.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Profile data with three rows: row 0 is variable length and stored with a length prefix, row
     * 1 holds levelTable.length * 2 bytes, and row 2 has one byte that is copied into
     * Enemy.difficulty on load; null when no profile record exists.
     */
    private static byte[][] boardState = null;

    private byte cursor = 2;

    protected static Enemy[] actors = null;
    protected static byte cellSize = 10;
    private static byte defaultCellSize = 10;
    private static byte cellState = 0;
    protected static short baseScore = 10;
    private static byte defaultBaseScore = 10;
    private static byte count = 0;
    private static Tower[] enemies = null;
    /**
     * One byte array per slot, filled by loadSlotData; the outer array must be allocated before
     * that method indexes it.
     */
    private static byte[][] levelFlags = null;
    private static int loopIndex = 0;
    protected static Image spriteSheet = null;
    private static int mapHeight = 0;
    /**
     * Starts as an empty array rather than null so filterCandidates can read its length before
     * anything is assigned.
     */
    private static byte[] candidates = new byte[0];
    /**
     * Result of filterCandidates: the accepted candidate bytes in their original order, or null
     * when none pass.
     */
    private static byte[] dataBuffer = null;
    /**
     * Index into enemies of the tower the aura and filter helpers act on; it must hold a valid
     * index before any of them is called.
     */
    private static byte hitSprite = -1;
    private static byte hoveredItem = -1;
    private static int loadCount = 0;

    /**
     * Byte stream consumed by the paging text draw; advanceStreamPos drops it once the read
     * position passes its end.
     */
    private static byte[] bitBuffer = null;
    private static byte errorCode = -1;

    private static byte blinkTimer = 0;

    /**
     * Only the row count of this table is used in this class: it fixes the size of boardState[1]
     * at 12 << 1 = 24 bytes when a profile is loaded.
     */
    private static short[][] levelTable = {{0, 116, 71}, {1, 94, 87}, {2, 108, 102}, {3, 123, 108}, {4, 108, 126}, {5, 81, 115}, {6, 33, 73}, {7, 46, 48}, {8, 63, 37}, {9, 23, 22}, {10, 8, 57}, {11, 9, 98}};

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

    private static Player music = null;
    private static int currentTrack = -1;
    /**
     * Acts as the mute flag: it is true exactly when the player should be muted, which happens
     * when volume reaches 0.
     */
    private static boolean musicStarted = false;
    /**
     * Starts at 60, moves in steps of 15 and is kept within 0..maxVolume by volumeUp and
     * volumeDown.
     */
    private static int volume = 60;
    private static int maxVolume = 180;
    private static byte nextLevel = 0;

  /**
   * Fills levelFlags[slotIndex] from the slot's record, creating the record on first use. A
   * missing record or a one-byte record both give an empty array. Otherwise byte 0 is the count
   * and that many bytes follow it, so a record {3,a,b,c} yields {a,b,c}.
   */
  private static final void loadSlotData(int slotIndex)
  {
    byte[] buffer = null;

    levelFlags[slotIndex] = null;
    if (loadRecord("VDBTProfil", slotIndex ) == null)
    {
      buffer = new byte[1];
      // A single zero byte marks a profile with no flags, which is why the next branch treats
      // length 1 as empty.
      saveRecord( "VDBTProfil", buffer, 0, buffer.length, true, slotIndex + 1 ); // save the empty profile
      levelFlags[slotIndex] = new byte[0];
    } 
    else if ((buffer = loadRecord("VDBTProfil", slotIndex)).length == 1)
    {
      levelFlags[slotIndex] = null;
      levelFlags[slotIndex] = new byte[0];
    } 
    else
    {
      levelFlags[slotIndex] = new byte[buffer[0]];
      System.arraycopy(buffer, 1, levelFlags[slotIndex], 0, levelFlags[slotIndex].length);
    }
  }

  private static final synchronized void saveProfile(int slotIndex)
  {
    // Record layout: one length byte, row 0, row 1, then the difficulty byte. For example, row 0
    // of length 3 and row 1 of length 24 give 1 + 3 + 24 + 1 = 29 bytes, with the difficulty at
    // index 28.
    byte[] data = new byte[1 + boardState[0].length + boardState[1].length + 1];
    data[0] = (byte)boardState[0].length;
    System.arraycopy( boardState[0], 0, data, 1, boardState[0].length );
    System.arraycopy( boardState[1], 0, data, 1 + boardState[0].length, boardState[1].length );
    data[1 + boardState[0].length + boardState[1].length] = boardState[2][0];
    saveRecord( "VDBTProfil", data, 0, data.length, true, slotIndex + 1 );
  }

  /**
   * Inverse of saveProfile. Row 0's length comes from the leading byte, while row 1 always takes
   * levelTable.length * 2 bytes, so a record must hold at least that many after row 0. boardState
   * stays null when the record is missing.
   */
  private static final synchronized void loadProfile(int iProfil)
  {
    byte[] buffer = null;
    boardState = null;
    if( (buffer = loadRecord( "VDBTProfil", iProfil )) != null )
    {
      boardState = new byte[3][1];
      boardState[0] = new byte[(int)buffer[0]];
      System.arraycopy( buffer, 1, boardState[0], 0, boardState[0].length );
      // Replaces the placeholder one-byte row from the allocation above with one sized from the
      // table, not from the record.
      boardState[1] = new byte[levelTable.length << 1];
      System.arraycopy( buffer, 1 + boardState[0].length, boardState[1], 0, boardState[1].length );
      boardState[2][0] = buffer[1 + boardState[0].length + boardState[1].length];
      Enemy.difficulty = boardState[2][0];
    }
  }

  private static final void applySelectedToOthers()
  {
    // Only a type 1 tower with a buffer spreads auras. Each buffer entry carries its aura id in
    // bits 8-15, and bits 4-7 of the source's attackPower give the reach passed to Tower.inRange.
    if( enemies[hitSprite].type == 1 && enemies[hitSprite].buffer != null ) {
      for( int i2 = enemies.length - 1; i2 != -1; i2-- )
      {
        // Skips the tower itself, empty slots, and towers with type bit 0 or bit 2 set, such as
        // types 1 and 5.
        if( i2 != hitSprite && enemies[i2] != null && (enemies[i2].type & 0x5) == 0 && Tower.inRange( enemies[hitSprite].x, enemies[hitSprite].y, enemies[i2].x, enemies[i2].y, (enemies[hitSprite].attackPower >> 4 & 0xF) ) )
        {
          for( int bi = enemies[hitSprite].buffer.length - 1; bi != -1; bi-- )
            enemies[i2].removeAura( enemies[hitSprite].buffer[bi] >> 8 & 0xFF );
          // Recomputes stats after all of this source's auras are removed, so the target's bonuses
          // reflect only the auras that remain.
          enemies[i2].applyUpgradeBonuses();
        }
      }
    }
  }

  /**
   * Applies auras in the opposite direction from applySelectedToOthers, with two cases. If the
   * selected tower is type 1, it pushes its auras onto eligible neighbours in its reach.
   * Otherwise, unless it is type 3, it pulls auras from every type 1 tower whose own reach covers
   * it.
   */
  private static final void applyOthersToSelected()
  {
    int i;
    if( enemies[hitSprite].type == 1 ) {
      if( enemies[hitSprite].buffer != null ) {
          i = enemies.length - 1;
          while( i != -1 )
          {
            if( i != hitSprite && enemies[i] != null && (enemies[i].type & 5) == 0 && Tower.inRange( enemies[i].x, enemies[i].y, enemies[hitSprite].x, enemies[hitSprite].y, (enemies[hitSprite].attackPower >> 4 & 15) ) )
            {
              for( int b = enemies[hitSprite].buffer.length - 1; b != -1; b-- )
              {
                // Only entries whose low byte equals 100 are applied as auras, so an entry of
                // 0x0764 adds aura 7 and an entry of 0x0765 is ignored.
                if( (enemies[hitSprite].buffer[b] & 0xFF) == 100 )
                  enemies[i].addAura( enemies[hitSprite].buffer[b] >> 8 & 0xFF );
              }
              enemies[i].applyUpgradeBonuses();
            }
            i--;
          }      
        }
    } else if( enemies[hitSprite].type != 3 ) {
      for( i = enemies.length - 1; i != -1; i-- ) {
        if( i != hitSprite ) {
          if( enemies[i] != null ) {
            if( enemies[i].type == 1 ) {
              // Reach here comes from the source tower's attackPower, not the selected one's, so
              // each neighbour decides whether it covers the selected tower.
              if( enemies[i].buffer != null  && Tower.inRange( enemies[i].x, enemies[i].y, enemies[hitSprite].x, enemies[hitSprite].y, (enemies[i].attackPower >> 4 & 15) ) )
              {
                for( int b = enemies[i].buffer.length - 1; b != -1; b-- )
                {
                  if( (enemies[i].buffer[b] & 0xFF) == 100 )
                    enemies[hitSprite].addAura( enemies[i].buffer[b] >> 8 & 0xFF );
                }
                enemies[hitSprite].applyUpgradeBonuses();
              }
            }
          }
        }
      }      
    }
  }

  /**
   * Runs two passes over candidates: it first counts the entries that Tower.acceptsTarget allows
   * for the selected tower's targetFlags, then allocates dataBuffer of exactly that size and
   * copies them in order. With candidates {4,9,2} and only 9 rejected, dataBuffer becomes {4,2}.
   */
  private static final void filterCandidates()
  {
    int i0 = 0;

    // Cleared first so a tower with no attackBuffer, or with no matching candidates, leaves null
    // rather than the previous tower's result.
    dataBuffer = null;
    if( enemies[hitSprite].attackBuffer != null && enemies[hitSprite].attackBuffer.length > 0 )
    {
      if( candidates.length != 0 )
      {
        loopIndex = candidates.length - 1;
        while( loopIndex != -1 )
        {
          if( Tower.acceptsTarget( enemies[hitSprite].targetFlags, candidates[loopIndex] & 0xFF ) ) i0++;
          loopIndex--;
        }
      }
    }
    if( i0 > 0 )
    {
      dataBuffer = new byte[i0];
      int i1 = 0;
      loopIndex = 0;
      while( loopIndex < candidates.length )
      {
        if( Tower.acceptsTarget( enemies[hitSprite].targetFlags, candidates[loopIndex] & 0xFF ) ) dataBuffer[i1++] = candidates[loopIndex];
        loopIndex++;
      }
    }
  }

  /**
   * Draws byte-coded text from firstByte onward one word at a time, wrapping at left_x + 124 and
   * stopping before a 16 px line would pass top_y + height. Byte 0 is a space, byte values with
   * both top bits set (192 and up) separate words, and 192 and 255 mean newline and end of text.
   * On return, animTimerG holds the index of the first byte not drawn, so a caller can continue
   * the text from there.
   */
  private static void drawWrappedText( Graphics graphics, byte[] text, int left_x, int top_y, int width, int height, int firstByte )
  {
    animTimerC = left_x;
    animTimerD = top_y;
    animTimerE = left_x;
    animTimerF = firstByte;
    animTimerG = firstByte;
    while( true )
    {
      // Advance widths are the glyph's low nibble + 1; a glyph whose nibble is 5 moves the
      // measured end 6 px.
      if( animTimerG < text.length && (text[animTimerG] & 0xff) - 1 >= 0 && (text[animTimerG] & 0xc0) != 192 )
      {
        // measure the current word and wrap to the next line when it no longer fits
        if( (animTimerE += (int)((waveTable[(text[animTimerG] & 0xff) - 1] & 0xf) + 1)) > left_x + 124 )
        {
          animTimerC = left_x;
          animTimerE = left_x;
          animTimerD = animTimerD + 16;
        }
        // Checked only inside words, so a page ends just before the first word that would
        // overflow; that word is left undrawn.
        if( animTimerD + 16 > top_y + height ) break;
      } else
      {
        // draw the pending word
        while( animTimerF < animTimerG )
        {
          if( (animTimerH = (text[animTimerF] & 0xff) - 1) < 0 )
          {
            animTimerC = animTimerC + 4;
          } else
          {
            graphics.setClip( animTimerC, animTimerD, (int)waveTable[animTimerH] & 0xF, 14 );
            graphics.drawImage( spriteSheet, animTimerC - ((int) waveTable[animTimerH] >> 8 & 0xFF), animTimerD - ((((int) waveTable[animTimerH] & 0xF0) >> 4) * 14 + 112), 20 );
            animTimerC = animTimerC + ((int) waveTable[animTimerH] & 0xF) + 1;
          }
          animTimerF++;
        }
        // Skips the separator itself so the next word starts just after it.
        animTimerF = animTimerG + 1;
        if( animTimerG >= text.length ) break;

        switch( text[animTimerG] & 0xFF )
        {
          case 0: // space
            animTimerC = animTimerC + 4;
            animTimerE = animTimerC;
            break;

          case 192: // newline
            animTimerC = left_x;
            animTimerE = left_x;
            animTimerD = animTimerD + 16;
            break;

          case 255: // end of text
            // Pushes the line top to the bottom edge, so the next word character fails the height
            // check and ends drawing.
            animTimerD = top_y + height;
            break;

          default:
            break;
        }
      }
      animTimerG++;
    }

    // Reports the first undrawn byte: after a height break animTimerF still points at the start of
    // the word that did not fit.
    animTimerG = animTimerF;
  }

  /**
   * Draws a panel. When color is not negative, the whole area is tiled with 16x16 background
   * cells, with the last row and column clipped to size & 0xF. Then 4 px edge strips and the four
   * 4x4 corners are drawn over it. For a width of 40, the fill tiles start at x, x+16 and x+32,
   * and the last one is clipped to 8 px.
   */
  private static final void drawFrame( Graphics graphics, int outter_x, int outter_y, int outter_width, int outter_height, int color )
  {
    if( color > -1 )
    {
      animTimerA = outter_x;
      while( animTimerA < outter_x + outter_width )
      {
        animTimerB = outter_y;
        while( animTimerB < outter_y + outter_height )
        {
          graphics.setClip( animTimerA, animTimerB, animTimerA + 16 > outter_x + outter_width ? outter_width & 0xF : 16, animTimerB + 16 > outter_y + outter_height ? outter_height & 0xF : 16 );
          graphics.drawImage( spriteSheet, animTimerA - 96, animTimerB - 64, 20 );
          animTimerB = animTimerB + 16;
        }
        animTimerA = animTimerA + 16;
      }
    }
    animTimerA = outter_x;
    // The loop covers only whole 16 px spans; the remainder from size & 0xF is drawn separately
    // below so that no strip spills past the frame.
    while( animTimerA < outter_x + outter_width - (outter_width & 0xF) )
    {
      graphics.setClip( animTimerA, outter_y, 16, 4 );
      graphics.drawImage( spriteSheet, animTimerA - 80, outter_y - 72, 20 );
      graphics.setClip( animTimerA, outter_y + outter_height - 4, 16, 4 );
      graphics.drawImage( spriteSheet, animTimerA - 80, outter_y + outter_height - 4 - 76, 20 );
      animTimerA = animTimerA + 16;
    }
    if( (outter_width & 0xF) != 0 )
    {
      graphics.setClip( outter_x + outter_width - (outter_width & 0xF), outter_y, outter_width & 0xF, 4 );
      graphics.drawImage( spriteSheet, outter_x + outter_width - (outter_width & 0xF) - 80, outter_y - 72, 20 );
      graphics.setClip( outter_x + outter_width - (outter_width & 0xF), outter_y + outter_height - 4, outter_width & 0xF, 4 );
      graphics.drawImage( spriteSheet, outter_x + outter_width - (outter_width & 0xF) - 80, outter_y + outter_height - 4 - 76, 20 );
    }
    animTimerB = outter_y;
    while( animTimerB < outter_y + outter_height - (outter_height & 0xF) )
    {
      graphics.setClip( outter_x, animTimerB, 4, 16 );
      graphics.drawImage( spriteSheet, outter_x - 92, animTimerB - 96, 20 );
      graphics.setClip( outter_x + outter_width - 4, animTimerB, 4, 16 );
      graphics.drawImage( spriteSheet, outter_x + outter_width - 96, animTimerB - 96, 20 );
      animTimerB = animTimerB + 16;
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
   * Copies the text read position from animTimerG into loadCount. Once the position reaches the
   * end of bitBuffer, it resets both positions and drops the buffer, returning false so the caller
   * stops paging.
   */
  private static final boolean advanceStreamPos()
  {
    if( (loadCount = animTimerG) >= bitBuffer.length )
    {
      animTimerG = 0;
      loadCount = 0;
      bitBuffer = null;
      return false;
    }
    return true;
  }

  /**
   * Measures byte-coded text with the same advance rule as drawBytes: code 0 adds 4 px and any
   * other code c adds (waveTable[c - 1] & 0xF) + 1.
   */
  protected static final int measureBytes( byte[] text )
  {
    int total_width = 0;
    animTimerI = 0;
    while( animTimerI < text.length )
    {
      if( (animTimerH = text[animTimerI] & 0xff) == 0 )
      {
        total_width = total_width + 4;
      } else
      {
        total_width = total_width + ((int)(waveTable[animTimerH - 1] & 0xf) + 1);
      }
      animTimerI++;
    }

    return total_width;
  }

  /**
   * Maps each character to its position in the glyph string (position 0 is the space, at 4 px) and
   * sums advances as in measureBytes.
   */
  protected static final int measureText( String text )
  {
    int total_width = 0;
    animTimerI = 0;
    while( animTimerI < text.length() )
    {
      if( (animTimerH = (
            // Laenge des Textes bestimmen 
        " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
          .indexOf( text.substring( animTimerI, animTimerI + 1 ) ))) == 0 )
      {
        total_width = total_width + 4;
      } else
      {
        total_width = total_width + ((int)(waveTable[animTimerH - 1] & 0xf) + 1);
      }
      animTimerI++;
    }

    return total_width;
  }

  /**
   * Draws a string through the same glyph string. The position minus one indexes waveTable, so a
   * space (or any character not in the string) only advances 4 px. Each glyph entry packs its
   * width in bits 0-3, its sheet row in bits 4-7 and its sheet x in bits 8-15. The clip is left
   * set to the last glyph's cell.
   */
  protected static final void drawText( Graphics graphics, String text, int left_x, int top_y )
  {
    animTimerI = 0;
    while( animTimerI < text.length() )
    {
      if( (animTimerH = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e"
          .indexOf( text.substring( animTimerI, animTimerI + 1 ) ) - 1) < 0 )
      {
        left_x = left_x + 4;
      } else
      {
        graphics.setClip( left_x, top_y, (int)waveTable[animTimerH] & 0xF, 14 );
        // Shifts the sheet so the glyph lands in the clip: row r sits r * 14 + 112 px down the
        // sheet, for example row 2 at 140. Anchor 20 is TOP | LEFT.
        graphics.drawImage( spriteSheet, left_x - ((int) waveTable[animTimerH] >> 8 & 0xFF), top_y - ((((int) waveTable[animTimerH] & 0xF0) >> 4) * 14 + 112), 20 );
        left_x = left_x + ((int) waveTable[animTimerH] & 0xF) + 1;
      }
      animTimerI++;
    }
  }
   
  /**
   * Byte-coded version of drawText: each byte is already the glyph position, so code 0 advances 4
   * px and code c draws waveTable entry c - 1.
   */
  protected static final void drawBytes(Graphics graphics,byte[] text, int left_x, int top_y)   
  {
    animTimerI = 0;  
    while (animTimerI < text.length)
    {
      animTimerH = (text[animTimerI] & 0xff) - 1;
      if (animTimerH < 0)
        {
          left_x = left_x + 4;
        }
      else 
        {
          graphics.setClip(left_x, top_y, (int)waveTable[animTimerH] & 0xF, 14);
          graphics.drawImage(spriteSheet, left_x - ((int)waveTable[animTimerH] >> 8 & 0xFF), top_y - ((((int)waveTable[animTimerH] & 0xF0) >> 4) * 14 + 112), 20);
          left_x = left_x + ((int)waveTable[animTimerH] & 0xF) + 1;
        }
    animTimerI = animTimerI + 1;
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
        musicStarted = volume == 0;
        ((VolumeControl)music.getControl( "VolumeControl" )).setMute( musicStarted );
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
      ((VolumeControl)music.getControl( "VolumeControl" )).setMute( musicStarted );
      ((VolumeControl)music.getControl( "VolumeControl" )).setLevel( volume );
    }
  }

  /**
   * Raises the level by 15 up to maxVolume (60 becomes 75, and 180 stays 180) and always unmutes.
   */
  private static final synchronized void volumeUp()
  {
    musicStarted = false;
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
    musicStarted = volume == 0;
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

  static byte getStage()
  {
    return nextLevel;
  }
  
  /**
   * Delegates to the given screen's initHighscoreStore.
   */
  static void refreshCanvas(GameScreen scr)
  {
    scr.initHighscoreStore();
  }
}
