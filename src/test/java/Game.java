import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the game in MicroEmulator without a window, the way its start command does,
 * presses keys as a player would and reads the game's static state.
 */
final class Game {
    static GameScreen screen;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DOTC"});
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(DOTC.instance != null && Display.getDisplay(DOTC.instance).getCurrent() != null);
            }
        }, 10000);
        screen = (GameScreen) Display.getDisplay(DOTC.instance).getCurrent();
        // The menus take no key in the first 300 ms.
        Thread.sleep(400);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(GameScreen.class, name).get(screen);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(GameScreen.class, name).set(screen, value);
    }

    static Object call(String name, Object[] args) throws Exception {
        Method[] ms = GameScreen.class.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String name) throws Exception {
        return call(name, new Object[0]);
    }

    /** Presses and holds a key for a few frames, then waits out the menus' 300 ms repeat. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(320);
    }

    static void action(int gameAction) throws Exception {
        press(screen.getKeyCode(gameAction));
    }

    static void fire() throws Exception {
        action(Canvas.FIRE);
    }

    static void back() throws Exception {
        press(49);
    }

    static void waitFor(Callable condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitState(final int state, long ms) throws Exception {
        waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(num("gameState") == state);
            }
        }, ms);
    }

    /**
     * Starts the game once and leads it through the first start to the title: the language that
     * many steps right of the first, then the preset music choice, the splash and the loading.
     */
    static void toTitle(int language) throws Exception {
        if (screen == null) {
            start();
            for (int i = 0; i < language; i++) {
                action(Canvas.RIGHT);
            }
            fire();
            fire();
            waitState(3, 15000);
        }
    }

    /** Stops the frame loop, as the MIDlet's pauseApp does, and lets its last frame end. */
    static void pause() throws Exception {
        screen.stop();
        Thread.sleep(100);
    }

    /** Gives the game a profile in slot 0: a one-letter name, only level 0 open, difficulty 1. */
    static void profile() throws Exception {
        byte[] open = new byte[24];
        open[0] = 1;
        set("profile", new byte[][] {{1}, open, {1}});
        set("saveSlot", Byte.valueOf((byte) 0));
    }

    /**
     * Starts the level as the level map does (a profile, then loading task 3) and waits until it
     * is loaded. A level left before (or a board set up by hand) is released first, as leaving a
     * level does.
     */
    static void startLevel(int level) throws Exception {
        pause();
        call("resetState");
        profile();
        set("currentLevel", Byte.valueOf((byte) level));
        set("menuState", Byte.valueOf((byte) 0));
        set("heldKeys", Byte.valueOf((byte) 0));
        set("loadingOverTitle", Boolean.FALSE);
        set("loaderTask", Byte.valueOf((byte) 3));
        set("gameState", Byte.valueOf((byte) 4));
        screen.start();
        new Thread((Runnable) get("loader")).start();
        waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(num("gameState") != 4);
            }
        }, 10000);
    }

    /** Pages the story with select until the level's script waits for the first wave. */
    static void page() throws Exception {
        // The level's script runs its first rows (a story page opens state 1) up to the first wave;
        // it also stands still while a delay (scriptDelay) left from the board before counts down.
        long end = System.currentTimeMillis() + 5000;
        while (num("gameState") != 0 || ((Boolean) get("scriptRunning")).booleanValue() || num("scriptDelay") > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (num("gameState") == 1) {
                fire();
            }
            Thread.sleep(20);
        }
    }

    /** Starts the level and pages its story: play runs, the first wave's countdown with it. */
    static void play(int level) throws Exception {
        startLevel(level);
        page();
    }

    /** Puts the level's cursor on (x, y) with the loop paused, and looks up what lies there. */
    static void cursorTo(int x, int y) throws Exception {
        pause();
        set("playerX", Integer.valueOf(x));
        set("playerY", Integer.valueOf(y));
        call("findTarget");
        screen.start();
    }

    /** Waits until the level's cursor stands on a cell and a frame has looked up what lies there. */
    static void waitOnCell() throws Exception {
        waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf((num("playerX") & 15) == 0 && (num("playerY") & 15) == 0);
            }
        }, 2000);
        Thread.sleep(60);
    }

    /** Turns the title carousel or the map's ring menu and waits until it stands still. */
    static void turn(int gameAction) throws Exception {
        action(gameAction);
        waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(num("cursorStep") == -1);
            }
        }, 2000);
    }

    static int health(Enemy enemy) throws Exception {
        return ((Number) field(Enemy.class, "health").get(enemy)).intValue();
    }
}
