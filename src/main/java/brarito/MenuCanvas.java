/*
 * Draws the startup splash, the main menu and the sound options on a full-screen canvas, and turns
 * key presses into screenState changes or sound-setting changes. While the menu phase is active,
 * Brarito.run repaints it on each pass, so paint also times the splash by frame count and then
 * calls loadImages, which replaces the splash pictures with the menu pictures from the packed
 * image resource and starts the menu music. Choices that need another screen are only recorded in
 * screenState for Brarito.run to act on.
 */
package brarito;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * screenState takes the Brarito SCREEN_* values and is polled by Brarito.run, which acts on 4 to
 * 7. This canvas itself handles only the splash, the main menu and the options.
 */
public class MenuCanvas
        extends Canvas {
    public static final int screenHeight = 204;
    public static final int screenWidth = 176;
    /**
     * Stays false until the main menu is first painted, so key presses during the splash are
     * ignored.
     */
    private boolean ready;
    /**
     * During the splash, slot 0 holds chunk 0 and slot 1 funline.png; after loadImages the three
     * slots hold chunks 19, 20 and 21.
     */
    private Image[] images;
    /**
     * Progress through the key sequence that sets cheatUnlocked.
     */
    private int cheatStep;
    public Brarito game;
    /**
     * 0 to 5 on the main menu, 0 or 1 on the options screen.
     */
    private int menuIndex;
    /**
     * Chunks 18 and 12, drawn only on the options screen.
     */
    private Image[] icons;
    public int screenState;
    /**
     * Counts paints; it wraps from 99999 back to 0.
     */
    public int frameCounter;

    /**
     * Only the startup canvas passes true, which loads the two splash pictures and releases the
     * shared data. With false the images stay null until loadImages runs, as Brarito does right
     * after building it.
     */
    public MenuCanvas(final Brarito midlet, final boolean load) {
        this.game = midlet;
        super.setFullScreenMode(true);
        this.screenState = this.game.SCREEN_SPLASH;
        this.images = new Image[3];
        this.icons = new Image[2];
        if (load) {
            midlet.loadResource("image");
            this.images[0] = midlet.extractImage(0);
            this.images[1] = midlet.loadImage("funline.png");
            midlet.releaseResources();
        }
    }

    protected void keyPressed(final int keyCode) {
        if (!this.ready) {
            return;
        }
        final int gameAction = this.getGameAction(keyCode);
        if (this.screenState == this.game.SCREEN_MAIN_MENU) {
            // The six entries wrap from 5 to 0 and back.
            if (gameAction == Canvas.DOWN) {
                if (this.menuIndex == 5) {
                    this.menuIndex = 0;
                }
                else {
                    ++this.menuIndex;
                }
                // Cheat sequence: any DOWN, then key 7, then key 3 sets
                // cheatUnlocked. Opening entry 4 resets the sequence; further 3 presses only raise
                // the counter.
                if (this.cheatStep < 1) {
                    ++this.cheatStep;
                }
            }
            else if (gameAction == Canvas.UP) {
                if (this.menuIndex == 0) {
                    this.menuIndex = 5;
                }
                else {
                    --this.menuIndex;
                }
            }
            else if (gameAction == Canvas.FIRE || keyCode == 22 || keyCode == -22) {
                switch (this.menuIndex) {
                    case 0: {
                        this.screenState = this.game.SCREEN_NEW_GAME;
                        break;
                    }
                    case 1: {
                        // Without a save, Continue does nothing and the menu stays as it is.
                        if (this.game.hasSave) {
                            this.screenState = this.game.SCREEN_CONTINUE;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        this.screenState = this.game.SCREEN_OPTIONS;
                        // The options cursor starts on the current setting: 0 for on, 1 for off.
                        if (this.game.soundEnabled) {
                            this.menuIndex = 0;
                        }
                        else {
                            this.menuIndex = 1;
                        }
                        break;
                    }
                    case 3: {
                        this.screenState = this.game.SCREEN_ABOUT;
                        break;
                    }
                    case 4: {
                        this.screenState = this.game.SCREEN_INFO;
                        this.cheatStep = 0;
                        break;
                    }
                    case 5: {
                        // Ends the MIDlet straight away instead of leaving a state for run.
                        this.game.exitGame();
                        break;
                    }
                }
            }
            else if (keyCode == Canvas.KEY_NUM3) {
                if (this.cheatStep >= 2) {
                    ++this.cheatStep;
                }
                if (this.cheatStep == 3) {
                    this.game.cheatUnlocked = true;
                }
            }
            else if (keyCode == Canvas.KEY_NUM7) {
                if (this.cheatStep == 1) {
                    ++this.cheatStep;
                }
            }
        }
        else if (this.screenState == this.game.SCREEN_OPTIONS) {
            if (gameAction == Canvas.DOWN) {
                this.menuIndex = 1;
            }
            else if (gameAction == Canvas.UP) {
                this.menuIndex = 0;
            }
            else if (gameAction == Canvas.FIRE || keyCode == -6 || keyCode == -7) {
                switch (this.menuIndex) {
                    case 0: {
                        if (!this.game.soundEnabled) {
                            this.game.soundEnabled = true;
                            this.game.saveSettings();
                            this.game.playMusic("/res/battle.out", -1);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.game.soundEnabled) {
                            this.game.stopMusic();
                            this.game.soundEnabled = false;
                            this.game.saveSettings();
                            break;
                        }
                        break;
                    }
                }
                // A change is saved before the music thread starts, as that thread clears
                // soundEnabled while it builds the player. Each confirm returns to the main menu
                // with entry 2 highlighted.
                this.menuIndex = 2;
                this.screenState = this.game.SCREEN_MAIN_MENU;
            }
        }
    }

    protected void paint(final Graphics g) {
        // Collection is requested on every tenth paint.
        this.frameCounter = ((this.frameCounter < 99999) ? (this.frameCounter + 1) : 0);
        if (this.frameCounter % 10 == 9) {
            System.gc();
        }
        if (this.screenState == this.game.SCREEN_SPLASH) {
            // The first paint sees frameCounter 1, so paints 1 to 19 show the first picture at
            // 30,58, paints 20 to 39 the second, and paint 40 calls loadImages. With run
            // repainting about every 100 ms, each lasts roughly two seconds.
            if (this.frameCounter < 20) {
                g.drawImage(this.images[0], 30, 58, 0);
            }
            else if (this.frameCounter < 40) {
                g.drawImage(this.images[1], 0, 0, 0);
            }
            else {
                this.images[0] = null;
                this.images[1] = null;
                this.loadImages();
            }
        }
        else if (this.screenState == this.game.SCREEN_MAIN_MENU) {
            g.drawImage(this.images[0], 0, 0, 0);
            g.drawImage(this.images[1], 45, 148, 0);
            // Only a 51 by 16 window at 62,156 is drawn, and the strip is raised by menuIndex * 16
            // so the chosen entry's row falls inside it: menuIndex 3 draws it at y 108, showing
            // its rows 48 to 63. Without a save, Continue shows rows 96 to 111 instead, drawing at
            // y 60.
            g.setClip(62, 156, 51, 16);
            if (!this.game.hasSave && this.menuIndex == 1) {
                g.drawImage(this.images[2], 62, 60, 0);
            }
            else {
                g.drawImage(this.images[2], 62, 156 - this.menuIndex * 16, 0);
            }
            this.ready = true;
        }
        else if (this.screenState == this.game.SCREEN_OPTIONS) {
            g.drawImage(this.images[0], 0, 0, 0);
            g.drawImage(this.icons[0], 62, 124, 0);
            // The cursor sits at y 150 for entry 0 and 167 for entry 1.
            g.drawImage(this.icons[1], 71, 150 + this.menuIndex * 17, 0);
        }
        // Outside the splash, with sound on, a player left in PREFETCHED is restarted on every
        // paint.
        if (this.screenState != this.game.SCREEN_SPLASH && this.game.musicPlayer != null && this.game.soundEnabled && this.game.musicPlayer.getState() == Player.PREFETCHED) {
            this.game.playMusic("/res/battle.out", -1);
        }
    }

    /**
     * Drops every image reference so Brarito's collection before building the game canvas can free
     * them.
     */
    public void clearImages() {
        for (int i = 0; i < 3; ++i) {
            this.images[i] = null;
        }
        for (int i = 0; i < 2; ++i) {
            this.icons[i] = null;
        }
    }

    /**
     * Loads the image resource once for all five chunks and releases it afterwards. It serves both
     * the end of the splash and the menu rebuilt after a game over, and playMusic here does
     * nothing beyond recording the path when sound is off.
     */
    public void loadImages() {
        this.game.loadResource("image");
        for (int i = 0; i < 3; ++i) {
            this.images[i] = this.game.extractImage(19 + i);
        }
        this.icons[0] = this.game.extractImage(18);
        this.icons[1] = this.game.extractImage(12);
        this.game.releaseResources();
        this.game.playMusic("/res/battle.out", -1);
        this.screenState = this.game.SCREEN_MAIN_MENU;
    }
}
