/*
 * Tests enemies on the board. The first test plays level 0's first wave with faster walkers and a
 * countdown of 1. On each poll it checks that every enemy covers only tiles of the found path and,
 * once, that the depth-sorted entity list holds exactly the enemies on the board. It ends by
 * checking that the four walkers cost four times livesCost. The second test builds a 5x3 map by
 * hand and calls the private Enemy.findPath through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Enemies on the board: a wave walks the path Enemy.findPath finds and costs lives at its end. */
public class EnemyTest {
    static boolean blocked(int col, int row) {
        return GameScreen.isTileBlocked(col, row);
    }

    static byte[] findPath(int sx, int sy, int gx, int gy) throws Exception {
        // findPath is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method m = Enemy.class.getDeclaredMethod("findPath", new Class[] {int.class, int.class, int.class, int.class});
        m.setAccessible(true);
        return (byte[]) m.invoke(null, new Object[] {Integer.valueOf(sx), Integer.valueOf(sy), Integer.valueOf(gx), Integer.valueOf(gy)});
    }

    /** The tiles a path of direction codes (0 up, 1 right, 2 down, 3 left) visits, as col*100+row. */
    static int[] tiles(byte[] path, int col, int row) {
        // A path of n steps visits n+1 tiles, the start included: tiles(new byte[] {1, 2}, 0, 4)
        // gives 4, 104, 105. The encoding holds while rows stay below 100.
        int[] t = new int[path.length + 1];
        t[0] = col * 100 + row;
        for (int i = 0; i < path.length; i++) {
            col += path[i] == 1 ? 1 : path[i] == 3 ? -1 : 0;
            row += path[i] == 2 ? 1 : path[i] == 0 ? -1 : 0;
            t[i + 1] = col * 100 + row;
        }
        return t;
    }

    static boolean contains(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aWaveWalksTheFoundPathInDepthOrderAndCostsLivesAtItsEnd() throws Exception {
        Game.toTitle(2);
        Game.play(0);
        // Level 0's first wave: four monsters from the spawn cell (0,4) to the goal the wave names.
        assertEquals(4, Game.num("spawnsLeft"));
        byte[] path = (byte[]) Game.field(Enemy.class, "path").get(null);
        assertNotNull(path);
        final int[] tiles = tiles(path, 0, 4);
        // The path's last tile must be the goal cell that GameScreen holds for this wave.
        assertEquals(Game.num("goalX") * 100 + Game.num("goalY"), tiles[tiles.length - 1]);
        for (int i = 0; i < tiles.length; i++) {
            assertFalse("tile " + tiles[i], blocked(tiles[i] / 100, tiles[i] % 100));
        }
        final int lives = GameScreen.lives;
        // Quicker walkers and no countdown keep the test short.
        Game.pause();
        // The loop is stopped while the speed and the countdown are set, so these fields change
        // between frames.
        Enemy.prototype.speed = 4;
        Game.set("countdown", Short.valueOf((short) 1));
        Game.screen.start();

        final boolean[] checkedOrder = new boolean[1];
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                int onBoard = 0;
                for (int i = 0; i < GameScreen.enemies.length; i++) {
                    Enemy e = GameScreen.enemies[i];
                    if (e != null) {
                        ++onBoard;
                        int x = e.posX, y = e.posY;
                        // Pixels x and x+15 give the tiles that an enemy's 16 px box spans: at
                        // x=24 these are columns 1 and 2, and both must lie on the path.
                        assertTrue(x + "," + y, contains(tiles, (x >> 4) * 100 + (y >> 4))
                            && contains(tiles, ((x + 15) >> 4) * 100 + ((y + 15) >> 4)));
                    }
                }
                // The depth order is checked once, with the loop paused, when at least three
                // enemies are on the board, so the sort has several of them to compare.
                if (onBoard >= 3 && !checkedOrder[0]) {
                    checkedOrder[0] = true;
                    Game.pause();
                    Actor[] entities = (Actor[]) Game.get("entities");
                    int found = 0;
                    for (int i = 0; i < entities.length; i++) {
                        if (i > 0) {
                            // Depths must not increase along the list.
                            assertTrue(entities[i - 1].getDepth() >= entities[i].getDepth());
                        }
                        found += entities[i] instanceof Enemy ? 1 : 0;
                    }
                    assertEquals(onBoard, found);
                    Game.screen.start();
                }
                // The wait ends once all four enemies have spawned and none is left on the board.
                return Boolean.valueOf(Game.num("spawnsLeft") == 0 && onBoard == 0);
            }
        }, 30000);
        assertTrue(checkedOrder[0]);
        // Each of the four walkers reached the end and cost livesCost.
        assertEquals(lives - 4 * Enemy.livesCost, GameScreen.lives);
    }

    /** A 5x3 map: tile 0 blocks, tile 1 is walkable; walls lists the blocked cells as col*100+row. */
    static void map(int[] walls) throws Exception {
        if (Game.screen != null) {
            Game.pause();
        }
        // mapData is indexed [column][row]; a wall cell gets tile 0 and any other cell tile 1, and
        // tileAttributes gives tile 0 the attribute 0 and tile 1 the attribute 128.
        short[][] map = new short[5][3];
        for (int c = 0; c < 5; c++) {
            for (int r = 0; r < 3; r++) {
                map[c][r] = (short) (contains(walls, c * 100 + r) ? 0 : 1);
            }
        }
        Game.set("mapData", map);
        Game.set("tileAttributes", new byte[] {0, (byte) 128});
        Game.set("overlayBase", Integer.valueOf(2));
        Game.set("mapWidth", Integer.valueOf(5));
        Game.set("mapHeight", Integer.valueOf(3));
    }

    @Test
    public void thePathSearchGoesAroundBlockedTilesAndGivesNullWhenTheGoalIsWalledOff() throws Exception {
        // Walls fill row 1 from column 1 to 3, so the path from (0,1) to (4,1) goes up or down,
        // four steps right and back: 6 steps instead of the straight 4.
        map(new int[] {101, 201, 301});
        byte[] path = findPath(0, 1, 4, 1);
        assertNotNull(path);
        int[] tiles = tiles(path, 0, 1);
        assertEquals(6, path.length);
        assertEquals(401, tiles[tiles.length - 1]);
        for (int i = 0; i < tiles.length; i++) {
            assertFalse("tile " + tiles[i], blocked(tiles[i] / 100, tiles[i] % 100));
        }

        // A wall down all of column 2 cuts the start off from the goal, so findPath gives null.
        map(new int[] {200, 201, 202});
        assertNull(findPath(0, 1, 4, 1));
    }
}
