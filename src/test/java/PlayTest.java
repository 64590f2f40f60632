import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's jobs on the level screen of level 0 (60 money, build list Archer and Cannon,
 * modules Scope and Sharp tips, an inactive Ice crystal at cell (12, 1)): the cursor, the range
 * mark, building, upgrading, selling, modules and clearing an item.
 */
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        // English and no music.
        Game.toTitle(1);
    }

    static Tower towerAt(int x, int y) throws Exception {
        Game.pause();
        Tower t = new Tower(2, x, y, -1, 0);
        Game.call("register", new Object[] {t, Boolean.FALSE});
        Game.cursorTo(x, y);
        return t;
    }

    /** Taps a direction for exactly one cell: the key is let go as soon as the move starts. */
    static void step(int gameAction) throws Exception {
        final int x = Game.num("playerX");
        final int y = Game.num("playerY");
        int key = Game.screen.getKeyCode(gameAction);
        Game.screen.keyPressed(key);
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("playerX") != x || Game.num("playerY") != y);
            }
        }, 2000);
        Game.screen.keyReleased(key);
        Game.waitOnCell();
    }

    static int money() throws Exception {
        return Game.num("money");
    }

    @Test
    public void arrowsMoveTheCursorCellByCellAndScrollTheMapToItsEdge() throws Exception {
        Game.play(0);
        assertEquals(0, Game.num("playerX"));
        assertEquals(64, Game.num("playerY"));
        assertFalse(((Boolean) Game.get("canBuild")).booleanValue());
        step(Canvas.UP);
        step(Canvas.UP);
        assertEquals(32, Game.num("playerY"));
        // Landing on a cell looks up what is there: the grass at (0, 2) takes a tower.
        assertTrue(((Boolean) Game.get("canBuild")).booleanValue());
        int key = Game.screen.getKeyCode(Canvas.RIGHT);
        Game.screen.keyPressed(key);
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("playerX") == 14 * 16);
            }
        }, 4000);
        Thread.sleep(200);
        Game.screen.keyReleased(key);
        // The cursor stops two cells before the right edge; the view shows the map's right end.
        assertEquals(14 * 16, Game.num("playerX"));
        assertEquals(132 - 16 * 16, Game.num("cameraX"));
        step(Canvas.LEFT);
        assertEquals(13 * 16, Game.num("playerX"));
    }

    @Test
    public void key9PinsTheRangeOfTheTowerUnderTheCursorUntilItIsSold() throws Exception {
        Game.play(0);
        towerAt(32, 32);
        int index = Game.num("hitTower");
        Game.press(57);
        assertTrue(((Boolean) Game.get("rangePinned")).booleanValue());
        assertEquals(index, Game.num("rangeTower"));
        // The pin stays while the cursor moves away.
        step(Canvas.DOWN);
        assertEquals(-1, Game.num("hitTower"));
        assertEquals(index, Game.num("rangeTower"));
        step(Canvas.UP);
        // Selling the pinned tower drops the pin.
        Game.fire();
        Game.action(Canvas.RIGHT);
        Game.fire();
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(0, Game.num("gameState"));
        assertFalse(((Boolean) Game.get("rangePinned")).booleanValue());
        // Key 9 on an empty cell shows nothing.
        Game.press(57);
        assertFalse(((Boolean) Game.get("rangePinned")).booleanValue());
    }

    @Test
    public void buildingPicksATowerFromTheCarouselAndPaysItsPrice() throws Exception {
        Game.play(0);
        Game.cursorTo(32, 32);
        Game.fire();
        assertEquals(2, Game.num("gameState"));
        assertEquals(1, Game.num("menuState"));
        Game.fire();
        assertEquals(12, Game.num("menuState"));
        // The carousel starts on the Archer; one step right shows the Cannon (30).
        Game.action(Canvas.RIGHT);
        assertEquals(1, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(0, Game.num("gameState"));
        assertEquals(30, money());
        assertEquals(1, Game.num("towerCount"));
        Tower[] towers = (Tower[]) Game.get("towers");
        Tower t = towers[Game.num("hitTower")];
        assertEquals(0, t.type);
        assertEquals(32, t.x);
        assertFalse(((Boolean) Game.get("canBuild")).booleanValue());
    }

    @Test
    public void buildingFailsOnAPathWithoutMoneyAndAtTheTowerCap() throws Exception {
        Game.play(0);
        // The start cell lies on the path: error 0.
        Game.fire();
        Game.fire();
        assertEquals(0, Game.num("errorCode"));
        assertEquals(1, Game.num("menuState"));
        Game.back();
        Game.back();
        assertEquals(0, Game.num("gameState"));
        // Too poor for the Archer: error 5, nothing built.
        Game.cursorTo(32, 32);
        Game.set("money", Short.valueOf((short) 19));
        Game.fire();
        Game.fire();
        Game.fire();
        assertEquals(5, Game.num("errorCode"));
        assertEquals(0, Game.num("towerCount"));
        Game.back();
        Game.back();
        Game.back();
        // With as many towers as maxTowers allows: error 4.
        Game.set("maxTowers", Byte.valueOf((byte) 0));
        Game.fire();
        Game.fire();
        assertEquals(4, Game.num("errorCode"));
        assertEquals(1, Game.num("menuState"));
    }

    @Test
    public void upgradeShowsAPreviewThatOnlyYesPaysFor() throws Exception {
        Game.play(0);
        Tower t = towerAt(32, 32);
        // Without money for the next level: error 5.
        Game.set("money", Short.valueOf((short) 19));
        Game.fire();
        assertEquals(5, Game.num("menuState"));
        Game.fire();
        assertEquals(5, Game.num("errorCode"));
        assertEquals(0, t.level);
        Game.back();
        Game.set("money", Short.valueOf((short) 60));
        // Upgrade is preselected; the preview raises the level at once.
        Game.fire();
        assertEquals(7, Game.num("menuState"));
        assertEquals(1, t.level);
        // "No" takes it back.
        Game.fire();
        assertEquals(0, t.level);
        assertEquals(60, money());
        // So does back.
        Game.fire();
        Game.fire();
        Game.back();
        assertEquals(5, Game.num("menuState"));
        assertEquals(0, t.level);
        Game.back();
        // "Yes" pays the Archer's level-1 price (20).
        Game.fire();
        Game.fire();
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(1, t.level);
        assertEquals(40, money());
        assertEquals(0, Game.num("gameState"));
        // At the level's maximum (1 here): error 3.
        Game.fire();
        Game.fire();
        assertEquals(3, Game.num("errorCode"));
        assertEquals(1, t.level);
    }

    @Test
    public void sellingRefundsThePriceLessTwentyPercent() throws Exception {
        Game.play(0);
        towerAt(32, 32);
        Game.set("bonusPercent", Byte.valueOf((byte) 90));
        Game.fire();
        Game.action(Canvas.RIGHT);
        assertEquals(0, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(6, Game.num("menuState"));
        Game.action(Canvas.LEFT);
        Game.fire();
        // The Archer's price 20 at 90 - 20 = 70 percent gives 14.
        assertEquals(74, money());
        assertEquals(0, Game.num("towerCount"));
        assertEquals(-1, Game.num("hitTower"));
        assertTrue(((Boolean) Game.get("canBuild")).booleanValue());
    }

    @Test
    public void modulesGoIntoTheChosenSlotAndArePaidFor() throws Exception {
        Game.play(0);
        Tower t = towerAt(32, 32);
        assertNotNull(t.slots);
        Game.fire();
        // With modules to offer, the tower menu has three options; left reaches the slots.
        assertEquals(3, Game.num("optionCount"));
        Game.action(Canvas.LEFT);
        assertEquals(2, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(8, Game.num("menuState"));
        Game.fire();
        assertEquals(9, Game.num("menuState"));
        // The list offers Scope (0) and Sharp tips (2); down picks the second.
        Game.action(Canvas.DOWN);
        Game.fire();
        assertEquals(8, Game.num("menuState"));
        assertEquals(3, t.slots[0]);
        assertEquals(40, money());
        // Too poor for another module: error 5, the slot keeps its module.
        Game.set("money", Short.valueOf((short) 5));
        Game.fire();
        Game.fire();
        assertEquals(5, Game.num("errorCode"));
        assertEquals(3, t.slots[0]);
        Game.back();
        Game.back();
        Game.back();
        Game.back();
        assertEquals(0, Game.num("gameState"));
    }

    @Test
    public void clearingAnActiveItemCostsItsPrice() throws Exception {
        Game.play(0);
        // An inactive item opens the general menu, not the clear menu.
        Game.cursorTo(192, 16);
        assertEquals(0, Game.num("hitItem"));
        Game.fire();
        assertEquals(1, Game.num("menuState"));
        Game.back();
        // The script's opcode 33 switches it on.
        Tower item = ((Tower[]) Game.get("items"))[0];
        item.setActive(true);
        Game.fire();
        assertEquals(6, Game.num("menuState"));
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(50, money());
        assertFalse(item.active);
        assertEquals(0, ((Tower[]) Game.get("items")).length);
        assertEquals(-1, Game.num("hitItem"));
    }
}
