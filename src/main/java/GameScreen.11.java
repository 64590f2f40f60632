/*
 * Loads the game's packed resources into shared static tables and offers small static entry points
 * for the game loop. loadGameData reads one binary resource in a fixed order: animated frames,
 * still frames, tower types with per-level stats, shot data, the map block through readMapData,
 * then waves. At each stage it raises loadProgress and sets repaintNeeded. loadTexts must run
 * after loadGameData, because it writes names and descriptions into Tower arrays that loadGameData
 * allocates. storeStory copies the current level's story records into a record store, and
 * loadImages hands the sprite sheets to Tower and Animation.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Seeded from the clock, so each run gets a different sequence.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	private static byte selectedIndex = -1;
	private static boolean started = false;
	/**
	 * Volatile so that a change made by one thread is seen by the thread running the loop.
	 */
	private volatile Thread gameThread = null;
	private static long lastTime = 0L;
	private static long elapsedTime = 0L;
	private static byte screenState = 9;
	private byte speed = 1;
	private byte menuItem = 0;
	private byte menuPage = 2;
	private boolean paused = false;
	private static Actor[] scene = new Actor[0];
	protected static Entity[] entities = null;
	protected static byte cols = 10;
	private static byte rows = 10;
	private static byte scrollX = 0;
	protected static short score = 10;
	private static byte visibleRows = 10;
	private static byte scrollY = 0;
	/**
	 * Rises through 0, 10, 15, 20, 30, 50 and 60 during loadGameData, and repaintNeeded is set
	 * true at every step.
	 */
	private static int loadProgress = 0;
	private static short money = 0;
	protected static boolean soundOn = true;
	private static Tower[] towers = null;
	private static byte cursorCol = 0;
	private static byte cursorRow = 0;
	private static byte towerType = 0;
	private static byte towerLevel = 0;
	private static byte waveIndex = 0;
	private static String message = "";
	private static boolean loaded = false;
	protected static boolean repaintNeeded = false;
	private static byte levelIndex = 0;
	/**
	 * The row counts of these text tables match the loop bounds in loadTexts; each row is replaced
	 * there by a length-prefixed byte string.
	 */
	private static byte[][] optionTexts = new byte[7][0];
	private static byte[][] infoTexts = new byte[44][0];
	private static byte[][] titleTexts = new byte[6][0];
	private static byte[][] menuTexts = new byte[6][0];
	private static byte[][] hintTexts = new byte[13][0];
	private static byte[][] resultTexts = new byte[5][0];
	private static byte[][] statusTexts = new byte[22][0];
	private static byte[][] towerTexts = new byte[29][0];
	private static byte[][] enemyTexts = new byte[34][0];
	private static byte[][] waveTexts = new byte[8][0];
	protected static byte[][] promptTexts = new byte[3][0];
	private static byte requestedAction = -1;

	static void loadGameData(GameScreen screen) {
		loadProgress = 0;
		repaintNeeded = true;
		loaded = false;
		byte[] bs = null;
		// Bytes 0 to 6 are skipped; after the two increments the counts are read from bytes 7 and
		// 8, and data starts at index 9.
		int pos = 7;
		DataInputStream stream = new DataInputStream(screen.getClass().getResourceAsStream("/game.dat"));
		try {
			bs = new byte[stream.available()];
			stream.read(bs);
			stream.close();
		} catch (IOException ex) {
		}
		loadProgress = 10;
		repaintNeeded = true;
		pos++;
		byte animatedCount = Animation.animatedCount = bs[7];
		pos++;
		// Animated entries come first, followed by bs[8] still entries in the same array, so still
		// indices start at animatedCount.
		Animation.frames = new int[animatedCount + (bs[8] & 0xff)][0][0];
		int anim;
		// each frame part packs image index, flip bit and two coordinates into one int
		for (anim = 0; anim < Animation.animatedCount; anim++) {
			int image = bs[pos++] & 0xff;
			Animation.frames[anim] = new int[bs[pos++] & 0xff][0];
			for (int frame = 0; frame < Animation.frames[anim].length; frame++) {
				Animation.frames[anim][frame] = new int[bs[pos++] & 0xff];
				for (int part = 0; part < Animation.frames[anim][frame].length; part++) {
					// Only the low seven bits of the image index survive the shift to bit 25. For
					// example, image 3, flip byte 1 and bytes 0x0A, 0x14, 0x1E pack to 0x070A141E.
					Animation.frames[anim][frame][part] = image << 25;
					Animation.frames[anim][frame][part] |= (bs[pos++] & 1) << 24;
					Animation.frames[anim][frame][part] |= (bs[pos++] & 0xff) << 16;
					Animation.frames[anim][frame][part] |= (bs[pos++] & 0xff) << 8;
					Animation.frames[anim][frame][part] |= bs[pos++] & 0xff;
				}
			}
		}
		loadProgress = 15;
		repaintNeeded = true;
		// still images: one part per frame, without the low coordinate byte
		for (; anim < Animation.frames.length; anim++) {
			int image = bs[pos++] & 0xff;
			// Each still frame reads two bytes: the flip byte and the byte placed at bit 16. The
			// image index is read once per entry.
			Animation.frames[anim] = new int[bs[pos++] & 0xff][1];
			for (int frame = 0; frame < Animation.frames[anim].length; frame++) {
				Animation.frames[anim][frame][0] = image << 25;
				Animation.frames[anim][frame][0] |= (bs[pos++] & 1) << 24;
				Animation.frames[anim][frame][0] |= (bs[pos++] & 0xff) << 16;
			}
		}
		loadProgress = 20;
		repaintNeeded = true;
		Tower.types = new Tower[bs[pos++] & 0xff][1];
		for (int type = 0; type < Tower.types.length; type++) {
			// The top three bits give the level count (0 to 7) and the low five bits give the
			// frame. For example, 0x43 means two levels and frame 3.
			Tower.types[type] = new Tower[bs[pos] >> 5 & 7];
			// Level 0 is created before the level loop so that frame, kind and targeting land on
			// it; the loop then reuses it because it is not null.
			Tower.types[type][0] = new Tower(type);
			Tower.types[type][0].setFrame(bs[pos++] & 0x1f);
			// Bits 4 to 6 of the second byte are the kind, and the low two bits are targeting.
			Tower.types[type][0].kind = (byte) (bs[pos] >> 4 & 7);
			Tower.types[type][0].targeting = (byte) (bs[pos++] & 3);
			for (int level = 0; level < Tower.types[type].length; level++) {
				if (Tower.types[type][level] == null) {
					Tower.types[type][level] = new Tower(type);
				}
				Tower.types[type][level].cost = bs[pos++];
				// bit mask telling which values follow; missing ones are taken from the previous level
				int flags = ((bs[pos++] & 0xff) << 8) | bs[pos++] & 0xff;
				if ((flags & 0x8000) != 0) {
					if (level == 0) {
						// A level-0 damage value also forces kind to 4, overriding the kind read
						// from the type header.
						Tower.types[type][0].kind = 4;
					}
					Tower.types[type][level].damage = (byte) bs[pos++];
				} else if (level > 0) {
					Tower.types[type][level].damage = Tower.types[type][level - 1].damage;
				}
				if ((flags & 0x40) != 0) {
					Tower.types[type][level].range = bs[pos++];
				} else if (level > 0) {
					Tower.types[type][level].range = Tower.types[type][level - 1].range;
				}
				if ((flags & 0x4000) != 0) {
					// Bits 3 to 6 and bit 7 of this byte are kept; bits 0 to 2 hold the slot count
					// read just below.
					Tower.types[type][level].attackFlags = (byte) (bs[pos] >> 3 & 0xf);
					Tower.types[type][level].attackFlags |= bs[pos] & 0x80;
				} else if (level > 0) {
					Tower.types[type][level].attackFlags = Tower.types[type][level - 1].attackFlags;
				}
				if ((flags & 0x80) != 0) {
					Tower.types[type][level].slots = new byte[bs[pos] & 7];
				} else if (level > 0) {
					// Only the slot count is inherited; the new array is filled with zeros, not
					// copied.
					Tower.types[type][level].slots = new byte[Tower.types[type][level - 1].slots.length];
				}
				// The attack and slot values share one byte, so it is consumed once if either flag
				// is set.
				if ((flags & 0x4080) != 0) {
					pos++;
				}
				if ((flags & 0x800) != 0) {
					Tower.types[type][level].rate = (byte) (bs[pos] & 0x7f);
					// The high bit switches bonus between 100 and 0; the low seven bits give the
					// rate, 0 to 127.
					Tower.types[type][level].bonus = (byte) ((bs[pos++] & 0x80) != 0 ? 100 : 0);
				} else if (level > 0) {
					Tower.types[type][level].rate = Tower.types[type][level - 1].rate;
					Tower.types[type][level].bonus = Tower.types[type][level - 1].bonus;
				}
				Tower.types[type][level].upgrades = null;
				if ((flags & 0x400) != 0) {
					int count = bs[pos++] & 0xff;
					Tower.types[type][level].upgrades = new short[6];
					for (int n = 0; n < count; n++) {
						int value = ((bs[pos++] & 0xff) << 8) | bs[pos++] & 0xff;
						// The top nibble selects the slot and the low 12 bits are the value. For
						// example, 0x2123 stores 0x123 (291) in upgrades[2].
						Tower.types[type][level].upgrades[value >> 12 & 0xf] = (short) (value & 0xfff);
					}
				} else if (level > 0) {
					// Copied into a new array so that each level owns its own upgrades.
					Tower.types[type][level].upgrades = new short[Tower.types[type][level - 1].upgrades.length];
					System.arraycopy(Tower.types[type][level - 1].upgrades, 0, Tower.types[type][level].upgrades, 0,
							Tower.types[type][level].upgrades.length);
				}
				Tower.types[type][level].effects = null;
				if ((flags & 0x200) != 0) {
					Tower.types[type][level].effects = new short[bs[pos++] & 0xff];
					for (int n = 0; n < Tower.types[type][level].effects.length; n++) {
						int value = ((bs[pos++] & 0xff) << 8) | bs[pos++] & 0xff;
						Tower.types[type][level].effects[n] = (short) value;
					}
				} else if (level > 0) {
					Tower.types[type][level].effects = new short[Tower.types[type][level - 1].effects.length];
					System.arraycopy(Tower.types[type][level - 1].effects, 0, Tower.types[type][level].effects, 0,
							Tower.types[type][level].effects.length);
				}
				Tower.types[type][level].modifiers = 0;
				if ((flags & 0x2000) != 0) {
					// The nibbles are swapped. With both flags set, the byte 0x5A gives low nibble
					// 5 and high nibble 0xA0, so modifiers is 0xA5.
					Tower.types[type][level].modifiers = (byte) (bs[pos] >> 4 & 0xf);
				} else if (level > 0) {
					Tower.types[type][level].modifiers = (byte) (Tower.types[type][level - 1].modifiers & 0xf);
				}
				if ((flags & 0x1000) != 0) {
					Tower.types[type][level].modifiers |= (byte) (bs[pos] << 4 & 0xf0);
				} else if (level > 0) {
					Tower.types[type][level].modifiers |= (byte) (Tower.types[type][level - 1].modifiers & 0xf0);
				}
				// Both nibbles come from one byte, so it is skipped once if either flag is set.
				if ((flags & 0x3000) != 0) {
					pos++;
				}
				if ((flags & 0x20) != 0) {
					Tower.types[type][level].reload = bs[pos++];
				} else if (level > 0) {
					Tower.types[type][level].reload = Tower.types[type][level - 1].reload;
				}
				if ((flags & 0x10) != 0) {
					Tower.types[type][level].splash = bs[pos++];
				} else if (level > 0) {
					Tower.types[type][level].splash = Tower.types[type][level - 1].splash;
				}
			}
		}
		loadProgress = 30;
		repaintNeeded = true;
		int shotCount = bs[pos++] & 0xff;
		Tower.shotData = new short[shotCount * 5][0];
		Tower.shotNames = new byte[shotCount][0];
		Tower.shotDescriptions = new byte[shotCount][0];
		// five arrays per entry: header, byte list and three short lists
		for (int entry = 0; entry < shotCount * 5; entry += 5) {
			Tower.shotData[entry] = new short[4];
			Tower.shotData[entry][0] = (short) ((bs[pos++] & 0xff) << 8);
			Tower.shotData[entry][0] |= (short) (bs[pos++] & 0xff);
			Tower.shotData[entry][2] = (short) (bs[pos++] & 0xff);
			// Header bytes are stored in the order [2], [1], [3]. For example, bytes 01 02 03 04
			// 05 give the header {0x0102, 4, 3, 5}.
			Tower.shotData[entry][1] = (short) (bs[pos++] & 0xff);
			Tower.shotData[entry][3] = (short) (bs[pos++] & 0xff);
			Tower.shotData[entry + 1] = new short[bs[pos++] & 0xff];
			for (int n = 0; n < Tower.shotData[entry + 1].length; n++) {
				Tower.shotData[entry + 1][n] = (short) (bs[pos++] & 0xff);
			}
			Tower.shotData[entry + 2] = new short[bs[pos++] & 0xff];
			for (int n = 0; n < Tower.shotData[entry + 2].length; n++) {
				int value = ((bs[pos++] & 0xff) << 8) | bs[pos++] & 0xff;
				Tower.shotData[entry + 2][n] = (short) value;
			}
			Tower.shotData[entry + 3] = new short[bs[pos++] & 0xff];
			for (int n = 0; n < Tower.shotData[entry + 3].length; n++) {
				int value = ((bs[pos++] & 0xff) << 8) | bs[pos++] & 0xff;
				Tower.shotData[entry + 3][n] = (short) value;
			}
			Tower.shotData[entry + 4] = new short[bs[pos++] & 0xff];
			for (int n = 0; n < Tower.shotData[entry + 4].length; n++) {
				int value = ((bs[pos++] & 0xff) << 8) | bs[pos++] & 0xff;
				Tower.shotData[entry + 4][n] = (short) value;
			}
		}
		// The returned value becomes the read position for the wave block.
		pos = readMapData(pos, bs);
		loadProgress = 50;
		repaintNeeded = true;
		// One count byte, then per wave: a length-prefixed name, type, stationary flag, count,
		// repeat flag and lane.
		Wave.all = new Wave[bs[pos++] & 0xff];
		for (int w = 0; w < Wave.all.length; w++) {
			Wave.all[w] = new Wave();
			Wave.all[w].name = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, Wave.all[w].name, 0, Wave.all[w].name.length);
			pos += Wave.all[w].name.length;
			Wave.all[w].type = bs[pos++];
			Wave.all[w].stationary = bs[pos++] == 1;
			Wave.all[w].count = bs[pos++];
			Wave.all[w].repeat = bs[pos++] == 1;
			// The lane is stored one higher, so a stored 0 becomes -1.
			Wave.all[w].lane = (byte) (bs[pos++] - 1);
			if (!Wave.all[w].stationary) {
				// offsets are stored as sign and magnitude
				Wave.all[w].offsetX = bs[pos++];
				// Sign and magnitude: 0x85 becomes -5 and 0x05 stays 5.
				if ((Wave.all[w].offsetX & 0x80) != 0) {
					Wave.all[w].offsetX = (byte) -(Wave.all[w].offsetX & 0x7f);
				}
				Wave.all[w].offsetY = bs[pos++];
				if ((Wave.all[w].offsetY & 0x80) != 0) {
					Wave.all[w].offsetY = (byte) -(Wave.all[w].offsetY & 0x7f);
				}
				Wave.all[w].points = new short[bs[pos++] & 0xff];
				for (int n = 0; n < Wave.all[w].points.length; n++) {
					Wave.all[w].points[n] = (short) ((bs[pos++] & 0xff) << 8);
					Wave.all[w].points[n] |= bs[pos++] & 0xff;
				}
				Wave.all[w].link = (short) ((bs[pos++] & 0xff) << 8);
				// A zero high byte means there is no link and no second byte. Otherwise the top
				// two bits choose the form. For example, 0x41 then 0x22 gives 0x100|0x22 = 0x122.
				// A first byte of 0x80 then 0x07 takes the other branch and gives -7.
				if (Wave.all[w].link != 0) {
					if ((Wave.all[w].link >> 14 & 3) == 1) {
						Wave.all[w].link = (short) (Wave.all[w].link & 0x300 | bs[pos++] & 0xff);
					} else {
						Wave.all[w].link = (short) (Wave.all[w].link & 3 | bs[pos++] & 0xff);
						Wave.all[w].link = (short) -Wave.all[w].link;
					}
				}
			} else {
				// Stationary waves store their points before offsetY and have no offsetX or link,
				// so offsetX keeps its default.
				Wave.all[w].points = new short[bs[pos++] & 0xff];
				for (int n = 0; n < Wave.all[w].points.length; n++) {
					Wave.all[w].points[n] = (short) ((bs[pos++] & 0xff) << 8);
					Wave.all[w].points[n] |= bs[pos++] & 0xff;
				}
				Wave.all[w].offsetY = bs[pos++];
				if ((Wave.all[w].offsetY & 0x80) != 0) {
					Wave.all[w].offsetY = (byte) -(Wave.all[w].offsetY & 0x7f);
				}
			}
		}
		loadProgress = 60;
		repaintNeeded = true;
		System.gc();
	}

	static void loadImages() {
		try {
			// Tower images come from one sheet and animation frames from another. If either fails
			// to load, the stack trace is printed and loading continues.
			Tower.setImage(Image.createImage("/towers.png"));
			Animation.setImage(Image.createImage("/b0.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	static void storeStory() {
		byte[] bs = null;
		int pos = 0;
		// The resource name follows levelIndex; level 2 reads "/story2.dat".
		DataInputStream stream = new DataInputStream(DOTC.instance.getClass()
				.getResourceAsStream(new StringBuffer().append("/story").append(levelIndex).append(".dat").toString()));
		try {
			bs = new byte[stream.available()];
			stream.read(bs);
			stream.close();
		} catch (IOException ex) {
		}
		pos++;
		pos++;
		// The first two bytes give the big-endian record count, and five-byte index entries follow
		// from position 2.
		int recordCount = (bs[0] & 0xff) << 8 | bs[1] & 0xff;
		// The store is deleted before being opened with create set to true, so each call writes
		// only this level's records.
		deleteStore("TTD_STORY");
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("TTD_STORY", true);
			// each record: two bytes length, three bytes offset into the same data
			for (int r = 0; r < recordCount; r++) {
				int length = ((bs[pos++] & 0xff) << 8) | bs[pos++] & 0xff;
				// The offset is 24-bit. For example, the entry 00 10 00 01 F4 adds 16 bytes
				// starting at offset 500 of the same buffer. Records are added in index order.
				int offset = ((bs[pos++] & 0xff) << 16) | (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
				store.addRecord(bs, offset, length);
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex) {
			}
		}
	}

	static void loadTexts() {
		byte[] bs = null;
		int pos = 0;
		DataInputStream stream = new DataInputStream(DOTC.instance.getClass()
				.getResourceAsStream(new StringBuffer().append("/st").append(levelIndex).append(".dat").toString()));
		try {
			bs = new byte[stream.available()];
			stream.read(bs);
			stream.close();
		} catch (IOException ex) {
		}
		// Every text is one length byte (0 to 255) followed by that many bytes. The groups are
		// read back to back in a fixed order.
		for (int t = 0; t < 6; t++) {
			titleTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, titleTexts[t], 0, titleTexts[t].length);
			pos += titleTexts[t].length;
		}
		// some entries share the text of entry 4 or 5 and are not stored
		for (int t = 0; t < 44; t++) {
			if (t != 8 && t != 20 && t != 24 && t != 40) {
				if (t != 9 && t != 21 && t != 25 && t != 41) {
					infoTexts[t] = new byte[bs[pos++] & 0xff];
					System.arraycopy(bs, pos, infoTexts[t], 0, infoTexts[t].length);
					pos += infoTexts[t].length;
				} else {
					// These entries point to the same array object as entry 5, so a change to one
					// shows in both.
					infoTexts[t] = infoTexts[5];
				}
			} else {
				infoTexts[t] = infoTexts[4];
			}
		}
		for (int t = 0; t < 7; t++) {
			optionTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, optionTexts[t], 0, optionTexts[t].length);
			pos += optionTexts[t].length;
		}
		for (int t = 0; t < 6; t++) {
			menuTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, menuTexts[t], 0, menuTexts[t].length);
			pos += menuTexts[t].length;
		}
		for (int t = 0; t < 13; t++) {
			hintTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, hintTexts[t], 0, hintTexts[t].length);
			pos += hintTexts[t].length;
		}
		for (int t = 0; t < 5; t++) {
			resultTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, resultTexts[t], 0, resultTexts[t].length);
			pos += resultTexts[t].length;
		}
		for (int t = 0; t < 22; t++) {
			if (t != 7 && t != 11 && t != 15 && t != 17 && t != 19 && t != 21) {
				statusTexts[t] = new byte[bs[pos++] & 0xff];
				System.arraycopy(bs, pos, statusTexts[t], 0, statusTexts[t].length);
				pos += statusTexts[t].length;
			} else {
				// These six status slots take no bytes from the resource and stay null, so readers
				// must allow for null.
				statusTexts[t] = null;
			}
		}
		for (int t = 0; t < 29; t++) {
			towerTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, towerTexts[t], 0, towerTexts[t].length);
			pos += towerTexts[t].length;
		}
		for (int t = 0; t < 34; t++) {
			enemyTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, enemyTexts[t], 0, enemyTexts[t].length);
			pos += enemyTexts[t].length;
		}
		for (int t = 0; t < 8; t++) {
			waveTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, waveTexts[t], 0, waveTexts[t].length);
			pos += waveTexts[t].length;
		}
		for (int t = 0; t < 3; t++) {
			promptTexts[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, promptTexts[t], 0, promptTexts[t].length);
			pos += promptTexts[t].length;
		}
		// These write into Tower.shotDescriptions, Tower.types and Tower.shotNames, which only
		// exist after loadGameData. They assume at least 7 shots and 9 tower types.
		for (int t = 0; t < 7; t++) {
			Tower.shotDescriptions[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, Tower.shotDescriptions[t], 0, Tower.shotDescriptions[t].length);
			pos += Tower.shotDescriptions[t].length;
		}
		for (int t = 0; t < 9; t++) {
			Tower.types[t][0].nameText = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, Tower.types[t][0].nameText, 0, Tower.types[t][0].nameText.length);
			pos += Tower.types[t][0].nameText.length;
		}
		for (int t = 0; t < 7; t++) {
			Tower.shotNames[t] = new byte[bs[pos++] & 0xff];
			System.arraycopy(bs, pos, Tower.shotNames[t], 0, Tower.shotNames[t].length);
			pos += Tower.shotNames[t].length;
		}
	}

	static byte getScreenState() {
		// Starts at 9 before anything changes it.
		return screenState;
	}

	static void update(GameScreen screen) {
		// The screen argument is not used; the update acts only on static state.
		updateGame();
	}

	static boolean startGame(boolean restart) {
		started = true;
		return true;
	}

	static void saveGame() {
		saveState();
	}

	static void resetState() {
		resetGameState();
	}

	static byte requestAction(byte action) {
		requestedAction = 10;
		return 10;
	}

	static void resumeGame() {
		resumeState();
	}
}
