/*
 * Runs the game's MIDlet: it reads the sound setting from a record store, starts a thread that
 * polls every 100 ms, and swaps the display between MenuCanvas, CaravanCanvas and InfoForm by
 * watching their state fields. The canvases only set screenState or state, and run() acts on them,
 * dropping one canvas and requesting a collection before building the next. Packed resource files
 * are read into shared static arrays by loadResource, sliced by extractImage, loadMap or
 * loadTiles, then dropped by releaseResources, so every slice must come after a load. Music goes
 * through one MIDI Player that playMusic rebuilds on a thread of its own.
 */
package brarito;

import com.fourthpass.billing.midp.TrialOnLaunches;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Brarito
        extends MIDlet implements Runnable{
    //试用部分
    private static boolean isMasTrialStarted = false;
    /**
     * Forty rows of 75 bytes, allocated once in the static block and overwritten in place by
     * loadMap.
     */
    public static byte[][] mapTiles;
    public Thread gameThread;
    public boolean finished;
    public String soundName;
    private static int chunkCount;
    /**
     * One row per chunk of the loaded resource: [0] is the chunk's start in resourceData and [1]
     * its length, filled by readResourceIndex; null after releaseResources.
     */
    private static int[][] resourceOffsets = null;
    /**
     * Body of the last loaded resource file, which every chunk slices; null after
     * releaseResources.
     */
    public static byte[] resourceData = null;
    public Player spareMidiPlayer;
    PlayerListener playerListener;
    public Player musicPlayer;
    public MenuCanvas menuCanvas;
    /**
     * Thirteen rows of 11 bytes, overwritten in place by loadTiles.
     */
    public static byte[][] tileGrid;
    public int loopCount;
    /**
     * Becomes true when a game canvas is first built; until then resumeStartApp leaves the display
     * alone.
     */
    private boolean screenShown;
    public boolean soundEnabled;
    private static boolean initialized;
    public Brarito game;
    public InfoForm currentForm;
    /**
     * Set true by checkSave when the store holds two records; the menu's Continue entry acts only
     * when it is true.
     */
    public boolean hasSave;
    public CaravanCanvas gameCanvas;
    Display display;
    /**
     * Set by the key sequence handled in MenuCanvas.keyPressed.
     */
    public boolean cheatUnlocked;
    /**
     * The SCREEN_ values are stored in MenuCanvas.screenState and the EVENT_ values in
     * CaravanCanvas.state; run polls both.
     */
    public static final int SCREEN_SPLASH = 1;
    public static final int SCREEN_MAIN_MENU = 2;
    public static final int SCREEN_OPTIONS = 3;
    public static final int SCREEN_NEW_GAME = 4;
    public static final int SCREEN_CONTINUE = 5;
    public static final int SCREEN_INFO = 6;
    public static final int SCREEN_ABOUT = 7;
    public static final int SCREEN_EXTRA = 8;
    public static final int EVENT_GAME_OVER = 9;
    public static final int EVENT_GAME_END = 10;
    /**
     * Copied into gameCanvas.state by showGame when the game-end form's Back returns to the game.
     */
    public int nextState;
    /**
     * 0 before the first menu, 1 menu, 2 game, 99 a form opened from the menu, -99 the game-end
     * form. run acts only on 0, 1 and 2, so while a form is up the loop just sleeps until showMenu
     * or showGame sets the phase again.
     */
    public int phase;

    /**
     * game is set before MenuCanvas is built because the canvas keeps that reference and calls its
     * loaders at once. The setting and the save check are read before the thread starts, so the
     * first menu sees both.
     */
    public Brarito() {
        this.display = Display.getDisplay(this);
        this.menuCanvas = null;
        this.gameCanvas = null;
        this.currentForm = null;
        this.soundEnabled = true;
        this.soundName = null;
        this.game = this;
        this.menuCanvas = new MenuCanvas(this.game, true);
        this.loadSettings();
        this.checkSave();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    protected void startApp() throws MIDletStateChangeException {
        // The flag is static so a resume after pauseApp skips the check. If the trial check
        // reports expiry, nothing is shown and the flag stays false, so the next start checks
        // again.
        if (!Brarito.isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            Brarito.isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        this.resumeStartApp();
    }

    /**
     * The player is stopped but kept; under MMAPI a stopped player returns to PREFETCHED, which
     * MenuCanvas.paint restarts when the menu is painted again with sound on. Any exception is
     * ignored.
     */
    public void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
            }
        }
        catch (Exception e) {}
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (this.musicPlayer != null) {
            this.musicPlayer.close();
        }
    }

    /**
     * Re-shows only the screen of phase 1 or 2, and only after a game canvas has been built; for a
     * form or the first menu the display is left as it is.
     */
    protected void resumeStartApp() throws MIDletStateChangeException {
        if (this.screenShown) {
            if (this.phase == 1) {
                this.display.setCurrent(this.menuCanvas);
            }
            else if (this.phase == 2) {
                this.display.setCurrent(this.gameCanvas);
            }
        }
    }

    public void showMenu() {
        // The reset matters: left at SCREEN_INFO or SCREEN_ABOUT, the next pass of run would open
        // another form.
        this.menuCanvas.screenState = Brarito.SCREEN_MAIN_MENU;
        this.display.setCurrent(this.menuCanvas);
        this.currentForm = null;
        this.phase = 1;
    }

    /**
     * Reached from the Back command of the game-end form, whose phase of -99 run ignores.
     */
    public void showGame() {
        this.gameCanvas.state = this.nextState;
        this.display.setCurrent(this.gameCanvas);
        this.currentForm = null;
        this.phase = 2;
    }

    /**
     * Writes a single boolean. When the store already has records, record 1 is overwritten;
     * otherwise it is added as the first record, which RMS numbers 1. Errors are swallowed, so the
     * setting may stay unsaved.
     */
    public void saveSettings() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("brarito", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(this.soundEnabled);
            byte[] buf = baos.toByteArray();
            baos.close();
            dos.close();
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, buf, 0, buf.length);
            }
            else {
                recordStore.addRecord(buf, 0, buf.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Each pass checks phase and the current screen's state, then sleeps 100 ms, until exitGame
     * sets finished.
     */
    public void run() {
        while (!this.finished) {
            if (this.phase == 0) {
                // Shows the splash menu once, then moves to menu polling.
                this.display.setCurrent(this.menuCanvas);
                this.phase = 1;
            }
            else if (this.phase == 1) {
                // The menu canvas and its images are dropped and a collection is requested before
                // CaravanCanvas is built, so the menu's images can be freed first.
                if (this.menuCanvas.screenState == Brarito.SCREEN_NEW_GAME) {
                    this.screenShown = true;
                    this.display.setCurrent(null);
                    this.menuCanvas.clearImages();
                    this.menuCanvas = null;
                    System.gc();
                    this.gameCanvas = new CaravanCanvas(this.game);
                    if (this.soundEnabled) {
                        this.stopMusic();
                    }
                    this.phase = 2;
                    this.display.setCurrent(this.gameCanvas);
                }
                else if (this.menuCanvas.screenState == Brarito.SCREEN_CONTINUE) {
                    this.screenShown = true;
                    this.display.setCurrent(null);
                    this.menuCanvas.clearImages();
                    this.menuCanvas = null;
                    System.gc();
                    this.gameCanvas = new CaravanCanvas(this.game);
                    this.gameCanvas.loadGame();
                    this.gameCanvas.switchMode(9);
                    if (this.soundEnabled) {
                        this.stopMusic();
                    }
                    this.phase = 2;
                    this.display.setCurrent(this.gameCanvas);
                }
                else if (this.menuCanvas.screenState == Brarito.SCREEN_INFO) {
                    if (this.soundEnabled) {
                        this.stopMusic();
                    }
                    this.currentForm = new InfoForm(this.game, 0);
                    this.display.setCurrent(this.currentForm);
                    this.phase = 99;
                }
                else if (this.menuCanvas.screenState == Brarito.SCREEN_ABOUT) {
                    if (this.soundEnabled) {
                        this.stopMusic();
                    }
                    this.currentForm = new InfoForm(this.game, 0, 0);
                    this.display.setCurrent(this.currentForm);
                    this.phase = 99;
                }
                else {
                    this.menuCanvas.repaint();
                }
            }
            else if (this.phase == 2) {
                // checkSave runs again so Continue reflects a save written during play. The new
                // menu is built without splash images, and loadImages moves it straight to the
                // main menu.
                if (this.gameCanvas.state == Brarito.EVENT_GAME_OVER) {
                    this.display.setCurrent(null);
                    this.gameCanvas.releaseCommonImages();
                    this.gameCanvas = null;
                    System.gc();
                    // Prints free heap after collection to the console.
                    System.out.println(Runtime.getRuntime().freeMemory() + "free game");
                    this.checkSave();
                    this.menuCanvas = new MenuCanvas(this.game, false);
                    this.menuCanvas.loadImages();
                    this.display.setCurrent(this.menuCanvas);
                    this.phase = 1;
                }
                else if (this.gameCanvas.state == Brarito.EVENT_GAME_END) {
                    this.display.setCurrent(null);
                    this.currentForm = new InfoForm(this.game, 1);
                    this.display.setCurrent(this.currentForm);
                    // -99 keeps run from acting on the game canvas while the form is shown.
                    this.phase = -99;
                }
                else {
                    // Advances the game by one step on each pass while no event is pending.
                    this.gameCanvas.tick();
                }
            }
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
        }
    }

    public void loadResource(final String file) {
        try {
            final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/res/" + file + ".out"));
            this.readResourceIndex(is);
            is.readFully(Brarito.resourceData);
            is.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops both shared arrays so the next slice needs a fresh loadResource.
     */
    public void releaseResources() {
        Brarito.resourceData = null;
        Brarito.resourceOffsets = null;
        System.gc();
    }

    /**
     * finished ends run after its current pass; the player is stopped and then closed by
     * destroyApp before the MIDlet reports itself destroyed.
     */
    public void exitGame() {
        this.finished = true;
        this.gameThread = null;
        this.stopMusic();
        try {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
        catch (Exception e) {}
    }

    /**
     * path and loop are kept in fields that the player thread reads. With sound off nothing else
     * happens; turning sound on in the options calls playMusic again.
     */
    public void playMusic(final String path, final int loop) {
        this.soundName = path;
        this.loopCount = loop;
        if (this.soundEnabled) {
            new Thread() {
                public void run() {
                    try {
                        // Cleared while the player is rebuilt so MenuCanvas.paint, which replays
                        // only when soundEnabled is true, does not start another thread meanwhile.
                        // It is set back before start, and when a playing player is kept.
                        Brarito.this.soundEnabled = false;
                        if (Brarito.this.musicPlayer != null) {
                            // A playing player is left as is; a prefetched one is deallocated
                            // before close.
                            if (Brarito.this.musicPlayer.getState() == Player.STARTED) {
                                Brarito.this.soundEnabled = true;
                                return;
                            }
                            if (Brarito.this.musicPlayer.getState() == Player.PREFETCHED) {
                                Brarito.this.musicPlayer.deallocate();
                            }
                            Brarito.this.musicPlayer.removePlayerListener(Brarito.this.playerListener);
                            Brarito.this.musicPlayer.close();
                            Brarito.this.musicPlayer = null;
                        }
                        // The resource's first 8 bytes are skipped and the rest is handed to
                        // Manager as MIDI.
                        final InputStream is = this.getClass().getResourceAsStream(Brarito.this.soundName);
                        is.skip(8L);
                        Brarito.this.musicPlayer = Manager.createPlayer(is, "audio/midi");
                        // Moves the new player from UNREALIZED through REALIZED to PREFETCHED
                        // before starting it. A loopCount of -1 loops indefinitely.
                        if (Brarito.this.musicPlayer.getState() == Player.UNREALIZED) {
                            Brarito.this.musicPlayer.realize();
                        }
                        if (Brarito.this.musicPlayer.getState() == Player.REALIZED) {
                            Brarito.this.musicPlayer.prefetch();
                        }
                        Brarito.this.musicPlayer.setLoopCount(Brarito.this.loopCount);
                        Brarito.this.soundEnabled = true;
                        if (Brarito.this.musicPlayer.getState() == Player.PREFETCHED) {
                            Brarito.this.musicPlayer.start();
                        }
                        is.close();
                    }
                    catch (Exception ex) {}
                }
            }.start();
        }
    }

    /**
     * Copies the chunk row by row, 75 bytes per row: with a chunk starting at 500, mapTiles[2][3]
     * takes resourceData[500 + 2 * 75 + 3], that is [653]. The shared data is released afterwards,
     * so loading another map needs loadResource first. An exception is printed and leaves the grid
     * partly overwritten.
     */
    public void loadMap(final int index) {
        try {
            for (int i = 0; i < Brarito.mapTiles.length; ++i) {
                for (int j = 0; j < Brarito.mapTiles[i].length; ++j) {
                    Brarito.mapTiles[i][j] = Brarito.resourceData[Brarito.resourceOffsets[index][0] + i * Brarito.mapTiles[i].length + j];
                }
            }
            this.releaseResources();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies a fixed 13 by 11 block: with a chunk starting at 40, tileGrid[1][4] takes
     * resourceData[40 + 1 * 11 + 4], that is [55]. It releases the shared data like loadMap, and
     * swallows any exception.
     */
    public void loadTiles(final int index) {
        try {
            for (int i = 0; i < 13; ++i) {
                for (int j = 0; j < 11; ++j) {
                    Brarito.tileGrid[i][j] = Brarito.resourceData[Brarito.resourceOffsets[index][0] + i * Brarito.tileGrid[i].length + j];
                }
            }
            this.releaseResources();
        }
        catch (Exception ex) {}
    }

    /**
     * Opens the store without creating it. If the store is missing or record 1 cannot be read,
     * saveSettings writes the current value, true from the constructor, and creates the store.
     */
    private void loadSettings() {
        ByteArrayInputStream bais = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("brarito", false);
            final byte[] data = recordStore.getRecord(1);
            bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            this.soundEnabled = dis.readBoolean();
            dis.close();
            bais.close();
            recordStore.closeRecordStore();
            System.gc();
        }
        catch (Exception e) {
            this.saveSettings();
        }
    }

    /**
     * Record 1 holds the settings, so a count of exactly two means one further record exists.
     * hasSave is left unchanged for any other count or when the store cannot be opened.
     */
    private void checkSave() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("brarito", false);
            if (recordStore.getNumRecords() == 2) {
                this.hasSave = true;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Index format: an int body size, a char chunk count, then one char length per chunk. Starts
     * are running sums, so lengths 10, 20 and 5 give starts 0, 10 and 30. Being unsigned 16-bit
     * chars, counts and lengths cannot exceed 65535.
     */
    public void readResourceIndex(final DataInputStream is) {
        try {
            Brarito.resourceData = new byte[is.readInt()];
            Brarito.chunkCount = is.readChar();
            Brarito.resourceOffsets = new int[Brarito.chunkCount][2];
            int offset = 0;
            for (int i = 0; i < Brarito.chunkCount; ++i) {
                Brarito.resourceOffsets[i][0] = offset;
                Brarito.resourceOffsets[i][1] = is.readChar();
                offset += Brarito.resourceOffsets[i][1];
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a standalone image from /res/; returns null and prints the error on failure.
     */
    public Image loadImage(final String resName) {
        try {
            return Image.createImage("/res/" + resName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Places the chunk between a fixed 16-byte header and a fixed 12-byte trailer before decoding.
     * A chunk of length 100 gives a 128-byte buffer: header at 0 to 15, chunk at 16 to 115,
     * trailer at 116 to 127. A resource must be loaded; null is returned when decoding fails.
     */
    public Image extractImage(final int index) {
        Image image = null;
        final byte[] imageData = new byte[Brarito.resourceOffsets[index][1] + 16 + 12];
        final byte[] PNG_HEADER = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
        final byte[] PNG_TRAILER = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        System.arraycopy(PNG_HEADER, 0, imageData, 0, 16);
        System.arraycopy(Brarito.resourceData, Brarito.resourceOffsets[index][0], imageData, 16, Brarito.resourceOffsets[index][1]);
        System.arraycopy(PNG_TRAILER, 0, imageData, Brarito.resourceOffsets[index][1] + 16, 12);
        try {
            if (0 <= index && index < Brarito.chunkCount) {
                image = Image.createImage(imageData, 0, imageData.length);
            }
        }
        catch (Exception ex) {
            System.out.println(index);
            ex.printStackTrace();
        }
        return image;
    }

    static {
        // Both grids are allocated once here and reused by every loadMap and loadTiles call.
        Brarito.resourceOffsets = null;
        Brarito.tileGrid = new byte[13][11];
        Brarito.mapTiles = new byte[40][75];
        Brarito.initialized = false;
    }
}
