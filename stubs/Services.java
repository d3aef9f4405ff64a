/*
 * Stand-in for the maker's billing/store module (in-app purchases of coin packs), which cannot be
 * had here. It never grants anything: the purchase option is off, no pack has a price, every
 * purchase request ends in the failed state and no code verifies. `paid` is set by tests alone.
 */
final class Services {
    /** States read through getRecordCount: 0 idle, 3 failed, 7 purchase done. */
    static final int IDLE = 0;
    static final int FAILED = 3;
    static final int DONE = 7;
    /** Error code reported with FAILED: the service is not available. */
    static final int NOT_AVAILABLE = 1;

    static boolean paid;
    private static int state = IDLE;
    private static int errorCode;

    static boolean isOptionEnabled() {
        return false;
    }

    /** The language of the service's texts: there are none to translate here. */
    static void saveString(String language) {
    }

    /** Requests the purchase of a pack: it fails as not available unless paid. */
    static void setValue(int index, String currency) {
        state = paid ? DONE : FAILED;
        errorCode = paid ? 0 : NOT_AVAILABLE;
    }

    /** Cancels the request in progress. */
    static void clearStore() {
        state = IDLE;
    }

    static int getRecordCount() {
        return state;
    }

    /** Checks a purchase code: only a paid service verifies one. */
    static boolean hasItem(int code) {
        return paid;
    }

    static int getTotal() {
        return errorCode;
    }

    /** The price text of a pack: none while the service is not paid. */
    static String getText(int index, String currency) {
        return paid ? index + " " + currency : null;
    }

    static String getLabel(int index, String currency) {
        return paid ? currency : "";
    }

    static String lookupString(int index, String currency) {
        return paid ? index + " " + currency : "";
    }

    /** Clears the last result. */
    static void flushData() {
        state = IDLE;
        errorCode = 0;
    }
}
