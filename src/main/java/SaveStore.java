import javax.microedition.rms.RecordStore;

/**
 * Tells whether a saved game exists: the game keeps its save in one record store of the suite
 * (BaseCanvas.writeRecord), so a save exists once the suite has a record store.
 */
final class SaveStore {
    static boolean hasSavedGame() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && stores.length > 0;
    }
}
