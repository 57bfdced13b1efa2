/*
 * Boot-time loading that must happen before the logo and loading screens run.
 */
import java.io.InputStream;

final class Preloader {
    /**
     * Loads text table 0 (menus, softkeys, language code) from pack "/18" unless it is already
     * there, in the same way as GameScreen.loadStrings: the loading screen reads the language code
     * (table 0, string 90) before the game loads its other tables.
     */
    static void init() {
        if (BaseCanvas.loadedIds != null && BaseCanvas.loadedIds[0] >= 0) {
            return;
        }
        BaseCanvas.prepareEntry(0);
        BaseCanvas.openPack("/18");
        BaseCanvas.seekEntry(0);
        if (BaseCanvas.loadedIds == null) {
            BaseCanvas.loadedIds = new int[32];
            for (int i = 0; i < 32; i++) {
                BaseCanvas.loadedIds[i] = -1;
            }
            BaseCanvas.loadedData = new byte[32][];
            BaseCanvas.stringOffsets = new int[32][];
            BaseCanvas.stringCounts = new int[32];
        }
        InputStream in = BaseCanvas.stream;
        BaseCanvas.loadedIds[0] = BaseCanvas.readStringTable(in);
        BaseCanvas.closePack();
    }
}
