/**
 * Raw device key codes of the navigation keys, as Canvas.keyPressed receives them before
 * BaseCanvas maps them to game keys: the arrows and FIRE are the MIDP codes -1 to -5, which the
 * key map folds to game keys 1 to 5. SELECT is the centre key code of devices that send it instead
 * of FIRE; the key map knows no game key for it, so GameScreen turns it into FIRE where it needs it.
 */
final class KeyCodes {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SELECT = -20;
}
