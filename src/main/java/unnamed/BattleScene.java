package unnamed;

import com.veldator.sbullet.SBulletMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BattleScene {
	
	/**
	 * Key sequences for special moves. The values are keysDown indices, and 1 and 3 are the two
	 * horizontal directions.
	 */
	public static final byte[][] comboTable = {
		{0, 1, 4},
		{3, 1, 4},
	};
	
	/**
	 * Sine of 0..90 degrees in whole steps, scaled by 1000. Index 30 is 499 and index 90 is 1000,
	 * so results are thousandths and callers divide by 1000 after multiplying.
	 */
	public static final int[] sinTable = {
		0, 17, 34, 52, 69, 87, 104, 121, 139, 156,
		173, 190, 207, 224, 241, 258, 275, 292, 309, 325,
		342, 358, 374, 390, 406, 422, 438, 453, 469, 484,
		499, 515, 529, 544, 559, 573, 587, 601, 615, 629,
		642, 656, 669, 681, 694, 707, 719, 731, 743, 754,
		766, 777, 788, 798, 809, 819, 829, 838, 848, 857,
		866, 874, 882, 891, 898, 906, 913, 920, 927, 933,
		939, 945, 951, 956, 961, 965, 970, 974, 978, 981,
		984, 987, 990, 992, 994, 996, 997, 998, 999, 999,
		1000
	};
	public static final int[] scoreTable = {
		5000, 0, 5000, 0, 300, 400, 250, 300, 100, 150,
		0, 0, 150, 200
	};
	public static final int[][] healthTable = {
		{100},
		{200},
		{200},
		{35, 55},
		{40, 55},
		{30, 40},
		{0},
		{35, 50},
		{9},
	};
	public static final int[][][] damageTable = {
		{
			{7, 14, 21}
		},
		{
			{10, 20, 35}
		},
		{
			{15, 20},
		},
		{
			{5, 3, 15, 30},
			{7, 5, 20, 40},
		},
		{
			{10, 7},
			{15, 10},
		},
		{
			{5, 3},
			{7, 5},
		},
		{},
		{
			{5, 3, 7, 5},
			{7, 5, 10, 6},
		}
	};
	public AnimatedEntity player;
	public byte phase;
	public boolean keysDown[];
	public int scrollAccumulator;
	public int viewLimit;
	public int particleLimit;
	
	public byte[] scrollOffsets;
	public int mapLength;
	public int mapWidth;
	public int hitKind;
	private final SBulletMIDlet game;
	public int particles[][];
	
	public int comboFlags;
	public int comboTimer;
	public int comboIndex;
	public int comboStep;
	public boolean onHold;
	public long holdStart;
	public long heldTime;
	public long frameTime;
	public Entity opponent;
	public int newMove;
	public Vector nearby;
	public int scriptStep;
	
	/**
	 * This only applies at the start of a level (subLevel 0 with level above 0, or subLevel 3).
	 * Bits in learnedMoves mark which intro moves were already used: bits 1 and 3 in night form,
	 * bits 0 and 2 otherwise. The first unused move is taken and its bit set. If all are used, phase goes
	 * to 2 and false is returned.
	 */
	public final boolean tryStart()
	{
		if((game.level > 0 && game.subLevel == 0) || game.subLevel == 3) {
			newMove = -1;
			if(game.nightForm) {
				if((game.learnedMoves & 2) == 0) {
					newMove = 1;
					SBulletMIDlet.hero.nextState = 3;
					SBulletMIDlet.hero.attack = 2;
				} else
				if((game.learnedMoves & 8) == 0) {
					newMove = 3;
					SBulletMIDlet.hero.nextState = 8;
					SBulletMIDlet.hero.attack = 3;
				} else {
					phase = 2;
				}
			} else {
				if((game.learnedMoves & 1) == 0) {
					newMove = 0;
					SBulletMIDlet.hero.nextState = 3;
					SBulletMIDlet.hero.attack = 2;
				} else
				if((game.learnedMoves & 4) == 0) {
					newMove = 2;
					SBulletMIDlet.hero.nextState = 3;
					SBulletMIDlet.hero.attack = 3;
				} else {
					phase = 2;
				}
			}
			if(newMove >= 0) {
				// newMove is the bit index being consumed, so each intro move happens at most
				// once per learnedMoves value.
				game.learnedMoves |= 1 << newMove;
				phase = 4;
				SBulletMIDlet.hero.updateState();
				SBulletMIDlet.hero.drawX = 85;
				SBulletMIDlet.hero.drawY = 90;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the scene for the current game state. A pending reload starts either the night-form
	 * turn (phase 5) or an intro move. Without one, normal play starts (phase 0).
	 */
	public BattleScene(SBulletMIDlet midlet)
	{
		frameTime = 0L;
		player = SBulletMIDlet.hero;
		particles = new int[50][5];
		heldTime = 0L;
		onHold = false;
		phase = 0;
		holdStart = 0L;
		keysDown = new boolean[6];
		scrollAccumulator = 0;
		comboTimer = 0;
		comboIndex = -1;
		comboStep = -1;
		comboFlags = 0;
		opponent = null;
		nearby = new Vector();
		game = midlet;
		if(game.needsReload) {
			if(game.nightForm) {
				player.animation.playMode = 3;
				phase = 5;
			} else
			if(!tryStart()) {
				phase = 2;
			}
		} else {
			phase = 0;
		}
		scrollOffsets = new byte[game.groundRowCount];
		mapLength = game.mapLength;
		mapWidth = mapLength * game.floorWidth;
		// viewLimit is the largest camera x that still leaves a full screen of map visible.
		viewLimit = mapLength * game.floorWidth - SBulletMIDlet.screenWidth;
	}
	
	public final void beginHold(long now)
	{
		if(!onHold) {
			onHold = true;
			holdStart = now;
		}
	}
	
	/**
	 * Adds the time since beginHold to heldTime. A call without a matching beginHold is ignored,
	 * so nested or repeated calls count only once.
	 */
	public final void endHold(long now)
	{
		if(onHold) {
			onHold = false;
			heldTime = heldTime + (now - holdStart);
		}
	}
	
	/**
	 * Clears the field of everything but the player. Projectiles (types 5 and 6) are removed, and
	 * the other creatures are knocked down with zero health so the next update removes them.
	 */
	public final void clearField()
	{
		for(Entity entity = SBulletMIDlet.spriteList; entity != null; entity = entity.next) {
			if(entity != player && entity.type <= 7) {
				if(entity.type == 5 || entity.type == 6) {
					entity.nextState = -2;
				} else {
					entity.health = 0;
					entity.resetCounters(false);
					entity.animation.playMode = 0;
					entity.nextState = 4;
				}
			}
		}
		
		opponent = null;
		game.sprites.removeAllElements();
		updateEntities(true);
	}
	
	public final void pollInput()
	{
		while(SBulletMIDlet.keyInput.hasPending) {
		    char c = SBulletMIDlet.keyInput.next();
		    switch(SBulletMIDlet.keyInput.lastMode) {
		    case 0:
		    	switch (c) {
		    		case '\0':
		    		case '\1':
		    		    beginHold(System.currentTimeMillis());
		    		    break;
		
		    		case '\2':
		    		case '5':
		    		    keysDown[4] = true;
		    		    onKey((byte) 4);
		    		    break;
		
		    		case '\3':
		    		case '4':
		    		    keysDown[3] = true;
		    		    onKey((byte) 3);
		    		    break;
		
		    		case '\4':
		    		case '6':
		    		    keysDown[1] = true;
		    		    onKey((byte) 1);
		    		    break;
		
		    		case '\5':
		    		case '2':
		    		    keysDown[0] = true;
		    		    onKey((byte) 0);
		    		    break;
		
		    		case '\6':
		    		case '8':
		    		    keysDown[2] = true;
		    		    onKey((byte) 2);
		    		    break;
		
		    		case '0':
		    		    keysDown[5] = true;
		    		    onKey((byte) 5);
		    		    break;
		
		    		case '1':
		    		    if(game.cheatsEnabled) {
		    		        clearField();
		    		    }
		    		    break;
		
		    		case '3':
		    		    if(game.cheatsEnabled) {
		    		        player.health = healthTable[0][0];
		    		    }
		    		    break;
		
		    		case '9':
		    		    if(game.cheatsEnabled) {
		    		        phase = 1;
		    		    }
		    		    break;
		
		    		default:
		    		    break;
		    		}
		    		break;
		
		    case 1:
		        switch (c) {
		        	case '\2':
		        	case '5':
		        	    keysDown[4] = false;
		        	    break;
		
		        	case '\3':
		        	case '4':
		        	    keysDown[3] = false;
		        	    break;
		
		        	case '\4':
		        	case '6':
		        	    keysDown[1] = false;
		        	    break;
		
		        	case '\5':
		        	case '2':
		        	    keysDown[0] = false;
		        	    break;
		
		        	case '\6':
		        	case '8':
		        	    keysDown[2] = false;
		        	    break;
		
		        	case '0':
		        	    keysDown[5] = false;
		        	    break;
		        	    
		        	default:
		        		break;
		        }
		        break;
		
		    default:
		        break;
		    }
		}
	}
	
	/**
	 * Turns the keys held this tick into player movement. The directions set velocities from
	 * speeds[0]; key 4 (attack) and key 5 (throw, which needs a held item in itemCount) leave
	 * the loop into the attack path. With no keys held, the player idles.
	 */
	public final void applyPlayerInput()
	{
		boolean anyKey = false;
		player.xSpeed = 0;
		player.ySpeed = 0;
		for(int i = 0; i < keysDown.length; i++)
		if(keysDown[i]) {
			anyKey = true;
			player.nextState = 2;
			switch(i){
			default:
				continue;
	
			case 4:
				break;
	
			case 0:
				player.ySpeed = -Entity.speeds[0];
				continue;
	
			case 1:
				player.xSpeed = Entity.speeds[0];
				player.direction = 1;
				continue;
	
			case 2:
				player.ySpeed = Entity.speeds[0];
				continue;
	
			case 3:
				player.xSpeed = -Entity.speeds[0];
				player.direction = 3;
				continue;
	
			case 5:
				// itemCount counts the items carried. The thrown one starts just outside the
				// player's half-width at mid-height, with a fast horizontal velocity of 10000.
				if(player.itemCount > 0) {
					player.itemCount--;
					Entity thrown;
					(thrown = player.heldItem).animation.playMode = 2;
					thrown.elevation = player.elevation + (player.height >> 1);
					thrown.y = player.y;
					if(player.animation.facing == 1) {
						thrown.animation.facing = 1;
						thrown.x = (player.x + player.halfWidth) + 3;
						thrown.xSpeed = 10000;
					} else {
						thrown.animation.facing = 3;
						thrown.x = (player.x - player.halfWidth) - 3;
						thrown.xSpeed = -10000;
					}
				}
				break;
	
			}
			player.nextState = 3;
			player.resetCounters(false);
			if(game.nightForm) {
				if(player.attack == 3) {
					player.nextState = 8;
				} else
				if(player.attack == 2) {
					player.nextState = 5;
					attack(player);
				}
			} else {
				collectNearby(player, 0, 0, true);
				if(0 < nearby.size()) {
					Entity entity;
					switch((entity = (Entity)nearby.elementAt(0)).type) {
						default:
							break;
	
						case 15:
							// Picking up type 15 adds 3 to the carried count, with a limit of 10.
							// A second pickup while one is already held is consumed and only
							// raises the count, because player.heldItem holds one object at a time.
							if(player.heldItem != entity && player.itemCount < 10) {
								if(player.heldItem != null) {
									game.releaseSprite(entity);
								} else {
									player.heldItem = entity;
									entity.x = -1;
									entity.animation.playMode = 3;
								}
								player.itemCount += 3;
								player.nextState = 8;
							}
							break;
	
						case 16:
							// A type 16 pickup heals 50, capped at the maximum in
							// healthTable[0][0].
							player.health += 50;
							if(player.health > healthTable[0][0])
								player.health = healthTable[0][0];
							game.releaseSprite(entity);
							player.nextState = 8;
							break;
					}
				}
			}
		}
	
		if(!anyKey) {
			player.nextState = 0;
		}
	}
	
	/**
	 * Adds ground scroll in thousandths of a pixel. Every whole 1000 increments each scroll offset
	 * by 1 and keeps the remainder. Negative input decrements the offsets, because Java division and modulo truncate
	 * toward zero.
	 */
	public final void scrollGround(int amount)
	{
		scrollAccumulator += amount;
		if(scrollAccumulator / 1000 != 0) {
			for(int j = 0; j < game.groundRowCount; j++) {
				scrollOffsets[j] += scrollAccumulator / 1000;
			}
	
			scrollAccumulator %= 1000;
		}
	}
	
	/**
	 * Fills nearby with the entities that would collide with the given one at the offset (xo, yo),
	 * skipping itself and removed ones. A later pass with firstPass false adds to the list without
	 * duplicates.
	 */
	public final void collectNearby(Entity entity, int xo, int yo, boolean firstPass)
	{
		if(firstPass) {
			nearby.removeAllElements();
		}
		for(Entity other = SBulletMIDlet.spriteList; other != null; other = other.next) {
			byte state = other.state;
			if(other != entity && state != -2 && entity.collidesWith(other, xo, yo)) {
				boolean isNew = true;
				if(!firstPass) {
					for(int i = 0; i < nearby.size(); i++) {
						if(nearby.elementAt(i) == other) {
							isNew = false;
							break;
						}
					}
				}
				if(isNew) {
					nearby.addElement(other);
				}
			}
		}
	
	}
	
	/**
	 * Knocked-down, dying and pickup entities ignore damage. A hit of more than 10 uses all
	 * particles and a smaller hit uses a quarter. Hits add up in stagger, and 20 points of
	 * stagger or zero health knocks the target down.
	 */
	public final void applyDamage(Entity entity, Entity attacker, int damage)
	{
		if(entity.state == 4)
			return;
		if(entity.nextState == 4)
			return;
		if(entity.type == 15)
			return;
		if(entity.type == 16)
			return;
		entity.health -= damage;
		if(entity.health <= 0 && entity.type <= 7)
			entity.animation.playMode = 0;
		entity.nextState = 1;
		if(damage > 10) {
			particleLimit = particles.length;
		} else {
			particleLimit = particles.length >> 2;
		}
		if(entity.type == 5) {
			hitKind = 2;
			entity.nextState = -2;
		} else
		if(entity.type <= 7) {
			hitKind = 0;
			AnimatedEntity creature;
			(creature = (AnimatedEntity) entity).resetCounters(false);
			creature.stagger += damage;
			creature.lastHitBy = attacker;
			if(creature.stagger >= 20 || entity.health <= 0) {
				creature.nextState = 4;
				creature.stagger = 0;
				if(creature.type != 2) {
					creature.elevationSpeed = 300;
					// The knockback launch lifts the entity and gives it horizontal speed. An
					// airborne attacker passes its own horizontal speed on; otherwise 1200 is used
					// in the attacker's facing direction.
					creature.elevation += creature.height - (creature.halfWidth << 1);
					if(attacker.elevation > 0) {
						creature.xSpeed = attacker.xSpeed;
					} else
					if(attacker.animation.facing == 1) {
						creature.xSpeed = 1200;
					} else {
						creature.xSpeed = -1200;
					}
				}
			}
		} else {
			hitKind = 1;
			particleLimit = particles.length >> 2;
		}
		spawnParticles(entity.drawX, entity.drawY);
	}
	
	/**
	 * Applies an attack that reaches the given pixels ahead. Type 2 also checks 5 pixels above and below.
	 * Only hits involving the player count, except that type 2 can also hit objects of type above
	 * 7.
	 */
	public final void attackAt(AnimatedEntity attacker, int reach)
	{
		int offset;
		if(attacker.animation.facing == 1) {
			offset = reach;
		} else {
			offset = -reach;
		}
		if(attacker.type == 2) {
			collectNearby(attacker, offset, -5, true);
			collectNearby(attacker, offset, 5, false);
		} else {
			collectNearby(attacker, offset, 0, true);
		}
		for(int index = 0; index < nearby.size(); index++) {
			Entity entity = (Entity)nearby.elementAt(index);
			if(attacker == player || entity == player || attacker.type == 2 && entity.type > 7) {
				int damage;
				if(attacker.type > 2) {
					int column = 0;
					if(game.nightForm) {
						column = 1;
					}
					// damageTable rows for types above 2 hold two values per attack: day form,
					// then night form. For example, attack 2 in night form reads index 3.
					damage = damageTable[attacker.type][attacker.variant][(attacker.attack - 1 << 1) + column];
				} else {
					damage = damageTable[attacker.type][0][attacker.attack - 1];
				}
				applyDamage(entity, attacker, damage);
			}
		}
	
	}
	
	/**
	 * Once no items are left, the held object is released. Otherwise it is put back into the
	 * hidden held state at x = -1 for the next throw.
	 */
	public final void releaseHeldItem(Entity entity)
	{
		if(player.itemCount == 0) {
			player.heldItem = null;
			game.releaseSprite(entity);
		} else {
			entity.x = -1;
			entity.animation.playMode = 3;
			entity.resetCounters(false);
		}
	}
	
	/**
	 * Advances one 20 ms tick. The velocities in xSpeed, ySpeed and elevationSpeed are added into
	 * thousandths accumulators (xAccumulator, yAccumulator, elevationAccumulator). Only whole
	 * pixels, accumulator / 1000, are applied, and the remainder is kept with % 1000. For example,
	 * a velocity of 300 moves 1 pixel on every fourth tick or so.
	 */
	public final void moveEntity(Entity entity, boolean checkCollisions)
	{
		// elevationSpeed is a vertical velocity decaying by 20 each tick, like gravity. A negative
		// value on the ground ends the jump or throw through resetCounters.
		if(entity.elevationSpeed != 0 || entity.elevation > 0) {
			if(entity.type != 15)
				entity.elevationSpeed -= 20;
		}
		if(entity.elevationSpeed < 0 && entity.elevation <= 0) {
			entity.resetCounters(false);
		}
		entity.xAccumulator += entity.xSpeed;
		entity.elevationAccumulator += entity.elevationSpeed * 20;
		entity.yAccumulator += entity.ySpeed;
		int dx = entity.xAccumulator / 1000;
		int dElevation = entity.elevationAccumulator / 1000;
		int dy = entity.yAccumulator / 1000;
		int newY = entity.y + dy;
		int newX = entity.x + dx;
		// The held or thrown object is released once it leaves the visible window, with an 11
		// pixel margin on the left, instead of being clamped like other entities.
		if(entity == player.heldItem && dx != 0) {
			if(newX < SBulletMIDlet.cameraX - 11 || newX > SBulletMIDlet.cameraX + SBulletMIDlet.screenWidth) {
				releaseHeldItem(entity);
				return;
			}
		} else
		if(checkCollisions) {
			if(dy != 0) {
				if(dy > 0) {
					if(newY > SBulletMIDlet.screenHeight) {
						dy = 0;
						entity.ySpeed = 0;
						entity.yAccumulator = 0;
					}
				} else
				if(dy < 0 && newY < 145) {
					dy = 0;
					entity.ySpeed = 0;
					entity.yAccumulator = 0;
				}
			}
			if(dx != 0) {
				if(dx > 0) {
					// Horizontal movement is clamped to the map width (mapWidth). While
					// waveLocked is set, it is also clamped to the current screen, so the camera
					// cannot be pushed past a pending wave.
					if(newX + entity.halfWidth > mapWidth || game.waveLocked && (newX + entity.halfWidth > SBulletMIDlet.cameraX + SBulletMIDlet.screenWidth)) {
						dx = 0;
						entity.xSpeed = 0;
						entity.xAccumulator = 0;
					}
				} else
				if(dx < 0 && (newX < entity.halfWidth || game.waveLocked && (newX - entity.halfWidth < SBulletMIDlet.cameraX))) {
					dx = 0;
					entity.xSpeed = 0;
					entity.xAccumulator = 0;
				}
			}
		}
		if(checkCollisions && (dx != 0 || dy != 0) && entity.drawX > 0 && entity.drawX < SBulletMIDlet.screenWidth) {
			collectNearby(entity, dx, dy, true);
			if(nearby.size() > 0) {
				boolean blocking = true;
				if(entity.elevation > 0)
					blocking = false;
				for(int index = 0; index < nearby.size(); index++) {
					Entity other = (Entity)nearby.elementAt(index);
					// Only an airborne and a grounded entity hit each other. Two grounded bodies
					// are handled below as blocking, not damage.
					if((entity.elevation > 0) ^ other.elevation > 0) {
						if(entity.elevation > 0) {
							// An airborne projectile skips whatever last hit it, so one throw does
							// not immediately damage its own thrower again. Type 5 projectiles
							// only hurt the player.
							if(other != entity.lastHitBy && (entity.type != 5 || other == player) && checkCollisions) {
								applyDamage(other, entity, 20);
							}
							if(entity == player.heldItem) {
								releaseHeldItem(entity);
								return;
							}
						} else
						if(other.type <= 7) {
							AnimatedEntity creature = (AnimatedEntity) other;
							if((creature.type != 5 || entity == player) && entity != creature.lastHitBy) {
								if(checkCollisions) {
									applyDamage(entity, creature, 20);
								}
								blocking = false;
								break;
							}
						}
					}
				}
				// With no damaging contact, each axis is tested alone. Pickups (15, 16), creatures
				// (type <= 7) and a type 5 mover never block. If something solid remains on an
				// axis, all movement stops and the velocities are reset.
				if(blocking) {
					if(dx != 0) {
						collectNearby(entity, dx, 0, true);
						blocking = false;
						for(int index = 0; index < nearby.size(); index++) {
							Entity obstacle;
							if((obstacle = (Entity)nearby.elementAt(index)).type == 15 || obstacle.type == 16 || entity.type == 5 || obstacle.type <= 7) {
								continue;
							}
							blocking = true;
							break;
						}
	
						// The other axis is zeroed here, so only one axis can move on a tick when
						// the first axis was checked.
						dy = 0;
						entity.ySpeed = 0;
						entity.yAccumulator = 0;
					}
					if(dy != 0) {
						collectNearby(entity, 0, dy, true);
						blocking = false;
						for(int index = 0; index < nearby.size(); index++) {
							Entity obstacle;
							if((obstacle = (Entity)nearby.elementAt(index)).type == 15 || obstacle.type == 16 || entity.type == 5 || obstacle.type <= 7) {
								continue;
							}
							blocking = true;
							break;
						}
	
						dx = 0;
						entity.xSpeed = 0;
						entity.xAccumulator = 0;
					}
					if(blocking) {
						dy = 0;
						dx = 0;
						entity.resetCounters(true);
						if(entity.type == 2) {
							entity.nextState = 3;
						}
					}
				}
			}
		}
		if(dx != 0) {
			entity.x = entity.x + dx;
			// The camera (cameraX) follows the player only when the player crosses the screen
			// centre in the direction of travel, and only while no wave is pending (waveLocked
			// false).
			if(!game.waveLocked && (entity == player && ((dx < 0 && player.x - SBulletMIDlet.cameraX < SBulletMIDlet.screenWidth >> 1) || dx > 0 && (player.x - SBulletMIDlet.cameraX > SBulletMIDlet.screenWidth >> 1))) ) {
				SBulletMIDlet.cameraX += dx;
				// The camera is clamped to 0..viewLimit. Only when it is not clamped does it
				// advance the parallax offsets, at a quarter of the player's sub-pixel motion and
				// in the opposite sign.
				if(SBulletMIDlet.cameraX > viewLimit) {
					SBulletMIDlet.cameraX = viewLimit;
				} else
				if(SBulletMIDlet.cameraX < 0) {
					SBulletMIDlet.cameraX = 0;
				} else
				{
					scrollGround(-player.xAccumulator / 4);
				}
				game.scrollColumn = SBulletMIDlet.cameraX / game.floorWidth;
				game.columnOffset = SBulletMIDlet.cameraX % game.floorWidth;
			}
			// The remainder is kept so sub-pixel motion is not lost between ticks.
			entity.xAccumulator = entity.xAccumulator % 1000;
			// Once the current wave is cleared (spawnCount <= 0), every scene whose trigger x
			// (times 10) the camera has passed is spawned, and waveLocked locks the scroll again.
			// The positions in the scene records are also stored divided by 10, which is why
			// entries 2 and 3 are multiplied by 10.
			if(!game.waveLocked || game.spawnCount <= 0) {
				game.waveLocked = false;
				// spawn every scene whose trigger position has been scrolled past
				for(int scene = 0; scene < game.sceneCount; scene++) {
					if(game.sceneData[scene] != null && game.sceneData[scene][0] * 10 <= SBulletMIDlet.cameraX) {
						game.waveLocked = true;
						short params[] = new short[4];
						// Scene records are a trigger position followed by groups of 4 shorts, one
						// group per spawn. The fields are type, variant, x/10 and y/10.
						for(int entry = 1; entry < game.sceneData[scene].length; entry += 4) {
							for(int part = 0; part < 4; part++) {
								params[part] = game.sceneData[scene][entry + part];
								if(part >= 2) {
									params[part] *= 10;
								}
							}
	
							game.acquireSprite(params);
						}
	
					}
				}
			}
		}
		if(dElevation != 0) {
			entity.elevation += dElevation;
			entity.elevationAccumulator %= 1000;
		}
		if(dy != 0) {
			entity.y = newY;
			entity.yAccumulator %= 1000;
		}
	}
	
	public final void updateScreenPos(Entity entity)
	{
		entity.drawX = entity.x - SBulletMIDlet.cameraX;
		entity.drawY = entity.y - entity.height - entity.elevation;
	}
	
	
	public final boolean isOnScreen(Entity entity)
	{
		if(entity.drawX + entity.halfWidth >= 0 && entity.drawX - entity.halfWidth <= SBulletMIDlet.screenWidth) {
			return true;
		}
		return false;
	}
	
	public final void updateVisible()
	{
		Entity entity = SBulletMIDlet.spriteList;
		game.sprites.removeAllElements();
		for(; entity != null; entity = entity.next) {
			updateScreenPos(entity);
			if(isOnScreen(entity))
				game.sprites.addElement(entity);
		}
	
		if(game.sprites.size() > 1) {
			quickSort(0, game.sprites.size() - 1);
		}
	}
	
	/**
	 * Sorts game.sprites in place by y, so entities lower on screen are drawn later and appear in
	 * front. The swap is done with insert and remove because Vector has no set-and-return-old. The
	 * callers guarantee low < high.
	 */
	public final void quickSort(int low, int high)
	{
		int left = low;
		int right = high;
		int pivotY = ((Entity)game.sprites.elementAt(low + high >> 1)).y;
		while(true) {
			if(((Entity)game.sprites.elementAt(left)).y < pivotY) {
				left++;
				continue;
			}
			for(; ((Entity)game.sprites.elementAt(right)).y > pivotY; right--) { }
			if(left <= right) {
				Entity swapped = (Entity)game.sprites.elementAt(left);
				// The element at right is inserted at left and the displaced old copy at left + 1 is
				// removed. Then the saved element goes to right the same way. This keeps the Vector
				// size unchanged.
				game.sprites.insertElementAt(game.sprites.elementAt(right), left);
				game.sprites.removeElementAt(left + 1);
				game.sprites.insertElementAt(swapped, right);
				game.sprites.removeElementAt(right + 1);
				left++;
				right--;
			}
			if(left > right) {
				break;
			}
		}
		if(low < right) {
			quickSort(low, right);
		}
		if(left < high) {
			quickSort(left, high);
		}
	}
	
	
	public final void attack(AnimatedEntity attacker)
	{
		int reach = 10;
		if(attacker.attack != 1) {
			switch(attacker.type) {
				default:
					break;
	
				case 0:
				case 1:
				case 2:
				case 7:
					reach = 15;
					break;
	
				case 3:
					reach = 30;
					break;
	
				case 5:
					reach = 0;
					break;
			}
		}
		attackAt(attacker, reach);
	}
	
	/**
	 * Integer square root by bit-by-bit restoring. Only 16 result bits are tried, so the result is
	 * at most 65535 and any input at or above 65536 squared saturates near that. For example,
	 * isqrt(100) = 10 and isqrt(99) = 9, since it rounds down.
	 */
	public static final int isqrt(long l)
	{
		long l1 = 0L;
		long l2 = 0x8000L;
		long l3 = 15L;
		do {
			long shift = l3;
			l3 = shift - 1L;
			long l4;
			// The candidate is (2*root + bit) shifted by the bit position. Subtracting it keeps l
			// as the remainder of the input minus the root found so far, squared.
			if(l >= (l4 = (l1 << 1) + l2 << (int) shift)) {
				l1 += l2;
				l -= l4;
			}
		} while((l2 >>= 1) > 0L);
	
		return (int)l1;
	}
	
	
	public final void faceTarget(AnimatedEntity enemy)
	{
		if(player.x > enemy.x) {
			enemy.direction = 1;
		} else {
			enemy.direction = 3;
		}
	}
	
	/**
	 * Off-screen creatures walk toward the player. On screen, type 2 chases with normalised speed
	 * or flees while the player is down. The other types attack in range, or else pick a random
	 * action from 0 to 4 when their timer runs out.
	 */
	public final void updateAi(AnimatedEntity enemy)
	{
		if(enemy.type != 5 && !isOnScreen(enemy)) {
			enemy.nextState = 2;
			if(enemy.x < player.x) {
				enemy.xSpeed = Entity.speeds[enemy.type];
			} else {
				enemy.xSpeed = -Entity.speeds[enemy.type];
			}
			enemy.ySpeed = 0;
			return;
		}
		switch(enemy.type){
			case 2:
			{
				faceTarget(enemy);
				int gapX = enemy.horizontalGap(player);
				int distanceY = enemy.verticalDistance(player);
				if(player.state != 4) {
					if(distanceY < 5 && gapX < 5) {
						if(enemy.nextState != 5) {
							enemy.nextState = 3;
							enemy.attack = 1;
							enemy.resetCounters(false);
							return;
						}
						break;
					}
					enemy.nextState = 2;
					int offsetY = player.y - enemy.y;
					int offsetX;
					if(enemy.x < player.x) {
						offsetX = (player.x - player.halfWidth) - (enemy.x + enemy.halfWidth);
					} else {
						offsetX = (player.x + player.halfWidth) - (enemy.x - enemy.halfWidth);
					}
					if(player.state == 5) {
						offsetX *= -1;
					}
					int distance;
					// Avoids dividing by zero when the two are at exactly the same spot. The speed
					// is divided by the distance before multiplying, so short speeds truncate in
					// coarse steps.
					if((distance = isqrt(offsetX * offsetX + offsetY * offsetY)) == 0) {
						distance = 1;
					}
					int speedX = offsetX * (Entity.speeds[enemy.type] / distance);
					int speedY = offsetY * (Entity.speeds[enemy.type] / distance);
					if(distanceY < 5 && player.animation.facing == enemy.animation.facing) {
						speedX <<= 1;
					}
					enemy.xSpeed = speedX;
					enemy.ySpeed = speedY;
					return;
				}
				// player is down: move away from the player
				enemy.nextState = 2;
				int awayX = -(player.x - enemy.x);
				int awayY = -(player.y - enemy.y);
				int awayDistance;
				int dx;
				int dy;
				if((awayDistance = isqrt(awayX * awayX + awayY * awayY)) != 0) {
					dx = awayX / awayDistance;
					dy = awayY / awayDistance;
				} else {
					dx = 1;
					dy = 1;
				}
				enemy.xSpeed = dx * Entity.speeds[enemy.type];
				enemy.ySpeed = dy * Entity.speeds[enemy.type];
				return;
			}
	
			case 5:
				return;
	
			default:
			{
				faceTarget(enemy);
				int gapX = enemy.horizontalGap(player);
				if(enemy.verticalDistance(player) < 5 && player.state != 4) {
					if(gapX < 5) {
						if(enemy.nextState != 5) {
							enemy.nextState = 3;
							if(enemy.type != 7 && enemy.type != 1) {
								enemy.attack = 1;
							} else {
								int roll;
								// Math.abs is applied after % 100, so the value is in 0..99 and
								// never overflows. A roll of 0 means a special attack, and below
								// 10 means the normal one.
								if((roll = Math.abs(SBulletMIDlet.random.nextInt() % 100)) == 0) {
									enemy.attack = 2;
									if(enemy.type == 1) {
										enemy.nextState = 5;
										attack(enemy);
									}
								} else
								if(enemy.type == 7 || roll < 10) {
									enemy.attack = 1;
								} else {
									enemy.nextState = 2;
								}
							}
							enemy.resetCounters(false);
							return;
						}
						break;
					}
					if(enemy.type == 3 && gapX <= 30 && enemy.drawX > 0 && enemy.drawX < SBulletMIDlet.screenWidth) {
						if(enemy.nextState != 5) {
							enemy.nextState = 3;
							enemy.attack = 2;
							enemy.resetCounters(false);
							return;
						}
						break;
					}
					if(enemy.type == 1 && gapX <= 30 && SBulletMIDlet.random.nextInt() % 40 == 0) {
						if(enemy.nextState != 5) {
							enemy.resetCounters(false);
							enemy.attack = 3;
							enemy.nextState = 8;
							return;
						}
						break;
					}
					if(player.x < enemy.x)
						enemy.xSpeed = -Entity.speeds[enemy.type];
					else
						enemy.xSpeed = Entity.speeds[enemy.type];
					enemy.nextState = 2;
					return;
				}
				if(enemy.stateTimer <= 0L) {
					enemy.pendingAction = Math.abs(SBulletMIDlet.random.nextInt() % 5);
					enemy.nextState = 2;
				}
				int action;
				if((action = enemy.pendingAction) != 2) {
					if(action < 2) {
						enemy.xSpeed = Entity.speeds[enemy.type];
						if(action < 1) {
							enemy.ySpeed = -Entity.speeds[enemy.type];
							return;
						}
						break;
					}
					if(action > 2) {
						enemy.xSpeed = -Entity.speeds[enemy.type];
						if(action > 3) {
							enemy.yAccumulator += enemy.ySpeed;
							enemy.ySpeed = Entity.speeds[enemy.type];
							return;
						}
					}
					break;
				}
				enemy.resetCounters(true);
				break;
			}
		}
	}
	
	/**
	 * Runs one 20 ms tick for every sprite. Removed entities score through scoreTable, decrease the
	 * wave count and may end the level or start the boss sequence. Removed non-creatures drop a
	 * random pickup of type 15 or 16, or nothing (a 1 in 3 chance). The list is walked by next
	 * pointer, so the pointer is advanced before a sprite is released.
	 */
	public final void updateEntities(boolean checkCollisions)
	{
		for(Entity entity = SBulletMIDlet.spriteList; entity != null;) {
			AnimatedEntity creature = null;
			entity.stateTimer -= 20L;
			if(entity.type <= 7) {
				creature = (AnimatedEntity)entity;
			}
			if(entity.state == -2 || entity.nextState == -2) {
				if(creature != null) {
					if(creature != player) {
						// scoreTable is indexed by (type - 1) * 2 + variant, so type 0, the player,
						// is never scored here.
						game.score += scoreTable[(creature.type - 1 << 1) + creature.variant];
						game.spawnCount--;
						if(creature.type == 2) {
							short params[] = new short[4];
							phase = 3;
							scriptStep = 0;
							params[0] = 6;
							params[1] = 0;
							params[2] = (short) entity.x;
							params[3] = (short) entity.y;
							opponent = game.spawnFromCommand(params, opponent);
							opponent.animation.looping = false;
							opponent.nextState = 4;
							opponent.updateState();
							if(opponent.x > player.x) {
								player.direction = 1;
							} else {
								player.direction = 3;
							}
							player.resetCounters(true);
							player.updateState();
							// Removing the scene entry keeps that wave from being spawned again
							// when its trigger is passed.
							game.sceneData[game.sceneIndex] = null;
						} else
						if(creature.type != 6 && game.spawnCount <= 0) {
							game.sceneData[game.sceneIndex] = null;
							game.sceneIndex++;
							// When the last scene is cleared, script step 3 walks the player off the
							// right edge. The method returns at once because the list may no
							// longer be walkable.
							if(game.sceneIndex == game.sceneCount) {
								scriptStep = 3;
								phase = 3;
								player.direction = 1;
								player.xSpeed = Entity.speeds[0];
								player.elevationSpeed = 0;
								player.ySpeed = 0;
								player.nextState = 2;
								player.updateState();
								game.releaseSprite(entity);
								return;
							}
							game.lastBlinkTime = System.currentTimeMillis();
						}
					} else
					if(opponent != null && opponent.type == 1) {
						phase = 1;
						game.heroWon = false;
					} else {
						phase = -1;
					}
					Entity removed = entity;
					entity = entity.next;
					game.releaseSprite(removed);
				} else
				{
					int roll;
					if((roll = Math.abs(SBulletMIDlet.random.nextInt() % 3)) == 2) {
						Entity removed = entity;
						entity = entity.next;
						game.releaseSprite(removed);
					} else {
						short params[] = new short[4];
						params[0] = (short) (roll + 15);
						params[1] = 0;
						params[2] = (short) entity.x;
						params[3] = (short) entity.y;
						entity = game.spawnSprite(params, entity);
					}
				}
			} else
			{
				if(entity.nextState != 1 && entity.nextState != 4 && entity.stateTimer <= 0L) {
					switch(entity.state) {
						case 0:
						case 2:
						case 8:
							if(entity.type == 1 && entity.state == 8) {
								entity.nextState = 5;
								if(entity.animation.facing == 1) {
									entity.xSpeed = 6000;
								} else {
									entity.xSpeed = -6000;
								}
								entity.elevationSpeed = 100;
								entity.ySpeed = 0;
								if(checkCollisions) {
									attack((AnimatedEntity)entity);
								}
							} else
							if(entity == player) {
								applyPlayerInput();
							} else
							if(entity.type == 5) {
								entity.nextState = 3;
							}
							break;
	
						case 3:
							entity.nextState = 5;
							if(entity.type == 5) {
								int dx = player.x - entity.x;
								int dy = player.y - entity.y;
								// The distance is scaled by 1000 so it matches the thousandths
								// used by the velocity accumulators. 50000 means 50 pixels.
								int distance = isqrt(dx * dx + dy * dy) * 1000;
								if(player.state == 4 || distance < 50000) {
									dx = SBulletMIDlet.random.nextInt() % 100;
									dy = SBulletMIDlet.random.nextInt() % 100;
									distance = isqrt(dx * dx + dy * dy) * 1000;
								}
								// Guards against dividing by zero when the target sits exactly on
								// the thrower, or when both random offsets come out as 0.
								if(distance == 0) {
									distance = 1000;
								}
								// The offsets are scaled to thousandths before the division by distance,
								// so the integer division keeps its direction instead of
								// truncating to 0.
								dx = dx * 1000;
								dy = dy * 1000;
								// With distance in thousandths, this produces a speed-like
								// value that grows with the fourth root of the distance. The
								// same speed sets the flight time (speed << 2) and scales both velocity
								// axes, so a farther throw is both faster and longer.
								int speed = isqrt(distance >> 1) >> 1;
								creature.xSpeed = (speed * dx) / distance * 20;
								creature.elevationSpeed = speed << 2;
								creature.ySpeed = (speed * dy) / distance * 20;
							} else {
								entity.resetCounters(false);
								if(checkCollisions) {
									attack((AnimatedEntity)entity);
								}
							}
							break;
	
						case 5:
							if(entity == player) {
								clearCombo();
								player.attack = 1;
							}
							entity.nextState = 0;
							break;
	
						case 4:
							if(entity.health <= 0) {
								entity.nextState = -2;
							} else
							if(entity.type == 2 || entity.type == 1 && entity != player) {
								creature.nextState = 5;
								creature.attack = 2;
								attack(creature);
							} else {
								creature.lastHitBy = null;
								creature.nextState = 0;
							}
							break;
	
						case 1:
							if(entity.health <= 0) {
								entity.nextState = -2;
							} else
							if(entity.type <= 7) {
								creature.lastHitBy = null;
								entity.nextState = 0;
							} else
							{
								entity.nextState = 2;
							}
							break;
					}
				}
				// AI only runs for non-player creatures that are not hurt, down or attacking, and
				// only when their timer has run out or an action is pending.
				if(creature != null && creature != player && (creature.stateTimer <= 0L || creature.pendingAction != -1) && entity.nextState != 5 && entity.state != 1 && entity.state != 4 && entity.nextState != 1 && entity.nextState != 4) {
					updateAi(creature);
				}
				moveEntity(entity, checkCollisions);
				entity.updateState();
				entity = entity.next;
			}
		}
	}
	
	public final void clearCombo()
	{
		comboTimer = 0;
		comboIndex = -1;
		comboStep = -1;
		comboFlags = 0;
	}
	
	/**
	 * Each step refreshes the 15-tick window. Finishing the last step turns combo 0 into attack 2
	 * and combo 1 into attack 3, which set the player's next attack variant, and then resets
	 * the combo.
	 */
	public final void advanceCombo()
	{
		comboStep++;
		comboTimer = 15;
		if(comboStep == comboTable[comboIndex].length - 1) {
			switch(comboIndex) {
				case 0:
					player.attack = 2;
					break;
				case 1:
					player.attack = 3;
					break;
			}
			clearCombo();
		}
	}
	
	/**
	 * Combo matching over comboTable. Directions 1 and 3 are mirror images (1 + 3 = 4), so a combo
	 * written for one facing also matches the other. comboFlags records which one was chosen: 1
	 * means exact, 3 means mirrored.
	 */
	public final void onKey(byte key)
	{
		if(comboIndex < 0 || comboStep < 0) {
			clearCombo();
			for(int i = 0; i < comboTable.length; i++) {
				byte first;
				if((first = comboTable[i][0]) == key) {
					comboIndex = i;
					comboStep = 0;
					comboTimer = 15;
				} else
				if((first == 1 || first == 3) && key + first == 4) {
					comboFlags = 3;
					comboIndex = i;
					comboStep = 0;
					comboTimer = 15;
				}
			}
	
		} else {
			byte expected;
			// Non-horizontal steps must match exactly. Horizontal steps follow the mirroring
			// chosen by comboFlags.
			if((expected = comboTable[comboIndex][comboStep + 1]) != 1 && expected != 3) {
				if(expected == key)
					advanceCombo();
			} else {
				switch(comboFlags) {
					default:
						if(key + expected == 4)
							advanceCombo();
						break;
					case 0:
						if(key == expected) {
							comboFlags = 1;
							advanceCombo();
						} else
						if(key + expected == 4) {
							comboFlags = 3;
							advanceCombo();
						}
						break;
	
					case 1:
						if(key == expected)
							advanceCombo();
						break;
				}
			}
		}
	}
	
	/**
	 * Maps any angle to 0..359 and then folds it onto the 0..90 table. For example, -30 becomes
	 * 330, which gives -sinTable[30] = -499. An exact multiple of 360 that is negative becomes
	 * 360, which falls through to the degrees > 270 branch and reads sinTable[0] = 0.
	 */
	public static final int sinDeg(int degrees)
	{
		if(degrees < 0) {
			degrees = 360 + degrees % 360;
		} else
		if(degrees >= 360) {
			degrees %= 360;
		}
		if(degrees > 270)
			return -sinTable[360 - degrees];
		if(degrees > 180)
			return -sinTable[degrees - 180];
		if(degrees > 90)
			return sinTable[180 - degrees];
		else
			return sinTable[degrees];
	}
	
	/**
	 * Uses sin(90 - degrees). The argument can go negative, for example 200 gives -110, and sinDeg
	 * wraps it, so any int angle works.
	 */
	public final int cosDeg(int degrees)
	{
		return sinDeg(90 - degrees);
	}
	
	
	/**
	 * Each particle starts at the given screen point in thousandths, with a random angle and
	 * speed. Horizontal speed is amplified 20 times, and life is 500..999 ms.
	 */
	public final void spawnParticles(int x, int y)
	{
		for(int index = 0; index < particles.length; index++) {
			int angle = Math.abs(SBulletMIDlet.random.nextInt() % 360);
			int speed = Math.abs(SBulletMIDlet.random.nextInt() % 200);
			particles[index][0] = x * 1000;
			particles[index][1] = y * 1000;
			particles[index][2] = (cosDeg(angle) * speed * 20) / 1000;
			particles[index][3] = (sinDeg(angle) * speed) / 1000;
			particles[index][4] = 500 + Math.abs(SBulletMIDlet.random.nextInt() % 500);
		}
	
	}
	
	/**
	 * The vertical velocity grows by 20 each tick, like gravity. Particles with life at or below 0
	 * are frozen, not removed.
	 */
	public final void updateParticles()
	{
		for(int i = 0; i < particles.length; i++)
			if(particles[i][4] > 0) {
				particles[i][4] -= 20;
				particles[i][3] += 20;
				particles[i][0] += particles[i][2];
				particles[i][1] += particles[i][3] * 20;
			}
	
	}
	
	/**
	 * Scripted sequences: 0 waits for the boss-death timer, 1 walks the player to the screen
	 * centre and spawns the next opponent, 2 and 4 walk the two apart until 70 pixels separate
	 * them, and 3 is the level-exit walk. Steps 1 and 3 do not use opponent.
	 */
	public final void updateScript()
	{
		if(scriptStep != 3 && scriptStep != 1) {
			opponent.stateTimer -= 20L;
		}
		switch(scriptStep){
			case 3:
				if(player.drawX < SBulletMIDlet.screenWidth - 20) {
					game.waveLocked = true;
					moveEntity(player, false);
				} else {
					phase = 1;
				}
				break;
	
			case 0:
				if(opponent.stateTimer <= 0L) {
					clearField();
					player.nextState = 2;
					player.elevationSpeed = 0;
					player.ySpeed = 0;
					if(player.x - SBulletMIDlet.cameraX >= SBulletMIDlet.screenWidth >> 1) {
						player.xSpeed = -Entity.speeds[0];
						player.direction = 3;
					} else {
						player.xSpeed = Entity.speeds[0];
						player.direction = 1;
					}
					player.updateState();
					scriptStep = 1;
				}
				break;
	
			case 1:
				if(player.xSpeed > 0 && player.x - SBulletMIDlet.cameraX >= SBulletMIDlet.screenWidth >> 1 || player.xSpeed < 0 && player.x - SBulletMIDlet.cameraX <= SBulletMIDlet.screenWidth >> 1) {
					game.waveLocked = true;
					short params[] = new short[4];
					params[0] = 1;
					params[1] = 0;
					params[2] = (short) player.x;
					params[3] = (short) player.y;
					opponent = game.spawnFromCommand(params, opponent);
					if(game.nightForm) {
						game.nightForm = false;
						Image image = SBulletMIDlet.spriteImages[0][0];
						Image image1 = SBulletMIDlet.spriteMirrorImages[0][0];
						Animation animation = new Animation(image, image1, 0, true, SBulletMIDlet.spriteRects, SBulletMIDlet.spriteAnchors, SBulletMIDlet.spriteFrameData);
						player.resetWithVariant(player.x, player.y, (byte) 0, (byte) 0, animation, 15, 5, 63, healthTable[0][0]);
						scriptStep = 4;
					} else {
						scriptStep = 2;
					}
					opponent.nextState = 2;
					player.nextState = 2;
					opponent.xSpeed = -Entity.speeds[opponent.type];
					player.xSpeed = Entity.speeds[0];
					player.animation.playMode = 0;
					player.updateState();
					opponent.animation.playMode = 0;
					opponent.updateState();
					return;
				}
				moveEntity(player, false);
				break;
	
			case 2:
			case 4:
				if(Math.abs(player.x - opponent.x) < 70) {
					moveEntity(player, false);
					moveEntity(opponent, false);
				} else {
					player.animation.playMode = 2;
					player.resetCounters(true);
					player.updateState();
					if(scriptStep == 4) {
						opponent.animation.playMode = 2;
						opponent.resetCounters(true);
						opponent.updateState();
					} else {
						clearField();
					}
					phase = 0;
				}
				break;
		}
	}
	
	/**
	 * Input and entities run only while the game is not on hold. The visible list and particles
	 * update every tick in every phase.
	 */
	public final void update()
	{
		switch(phase) {
			case 0:
				if(!onHold) {
					if(comboTimer > 0)
						comboTimer--;
					else
						clearCombo();
					pollInput();
					if(scriptStep != 3) {
						updateEntities(true);
					}
				}
				break;
	
			case 3:
				updateScript();
				break;
		}
	
		updateVisible();
		updateParticles();
	}

}
