import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Statuses on enemies, tower auras and the help page that shows the status graphics (EnemyType).
 * Status ids: 1 Slow, 2 Poison, 3 Burn, 4 Weaken, 5 Stun, 6 Frenzy; auras 7 Haste, 8 Power, 9 Focus.
 */
public class StatusTest {
    private static final int SLOW = 1, BURN = 3, WEAKEN = 4, STUN = 5, FRENZY = 6;
    private static final int GRUNT = 0, BRUTE = 2, ICE_GOLEM = 5, PLAGUE_RAT = 7;

    @BeforeClass
    public static void startToTitle() throws Exception {
        Game.toTitle(0);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void helpPagesOpenFromTheTitleAndDrawTheStatusGraphics() throws Exception {
        if (Game.num("gameState") != 3) {
            Game.pause();
            Game.call("loadTitleScreen");
            Game.screen.start();
        }
        Game.turn(Canvas.RIGHT);
        assertEquals(1, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(6, Game.num("menuState"));
        for (int page = 0; page < 6; page++) {
            assertEquals(page, Game.num("cursorIndex"));
            Game.action(Canvas.DOWN);
        }
        assertEquals(6, Game.num("cursorIndex"));
        // Page 6 animates, so it is drawn every frame; the frame loop would end on an exception.
        final long frames = ((Long) Game.get("frameCounter")).longValue();
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((Long) Game.get("frameCounter")).longValue() > frames + 20);
            }
        }, 3000);
        assertEquals(6, Game.num("menuState"));
        // The first status graphic (Slow) covers (6..21, 55..70); the placeholder sheet b0.png is
        // plain grey, unlike the panel frames.
        Game.pause();
        Image shot = Image.createImage(132, 176);
        Game.call("drawHelpPage", new Object[] {shot.getGraphics()});
        Game.screen.start();
        assertEquals(0x787878, pixel(shot, 14, 63));
        Game.fire();
        assertEquals(0, Game.num("menuState"));
        assertEquals(1, Game.num("cursorIndex"));
    }

    @Test
    public void frostShotSlowsAnEnemyUntilTheStatusWearsOff() throws Exception {
        // Level 4 offers the Frost tower (buildList index 5); it is built beside the spawn cell.
        Game.play(4);
        Game.cursorTo(48, 0);
        build(5);
        assertEquals(7, towerAt(48, 16).type);
        final Enemy[] slowed = new Enemy[1];
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                Enemy[] actors = (Enemy[]) Game.get("enemies");
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null && hasStatus(actors[i], SLOW)) {
                        slowed[0] = actors[i];
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        }, 15000);
        // A Shieldbearer walks at speed 2; Slow takes 1 off.
        assertEquals(1, slowed[0].speed);
        // Sold, the tower shoots no more, and Slow ends after its 30 ticks.
        sellSelected();
        assertNull(towerAt(48, 16));
        Game.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(slowed[0].statuses == null);
            }
        }, 5000);
        assertEquals(2, slowed[0].speed);
        assertEquals(-1, effectIndex(slowed[0]));
    }

    @Test
    public void bannerAurasChangeANeighboursReloadAndStatsUntilItIsSold() throws Exception {
        // Level 2 offers Archer (index 0) and War banner (index 3).
        Game.play(2);
        setScore(300);
        Game.cursorTo(112, 64);
        build(0);
        Tower archer = towerAt(112, 80);
        assertEquals(10, archer.reloadTime);
        assertEquals(12, archer.damages[0]);
        Game.cursorTo(144, 64);
        build(3);
        // Haste: reload 10 less 20 percent.
        assertEquals(8, archer.reloadTime);
        assertEquals(12, archer.damages[0]);
        // Upgraded once, the banner adds Power: 12 physical plus 20 percent; twice, Focus: every
        // shot a critical hit.
        upgradeSelected();
        assertEquals(8, archer.reloadTime);
        assertEquals(14, archer.damages[0]);
        assertEquals(0, archer.critChance);
        upgradeSelected();
        assertEquals(2, towerAt(144, 80).level);
        assertEquals(14, archer.damages[0]);
        assertEquals(100, archer.critChance);
        sellSelected();
        assertNull(towerAt(144, 80));
        assertNull(archer.auras);
        assertEquals(10, archer.reloadTime);
        assertEquals(12, archer.damages[0]);
        assertEquals(0, archer.critChance);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aBuffBlocksAStatusByItsChance() throws Exception {
        Game.play(2);
        Game.pause();
        // The Ice golem's buffs block Slow at 100 percent.
        Enemy golem = spawn(ICE_GOLEM);
        for (int i = 0; i < 10; i++) {
            shoot(golem, SLOW);
        }
        assertFalse(hasStatus(golem, SLOW));
        assertEquals(1, golem.speed);
        // At 0 percent the buff never blocks.
        golem.buffs = new short[] {(short) (SLOW << 8 | 0)};
        shoot(golem, SLOW);
        assertTrue(hasStatus(golem, SLOW));
        assertEquals(0, golem.speed);
        Game.screen.start();
    }

    @Test
    public void resistanceAndSpeedChangesAreClamped() throws Exception {
        Game.play(2);
        Game.pause();
        EnemyType weaken = EnemyType.types[WEAKEN];
        EnemyType frenzy = EnemyType.types[FRENZY];
        short[] weakenChanges = weaken.resistanceChanges;
        byte frenzySpeed = frenzy.speedBonus;
        try {
            // Weaken takes 30 from every resistance: the Brute's physical 30 goes to 0 and the
            // others stay at 0.
            Enemy brute = spawn(BRUTE);
            shoot(brute, WEAKEN);
            assertArrayEquals(new byte[6], brute.resistances);
            // Raised by 80, physical 30 stops at 100.
            weaken.resistanceChanges = new short[] {(short) (0 << 8 | 80)};
            Enemy brute2 = spawn(BRUTE);
            shoot(brute2, WEAKEN);
            assertEquals(100, brute2.resistances[0]);
            // Stun takes 5 from a Grunt's speed 2: it stops at 0 and stands still.
            Enemy grunt = spawn(GRUNT);
            shoot(grunt, STUN);
            assertEquals(0, grunt.speed);
            int x = grunt.posX, y = grunt.posY;
            for (int i = 0; i < 7; i++) {
                grunt.update();
            }
            assertEquals(x, grunt.posX);
            assertEquals(y, grunt.posY);
            // A Plague rat (speed 4) in a Frenzy raised to +3 stops at 5.
            frenzy.speedBonus = 3;
            Enemy rat = spawn(PLAGUE_RAT);
            shoot(rat, FRENZY);
            assertEquals(5, rat.speed);
        } finally {
            weaken.resistanceChanges = weakenChanges;
            frenzy.speedBonus = frenzySpeed;
            Game.screen.start();
        }
    }

    @Test
    public void negativeStatusDamageHealsUpToFullAndShowsEffect7() throws Exception {
        Game.play(2);
        Game.pause();
        Enemy grunt = spawn(GRUNT);
        Effect hit = new Effect(slotOf(grunt), grunt.posX + 8, grunt.posY, (byte) -1, (byte) -1,
            new short[] {10, 0, 0, 0, 0, 0}, null, (byte) 0, (byte) 0, (byte) 0, (byte) 100);
        hit.animate();
        assertEquals(30, Game.health(grunt));
        shoot(grunt, FRENZY);
        clearEffects();
        grunt.update();
        assertEquals(33, Game.health(grunt));
        assertTrue(effectShown(7));
        // Frenzy heals 3 every 8 ticks for 30 ticks, but not past the 40 the Grunt starts with.
        for (int i = 1; i < 30; i++) {
            grunt.update();
        }
        assertEquals(40, Game.health(grunt));
        assertNull(grunt.statuses);
        Game.screen.start();
    }

    @Test
    public void theHighestEffectIndexPicksTheOverlayUntilItWearsOff() throws Exception {
        Game.play(2);
        Game.pause();
        Enemy grunt = spawn(GRUNT);
        // Priorities: Frenzy 1, Slow 2, Burn 4. The overlay stores the id minus one.
        shoot(grunt, FRENZY);
        shoot(grunt, BURN);
        shoot(grunt, SLOW);
        assertEquals(BURN - 1, effectIndex(grunt));
        // Burn lasts 24 ticks, Slow and Frenzy 30.
        for (int i = 0; i < 24; i++) {
            grunt.update();
        }
        assertFalse(hasStatus(grunt, BURN));
        assertEquals(SLOW - 1, effectIndex(grunt));
        for (int i = 24; i < 30; i++) {
            grunt.update();
        }
        assertEquals(-1, effectIndex(grunt));
        Game.screen.start();
    }

    // ---------------------------------------------------------------- helpers

    private static void setScore(int score) throws Exception {
        Game.pause();
        Game.set("money", Short.valueOf((short) score));
        Game.screen.start();
    }

    /** Opens the general menu, picks build and the buildList entry, and builds. */
    private static void build(int index) throws Exception {
        Game.fire();
        Game.fire();
        assertEquals(12, Game.num("menuState"));
        choose(index);
        Game.fire();
        assertEquals(0, Game.num("gameState"));
    }

    /** Upgrades the tower under the cursor: tower menu, upgrade, pay. */
    private static void upgradeSelected() throws Exception {
        Game.fire();
        choose(1);
        Game.fire();
        assertEquals(7, Game.num("menuState"));
        choose(0);
        Game.fire();
        assertEquals(0, Game.num("gameState"));
    }

    /** Sells the tower under the cursor: tower menu, sell, confirm. */
    private static void sellSelected() throws Exception {
        Game.fire();
        assertEquals(5, Game.num("menuState"));
        choose(0);
        Game.fire();
        choose(0);
        Game.fire();
        assertEquals(0, Game.num("gameState"));
    }

    private static void choose(int option) throws Exception {
        for (int i = 0; i < 10 && Game.num("cursorIndex") != option; i++) {
            Game.action(Canvas.RIGHT);
        }
        assertEquals(option, Game.num("cursorIndex"));
    }

    private static Tower towerAt(int x, int y) throws Exception {
        Tower[] towers = (Tower[]) Game.get("towers");
        for (int i = 0; i < towers.length; i++) {
            if (towers[i] != null && towers[i].x == x && towers[i].y == y) {
                return towers[i];
            }
        }
        return null;
    }

    /** A monster of the given record on the spawn cell of map A, registered like a wave's. */
    private static Enemy spawn(int record) throws Exception {
        Game.call("loadEnemyPrototype", new Object[] {Integer.valueOf(record)});
        Enemy.loadSpriteAndPath(2, 0, 12, 15);
        Enemy enemy = new Enemy(32, 0);
        Game.call("register", new Object[] {enemy, Boolean.FALSE});
        return enemy;
    }

    private static byte slotOf(Enemy enemy) throws Exception {
        Enemy[] actors = (Enemy[]) Game.get("enemies");
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == enemy) {
                return (byte) i;
            }
        }
        throw new AssertionError("not registered");
    }

    /** A status shot as a Frost tower's area attack fires it, landing on arrival. */
    private static void shoot(Enemy enemy, int status) throws Exception {
        new Effect(slotOf(enemy), enemy.posX + 8, enemy.posY, (byte) -1, (byte) -1, null,
            new short[] {(short) (status << 8 | 100)}, (byte) 0, (byte) 0, (byte) 100, (byte) 0).animate();
    }

    private static boolean hasStatus(Enemy enemy, int status) {
        short[] statuses = enemy.statuses;
        for (int i = 0; statuses != null && i < statuses.length; i++) {
            if ((statuses[i] & 0xFF) == status) {
                return true;
            }
        }
        return false;
    }

    private static int effectIndex(Enemy enemy) throws Exception {
        return ((Number) Game.field(Enemy.class, "effectIndex").get(enemy)).intValue();
    }

    private static void clearEffects() throws Exception {
        Game.set("effects", null);
    }

    private static boolean effectShown(int code) throws Exception {
        Effect[] effects = (Effect[]) Game.get("effects");
        for (int i = 0; effects != null && i < effects.length; i++) {
            if (effects[i] != null && ((Number) Game.field(Effect.class, "animation").get(effects[i])).intValue() == code) {
                return true;
            }
        }
        return false;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
