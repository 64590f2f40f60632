/*
 * Runs a game screen's end-of-level work, its score panel and its effect spawning, and keeps a
 * ranked score table in the "VDBTHighscore" record store with six slots per level. saveScore does
 * the scoring: it sets award bits in boardState, totals the score into frameTimer, packs it into
 * the printable codeText and inserts it into the level's slots. It also sets selectedIndex2, which
 * drawHud then uses to draw the earned award icons. The methods share static fields, so
 * finishLevel must run saveScore before drawHud shows its results. initHighscoreStore must have
 * created the store first, because the other store methods open it without creating it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Bit 0x10 is a pending action request; the update methods clear it when they act on it.
	 */
	private static byte keyFlags = 0;
	private static byte saveSlot = -1;
	/**
	 * Row 0 holds the bytes written as the name part of a score record. Row 1 holds a pair per
	 * levelTable row: the even entry is set to 1 by finishLevel, and the odd entry is a 4-bit
	 * award mask.
	 */
	private static byte[][] boardState = null;
	private static long frameCounter = 0;
	private static byte mode = 9;
	private static boolean hasExecuted = true;
	private byte cursor = 2;
	private static Actor[] entities = new Actor[0];
	protected static Enemy[] actors = null;
	protected static byte cellSize = 10;
	private static byte maxLevel = 10;
	private static byte bonus2 = 0;
	protected static short baseScore = 10;
	private static short bonus = 0;
	protected static boolean flagA = true;
	private static short bestTime = 0;
	private static boolean firstRun = true;
	protected static int coins = 0;
	private static int builtMask = 0;
	private static Tower[] enemies = null;
	private static Tower[] items = null;
	private static byte gold = 0;
	private static short highScore = 255;
	private static byte phase = 0;
	private final Graphics gfx = this.getGraphics();
	private static int cameraX = 0;
	private static int cameraY = 0;
	protected static boolean redraw = false;
	private static int loopIndex = 0;
	protected static Image spriteSheet = null;
	private static int mapHeight = 0;
	private static byte currentLevel = 0;
	private static byte colorIndex = 0;
	private static int loopIndex2 = 0;
	private static int colIndex = 0;
	/**
	 * Row of levelTable matched by the last saveScore call, or -1 when the level id matched no
	 * row; drawHud draws no award icons for -1.
	 */
	private static byte selectedIndex2 = 0;
	private static byte[] buildList = new byte[0];
	private static byte[] candidates = new byte[0];
	private static byte menuState = 0;
	private static byte[][] frames5 = new byte[5][0];
	private static Effect[] effects = null;
	/**
	 * Holds the final score computed by saveScore; drawHud prints it right-aligned.
	 */
	private static int frameTimer = 0;
	private static String codeText = null;
	/**
	 * Only the low 4 bits of column 0 are read here, as a level id. The 12 rows fix the store size
	 * at 72 records.
	 */
	private static short[][] levelTable = {
			{ 0, 116, 71 },
			{ 1, 94, 87 },
			{ 2, 108, 102 },
			{ 3, 123, 108 },
			{ 4, 108, 126 },
			{ 5, 81, 115 },
			{ 6, 33, 73 },
			{ 7, 46, 48 },
			{ 8, 63, 37 },
			{ 9, 23, 22 },
			{ 10, 8, 57 },
			{ 11, 9, 98 } };
	/**
	 * Filled by loadHighscores as six pairs: even entries hold name bytes and odd entries hold two
	 * score bytes. Empty slots keep the two zero bytes from allocation.
	 */
	private static byte[][] cachedFrames = null;
	private static boolean hasBonusA = false;
	private static boolean gameOver2 = false;
	private static byte nextLevel = 0;
	private Runnable gameLoop = new GameLoopTask(this);

	private final void drawHud() {
		drawFrame(this.gfx, 2, 42, 128, 36, 0);
		drawBytes(this.gfx, frames5[3], 37, 46);
		drawBytes(this.gfx, frames5[4], 23, 60);
		drawFrame(this.gfx, 2, 88, 128, 36, 0);
		drawBytes(this.gfx, frames5[1], 8, 91);
		// Right-aligned by subtracting the text width from x = 124, so numbers of any length end
		// at the same edge.
		drawText(this.gfx, "" + frameTimer, 124 - measureText("" + frameTimer), 91);
		drawBytes(this.gfx, frames5[2], 8, 105);
		drawText(this.gfx, "" + codeText, 124 - measureText("" + codeText), 105);
		// Each earned award advances the x offset by 20, so icons pack left with no gaps for
		// unearned awards.
		colIndex = 0;
		if (selectedIndex2 != -1) {
			loopIndex2 = 0;
			while (loopIndex2 < 4) {
				// Bit loopIndex2 of the level's award mask; directionTable gives the kind of each
				// of the level's four awards, and that kind selects the icon's clip and sheet
				// offset.
				if (((boardState[1][(selectedIndex2 << 1) + 1] >> loopIndex2) & 1) != 0) {
					switch (directionTable[(selectedIndex2 << 2) + loopIndex2]) {
					case 0:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 76, 97, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 11 * 16, 126, Graphics.TOP | Graphics.LEFT);
						break;
					case 2:
						gfx.setClip(11 + colIndex + 2, 128, 12, 12);
						gfx.drawImage(spriteSheet, 11 + colIndex + 2, 32, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 3 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 5 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 4 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					case 6:
						gfx.setClip(11 + colIndex, 126, 16, 16);
						gfx.drawImage(spriteSheet, 11 + colIndex - 6 * 16, 46, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					colIndex += 20;
				}
				loopIndex2++;
			}
		}
	}

	/**
	 * Runs only when no store of that name exists, so existing scores are never reset. A one-byte
	 * record marks an empty slot; loadHighscores and saveScore test for that length.
	 */
	private final synchronized void initHighscoreStore() {
		String[] saveNames = RecordStore.listRecordStores();
		boolean found = false;
		int index = 0;
		while (saveNames != null && index < saveNames.length) {
			if (saveNames[index].equals("VDBTHighscore")) {
				found = true;
				break;
			} else {
				index++;
			}
		}
		if (found)
			return;
		RecordStore store = null;
		byte[] seed = new byte[] { 0 };
		try {
			store = RecordStore.openRecordStore("VDBTHighscore", true);
			// six empty score slots per level
			for (int recordIndex = 0; recordIndex < levelTable.length * 6; recordIndex++)
				store.addRecord(seed, 0, 1);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private final synchronized void loadHighscores() {
		RecordStore store = null;
		Object payload = null;
		cachedFrames = new byte[12][2];
		try {
			store = RecordStore.openRecordStore("VDBTHighscore", false);
			int targetIndex = 0;
			// Reads records currentLevel*6+1 through currentLevel*6+6, e.g. level 2 reads records
			// 13 to 18.
			for (int index = currentLevel * 6; index < currentLevel * 6 + 6; index++) {
				byte[] record;
				// record layout: name length, name bytes, score high byte, score low byte
				if ((record = store.getRecord(index + 1)).length > 1) {
					cachedFrames[targetIndex << 1] = new byte[record[0] & 0xFF];
					System.arraycopy(record, 1, cachedFrames[targetIndex << 1], 0, record[0] & 0xFF);
					// The score is the last two bytes, high byte first, whatever the name length.
					cachedFrames[(targetIndex << 1) + 1][0] = record[record.length - 2];
					cachedFrames[(targetIndex << 1) + 1][1] = record[record.length - 1];
				}
				targetIndex++;
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks up levelId in levelTable, keeping the last matching row. Unless skipBonus is set, it
	 * ORs earned award bits into that row's mask; bits are never cleared. It then builds the score
	 * and code, and stores the score unless it is zero.
	 */
	private static final synchronized void saveScore(int levelId, boolean skipBonus) {
		int unusedInt = 0;
		RecordStore store = null;
		Object payload = null;
		Object loadedPayload = null;
		int levelKey = levelId;
		byte slotIndex = -1;
		for (int i = 0; i < levelTable.length; i++) {
			if ((levelTable[i][0] & 15) == levelKey)
				slotIndex = (byte) i;
		}
		selectedIndex2 = (byte) slotIndex;
		if (!skipBonus && slotIndex != -1) {
			int unusedCount = 0;
			for (int j = 0; j < 4; j++) {
				switch (directionTable[(slotIndex << 2) + j]) {
				case 0:
					if (flagA)
						boardState[1][(slotIndex << 1) + 1] |= 1 << j;
					break;
				// Earned when the shortfall of bonus against highScore*gold is at most 20 percent:
				// with 255 and 4, k = 1020; bonus 900 gives 120*100/1020 = 11, so the bit is set.
				case 1: {
					int k;
					if (((k = highScore * gold) - bonus) * 100 / k <= 20)
						boardState[1][(slotIndex << 1) + 1] |= 1 << j;
					break;
				}
				// Earned only if no tower in enemies has a zero entry in its slots array; null
				// towers and null slot arrays are skipped.
				case 2: {
					int k = 1;
					for (int m = enemies.length - 1; m != -1; m--) {
						if (enemies[m] != null && enemies[m].slots != null) {
							for (int n = enemies[m].slots.length - 1; n != -1; n--) {
								if (enemies[m].slots[n] == 0) {
									k = 0;
									break;
								}
							}
							if (k == 0)
								break;
						}
					}
					if (k != 0)
						boardState[1][(slotIndex << 1) + 1] |= 1 << j;
					break;
				}
				// Earned when every candidate value names a set bit in coins; a null candidates
				// array counts as earned.
				case 3: {
					int k = 1;
					if (candidates != null) {
						for (int m = candidates.length - 1; m != -1; m--) {
							if (((coins >> (candidates[m] & 0xFF)) & 1) == 0) {
								k = 0;
								break;
							}
						}
					}
					if (k != 0)
						boardState[1][(slotIndex << 1) + 1] |= 1 << j;
					break;
				}
				// Earned when bits 0 through buildList.length-1 of builtMask are all set; an empty
				// list counts as earned.
				case 4: {
					int k = 1;
					for (int m = buildList.length - 1; m != -1; m--) {
						if (((builtMask >> m) & 1) == 0) {
							k = 0;
							break;
						}
					}
					if (k != 0)
						boardState[1][(slotIndex << 1) + 1] |= 1 << j;
					break;
				}
				case 5:
					if (items == null || items.length == 0)
						boardState[1][(slotIndex << 1) + 1] |= 1 << j;
					break;
				// Earned when bestTime is at least 20 percent of gold, e.g. bestTime 1 and gold 4
				// give 25.
				case 6:
					if (bestTime * 100 / gold >= 20)
						boardState[1][(slotIndex << 1) + 1] |= 1 << j;
					break;
				default:
					break;
				}
			}
		}
		// With no towers and zero bonus, the defaults give 10 + 10*600/10 = 610. Difficulty 0
		// scales that to 366, and difficulty 2 scales it to 732.
		frameTimer = baseScore;
		for (int i = enemies.length - 1; i != -1; i--) {
			if (enemies[i] != null)
				frameTimer += enemies[i].computeSellPrice();
		}
		frameTimer += bonus;
		if (cellSize > 0)
			frameTimer += cellSize * 600 / maxLevel;
		if (Enemy.difficulty == 0)
			frameTimer = frameTimer * 6 / 10;
		else if (Enemy.difficulty == 2)
			frameTimer = frameTimer * 12 / 10;
		long unusedLong = 0L;
		// pack random bits, score, level, level flags and difficulty into a 40-bit code
		long packed = (long) randomInt(2) << 39 | 0x6800000000L | (long) (frameTimer >> 12 & 0xf) << 31
				| (long) (currentLevel >> 2 & 3) << 29 | 0x10000000L
				| (currentLevel < 12 ? (boardState[1][(currentLevel << 1) + 1] & 0xf) << 24 : 0L)
				| (frameTimer >> 8 & 0xf) << 20 | (currentLevel & 3) << 18 | 0x28000L
				| (frameTimer >> 4 & 0xf) << 10 | (Enemy.difficulty & 3) << 8 | 0x10L | frameTimer & 0xf;
		codeText = "";
		// Takes eight 5-bit groups from bit 35 down to bit 0. Values 0 to 25 pick the character at
		// value + 1, and values 26 to 31 pick the one at value + 4, skipping three. A hyphen
		// follows the fourth group, giving two blocks of four characters.
		for (int i = 35; i >= 0; i -= 5) {
			if (((packed >> i) & 31l) + 1 > 26)
				codeText += " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".charAt((int) (((packed >> i) & 31l) + 4));
			else
				codeText += " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e".charAt((int) (((packed >> i) & 31l) + 1));
			if (i == 20)
				codeText += "-";
		}
		// The code is still built for a zero score, but no record is written.
		if (frameTimer == 0)
			return;
		try {
			if ((store = RecordStore.openRecordStore("VDBTHighscore", false)) != null) {
				int index = slotIndex * 6;
				// The slotIndex guard stops writes when the level id matched no row.
				while (index < slotIndex * 6 + 6 && slotIndex > -1) {
					byte[] record;
					// The first empty slot takes the new score, and the scan stops there.
					if ((record = store.getRecord(index + 1)).length == 1) {
						byte[] bs;
						(bs = new byte[1 + boardState[0].length + 2])[0] = (byte) boardState[0].length;
						System.arraycopy(boardState[0], 0, bs, 1, boardState[0].length);
						bs[bs.length - 2] = (byte) (frameTimer >> 8);
						bs[bs.length - 1] = (byte) frameTimer;
						store.setRecord(index + 1, bs, 0, bs.length);
						break;
					}
					// Scores are compared high byte first, so an equal score does not push an
					// older entry down.
					if (((record[record.length - 2] & 0xFF) << 8 | record[record.length - 1] & 0xFF) < frameTimer) {
						byte[] bs = record;
						byte[] bs1;
						(bs1 = new byte[1 + boardState[0].length + 2])[0] = (byte) boardState[0].length;
						System.arraycopy(boardState[0], 0, bs1, 1, boardState[0].length);
						bs1[bs1.length - 2] = (byte) (frameTimer >> 8);
						bs1[bs1.length - 1] = (byte) frameTimer;
						store.setRecord(index + 1, bs1, 0, bs1.length);
						// move the lower scores of this level down one slot
						for (int shift = index + 1; shift < slotIndex * 6 + 6; shift++) {
							byte[] record1 = store.getRecord(shift + 1);
							store.setRecord(shift + 1, bs, 0, bs.length);
							bs = record1;
						}
						break;
					}
					index++;
				}
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds effects only while fewer than eight exist, and at most in one pass, since count is read
	 * once. Positions are random within 132 by 176 units, offset by the negated camera.
	 */
	private static void spawnWave(boolean fromMenu) {
		int count;
		// With fromMenu set, a pass adds two effects, types 1 and 6. Otherwise one of types 0, 2
		// or 3 is picked at random.
		for (int slot = count = effects != null ? effects.length : 0; slot < 8 && slot < count + 1; slot++) {
			if (fromMenu) {
				addEntity(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 1));
				addEntity(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 6));
			} else {
				switch (randomInt(3)) {
				case 0:
					addEntity(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 0));
					break;
				case 1:
					addEntity(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 2));
					break;
				case 2:
					addEntity(new Effect(-cameraX + randomInt(132), -cameraY + randomInt(176), (byte) 3));
					break;
				default:
					break;
				}
			}
		}
	}

	private final void updateGame() {
		// Effects update and spawn only on even frames, so they run at half the frame rate.
		if ((frameCounter & 1) == 0 && effects != null) {
			for (loopIndex = effects.length - 1; loopIndex != -1; loopIndex--)
				effects[loopIndex].update();
			spawnWave(true);
		}
		if ((keyFlags & 0x10) != 0) {
			// Clearing the bit before starting the thread means one press starts exactly one
			// gameLoop thread.
			keyFlags &= ~0x10;
			mode = 4;
			hasExecuted = false;
			nextLevel = 1;
			new Thread(gameLoop).start();
			redraw = true;
		}
	}

	/**
	 * Same as updateGame, except that spawnWave draws the random effect types instead of the fixed
	 * pair.
	 */
	private final void updateGameAlt() {
		if ((frameCounter & 1) == 0 && effects != null) {
			for (loopIndex = effects.length - 1; loopIndex != -1; loopIndex--)
				effects[loopIndex].update();
			spawnWave(false);
		}
		if ((keyFlags & 0x10) != 0) {
			keyFlags &= ~0x10;
			mode = 4;
			hasExecuted = false;
			nextLevel = 1;
			new Thread(gameLoop).start();
			redraw = true;
		}
	}

	/**
	 * Adds one to bestTime only on the first call ever, through firstRun. When hasBonusA is set,
	 * no score is stored. A won level stores its score without award checks, removes every actor
	 * and sets mode 7. A lost level checks awards, marks the matching level row, deletes and
	 * rewrites the save slot, then sets mode 6.
	 */
	private final void finishLevel(int levelId, boolean won) {
		if (firstRun)
			bestTime++;
		firstRun = false;
		spawnWave(won);
		if (won) {
			if (!hasBonusA)
				saveScore(currentLevel, true);
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null)
					remove(actors[i], false);
			}
			mode = 7;
		} else {
			if (!hasBonusA)
				saveScore(currentLevel, false);
			if (!gameOver2) {
				for (int i = 0; i < levelTable.length; i++) {
					if ((levelTable[i][0] & 15) == levelId) {
						boardState[1][i << 1] = 1;
						currentLevel = (byte) i;
					}
				}
			}
			// The old slot record is deleted before saveProfile writes the slot again.
			deleteRecord("TDSave" + saveSlot);
			saveProfile(saveSlot);
			mode = 6;
		}
	}

}
