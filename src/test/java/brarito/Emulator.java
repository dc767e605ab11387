/*
 * Drives the Brarito MIDlet inside a headless MicroEmulator. It boots or restarts the MIDlet,
 * presses device buttons through the J2SE input method, and uses reflection to read or set up
 * state in CaravanCanvas and Brarito. The static midlet field is shared by every helper and
 * replaced on each launch, so the helpers act on the newest instance. Timing rests on the game's
 * frame counter: press and ticks wait for frames to pass, await polls a condition, and paused
 * stops updates while a step rewrites fields between two ticks. Scene helpers build on each other:
 * newGame, then leaveCity, then event, battle and robberBeside.
 */
package brarito;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;

/**
 * Boots the MIDlet in MicroEmulator headless, with the project's device file, and plays it through
 * the device's buttons while the game's own 100 ms loop runs.
 */
class Emulator {
    /**
     * The MIDlet now running, or null before the first launch; that null is how launch and
     * relaunch tell a first boot from a restart.
     */
    static Brarito midlet;

    /** A new game on an empty record store. */
    static Brarito launch() throws Exception {
        // Only a running MIDlet gives a context under which its store can be found, so the store
        // is wiped from the second launch on.
        if (midlet != null) {
            // RecordStore finds stores through the calling thread's MIDlet context, so the test
            // thread borrows the MIDlet's context before deleting.
            MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
            try {
                // This call fails when no store exists yet, and the failure is ignored because an
                // absent store is already empty.
                RecordStore.deleteRecordStore("brarito");
            } catch (Exception e) {
            }
        }
        return relaunch();
    }

    /** The next launch: the in-memory record store lives on from launch to launch. */
    static Brarito relaunch() throws Exception {
        // The first call boots the emulator with the project's device description and the system
        // class loader, so the tests and the MIDlet share one set of classes and static fields.
        if (midlet == null) {
            Headless.main(new String[] {"--device", "org/microemu/device/default/brarito-device.xml",
                    "--appclassloader", "system", "brarito.Brarito"});
        } else {
            // The old instance is marked finished and its music is stopped before initMIDlet(true)
            // starts a new instance.
            midlet.finished = true;
            midlet.stopMusic();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // The previous instance is kept so that the wait below can tell the new MIDlet apart from
        // it.
        final Brarito old = midlet;
        // Waits, for about 15 seconds at most (see await), until the bridge reports a Brarito
        // other than the previous one.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Brarito
                && MIDletBridge.getCurrentMIDlet() != old);
        midlet = (Brarito) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /**
     * A set-up action for paused; unlike Runnable, it may throw the checked exceptions that
     * reflection raises.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the game's updates paused, as a set-up between two ticks. */
    static void paused(Step step) throws Exception {
        CaravanCanvas game = midlet.gameCanvas;
        game.paused = true;
        // 150 ms is longer than the 100 ms loop period, so an update already under way has ended
        // before the step touches fields.
        Thread.sleep(150);
        try {
            step.run();
        } finally {
            // Restored in finally, so a step that throws does not leave the game frozen for the
            // steps that follow.
            game.paused = false;
        }
    }

    /** Presses FIRE until the message of the current state has run through, and waits a tick. */
    static void dismiss() throws Exception {
        // The first two ticks let the message appear and its state settle before the state is
        // read.
        ticks(2);
        int state = midlet.gameCanvas.state;
        // SELECT is pressed until the state changes, at most 12 times; if the state never changes,
        // the loop ends and the caller's asserts fail.
        for (int i = 0; i < 12 && midlet.gameCanvas.state == state; i++) {
            press("SELECT");
        }
        // The next screen takes keys once a whole tick has set its input state.
        ticks(2);
    }

    /**
     * From a city's menu: Supply, Leave, confirm, and on to the world map at 8:00, with food for
     * the days given and no robbers due that day.
     */
    static void leaveCity(final int food) throws Exception {
        final CaravanCanvas game = midlet.gameCanvas;
        // Food, robberHour -1 and 8:00 are written in one paused step, so no tick sees the scene
        // half set.
        paused(() -> {
            set(game, "foodDays", food);
            set(game, "robberHour", -1);
            set(game, "hour", 8);
        });
        // Each press waits two ticks, so every screen has taken its input before the next key
        // arrives.
        press("SELECT");
        press("DOWN");
        press("SELECT");
        press("SELECT");
        dismiss();
        // Fails here if leaving did not work, rather than later in an unrelated step.
        assertEquals(11, num(midlet.gameCanvas, "mode"));
    }

    /** City menu > Market > entry (buy, sell, repair) > item of that menu, -1 for none. */
    static void market(int entry, int item) throws Exception {
        // Two DOWNs reach Market only when the cursor starts on the city menu's first entry.
        press("DOWN");
        press("DOWN");
        press("SELECT");
        for (int i = 0; i < entry; i++) {
            press("DOWN");
        }
        press("SELECT");
        // With item -1 the helper stops on the opened submenu, and the caller presses the next key
        // itself, as the repair tests do.
        if (item >= 0) {
            for (int i = 0; i < item; i++) {
                press("DOWN");
            }
            press("SELECT");
        }
    }

    /** Puts the caravan where the world menu finds the city at (x, y). */
    static void nearCity(final int x, final int y) throws Exception {
        final CaravanCanvas game = midlet.gameCanvas;
        // Position and target are set to the same point, 16 above y, in one paused step; for
        // example, nearCity(96, -80) leaves the caravan at (96, -96).
        paused(() -> {
            set(game, "caravanX", x);
            set(game, "caravanY", y - 16);
            set(game, "targetX", x);
            set(game, "targetY", y - 16);
        });
    }

    /** Sets the clock to 23:50; the next tick starts the next day. */
    static void endOfDay() throws Exception {
        final CaravanCanvas game = midlet.gameCanvas;
        // The day is read before the clock moves, so the wait below can see it change.
        final int day = num(game, "day");
        paused(() -> {
            set(game, "hour", 23);
            set(game, "minute", 50);
        });
        // Waits for the day field to change instead of counting ticks, then allows one tick more
        // before callers read state.
        await(() -> num(game, "day") != day);
        ticks(1);
    }

    /** The frame count at which CaravanCanvas.random(max, base + frames) draws the value. */
    static int frameFor(int max, long base, int value) {
        // Tries frame counts from 0 upward until seed base + frames, put through the formula
        // |nextInt() % (max + 1)|, gives value; that formula always lies in 0..max.
        int frames = 0;
        // A value outside 0..max never matches, and then this loop never ends.
        while (Math.abs(new Random(base + frames).nextInt() % (max + 1)) != value) {
            frames++;
        }
        return frames;
    }

    /** On the world map: the next step triggers random event type. */
    static void event(final int type) throws Exception {
        final CaravanCanvas game = midlet.gameCanvas;
        // The target is set 156 to the right, so the check has a step to take.
        paused(() -> {
            set(game, "targetX", num(game, "caravanX") + 156);
            set(game, "targetY", num(game, "caravanY"));
            CaravanCanvas.frameCount = frameFor(6, 10000000, type);
            // Called directly while updates are paused, so the draw uses the frame count that was
            // just set.
            call(game, "checkRandomEvent");
        });
        // Every event type the tests use must move the game to state 103 here.
        assertEquals(103, game.state);
    }

    /** A new game, out on the world map and into a robber battle through the robbers' event. */
    static CaravanCanvas battle() throws Exception {
        // Starts in the first city with 50 days of food and forces event 6; the asserts below
        // expect it to open mode 12 in state 104.
        CaravanCanvas game = newGame();
        leaveCity(50);
        event(6);
        dismiss();
        assertEquals(12, num(game, "mode"));
        assertEquals(104, game.state);
        return game;
    }

    /** Puts the first robber next to the first camel, with the given hp. */
    static int[] robberBeside(final int hp) throws Exception {
        final CaravanCanvas game = midlet.gameCanvas;
        // These rows are live arrays inside the game, so writing to them changes the battle
        // itself: [0] and [1] are the position and [4] is the hp.
        final int[] robber = table(game, "enemies")[0];
        final int[] camel = table(game, "camelUnits")[0];
        paused(() -> {
            // 16 to the right of the camel, the same distance that one RIGHT step moves a unit in
            // battleCommandsMoveAndEndTheTurn.
            robber[0] = camel[0] + 16;
            robber[1] = camel[1];
            robber[4] = hp;
            // checkPlayerRange runs again so that the game's range state reflects the robber's new
            // place.
            call(game, "checkPlayerRange");
        });
        return robber;
    }

    static int[] ints(Object target, String name) throws Exception {
        // The casts here throw ClassCastException when the field has a different type.
        return (int[]) get(target, name);
    }

    static int[][] table(Object target, String name) throws Exception {
        return (int[][]) get(target, name);
    }

    /** Launches on an empty record store and waits for the main menu. */
    static Brarito menu() throws Exception {
        launch();
        awaitMenu();
        return midlet;
    }

    /** Launches, waits for the main menu and starts a new game: the first city, Xi'an. */
    static CaravanCanvas newGame() throws Exception {
        final Brarito midlet = menu();
        press("SELECT");
        press("SELECT");
        // Two SELECTs pass New Game and the intro; mode 10 is the first city's mode, as
        // newGameShowsTheIntroThenTheFirstCity checks.
        await(() -> midlet.gameCanvas != null && num(midlet.gameCanvas, "mode") == 10);
        // Two more ticks let the city screen set up its input before keys are pressed.
        ticks(2);
        return midlet.gameCanvas;
    }

    /** Waits until the main menu has been painted and takes keys. */
    static void awaitMenu() throws Exception {
        await(() -> midlet.menuCanvas != null && (Boolean) get(midlet.menuCanvas, "ready"));
    }

    /** The record of store "brarito", or null where there is none. */
    static byte[] record(int id) throws Exception {
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        try {
            // With false the store is not created, so a missing store throws and the catch returns
            // null.
            RecordStore store = RecordStore.openRecordStore("brarito", false);
            // Ids above the record count give null; an id below 1 makes getRecord throw, which
            // also ends in null.
            byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Paints the current screen on the display's own thread and returns the strings it drew. */
    static String screen() throws Exception {
        // A StringBuffer, because the paint runs on the display thread while the result is read on
        // the test thread.
        final StringBuffer drawn = new StringBuffer();
        // Keeps only text: each drawString adds its text and a '|', and every other overridden
        // call does nothing, so a screen that draws no text gives "".
        final Graphics graphics = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('|');
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawArc(int x, int y, int width, int height, int start, int arc) {
            }
        };
        final boolean[] done = new boolean[1];
        // callSerially runs the paint in turn with the emulator's own event handling, not at the
        // same time as it.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    midlet.gameCanvas.paint(graphics);
                } catch (RuntimeException e) {
                    // A runtime exception goes into the returned text instead of being lost on the
                    // display thread.
                    drawn.append(e);
                }
                // Set in every case, so the wait below ends even after a failed paint.
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return drawn.toString();
    }

    /** Presses and releases a button, then lets the game loop run twice. */
    static void press(String button) throws Exception {
        down(button);
        up(button);
        // Two ticks after the release give the game time to act on the key before the caller reads
        // state.
        ticks(2);
    }

    static void ticks(int count) throws Exception {
        // With no running game (phase not 2), or while paused, frameCount may not advance, so a
        // fixed sleep is used instead: ticks(2) sleeps 250 ms.
        if (midlet.phase != 2 || midlet.gameCanvas.paused) {
            Thread.sleep(100 * count + 50);
            return;
        }
        // Otherwise waits for count more frames, for example from frameCount 40 with count 2 until
        // it reaches 42; a phase change also ends the wait, so quitting does not time out.
        final int end = CaravanCanvas.frameCount + count;
        await(() -> CaravanCanvas.frameCount >= end || midlet.phase != 2);
    }

    static void down(String button) {
        input().buttonPressed(button(button), '\0');
    }

    static void up(String button) {
        input().buttonReleased(button(button), '\0');
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        // Buttons are matched by their names in the device description, such as SELECT, SOFT1 or
        // 7.
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(name)) {
                return (J2SEButton) button;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // 300 polls 50 ms apart give about 15 seconds before the AssertionError.
        for (int i = 0; i < 300; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int num(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    /** A field of the target, or a static one where the target is a class. */
    private static Field field(Object target, String name) throws Exception {
        // Passing a Class reads its static fields, as with Brarito.class; the class is then passed
        // on as the target, which static access ignores.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField searches only the exact class, not its superclasses.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count, so overloads with the
        // same count are not told apart, and inherited methods are not searched.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
