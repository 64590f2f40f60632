import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Towers' shots (Effect) and Enemy.onHit: damage, crits, misses, splash, chains, deaths and bounties. */
public class ShotTest {
    static int code(Effect f) throws Exception {
        return ((Number) Game.field(Effect.class, "animation").get(f)).intValue();
    }

    static int target(Effect f) throws Exception {
        return ((Number) Game.field(Effect.class, "target").get(f)).intValue();
    }

    static Effect[] effects() throws Exception {
        Effect[] e = (Effect[]) Game.get("effects");
        return e == null ? new Effect[0] : e;
    }

    static boolean showing(int code) throws Exception {
        Effect[] e = effects();
        for (int i = 0; i < e.length; i++) {
            if (code(e[i]) == code) {
                return true;
            }
        }
        return false;
    }

    /** Moves the level's cursor one cell at a time with the arrow keys, as a player does. */
    static void cursorTo(int col, int row) throws Exception {
        for (int i = 0; i < 20; i++) {
            Game.waitOnCell();
            int dx = col - (Game.num("playerX") >> 4), dy = row - (Game.num("playerY") >> 4);
            if (dx == 0 && dy == 0) {
                return;
            }
            int key = dx > 0 ? Canvas.RIGHT : dx < 0 ? Canvas.LEFT : dy > 0 ? Canvas.DOWN : Canvas.UP;
            Game.screen.keyPressed(Game.screen.getKeyCode(key));
            Thread.sleep(30);
            Game.screen.keyReleased(Game.screen.getKeyCode(key));
        }
    }

    @Test
    public void aTowerBuiltBesideThePathKillsAPassingEnemyAndTheBountyIsPaid() throws Exception {
        Game.toTitle(2);
        Game.play(0);
        // During the countdown: an Archer (20 gold) on the build site at (2,2), beside the path's
        // row 4.
        cursorTo(2, 2);
        Game.fire();
        assertEquals(1, Game.num("menuState"));
        Game.fire();
        assertEquals(12, Game.num("menuState"));
        Game.fire();
        assertEquals(0, Game.num("gameState"));
        Tower tower = ((Tower[]) Game.get("towers"))[9];
        assertEquals(2, tower.type);
        assertEquals(40, GameScreen.money);
        final int lives = GameScreen.lives;

        final boolean[] seen = new boolean[3];
        final int[] paid = new int[2];
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                Effect[] e = effects();
                for (int i = 0; i < e.length; i++) {
                    seen[0] |= target(e[i]) != -1;
                    seen[1] |= code(e[i]) >= 13 && code(e[i]) <= 22;
                    seen[2] |= code(e[i]) == 12;
                }
                if (paid[0] == 0 && GameScreen.money != 40) {
                    paid[0] = GameScreen.money;
                    paid[1] = GameScreen.lives;
                }
                return Boolean.valueOf(paid[0] != 0 && seen[2]);
            }
        }, 30000);
        // The first kill pays the Grunt's bounty of 3, before any enemy has reached the goal.
        assertEquals(43, paid[0]);
        assertEquals(lives, paid[1]);
        assertTrue("a shot flew", seen[0]);
        assertTrue("damage numbers showed", seen[1]);
    }

    /** Stops the frame loop and empties the board; the enemies built next start with 100 health. */
    static void board() throws Exception {
        if (Game.screen != null) {
            Game.pause();
        }
        GameScreen.enemies = new Enemy[10];
        Game.set("entities", new Actor[0]);
        Game.set("effects", null);
        Enemy.prototype = new Enemy();
        Enemy.prototype.maxHealth = 100;
        Enemy.critBonus = 50;
        Enemy.critChanceBonus = 0;
    }

    static Enemy enemy(int x, int y) throws Exception {
        Enemy e = new Enemy(x, y);
        Game.call("register", new Object[] {e, Boolean.FALSE});
        return e;
    }

    static int slot(Enemy e) {
        for (int i = 0; i < GameScreen.enemies.length; i++) {
            if (GameScreen.enemies[i] == e) {
                return i;
            }
        }
        return -1;
    }

    /** A shot as Tower.tick makes it, fired from (x, y) with impact animation 9 (arrow hit). */
    static Effect shot(Enemy target, int x, int y, short[] damages, int splash, int hops, int chance, int accuracy) {
        Effect f = new Effect((byte) slot(target), x, y, (byte) 0, (byte) 9, damages, null,
            (byte) splash, (byte) hops, (byte) chance, (byte) accuracy);
        GameScreen.addEffect(f);
        return f;
    }

    /** A shot that starts on its target, as area towers fire, lands on its first step. */
    static Effect land(Enemy target, short[] damages, int chance, int accuracy) throws Exception {
        Effect f = shot(target, target.posX + 8, target.posY, damages, 0, 0, chance, accuracy);
        f.animate();
        assertEquals(-1, target(f));
        return f;
    }

    static final short[] TEN = new short[] {10, 0, 0, 0, 0, 0};

    @Test
    public void resistancesCutEachDamageTypeAndACritAddsCritBonusPercent() throws Exception {
        board();
        Enemy e = enemy(64, 64);
        e.resistances = new byte[] {50, 0, 0, 0, 0, 100};
        short[] damages = new short[] {20, 0, 0, 0, 0, 10};
        land(e, damages, 0, 100);
        assertEquals(90, Game.health(e));
        // 10 shows as the digits 1 and 0.
        assertTrue(showing(14) && showing(13));
        Game.set("effects", null);
        land(e, damages, 100, 100);
        assertEquals(75, Game.health(e));
        assertTrue(showing(14) && showing(18));
    }

    @Test
    public void dodgeChanceMakesShotsMissUnlessAccuracyCoversItOrTheEnemyIsAlwaysHit() throws Exception {
        board();
        Enemy e = enemy(64, 64);
        e.dodgeChance = 100;
        land(e, TEN, 0, 0);
        assertEquals(100, Game.health(e));
        assertTrue(showing(23));
        land(e, TEN, 0, 100);
        assertEquals(90, Game.health(e));
        Game.field(Enemy.class, "alwaysHit").set(e, Boolean.TRUE);
        land(e, TEN, 0, 0);
        assertEquals(80, Game.health(e));
    }

    @Test
    public void aSplashHitsTheEnemiesInSplashRangeAndAChainHopsToOneOfThem() throws Exception {
        board();
        Enemy a = enemy(64, 64), near = enemy(80, 64), far = enemy(160, 64);
        Effect f = shot(a, a.posX + 8, a.posY, TEN, 1, 0, 0, 100);
        f.animate();
        assertEquals(90, Game.health(a));
        assertEquals(90, Game.health(near));
        assertEquals(100, Game.health(far));
        assertTrue(Tower.inSplashRange(a.posX + 8 - 16, a.posY + 8, near.posX, near.posY, 1));
        assertFalse(Tower.inSplashRange(a.posX + 8 - 16, a.posY + 8, far.posX, far.posY, 1));

        // Without splash, a chain shot hits only its target and sends one new shot on.
        f = shot(a, a.posX + 8, a.posY, TEN, 0, 1, 0, 100);
        f.animate();
        assertEquals(80, Game.health(a));
        Effect[] e = effects();
        Effect hop = e[e.length - 1];
        assertEquals(slot(near), target(hop));
        for (int i = 0; i < 5 && target(hop) != -1; i++) {
            hop.animate();
        }
        assertEquals(80, Game.health(near));
        assertEquals(100, Game.health(far));
        assertEquals(80, Game.health(a));
    }

    @Test
    public void aShotWhoseTargetIsGoneEnds() throws Exception {
        board();
        Enemy a = enemy(64, 64);
        Effect f = shot(a, 0, 0, TEN, 0, 0, 0, 100);
        f.animate();
        GameScreen.remove(a, false);
        f.animate();
        assertEquals(0, effects().length);
    }

    /** Runs the frame loop until the first effect has played out; returns the codes shown meanwhile. */
    static String screenEffects() throws Exception {
        String codes = "";
        Effect first = effects()[0];
        Game.screen.start();
        for (int t = 0; t < 250 && Arrays.asList(effects()).contains(first); t++) {
            Effect[] e = effects();
            // New ones take the place of those that end, up to eight.
            assertTrue(e.length > 0 && e.length <= 9);
            for (int i = 0; i < e.length; i++) {
                if (codes.indexOf("" + code(e[i])) < 0) {
                    codes += code(e[i]);
                }
            }
            Thread.sleep(20);
        }
        Game.pause();
        assertFalse(Arrays.asList(effects()).contains(first));
        return codes;
    }

    @Test
    public void theLevelEndScreensShowTheirEffects() throws Exception {
        Game.toTitle(2);
        Game.play(0);
        Game.pause();
        Game.set("effects", null);
        // Lives run out: the game-over screen shows effects 1 and 6.
        Game.call("finishLevel", new Object[] {Integer.valueOf(0), Boolean.TRUE});
        assertEquals(7, Game.num("gameState"));
        assertTrue(screenEffects().matches("[16]+"));

        Game.set("effects", null);
        // The level is won: the level-complete screen shows effects 0, 2 and 3.
        Game.call("finishLevel", new Object[] {Integer.valueOf(0), Boolean.FALSE});
        assertEquals(6, Game.num("gameState"));
        assertTrue(screenEffects().matches("[023]+"));
    }
}
