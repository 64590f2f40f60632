import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 0 played through the frame loop: its story, items and waves, won with towers and lost without. */
public class LevelTest {
    @BeforeClass
    public static void toTitle() throws Exception {
        Game.toTitle(2);
    }

    /** Starts level 0 afresh through the loading task, as the level map does, for a new profile. */
    private static void startLevel0() throws Exception {
        Game.startLevel(0);
        // The script's first row shows the intro story.
        Game.waitState(1, 10000);
    }

    /** Pages through the story with fire until play resumes; returns the number of pages. */
    private static int readStory() throws Exception {
        int pages = 0;
        while (Game.num("gameState") == 1) {
            assertTrue(Game.get("textBuffer") != null);
            Game.fire();
            pages++;
        }
        return pages;
    }

    /** Select on free ground opens the general menu; option 0 builds the first tower of the build list. */
    private static void buildFirstTower(int col, int row) throws Exception {
        Game.cursorTo(col << 4, row << 4);
        Game.fire();
        Game.fire();
        assertEquals(12, Game.num("menuState"));
        Game.fire();
        assertEquals(0, Game.num("gameState"));
    }

    /** On free ground, general menu option 2, then "Yes": the waiting wave starts at once. */
    private static void callWaveEarly() throws Exception {
        Game.cursorTo(7 << 4, 0);
        Game.fire();
        Game.action(Canvas.RIGHT);
        Game.fire();
        assertEquals(2, Game.num("menuState"));
        Game.action(Canvas.RIGHT);
        Game.fire();
    }

    private static int alive() throws Exception {
        Enemy[] actors = (Enemy[]) Game.get("enemies");
        int n = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void level0IsWonWithArchersAndOpensLevel1() throws Exception {
        startLevel0();
        // The intro story holds more than one page; fire turns them, then play resumes.
        int pages = readStory();
        assertTrue(pages > 1);
        // The placed item is among the drawn entities; the script switches it on after the first wave.
        Tower[] items = (Tower[]) Game.get("items");
        assertEquals(1, items.length);
        assertTrue(Arrays.asList((Object[]) Game.get("entities")).contains(items[0]));
        assertFalse(items[0].active);

        // Three archers (20 each of the 60) beside the first stretch of the path.
        assertEquals(2, ((byte[]) Game.get("buildList"))[0]);
        buildFirstTower(1, 2);
        buildFirstTower(5, 2);
        buildFirstTower(3, 5);
        assertEquals(3, Game.num("towerCount"));
        assertEquals(0, Game.num("money"));

        long end = System.currentTimeMillis() + 60000;
        int lives = Game.num("lives");
        while (Game.num("gameState") != 6) {
            assertTrue("timed out in wave " + Game.num("wave"), System.currentTimeMillis() < end);
            assertTrue(Game.num("gameState") != 7);
            if (Game.num("gameState") == 1) {
                readStory();
            }
            Thread.sleep(50);
        }
        assertEquals(3, Game.num("wave"));
        assertEquals(lives, Game.num("lives"));
        assertTrue(items[0].active);
        // Every grunt and runner was killed: 16 bounties of 3.
        assertEquals(16 * 3, Game.num("money"));
        // Fire leaves for the level map, where level 1 is now open and chosen.
        Game.fire();
        Game.waitState(5, 10000);
        assertEquals(1, ((byte[][]) Game.get("profile"))[1][2]);
        assertEquals(1, Game.num("currentLevel"));
    }

    @Test
    public void level0IsLostWhenEnemiesReachTheGoal() throws Exception {
        startLevel0();
        readStory();
        // Two lives left, no towers: the first two grunts of wave 1 end the game.
        Game.pause();
        Game.call("drawLivesBar", new Object[] {new Integer(2)});
        Game.screen.start();
        // Calling the first wave early adds the countdown left to the bonus.
        assertTrue(Game.num("countdown") > 0);
        callWaveEarly();
        assertTrue(Game.num("earlyBonus") > 0);
        assertEquals(0, Game.num("countdown"));
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("lives") < 2 || Game.num("gameState") == 7);
            }
        }, 60000);
        assertEquals(1, Game.num("lives"));
        assertEquals(0, Game.num("gameState"));
        Game.waitState(7, 10000);
        assertEquals(0, Game.num("lives"));
        assertEquals(0, alive());
    }
}
