/*
 * Drives the game's out-of-level menus with the same key presses a player would use, then checks
 * the result through fields read by name and through the stored records. The key press is sent
 * first, then the result is checked. Later tests start from whatever screen, menu and profile the
 * earlier ones left behind. menu() and board() read the live menu state and the profile, and
 * record() reads what was written to storage. enterCode skips typing one key at a time by setting
 * the keyboard buffer directly, with the game loop paused while it does so.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Outside a level: new game, the profile list and name keyboard, difficulty, the level map, its
 * ring menu, the level info page and the codes. The tests build on each other in name order; the
 * last one leaves the map for level 12.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapMenuTest {
    /**
     * Runs once for the class; t1 then relies on the title cursor resting on new game.
     */
    @BeforeClass
    public static void toTitle() throws Exception {
        Game.toTitle(0);
    }

    /**
     * Values seen here: -1 map with no menu open, 0 ring menu or title menu, 1 profile list, 2
     * name keyboard, 3 level info, 4 volume, 5 difficulty.
     */
    static int menu() throws Exception {
        return Game.num("menuState");
    }

    /**
     * Null until a profile is created or chosen; row 0 holds the name and row 1 the level flags.
     */
    static byte[][] board() throws Exception {
        return (byte[][]) Game.get("profile");
    }

    /**
     * Reads a record the way the game does, by store name and index.
     */
    static byte[] record(String store, int index) throws Exception {
        return (byte[]) Game.call("loadRecord", new Object[] {store, Integer.valueOf(index)});
    }

    /** Types the text into the open name keyboard at once and presses its enter key. */
    static void enterCode(String text) throws Exception {
        String keys = (String) Game.get("keys");
        byte[] entry = new byte[text.length()];
        for (int i = 0; i < entry.length; i++) {
            // Stores the character's index in the keyboard's key string, not the character itself;
            // a character not in that string gives -1.
            entry[i] = (byte) keys.indexOf(text.charAt(i));
        }
        // Paused so the frame loop never sees the buffer set without the cursor.
        Game.pause();
        Game.set("textBuffer", entry);
        // Puts the cursor on key 60, the enter key: t1 reaches delete at 59, and one more right
        // followed by select enters.
        Game.set("tileIndex", Integer.valueOf(60));
        Game.screen.start();
        Game.fire();
    }

    @Test
    public void t1_newGameOpensTheProfileListWhereTheKeyboardCreatesAProfile() throws Exception {
        Game.fire();
        assertEquals(5, Game.num("gameState"));
        assertEquals(1, menu());
        assertNull(board());
        // "Ok" on the empty first slot opens the keyboard; the first key is "A".
        Game.fire();
        assertEquals(2, menu());
        // Eleven presses of "A" leave ten characters, so the buffer stops growing at ten.
        for (int i = 0; i < 11; i++) {
            Game.fire();
        }
        assertEquals(10, ((byte[]) Game.get("textBuffer")).length);
        // Up from the first row reaches the last row; right to delete, then enter.
        Game.action(Canvas.UP);
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.RIGHT);
        assertEquals(59, Game.num("tileIndex"));
        Game.fire();
        assertEquals(9, ((byte[]) Game.get("textBuffer")).length);
        Game.action(Canvas.RIGHT);
        Game.fire();
        // The new profile has only the first level open and goes on to the difficulty choice.
        assertEquals(5, menu());
        assertEquals(0, Game.num("saveSlot"));
        assertEquals(1, board()[1][0]);
        assertEquals(0, board()[1][2]);
        byte[] profile = record("VDBTProfil", 0);
        // 1 + 9 + 24 + 1 = 35 bytes; byte 0 holds the name length 9, and t2 reads the difficulty
        // from the last byte.
        assertEquals(1 + 9 + 24 + 1, profile.length);
        assertEquals(9, profile[0]);
        assertEquals(1, profile[1]);
        assertEquals(0, record("VDBTOptions", 0)[0]);
    }

    @Test
    public void t2_difficultyIsChosenAndSavedInTheProfile() throws Exception {
        assertEquals(1, Enemy.difficulty);
        // Down steps the difficulty 1 to 2 to 0, and up from 0 wraps to 2, so the choice cycles
        // over three values.
        Game.action(Canvas.DOWN);
        Game.action(Canvas.DOWN);
        assertEquals(0, Enemy.difficulty);
        Game.action(Canvas.UP);
        assertEquals(2, Enemy.difficulty);
        Game.fire();
        assertEquals(-1, menu());
        byte[] profile = record("VDBTProfil", 0);
        assertEquals(2, profile[profile.length - 1]);
    }

    @Test
    public void t3_theMapOnlyReachesOpenLevels() throws Exception {
        assertEquals(0, Game.num("currentLevel"));
        // Down finds no open level next to level 0, so the selection stays where it is.
        Game.action(Canvas.DOWN);
        assertEquals(0, Game.num("currentLevel"));
        // As after winning level 0.
        board()[1][2] = 1;
        Game.action(Canvas.RIGHT);
        assertEquals(1, Game.num("currentLevel"));
        Game.action(Canvas.DOWN);
        assertEquals(1, Game.num("currentLevel"));
        Game.action(Canvas.UP);
        Game.action(Canvas.LEFT);
        assertEquals(0, Game.num("currentLevel"));
        // Cleared again so that later tests see only level 0 open until a code opens them all.
        board()[1][2] = 0;
    }

    @Test
    public void t4_levelInfoTogglesToTheLevelsHighScores() throws Exception {
        // A best score of 300 by "ABC" on level 0.
        Game.call("saveRecord", new Object[] {"VDBTHighscore", new byte[] {3, 1, 2, 3, 1, 44},
            Integer.valueOf(0), Integer.valueOf(6), Boolean.TRUE, Integer.valueOf(1)});
        Game.fire();
        assertEquals(3, menu());
        assertEquals(0, Game.num("cursorIndex"));
        byte[][] scores = (byte[][]) Game.get("scoreTable");
        // The first row holds the three name bytes; the second row's second byte is the score's
        // low byte, 44, since 1 << 8 | 44 = 300.
        assertEquals(3, scores[0].length);
        assertEquals(44, scores[1][1]);
        // Right, up and select each switch between the info page (0) and the high scores (1), all
        // inside menu 3.
        Game.action(Canvas.RIGHT);
        assertEquals(1, Game.num("cursorIndex"));
        Game.action(Canvas.UP);
        assertEquals(0, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(1, Game.num("cursorIndex"));
        assertEquals(3, menu());
        Game.back();
        assertEquals(-1, menu());
        // Leaving the info page frees its score table.
        assertNull(Game.get("scoreTable"));
    }

    @Test
    public void t5_theRingMenuOpensDifficultyAndVolumeAndBackReturnsToTheMap() throws Exception {
        Game.back();
        // The ring opens at option 0. Left counts up and right counts down, wrapping over six
        // options: from 1, two rights go to 0 and then to 5.
        assertEquals(0, menu());
        assertEquals(0, Game.num("cursorIndex"));
        Game.turn(Canvas.LEFT);
        assertEquals(1, Game.num("cursorIndex"));
        Game.turn(Canvas.RIGHT);
        Game.turn(Canvas.RIGHT);
        assertEquals(5, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(5, menu());
        Game.action(Canvas.UP);
        // Up lowers the difficulty from t2's 2 to 1; select returns straight to the map, not to
        // the ring.
        Game.fire();
        assertEquals(-1, menu());
        byte[] profile = record("VDBTProfil", 0);
        assertEquals(1, profile[profile.length - 1]);
        Game.back();
        Game.turn(Canvas.RIGHT);
        // The ring opens at 0 again, and two rights go 0, 5, 4: volume.
        Game.turn(Canvas.RIGHT);
        Game.fire();
        assertEquals(4, menu());
        int volume = Game.num("volume");
        Game.action(Canvas.RIGHT);
        assertEquals(volume + 15, Game.num("volume"));
        Game.back();
        assertEquals(0, menu());
        // Leaving the volume menu saves it as byte 1 of the options record, masked because the
        // value is stored in a signed byte.
        assertEquals(volume + 15, record("VDBTOptions", 0)[1] & 255);
        Game.back();
        assertEquals(-1, menu());
    }

    @Test
    public void t6_backToTheTitleFromTheRingAndFromTheProfileListWithoutProfile() throws Exception {
        Game.back();
        Game.turn(Canvas.LEFT);
        Game.turn(Canvas.LEFT);
        // Three lefts reach ring option 3, which returns to the title.
        Game.turn(Canvas.LEFT);
        assertEquals(3, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(3, Game.num("gameState"));
        assertEquals(0, menu());
        // New game forgets the profile; "back" on the list then leaves for the title.
        Game.fire();
        assertEquals(1, menu());
        // With no profile chosen, the list's back choice leaves for the title instead of the map.
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.RIGHT);
        Game.fire();
        assertEquals(3, Game.num("gameState"));
        assertEquals(0, menu());
    }

    @Test
    public void t7_choosingAProfileLoadsItBack() throws Exception {
        Game.fire();
        assertEquals(1, menu());
        // -1 marks that no profile is chosen after new game.
        assertEquals(-1, Game.num("saveSlot"));
        // The profile list reuses this field for its slot names: slot 0 holds the nine-letter name
        // and slot 1 is empty.
        byte[][] slots = (byte[][]) Game.get("levelScript");
        assertEquals(9, slots[0].length);
        assertEquals(0, slots[1].length);
        // Cleared beforehand so the assertion below shows that loading brings back the saved
        // difficulty 1.
        Enemy.difficulty = 0;
        Game.fire();
        assertEquals(-1, menu());
        assertEquals(0, Game.num("saveSlot"));
        assertEquals(0, record("VDBTOptions", 0)[0]);
        assertEquals(9, board()[0].length);
        assertEquals(1, Enemy.difficulty);
    }

    @Test
    public void t8_codesOnTheFourthSlot() throws Exception {
        // Ring option 1 is the profile list; "Ok" on the empty fourth slot opens the keyboard.
        Game.back();
        Game.turn(Canvas.LEFT);
        Game.fire();
        assertEquals(1, menu());
        // Up from the first row wraps to the fourth slot, row 3.
        Game.action(Canvas.UP);
        assertEquals(3, Game.num("selectedRow"));
        Game.fire();
        assertEquals(2, menu());
        enterCode("CALL");
        // Each accepted code returns to the profile list; select then reopens the keyboard on the
        // same slot for the next code.
        assertEquals(1, menu());
        assertTrue(((Boolean) Game.get("cheatAllLevels")).booleanValue());
        assertFalse(((Boolean) Game.get("cheatBonus")).booleanValue());
        Game.fire();
        enterCode("CMONEY");
        assertEquals(100, Game.num("cheatMoney"));
        assertTrue(((Boolean) Game.get("cheatBonus")).booleanValue());
        Game.fire();
        enterCode("CLIVE");
        assertEquals(5, Game.num("cheatLives"));
        // Back to the map of the chosen profile: every level can be reached now.
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.RIGHT);
        // With a profile chosen, the list's back choice returns to its map.
        Game.fire();
        assertEquals(-1, menu());
        Game.action(Canvas.DOWN);
        Game.action(Canvas.DOWN);
        // Two downs reach level 2 even though the profile has only level 0 open.
        assertEquals(2, Game.num("currentLevel"));
    }

    @Test
    public void t9_theCodeVinceRulesStartsLevel12() throws Exception {
        Game.back();
        Game.turn(Canvas.LEFT);
        Game.fire();
        assertEquals(3, Game.num("selectedRow"));
        Game.fire();
        enterCode("VinceRules");
        assertEquals(12, Game.num("currentLevel"));
        // Task 3 starts the level afresh; while it loads, gameState stays at 4.
        assertEquals(3, Game.num("loaderTask"));
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("gameState") != 4);
            }
        }, 15000);
        assertEquals(12, Game.num("currentLevel"));
        // 0 means play and 1 means the level's story, either of which may show first.
        assertTrue(Game.num("gameState") <= 1);
    }
}
