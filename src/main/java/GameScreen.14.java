/**
 * Keeps the playfield's actors in shared static arrays and drives their contact physics and
 * overlay drawing. resolveCollisions first fills the adjacency matrix from widened reach boxes,
 * then tests individual parts of flagged pairs and routes each contact through bounce, which picks
 * a response by kind and calls pushEntity on both lanes in opposite directions. steer, boostEntity
 * and applyPull are outside entry points that change velocity, strength or spin, and all of them
 * do nothing while timerRunning() holds. Actor positions are 16.16 fixed point, so ">> 16" turns
 * them into pixels. drawEntities reads the same arrays to draw beams and bars.
 */
public final class GameScreen extends BaseCanvas {

	private static boolean des = true;
	private static boolean debugOverlay = false;

	/**
	 * Actor kind codes compared against Actor.kind; the numbering has gaps, and kinds handled
	 * through isSpecialKind or isKindNineteen are not listed here.
	 */
	static final int KIND_NORMAL = 0;
	static final int KIND_PAIR_BEAM = 1;
	static final int KIND_HOOK = 4;
	static final int KIND_BOMBER = 6;
	static final int KIND_ARC_LASER = 8;
	static final int KIND_SWEEPER = 9;
	static final int KIND_PIERCING = 11;
	static final int KIND_MISSILE_BOOST = 13;
	static final int KIND_SENTRY = 15;
	static final int KIND_CHARGER = 16;
	static final int KIND_KAMIKAZE = 18;

	/**
	 * Only the first enemyCount entries are read; the index of an actor here is the lane number
	 * passed to bounce, pushEntity, steer and the other methods.
	 */
	static Actor[] entities;
	/**
	 * Square flag matrix indexed by lane, rebuilt on every resolveCollisions call. Bit 1 means the
	 * reach boxes overlap, and bits 2 and 4 mark end-point hits. The diagonal cell collects every
	 * flag its lane received, so it shows whether a lane is involved at all.
	 */
	private static byte[][] adjacency;
	private static int enemyCount;
	private static short[][][] tileGrid;
	/**
	 * The pair of lanes most recently passed to bounce by resolveCollisions, written just before
	 * each call.
	 */
	private static int cursorOldX;
	private static int cursorOldY;

	public static int spacing;
	static boolean airborne;
	private static boolean dropFlag;
	private static boolean hitFlag;
	private static boolean advancePending;

	static int gameMode;
	public static int screenId;
	private static long timestamp;
	private static boolean forceRefresh;
	private static boolean clearedFlag;
	private static boolean alive;
	private static boolean endless;
	private static boolean soundOn3;
	private static boolean firstFrame;
	private static boolean active2;
	public static Sequence[] sprites;
	private static byte[] spriteData;
	private static byte[] tileData;
	private static String[] labels;
	private static boolean loaded;
	private static boolean enabled;
	private static byte[] fontData;
	private static byte[] fontWidths;
	private static byte[] blockData;
	private static byte[] cacheData;
	private static int[] valueTable;
	private static boolean[] laneFlags;
	private static boolean altColor;
	private static boolean dirty2;
	private static short[] bonusTable;

	/**
	 * Out-array for Sequence.getFrameBounds; drawEntities reads barRect[1] and barRect[3] to find
	 * where the pair-beam bar starts.
	 */
	private static int[] barRect;
	private static int anchorY2;
	public static int baseY2;
	public static int baseY3;
	private static byte[] buffer;

	/**
	 * Layer 7 draws the sweeper and piercing lines from the actor's sprite x at baseY2 down to its
	 * position. Any other layer draws pair-beam and bomber bars. From screenId 17 upward, nothing
	 * is drawn; instead every actor's sprite and shadow is hidden, including inactive ones.
	 */
	private static void drawEntities(int layer) {
		if (screenId >= 17) {
			for (int i = 0; i < enemyCount; i++) {
				Actor en = entities[i];
				if (en.sprite != null) Sprite.setVisible(en.sprite, false);
				if (en.shadow != null) Sprite.setVisible(en.shadow, false);
			}
			return;
		}
		for (int i = 0; i < enemyCount; i++) {
			Actor els = entities[i];
			if (!els.active) continue;

			if (layer == 7) {
				if (els.kind == KIND_SWEEPER) {
					int startX = els.sprite.x;
					int endX = els.posX >> 16;
					int endY = els.posY >> 16;
					BaseCanvas.setColor(0xFF8800);
					BaseCanvas.drawLine(startX, baseY2, endX, endY);
					BaseCanvas.setColor(0xAA5500);
					BaseCanvas.drawLine(startX + 1, baseY2, endX + 1, endY);
				} else if (els.kind == KIND_PIERCING) {
					int startX = els.sprite.x;
					int endX = els.posX >> 16;
					int endY = els.posY >> 16;
					if (els.arcHeight >= 0) {
						BaseCanvas.setColor(0xAA00);
						BaseCanvas.drawLine(startX, baseY2, endX, endY);
						BaseCanvas.setColor(0x7700);
						BaseCanvas.drawLine(startX + 1, baseY2, endX + 1, endY);
					} else {
						// curved beam drawn in five segments
						int ctrlX = (startX + endX >> 1) - els.arcHeight;
						int ctrlY = baseY2 + endY >> 1;
						int startY = baseY2;
						int prevX = startX, prevY = startY;
						for (int s = 1; s <= 5; s++) {
							BaseCanvas.computeBezier(startX, startY, ctrlX, ctrlY, endX, endY, s * BaseCanvas.TRIG_SCALE / 5);
							BaseCanvas.setColor(0xAA00);
							BaseCanvas.drawLine(prevX, prevY, BaseCanvas.resultX, BaseCanvas.resultY);
							BaseCanvas.setColor(0x7700);
							BaseCanvas.drawLine(prevX + 1, prevY, BaseCanvas.resultX + 1, BaseCanvas.resultY);
							prevX = BaseCanvas.resultX;
							prevY = BaseCanvas.resultY;
						}
					}
				}
			} else {
				if (els.kind == KIND_PAIR_BEAM) {
					Sequence laserSeq = sprites[29];
					laserSeq.getFrameBounds(0, 0, barRect, 0);
					int barH = barRect[1] + barRect[3];
					drawBar(els.posX >> 16, barH, (els.posY >> 16) - 4 - laserSeq.getFrameHeight(4));

					// The horizontal link between two paired beams is drawn once per pair, by the
					// member with the lower index.
					if (i < els.partner) {
						Actor p = entities[els.partner];
						int x0 = els.posX >> 16;
						int y = barRect[1] + 20;
						int x1 = p.posX >> 16;
						BaseCanvas.setClip(x0, 0, x1 - x0 + 1, BaseCanvas.getScreenWidth());
						BaseCanvas.setColor(0xEEBB99);
						BaseCanvas.drawLine(x0, y, x1, y);
						BaseCanvas.setColor(0x993300);
						BaseCanvas.drawLine(x0, y + 1, x1, y + 1);
						BaseCanvas.setColor(0xDD8822);
						int len = (x1 - x0) / 2;
						int dotX = x0;
						// Dots every 2 px along the link. len is half the span, so a 20 px gap
						// gets 10 dots.
						for (int d = 0; d < len; d++) {
							BaseCanvas.drawLine(dotX, y, dotX, y);
							dotX += 2;
						}
						// The clip set for the link is reset to the full screen so that later
						// drawing is not cut off.
						BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
					}
				} else if (els.kind == KIND_BOMBER) {
					Sequence laserSeq = sprites[29];
					int y = baseY3;
					drawBar(els.posX >> 16, y, (els.posY >> 16) - 4 - laserSeq.getFrameHeight(4));
				}
			}
		}
	}

	/**
	 * Draws a two-tone vertical bar from y1 to y2 with the clip limited to that span. A lighter
	 * dot is placed every 2 px; for example, y1 10 and y2 20 give dots at 10, 12, 14, 16 and 18.
	 * The clip is restored to the full screen at the end.
	 */
	private static void drawBar(int x, int y1, int y2) {
		BaseCanvas.setClip(0, y1, BaseCanvas.getScreenWidth(), y2 - y1 + 1);
		BaseCanvas.setColor(0xEEBB99);
		BaseCanvas.drawLine(x, y1, x, y2);
		BaseCanvas.setColor(0x993300);
		BaseCanvas.drawLine(x + 1, y1, x + 1, y2);
		BaseCanvas.setColor(0xDD8822);
		int len = (y2 - y1) / 2;
		for (int i = 0; i < len; i++) {
			BaseCanvas.drawLine(x, y1, x, y1);
			y1 += 2;
		}
		BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
	}

	/**
	 * Nothing happens while the timer runs or when fewer than two lanes are active. The broad
	 * phase compares each unordered pair once: with enemyCount 3 it visits (2,1), (2,0) and (1,0).
	 * The narrow phase then tests parts of flagged pairs. Several outcomes return early: a
	 * kamikaze impulse, or a leader of type 7, 8 or 9.
	 */
	public static final void resolveCollisions() {
		if (timerRunning()) return;
		if (countActiveLanes(true) < 2) return;
		for (int i = 0; i < enemyCount; i++)
			for (int j = 0; j < enemyCount; j++)
				adjacency[i][j] = 0;
		int totalCollisions = 0;
		// Reach boxes are widened by 4 px on each side. dy grows to 8 px as soon as a
		// kind-nineteen actor takes part, and it is not reset for later pairs in the same call.
		final int dx = 0x40000;
		int dy = 0x40000;
		int limit = enemyCount;
		// bit 1: boxes overlap; bits 2 and 4: an end point lies inside the other's box
		while (--limit > 0) {
			Actor els = entities[limit];
			if (els.partCount <= 0) continue;
			int other = limit;
			if (isKindNineteen(els.kind)) dy = 0x80000;
			int left1 = els.posX + els.reachLeft - dx;
			int right1 = els.posX + els.reachRight + dx;
			int top1 = els.posY + els.reachUp - dy;
			int bottom1 = els.posY + els.reachDown + dy;
			while (--other >= 0) {
				Actor els2 = entities[other];
				if (els2.partCount <= 0) continue;
				if (adjacency[limit][other] != 0) continue;
				if (isKindNineteen(els2.kind) && !isKindNineteen(els.kind))
					dy = 0x80000;
				int left2 = els2.posX + els2.reachLeft - dx;
				int right2 = els2.posX + els2.reachRight + dx;
				int top2 = els2.posY + els2.reachUp - dy;
				int bottom2 = els2.posY + els2.reachDown + dy;
				if (boxesOverlap(left1, right1, top1, bottom1, left2, right2, top2, bottom2)) {
					adjacency[limit][other] |= 1;
					adjacency[limit][limit] |= 1;
					adjacency[other][limit] |= 1;
					adjacency[other][other] |= 1;
					++totalCollisions;
				}
				// A KIND_NORMAL actor's end points are its own position (i == -1) and each offsets
				// entry times 8 px (<< 19 in 16.16). Each end point is tested as a zero-size box,
				// and the first hit is enough.
				if (els.kind == KIND_NORMAL) {
					for (int i = els.neighborCount - 1; i >= -1; i--) {
						int endPos = i == -1 ? 0 : els.offsets[i] << 19;
						if (boxesOverlap(els.posX + endPos, els.posX + endPos, els.posY, els.posY, left2, right2, top2, bottom2)) {
							adjacency[other][limit] |= 2;
							adjacency[other][other] |= 2;
							++totalCollisions;
							break;
						}
					}
				}
				if (els2.kind == KIND_NORMAL) {
					for (int k = els2.neighborCount - 1; k >= -1; k--) {
						int endPos = k == -1 ? 0 : els2.offsets[k] << 19;
						if (boxesOverlap(els2.posX + endPos, els2.posX + endPos, els2.posY, els2.posY, left1, right1, top1, bottom1)) {
							adjacency[limit][other] |= 2;
							adjacency[limit][limit] |= 2;
							adjacency[other][limit] |= 4;
							adjacency[other][other] |= 4;
							++totalCollisions;
							break;
						}
					}
				}
			}
		}
		if (totalCollisions <= 0) return;
		int first = enemyCount;
		boolean found = false;
		Sprite2 salien1 = null;
		Sprite2 salien2 = null;
		// The test box for els3 spans 4 px to either side of posX and from 4 px above posY down to
		// posY. The part loops stop once a same-type match sets found, so every pair checked after
		// that does nothing.
		while (--first > 0) {
			Actor els3 = entities[first];
			if (els3.partCount <= 0) continue;
			if (adjacency[first][first] == 0) continue;
			int boxBack = els3.posX - 0x40000;
			int boxDown = els3.posY - 0x40000;
			int boxFront = els3.posX + 0x40000;
			int boxUp = els3.posY;
			int second = first;
			while (--second >= 0) {
				Actor els4 = entities[second];
				byte pairFlags = adjacency[first][second];
				byte reverseFlags = adjacency[second][first];
				if (els4.partCount <= 0) continue;
				if (pairFlags == 0) continue;
				boolean flier1 = (pairFlags & 4) > 0;
				boolean flier2 = (reverseFlags & 4) > 0;
				boolean touching = (pairFlags & 1) > 0;
				boolean handled = false;
				Sprite2[] partsA = els3.parts;
				Sprite2[] partsB = els4.parts;
				int otherBack = els4.posX - 0x40000;
				int otherDown = els4.posY - 0x40000;
				int otherFront = els4.posX + 0x40000;
				int otherUp = els4.posY;
				for (int pa = els3.partCount - 1; pa >= 0 && !found; pa--) {
					Sprite2 partA = partsA[pa];
					// Bit 4 on the reverse cell means an end point of els4 touched els3's box.
					// Each part of els3 is checked against the small boxes around those end
					// points, and the first hit bounces along the vector from the part to the end
					// point.
					if (flier2 && !handled) {
						for (int offsetIdx = els4.neighborCount - 1; offsetIdx >= -1; offsetIdx--) {
							int shift = offsetIdx == -1 ? 0 : els4.offsets[offsetIdx] << 19;
							if (partA.posX >= otherBack + shift && partA.posX <= otherFront + shift
									&& partA.posY >= otherDown && partA.posY <= otherUp) {
								partA.flags |= 0x200000;
								handled = true;
								cursorOldX = first;
								cursorOldY = second;
								bounce(first, second, els4.posX + shift - partA.posX, els4.posY - partA.posY);
								break;
							}
						}
					}
					for (int pb = els4.partCount - 1; pb >= 0 && !found; pb--) {
						Sprite2 partB = partsB[pb];
						if (flier1 && !handled) {
							for (int offsetIdx = els3.neighborCount - 1; offsetIdx >= -1; offsetIdx--) {
								int shift = offsetIdx == -1 ? 0 : els3.offsets[offsetIdx] << 19;
								if (partB.posX >= boxBack + shift && partB.posX <= boxFront + shift
										&& partB.posY >= boxDown && partB.posY <= boxUp) {
									partB.flags |= 0x200000;
									handled = true;
									cursorOldX = first;
									cursorOldY = second;
									bounce(first, second, partB.posX - (els3.posX + shift), partB.posY - els3.posY);
									break;
								}
							}
						}
						// This is the resting case. Kind-nineteen actors that are stacked, or
						// already in contact, with both velY at zero and parts within 9 px
						// horizontally and 36 px vertically, only have their contact flag set and
						// are not bounced.
						if (touching
								&& (isKindNineteen(els3.kind) && !isKindNineteen(els4.kind) && partA.posY < partB.posY
									|| !isKindNineteen(els3.kind) && isKindNineteen(els4.kind) && partB.posY < partA.posY
									|| isKindNineteen(els3.kind) && isKindNineteen(els4.kind) && (els3.contact || els4.contact))
								&& els3.velY == 0 && els4.velY == 0
								&& Sprite2.distanceBetween(partA, partB) < 2949120
								&& partB.posX >= partA.posX - 589824
								&& partB.posX <= partA.posX + 589824
								&& partB.posY >= partA.posY - 2359296
								&& partB.posY <= partA.posY + 2359296) {
							if (!handled) {
								handled = true;
								if (isKindNineteen(els3.kind)) els3.contact = true;
								if (isKindNineteen(els4.kind)) els4.contact = true;
							}
						} else if (touching
								&& Sprite2.distanceBetween(partA, partB) < 737280
								&& partB.posX >= partA.posX - 589824
								&& partB.posX <= partA.posX + 589824
								&& partB.posY >= partA.posY - 589824
								&& partB.posY <= partA.posY + 589824) {
							partA.flags |= 0x200000;
							partB.flags |= 0x200000;
							if (!handled) {
								handled = true;
								if (els3.kind == KIND_KAMIKAZE && els3.cooldown > 0) {
									applyImpulse(first, second, partB);
									return;
								}
								if (els4.kind == KIND_KAMIKAZE && els4.cooldown > 0) {
									applyImpulse(second, first, partA);
									return;
								}
								if (isKindNineteen(els3.kind)) els3.contact = false;
								if (isKindNineteen(els4.kind)) els4.contact = false;
								cursorOldX = first;
								cursorOldY = second;
								bounce(first, second, partB.posX - partA.posX, partB.posY - partA.posY);
							}
							// A part with no leader counts as its own leader. The first pair of
							// same-type combatant leaders is kept for the chain count after the
							// loops.
							Sprite2 leaderA = partA.leader != null ? partA.leader : partA;
							Sprite2 leaderB = partB.leader != null ? partB.leader : partB;
							if (!found && leaderA.isCombatant() && leaderA.type == leaderB.type) {
								salien1 = partA;
								salien2 = partB;
								found = true;
							} else {
								if (leaderA.type == 7 || leaderA.type == 9 || leaderA.type == 8) {
									Sprite2.clearSelection();
									Sprite2.moveTo(leaderA, 0, true);
									Sprite2.moveTo(leaderB, 0, true);
									boostEntity(leaderA.ownerId, 3);
									boostEntity(leaderB.ownerId, 3);
									return;
								}
								if (leaderB.type == 7 || leaderB.type == 9 || leaderB.type == 8) {
									Sprite2.clearSelection();
									Sprite2.moveTo(leaderB, 0, true);
									Sprite2.moveTo(leaderA, 0, true);
									boostEntity(leaderA.ownerId, 3);
									boostEntity(leaderB.ownerId, 3);
									return;
								}
							}
						}
					}
				}
			}
		}
		// The two connected counts are added together. If the total is 3 or more, both owners are
		// boosted by total minus 2; for example, 2 + 2 gives a boost of 2.
		if (found) {
			Sprite2.clearSelection();
			int connected = countConnectedFrom(salien1, 1) + countConnectedFrom(salien2, 1);
			if (connected >= 3) {
				Sprite2.raiseAlarm(connected);
				boostEntity(salien1.ownerId, connected - 2);
				boostEntity(salien2.ownerId, connected - 2);
			}
		}
	}

	/**
	 * a0..a1 and b0..b1 are x ranges and a2..a3 and b2..b3 are y ranges. Edges count as overlap,
	 * so boxes that only touch return true. A point test passes the same value as both ends.
	 */
	private static boolean boxesOverlap(int a0, int a1, int a2, int a3, int b0, int b1, int b2, int b3) {
		if (!(a1 < b0) && !(a0 > b1)) {
			if (a3 < b2) return false;
			if (a2 > b3) return false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the angle from the hit part's tile to the source actor and turns it by dst.drag,
	 * wrapping within 0..0x400. It then maps the angle into one of six sectors 170 wide, with
	 * sector 0 centred on 0. For example, 200 becomes (285/170)%6 = 1, and 1000 becomes 6%6 = 0.
	 */
	private static void applyImpulse(int from, int to, Sprite2 hit) {
		Actor src = entities[from];
		Actor dst = entities[to];
		int xa = src.posX >> 16;
		int ya = src.posY >> 16;
		int xb = hit.tileX;
		int yb = hit.tileY;
		int angle = angle(ya - yb, xa - xb);
		if (dst.drag != 0) {
			angle -= (dst.drag << 2) / 360;
			if (angle < 0) angle += 0x400;
		}
		int seg = (angle + 85) / 170 % 6;
		Sprite2 fx = Sprite2.spawn();
		fx.startDeath();
		placeNear(fx, hit, seg);
		shiftLane(from, false);
		dst.savedPartCount = dst.partCount;
	}

	/**
	 * The response depends on kind. bounce calls this for both lanes with opposite vectors, so the
	 * two are pushed apart.
	 */
	private static void pushEntity(int lane, int dx, int dy) {
		Actor els = entities[lane];
		if (els.kind == KIND_NORMAL) {
			int angle = angle(dy, dx);
			int sin = sin2(angle);
			int cos = cos2(angle);
			int vx, vy;
			// A normal actor gets twice the unit direction, or eight times it with a half-unit
			// spin when it has no neighbours and fastStart is set. nudgeLane receives the actor's
			// last step minus that vector.
			if (els.neighborCount != 0 || !els.fastStart) {
				vx = cos << 1;
				vy = sin << 1;
			} else {
				vx = cos << 3;
				vy = sin << 3;
				els.angularVel = BaseCanvas.toFixed(vx > 0 ? 1 : -1) >> 1;
			}
			els.velX = 0;
			els.velY = 0;
			nudgeLane(lane, els.posX - els.prevX - vx, els.posY - els.prevY - vy);
		} else if (els.kind == KIND_PAIR_BEAM) {
			// Both beam partners undo their last vertical step and stop, which keeps the pair
			// level.
			els.posY -= els.velY;
			els.prevY = els.posY;
			els.velY = 0;
			Actor partner = entities[els.partner];
			partner.posY -= partner.velY;
			partner.prevY = partner.posY;
			partner.velY = 0;
		} else if (els.kind == KIND_HOOK || els.kind == KIND_CHARGER || els.kind == KIND_SENTRY) {
			setUnitReady(els);
		} else if (els.kind == KIND_BOMBER) {
			setUnitReady(els);
		} else if (isSpecialKind(els.kind) || els.kind == KIND_KAMIKAZE) {
			int angle = angle(dy, dx);
			int sin = sin2(angle);
			int cos = cos2(angle);
			// Spin is halved, and its sign is flipped when cos <= 0. Velocity is set against the
			// push direction, scaled by the integer part of strength.
			els.angularVel = (cos > 0 ? els.angularVel : -els.angularVel) >> 1;
			els.velX = -(cos * (els.strength >> 16));
			els.velY = -(sin * (els.strength >> 16));
			updateLaneSpeed(lane);
		}
	}

	/**
	 * A sweeper exchanges angular velocity only when the spin difference points toward the other
	 * lane. Its impulse has the form -2·diff / (1/count1 + 1/count2), shared out by partCount, so
	 * both part counts must be nonzero.
	 */
	private static void bounce(int a, int b, int dx, int dy) {
		if (timerRunning()) return;
		Actor lane1 = entities[a];
		Actor lane2 = entities[b];
		if (lane1.kind == KIND_SWEEPER) {
			short count1 = lane1.partCount;
			short count2 = lane2.partCount;
			int diff = lane1.angularVel - lane2.angularVel;
			if (diff < 0 && lane1.posX < lane2.posX || diff > 0 && lane1.posX > lane2.posX) {
				int impulse = BaseCanvas.divFixed(-BaseCanvas.mulFixed(BaseCanvas.TRIG_SCALE << 1, diff),
					BaseCanvas.TRIG_SCALE / count1 + BaseCanvas.TRIG_SCALE / count2);
				lane1.angularVel += impulse / count1;
				lane2.angularVel -= impulse / count2;
				clampAngle(lane1);
				clampAngle(lane2);
			}
		} else if (!isSpecialKind(lane1.kind) && !isSpecialKind(lane2.kind) && lane1.kind != KIND_KAMIKAZE && lane2.kind != KIND_KAMIKAZE) {
			pushEntity(a, dx, dy);
			pushEntity(b, -dx, -dy);
		} else {
			// shared is a quarter of the two strengths combined. With 100 and 20 it is 30, so when
			// both lanes are special the weaker one rises to 30 and the stronger keeps 100.
			int shared = lane1.strength + lane2.strength >> 2;
			if ((isSpecialKind(lane2.kind) || lane2.kind == KIND_KAMIKAZE)
					&& (isSpecialKind(lane1.kind) || lane1.kind == KIND_KAMIKAZE)) {
				updateLaneSpeed(a);
				updateLaneSpeed(b);
				if (shared > lane1.strength) {
					lane1.strength = shared;
				}
				if (shared > lane2.strength) {
					lane2.strength = shared;
				}
			} else if (isSpecialKind(lane1.kind) || lane1.kind == KIND_KAMIKAZE) {
				// half is read before updateLaneSpeed runs, so the halving is based on the
				// strength from before that update.
				int half = lane1.strength >> 1;
				updateLaneSpeed(a);
				lane1.strength = half;
			} else if (isSpecialKind(lane2.kind) || lane2.kind == KIND_KAMIKAZE) {
				int half = lane2.strength >> 1;
				updateLaneSpeed(b);
				lane2.strength = half;
			}
			pushEntity(a, dx, dy);
			pushEntity(b, -dx, -dy);
		}
	}

	/**
	 * Turns (vx, vy) into a 16.16 unit vector and adds 105 times it to the velocity. Afterwards
	 * strength is capped at 105 along dirX/dirY. A zero vector returns early. The magnitude is
	 * taken at 8 bits lower precision and then shifted back.
	 */
	public static final void steer(int index, int vx, int vy) {
		if (timerRunning()) return;
		Actor els = entities[index];
		if (isSpecialKind(els.kind) || els.kind == KIND_KAMIKAZE) {
			int speed = BaseCanvas.hypotFixed(vx >> 8, vy >> 8) << 8;
			if (speed == 0) return;
			// Rounded division: (2q + 1) >> 1. With vx = 3<<16 and vy = 4<<16, speed is 5<<16, and
			// fx = (78643 + 1) >> 1 = 39322.
			int fx = (int)((((long)vx << 16) << 1) / speed + 1L) >> 1;
			int fy = (int)((((long)vy << 16) << 1) / speed + 1L) >> 1;
			els.velX += fx * 105;
			els.velY += fy * 105;
			updateLaneSpeed(index);
			if (els.strength > 105) {
				els.strength = 105;
				els.velX = els.dirX * 105;
				els.velY = els.dirY * 105;
			}
		}
	}

	public static final void boostEntity(int index, int k) {
		if (timerRunning()) return;
		Actor els = entities[index];
		if (els.kind != KIND_MISSILE_BOOST) return;
		// Only the sign of k matters: any positive k sets the speed to the same table value along
		// the current direction.
		if (k > 0) {
			short speedBoost = getSpriteCoord(63, 36, 5);
			els.velX = els.dirX * speedBoost;
			els.velY = els.dirY * speedBoost;
			els.strength = speedBoost;
		}
	}

	public static final void applyPull(int index, int tx, int ty, int dx, int dy) {
		if (timerRunning()) return;
		Actor els = entities[index];
		// For a kamikaze, the first call arms a 3000 cooldown. A second call while the cooldown is
		// still running clears it and sets usedSpecial, after which no more toggles happen.
		if (els.kind == KIND_KAMIKAZE && !els.usedSpecial) {
			if (els.cooldown > 0) {
				els.cooldown = 0;
				els.usedSpecial = true;
				Sprite.setMode(els.sprite, 58, 20);
			} else {
				els.cooldown = 3000;
				Sprite.setMode(els.sprite, 57, 20);
			}
		}
		if (isSpecialKind(els.kind) || els.kind == KIND_KAMIKAZE) {
			int cgx = 0;
			int cgy = 0;
			for (int i = 0; i < els.partCount; i++) {
				Sprite2 part = els.parts[i];
				cgx += part.posX;
				cgy += part.posY;
			}
			// Uses the centroid of the parts, so partCount must be positive here.
			cgx /= els.partCount;
			cgy /= els.partCount;
			int gx = tx - cgx;
			int gy = ty - cgy;
			int entityAngle = BaseCanvas.atan2Angle((gx >> 16) - 1, gy >> 16);
			int impactAngle = BaseCanvas.atan2Angle(gx + (dx / 16) >> 16, gy + (dy / 16) >> 16);
			int rel = wrapDelta(impactAngle, entityAngle);
			// Squared pixel distance from the centroid, with a floor of 128 so that pulls near the
			// centre still turn the actor.
			int dist = (gx >> 16) * (gx >> 16) + (gy >> 16) * (gy >> 16);
			if (dist < 128) {
				dist = 128;
			}
			// Evaluated left to right, so the division happens before multiplying by dist. Larger
			// screens or larger spacing weaken the torque.
			int force = rel * 0x168 * 0xF0 / (BaseCanvas.getScreenWidth() * BaseCanvas.getScreenWidth() + spacing * spacing) * dist;
			els.angularVel += force;
			clampAngle(els);
			els.velX += dx >> 3;
			els.velY += dy >> 3;
			updateLaneSpeed(index);
			// After updateLaneSpeed has refreshed dirX/dirY, the speed is reset to a fixed 60
			// along the new direction.
			els.velX = els.dirX * 60;
			els.velY = els.dirY * 60;
		} else if (els.kind == KIND_ARC_LASER || els.kind == KIND_PIERCING) {
			int sprIdx = tx - els.posX;
			int sprIdy = ty - els.posY;
			int baseAngle = BaseCanvas.atan2Angle(sprIdx >> 8, sprIdy >> 8);
			int rel = wrapDelta(BaseCanvas.atan2Angle(sprIdx + (dx / 16) >> 8, sprIdy + (dy / 16) >> 8), baseAngle);
			int cellX = sprIdx >> 16;
			int cellY = sprIdy >> 16;
			int dist = cellX * cellX + cellY * cellY;
			int torque = rel * 0x168 * 0xA0 / (BaseCanvas.getScreenWidth() * BaseCanvas.getScreenWidth() + anchorY2 * anchorY2) * dist;
			// Torque is clamped to ±25000; the sweeper branch below clamps to ±20000.
			if ((torque < 0 ? -torque : torque) > 25000) torque = (torque < 0 ? -1 : 1) * 25000;
			els.angularVel += torque;
			clampAngle(els);
			if (els.kind == KIND_PIERCING) {
				els.velX += dx * 3 / 8;
				els.velY += dy * 3 / 8;
			}
		} else if (els.kind == KIND_SWEEPER) {
			int torque = (dx >> 8) * 3 / 8;
			if ((torque < 0 ? -torque : torque) > 20000) torque = (torque < 0 ? -1 : 1) * 20000;
			els.angularVel -= torque;
			clampAngle(els);
		}
	}

	/**
	 * Returns a - b wrapped once into about ±ANGLE_SCALE/2. For example, 0.9 turn minus 0.1 turn
	 * gives -0.2 turn. A single correction assumes both inputs lie within one turn.
	 */
	public static final int wrapDelta(int a, int b) {
		int delta = a - b;
		if (delta > BaseCanvas.ANGLE_SCALE >> 1) {
			delta -= BaseCanvas.ANGLE_SCALE;
		} else if (delta < -(BaseCanvas.ANGLE_SCALE >> 1)) {
			delta += BaseCanvas.ANGLE_SCALE;
		}
		return delta;
	}

}
