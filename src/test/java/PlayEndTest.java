import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a level: complete (script opcode 32) or lost (no lives left), then the level map. */
public class PlayEndTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toTitle(1);
    }

    /** The level's high scores as numbers, best first; 0 for an empty place. */
    private static int[] scores(int level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("VDBTHighscore", false);
        int[] scores = new int[6];
        for (int i = 0; i < 6; i++) {
            byte[] r = store.getRecord(level * 6 + i + 1);
            scores[i] = r.length == 1 ? 0 : (r[r.length - 2] & 255) << 8 | r[r.length - 1] & 255;
        }
        store.closeRecordStore();
        return scores;
    }

    private static void toMap() throws Exception {
        Game.fire();
        Game.waitState(5, 5000);
        assertEquals(-1, Game.num("menuState"));
    }

    @Test
    public void completingALevelScoresItOpensTheNextAndSavesTheProfile() throws Exception {
        Game.play(0);
        // Jump the script to its last row, opcode 32 (level 1 comes next).
        Game.pause();
        byte[][] rows = (byte[][]) Game.get("levelScript");
        Game.set("scriptRow", Integer.valueOf(rows.length - 1));
        assertEquals(32, rows[rows.length - 1][0]);
        Game.set("scriptDelay", Byte.valueOf((byte) 1));
        Game.screen.start();
        Game.waitState(6, 2000);
        // Money 60 plus full lives (600) and no bonus.
        assertEquals(660, Game.num("finalScore"));
        String code = (String) Game.get("scoreCode");
        assertEquals(9, code.length());
        assertEquals('-', code.charAt(4));
        assertEquals(660, scores(0)[0]);
        byte[][] profile = (byte[][]) Game.get("profile");
        assertEquals(1, profile[1][2]);
        assertEquals(1, Game.num("currentLevel"));
        assertNull(Game.call("loadRecord", new Object[] {"TDSave0", Integer.valueOf(0)}));
        byte[] stored = (byte[]) Game.call("loadRecord", new Object[] {"VDBTProfil", Integer.valueOf(0)});
        assertEquals(1, stored[1 + 1 + 2]);
        // Select leaves for the map, which shows the newly opened level.
        toMap();
        assertEquals(1, Game.num("currentLevel"));
    }

    @Test
    public void losingTheLastLifeEndsTheGameWithScoreAndCode() throws Exception {
        Game.play(0);
        Game.set("money", Short.valueOf((short) 50));
        // Monsters reaching the goal take lives this way.
        Game.call("drawLivesBar", new Object[] {Integer.valueOf(0)});
        Game.waitState(7, 2000);
        assertEquals(50, Game.num("finalScore"));
        assertEquals(9, ((String) Game.get("scoreCode")).length());
        int[] best = scores(0);
        boolean stored = false;
        for (int i = 0; i < 6; i++) {
            stored |= best[i] == 50;
        }
        assertTrue(stored);
        Enemy[] monsters = (Enemy[]) Game.get("enemies");
        for (int i = 0; i < monsters.length; i++) {
            assertNull(monsters[i]);
        }
        // No level is opened.
        assertEquals(0, ((byte[][]) Game.get("profile"))[1][2]);
        toMap();
        assertEquals(0, Game.num("currentLevel"));
    }
}
