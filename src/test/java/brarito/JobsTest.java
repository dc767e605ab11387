/*
 * Plays each job of the game through Emulator's button presses and checks the result in the
 * MIDlet's fields, the record store or the painted text. Each test starts from a fresh launch on
 * an empty store through menu, newGame or battle; relaunch keeps the store where a test checks
 * what was saved. The key sequences depend on cursor positions: each menu opens with its cursor on
 * the first entry, and UP from the top wraps to the last entry. Scenes that keys cannot reach
 * easily are set up by writing fields, often inside paused.
 */
package brarito;

import static brarito.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** One test for each job of the game, played through the device's buttons. */
public class JobsTest {

    @Test
    public void launchShowsTheSplashThenTheMenuWithMusic() throws Exception {
        // Right after launch the screen state is 1 and images[1] is already loaded; it becomes 2
        // once the menu is ready.
        final Brarito midlet = launch();
        assertEquals(1, midlet.menuCanvas.screenState);
        assertNotNull(((Object[]) get(midlet.menuCanvas, "images"))[1]);
        awaitMenu();
        assertEquals(2, midlet.menuCanvas.screenState);
        // The music starts without a key once the menu shows; the wait gives the player time to
        // reach STARTED.
        await(() -> midlet.musicPlayer != null && midlet.musicPlayer.getState() == Player.STARTED);
        assertEquals("/res/battle.out", midlet.soundName);
        // Asking again for the track that is already playing must leave the sound switched on.
        midlet.playMusic("/res/battle.out", -1);
        Thread.sleep(300);
        assertTrue("a playing track is kept with the sound on", midlet.soundEnabled);
    }

    @Test
    public void mainMenuWrapsOverSixEntries() throws Exception {
        Brarito midlet = menu();
        // The cursor starts at 0, so UP wraps to 5 and DOWN from 5 goes back to 0, which makes six
        // entries.
        press("UP");
        assertEquals(5, num(midlet.menuCanvas, "menuIndex"));
        press("DOWN");
        assertEquals(0, num(midlet.menuCanvas, "menuIndex"));
    }

    @Test
    public void newGameShowsTheIntroThenTheFirstCity() throws Exception {
        final Brarito midlet = menu();
        // The first SELECT starts a game in mode 9; the second moves on to mode 10 in city 0,
        // state 20.
        press("SELECT");
        await(() -> midlet.gameCanvas != null);
        assertEquals(9, num(midlet.gameCanvas, "mode"));
        press("SELECT");
        assertEquals(10, num(midlet.gameCanvas, "mode"));
        assertEquals(0, num(midlet.gameCanvas, "cityIndex"));
        assertEquals(20, midlet.gameCanvas.state);
    }

    @Test
    public void continueComesBackWhereTheSaveWasMade() throws Exception {
        CaravanCanvas game = newGame();
        leaveCity(50);
        // SOFT1 opens the system menu, and DOWN with SELECT picks its save entry.
        press("SOFT1");
        press("DOWN");
        press("SELECT");
        dismiss();
        int x = num(game, "caravanX");
        // relaunch keeps the in-memory store, so the new MIDlet finds the save.
        final Brarito midlet = relaunch();
        awaitMenu();
        assertTrue(midlet.hasSave);
        // DOWN from the first entry picks the entry that loads the save, and it must come back on
        // the map at the saved x.
        press("DOWN");
        press("SELECT");
        await(() -> midlet.gameCanvas != null && midlet.phase == 2);
        game = midlet.gameCanvas;
        assertEquals(11, num(game, "mode"));
        assertEquals(x, num(game, "caravanX"));
        ticks(2);
        press("SOFT2");
        assertEquals(250, game.state);
        // With the loop paused, updateWorldMenu is called directly; it must reach state 101, and
        // the painted text must not contain "null".
        game.paused = true;
        press("SELECT");
        call(game, "updateWorldMenu");
        assertEquals(101, game.state);
        assertFalse(screen().contains("null"));
    }

    @Test
    public void optionsTurnTheSoundOffAndOnAndSaveIt() throws Exception {
        Brarito midlet = menu();
        // DOWN twice and SELECT open Options (screen state 3); DOWN and SELECT switch the sound
        // off and write 0 as the first byte of record 1.
        press("DOWN");
        press("DOWN");
        press("SELECT");
        assertEquals(3, midlet.menuCanvas.screenState);
        press("DOWN");
        press("SELECT");
        assertFalse(midlet.soundEnabled);
        assertEquals(0, record(1)[0]);
        // The off setting must survive a relaunch through record 1.
        final Brarito next = relaunch();
        awaitMenu();
        assertFalse(next.soundEnabled);
        press("DOWN");
        press("DOWN");
        // Five rounds of on and off, each reopening Options from the cursor left on it, check that
        // record 1 and the player keep up every time.
        for (int i = 0; i < 5; i++) {
            press("SELECT");
            press("UP");
            press("SELECT");
            assertEquals("on, try " + i, 1, record(1)[0]);
            await(() -> next.soundEnabled && next.musicPlayer.getState() == Player.STARTED);
            press("SELECT");
            press("DOWN");
            press("SELECT");
            assertEquals(0, record(1)[0]);
        }
    }

    @Test
    public void aboutAndInstructionsGoBackToTheMenu() throws Exception {
        Brarito midlet = menu();
        Display display = Display.getDisplay(midlet);
        // UP twice from entry 0 wraps to entry 4; SOFT1 leaves the form and goes back to the menu
        // canvas.
        press("UP");
        press("UP");
        press("SELECT");
        assertEquals("\u6e38\u620f\u8bf4\u660e", ((Form) display.getCurrent()).getTitle());
        press("SOFT1");
        assertSame(midlet.menuCanvas, display.getCurrent());
        // One UP from where the cursor was left opens the other form.
        press("UP");
        press("SELECT");
        assertEquals("\u5173\u4e8e", ((Form) display.getCurrent()).getTitle());
        press("SOFT1");
        assertSame(midlet.menuCanvas, display.getCurrent());
        assertEquals(2, midlet.menuCanvas.screenState);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Brarito midlet = menu();
        // UP wraps to the last entry, 5, and selecting it ends the MIDlet.
        press("UP");
        press("SELECT");
        assertTrue(midlet.finished);
    }

    @Test
    public void downSevenThreeUnlocksTheCheat() throws Exception {
        Brarito midlet = menu();
        // The cheat needs DOWN, 7 and 3 in that order; after 7 alone it stays locked.
        press("DOWN");
        press("7");
        assertFalse(midlet.cheatUnlocked);
        press("3");
        assertTrue(midlet.cheatUnlocked);
    }

    @Test
    public void supplyBuysFoodAndLeaveGoesToTheMap() throws Exception {
        CaravanCanvas game = newGame();
        // SELECT twice opens Supply and each RIGHT adds one day: five days at 50 for the one camel
        // cost 250.
        press("SELECT");
        press("SELECT");
        for (int i = 0; i < 5; i++) {
            press("RIGHT");
        }
        press("SELECT");
        assertEquals(5, num(game, "foodDays"));
        assertEquals(30000 - 5 * 50, num(game, "money"));
        dismiss();
        // The message leads back to the city menu in state 20, and leaving then shows the map in
        // state 100.
        assertEquals(20, game.state);
        leaveCity(50);
        assertEquals(100, game.state);
    }

    @Test
    public void investmentIsMadeAndShown() throws Exception {
        CaravanCanvas game = newGame();
        // DOWN and three SELECTs invest 10000 of the 30000 starting money in city 0.
        press("DOWN");
        press("SELECT");
        press("SELECT");
        press("SELECT");
        assertEquals(20000, num(game, "money"));
        assertEquals(10000, ints(game, "investments")[0]);
        dismiss();
        // The next key path reaches state 30, whose painted text must show the invested amount.
        press("DOWN");
        press("SELECT");
        press("DOWN");
        press("SELECT");
        assertEquals(30, game.state);
        assertTrue(screen().contains("\u5bf9\u672c\u57ce\u5e02\u5df2\u6295\u8d44:"));
    }

    @Test
    public void marketBuysAndSellsGoodsAndCamelsAndRepairs() throws Exception {
        CaravanCanvas game = newGame();
        // Buying one unit of item 0 costs 154, and selling it back returns 126.
        market(0, 0);
        press("RIGHT");
        press("SELECT");
        assertEquals(1, ints(game, "cargo")[0]);
        assertEquals(30000 - 154, num(game, "money"));
        dismiss();
        market(1, 0);
        press("RIGHT");
        press("SELECT");
        assertEquals(0, ints(game, "cargo")[0]);
        assertEquals(30000 - 154 + 126, num(game, "money"));
        dismiss();
        // Item 1 of the buy list is a camel: the second row becomes {1, 0, 50} for 3300, and
        // selling it returns 1417.
        market(0, 1);
        press("SELECT");
        assertArrayEquals(new int[] {1, 0, 50}, table(game, "camels")[1]);
        assertEquals(30000 - 154 + 126 - 3300, num(game, "money"));
        dismiss();
        market(1, 1);
        press("SELECT");
        assertEquals(0, table(game, "camels")[1][0]);
        assertEquals(30000 - 154 + 126 - 3300 + 1417, num(game, "money"));
        dismiss();
        // Row 0's third value, lowered to 30, is repaired to 50 for 600, which is 30 for each
        // point.
        table(game, "camels")[0][2] = 30;
        market(2, -1);
        press("SELECT");
        assertEquals(50, table(game, "camels")[0][2]);
        assertEquals(30000 - 154 + 126 - 3300 + 1417 - 600, num(game, "money"));
    }

    @Test
    public void statusShowsTheMapAndTheCamels() throws Exception {
        CaravanCanvas game = newGame();
        // Three DOWNs and SELECT open the status entry; SOFT1 goes back, and the other entry leads
        // to state 40.
        for (int i = 0; i < 3; i++) {
            press("DOWN");
        }
        press("SELECT");
        press("SELECT");
        assertEquals(39, game.state);
        press("SOFT1");
        assertEquals(24, game.state);
        press("DOWN");
        press("SELECT");
        assertEquals(40, game.state);
        // The stub in screen records only drawString, so "" means this page draws no text strings.
        assertEquals("", screen());
    }

    @Test
    public void systemMenuResumesSavesSetsSoundHelpsAndQuits() throws Exception {
        CaravanCanvas game = newGame();
        Brarito midlet = Emulator.midlet;
        press("SOFT1");
        // SOFT1 opens the system menu in state 25: the first entry resumes, and the second writes
        // a 452-byte record 2.
        assertEquals(25, game.state);
        press("SELECT");
        assertEquals(20, game.state);
        press("SOFT1");
        press("DOWN");
        press("SELECT");
        assertEquals(452, record(2).length);
        dismiss();
        press("SOFT1");
        press("DOWN");
        press("DOWN");
        press("SELECT");
        // The third entry opens the sound settings in state 253; DOWN and SELECT switch the sound
        // off and store 0 in record 1.
        assertEquals(253, game.state);
        press("DOWN");
        press("SELECT");
        assertFalse(midlet.soundEnabled);
        assertEquals(0, record(1)[0]);
        press("SOFT1");
        // UP twice from the top wraps past quit to help, which shows an InfoForm; SOFT1 returns to
        // the same canvas in state 20.
        press("UP");
        press("UP");
        press("SELECT");
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof InfoForm);
        press("SOFT1");
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(20, game.state);
        press("SOFT1");
        press("UP");
        press("SELECT");
        // Quitting takes the MIDlet back to phase 1 and drops the game canvas.
        await(() -> midlet.phase == 1);
        assertNull(midlet.gameCanvas);
    }

    @Test
    public void enteringAnyCityButTheFirstOpensWithTalk() throws Exception {
        CaravanCanvas game = newGame();
        leaveCity(50);
        // At (48, -272) the world menu finds city 1; entering it starts in state 28, and its
        // painted text is checked.
        nearCity(48, -272);
        press("SOFT2");
        press("SELECT");
        dismiss();
        assertEquals(10, num(game, "mode"));
        assertEquals(1, num(game, "cityIndex"));
        assertEquals(28, game.state);
        assertTrue(screen().contains("\u8001\u4eba"));
    }

    @Test
    public void heldArrowsWalkAndHighTilesBlock() throws Exception {
        final CaravanCanvas game = newGame();
        leaveCity(50);
        // The value 7 is written into the map where the walk to the left must stop; the caravan
        // halts at x 104 and is still there four ticks later.
        Brarito.mapTiles[23][70] = 7;
        down("LEFT");
        await(() -> num(game, "caravanX") == 104);
        ticks(4);
        up("LEFT");
        assertEquals(104, num(game, "caravanX"));
        // Holding UP moves the caravan until y reaches -88; after the release y must not change
        // any more.
        down("UP");
        await(() -> num(game, "caravanY") <= -88);
        up("UP");
        ticks(2);
        int y = num(game, "caravanY");
        ticks(2);
        assertEquals(y, num(game, "caravanY"));
    }

    @Test
    public void rightSoftKeyNearACityEntersIt() throws Exception {
        CaravanCanvas game = newGame();
        leaveCity(50);
        // Away from any city, SOFT2 opens state 250, and SELECT only returns to the map.
        press("SOFT2");
        assertEquals(250, game.state);
        press("SELECT");
        dismiss();
        assertEquals(100, game.state);
        // At (96, -80) the same keys enter city 0 in state 20.
        nearCity(96, -80);
        press("SOFT2");
        press("SELECT");
        dismiss();
        assertEquals(10, num(game, "mode"));
        assertEquals(0, num(game, "cityIndex"));
        assertEquals(20, game.state);
    }

    @Test
    public void leftSoftKeyOnTheMapOpensTheSystemMenu() throws Exception {
        CaravanCanvas game = newGame();
        leaveCity(50);
        press("SOFT1");
        assertEquals(25, game.state);
        press("SELECT");
        assertEquals(100, game.state);
    }

    @Test
    public void eachDayEatsFoodUntilTheCaravanStarves() throws Exception {
        final CaravanCanvas game = newGame();
        // With one day of food, the first day's end uses it up and the second leads to state 196,
        // then mode 13.
        leaveCity(1);
        endOfDay();
        assertEquals(2, num(game, "day"));
        assertEquals(0, num(game, "foodDays"));
        assertEquals(100, game.state);
        endOfDay();
        assertEquals(196, game.state);
        dismiss();
        assertEquals(13, num(game, "mode"));
    }

    @Test
    public void walkingMeetsRandomEvents() throws Exception {
        final CaravanCanvas game = newGame();
        leaveCity(50);
        // Event 2 adds 5 days to the 50 that leaveCity set, and shows its text.
        event(2);
        ticks(2);
        assertEquals(55, num(game, "foodDays"));
        assertTrue(screen().contains("\u53d1\u73b0\u6c99\u6f20\u7eff\u6d32"));
        dismiss();
        assertEquals(100, game.state);
    }

    @Test
    public void investmentsPayMonthlyInTheCityAndOnTheMap() throws Exception {
        final CaravanCanvas game = newGame();
        // 100000 invested pays 100000 / 5 = 20000 when month 1 ends after day 31, shown in state
        // 199.
        ints(game, "investments")[0] = 100000;
        leaveCity(50);
        set(game, "day", 31);
        endOfDay();
        assertEquals(2, num(game, "month"));
        assertEquals(30000 + 20000, num(game, "money"));
        assertEquals(199, game.state);
        assertTrue(screen().contains("\u6536\u5230\u57ce\u5e02\u6295\u8d44\u6536\u76ca"));
        dismiss();
        assertEquals(100, game.state);
        nearCity(96, -80);
        press("SOFT2");
        press("SELECT");
        // Back in city 0, month 2 ends after day 28, and the income message shows in the city too
        // before state 20.
        dismiss();
        set(game, "day", 28);
        endOfDay();
        assertEquals(3, num(game, "month"));
        assertEquals(199, game.state);
        dismiss();
        assertEquals(20, game.state);
        // The asserts expect the camel purchase to stop in state 36 with the second row still
        // empty.
        market(0, 1);
        ticks(2);
        assertEquals(36, game.state);
        assertEquals(0, table(game, "camels")[1][0]);
    }

    @Test
    public void endOfTheYearWithTenMillionEndsInTheEndingAndTheMenu() throws Exception {
        final CaravanCanvas game = newGame();
        final Brarito midlet = Emulator.midlet;
        // 10000000 on the last day of month 12 leads at the year's end to state 198 and mode 14.
        paused(() -> {
            set(game, "money", 10000000);
            set(game, "month", 12);
            set(game, "day", 31);
        });
        endOfDay();
        assertEquals(198, game.state);
        dismiss();
        assertEquals(14, num(game, "mode"));
        // A scrollOffset far ahead ends the scroll, and the MIDlet goes back to the menu in phase
        // 1 with music playing again.
        paused(() -> set(game, "scrollOffset", 1000));
        await(() -> midlet.phase == 1);
        awaitMenu();
        await(() -> midlet.soundEnabled && midlet.musicPlayer.getState() == Player.STARTED);
        assertEquals("/res/battle.out", midlet.soundName);
    }

    @Test
    public void battleCommandsMoveAndEndTheTurn() throws Exception {
        final CaravanCanvas game = battle();
        int x = table(game, "camelUnits")[0][0];
        // SELECT picks the first command (state 106); RIGHT and SELECT move the first camel one
        // 16-pixel step.
        press("SELECT");
        assertEquals(106, game.state);
        press("RIGHT");
        press("SELECT");
        await(() -> game.state >= 119);
        assertEquals(x + 16, table(game, "camelUnits")[0][0]);
    }

    @Test
    public void enemiesThinkMoveAndStrike() throws Exception {
        final CaravanCanvas game = battle();
        // With a 100-hp robber beside the camel, UP and SELECT end the turn, and the robbers' turn
        // must leave the camel below 50.
        robberBeside(100);
        press("UP");
        press("SELECT");
        // The state passes through 121 or 122 before the turn comes back at 104.
        await(() -> game.state == 121 || game.state == 122);
        await(() -> game.state == 104);
        assertTrue(table(game, "camels")[0][2] < 50);
    }

    @Test
    public void victoryPaysTheRewardShownAndGoesBackToTheMap() throws Exception {
        final CaravanCanvas game = battle();
        // Every robber gets 0 hp and the first one 1, so a single attack wins.
        for (int[] robber : table(game, "enemies")) {
            robber[4] = 0;
        }
        robberBeside(1);
        // RIGHT and SELECT choose the attack (state 107); RIGHT and SELECT then aim at the robber
        // on the right.
        press("RIGHT");
        press("SELECT");
        assertEquals(107, game.state);
        press("RIGHT");
        press("SELECT");
        await(() -> game.state == 198);
        ticks(2);
        int reward = num(game, "cost");
        // The reward stored in cost must appear in the text followed by a period, and it is added
        // to money once the message is dismissed.
        assertTrue(((String) get(game, "text")).contains("\uff1a" + reward + "."));
        int money = num(game, "money");
        dismiss();
        assertEquals(11, num(game, "mode"));
        assertEquals(money + reward, num(game, "money"));
        press("SOFT2");
        assertEquals(250, game.state);
    }
}
