/*
 * Checks the rules behind the jobs: resource loading, price and capacity limits, food and
 * investment sums, camel limits, event outcomes, battle ranges and costs, the year's end, saving
 * and start-up. Each test reaches a rule by the same key paths as JobsTest, writes fields into the
 * game's arrays to set up the edge case, and then asserts exact sums. Every money figure starts
 * from the 30000 that a new game has.
 */
package brarito;

import static brarito.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The rules the jobs rest on: their branches and refusals. */
public class RulesTest {

    @Test
    public void archiveIndexImagesAndMapsLoadIntoPlace() throws Exception {
        Brarito midlet = menu();
        // After loadResource("city"), resourceOffsets holds 17 pairs; pair 16 is {2288, 143}, an
        // offset of 16 × 143 and a length of 143.
        midlet.loadResource("city");
        int[][] offsets = (int[][]) get(Brarito.class, "resourceOffsets");
        assertEquals(17, offsets.length);
        assertArrayEquals(new int[] {16 * 143, 143}, offsets[16]);
        // Byte 2 × 11 + 5 of that block lands in tileGrid[2][5], so the rows are 11 bytes long;
        // since 143 = 13 × 11, [12][10] is the last cell.
        Brarito.resourceData[16 * 143 + 2 * 11 + 5] = 9;
        midlet.loadTiles(16);
        assertEquals(9, Brarito.tileGrid[2][5]);
        assertEquals(1, Brarito.tileGrid[12][10]);
        // loadTiles sets resourceData to null once the grid is filled.
        assertNull(Brarito.resourceData);
        midlet.loadResource("brarito");
        // Map rows are 75 bytes: byte 2 × 75 + 5 fills mapTiles[2][5], and [39][74] is the last
        // cell of a 40 × 75 map.
        Brarito.resourceData[2 * 75 + 5] = 9;
        midlet.loadMap(0);
        assertEquals(9, Brarito.mapTiles[2][5]);
        assertEquals(1, Brarito.mapTiles[39][74]);
        midlet.loadResource("image");
        assertEquals(176, midlet.extractImage(47).getWidth());
        midlet.releaseResources();
    }

    @Test
    public void buyingRaisesThePriceFactorAndSellingLowersIt() throws Exception {
        CaravanCanvas game = newGame();
        market(0, 0);
        // Ten units at 154 cost 1540 and raise priceFactor from 1000 to 1050.
        ints(game, "buyAmounts")[0] = 10;
        press("SELECT");
        assertEquals(30000 - 1540, num(game, "money"));
        assertEquals(1050, num(game, "priceFactor"));
        dismiss();
        market(1, 0);
        ints(game, "sellAmounts")[0] = 10;
        press("SELECT");
        // Selling the ten back returns 1323, which is 10 × 126 × 1050 / 1000, and brings
        // priceFactor back to 1000.
        assertEquals(30000 - 1540 + 1323, num(game, "money"));
        assertEquals(1000, num(game, "priceFactor"));
        assertEquals(0, ints(game, "cargo")[0]);
    }

    @Test
    public void buyingIsBoundByStockCapacityAndMoney() throws Exception {
        CaravanCanvas game = newGame();
        market(0, 0);
        // LEFT from 0 wraps to 300, and RIGHT from 300 goes back to 0.
        press("LEFT");
        assertEquals(300, ints(game, "buyAmounts")[0]);
        press("RIGHT");
        assertEquals(0, ints(game, "buyAmounts")[0]);
        // 51 units are refused with a message; with only 100 money, even one unit is refused and
        // nothing changes.
        ints(game, "buyAmounts")[0] = 51;
        press("SELECT");
        assertTrue(((String) get(game, "text")).startsWith("\u8d85\u8fc7\u6700\u5927\u88c5\u8f7d\u91cf"));
        dismiss();
        set(game, "money", 100);
        market(0, 0);
        ints(game, "buyAmounts")[0] = 1;
        press("SELECT");
        assertTrue(((String) get(game, "text")).startsWith("\u6ca1\u6709\u8db3\u591f"));
        assertEquals(0, ints(game, "cargo")[0]);
        assertEquals(100, num(game, "money"));
    }

    @Test
    public void theSellListIsRebuiltAfterLeavingItWithBack() throws Exception {
        CaravanCanvas game = newGame();
        market(0, 0);
        press("RIGHT");
        press("SELECT");
        dismiss();
        market(1, 0);
        // The sell list is left with SOFT1 (state 33) and the game returns to state 20 before item
        // 1 is bought; the later sale must take item 1 and not item 0 from the first list.
        press("SOFT1");
        assertEquals(33, game.state);
        press("UP");
        press("SELECT");
        press("UP");
        press("SELECT");
        assertEquals(20, game.state);
        market(0, 0);
        press("DOWN");
        press("RIGHT");
        press("SELECT");
        assertEquals(1, ints(game, "cargo")[1]);
        dismiss();
        market(1, 0);
        press("DOWN");
        press("RIGHT");
        press("SELECT");
        assertEquals(0, ints(game, "cargo")[1]);
        assertEquals(1, ints(game, "cargo")[0]);
    }

    @Test
    public void supplyCostsEveryCamelAndStopsAtAHundredDays() throws Exception {
        CaravanCanvas game = newGame();
        // A second camel row costs 200 a day on top of the first camel's 50, so two days cost (50
        // + 200) × 2 = 500.
        table(game, "camels")[1] = new int[] {1, 4, 100};
        press("SELECT");
        press("SELECT");
        press("RIGHT");
        press("RIGHT");
        press("SELECT");
        assertEquals(2, num(game, "foodDays"));
        assertEquals(30000 - (50 + 200) * 2, num(game, "money"));
        dismiss();
        set(game, "foodDays", 99);
        press("SELECT");
        press("SELECT");
        press("RIGHT");
        press("RIGHT");
        press("SELECT");
        assertEquals(99, num(game, "foodDays"));
        assertEquals(30000 - 500, num(game, "money"));
    }

    @Test
    public void investmentIsCappedAndIncomeGrowsWithEveryCity() throws Exception {
        CaravanCanvas game = newGame();
        // At 500000 a further investment is refused, and money and the investment stay unchanged.
        ints(game, "investments")[0] = 500000;
        press("DOWN");
        press("SELECT");
        press("SELECT");
        press("SELECT");
        assertEquals(30000, num(game, "money"));
        assertEquals(500000, ints(game, "investments")[0]);
        dismiss();
        // With 600000 invested over two cities, the month's end pays 600000 / 5 + 600000 / 25 =
        // 144000.
        ints(game, "investments")[1] = 100000;
        set(game, "day", 31);
        endOfDay();
        assertEquals(30000 + 600000 / 5 + 600000 / 25, num(game, "money"));
    }

    @Test
    public void camelsAreCappedAtFiveAndTheLastCanBeSoldButNotRepairedOnCredit() throws Exception {
        CaravanCanvas game = newGame();
        int[][] camels = table(game, "camels");
        // With all five rows owned, buying a camel is refused and money stays at 30000.
        for (int[] camel : camels) {
            camel[0] = 1;
            camel[2] = 50;
        }
        market(0, 1);
        press("SELECT");
        assertEquals(30000, num(game, "money"));
        dismiss();
        for (int k = 1; k < 5; k++) {
            camels[k][0] = 0;
        }
        // With one camel at 10 hp and 100 money, the repair is refused and both stay as they were.
        camels[0][2] = 10;
        set(game, "money", 100);
        market(2, -1);
        press("SELECT");
        assertEquals(10, camels[0][2]);
        assertEquals(100, num(game, "money"));
        dismiss();
        // Selling the last camel is allowed and brings 270; after that the leave keys keep the
        // game in the city, mode 10.
        market(1, 1);
        press("SELECT");
        assertEquals(0, camels[0][0]);
        assertEquals(100 + 270, num(game, "money"));
        dismiss();
        press("SELECT");
        press("DOWN");
        press("SELECT");
        press("SELECT");
        assertEquals(10, num(game, "mode"));
    }

    @Test
    public void aSandstormRemovesTheCamelItKills() throws Exception {
        CaravanCanvas game = newGame();
        leaveCity(50);
        int[][] camels = table(game, "camels");
        // Row 1 has 1 hp and row 2 has 60; after the sandstorm, row 0 ends at 40, row 1 holds {1,
        // 1, 48} and row 2 is empty, because the killed camel's row is removed.
        camels[1] = new int[] {1, 1, 1};
        camels[2] = new int[] {1, 1, 60};
        event(1);
        assertArrayEquals(new int[] {1, 0, 40}, camels[0]);
        assertArrayEquals(new int[] {1, 1, 48}, camels[1]);
        assertEquals(0, camels[2][0]);
    }

    @Test
    public void goodsFoundNeedRoom() throws Exception {
        CaravanCanvas game = newGame();
        leaveCity(50);
        // Event 5 gives 20 of good 11; once cargo[0] holds 20, the same event finds no room and
        // cargo[11] stays at 20.
        event(5);
        assertEquals(20, ints(game, "cargo")[11]);
        dismiss();
        ints(game, "cargo")[0] = 20;
        event(5);
        assertEquals(20, ints(game, "cargo")[11]);
        assertTrue(((String) get(game, "text")).endsWith("\u4e0d\u80fd\u5f97\u5230"));
    }

    @Test
    public void aMoveBeyondTheRangeIsRefused() throws Exception {
        CaravanCanvas game = battle();
        int x = table(game, "camelUnits")[0][0];
        // Five RIGHTs take the target past the move range, so SELECT is refused: the state stays
        // 106 and the position is unchanged.
        press("SELECT");
        for (int i = 0; i < 5; i++) {
            press("RIGHT");
        }
        press("SELECT");
        assertEquals(106, game.state);
        assertEquals(x, table(game, "camelUnits")[0][0]);
    }

    @Test
    public void anAttackTakesTheCamelsDamage() throws Exception {
        final CaravanCanvas game = battle();
        int[] robber = robberBeside(100);
        // Attacking the robber beside the camel takes away 20 hp.
        press("RIGHT");
        press("SELECT");
        press("RIGHT");
        press("SELECT");
        await(() -> game.state == 119);
        assertEquals(100 - 20, robber[4]);
    }

    @Test
    public void aSkillHitsEveryRobberInRangeAndUsesItUp() throws Exception {
        final CaravanCanvas game = battle();
        int[] robber = robberBeside(100);
        int[] second = table(game, "enemies")[1];
        int hp = second[4];
        // The skill lowers the first unit's [3] value to 3 and takes 5 hp from the robber in
        // range, while the second robber keeps its hp.
        press("RIGHT");
        press("RIGHT");
        press("SELECT");
        assertEquals(3, table(game, "camelUnits")[0][3]);
        await(() -> game.state == 119);
        assertEquals(100 - 5, robber[4]);
        assertEquals(hp, second[4]);
    }

    @Test
    public void battleRepairCostsTwiceTheRate() throws Exception {
        final CaravanCanvas game = battle();
        // A battle repair of 10 points costs 10 × 30 × 2 = 600, twice the city rate of 30 a point.
        table(game, "camels")[0][2] = 30;
        for (int i = 0; i < 3; i++) {
            press("RIGHT");
        }
        press("SELECT");
        assertEquals(109, game.state);
        for (int i = 0; i < 10; i++) {
            press("RIGHT");
        }
        press("SELECT");
        await(() -> game.state == 119);
        assertEquals(40, table(game, "camels")[0][2]);
        assertEquals(30000 - 10 * 30 * 2, num(game, "money"));
    }

    @Test
    public void incomeDueWhenRobbersAttackWaitsUntilASuccessfulFleeIsBackOnTheMap() throws Exception {
        final CaravanCanvas game = newGame();
        ints(game, "investments")[0] = 20000;
        leaveCity(50);
        // The month's end and a robber attack fall on the same tick: frameCount is set one below
        // the frame at which random(100, 10000000 + frames) draws 0.
        paused(() -> {
            set(game, "day", 31);
            set(game, "hour", 23);
            set(game, "minute", 50);
            set(game, "robberHour", 0);
            CaravanCanvas.frameCount = frameFor(100, 10000000, 0) - 1;
        });
        await(() -> game.state == 103);
        dismiss();
        assertEquals(12, num(game, "mode"));
        assertEquals(104, game.state);
        // The income, 20000 / 5, is already in money when the battle starts.
        assertEquals(30000 + 20000 / 5, num(game, "money"));
        paused(() -> {
            // State 110, with a frame count set for a draw of 77 from base 9999999, must lead to a
            // successful flee in state 118.
            CaravanCanvas.frameCount = frameFor(100, 9999999, 77) - 1;
            game.state = 110;
        });
        await(() -> game.state == 118);
        dismiss();
        assertEquals(11, num(game, "mode"));
        // Back on the map, the income message that was held back (state 199) shows before the map
        // resumes at 100.
        assertEquals(199, game.state);
        dismiss();
        assertEquals(100, game.state);
        press("SOFT2");
        assertEquals(250, game.state);
    }

    @Test
    public void losingTheLastCamelIsDefeat() throws Exception {
        final CaravanCanvas game = battle();
        robberBeside(100);
        // The only camel, at 1 hp, falls in the robbers' turn: state 197, then mode 13.
        table(game, "camels")[0][2] = 1;
        press("UP");
        press("SELECT");
        await(() -> game.state == 197);
        dismiss();
        assertEquals(13, num(game, "mode"));
    }

    @Test
    public void theYearEndsInGameOverBelowTenMillion() throws Exception {
        final CaravanCanvas game = newGame();
        // Only 30000 at the end of month 12 is below 10000000, which leads to state 197 and mode
        // 13.
        paused(() -> {
            set(game, "month", 12);
            set(game, "day", 31);
        });
        endOfDay();
        assertEquals(197, game.state);
        dismiss();
        assertEquals(13, num(game, "mode"));
    }

    @Test
    public void aGameSavedInACityComesBackWithTheSettingBesideIt() throws Exception {
        CaravanCanvas game = newGame();
        market(0, 0);
        press("RIGHT");
        press("SELECT");
        dismiss();
        // The sound is switched off through the system menu and the game is then saved: record 1
        // holds one byte and record 2 holds 452.
        press("SOFT1");
        press("DOWN");
        press("DOWN");
        press("SELECT");
        press("DOWN");
        press("SELECT");
        press("SOFT1");
        press("DOWN");
        press("SELECT");
        assertEquals(1, record(1).length);
        assertEquals(452, record(2).length);
        int money = num(game, "money");
        final Brarito midlet = relaunch();
        awaitMenu();
        assertTrue(midlet.hasSave);
        assertFalse(midlet.soundEnabled);
        // Loading the save restores the city in mode 10, state 20, with money and cargo as they
        // were saved.
        press("DOWN");
        press("SELECT");
        await(() -> midlet.gameCanvas != null && midlet.phase == 2);
        game = midlet.gameCanvas;
        assertEquals(10, num(game, "mode"));
        assertEquals(20, game.state);
        assertEquals(money, num(game, "money"));
        assertEquals(1, ints(game, "cargo")[0]);
    }

    @Test
    public void theUnpaidTrialLeavesStartAppWithoutAScreen() throws Exception {
        CaravanCanvas game = newGame();
        Brarito midlet = Emulator.midlet;
        Display display = Display.getDisplay(midlet);
        // While a form is shown, startApp must leave that form on screen; the game canvas is put
        // back afterwards.
        Form form = new Form("");
        display.setCurrent(form);
        midlet.startApp();
        ticks(2);
        assertSame(form, display.getCurrent());
        display.setCurrent(game);
    }
}
