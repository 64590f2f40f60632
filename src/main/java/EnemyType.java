import javax.microedition.lcdui.Graphics;

/**
 * One status or aura type, read from /game.dat into types. An enemy status id and a tower aura
 * id both index types. Statuses use duration, overlayPriority, resistanceChanges, dodgeBonus,
 * alwaysHit, speedBonus and periodicDamage; auras use aura, alwaysCrit, reloadBonus and
 * damageChanges. effectAnimation is the Effect animation drawn for the type, -1 for none.
 */
final class EnemyType {
    protected static EnemyType[] types = null;
    protected byte[] name = null;
    /**
     * Overlay priority on an enemy: the highest wins, and 0 is never shown.
     */
    protected byte overlayPriority = 0;
    /**
     * Set for the types Tower.addAura records.
     */
    protected boolean aura = false;
    /**
     * Duration in Enemy.update ticks.
     */
    protected byte duration = 0;
    protected boolean alwaysHit = false;
    protected boolean alwaysCrit = false;
    protected byte effectAnimation = -1;
    protected byte speedBonus = 0;
    protected byte dodgeBonus = 0;
    /**
     * High byte is the resistance index; in the low byte bit 7 means decrease and bits 0-6 are the
     * amount.
     */
    protected short[] resistanceChanges = null;
    /**
     * Damage every 8 ticks; negative heals.
     */
    protected short periodicDamage = 0;
    /**
     * High byte is the Tower.damages index; the low byte is a sign-and-magnitude percent.
     */
    protected short[] damageChanges = null;
    /**
     * Percent added to a tower's reload time.
     */
    protected byte reloadBonus = 0;

    /**
     * Draws frame (frame modulo the frame count) of Effect animation types[id].effectAnimation in the 16x16
     * box whose top-left is (x, y).
     */
    static void drawEffect(Graphics g, int id, int frame, int x, int y) {
        if (types[id].effectAnimation != -1) {
            Effect.drawFrame(g, types[id].effectAnimation, frame % Effect.frames[types[id].effectAnimation].length, x + 8, y + 8);
        }
    }
}
