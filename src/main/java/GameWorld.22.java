/*
 * Runs the carrier and hook set-pieces of one canvas-based game screen, with all state in static
 * fields that every method reads and writes. pickBubble chooses a target unit and a bubble kind,
 * then sets up an off-screen carrier effect with a timer scaled to its distance; onBirdHit and
 * launchBubble turn a hit into a dropped bubble unit and send the carrier back out. Up to five
 * slot channels do the same through assignSlot, updateSlot, releaseSlot and onSlotHit, stepping
 * each slot through the codes held in dirty2. onCatchHit, onVineHit, onHookHit and the hook reset
 * helpers handle the other effects, and initLevel resets the aim and ammo state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameWorld extends Canvas implements Renderable,
		Updatable, Tickable, Runnable {
	private static int[] tempValues;
	public static int frameCounter;
	private static byte[] recordData;
	private static int[] keyBuffer;
	private static boolean paused;
	private static boolean running;
	private static String messageText;
	private static int[] highScores;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static Image backBuffer;
	private static boolean needsRepaint;
	private static boolean inMenu;
	private static byte[] levelBytes;
	private static int[] levelScores;
	private static int[] levelTimes;
	private static int[] levelRanks;
	private static boolean levelLoaded;
	private static long lastTickTime;
	private static long startTime;
	private static Effect cursorEffect;
	public static int score;
	public static int gameState2;
	private static int[] bubblePool;
	private static byte[] gridKinds;
	private static short[] gridValues;
	private static byte[] gridStates;
	private static int birdHits;
	private static int bubblesLeft;
	private static int totalCatchHits;
	private static int totalHookHits;
	private static int bananaHits;
	private static int catchHits;
	private static int hookHits;
	public static int midY;
	private static boolean gameOver;
	public static boolean levelCleared;
	private static short[][][] animationFrames;
	private static short[][][] animationOffsets;
	private static boolean animationsReady;
	private static int[][] pathPoints;
	private static boolean pathShown;
	private static byte[][] textBlocks;
	private static boolean hintVisible;
	private static boolean hintPending;
	private static boolean hintSeen;
	private static short comboCounter;
	static short bonusCounter;
	public static final int[] colorTable;
	static LevelObject[] units;
	public static int bossType;
	private static int levelBase;
	private static Effect hudBar;
	private static Effect hudTimerBar;
	/**
	 * Carrier phase: 0 means idle and lets pickBubble start a pass, 1 is set by pickBubble, and 3
	 * is set by launchBubble once the bubble has been dropped.
	 */
	private static int cameraPhase;
	private static int cameraTimer;
	private static int cameraDuration;
	private static int cameraX2;
	private static int cameraY2;
	private static int cameraStartX;
	private static int cameraStartY;
	private static int cameraEndX;
	private static int cameraEndY;
	private static Unit cameraTarget;
	private static int laneIndex;
	private static int chosenType;
	private static boolean dirty4;
	private static boolean attackFlag;
	private static int cooldown2;
	private static Effect[] hudSlots;
	private static Effect[] hudBars;
	/**
	 * Per-slot state for the five slot channels: 0 is free, 1 is set by assignSlot, 5 means
	 * leaving. updateSlot also tests for 3, a value set outside these methods.
	 */
	private static int[] dirty2;
	private static int[] labelY;
	private static int[] labelQ;
	private static int[] labelH;
	private static int[] labelAlpha;
	private static int[] labelSpeed;
	private static int[] labelDelay;
	private static int[] labelX;
	private static int[] labelW;
	private static Unit[] cells;
	private static Unit[] slotTargets;
	/**
	 * Holds the kind of each slot's target unit, copied in assignSlot and used by releaseSlot as
	 * the kind of the dropped bubble.
	 */
	private static int[] barHeights;
	private static boolean[] buttonDown;
	private static boolean[] buttonPressed;
	private static int[] labelTime;
	private static boolean busy2;
	private static Effect catchSprite;
	private static int catchState;
	private static boolean catchFrameAlt;
	/**
	 * Per-hook state: onHookHit acts only in state 2 and moves to 3, retractHook moves to 4, and
	 * the clear and reset helpers return to 0.
	 */
	private static int[] attackState;
	private static Effect[] attackSprites;
	private static Unit[] attackTargets;
	private static int[] attackTargetIds;
	private static int[] attackStartX;
	private static int[] attackEndY;
	private static int[] attackFrame;
	private static boolean[] attackIsPlayer;
	private static int aimX;
	private static int initialAmmo;
	private static int ammo;
	private static int cameraSide;
	private static int aimY;
	private static int fallbackType;
	private static SpriteSheet aimImage;
	private static int aimFrame;
	private static int ringTimer;
	private static boolean aimReady;
	private static int itemBonusTimer;
	private static byte[][] groupFrames;
	public static Effect overlayEffect;
	private static Resources resources;
	// All in-game textures/sprites
	public static SpriteSheet[] sprites;
	// width of the current map that we're playing on (measured in pixels)
	static int screenWidth = 400;

	public static final int myGameSpeed = 16;

	public final static int BIRD_OFF_CAM_X = 50;

	/**
	 * Returns true only if the unit is not kind 39 and not a strike kind. A unit whose map object
	 * has type 25 passes only with flag 0x400000 set, a free move toward index, and the object's
	 * current group frame being 0 or 2 for index 0, or 2 for index 3. Any other unit needs a map
	 * index other than -1, an empty squad entry at index, and canMoveTo.
	 */
	private static boolean isTargetable(Unit unit, int index) {
		if (unit.kind != 39 && !Unit.isStrikeKind(unit)) {
			if (!(unit.mapIndex > -1 && units[unit.mapIndex].type == 25)) {
				return unit.mapIndex != -1 && index > -1 && unit.squad[index] == null
						&& unit.canMoveTo(index, false);
			}
			if (unit.mapIndex > -1 && unit.kind != 39) {
				int groupIndex = units[unit.mapIndex].groupIndex;
				byte currentFrame = groupFrames[groupIndex][units[unit.mapIndex].frameIndex];
				if (unit.mapIndex != -1 && (unit.flags & 0x400000) != 0 && unit.canMoveTo(index, false)) {
					if (index == 3 && currentFrame == 2 || index == 0 && currentFrame == 2) {
						return true;
					}
					if (index == 3 && currentFrame == 2 || index == 0 && currentFrame == 0) {
						return true;
					}
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Calls made while a carrier pass is under way only add to cooldown2, so at most one carrier
	 * is ever prepared at a time.
	 */
	private static void pickBubble() {
		if (cameraPhase != 0) {
			cooldown2++;
			return;
		}
		cameraTarget = null;
		// Unit.unitBackup serves as a shared scratch buffer that assignSlot and resetSlot also
		// fill and clear, so it is emptied after every use.
		Unit[] candidates = Unit.unitBackup;
		boolean hasTarget;

		// Collect eligible targets
		int count = 0;
		Unit unit;
		for (int i = 0; i < Unit.unitCount; i++) {
			unit = Unit.unitList[i];
			// Indices 0 to 3 are tried for every unit; 4 and 5 only for units whose map object has
			// a non-zero canCatch.
			if (isTargetable(unit, 1) || isTargetable(unit, 2) ||
					isTargetable(unit, 3) || isTargetable(unit, 0)) {
				candidates[count++] = unit;
			} else if (unit.mapIndex >= 0 && units[unit.mapIndex].canCatch != 0) {

				if (isTargetable(unit, 4) || isTargetable(unit, 5)) {
					candidates[count++] = unit;
				}
			}
		}

		// If eligible targets exist, pick one
		if (count > 0) {
			cameraTarget = candidates[randomBelow(count)];
			for (int i = 0; i < candidates.length; i++) {
				candidates[i] = null; // Clear candidates
			}

			// Pick the first free side of the target
			for (int side = 0; side < 6; side++) {
				// Lanes are tried in the order 1, 2, 3, 4, 5, 0. If none passes, laneIndex is left
				// at 0 from the last iteration.
				laneIndex = ((side + 1) % 6);
				if (isTargetable(cameraTarget, laneIndex)) {
					break;
				}
			}

			// Bubble kind priority: the last updated kind after a removal (unless it is negative
			// or 28), then an attack choice between 10 and 7, then 40 while ringTimer runs, else a
			// random kind.
			if (Unit.removedFlag) {
				chosenType = Unit.lastUpdatedKind >= 0 && Unit.lastUpdatedKind != 28 ? Unit.lastUpdatedKind : pickRandomTile();
			} else if (attackFlag) {
				if (gameState2 != 10 && randomInRange(0, 100) < 50) {
					chosenType = 10;
				} else chosenType = 7;
				attackFlag = false; // Reset for next shot
			} else if (ringTimer > 0) {
				chosenType = 40;
			} else {
				if (bossType == 0) {
					int selected = Unit.unlockMask;
					if (selected > 0) {
						// Picks among the set bits of the unlock mask by passing a random 1-based
						// position from 1 to the number of set bits, so every unlocked kind has
						// the same chance.
						chosenType = findNthSetBit(selected, randomBelow(countSetBits(selected)) + 1);
					} else {
						chosenType = randomBelow(7);
					}
				} else chosenType = pickRandomTile();
				// Only the random branch swaps kind 40 for fallbackType, so the ringTimer branch
				// above still yields 40.
				if (chosenType == 40) chosenType = fallbackType;
			}

			hasTarget = true;
		} else {
			String msg = "No eligible bubbles for bird/monkey found!";
			hasTarget = false;
		}

		if (!hasTarget) return; // No valid target found

		dirty4 = Unit.edgeState == 3;
		// The carrier starts BIRD_OFF_CAM_X pixels beyond the left edge when edgeState is 3,
		// otherwise the same distance beyond the right edge, always at half of midY.
		cameraEndX = dirty4 ? -BIRD_OFF_CAM_X : screenWidth + BIRD_OFF_CAM_X;
		cameraEndY = midY >> 1;
		// target position in 16.16 fixed point, shifted back to pixels
		int targetX = cameraTarget.posX + Unit.offsetDX[laneIndex] * 1245184 + Unit.offsetDY[laneIndex] * 622592 >> 16;
		int distanceX = (cameraEndX - targetX);
		int MAX_SPEED = 12;
		// Duration is the horizontal distance times 1000 divided by 16 and then by 12. Example:
		// 400 pixels gives 400000 / 16 = 25000, and 25000 / 12 = 2083 after integer division.
		cameraTimer = cameraDuration = ((distanceX < 0 ? -distanceX : distanceX) * 1000 / myGameSpeed / MAX_SPEED);
		// Distances under 192 pixels round to 0, so the timer is held at 1 and the pass never
		// starts with zero length.
		if (cameraDuration == 0) {
			cameraDuration = 1;
			cameraTimer = 1;
		}
		cameraPhase = 1;
		Effect.setAnimation(hudBar, dirty4 ? 1 : 0, 20);
		Effect.moveTo(hudBar, cameraEndX, cameraEndY);
		Effect.setVisible(hudBar, true);

		Effect.setAnimation(hudTimerBar, chosenType, 20);
		Effect.setVisible(hudTimerBar, true);
	}

	private static void launchBubble() {
		if (cameraPhase == 1) {
			cameraPhase = 3; // Moving back off-screen
			cameraStartX = cameraX2;
			cameraStartY = cameraY2;
			// The return leg heads for the side opposite the entry side chosen in pickBubble.
			cameraEndX = !dirty4 ? -BIRD_OFF_CAM_X : screenWidth + BIRD_OFF_CAM_X;
			cameraEndY = midY >> 1;

			int distanceX = cameraStartX - cameraEndX;
			int MAX_SPEED = 12;
			cameraTimer = cameraDuration = ((distanceX < 0 ? -distanceX : distanceX) * 1000 / myGameSpeed / MAX_SPEED);

			// The bubble starts at the carrier's current pixel position converted to 16.16, with
			// no speed. Its map index of -2 fails both the "> -1" map test and the "-1" test used
			// elsewhere.
			Unit bubble = Unit.allocUnit();
			bubble.kind = chosenType;
			bubble.mapIndex = -2;

			bubble.speedX = 0;
			bubble.speedY = 0;

			// Set it's position
			bubble.posX = cameraX2 << 16;
			bubble.posY = cameraY2 << 16;

			bubble.flags |= 0x80000;

			Effect.setAnimation(hudBar, dirty4 ? 6 : 5, 20);
			Effect.setVisible(hudTimerBar, false);

			bubble.bubble = Effect.tryEnhUnit(sprites[28], 0, bubble.screenX, bubble.screenY, bubble.kind, 100, 20, 10);
			Effect.activate(bubble.bubble);
		}
	}

	public static final void onBirdHit(Unit unit) {

		// The hit box is 80 by 40 pixels centred on the carrier. Any non-zero phase accepts a hit,
		// but launchBubble drops a bubble only in phase 1.
		if (cameraPhase != 0 && unit.containsPoint(cameraX2 - 40, cameraY2 - 20, 80, 40)) {

			// Launch the bubble
			Effect.setAnimation(hudBar, dirty4 ? 3 : 2, 30);
			Effect.setFrames(hudBar, dirty4 ? 1 : 0, 20);
			launchBubble();
			Unit.moveAlongPath(unit, 0, false);

			triggerEvent(45);
			playSoundEffect(40, 1, false, false);

			// Show bonus effect
			short bonus = getSpriteValue(75, 25, 5);
			accumulateMove(bonus, 0);

			Effect.spawnEffect(bonus, 3, 0, cameraX2, cameraY2, 1, false);

			// Record objective completion
			unit.extraFlags |= 0x8000;
			// Only the carrier hit counts toward birdHits; slot hits in onSlotHit raise just
			// bananaHits and bubblesLeft.
			birdHits++;
			bananaHits++;
			bubblesLeft++;
		}
	}

	/**
	 * Frees a slot fully, leaving its effects null and its state at 0, unlike resetSlot, which
	 * builds fresh hidden effects.
	 */
	private static void clearSlot(int labelIndex) {// Release Effects
		Effect.release(hudSlots[labelIndex]);
		hudSlots[labelIndex] = null;
		Effect.release(hudBars[labelIndex]);
		hudBars[labelIndex] = null;
		cells[labelIndex] = null; // Target
		dirty2[labelIndex] = 0;
	}

	/**
	 * Releases and rebuilds both effects of the slot, hidden, with only the body effect activated.
	 * It also empties the shared candidate buffer, so it must not run while pickBubble or
	 * assignSlot still needs that buffer.
	 */
	private static void resetSlot(int labelIndex, boolean full) {
		dirty2[labelIndex] = 0;
		Effect.release(hudSlots[labelIndex]);
		Effect.release(hudBars[labelIndex]);


		hudSlots[labelIndex] = Effect.tryEnhUnit(sprites[27], 0, 0, 0, 6, 400, 20, 2);
		Effect.setVisible(hudSlots[labelIndex], false);
		Effect.activate(hudSlots[labelIndex]);
		hudBars[labelIndex] = Effect.tryEnhUnit(sprites[28], 0, 0, 0, 0, 399, 20, 2);
		Effect.setVisible(hudBars[labelIndex], false);

		labelTime[labelIndex] = 2000;
		// Remove target
		cells[labelIndex] = null; // Target
		for (int i = 0; i < Unit.unitBackup.length; i++) {
			Unit.unitBackup[i] = null; // Clear candidates
		}
	}

	private static boolean canTargetWithAi(Unit unit, int index, boolean isSpecial) {

		if (isSpecial) {
			if (unit.mapIndex > -1 && units[unit.mapIndex].type == 25) {
				return true;
			}

			// Special targeting skips canMoveTo. It takes flagged units (0x4000 or 0x10) when
			// busy2 is set and only unflagged ones otherwise. When gameState2 is 2 it excludes
			// units whose mapY is 0, and it also excludes unhittable and strike kinds.
			return unit.mapIndex != -1 && index > -1 && unit.squad[index] == null &&
					(busy2 && ((unit.flags & 0x4000) != 0 || (unit.flags & 0x10) != 0) ||
							!busy2 && (unit.flags & 0x4000) == 0 && (unit.flags & 0x10) == 0) &&
					(gameState2 != 2 || unit.mapY != 0) &&
					isHittable(unit.kind) && // Check unit-kind
					!Unit.isStrikeKind(unit);
		}
		// Normal targeting needs a free move, no 0x4000 or 0x10 flag, a soldier, and the same mapY
		// rule. Map objects of type 25 fall back to the frame test in hasSpecialTarget.
		if (!(unit.mapIndex > -1 && units[unit.mapIndex].type == 25)) {
			return unit.mapIndex != -1 && index > -1 && unit.squad[index] == null &&
					unit.canMoveTo(index, false) &&
					(unit.flags & 0x4000) == 0 && (unit.flags & 0x10) == 0 && unit.isSoldier() &&
					(gameState2 != 2 || unit.mapY != 0);
		}
		return hasSpecialTarget(unit, index);
	}

	/**
	 * Same test as isTargetable but without its exclusion of kind 39 and strike kinds.
	 */
	private static boolean canTargetNow(Unit unit, int index) {
		if (!(unit.mapIndex > -1 && units[unit.mapIndex].type == 25)) {
			return unit.mapIndex != -1 && index > -1 &&
					unit.squad[index] == null &&
					unit.canMoveTo(index, false);
		}
		return hasSpecialTarget(unit, index);

	}

	/**
	 * Fills the first free slot of five. If all are taken, or no unclaimed target is found,
	 * nothing is started and the slot is left rebuilt but idle.
	 */
	private static void assignSlot(boolean isSpecial) {
		int freeSlot;
		int labelIndex = 0;
		while (labelIndex < 5 && dirty2[labelIndex] != 0)
			labelIndex++;
		if (labelIndex >= 5) return; // All channels are full
		freeSlot = labelIndex;

		resetSlot(freeSlot, true);

		slotTargets[labelIndex] = null;
		// Uses the special flag requested by this call; buttonPressed is stored for the slot
		// only after the search.
		boolean canTargetBomb = isSpecial;
		Unit[] candidates = Unit.unitBackup;
		int count = 0;
		// busy2 stays true only if every unit has flag 0x4000 or 0x10, which includes the case of
		// no units at all. One unit with neither flag clears it.
		busy2 = true;
		for (int i = 0; i < Unit.unitCount; i++) {
			Unit unit = Unit.unitList[i];
			if (busy2 && (unit.flags & 0x4000) == 0 && (unit.flags & 0x10) == 0) {
				busy2 = false;
				break;
			}
		}
		boolean found = false;

		// This path takes the soldier with the greatest screenY. A soldier must be strictly below
		// 0 on screen to be chosen, and ties keep the first unit found.
		if (canTargetBomb && bossType == 2) {
			int maxY = 0;
			Unit target = null;

			// Select the lowest soldier
			for (int i = 0; i < Unit.unitCount; i++) {
				Unit unit = Unit.unitList[i];
				if (unit.screenY > maxY && unit.isSoldier()) {
					maxY = unit.screenY;
					target = unit;
				}
			}
			if (target != null) {
				candidates[0] = target;
				count++;
			}
		} else {
			// Collect eligible targets
			for (int i = 0; i < Unit.unitCount; i++) {
				Unit unit = Unit.unitList[i];
				if (canTargetWithAi(unit, 1, canTargetBomb) ||
						canTargetWithAi(unit, 2, canTargetBomb) ||
						canTargetWithAi(unit, 3, canTargetBomb) ||
						canTargetWithAi(unit, 0, canTargetBomb)) {

					candidates[count++] = unit;
				} else // Can also target vines
					if (unit.mapIndex >= 0 && units[unit.mapIndex].canCatch != 0) {
						if (canTargetWithAi(unit, 4, canTargetBomb) || canTargetWithAi(unit, 5, canTargetBomb)) {

							candidates[count++] = unit;
						}
					}
			}
		}

		// If eligible targets exist, pick one that no other slot has taken
		if (count > 0) {
			slotTargets[labelIndex] = candidates[randomBelow(count)];
			found = true;
			// A clash with another active slot is not retried here; the slot is reset and a later
			// call must try again.
			for (int i = 0; i < 5; i++) {
				if (dirty2[i] != 0 && labelIndex != i && slotTargets[labelIndex] == slotTargets[i]) {
					found = false;
					break;
				}
			}
			if (found) {
				for (int i = 0; i < candidates.length; i++) {
					candidates[i] = null; // Clear candidates
				}
				barHeights[labelIndex] = slotTargets[labelIndex].kind;
			}
		}

		if (!found) {
			resetSlot(freeSlot, true);
			return;
		}


		// Unless the slot is special, it enters from the left when cameraSide is at most 0 and
		// from the right otherwise. Special slots pick the side at random.
		buttonDown[freeSlot] = cameraSide <= 0;
		if (isSpecial) {
			buttonDown[freeSlot] = randomInRange(0, 2) == 0;
		}
		buttonPressed[freeSlot] = isSpecial;
		labelX[freeSlot] = buttonDown[freeSlot] ? -BIRD_OFF_CAM_X : screenWidth + BIRD_OFF_CAM_X;
		labelW[freeSlot] = midY >> 1;

		int targetX = slotTargets[freeSlot].screenX;
		int distanceX = labelX[freeSlot] - targetX;
		// Uses the same distance-to-duration formula as the carrier, based on the target's screenX
		// and clamped to at least 1.
		labelY[freeSlot] = labelQ[freeSlot] = (distanceX < 0 ? -distanceX : distanceX) * 1000 / myGameSpeed / 12;
		if (labelQ[freeSlot] == 0) {
			labelQ[freeSlot] = 1;
			labelY[freeSlot] = 1;
		}
		dirty2[freeSlot] = 1;
		int anim = buttonDown[freeSlot] ? 6 : 5;
		Effect.setAnimation(hudSlots[freeSlot], anim, 20);
		Effect.moveTo(hudSlots[freeSlot], labelX[freeSlot], labelW[freeSlot]);
		Effect.setVisible(hudSlots[freeSlot], true);

		Effect.setAnimation(hudBars[freeSlot], barHeights[freeSlot], 20);
		Effect.moveTo(hudBars[freeSlot], labelX[freeSlot], labelW[freeSlot]);
		Effect.setVisible(hudBars[freeSlot], false);
	}

	private static void updateSlot(int slotIndex, boolean isPressed) {
		// Any active state other than 5 is turned into the leaving state. A press in state 3 drops
		// the bubble first, while a press in other states only plays the hit animation.
		if (dirty2[slotIndex] != 0 && dirty2[slotIndex] != 5) {
			int anim;
			if (dirty2[slotIndex] == 3) {
				if (isPressed) {
					releaseSlot(slotIndex);
				} else {
					anim = buttonDown[slotIndex] ? 1 : 0;
					Effect.setAnimation(hudSlots[slotIndex], anim, 20);
				}
			} else {
				anim = buttonDown[slotIndex] ? 6 : 5;
				if (isPressed) {
					Effect.setAnimation(hudSlots[slotIndex], buttonDown[slotIndex] ? 3 : 2, 30);
					Effect.setFrames(hudSlots[slotIndex], anim, 20);
				} else {
					Effect.setAnimation(hudSlots[slotIndex], anim, 20);
				}
			}
			// Leave the screen from the current position
			dirty2[slotIndex] = 5;
			// The leave starts at the slot's current position, labelH and labelAlpha, and heads
			// for the side opposite its entry. Unlike assignSlot, the duration is not clamped to 1
			// here.
			labelSpeed[slotIndex] = labelH[slotIndex];
			labelDelay[slotIndex] = labelAlpha[slotIndex];
			labelX[slotIndex] = !buttonDown[slotIndex] ? -BIRD_OFF_CAM_X : screenWidth + BIRD_OFF_CAM_X;
			labelW[slotIndex] = midY >> 1;
			int distanceX = labelH[slotIndex] - labelX[slotIndex];
			labelY[slotIndex] = labelQ[slotIndex] = (distanceX < 0 ? -distanceX : distanceX) * 1000 / myGameSpeed / 12;
			return;
		}
		// A slot already leaving can still drop its bubble when hit again.
		if (dirty2[slotIndex] == 5 && isPressed) {
			// Launch the active bar
			releaseSlot(slotIndex);
		}
	}

	private static void releaseSlot(int slotIndex) {
		// Does nothing while the slot body is in effect state 2 or 3. A bubble is made only once
		// the bar effect reports finished, and then takes the slot target's kind and the slot's
		// current position in 16.16.
		if (Effect.getState(hudSlots[slotIndex]) != 3 && Effect.getState(hudSlots[slotIndex]) != 2) {
			if (Effect.isFinished(hudBars[slotIndex])) {
				Unit bubble = Unit.allocUnit();
				bubble.kind = barHeights[slotIndex];
				bubble.mapIndex = -2;

				bubble.posX = labelH[slotIndex] << 16;
				bubble.posY = labelAlpha[slotIndex] << 16;
				bubble.flags |= 0x80000;

				Effect.setVisible(hudBars[slotIndex], false);
			}
			int anim = buttonDown[slotIndex] ? 6 : 5;
			Effect.setAnimation(hudSlots[slotIndex], buttonDown[slotIndex] ? 3 : 2, 30);
			Effect.setFrames(hudSlots[slotIndex], anim, 20);
		}
	}

	public static final void onSlotHit(Unit unit, int channel) {
		// Same 80 by 40 box as the carrier, centred on the slot's current position. Free slots,
		// with state 0, ignore hits.
		if (dirty2[channel] != 0 && unit.containsPoint(labelH[channel] - 40, labelAlpha[channel] - 20, 80, 40)) {
			// Launch the active bar
			updateSlot(channel, true);
			Unit.moveAlongPath(unit, 0, false);


			// Record objective completion
			final short bonus = getSpriteValue(75, 25, 5);
			accumulateMove(bonus, 0);
			Effect.spawnEffect(bonus, 3, 0, labelH[channel], labelAlpha[channel], 1, false);
			playSoundEffect(40, 1, false, false);
			unit.extraFlags |= 0x8000;
			bananaHits++;
			bubblesLeft++;
		}
	}

	private static boolean hasSpecialTarget(Unit unit, int index) {
		// The early return keeps the units[] lookup from using a negative index.
		if (unit.mapIndex <= -1) return false;
		int groupIndex = units[unit.mapIndex].groupIndex;
		byte currentFrame = groupFrames[groupIndex][units[unit.mapIndex].frameIndex];
		if (unit.mapIndex != -1 && (unit.flags & 0x400000) != 0 && unit.canMoveTo(index, false)) {
			if (index == 3 && currentFrame == 2 || index == 0 && currentFrame == 2) {
				return true;
			}
			if (index == 3 && currentFrame == 2 || index == 0 && currentFrame == 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHittable(int kind) {
		// Kinds 39, 52 and 53 can never be chosen by special slot targeting.
		return kind != 53
				&& kind != 39
				&& kind != 52;
	}

	// stores a value in one of the three 4-bit fields of the object's flagBits
	static final void setActorFlags(final int unitIndex, final int index, final int frameUpdateMask, final int frameFlags) {
		// Bits above 0xfff are cleared by every write, and values from 7 up are ignored. The field
		// is picked by index and mask: (0, 0) sets bits 0 to 3, (0, -1) sets bits 4 to 7, (1, -1)
		// sets bits 8 to 11, and any other pair changes nothing. Example: flagBits 0x123 with (0,
		// -1) and value 5 becomes 0x153.
		if (unitIndex >= 0 && frameFlags < 7) {
			LevelObject unit = units[unitIndex];
			if (index == 0 && frameUpdateMask == 0) {
				unit.flagBits = 0xff0 & unit.flagBits;
				unit.flagBits |= 0xf & frameFlags;
				return;
			}
			if (index == 0 && frameUpdateMask == -1) {
				unit.flagBits = 0xf0f & unit.flagBits;
				unit.flagBits |= 0xf0 & frameFlags << 4;
				return;
			}
			if (index == 1 && frameUpdateMask == -1) {
				unit.flagBits = 0xff & unit.flagBits;
				unit.flagBits |= 0xf00 & frameFlags << 8;
			}
			return;
		}
	}

	public static final void onCatchHit(Unit u) {
		// Only reacts while catchState is 1. The hit box is the full size of the current catch
		// frame, because each half size is doubled back, and a hit moves the state to 3.
		if (catchState == 1) {
			int frame = catchFrameAlt ? 1 : 0;
			int halfW = (sprites[103].getFrameWidth(frame + 0) >> 1);
			int halfH = (sprites[103].getFrameHeight(frame + 0) >> 1);

			// Hook hit
			if (u.containsPoint(Effect.getX(catchSprite) - halfW,
					Effect.getY(catchSprite) - halfH,
					halfW << 1, halfH << 1)) {
				Unit.moveAlongPath(u, 0, false);
				catchState = 3;
				Effect.setAnimation(catchSprite, 0, 30);
				Effect.setSpeed(catchSprite, 91);
				short effect = getSpriteValue(75, 27, 5);
				accumulateMove(effect, 0);
				Effect.spawnEffect(effect, 3, 0, Effect.getX(catchSprite), Effect.getY(catchSprite), 1, false);

				catchHits++;
				totalCatchHits++;

				// Disable this and related objectives
				u.extraFlags |= 0x8000;
			}
		}
	}

	public static final void onVineHit(Unit u) {
		if (catchState == 1) {
			int typeEtc;
			// Each unit is tested once. Flag 4 marks it as tried, and only idle soldiers or units
			// of kinds 7 to 50 qualify.
			if ((u.extraFlags & 4) != 0 || !u.isIdleReady()
					|| !u.isSoldier() && !((typeEtc = u.kind) >= 7 && typeEtc < 51)) {
				return;
			}
			int frame = catchFrameAlt ? 1 : 0;
			// Shifting by 2 makes this box half the frame size, smaller than the catch box.
			// Example: a 40 by 20 frame gives a 20 by 10 box.
			int halfW = (sprites[103].getFrameWidth(frame + 0) >> 2);
			int halfH = (sprites[103].getFrameHeight(frame + 0) >> 2);

			// Hook hit
			if (u.containsPoint(Effect.getX(catchSprite) - halfW,
					Effect.getY(catchSprite) - halfH,
					halfW << 1, halfH << 1)) {
				// The unit is marked as tried on overlap before the chance roll, so a failed roll
				// is never repeated for that unit.
				u.extraFlags |= 4;

				// The chance is a per-level table value compared against randomInRange(0, 100).
				// Flag 2 stops a unit from being slowed twice.
				short chance = getSpriteValue(75, 53 + levelBase, 5);
				if (randomInRange(0, 100) < chance && (u.flags & 2) == 0) {
					Effect.activate(Effect.tryEnhUnit(sprites[103],
							0, u.screenX, u.screenY, 2, 300, 10, 1));
					u.flags |= 2;
					u.setSpeed(5);
					playSoundEffect(39, 1, false, false);
				}
			}
		}
	}

	/**
	 * Unlike resetHook, leaves the target's 0x100 flag, attackIsPlayer and attackFrame untouched.
	 */
	private static void clearHook(int channel) {
		attackState[channel] = 0;
		Effect.release(attackSprites[channel]);
		attackTargets[channel] = null;
		attackTargetIds[channel] = -1;
	}

	private static void resetHook(int id) {
		attackState[id] = 0;
		Effect.release(attackSprites[id]);
		if (attackTargets[id] != null) attackTargets[id].extraFlags &= ~0x100;
		attackTargets[id] = null;
		attackIsPlayer[id] = false;
		attackFrame[id] = 0;
		attackTargetIds[id] = -1;
	}

	private static void retractHook(int id) {

		// Release unit to allowed interaction again
		if (attackTargets[id] != null && attackTargets[id].mapIndex > -1) {
			// Determine if there are other units with the same map index
			int other = attackTargets[id].mapIndex;
			// Searches the other hooks for one in state 2 that holds the same map object. The loop
			// ends at 5 only if none is found.
			int iHook = 0;
			for (; iHook < 5; iHook++) {
				if (id == iHook || attackState[iHook] != 2 || attackTargets[iHook] == null
						|| attackTargets[iHook].mapIndex <= -1
						|| other != attackTargets[iHook].mapIndex) continue;
				break;

			}

			// If no other hook holds it, make the object collidable again
			if (iHook >= 5) {
				units[other].blockTimer = 0;
			}
		}

		// Go in retraction state
		Effect.setAnimation(attackSprites[id], 0, 20);
		attackState[id] = 4;
		attackFrame[id] = 0;
		// Saves the hook's current position as the start of the retraction, then drops the target
		// and clears its 0x100 flag.
		attackStartX[id] = Effect.getX(attackSprites[id]);
		attackEndY[id] = Effect.getY(attackSprites[id]);
		attackIsPlayer[id] = false;
		if (attackTargets[id] != null) {
			attackTargets[id].extraFlags &= ~0x100;
		}
		attackTargets[id] = null;
	}

	public static final void onHookHit(Unit u, int id) {
		// Only a hook in state 2 can hit. The box is the full size of frame 1 of sprite sheet 47,
		// and a hit moves the hook to state 3.
		if (attackState[id] == 2) {
			int halfW = (sprites[47].getFrameWidth(1) >> 1);
			int halfH = (sprites[47].getFrameHeight(1) >> 1);


			// Hook hit
			if (u.containsPoint(Effect.getX(attackSprites[id]) - halfW,
					Effect.getY(attackSprites[id]) - halfH,
					halfW << 1, halfH << 1)) {
				Unit.moveAlongPath(u, 0, false);
				Effect.setAnimation(attackSprites[id], 2, 30);
				attackState[id] = 3;
				short effect = getSpriteValue(75, 28, 5);
				accumulateMove(effect, 0);
				Effect.spawnEffect(effect, 3, 0, Effect.getX(attackSprites[id]), Effect.getY(attackSprites[id]), 1, false);

				// Disable this and related objectives
				u.extraFlags |= 0x8000;
				playSoundEffect(42, 1, false, false);

				hookHits++;
				totalHookHits++;
			}
		}
	}

	private static void initLevel() {
		// The aim starts centred horizontally, at 219 pixels down. Resetting ringTimer to 0 keeps
		// pickBubble from choosing kind 40 until it is set again.
		aimX = (screenWidth >> 1);
		// 16.16 fixed point y position
		aimY = 14352384;
		aimImage = sprites[39];
		aimFrame = 51;
		ringTimer = 0;
		aimReady = true;
		Unit.warned = false;
		ammo = initialAmmo;
		itemBonusTimer = getSpriteValue(3, 13, 3);
	}
}
