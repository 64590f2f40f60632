import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu: the carousel, help, volume, an error popup and quitting (last, it ends the MIDlet).
 * Each test starts and ends on the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toTitle() throws Exception {
        // First language, then keep the preset "no music", and wait out splash and loading.
        Game.toTitle(0);
    }

    static int option() throws Exception {
        return Game.num("cursorIndex");
    }

    @Test
    public void t1_titleCarouselTurnsBothWaysAndWraps() throws Exception {
        assertEquals(0, option());
        Game.turn(Canvas.RIGHT);
        assertEquals(1, option());
        Game.turn(Canvas.LEFT);
        Game.turn(Canvas.LEFT);
        assertEquals(5, option());
        Game.turn(Canvas.RIGHT);
        assertEquals(0, option());
        assertEquals(0, Game.num("menuState"));
    }

    @Test
    public void t2_helpHasSevenPagesAndLeavesOnTheLastPageOrOnBack() throws Exception {
        Game.turn(Canvas.RIGHT);
        Game.fire();
        assertEquals(6, Game.num("menuState"));
        assertEquals(0, option());
        Game.action(Canvas.DOWN);
        assertEquals(1, option());
        Game.action(Canvas.UP);
        Game.action(Canvas.UP);
        assertEquals(6, option());
        // Select on the last page returns to the menu, on the help option.
        Game.fire();
        assertEquals(0, Game.num("menuState"));
        assertEquals(1, option());
        // Back leaves from any page.
        Game.fire();
        Game.fire();
        assertEquals(6, Game.num("menuState"));
        assertEquals(1, option());
        Game.back();
        assertEquals(0, Game.num("menuState"));
        assertEquals(1, option());
        Game.turn(Canvas.LEFT);
    }

    @Test
    public void t3_volumeStepsBy15Within0To180AndIsSavedInTheOptions() throws Exception {
        Game.turn(Canvas.RIGHT);
        Game.turn(Canvas.RIGHT);
        Game.fire();
        assertEquals(1, Game.num("menuState"));
        // "No music" at the start left the volume at 0; it goes no lower and stays muted.
        Game.action(Canvas.LEFT);
        assertEquals(0, Game.num("volume"));
        assertTrue(((Boolean) Game.get("muted")).booleanValue());
        // Held right repeats every 300 ms and stops at 180.
        Game.screen.keyPressed(Game.screen.getKeyCode(Canvas.RIGHT));
        Thread.sleep(4200);
        Game.screen.keyReleased(Game.screen.getKeyCode(Canvas.RIGHT));
        Thread.sleep(320);
        assertEquals(180, Game.num("volume"));
        assertFalse(((Boolean) Game.get("muted")).booleanValue());
        Game.action(Canvas.LEFT);
        assertEquals(165, Game.num("volume"));
        Game.back();
        assertEquals(0, Game.num("menuState"));
        assertEquals(2, option());
        byte[] options = (byte[]) Game.call("loadRecord", new Object[] {"VDBTOptions", Integer.valueOf(0)});
        assertEquals(165, options[1] & 255);
        // What was saved is what the next start reads.
        Game.pause();
        Game.set("volume", Integer.valueOf(60));
        Game.set("language", Byte.valueOf((byte) 4));
        Game.call("loadOptions");
        Game.screen.start();
        assertEquals(165, Game.num("volume"));
        assertEquals(0, Game.num("language"));
        assertEquals(-1, Game.num("saveSlot"));
        Game.turn(Canvas.LEFT);
        Game.turn(Canvas.LEFT);
    }

    @Test
    public void t4_anyKeyOnlyClosesAnErrorPopup() throws Exception {
        // Continue without a chosen profile raises error 9.
        Game.turn(Canvas.LEFT);
        Game.turn(Canvas.LEFT);
        assertEquals(4, option());
        Game.fire();
        assertEquals(9, Game.num("errorCode"));
        Thread.sleep(100);
        // The popup has been drawn and is still up.
        assertEquals(9, Game.num("errorCode"));
        Game.action(Canvas.RIGHT);
        assertEquals(-1, Game.num("errorCode"));
        assertEquals(4, option());
        assertEquals(-1, Game.num("cursorStep"));
        Game.turn(Canvas.RIGHT);
        Game.turn(Canvas.RIGHT);
    }

    @Test
    public void t5_quitReleasesEverythingAndDestroysTheMidlet() throws Exception {
        Game.turn(Canvas.LEFT);
        Game.turn(Canvas.LEFT);
        Game.turn(Canvas.LEFT);
        assertEquals(3, option());
        Game.fire();
        Game.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.field(MIDlet.class, "destroyed").getBoolean(DOTC.instance));
            }
        }, 2000);
        assertNull(Game.get("gameThread"));
        assertNull(Game.get("backgroundImage"));
        assertNull(Game.field(Tower.class, "sprites").get(null));
    }
}
