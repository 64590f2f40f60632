import javax.microedition.lcdui.Graphics;

/**
 * One status or aura type, read from /game.dat into types. An enemy status id and a tower aura
 * id both index types. Statuses use statusLevel, effectIndex, resistanceChanges, shieldBonus,
 * unhittable, speedBonus and damageBonus; auras use aura, boss, reloadBonus and effects. lane is
 * the Effect animation drawn for the type, -1 for none.
 */
final class EnemyType {
    protected static EnemyType[] types = null;
    protected byte[] name = null;
    /**
     * Overlay priority on an enemy: the highest wins, and 0 is never shown.
     */
    protected byte effectIndex = 0;
    /**
     * Set for the types Tower.addAura records.
     */
    protected boolean aura = false;
    /**
     * Duration in Enemy.update ticks.
     */
    protected byte statusLevel = 0;
    protected boolean unhittable = false;
    protected boolean boss = false;
    protected byte lane = -1;
    protected byte speedBonus = 0;
    protected byte shieldBonus = 0;
    /**
     * High byte is the resistance index; in the low byte bit 7 means decrease and bits 0-6 are the
     * amount.
     */
    protected short[] resistanceChanges = null;
    /**
     * Damage every 8 ticks; negative heals.
     */
    protected short damageBonus = 0;
    /**
     * High byte is the Tower.stats index; the low byte is a sign-and-magnitude percent.
     */
    protected short[] effects = null;
    /**
     * Percent added to a tower's reload time.
     */
    protected byte reloadBonus = 0;

    /**
     * Draws frame (frame modulo the frame count) of Effect animation types[id].lane in the 16x16
     * box whose top-left is (x, y).
     */
    static void drawEffect(Graphics g, int id, int frame, int x, int y) {
        if (types[id].lane != -1) {
            Effect.drawFrame(g, types[id].lane, frame % Effect.frames[types[id].lane].length, x + 8, y + 8);
        }
    }
}
