import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A short-lived picture in GameScreen's effects list, or a tower's shot. The static part holds
 * the frame table read from /game.dat and the /b0.png sheet it draws from.
 *
 * Each frame part is image<<25 | flip<<24 | cell<<16 | dx<<8 | dy. The image bits are ignored,
 * as there is one sheet. The cell indexes the sheet cut into 16x16 cells, 8 to a row, and is
 * drawn with its centre at the anchor plus the signed bytes dx and dy, mirrored when flip is set.
 * Stills, from animatedCount on, keep dx and dy at 0 and so sit on the anchor.
 *
 * An animation shows one frame per animate() call and removes itself after its last one;
 * animation -1 shows nothing and ends on the first call.
 *
 * A shot flies up to 8 px per axis per animate() toward (posX+8, posY) of the enemy in its
 * GameScreen.enemies slot, and ends at once if that slot is empty. While flying it draws frame 0 of its
 * impact animation, so -1 draws nothing. On arrival it calls onHit on the enemy, then on every
 * other enemy within the splash tiles when those are above 0; with chain hops left it sends a new
 * shot from there to the first other enemy within the same tiles. Then it plays the impact
 * animation where it landed. The 4th constructor argument, Tower.damage or -1, is not used: the
 * shots that pass -1 start on their target and land on the first step.
 */
final class Effect {
    protected static byte animatedCount = 0;
    /**
     * frames[animation][frame][part]
     */
    protected static int[][][] frames = null;
    private static Image sprites = null;
    private static final byte step = 8;
    private int x = 0;
    private int y = 0;
    private byte animation = -1;
    private byte frame = 0;
    /**
     * Slot in GameScreen.enemies while the shot flies; -1 once it has landed, or for an animation.
     */
    private byte target = -1;
    private byte splash = 0;
    private byte hops = 0;
    protected short[] damages = null;
    protected short[] statusEffects = null;
    protected byte critChance = 0;
    /**
     * The tower's accuracy, subtracted from the enemy's dodgeChance in the miss roll.
     */
    protected byte accuracy = 0;

    Effect(int px, int py, byte animation) {
        x = px;
        y = py;
        this.animation = animation;
    }

    Effect(byte targetSlot, int px, int py, byte unused, byte impact, short[] damageTable,
            short[] statusTable, byte splashTiles, byte chainHops, byte critChance, byte accuracy) {
        x = px;
        y = py;
        target = targetSlot;
        animation = impact;
        damages = damageTable;
        statusEffects = statusTable;
        splash = splashTiles;
        hops = chainHops;
        this.critChance = critChance;
        this.accuracy = accuracy;
    }

    static void setSprites(Image img) {
        sprites = null;
        sprites = img;
    }

    protected final void animate() {
        if (target != -1) {
            Enemy enemy = GameScreen.enemies[target];
            if (enemy == null) {
                GameScreen.removeEffect(this);
                return;
            }
            int dx = enemy.posX + 8 - x;
            int dy = enemy.posY - y;
            x += dx > step ? step : dx < -step ? -step : dx;
            y += dy > step ? step : dy < -step ? -step : dy;
            if (x == enemy.posX + 8 && y == enemy.posY) {
                enemy.onHit(this);
                if (splash > 0 || hops > 0) {
                    for (int i = GameScreen.enemies.length - 1; i != -1; --i) {
                        // Measures from (x, y+8) to (posX+8, posY+8), the point a shot lands on
                        // for that enemy.
                        if (i != target && GameScreen.enemies[i] != null
                                && Tower.inSplashRange(x - 16, y + 8, GameScreen.enemies[i].posX, GameScreen.enemies[i].posY, splash)) {
                            if (hops > 0) {
                                GameScreen.addEffect(new Effect((byte) i, x, y, (byte) 0, animation, damages, statusEffects,
                                    splash, (byte) (hops - 1), critChance, accuracy));
                                hops = 0;
                            }
                            if (splash > 0) {
                                GameScreen.enemies[i].onHit(this);
                            }
                        }
                    }
                }
                target = -1;
                frame = 0;
            }
        } else if (animation == -1 || ++frame >= frames[animation].length) {
            GameScreen.removeEffect(this);
        }
        GameScreen.redraw = true;
    }

    public final void draw(Graphics g) {
        if (animation != -1) {
            drawFrame(g, animation, frame, x, y);
        }
    }

    /**
     * Draws every part of frames[animation][frameIndex] around the anchor (ax, ay).
     */
    protected static final void drawFrame(Graphics g, int animation, int frameIndex, int ax, int ay) {
        for (int i = 0; i < frames[animation][frameIndex].length; i++) {
            int part = frames[animation][frameIndex][i];
            int cell = part >> 16 & 0xFF;
            int left = ax + (byte) (part >> 8) - 8;
            int top = ay + (byte) part - 8;
            g.setClip(left, top, 16, 16);
            g.drawRegion(sprites, (cell & 7) << 4, (cell >> 3) << 4, 16, 16,
                (part & 0x1000000) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, 20);
        }
    }
}
