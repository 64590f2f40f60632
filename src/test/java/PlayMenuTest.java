import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level's general menu (calling a wave early, global upgrades, options), pausing, the story
 * pages and the autosave before each wave.
 */
public class PlayMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.toTitle(1);
    }

    @Test
    public void callingTheNextWaveEarlyPaysTheCountdownLeft() throws Exception {
        Game.play(0);
        // The start cell holds nothing, so select opens the general menu; right reaches option 2.
        Game.fire();
        assertEquals(1, Game.num("menuState"));
        Game.action(Canvas.RIGHT);
        Game.fire();
        assertEquals(2, Game.num("menuState"));
        int left = Game.num("countdown");
        assertTrue(left > 0);
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(0, Game.num("gameState"));
        assertEquals(left, Game.num("earlyBonus"));
        assertEquals(0, Game.num("countdown"));
        assertTrue(((Boolean) Game.get("waveActive")).booleanValue());
        // Once the wave runs there is nothing to call: the option stays in the general menu.
        Game.fire();
        Game.action(Canvas.RIGHT);
        Game.fire();
        assertEquals(1, Game.num("menuState"));
        assertEquals(left, Game.num("earlyBonus"));
    }

    @Test
    public void globalUpgradesInLevel3CostMoneyAndStopAtTheirLimits() throws Exception {
        Game.play(3);
        assertTrue(((Boolean) Game.get("hasUpgrade")).booleanValue());
        Game.set("money", Short.valueOf((short) 200));
        Game.fire();
        assertEquals(4, Game.num("optionCount"));
        Game.action(Canvas.RIGHT);
        assertEquals(3, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(10, Game.num("menuState"));
        Game.fire();
        assertEquals(1, Enemy.bountyBonus);
        assertEquals(175, Game.num("money"));
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(65, Enemy.critBonus);
        assertEquals(1, Enemy.critChanceBonus);
        assertEquals(161, Game.num("money"));
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(90, Game.num("bonusPercent"));
        assertEquals(136, Game.num("money"));
        // An extra life only below the level's full lives: error 7, then one life for 10.
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(7, Game.num("errorCode"));
        Game.back();
        int lives = Game.num("lives");
        Game.call("drawLivesBar", new Object[] {Integer.valueOf(lives - 1)});
        Game.fire();
        assertEquals(lives, Game.num("lives"));
        assertEquals(126, Game.num("money"));
        // Too poor: error 5.
        Game.set("money", Short.valueOf((short) 9));
        Game.fire();
        assertEquals(5, Game.num("errorCode"));
        Game.back();
        // The bounty stops at 4: error 8.
        Enemy.bountyBonus = 4;
        Game.set("money", Short.valueOf((short) 100));
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(8, Game.num("errorCode"));
        assertEquals(100, Game.num("money"));
        Game.back();
        Game.back();
        assertEquals(1, Game.num("menuState"));
    }

    @Test
    public void optionsSetTheVolumeShowHelpAndOpenTheEndAndRestartQuestions() throws Exception {
        Game.play(0);
        Game.fire();
        Game.action(Canvas.LEFT);
        assertEquals(1, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(4, Game.num("menuState"));
        // Volume: right raises it by 15, select stores it.
        Game.fire();
        assertEquals(15, Game.num("menuState"));
        int volume = Game.num("volume");
        Game.action(Canvas.RIGHT);
        assertEquals(volume + 15, Game.num("volume"));
        Game.fire();
        assertEquals(4, Game.num("menuState"));
        assertEquals(volume + 15, ((byte[]) Game.call("loadRecord", new Object[] {"VDBTOptions", Integer.valueOf(0)}))[1]);
        // Help: seven pages, then back to the options.
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(14, Game.num("menuState"));
        for (int page = 0; page < 7; page++) {
            Game.fire();
        }
        assertEquals(4, Game.num("menuState"));
        // End level and restart ask first; back leaves them.
        Game.action(Canvas.LEFT);
        assertEquals(2, Game.num("cursorIndex"));
        Game.fire();
        assertEquals(3, Game.num("menuState"));
        Game.back();
        Game.action(Canvas.LEFT);
        Game.fire();
        assertEquals(11, Game.num("menuState"));
        Game.back();
        Game.back();
        Game.back();
        assertEquals(0, Game.num("gameState"));
    }

    @Test
    public void anOpenMenuOrAPausedAppStopsTheGame() throws Exception {
        Game.play(0);
        Game.fire();
        int countdown = Game.num("countdown");
        Thread.sleep(500);
        assertEquals(2, Game.num("gameState"));
        assertEquals(countdown, Game.num("countdown"));
        Game.back();
        Thread.sleep(300);
        assertTrue(Game.num("countdown") < countdown);
        // The MIDlet's pause ends the frame loop, its start runs it again.
        DOTC.instance.pauseApp();
        Thread.sleep(100);
        long frame = ((Long) Game.get("frameCounter")).longValue();
        Thread.sleep(300);
        assertEquals(frame, ((Long) Game.get("frameCounter")).longValue());
        DOTC.instance.startApp();
        Thread.sleep(300);
        assertTrue(((Long) Game.get("frameCounter")).longValue() > frame);
    }

    @Test
    public void storyPagesTurnWithSelectThenTheWaveBegins() throws Exception {
        Game.startLevel(0);
        Game.waitState(1, 3000);
        assertEquals(0, Game.num("wave"));
        // Each select shows the text from where the last page ended, until it runs out.
        int pages = 0;
        int start = -1;
        while (Game.num("gameState") == 1 && pages < 10) {
            assertTrue(Game.num("pageStart") > start);
            start = Game.num("pageStart");
            Game.fire();
            pages++;
        }
        assertTrue(pages > 1);
        assertEquals(0, Game.num("gameState"));
        Game.waitFor(new java.util.concurrent.Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Game.num("wave") == 1);
            }
        }, 2000);
    }

    @Test
    public void aWrappedWordKeepsItsWidthAndAnUnknownCharacterMeasuresAsASpace() throws Exception {
        // "A" (code 1) is 6 px wide and a line 124 px: the second word wraps after 100 px, and the
        // third, behind a separator without width, no longer fits beside it and wraps again.
        byte[] text = new byte[16 + 1 + 10 + 1 + 15];
        java.util.Arrays.fill(text, (byte) 1);
        text[16] = 0;
        text[27] = (byte) 200;
        Game.pause();
        Game.call("drawWrappedText", new Object[] {Image.createImage(132, 176).getGraphics(), text,
            Integer.valueOf(4), Integer.valueOf(10), Integer.valueOf(124), Integer.valueOf(100), Integer.valueOf(0)});
        assertEquals(10 + 32, Game.num("penY"));
        assertEquals(GameScreen.measureText("A A"), GameScreen.measureText("A[A"));
        Game.screen.start();
    }

    @Test
    public void eachWaveIsPrecededByASave() throws Exception {
        Game.startLevel(0);
        Game.call("deleteStore", new Object[] {"TDSave0"});
        Game.page();
        assertEquals(1, Game.num("wave"));
        byte[] save = (byte[]) Game.call("loadRecord", new Object[] {"TDSave0", Integer.valueOf(0)});
        assertNotNull(save);
        // Level, frame counter, money (60), lives, full lives, lives bought, then the stage before the wave.
        assertEquals(0, save[0]);
        assertEquals(60, (save[9] & 255) << 8 | save[10] & 255);
        assertEquals(0, save[14]);
    }
}
