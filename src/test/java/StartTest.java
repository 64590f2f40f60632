import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The first start: language and music choice, the splash, loading everything, the title. */
public class StartTest {
    @Test
    public void firstStartLeadsThroughLanguageAndSplashToTheTitle() throws Exception {
        Game.start();
        assertEquals(9, Game.num("gameState"));
        assertEquals(0, Game.num("menuState"));
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.RIGHT);
        Game.fire();
        assertEquals(1, Game.num("menuState"));
        Game.fire();
        // The choice is stored, then the splash shows while the loading task runs.
        assertEquals(2, Game.num("language"));
        Game.waitState(3, 15000);
        assertTrue(((Boolean) Game.get("gameLoaded")).booleanValue());
        assertNotNull(Effect.frames);
        assertNotNull(EnemyType.types);
        assertNotNull(Game.get("popupTexts"));
    }
}
