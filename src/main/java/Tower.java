/*
 * Keeps per-type, per-level tower stats in a static template table, builds live towers that copy
 * those stats, and layers slot upgrades and enemy-type auras on top of them. The constructor,
 * upgrade, downgrade and assignSlot all end in copyLevelStats, and the last three also run
 * applyUpgradeBonuses, which rebuilds the stats from the template before adding slot and aura
 * bonuses. Each tick call counts down a cooldown and, when it expires, creates Effect objects
 * through GameScreen.addEffect in the way the tower's kind selects. The remaining methods draw the
 * sprite, a diamond range outline and a status line. The static scratch fields are shared by every
 * instance and reused between calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Tower implements Actor {
    /**
     * Indexed [type][level]; the level-0 entry also supplies name, frame, splash, kind,
     * targetMask, maxLevel and the ranges that setActive restores.
     */
    protected static Tower[][] templates = null;
    /**
     * Only the level-0 template's value is read, by canUpgrade.
     */
    protected byte maxLevel = 3;
    protected boolean active = false;
    protected byte itemId = 0;
    private static Image sprites = null;
    /**
     * Row-major pixel order set by attach and returned by getDepth; it stays 0 until attach runs.
     */
    private int sortKey = 0;
    protected byte type = 0;
    protected byte[] name = null;
    /**
     * frame, spriteX and spriteY are set together by setFrame and used as the sprite-sheet offset
     * in draw and drawAt.
     */
    private byte frame = 0;
    private int spriteX = 0;
    private int spriteY = 0;
    protected byte level = 0;
    protected byte effectAnimation = 11;
    protected byte damage = 0;
    protected byte price = 0;
    private boolean splash = false;
    protected int x = 0;
    protected int y = 0;
    /**
     * Selects the tick behaviour: 0 hits every enemy in range, 2 shoots tracked or multiple
     * targets, 3 sends buffs only, 4 produces gold; kind 1 has no case and only runs the
     * bonus-table pass.
     */
    protected byte kind = 0;
    /**
     * Ticks between shots; drawStatus divides it by 10 and labels the result as seconds.
     */
    protected byte reloadTime = 10;
    /**
     * Decremented by tick; a shot resets it to reloadTime, otherwise it is reset to 5.
     */
    private byte cooldown = 0;
    /**
     * The low seven bits are a target count capped at 20 by slot bonuses; bit 0x80 forces kind 2
     * into single-target mode.
     */
    protected byte maxTargets = 1;
    /**
     * critChance and accuracy are percentages; slot bonuses cap both at 100.
     */
    protected byte critChance = 0;
    protected byte accuracy = 0;
    protected byte ranges = 0;
    /**
     * Amount a kind-4 tower adds to the money shown each time it fires.
     */
    protected byte gold = 0;
    /**
     * Bit 0 lets the tower hit armored enemies and bit 1 unarmored ones; kinds 0 and 2 check it,
     * kinds 3 and 4 do not.
     */
    protected byte targetMask = 0;
    /**
     * One entry per upgrade slot: 0 means empty, otherwise the slot type plus one.
     */
    protected byte[] slots = null;
    /**
     * Each entry packs a buff key in the high byte and an amount in the low byte; slot bonuses cap
     * the amount at 100.
     */
    protected short[] buffs = null;
    /**
     * Each entry packs an enemy type in the low byte and a reference count in the bits above it.
     */
    protected short[] auras = null;
    /**
     * Same key/amount packing as buffs; when non-null, tick sends it to every enemy in range.
     */
    private short[] bonusTable = null;
    /**
     * Indexed by stat; slot boosts cap each entry at 32767, and drawStatus reads it for kind 2.
     */
    protected short[] damages = null;
    /**
     * Number of effects fired during the current multi-target scan.
     */
    private byte fired = 0;
    /**
     * Index into GameScreen.enemies that kind 2 keeps between ticks; -1 means no target.
     */
    private byte targetIndex = -1;
    private static int loopIndex = 0;
    private static byte bestRank = -1;
    private static Enemy scratchEnemy = null;
    private static int rangePx = 0;
    private static int offsetX = 0;
    private static int rowY = 0;
    private static String text = "";
    // upgrade data tables
    protected static short[][] slotData = null;
    /**
     * Its length is the number of slot types that assignSlot accepts.
     */
    protected static byte[][] slotNames = null;
    protected static byte[][] slotDescriptions = null;

    /**
     * Sets only type; every other field keeps its declared default.
     */
    Tower(int templateType) {
        type = (byte) templateType;
    }

    Tower(int towerType, int px, int py, int itemId, int startLevel) {
        x = px;
        // y is stored 16 pixels below the given point; drawRangeArea subtracts it again when no
        // centre is passed.
        y = py + 16;
        level = (byte) startLevel;
        type = (byte) towerType;
        this.itemId = (byte) itemId;
        // Identity fields come from the level-0 template whatever the starting level.
        name = templates[type][0].name;
        setFrame(templates[type][0].frame);
        splash = templates[type][0].splash;
        kind = templates[type][0].kind;
        targetMask = templates[type][0].targetMask;
        // Must run after type and level are assigned, because it reads templates[type][level].
        copyLevelStats();
        // All slots start empty, so no upgrade bonuses need applying here.
        if (templates[towerType][startLevel].slots != null) {
            slots = new byte[templates[towerType][startLevel].slots.length];
        }
        // Overrides the cooldown copied from the template, so the first shot waits a full reload.
        cooldown = reloadTime;
        // Kind-3 towers start inactive. setActive also overwrites ranges with the level-0 value,
        // so a tower built at a higher level keeps level-0 ranges until applyUpgradeBonuses runs.
        setActive(kind != 3);
    }

    /**
     * Resets every level-dependent field from templates[type][level]. buffs and damages are fresh
     * copies because bonuses edit them in place, and when the template has none the previous
     * arrays are kept. bonusTable is taken by reference.
     */
    private final void copyLevelStats() {
        effectAnimation = templates[type][level].effectAnimation;
        damage = templates[type][level].damage;
        price = templates[type][level].price;
        reloadTime = templates[type][level].reloadTime;
        // The template's cooldown replaces the live one, so every level or slot change restarts
        // the timer.
        cooldown = templates[type][level].cooldown;
        maxTargets = templates[type][level].maxTargets;
        critChance = templates[type][level].critChance;
        accuracy = templates[type][level].accuracy;
        ranges = templates[type][level].ranges;
        gold = templates[type][level].gold;
        bonusTable = templates[type][level].bonusTable;
        if (templates[type][level].buffs != null) {
            buffs = new short[templates[type][level].buffs.length];
            System.arraycopy(templates[type][level].buffs, 0, buffs, 0, buffs.length);
        }
        if (templates[type][level].damages != null) {
            damages = new short[templates[type][level].damages.length];
            System.arraycopy(templates[type][level].damages, 0, damages, 0, damages.length);
        }
    }

    protected final boolean canUpgrade() {
        // Two limits apply: the number of template levels and maxLevel. With four template levels
        // and maxLevel 2, upgrading stops at level 2.
        return level < templates[type].length - 1 && level < templates[type][0].maxLevel;
    }

    /**
     * Does nothing at the top level.
     */
    protected final void upgrade() {
        if (canUpgrade()) {
            ++level;
            applyLevel();
        }
    }

    /**
     * Returns whether the level changed; at level 0 nothing is touched.
     */
    protected final boolean downgrade() {
        if (level > 0) {
            --level;
            applyLevel();
            return true;
        }
        return false;
    }

    /**
     * After a level change the slot array is resized to the new level's count, and existing
     * assignments are kept up to the shorter length. A level with no slots drops every assignment,
     * and bonuses are then recomputed for what remains.
     */
    private void applyLevel() {
        copyLevelStats();
        byte[] oldSlots = slots;
        if (templates[type][level].slots != null) {
            slots = new byte[templates[type][level].slots.length];
            if (oldSlots != null) {
                System.arraycopy(oldSlots, 0, slots, 0,
                    oldSlots.length < slots.length ? oldSlots.length : slots.length);
            }
        } else {
            slots = null;
        }
        applyUpgradeBonuses();
    }

    /**
     * Requires slots to be non-null. An index or type beyond the arrays is ignored without
     * recording anything.
     */
    protected final void assignSlot(int slotType, int slotIndex) {
        if (slotIndex >= slots.length || slotType >= slotNames.length) {
            return;
        }
        // Marks the slot type as used in a shared bitmask on GameScreen.
        GameScreen.usedSlotTypes |= 1 << slotType;
        // Stored as type plus one so that 0 keeps meaning empty; slot type 2 is stored as 3.
        slots[slotIndex] = (byte) (slotType + 1);
        applyUpgradeBonuses();
    }

    /**
     * Ignores enemy types without the aura flag. Changes here reach the stats only when
     * applyUpgradeBonuses next runs.
     */
    protected final void addAura(int enemyType) {
        if (!EnemyType.types[enemyType].aura) {
            return;
        }
        int newIndex = 0;
        if (auras == null) {
            auras = new short[1];
        } else {
            // check for existing aura of same type
            for (int i = auras.length - 1; i != -1; --i) {
                if ((auras[i] & 0xFF) == enemyType) {
                    // Raises the count and keeps the type byte; 0x0105 becomes 0x0205.
                    auras[i] = (short) (auras[i] & 0xFF | auras[i] + 0x100);
                    return;
                }
            }
            // allocate new slot
            short[] expanded = new short[auras.length + 1];
            System.arraycopy(auras, 0, expanded, 0, auras.length);
            auras = null;
            auras = expanded;
            newIndex = auras.length - 1;
        }
        // A new entry starts with a count of one.
        auras[newIndex] = (short) (enemyType & 0xFF);
        auras[newIndex] |= 0x100;
    }

    /**
     * Returns true only when the entry's count drops to zero and the entry is removed. A decrement
     * that leaves it in place, or a missing entry, returns false.
     */
    protected final boolean removeAura(int enemyType) {
        if (auras == null) {
            return false;
        }
        for (int i = auras.length - 1; i != -1; --i) {
            if ((auras[i] & 0xFF) == enemyType) {
                // Lowers the count and keeps the type byte; 0x0205 becomes 0x0105.
                auras[i] = (short) (auras[i] & 0xFF | auras[i] - 0x100);
                // A value below 256 means the count reached zero.
                if (auras[i] < 256) {
                    short[] shrunk;
                    // Removing the last entry sets auras back to null, the same empty state that
                    // addAura checks for.
                    if ((shrunk = new short[auras.length - 1]).length > 0) {
                        if (i > 0) {
                            // Copies the entries before i and then those after it. With length 3
                            // and i = 1, shrunk[0] gets auras[0] and shrunk[1] gets auras[2].
                            System.arraycopy(auras, 0, shrunk, 0, i);
                        }
                        if (i < shrunk.length) {
                            System.arraycopy(auras, i + 1, shrunk, i, shrunk.length - i);
                        }
                    } else {
                        shrunk = null;
                    }
                    auras = shrunk;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Starts from the current level's template values through copyLevelStats, then adds each
     * filled slot's bonuses in turn, and applies auras last.
     */
    protected final void applyUpgradeBonuses() {
        copyLevelStats();
        // A level without slots (null) adds no slot bonuses.
        for (int i = slots == null ? -1 : slots.length - 1; i != -1; --i) {
            // Empty slots add nothing.
            if (slots[i] == 0) {
                continue;
            }
            // slotData holds five rows per slot type, and a slot stores its type plus one, so
            // slot value s starts at row (s-1)*5. In row +0, element 0 packs range, reload and
            // accuracy bonuses, element 1 is the price, 2 is crit and 3 is extra targets. Row
            // +1 lists the tower types that take it, +2 holds stat boosts, +3 buffs and +4
            // bonus-table entries.
            int slotRow = (slots[i] - 1) * 5;
            // ranges holds two 4-bit ranges in tiles. Kind 2 aims with the low nibble and
            // passes the high nibble to each Effect, while every other kind aims with the high
            // nibble. Bits 10-12 of the packed word add to that nibble, capped at 15; for kind 0,
            // 0x32 plus 2 becomes 0x52.
            if (kind != 2) {
                // every kind but 2 keeps its range in the upper nibble
                if ((ranges >> 4 & 0xF) + (slotData[slotRow][0] >> 10 & 7) < 15) {
                    // The sum is written back into the upper nibble and the lower one is kept. A
                    // sum of 15 or more takes the else branch and gives 15. Because ranges is a
                    // signed byte, 0xF2 is stored negative, but every read masks the nibble out
                    // again.
                    ranges = (byte) ((ranges >> 4 & 0xF) + (slotData[slotRow][0] >> 10 & 7) << 4 | ranges & 0xF);
                } else {
                    ranges = (byte) (0xF0 | ranges & 0xF);
                }
            } else if ((ranges & 0xF) + (slotData[slotRow][0] >> 10 & 7) < 15) {
                ranges = (byte) (ranges & 0xF0 | (ranges & 0xF) + (slotData[slotRow][0] >> 10 & 7));
            } else {
                ranges = (byte) (ranges & 0xF0 | 0xF);
            }
            // apply reload reduction
            if (reloadTime - (slotData[slotRow][0] >> 6 & 0xF) > 0) {
                // Bits 6-9 of the packed word reduce reload, with a floor of 0. With reloadTime
                // 10, a field of 4 gives 6 and a field of 12 gives 0.
                reloadTime -= slotData[slotRow][0] >> 6 & 0xF;
            } else {
                reloadTime = 0;
            }
            // apply accuracy bonus
            if (accuracy + (slotData[slotRow][0] & 0x3F) < 100) {
                // The low six bits add accuracy.
                accuracy += slotData[slotRow][0] & 0x3F;
            } else {
                accuracy = 100;
            }
            // apply crit bonus
            if (critChance + slotData[slotRow][2] < 100) {
                // Element 2 adds crit chance.
                critChance += slotData[slotRow][2];
            } else {
                critChance = 100;
            }
            // apply max targets bonus
            if ((maxTargets & 0x7F) + slotData[slotRow][3] < 20) {
                // Keeps the 0x80 flag and adds element 3 to the count, capped at 20; 0x81 plus 2
                // becomes 0x83.
                maxTargets = (byte) (maxTargets & 0x80 | (maxTargets & 0x7F) + slotData[slotRow][3]);
            } else {
                maxTargets = (byte) (maxTargets & 0x80 | 20);
            }
            // apply stat boosts
            if (slotData[slotRow + 2] != null) {
                // Each boost entry names a damages index in its top four bits and an amount in its
                // low twelve; 0x2010 adds 16 to damages[2]. Requires damages to be non-null
                // whenever a slot has boosts.
                for (int j = slotData[slotRow + 2].length - 1; j != -1; --j) {
                    if (damages[slotData[slotRow + 2][j] >> 12 & 0xF] + (slotData[slotRow + 2][j] & 0xFFF) < 32767) {
                        damages[slotData[slotRow + 2][j] >> 12 & 0xF] = (short) (damages[slotData[slotRow + 2][j] >> 12 & 0xF] + (slotData[slotRow + 2][j] & 0xFFF));
                    } else {
                        damages[slotData[slotRow + 2][j] >> 12 & 0xF] = 32767;
                    }
                }
            }
            // apply buff bonuses
            if (slotData[slotRow + 3] != null && buffs != null) {
                // Buff bonuses are skipped when the tower has no buffs. An entry whose high byte
                // matches an existing buff adds to that buff's amount, capped at 100, and any
                // other entry is appended. Buffs {0x0310} with slot {0x0305, 0x0405} become
                // {0x0315, 0x0405}.
                for (int k = slotData[slotRow + 3].length - 1; k != -1; --k) {
                    int found;
                    for (found = buffs.length - 1; found != -1; --found) {
                        if ((buffs[found] & 0xFF00) == (slotData[slotRow + 3][k] & 0xFF00)) {
                            if ((buffs[found] & 0xFF) + (slotData[slotRow + 3][k] & 0xFF) < 100) {
                                buffs[found] = (short) (buffs[found] & 0xFF00 | (buffs[found] & 0xFF) + (slotData[slotRow + 3][k] & 0xFF));
                            } else {
                                buffs[found] = (short) (buffs[found] & 0xFF00 | 100);
                            }
                            break;
                        }
                    }
                    // found reaches -1 only when the search ends without a match.
                    if (found == -1) {
                        short[] expanded = new short[buffs.length + 1];
                        System.arraycopy(buffs, 0, expanded, 0, buffs.length);
                        buffs = expanded;
                        buffs[buffs.length - 1] = slotData[slotRow + 3][k];
                    }
                }
            }
            // apply bonus table
            if (slotData[slotRow + 4] != null) {
                // Without a level bonus table, the slot's row is copied, so later merges edit the
                // copy rather than slotData.
                if (bonusTable == null) {
                    bonusTable = new short[slotData[slotRow + 4].length];
                    System.arraycopy(slotData[slotRow + 4], 0, bonusTable, 0, slotData[slotRow + 4].length);
                } else {
                    // Merges with the same rule as buffs: matching keys add, capped at 100, and
                    // new keys are appended.
                    for (int k = slotData[slotRow + 4].length - 1; k != -1; --k) {
                        int found;
                        for (found = bonusTable.length - 1; found != -1; --found) {
                            if ((bonusTable[found] & 0xFF00) == (slotData[slotRow + 4][k] & 0xFF00)) {
                                if ((bonusTable[found] & 0xFF) + (slotData[slotRow + 4][k] & 0xFF) < 100) {
                                    bonusTable[found] = (short) (bonusTable[found] & 0xFF00 | (bonusTable[found] & 0xFF) + (slotData[slotRow + 4][k] & 0xFF));
                                } else {
                                    bonusTable[found] = (short) (bonusTable[found] & 0xFF00 | 100);
                                }
                                break;
                            }
                        }
                        if (found == -1) {
                            short[] expanded = new short[bonusTable.length + 1];
                            System.arraycopy(bonusTable, 0, expanded, 0, bonusTable.length);
                            bonusTable = expanded;
                            bonusTable[bonusTable.length - 1] = slotData[slotRow + 4][k];
                        }
                    }
                }
            }
        }
        // apply aura effects
        if (auras != null) {
            // Runs after all slots, so percentage changes scale values that already include slot
            // bonuses. Each entry applies once, whatever its count.
            for (int l = auras.length - 1; l != -1; --l) {
                int auraType = auras[l] & 0xFF;
                // Forces crit to 100 even when later auras have no crit effect.
                if (EnemyType.types[auraType].alwaysCrit) {
                    critChance = 100;
                }
                // reloadBonus is a percentage, using integer division. reloadTime 10 with 50 gives
                // 15, and with -20 gives 8.
                reloadTime += reloadTime * EnemyType.types[auraType].reloadBonus / 100;
                if (EnemyType.types[auraType].damageChanges != null) {
                    for (int m = EnemyType.types[auraType].damageChanges.length - 1; m != -1; --m) {
                        // The high byte selects a damages index and the low byte is a
                        // signed-magnitude percentage: bit 7 is the sign and bits 0-6 the size. A
                        // raw value of 0x8A on damage 50 gives 50 + 50 * -10 / 100 = 45.
                        int statIdx = EnemyType.types[auraType].damageChanges[m] >> 8 & 0xFF;
                        int raw = EnemyType.types[auraType].damageChanges[m] & 0xFF;
                        damages[statIdx] = (short) (damages[statIdx] + damages[statIdx] * ((raw & 0x7F) * ((raw & 0x80) != 0 ? -1 : 1)) / 100);
                    }
                }
            }
        }
    }

    /**
     * mapWidth << 4 is the map width in pixels, so the key orders towers row by row, then left to
     * right.
     */
    public final void attach() {
        sortKey = x + y * (GameScreen.mapWidth << 4);
    }

    /**
     * One image serves every tower; draw and drawAt read it.
     */
    static void setSprites(Image img) {
        sprites = null;
        sprites = img;
    }

    /**
     * Manhattan distance in pixels. The limit is (tileRange + 2 + d) << 4, where d is 1 when both
     * axes differ. With tileRange 3 and a diagonal offset the limit is 96.
     */
    protected static final boolean inRange(int sx, int sy, int tx, int ty, int tileRange) {
        tx += 16;
        sx += 16;
        int dx = tx < sx ? sx - tx : tx - sx;
        int dy = ty < sy ? sy - ty : ty - sy;
        return dx + dy < tileRange + 2 + (tx != sx && ty != sy ? 1 : 0) << 4;
    }

    /**
     * Compares the enemy point (posX, posY + 8) with the tower point (x + 8, y). With tileRange 3
     * the Manhattan distance must be below 3 * 16 + 24 = 72; tileRange 0 still reaches 24 pixels.
     */
    private boolean isEnemyInRange(Enemy enemy, int tileRange) {
        int enemyScreenX = enemy.posX;
        int enemyScreenY = enemy.posY + 8;
        int towerScreenX = x + 8;
        int towerScreenY = y;
        int dx = enemyScreenX < towerScreenX ? towerScreenX - enemyScreenX : enemyScreenX - towerScreenX;
        int dy = enemyScreenY < towerScreenY ? towerScreenY - enemyScreenY : enemyScreenY - towerScreenY;
        return dx + dy < (tileRange << 4) + 24;
    }

    /**
     * Same threshold as isEnemyInRange, with offsets applied to both points before measuring.
     */
    protected static final boolean inSplashRange(int sx, int sy, int tx, int ty, int tileRange) {
        sx += 16;
        tx += 8;
        ty += 8;
        int dx = tx < sx ? sx - tx : tx - sx;
        int dy = ty < sy ? sy - ty : ty - sy;
        return dx + dy < (tileRange << 4) + 24;
    }

    /**
     * Each call counts down once. When the count expires it is set to 5, so an idle tower checks
     * for targets again every five calls; any path that fires sets reloadTime instead.
     */
    protected final void tick() {
        if (!active) {
            return;
        }
        if (--cooldown <= 0) {
            cooldown = 5;
            fired = 0;
            switch (kind) {
            case 0:
                // area attack
                loopIndex = GameScreen.enemies.length - 1;
                while (loopIndex != -1) {
                    if ((scratchEnemy = GameScreen.enemies[loopIndex]) != null) {
                        // Armored enemies pass only with bit 0 set, unarmored ones only with bit
                        // 1.
                        if ((!scratchEnemy.armored || (targetMask & 1) != 0)
                                && (scratchEnemy.armored || (targetMask & 2) != 0)) {
                            int effectiveRange = ranges >> 4 & 15;
                            if (isEnemyInRange(scratchEnemy, effectiveRange)) {
                                // Every qualifying enemy in range is hit in one pass, and each
                                // effect starts at that enemy's position.
                                GameScreen.addEffect(new Effect(
                                    (byte) loopIndex,
                                    scratchEnemy.posX + 8, scratchEnemy.posY,
                                    (byte) -1, effectAnimation, damages, buffs, (byte) 0, (byte) 0, critChance, accuracy));
                                cooldown = reloadTime;
                                GameScreen.redraw = true;
                            }
                            scratchEnemy = null;
                        }
                    } else {
                        scratchEnemy = null;
                    }
                    --loopIndex;
                }
                break;
            case 2:
                // ranged attack
                if (targetIndex == -1 || GameScreen.enemies[targetIndex] == null) {
                    targetIndex = -1;
                } else {
                    scratchEnemy = GameScreen.enemies[targetIndex];
                    int effectiveRange = ranges & 15;
                    if (isEnemyInRange(scratchEnemy, effectiveRange)) {
                        if (scratchEnemy.armored && (targetMask & 1) != 0
                                || !scratchEnemy.armored && (targetMask & 2) != 0) {
                            // The shot starts above the tower and carries the high range nibble
                            // and one less than the target count.
                            GameScreen.addEffect(new Effect(
                                targetIndex, x + 16, y - 24,
                                damage, effectAnimation, damages, buffs,
                                (byte) (ranges >> 4 & 15),
                                (byte) ((maxTargets & 127) - 1),
                                critChance, accuracy));
                            GameScreen.redraw = true;
                            cooldown = reloadTime;
                        } else {
                            targetIndex = -1;
                        }
                    } else {
                        targetIndex = -1;
                    }
                    scratchEnemy = null;
                }
                // A held target was still valid and has just been shot, so no new search is
                // needed.
                if (targetIndex != -1) {
                    break;
                }
                // need new target
                if ((maxTargets & 0x80) != 0 || (maxTargets & 127) <= 1) {
                    // single target: find highest priority
                    bestRank = -1;
                    loopIndex = GameScreen.enemies.length - 1;
                    while (loopIndex != -1) {
                        // Picks the in-range enemy with the greatest pathIndex. The comparison is
                        // strict and the scan runs from the last index down, so on a tie the
                        // higher index wins.
                        if ((scratchEnemy = GameScreen.enemies[loopIndex]) != null
                                && scratchEnemy.pathIndex > bestRank) {
                            if ((!scratchEnemy.armored || (targetMask & 1) != 0)
                                    && (scratchEnemy.armored || (targetMask & 2) != 0)) {
                                int checkRange = ranges & 15;
                                if (isEnemyInRange(scratchEnemy, checkRange)) {
                                    bestRank = scratchEnemy.pathIndex;
                                    targetIndex = (byte) loopIndex;
                                }
                                scratchEnemy = null;
                            }
                        } else {
                            scratchEnemy = null;
                        }
                        --loopIndex;
                    }
                    // A newly found target is shot in the same call.
                    if (targetIndex != -1) {
                        GameScreen.addEffect(new Effect(
                            targetIndex, x + 16, y - 24,
                            damage, effectAnimation, damages, buffs,
                            (byte) (ranges >> 4 & 15),
                            (byte) ((maxTargets & 127) - 1),
                            critChance, accuracy));
                        GameScreen.redraw = true;
                        cooldown = reloadTime;
                    }
                } else {
                    // multi-target
                    loopIndex = GameScreen.enemies.length - 1;
                    // Fires at up to the target count of enemies, from the highest index down, and
                    // stores no target, so each cycle picks again.
                    while (loopIndex != -1 && fired < (maxTargets & 127)) {
                        if ((scratchEnemy = GameScreen.enemies[loopIndex]) != null) {
                            if ((!scratchEnemy.armored || (targetMask & 1) != 0)
                                    && (scratchEnemy.armored || (targetMask & 2) != 0)) {
                                int effectiveRange = ranges & 15;
                                if (isEnemyInRange(scratchEnemy, effectiveRange)) {
                                    cooldown = reloadTime;
                                    GameScreen.addEffect(new Effect(
                                        (byte) loopIndex, x + 16, y - 24,
                                        damage, effectAnimation, damages, buffs,
                                        (byte) (ranges >> 4 & 15), (byte) 0, critChance, accuracy));
                                    GameScreen.redraw = true;
                                    ++fired;
                                }
                                scratchEnemy = null;
                            }
                        } else {
                            scratchEnemy = null;
                        }
                        --loopIndex;
                    }
                    break;
                }
                break;
            case 3:
                // status effect broadcaster
                if (buffs.length > 0) {
                    loopIndex = GameScreen.enemies.length - 1;
                    while (loopIndex != -1) {
                        if ((scratchEnemy = GameScreen.enemies[loopIndex]) != null
                                && isEnemyInRange(scratchEnemy, ranges >> 4 & 15)) {
                            GameScreen.addEffect(new Effect(
                                (byte) loopIndex,
                                scratchEnemy.posX + 8, scratchEnemy.posY,
                                (byte) -1, effectAnimation, null, buffs, (byte) 0, (byte) 0, (byte) 100, (byte) 0));
                            cooldown = reloadTime;
                            GameScreen.redraw = true;
                        }
                        scratchEnemy = null;
                        --loopIndex;
                    }
                }
                break;
            case 4:
                // gold generator
                GameScreen.drawMoneyDisplay(GameScreen.money + gold);
                GameScreen.addEffect(new Effect(x + 8, y - 16, effectAnimation));
                cooldown = reloadTime;
                GameScreen.redraw = true;
                break;
            default:
                break;
            }
            // Runs for every kind after its attack, even when nothing fired. Kind 2 takes the low
            // nibble as range, the others the high one, as they aim; any enemy hit here also sets
            // the cooldown to reloadTime.
            if (bonusTable != null) {
                loopIndex = GameScreen.enemies.length - 1;
                while (loopIndex != -1) {
                    if ((scratchEnemy = GameScreen.enemies[loopIndex]) != null
                            && isEnemyInRange(scratchEnemy, kind == 2
                                ? ranges & 15
                                : ranges >> 4 & 15)) {
                        // The bonus table goes in the buffs position, with no damage and no
                        // animation.
                        GameScreen.addEffect(new Effect(
                            (byte) loopIndex,
                            scratchEnemy.posX + 8, scratchEnemy.posY,
                            (byte) -1, (byte) -1, null, bonusTable, (byte) 0, (byte) 0, (byte) 100, (byte) 0));
                        cooldown = reloadTime;
                        GameScreen.redraw = true;
                    }
                    scratchEnemy = null;
                    --loopIndex;
                }
            }
        }
    }

    /**
     * Draws outline tiles cut from the sprite sheet at (160, 96); anchor 20 is TOP | LEFT. A cx of
     * -1 centres the outline on the tower. Nothing is drawn when ranges is 0.
     */
    public final void drawRangeArea(Graphics g, int cx, int cy) {
        if (ranges == 0) {
            return;
        }
        if (cx == -1) {
            cx = x;
            cy = y - 16;
        }
        // Kind 2 uses the low nibble and the others the high one, both in pixels; ranges 0x32
        // gives 48 for kind 0 and 32 for kind 2.
        rangePx = kind == 2
            ? (ranges & 15) << 4
            : (ranges & 240);
        // Each row places a tile offsetX to the left of cx and one offsetX to the right of the
        // 32-pixel footprint. With rangePx 32, rows cy-32, cy-16 and cy use offsets 0, 16 and 32.
        // The centre row also fills cy+16, and the lower rows are drawn 16 pixels down with
        // offsets 16 and 0.
        offsetX = 0;
        // walk the rows of the diamond-shaped range outline, one tile on each side per row
        for (rowY = cy - rangePx;
                rowY <= cy + rangePx;
                rowY += 16) {
            if (rowY < cy) {
                g.setClip(cx - offsetX, rowY, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx - offsetX - 160, rowY - 96, 20);
                g.setClip(cx + offsetX + 16, rowY, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx + offsetX + 16 - 160, rowY - 96, 20);
            } else if (rowY == cy) {
                g.setClip(cx - offsetX, rowY, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx - offsetX - 160, rowY - 96, 20);
                g.setClip(cx + offsetX + 16, rowY, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx + offsetX + 16 - 160, rowY - 96, 20);
                g.setClip(cx - offsetX, rowY + 16, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx - offsetX - 160, rowY + 16 - 96, 20);
                g.setClip(cx + offsetX + 16, rowY + 16, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx + offsetX + 16 - 160, rowY + 16 - 96, 20);
            } else if (rowY > cy) {
                g.setClip(cx - offsetX, rowY + 16, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx - offsetX - 160, rowY + 16 - 96, 20);
                g.setClip(cx + offsetX + 16, rowY + 16, 16, 16);
                g.drawImage(GameScreen.spriteSheet, cx + offsetX + 16 - 160, rowY + 16 - 96, 20);
            }
            if (rowY < cy) {
                offsetX += 16;
            } else {
                offsetX -= 16;
            }
        }
    }

    /**
     * Draws the icon at (imgX, imgY) of the sprite sheet, then the number 17 pixels to its right,
     * clipped to the width of max - 1.
     */
    protected static final void drawCounter(Graphics g, int imgX, int imgY, int value, int max, int px, int py) {
        g.setClip(px, py, 16, 16);
        g.drawImage(GameScreen.spriteSheet, px - imgX, py - imgY, 20);
        g.setClip(px + 17, py,
            GameScreen.measureText(new StringBuffer().append("").append(max - 1).toString()), 16);
        GameScreen.drawText(g, formatCount(value, max), px + 17, py + 1);
    }

    /**
     * Draws at fixed screen coordinates; px and py are not read. Kind 3 draws nothing.
     */
    protected final void drawStatus(Graphics g, int px, int py, int unused) {
        if (kind == 2) {
            loopIndex = 0;
            while (loopIndex < damages.length) {
                if (damages[loopIndex] > 0) {
                    // Only the first positive entry is shown, as two digits, with values of 100 or
                    // more shown as 99.
                    drawCounter(g, 96, 80, damages[loopIndex], 100, 12, 149);
                    switch (loopIndex) {
                    case 0:
                        g.setClip(58, 149, 16, 16);
                        g.drawImage(GameScreen.spriteSheet, 58 - 176, 165 - 64, 20);
                        break;
                    case 1:
                        g.setClip(58, 149, 16, 16);
                        g.drawImage(GameScreen.spriteSheet, 58 - 128, 165 - 32, 20);
                        break;
                    case 2:
                        g.setClip(58, 149, 16, 16);
                        g.drawImage(GameScreen.spriteSheet, 58 - 176, 165 - 80, 20);
                        break;
                    case 3:
                    // Index 3 and indexes above 5 show no stat icon.
                    default:
                        break;
                    case 4:
                        g.setClip(58, 149, 16, 16);
                        g.drawImage(GameScreen.spriteSheet, 58 - 128, 165 - 80, 20);
                        break;
                    case 5:
                        g.setClip(58, 149, 16, 16);
                        g.drawImage(GameScreen.spriteSheet, 58 - 128, 165 - 16, 20);
                        break;
                    }
                    // Target icons are placed from x 104 leftwards, unarmored first, so two icons
                    // occupy 104 and 88.
                    int fx = 104;
                    if ((targetMask & 2) != 0) {
                        g.setClip(fx, 149, 16, 16);
                        g.drawImage(GameScreen.spriteSheet, fx - 176, 165 - 48, 20);
                        fx -= 16;
                    }
                    if ((targetMask & 1) != 0) {
                        g.setClip(fx, 149, 16, 16);
                        g.drawImage(GameScreen.spriteSheet, fx - 176, 165 - 32, 20);
                    }
                    return;
                }
                ++loopIndex;
            }
        } else if (kind == 1) {
            GameScreen.drawBytes(g, GameScreen.towerKindTexts[0], 12, 150);
        } else if (kind == 0) {
            GameScreen.drawBytes(g, GameScreen.towerKindTexts[1], 12, 150);
        } else if (kind == 4) {
            GameScreen.drawBytes(g, GameScreen.towerKindTexts[2], 12, 150);
            // With gold 5 and reloadTime 30 this draws "5 Gold / 3 s".
            GameScreen.drawText(g,
                new StringBuffer().append(gold).append(" Gold / ").append(reloadTime / 10).append(" s").toString(),
                12 + GameScreen.measureBytes(GameScreen.towerKindTexts[2]), 150);
        }
    }

    /**
     * Writes one zero-padded digit per power of ten below max; a value of max or more shows max -
     * 1. With max 100, 7 gives "07" and 150 gives "99".
     */
    private static String formatCount(int value, int max) {
        text = "";
        if (value < max) {
            for (int div = max / 10; div > 0; div /= 10) {
                text = new StringBuffer().append(text).append(value / div % 10).toString();
            }
        } else {
            text = new StringBuffer().append("").append(max - 1).toString();
        }
        return text;
    }

    protected final void drawAuras(Graphics g) {
        if (auras != null) {
            loopIndex = auras.length - 1;
            while (loopIndex != -1) {
                // The last argument places each aura 16 pixels below the previous one, starting at
                // 48.
                EnemyType.drawEffect(g, auras[loopIndex] & 0xFF, 0, 0, 48 + (loopIndex << 4));
                --loopIndex;
            }
        }
    }

    /**
     * Inactive towers get ranges 0, which hides the range outline; tick also returns at once.
     * Reactivating restores the level-0 ranges, not the current level's, until copyLevelStats or
     * applyUpgradeBonuses runs again.
     */
    protected final void setActive(boolean active) {
        if (!active) {
            ranges = 0;
        } else {
            ranges = templates[type][0].ranges;
        }
        this.active = active;
    }

    /**
     * Frame 7 gives spriteX 32 and spriteY 48.
     */
    protected final void setFrame(int frameIndex) {
        frame = (byte) frameIndex;
        spriteX = frame % 6 << 5;  // 6 columns of 32px
        spriteY = frame / 6 * 48;  // 48px per row band
    }

    /**
     * Active towers show the full 32x48 sprite rising 32 pixels above y. Inactive ones are clipped
     * to the 16-pixel strip starting at y.
     */
    public final void draw(Graphics g) {
        if (active) {
            g.setClip(x, y - 32, 32, 48);
            g.drawImage(sprites, x - spriteX, y - spriteY - 32, 20);
        } else {
            g.setClip(x, y, 32, 16);
            g.drawImage(sprites, x - spriteX, y - spriteY - 32, 20);
        }
    }

    /**
     * Same as the active case of draw, but at the given point instead of the tower's position.
     */
    public final void drawAt(Graphics g, int px, int py) {
        g.setClip(px, py - 32, 32, 48);
        g.drawImage(sprites, px - spriteX, py - spriteY - 32, 20);
    }

    public final int getDepth() {
        return sortKey;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * Adds the price of each filled slot (element 1 of its first row) to the level price, read as
     * unsigned. The total is then scaled by bonusPercent - 20 percent. Slot 30, price byte 200 and
     * bonusPercent 100 give 230 * 80 / 100 = 184.
     */
    protected final int computeSellPrice() {
        int total = 0;
        if (slots != null) {
            for (int i = slots.length - 1; i != -1; --i) {
                if (slots[i] != 0) {
                    int idx = (slots[i] - 1) * 5;
                    total += slotData[idx][1];
                }
            }
        }
        return (total += templates[type][level].price & 255) * (GameScreen.bonusPercent - 20) / 100;
    }

    /**
     * Drops only the array references; position, level and scalar stats keep their values.
     */
    final void clearState() {
        slots = null;
        name = null;
        buffs = null;
        damages = null;
        auras = null;
        bonusTable = null;
    }

    /**
     * Row +1 of the five-row group lists the tower types that take the slot type; a null or empty
     * list accepts every type.
     */
    protected static boolean acceptsSlot(int towerType, int slotType) {
        // slotType here counts from 0, unlike the type-plus-one values stored in slots; type 2
        // reads its list from row 11.
        int slotRow = slotType * 5;
        if (slotData[slotRow + 1] == null || slotData[slotRow + 1].length <= 0) {
            return true;
        }
        for (int i = slotData[slotRow + 1].length - 1; i != -1; --i) {
            if (slotData[slotRow + 1][i] == towerType) {
                return true;
            }
        }
        return false;
    }
}
