/*
 * Runs a round's actors, which are the units in entities, the helper units that enter from the
 * left and the targeting icon, and keeps their state in static fields shared by every method.
 * Positions are mostly 16.16 fixed point, with the pixel value taken by >>16. When aiMode is 3,
 * updateState drives the helper units, with spawnUnit sending them in and resetUnit parking them
 * again, and it also steps the dialogPanel through the states held in cursorSeed. pickTarget,
 * finalizeTarget and checkDropCollision form a cycle keyed on iconWidth: 0 means idle, 1 means
 * aiming and 3 means dropped. The five slot arrays, which are indexed 0..4, are rebuilt by
 * resetSlot and released by releaseAll.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
	private static boolean started;
	private static String[] texts;
	private static int readPos;
	private static byte[] levelData;
	private static byte[] objectData;
	private static int[] colorTable;
	private static boolean inputLocked;
	private static boolean redrawAll;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static boolean fullRepaint;
	private static Graphics graphics;
	private static byte[] mapData;
	private static byte[] layerData;
	private static long lastTime;
	public static int gameMode2;
	private static byte[] tileFlags;
	private static byte[] tileTypes;
	public static boolean soundOn;
	public static int currentLevel;
	private static int ammo;
	public static int score;
	private static int goalCount;
	private static int bonusTimer;
	public static int screenId;
	public static int spacing;
	private static short[][][] coordTable;
	private static int[] tileValues;
	public static int activeGroup;
	private static boolean disabled;
	static boolean debugMode;
	static boolean paused;
	private static int enemyCount;
	private static int[] boundsBuf;
	private static int cursorOldX;
	private static int cursorOldY;
	static Actor[] entities;
	private static byte[][] rowData;
	public static int hitUnitIndex;
	public static int hitPartIndex;
	public static int aiMode;
	private static Sprite dialogPanel;
	private static byte[] textureData;
	private static byte[] normalData;
	private static byte[] specularData;
	private static int dialogTimer;
	private static int[][] extraShapes;
	private static int chaseDx;
	private static int chaseDy;
	private static int aiState;
	private static int aiTimer;
	private static int aiTargetY;
	private static int cursorSeed;
	private static int aiSpeed;
	private static int aiAggression;
	private static int activePointer;
	private static Sprite cameraSprite;
	private static Sprite cameraSprite2;
	private static int iconWidth;
	private static int iconHeight;
	private static int iconFrame;
	private static int camX;
	private static int camY;
	private static int anchorX;
	private static int anchorY;
	private static int bgOffsetY;
	private static int bgSpeed;
	private static Sprite2 focusEntity;
	private static int focusIndex;
	private static int focusKind;
	private static boolean mirrored;
	private static int idleCount;
	private static Sprite[] cursorSprites;
	private static Sprite[] altSprites;
	private static int[] hitboxLeft;
	private static int[] curX;
	private static int[] curY;
	private static Sprite2[] actors;
	private static int[] menuRowsA;
	private static int[] menuCounts;
	private static boolean allBlocked;
	private static int fallbackKind;
	private static int dangerValue;
	private static int bonusTimer5;
	public static boolean autoPlay;
	public static Sequence[] sequences;


	/**
	 * Scans entities[0..enemyCount) and checks only kind 0 units that still have members. The hit
	 * point sits 1966080 (30<<16) above the unit, and a hit needs a Manhattan distance under
	 * 983040 (15<<16). Each slot p is tested at an extra slotOffsets[p]*8 pixels. The first match
	 * sets hitUnitIndex, and it sets hitPartIndex to the slot, or to -1 when the body was hit.
	 */
	public static final boolean hitTestUnits(int x, int y) {
		Actor unit;
		for (int i = 0; i < enemyCount; i++) {
			if ((unit = entities[i]).memberCount <= 0 || unit.kind != 0) {
				continue;
			}

			if (Sprite2.manhattan(x, y, unit.fixedX, unit.fixedY - 1966080) < 983040) {
				hitUnitIndex = i;
				hitPartIndex = -1;
				return true;
			}

			for (int p = 0; p < unit.slotCount; p++) {
				if (Sprite2.manhattan(x, y, unit.fixedX + unit.slotOffsets[p] * 524288, unit.fixedY - 1966080) < 983040) {
					hitUnitIndex = i;
					hitPartIndex = p;
					return true;
				}
			}
		}

		return false;
	}

	private static void advanceUnit(Actor unit) {
		unit.elapsed += elapsedMillis;
		// The shake amplitude grows with elapsed time. For example, elapsed 20000 gives 1 +
		// 160000/160000 = 2, and elapsed 40000 gives 3. Subtracting t>>1 roughly centres the
		// jitter on the true position.
		int t = 1 + (unit.elapsed << 3) / 160000;

		// The sprite shakes harder the longer the unit has been advancing
		Sprite.setPosition(unit.sprite, (unit.fixedX >> 16) + randomRange(0, t) - (t >> 1), (unit.fixedY >> 16) + randomRange(0, t + 1) - (t >> 1));

		// Before 20000 units of accumulated time, the unit only shakes. Once past that, every call
		// runs the member pass below.
		if (unit.elapsed < 20000) {
			return;
		}

		boolean deployed = false;

		unit.hitsA = 0;
		unit.hitsC = 0;
		unit.hitsB = 0;
		unit.hitsD = 0;

		for (int m = unit.memberCount - 1; m >= 0; m--) {
			int x = unit.members[m].posX;

			switch (unit.kind) {
				case 4:
				case 16:
				case 15:
					if ((unit.members[m].flags & 0x4000) != 0) {
						break;
					}

					// A member stays put if it is inside [laneMin, laneMax] and lacks flag
					// 0x200000. It also stays put if it has 0x4000. Otherwise it is flagged 0x200
					// in both words and moved.
					if (x >= Sprite2.laneMin && x <= Sprite2.laneMax && (unit.members[m].flags & 0x200000) == 0) {
						break;
					}

					unit.members[m].flags |= 0x200;
					unit.members[m].extraFlags |= 0x200;

					Sprite2.moveTo(unit.members[m], 0, false);
					deployed = true;
					break;

				default:
					break;
			}
		}

		// If any member was moved, debug mode switches to transition 8. Otherwise it costs 1000
		// points and bumps activeGroup, and this happens once per call, not once per member.
		if (deployed) {
			if (debugMode) {
				setTransition(8);
			} else {
				activeGroup++;
				addScore(-1000, 3);
			}
		}
	}

	private static void setUnitReady(Actor unit) {
		// For kind 16, every kind 16 entity with the same groupId is marked pending as well,
		// including this unit again.
		unit.pending = true;

		if (unit.kind != 16) {
			return;
		}

		for (int i = 0; i < enemyCount; i++) {
			if (entities[i].kind == 16 && entities[i].groupId == unit.groupId) {
				entities[i].pending = true;
			}
		}
	}

	public static final boolean isSpecialKind(int kind) {
		return (kind == 13) || (kind == 19);
	}

	private static boolean isKindNineteen(int k) {
		return k == 19;
	}

	// Reads the lookup triples from resource "/33"
	private static void loadTables2() {
		try {
			selectResource("/33");
			// The resource holds an int count followed by count interleaved byte triples, read
			// into three parallel arrays. Any read error is swallowed, and aiMode is reset to -1
			// either way.
			byte[] data = readBytes(0);
			closeResource();

			readPos = 0;
			int len = readInt(data);
			normalData = new byte[len];
			textureData = new byte[len];
			specularData = new byte[len];

			for (int i = 0; i < len; i++) {
				normalData[i] = readByte(data);
				textureData[i] = readByte(data);
				specularData[i] = readByte(data);
			}
		} catch (Exception e) {
		}

		aiMode = -1;
	}

	// Returns the value stored for the given pair, or -1 if there is none
	private static int lookupTypeValue(int type, int id) {
		byte result = -1;

		// This is a linear scan that stops at the first row matching both type and id. A stored
		// negative value does not end the loop, so a later match can replace it.
		for (int i = 0; i < normalData.length && result < 0; i++) {
			if (normalData[i] == type && textureData[i] == id) {
				result = specularData[i];
			}
		}

		return result;
	}

	private static void setState(int s) {
		aiMode = s;
	}

	private static int getState() {
		return aiMode;
	}

	private static void disposeMenu() {
		if (aiMode == -1) {
			return;
		}

		// Only mode 3 has extra teardown, which resets the spawn counter dialogTimer. Every mode
		// frees the panel and returns aiMode to -1.
		switch (aiMode) {
			case 3:
				Sprite.releaseIfValid(dialogPanel);
				Sprite.releaseIfValid(null);
				dialogTimer = 0;
				break;
			default:
				break;
		}

		Sprite.freeSprite(dialogPanel);
		dialogPanel = null;
		aiMode = -1;
	}

	private static void updateState() {
		if (aiMode == -1) {
			return;
		}

		switch (aiMode) {
			case 3:
				// New helpers enter only while fewer than 10 have been spawned, no panel animation
				// is running (cursorSeed 0) and screenId is 9. One helper is sent in whenever none
				// are active.
				if (dialogTimer < 10 && cursorSeed == 0 && screenId == 9) {
					if (aiState == 0) {
						spawnUnit();
					}

					// Once bonusTimer5 reaches activePointer, another helper may join while the
					// active count aiState is below the table limit. activePointer then moves on
					// by aiTimer, which spaces out the extra spawns.
					if (bonusTimer5 != 0 && bonusTimer5 >= activePointer) {
						short max = getSpriteCoord(63, 1, 5);

						if (aiState < max) {
							spawnUnit();
						}

						activePointer += aiTimer;
					}
				}

				// Only entities 0..3 act as helper units here, and null entries are skipped.
				for (int i = 0; i < 4; i++) {
					Actor e = entities[i];
					int j = i;

					if (e != null) {
						switch (e.phase) {
							case 1:
								e.fixedX += getScaled(chaseDx) << 8;
								e.fixedY += getScaled(chaseDy) << 8;

								// cursorOldX and cursorOldY hold a pending pair of entity indices.
								// When this entity is one of them, the other is pushed by a
								// quarter of their pixel offset, and the pair is then cleared so
								// the push happens once. For example, left x 100 and right x 140
								// give dx 40, which becomes a push of 10<<16.
								if ((cursorOldX == j && cursorOldY >= 0)
										|| (cursorOldY == j && cursorOldX >= 0)) {
									Actor left = entities[cursorOldX];
									Actor right = entities[cursorOldY];

									if (left != null && right != null) {
										int dx = (right.fixedX >> 16) - (left.fixedX >> 16);
										int dy = (right.fixedY >> 16) - (left.fixedY >> 16);
										int idx;

										if (cursorOldX == j) {
											idx = cursorOldY;
										} else {
											idx = cursorOldX;
											dx = -dx;
											dy = -dy;
										}

										moveLane(idx, 0, 0, (dx >> 2) << 16, (dy >> 2) << 16);
										cursorOldX = -1;
										cursorOldY = -1;
									}
								}

								if (cursorSeed == 1) {
									Sprite.setPosition(dialogPanel, e.fixedX >> 16, (e.fixedY >> 16) - 12);

									// The panel rides 12 pixels above the helper until the helper
									// is between a quarter of the screen and 26 pixels from the
									// right edge. It is then released into state 2, starting from
									// its current pixel position kept in 16.16.
									if (e.fixedX >> 16 > (getScreenWidth() >> 2)
											&& e.fixedX >> 16 < getScreenWidth() - 26) {
										e.phase = 2;
										cursorSeed = 2;
										aiSpeed = dialogPanel.x << 16;
										aiAggression = dialogPanel.y << 16;
										moveLane(j, 0, 0, 70 << 16, 20 << 16);
									}
								}
								break;

							case 2:
								if (cursorSeed < 3 && screenId <= 9) {
									// A helper in phase 2 sinks by aiTargetY each step while
									// cursorSeed is below 3 and screenId is at most 9.
									e.fixedY += getScaled(aiTargetY) << 8;
								}

								// When the helper is no longer armed, it becomes kind 13. It
								// spawns one sprite for each quadruple in extraShapes[idx], read
								// as x, y, type and flags, and then parks through resetUnit.
								if (!e.armed) {
									int idx = j;
									entities[idx].kind = 13;

									for (int k = 0; k < extraShapes[idx].length >> 2; k++) {
										Sprite2 ns = Sprite2.spawn();
										int nx = extraShapes[idx][k << 2];
										int ny = extraShapes[idx][(k << 2) + 1];

										ns.type = extraShapes[idx][(k << 2) + 2];
										ns.flags |= extraShapes[idx][(k << 2) + 3];

										addBubble(ns, idx, nx, ny);
										ns.flags |= 0x400000;
										ns.syncPosition();
										ns.updateGridCell();
									}

									entities[idx].leader.flags |= 4;
									entities[idx].pending = false;
									resetUnit(idx);
								}
								break;
							default:
								break;
						}
					}
				}

				switch (cursorSeed) {
					case 0:
						break;

					case 2:
						// State 2 drifts the panel right and up until it leaves the top or passes
						// 20 pixels beyond the right edge. It then frees the panel for the next
						// spawn.
						aiSpeed += getScaled(40) << 8;
						aiAggression += getScaled(-60) << 8;
						Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);

						if (dialogPanel.y < 0 || dialogPanel.x > getScreenWidth() + 20) {
							cursorSeed = 0;
						}
						break;

					case 3:
						// State 3 eases the panel toward (64,200) by a step scaled from the
						// remaining distance. It settles into state 4 once both gaps are under 10
						// pixels.
						int dx = 64 - dialogPanel.x;
						int dy = 200 - dialogPanel.y;

						aiSpeed += getScaled(dx) << 8;
						aiAggression += getScaled(dy) << 8;
						Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);

						if (absInt(dx) < 10 && absInt(dy) < 10) {
							cursorSeed = 4;
						}
						break;

					case 4:
						break;

					case 5:
						// State 5 drops the panel with speed 2*(y-200), clamped to at least 100.
						// For example, y 100 gives -200, which is clamped to 100. At y 147 or
						// below on screen, it stops and queues command 69.
						int v = (147 - dialogPanel.y + 53) * -2;

						if (v < 100) {
							v = 100;
						}

						aiAggression += getScaled(v) << 8;
						Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);

						if (dialogPanel.y >= 147) {
							cursorSeed = 4;
							queueCommand(69);
						}
						break;
				}
				break;
			default:
				break;
		}
	}

	// Deflects a sprite that hits the active dialog panel
	public static final void handleSpriteCollision(Sprite2 s) {
		if (aiMode == -1 || aiMode == 3) {
			return;
		}

		// The bounds of the current animation frame are relative to the sprite, so they are
		// shifted by the panel's position before the overlap test.
		dialogPanel.animator.getFrameSet().getBounds(dialogPanel.animator.getAnimation(), dialogPanel.animator.getFrame(), 0, boundsBuf);
		boundsBuf[0] += Sprite.getX(dialogPanel);
		boundsBuf[1] += Sprite.getY(dialogPanel);

		if (s.overlaps(boundsBuf[0], boundsBuf[1], boundsBuf[2], boundsBuf[3])) {
			s.ownerId = -2;
			// On a hit, the sprite's horizontal speed is halved and reversed (velX 6 becomes -3),
			// its vertical speed is zeroed, and the sprite is reassigned to owner -2.
			s.velX >>= 1;
			s.velX = -s.velX;
			s.velY = 0;
			s.flags |= 0x80000;
		}
	}

	private static void beginSpecialPhase() {
		if (aiMode == -1) {
			return;
		}

		switch (aiMode) {
			case 3:
				Sprite.setMode(dialogPanel, 12, 20);
				queueCommand(50);
				// Entering state 5 starts the panel's fall handled in updateState.
				cursorSeed = 5;
				break;
			default:
				break;
		}
	}

	private static void resetUnit(int i) {
		Actor unit;

		(unit = entities[i]).fixedY = 28 << 16;
		// Each helper parks off the left edge at its own distance. For example, index 2 sits at x
		// -900.
		unit.fixedX = (-300 - i * 300) << 16;

		Sprite.setPosition(unit.sprite, -300 - i * 300, 140);

		unit.phase = 0;
		unit.armed = false;

		// aiState counts active helpers and never drops below 0 here.
		if (aiState > 0) {
			aiState--;
		}
	}

	private static void spawnUnit() {
		Actor[] idle = new Actor[4];
		int i = 0;

		// Picks at random among the first four entities that are idle (phase 0), and returns if
		// none are idle.
		for (int j = 0; j < 4; j++) {
			Actor e;

			if ((e = entities[j]) != null && e.phase == 0) {
				idle[i++] = e;
			}
		}

		Actor e = i == 0 ? null : idle[randomRange(0, i)];

		if (e == null) {
			return;
		}

		if (dialogPanel != null) {
			Sprite.setPosition(dialogPanel, aiSpeed >> 16, aiAggression >> 16);
		}

		// The helper enters from x -50 armed. The panel goes into state 1 so it follows this
		// helper, and both the active count and the total spawn count rise.
		e.fixedX = -50 << 16;
		e.phase = 1;
		e.armed = true;
		cursorSeed = 1;
		aiState++;
		dialogTimer++;
	}

	private static void releaseAll() {
		Sprite.freeSprite(cameraSprite);
		cameraSprite = null;
		Sprite.freeSprite(cameraSprite2);
		cameraSprite2 = null;

		for (int i = 0; i < 5; i++) {
			Sprite.freeSprite(cursorSprites[i]);
			cursorSprites[i] = null;
			Sprite.freeSprite(altSprites[i]);
			altSprites[i] = null;
			actors[i] = null;
			hitboxLeft[i] = 0;
		}
	}

	public static final void checkDropCollision(Sprite2 s) {
		Sprite2 target = s;
		Sprite2 spr = target;
		int i;

		// The drop zone is a 20x10 box centred on (camX, camY). Catching a sprite here fires the
		// icon's drop, takes the sprite away and awards points plus ammo.
		if (iconWidth != 0 && spr.overlaps(camX - 10, camY - 5, 20, 10)) {
			Sprite.setMode(cameraSprite, mirrored ? 3 : 2, 30);
			Sprite.setTransform(cameraSprite, mirrored ? 1 : 0);

			finalizeTarget();

			Sprite2.moveTo(spr, 0, false);
			queueCommand(45);
			playSound(40, 1, false, false);
			addScore(getSpriteCoord(63, 10, 5), 0);

			spr.extraFlags |= 0x8000;

			ammo++;
			bonusTimer++;
			goalCount++;
		}

		Sprite2 dropped = s;

		// The same sprite is also tested against each of the five active slot boxes, so one call
		// can score more than once.
		for (i = 0; i < 5; i++) {
			spr = dropped;

			if (hitboxLeft[i] != 0 && spr.overlaps(curX[i] - 10, curY[i] - 5, 20, 10)) {
				setUnitIdle(i, true);

				Sprite2.moveTo(spr, 0, false);
				addScore(getSpriteCoord(63, 10, 5), 0);
				playSound(40, 1, false, false);
				spr.extraFlags |= 0x8000;

				bonusTimer++;
				goalCount++;
			}
		}
	}

	private static boolean canTarget(Sprite2 sprite, int slot) {
		// Type 39 and leader sprites are never targets. Any other sprite qualifies when the slot
		// is in range and empty, the sprite can reach it and the owner is not -1.
		if (sprite.type == 39 || Sprite2.isLeaderType(sprite)) {
			return false;
		}

		return sprite.ownerId != -1 && slot > -1 && sprite.slots[slot] == null
				&& sprite.canReach(slot, false);
	}

	private static void pickTarget() {
		// While an icon cycle is running, this only counts idle calls.
		if (isTargeting()) {
			idleCount++;
			return;
		}

		focusEntity = null;

		Sprite2[] candidates = Sprite2.tempList;
		int count = 0;

		search:
		{
			for (int n = 0; n < Sprite2.spriteCount; n++) {
				Sprite2 s = Sprite2.allSprites[n];

				// Slots 1, 2, 3 and 0 always count. Slots 4 and 5 count only when the owner is a
				// real entity whose advancePending is nonzero.
				if (canTarget(s, 1)
						|| canTarget(s, 2)
						|| canTarget(s, 3)
						|| canTarget(s, 0)) {
					candidates[count] = s;
				} else {
					if ((s.ownerId < 0 || entities[s.ownerId].advancePending == 0)
							|| (!canTarget(s, 4) && !canTarget(s, 5))) {
						continue;
					}

					candidates[count] = s;
				}

				count++;
			}

			if (count > 0) {
				focusEntity = candidates[nextRandom(count)];

				// tempList is a shared buffer, so it is cleared after the pick.
				for (int i = 0; i < candidates.length; i++) {
					candidates[i] = null;
				}

				// Tries slots in the order 1, 2, 3, 4, 5, 0. If none fits, focusIndex is left at
				// 0.
				for (int i = 0; i < 6; i++) {
					focusIndex = (i + 1) % 6;

					if (canTarget(focusEntity, focusIndex)) {
						break;
					}
				}

				// An alert uses spawnType unless it is negative or 28. Danger forces 0x28.
				// Otherwise the kind is weighted random, and a roll of 0x28 is replaced by
				// fallbackKind.
				if (Sprite2.alertFlag) {
					focusKind = Sprite2.spawnType >= 0 && Sprite2.spawnType != 28
							? Sprite2.spawnType
							: pickWeightedRandom();
				} else if (dangerValue > 0) {
					focusKind = 0x28;
				} else if ((focusKind = pickWeightedRandom()) == 0x28) {
					focusKind = fallbackKind;
				}

				break search;
			}

			return;
		}

		mirrored = Sprite2.side == 3;
		// The icon starts 50 pixels off-screen, on the left when mirrored and on the right
		// otherwise, at height spacing/2.
		bgOffsetY = mirrored ? -50 : getScreenWidth() + 50;
		bgSpeed = spacing >> 1;

		int px = focusEntity.posX;
		px = px + Sprite2.getOffsetX(focusIndex) * 524288;
		// Because + binds tighter than >>, the whole 16.16 sum is turned into pixels. It is posX
		// plus offsetX*8 plus offsetY*3.5.
		px = px + Sprite2.getOffsetY(focusIndex) * 229376 >> 16;
		int distTicks = bgOffsetY - px < 0 ? -(bgOffsetY - px) : bgOffsetY - px;

		// The travel time comes from the horizontal pixel distance. For example, 192 pixels gives
		// 192*1000/16/12 = 1000. It is forced to at least 1.
		iconHeight = iconFrame = (distTicks * 1000 / 16 / 12);

		if (iconFrame == 0) {
			iconFrame = 1;
			iconHeight = 1;
		}

		iconWidth = 1;

		Sprite.setMode(cameraSprite, mirrored ? 1 : 0, 20);
		Sprite.setPosition(cameraSprite, bgOffsetY, bgSpeed);
		Sprite.setVisible(cameraSprite, true);

		Sprite.setMode(cameraSprite2, focusKind, 20);
		Sprite.setVisible(cameraSprite2, true);
	}

	private static void finalizeTarget() {
		// This acts only while aiming (iconWidth 1), and moves the cycle to the dropped state 3.
		if (iconWidth != 1) {
			return;
		}

		iconWidth = 3;
		anchorX = camX;
		anchorY = camY;
		// The exit side is the opposite of the entry side chosen in pickTarget.
		bgOffsetY = !mirrored ? -50 : getScreenWidth() + 50;
		bgSpeed = spacing >> 1;

		int distTicks = camX - bgOffsetY < 0 ? -(camX - bgOffsetY) : camX - bgOffsetY;

		iconHeight = iconFrame = (distTicks * 1000 / 16 / 12);

		// The dropped item is a motionless sprite of focusKind at the camera point, owned by -2
		// and carrying a pinned animated effect.
		Sprite2 p = Sprite2.spawn();

		p.type = focusKind;
		p.ownerId = -2;
		p.velX = 0;
		p.velY = 0;

		p.setPosition(camX, camY);

		p.flags |= 0x80000;

		Sprite.setMode(cameraSprite, mirrored ? 6 : 5, 20);
		Sprite.setVisible(cameraSprite2, false);

		p.effect = Sprite.createAnimated(sequences[28], 0, p.tileX, p.tileY, p.type, 100, 20, 10);

		Sprite.setPinned(p.effect);
	}

	private static boolean isTargeting() {
		return iconWidth != 0;
	}

	private static void resetSlot(int i) {
		hitboxLeft[i] = 0;

		Sprite.freeSprite(cursorSprites[i]);
		Sprite.freeSprite(altSprites[i]);

		// Rebuilds both sprites for slot i hidden, resets its counter to 2000 and empties the
		// slot's target.
		cursorSprites[i] = Sprite.createAnimated(sequences[27], 0, 0, 0, 6, 400, 20, 2);
		Sprite.setVisible(cursorSprites[i], false);
		Sprite.setPinned(cursorSprites[i]);

		altSprites[i] = Sprite.createAnimated(sequences[28], 0, 0, 0, 0, 399, 20, 2);
		Sprite.setVisible(altSprites[i], false);

		menuCounts[i] = 2000;
		actors[i] = null;

		for (int j = 0; j < Sprite2.tempList.length; j++) {
			Sprite2.tempList[j] = null;
		}
	}

	private static boolean pickSlotTarget(int i) {
		boolean ok = false;
		actors[i] = null;

		Sprite2[] candidates = Sprite2.tempList;
		int count = 0;

		search:
		{
			for (int n = 0; n < Sprite2.spriteCount; n++) {
				Sprite2 s = Sprite2.allSprites[n];

				if (isFreeSlot(s, 1)
						|| isFreeSlot(s, 2)
						|| isFreeSlot(s, 3)
						|| isFreeSlot(s, 0)) {
					candidates[count] = s;
				} else {
					if ((s.ownerId < 0 || entities[s.ownerId].advancePending == 0)
							|| (!isFreeSlot(s, 4) && !isFreeSlot(s, 5))) {
						continue;
					}

					candidates[count] = s;
				}

				count++;
			}

			// This mirrors pickTarget's candidate rule but uses isFreeSlot. Nothing is chosen
			// while disabled is set. On success it stores the target in actors[i] and the first
			// fitting slot, tried in the order 1..5 then 0, in menuRowsA[i].
			if (count > 0 && !disabled) {
				actors[i] = candidates[nextRandom(count)];

				for (int j = 0; j < candidates.length; j++) {
					candidates[j] = null;
				}

				for (int j = 0; j < 6; j++) {
					menuRowsA[i] = (j + 1) % 6;

					if (isFreeSlot(actors[i], menuRowsA[i])) {
						break;
					}
				}

				ok = true;
				break search;
			}

			return ok;
		}

		return ok;
	}

	private static boolean canPlaceAt(Sprite2 s, int slot, boolean isMine) {
		if (isMine) {
			// For own placements, allBlocked reverses the flag test. When it is set, 0x4000 or
			// 0x10 must be present. When it is clear, both must be absent. In mode 2, both paths
			// also require a nonzero anchorY.
			if (s.ownerId != -1 && slot > -1 && s.slots[slot] == null
					&& ((allBlocked && ((s.flags & 0x4000) != 0 || (s.flags & 0x10) != 0))
					|| (!allBlocked && (s.flags & 0x4000) == 0 && (s.flags & 0x10) == 0))
					&& (gameMode2 != 2 || s.anchorY != 0) && isValidTile(s.type) && !Sprite2.isLeaderType(s)) {
				return true;
			}
		} else if (s.ownerId != -1 && slot > -1
				&& s.slots[slot] == null && s.canReach(slot, false) && (s.flags & 0x4000) == 0 && (s.flags & 0x10) == 0 && s.isCombatant()) {
			return gameMode2 != 2 || s.anchorY != 0;
		}

		return false;
	}

	private static boolean isFreeSlot(Sprite2 s, int slot) {
		// This is the canTarget test without the type 39 and leader exclusions.
		if (s.ownerId != -1 && slot > -1 && s.slots[slot] == null && s.canReach(slot, false)) {
			return true;
		}

		return false;
	}
}
