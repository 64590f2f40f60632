/*
 * Keeps the whole game state in static fields, so every GameScreen instance shares one game.
 * loadGame rebuilds that state from the record "TDSave" plus the slot number. It first reads the
 * level byte and calls loadLevel(true), then overwrites fields in a fixed byte order, rebuilds the
 * enemies and items Tower arrays, and finally sets gameState to 0. resetGame instead restores
 * default bonus values and loads a fresh level. The remaining static methods expose fields or
 * forward to a single call.
 */
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {

    /**
     * With the default of -1, loadGame looks up the record name "TDSave-1".
     */
    private static byte saveSlot = -1;  /* Slot-Nummer des Spielstands */
    /* Leveldaten des aktuellen Spiels */
    private static byte[][] boardState = null;
    private static boolean gameLoaded = false;
    /* Thread für den Spielablauf */
    private volatile Thread gameThread = null;
    private static long frameClock   = 0;
    
    /**
     * Starts at 9, and both loadGame and resetGame set it to 0 once a level is ready.
     */
    private static byte gameState = 9; /* Spielstand */
    private byte cursor = 2;
    protected static byte cellSize = 10;
    private static byte maxLevel = 10;
    private static byte bonus2 = 0;
    private static byte energyMax = 10;
    private static byte count = 0;
    protected static byte bonusPercent = 100;
    private static int barFill = 0;
    private static short bonus = 0;
    
    protected static boolean flagA = true;
    protected static int coins  = 0;
    
    private static short bestTime = 0;
    private static boolean firstRun = true;
    
    private static int builtMask = 0;
    private static Tower[] enemies = null;
    private static Tower[] items = null;
    private static byte hitCount = 0;
    private static byte stage = 0;
    /**
     * Holds 255 until loadGame reads a two-byte value into it.
     */
    private static short highScore  = 255;
    private static byte cursorX = 0;
    private static byte cursorY = 0;

    private static int experience = 0;

    /* Spielstand aus dem Slot laden, sonst neues Level */
    static void loadGame(GameScreen game){
		GameScreen gameScreen = game;
   
   {
        int offset = 0;
      
        // Every field below is read at the offset right after the previous one, so inserting or
        // reordering a field shifts everything after it. A record shorter than this layout throws
        // ArrayIndexOutOfBoundsException.
        byte[] data = loadRecord("TDSave"+saveSlot, 0);
        {
            loadingData = false;
            createHeaderImage();

            if(data != null)
            {
                currentLevel = (byte)data[offset++];    
                // The level is loaded before the remaining fields are read, so the saved values
                // overwrite whatever loadLevel set.
                gameScreen.loadLevel(true);
               
                // Eight bytes in big-endian order, and the upper four are cast to long before
                // shifting so they are not cut to 32 bits.
                frameClock = (long)(data[offset++] & 0xFF) << 56  | (long)(data[offset++] & 0xFF) << 48
                          |  (long)(data[offset++] & 0xFF) << 40  | (long)(data[offset++] & 0xFF) << 32
                          |  (long)(data[offset++] & 0xFF) << 24  | (data[offset++] & 0xFF) << 16
                          |  (data[offset++] & 0xFF) << 8   |  data[offset++] & 0xFF;
                
                // Two big-endian bytes form an unsigned value, for example 0x01 and 0x2C give 300.
                drawScoreDisplay(((data[offset++] & 0xFF) << 8
                               |  data[offset++] & 0xFF));
                cellSize = (byte)data[offset++];
                maxLevel = (byte)data[offset++];
                bonus2 = (byte)data[offset++];
             
                drawHealthBar(cellSize);
                stage = (byte)data[offset++];
                highScore = (short)((data[offset++] & 0xFF) << 8
                                 |   data[offset++] & 0xFF);
                // Four big-endian bytes, so a first byte of 0x80 or more makes experience
                // negative.
                experience = (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                          |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF;
                cursorX = (byte)data[offset++];
                cursorY = (byte)data[offset++];
                Enemy.bountyBonus = (byte)data[offset++];
                Enemy.critBonus   = (byte)data[offset++];
                
                // Maps critBonus in steps of 15 to evasion, for example 80 gives 2. Any value
                // outside 50, 65, 80, 95 and 110 leaves evasion unchanged.
                if (Enemy.critBonus == 50)  Enemy.evasion=0; else
                if (Enemy.critBonus == 65)  Enemy.evasion=1; else
                if (Enemy.critBonus == 80)  Enemy.evasion=2; else
                if (Enemy.critBonus == 95)  Enemy.evasion=3; else
                if (Enemy.critBonus == 110) Enemy.evasion=4;
                
                bonusPercent = (byte)data[offset++];
                enemies = null;
                // The count is read unsigned, so it allows up to 255 entries.
                enemies = new Tower[data[offset++] & 0xFF];  // Speicher für Towerarray
                byte k = 0;
                // barFill is set and redraw flagged between the enemy and item phases of loading.
                barFill = 55;
                redraw = true;
                for(int i = enemies.length-1; i != -1; i--)
                {
                    // A type byte of -1 marks an empty entry; no further bytes are consumed for
                    // it, and this loop assigns nothing to the array itself.
                    if((k = data[offset++]) != -1)
                    {   /* Tower x,y Laden */
                        // x and y are four-byte big-endian ints, and 16 is subtracted from y, so a
                        // stored 116 becomes 100.
                        Tower t = new Tower(k, 
                        ((data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF)   << 16
                      |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF),
                       (((data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                      |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF)-16),
                        (byte)-1, (byte)data[offset++]);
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
                            t.slots[i2] = (byte)data[offset++];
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
                    if((k = data[offset++]) != -1)
                    {
                        // Unlike enemies, the fourth constructor argument comes from the record
                        // and the fifth is fixed at 0.
                        Tower t = new Tower(k,
                         (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                      |  (data[offset++] & 0xFF)  << 8 |  data[offset++] & 0xFF, // x
                       (((data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16
                      |  (data[offset++] & 0xFF) << 8  |  data[offset++] & 0xFF)-16), // y
                        (byte)data[offset++],(byte)0);
                        register(t, true);
                        // Only a byte equal to 1 counts as true; this holds for every boolean read
                        // below too.
                        t.setActive(data[offset++] == 1);                     // aktiv/zerstört
                    }
                }
                hasBonusA = (data[offset++] == 1);
                gameOver2 = (data[offset++] == 1);
                bonus = (short)((data[offset++] & 0xFF)    << 8
                           |    data[offset++] & 0xFF) ;  
                flagA = (data[offset++] == 1);
                coins = (data[offset++] & 0xFF)   << 24
                     |  (data[offset++] & 0xFF)   << 16 
                     |  (data[offset++] & 0xFF)   << 8
                     |  data[offset++] & 0xFF;
                builtMask = (data[offset++] & 0xFF)   << 24
                         |  (data[offset++] & 0xFF)   << 16 
                         |  (data[offset++] & 0xFF)   << 8
                         |  data[offset++] & 0xFF;
                firstRun = (data[offset++] == 1);
                bestTime = (short)((data[offset++] & 0xFF)   << 8
                               |   data[offset++] & 0xFF);
                
            }else
            {
                System.err.println("SaveGame konnte nicht geladen werden");
                // Without a record, a new level is loaded with false, and the fields read above
                // keep their current values.
                gameScreen.loadLevel(false);
            }
         
            // Reached on both branches, so loading always ends with gameState 0 and a redraw.
            gameState = 0;
            redraw = true;
    		} 
   }
}
    
    private static boolean loadingData = false;
    protected static boolean redraw = false;
    
    private static byte currentLevel = 0;
    private static byte colorIndex = 0;
    private static byte ammo = 0;
    private static boolean hasBonusA = false;
    private static boolean gameOver2 = false;
  
    static byte getWave() {
		return colorIndex;
	}

    static  void selectLevel(final int waveCount) {
    	playMusic(waveCount);
	}


    /**
     * Restores the defaults that match the evasion mapping in loadGame, where critBonus 50
     * corresponds to evasion 0.
     */
    static  void resetGame(GameScreen game) {
		GameScreen gameScreen = game;
		
		  bonusPercent = 100;
	      Enemy.bountyBonus = 0;
	      Enemy.critBonus = 50;
	      Enemy.evasion = 0;
	      bonus2 = 0;
	      // Needs boardState to be non-null with at least three rows, otherwise this throws before
	      // the level loads.
	      Enemy.difficulty = boardState[2][0];
		  createHeaderImage();
	      gameScreen.loadLevel(false);
	      // Plays music for colorIndex, the same value that getWave returns.
	      playMusic(colorIndex);
	      gameState = 0;
	      redraw = true;
	}

    static void reset() {
        releaseBackground();
    }

    static byte[][] getLevelData() {
		return boardState;
	}

    static byte getSaveSlot() {
		
		return saveSlot;
	}

    /**
     * Forwards the level index unchanged to loadProfile.
     */
    static void startLevel(int selectedLevel) {
        loadProfile(selectedLevel);
    }
}
