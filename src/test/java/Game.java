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
}
