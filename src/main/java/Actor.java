/**
 * One moving group of bubbles on the playfield (a lane). GameScreen keeps them in the static pool
 * entities and does all the work on them; this class only holds the state. Positions are 16.16
 * fixed point and angles run over 92160 units per turn.
 */
final class Actor {
    // position, spring target and motion
    int x;
    int y;
    int prevX;
    int prevY;
    int velX;
    int velY;
    int dirX;
    int dirY;
    int strength;
    int tickAccum;
    int floorY;

    // rotation: angle with cached trig, angular speed
    int angle;
    int cosAngle;
    int sinAngle;
    int spin;

    // orbit (kind 16) around the centre originX/originY; phase is also the helper state in
    // aiMode 3
    int phase;
    int radius;
    int originX;
    int originY;

    // rope and pendulum length, and how far the rope is stretched past it
    int scale;
    int distance;

    // bounding box of the members relative to x/y
    int leftExtent;
    int rightExtent;
    int topExtent;
    int bottomExtent;

    // member bubbles; frameIndex counts bubbles added, and every thresholds[0] of them the group
    // drops
    Sprite2[] members;
    short memberCount;
    int prevCount;
    Sprite2 anchor;
    int activeCount;
    int hitCount;
    short frameIndex;
    int prevFrame;

    // slotted bubbles (flag 0x10): column keys, sprites and sprite sheets
    int slotCount;
    int[] slotKeys;
    Sprite[] slotSprites;
    int[] slotTypes;

    // display
    Sprite sprite;
    Sprite shadow;
    int spriteType;
    int animIndex;

    // kind and setup values; target is the partner (kind 1) or orbit centre (kind 16) index,
    // colorA/colorB of -1 are picked at random by addBubble, param3 is the turn period in ms
    int kind;
    int target;
    int colorA;
    int colorB;
    int param3;
    int mode2;

    // timers and flags: moveFlag is the shake time of kinds 4, 15 and 16, countdown the kind 18
    // fuse
    int moveFlag;
    int countdown;
    boolean active;
    boolean skipFrame;
    boolean pendingAnim;
    boolean needsPull;
    boolean contact;
    boolean waiting;
    boolean resetFlag;
}
