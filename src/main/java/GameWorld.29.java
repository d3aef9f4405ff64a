/*
 * Runs a board scene's level setup and per-frame bookkeeping, all held in static fields on one
 * canvas. loadLevelObjects parses a level's record stream in two passes: the first marks and loads
 * the sprite sheets the level needs, and the second builds tile, prop and shape effects.
 * releaseLevelSprites undoes that work. loadTriggers fills up to five trigger slots from a data
 * stream, and updateTriggerFlags turns the current game state into a condition bit mask with
 * rising and falling edges. initCharacters must run before resetCharacters, because it supplies
 * the sheets and marker position that the character, partner and marker effects are built from;
 * releaseCharacters frees them. processPendingUnits and shuffleNeighbours act on flagged units of
 * a six-neighbour board.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class GameWorld extends Canvas implements Renderable,
        Updatable, Tickable, Runnable {
    private static int valueList[];
    /**
     * Shared read cursor into the byte array being parsed; loadLevelObjects resets it to zero
     * before each pass and relies on readShort advancing it.
     */
    private static int readOffset;
    public static int status;
    private static byte rawBytes[];
    private static int indexList[];
    private static String labelText;
    private static int pendingCount;
    private static byte dataBytes[];
    public static int viewMode;
    public static int gameState;
    /**
     * Indexes 0 to 4 feed updateTriggerFlags: the counter interval, two idle limits, and the two
     * timer periods, where a period of zero or less turns that timer off.
     */
    private static int triggerThresholds[];
    public static int playMode;
    public static int selection;
    public static int subState;
    private static int inputState;
    private static int firstTimer;
    private static int secondTimer;
    public static int stepCount;
    public static int verticalOffset;
    private static String statusText;
    private static boolean readyFlag;
    public static int overlayCount;
    private static int cellTable[][];
    private static byte byteTables[][];
    public static final int colorTable[];
    private static boolean holdFlag;
    private static int leftKeys[];
    private static int rightKeys[];
    private static boolean skipFlag;
    /**
     * Indexed by Unit.selected.objectIndex in updateTriggerFlags, whose counter sets condition bit
     * 0x10.
     */
    static LevelObject units[];
    public static int sceneMode;
    private static boolean lockFlag;
    private static int frameTable[][];
    private static boolean dirtyFlag;
    private static boolean resumeFlag;
    private static boolean fadeFlag;
    private static boolean waitFlag;
    private static boolean endFlag;
    private static int idleTicks;
    private static int characterTimer;
    private static int layoutTable[][];
    /**
     * Parallel trigger columns, one per field of a trigger record; loadTriggers fills them up to
     * slot four and triggerCount holds how many are in use.
     */
    private static int triggerActions[];
    private static int triggerConditions[];
    private static int triggerValues[];
    private static int triggerTargets[];
    private static int triggerParams[];
    private static int triggerOptions[];
    private static int triggerCount;
    /**
     * Bits that went from clear to set (risenConditions) or set to clear (fallenConditions);
     * updateTriggerFlags only ORs into them, so an edge stays recorded across later calls in this
     * code.
     */
    private static int currentConditions;
    private static int risenConditions;
    private static int fallenConditions;
    private static int previousConditions;
    /**
     * Timer bits 0x200 and 0x800 stay here once their timer has fired, so the bits remain in
     * currentConditions on later calls.
     */
    private static int latchedConditions;
    private static SpriteSheet characterSheet;
    private static Effect characterEffect;
    private static int characterStep;
    private static int characterX;
    private static int characterY;
    private static int characterTop;
    private static SpriteSheet partnerSheet;
    private static Effect partnerEffect;
    private static int partnerAnimation;
    private static int partnerX;
    private static int partnerY;
    private static int partnerTop;
    private static Effect characterBackEffect;
    private static Effect characterFrontEffect;
    public static Effect assistantEffect;
    private static int assistantState;
    private static int assistantIndex;
    static int assistantChoice;
    private static Effect assistantShadowEffect;
    private static SpriteSheet markerSheet;
    private static Effect markerEffect;
    private static int markerX;
    private static int markerY;
    private static int markerTop;
    private static Effect tileEffects[];
    private static Effect propEffects[];
    private static Effect extraEffects[];
    private static Effect shapeEffects[];
    /**
     * Per sprite slot, true when loadLevelObjects marked the sheet as level-owned; slot 87 is
     * never marked because it holds the shared frame sheet.
     */
    private static boolean spriteLoaded[];
    /**
     * Per level sheet (slot minus 79), the second argument passed to loadSpriteSheet, built as 1
     * shifted left by the record's frame field; the default is 1.
     */
    private static int spriteFrame[];
    private static Effect frameEffect;
    private static Effect frameOverlayEffect;
    private static Effect panelEffect;
    private static Effect barEffect;
    private static Effect meterEffect;
    private static Effect badgeEffect;
    private static Effect popupEffect;
    private static Effect bannerEffect;
    private static Effect hintEffect;
    private static Effect iconEffects[];
    private static String overlayText;
    private static int countdown;
    private static int countdownStep;
    private static int candidateKinds[];
    private static int preferredKinds[];
    private static int assignedKinds[];
    private static int kindCounts[];
    private static SpriteSheet bonusSheet;
    private static Effect bonusEffect;
    private static Effect bonusShadowEffect;
    private static Effect frameBackEffect;
    static final int sequenceTable[];
    public static SpriteSheet sprites[];
    private static InputStream resourceStream;

    /**
     * Reads a trigger count followed by seven ints per record, in the order condition, repeat,
     * value, target, param, option, action, and stores each record repeat times. A count of five
     * or more is clamped to five. Once all five slots are used, further copies are dropped, but
     * the repeat loop keeps counting down. An exception stops parsing and keeps the slots already
     * written; the flags are refreshed either way.
     */
    private static void loadTriggers(byte data[]) {
        triggerCount = 0;
        try {
            int total = readInt(data);
            new StringBuffer().append("Total triggers ").append(total).toString();
            if (total >= 5) {
                new StringBuffer().append("count ").append(total).toString();
                String message = "Serious error: Trigger count exceeds maximum...";
                total = 5;
            }
            // Post-decrement runs the body exactly total times, and not at all for zero or a
            // negative count.
            while (total-- > 0) {
                int condition = readInt(data);
                int repeat = readInt(data);
                int value = readInt(data);
                int target = readInt(data);
                int param = readInt(data);
                int option = readInt(data);
                int action = readInt(data);
                // each trigger record may be registered several times
                while (repeat-- > 0) {
                    // Skipping rather than breaking still consumes the rest of this record's
                    // repeat count, so the stream stays aligned for the next record.
                    if (triggerCount >= 5) {
                        String message = "Maximum number of triggers exceeded.";
                        continue;
                    }
                    triggerActions[triggerCount] = action;
                    triggerConditions[triggerCount] = condition;
                    triggerValues[triggerCount] = value;
                    triggerTargets[triggerCount] = target;
                    triggerParams[triggerCount] = param;
                    triggerOptions[triggerCount] = option;
                    triggerCount++;
                }
            }
        } catch (Exception _ex) {
        }
        // Runs even after a parse failure, so the condition masks reflect the state at load time.
        updateTriggerFlags();
    }

    // Rebuilds the condition bit mask and records which bits were set or cleared since the last call.
    private static void updateTriggerFlags() {
        // Saving the old mask first is what makes edge detection possible at the end of this
        // method.
        previousConditions = currentConditions;
        currentConditions = 0;
        if (inputState == 1) {
            currentConditions |= 1;
        }
        if (isMainCharacterReady()) {
            currentConditions |= 2;
        }
        // Bit 4 means the partner is back on its idle animation (partnerAnimation, set to 19 by
        // resetCharacters).
        if (partnerEffect != null && Effect.getAnimation(partnerEffect) == partnerAnimation) {
            currentConditions |= 4;
        }
        if (Unit.triggered) {
            currentConditions |= 8;
        }
        // Example: with an interval of 4, the selected unit's counter sets bit 0x10 at values 4,
        // 8, 12 and so on, but never at 0.
        int interval = triggerThresholds[0];
        short counter;
        if (Unit.selected != null && Unit.selected.objectIndex >= 0
                && (counter = units[Unit.selected.objectIndex].counter) > 0 && counter % interval == 0) {
            currentConditions |= 0x10;
        }
        if (Unit.busy && stepCount < 17) {
            currentConditions |= 0x20;
        }
        if (Unit.phase == 1) {
            currentConditions |= 0x40;
        }
        // The idle bits 0x80 and 0x100 are never raised while playMode is 2.
        if (playMode != 2) {
            if (idleTicks > triggerThresholds[1]) {
                currentConditions |= 0x80;
            }
            if (idleTicks > triggerThresholds[2]) {
                currentConditions |= 0x100;
            }
        }
        if (triggerThresholds[3] > 0) {
            // When the timer passes its period, it latches 0x200, raises 0x400 for this call only
            // as a one-call pulse, and restarts from zero; later calls keep only the latched
            // 0x200.
            if (firstTimer > triggerThresholds[3]) {
                latchedConditions |= 0x200;
                currentConditions |= 0x200 | 0x400;
                firstTimer = 0;
            } else if ((latchedConditions & 0x200) != 0) {
                currentConditions |= 0x200;
            }
        }
        if (triggerThresholds[4] > 0) {
            if (secondTimer > triggerThresholds[4]) {
                latchedConditions |= 0x800;
                currentConditions |= 0x800 | 0x1000;
                secondTimer = 0;
            } else if ((latchedConditions & 0x800) != 0) {
                currentConditions |= 0x800;
            }
        }
        // XOR keeps the bits that differ; masking with the new or the old mask splits them into
        // rises and falls. Example: previous 0b0011 and current 0b0110 give XOR 0b0101, so 0b0100
        // rises and 0b0001 falls.
        risenConditions |= (previousConditions ^ currentConditions) & currentConditions;
        fallenConditions |= (previousConditions ^ currentConditions) & previousConditions;
    }

    /**
     * Picks the character, partner and marker sheets only when unset, so sheets already assigned
     * survive, then reads positions from layout table 10 when gameState is 99 and from table 3
     * otherwise. Entries 1, 3 and 2 are the character, partner and marker, with field 2 as x and
     * field 3 as y. Each top is the y minus verticalOffset, and y is rebuilt as top plus offset,
     * so it equals the raw value. Example: y 120 with offset 20 gives top 100 and y 120.
     */
    private static void initCharacters() {
        if (characterSheet == null) {
            characterSheet = sprites[18];
        }
        if (partnerSheet == null) {
            partnerSheet = sprites[17];
        }
        if (markerSheet == null) {
            markerSheet = sprites[40];
        }
        setAssistantState(0);
        if (gameState == 99) {
            characterTop = getSpriteValue(10, 1, 3) - verticalOffset;
            characterX = getSpriteValue(10, 1, 2);
            characterY = characterTop + verticalOffset;
            partnerTop = getSpriteValue(10, 3, 3) - verticalOffset;
            partnerX = getSpriteValue(10, 3, 2);
            partnerY = partnerTop + verticalOffset;
            markerTop = getSpriteValue(10, 2, 3) - verticalOffset;
            markerX = getSpriteValue(10, 2, 2);
            markerY = markerTop + verticalOffset;
            return;
        }
        characterTop = getSpriteValue(3, 1, 3) - verticalOffset;
        characterX = getSpriteValue(3, 1, 2);
        characterY = characterTop + verticalOffset;
        partnerTop = getSpriteValue(3, 3, 3) - verticalOffset;
        partnerX = getSpriteValue(3, 3, 2);
        partnerY = partnerTop + verticalOffset;
        markerTop = getSpriteValue(3, 2, 3) - verticalOffset;
        markerX = getSpriteValue(3, 2, 2);
        markerY = markerTop + verticalOffset;
    }

    /**
     * Rebuilds the three-layer character, the partner and the marker from the sheets chosen in
     * initCharacters, releasing any earlier character and partner effects first so that no
     * duplicates stay alive. Going by the sixth argument, the layers sit at 300 (back), 400
     * (partner), 410 (body) and 500 (front), so the partner draws between the back layer and the
     * body.
     */
    private static void resetCharacters() {
        String trace = "ResetCharacters()";
        characterStep = 0;
        if (characterEffect != null) {
            Effect.release(characterEffect);
            characterEffect = null;
        }
        if (characterBackEffect != null) {
            Effect.release(characterBackEffect);
            characterBackEffect = null;
        }
        if (characterFrontEffect != null) {
            Effect.release(characterFrontEffect);
            characterFrontEffect = null;
        }
        characterBackEffect = Effect.create(sprites[104], 0, 0, 0, 0, 300, 20, 1);
        characterEffect = Effect.createCharacter(characterSheet, 0, 0, 0, 0, 410, 20, 1);
        characterFrontEffect = Effect.create(sprites[104], 0, 0, 0, 1, 500, 20, 1);
        // Starts all three character layers on animation 0, which isMainCharacterReady treats as
        // idle.
        setCharacterAnimation(0, 20);
        partnerAnimation = 19;
        if (partnerEffect != null) {
            Effect.release(partnerEffect);
        }
        // The partner starts on and returns to partnerAnimation 19; updateTriggerFlags compares
        // against this value for bit 4.
        Effect.setAnimation(partnerEffect = Effect.createCharacter(partnerSheet, 0, 0, 0, partnerAnimation, 400, 20, 1),
                partnerAnimation, 20);
        if (markerEffect != null) {
            Effect.release(markerEffect);
        }
        markerEffect = Effect.create(markerSheet, 0, markerX, markerY, 0, 300, 20, 1);
        setAssistantState(0);
        characterTimer = 0;
    }

    /**
     * Only the sheet references are cleared here; the SpriteSheet objects stay in the sprites
     * array, so initCharacters can pick them up again.
     */
    private static void releaseCharacters() {
        characterSheet = null;
        partnerSheet = null;
        Effect.release(characterEffect);
        characterEffect = null;
        Effect.release(partnerEffect);
        partnerEffect = null;
        Effect.release(characterBackEffect);
        characterBackEffect = null;
        Effect.release(characterFrontEffect);
        characterFrontEffect = null;
        markerSheet = null;
        Effect.release(markerEffect);
        markerEffect = null;
        bonusSheet = null;
        Effect.release(bonusEffect);
        bonusEffect = null;
        Effect.release(bonusShadowEffect);
        bonusShadowEffect = null;
        setAssistantState(0);
    }

    /**
     * Plays character animation 1 once and then returns to idle 0, with the body effect given
     * delay 25 and repeat mode 1. The partner plays 17 and then returns to its idle animation.
     */
    private static void playCharacterTransition() {
        chainCharacterAnimation(1, 30, 0, 20);
        Effect effect;
        if ((effect = characterEffect) != null) {
            effect.delay = 25;
            effect.repeatMode = 1;
        }
        Effect.playAnimation(partnerEffect, 17, 30, partnerAnimation, 20, 0);
    }

    /**
     * The partner plays 21, and all three character layers play 15, before both fall back to idle.
     * Only the body effect gets a follow-up animation here; the back and front layers receive none
     * in this method.
     */
    public static final void playCharacterOutro() {
        Effect.setAnimation(partnerEffect, 21, 30);
        Effect.setNextAnimation(partnerEffect, partnerAnimation, 20);
        setCharacterAnimation(15, 30);
        Effect.setNextAnimation(characterEffect, 0, 20);
    }

    /**
     * True for body animations 0, 5, 10, 14 and 15, which is what sets condition bit 2 in
     * updateTriggerFlags; it is false whenever the body effect does not exist.
     */
    private static boolean isMainCharacterReady() {
        if (characterEffect != null
                && (Effect.getAnimation(characterEffect) == 0 || Effect.getAnimation(characterEffect) == 10
                        || Effect.getAnimation(characterEffect) == 14 || Effect.getAnimation(characterEffect) == 5
                        || Effect.getAnimation(characterEffect) == 15)) {
            return true;
        }
        return false;
    }

    // The back and front layers use the animations at 2n and 2n+1.
    private static void setCharacterAnimation(int animation, int speed) {
        // Example: animation 15 puts the back layer on 30 and the front layer on 31.
        Effect.setAnimation(characterBackEffect, animation * 2, speed);
        Effect.setAnimation(characterEffect, animation, speed);
        Effect.setAnimation(characterFrontEffect, animation * 2 + 1, speed);
    }

    /**
     * Like setCharacterAnimation, but each layer plays once and then moves to the follow-up
     * animation at the same 2n and 2n+1 mapping. The body waits 25 before starting only if it is
     * already on animation 1; the back and front layers start at once.
     */
    private static void chainCharacterAnimation(int animation, int speed, int nextAnimation, int nextSpeed) {
        int delay = 0;
        if (Effect.getAnimation(characterEffect) == 1) {
            delay = 25;
        }
        Effect.playAnimation(characterBackEffect, animation * 2, speed, nextAnimation * 2, nextSpeed, 0);
        Effect.playAnimation(characterEffect, animation, speed, nextAnimation, nextSpeed, delay);
        Effect.playAnimation(characterFrontEffect, animation * 2 + 1, speed, nextAnimation * 2 + 1, nextSpeed, 0);
    }

    /**
     * State 0 frees the assistant and its shadow and resets the choice and index to 1. State 1
     * sets the pair to animations 10 and 24 and commits the pending choice. State 2 sets them to 7
     * and 21 and draws a new choice. State 3 sets them to 9 and 23 at speed 30. Other values do
     * nothing.
     */
    private static void setAssistantState(int state) {
        switch (state) {
            case 0:
                Effect.release(assistantEffect);
                assistantEffect = null;
                assistantChoice = 1;
                assistantIndex = 1;
                assistantState = 0;
                Effect.release(assistantShadowEffect);
                assistantShadowEffect = null;
                return;
            case 1:
                random(2000, 5000);
                Effect.setAnimation(assistantEffect, 10, 20);
                Effect.setAnimation(assistantShadowEffect, 24, 20);
                assistantState = 1;
                assistantIndex = assistantChoice;
                return;
            case 2:
                Effect.setAnimation(assistantEffect, 7, 20);
                Effect.setAnimation(assistantShadowEffect, 21, 20);
                // Adds an offset of at least one and wraps around sequenceTable's length. Example:
                // length 4, index 1 and offset 2 give choice 3. If random's upper bound is
                // exclusive, as its use as an index in shuffleNeighbours implies, the new choice
                // always differs from the current index.
                assistantChoice = (assistantIndex + random(1, sequenceTable.length)) % sequenceTable.length;
                // face the side of the pressed direction
                if (!isKeyPressed(12) && !isKeyPressed(4) && (!isInputActive(0) || !isAnyKeyPressed(leftKeys))) {
                    if (isKeyPressed(10) || isKeyPressed(3) || isInputActive(0) && isAnyKeyPressed(rightKeys)) {
                        Effect.setFlipped(assistantEffect, false);
                        Effect.setFlipped(assistantShadowEffect, false);
                    }
                } else {
                    Effect.setFlipped(assistantEffect, true);
                    Effect.setFlipped(assistantShadowEffect, true);
                }
                assistantState = 2;
                return;
            case 3:
                Effect.setAnimation(assistantEffect, 9, 30);
                Effect.setAnimation(assistantShadowEffect, 23, 30);
                assistantState = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Spawns effect id at the centre of layout table 3, entry 57: x plus half of field 5, and y
     * plus half of field 6. Example: x 40 and a field-5 value of 100 give 90.
     */
    static final void spawnCenteredEffect(int id) {
        Effect.spawn(id, 3, 0, getSpriteValue(3, 57, 2) + (getSpriteValue(3, 57, 5) >> 1),
                getSpriteValue(3, 57, 3) + (getSpriteValue(3, 57, 6) >> 1), 1, false, 100);
    }

    /**
     * Drops every level-owned sheet and frees all level effects. It must follow a loadLevelObjects
     * call, because it reads the effect arrays' lengths and leaves them null afterwards.
     */
    private static void releaseLevelSprites() {
        for (int i = 0; i < 107; i++) {
            if (spriteLoaded[i]) {
                // Slot 87 holds the shared frame sheet, which loadLevelObjects loads only once, so
                // it is unmarked but kept.
                if (i != 87) {
                    sprites[i] = null;
                }
                spriteLoaded[i] = false;
            }
        }
        for (int i = 0; i < 21; i++) {
            spriteFrame[i] = 1;
        }
        for (int i = 0; i < tileEffects.length; i++) {
            Effect.release(tileEffects[i]);
            tileEffects[i] = null;
        }
        tileEffects = null;
        for (int i = 0; i < propEffects.length; i++) {
            Effect.release(propEffects[i]);
            propEffects[i] = null;
        }
        propEffects = null;
        for (int i = 0; i < extraEffects.length; i++) {
            Effect.release(extraEffects[i]);
            extraEffects[i] = null;
        }
        extraEffects = null;
        for (int i = 0; i < shapeEffects.length; i++) {
            Effect.release(shapeEffects[i]);
            shapeEffects[i] = null;
        }
        shapeEffects = null;
        Effect.release(frameEffect);
        frameEffect = null;
        Effect.release(frameOverlayEffect);
        frameOverlayEffect = null;
    }

    /**
     * Loads the shared frame sheet once, then reads the level's record stream from resource /11.
     * Every record starts with a type byte and x and y shorts. Type 1 (tile) and type 2 (prop) add
     * sheet, animation and frame shorts; type 4 (shape) adds width, height, fill and border
     * palette indexes. With keepSprites false, the old level sheets are dropped and the marked
     * ones reloaded from /12; with it true, the sheets already in memory are reused.
     */
    private static void loadLevelObjects(boolean keepSprites, int levelIndex) {
        if (sprites[87] == null) {
            openResource("/12");
            sprites[87] = loadSpriteSheet(8, 1, 0, 0);
            closeResource();
        }
        // Lazily created so that the first call works without setup; later calls reuse the arrays.
        if (spriteLoaded == null) {
            spriteLoaded = new boolean[107];
            for (int i = 0; i < 107; i++) {
                spriteLoaded[i] = false;
            }
        }
        if (spriteFrame == null) {
            spriteFrame = new int[21];
            for (int i = 0; i < 21; i++) {
                spriteFrame[i] = 1;
            }
        }
        if (!keepSprites) {
            for (int i = 0; i < 107; i++) {
                if (spriteLoaded[i]) {
                    sprites[i] = null;
                    spriteLoaded[i] = false;
                }
            }
        }
        openResource("/11");
        byte data[] = loadLevelData(levelIndex);
        closeResource();
        int tileCount = 0;
        int propCount = 0;
        int shapeCount = 0;
        if (tileEffects != null) {
            for (int i = 0; i < tileEffects.length; i++) {
                Effect.release(tileEffects[i]);
                tileEffects[i] = null;
            }
        }
        if (propEffects != null) {
            for (int i = 0; i < propEffects.length; i++) {
                Effect.release(propEffects[i]);
                propEffects[i] = null;
            }
        }
        if (extraEffects != null) {
            for (int i = 0; i < extraEffects.length; i++) {
                Effect.release(extraEffects[i]);
                extraEffects[i] = null;
            }
        }
        if (shapeEffects != null) {
            for (int i = 0; i < shapeEffects.length; i++) {
                Effect.release(shapeEffects[i]);
                shapeEffects[i] = null;
            }
        }
        tileEffects = null;
        propEffects = null;
        extraEffects = null;
        shapeEffects = null;
        // first pass: count the records and mark the sprite sheets they need
        readOffset = 0;
        // Any other type consumes only its five header bytes, so the stream stays aligned only
        // when those types carry no extra fields.
        while (readOffset < data.length) {
            int type = data[readOffset++] & 0xff;
            readShort(data);
            readShort(data);
            if (type == 1) {
                short sheet = readShort(data);
                readShort(data);
                // Example: a frame field of 2 stores 4 as that sheet's load argument. A later
                // record using the same sheet overwrites it.
                int frame = 1 << readShort(data);
                // Sheet numbers map to sprite slots 79 and up; sheet 8 lands on slot 87, the
                // shared frame sheet, which is never marked or reloaded.
                if (sheet + 79 != 87) {
                    spriteLoaded[sheet + 79] = true;
                    spriteFrame[sheet] = frame;
                }
                tileCount++;
                continue;
            }
            if (type == 2) {
                short sheet = readShort(data);
                readShort(data);
                readShort(data);
                if (sheet + 79 != 87) {
                    spriteLoaded[sheet + 79] = true;
                }
                propCount++;
                continue;
            }
            if (type == 4) {
                readShort(data);
                readShort(data);
                readShort(data);
                readShort(data);
                shapeCount++;
            }
        }
        if (!keepSprites) {
            openResource("/12");
            for (int i = 0; i < 21; i++) {
                // Covers slots 79 to 99, the 21 level sheets that spriteFrame also tracks.
                if (spriteLoaded[i + 79]) {
                    sprites[i + 79] = loadSpriteSheet(i, spriteFrame[i], 0, 0);
                }
            }
            closeResource();
        }
        tileEffects = new Effect[tileCount];
        propEffects = new Effect[propCount];
        // Always empty; nothing in this method writes prop records of any other kind into it.
        extraEffects = new Effect[0];
        shapeEffects = new Effect[shapeCount];
        int tileIndex = 0;
        int propIndex = 0;
        int shapeIndex = 0;
        // second pass: create the effects, layered in record order
        readOffset = 0;
        // Counts every record, including unknown types, so each effect's layer is its record's
        // position plus one and later records stack above earlier ones.
        int layer = 0;
        while (readOffset < data.length) {
            int type = data[readOffset++] & 0xff;
            short x = readShort(data);
            short y = readShort(data);
            if (type == 1) {
                short sheet = readShort(data);
                short animation = readShort(data);
                short frame = readShort(data);
                tileEffects[tileIndex] = Effect.create(sprites[sheet + 79], frame, x, y, animation, layer + 1, 20, 6);
                tileIndex++;
            } else if (type == 2) {
                short sheet = readShort(data);
                short animation = readShort(data);
                short frame = readShort(data);
                propEffects[propIndex] = Effect.create(sprites[sheet + 79], frame, x, y, animation, layer + 1, 20, 11);
                propIndex++;
            } else if (type == 4) {
                short width = readShort(data);
                short height = readShort(data);
                short fillColor = readShort(data);
                short borderColor = readShort(data);
                // Colours are indexes into Updatable.palette rather than raw values.
                shapeEffects[shapeIndex] = Effect.createShape(x, y, width, height, Updatable.palette[fillColor],
                        Updatable.palette[borderColor], 32, layer + 1, 6);
                shapeIndex++;
            }
            layer++;
        }
        if (frameEffect != null) {
            Effect.release(frameEffect);
        }
        // The frame sits at layer+1, one layer above the last record, and its overlay at layer+2
        // on top of it; the back frame stays at fixed layer 300.
        frameEffect = Effect.create(sprites[87], 1, 0, 0, 0, layer + 1, 20, 14);
        Effect.release(frameBackEffect);
        frameBackEffect = Effect.create(sprites[87], 0, 0, 0, 1, 300, 20, 10);
        if (frameOverlayEffect != null) {
            Effect.release(frameOverlayEffect);
        }
        frameOverlayEffect = Effect.create(sprites[87], 1, 0, 0, 4, layer + 2, 20, 14);
    }

    /**
     * Frees the popup, banner, hint and the three icons. Only hides the panel, bar, meter and
     * badge, so those effects stay alive and can be shown again. Also frees all 200 unit effect
     * slots and resets the overlay text and count.
     */
    private static void clearOverlays() {
        if (popupEffect != null) {
            Effect.release(popupEffect);
            popupEffect = null;
        }
        if (bannerEffect != null) {
            Effect.release(bannerEffect);
            bannerEffect = null;
        }
        Effect.hide(panelEffect);
        Effect.hide(barEffect);
        Effect.hide(meterEffect);
        Effect.hide(badgeEffect);
        if (hintEffect != null) {
            Effect.release(hintEffect);
            hintEffect = null;
        }
        for (int i = 0; i < 3; i++) {
            if (iconEffects[i] != null) {
                Effect.release(iconEffects[i]);
                iconEffects[i] = null;
            }
        }
        overlayText = null;
        overlayCount = 0;
        for (int i = 0; i < 200; i++) {
            if (Unit.effects[i] != null) {
                Effect.release(Unit.effects[i]);
                Unit.effects[i] = null;
            }
        }
    }

    /**
     * Arms a countdown of 5000 with step 5; isCountdownActive reports true until countdown drops
     * to zero or below.
     */
    public static void startCountdown() {
        countdown = 5000;
        countdownStep = 5;
    }

    public static boolean isCountdownActive() {
        if (countdown > 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles units that carry flag 0x2000 and lack extraFlags bit 1. Matchable units go to state
     * 3 and are refreshed. The listed special kinds are queued, transformed, shuffled or resolved.
     * The flag is cleared only on paths that reach the end of the block, so every path that
     * continues keeps the unit flagged.
     */
    private static void processPendingUnits() {
        int delayIndex = 0;
        for (int i = 0; i < Unit.unitCount; i++) {
            Unit unit;
            if (((unit = Unit.unitList[i]).flags & 0x2000) != 0 && (unit.extraFlags & 1) == 0) {
                if (unit.isMatchable()) {
                    unit.setState(3);
                    refreshUnit(unit);
                } else if (unit.kind == 40) {
                    if (unit.storedKind != 1) {
                        // Staggers the queued units by 3 per unit already queued this pass, giving
                        // delays 0, 3, 6 and so on.
                        Unit.queue(unit, delayIndex * 3, false);
                        delayIndex++;
                        continue;
                    }
                    // A kind-40 unit whose stored kind is 1 turns into kind 55. It is not queued
                    // in this pass, and its flag is cleared.
                    unit.kind = 55;
                } else {
                    if (unit.kind == 7 || unit.kind == 8 || unit.kind == 9 || unit.kind == 44 || unit.kind == 55) {
                        Unit.queue(unit, delayIndex * 3, false);
                        delayIndex++;
                        continue;
                    }
                    if (unit.kind == 10) {
                        // Restores a stored matchable kind (below 7) and marks it with 0x40000;
                        // the unit keeps its 0x2000 flag either way.
                        if (unit.storedKind < 7) {
                            unit.kind = unit.storedKind;
                            unit.extraFlags |= 0x40000;
                            unit.updateSprite(0);
                        }
                        continue;
                    }
                    if (unit.kind == 42) {
                        shuffleNeighbours(unit);
                        // Queued with no delay, and with true instead of false, after its
                        // neighbours have been reshuffled.
                        Unit.queue(unit, 0, true);
                        continue;
                    }
                    if (unit.kind == 41) {
                        Unit.queue(unit, delayIndex * 3, false);
                        delayIndex++;
                        continue;
                    }
                    if (unit.kind == 52) {
                        Unit.resolve(unit);
                        continue;
                    }
                }
                unit.flags &= ~0x2000;
            }
        }
    }

    // Reassigns the kinds of the six neighbours, preferring kinds that already group around each side.
    static final void shuffleNeighbours(Unit unit) {
        // For each side i, the neighbour there counts the matchable kinds on its own sides i-1, i
        // and i+1, wrapping from 5 to 0. A kind from 0 to 5 seen at least twice becomes that
        // side's preferred kind. Preferred kinds are then swapped into place among the neighbours'
        // current kinds. If nothing was swapped, the matchable neighbours' kinds are dealt back
        // out in random order instead.
        playSound(33, 1, false, false);
        for (int i = 0; i < 6; i++) {
            preferredKinds[i] = -1;
            assignedKinds[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            Unit neighbour;
            if ((neighbour = unit.neighbours[i]) != null) {
                preferredKinds[i] = -1;
                for (int k = 0; k < 7; k++) {
                    kindCounts[k] = 0;
                }
                for (int offset = -1; offset < 2; offset++) {
                    // Example: side 0 looks at sides 5, 0 and 1, and side 5 looks at 4, 5 and 0.
                    int side = i + offset < 0 ? 5 : i + offset;
                    if (side > 5) {
                        side = 0;
                    }
                    Unit adjacent;
                    if ((adjacent = neighbour.neighbours[side]) != null && adjacent.isMatchable()) {
                        // kindCounts has seven slots, so this relies on matchable kinds being
                        // below 7.
                        kindCounts[adjacent.kind]++;
                    }
                }
                int best = 0;
                for (int k = 0; k < 6; k++) {
                    // The strict greater-than keeps the lowest kind on a tie, and a kind seen only
                    // once is never preferred.
                    if (kindCounts[k] > 1 && kindCounts[k] > best) {
                        preferredKinds[i] = k;
                        best = kindCounts[k];
                    }
                }
                assignedKinds[i] = neighbour.kind;
            }
        }
        boolean swapped = false;
        for (int i = 0; i < 6; i++) {
            if (preferredKinds[i] != -1) {
                for (int k = 0; k < 6; k++) {
                    // Swaps with every slot holding the preferred kind, not only the first, so the
                    // slot order affects the final kinds.
                    if (preferredKinds[i] == assignedKinds[k]) {
                        int previous = assignedKinds[i];
                        assignedKinds[i] = preferredKinds[i];
                        assignedKinds[k] = previous;
                        swapped = true;
                    }
                }
            }
        }
        if (swapped) {
            // Writes back to every non-null neighbour, but a slot left out of all swaps still
            // holds its original kind.
            for (int i = 0; i < 6; i++) {
                Unit neighbour;
                if ((neighbour = unit.neighbours[i]) != null) {
                    neighbour.kind = assignedKinds[i];
                    neighbour.updateSprite(0);
                    neighbour.changed = true;
                }
            }
        } else {
            int candidates = 0;
            for (int i = 0; i < 6; i++) {
                Unit neighbour;
                if ((neighbour = unit.neighbours[i]) != null && neighbour.isMatchable()) {
                    candidateKinds[candidates] = neighbour.kind;
                    candidates++;
                }
            }
            for (int i = 0; i < 6; i++) {
                Unit neighbour;
                if ((neighbour = unit.neighbours[i]) != null && candidates > 0 && neighbour.isMatchable()) {
                    // Draws without replacement: the picked kind is removed by shifting the rest
                    // down. Example: [2, 5, 3] with pick 1 assigns 5 and leaves [2, 3].
                    int pick = random(0, candidates);
                    neighbour.kind = candidateKinds[pick];
                    neighbour.updateSprite(0);
                    neighbour.changed = true;
                    for (int k = pick; k < 5; k++) {
                        candidateKinds[k] = candidateKinds[k + 1];
                    }
                    candidates--;
                }
            }
        }
        if (sceneMode == 2) {
            triggerEvent(98);
        }
    }
}
