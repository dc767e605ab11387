package brarito;

import static brarito.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** One test for each job of the game, played through the device's buttons. */
public class JobsTest {

    @Test
    public void launchShowsTheSplashThenTheMenuWithMusic() throws Exception {
        final Brarito midlet = launch();
        assertEquals(1, midlet.menuCanvas.screenState);
        assertNotNull(((Object[]) get(midlet.menuCanvas, "images"))[1]);
        awaitMenu();
        assertEquals(2, midlet.menuCanvas.screenState);
        await(() -> midlet.musicPlayer != null && midlet.musicPlayer.getState() == Player.STARTED);
        assertEquals("/res/battle.out", midlet.soundName);
    }

    @Test
    public void mainMenuWrapsOverSixEntries() throws Exception {
        Brarito midlet = launch();
        awaitMenu();
        press("UP");
        assertEquals(5, num(midlet.menuCanvas, "menuIndex"));
        press("DOWN");
        assertEquals(0, num(midlet.menuCanvas, "menuIndex"));
    }

    @Test
    public void newGameShowsTheIntroThenTheFirstCity() throws Exception {
        final Brarito midlet = launch();
        awaitMenu();
        press("SELECT");
        await(() -> midlet.gameCanvas != null);
        assertEquals(9, num(midlet.gameCanvas, "mode"));
        press("SELECT");
        assertEquals(10, num(midlet.gameCanvas, "mode"));
        assertEquals(0, num(midlet.gameCanvas, "cityIndex"));
        assertEquals(20, midlet.gameCanvas.state);
    }
}
