/*
 * Runs the menu side of a game canvas, one frame per call of updateGameState. That method reads
 * the static keyFlags bitmask and moves between menu screens held in menuState. Bits 16 (select)
 * and 32 (back) act once per press; the four direction bits repeat every 300 ms of frameTime.
 * Profiles live in boardState (name, level flags, difficulty), the four slots live in levelFlags,
 * and the name keyboard builds its entry in bitBuffer. Launching a level sets gameState to 4,
 * clears gameLooping, stores a task number in nextLevel and runs gameLoop on a new thread.
 */
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {

	// characters that can be entered as a profile name (index into this string)
	private static final String keys = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00dc\u00d6abcdefghijklmnopqrstuvwxyz\u00e4\u00fc\u00f6\u00df0123456789,.!?:\"()-+/%`\u00b4'\u00c1\u00e1\u00e7\u00c9\u00e9\u00cd\u00ed\u00d1\u00f1\u00d3\u00f3\u00da\u00fa\u00fc\u00aa\u00ba\u00a1\u00bf\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00cf\u00ef\u00d2\u00f2\u00d9\u00f9\u00c2\u00e2\u00c6\u00e6\u00c7\u00ca\u00ea\u00cb\u00eb\u00ce\u00ee\u00d4\u00f4\u0152\u0153\u00db\u00fb\u0178\u00ff\u00bb\u00ab\u010c\u010d\u0116\u0117\u0160\u0161\u017d\u017e";

	/**
	 * Bits 1, 2, 4 and 8 are direction keys handled with auto-repeat, while 16 is select and 32 is
	 * back; the last two are cleared by XOR once handled, so each press acts only once.
	 */
	private static byte keyFlags = 0; // flags of the currently pressed keys

	/**
	 * A direction key acts only when frameTime is more than 300 ms past this value, and every
	 * handled direction resets it to frameTime.
	 */
	private static long lastKeyTime = 0L; // time of last key-press with auto-repeat

	private static byte saveSlot = -1; // current profile slot (0 - 3), -1 = none

	/**
	 * boardState[1] holds two bytes per level, the first nonzero when that level is open, so its
	 * length is twice ints.length, 24 bytes for the 12 rows.
	 */
	private static byte[][] boardState = null; // profile: [0] name, [1] level progress, [2] difficulty
	private static long frameTime = 0L; // used for automatic key repeat timing
	private static long frameCounter = 0L; // for animations

	private static byte gameState = 9;
	private static boolean gameLooping = true;
	private byte savesMenuA = 2;

	private static byte enemiesLeft = 10;
	private static byte animOffset = 0;
	private static byte itemY = 10;
	private static byte itemX = 0;
	private static byte itemCounter = 0;
	private static byte hitCount = 0; // selected option in the profile menu (0 - 2)
	private static byte optionsMenuA = 0;

	private static short frameCounter2 = 0; // animation counter in the range 0 - 7

	/**
	 * Each slot is refilled as an empty array before loadSlotData; selecting a slot whose array is
	 * still zero-length is treated as an empty slot.
	 */
	private static byte[][] levelFlags = null; // data of the four profile slots
	private static int experience = 0;

	protected static boolean redraw = false; // screen needs to be redrawn
	private static int cursorPos = 0; // selected key on the name entry keyboard

	private static byte currentLevel = 0; // selected level
	private static byte ingameMenuB = 0;
	private static byte selectedIndex2 = 0; // selected profile slot (0 - 3)
	private static byte menuState = 0; // current menu screen
	private static byte language = 0; // selected item of the current menu
	private static byte drawMode = 1;
	private static byte menuAnimation = -1; // while > -1 the menu animates and ignores keys
	private static byte partyState = 0;
	private static byte pausedBy = -1;
	private static byte distRange = -1;
	private static byte closeups = -1;

	/**
	 * Each value is cursorPos + 1, so keys index 0, the space, is never entered; the name is
	 * capped at 10 entries.
	 */
	private static byte[] bitBuffer = null; // entered profile name (indices into keys)
	private static byte errorCode = -1;

	/**
	 * The row count bounds level selection on the map, and column 0 is what currentLevel is
	 * replaced with when a level is confirmed.
	 */
	private static short[][] ints = { // level number and its position on the level map
		{0, 116, 71},
		{1, 94, 87},
		{2, 108, 102},
		{3, 123, 108},
		{4, 108, 126},
		{5, 81, 115},
		{6, 33, 73},
		{7, 46, 48},
		{8, 63, 37},
		{9, 23, 22},
		{10, 8, 57},
		{11, 9, 98},
	};

	private static byte[][] cachedFrames = null;
	private static boolean hasBonusA = false;
	private static boolean gameOver2 = false; // all levels can be selected
	private static byte bonusA = 0;
	private static byte bonusB = 0;
	private static int flashTicks = 0;

	private static byte nextLevel = 0; // task for the loading thread

	/**
	 * The same Runnable instance is started on a fresh Thread for every launch, so nextLevel and
	 * gameState must be set before start().
	 */
	private Runnable gameLoop = new GameLoopTask(this);

	// Handles the menu input and animation timing of one frame

	final private void updateGameState() {
		// every 4th frame advance the animation counter (0 - 7)
		if ((frameCounter & 3) == 0) {
			// Masking with 7 wraps the counter, e.g. 7 + 1 = 8, 8 & 7 = 0; the frameCounter & 3
			// test runs this on frames 0, 4, 8 and so on.
			frameCounter2 = (short) ((frameCounter2 + 1) & 7);
			redraw = true;
		}
		// While the main menu animates, the cursor steps on every even frame and no key is read,
		// so presses stay in keyFlags until the animation ends.
		if ((menuState == 0) && (menuAnimation > -1)) {
			if ((frameCounter & 1) == 0) {
				stepCursor();
				redraw = true;
			}
		} else {
			// Select wins over back and directions in the same frame; clearing bit 16 first means
			// a held key does not fire again.
			if ((keyFlags & 16) != 0) {
				keyFlags ^= (byte) 16;
				if (menuState == 7) {
					// left choice from menu with two options
					if (language == 0) {
						// Task 2 is only started once the record named TDSave plus the slot digit
						// is found; if it is missing nothing changes and the choice stays on
						// screen.
						if (loadRecord(new StringBuffer().append("TDSave").append(saveSlot).toString(), 0) != null) {
							gameState = 4;
							gameLooping = false;
							nextLevel = (byte) 2;
							(new Thread(gameLoop)).start();
						}
					} else {
						gameState = 4;
						gameLooping = false;
						nextLevel = (byte) 3;
						(new Thread(gameLoop)).start();
					}
				} else if (menuState == 3) {
					// The first select only moves the highlight to option 1; a select while option
					// 1 is highlighted confirms the level.
					if (language == 0) {
						language = 1;
					} else {
						currentLevel = (byte) ints[currentLevel][0];
						// check if saving slot has valid data
						if (isSaveSlotValid(currentLevel)) {
							language = (byte) (0);
							// show choice of two 'continue' options
							menuState = 7;
						} else {
							gameState = 4;
							gameLooping = false;
							nextLevel = (byte) 3;
							(new Thread(gameLoop)).start();
						}
					}
				} else if (menuState == 1) {
					if (hitCount == 0) {
						hitCount = 0;
						// A zero-length slot array means no profile there, so selecting it opens
						// the name keyboard with an empty entry.
						if (levelFlags[selectedIndex2].length == 0) {
							// empty slot, enter a new profile name
							levelFlags = null;
							menuState = 2;
							bitBuffer = new byte[0];
							hitCount = 0;
						} else {
							// was another profile selected?
							if (saveSlot != selectedIndex2) {
								loadProfile(saveSlot = selectedIndex2);
								saveOptions();
							}
							menuState = -1;
							currentLevel = 0;
							// select the last unlocked level
							while ((currentLevel + 1 < ints.length) && (boardState[1][((currentLevel + 1) << 1)] != 0)) {
								currentLevel++;
							}
						}
					} else if (hitCount == 1) {
						levelFlags = null;
						menuState = 2;
						bitBuffer = new byte[0];
						hitCount = 0;
					} else if (hitCount == 2) {
						// menu back activated
						if (boardState == null) {
							menuState = 2;
							levelFlags = null;
							bitBuffer = new byte[0];
							hitCount = 0;
							unloadMap();
							loadTitleScreen();
						} else {
							menuState = -1;
						}
						hitCount = 0;
					}
				} else if (menuState == 2) {
					// The keyboard has 14 keys per row: positions 0 to 58 are characters, 59 is
					// delete, 60 is enter and 61 is back.
					if (cursorPos < 59) {
						// append the selected character
						if (bitBuffer.length < 10) {
							byte[] rv = bitBuffer;
							bitBuffer = null;
							bitBuffer = new byte[rv.length + 1];
							System.arraycopy(rv, 0, bitBuffer, 0, rv.length);
							bitBuffer[bitBuffer.length - 1] = (byte) (cursorPos + 1);
						}
					} else if (cursorPos == 59) {
						// delete key
						if (bitBuffer.length > 0) {
							byte[] rv = bitBuffer;
							bitBuffer = null;
							bitBuffer = new byte[rv.length - 1];
							// Copying one entry fewer than the old array holds drops the last
							// character; an empty entry is left unchanged.
							System.arraycopy(rv, 0, bitBuffer, 0, bitBuffer.length);
						}
					} else if (cursorPos == 60) {
						// enter key
						if (bitBuffer.length > 0) {
							if (selectedIndex2 == 3) {
								// the fourth slot only takes codes, no profile is created for it
								if (bitBuffer[0] == keys.indexOf("V")) {
									// Accepted only with a loaded profile and an exact ten-entry
									// match; it clears experience and the slots, picks level 12,
									// one past the map table, and returns early without reloading
									// the profile list.
									if ((boardState != null) && (bitBuffer.length == 10) && (bitBuffer[1] == keys.indexOf("i")) && (bitBuffer[2] == keys.indexOf("n")) && (bitBuffer[3] == keys.indexOf("c")) && (bitBuffer[4] == keys.indexOf("e")) && (bitBuffer[5] == keys.indexOf("R")) && (bitBuffer[6] == keys.indexOf("u")) && (bitBuffer[7] == keys.indexOf("l")) && (bitBuffer[8] == keys.indexOf("e")) && (bitBuffer[9] == keys.indexOf("s"))) {
										experience = 0;
										hitCount = 0;
										levelFlags = null;
										levelFlags = new byte[4][0];
										currentLevel = (byte) 12;
										if (isSaveSlotValid(12)) {
											language = (byte) (0);
											menuState = 7;
										} else {
											gameState = 4;
											gameLooping = false;
											nextLevel = (byte) 3;
											(new Thread(gameLoop)).start();
										}
										return;
									}
								} else if (bitBuffer[0] == keys.indexOf("C")) {
									// The first letter picks the code group, then each code must
									// match its exact length and letters; any other entry falls
									// through and just returns to the slot list.
									if ((bitBuffer.length == 4) && (bitBuffer[1] == keys.indexOf("A")) && (bitBuffer[2] == keys.indexOf("L")) && (bitBuffer[3] == keys.indexOf("L"))) {
										gameOver2 = true;
									} else if ((bitBuffer.length == 6) && (bitBuffer[1] == keys.indexOf("M")) && (bitBuffer[2] == keys.indexOf("O")) && (bitBuffer[3] == keys.indexOf("N")) && (bitBuffer[4] == keys.indexOf("E")) && (bitBuffer[5] == keys.indexOf("Y"))) {
										// Both this code and the next set hasBonusA, each storing
										// its own amount in bonusA or bonusB.
										bonusA = 100;
										hasBonusA = true;
									} else if ((bitBuffer.length == 5) && (bitBuffer[1] == keys.indexOf("L")) && (bitBuffer[2] == keys.indexOf("I")) && (bitBuffer[3] == keys.indexOf("V")) && (bitBuffer[4] == keys.indexOf("E"))) {
										bonusB = 5;
										hasBonusA = true;
									} else if ((bitBuffer.length == 6) && (bitBuffer[1] == keys.indexOf("C")) && (bitBuffer[2] == keys.indexOf("L")) && (bitBuffer[3] == keys.indexOf("E")) && (bitBuffer[4] == keys.indexOf("A")) && (bitBuffer[5] >= keys.indexOf("N"))) {
										// reset all codes
										hasBonusA = false;
										gameOver2 = false;
										bonusB = 0;
										bonusA = 0;
									}
								}
								// back to the profile selection
								menuState = 1;
								// All four slots are re-read into fresh empty arrays, the same way
								// the main menu opens the profile list.
								experience = 0;
								hitCount = 0;
								levelFlags = null;
								levelFlags = new byte[4][0];
								loadSlotData(0);
								loadSlotData(1);
								loadSlotData(2);
								loadSlotData(3);
							} else {
								// create a new profile
								boardState = new byte[3][1];
								// The entry array becomes the profile name by reference; bitBuffer
								// is nulled afterwards, so only boardState holds it.
								boardState[0] = bitBuffer; // profile name
								boardState[1] = new byte[ints.length << 1]; // level progress, only the first level is open
								for (int i = 0; i < boardState[1].length; i += 2) {
									// For i = 0 the open flag is 1 and every other level gets 0,
									// so a new profile can only start level 0.
									boardState[1][i] = (byte) (i > 0 ? 0 : 1);
									boardState[1][i + 1] = (byte) 0;
								}
								// The default difficulty 1 is kept both in Enemy and in the
								// profile so the difficulty menu opens on it.
								Enemy.difficulty = 1;
								boardState[2][0] = 1;
								saveSlot = selectedIndex2;
								saveOptions();
								saveProfile(saveSlot);
								// go to the difficulty menu
								menuState = 5;
								currentLevel = 0;
							}
							bitBuffer = null;
						}
					} else if (cursorPos == 61) {
						// back key
						bitBuffer = null;
						if (boardState == null) {
							unloadMap();
							loadTitleScreen();
						} else {
							menuState = -1;
						}
					}
				} else if (menuState == 0) {
					// language holds the highlighted main menu item, 0 to 5 here.
					switch (language) {
					case 0:
						language = (byte) (0);
						menuState = 6;
						break;
					case 1:
						menuState = 1;
						experience = 0;
						hitCount = 0;
						levelFlags = null;
						levelFlags = new byte[4][0];
						loadSlotData(0);
						loadSlotData(1);
						loadSlotData(2);
						loadSlotData(3);
						break;
					case 2:
						// continue with the saved game
						if (loadRecord(new StringBuffer().append("TDSave").append(saveSlot).toString(), 0) != null) {
							gameState = 4;
							gameLooping = false;
							nextLevel = (byte) 2;
							(new Thread(gameLoop)).start();
						} else {
							// Error 9 is set when no saved record exists for the current slot.
							errorCode = (byte) (9);
						}
						break;
					case 3:
						unloadMap();
						loadTitleScreen();
						break;
					case 4:
						menuState = 4;
						break;
					case 5:
						menuState = 5;
						break;
					}
				} else if (menuState == 5) {
					menuState = -1;
					// The chosen difficulty is copied into the profile before it is saved, so it
					// is stored with the slot.
					boardState[2][0] = Enemy.difficulty;
					saveProfile(saveSlot);
				} else if (menuState == 6) {
					// Screen 6 has pages 0 to 6; select advances a page, and on the last page it
					// returns to the main menu.
					if (language < 6) {
						language = (byte) (language + 1);
					} else {
						language = (byte) (0);
						menuState = 0;
					}
				} else if (menuState == 4) {
					menuState = 0;
					saveOptions();
				} else if (menuState == -1) {
					// Select on the level map opens the confirm screen with option 0 highlighted
					// and loads the high scores for it.
					menuState = 3;
					language = (byte) (0);
					loadHighscores();
				}
				redraw = true;
			} else if ((keyFlags & 32) != 0) {
				// States not listed ignore back, but bit 32 is still cleared below so the press is
				// consumed.
				switch (menuState) {
				case -1:
					menuState = 0;
					drawMode = 6;
					setCursorIndex(0);
					break;
				case 0:
					menuState = -1;
					break;
				case 3:
					menuState = -1;
					language = (byte) (0);
					// cachedFrames is dropped when leaving the confirm screen.
					cachedFrames = null;
					break;
				case 4:
					menuState = 0;
					saveOptions();
					break;
				case 6:
					language = (byte) (0);
					menuState = 0;
					break;
				}
				keyFlags ^= (byte) 32;
				redraw = true;
			} else if ((keyFlags & 15) != 0) {
				// wait some time before processing the key-press (auto-repeat)
				if ((frameTime - lastKeyTime) > 300) {
					// Only one direction is handled per frame, in the order bit 2, 8, 4, then 1.
					if ((keyFlags & 2) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							// The map cursor steps onto the next level only if it is open or
							// gameOver2 is set; otherwise the increment is undone, so at level 11
							// it stays at 11.
							if ((++currentLevel < ints.length) && (gameOver2 || (boardState[1][(currentLevel) << 1] != 0))) {
							} else {
								currentLevel--;
							}
							break;
						case 1:
							// Precedence makes this (1 + slot) & 3, so slot 3 wraps to 0.
							selectedIndex2 = (byte) (1 + selectedIndex2 & 3);
							break;
						case 2:
							// from the last row wrap to the first row
							if (cursorPos / 14 == 4) {
								cursorPos %= 14;
								break;
							}
							// select the key below
							cursorPos += 14;
							if (cursorPos < 70) {
								if (cursorPos > 59) {
									cursorPos = 59;
								}
							} else {
								cursorPos %= 14;
							}
							break;
						case 3:
							// Pre-increment and masking toggle between options 0 and 1.
							language = (byte) (++language & 1);
							break;
						case 5:
							// Cycles difficulty 0, 1, 2, then back to 0.
							Enemy.difficulty = (byte) (++Enemy.difficulty % 3);
							break;
						case 6:
							if (language < 6) {
								language = (byte) (language + 1);
							} else {
								language = (byte) (0);
							}
							break;
						}
						// Resetting the animation counter restarts the highlight animation after
						// every move.
						frameCounter2 = 0;
						redraw = true;
					} else if ((keyFlags & 8) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							if ((++currentLevel < ints.length) && (gameOver2 || (boardState[1][(currentLevel) << 1] != 0))) {
							} else {
								currentLevel--;
							}
							break;
						case 0:
							startMoveDown();
							break;
						case 1:
							hitCount++;
							hitCount = (byte) (hitCount % 3);
							break;
						case 2:
							// move cursor one key to the right
							if (cursorPos % 14 == 13) {
								cursorPos -= 13;
							} else {
								cursorPos++;
							}
							if (cursorPos >= 62) {
								cursorPos = 56;
							}
							break;
						case 3:
							language = (byte) (++language & 1);
							break;
						case 4:
							volumeUp();
							break;
						case 7:
							language = 1;
							break;
						}
						frameCounter2 = 0;
						redraw = true;
					} else if ((keyFlags & 4) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							if (--currentLevel < 0) {
								currentLevel = 0;
							}
							break;
						case 0:
							startMoveUp();
							break;
						case 1:
							// Adding 2 modulo 3 steps backwards through the three options, e.g. 0
							// becomes 2.
							hitCount += 2;
							hitCount = (byte) (hitCount % 3);
							break;
						case 2:
							// move cursor one key to the left
							if (cursorPos % 14 == 0) {
								cursorPos += 13;
							} else {
								cursorPos--;
							}
							if (cursorPos < 0) {
								cursorPos = 13;
							} else if (cursorPos >= 62) {
								cursorPos = 61;
							}
							break;
						case 3:
							language = (byte) (++language & 1);
							break;
						case 4:
							volumeDown();
							break;
						case 7:
							language = 0;
							break;
						}
						frameCounter2 = 0;
						redraw = true;
					} else if ((keyFlags & 1) != 0) {
						lastKeyTime = frameTime;
						switch (menuState) {
						case -1:
							if (--currentLevel < 0) {
								currentLevel = 0;
							}
							break;
						case 1:
							// Adding 3 and masking with 3 steps back one slot, e.g. 0 becomes 3.
							selectedIndex2 = (byte) (selectedIndex2 + 3 & 3);
							break;
						case 2:
							// from the first row wrap to the last row
							if (cursorPos / 14 == 0) {
								cursorPos += 56;
								if (cursorPos >= 59) {
									cursorPos -= 14;
								}
							} else {
								cursorPos -= 14;
							}
							break;
						case 3:
							language = (byte) (++language & 1);
							break;
						case 5:
							// Adding 2 modulo 3 lowers the difficulty by one, e.g. 0 becomes 2.
							Enemy.difficulty = (byte) ((Enemy.difficulty += 2) % 3);
							break;
						case 6:
							// Moving back from page 0 wraps to page 6.
							if (language > 0) {
								language = (byte) (language - 1);
							} else {
								language = (byte) (6);
							}
							break;
						}
						frameCounter2 = 0;
						redraw = true;
					}
				}
			}
		}
	}
	
}
