/*
 * Keeps the static state of a canvas-based game: a current mode, a main sprite driven by small
 * state machines, a 6 by 6 item grid, per-slot int data and a pool of actors. The three state
 * setters share spriteState and act only when the value changes, so repeating a state does
 * nothing. Each setter counts down hitsLeft whenever state 1000 is entered. Actors move between
 * idle (state 0, off screen) and active through activateRandomActor and resetActor, which keep
 * activeActorCount in step.
 */
import javax.microedition.lcdui.Canvas;

public final class GameWorld
extends Canvas
implements Renderable, Updatable, Tickable, Runnable
{
	public static int sharedValue;
	public static int selectedIndex;
	private static boolean primaryFlag;
	private static boolean secondaryFlag;
	private static boolean tertiaryFlag;
	private static boolean quaternaryFlag;
	private static int[] values;
	public static int sharedIndex;
	private static byte[] byteData;
	private static int[][] matrix;
	private static boolean enabled;
	static Actor[] actors;
	// -1 when no mode is active
	public static int currentMode;
	private static Sprite mainSprite;
	/**
	 * Shared by setOverlayState, setRebuiltState and setEffectState; whichever runs last decides
	 * how the next change is compared.
	 */
	private static int spriteState;
	private static Sprite overlaySprite;
	/**
	 * Drops by one on each change into state 1000; at zero or below the main sprite gets mode 68
	 * instead of 69.
	 */
	private static int hitsLeft;
	private static byte[] slotKeys;
	private static byte[] slotModes;
	private static int activeActorIndex;
	// Per row: x/y pairs for each of the 6 grid columns
	private static int[][] gridCoords;
	private static int[][] gridKinds;
	private static Item[][] gridItems;
	static final int effectY;
	private static Item modeTwoItem;
	// Four ints per slot
	static int[][] slotData;
	private static int activeActorCount;
	private static int spawnFlag;
	// 16.16 fixed point
	private static int spawnX;
	private static int spawnY;
	private static Item modeThreeItem;
	public static Item selectedItem;
	private static int effectTimer;
	private static int effectStep;
	public static SpriteSheet[] sheets;

	// Returns 1 when the selected index differs from the slot of the current mode, else 0
	private static int selectionMismatch() {
		if (currentMode == -1) {
			return 0;
		}
		int mode = currentMode;
		int slot = -1;
		// Takes the first slot whose mode byte equals the current mode; with no match slot stays
		// -1. The loop is bounded by slotKeys, so slotModes must be at least as long.
		for (int idx = 0; idx < slotKeys.length; idx++) {
			if (mode == slotModes[idx]) {
				slot = idx;
				break;
			}
		}
		int result;
		// Modes 0 to 2 use the same test; any other mode, for example 3, yields 0.
		switch (currentMode) {
			case 0:
				result = selectedIndex == slot ? 0 : 1;
				break;
			case 1:
				result = selectedIndex == slot ? 0 : 1;
				break;
			case 2:
				result = selectedIndex == slot ? 0 : 1;
				break;
			default:
				result = 0;
				break;
		}
		return result;
	}

	/**
	 * Mode 0 gives the active actor's item, modes 2 and 3 their stored items, and every other
	 * mode, including 1 and -1, gives null.
	 */
	private static Item currentItem() {
		Item item;
		switch (currentMode) {
			case 0:
				{
					Item actorItem;
					if (activeActorIndex > -1 && actors[activeActorIndex].item != null) {
						// Reading the mode 0 item also clears bit 4 of its flags, so this lookup
						// has a side effect.
						actors[activeActorIndex].item.flags &= ~4;
						actorItem = actors[activeActorIndex].item;
					} else {
						actorItem = null;
					}
					item = actorItem;
					break;
				}
			case 2:
				item = modeTwoItem;
				break;
			case 3:
				item = modeThreeItem;
				break;
			default:
				item = null;
				break;
		}
		return item;
	}

	/**
	 * Only a real change runs the switch; state 0 and unlisted states just record the new value.
	 */
	private static void setOverlayState(int newState) {
		int oldState = spriteState;
		spriteState = newState;
		if (oldState != spriteState) {
			switch (spriteState) {
				case 0:
					return;
				case 1:
					Sprite.setAnimation(overlaySprite, 16, 20);
					Sprite.setAnimation(mainSprite, 15, 20);
					Sprite.setMode(mainSprite, 69);
					break;
				case 1000:
					hitsLeft--;
					Sprite.setAnimation(overlaySprite, 14, 30);
					Sprite.setAnimation(mainSprite, 13, 30);
					if (hitsLeft <= 0) {
						Sprite.setMode(mainSprite, 68);
						return;
					}
					Sprite.setMode(mainSprite, 69);
					return;
				case 1001:
					Sprite.setAnimation(overlaySprite, 18, 30);
					Sprite.setAnimation(mainSprite, 17, 30);
					Sprite.setMode(mainSprite, 69);
					Sprite.restart(mainSprite);
					playEffect(50);
					return;
				case 1002:
					Sprite.setAnimation(overlaySprite, 16, 30);
					Sprite.setAnimation(mainSprite, 15, 30);
					Sprite.setMode(mainSprite, 69);
					return;
				default:
					break;
			}
		}
	}

	// Some states replace the main sprite with a new one at the same position
	private static void setRebuiltState(int newState) {
		int oldState = spriteState;
		spriteState = newState;
		if (oldState != spriteState) {
			switch (spriteState) {
				case 0:
					Sprite.setAnimation(mainSprite, 0, 20);
					return;
				case 1:
					{
						// The old sprite is hidden, not reused, and its position is read before
						// mainSprite is reassigned so the replacement appears at the same spot.
						Sprite.setVisible(mainSprite, false);
						int x = Sprite.getX(mainSprite);
						int y = Sprite.getY(mainSprite);
						Sprite.setMode(mainSprite = Sprite.create(sheets[102], 0, x, y, 3, 300, 20, 1), 69);
						break;
					}
				case 1000:
					hitsLeft--;
					Sprite.setAnimation(mainSprite, 6, 30);
					if (hitsLeft <= 0) {
						Sprite.setMode(mainSprite, 68);
						return;
					}
					Sprite.setMode(mainSprite, 69);
					return;
				case 1001:
					{
						Sprite.setVisible(mainSprite, false);
						int x = Sprite.getX(mainSprite);
						int y = Sprite.getY(mainSprite);
						Sprite.setMode(mainSprite = Sprite.create(sheets[102], 0, x, y, 4, 300, 20, 1), 69);
						Sprite.restart(mainSprite);
						playEffect(50);
						return;
					}
				case 1002:
					{
						Sprite.setVisible(mainSprite, false);
						int x = Sprite.getX(mainSprite);
						int y = Sprite.getY(mainSprite);
						// Unlike state 1, this replacement is restarted before its mode is set.
						Sprite.restart(mainSprite = Sprite.create(sheets[102], 0, x, y, 3, 300, 20, 1));
						Sprite.setMode(mainSprite, 69);
						return;
					}
				default:
					break;
			}
		}
	}

	/**
	 * Compares exact coordinates against all 36 cells, and every matching cell receives the item.
	 * With no match the grid is unchanged. Passing false for storeKind keeps the cell's earlier
	 * kind, and item must be non-null when it is true.
	 */
	public static final void placeOnGrid(int x, int y, Item item, boolean storeKind) {
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 6; col++) {
				if (x == gridCoords[row][col * 2] && y == gridCoords[row][col * 2 + 1]) {
					if (storeKind) {
						gridKinds[row][col] = item.kind;
					}
					gridItems[row][col] = item;
				}
			}
		}
	}

	/**
	 * Each slot takes four consecutive ints starting at slot times 4, so slot 2 writes indices 8
	 * to 11. The fourth int is always reset to 0.
	 */
	public static final void setSlotData(int group, int slot, int first, int second, int third) {
		slotData[group][slot << 2] = first;
		slotData[group][(slot << 2) + 1] = second;
		slotData[group][(slot << 2) + 2] = third;
		slotData[group][(slot << 2) + 3] = 0;
	}

	private static void setEffectState(int newState) {
		int oldState = spriteState;
		spriteState = newState;
		if (oldState != spriteState) {
			switch (spriteState) {
				case 0:
					return;
				case 1:
					break;
				case 2:
					Sprite.setAnimation(mainSprite, 3, 30);
					Sprite.setNextAnimation(mainSprite, 0, 20);
					playEffect(40);
					return;
				case 1000:
					hitsLeft--;
					Sprite.setAnimation(mainSprite, 3, 30);
					if (hitsLeft <= 0) {
						Sprite.setMode(mainSprite, 68);
						return;
					}
					Sprite.setMode(mainSprite, 69);
					return;
				case 1001:
					{
						Sprite.setAnimation(mainSprite, 4, 30);
						Sprite.setMode(mainSprite, 69);
						Sprite.restart(mainSprite);
						SpriteSheet leftSheet = sheets[30];
						int leftFrame;
						// selectedIndex 3 gives frame 2, 4 gives frame 1 and anything else frame
						// 0. The same choice is repeated for the second sprite.
						switch (selectedIndex) {
							case 3:
								leftFrame = 2;
								break;
							case 4:
								leftFrame = 1;
								break;
							default:
								leftFrame = 0;
								break;
						}
						Sprite.spawn(leftSheet, leftFrame, 180, effectY, 1, 100, 10, 10, 70);
						SpriteSheet rightSheet = sheets[30];
						int rightFrame;
						switch (selectedIndex) {
							case 3:
								rightFrame = 2;
								break;
							case 4:
								rightFrame = 1;
								break;
							default:
								rightFrame = 0;
								break;
						}
						Sprite.create(rightSheet, rightFrame, 0, effectY, 1, 100, 10, 10);
						playEffect(50);
						break;
					}
				case 1002:
					Sprite.setAnimation(mainSprite, 0, 30);
					Sprite.restart(mainSprite);
					Sprite.setMode(mainSprite, 69);
					break;
				default:
					return;
			}
			// Only states 1, 1001 and 1002 break out to here and arm the timer at 50 with step 1;
			// the paths that return leave it untouched.
			effectTimer = 50;
			effectStep = 1;
		}
	}

	// Moves the actor back off screen and marks it idle
	private static void resetActor(int actorIndex) {
		Actor actor;
		(actor = actors[actorIndex]).y = 4587520;
		// Each actor gets its own off-screen x, 300 pixels further left per index; actor 1 goes to
		// -600, stored shifted into 16.16 form.
		actor.x = -300 - actorIndex * 300 << 16;
		Sprite.setPosition(actor.sprite, -300 - actorIndex * 300, 140);
		actor.state = 0;
		actor.active = false;
		// The guard keeps the count from going below zero when an actor that is already idle is
		// reset.
		if (activeActorCount > 0) {
			activeActorCount--;
		}
	}

	// Picks one idle actor at random and brings it into play
	private static void activateRandomActor() {
		Actor[] idle = new Actor[4];
		int count = 0;
		// Only the first four actor slots are scanned, and null entries are skipped.
		for (int idx = 0; idx < 4; idx++) {
			Actor candidate;
			if ((candidate = actors[idx]) != null && candidate.state == 0) {
				idle[count++] = candidate;
			}
		}
		Actor actor;
		// With no idle actor the method returns and nothing changes.
		if ((actor = count == 0 ? null : idle[randomBetween(0, count)]) == null) {
			return;
		}
		if (mainSprite != null) {
			// Shifting right by 16 turns the 16.16 spawn point into whole pixels for the sprite.
			Sprite.setPosition(mainSprite, spawnX >> 16, spawnY >> 16);
		}
		actor.x = -3276800;
		// State 1 takes the actor out of the idle pool until resetActor sets it back to 0.
		actor.state = 1;
		actor.active = true;
		spawnFlag = 1;
		activeActorCount++;
	}
}
