/*
 * Static game state plus collision and impulse helpers for actors kept in the units array of
 * LevelObject, each made of Unit parts. Collision code routes each pair of actors by its integer
 * type code to spin exchange, speed changes, group resets or per-actor impulses. Positions are
 * 16.16 fixed point and angles use a 1024-step circle read through atan2Lookup and sinLookup.
 * Every helper walks the first 80 slots of units, so units must hold at least 80 non-null entries
 * before any of them runs. isFading() stops every impulse entry point while it is true.
 */
import javax.microedition.lcdui.Canvas;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable {
	private static int[] bubbleBunchIndex;
	private static boolean needsRedraw;
	private static boolean animating;
	private static boolean dirty;
	public static int activeIndex;
	private static byte[] saveData;
	private static byte[] compressedData;
	private static boolean gameOver;
	private static int[] bunchCount;
	private static boolean sfxOn;
	private static String currentMessage;
	private static boolean isPaused;
	private static boolean running;
	private static char[] charBuffer;
	private static byte[] mapData;
	private static byte[] tileFlags;
	private static int[] bunchOffsets;
	private static int[] angleTable;
	private static int[] cellIndex;
	private static long startTime;
	private static Effect hudEffect;
	private static Effect menuEffect;
	private static String statusText;
	private static int[][] scoreTable;
	public static int lives;
	private static int[] valueTable;
	private static byte[] levelData;
	private static boolean soundOn;
	public static boolean dirty5;
	public static int cameraDepth;
	private static String statusText2;
	private static int[][] bubbleGrid;
	private static int[][] spawnGrid;
	private static boolean active;
	private static boolean finished;
	public static int hitCount4;
	private static short bonusValue;
	static boolean iapChecked;
	public static final int[] lookupTable;
	public static int reachCount;
	/**
	 * Fixed table of actors, indexed by the ints that the collision and hit methods take; slots
	 * are never null-checked.
	 */
	static LevelObject[] units;
	public static int hoveredActor;
	public static int hoveredPart;
	public static int bossType;
	private static Effect bossPanel;
	private static int bossState;
	private static int bossAnim;
	private static Effect bossBar;
	private static byte[] leftKeys;
	private static byte[] mapSubtypes;
	private static byte[] mapAlts;
	static LevelObject activeGroup;
	static int bossIndex;
	private static Effect bossGfx;
	static int[][] bossParts;
	private static Unit[] cells;
	private static int aimHeight;
	private static SpriteSheet aimImage;
	/**
	 * counterA, counterB, groupDead and groupSolid are indexed by LevelObject.group, not by actor
	 * index.
	 */
	private static int[] counterA;
	private static int[] counterB;
	private static boolean[] groupDead;
	private static boolean[] groupSolid;
	public static SpriteSheet[] sprites;
	static int screenWidth = 400;
	static int frameDelta;
	/**
	 * Treated as 1.0 in the spin-exchange arithmetic of collideActors.
	 */
	private static int unitScale = 256;
	static final int angleScale = 256;

	/**
	 * True as soon as any actor has a root whose flags lack bit 0x4000000; false when none of the
	 * 80 slots does.
	 */
	private static boolean hasPendingSprite() {
		int i;

		for (i = 0; i < 80; i++) {
			LevelObject u = units[i];
			
			if (u.root != null && (u.root.flags & 0x4000000) == 0) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Tags b with 0x10000 while the root is traversed, then checks whether another part of the
	 * same owner still lacks 0x8000 after that traversal. A negative owner returns false at once.
	 * A type 4 owner skips the traversal, so it also yields false.
	 */
	private static boolean isBlocked(Unit b) {
		boolean fish;
		int ownerIdx;
		LevelObject u;
		Unit b2;
		int j;

		fish = false;
		ownerIdx = b.ownerIndex;
		if (ownerIdx < 0)
			return false;
		b.flags |= 0x10000;
		u = units[ownerIdx];
		boolean hasRoot = false;
		if (u.type == 4) {
			// DoNothing
		} else {

			// A type 0 owner with children gets its root relocated before the traversal starts
			// from it.
			if (u.childCount > 0 && u.type == 0) {
				relocateRootBubble(ownerIdx);
			}

			b2 = u.root;
			if (b2 != null) {
				hasRoot = true;
				// Move flags are cleared before countReachable so earlier marks cannot count, and
				// cleared again at the end so none leak to later calls.
				Unit.clearMoveFlags();
				reachCount = 0;
				countReachable(b2, 0, b2.kind);
			}

		}
		if (hasRoot) {
			for (j = 0; j < u.partCount; j++) {
				b2 = u.parts[j];
				if (b2 != b && b2.ownerIndex == ownerIdx && (b2.flags & 0x8000) == 0) {
					fish = true;
					break;
				}
			}
		}

		b.flags &= ~0x10000;
		Unit.clearMoveFlags();
		return fish;
	} // static boolean isBlocked(Unit b)


	/**
	 * Linear search over the parallel arrays mapSubtypes, leftKeys and mapAlts, where the first
	 * match wins and -1 means no match. leftKeys and mapAlts must be at least as long as
	 * mapSubtypes.
	 */
	private static int findMappedKey(int o, int i) {
		int m = -1;
		for (int j = 0; j < mapSubtypes.length && m < 0; j++) {
			if (mapSubtypes[j] == o && leftKeys[j] == i)
				m = mapAlts[j];
		}
		return m;
	}

	private static void unloadBossAssets() {
		bossState = 0;
		if (bossType == -1)
			return;

		// Each type frees its own extras. After the switch, bossPanel is always released and
		// bossType is reset to -1, so a second call returns early.
		switch (bossType) {
		case 0:
			Effect.release(bossPanel);
			Effect.release(bossBar);
			bossPanel = null;
			bossBar = null;
			break;
		case 1:
			if (dirty5) {
				try {
                    Effect.spawn(sprites[38], 0, Effect.getX(bossPanel),
							Effect.getY(bossPanel), 0, 300, 10, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			Effect.release(bossPanel);
			bossPanel = null;
			activeGroup = null;
			bossIndex = -1;
			bossAnim = -1;
			break;
		case 2:
			Effect.release(bossPanel);
			bossPanel = null;
			bossAnim = -1;
			Effect.release(bossGfx);
			bossGfx = null;
			for (int i = 0; i < 4; i++)
				bossParts[i] = null;
			break;
		case 3:
			Effect.stop(bossPanel);
			Effect.stop(bossBar);
			break;
		default:
			String border1 = "*****************************************";
			String message = "No boss type selected for UnloadBoss";
			String border2 = "*****************************************";
			break;
		}

		Effect.release(bossPanel);
		bossPanel = null;
		bossType = -1;
		bossAnim = -1;

	} // private static void unloadBossAssets()

	/**
	 * Picks one of six neighbour directions from the angle between unitPtr and the source actor's
	 * centre, then attaches a new unit there and drops the source bunch.
	 */
	private static void steerActor(int idx, int targetIdx, Unit unitPtr) {
		LevelObject src = units[idx];
		LevelObject dst = units[targetIdx];

		int dx = (src.x >> 16) - unitPtr.screenX;
		int dy = (src.y >> 16) - unitPtr.screenY;
		int ang = atan2Lookup(dy, dx);

        if (dst.rotation != 0) {
            // Rotation is subtracted as (rotation*4)/360 steps. A negative result is wrapped by
            // adding 1024.
            ang -= (dst.rotation << 2) / 360;
            if (ang < 0)
                ang += 1024;
        }

		// Sectors are 170 steps wide and shifted by 85 so each is centred on a multiple of 170.
		// For example, ang 100 gives 185/170 = 1, and ang 1000 gives 1085/170 = 6, which wraps to
		// 0.
		int dir = ((ang + 85) / 170) % 6;
		Unit nb;
		nb = Unit.allocUnit();
		nb.spawnSummonEffect();

		addBubbleToBunch(nb, unitPtr, dir);
	        dropBunch(idx, false);
		// The target is marked settled at its current part count.
		dst.settledCount = dst.partCount;
	}


	private static void collideActors(int i0, int i1, int dx, int dy) {
		int mass0;
		int mass1;
			
		if (isFading())
			return;
			
			LevelObject p0 = units[i0];
		LevelObject p1 = units[i1];
		// Type 9 pairs trade spin like a 1-D impulse with partCount as mass, but only while they
		// approach. With unitScale 256, masses 1 and 1 and vDelta -100, vNew comes to 100, so the
		// spins swap their difference from -100 to +100.
		if (p0.type == 9) {
			mass0 = p0.partCount;
			mass1 = p1.partCount;
		    int vDelta = p0.spin - p1.spin;
			if ((vDelta < 0 && p0.x < p1.x) || (vDelta > 0 && p0.x > p1.x)) {
				int scale = (unitScale << 1);
				int vNew = (int) (((long) -(int) (((long) scale * vDelta + 128) >> 8) << 8 << 1)
						/ ((unitScale / mass0) + (unitScale / mass1)) + 1L) >> 1;
				p0.spin += vNew / mass0;
				p1.spin -= vNew / mass1;
				clampAngularSpeed(p0);
				clampAngularSpeed(p1);
			}
			return;
		}

		int type0 = p0.type;
		int type1 = p1.type;
		boolean isPlayer0 = type0 == 13 || type0 == 19 || type0 == 20;
		boolean isPlayer1 = type1 == 13 || type1 == 19 || type1 == 20;
		if (isPlayer0 || isPlayer1 || p0.type == 18 || p1.type == 18) {
			int mergeScore = ((p0.speed + p1.speed) >> 2);
			// When both actors are player-like, each speed is raised to at least a quarter of the
			// combined speed.
			if ((isPlayer0 || p0.type == 18) && (isPlayer1 || p1.type == 18)) {
				updateUnitDirection(i0);
				updateUnitDirection(i1);

				if (mergeScore > p0.speed)
					p0.speed = mergeScore;
				if (mergeScore > p1.speed)
					p1.speed = mergeScore;
			} else if (isPlayer0 || p0.type == 18) {
				// The speed is read before updateUnitDirection, so the halving uses the value from
				// before that call.
				int half0 = p0.speed >> 1;
				updateUnitDirection(i0);
				p0.speed = half0;
			} else if (isPlayer1 || p1.type == 18) {
				int half1 = p1.speed >> 1;
				updateUnitDirection(i1);
				p1.speed = half1;
			}
			applyForce(i0, dx, dy);
			applyForce(i1, -dx, -dy);
		} else if (p0.type == 25 && p1.type == 25) {
			int g0 = units[i0].group;
			int g1 = units[i1].group;
			counterA[g0] = 0;
			counterB[g0] = 0;
			groupDead[g0] = false;
			groupSolid[g0] = true;
			counterA[g1] = 0;
			counterB[g1] = 0;
			groupDead[g1] = false;
			groupSolid[g1] = true;
		} else {
			if (p0.type == 25 && p1.type != 25) {
				int g0 = units[i0].group;
				counterA[g0] = 0;
				groupSolid[g0] = true;
				applyForce(i1, -dx, -dy);
				return;
			}
			if (p1.type == 25 && p0.type != 25) {
				int g1 = units[i1].group;
				counterA[g1] = 0;
				groupSolid[g1] = true;
				applyForce(i0, dx, dy);
				return;
			}
			applyForce(i0, dx, dy);
			applyForce(i1, -dx, -dy);
		}
	}

	/**
	 * Applies a push along the angle of (dx,dy), with the response chosen by type. sinLookup at
	 * ang+256 is the value a quarter turn later.
	 */
	private static void applyForce(int idx, int dx, int dy) {
		LevelObject p0;
		int ang;
		int off;
		int ny;
		int nx;
		p0 = units[idx];
		if (p0.type == 0) {
			ang = atan2Lookup(dy, dx);
			off = sinLookup(ang);
			nx = sinLookup(ang + 256);
			// An anchored type 0 actor with no children is pushed eight times harder and given
			// spin of ±128; other type 0 actors are pushed twice as hard.
			if (p0.childCount == 0 && p0.anchored) {
				nx <<= 3;
				ny = off << 3;
				p0.spin = ((nx > 0 ? 1 : -1) << 8) >> 1;
			} else {
				nx <<= 1;
				ny = off << 1;
			}
			p0.velX = 0;
			p0.velY = 0;
			moveUnit(idx, p0.x - p0.prevX - nx, p0.y - p0.prevY - ny, 0, 0);
			return;
		}
		if (p0.type == 1) {
			// Type 1 takes back its last vertical step on itself and on its linked actor.
			p0.y -= p0.velY;
			p0.prevY = p0.y;
			p0.velY = 0;
			p0 = units[p0.linkedIndex];
			p0.y -= p0.velY;
			p0.prevY = p0.y;
			p0.velY = 0;
			return;

		}

		if (p0.type == 4 || p0.type == 16 || p0.type == 15) {
			flagActor(p0);
			return;
		} else if (p0.type == 6) {
			flagActor(p0);
			return;
		}

		int type0 = p0.type;
		boolean isPlayer0 = type0 == 13 || type0 == 19 || type0 == 20;
		if (isPlayer0 || p0.type == 18) {
			ang = atan2Lookup(dy, dx);
			off = sinLookup(ang);
			nx = sinLookup(ang + 256);
			// The spin sign follows the x direction of the push, and the spin magnitude is halved.
			p0.spin = (nx > 0 ? p0.spin : -p0.spin) >> 1;

			p0.velX = -(nx * (p0.speed >> 16));
			p0.velY = -(off * (p0.speed >> 16));
			updateUnitDirection(idx);
		}
	}

	public static final void pushActor(int idx, int dx, int dy) {
		if (isFading())
			return;
		LevelObject p0 = units[idx];
		int type0 = p0.type;
		boolean isPlayer0 = type0 == 13 || type0 == 19 || type0 == 20;
		if (isPlayer0 || p0.type == 18) {
			// Both components are shifted down by 8 before fixedHypot and the result is shifted
			// back up, which keeps the squares small. A zero length returns before the division.
			int mag = fixedHypot(dx >> 8, dy >> 8) << 8;
			if (mag == 0)
				return;

			// Builds dx*65536/mag with half-up rounding: the numerator is doubled, 1 is added and
			// the result is halved.
			int nx = ((int) ((((long) dx << 16 << 1) / mag + 1) & 0xffffffff)) >> 1;
			int ny = ((int) ((((long) dy << 16 << 1) / mag + 1) & 0xffffffff)) >> 1;
			int speed = 80;

			p0.velX += nx * speed;
			p0.velY += ny * speed;
			updateUnitDirection(idx);
			// Speed is capped at 80 by rebuilding the velocity from the direction vector.
			if (p0.speed > 80) {
				p0.speed = 80;
				p0.velX = p0.dirX * 80;
				p0.velY = p0.dirY * 80;
			}
		}
	}

	/**
	 * With a positive level, player types 13, 19 and 20 get a fixed speed along their current
	 * direction; other types and other levels change nothing.
	 */
	public static final void boostActor(int idx, int level) {
		if (isFading())
			return;
		LevelObject p0 = units[idx];
		if (p0.type == 13 && level > 0) {
			short speed = getSpriteValue(75, 92, 5);
			p0.velX = p0.dirX * speed;
			p0.velY = p0.dirY * speed;
			p0.speed = speed;
		} else if (p0.type == 19 && level > 0) {
			int speed = 50;
			p0.velX = p0.dirX * speed;
			p0.velY = p0.dirY * speed;
			p0.speed = speed;
		} else if (p0.type == 20 && level > 0) {
			int speed = 80;
			p0.velX = p0.dirX * speed;
			p0.velY = p0.dirY * speed;
			p0.speed = speed;
		}
	}

	public static final void hitActor(int idx, int pivotX, int pivotY, int dx, int dy) {
		if (isFading())
			return;
			
		LevelObject p0;
		int cx0, cy0;
		int ta0, ta1, da0;
		int spinDen;
		int spin;
		p0 = units[idx];
			// A type 18 actor that is not yet triggered arms a 3000 timer on the first hit and
			// plays effect 59. A hit while the timer is above zero triggers it and plays effect
			// 60.
			if (p0.type == 18) {
				if (!p0.triggered) {
					if (p0.timer > 0) {
						p0.timer = 0;
						p0.triggered = true;
						Effect.play(p0.effect, 60, 20);
					} else {
						p0.timer = 3000;
						Effect.play(p0.effect, 59, 20);
					}
				}
			}
		
		int type0 = p0.type;
		boolean isPlayer0 = type0 == 13 || type0 == 19 || type0 == 20;
		if (isPlayer0 || p0.type == 18) {
			cx0 = 0;
			cy0 = 0;
			// The pivot is measured from the average position of the parts.
			for (int i = 0; i < p0.partCount; i++) {
				Unit part = p0.parts[i];
				cx0 += part.x;
				cy0 += part.y;
			}
			cx0 /= p0.partCount;
			cy0 /= p0.partCount;

			int dx0 = pivotX - cx0;
			int dy0 = pivotY - cy0;
            ta0 = bestScoreAt((dx0 >> 16) - 1,
					dy0 >> 16);
            ta1 = bestScoreAt((dx0 + dx / 16) >> 16,
					(dy0 + dy / 16) >> 16);
            // The spin follows the wrapped change in bestScoreAt between the pivot and the pivot
            // moved by dx/16, dy/16.
            da0 = angleDelta(ta1, ta0);

            int dist = (dx0 >> 16) * (dx0 >> 16) + (dy0 >> 16)
					* (dy0 >> 16);
			// Squared distance is floored at 722 so hits near the centre still spin.
			if (dist < 722)
				dist = 722;

			spinDen = screenWidth * screenWidth + cameraDepth
					* cameraDepth;
            spin = ((da0 * 360 * 240) / spinDen * dist);
			p0.spin += spin;
			clampAngularSpeed(p0);

			p0.velX += dx >> 3;
			p0.velY += dy >> 3;
			updateUnitDirection(idx);
			// The velocity is finally forced to 50 along the updated direction, so the dx>>3 term
			// only steers.
			p0.velX = p0.dirX * 50;
			p0.velY = p0.dirY * 50;
			return;
		}

		if (p0.type == 8 || p0.type == 11) {
			int dx0 = pivotX - p0.x;
			int dy0 = pivotY - p0.y;
            ta0 = bestScoreAt(dx0 >> 8,
					dy0 >> 8);
            ta1 = bestScoreAt((dx0 + dx / 16) >> 8,
					(dy0 + dy / 16) >> 8);
            da0 = angleDelta(ta1, ta0);

            int dist = (dx0 >> 16) * (dx0 >> 16) + (dy0 >> 16)
					* (dy0 >> 16);
            spinDen = screenWidth * screenWidth
					+ (aimHeight - 33) * (aimHeight - 33);
            spin = ((da0 * 360 * 240) / spinDen  * dist
					* 1);
			// Spin from a single hit is clamped to ±25000.
			if (spin < 0 ? -spin > 25000 : spin > 25000)
				spin = (spin < 0 ? -1 : 1) * 25000;
			p0.spin += spin;
			clampAngularSpeed(p0);
			if (p0.type == 11) {
				p0.velX += (dx * 3) / 8;
				p0.velY += (dy * 3) / 8;
			}
			return;
		}

		if (p0.type == 9) {
			// Type 9 spins against the horizontal hit, by (dx>>8)*3/8 clamped to ±20000.
			spin = (dx >> 8) * 3 / 8;
			if (spin < 0 ? -spin > 20000 : spin > 20000)
				spin = (spin < 0 ? -1 : 1) * 20000;
			p0.spin -= spin;
			clampAngularSpeed(p0);
		}
	}

	/**
	 * Wraps a0 - a1 into ±angleScale/2. For example, a0 = angleScale-10 and a1 = 10 give
	 * angleScale-20, which becomes -20.
	 */
	public static final int angleDelta(int a0, int a1) {
			int da0 = a0 - a1;
		if (da0 > (angleScale >> 1))
			da0 -= angleScale;
		else if (da0 < -(angleScale >> 1))
			da0 += angleScale;
		return da0;
	}

	public static final boolean findActorAt(int wx, int wy) {
		for (int i = 0; i < 80; i++) {
			LevelObject p = units[i];
			if (p.partCount > 0 && p.type == 0) {
				// Offsets are 16.16 values: 3080192 is 47<<16, 2621440 is 40<<16 and 1245184 is
				// 19<<16. The root position is tested before the child offsets, and a root hit
				// leaves hoveredPart at -1.
				if (Unit.manhattanDistance(wx, wy, p.x, p.y - 3080192) < 2621440) {
					hoveredActor = i;
					hoveredPart = -1;
					return true;
				}
				for (int j = 0; j < p.childCount; j++) {
					if (Unit.manhattanDistance(wx, wy, p.x + p.childOffsets[j] * 1245184, p.y - 3080192) < 2621440) {
						hoveredActor = i;
						hoveredPart = j;
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void tickActor(LevelObject u) {
		int s;
		int r;
		boolean mustShuffle;
		u.shakeTime += frameDelta;
		// The jitter range grows with shakeTime. At 10000, s = 190000/160000 + 1 = 2; at 20000, s
		// = 3.
		s = u.shakeTime * 19 / 160000 + 1;
		Effect.moveTo(u.effect,
				(u.x >> 16) + randomValue(0, s) - (s >> 1),
				(u.y >> 16) + randomValue(0, s + 1) - (s >> 1));
		// shakeTime is not reset here, so once it reaches 20000 this block runs on every tick.
		if (u.shakeTime >= 2 * 10000) {
			u.shiftX = 0;
			u.shiftDX = 0;
			u.shiftY = 0;
			u.shiftDY = 0;
			mustShuffle = false;
			for (r = u.partCount - 1; r >= 0; r--) {
				int x = u.parts[r].x;
				// Parts of types 4, 15 and 16 without 0x4000 are sent along their path when they
				// are beyond Unit.minX or Unit.maxX or carry 0x200000.
				if ((u.type == 4 || u.type == 16 || u.type == 15)
						&& (u.parts[r].flags & 0x4000) == 0
						&& (x < Unit.minX || x > Unit.maxX || (u.parts[r].flags & 0x200000) != 0)) {
					u.parts[r].flags |= 0x200;
					u.parts[r].drawFlags |= 0x200;
					Unit.moveAlongPath(u.parts[r], 0, false);
					mustShuffle = true;
				}
			}
			if (mustShuffle) {
				// With iapChecked set, the page switches to 11 and the counters are left alone.
				if (iapChecked) {
					setPageFor(11);
					return;
				}
				hitCount4++;
				accumulateMove(-1 * 1000, 3);
			}
		}
	}

	/**
	 * Marking a type 16 actor also marks every type 16 actor that shares its linkedIndex.
	 */
	private static void flagActor(LevelObject v) {
		v.marked = true;
		if (v.type != 16)
			return;
		for (int i = 0; i < 80; i++) {
			if (units[i].type == 16 && units[i].linkedIndex == v.linkedIndex)
				units[i].marked = true;
		}
	}

	private static int spawnDelay() {
		// The delay is 24 plus randomValue(0, 3).
		return randomValue(0, 3) + 24;
	}

}
