/*
 * Models one enemy walking a shared tile path and taking hits. A static prototype holds the stats
 * that every new enemy copies. loadSpriteAndPath must run after the prototype is set and before
 * any enemy updates, because it loads the shared sprite and fills the shared path of direction
 * codes. update moves the enemy a few pixels per tick, counts down its timed statuses, applies
 * periodic damage and removes the enemy when it dies or walks off the path. onHit rolls dodge,
 * resistances, crits and new statuses, and applyStatuses rebuilds the stats that statuses change
 * from the prototype.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Enemy implements Actor
{
	protected static byte difficulty = 1;//적 체력 결정, 높을수록 체력 높음
	protected static byte bountyBonus = 0;//현상금 보너스
	protected static byte critBonus = 50;//크리 증폭
	protected static byte critChanceBonus = 0;//크리 확률 보너스
	protected static Enemy prototype = null;//새 적이 복사해 가는 기본 스탯
	protected short bounty = 0;//처치 보상
	/**
	 * Static, so every enemy shares it: it is the number of lives lost when an enemy leaves the
	 * path, and a value above 1 adds an icon.
	 */
	protected static byte livesCost = 0;
	/**
	 * In this class it only decides whether drawStatusIcons shows the armour icon.
	 */
	protected boolean armored = false;
	protected short maxHealth = 40;
	/**
	 * The constructor replaces this with a value scaled from the prototype's maxHealth.
	 */
	private short health = maxHealth;
	protected byte speed = 4;
	protected byte dodgeChance = 0;
	/**
	 * Six percentages from 0 to 100, matched by index to Effect.damages; each one cuts that share
	 * of a hit, so 30 keeps 70 percent of it.
	 */
	protected byte[] resistances = new byte[]{0,0,0,0,0,0};
	/**
	 * buffs use the high byte for a status id and the low byte for the percent chance to block
	 * that status.
	 */
	protected short[] buffs = null, statuses = null;//statuses: 상위 바이트 남은 시간, 하위 바이트 상태 번호
	/**
	 * Direction codes as update moves them: 0 is up, 1 is right, 2 is down and 3 is left; the code
	 * also picks the 32-pixel sprite row.
	 */
	private byte moveDir = 2;//높이 기반 스프라이트 시트
	/**
	 * Pairs indexed by speed: entry speed*2 is pixels per step and entry speed*2+1 is ticks
	 * between steps, so speed 4 moves 4 pixels every tick and speed 0 would move 1 pixel every 4
	 * ticks. Every step size divides 16, so walking always lands back on a tile edge.
	 */
	private static final byte[] stepTable = new byte[]{1, 4, 1, 2, 2, 2, 2, 1, 4, 1, 8, 1};
	/**
	 * Set from the default speed 4; the constructor does not refresh these, and update reloads
	 * them at the next tile edge.
	 */
	private byte stepTicks = stepTable[(speed << 1) + 1];
	private byte stepSize = stepTable[speed << 1];
	private byte ticksLeft = stepTicks;
	/**
	 * Sprite column for each of the four walk frames, giving the cycle 1, 0, 1, 2.
	 */
	private static final byte[] frameOffsets = new byte[]{1, 0, 1, 2};
	protected byte pathIndex = 0;
	protected int posX = 0, posY = 0;
	private static byte[] path = null;
	protected byte skin = 0, kind = 0;
	private byte frame = 0;
	private int depth = 0;
	private static Image sprite = null;
	/**
	 * -1 means no overlay is shown; otherwise it holds the status id minus one.
	 */
	private byte effectIndex = -1, effectFrame = 0;
	/**
	 * The sum of periodicDamage over active statuses; a negative sum heals.
	 */
	private short statusDamage = 0;
	private boolean statusChanged = false;
	private byte damageTimer = 0;
	private boolean alwaysHit = false;
	
	/**
	 * Builds a live enemy in pixel coordinates from the prototype. resistances is copied into this
	 * enemy's own array so that statuses can change it per enemy.
	 */
	Enemy(int aX, int aY)
	{
		this.posX = aX;
		this.posY = aY;
		skin = prototype.skin;
		frame = prototype.frame;
		depth = prototype.depth;
		bounty = prototype.bounty;
		
		armored = prototype.armored;
		maxHealth = prototype.maxHealth;
		// At difficulty 0 enemies start with 70 percent health, so a maxHealth of 40 gives 28.
		health = (short)(prototype.maxHealth * (difficulty == 0 ? 70 : 100)/100);

		speed = prototype.speed;
		dodgeChance = prototype.dodgeChance;
		if (prototype.resistances != null)
			System.arraycopy(prototype.resistances, 0, resistances, 0, 6);
		if (prototype.buffs != null)
		{
			buffs = new short[prototype.buffs.length];
			System.arraycopy(prototype.buffs, 0, buffs, 0, buffs.length);
		}
		if (prototype.statuses != null)
		{
			statuses = new short[prototype.statuses.length];
			System.arraycopy(prototype.statuses, 0, statuses, 0, statuses.length);
		}
	}
	
	/**
	 * Leaves every field at its declared default.
	 */
	Enemy()
	{}
	
	/**
	 * Tile coordinates are used for the search. The image index is kind*6 + skin/3, so kind 1 with
	 * skin 4 loads "/es7.png"; if loading fails, sprite stays null.
	 */
	protected static final void loadSpriteAndPath(int aSpawnX, int aSpawnY, int aGoalX, int aGoalY)
	{
		sprite = null;
		try
		{
			sprite = Image.createImage("/es" + (prototype.kind * 6 + prototype.skin / 3) + ".png");
		}
		catch (IOException ioe)
		{}
		finally
		{
			System.gc();
		}
		path = null;
		path = findPath(aSpawnX, aSpawnY, aGoalX, aGoalY);
		System.gc();
	}
	
	/**
	 * Ticks needed to cross one 16-pixel tile: 16 is divided by the step size and then multiplied
	 * by the delay, so speed 4 gives 16/4*1 = 4 and speed 0 gives 16/1*4 = 64.
	 */
	protected static final byte getTicksPerTile()
	{
		return (byte)(16 / stepTable[prototype.speed<<1] * stepTable[(prototype.speed<<1) + 1]);
	}
	
	/**
	 * Draws up to four 16x16 icons left to right with 2-pixel gaps, cutting each out of the sheet
	 * with a clip and an offset. Resistance 0 or 1 alone gets its own icon; any other single one,
	 * or two or more, gets the shared icon. For example, {0,30,0,0,0,20} finds index 5 and then
	 * index 1, so it shows icon 2.
	 */
	protected final void drawStatusIcons(Graphics aG, int aX, int aY)
	{
		int resistIcon = -1;
		for (int i = resistances.length-1; i != -1; --i)
		{
			if (resistances[i] > 0)
			{
				if (resistIcon != -1)
				{
					resistIcon = 2;
					break;
				}
				resistIcon = i;
			}
		}
		if (resistIcon != -1)
		{
			aG.setClip(aX, aY, 16, 16);
			switch (resistIcon)
			{
				case 0 : aG.drawImage(GameScreen.spriteSheet, aX-128, aY-(1<<4), 20); break;
				case 1 : aG.drawImage(GameScreen.spriteSheet, aX-176, aY-(3<<4), 20); break;
				default: case 2 : aG.drawImage(GameScreen.spriteSheet, aX-176, aY-(4<<4), 20); break;
			}
			aX+=(16)+(2);
		}

		if (armored)
		{
			aG.setClip(aX, aY, 16, 16);
			aG.drawImage(GameScreen.spriteSheet, aX-176, aY-(1<<4), 20);
			aX+=(16)+(2);
		}

		if (dodgeChance >= 50)
		{
			aG.setClip(aX, aY, 16, 16);
			aG.drawImage(GameScreen.spriteSheet, aX-176, aY-(6<<4), 20);
			aX+=(16)+(2);
		}

		if (livesCost > 1)
		{
			aG.setClip(aX, aY, 16, 16);
			aG.drawImage(GameScreen.spriteSheet, aX-176, aY-(5<<4), 20);
		}
	}
	
	/**
	 * Clips to one 16x32 frame cell, then draws a 4-pixel health bar with a full background and a
	 * foreground cut to health*16/maxHealth pixels, so 20 out of 40 shows 8 pixels.
	 */
	public final void draw(Graphics aG)
	{
		//내부 체력 미터
		aG.setClip(posX, posY-16, 16, 16<<1);
		aG.drawImage(sprite, posX - (frameOffsets[frame]<<4),
				posY-16 -(moveDir<<5), Graphics.TOP|Graphics.LEFT);
		aG.setClip(posX, posY-16, 16, 16>>2);
		aG.drawImage(GameScreen.spriteSheet, posX, posY-124,
				Graphics.TOP|Graphics.LEFT);
		aG.setClip(posX, posY-16, (health<<4)/maxHealth, 16>>2);
		aG.drawImage(GameScreen.spriteSheet, posX-16, posY-124,
				Graphics.TOP|Graphics.LEFT);
		
		if (effectIndex != -1)
			EnemyType.drawEffect(aG, effectIndex + 1,
					effectFrame, posX, posY-(16<<1));
	}
	
	/**
	 * Called once per game tick. Movement happens only when ticksLeft runs out, but statuses tick
	 * down on every call.
	 */
	final void update()
	{
		if (--ticksLeft <= 0 && speed > 0)
		{
			ticksLeft = stepTicks;
			// Only at a tile edge is a new direction read, so the enemy always finishes the tile
			// it is on.
			if (((posX&0xF) == 0) && ((posY&0xF) == 0))
			{
				// Walking off the end of the path removes the enemy and costs lives equal to livesCost.
				if (pathIndex >= path.length)
				{
					GameScreen.remove(this, false);
					
					// Passes the reduced lives count.
					GameScreen.drawLivesBar(GameScreen.lives-livesCost);
					GameScreen.noLifeLost = false;
					GameScreen.redraw = true;
					return;
				}
				moveDir = path[pathIndex];
				++pathIndex;
				// Speed may have changed through statuses; it is picked up only here so that the
				// new step size starts from a tile edge.
				ticksLeft = stepTicks = stepTable[(speed<<1) + 1];
				stepSize = stepTable[speed<<1];
				
				switch (moveDir)
				{
					case 0 : posY-=stepSize; break;
					case 1 : posX+=stepSize; break;
					case 3 : posX-=stepSize; break;
					default: case 2 : posY+=stepSize; break;
				}
			}
			else
			{
				// Mid-tile, a non-zero x remainder can only come from horizontal movement, so
				// moveDir 1 or 3 decides the sign.
				if ((posX&0xF) != 0)
				{
					posX+= (moveDir == 1) ? (stepSize) : (-stepSize);
				}
				else if ((posY&0xF) != 0)
				{
					posY+= (moveDir == 2) ? (stepSize) : (-stepSize);
				}
			}
			// Refreshes the draw order after each move.
			attach();
			frame = (frame < frameOffsets.length-1) ? ++frame : 0;
		}
		
		// effectIndex is -1 until applyStatuses shows a status, so statuses is non-null here.
		if (effectIndex != -1)
		{
			statusChanged = false;
			// Each entry's high byte is its remaining ticks, so 0x0305 becomes 0x0205. At zero,
			// the entry with that id is cut out and replaced by a shorter copy, or by null when it
			// was the last one.
			for (scratchIndex = statuses.length-1; scratchIndex != -1; --scratchIndex)
			{
				if ((statuses[scratchIndex]&0xFF00) > 0)
					statuses[scratchIndex] = (short)((statuses[scratchIndex]&0xFF) | (((statuses[scratchIndex] >> 8) - 1)<<8));
				if ((statuses[scratchIndex]&0xFF00) == 0)
				{
					statusChanged = true;
					int expiredId = statuses[scratchIndex]&0xFF;
					//만료된 상태를 배열에서 제거
					if (statuses != null)
					{
						for (int j = statuses.length-1; j != -1; --j)
						{
							if ((statuses[j]&0xFF) == expiredId)
							{
								short[] shrunk = new short[statuses.length-1];
								if (shrunk.length > 0)
								{
									if (j > 0)
										System.arraycopy(statuses, 0, shrunk, 0, j);
									if (j < shrunk.length)
										System.arraycopy(statuses, j+1, shrunk, j, shrunk.length-j);
								}
								else
									shrunk = null;
								statuses = shrunk;
								break;
							}
						}
					}
				}
			}
			// The overlay animation has three frames.
			effectFrame = (byte)((effectFrame+1 < 3) ? effectFrame+1 : 0);
			
			if (statusDamage != 0)
			{
				// damageTimer starts at 0, so the first periodic hit lands at once and later ones
				// come every 8 calls.
				damageTimer--;
				if (damageTimer < 1)
				{
					damageTimer = 8;
					health-= statusDamage;
					// One effect per decimal digit at animation 13 plus the digit, so 125 gives 14, 15
					// and 18.
					if (statusDamage > 99)
					{
						GameScreen.addEffect(new Effect(posX, (posY-8), (byte)(13+ ((statusDamage/100)%10))));
						GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)(13+((statusDamage/10)%10))));
						GameScreen.addEffect(new Effect(posX+(16), (posY-8), (byte)(13+(statusDamage%10))));
					}
					else if (statusDamage > 9)
					{
						GameScreen.addEffect(new Effect(posX+(4), (posY-8), (byte)(13+((statusDamage/10)%10))));
						GameScreen.addEffect(new Effect(posX+(12), (posY-8), (byte)(13+(statusDamage%10))));
					}
					else if (statusDamage >= 0)
						GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)(13+statusDamage)));
					else GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)7));
				}
			}
			// Caps healing at the starting health scaled for difficulty, which is 28 for maxHealth
			// 40 at difficulty 0.
			if (health > maxHealth * (difficulty == 0 ? 70 : 100)/100)
				health = (short)(maxHealth * (difficulty == 0 ? 70 : 100)/100);
			if (health <= 0)
			{
				// The kill pays bounty plus the shared bountyBonus.
				GameScreen.drawMoneyDisplay(GameScreen.money+bounty+bountyBonus);
				GameScreen.remove(this, false);
				GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)12));//죽음 그래픽
			}
			else if (statusChanged)
				applyStatuses();
		}
		
		GameScreen.redraw = true;
	}

	/**
	 * These statics are shared by all enemies and hold values only during one call.
	 */
	private static int hitDamage = 0;
	private static int scanIndex = 0;

	/**
	 * The steps run in order: dodge roll, skip if already dead, resisted damage, crit, status
	 * rolls, then subtracting health and showing damage numbers.
	 */
	protected final void onHit(Effect aProjectile)
	{
		// Misses when dodgeChance minus the projectile's accuracy beats the roll. An enemy with
		// alwaysHit skips this roll.
		if (!alwaysHit && (dodgeChance - aProjectile.accuracy > GameScreen.randomInt(100)))
		{
			GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)23));//미스 그래픽
			return;
		}
		if (health <= 0)
			return;

		// -1 marks a hit with no positive damage share, which skips the health change and the
		// number. Damages {10,0,0,0,0,20} against resistances {50,0,0,0,0,0} sum to 5+20 = 25.
		hitDamage = -1;
		if (aProjectile.damages != null)
		{
			for (scanIndex = aProjectile.damages.length-1; scanIndex != -1; --scanIndex)
			{
				if (hitDamage == -1 && aProjectile.damages[scanIndex] > 0)
					hitDamage = 0;
				hitDamage+= (aProjectile.damages[scanIndex]*(100-resistances[scanIndex]))/100;
			}
		}
		// Only the low 7 bits of critChance count. A crit adds critBonus percent, so 25 with 50
		// becomes 37.
		if (hitDamage > 0 && (aProjectile.critChance&0x7F)+critChanceBonus > GameScreen.randomInt(100))
		{
			hitDamage+= (hitDamage*critBonus)/100;
		}
		if (aProjectile.statusEffects != null)
		{
			for (scanIndex = aProjectile.statusEffects.length-1; scanIndex != -1; --scanIndex)
			{
				// Each entry's low byte is the percent chance to apply it and its high byte is the
				// status id.
				if ((aProjectile.statusEffects[scanIndex]&0xFF) > GameScreen.randomInt(100))
				{
					int statusId = (aProjectile.statusEffects[scanIndex] >> 8)&0xff;
					applyEffect:
					{
						//버프로 상태 이상을 막아내면 적용하지 않음
						for (scratchIndex = buffs.length-1; scratchIndex != -1; --scratchIndex)
							if ((((buffs[scratchIndex] >> 8)&0xff) == statusId) &&
									((buffs[scratchIndex]&0xFF) > GameScreen.randomInt(100)) )
								break applyEffect;
						if (statuses != null)
						{
							//이미 걸린 상태면 지속 시간만 갱신
							for (scratchIndex = statuses.length-1; scratchIndex != -1; --scratchIndex)
								if ((statuses[scratchIndex]&0xff) == statusId)
								{
									// A status already present only has its duration reset to
									// duration.
									statuses[scratchIndex] = (short)((statuses[scratchIndex]&0xff) | (EnemyType.types[statusId].duration << 8));
									break applyEffect;
								}
							short[] grown = new short[statuses.length+1];
							System.arraycopy(statuses, 0, grown, 0, statuses.length);
							statuses = grown;
							scratchIndex = statuses.length-1;
						}
						else
						{
							statuses = new short[1];
							scratchIndex = 0;
						}
						// A new status starts with its type's full duration in the high byte.
						statuses[scratchIndex] = (short)(statusId&0xff);
						statuses[scratchIndex] = (short)(statuses[scratchIndex]|(EnemyType.types[statusId].duration << 8));
						// Recomputes stats at once, so a slow or a resistance cut affects this
						// same hit's aftermath and the next steps.
						applyStatuses();
					}
				}
			}
		}

		// A hit that rounds to 0 still shows a 0, and numbers appear even on the killing blow.
		if (hitDamage >= 0)
		{
			health-= hitDamage;
			if (health <= 0)
			{
				GameScreen.drawMoneyDisplay(GameScreen.money+bounty+bountyBonus);
				GameScreen.remove(this, false);
				GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)12));//죽음 그래픽
			}
			if (hitDamage > 99)
			{
				GameScreen.addEffect(new Effect(posX, (posY-8), (byte)(13+ ((hitDamage/100)%10))));
				GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)(13+((hitDamage/10)%10))));
				GameScreen.addEffect(new Effect(posX+(16), (posY-8), (byte)(13+(hitDamage%10))));
			}
			else if (hitDamage > 9)
			{
				GameScreen.addEffect(new Effect(posX+(4), (posY-8), (byte)(13+((hitDamage/10)%10))));
				GameScreen.addEffect(new Effect(posX+(12), (posY-8), (byte)(13+(hitDamage%10))));
			}
			else
				GameScreen.addEffect(new Effect(posX+(8), (posY-8), (byte)(13+hitDamage)));
		}
		GameScreen.redraw = true;
	}

	/**
	 * update, onHit and applyStatuses all use this counter. onHit's outer status loop uses
	 * scanIndex instead, because applyStatuses overwrites this one in the middle of that loop.
	 */
	private static int scratchIndex = 0;

	/**
	 * Rebuilds speed, dodgeChance and resistances from the prototype, then stacks every active status.
	 */
	private final void applyStatuses()
	{
		// The overlay goes to the status with the strictly highest overlayPriority, so on a tie
		// the one met first in this backward scan wins.
		byte topPriority = 0;
		effectIndex = -1;
		statusDamage = 0;
		alwaysHit = false;

		speed = prototype.speed;
		dodgeChance = prototype.dodgeChance;
		if (prototype.resistances != null)
			System.arraycopy(prototype.resistances, 0, resistances, 0, 6);

		if (statuses != null)
		{
			for (scratchIndex = statuses.length-1; scratchIndex != -1; --scratchIndex)
			{
				byte statusId = (byte)statuses[scratchIndex];
				if (topPriority < EnemyType.types[statusId].overlayPriority)
				{
					topPriority = EnemyType.types[statusId].overlayPriority;
					effectIndex = (byte)(statusId - 1);
				}
				if (EnemyType.types[statusId].resistanceChanges.length > 0)
				{
					int resistChange;
					for (int i2 = EnemyType.types[statusId].resistanceChanges.length-1; i2 != -1; --i2)
					{
						// Each change packs a resistance index in its high byte; bit 7 of the low
						// byte means subtract and the low 7 bits are the amount. So 0x0285 takes 5
						// from resistance 2, and the result is clamped to 0 to 100.
						int resistIndex = (EnemyType.types[statusId].resistanceChanges[i2] >> 8)&0xFF;
						if (((resistChange = EnemyType.types[statusId].resistanceChanges[i2]&0xFF)&0x80) != 0)
							if ((resistances[resistIndex] - (resistChange&0x7F)) < 0)
								resistances[resistIndex] = 0;
							else
								resistances[resistIndex] = (byte)((resistances[resistIndex] - (resistChange&0x7F)));
						else
							if ((resistances[resistIndex] + (resistChange&0x7F)) > 100)
								resistances[resistIndex] = 100;
							else
								resistances[resistIndex] = (byte)(resistances[resistIndex] + (resistChange&0x7F));
					}
				}
				dodgeChance+= EnemyType.types[statusId].dodgeBonus;
				alwaysHit|= EnemyType.types[statusId].alwaysHit;
				speed+= EnemyType.types[statusId].speedBonus;
				// Speed is clamped to 0 through (stepTable.length-1)>>1, which is 5, so it always
				// indexes a valid stepTable pair.
				if (speed < 0)
					speed = 0;
				else if ((speed<<1) > (stepTable.length-1))
					speed = (byte)((stepTable.length-1)>>1);
				statusDamage+= EnemyType.types[statusId].periodicDamage;
			}
		}
	}

	/**
	 * A row-major pixel index, larger for enemies further down and then further right, used as the
	 * draw-order key.
	 */
	public final void attach()
	{
		depth = posX + (posY*(GameScreen.mapWidth<<4));
	}

	/**
	 * Search over tiles that always expands the open node with the lowest cost; on equal cost, the
	 * lowest index in open wins. It returns direction codes from spawn to goal, or null when the
	 * goal cannot be reached.
	 */
	private static byte[] findPath(int aSpawnX, int aSpawnY, int aGoalX, int aGoalY)
	{
		Vector open = new Vector(), closed = new Vector();
		PathNode current = null;
		PathNode finalNode = null;
		open.addElement(new PathNode(current, aSpawnX, aSpawnY, 0, aGoalX, aGoalY));
		while (!open.isEmpty())
		{
			current = null;
			for (int i = open.size()-1; i != -1; --i)
				current = (current != null && current.cost < ((PathNode)open.elementAt(i)).cost)
						? current : (PathNode)open.elementAt(i);//비용이 가장 낮은 노드 선택
			if (current == null)
				break;
			closed.addElement(current);
			open.removeElement(current);
			
			int selfX = current.x, selfY = current.y;
			if ((selfX == aGoalX) && (selfY == aGoalY))
			{
				// The goal node is current, which was just appended to closed.
				finalNode = (PathNode)closed.lastElement();
				Vector finalPath = new Vector();
				finalPath.addElement(finalNode);
				
				while (finalNode.parent != null)
				{
					finalNode = finalNode.parent;
					finalPath.addElement(finalNode);
				}
				
				PathNode c, p;
				// n nodes give n-1 moves. finalPath runs from goal to spawn, so its index i fills
				// slot length-i-1: from spawn (0,0) to goal (2,0) the list is [(2,0),(1,0),(0,0)],
				// and the result is {1,1}.
				byte[] mapPath = new byte[finalPath.size()-1];
				for (int i = mapPath.length-1; i > -1; --i)
				{
					c = (PathNode)(finalPath.elementAt(i));
					p = c.parent;
					if (c.x > p.x)
						mapPath[mapPath.length-i-1] = 1;
					else if (c.x < p.x)
						mapPath[mapPath.length-i-1] = 3;
					else if (c.y > p.y)
						mapPath[mapPath.length-i-1] = 2;
					else mapPath[mapPath.length-i-1] = 0;
				}
				return mapPath;
			}
			
			//generate valid sucessors
			expandNode(current, open, closed, 1, 0, aGoalX, aGoalY);
			expandNode(current, open, closed, -1, 0, aGoalX, aGoalY);
			expandNode(current, open, closed, 0, 1, aGoalX, aGoalY);
			expandNode(current, open, closed, 0, -1, aGoalX, aGoalY);
		}
		return null;
	}

	/**
	 * Queues the neighbour unless it is already in open or closed, so a queued tile keeps its
	 * first parent and cost. The goal tile is accepted even when isTileBlocked reports it as
	 * blocked.
	 */
	private static final void expandNode(PathNode current, Vector open, Vector closed, int aOffsetX, int aOffsetY, int aGoalX, int aGoalY)
	{
		// A neighbour is queued only when isTileBlocked returns false for it, or when it is the
		// goal.
		if (!GameScreen.isTileBlocked(current.x + aOffsetX, current.y + aOffsetY) ||
				(current.x + aOffsetX - aGoalX == 0 && current.y + aOffsetY - aGoalY == 0))
		{
			for (int m = closed.size()-1; m != -1; --m)
				if (((PathNode)closed.elementAt(m)).isAt(current.x + aOffsetX, current.y + aOffsetY))
					return;
			for (int m = open.size()-1; m != -1; --m)
				if (((PathNode)open.elementAt(m)).isAt(current.x + aOffsetX, current.y + aOffsetY))
					return;
			open.addElement(new PathNode(current, current.x + aOffsetX, current.y + aOffsetY, current.steps + 1, aGoalX, aGoalY));
		}
	}

	/**
	 * Returns the key that attach last set, or the prototype's value before this enemy first
	 * moves.
	 */
	public final int getDepth()
	{
		return depth;
	}

	public final int getX()
	{
		return posX;
	}

	public final int getY()
	{
		return posY;
	}
}
