/**
 * Mutable record of per-level values with no behaviour of its own: layout and scrolling numbers,
 * tile sprites and a focus tile, spawn and exit points, integer counters, sprite references, enemy
 * timers and audio switches. Only a few fields get initial values (scrollX and offsetX 0, zoom 1,
 * maxDistance 1000, gravity 0, musicOn false). Every other field keeps the Java default until code
 * elsewhere assigns it.
 */
final class LevelData {
    int left;
    int top;
    int scrollX = 0;
    int zoom = 1;
    int maxDistance = 1000;
    int width;
    int offsetX = 0;
    int cellWidth;
    int cellHeight;
    int gravity = 0;
    int originX;
    int originY;
    int frameCount;
    boolean visible;
    Sprite2[] tiles;
    short tileKind;
    short tileVariant;
    Sprite2 focusTile;
    short spawnX;
    short spawnY;
    short exitX;
    short exitY;
    int health;
    int score;
    int lives;
    int coins;
    int keysHeld;
    int roomIndex;
    int stepCount;
    int elapsed;
    int bonus;
    int penalty;
    boolean paused;
    int seed;
    int enemyCount;
    int difficulty;
    int lastTick;
    int spawnDelay;
    int reserveA;
    int reserveB;
    int reserveC;
    int reserveD;
    int reserveE;
    int reserveF;
    int reserveG;
    int reserveH;
    int[] itemCounts;
    boolean itemsEnabled;
    Sprite playerSprite;
    Sprite cameraSprite;
    Sprite[] enemySprites;
    int[] enemyTimers;
    boolean hasExit;
    boolean soundOn;
    boolean musicOn = false;
    short volume;


}
