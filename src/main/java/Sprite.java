/**
 * Manages a fixed pool of 700 display objects: text labels, numbers, delayed command timers and
 * frame animations. Pool slots are created lazily in blocks of 10. An active sprite is linked into
 * one of 16 doubly linked layers, each kept in ascending sortKey order at insertion time. Each
 * frame, updateAll runs every layer except 7, 8, 11 and 14 through a per-state machine that counts
 * down timers, steps animations, queues commands on GameScreen and frees finished sprites.
 * drawBucket then renders one layer in list order. The spawn methods take a free slot, fill the
 * shared dst scratch array, call configure and link the sprite into its layer, so dst only holds
 * meaningful values during a single spawn call.
 */
final class Sprite {
    /**
     * Head of each layer's list; ascending sortKey means earlier entries are drawn first and end
     * up underneath later ones.
     */
    private static Sprite[] buckets = new Sprite[16];
    /**
     * While true, only sprites carrying flag 0x10 have their animation advanced.
     */
    static boolean paused = false;
    /**
     * Slots stay null until initSlots fills them; a slot whose state is -1 is free.
     */
    static Sprite[] allSprites = new Sprite[700];
    private static int[] dst = new int[8];
    /**
     * Track that a state-101 animation switches to on its last frame; nextState gives the mode it
     * then runs in.
     */
    private int targetId;
    private int nextState;
    /**
     * Number of busy slots skipped by the most recent acquireFree search.
     */
    private static int missCount = 0;
    private Sprite nextInBucket;
    private Sprite prevInBucket;
    /**
     * -1 means the sprite is linked into no layer.
     */
    private int bucketIndex = -1;
    private int state;
    /**
     * Mode used in state 100: 10 plays once and then frees the sprite, 20 holds and reports on the
     * last frame, 30 loops.
     */
    private int subState;

    //state = 4  文字标签
    //state = 9  数字
    //state = 7  计时结束后播放音效
    //state = 100  动画
    //state = 101  动画，播到最后一帧后切换到 targetId

    int x;
    int y;
    /**
     * Highest-order part of sortKey rather than a speed: labels and numbers use 1100, timers 0,
     * and animations take the caller's value.
     */
    private int velocity;
    /**
     * Draw position for labels and numbers; for labels, configure clamps it so the text stays
     * inside the screen.
     */
    private int screenX;
    private int screenY;
    /**
     * Bit 4 hides an animation when drawing, bit 8 stops it from advancing, and bit 0x10 lets it
     * advance while paused.
     */
    private int flags;
    /**
     * Millisecond countdown used by states 4, 7 and 9.
     */
    private int timer;
    /**
     * String id for labels; for state 9 the number itself, which draw prints in decimal.
     */
    int textId;
    private boolean fading;
    private int paletteIndex;
    /**
     * Milliseconds during which the animation is held; updateBucket lowers it by the elapsed time
     * and stops at 0.
     */
    private short cooldown;
    SoundEngine anim;
    /**
     * Command queued when a timer expires, or when an animation reaches frame pendingSoundId.
     */
    private int soundId;
    private int pendingSoundId;
    private int pendingArg;
    /**
     * Command queued when a label or number expires or an animation ends; 0 after a one-shot use.
     */
    private int sfxOnEnd;
    /**
     * Index into GameScreen.sprites selecting the font used for text.
     */
    private byte slot;

    /**
     * Layers 7, 8, 11 and 14 are skipped here, so sprites in them only change through a direct
     * updateBucket call.
     */
    static void updateAll() {
        for (int i = 0; i < 16; i++) {
            if (i != 7 && i != 11 && i != 14 && i != 8) {
                updateBucket(i);
            }
        }
    }

    /**
     * Walks one layer once, advancing animations and running each sprite's state handler; finished
     * sprites are unlinked during the walk.
     */
    static void updateBucket(int index) {
        Sprite sprite = buckets[index];
        Object prev = null;
        Sprite cur;
        for (; sprite != null; sprite = cur) {
            // The successor is saved before the handlers run, because deactivate and unlink clear
            // nextInBucket.
            cur = sprite.nextInBucket;
            Sprite current = sprite;
            // Advances only when the cooldown is over, flag 8 is clear, and the game is unpaused
            // or the sprite has flag 0x10; otherwise a running cooldown shrinks, e.g. 50 with 80
            // ms elapsed becomes 0 instead of -30.
            if (sprite.anim != null && current.cooldown == 0 && (current.flags & 8) == 0 && (!paused || paused && (current.flags & 0x10) != 0)) {
                current.anim.advance(BaseCanvas.elapsedMillis);
            } else if (current.cooldown != 0) {
                current.cooldown = (short) (current.cooldown - BaseCanvas.elapsedMillis > 0 ? current.cooldown - BaseCanvas.elapsedMillis : 0);
            }

            switch (current.state) {
                // A sprite freed without being unlinked is removed from the layer here.
                case -1:
                    current.unlink();
                    break;
                case 4:
                    current.timer -= BaseCanvas.elapsedMillis;
                    if (current.fading) {
                        // A fading label rises by elapsed/16 pixels, e.g. 4 pixels for a 64 ms
                        // frame.
                        current.screenY -= BaseCanvas.elapsedMillis >> 4;
                    }

                    // After its 2000 ms the label queues its end command and returns to the pool.
                    if (current.timer <= 0) {
                        GameScreen.queueCommand(current.sfxOnEnd);
                        deactivate(current);
                    }
                    break;
                case 7:
                    current.timer -= BaseCanvas.elapsedMillis;
                    if (current.timer <= 0) {
                        GameScreen.queueCommand(current.soundId);
                        deactivate(current);
                    }
                    break;
                case 9:
                    current.timer -= BaseCanvas.elapsedMillis;
                    if (current.timer <= 0) {
                        GameScreen.queueCommand(current.sfxOnEnd);
                        deactivate(current);
                    }
                    break;
                case 100:
                    if (current.anim != null) {
                        switch (current.subState) {
                            case 10: //单循环
                                current.resetSound();
                                // Once-mode: the sprite is freed as soon as step reports true.
                                if (current.anim.step()) {
                                    GameScreen.queueCommand(current.sfxOnEnd);
                                    deactivate(current);
                                }
                                break;
                            case 20:
                                current.resetSound();
                                // This mode never calls step, and sfxOnEnd is kept, so the command
                                // is queued on every update while the position stays on the last
                                // frame.
                                if (current.anim.getTrackLength() - 1 == current.anim.getPosition()) { //当最后一帧的时候
                                    GameScreen.queueCommand(current.sfxOnEnd);
                                }
                                break;
                            case 30: //无限循环
                                current.resetSound();
                                if (current.anim.step()) {
                                    GameScreen.queueCommand(current.sfxOnEnd);
                                    // Clearing sfxOnEnd makes the end command queue only on the
                                    // first completed cycle.
                                    current.sfxOnEnd = 0;
                                }
                                break;
                        }
                    }
                    break;
                // Plays the current track; on its last frame it queues sfxOnEnd once, then becomes
                // a state-100 sprite running track targetId in mode nextState.
                case 101:
                    if (current.anim != null) {
                        current.resetSound();
                        current.anim.step();
                        if (current.anim.getTrackLength() - 1 == current.anim.getPosition()) { //当最后一帧的时候
                            GameScreen.queueCommand(current.sfxOnEnd);
                            current.sfxOnEnd = 0;
                            current.state = 100;
                            current.subState = current.nextState;
                            // As in spawnAnimation, mode 20 starts the track with -1 as the second
                            // argument and every other mode uses 1.
                            if (current.subState == 20) {
                                current.anim.startTrack(current.targetId, -1);
                            } else {
                                current.anim.startTrack(current.targetId, 1);
                            }
                            break;
                        }
                    }
                    break;
            }
        }
        return;
    }

    /**
     * List order is draw order, so the sprite with the lowest sortKey is painted first.
     */
    static void drawBucket(int index) {
        for (Sprite sprite = buckets[index]; sprite != null; sprite = sprite.nextInBucket) {
            sprite.draw();
        }
    }


    // 整层精灵的 y 坐标平移
    static void shiftBucket(int index, int viewY) {
        for (Sprite sprite = buckets[index]; sprite != null; sprite = sprite.nextInBucket) {
            Sprite current = sprite;
            current.x = sprite.x;
            // Only y changes and the list is not re-sorted, even though sortKey depends on y.
            current.y += viewY;
        }

        return;
    }

    /**
     * Skips the same four layers as updateAll, so sprites in those layers survive.
     */
    static void freeAllBuckets() {
        for (int i = 0; i < 16; i++) {
            if (i != 7 && i != 11 && i != 14 && i != 8) {
                freeBucket(i);
            }
        }
    }

    /**
     * Each deactivate of an active head unlinks it, which moves buckets[index] on to the next
     * sprite.
     */
    static void freeBucket(int index) {
        while (buckets[index] != null) {
            deactivate(buckets[index]);
        }
    }

    /**
     * Inserts before the first sprite whose key is not smaller, so equal keys go ahead of existing
     * ones; e.g. with keys 5 and 9, a new 9 lands between them.
     */
    private static void insertIntoBucket(Sprite self, int index) {
        self.bucketIndex = index;
        Sprite prev = null;

        Sprite sprite;
        for (sprite = buckets[index]; sprite != null && self.sortKey() > sprite.sortKey();
             sprite = sprite.nextInBucket) {
            prev = sprite;
        }

        self.prevInBucket = prev;
        self.nextInBucket = sprite;
        if (prev == null) {
            buckets[index] = self;
        } else {
            prev.nextInBucket = self;
        }

        if (sprite != null) {
            sprite.prevInBucket = self;
        }

        return;
    }

    /**
     * Detaches the sprite from its layer, updating the layer head when it was first; an unlinked
     * sprite only has its links cleared.
     */
    private void unlink() {
        if (bucketIndex >= 0) {
            if (prevInBucket != null) {
                prevInBucket.nextInBucket = nextInBucket;
            } else {
                buckets[bucketIndex] = nextInBucket;
            }

            if (nextInBucket != null) {
                nextInBucket.prevInBucket = prevInBucket;
            }
        }

        bucketIndex = -1;
        nextInBucket = null;
        prevInBucket = null;
        return;
    }

    /**
     * Reads p according to nState; any state other than 4, 7, 9 or 100 turns the sprite free (-1).
     */
    private void configure(int nState, int[] p) {
        state = nState;
        switch (state) {
            case 4:
                x = p[0];
                y = p[1];
                velocity = 1100;
                textId = p[2];
                paletteIndex = p[3];
                // For labels, p[5] holds the font slot and p[4] is not read.
                slot = (byte) p[5];
                fading = false;
                screenX = x;
                screenY = y;
                GameScreen.sprites[slot].measureText(GameScreen.getString(textId));
                // Half the text width plus margin and 4 pixels; e.g. a 60-pixel text with margin 0
                // gives 34, so on a 240-pixel screen an x of 10 becomes 34 and 230 becomes 206.
                int w = (Sequence.getLastTextWidth() >> 1) + GameScreen.marginLeft + 4;
                if (screenX < w) {
                    screenX = w;
                } else if (screenX > GameScreen.getScreenWidth() - w) {
                    screenX = GameScreen.getScreenWidth() - w;
                }
                timer = 2000;
                break;
            case 7:
                timer = p[0];
                soundId = p[1];
                velocity = 0;
                break;
            case 9:
                x = p[0];
                y = p[1];
                velocity = 1100;
                textId = p[2];
                paletteIndex = p[3];
                slot = (byte) p[4];
                fading = false;
                screenX = x;
                screenY = y;
                timer = 1000;
                break;
            case 100:
                x = p[0];
                y = p[1];
                velocity = p[2];
                // A new animation starts visible and not held, has no pause override, and has no
                // frame-triggered sound.
                flags = 0;
                pendingSoundId = -1;
                pendingArg = -1;
                break;
            default:
                state = -1;
        }

        return;
    }

    /**
     * Queues command soundId once when the animation reaches frame pendingSoundId (the launcher
     * releases the ball on 25, a replaced ball shows on 48), and plays sound 0 once at frame
     * pendingArg; both are one-shot.
     */
    private void resetSound() {
        // Fires only if the animation is on exactly that frame during an update; the frame value
        // is then cleared so the event happens once.
        if (pendingSoundId == anim.getPosition()) {
            GameScreen.queueCommand(soundId);
            soundId = 0;
            pendingSoundId = -1;
        }

        if (pendingArg == anim.getPosition()) {
            GameScreen.playSfx(0);
            pendingArg = -1;
        }

        return;
    }

    /**
     * Text states draw centred strings with their palette; animations draw only while flag 4 is
     * clear; other states draw nothing.
     */
    public final void draw() {
        switch (state) {
            case 4:
                GameScreen.sprites[slot].setPalette(paletteIndex);
                GameScreen.sprites[slot].drawString(BaseCanvas.currentGraphics, GameScreen.getString(textId), screenX, screenY, 3);
                break;
            case 9:
                GameScreen.sprites[slot].setPalette(paletteIndex);
                GameScreen.sprites[slot].drawString(BaseCanvas.currentGraphics, new StringBuffer().append(textId).toString(), screenX, screenY, 3);
                break;
            case 100:
            case 101:
                if ((flags & 4) == 0) {
                    anim.getSequence().setPalette(paletteIndex);
                    anim.setVolumes(x, y);
                    anim.render();
                }
        }
    }

    /**
     * Sort order is velocity first, then y, then x; each field gets 10 bits, so coordinates must
     * stay below 1024.
     */
    private int sortKey() {
        // E.g. velocity 1100, y 200, x 50 gives 1153433600 + 204800 + 50 = 1153638450; velocity
        // must stay below 2048 for the key to fit in a positive int.
        return (velocity << 20) + (y << 10) + x;
    }

    /**
     * Only the first 50 slots are made up front; acquireFree creates the rest in blocks of 10 as
     * it reaches them.
     */
    public static void initPool() {
        initSlots(0, 50);
    }

    /**
     * Each new slot starts free with its own SoundEngine and no links; collectGarbage runs before
     * the allocations.
     */
    private static void initSlots(int startIndex, int count) {
        GameScreen.collectGarbage();
        for (int i = startIndex; i < startIndex + count; i++) {
            allSprites[i] = new Sprite();
            allSprites[i].anim = new SoundEngine();
            allSprites[i].soundId = 0;
            allSprites[i].bucketIndex = -1;
            allSprites[i].nextInBucket = null;
            allSprites[i].prevInBucket = null;
            allSprites[i].state = -1;
        }

        return;
    }

    public static void release(Sprite sprite) {
        deactivate(sprite);
    }

    /**
     * Null slots are passed through harmlessly because deactivate ignores null.
     */
    public static void releaseAll() {
        for (int i = 0; i < 700; i++) {
            deactivate(allSprites[i]);
        }

        return;
    }

    /**
     * Does nothing for null or already free sprites, so repeated release is harmless; otherwise it
     * marks the sprite free, unlinks it and resets its animation.
     */
    public static void deactivate(Sprite sprite) {
        if (sprite == null || sprite.state == -1) {
            return;
        }

        sprite.state = -1;
        sprite.unlink();
        if (sprite.anim != null) {
            sprite.anim.reset();
        }

        sprite.cooldown = 0;
        return;
    }

    public static void releaseIfNotNull(Sprite sprite) {
        if (sprite != null) {
            deactivate(sprite);
        }
    }


    //查找一个空闲的精灵
    private static Sprite acquireFree() {
        missCount = 0;
        Sprite candidate = null;
        Sprite result = null;
        for (int i = 0; i < 700 && candidate == null; i++) {
            if (allSprites[i] == null) {
                initSlots(i, 10);
            }

            if ((result = allSprites[i]).state == -1) {
                candidate = result;
                result.cooldown = 0;
            } else {
                missCount++;
            }
        }

        return candidate;
    }

    /**
     * A timed sprite: after 800 ms it queues command 95 and frees itself.
     */
    public static Sprite spawnDefault() {
        Sprite sprite = acquireFree();
        dst[0] = 800;
        dst[1] = 95;
        sprite.configure(7, dst);
        sprite.bucketIndex = -1;
        sprite.nextInBucket = null;
        sprite.prevInBucket = null;
        // Timers go into layer 12.
        insertIntoBucket(sprite, 12);
        return sprite;
    }

    public static Sprite spawnPiece(int id) {
        // Centres the label in the sprite-coordinate rectangle (3, 15): x is field 2 plus half of
        // field 5, and y is field 3 plus half of field 6.
        return spawnLabel(id, 3, 0, GameScreen.getSpriteCoord(3, 15, 2) + (GameScreen.getSpriteCoord(3, 15, 5) >> 1), GameScreen.getSpriteCoord(3, 15, 3) + (GameScreen.getSpriteCoord(3, 15, 6) >> 1), 1, false, 70);
    }
    //x, y 坐标
    //slot 与 color 未使用
    public static Sprite spawnLabel(int id, int slot, int level, int x, int y, int color, boolean losing, int duration) {
        Sprite sprite = acquireFree();
        dst[0] = x;
        dst[1] = y;
        dst[2] = id;
        dst[3] = level;
        // Duration goes into dst[4], which configure does not read for labels, so every label
        // lasts 2000 ms and uses font slot 3; level becomes the palette.
        dst[4] = duration;
        dst[5] = 3;
        sprite.configure(4, dst);
        sprite.fading = losing;
        sprite.bucketIndex = -1;
        sprite.nextInBucket = null;
        sprite.prevInBucket = null;
        insertIntoBucket(sprite, 1);
        return sprite;
    }

    /**
     * The only spawn method that checks for a full pool; it returns null in that case.
     */
    public static Sprite spawnNumber(int number, int x, int y) {
        Sprite sprite;
        if ((sprite = acquireFree()) == null) {
            return null;
        }
        dst[0] = x;
        dst[1] = y;
        dst[2] = number;
        dst[3] = 1;
        dst[4] = 5;
        sprite.configure(9, dst);
        sprite.fading = false;
        sprite.bucketIndex = -1;
        sprite.nextInBucket = null;
        sprite.prevInBucket = null;
        // With sfxOnEnd 0, expiry after 1000 ms queues command 0.
        sprite.sfxOnEnd = 0;
        insertIntoBucket(sprite, 12);
        return sprite;
    }

    public static Sprite spawnAnimationDefault(Sequence atlas, int paletteIndex, int x, int y, int startFrame,
                                               int velocity, int subState, int bucket) {
        return spawnAnimation(atlas, paletteIndex, x, y, startFrame, velocity, subState,
                bucket, 0);
    }

    //bucket 决定渲染在哪一层，小于 0 时不加入任何层
    public static Sprite spawnAnimation(Sequence atlas, int paletteIndex, int x, int y, int startFrame,
                                        int velocity, int subState, int bucket, int sfxOnEnd) {
        // configure sets state 100, clears flags and pending frames, and uses velocity as the sort
        // weight before the track starts.
        Sprite sprite = acquireFree();
        dst[0] = x;
        dst[1] = y;
        dst[2] = velocity;
        sprite.configure(100, dst);
        sprite.paletteIndex = paletteIndex;
        sprite.subState = subState;
        sprite.anim.setSequence(atlas);
        sprite.anim.setVolumes(dst[0], dst[1]);
        if (subState == 20) {
            sprite.anim.startTrack(startFrame, -1);
        } else {
            sprite.anim.startTrack(startFrame, 1);
        }
        sprite.bucketIndex = -1;
        sprite.nextInBucket = null;
        sprite.prevInBucket = null;
        if (bucket >= 0) {
            insertIntoBucket(sprite, bucket);
        }

        // sfxOnEnd is set after linking; it is queued when a once-mode animation ends or when a
        // mode-20 animation sits on its last frame.
        sprite.sfxOnEnd = sfxOnEnd;
        return sprite;
    }

    public static Sprite spawnAnimationAtOrigin(Sequence atlas, int paletteIndex, int startFrame, int velocity) {
        // Placed at the origin in layer 1, in mode 20, with no end command.
        return spawnAnimation(atlas, paletteIndex, 0, 0, startFrame, velocity, 20, 1, 0);
    }

    public static void startAnimation(Sprite target, int frame) {
        // Plays the track in loop mode 30 until its last frame, then switches to track 19 in mode
        // 20; because the next track is not -1, the sprite enters state 101.
        startAnimationFull(target, frame, 30, 19, 20, 0);
    }

    /**
     * Forces state 100 and the given mode, then starts the track, restarting it through
     * startTrack(-1, 1) first when it is already current.
     */
    public static void setAnimationMode(Sprite sprite, int animIndex, int mode) {
        Sprite self = sprite;
        int index = animIndex;
        sprite.state = 100;
        self.subState = mode;
        if (index == self.anim.getTrack()) {
            self.anim.startTrack(-1, 1);
        }

        if (mode == 20) {
            self.anim.startTrack(index, -1);
        } else {
            self.anim.startTrack(index, 1);
        }

        return;
    }

    /**
     * A null target is ignored; a nextAnim of -1 leaves the sprite in state 100 with no follow-up
     * track.
     */
    public static void startAnimationFull(Sprite target, int animIndex, int mode, int nextAnim,
                                          int nextMode, int sound) {
        if (target == null) {
            return;
        }

        int i = animIndex;
        int k = nextAnim;
        target.soundId = 0;
        target.sfxOnEnd = sound;
        setAnimationMode(target, i, mode);
        Sprite self = target;
        int index = i;
        if (target != null) {

            if (self.subState == 20) {
                self.anim.startTrack(index, -1);
            } else {
                self.anim.startTrack(index, 1);
            }

            // After the track is restarted, seeking to 0 makes playback begin at the first
            // position whatever startTrack chose.
            self.anim.seekPosition(0);
        }
        target.subState = mode;
        target.targetId = k;
        target.nextState = nextMode;

        if (target.targetId != -1) {
            target.state = 101;
        }

        // Clearing bit 8 lets updateBucket advance the animation again.
        target.flags &= -9;
    }

    public static void setMode(Sprite target, int mode) {
        // Changes only the mode; the track keeps playing from its current position.
        target.state = 100;
        target.subState = mode;
    }

    public static void setPosition(Sprite target, int x, int y) {
        target.x = x;
        target.y = y;
    }

    public static int getFrame(Sprite target) {
        return target.anim.getTrack();
    }

    public static int getX(Sprite target) {
        return target.x;
    }

    public static int getY(Sprite target) {
        return target.y;
    }

    /**
     * The current track keeps playing and, on its last frame, switches to the given track in mode
     * 20.
     */
    public static void setTarget(Sprite target, int frame) {
        target.targetId = frame;
        target.nextState = 20;
        target.state = 101;
    }

    /**
     * Reports whether flag 4 is clear; the flag only affects drawing of animation states.
     */
    public static boolean isEnabled(Sprite target) {
        if ((target.flags & 4) == 0) {
            return true;
        }

        return false;
    }

    public static void setEnabled(Sprite target, boolean enabled) {
        if (target == null) {
            return;
        }
        if (enabled) {
            target.flags &= ~4;
        } else {
            target.flags |= 4;
        }
        return;
    }

    //在指定帧播放音效
    public static final void setSpriteOffset(Sprite target, int setId, int nextSetId) {
        if (target == null) {
            return;
        }
        target.soundId = setId;
        target.pendingSoundId = nextSetId;
    }

    //暂停时仍然播放动画
    public static void setForeground(Sprite target) {
        if (target == null) {
            return;
        }
        // Only configure for a new animation clears this flag again.
        target.flags |= 0x10;
    }
}
