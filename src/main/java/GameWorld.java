/*
 * Declares the shared state of a MIDP game canvas: timing and frame counters, menu and pause
 * flags, buffers and streams for reading resources, a record-store handle, palettes, image arrays,
 * and view and clip rectangles. Every field is static, so the application holds one copy of this
 * state however many GameWorld objects exist, and other code reaches the canvas object through
 * instance.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extending Canvas lets an instance be set on a MIDP Display to get paint and key callbacks, and
 * implementing Runnable lets it be passed to a Thread.
 */
public final class GameWorld extends Canvas implements Constants, Config, Definitions, Runnable {
	
	public static int stage;
	/**
	 * A static initializer value, so it is set once when the class loads rather than per instance.
	 */
	private static boolean firstFrame = true;
	static int fps;
	private static long startTime2;
	private static int menuSelection;
	static int elapsed;
	static GameWorld instance;
	static boolean started = false;
	private static String pendingUrl = null;
	private static byte[] keyImage;
	private static byte[] selectStateImage;
	private static int noValue = -9999;
	private static int lastValue;
	/**
	 * Both tables start null and must be created before any get or put, or that call throws
	 * NullPointerException.
	 */
	private static Hashtable cleared3;
	private static Hashtable cleared;
	/**
	 * These defaults, and highlightColor (0x00FF00 in hex) and unitScale below, are not final, so
	 * code can overwrite them at run time.
	 */
	private static int keyCount = 25;
	private static int timeLimit = 500;
	private static int maxLives = 5;
	private static int highlightColor = 65280;
	private static int menuIndex2 = 0;
	private static boolean paused2 = false;
	private static boolean soundOn2 = true;
	private static int selectedItem = -1;
	private static int unitScale = 256;
	static int baseValue;
	private static Random random;
	private static int seedValue;
	private static int seedIndex;
	private static int[] resourceParts;
	private static int[] in;
	private static int[] table;
	static int limit;
	static int mag;
	private static int cursor;
	private static int offset;
	private static int count;
	private static int total;
	private static String timeStr;
	private static InputStream inStream;
	private static int resourceIndex;
	private static byte[] buffer;
	private static int bufferPos;
	private static int bufferLen;
	private static short code;
	private static int[] codes;
	private static short flags;
	private static short[] shortTable;
	private static int rowIndex;
	private static int columnIndex;
	private static boolean ready;
	private static byte[] data;
	private static byte[][] chunks;
	private static byte[] chunk;
	private static int chunkIndex;
	private static long lastTime;
	private static long nextTime;
	private static byte[] bytes;
	private static int byteCount;
	private static short[] shorts;
	private static long timestamp;
	private static int streamPos;
	private static InputStream resourceStream2;
	private static int loaded;
	private static String resourceName;
	private static int[] offsets;
	private static byte[][] dtmp;
	private static int[] values;
	private static int[][] grid;
	private static String[][] texts;
	/**
	 * Null until a store is opened; a store opened several times stays open until it has been
	 * closed the same number of times.
	 */
	private static RecordStore recordStore;
	private static int defaultVolume2;
	private static int recordId;
	private static int[] palette;
	private static int[][] matrix;
	private static Image[] images;
	private static boolean imagesLoaded;
	static boolean debugMode4;
	private static boolean visible;
	static int mode;
	static int[][] layout;
	static boolean enabled;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	/**
	 * Both start null; Image.getGraphics only gives a Graphics for a mutable Image and throws
	 * IllegalStateException for an immutable one.
	 */
	private static Image offscreen;
	private static Graphics offscreenGraphics;
	static Image screenImage;
	private static int drawX;
	private static int drawY;
	private static int drawWidth;
	private static int drawHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int anchor;
	private static int frame;
	private static int step;
	private static boolean dirty;
	private static boolean holding;
	private static boolean released;
}
