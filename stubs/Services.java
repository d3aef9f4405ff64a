/*
 * Stand-in for the maker's billing/store module (in-app purchases of coin packs), which cannot be
 * had here. The store is there (the option is on, it lists the packs with their prices), but it
 * never grants anything: every purchase request fails as not available and no code verifies.
 * No setting, start or date changes that. `paid` is set by test code alone: then a request asks
 * for its code and any code verifies.
 */
final class Services {
    /** States read through getRecordCount: 0 idle, 2 code entry, 3 failed, 6 pack list. */
    static final int IDLE = 0;
    static final int CODE = 2;
    static final int FAILED = 3;
    static final int LIST = 6;
    /** Error code reported with FAILED: the service is not available. */
    static final int NOT_AVAILABLE = 1;

    static boolean paid;
    private static int state = IDLE;
    private static int errorCode;

    static boolean isOptionEnabled() {
        return true;
    }

    /** Opens the service in the screen's language: it answers with its list of packs. */
    static void saveString(String language) {
        state = LIST;
    }

    /** Requests the purchase of a pack: it fails as not available unless paid. */
    static void setValue(int index, String currency) {
        state = paid ? CODE : FAILED;
        errorCode = paid ? 0 : NOT_AVAILABLE;
    }

    /** Cancels the request in progress. */
    static void clearStore() {
        state = IDLE;
    }

    static int getRecordCount() {
        return state;
    }

    /** Checks a purchase code: only a paid service verifies one, which ends the request. */
    static boolean hasItem(int code) {
        if (paid) {
            state = LIST;
        }
        return paid;
    }

    static int getTotal() {
        return errorCode;
    }

    /** The price text of pack 1 to 4; the table's other rows are no packs. */
    static String getText(int index, String currency) {
        return index > 0 ? index + " " + currency : null;
    }

    static String getLabel(int index, String currency) {
        return paid ? currency : "";
    }

    static String lookupString(int index, String currency) {
        return index + " " + currency;
    }

    /** Clears the last result. */
    static void flushData() {
        state = IDLE;
        errorCode = 0;
    }
}
