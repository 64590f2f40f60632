/*
 * Checks the shipped data through GameScreen's own loaders, which Game reaches by reflection. The
 * class setup brings the emulator to the title once and stops the frame loop before any test runs.
 * Each test walks levels 0 to 12 with loadLevel and gathers what their scripts, build lists, items
 * and module candidates name. It then checks the texts and stories in five languages, that every
 * tower type, kind, module, monster and status is reached from some level, and that each level's
 * images, music, map size and wave paths load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data read by the game's own loaders: texts and story in every language, and every level. */
public class DataTest {
    /**
     * Names of GameScreen fields that hold arrays of encoded texts; the first test reads each one
     * by reflection after every language switch and checks each entry with assertDrawable.
     */
    private static final String[] TEXTS = {"titleLabels", "bannerTexts", "awardNames", "mapMenuLabels", "menuTexts", "scoreLabels",
        "popupTexts", "creditLines", "helpTexts", "upgradeTexts", "towerKindTexts"};

    @BeforeClass
    public static void toTitle() throws Exception {
        // The loading task has read game.dat, the texts and the story.
        Game.toTitle(2);
        // The frame loop stays stopped for every test in this class, so loadLevel and the language
        // switches set fields between frames rather than during one.
        Game.pause();
    }

    /** Loads level n as the loading task does for a fresh start (its data dropped first, then loadMap). */
    private static void loadLevel(int n) throws Exception {
        Game.call("releaseGameData");
        Game.set("currentLevel", new Byte((byte) n));
        Game.call("loadMap", new Object[] {Boolean.FALSE});
    }

    /** Every code is a glyph of the font (0 is a space), or, in wrapped text, a line break. */
    private static void assertDrawable(String what, byte[] text) throws Exception {
        int glyphs = ((short[]) Game.get("glyphTable")).length;
        assertTrue(what + " is empty", text.length > 0);
        for (int i = 0; i < text.length; i++) {
            // The mask reads the byte unsigned, so a byte 0xC5 is 197 rather than -59 and the bit
            // test below can see its top bits.
            int c = text[i] & 255;
            // A code passes when it is at most the glyph count or has both top bits set: with 100
            // glyphs, 100 passes, 101 fails, and 0xC5 passes whatever the count.
            assertTrue(what + " code " + c, c <= glyphs || (c & 0xc0) == 0xc0);
        }
    }

    private static void addStatuses(Set statuses, short[] buffs) {
        for (int i = 0; buffs != null && i < buffs.length; i++) {
            // The high byte of each entry is the status id, so 0x0305 adds 3; a null table adds
            // nothing, because the loop condition checks for null before it reads the length.
            statuses.add(new Integer(buffs[i] >> 8 & 255));
        }
    }

    @Test
    public void everyLanguageFillsEveryTextAndStoryTheLevelsUse() throws Exception {
        Set stories = new HashSet();
        // Story ids are gathered from all 13 levels first, so every language below is checked
        // against the same set.
        for (int n = 0; n <= 12; n++) {
            loadLevel(n);
            byte[][] rows = (byte[][]) Game.get("levelScript");
            for (int r = 0; r < rows.length; r++) {
                if (rows[r][0] == 3) {
                    // Script rows with opcode 3 name a story page, and bytes 1 and 2 hold its id
                    // high byte first, so bytes 0x01 and 0x02 give 258.
                    stories.add(new Integer((rows[r][1] & 255) << 8 | rows[r][2] & 255));
                }
            }
        }
        // Story 0 must be named by some level, which also keeps the story loop below from checking
        // an empty set.
        assertTrue(stories.contains(new Integer(0)));
        // Languages 0 to 4 are each loaded in turn; the stories are read back from the TTD_STORY
        // record store, so storeStory runs again after each language's texts.
        for (int lang = 0; lang < 5; lang++) {
            Game.set("language", new Byte((byte) lang));
            Game.call("loadTexts");
            Game.call("storeStory");
            for (int g = 0; g < TEXTS.length; g++) {
                byte[][] texts = (byte[][]) Game.get(TEXTS[g]);
                for (int i = 0; i < texts.length; i++) {
                    // The loader leaves these status slots empty on purpose.
                    if (!(TEXTS[g].equals("popupTexts") && (i == 7 || i == 11 || i == 15 || i == 17 || i == 19 || i == 21))) {
                        assertDrawable(lang + " " + TEXTS[g] + "[" + i + "]", texts[i]);
                    }
                }
            }
            for (int i = 0; i < 9; i++) {
                // Tower names sit on the first level of each of the 9 tower templates; the names
                // and descriptions of the 7 module slots are checked next.
                assertDrawable(lang + " tower name " + i, Tower.templates[i][0].name);
            }
            for (int i = 0; i < 7; i++) {
                assertDrawable(lang + " module name " + i, Tower.slotNames[i]);
                assertDrawable(lang + " module text " + i, Tower.slotDescriptions[i]);
            }
            Object[] ids = stories.toArray();
            for (int i = 0; i < ids.length; i++) {
                // The ids are Integer objects from the set, passed unchanged as loadRecord's
                // second argument.
                byte[] story = (byte[]) Game.call("loadRecord", new Object[] {"TTD_STORY", ids[i]});
                assertNotNull(lang + " story " + ids[i], story);
                assertDrawable(lang + " story " + ids[i], story);
            }
        }
    }

    @Test
    public void everyTowerKindModuleMonsterAndStatusIsReachableFromSomeLevel() throws Exception {
        // Five sets gather, over all 13 levels, the tower types, kinds, modules, monsters and
        // statuses that some level can reach.
        Set types = new HashSet(), kinds = new HashSet(), modules = new HashSet(), monsters = new HashSet(),
            statuses = new HashSet();
        for (int n = 0; n <= 12; n++) {
            loadLevel(n);
            byte[] build = (byte[]) Game.get("buildList");
            for (int i = 0; i < build.length; i++) {
                Tower[] levels = Tower.templates[build[i]];
                types.add(new Integer(build[i]));
                kinds.add(new Integer(levels[0].kind));
                // Only the levels a tower can reach count: the loop stops at the first level's
                // maxLevel even when the template has more entries.
                for (int l = 0; l < levels.length && l <= levels[0].maxLevel; l++) {
                    addStatuses(statuses, levels[l].buffs);
                }
            }
            Tower[] items = (Tower[]) Game.get("items");
            for (int i = 0; i < items.length; i++) {
                types.add(new Integer(items[i].type));
                kinds.add(new Integer(items[i].kind));
                addStatuses(statuses, items[i].buffs);
            }
            byte[] candidates = (byte[]) Game.get("candidates");
            for (int i = 0; i < candidates.length; i++) {
                modules.add(new Integer(candidates[i]));
                // A module's buffs go to its tower's shots, its bonus table to all in reach.
                addStatuses(statuses, Tower.slotData[candidates[i] * 5 + 3]);
                // Each module takes five slotData entries, so module 2's two tables sit at entries
                // 13 and 14.
                addStatuses(statuses, Tower.slotData[candidates[i] * 5 + 4]);
            }
            byte[][] rows = (byte[][]) Game.get("levelScript");
            for (int r = 0; r < rows.length; r++) {
                if (rows[r][0] == 14) {
                    // Opcode 14 starts a wave; its monster id is in bytes 4 and 5, low byte first,
                    // so bytes 0x03 and 0x00 give monster 3.
                    monsters.add(new Integer(rows[r][4] & 255 | (rows[r][5] & 255) << 8));
                }
            }
        }
        // The store is opened without creating it, so a missing TAMonster store throws instead of
        // counting zero records.
        RecordStore store = RecordStore.openRecordStore("TAMonster", false);
        int monsterCount = store.getNumRecords();
        store.closeRecordStore();
        for (int i = 0; i < Tower.templates.length; i++) {
            assertTrue("tower type " + i, types.contains(new Integer(i)));
        }
        for (int i = 0; i <= 4; i++) {
            assertTrue("tower kind " + i, kinds.contains(new Integer(i)));
        }
        for (int i = 0; i < Tower.slotNames.length; i++) {
            assertTrue("module " + i, modules.contains(new Integer(i)));
        }
        assertEquals(12, monsterCount);
        for (int i = 0; i < monsterCount; i++) {
            assertTrue("monster " + i, monsters.contains(new Integer(i)));
        }
        // Status 0 is left out; every other entry of EnemyType.types must come from some tower,
        // item or module table.
        for (int i = 1; i < EnemyType.types.length; i++) {
            assertTrue("status " + i, statuses.contains(new Integer(i)));
        }
    }

    @Test
    public void everyLevelLoadsWithItsImagesMusicAndAWalkablePathForEachWave() throws Exception {
        for (int n = 0; n <= 12; n++) {
            loadLevel(n);
            assertNotNull("tile sheet " + n, Game.get("tileSheet"));
            assertNotNull("story picture " + n, Game.get("bannerImage"));
            assertNotNull("music " + n, GameScreen.class.getResourceAsStream(Game.num("levelTrack") + ".mid"));
            // At 16 px per tile a map must exceed the 132x176 screen, so a map 9 tiles wide (144
            // px) passes the width check and one 8 tiles wide (128 px) fails.
            assertTrue("map of " + n + " larger than the screen", Game.num("mapWidth") * 16 > 132 && Game.num("mapHeight") * 16 > 176);
            byte[][] rows = (byte[][]) Game.get("levelScript");
            int x = Game.num("spawnX"), y = Game.num("spawnY");
            for (int r = 0; r < rows.length; r++) {
                // Opcode 34 moves the spawn cell, so each wave after it starts from bytes 1 and 2
                // instead of the level's spawnX and spawnY.
                if (rows[r][0] == 34) {
                    x = rows[r][1];
                    y = rows[r][2];
                } else if (rows[r][0] == 14) {
                    // As the script starts a wave: the monster record, then its sprite and its path.
                    Game.call("loadEnemyPrototype", new Object[] {new Integer(rows[r][4] & 255 | (rows[r][5] & 255) << 8)});
                    // The path runs from the current spawn cell to the goal in bytes 2 and 3;
                    // sprite and path are static fields of Enemy, read back below.
                    Enemy.loadSpriteAndPath(x, y, rows[r][2], rows[r][3]);
                    String wave = "level " + n + " row " + r;
                    assertNotNull(wave + " sprite", Game.field(Enemy.class, "sprite").get(null));
                    assertNotNull(wave + " path", Game.field(Enemy.class, "path").get(null));
                }
            }
            // Every level's script must end on a row with opcode 32.
            assertEquals(32, rows[rows.length - 1][0]);
        }
    }
}
