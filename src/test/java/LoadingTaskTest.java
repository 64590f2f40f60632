import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loading tasks 1-6 of GameLoopTask, each started by the keys a player presses for it and
 * checked on the screen it leads to (task 0, the first start, is StartTest's).
 */
public class LoadingTaskTest {
    /** First start to the title, then a new profile by keys: new game, "New", name "A", enter, difficulty. */
    @BeforeClass
    public static void firstStartAndNewProfile() throws Exception {
        Game.toTitle(0);
        Game.fire();
        Game.action(Canvas.RIGHT);
        Game.fire();
        Game.fire();
        Game.action(Canvas.UP);
        for (int i = 0; i < 4; i++) {
            Game.action(Canvas.RIGHT);
        }
        Game.fire();
        Game.fire();
        assertEquals(5, Game.num("gameState"));
        assertEquals(-1, Game.num("menuState"));
    }

    @Test
    public void task3StartsTheChosenLevelAfreshFromTheMap() throws Exception {
        toMap();
        Game.pause();
        Game.call("deleteStore", new Object[] {"TDSave" + Game.num("saveSlot")});
        Game.screen.start();
        // The first level on the map, its info, its high scores, start.
        Game.action(Canvas.LEFT);
        Game.fire();
        Game.fire();
        Game.fire();
        // A fresh level begins with its story, before the first wave.
        waitStory();
        assertEquals(0, Game.num("currentLevel"));
        assertNotNull(Game.get("mapData"));
        assertEquals(0, Game.num("wave"));
    }

    @Test
    public void task6RestartsTheLevelFromTheInLevelOptions() throws Exception {
        inLevel();
        waitFor("an enemy", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(enemies() > 0);
            }
        });
        // Menu, options, option 3 (restart), yes.
        Game.fire();
        Game.action(Canvas.LEFT);
        Game.fire();
        Game.action(Canvas.RIGHT);
        Game.fire();
        assertEquals(11, Game.num("menuState"));
        Game.action(Canvas.RIGHT);
        Game.fire();
        // From its start again: the story shows, no wave has begun and the old enemies are gone.
        waitStory();
        assertEquals(0, Game.num("wave"));
        assertEquals(0, enemies());
    }

    @Test
    public void task1EndLevelInTheOptionsLeavesForTheMap() throws Exception {
        inLevel();
        // Menu, options, option 2 (end level), yes.
        Game.fire();
        Game.action(Canvas.LEFT);
        Game.fire();
        Game.action(Canvas.LEFT);
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(3, Game.num("menuState"));
        Game.action(Canvas.RIGHT);
        Game.fire();
        assertOnMapWithLevelReleased();
    }

    @Test
    public void task1GameOverAndLevelCompleteLeaveForTheMap() throws Exception {
        inLevel();
        Game.pause();
        // No lives left: the frame loop ends the level lost.
        Game.set("lives", Byte.valueOf((byte) 0));
        Game.screen.start();
        Game.waitState(7, 5000);
        Game.fire();
        assertOnMapWithLevelReleased();

        inLevel();
        Game.pause();
        // As the level script's last row (opcode 32) ends the level won.
        Game.call("finishLevel", new Object[] {Integer.valueOf(0), Boolean.FALSE});
        Game.screen.start();
        Game.waitState(6, 5000);
        Game.fire();
        assertOnMapWithLevelReleased();
    }

    @Test
    public void task2ContinuesTheAutosaveFromTheMap() throws Exception {
        inLevel();
        toMap();
        // The map's ring menu, option 2 (continue).
        Game.back();
        Game.action(Canvas.LEFT);
        Game.action(Canvas.LEFT);
        Game.fire();
        assertContinued();
    }

    @Test
    public void task4ContinuesTheAutosaveFromTheTitleWithAndWithoutALoadedProfile() throws Exception {
        inLevel();
        toTitle();
        continueFromTitle();
        assertContinued();

        toTitle();
        // As after a new start of the application: no profile in memory yet.
        Game.pause();
        Game.set("profile", null);
        Game.screen.start();
        continueFromTitle();
        assertContinued();
        assertNotNull(Game.get("profile"));
    }

    @Test
    public void task5LanguageChangeReloadsTheTextsAndReturnsToTheTitle() throws Exception {
        toTitle();
        final int language = Game.num("language");
        final Object text = ((byte[][]) Game.get("titleLabels"))[0];
        // Title option 5 (language), the next language, select.
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(5, Game.num("menuState"));
        Game.action(Canvas.RIGHT);
        Game.fire();
        waitFor("the title", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("gameState") == 3);
            }
        });
        assertEquals((language + 1) % 5, Game.num("language"));
        assertNotSame(text, ((byte[][]) Game.get("titleLabels"))[0]);
        assertEquals(0, Game.num("menuState"));
    }

    /** Runs a loading task the way the game starts it, with the loop paused. */
    private static void runTask(int task) throws Exception {
        Game.pause();
        Game.set("gameState", Byte.valueOf((byte) 4));
        Game.set("loaderTask", Byte.valueOf((byte) task));
        new GameLoopTask(Game.screen).run();
        Game.screen.start();
    }

    private static void toMap() throws Exception {
        runTask(1);
    }

    /** From the map to the title as the map's ring option 3 does. */
    private static void toTitle() throws Exception {
        toMap();
        Game.pause();
        Game.call("unloadMap");
        Game.call("loadTitleScreen");
        Game.screen.start();
    }

    /** The first level started afresh, its story read, so the wave's autosave is written. */
    private static void inLevel() throws Exception {
        toMap();
        Game.pause();
        Game.set("currentLevel", Byte.valueOf((byte) 0));
        Game.screen.start();
        runTask(3);
        waitStory();
        while (Game.num("gameState") == 1) {
            Game.fire();
        }
        waitFor("the first wave", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("wave") == 1);
            }
        });
    }

    /** Title option 4 (continue). */
    private static void continueFromTitle() throws Exception {
        Game.action(Canvas.LEFT);
        Game.action(Canvas.LEFT);
        Game.fire();
    }

    private static void waitStory() throws Exception {
        waitFor("the story", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("gameState") == 1);
            }
        });
    }

    /** The saved wave runs again: no story, stage 1 after the script resumes at the autosave. */
    private static void assertContinued() throws Exception {
        waitFor("the saved wave", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("gameState") == 0 && Game.num("wave") == 1);
            }
        });
        assertEquals(0, Game.num("currentLevel"));
        assertNotNull(Game.get("mapData"));
    }

    private static void assertOnMapWithLevelReleased() throws Exception {
        Game.waitState(5, 5000);
        assertEquals(-1, Game.num("menuState"));
        assertNull(Game.get("mapData"));
        assertEquals(0, ((Object[]) Game.get("entities")).length);
    }

    private static int enemies() throws Exception {
        Object[] entities = (Object[]) Game.get("entities");
        int n = 0;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] instanceof Enemy) {
                n++;
            }
        }
        return n;
    }

    private static void waitFor(String what, Callable condition) throws Exception {
        try {
            Game.waitFor(condition, 5000);
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}
