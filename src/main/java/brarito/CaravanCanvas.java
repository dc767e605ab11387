/*
 * Runs a camel-caravan trading game on one canvas. It splits into modes held in `mode`: intro,
 * city, world map, battle, game over and ending. Each mode has an update, a paint and a key
 * handler, and these switch on `state` or `inputState`. tick calls update and then repaint.
 * keyPressed stores the game action and the raw key code, then handleKey routes them by mode. Key
 * handlers only set `state`, `choice` or `cursor`, and the next update acts on those values.
 * Money, cargo, camels, investments, the calendar and the price factor last across modes. Per-mode
 * images and arrays come and go through switchMode. Callers set `mode` to the new value first and
 * pass the old one.
 */
package brarito;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Fields fall into four groups: constants fixed in the constructor, images loaded for one mode and
 * dropped when it ends, arrays that exist only while their mode is active, and session state that
 * saveGame and loadGame carry.
 */
public class CaravanCanvas extends Canvas {
   /**
    * Blank final constants get their values once in the constructor. Many switch statements test
    * the same numbers as literals, so a changed constant must be matched by the literals that
    * stand for it.
    */
   private final int DIGIT_5;
   private final int DIGIT_6;
   private final int BATTLE_FIELD_HEIGHT;
   private final int BATTLE_FIELD_WIDTH;
   private final int TILE_SIZE;
   private final int DIGIT_9;
   private final int DIGIT_7;
   private final int DIGIT_0;
   private final int DIGIT_1;
   private final int DIGIT_3;
   private final int TEAM_BOTH;
   private final int TEAM_PLAYER;
   private final int STATE_INCOME;
   private final int STATE_ATTACKING;
   private final int STATE_REPAIR_SELECT;
   private final int STATE_BATTLE_REPAIR;
   private final int STATE_COMMAND;
   private final int STATE_AFTER_MOVE;
   private final int STATE_BUY_MENU;
   private final int STATE_BUY_CAMEL;
   private final int STATE_BUY_CAMEL_RESULT;
   private final int STATE_BUY_GOODS;
   private final int STATE_BUY_GOODS_RESULT;
   private final int STATE_CITY_MENU;
   private final int STATE_SUPPLY_MENU;
   private final int STATE_REPAIR;
   private final int STATE_REPAIR_RESULT;
   private final int STATE_ENEMY_ATTACK;
   private final int STATE_ENEMY_SKILL;
   private final int STATE_ENEMY_MOVE;
   private final int STATE_ENEMY_THINK;
   private final int INPUT_WAIT;
   private final int INPUT_MESSAGE;
   private final int STATE_FLEE_RESULT;
   private final int OPTION_QUIT;
   private final int STATE_DEFEAT;
   private final int STATE_ENTER_CITY;
   private final int OPTION_HELP;
   private final int STATE_INVEST_MENU;
   private final int STATE_INVEST_RESULT;
   private final int STATE_INVEST_INFO;
   private final int STATE_ATTACK_CONFIRM;
   private final int STATE_MOVE_CONFIRM;
   private final int STATE_SKILL_EFFECT;
   private final int STATE_MARKET_MENU;
   private final int STATE_MOVING;
   private final int STATE_STARVED;
   private final int STATE_LEAVE;
   private final int STATE_LEAVE_RESULT;
   private final int STATE_EVENT;
   private final int OPTION_RESUME;
   private final int STATE_SELL_MENU;
   private final int STATE_SELL_CAMEL;
   private final int STATE_SELL_CAMEL_RESULT;
   private final int STATE_SELL_GOODS;
   private final int STATE_SELL_GOODS_RESULT;
   private final int OPTION_SAVE;
   private final int STATE_ATTACK_SELECT;
   private final int STATE_FLEE;
   private final int STATE_SKILL;
   private final int STATE_MOVE_SELECT;
   private final int OPTION_SOUND;
   private final int STATE_END_TURN;
   private final int STATE_STATUS_MENU;
   private final int STATE_CAMEL_INFO;
   private final int STATE_MAP;
   private final int STATE_SUPPLY;
   private final int STATE_SUPPLY_RESULT;
   private final int STATE_SYSTEM_MENU;
   private final int STATE_TALK;
   private final int STATE_ARRIVE;
   private final int STATE_INVEST;
   private final int STATE_WALK;
   private final int STATE_WORLD_MENU;
   private final int STATE_VICTORY;
   private final int CITY_COUNT;
   private final int EVENT_ROBBERS;
   protected final int CANVAS_HEIGHT;
   private final int DIGIT_2;
   private final int DIGIT_8;
   private final int DIGIT_4;
   private final int INPUT_NONE;
   private final int MARK_SECOND;
   private final int MODE_BATTLE;
   private final int MODE_CITY;
   private final int MODE_WORLD;
   private final int MODE_GAME_OVER;
   private final int MODE_ENDING;
   protected final int SCREEN_HEIGHT;
   private final int MODE_INTRO;
   protected final int SCREEN_WIDTH;
   private final int TEAM_ENEMY;
   protected final int CANVAS_WIDTH;
   private final int MARK_NONE;
   private final int MARK_FIRST;
   /**
    * Game action and raw key code of the most recent press, both written by keyPressed before any
    * handler reads them.
    */
   private int gameAction;
   /**
    * Index of the unit whose turn it is in battle. Player states use it to index camels and
    * camelUnits; enemy states use it to index enemies.
    */
   private int activeUnit;
   /**
    * In battle, the pixel a moving unit walks to. On the world map, the caravan position at which
    * the random-event distance count was last reset.
    */
   private int targetX;
   private int targetY;
   private Image projectileImage;
   /**
    * Index of the unit hit by a normal attack. Enemy code uses it for a camel and player code for
    * an enemy.
    */
   private int targetUnit;
   /**
    * Step of the two-unit attack animation, from 0 to 20. updatePlayerAttack and updateEnemyAttack
    * advance it, and the draw methods branch on it.
    */
   private int animPhase;
   private Image hpPlateImage;
   private Image battleDigitsImage;
   private Image[] battleBackground;
   private Image commandBarImage;
   private Image commandCursorImage;
   private Image disabledImage;
   private final int EVENT_NO_ROOM;
   private Image impactImage;
   /**
    * Quantities chosen for the city's three goods, indexed like cityGoods[0..2]; updateBuyGoods
    * clears them after every purchase attempt.
    */
   private int[] buyAmounts;
   private Image buyMenuImage;
   // per camel type: price, repair cost, capacity, max hp, move range, attack, attack range, supply cost, skill uses, skill damage
   private final int[][] camelSpecs;
   private boolean downPressed;
   private Image spriteImage;
   private boolean leftPressed;
   // per camel: owned flag, type, hp
   private int[][] camels;
   private int walkFrame;
   // per camel in battle: x, y, frame, remaining skill uses
   private int[][] camelUnits;
   private boolean rightPressed;
   private boolean upPressed;
   private Image camelNamesImage;
   /**
    * Caravan position in screen-relative pixels on the world map. Adding 1024 (1200 - 176) and 432
    * (640 - 208) gives map pixels, and dividing by 16 gives a tile index.
    */
   private int caravanX;
   private int caravanY;
   /**
    * Battle cursor, which is also the point computeScroll centres on. The move and attack
    * animations set it to the moving unit so the view follows that unit.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Current sub-frame of an animation. Skills also use it to hold a unit's sprite frame so the
    * frame can be put back afterwards.
    */
   private int animFrame;
   /**
    * General tick counter shared by the wipe bars, the arrow flight, rising damage numbers, the
    * enemy think delay and skill timelines. Each user resets it before handing over.
    */
   private int counter;
   private Image cityMenuImage;
   private Image cityTilesImage;
   /**
    * The two camel types sold in the current city, taken from camelOffersForCity.
    */
   private int[] camelOffers;
   private Image supplyMenuImage;
   /**
    * Stock left of each city's three goods, reset to 300 at every month change.
    */
   private int[][] cityStocks;
   private int[][] cityPositions;
   private int cityIndex;
   /**
    * Days of food left. It drops by one each midnight on the world map, and the caravan starves
    * when it goes below zero.
    */
   private int foodDays;
   /**
    * Index in `text` where the next displayed line starts.
    */
   private int textPos;
   private int day;
   /**
    * Days per month, indexed 1 to 12; index 0 is unused and February always has 28.
    */
   private int[] monthDays;
   private Image worldTilesImage;
   protected boolean closeUp;
   /**
    * Selects which key handler branch interprets the next press. Updates usually set it to the
    * number of the current state every frame.
    */
   private int inputState;
   // per enemy: x, y, frame, type, hp
   private int[][] enemies;
   private int eventType;
   /**
    * Hour of the day when robbers may strike, drawn again at 23:30 each night by checkRobbers.
    */
   private int robberHour;
   private Image backImage;
   private Image attackImage;
   /**
    * Set by nextTextLine after the last line has been consumed; each message state clears it
    * before moving on.
    */
   private boolean textFinished;
   private Image skillImage;
   public Font font;
   private Image frameImage;
   protected static Graphics graphics;
   /**
    * In battle, true while the active unit has a live opponent within attack range. Outside
    * battle, setting it blocks food use, random events, robbers and income messages while a final
    * message plays.
    */
   private boolean engaged;
   /**
    * Raised at a month change when investments pay out, and cleared once the income message has
    * been shown.
    */
   private boolean incomePending;
   private int hour;
   private Image[] effectImages;
   private Image worldMenuImage;
   /**
    * Total invested per city, kept at or below 500000 by updateInvest.
    */
   private int[] investments;
   private Image investMenuImage;
   /**
    * Three goods sold in the current city at indexes 0 to 2, and the city's specialty good at
    * index 3.
    */
   private int[] cityGoods;
   private Image goodsIconsImage;
   /**
    * Units held of each of the 16 goods; the total must stay within the summed capacity of the
    * owned camels.
    */
   private int[] cargo;
   /**
    * Base price of each of the 16 goods in the current city, before priceFactor is applied.
    */
   private int[] prices;
   private Image goodsNamesImage;
   private int keyCode;
   protected boolean loading;
   private Image arrowImage;
   private int cargoSpace;
   /**
    * Indexes of the units a skill hits. The list ends at the first -1, and every loop over it
    * stops there.
    */
   private int[] targets;
   private int[][] mapMarkers;
   private Image marketMenuImage;
   /**
    * Number of rows in the current list screen. List handlers use it as the cursor index of the
    * back row.
    */
   private int itemCount;
   /**
    * Last valid cursor index in the sell list; -1 means the list has not yet been built for this
    * visit.
    */
   private int sellIndex;
   /**
    * Cursor limit of the current battle menu. In the repair picker it is the missing hp.
    */
   private int optionLimit;
   private int tileEndX;
   private int tileEndY;
   private Image soundCursorImage;
   private int tileStartX;
   private int tileStartY;
   private int minute;
   private int money;
   private int month;
   private String speakerName;
   private int speakerWidth;
   /**
    * Set by a fire press and consumed by nextTextLine, so each press reveals one more line of a
    * message.
    */
   private boolean textAdvance;
   private Image digitsImage;
   public Brarito midlet;
   /**
    * Ten rows of x, y, sprite frame and hp: camels first, then enemies. They are sorted by y each
    * frame so units lower on the screen are painted last.
    */
   private int[][] drawOrder;
   /**
    * Price multiplier in thousandths; 1000 means base price. Trades move it and each month change
    * resets it.
    */
   private int priceFactor;
   protected boolean paused;
   private Image portraitImage;
   /**
    * Packed list of the goods with cargo above zero, with -1 filling the unused tail.
    */
   private int[] sellableGoods;
   private int[] sellAmounts;
   private Image sellMenuImage;
   private int mode;
   /**
    * Pixels the intro or ending text has scrolled up, and how many of its lines have been revealed
    * so far.
    */
   private int scrollOffset;
   private int scrollLines;
   private int cursor;
   private Image mapImage;
   private Image statLabelsImage;
   private Image statusMenuImage;
   public int state;
   /**
    * Multi-purpose selection value. Menus store base + cursor here, the command menus store their
    * own state as a return target, flee stores its roll, and the income message stores the state
    * to resume.
    */
   private int choice;
   private String text;
   private int textLength;
   private String currentLine;
   private Image systemMenuImage;
   private Image soundMenuImage;
   private Image markerImage;
   private Image hudDigitsImage;
   /**
    * Ticks since start. It wraps from 99999 back to 0 and drives animation parity and random
    * seeds.
    */
   protected static int frameCount = 0;
   /**
    * Amount of the pending trade, repair or reward. adjustPriceFactor and updateVictory read it
    * after it is set.
    */
   private int cost;
   private Image columnImage;
   private int tradeCount;
   private Image rangeImage;
   private Image whirlwindImage;
   /**
    * Pixel offsets added to every world or battle coordinate when drawing. computeScroll fills
    * them in.
    */
   private int scrollX;
   private int scrollY;
   private int year;

   public CaravanCanvas(Brarito midlet) {
      // Most clips below use 176 by 204, and whole-screen fills use 176 by 208.
      SCREEN_WIDTH = 176;
      SCREEN_HEIGHT = 204;
      CANVAS_WIDTH = 176;
      CANVAS_HEIGHT = 208;
      sellIndex = -1;
      // initCityPositions places city 0 at (70 * 16 - 1024, 22 * 16 - 432) = (96, -80), so the
      // caravan starts one tile to the right of its first city.
      caravanX = 112;
      caravanY = -80;
      walkFrame = 4;
      animPhase = 0;
      counter = 0;
      mode = 0;
      MODE_INTRO = 9;
      MODE_CITY = 10;
      MODE_WORLD = 11;
      MODE_BATTLE = 12;
      MODE_GAME_OVER = 13;
      MODE_ENDING = 14;
      loading = false;
      paused = false;
      INPUT_MESSAGE = 200;
      INPUT_WAIT = 201;
      CITY_COUNT = 17;
      EVENT_ROBBERS = 6;
      closeUp = false;
      EVENT_NO_ROOM = 7;
      TEAM_PLAYER = 0;
      TEAM_ENEMY = 1;
      TEAM_BOTH = 2;
      // Only slot 0 is owned, holding a type 0 camel at 50 hp, which is type 0's maximum in
      // camelSpecs. The types stored in the other slots are overwritten when a camel is bought.
      camels = new int[][]{{1, 0, 50}, {0, 1, 0}, {0, 2, 0}, {0, 1, 0}, {0, 4, 0}};
      state = 0;
      choice = 0;
      STATE_CITY_MENU = 20;
      STATE_SUPPLY_MENU = 21;
      STATE_INVEST_MENU = 22;
      STATE_MARKET_MENU = 23;
      STATE_STATUS_MENU = 24;
      STATE_SYSTEM_MENU = 25;
      STATE_SUPPLY = 26;
      STATE_LEAVE = 27;
      STATE_TALK = 28;
      STATE_INVEST = 29;
      STATE_INVEST_INFO = 30;
      STATE_INVEST_RESULT = 31;
      STATE_BUY_MENU = 32;
      STATE_SELL_MENU = 33;
      STATE_REPAIR = 34;
      STATE_BUY_GOODS = 35;
      STATE_BUY_CAMEL = 36;
      STATE_SELL_GOODS = 37;
      STATE_SELL_CAMEL = 38;
      STATE_MAP = 39;
      STATE_CAMEL_INFO = 40;
      STATE_BUY_GOODS_RESULT = 41;
      STATE_BUY_CAMEL_RESULT = 42;
      STATE_SELL_GOODS_RESULT = 43;
      STATE_SELL_CAMEL_RESULT = 44;
      STATE_REPAIR_RESULT = 45;
      STATE_SUPPLY_RESULT = 46;
      STATE_LEAVE_RESULT = 47;
      STATE_WALK = 100;
      STATE_ARRIVE = 101;
      STATE_ENTER_CITY = 102;
      STATE_EVENT = 103;
      STATE_COMMAND = 104;
      STATE_AFTER_MOVE = 105;
      STATE_MOVE_SELECT = 106;
      STATE_ATTACK_SELECT = 107;
      STATE_SKILL = 108;
      STATE_REPAIR_SELECT = 109;
      STATE_FLEE = 110;
      STATE_END_TURN = 111;
      STATE_MOVE_CONFIRM = 112;
      STATE_ATTACK_CONFIRM = 113;
      STATE_MOVING = 114;
      STATE_ATTACKING = 115;
      STATE_SKILL_EFFECT = 116;
      STATE_BATTLE_REPAIR = 117;
      STATE_FLEE_RESULT = 118;
      STATE_ENEMY_THINK = 119;
      STATE_ENEMY_MOVE = 120;
      STATE_ENEMY_ATTACK = 121;
      STATE_ENEMY_SKILL = 122;
      STATE_STARVED = 196;
      STATE_DEFEAT = 197;
      STATE_VICTORY = 198;
      STATE_INCOME = 199;
      STATE_WORLD_MENU = 250;
      OPTION_RESUME = 251;
      OPTION_SAVE = 252;
      OPTION_SOUND = 253;
      OPTION_HELP = 254;
      OPTION_QUIT = 255;
      INPUT_NONE = 256;
      TILE_SIZE = 16;
      MARK_NONE = 0;
      MARK_FIRST = 1;
      MARK_SECOND = 2;
      BATTLE_FIELD_WIDTH = 352;
      BATTLE_FIELD_HEIGHT = 160;
      DIGIT_0 = 0;
      DIGIT_1 = 1;
      DIGIT_2 = 2;
      DIGIT_3 = 3;
      DIGIT_4 = 4;
      DIGIT_5 = 5;
      DIGIT_6 = 6;
      DIGIT_7 = 7;
      DIGIT_8 = 8;
      DIGIT_9 = 9;
      // Example row: type 0 costs 3000, repairs at 30 per hp, carries 50, has 50 hp, moves 4
      // tiles, hits for 20 at range 2, needs 50 per food day, and has 4 skill uses that deal 5
      // each.
      camelSpecs = new int[][]{{3000, 30, 50, 50, 4, 20, 2, 50, 4, 5}, {6000, 50, 70, 60, 4, 30, 2, 100, 4, 10},
            {12000, 85, 90, 70, 5, 40, 2, 150, 3, 15}, {20000, 125, 110, 80, 5, 45, 3, 150, 3, 20},
            {50000, 250, 150, 100, 6, 50, 3, 200, 2, 30}};
      this.midlet = midlet;
      setFullScreenMode(true);
      mode = 9;
      cityStocks = new int[17][3];
      monthDays = new int[13];
      investments = new int[17];
      cargo = new int[16];
      for (int city = 0; city < 17; city++) {
         for (int good = 0; good < 3; good++) {
            cityStocks[city][good] = 300;
         }
      }
      textAdvance = true;
      currentLine = "";
      // `mode` is already 9 at this point, and 256 matches no release case, so this call only runs
      // initIntro.
      switchMode(256);
      Runtime.getRuntime().gc();
      year = 1501;
      month = 1;
      day = 1;
      hour = 8;
      minute = 0;
      // February is fixed at 28 days, so every year follows the same 365-day calendar.
      monthDays[1] = 31;
      monthDays[2] = 28;
      monthDays[3] = 31;
      monthDays[4] = 30;
      monthDays[5] = 31;
      monthDays[6] = 30;
      monthDays[7] = 31;
      monthDays[8] = 31;
      monthDays[9] = 30;
      monthDays[10] = 31;
      monthDays[11] = 30;
      monthDays[12] = 31;
      // Starting money. Reaching 10000000 by the end of the year wins in endOfYear.
      money = 30000;
      priceFactor = 1000;
      // These images are used by every mode, so they are loaded once here and released only by
      // releaseCommonImages.
      midlet.loadResource("image");
      frameImage = midlet.extractImage(8);
      spriteImage = midlet.extractImage(3);
      systemMenuImage = midlet.extractImage(9);
      this.soundMenuImage = midlet.extractImage(18);
      soundCursorImage = midlet.extractImage(12);
      hudDigitsImage = midlet.extractImage(34);
      disabledImage = midlet.extractImage(41);
      midlet.releaseResources();
      System.gc();
      font = Font.getDefaultFont();
   }

   private final void drawMarker(int x, int y) {
      // Takes the third 16-pixel cell of markerImage, 32 pixels above the unit, and raises it 2
      // pixels on every odd frame so it bobs.
      graphics.setClip(x + scrollX, y - 32 + scrollY - frameCount % 2 * 2, 16, 16);
      graphics.drawImage(markerImage, x + scrollX - 32, y - 32 + scrollY - frameCount % 2 * 2, 0);
   }

   private final void finishPlayerSkill() {
      // Subtracts the skill damage of the camel's type (column 9) from every listed enemy. hp may
      // go below zero; nextPlayerUnit compacts the dead away.
      for (int k = 0; k < 5 && targets[k] >= 0; k++) {
         enemies[targets[k]][4] -= camelSpecs[camels[activeUnit][1]][9];
      }
      nextPlayerUnit();
   }

   private final void finishEnemySkill() {
      // Mirror of finishPlayerSkill: each listed camel loses the enemy type's skill damage, then
      // nextEnemy removes the dead.
      for (int k = 0; k < 5 && targets[k] >= 0; k++) {
         camels[targets[k]][2] -= camelSpecs[enemies[activeUnit][3]][9];
      }
      nextEnemy();
   }

   private final void drawDuelBackground() {
      graphics.setClip(0, 0, 176, 204);
      // Close-up duel scene: a backdrop at y 62 and eleven 16-pixel ground tiles across the full
      // 176-pixel width at y 109. The bands above and below are filled in the current colour.
      graphics.drawImage(battleBackground[0], 0, 62, 0);
      for (int k = 0; k < 11; k++) {
         graphics.drawImage(battleBackground[1], k * 16, 109, 0);
      }
      graphics.fillRect(0, 0, 176, 62);
      graphics.fillRect(0, 142, 176, 62);
   }

   private final void drawPlayerAttack() {
      // Phases 0, 1, 19 and 20 are the wipe in and out; the duel scene is drawn only from phase 2
      // to 19.
      if (animPhase > 1 && animPhase < 20) {
         drawDuelBackground();
      }
      if (animPhase > 1 && animPhase < 20) {
         // In phase 15 alone the target sprite shifts by counter / 2 * 2 pixels, giving a shake
         // while the arrow lands.
         if (animPhase >= 15 && animPhase <= 15) {
            graphics.setClip(144, 109, 32, 32);
            graphics.drawImage(spriteImage, -496 + counter / 2 * 2, 109, 0);
         } else {
            graphics.setClip(144, 109, 32, 32);
            graphics.drawImage(spriteImage, -496, 109, 0);
         }
      }
      if (animPhase > 1 && animPhase < 20) {
         // Phases 10 to 13 show the attacker's two attack frames from attackImage, with animFrame
         // alternating 0 and 1; other phases show the standing sprite.
         if (animPhase >= 10 && animPhase <= 13) {
            if (animPhase < 14) {
               graphics.setClip(0, 109, 32, 32);
               graphics.drawImage(attackImage, 0 - animFrame * 32, 109, 0);
            }
         } else {
            graphics.setClip(0, 109, 32, 32);
            graphics.drawImage(spriteImage, 0, 109, 0);
         }
      }
      if (animPhase >= 2 && animPhase <= 18) {
         if (animPhase == 14) {
            // Phase 14 flies the arrow right from x 32 by counter, up to x 136 when counter
            // reaches 104. Phases 15 and 16 play arrow and impact frames at the target.
            graphics.setClip(32 + counter, 111, 20, 8);
            graphics.drawImage(arrowImage, 32 + counter, 111, 0);
         } else if (animPhase == 15) {
            graphics.setClip(144, 111, 20, 8);
            graphics.drawImage(arrowImage, 144 - animFrame / 2 * 20, 111, 0);
         } else if (animPhase == 16) {
            graphics.setClip(155, 109, 14, 17);
            graphics.drawImage(impactImage, 155 - animFrame / 2 * 20, 109, 0);
         } else if (animPhase == 18) {
            scrollX = 0;
            scrollY = 0;
            // The number shown is the smaller of the enemy's hp and the attack value, so it never
            // shows more damage than the hp left. scrollX and scrollY are zeroed first because the
            // duel scene is drawn in screen coordinates.
            drawBattleNumber(enemies[targetUnit][4] > camelSpecs[camels[activeUnit][1]][5] ? camelSpecs[camels[activeUnit][1]][5] : enemies[targetUnit][4], 160, 111 - counter, 6, 5, 1, 2);
         }
      } else {
         graphics.setClip(0, 0, 176, 204);
         // Outside the duel phases, black bars of `counter` pixels close in from top and bottom.
         // At 128 each they cover all 204 rows.
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 176, counter);
         graphics.fillRect(0, 204 - counter, 176, counter);
      }
   }

   private final void drawEnemyDamage(int offset) {
      // Runs while the skill timeline is still counting, before finishPlayerSkill has subtracted
      // anything, so each number is min(current hp, skill damage). The numbers rise as counter
      // grows.
      int count = 0;
      for (int k = 0; k < 5 && targets[k] >= 0; k++) {
         drawBattleNumber(enemies[targets[k]][4] > camelSpecs[camels[activeUnit][1]][9] ? camelSpecs[camels[activeUnit][1]][9] : enemies[targets[k]][4], enemies[targets[k]][0] + 16,
               enemies[targets[k]][1] + 47 + 2 - counter - offset, 6, 5, 1, 2);
      }
   }

   private final void updatePlayerAttack() {
      // Phase 0 grows the bars 16 pixels a frame. After 8 frames counter is 128, which is past
      // 117, so the view switches to the close-up. Phase 1 shrinks them again.
      if (animPhase == 0) {
         counter += 16;
         if (counter > 117) {
            animPhase = 1;
            closeUp = true;
         }
      } else if (animPhase == 1) {
         counter -= 16;
         if (counter < 0) {
            animPhase = 2;
         }
      } else if (animPhase < 13) {
         animPhase++;
         if (animPhase > 9) {
            animFrame = animPhase % 2;
         }
      } else if (animPhase == 13) {
         animPhase++;
         counter = 0;
      } else if (animPhase == 14) {
         // The arrow advances 8 pixels a frame, so phase 14 lasts 14 frames before counter passes
         // 104.
         counter += 8;
         if (counter > 104) {
            animPhase = 15;
            counter = 0;
         }
      } else if (animPhase == 15) {
         counter++;
         animFrame = counter + 2;
         if (counter == 5) {
            animPhase = 16;
            counter = 0;
         }
      } else if (animPhase == 16) {
         counter++;
         animFrame = counter;
         if (counter == 5) {
            animPhase = 17;
            counter = 0;
            animFrame = 0;
         }
      } else if (animPhase == 17) {
         animPhase = 18;
      } else if (animPhase == 18) {
         counter++;
         if (counter == 8) {
            animPhase = 19;
            counter = 0;
            animFrame = 0;
            enemies[targetUnit][4] -= camelSpecs[camels[activeUnit][1]][5];
         }
      } else if (animPhase == 19) {
         counter += 16;
         if (counter > 117) {
            animPhase = 20;
            closeUp = false;
         }
      } else if (animPhase == 20) {
         // When the bars have opened again, the turn passes on and the animation fields return to
         // 0 for the next attack.
         counter -= 16;
         if (counter < 0) {
            nextPlayerUnit();
            animPhase = 0;
            counter = 0;
            animFrame = 0;
         }
      }
   }

   private final void drawBattleBackground() {
      // The backdrop is drawn twice, 176 pixels apart, so it spans the 352-pixel battlefield at
      // any scrollX from 8 to 184.
      graphics.drawImage(battleBackground[0], 0 + scrollX - 8, 0, 0);
      graphics.drawImage(battleBackground[0], -176 + scrollX - 8, 0, 0);
      for (int k = 0; k < 11; k++) {
         graphics.drawImage(battleBackground[1], k * 16, 44, 0);
      }
   }

   private final void drawUnits() {
      int count = 0;
      int total = 0;
      // Rows with hp 0 or below are skipped, which hides dead units and empty slots.
      for (int k = 0; k < 10; k++) {
         if (drawOrder[k][3] > 0) {
            // Frame values below 100 are plain sprite columns. Values from 100 to 9999 are frame *
            // 100 + saved frame and add the effectImages[1] overlay. Values of 10000 and above
            // draw only effectImages[2]. updateSkill writes these encodings.
            if (drawOrder[k][2] < 100) {
               graphics.setClip(drawOrder[k][0] - 8 + scrollX, drawOrder[k][1] - 16 + scrollY, 32, 32);
               graphics.drawImage(spriteImage, drawOrder[k][0] - 8 - drawOrder[k][2] * 32 + scrollX, drawOrder[k][1] - 16 + scrollY, 0);
            } else if (drawOrder[k][2] < 10000) {
               graphics.setClip(drawOrder[k][0] - 8 + scrollX, drawOrder[k][1] - 16 + scrollY, 32, 32);
               graphics.drawImage(spriteImage, drawOrder[k][0] - 8 - drawOrder[k][2] / 100 * 32 + scrollX, drawOrder[k][1] - 16 + scrollY, 0);
               graphics.setClip(drawOrder[k][0] - 8 + scrollX - 24, drawOrder[k][1] - 16 + scrollY - 6, 80, 43);
               graphics.drawImage(effectImages[1], drawOrder[k][0] - 8 + scrollX - 24 - (counter - 5) % 3 * 80, drawOrder[k][1] - 16 + scrollY - 6, 0);
            } else {
               graphics.setClip(drawOrder[k][0] - 8 + scrollX - 7, drawOrder[k][1] - 16 + scrollY - 6, 41, 38);
               // The 41-pixel effect frame is value / 10000 - 1, plus frameCount parity for a
               // two-frame flicker.
               graphics.drawImage(effectImages[2], drawOrder[k][0] - 8 - (drawOrder[k][2] / 10000 - 1 + frameCount % 2) * 41 - 7 + scrollX,
                     drawOrder[k][1] - 16 - 6 + scrollY, 0);
            }
            graphics.setClip(0, 0, 176, 204);
            graphics.drawImage(hpPlateImage, drawOrder[k][0] - 4 + scrollX, drawOrder[k][1] + 16 + scrollY, 0);
            // The hp plate sits under the sprite, and its number is right-aligned 12 pixels right
            // of the unit's x.
            int numberX = drawOrder[k][0] + 16 + 4 - 8;
            int numberY = drawOrder[k][1] + 16 + 3;
            drawBattleNumber(drawOrder[k][3], numberX, numberY, 6, 5, 1, 0);
         }
      }
   }

   private final void drawBattleRepair() {
      drawFrame(0, 0, 72, 62);
      graphics.setClip(0, 0, 176, 204);
      graphics.setColor(16777215);
      graphics.drawString("\u8865\u7ed9\u91cf\uff1a", 6, 6, 0);
      graphics.setColor(65535);
      graphics.drawArc(6, 31, 20, 20, 0, 360);
      graphics.drawRect(10, 35, 12, 12);
      // Cost shown as points × repair rate × 2 with no price factor, the same formula
      // startBattleRepair charges. Example: 10 points on a type 1 camel cost 10 × 50 × 2 = 1000.
      drawHudNumber(56, 23, cursor, 0);
      drawHudNumber(56, 48, cursor * camelSpecs[camels[activeUnit][1]][1] * 2, 0);
   }

   private final void drawRepairResult() {
      if (cost > money) {
         drawMessage();
      } else {
         // handleMenuKey stored choice as 117 + cursor, so choice - 117 is the number of points
         // restored. The number rises above the camel as counter grows.
         drawBattleNumber(choice - 117, camelUnits[activeUnit][0] + 16, camelUnits[activeUnit][1] - 16 - counter, 6, 5, 1, 1);
      }
   }

   private final void updateRepairResult() {
      // startBattleRepair already set the refusal message, so this branch only pages through it
      // and then reopens the picker.
      if (cost > money) {
         inputState = INPUT_MESSAGE;
         nextTextLine();
         if (textFinished) {
            textFinished = false;
            textAdvance = true;
            currentLine = "";
            state = STATE_REPAIR_SELECT;
            choice = 0;
         }
      } else {
         // After 8 frames of the rising number, the hp is added and the money charged, and the
         // turn moves to the next camel.
         counter++;
         if (counter == 8) {
            int amount = choice - 117;
            camels[activeUnit][2] += amount;
            money -= cost;
            counter = 0;
            nextPlayerUnit();
            choice = 0;
         }
      }
   }

   private final void startBattleRepair() {
      inputState = STATE_REPAIR_SELECT;
      // The picker's cursor runs from 0 to the camel's missing hp, so a full camel can only pick
      // 0.
      optionLimit = camelSpecs[camels[activeUnit][1]][3] - camels[activeUnit][2];
      // choice is 117 + points. Exactly 117 means zero points and returns to the command bar;
      // anything higher prices the repair.
      if (choice > 117) {
         cost = choice - 117;
         cost = cost * camelSpecs[camels[activeUnit][1]][1] * 2;
         if (cost > money) {
            setText("\u6ca1\u6709\u8db3\u591f\u7684\u94f6\u4e24");
         }
         // The result state is entered whether or not the money suffices; updateRepairResult
         // compares cost with money again to choose its branch.
         state = STATE_BATTLE_REPAIR;
      } else if (choice == 117) {
         state = STATE_COMMAND;
         choice = 0;
      }
   }

   private final void paintBattle() {
      // Range and skill-area tiles are drawn before the units so the sprites cover them; bars,
      // cursors and messages come after. closeUp hides the field during a duel.
      if (!closeUp) {
         drawBattleBackground();
      }
      switch (state) {
         case 106:
            drawRange(camelSpecs[camels[activeUnit][1]][4], 1, camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
            break;
         case 107:
            drawRange(camelSpecs[camels[activeUnit][1]][6], 0, camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
            break;
         case 116:
            drawPlayerSkillArea();
            break;
         case 119:
            drawEnemyRange();
            break;
         case 122:
            drawEnemySkillArea();
            break;
         default:
            break;
      }
      if (!closeUp) {
         drawUnits();
      }
      switch (state) {
         case 104:
            drawCommandBar();
            break;
         case 105:
            drawAfterMoveBar();
            break;
         case 106:
            drawTargetCursor();
            break;
         case 107:
            drawTargetCursor();
            break;
         case 109:
            drawBattleRepair();
            break;
         case 115:
            drawPlayerAttack();
            break;
         case 116:
            drawPlayerSkill();
            break;
         case 117:
            drawRepairResult();
            break;
         case 118:
            drawMessage();
            break;
         case 121:
            drawEnemyAttack();
            break;
         case 122:
            drawEnemySkill();
            break;
         case 197:
            drawMessage();
            break;
         case 198:
            drawMessage();
            break;
         default:
            break;
      }
   }

   private final void releaseBattle() {
      // Drops the battle images and unit arrays. Camel hp survives in `camels`, which stays
      // outside the battle data.
      battleBackground = null;
      effectImages = null;
      projectileImage = null;
      impactImage = null;
      attackImage = null;
      arrowImage = null;
      markerImage = null;
      rangeImage = null;
      battleDigitsImage = null;
      hpPlateImage = null;
      commandBarImage = null;
      commandCursorImage = null;
      skillImage = null;
      whirlwindImage = null;
      camelUnits = null;
      enemies = null;
      drawOrder = null;
      targets = null;
      System.gc();
   }

   private final void loadBattle() {
      midlet.loadResource("image");
      // targets starts as an all -1 list, which loops read as having no skill targets.
      battleBackground = new Image[2];
      effectImages = new Image[3];
      targets = new int[5];
      for (int k = 0; k < 5; k++) {
         targets[k] = -1;
      }
      battleBackground[0] = midlet.extractImage(6);
      battleBackground[1] = midlet.extractImage(7);
      projectileImage = midlet.extractImage(1);
      impactImage = midlet.extractImage(2);
      attackImage = midlet.extractImage(5);
      arrowImage = midlet.extractImage(11);
      markerImage = midlet.extractImage(36);
      rangeImage = midlet.extractImage(37);
      battleDigitsImage = midlet.extractImage(40);
      hpPlateImage = midlet.extractImage(42);
      commandBarImage = midlet.extractImage(38);
      commandCursorImage = midlet.extractImage(39);
      skillImage = midlet.extractImage(43);
      whirlwindImage = midlet.extractImage(44);
      for (int k = 0; k < 3; k++) {
         effectImages[k] = midlet.extractImage(45 + k);
      }
      midlet.releaseResources();
      System.gc();
      // placeCamels and spawnEnemies write into these arrays, so they must be allocated first.
      // drawOrder is filled by the first sortDrawOrder.
      camelUnits = new int[5][4];
      enemies = new int[5][5];
      drawOrder = new int[10][4];
      placeCamels();
      spawnEnemies();
      activeUnit = 0;
   }

   private final void handleBattleKey() {
      switch (inputState) {
         case 104:
            // The command bar has six slots, 0 to 5. Fire moves to state 106 + cursor: move,
            // attack, skill, repair, flee or end turn. Slot 5 equals maxCursor and ends the turn
            // through backState.
            handleMenuKey(5, 106, STATE_END_TURN);
            break;
         case 105:
            // After moving, slot 0 attacks (107) and slot 1 uses the skill (108). The slot at
            // optionLimit, usually 2, ends the turn.
            handleMenuKey(optionLimit, 107, STATE_END_TURN);
            break;
         case 106:
            moveCursorOnField(STATE_MOVE_CONFIRM);
            break;
         case 107:
            moveCursorOnField(STATE_ATTACK_CONFIRM);
            break;
         case 109:
            // Confirming in the repair picker stores choice = 117 + cursor instead of changing
            // state, because STATE_REPAIR_SELECT is in handleMenuKey's choice list.
            handleMenuKey(optionLimit, 117, STATE_BATTLE_REPAIR);
            break;
         case 200:
            handleMessageKey();
            break;
         default:
            break;
      }
   }

   private final void drawCommandBar() {
      drawMarker(camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawImage(commandBarImage, 0, 0, 0);
      // Without an enemy in range, the attack and skill slots (x 16 to 47) are greyed out. With no
      // skill uses left, only the skill slot is.
      if (!engaged) {
         graphics.setClip(16, 0, 32, 16);
         graphics.drawImage(disabledImage, 16, 0, 0);
      } else if (camelUnits[activeUnit][3] == 0) {
         graphics.setClip(32, 0, 16, 16);
         graphics.drawImage(disabledImage, 32, 0, 0);
      }
      // commandCursorImage holds one 23-pixel highlight per slot, chosen by cursor.
      graphics.setClip(cursor * 16, 0, 23, 23);
      graphics.drawImage(commandCursorImage, cursor * 16 - cursor * 23, 0, 0);
      // When the highlight sits on a greyed slot, the disabled image is drawn again over both
      // parts of the enlarged highlight so the slot still looks unavailable.
      if (cursor != 1 && cursor != 2 || engaged) {
         if (cursor == 2 && camelUnits[activeUnit][3] == 0) {
            graphics.setClip(cursor * 16, 0, 23, 16);
            graphics.drawImage(disabledImage, cursor * 16, 0, 0);
            graphics.setClip(cursor * 16, 16, 23, 7);
            graphics.drawImage(disabledImage, cursor * 16, 16, 0);
         }
      } else {
         graphics.setClip(cursor * 16, 0, 23, 16);
         graphics.drawImage(disabledImage, cursor * 16, 0, 0);
         graphics.setClip(cursor * 16, 16, 23, 7);
         graphics.drawImage(disabledImage, cursor * 16, 16, 0);
      }
   }

   private final void openCommandMenu() {
      // Sets how many actions the after-move menu offers before its end-turn slot: one when skill
      // uses are negative, otherwise two.
      if (camelUnits[activeUnit][3] < 0) {
         optionLimit = 1;
      } else {
         optionLimit = 2;
      }
      inputState = STATE_COMMAND;
      // choice holds this state as a return point. updateAttackSelect and useSkill jump back to it
      // when the action cannot be taken.
      choice = STATE_COMMAND;
   }

   private final void drawAfterMoveBar() {
      drawMarker(camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
      graphics.setClip(0, 0, 16, 16);
      graphics.drawImage(commandBarImage, -16, 0, 0);
      graphics.setClip(16, 0, 16, 16);
      graphics.drawImage(commandBarImage, -16, 0, 0);
      graphics.setClip(32, 0, 16, 16);
      graphics.drawImage(commandBarImage, -48, 0, 0);
      if (cursor == 0) {
         graphics.setClip(0, 0, 23, 23);
         graphics.drawImage(commandCursorImage, -23, 0, 0);
      } else if (cursor == optionLimit) {
         graphics.setClip(cursor * 16, 0, 23, 23);
         graphics.drawImage(commandCursorImage, cursor * 16 - 115, 0, 0);
      } else {
         graphics.setClip(16, 0, 23, 23);
         graphics.drawImage(commandCursorImage, -30, 0, 0);
      }
   }

   private final void openAfterMoveMenu() {
      inputState = STATE_AFTER_MOVE;
      // Stores the after-move state as the return point, so an attack or skill without a target
      // comes back here.
      choice = STATE_AFTER_MOVE;
   }

   // row of the formation slot for a group of count + 1 units
   private final int formationRow(int count, int index) {
      // The table is triangular: a group of count + 1 units starts at count * (count + 1) / 2.
      // Three units (count 2) read entries 3 to 5, giving rows 0, 4 and 8. Five units read entries
      // 10 to 14.
      return (new int[]{5, 2, 6, 0, 4, 8, 1, 3, 6, 8, 0, 2, 4, 6, 8})[count * (count + 1) / 2 + index];
   }

   private final void updateBattle() {
      if (midlet.soundEnabled) {
         // The battle track is started only when the player sits in PREFETCHED, prefetched but not
         // playing, so checking every frame does not restart a running track.
         if (midlet.musicPlayer.getState() == Player.PREFETCHED) {
            midlet.playMusic("/res/battle.out", -1);
         }
      }
      // The view is centred on the cursor over the 352 by 160 field and then shifted 8 pixels
      // right and 4 up. Example: cursorX 0 gives scrollX 88 + 8 = 96.
      computeScroll(cursorX, cursorY, 352, 160);
      scrollX += 8;
      scrollY = -4;
      switch (state) {
         case 104:
            openCommandMenu();
            break;
         case 105:
            openAfterMoveMenu();
            break;
         case 106:
            inputState = STATE_MOVE_SELECT;
            break;
         case 107:
            updateAttackSelect();
            break;
         case 108:
            useSkill();
            break;
         case 109:
            startBattleRepair();
            break;
         case 110:
            tryFlee();
            break;
         case 111:
            nextPlayerUnit();
            break;
         case 112:
            updateMoveConfirm();
            break;
         case 113:
            updateAttackConfirm();
            break;
         case 114:
            updatePlayerMove();
            break;
         case 115:
            updatePlayerAttack();
            break;
         case 116:
            updatePlayerSkill();
            break;
         case 117:
            updateRepairResult();
            break;
         case 118:
            updateFleeResult();
            // Flee, defeat and victory can leave battle mode and release drawOrder and the unit
            // arrays, so these cases return before sortDrawOrder.
            return;
         case 119:
            updateEnemyThink();
            break;
         case 120:
            updateEnemyMove();
            break;
         case 121:
            updateEnemyAttack();
            break;
         case 122:
            updateEnemySkill();
            break;
         case 197:
            updateDefeat();
            return;
         case 198:
            updateVictory();
            return;
         default:
            break;
      }
      // Refreshed every frame so paintBattle draws current positions in depth order.
      sortDrawOrder();
   }

   private final void moveCursorOnField(int nextState) {
      // Raw key codes 22 and -22 confirm the same as fire.
      if (gameAction == Canvas.RIGHT) {
         // The cursor moves in 16-pixel steps within x -176 to 144 and y 48 to 192, a grid of 21
         // columns by 10 rows. Whether the chosen cell is valid is checked by the confirm states.
         if (cursorX < 144) {
            cursorX += 16;
         }
      } else if (gameAction == Canvas.LEFT) {
         if (cursorX > -176) {
            cursorX -= 16;
         }
      } else if (gameAction == Canvas.UP) {
         if (cursorY > 48) {
            cursorY -= 16;
         }
      } else if (gameAction == Canvas.DOWN) {
         if (cursorY < 192) {
            cursorY += 16;
         }
      } else if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22) {
         this.state = nextState;
      }
   }

   private final void drawBuyCamel() {
      drawCityPanel();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(marketMenuImage, 76, 9, 0);
      // Cursor 0 and 1 are the two offers, and 2 is the back row; the icon at bottom left shows
      // which kind is selected.
      if (cursor < 2) {
         drawItemIcon();
      } else {
         drawBackIcon();
      }
      graphics.setClip(26, 40, 60, 11);
      // camelNamesImage stacks one 16-pixel row per camel type, so the offset picks the name.
      graphics.drawImage(camelNamesImage, 26, 40 - camelOffers[0] * 16, Graphics.LEFT | Graphics.TOP);
      // Shown price is the list price scaled by priceFactor; the 10% fee is added only when
      // buying.
      drawNumber(142, 42, camelSpecs[camelOffers[0]][0] * priceFactor / 1000, 0);
      drawNumber(50, 61, camelSpecs[camelOffers[0]][3], 2);
      drawNumber(74, 61, camelSpecs[camelOffers[0]][4], 2);
      drawNumber(106, 61, camelSpecs[camelOffers[0]][5], 2);
      drawNumber(142, 61, camelSpecs[camelOffers[0]][6], 0);
      graphics.setClip(26, 85, 60, 11);
      graphics.drawImage(camelNamesImage, 26, 85 - camelOffers[1] * 16, Graphics.LEFT | Graphics.TOP);
      drawNumber(142, 87, camelSpecs[camelOffers[1]][0] * priceFactor / 1000, 0);
      drawNumber(50, 106, camelSpecs[camelOffers[1]][3], 2);
      drawNumber(74, 106, camelSpecs[camelOffers[1]][4], 2);
      drawNumber(106, 106, camelSpecs[camelOffers[1]][5], 2);
      drawNumber(142, 106, camelSpecs[camelOffers[1]][6], 0);
      graphics.setClip(76, 130, 24, 11);
      graphics.drawImage(backImage, 76, 130, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(255, 255, 255);
      if (cursor < 2) {
         graphics.drawRect(24, 38 + cursor * 45, 126, 33);
      } else {
         graphics.drawRect(24, 128, 126, 15);
      }
   }

   private final void updateBuyCamel() {
      inputState = STATE_BUY_CAMEL;
      if (choice > 0) {
         int count = 0;
         int slot;
         // Owned camels are kept packed at the front, so the first unowned slot is the free one.
         // Reaching 5 means the caravan is full.
         for (slot = 0; slot < 5 && camels[slot][0] != 0; slot++) {}
         if (slot < 5) {
            // List price × factor / 1000, then plus 10%. Example: a type 0 camel at factor 1000
            // costs 3000 × 110 / 100 = 3300.
            cost = camelSpecs[camelOffers[cursor]][0] * priceFactor / 1000 * 110 / 100;
            if (money >= cost) {
               setText("\u5171\u82b1\u8d39\u91d1\u989d:" + cost
                     + ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
               money -= cost;
               // Must follow the cost assignment because adjustPriceFactor reads cost; a 3300
               // purchase raises the factor by 50.
               adjustPriceFactor(0);
               camels[slot][0] = 1;
               // handleListKey leaves cursor unchanged on a confirm, so cursor still names the
               // chosen offer here.
               camels[slot][1] = camelOffers[cursor];
               camels[slot][2] = camelSpecs[camelOffers[cursor]][3];
            } else {
               setText("\u6ca1\u94b1\u5c31\u522b\u6765\u6df7!!!");
            }
         } else {
            setText("\u4f60\u7684\u961f\u4f0d\u5df2\u8fbe\u5230\u6700\u5927\u89c4\u6a21,\u628a\u4e00\u4e9b\u9a86\u9a7c\u6362\u6210\u94b1\u540e,\u624d\u80fd\u518d\u4e70.");
         }
         cursor = 0;
         state = STATE_BUY_CAMEL_RESULT;
         choice = 0;
      }
   }

   private final void drawBuyMenu() {
      drawFrame(30, 30, 65, 57);
      for (int k = 0; k < 2; k++) {
         graphics.setClip(39, 39 + k * 14, 48, 16);
         graphics.drawImage(buyMenuImage, 39, 39 + k * 14 - k * 16, 0);
      }
      graphics.setClip(51, 67, 24, 16);
      graphics.drawImage(backImage, 51, 67, 0);
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(37, 37 + cursor * 14, 50, 15);
   }

   private final void drawBuyGoods() {
      drawCityPanel();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(marketMenuImage, 76, 9, 0);
      graphics.setClip(28, 37, 35, 11);
      graphics.drawImage(columnImage, 28, 37, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(83, 37, 24, 11);
      graphics.drawImage(columnImage, 83, 21, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(120, 37, 24, 11);
      graphics.drawImage(columnImage, 120, 5, Graphics.LEFT | Graphics.TOP);
      for (int k = 0; k < 3; k++) {
         graphics.setClip(28, 53 + k * 19, 48, 11);
         // goodsNamesImage is a grid of 8 names per 48-pixel column, so good g sits at column g /
         // 8 and row g % 8.
         graphics.drawImage(goodsNamesImage, 28 - cityGoods[k] / 8 * 48, 53 + k * 19 - cityGoods[k] % 8 * 16, 0);
         drawNumber(99, 56 + k * 19, buyAmounts[cursor / 5 * 5 + k], 1);
         // Prices are shown without the 10% fee that computeTrade adds at purchase.
         drawNumber(136, 56 + k * 19, prices[cityGoods[k]] * priceFactor / 1000, 0);
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(163, 144, 118);
      graphics.drawRect(26, 49 + cursor * 19, 120, 19);
      graphics.setClip(8, 180, 16, 16);
      graphics.drawImage(goodsIconsImage, 8 - cityGoods[cursor] * 16, 180, 0);
   }

   protected final void handleAmountKey(int maxCursor, int base, int backState) {
      if (gameAction == Canvas.RIGHT) {
         // Right and left step the amount and wrap between 0 and the city's stock of that good:
         // right past the stock gives 0, and left below 0 gives the full stock.
         if (buyAmounts[this.cursor] == cityStocks[cityIndex][this.cursor]) {
            buyAmounts[this.cursor] = 0;
         } else {
            buyAmounts[this.cursor]++;
         }
      } else if (gameAction == Canvas.LEFT) {
         if (buyAmounts[this.cursor] == 0) {
            buyAmounts[this.cursor] = cityStocks[cityIndex][this.cursor];
         } else {
            buyAmounts[this.cursor]--;
         }
      } else if (gameAction == Canvas.DOWN) {
         // Up and down move between rows 0 and maxCursor and wrap at both ends.
         if (this.cursor == maxCursor) {
            this.cursor = 0;
         } else {
            this.cursor++;
         }
      } else if (gameAction == Canvas.UP) {
         if (this.cursor == 0) {
            this.cursor = maxCursor;
         } else {
            this.cursor--;
         }
      } else if (gameAction != Canvas.FIRE && keyCode != 22 && keyCode != -22) {
         // The back soft key returns to backState without buying; amounts stay as they are.
         if (keyCode == -21 || keyCode == 21) {
            this.state = backState;
            this.cursor = 0;
         }
      } else {
         // Fire on any row confirms all three amounts together. choice is base + cursor so it is
         // never 0, which updateBuyGoods treats as nothing confirmed.
         choice = base + this.cursor;
         this.cursor = 0;
      }
   }

   private final void updateBuyGoods() {
      inputState = STATE_BUY_GOODS;
      if (choice > 0) {
         computeTrade(buyAmounts, 0);
         // Nothing chosen gives cost 0 and returns straight to the buy menu with no message.
         if (cost == 0) {
            state = STATE_BUY_MENU;
            choice = 0;
            return;
         }
         int free = freeCapacity();
         // Capacity is checked before money, so an overweight order gets the overload message even
         // if unaffordable.
         if (tradeCount <= free) {
            if (cost <= money) {
               setText("\u5171\u82b1\u8d39\u91d1\u989d:" + cost
                     + ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39."
                     + specialtyName() + "\u662f\u6211\u4eec\u8fd9\u91cc\u7684\u7279\u4ea7\u54c1");
               money -= cost;
               for (int k = 0; k < 3; k++) {
                  // Goods go into cargo under their global index, while the city's stock is
                  // indexed by row.
                  cargo[cityGoods[k]] += buyAmounts[k];
                  cityStocks[cityIndex][k] -= buyAmounts[k];
               }
               adjustPriceFactor(0);
            } else {
               setText("\u6ca1\u6709\u8db3\u591f\u7684\u4eca\u5e01\uff0c\u8fd8\u662f\u5c11\u4e70\u4e00\u70b9\u5427.");
            }
         } else {
            setText("\u8d85\u8fc7\u6700\u5927\u88c5\u8f7d\u91cf,\u8bf7\u91cd\u65b0\u9009\u62e9.");
         }
         // Amounts are cleared on every outcome, so a refused order must be chosen again.
         for (int k = 0; k < 3; k++) {
            buyAmounts[k] = 0;
         }
         state = STATE_BUY_GOODS_RESULT;
         choice = 0;
      }
   }

   private final int freeCapacity() {
      int capacity = 0;
      int load = 0;
      // Only the packed owned camels count. The result goes negative when losses left more cargo
      // than the camels can hold.
      for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
         capacity += camelSpecs[camels[k][1]][2];
      }
      for (int k = 0; k < 16; k++) {
         load += cargo[k];
      }
      return capacity - load;
   }

   private final void moveDown() {
      // Walks 4 pixels a frame. Tiles are tested only when the caravan's 16 by 16 footprint, at (x
      // + 8, y + 16) inside its sprite, sits on a tile boundary. Tile values below 7 are passable.
      if (caravanY < 176) {
         if ((caravanY + 32) % 16 == 0) {
            // Off a column boundary the footprint straddles two columns, and both tiles below must
            // be passable. Example: caravanX 112 gives (112 + 1024 + 8) / 16 = 71.5, so columns 71
            // and 72 are tested.
            if ((caravanX + 8) % 16 == 0) {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 32) / 16][(caravanX + 1200 - 176 + 8) / 16] < 7) {
                  caravanY += 4;
               }
            } else {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 32) / 16][(caravanX + 1200 - 176 + 8) / 16] < 7) {
                  if (Brarito.mapTiles[(caravanY + 640 - 208 + 32) / 16][(caravanX + 1200 - 176 + 8) / 16 + 1] < 7) {
                     caravanY += 4;
                  }
               }
            }
         } else {
            caravanY += 4;
         }
      }
   }

   private final void moveLeft() {
      // Mirror of moveDown: at a column boundary it checks the tile left of the footprint, and
      // both rows when the footprint straddles two. x stops at -1024, the map's left edge.
      if (caravanX > -1024) {
         if ((caravanX + 8) % 16 == 0) {
            if ((caravanY + 16) % 16 == 0) {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16][(caravanX + 1200 - 176 + 8) / 16 - 1] < 7) {
                  caravanX -= 4;
               }
            } else {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16][(caravanX + 1200 - 176 + 8) / 16 - 1] < 7) {
                  if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16 + 1][(caravanX + 1200 - 176 + 8) / 16 - 1] < 7) {
                     caravanX -= 4;
                  }
               }
            }
         } else {
            caravanX -= 4;
         }
      }
   }

   private final void moveRight() {
      // The footprint's right edge is x + 24, so alignment and the tile tested both use that edge;
      // x stops at 144.
      if (caravanX < 144) {
         if ((caravanX + 24) % 16 == 0) {
            if ((caravanY + 16) % 16 == 0) {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16][(caravanX + 1200 - 176 + 24) / 16] < 7) {
                  caravanX += 4;
               }
            } else {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16][(caravanX + 1200 - 176 + 24) / 16] < 7) {
                  if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16 + 1][(caravanX + 1200 - 176 + 24) / 16] < 7) {
                     caravanX += 4;
                  }
               }
            }
         } else {
            caravanX += 4;
         }
      }
   }

   private final void moveUp() {
      // Tests the row above the footprint's top edge at y + 16; y stops at -432, the map's top
      // edge.
      if (caravanY > -432) {
         if ((caravanY + 16) % 16 == 0) {
            if ((caravanX + 8) % 16 == 0) {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16 - 1][(caravanX + 1200 - 176 + 8) / 16] < 7) {
                  caravanY -= 4;
               }
            } else {
               if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16 - 1][(caravanX + 1200 - 176 + 8) / 16] < 7) {
                  if (Brarito.mapTiles[(caravanY + 640 - 208 + 16) / 16 - 1][(caravanX + 1200 - 176 + 8) / 16 + 1] < 7) {
                     caravanY -= 4;
                  }
               }
            }
         } else {
            caravanY -= 4;
         }
      }
   }

   private int investmentIncome() {
      int total = 0;
      int cities = 0;
      for (int city = 0; city < 17; city++) {
         if (investments[city] != 0) {
            total += investments[city];
            cities++;
         }
      }
      int income;
      if (cities > 1) {
         // The base return is 20% of all investment, plus 4% of the total for each invested city
         // beyond the first. Example: 50000 in each of two cities gives 100000 / 5 + 100000 / 25 =
         // 24000.
         income = total / 5 + total * (cities - 1) / 25;
      } else {
         income = total / 5;
      }
      return income;
   }

   private final void adjustPriceFactor(int direction) {
      // Reads the cost field, so callers must set cost first. Amounts under 1000 leave the factor
      // alone; larger ones move it by 50, 100, 150 or 300 per tier.
      if (cost < 1000) {
         return;
      }
      if (cost < 5000) {
         // Direction 0 is a purchase and raises prices; any other value is a sale and lowers them.
         if (direction == 0) {
            priceFactor += 50;
         } else {
            priceFactor -= 50;
         }
      } else if (cost < 10000) {
         if (direction == 0) {
            priceFactor += 100;
         } else {
            priceFactor -= 100;
         }
      } else if (cost < 15000) {
         if (direction == 0) {
            priceFactor += 150;
         } else {
            priceFactor -= 150;
         }
      } else if (direction == 0) {
         priceFactor += 300;
      } else {
         priceFactor -= 300;
      }
   }

   private final void consumeFood() {
      // Already engaged means a final message is running or a battle is on, so no day is counted.
      if (engaged) {
         return;
      }
      foodDays--;
      // Food runs out one day after reaching 0: with 0 days left, the next midnight on the map
      // starves the caravan.
      if (foodDays < 0) {
         state = STATE_STARVED;
         setText("\u7cae\u98df\u5403\u5149\u4e86\uff0c\u6211\u4eec\u5c31\u8981\u997f\u6b7b\u4e86\uff01");
         textFinished = false;
         textPos = 0;
         textAdvance = true;
         clearDirections();
         // Blocks further events, robbers and food checks while the starvation message plays.
         engaged = true;
      }
   }

   // kind 0: buying the city's three goods, otherwise selling all sixteen goods
   private final void computeTrade(int[] amounts, int kind) {
      tradeCount = 0;
      cost = 0;
      if (kind == 0) {
         for (int k = 0; k < 3; k++) {
            tradeCount += amounts[k];
            // Multiplying before dividing by 1000 keeps the factor's precision, but each item is
            // rounded down on its own before the fee.
            cost += amounts[k] * prices[cityGoods[k]] * priceFactor / 1000;
         }
         cost = cost * 110 / 100;
         return;
      }
      for (int k = 0; k < 16; k++) {
         tradeCount += amounts[k];
         cost += amounts[k] * prices[k] * priceFactor / 1000;
      }
      // Sales pay 90%. Example: 10 units at base 450 and factor 900 give 10 × 450 × 900 / 1000 =
      // 4050, then 4050 × 90 / 100 = 3645.
      cost = cost * 90 / 100;
   }

   private final void drawCaravan() {
      graphics.setClip(caravanX + scrollX, caravanY + scrollY, 32, 32);
      // spriteImage is a strip of 32-pixel frames, and walkFrame picks the column.
      graphics.drawImage(spriteImage, caravanX + scrollX - walkFrame * 32, caravanY + scrollY, 0);
   }

   private final void sortDrawOrder() {
      for (int k = 0; k < 5; k++) {
         drawOrder[k][0] = camelUnits[k][0];
         drawOrder[k][1] = camelUnits[k][1];
         drawOrder[k][2] = camelUnits[k][2];
         // The player row's hp comes from `camels` rather than camelUnits, because camelUnits
         // holds only position, frame and skill uses.
         drawOrder[k][3] = camels[k][2];
      }
      for (int k = 5; k < 10; k++) {
         drawOrder[k][0] = enemies[k - 5][0];
         drawOrder[k][1] = enemies[k - 5][1];
         drawOrder[k][2] = enemies[k - 5][2];
         drawOrder[k][3] = enemies[k - 5][4];
      }
      for (int pass = 0; pass < 10; pass++) {
         int swapped = 0;
         // Bubble sort ascending by y from the back, so units lower on the field are painted later
         // and overlap those above. A pass with no swap ends the sort.
         for (int k = 9; k > pass; k--) {
            if (drawOrder[k][1] < drawOrder[k - 1][1]) {
               for (int field = 0; field < 4; field++) {
                  int temp = drawOrder[k][field];
                  drawOrder[k][field] = drawOrder[k - 1][field];
                  drawOrder[k - 1][field] = temp;
                  swapped = 1;
               }
            }
         }
         if (swapped == 0) {
            return;
         }
      }
   }

   private final void drawPlayerSkill() {
      drawSkillEffect(0, camels[activeUnit][1], camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
   }

   private final void drawPlayerSkillArea() {
      drawSkillArea(camels[activeUnit][1], camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
   }

   private final void updatePlayerSkill() {
      updateSkill(0, camels[activeUnit][1], camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
   }

   private final void updatePlayerMove() {
      // Each frame steps 4 pixels on both axes together. Moving left uses frames 4 to 7 and moving
      // right frames 0 to 3; once x is done, the frame keeps its current facing.
      if (camelUnits[activeUnit][0] > targetX) {
         camelUnits[activeUnit][0] -= 4;
         camelUnits[activeUnit][2] = 4 + frameCount % 4;
      } else if (camelUnits[activeUnit][0] < targetX) {
         camelUnits[activeUnit][0] += 4;
         camelUnits[activeUnit][2] = frameCount % 4;
      } else if (camelUnits[activeUnit][2] < 4) {
         camelUnits[activeUnit][2] = frameCount % 4;
      } else {
         camelUnits[activeUnit][2] = 4 + frameCount % 4;
      }
      if (camelUnits[activeUnit][1] > targetY) {
         camelUnits[activeUnit][1] -= 4;
      } else if (camelUnits[activeUnit][1] < targetY) {
         camelUnits[activeUnit][1] += 4;
      }
      // The cursor follows the camel so computeScroll keeps it in view.
      cursorX = camelUnits[activeUnit][0];
      cursorY = camelUnits[activeUnit][1];
      if (camelUnits[activeUnit][0] == targetX && camelUnits[activeUnit][1] == targetY) {
         // On arrival an enemy in attack range opens the after-move menu; otherwise the turn
         // passes at once.
         checkPlayerRange();
         if (engaged) {
            state = STATE_AFTER_MOVE;
         } else {
            nextPlayerUnit();
         }
      }
   }

   private final void updateWalking() {
      // Up wins over down, down over left and left over right when several flags are set. The
      // sprite rows are 12, 8, 4 and 0 in that order.
      if (upPressed) {
         walkFrame = 12 + frameCount % 4;
         moveUp();
      } else if (downPressed) {
         walkFrame = 8 + frameCount % 4;
         moveDown();
      } else if (leftPressed) {
         walkFrame = 4 + frameCount % 4;
         moveLeft();
      } else if (rightPressed) {
         walkFrame = frameCount % 4;
         moveRight();
      }
   }

   private final void placeCamels() {
      int first = 0;
      int count = 0;
      for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
         count++;
      }
      int placed = 0;
      while (placed < 5 && camels[placed][0] != 0) {
         // Rejection sampling: random slots are drawn from the formation for this many camels
         // until one unused by an earlier camel turns up. Example: two camels draw from rows 2 and
         // 6.
         while (true) {
            int pick = random(count - 1, System.currentTimeMillis() + frameCount);
            camelUnits[placed][1] = formationRow(count - 1, pick);
            int other;
            for (other = 0; other < placed && camelUnits[other][1] != camelUnits[placed][1]; other++) {}
            if (other == placed) {
               placed++;
               break;
            }
         }
      }
      for (int k = 0; k < count; k++) {
         camelUnits[k][0] = -176;
         // Rows become y = row * 16 + 48, and every camel starts at the field's left edge, x -176,
         // facing right with its type's full skill uses.
         camelUnits[k][1] = camelUnits[k][1] * 16 + 208 - 160;
         camelUnits[k][2] = 0;
         camelUnits[k][3] = camelSpecs[camels[k][1]][8];
      }
   }

   private final void clearDirections() {
      upPressed = false;
      downPressed = false;
      leftPressed = false;
      rightPressed = false;
   }

   private final void drawCityMenu() {
      drawFrame(10, 10, 41, 85);
      // Five entries with no back row: back from the city menu opens the system menu in
      // handleMenuKey.
      for (int k = 0; k < 5; k++) {
         graphics.setClip(19, 19 + k * 14, 24, 16);
         graphics.drawImage(cityMenuImage, 19, 19 + k * 14 - k * 16, 0);
      }
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(17, 17 + cursor * 14, 26, 15);
   }

   private final void drawCityTiles() {
      int row = 0;
      while (true) {
         if (row >= Brarito.tileGrid.length) {
            return;
         }
         int col = 0;
         while (true) {
            if (col >= Brarito.tileGrid[col].length) {
               row++;
               break;
            }
            graphics.setClip(col * 16, row * 16, 16, 16);
            // Tile value n selects the 16-pixel column n - 1 of cityTilesImage.
            int imageX = col * 16 - (Brarito.tileGrid[row][col] - 1) * 16;
            graphics.drawImage(cityTilesImage, imageX, row * 16, Graphics.LEFT | Graphics.TOP);
            col++;
         }
      }
   }

   private final int[] camelOffersForCity() {
      // Cities 0 to 4 sell types 0 and 1, 5 to 9 sell 1 and 2, 10 to 15 sell 2 and 3, and city 16
      // sells 3 and 4.
      return (new int[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {1, 2}, {2, 3},
            {2, 3}, {2, 3}, {2, 3}, {2, 3}, {2, 3}, {3, 4}})[cityIndex];
   }

   private final void paintCity() {
      drawCityTiles();
      // The clock HUD is drawn over the tiles, then the overlay for the current state.
      drawHud();
      switch (state) {
         case 20:
            drawCityMenu();
            break;
         case 21:
            drawSupplyMenu();
            break;
         case 22:
            drawInvestMenu();
            break;
         case 23:
            drawMarketMenu();
            break;
         case 24:
            drawStatusMenu();
            break;
         case 25:
            drawSystemMenu();
            break;
         case 26:
            drawSupply();
            break;
         case 27:
            drawLeaveCity();
            break;
         case 28:
            drawTalk();
            break;
         case 29:
            drawInvestAmounts();
            break;
         case 30:
            drawInvestInfo();
            break;
         case 31:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 197:
         case 198:
         case 199:
         case 252:
            drawMessage();
            break;
         case 32:
            drawBuyMenu();
            break;
         case 33:
            drawSellMenu();
            break;
         case 34:
            drawCamelList(2);
            break;
         case 35:
            drawBuyGoods();
            break;
         case 36:
            drawBuyCamel();
            break;
         case 37:
            drawSellGoods();
            break;
         case 38:
            drawCamelList(1);
            break;
         case 39:
            drawMap();
            break;
         case 40:
            drawCamelInfo();
            break;
         case 253:
            drawSoundMenu();
            break;
         default:
            break;
      }
   }

   private final void releaseCity() {
      // Drops city images and per-city arrays; stocks, investments and cargo are kept because they
      // live for the whole session.
      cityTilesImage = null;
      cityMenuImage = null;
      backImage = null;
      supplyMenuImage = null;
      investMenuImage = null;
      marketMenuImage = null;
      buyMenuImage = null;
      sellMenuImage = null;
      statusMenuImage = null;
      digitsImage = null;
      portraitImage = null;
      columnImage = null;
      goodsNamesImage = null;
      goodsIconsImage = null;
      camelNamesImage = null;
      mapImage = null;
      statLabelsImage = null;
      buyAmounts = null;
      sellAmounts = null;
      sellableGoods = null;
      camelOffers = null;
      prices = null;
      cityGoods = null;
      mapMarkers = null;
      System.gc();
   }

   private final void drawSupplyMenu() {
      drawFrame(30, 30, 41, 57);
      for (int k = 0; k < 2; k++) {
         graphics.setClip(39, 39 + k * 14, 24, 16);
         graphics.drawImage(supplyMenuImage, 39, 39 + k * 14 - k * 16, 0);
      }
      graphics.setClip(39, 67, 24, 16);
      graphics.drawImage(backImage, 39, 67, 0);
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(37, 37 + cursor * 14, 26, 15);
   }

   private final void loadCity() {
      midlet.loadResource("image");
      // Images are extracted from one loaded resource, which is released before the city tiles are
      // loaded from another.
      cityTilesImage = midlet.extractImage(4);
      cityMenuImage = midlet.extractImage(22);
      backImage = midlet.extractImage(24);
      supplyMenuImage = midlet.extractImage(23);
      investMenuImage = midlet.extractImage(25);
      marketMenuImage = midlet.extractImage(27);
      buyMenuImage = midlet.extractImage(26);
      sellMenuImage = midlet.extractImage(28);
      statusMenuImage = midlet.extractImage(29);
      digitsImage = midlet.extractImage(13);
      portraitImage = midlet.extractImage(15);
      columnImage = midlet.extractImage(30);
      goodsNamesImage = midlet.extractImage(31);
      goodsIconsImage = midlet.extractImage(10);
      camelNamesImage = midlet.extractImage(32);
      mapImage = midlet.extractImage(16);
      statLabelsImage = midlet.extractImage(33);
      midlet.releaseResources();
      System.gc();
      midlet.loadResource("city");
      midlet.loadTiles(cityIndex);
      midlet.releaseResources();
      System.gc();
      buyAmounts = new int[3];
      sellAmounts = new int[16];
      sellableGoods = new int[16];
      camelOffers = new int[2];
      prices = new int[16];
      cityGoods = new int[4];
      // The offer, price and goods tables all depend on cityIndex, which must be set before
      // switchMode loads the city.
      camelOffers = camelOffersForCity();
      prices = pricesForCity();
      cityGoods = goodsForCity();
      initMapMarkers();
      // Entering any city but the first opens with a townsperson's line; initTalk and
      // speakerPortrait index their tables by cityIndex - 1.
      if (cityIndex > 0) {
         initTalk();
         state = STATE_TALK;
      }
      for (int k = 0; k < 16; k++) {
         // A fresh visit starts with an empty sell list; collectSellableGoods fills it on the
         // first sell screen.
         sellableGoods[k] = -1;
      }
   }

   protected final void handleCityKey() {
      switch (inputState) {
         case 20:
            // Arguments are the last cursor index, the state or choice for cursor 0, and the state
            // the back row or back key returns to. Example: city menu cursor 2 goes to state 23,
            // the market menu.
            handleMenuKey(4, 21, STATE_CITY_MENU);
            break;
         case 21:
            handleMenuKey(2, 26, STATE_CITY_MENU);
            break;
         case 22:
            handleMenuKey(2, 29, STATE_CITY_MENU);
            break;
         case 23:
            handleMenuKey(3, 32, STATE_CITY_MENU);
            break;
         case 24:
            handleMenuKey(2, 39, STATE_CITY_MENU);
            break;
         case 25:
            handleMenuKey(4, 251, STATE_CITY_MENU);
            break;
         case 26:
            // The supply picker's cursor is a day count from 0 to 100, stored as choice 46 + days.
            handleMenuKey(100, 46, STATE_SUPPLY_MENU);
            break;
         case 27:
            handleMenuKey(1, 47, STATE_SUPPLY_MENU);
            break;
         case 29:
            handleMenuKey(4, 31, STATE_INVEST_MENU);
            break;
         case 30:
            // maxCursor 0 makes fire on the info screen return to the invest menu, since the only
            // row is the back row.
            handleMenuKey(0, 22, STATE_INVEST_MENU);
            break;
         case 32:
            handleMenuKey(2, 35, STATE_MARKET_MENU);
            break;
         case 33:
            handleMenuKey(2, 37, STATE_MARKET_MENU);
            break;
         case 34:
            handleListKey(itemCount, 45, STATE_MARKET_MENU);
            break;
         case 35:
            handleAmountKey(2, 41, STATE_BUY_MENU);
            break;
         case 36:
            handleListKey(2, 42, STATE_BUY_MENU);
            break;
         case 37:
            // sellIndex is the last index of the packed sell list, so the cursor cannot pass the
            // goods actually held.
            handleSellKey(sellIndex, 43, STATE_SELL_MENU);
            break;
         case 38:
            handleListKey(itemCount, 42, STATE_SELL_MENU);
            break;
         case 39:
            handleMenuKey(0, 24, STATE_STATUS_MENU);
            break;
         case 40:
            handleMenuKey(itemCount, 24, STATE_STATUS_MENU);
            break;
         case 200:
            handleMessageKey();
            break;
         case 253:
            handleMenuKey(1, 253, STATE_CITY_MENU);
            break;
         default:
            break;
      }
   }

   private final String cityName() {
      // Indexed by cityIndex, 0 to 16, in the same order as the position and marker tables.
      return (new String[]{"\u897f\u5b89", "\u5170\u5dde", "\u6566\u714c", "\u5410\u9c81\u756a", "\u54c8\u5bc6",
            "\u82e5\u7f8c", "\u4f0a\u5b81", "\u963f\u514b\u82cf", "\u548c\u7530", "\u6258\u514b\u9a6c\u514b",
            "\u5580\u4ec0", "\u6492\u9a6c\u5c14\u7f55", "\u9a6c\u624e\u91cc\u6c99\u91cc\u592b", "\u9a6c\u91cc",
            "\u5fb7\u9ed1\u5170", "\u5df4\u683c\u8fbe", "\u5b89\u5854\u57fa\u4e9a"})[cityIndex];
   }

   private final void initCityPositions() {
      int[][] positions = {{70, 22}, {67, 10}, {60, 28}, {50, 13}, {58, 19}, {60, 35}, {48, 13}, {54, 24}, {51, 35}, {38, 9},
            {43, 20}, {37, 22}, {47, 30}, {40, 34}, {27, 20}, {6, 31}, {5, 10}};
      for (int k = 0; k < 17; k++) {
         // Grid cells become screen-relative pixels the same way the caravan's coordinates work: x
         // = col * 16 - 1024, y = row * 16 - 432. Example: {70, 22} gives (96, -80).
         positions[k][0] = positions[k][0] * 16 + 176 - 1200;
         positions[k][1] = positions[k][1] * 16 + 208 - 640;
      }
      cityPositions = new int[17][2];
      cityPositions = positions;
   }

   private final void updateCity() {
      if (midlet.soundEnabled) {
         if (midlet.musicPlayer.getState() == Player.PREFETCHED) {
            midlet.playMusic("/res/peace.out", -1);
         }
      }
      // Time also runs inside cities, so shopping uses up days and can trigger the month change.
      advanceClock();
      switch (state) {
         case 20:
            inputState = STATE_CITY_MENU;
            break;
         case 21:
            inputState = STATE_SUPPLY_MENU;
            break;
         case 22:
            inputState = STATE_INVEST_MENU;
            break;
         case 23:
            inputState = STATE_MARKET_MENU;
            break;
         case 24:
            inputState = STATE_STATUS_MENU;
            break;
         case 25:
            updateSystemMenu();
            break;
         case 26:
            updateSupply();
            break;
         case 27:
            updateLeaveCity();
            break;
         case 28:
            updateMessage();
            break;
         case 29:
            updateInvest();
            break;
         case 30:
            inputState = STATE_INVEST_INFO;
            break;
         case 31:
            updateMessage();
            break;
         case 32:
            inputState = STATE_BUY_MENU;
            break;
         case 33:
            inputState = STATE_SELL_MENU;
            break;
         case 34:
            updateRepair();
            break;
         case 35:
            updateBuyGoods();
            break;
         case 36:
            updateBuyCamel();
            break;
         case 37:
            updateSellGoods();
            break;
         case 38:
            updateSellCamel();
            break;
         case 39:
            inputState = STATE_MAP;
            break;
         case 40:
            inputState = STATE_CAMEL_INFO;
            break;
         case 41:
            updateMessage();
            break;
         case 42:
            updateMessage();
            break;
         case 43:
            updateMessage();
            break;
         case 44:
            updateMessage();
            break;
         case 45:
            updateMessage();
            break;
         case 46:
            updateMessage();
            break;
         case 47:
            updateLeaveResult();
            break;
         case 197:
            updateGameEnd();
            break;
         case 198:
            updateGameEnd();
            break;
         case 199:
            updateMessage();
            break;
         case 252:
            updateMessage();
            break;
         case 253:
            updateSoundMenu();
            break;
         default:
            break;
      }
      // Runs last so a pending income message can take over an idle state set above.
      checkIncome();
   }

   public final void releaseCommonImages() {
      frameImage = null;
      spriteImage = null;
      systemMenuImage = null;
      soundMenuImage = null;
      soundCursorImage = null;
      hudDigitsImage = null;
      disabledImage = null;
      System.gc();
   }

   protected final void handleMenuKey(int maxCursor, int base, int backState) {
      // Down and right both move to the next entry and up and left to the previous, each wrapping
      // between 0 and maxCursor.
      if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
         if (gameAction != Canvas.UP && gameAction != Canvas.LEFT) {
            if (gameAction != Canvas.FIRE && keyCode != 22 && keyCode != -22) {
               if (keyCode == -21 || keyCode == 21) {
                  // The back key opens the system menu from the city menu, and leaves the system
                  // or sound menu for the mode's idle state. It returns to backState only from the
                  // invest info, map and camel info screens; elsewhere it does nothing.
                  if (this.state == STATE_CITY_MENU) {
                     this.state = STATE_SYSTEM_MENU;
                     this.cursor = 0;
                  } else if (this.state != STATE_SYSTEM_MENU && this.state != OPTION_SOUND) {
                     if (this.state == STATE_INVEST_INFO || this.state == STATE_MAP || this.state == STATE_CAMEL_INFO) {
                        this.state = backState;
                     }
                  } else {
                     this.state = mode == MODE_CITY ? STATE_CITY_MENU : STATE_WALK;
                     this.cursor = 0;
                  }
               }
            } else {
               if (this.state == STATE_CITY_MENU) {
                  // Fire in the city menu always jumps to base + cursor, since that menu has no
                  // back row.
                  this.state = base + this.cursor;
               } else if (this.state != STATE_SYSTEM_MENU && this.state != OPTION_SOUND) {
                  if (this.state == STATE_CAMEL_INFO) {
                     this.state = base;
                  } else if (this.state != STATE_SUPPLY && this.state != STATE_REPAIR_SELECT) {
                     // In ordinary menus the last row is the back row.
                     if (this.cursor == maxCursor) {
                        this.state = backState;
                     } else if (this.state != STATE_INVEST && this.state != STATE_SUPPLY && this.state != STATE_LEAVE && this.state != STATE_WORLD_MENU) {
                        this.state = base + this.cursor;
                     } else {
                        choice = base + this.cursor;
                     }
                  } else {
                     choice = base + this.cursor;
                  }
               } else {
                  choice = base + this.cursor;
               }
               // Every fire press resets the cursor, so the next screen opens on its first row.
               this.cursor = 0;
            }
         } else if (this.cursor == 0) {
            this.cursor = maxCursor;
         } else {
            this.cursor--;
         }
      } else if (this.cursor == maxCursor) {
         this.cursor = 0;
      } else {
         this.cursor++;
      }
   }

   private final void updateRepair() {
      inputState = STATE_REPAIR;
      int count;
      for (count = 0; count < 5 && camels[count][0] != 0; count++) {}
      // Sets the back row's index for handleListKey to the number of owned camels.
      itemCount = count;
      if (choice > 0) {
         // Missing hp × repair rate × factor / 1000. Example: a type 1 camel at 40 of 60 hp costs
         // 20 × 50 = 1000 at factor 1000.
         cost = camelSpecs[camels[cursor][1]][3] - camels[cursor][2];
         cost = cost * camelSpecs[camels[cursor][1]][1] * priceFactor / 1000;
         if (cost == 0) {
            setText("\u597d\u7684\u8fd8\u6765\u6cbb\u7597,\u62ff\u6211\u4eec\u5f00\u6dae\u5417!\u5c0f\u5fc3\u70b9!");
         } else if (money >= cost) {
            setText("\u5df2\u4fee\u597d.\u5171\u82b1\u8d39\u91d1\u989d:" + cost
                  + ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
            camels[cursor][2] = camelSpecs[camels[cursor][1]][3];
            money -= cost;
            // Only a paid repair moves the price factor, after cost has been set above.
            adjustPriceFactor(0);
         } else {
            setText("\u94b1\u4e0d\u591f,\u4f60\u5f88\u5feb\u5c31\u4f1a\u88ab\u706d\u7684!");
         }
         state = STATE_REPAIR_RESULT;
         choice = 0;
         cursor = 0;
      }
   }

   private final void drawWorldTiles() {
      // Only the tile window from computeVisibleTiles is drawn, not the whole 75 by 40 map.
      for (int col = this.tileStartX; col < tileEndX; col++) {
         for (int row = this.tileStartY; row < tileEndY; row++) {
            graphics.setClip(-1024 + scrollX + col * 16, -432 + scrollY + row * 16, 16, 16);
            int tileX = -1024 + scrollX + col * 16;
            // Map tile value n selects the 16-pixel column n - 1 of worldTilesImage.
            graphics.drawImage(worldTilesImage, tileX - (Brarito.mapTiles[row][col] - 1) * 16, -432 + scrollY + row * 16, 0);
         }
      }
   }

   private final void paintWorld() {
      drawWorldTiles();
      drawHud();
      // The caravan is drawn after the HUD, so it can cover the clock at the top edge.
      drawCaravan();
      switch (state) {
         case 25:
            drawSystemMenu();
            break;
         case 101:
            drawMessage();
            break;
         case 103:
            drawMessage();
            break;
         case 196:
            drawMessage();
            break;
         case 197:
            drawMessage();
            break;
         case 198:
         case 199:
            drawMessage();
            break;
         case 250:
            drawWorldMenu();
            break;
         case 252:
            drawMessage();
            break;
         case 253:
            drawSoundMenu();
            break;
         default:
            break;
      }
   }

   private final void releaseWorld() {
      worldTilesImage = null;
      worldMenuImage = null;
      cityPositions = null;
      System.gc();
   }

   private final void loadWorld() {
      midlet.loadResource("image");
      // The tile images and the map grid come from two separate resources, each released after
      // use.
      worldTilesImage = midlet.extractImage(17);
      worldMenuImage = midlet.extractImage(35);
      midlet.releaseResources();
      System.gc();
      midlet.loadResource("brarito");
      midlet.loadMap(0);
      midlet.releaseResources();
      System.gc();
      initCityPositions();
      // Resetting the event origin here restarts the distance count for checkRandomEvent.
      targetX = caravanX;
      targetY = caravanY;
   }

   private final void handleWorldKey() {
      switch (inputState) {
         case 25:
            handleMenuKey(4, 251, STATE_CITY_MENU);
            break;
         case 100:
            handleWalkKey();
            break;
         case 200:
            handleMessageKey();
            break;
         case 250:
            // The world menu has two rows: fire on row 0 stores choice 101 for updateWorldMenu,
            // and row 1 returns to walking.
            handleMenuKey(1, 101, STATE_WALK);
            break;
         case 253:
            handleMenuKey(1, 253, STATE_CITY_MENU);
            break;
         default:
            break;
      }
   }

   private final void updateWorld() {
      // Walking is the default input each frame; state handlers below override it when a menu or
      // message is open.
      inputState = STATE_WALK;
      if (midlet.soundEnabled) {
         if (midlet.musicPlayer.getState() == Player.PREFETCHED) {
            midlet.playMusic("/res/peace.out", -1);
         }
      }
      // The world map is 1200 by 640 pixels. Scroll and tile window are recomputed before any
      // movement this frame.
      computeScroll(caravanX, caravanY, 1200, 640);
      computeVisibleTiles(caravanX, caravanY, 1200, 640);
      advanceClock();
      // Events and robbers are checked before the state handler, so one can replace STATE_WALK
      // before walking runs.
      checkRandomEvent();
      checkRobbers();
      switch (state) {
         case 25:
            updateSystemMenu();
            break;
         case 100:
            updateWalking();
            break;
         case 101:
            updateArrival();
            break;
         case 103:
            updateEvent();
            break;
         case 196:
            updateStarved();
            break;
         case 197:
         case 198:
            updateGameEnd();
            break;
         case 199:
            updateMessage();
            break;
         case 250:
            updateWorldMenu();
            break;
         case 252:
            updateMessage();
            break;
         case 253:
            updateSoundMenu();
            break;
         default:
            break;
      }
      checkIncome();
   }

   private final void drawMessage() {
      // The message box covers the bottom 29 rows. Only currentLine, the line nextTextLine chose
      // last, is drawn.
      drawFrame(0, 175, 176, 29);
      graphics.setColor(255, 255, 255);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawString(currentLine, 6, 181, 0);
   }

   // breaks the message into lines that fit the box, one line per key press
   private final void nextTextLine() {
      if (textAdvance) {
         // After the last line has been consumed, the next fire press reports textFinished and
         // rewinds textPos for reuse.
         if (textPos == textLength) {
            textPos = 0;
            textFinished = true;
            return;
         }
         int length = 0;
         int width = 0;
         // Greedy wrap: characters are added until the width passes 164 pixels, and the line stops
         // before the character that overflowed.
         while (true) {
            if (textPos + length == textLength) {
               currentLine = text.substring(textPos, textPos + length);
               textPos = textLength;
               break;
            }
            width += font.charWidth(text.charAt(textPos + length));
            if (width > 164) {
               currentLine = text.substring(textPos, textPos + length);
               textPos += length;
               break;
            }
            length++;
         }
         // Waits for the next fire press, which sets textAdvance through handleMessageKey.
         textAdvance = false;
      }
   }

   private final void drawEnemyAttack() {
      if (animPhase > 1 && animPhase < 20) {
         drawDuelBackground();
      }
      if (animPhase > 1 && animPhase < 20) {
         // Mirror of drawPlayerAttack with the enemy on the right at x 144. Phases 10 to 13 show
         // its swing, and the camel on the left takes the hit.
         if (animPhase >= 10 && animPhase <= 13) {
            if (animPhase < 14) {
               graphics.setClip(144, 109, 32, 32);
               graphics.drawImage(attackImage, 144 - animFrame * 32, 109, 0);
            }
         } else {
            graphics.setClip(144, 109, 32, 32);
            graphics.drawImage(spriteImage, -496, 109, 0);
         }
      }
      if (animPhase > 1 && animPhase < 20) {
         // From phase 15 the projectile is drawn at the camel and the camel sprite shakes with the
         // impact frames.
         if (animPhase < 15) {
            graphics.setClip(0, 109, 32, 32);
            graphics.drawImage(spriteImage, 0, 109, 0);
         } else if (animPhase > 15) {
            graphics.setClip(0, 109, 32, 32);
            graphics.drawImage(projectileImage, 14, 113, 0);
            graphics.drawImage(spriteImage, 0, 109, 0);
         } else {
            graphics.setClip(0, 109, 32, 32);
            graphics.drawImage(projectileImage, 14 - counter / 2 * 2, 113, 0);
            graphics.drawImage(spriteImage, 0 - counter / 2 * 2, 109, 0);
            graphics.setClip(12 - counter / 2 * 2, 109, 14, 17);
            graphics.drawImage(impactImage, 8 - counter / 2 * 2 + 8 - animFrame / 2 * 20, 109, 0);
         }
      }
      if (animPhase >= 2 && animPhase <= 18) {
         if (animPhase == 14) {
            graphics.setClip(0, 0, 176, 204);
            // In phase 14 the projectile flies left from x 144 by counter.
            graphics.drawImage(projectileImage, 144 - counter, 113, 0);
         } else if (animPhase == 18) {
            scrollX = 0;
            scrollY = 0;
            // Shows the smaller of the camel's hp and the enemy type's attack value, with scroll
            // zeroed for duel coordinates.
            drawBattleNumber(camels[targetUnit][2] > camelSpecs[enemies[activeUnit][3]][5] ? camelSpecs[enemies[activeUnit][3]][5] : camels[targetUnit][2], 16, 111 - counter, 6, 5, 1, 2);
         }
      } else {
         graphics.setClip(0, 0, 176, 204);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 176, counter);
         graphics.fillRect(0, 204 - counter, 176, counter);
      }
   }

   private final void drawPlayerDamage(int offset) {
      int count = 0;
      // Like drawEnemyDamage but for camels: each number is min(camel hp, enemy skill damage),
      // drawn before finishEnemySkill subtracts it.
      for (int k = 0; k < 5 && targets[k] >= 0; k++) {
         drawBattleNumber(camels[targets[k]][2] > camelSpecs[enemies[activeUnit][3]][9] ? camelSpecs[enemies[activeUnit][3]][9] : camels[targets[k]][2], camelUnits[targets[k]][0],
               camelUnits[targets[k]][1] + 47 + 2 - counter - offset, 6, 5, 1, 2);
      }
   }

   private final void updateEnemyAttack() {
      if (animPhase == 0) {
         counter += 16;
         if (counter > 117) {
            animPhase = 1;
            closeUp = true;
         }
      } else if (animPhase == 1) {
         counter -= 16;
         if (counter < 0) {
            animPhase = 2;
         }
      } else if (animPhase < 13) {
         animPhase++;
         if (animPhase > 9) {
            // The enemy swing uses attack frames 2 and 3, each held for two phases (10 to 11 and
            // 12 to 13).
            animFrame = 2 + (animPhase - 10) / 2;
         }
      } else if (animPhase == 13) {
         animPhase++;
         counter = 0;
      } else if (animPhase == 14) {
         counter += 8;
         if (counter > 104) {
            animPhase = 15;
            counter = 0;
         }
      } else if (animPhase == 15) {
         counter++;
         animFrame = counter;
         if (counter == 5) {
            // Phase 16 is skipped here, so the impact plays within phase 15's five frames.
            animPhase = 17;
            counter = 0;
         }
      } else if (animPhase == 17) {
         animPhase = 18;
      } else if (animPhase == 18) {
         counter++;
         if (counter == 8) {
            animPhase = 19;
            counter = 0;
            animFrame = 0;
            // The enemy's attack value is subtracted only after the number has been shown for 8
            // frames.
            camels[targetUnit][2] -= camelSpecs[enemies[activeUnit][3]][5];
         }
      } else if (animPhase == 19) {
         counter += 16;
         if (counter > 117) {
            animPhase = 20;
            closeUp = false;
         }
      } else if (animPhase == 20) {
         counter -= 16;
         if (counter < 0) {
            nextEnemy();
            animPhase = 0;
            counter = 0;
            animFrame = 0;
         }
      }
   }

   private final void setEnemyType(int start, int count, int type) {
      // Each enemy in the range gets the type and that type's full hp from camelSpecs.
      for (int k = start; k < start + count; k++) {
         enemies[k][3] = type;
         enemies[k][4] = camelSpecs[type][3];
      }
   }

   private final void findEnemyTargets() {
      int first = 0;
      int nearest = 9999;
      int found = 0;
      engaged = false;
      // The loop stops at the first camel with hp 0 or less, which relies on compactCamels keeping
      // the live camels first.
      for (int k = 0; k < 5 && camels[k][2] > 0; k++) {
         int distance = Math.abs(enemies[activeUnit][0] - camelUnits[k][0]) + Math.abs(enemies[activeUnit][1] - camelUnits[k][1]);
         // Manhattan distance in pixels against attack range × 16. Example: range 2 reaches camels
         // up to 32 pixels away.
         if (distance <= camelSpecs[enemies[activeUnit][3]][6] * 16) {
            // The nearest camel in range becomes the normal attack's target, while every camel in
            // range goes into targets for a skill.
            if (distance < nearest) {
               nearest = distance;
               targetUnit = k;
               engaged = true;
            }
            targets[found] = k;
            found++;
         }
      }
      for (; found < 5; found++) {
         targets[found] = -1;
      }
   }

   private final void drawEnemySkill() {
      drawSkillEffect(1, enemies[activeUnit][3], enemies[activeUnit][0], enemies[activeUnit][1]);
   }

   private final void drawEnemySkillArea() {
      drawSkillArea(enemies[activeUnit][3], enemies[activeUnit][0], enemies[activeUnit][1]);
   }

   private final void updateEnemySkill() {
      updateSkill(1, enemies[activeUnit][3], enemies[activeUnit][0], enemies[activeUnit][1]);
   }

   private final void updateEnemyMove() {
      if (enemies[activeUnit][0] > targetX) {
         enemies[activeUnit][0] -= 4;
         // Enemy frames start at 16: 16 to 19 face right and 20 to 23 face left, four above the
         // camel frames.
         enemies[activeUnit][2] = 20 + frameCount % 4;
      } else if (enemies[activeUnit][0] < targetX) {
         enemies[activeUnit][0] += 4;
         enemies[activeUnit][2] = 16 + frameCount % 4;
      } else if (enemies[activeUnit][2] < 4) {
         enemies[activeUnit][2] = 16 + frameCount % 4;
      } else {
         enemies[activeUnit][2] = 20 + frameCount % 4;
      }
      if (enemies[activeUnit][1] > targetY) {
         enemies[activeUnit][1] -= 4;
      } else if (enemies[activeUnit][1] < targetY) {
         enemies[activeUnit][1] += 4;
      }
      cursorX = enemies[activeUnit][0];
      cursorY = enemies[activeUnit][1];
      if (enemies[activeUnit][0] == targetX && enemies[activeUnit][1] == targetY) {
         findEnemyTargets();
         if (engaged) {
            state = STATE_ENEMY_THINK;
            // counter 2 skips the target scan at counter 1, which was just done, and still waits
            // until counter 10 to choose.
            counter = 2;
         } else {
            nextEnemy();
         }
      }
   }

   private final void nextEnemy() {
      counter = 0;
      // Dead camels are moved behind the live ones first, so camels[0] being dead means none are
      // left.
      compactCamels();
      if (camels[0][2] <= 0) {
         setText("\u6211\u4eec\u592a\u5ae9\u4e86\uff0c\u88ab\u51f6\u608d\u7684\u5f3a\u76d7\u5168\u6b7c\u4e86\uff01");
         state = STATE_DEFEAT;
         return;
      }
      int first = 0;
      int next;
      // Enemies are not compacted here, so dead ones are skipped by their hp.
      for (next = activeUnit + 1; next < 5; next++) {
         if (enemies[next][4] > 0) {
            activeUnit = next;
            break;
         }
      }
      if (next < 5) {
         state = STATE_ENEMY_THINK;
         // Called straight away so the first think tick (counter 1) scans for targets this frame.
         updateEnemyThink();
         cursorX = enemies[activeUnit][0];
         cursorY = enemies[activeUnit][1];
      } else {
         // When no enemy remains to act, the round ends and camel 0 opens the next player turn.
         activeUnit = 0;
         state = STATE_COMMAND;
         checkPlayerRange();
         cursorX = camelUnits[activeUnit][0];
         cursorY = camelUnits[activeUnit][1];
      }
   }

   private final void spawnEnemies() {
      int first = 0;
      int count;
      // Month sets the size and strength of the band, and a roll of 0 to 100 below 50 picks one of
      // two mixes. Example: month 3 gives three type 1 enemies or two type 1 with one type 2.
      if (month == 1) {
         count = 3;
         if (random(100, System.currentTimeMillis() + frameCount) < 50) {
            setEnemyType(0, 3, 0);
         } else {
            setEnemyType(0, 2, 0);
            setEnemyType(2, 1, 1);
         }
      } else if (month == 2) {
         count = 3;
         if (random(100, System.currentTimeMillis() + frameCount) < 50) {
            setEnemyType(0, 3, 0);
         } else {
            setEnemyType(0, 1, 0);
            setEnemyType(1, 2, 1);
         }
      } else if (month == 3) {
         count = 3;
         if (random(100, System.currentTimeMillis() + frameCount) < 50) {
            setEnemyType(0, 3, 1);
         } else {
            setEnemyType(0, 2, 1);
            setEnemyType(2, 1, 2);
         }
      } else if (month == 4) {
         count = 3;
         if (random(100, System.currentTimeMillis() + frameCount) < 50) {
            setEnemyType(0, 3, 1);
         } else {
            setEnemyType(0, 1, 1);
            setEnemyType(1, 2, 2);
         }
      } else if (month == 5) {
         count = 4;
         if (random(100, System.currentTimeMillis() + frameCount) < 50) {
            setEnemyType(0, 4, 2);
         } else {
            setEnemyType(0, 2, 2);
            setEnemyType(2, 2, 3);
         }
      } else {
         count = 5;
         if (random(100, System.currentTimeMillis() + frameCount) < 50) {
            setEnemyType(0, 3, 3);
            setEnemyType(3, 2, 4);
         } else {
            setEnemyType(0, 2, 3);
            setEnemyType(2, 3, 4);
         }
      }
      int placed = 0;
      while (placed < count) {
         while (true) {
            int pick = random(count - 1, System.currentTimeMillis() + frameCount);
            // Formation rows are shifted down one from the camels' rows, so enemies end at y =
            // (row + 1) * 16 + 48 on the right edge, x 144, facing left.
            enemies[placed][1] = formationRow(count - 1, pick) + 1;
            int other;
            for (other = 0; other < placed && enemies[other][1] != enemies[placed][1]; other++) {}
            if (other == placed) {
               placed++;
               break;
            }
         }
      }
      for (int k = 0; k < count; k++) {
         enemies[k][0] = 144;
         enemies[k][1] = enemies[k][1] * 16 - 160 + 208;
         enemies[k][2] = 20;
      }
      for (int k = count; k < 5; k++) {
         // Unused slots get type -1 and hp 0; nextPlayerUnit's reward loop stops at the first
         // negative type.
         enemies[k][3] = -1;
         enemies[k][4] = 0;
      }
   }

   private final void drawEnemyRange() {
      // An engaged enemy shows its attack range, otherwise its move range, each as a diamond
      // around it.
      if (engaged) {
         drawRange(camelSpecs[enemies[activeUnit][3]][6], 0, enemies[activeUnit][0], enemies[activeUnit][1]);
      } else {
         drawRange(camelSpecs[enemies[activeUnit][3]][4], 1, enemies[activeUnit][0], enemies[activeUnit][1]);
      }
   }

   private final void updateEnemyThink() {
      counter++;
      // The target scan runs on the first think tick, and the decision waits until tick 10 so the
      // range diamond stays visible meanwhile.
      if (counter == 1) {
         findEnemyTargets();
      }
      if (counter == 10) {
         if (engaged) {
            // With a target in range, a roll of 0 to 100 below 30 picks the skill, otherwise a
            // normal attack. The seed comes from frameCount alone.
            if (random(100, frameCount + 100000) < 30) {
               state = STATE_ENEMY_SKILL;
            } else {
               state = STATE_ENEMY_ATTACK;
            }
         } else {
            planEnemyMove();
            state = STATE_ENEMY_MOVE;
         }
         counter = 0;
      }
   }

   // walks the enemy towards the nearest camel, detouring around occupied tiles
   private final void planEnemyMove() {
      int first = 0;
      int second = 0;
      int nearest = 9999;
      int delta = 0;
      // Picks the nearest live camel by Manhattan distance, stopping at the first dead one as the
      // camels are kept packed.
      for (int k = 0; k < 5 && camels[k][2] > 0; k++) {
         delta = Math.abs(enemies[activeUnit][0] - camelUnits[k][0]) + Math.abs(enemies[activeUnit][1] - camelUnits[k][1]);
         if (delta < nearest) {
            targetUnit = k;
            nearest = delta;
         }
      }
      targetX = enemies[activeUnit][0];
      targetY = enemies[activeUnit][1];
      int xBlocked = 0;
      int yBlocked = 0;
      int yDetour = 0;
      int yStuck = 0;
      int xDetour = 0;
      int xStuck = 0;
      // Each round tries one 16-pixel step in x, then one in y. Called with counter at 10, the
      // loop runs at most 20 rounds before counter reaches 30.
      while (true) {
         counter++;
         if (counter == 30) {
            counter = 0;
            return;
         }
         // After a y step was blocked, x moves left as a detour, and right when left was blocked
         // too; being stuck both ways ends the plan.
         if (yBlocked != 0) {
            if (xDetour == 0) {
               targetX -= 16;
               delta = 16;
            } else {
               if (xStuck != 0) {
                  return;
               }
               targetX += 16;
               delta = -16;
            }
         } else if (targetX > camelUnits[targetUnit][0]) {
            targetX -= 16;
            delta = 16;
         } else if (targetX < camelUnits[targetUnit][0]) {
            targetX += 16;
            delta = -16;
         }
         int enemyScan = 0;
         while (enemyScan < 5) {
            if (enemies[enemyScan][4] <= 0) {
               enemyScan = 5;
               break;
            }
            // Stepping onto another live enemy undoes the step with delta and marks x as blocked,
            // or advances the detour flags.
            if (enemyScan == activeUnit || enemies[enemyScan][0] != targetX || enemies[enemyScan][1] != targetY) {
               enemyScan++;
               continue;
            }
            if (yBlocked != 0 && xDetour == 0) {
               xDetour = 1;
            } else if (yBlocked != 0) {
               xStuck = 1;
            } else {
               xBlocked = 1;
            }
            targetX += delta;
            break;
         }
         int camelScan = 0;
         while (camelScan < 5) {
            if (camels[camelScan][0] == 0) {
               camelScan = 5;
               break;
            }
            if (camelUnits[camelScan][0] != targetX || camelUnits[camelScan][1] != targetY) {
               camelScan++;
               continue;
            }
            if (yBlocked != 0 && xDetour == 0) {
               xDetour = 1;
            } else if (yBlocked != 0) {
               xStuck = 1;
            } else {
               xBlocked = 1;
            }
            targetX += delta;
            break;
         }
         // A free step inside x -176 to 159 clears the blocks from the other axis; a step off the
         // field is undone.
         if (enemyScan == 5 && camelScan == 5) {
            if (-176 <= targetX && targetX < 160) {
               xBlocked = 0;
               yDetour = 0;
               yStuck = 0;
            } else {
               if (yBlocked != 0 && xDetour == 0) {
                  xDetour = 1;
               } else if (yBlocked != 0) {
                  xStuck = 1;
               }
               targetX += delta;
            }
         }
         // Planning stops once the path length from the start reaches the move range × 16, or the
         // target is next to the camel (distance 16).
         if (Math.abs(targetX - enemies[activeUnit][0]) + Math.abs(targetY - enemies[activeUnit][1]) >= camelSpecs[enemies[activeUnit][3]][4] * 16
               || Math.abs(targetX - camelUnits[targetUnit][0]) + Math.abs(targetY - camelUnits[targetUnit][1]) == 16) {
            break;
         }
         if (xBlocked != 0) {
            if (yDetour == 0) {
               targetY -= 16;
               delta = 16;
            } else {
               if (yStuck != 0) {
                  return;
               }
               targetY += 16;
               delta = -16;
            }
         } else if (targetY > camelUnits[targetUnit][1]) {
            targetY -= 16;
            delta = 16;
         } else if (targetY < camelUnits[targetUnit][1]) {
            targetY += 16;
            delta = -16;
         }
         int enemyScanY = 0;
         while (enemyScanY < 5) {
            if (enemies[enemyScanY][4] <= 0) {
               enemyScanY = 5;
               break;
            }
            if (enemyScanY == activeUnit || enemies[enemyScanY][0] != targetX || enemies[enemyScanY][1] != targetY) {
               enemyScanY++;
               continue;
            }
            if (xBlocked != 0 && yDetour == 0) {
               yDetour = 1;
            } else if (xBlocked != 0) {
               yStuck = 1;
            } else {
               yBlocked = 1;
            }
            targetY += delta;
            break;
         }
         int camelScanY = 0;
         while (camelScanY < 5) {
            if (camels[camelScanY][0] == 0) {
               camelScanY = 5;
               break;
            }
            if (camelUnits[camelScanY][0] != targetX || camelUnits[camelScanY][1] != targetY) {
               camelScanY++;
               continue;
            }
            if (xBlocked != 0 && yDetour == 0) {
               yDetour = 1;
            } else if (xBlocked != 0) {
               yStuck = 1;
            } else {
               yBlocked = 1;
            }
            targetY += delta;
            break;
         }
         if (enemyScanY == 5 && camelScanY == 5) {
            // y must stay between 45 and 207, the field's rows below the 44-pixel strip above it.
            if (44 < targetY && targetY < 208) {
               yBlocked = 0;
               xDetour = 0;
               xStuck = 0;
            } else {
               if (xBlocked != 0 && yDetour == 0) {
                  yDetour = 1;
               } else if (xBlocked != 0) {
                  yStuck = 1;
               }
               targetY += delta;
            }
         }
         if (Math.abs(targetX - enemies[activeUnit][0]) + Math.abs(targetY - enemies[activeUnit][1]) >= camelSpecs[enemies[activeUnit][3]][4] * 16
               || Math.abs(targetX - camelUnits[targetUnit][0]) + Math.abs(targetY - camelUnits[targetUnit][1]) == 16) {
            return;
         }
      }
   }

   private final void updateFleeResult() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         currentLine = "";
         // choice holds the flee roll from tryFlee, and a value above 50 succeeded.
         if (choice > 50) {
            // mode is set to the world before switchMode so the battle is released and the world
            // loaded. trimCargo then fits the cargo to the camels that survived.
            mode = MODE_WORLD;
            switchMode(MODE_BATTLE);
            trimCargo();
            cursorX = caravanX;
            cursorY = caravanY;
            state = STATE_WALK;
            choice = 0;
            // Updated at once so the world is ready before the next paint; the caller returns
            // without touching the released battle arrays.
            updateWorld();
         } else {
            nextPlayerUnit();
            choice = 0;
         }
      }
   }

   private final void tryFlee() {
      state = STATE_FLEE_RESULT;
      // A roll of 0 to 100 above 50 succeeds, 50 chances in 101. The roll stays in choice for
      // updateFleeResult.
      choice = random(100, frameCount + 9999999);
      if (choice > 50) {
         setText("\u9003\u8dd1\u6210\u529f\uff01\u770b\u770b\u6709\u6ca1\u6709\u6389\u4e1c\u897f\uff01");
         engaged = false;
      } else {
         setText("\u9003\u8dd1\u5931\u8d25\uff01");
      }
   }

   private final void updateDefeat() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         text = "";
         // Defeat in battle leads to the game-over text: switchMode releases the battle data and
         // initGameOver sets the closing message.
         midlet.stopMusic();
         mode = MODE_GAME_OVER;
         switchMode(MODE_BATTLE);
         inputState = INPUT_NONE;
         engaged = false;
      }
   }

   private final void drawSkillTile(int x, int y, int frame) {
      // Tiles whose 32-pixel height lies wholly above the field's top edge are skipped.
      if (!isBelowTop(y, 32)) {
         return;
      }
      graphics.setClip(x, y, 32, 32);
      graphics.drawImage(skillImage, x - frame * 32, y, 0);
   }

   // draws a window border of 16x16 tiles from the frame image
   private void drawFrame(int x, int y, int width, int height) {
      // Inner tiles use the size rounded down to 16, while the right and bottom edges sit at width
      // - 16 and height - 16, so odd sizes overlap. Example: width 41 puts one top tile at x + 16
      // and the right corner at x + 25.
      int columns = width / 16;
      int rows = height / 16;
      // frameImage is a strip of nine 16-pixel pieces. These indexes name the corners, the edges
      // and the centre.
      int topLeft = 0;
      int top = 1;
      int topRight = 2;
      int left = 6;
      int center = 7;
      int right = 8;
      int bottomLeft = 3;
      int bottom = 4;
      int bottomRight = 5;
      graphics.setClip(x, y, 16, 16);
      graphics.drawImage(frameImage, x - topLeft * 16, y, Graphics.LEFT | Graphics.TOP);
      if (width > 32) {
         for (int col = 0; col < columns - 1; col++) {
            graphics.setClip(x + 16 + col * 16, y, 16, 16);
            graphics.drawImage(frameImage, x + 16 + col * 16 - top * 16, y, Graphics.LEFT | Graphics.TOP);
         }
      }
      graphics.setClip(x + width - 16, y, 16, 16);
      graphics.drawImage(frameImage, x + width - 16 - topRight * 16, y, Graphics.LEFT | Graphics.TOP);
      if (height > 32) {
         for (int row = 0; row < rows - 1; row++) {
            graphics.setClip(x, y + 16 + row * 16, 16, 16);
            graphics.drawImage(frameImage, x - left * 16, y + 16 + row * 16, Graphics.LEFT | Graphics.TOP);
            if (width > 32) {
               for (int col = 0; col < columns - 1; col++) {
                  graphics.setClip(x + 16 + col * 16, y + 16 + row * 16, 16, 16);
                  graphics.drawImage(frameImage, x + 16 + col * 16 - center * 16, y + 16 + row * 16, Graphics.LEFT | Graphics.TOP);
               }
            }
            graphics.setClip(x + width - 16, y + 16 + row * 16, 16, 16);
            graphics.drawImage(frameImage, x + width - 16 - right * 16, y + 16 + row * 16, Graphics.LEFT | Graphics.TOP);
         }
      }
      graphics.setClip(x, y + height - 16, 16, 16);
      graphics.drawImage(frameImage, x - bottomLeft * 16, y + height - 16, Graphics.LEFT | Graphics.TOP);
      if (width > 32) {
         for (int col = 0; col < columns - 1; col++) {
            graphics.setClip(x + 16 + col * 16, y + height - 16, 16, 16);
            graphics.drawImage(frameImage, x + 16 + col * 16 - bottom * 16, y + height - 16, Graphics.LEFT | Graphics.TOP);
         }
      }
      graphics.setClip(x + width - 16, y + height - 16, 16, 16);
      graphics.drawImage(frameImage, x + width - 16 - bottomRight * 16, y + height - 16, Graphics.LEFT | Graphics.TOP);
   }

   private final void updateGameEnd() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         text = "";
         midlet.stopMusic();
         int previousMode = this.mode;
         // State 197 leads to mode 13, game over; state 198 to mode 14, the ending. The old mode
         // is passed so its resources are released.
         this.mode = 13 + (state - 197);
         switchMode(previousMode);
      }
   }

   private final void paintEnding() {
      graphics.fillRect(0, 0, 176, 208);
      drawScrollText();
   }

   private final void initEnding() {
      setText("\u4f60\u5c31\u662f\u65e0\u6570\u5546\u4eba\u5fc3\u4e2d\u7684\u76ee\u6807\uff0c\u6bcf\u4e00\u4e2a\u60f3\u6210\u4e3a\u5546\u4eba\u7684\u5c11\u5e74\u5fc3\u4e2d\u7684\u76ee\u6807\u5c31\u662f\u6210\u4e3a\u8d85\u8d8a\u8d85\u8d8a\u4f60\u7684\u5546\u754c\u795e\u8bdd\u2026\u2026\u867d\u7136\u90a3\u770b\u8d77\u6765\u4e0d\u592a\u53ef\u80fd\u3002");
   }

   private final void updateEnding() {
      // 256 matches no mode, so after the text has scrolled away nothing is updated or painted
      // here; state carries the midlet's end value.
      if (scrollFinished(256)) {
         state = Brarito.EVENT_GAME_OVER;
      }
   }

   private final void paintGameOver() {
      graphics.fillRect(0, 0, 176, 208);
      drawScrollText();
   }

   private final void initGameOver() {
      setText("\u8fd9\u5c31\u662f\u5145\u6ee1\u94dc\u81ed\u5473\u9053\u7684\u5546\u4eba\u7684\u4e0b\u573a\u3002");
   }

   private final void updateGameOver() {
      if (scrollFinished(256)) {
         state = Brarito.EVENT_GAME_OVER;
      }
   }

   private final void checkRobbers() {
      if (engaged) {
         return;
      }
      // With 10-minute steps, 23:30 comes up exactly once a day and picks the robber hour, 0 to
      // 23, for the coming day.
      if (hour == 23 && minute == 30) {
         robberHour = random(23, 100000000 + frameCount);
      }
      // At minute 0 of that hour, a roll below 30 out of 0 to 100 starts a robber event. The first
      // line is prepared here so the message shows at once.
      if (hour == robberHour && minute == 0 && random(100, 10000000 + frameCount) < 30) {
         eventType = 6;
         setText(eventText(eventType));
         textFinished = false;
         textPos = 0;
         textAdvance = true;
         nextTextLine();
         state = STATE_EVENT;
         clearDirections();
      }
   }

   private final void computeVisibleTiles(int x, int y, int width, int height) {
      // x + width - 176 turns the screen-relative position into map pixels. A positive scroll
      // means the view is away from the right edge, so the window starts about six tiles before
      // the caravan and spans 13 columns.
      if (scrollX > 0) {
         tileStartX = (x + (width - 176)) / 16 - 5 - 1 > 0 ? (x + (width - 176)) / 16 - 5 - 1 : 0;
         tileEndX = tileStartX + 11 + 2 < width / 16 ? tileStartX + 11 + 2 : width / 16;
      } else {
         // With scroll 0 the view is pinned to the right edge, so the window is counted back 11
         // columns from the caravan's tile plus six, clamped to the map.
         tileEndX = (x + (width - 176)) / 16 + 5 + 1 < width / 16 ? (x + (width - 176)) / 16 + 5 + 1 : width / 16;
         tileStartX = tileEndX - 11 > 0 ? tileEndX - 11 : 0;
      }
      if (scrollY > 0) {
         tileStartY = (y + (height - 208)) / 16 - 6 - 1 > 0 ? (y + (height - 208)) / 16 - 6 - 1 : 0;
         tileEndY = tileStartY + 13 + 1 < height / 16 ? tileStartY + 13 + 1 : height / 16;
      } else {
         tileEndY = (y + (height - 208)) / 16 + 6 + 1 < height / 16 ? (y + (height - 208)) / 16 + 6 + 1 : height / 16;
         tileStartY = tileEndY - 13 > 0 ? tileEndY - 13 : 0;
      }
   }

   private final void computeScroll(int x, int y, int width, int height) {
      // Keeps the target at screen point (88, 104), clamping scroll between 0 and size - screen.
      // Example: on the 1200-wide map, x -300 gives 388, and any x at or below -936 gives 1024.
      if (x >= 88) {
         scrollX = 0;
      } else if (x < 88 && x > 264 - width) {
         scrollX = 88 - x;
      } else if (x <= 264 - width) {
         scrollX = width - 176;
      }
      if (y >= 104) {
         scrollY = 0;
      } else if (y < 104 && y > 312 - height) {
         scrollY = 104 - y;
      } else if (y <= 312 - height) {
         scrollY = height - 208;
      }
   }

   private final int random(int max, long seed) {
      // A new Random per call, so the result depends only on the seed. abs of a remainder by max +
      // 1 gives 0 to max inclusive.
      return Math.abs(new Random(seed).nextInt() % (max + 1));
   }

   protected void hideNotify() {
      // Key releases may not arrive while the canvas is hidden, so every walk direction is
      // dropped.
      clearDirections();
   }

   private final void updateMessage() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         currentLine = "";
         // The income message returns to the state saved in choice; any other message returns to
         // the mode's idle menu or walk.
         if (state == STATE_INCOME) {
            state = choice;
            choice = 0;
            inputState = 0;
            incomePending = false;
         } else {
            state = mode == MODE_CITY ? STATE_CITY_MENU : STATE_WALK;
         }
      }
   }

   private final void paintIntro() {
      graphics.fillRect(0, 0, 176, 208);
      drawScrollText();
   }

   private final void initIntro() {
      text = " \u516c\u5143\u524d\u540e\u7684\u51e0\u4e2a\u4e16\u7eaa\uff0c\u5728\u4e9a\u6d32\u3001\u5317\u975e\u3001\u6b27\u6d32\u66fe\u5148\u540e\u5b58\u5728\u8fc7\u6c49\u4ee3\u4e2d\u56fd\u3001\u5b89\u606f\u3001\u8d35\u971c\u3001\u8428\u73ca\u671d\u6ce2\u65af\u3001\u7b08\u591a\u671d\u5370\u5ea6\u548c\u7f57\u9a6c\u7b49\u5f3a\u5927\u56fd\u5bb6\u3002\u5f53\u65f6\u6709\u4e00\u6761\u6a2a\u8d2f\u4e2d\u4e9a\u3001\u8054\u7cfb\u6b27\u4e9a\u4e24\u6d32\u7684\u4ea4\u901a\u5927\u9053\u3002\u5b83\u5bf9\u8fd9\u4e9b\u56fd\u5bb6\u4e4b\u95f4\u7684\u653f\u6cbb\u3001\u7ecf\u6d4e\u548c\u6587\u5316\u4ea4\u6d41\u8d77\u4e86\u91cd\u5927\u4f5c\u7528\u3002\u56e0\u4e3a\u5927\u91cf\u7684\u4e2d\u56fd\u4e1d\u548c\u4e1d\u7ec7\u54c1\u7531\u6b64\u9053\u897f\u8fd0\uff0c\u6240\u4ee5\u8fd9\u6761\u4ea4\u901a\u5927\u9053\u88ab\u4e16\u4eba\u79f0\u4e3a\u201c\u4e1d\u7ef8\u4e4b\u8def\u201d\u3002";
      textLength = text.length();
      // Fire is off at first, so the scroll runs until handleMessageKey sets textAdvance to skip
      // it.
      textAdvance = false;
   }

   private final void updateIntro() {
      // Skipping resets the scroll fields, because the ending and game-over screens reuse them.
      if (textAdvance) {
         mode = MODE_CITY;
         cityIndex = 0;
         state = STATE_CITY_MENU;
         // mode is already the city here; passing the intro sets textAdvance again and loads city
         // 0, which opens without a townsperson line.
         switchMode(MODE_INTRO);
         textPos = 0;
         scrollLines = 0;
         scrollOffset = 0;
         currentLine = "";
      } else if (scrollFinished(MODE_CITY)) {
         cityIndex = 0;
         state = STATE_CITY_MENU;
         switchMode(MODE_INTRO);
      }
   }

   private final void drawInvestMenu() {
      drawFrame(30, 30, 65, 57);
      for (int k = 0; k < 2; k++) {
         graphics.setClip(39, 39 + k * 14, 48, 16);
         graphics.drawImage(investMenuImage, 39, 39 + k * 14 - k * 16, 0);
      }
      graphics.setClip(51, 67, 24, 16);
      graphics.drawImage(backImage, 51, 67, 0);
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(37, 37 + cursor * 14, 50, 15);
   }

   private final void drawInvestInfo() {
      drawCityPanel();
      drawBackIcon();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(investMenuImage, 76, -7, 0);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u5bf9\u672c\u57ce\u5e02\u5df2\u6295\u8d44:", 28, 40, Graphics.LEFT | Graphics.TOP);
      graphics.drawString("\u8fd8\u53ef\u4ee5\u6295\u8d44:", 28, 87, Graphics.LEFT | Graphics.TOP);
      drawNumber(144, 69, investments[cityIndex], 0);
      // Remaining room is the 500000 cap minus the amount already invested.
      drawNumber(144, 116, 500000 - investments[cityIndex], 0);
   }

   private final void checkIncome() {
      if (engaged || mode == MODE_BATTLE) {
         return;
      }
      // Waits until no message is open and the state is below 199, which leaves out the income
      // message itself and the system options above it.
      if (incomePending && inputState != INPUT_MESSAGE && state < 199) {
         setText("\u6536\u5230\u57ce\u5e02\u6295\u8d44\u6536\u76ca,\u91d1\u989d:" + investmentIncome() + ".");
         // The money was already added at the month change; this only reports it and saves the
         // state to return to.
         choice = state;
         state = STATE_INCOME;
         inputState = INPUT_MESSAGE;
      }
   }

   private final void drawInvestAmounts() {
      drawCityPanel();
      drawBackIcon();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(investMenuImage, 52, 9, 0);
      // The four fixed amounts sit on rows 0 to 3, and row 4 is back; handleMenuKey turns row r
      // into choice 31 + r.
      drawNumber(100, 54, 10000, 0);
      drawNumber(100, 70, 20000, 0);
      drawNumber(100, 86, 50000, 0);
      drawNumber(100, 102, 100000, 0);
      graphics.setClip(76, 116, 24, 11);
      graphics.drawImage(backImage, 76, 116, 0);
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(61, 49 + cursor * 16, 54, 16);
   }

   private final void updateInvest() {
      inputState = STATE_INVEST;
      if (choice > 0) {
         int amount = 0;
         switch (choice) {
            case 31:
               amount = 10000;
               break;
            case 32:
               amount = 20000;
               break;
            case 33:
               amount = 50000;
               break;
            case 34:
               amount = 100000;
               break;
            default:
               break;
         }
         // The cap is checked before money. Example: with 450000 already in, a 100000 investment
         // is refused even if affordable.
         if (investments[cityIndex] + amount > 500000) {
            setText("\u5bf9\u672c\u57ce\u5e02\u7684\u6295\u8d44\u5c06\u8d85\u8fc7\u6700\u5927\u9650\u989d\uff0c\u672c\u6b21\u6295\u8d44\u4e0d\u6210\u529f\uff01");
         } else if (money >= amount) {
            setText("\u60a8\u5df2\u6210\u529f\u6295\u8d44,\u6295\u8d44\u989d:" + amount
                  + ",\u5c06\u6bcf\u6708\u83b7\u5f97\u672c\u57ce\u5e02\u7684\u4e00\u7b14\u6295\u8d44\u56de\u62a5.");
            money -= amount;
            investments[cityIndex] += amount;
         } else {
            setText("\u60a8\u7684\u8d44\u91d1\u4e0d\u8db3,\u6b22\u8fce\u60a8\u5c06\u6765\u6295\u8d44,\u6700\u8fd1\u65e5\u672c\u9644\u8fd1\u5f3a\u76d7\u6df7\u7684\u4e0d\u9519,\u8bf4\u53e5\u6ca1\u6709\u6280\u672f\u542b\u91cf\u7684\u8bdd:\u5144\u5f1f,\u6295\u5954\u4ed6\u4eec\u5427");
         }
         state = STATE_INVEST_RESULT;
         choice = 0;
      }
   }

   // scales the cargo down when the remaining camels can no longer carry it
   private final void trimCargo() {
      int capacity = 0;
      int load = 0;
      int unused = 0;
      for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
         capacity += camelSpecs[camels[k][1]][2];
      }
      for (int k = 0; k < 16; k++) {
         load += cargo[k];
      }
      if (capacity < load) {
         for (int k = 0; k < 16; k++) {
            // Each good is scaled by capacity / load and then lowered by one more, so the total
            // ends below capacity after rounding. Example: capacity 50, load 100, holding 30 gives
            // 30 × 50 / 100 - 1 = 14.
            int amount = cargo[k] * capacity / load - 1;
            cargo[k] = amount < 0 ? 0 : amount;
         }
      }
   }

   private final int[] goodsForCity() {
      // Entries 0 to 2 are the goods on sale here and entry 3 is the specialty good. Example: city
      // 0 sells goods 0, 1 and 2, with good 0 as its specialty.
      return (new int[][]{{0, 1, 2, 0}, {1, 2, 3, 1}, {2, 3, 4, 2}, {3, 4, 5, 3}, {4, 5, 6, 4}, {5, 6, 7, 5},
            {6, 7, 8, 6}, {7, 8, 9, 7}, {8, 9, 10, 8}, {9, 10, 11, 9}, {10, 11, 12, 10}, {11, 12, 13, 11},
            {12, 13, 14, 12}, {13, 14, 15, 13}, {13, 14, 15, 14}, {13, 14, 15, 13}, {11, 14, 15, 15}})[cityIndex];
   }

   private final String specialtyName() {
      // Named by the city's specialty index, cityGoods[3], so the goods table must be loaded
      // first.
      return (new String[]{"\u7389\u5668", "\u94dc\u955c", "\u4e1d\u7ef8", "\u5929\u5c71\u96ea\u83b2",
            "\u54c8\u5bc6\u74dc", "\u6307\u5357\u9488", "\u9676\u74f7", "\u8461\u8404\u5e72", "\u80e1\u9ebb",
            "\u68c9\u82b1", "\u8336\u53f6", "\u9ec4\u91d1", "\u7d2b\u7f94\u7f8a\u76ae", "\u67a3\u6930",
            "\u6ce2\u65af\u5730\u6bef", "\u6a44\u6984\u6cb9"})[cityGoods[3]];
   }

   private final int[] pricesForCity() {
      // One row of 16 base prices per city. Example: good 11 costs 450 in city 0 and 250 in city
      // 11.
      return (new int[][]{{140, 54, 146, 116, 52, 28, 174, 40, 103, 140, 59, 450, 323, 151, 297, 300},
            {147, 50, 138, 110, 49, 26, 166, 38, 98, 133, 55, 407, 308, 144, 283, 249},
            {154, 54, 130, 105, 46, 25, 158, 35, 94, 127, 52, 388, 293, 137, 269, 238},
            {162, 57, 138, 100, 43, 23, 150, 33, 89, 121, 48, 369, 279, 130, 257, 226},
            {170, 61, 146, 105, 40, 21, 143, 31, 85, 115, 45, 352, 266, 124, 244, 216},
            {179, 66, 155, 110, 43, 20, 137, 29, 81, 109, 42, 335, 253, 118, 233, 205},
            {188, 70, 164, 116, 46, 21, 130, 27, 77, 104, 39, 319, 241, 113, 222, 195},
            {197, 75, 174, 122, 49, 23, 137, 25, 74, 99, 37, 304, 230, 107, 211, 186},
            {207, 80, 184, 128, 52, 25, 143, 27, 70, 95, 34, 289, 219, 102, 201, 177},
            {217, 86, 195, 134, 56, 26, 150, 29, 74, 90, 32, 276, 208, 97, 191, 169},
            {228, 92, 207, 141, 60, 28, 158, 31, 77, 95, 30, 263, 198, 93, 182, 161},
            {239, 98, 220, 148, 64, 30, 166, 33, 81, 99, 32, 250, 189, 88, 174, 153},
            {251, 105, 233, 155, 69, 32, 174, 35, 85, 104, 34, 263, 180, 84, 165, 146},
            {264, 113, 247, 163, 74, 34, 183, 38, 89, 109, 37, 276, 189, 80, 158, 139},
            {277, 120, 262, 171, 79, 37, 192, 40, 94, 115, 39, 289, 198, 85, 150, 132},
            {291, 129, 300, 180, 84, 39, 202, 43, 98, 121, 42, 304, 208, 82, 158, 126},
            {306, 138, 300, 189, 90, 42, 212, 46, 103, 127, 45, 319, 219, 85, 165, 120}})[cityIndex];
   }

   private final void checkPlayerRange() {
      int first = 0;
      int k;
      // The loop stops at the first live enemy within the camel's attack range; running through
      // all five means none is in reach.
      for (k = 0; k < 5 && (enemies[k][4] <= 0
            || Math.abs(camelUnits[activeUnit][0] - enemies[k][0]) + Math.abs(camelUnits[activeUnit][1] - enemies[k][1]) > camelSpecs[camels[activeUnit][1]][6] * 16); k++) {}
      if (k == 5) {
         engaged = false;
      } else {
         engaged = true;
      }
   }

   private final void updateAttackConfirm() {
      // Out-of-range cells send the player back to picking a target.
      if (Math.abs(cursorX - camelUnits[activeUnit][0]) + Math.abs(cursorY - camelUnits[activeUnit][1]) > camelSpecs[camels[activeUnit][1]][6] * 16) {
         state = STATE_ATTACK_SELECT;
         return;
      }
      if (findEnemyAtCursor()) {
         state = STATE_ATTACKING;
         // INPUT_NONE ignores keys while the duel animation plays.
         inputState = INPUT_NONE;
      } else {
         state = STATE_ATTACK_SELECT;
      }
   }

   private final boolean findEnemyAtCursor() {
      int first = 0;
      int k;
      for (k = 0; k < 5 && (enemies[k][4] <= 0 || cursorX != enemies[k][0] || cursorY != enemies[k][1]); k++) {}
      if (k == 5) {
         return false;
      }
      // Sets targetUnit as a side effect, which the attack animation reads.
      targetUnit = k;
      return true;
   }

   private final boolean isBelowTop(int y, int height) {
      // False only when the whole sprite of this height lies above the field top at 44 + scrollY.
      if (y + height < 44 + scrollY) {
         return false;
      }
      return true;
   }

   private final void endOfYear() {
      // Called when month 13 wraps to a new year. Money of at least 10000000 wins, anything less
      // loses.
      if (money >= 10000000) {
         setText("\u5df2\u7ecf\u5230\u4e86\u7ea6\u5b9a\u7684\u4e00\u5e74\uff0c\u4f60\u8d5a\u5230\u4e86\u592a\u591a\u7684\u94b1\uff0c\u4f60\u6210\u529f\u4e86\uff01");
         state = STATE_VICTORY;
      } else {
         setText("\u5df2\u7ecf\u5230\u4e86\u7ea6\u5b9a\u7684\u4e00\u5e74\uff0c\u4f60\u6ca1\u6709\u8d5a\u5230\u8db3\u591f\u7684\u94b1\uff01");
         state = STATE_DEFEAT;
      }
      textFinished = false;
      textAdvance = true;
      textPos = 0;
      nextTextLine();
      // Engaged stops food use, events and robbers while the final message plays.
      engaged = true;
   }

   private final boolean isInField(int x, int y) {
      int left = 0;
      int top = 44 + scrollY;
      // The field spans x 0 to 167 and y from the field top to 203.
      if (left <= x && x < 168 && top <= y && y < 204) {
         return true;
      }
      return false;
   }

   private final void updateMoveConfirm() {
      // Rejects cells beyond the move range × 16 pixels by Manhattan distance.
      if (Math.abs(cursorX - camelUnits[activeUnit][0]) + Math.abs(cursorY - camelUnits[activeUnit][1]) > camelSpecs[camels[activeUnit][1]][4] * 16) {
         state = STATE_MOVE_SELECT;
         return;
      }
      if (findEnemyAtCursor()) {
         state = STATE_MOVE_SELECT;
         return;
      }
      int first = 0;
      int k;
      // Any owned camel's cell counts, including the mover's own, so picking the current cell is
      // refused.
      for (k = 0; k < 5 && (camels[k][0] == 0 || cursorX != camelUnits[k][0] || cursorY != camelUnits[k][1]); k++) {}
      if (k == 5) {
         state = STATE_MOVING;
         targetX = cursorX;
         targetY = cursorY;
         inputState = INPUT_NONE;
         // The cursor goes back to the camel so updatePlayerMove can follow it from the start.
         cursorX = camelUnits[activeUnit][0];
         cursorY = camelUnits[activeUnit][1];
      } else {
         state = STATE_MOVE_SELECT;
      }
   }

   protected void keyPressed(int code) {
      // Keys are ignored while switchMode is swapping resources.
      if (loading) {
         return;
      }
      gameAction = getGameAction(code);
      this.keyCode = code;
      handleKey();
   }

   protected void keyReleased(int code) {
      // Releases only clear walk flags in the walking state; other states never set them.
      if (state == STATE_WALK) {
         switch (getGameAction(code)) {
            case Canvas.UP:
               upPressed = false;
               break;
            case Canvas.LEFT:
               leftPressed = false;
               break;
            case Canvas.RIGHT:
               rightPressed = false;
               break;
            case Canvas.DOWN:
               downPressed = false;
               break;
            default:
               break;
         }
      }
   }

   public void loadGame() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("brarito", false);
         // Reads record 2 in the exact order saveGame writes. year is not among the fields, so it
         // keeps its current value.
         ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(2));
         DataInputStream input = new DataInputStream(byteStream);
         mode = input.readInt();
         // The saved state is always the idle state of the saved mode, 20 or 100.
         state = input.readInt();
         cityIndex = input.readInt();
         month = input.readInt();
         day = input.readInt();
         hour = input.readInt();
         minute = input.readInt();
         priceFactor = input.readInt();
         money = input.readInt();
         foodDays = input.readInt();
         caravanX = input.readInt();
         caravanY = input.readInt();
         targetX = input.readInt();
         targetY = input.readInt();
         for (int k = 0; k < 16; k++) {
            cargo[k] = input.readInt();
         }
         for (int city = 0; city < 17; city++) {
            for (int good = 0; good < 3; good++) {
               cityStocks[city][good] = input.readInt();
            }
            investments[city] = input.readInt();
         }
         for (int k = 0; k < 5; k++) {
            for (int field = 0; field < 3; field++) {
               camels[k][field] = input.readInt();
            }
         }
         byteStream.close();
         input.close();
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         try {
            store.closeRecordStore();
         } catch (Exception closeFailure) {}
      }
   }

   // side 0: a camel uses its skill, otherwise an enemy
   private final void drawSkillEffect(int side, int skill, int x, int y) {
      if (skill == 0) {
         // Skill 0 shows a whirlwind diamond of radius 1, then radius 2, and shows the damage
         // numbers during counter 25 to 31, before updateSkill applies damage after 32.
         if (counter < 12) {
            drawWhirlwindArea(1, x, y);
         } else if (counter < 24) {
            drawWhirlwindArea(2, x, y);
         }
         if (24 < counter && counter < 32) {
            if (side == 0) {
               drawEnemyDamage(32);
            } else {
               drawPlayerDamage(32);
            }
         }
      } else if (skill == 1) {
         if (24 < counter && counter < 32) {
            if (side == 0) {
               drawEnemyDamage(40);
            } else {
               drawPlayerDamage(40);
            }
         }
      } else if (skill == 2) {
         // Skill 2 drops a bolt over the user during counter 0 to 8, falling 8 pixels every two
         // frames and cycling three 11-pixel frames.
         if (counter < 9) {
            graphics.setClip(x + 3 + scrollX, y - 32 - 30 + scrollY + counter / 2 * 8, 11, 30);
            graphics.drawImage(effectImages[0], x + 3 + scrollX - counter % 3 * 11, y - 32 - 30 + scrollY + counter / 2 * 8, 0);
         } else if (24 < counter && counter < 32) {
            if (side == 0) {
               drawEnemyDamage(40);
            } else {
               drawPlayerDamage(40);
            }
         }
      } else if (skill == 3) {
         // Skill 3's timeline is longer, so its numbers appear during counter 37 to 43, just
         // before damage after 44.
         if (36 < counter && counter < 44) {
            if (side == 0) {
               drawEnemyDamage(32);
            } else {
               drawPlayerDamage(32);
            }
         }
      } else if (skill == 4) {
         if (counter < 9) {
            // Skill 4 drops a bolt over each target instead of the user and draws nothing else in
            // those frames.
            for (int k = 0; k < 5 && targets[k] >= 0; k++) {
               if (side == 0) {
                  graphics.setClip(enemies[targets[k]][0] + 3 + scrollX, enemies[targets[k]][1] - 32 - 30 + scrollY + counter / 2 * 8, 11, 30);
                  graphics.drawImage(effectImages[0], enemies[targets[k]][0] + 3 + scrollX - counter % 3 * 11,
                        enemies[targets[k]][1] - 32 - 30 + scrollY + counter / 2 * 8, 0);
               } else {
                  graphics.setClip(camelUnits[targets[k]][0] + 3 + scrollX, camelUnits[targets[k]][1] - 32 - 30 + scrollY + counter / 2 * 8, 11, 30);
                  graphics.drawImage(effectImages[0], camelUnits[targets[k]][0] + 3 + scrollX - counter % 3 * 11,
                        camelUnits[targets[k]][1] - 32 - 30 + scrollY + counter / 2 * 8, 0);
               }
            }
            return;
         }
         if (24 < counter && counter < 32) {
            if (side == 0) {
               drawEnemyDamage(40);
            } else {
               drawPlayerDamage(40);
            }
         }
      }
   }

   private final void drawSkillArea(int skill, int x, int y) {
      // Skill 1 shows tiles to the left and right of the user, then a diamond the size of the
      // type's attack range. Skill 3 flashes the screen every 4 frames and grows a diamond through
      // radius 1, 2 and 3.
      if (skill == 1) {
         if (counter < 12) {
            int direction = 1;
            for (int k = 0; k < 2; k++) {
               drawSkillTile(x + scrollX + direction * 16 - 8, y + scrollY - 16 - 16, counter % 3);
               drawSkillTile(x + scrollX + direction * 16 - 8, y + scrollY + 16 - 16, counter % 3);
               direction = -1;
            }
            return;
         }
         if (counter < 24) {
            drawDiamond(camelSpecs[skill][6], x, y);
         }
      } else if (skill != 2 && skill != 4 && skill == 3) {
         if (counter % 8 < 4 && counter < 36) {
            graphics.setClip(0, 0, 176, 204);
            graphics.fillRect(0, 0, 176, 204);
         }
         if (counter < 12) {
            drawDiamond(1, x, y);
         } else if (counter < 24) {
            drawDiamond(2, x, y);
         } else if (counter < 36) {
            drawDiamond(3, x, y);
         }
      }
   }

   private final void drawDiamond(int radius, int x, int y) {
      int size = radius;
      int first = 0;
      int second = 0;
      int originX = x - size * 16 + scrollX - 8;
      int originY = y - size * 16 + scrollY - 16;
      // Tiles form a Manhattan diamond: row i has 2i + 1 tiles up to the middle, then shrinks.
      // Example: radius 1 gives rows of 1, 3 and 1, five tiles in all. (counter + row) % 3 offsets
      // each row's frame.
      for (int row = 0; row < size * 2 + 1; row++) {
         int start;
         int width;
         if (row <= size) {
            start = size - row;
            width = row * 2 + 1;
         } else {
            start = row - size;
            width = (size * 2 - row) * 2 + 1;
         }
         for (int col = start; col < start + width; col++) {
            drawSkillTile(originX + col * 16, originY + row * 16, (counter + row) % 3);
         }
      }
   }

   // side 0: a camel uses its skill, otherwise an enemy
   private final void updateSkill(int side, int skill, int x, int y) {
      if (skill == 0) {
         // Skill 0 only waits: after 32 ticks the damage is applied and counter is reset for the
         // next user.
         counter++;
         if (counter > 32) {
            if (side == 0) {
               finishPlayerSkill();
            } else {
               finishEnemySkill();
            }
            counter = 0;
         }
      } else if (skill == 1) {
         counter++;
         if (12 < counter && counter < 32) {
            if (side == 0) {
               if (counter == 13) {
                  animFrame = camelUnits[activeUnit][2];
               }
               // During ticks 13 to 31 the user shows pose 24 + facing × 2, alternating each tick.
               // Example: camel frame 5 faces left, giving 5 / 4 × 2 = 2, so poses 26 and 27. The
               // saved frame is put back at the end.
               camelUnits[activeUnit][2] = animFrame / 4 * 2 + (counter - 12) % 2 + 24;
            } else {
               if (counter == 13) {
                  animFrame = enemies[activeUnit][2];
               }
               enemies[activeUnit][2] = (animFrame - 16) / 4 * 2 + (counter - 12) % 2 + 24;
            }
         } else if (counter > 32) {
            if (side == 0) {
               camelUnits[activeUnit][2] = animFrame;
               finishPlayerSkill();
            } else {
               enemies[activeUnit][2] = animFrame;
               finishEnemySkill();
            }
            counter = 0;
         }
      } else if (skill == 2) {
         counter++;
         if (counter == 4) {
            if (side == 0) {
               animFrame = camelUnits[activeUnit][2];
               // Tick 4 encodes pose × 100 + frame. Example: frame 4 gives (2 + 1 + 24) × 100 + 4
               // = 2704, drawn as sprite 27 plus an overlay. At tick 17, 3 × 10000 is added
               // (32704), switching drawUnits to effect frame 2 or 3. At tick 25, % 100 restores
               // 4.
               camelUnits[activeUnit][2] = (animFrame / 4 * 2 + 1 + 24) * 100 + animFrame;
            } else {
               animFrame = enemies[activeUnit][2];
               // Enemy frames start at 16, so 16 is removed before taking the facing.
               enemies[activeUnit][2] = ((animFrame - 16) / 4 * 2 + 1 + 24) * 100 + animFrame;
            }
         } else if (counter == 17) {
            if (side == 0) {
               animFrame = camelUnits[activeUnit][2] % 100;
               camelUnits[activeUnit][2] += (animFrame / 4 * 2 + 1) * 10000;
            } else {
               animFrame = enemies[activeUnit][2] % 100;
               enemies[activeUnit][2] += ((animFrame - 16) / 4 * 2 + 1) * 10000;
            }
         } else if (counter == 25) {
            if (side == 0) {
               camelUnits[activeUnit][2] = camelUnits[activeUnit][2] % 100;
            } else {
               enemies[activeUnit][2] = enemies[activeUnit][2] % 100;
            }
         } else if (counter > 32) {
            if (side == 0) {
               finishPlayerSkill();
            } else {
               finishEnemySkill();
            }
            counter = 0;
         }
      } else if (skill == 3) {
         counter++;
         if (side == 0) {
            if (counter == 1) {
               animFrame = camelUnits[activeUnit][2];
            }
            // Skill 3 holds the pose for the whole timeline and ends after 44 ticks, later than
            // the others.
            camelUnits[activeUnit][2] = animFrame / 4 * 2 + counter % 2 + 24;
         } else {
            if (counter == 1) {
               animFrame = enemies[activeUnit][2];
            }
            enemies[activeUnit][2] = (animFrame - 16) / 4 * 2 + counter % 2 + 24;
         }
         if (counter > 44) {
            if (side == 0) {
               camelUnits[activeUnit][2] = animFrame;
               finishPlayerSkill();
            } else {
               enemies[activeUnit][2] = animFrame;
               finishEnemySkill();
            }
            counter = 0;
         }
      } else if (skill == 4) {
         counter++;
         if (counter == 4) {
            // Skill 4 applies the same frame encoding to every target instead of the user. The
            // early returns keep each stage to its own tick.
            for (int k = 0; k < 5 && targets[k] >= 0; k++) {
               if (side == 0) {
                  animFrame = enemies[targets[k]][2];
                  enemies[targets[k]][2] = ((animFrame - 16) / 4 * 2 + 1 + 24) * 100 + animFrame;
               } else {
                  animFrame = camelUnits[targets[k]][2];
                  camelUnits[targets[k]][2] = (animFrame / 4 * 2 + 1 + 24) * 100 + animFrame;
               }
            }
            return;
         }
         if (counter == 17) {
            for (int k = 0; k < 5 && targets[k] >= 0; k++) {
               if (side == 0) {
                  animFrame = enemies[targets[k]][2] % 100;
                  enemies[targets[k]][2] += ((animFrame - 16) / 4 * 2 + 1) * 10000;
               } else {
                  animFrame = camelUnits[targets[k]][2] % 100;
                  camelUnits[targets[k]][2] += (animFrame / 4 * 2 + 1) * 10000;
               }
            }
            return;
         }
         if (counter == 25) {
            for (int k = 0; k < 5 && targets[k] >= 0; k++) {
               if (side == 0) {
                  enemies[targets[k]][2] = enemies[targets[k]][2] % 100;
               } else {
                  camelUnits[targets[k]][2] = camelUnits[targets[k]][2] % 100;
               }
            }
            return;
         }
         if (counter > 32) {
            if (side == 0) {
               finishPlayerSkill();
            } else {
               finishEnemySkill();
            }
            counter = 0;
         }
      }
   }

   private final void drawWhirlwindArea(int radius, int x, int y) {
      int size = radius;
      int first = 0;
      int second = 0;
      // Same diamond as drawDiamond, but with 25 by 42 whirlwind tiles placed higher so they rise
      // above the units.
      int originX = x - size * 16 + scrollX - 4;
      int originY = y - size * 16 + scrollY - 42 + 16;
      for (int row = 0; row < size * 2 + 1; row++) {
         int start;
         int width;
         if (row <= size) {
            start = size - row;
            width = row * 2 + 1;
         } else {
            start = row - size;
            width = (size * 2 - row) * 2 + 1;
         }
         for (int col = start; col < start + width; col++) {
            drawWhirlwindTile(originX + col * 16, originY + row * 16, (counter + row) % 3);
         }
      }
   }

   private final void initMapMarkers() {
      // Pixel offsets of each city within mapImage, in cityIndex order.
      mapMarkers = new int[][]{{108, 37}, {99, 16}, {94, 46}, {65, 20}, {89, 36}, {83, 55}, {72, 26}, {83, 46}, {73, 56},
            {46, 26}, {58, 35}, {48, 38}, {53, 45}, {43, 54}, {31, 38}, {12, 47}, {13, 20}};
   }

   private final void drawMarketMenu() {
      // Three entries and a back row at cursor 3, matching handleMenuKey(3, 32, ...).
      drawFrame(30, 30, 41, 71);
      for (int k = 0; k < 3; k++) {
         graphics.setClip(39, 39 + k * 14, 24, 16);
         graphics.drawImage(marketMenuImage, 39, 39 + k * 14 - k * 16, 0);
      }
      graphics.setClip(39, 81, 24, 16);
      graphics.drawImage(backImage, 39, 81, 0);
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(37, 37 + cursor * 14, 26, 15);
   }

   private final void drawSpeaker(int x) {
      // The name box is sized to the name's pixel width plus 12 for the frame.
      drawFrame(x, 146, speakerWidth + 12, 29);
      graphics.setColor(255, 255, 255);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawString(speakerName, 6 + x, 152, 0);
   }

   private final void nextPlayerUnit() {
      // Dead enemies are moved behind the live ones first, so enemies[0] dead means all are
      // beaten.
      compactEnemies();
      if (enemies[0][4] <= 0) {
         cost = 0;
         // The reward is 20% of the summed list prices of every spawned enemy type; unused slots
         // stop the loop with type -1. Example: three type 0 enemies give 9000 × 20 / 100 = 1800,
         // paid in updateVictory.
         for (int k = 0; k < 5 && enemies[k][3] >= 0; k++) {
            cost += camelSpecs[enemies[k][3]][0];
         }
         cost = cost * 20 / 100;
         setText("\u6211\u4eec\u592a\u5a01\u731b\u4e86\uff0c\u5c06\u4ed6\u4eec\u5168\u90e8\u5e72\u6389\uff0c\u83b7\u5f97\u91d1\u94b1\uff1a"
               + cost + ".\u770b\u770b\u6709\u6ca1\u6709\u6389\u4e1c\u897f\uff01");
         state = STATE_VICTORY;
         return;
      }
      int first = 0;
      int next;
      // The next owned camel after the active one gets its turn; if there is none, the enemy phase
      // starts.
      for (next = activeUnit + 1; next < 5; next++) {
         if (camels[next][0] != 0) {
            activeUnit = next;
            break;
         }
      }
      if (next < 5) {
         state = STATE_COMMAND;
         checkPlayerRange();
         cursorX = camelUnits[activeUnit][0];
         cursorY = camelUnits[activeUnit][1];
      } else {
         state = STATE_ENEMY_THINK;
         activeUnit = 0;
         cursorX = enemies[activeUnit][0];
         cursorY = enemies[activeUnit][1];
         // Enemy 0 is alive after compaction, and thinking starts at once so its target scan runs
         // this frame.
         updateEnemyThink();
         inputState = INPUT_NONE;
      }
   }

   private final void updateStarved() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         text = "";
         midlet.stopMusic();
         mode = MODE_GAME_OVER;
         // Also reached after a storm loses the last camel. The world's resources are released and
         // the game-over text is set.
         switchMode(MODE_WORLD);
      }
   }

   private final void drawBattleNumber(int value, int x, int y, int digitWidth, int digitHeight, int gap, int suffix) {
      int digits = 0;
      // Digits go right to left from x, each digitWidth wide with a gap. A do-while so 0 still
      // draws one digit. Example: 305 puts 5 at x, 0 at x - 7 and 3 at x - 14 with width 6 and gap
      // 1.
      do {
         graphics.setClip(x - digits * (digitWidth + gap) + scrollX, y + scrollY, digitWidth, digitHeight);
         graphics.drawImage(battleDigitsImage, x - value % 10 * digitWidth - digits * (digitWidth + gap) + scrollX, y + scrollY, 0);
         digits++;
         value /= 10;
      } while (value != 0);
      // Suffix 1 draws glyph 11 and suffix 2 glyph 10 just left of the leading digit.
      if (suffix == 1) {
         graphics.setClip(x - digits * digitWidth + scrollX, y + scrollY, digitWidth, digitHeight);
         graphics.drawImage(battleDigitsImage, x - digitWidth * 11 - digits * digitWidth + scrollX, y + scrollY, 0);
      } else if (suffix == 2) {
         graphics.setClip(x - digits * digitWidth + scrollX, y + scrollY, digitWidth, digitHeight);
         graphics.drawImage(battleDigitsImage, x - digitWidth * 10 - digits * digitWidth + scrollX, y + scrollY, 0);
      }
   }

   private final void drawLeaveCity() {
      // With no camel, only the refusal message is shown.
      if (camels[0][0] == 0) {
         drawMessage();
         return;
      }
      drawCityPanel();
      drawBackIcon();
      graphics.setClip(76, 9, 24, 11);
      graphics.setColor(255, 255, 255);
      graphics.drawImage(supplyMenuImage, 76, -7, 0);
      graphics.setClip(0, 0, 176, 208);
      graphics.drawString("\u4f60\u8fd8\u80fd\u51fa\u884c:", 45, 40, Graphics.LEFT | Graphics.TOP);
      graphics.drawString(foodDays + "\u5929",
            (176 - font.stringWidth(foodDays + "\u5929")) / 2, 60, 0);
      graphics.drawString("\u786e\u5b9a", 71, 90, Graphics.LEFT | Graphics.TOP);
      graphics.drawString("\u79bb\u5f00", 71, 120, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(163, 144, 118);
      graphics.drawRect(31, 88 + cursor * 31, 114, 22);
   }

   private final void updateLeaveResult() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         currentLine = "";
         // switchMode releases the city and loads the world, which also resets the event origin to
         // the caravan.
         mode = MODE_WORLD;
         state = STATE_WALK;
         switchMode(MODE_CITY);
      }
   }

   private final void updateLeaveCity() {
      // updateMessage is called directly, so the refusal pages out and returns to the city menu.
      if (camels[0][0] == 0) {
         setText("\u6ca1\u6709\u9a86\u9a7c\u8fd8\u60f3\u51fa\u57ce,\u4f60\u60f3\u4f5c\u5f3a\u76d7\u7684\u70b9\u5fc3\u5417!");
         updateMessage();
         return;
      }
      inputState = STATE_LEAVE;
      // choice 47 comes from confirming row 0 of the leave menu; row 1 went back to the supply
      // menu without setting it.
      if (choice > 0) {
         choice = 0;
         setText("\u6b22\u8fce\u518d\u5ea6\u5149\u4e34\uff01");
         state = STATE_LEAVE_RESULT;
      }
   }

   protected void paint(Graphics g) {
      // Kept in a static field so every draw helper uses this frame's Graphics without passing it
      // around.
      graphics = g;
      paintMode();
   }

   protected void tick() {
      // Game logic runs before each repaint, so paint always draws the state of this tick.
      update();
      repaint();
   }

   protected void paintMode() {
      switch (mode) {
         case 9:
            paintIntro();
            break;
         case 10:
            paintCity();
            break;
         case 11:
            paintWorld();
            break;
         case 12:
            paintBattle();
            break;
         case 13:
            paintGameOver();
            break;
         case 14:
            paintEnding();
            break;
         default:
            break;
      }
   }

   protected final void handleKey() {
      switch (mode) {
         case 9:
            handleMessageKey();
            break;
         case 10:
            handleCityKey();
            break;
         case 11:
            handleWorldKey();
            break;
         case 12:
            handleBattleKey();
            break;
         default:
            break;
      }
   }

   protected void update() {
      if (paused) {
         return;
      }
      // frameCount wraps to 0 after 99999, and the heap is collected every tenth tick.
      frameCount = frameCount < 99999 ? frameCount + 1 : 0;
      if (frameCount % 10 == 0) {
         System.gc();
      }
      switch (mode) {
         case 9:
            updateIntro();
            break;
         case 10:
            updateCity();
            break;
         case 11:
            updateWorld();
            break;
         case 12:
            updateBattle();
            break;
         case 13:
            updateGameOver();
            break;
         case 14:
            updateEnding();
            break;
         default:
            break;
      }
   }

   // releases the resources of the previous mode and loads those of the current one
   public final void switchMode(int previousMode) {
      // Blocks key handling while resources change. The new mode must already be in `mode`.
      loading = true;
      switch (previousMode) {
         case 9:
            textAdvance = true;
            break;
         case 10:
            releaseCity();
            break;
         case 11:
            releaseWorld();
            break;
         case 12:
            releaseBattle();
            break;
         default:
            break;
      }
      switch (mode) {
         case 9:
            initIntro();
            break;
         case 10:
            loadCity();
            break;
         case 11:
            loadWorld();
            break;
         case 12:
            loadBattle();
            break;
         case 13:
            initGameOver();
            break;
         case 14:
            initEnding();
            break;
         default:
            break;
      }
      loading = false;
   }

   private final void checkRandomEvent() {
      if (engaged) {
         return;
      }
      // Counts Manhattan distance from the last reset point. Steps are 4 pixels, so a value of 156
      // mod 160 comes 39 steps out, one step before each 160-pixel mark.
      if ((Math.abs(caravanX - targetX) + Math.abs(caravanY - targetY)) % 160 == 156) {
         clearDirections();
         // The event is a roll of 0 to 6. 0 and 1 cut every camel's hp by 10% or 20%, 2 and 3
         // raise or cut food by 10%, 4 cuts all cargo by 10%, 5 finds 20 of good 11, and 6 is
         // robbers.
         eventType = random(6, 10000000 + frameCount);
         switch (eventType) {
            case 0:
               for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
                  camels[k][2] = camels[k][2] * 90 / 100;
                  // A camel whose hp rounds down to 0 is removed. k is stepped back because
                  // removeCamel shifts the next camel into this slot.
                  if (camels[k][2] <= 0 && camels[k][0] != 0) {
                     camels[k][0] = 0;
                     cursor = k;
                     removeCamel();
                     k--;
                  }
               }
               break;
            case 1:
               for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
                  camels[k][2] = camels[k][2] * 80 / 100;
                  if (camels[k][2] <= 0 && camels[k][0] != 0) {
                     camels[k][0] = 0;
                     cursor = k;
                     removeCamel();
                     k--;
                  }
               }
               break;
            case 2:
               foodDays = foodDays * 110 / 100;
               break;
            case 3:
               foodDays = foodDays * 90 / 100;
               break;
            case 4:
               for (int k = 0; k < 16; k++) {
                  cargo[k] = cargo[k] * 90 / 100;
               }
               break;
            default:
               break;
         }
         // Resets the origin so the next event needs another 156 pixels of distance.
         targetX = caravanX;
         targetY = caravanY;
         if (eventType != 5) {
            setText(eventText(eventType));
         } else if (freeCapacity() >= 20) {
            setText(eventText(eventType));
            cargo[11] += 20;
         } else {
            setText(eventText(7));
         }
         state = STATE_EVENT;
      }
   }

   private final String eventText(int event) {
      // Indexed by event number 0 to 6, with entry 7 used when event 5's goods do not fit.
      return (new String[]{"\u7a81\u7136\u522e\u8d77\u5927\u98ce\uff0c\u9a86\u9a7c\u7684\u8010\u4e45\u5ea6\u51cf\u5c1110\uff05",
            "\u9047\u4e0a\u6c99\u5c18\u66b4\u5929\u6c14\uff0c\u9a86\u9a7c\u7684\u8010\u4e45\u5ea6\u51cf\u5c1120\uff05",
            "\u53d1\u73b0\u6c99\u6f20\u7eff\u6d32\uff0c\u7cae\u6c34\u589e\u52a010\uff05",
            "\u90e8\u5206\u6c34\u888b\u635f\u574f\uff0c\u7cae\u6c34\u51cf\u5c1110\uff05",
            "\u4e0d\u614e\u9057\u5931\u90e8\u5206\u5546\u54c1\uff0c\u5546\u54c1\u51cf\u5c1110\uff05\t",
            "\u5730\u4e0a\u6709\u95ea\u5149\u7269\u54c1\uff0c\u53d1\u73b0\u9ec4\u91d120",
            "\u6709\u5f3a\u76d7\u5411\u6211\u4eec\u653b\u51fb\u4e86",
            "\u5730\u4e0a\u6709\u95ea\u5149\u7269\u54c1\uff0c\u53d1\u73b0\u9ec4\u91d120,\u4f46\u662f\u4f60\u7684\u7269\u54c1\u592a\u591a\u4e86,\u4e0d\u80fd\u5f97\u5230"})[event];
   }

   private final void updateEvent() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         currentLine = "";
         // Robbers start a battle: switchMode releases the world and loads the battle, and one
         // update runs at once so the input state and drawOrder are ready before the first paint.
         if (eventType == 6) {
            midlet.stopMusic();
            mode = MODE_BATTLE;
            state = STATE_COMMAND;
            switchMode(MODE_WORLD);
            checkPlayerRange();
            updateBattle();
            cursorX = camelUnits[0][0];
            cursorY = camelUnits[0][1];
         } else if (eventType < 2 && camels[0][0] == 0) {
            setText("\u7ecf\u8fc7\u51e0\u6b21\u98ce\u6c99\u7684\u6467\u6b8b\uff0c\u6211\u4eec\u672a\u80fd\u9003\u8fc7\u6c99\u6f20\u7684\u9b54\u722a\uff0c\u88ab\u65e0\u60c5\u7684\u8e42\u8e8f\u800c\u6b7b\uff01");
            state = STATE_STARVED;
         } else {
            state = STATE_WALK;
         }
      }
   }

   private final void resetCityStocks() {
      // Called at every month change, so each city's three goods return to 300.
      for (int city = 0; city < 17; city++) {
         for (int good = 0; good < 3; good++) {
            cityStocks[city][good] = 300;
         }
      }
   }

   private void drawBackIcon() {
      graphics.setClip(0, 172, 32, 32);
      graphics.drawImage(portraitImage, -64, 172, Graphics.LEFT | Graphics.TOP);
   }

   private final int speakerPortrait() {
      // Indexed by cityIndex - 1, so only cities 1 to 16 have a portrait, matching initTalk.
      return (new int[]{1, 1, 3, 0, 0, 1, 4, 1, 1, 0, 4, 0, 4, 3, 3, 0})[cityIndex - 1];
   }

   // kind 1: sale value of each camel, otherwise repair cost
   private final void drawCamelList(int kind) {
      drawCityPanel();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(marketMenuImage, 76, 9 - kind * 16, 0);
      for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
         graphics.setClip(32, 30 + k * 21, 60, 11);
         graphics.drawImage(camelNamesImage, 32, 30 + k * 21 - camels[k][1] * 16, 0);
         if (kind == 1) {
            // Sale value is hp × repair rate, before the factor and the 90% that updateSellCamel
            // applies. Repair cost is missing hp × repair rate.
            drawNumber(136, 34 + k * 21, camelSpecs[camels[k][1]][1] * camels[k][2], 0);
         } else {
            drawNumber(136, 34 + k * 21, camelSpecs[camels[k][1]][1] * (camelSpecs[camels[k][1]][3] - camels[k][2]), 0);
         }
         drawNumber(136, 41 + k * 21, camelSpecs[camels[k][1]][3], 0);
         drawNumber(96, 41 + k * 21, camels[k][2], 2);
      }
      if (cursor < itemCount) {
         drawItemIcon();
      } else {
         drawBackIcon();
      }
      // The back row sits at index itemCount, directly below the last camel.
      graphics.setClip(76, 30 + itemCount * 21, 60, 11);
      graphics.drawImage(backImage, 76, 30 + itemCount * 21, 0);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(163, 144, 118);
      if (cursor < itemCount) {
         graphics.drawRect(31, 29 + cursor * 21, 114, 21);
      } else {
         graphics.drawRect(31, 29 + cursor * 21, 114, 13);
      }
   }

   private final void updateSellCamel() {
      inputState = STATE_SELL_CAMEL;
      int count;
      for (count = 0; count < 5 && camels[count][0] != 0; count++) {}
      itemCount = count;
      if (choice > 0) {
         // Selling is refused if the remaining camels could not carry the current cargo. Example:
         // 20 free units with a camel that carries 50 leaves -30.
         cargoSpace = freeCapacity() - camelSpecs[camels[cursor][1]][2];
         if (cargoSpace >= 0) {
            cost = camels[cursor][2] * camelSpecs[camels[cursor][1]][1];
            // Value × factor / 1000 × 90%. Example: a full type 0 camel at factor 1000 sells for
            // 50 × 30 = 1500, then 1350.
            cost = cost * priceFactor / 1000 * 90 / 100;
            setText("\u5171\u83b7\u5f97\u91d1\u989d:" + cost
                  + ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
            money += cost;
            camels[cursor][0] = 0;
            camels[cursor][2] = 0;
            // The camel's slot is cleared before removeCamel shifts the later camels forward,
            // which keeps the list packed; cursor must still point at the sold slot.
            removeCamel();
            adjustPriceFactor(1);
         } else {
            setText("\u5356\u6389\u6b64\u9a86\u9a7c\u4f1a\u5c31\u8d85\u8f7d\u4e86,\u5356\u6389\u4e9b\u4e1c\u897f\u5148.");
         }
         state = STATE_SELL_CAMEL_RESULT;
         choice = 0;
         cursor = 0;
      }
   }

   private final void drawSellMenu() {
      drawFrame(30, 30, 65, 57);
      for (int k = 0; k < 2; k++) {
         graphics.setClip(39, 39 + k * 14, 48, 16);
         graphics.drawImage(sellMenuImage, 39, 39 + k * 14 - k * 16, 0);
      }
      graphics.setClip(51, 67, 24, 16);
      graphics.drawImage(backImage, 51, 67, 0);
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(37, 37 + cursor * 14, 50, 15);
   }

   private final void collectSellableGoods() {
      int count = 0;
      for (int good = 0; good < 16; good++) {
         if (cargo[good] > 0) {
            // sellIndex starts at -1 and ends as the last list index. Example: holding goods 2 and
            // 5 gives list [2, 5, -1, ...] and sellIndex 1.
            sellIndex++;
            sellableGoods[count] = good;
            count++;
         }
      }
      // With nothing to sell the limit is 0, so the cursor stays on row 0.
      if (sellIndex == -1) {
         sellIndex = 0;
      }
   }

   private final void drawSellGoods() {
      drawCityPanel();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(marketMenuImage, 76, -7, 0);
      if (sellableGoods[0] < 0) {
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(0, 254, 255);
         graphics.drawString("\u6ca1\u6709\u4e1c\u897f\u53ef\u5356\uff01", 38, 179, Graphics.LEFT | Graphics.TOP);
         return;
      }
      graphics.setClip(28, 37, 35, 11);
      graphics.drawImage(columnImage, 28, 37, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(83, 37, 24, 11);
      graphics.drawImage(columnImage, 83, 21, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(120, 37, 24, 11);
      graphics.drawImage(columnImage, 120, 5, Graphics.LEFT | Graphics.TOP);
      // Rows are shown in pages of five; cursor / 5 picks the page and the loop stops at the
      // list's end.
      for (int k = 0; k < 5 && (cursor / 5 * 5 + k <= 15 && sellableGoods[cursor / 5 * 5 + k] >= 0); k++) {
         graphics.setClip(28, 53 + k * 19, 48, 11);
         graphics.drawImage(goodsNamesImage, 28 - sellableGoods[cursor / 5 * 5 + k] / 8 * 48, 53 + k * 19 - sellableGoods[cursor / 5 * 5 + k] % 8 * 16, 0);
         drawNumber(99, 56 + k * 19, sellAmounts[sellableGoods[cursor / 5 * 5 + k]], 1);
         drawNumber(136, 56 + k * 19, prices[sellableGoods[cursor / 5 * 5 + k]] * priceFactor / 1000, 0);
      }
      if (sellableGoods[cursor] > -1) {
         graphics.setClip(8, 180, 16, 16);
         graphics.drawImage(goodsIconsImage, 8 - sellableGoods[cursor] * 16, 180, 0);
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(163, 144, 118);
      graphics.drawRect(26, 49 + cursor % 5 * 19, 120, 19);
   }

   protected final void handleSellKey(int maxCursor, int confirmChoice, int backState) {
      if (sellableGoods[0] > -1) {
         if (gameAction == Canvas.RIGHT) {
            // Amounts are kept per good index and wrap between 0 and the amount held.
            if (sellAmounts[sellableGoods[this.cursor]] == cargo[sellableGoods[this.cursor]]) {
               sellAmounts[sellableGoods[this.cursor]] = 0;
            } else {
               sellAmounts[sellableGoods[this.cursor]]++;
            }
         } else if (gameAction == Canvas.LEFT) {
            if (sellAmounts[sellableGoods[this.cursor]] == 0) {
               sellAmounts[sellableGoods[this.cursor]] = cargo[sellableGoods[this.cursor]];
            } else {
               sellAmounts[sellableGoods[this.cursor]]--;
            }
         }
      }
      if (gameAction == Canvas.DOWN) {
         if (this.cursor == maxCursor) {
            this.cursor = 0;
         } else {
            this.cursor++;
         }
      } else if (gameAction == Canvas.UP) {
         if (this.cursor == 0) {
            this.cursor = maxCursor;
         } else {
            this.cursor--;
         }
      } else if (gameAction != Canvas.FIRE && keyCode != 22 && keyCode != -22) {
         if (keyCode == -21 || keyCode == 21) {
            this.state = backState;
            this.cursor = 0;
            // Leaving marks the list unbuilt, so the next visit rebuilds it from current cargo.
            sellIndex = -1;
         }
      } else {
         this.choice = confirmChoice;
         this.cursor = 0;
      }
   }

   private final void updateSellGoods() {
      inputState = STATE_SELL_GOODS;
      // The list is built once per visit, on the first frame of the sell screen.
      if (sellIndex < 0) {
         collectSellableGoods();
      }
      if (choice > 0) {
         computeTrade(sellAmounts, 1);
         // A zero total means nothing was chosen, so the sell menu returns with no message.
         if (cost > 0) {
            setText("\u5171\u83b7\u5f97\u91d1\u989d:" + cost
                  + ".\u5df2\u6536\u53d6\u6210\u4ea4\u989d\u768410%\u4e3a\u57ce\u5e02\u5efa\u8bbe\u8d39.");
            money += cost;
            for (int k = 0; k < 3; k++) {
               // Only goods this city itself sells go back into its stock; other goods leave the
               // market.
               cityStocks[cityIndex][k] += sellAmounts[cityGoods[k]];
            }
            // Clears the amounts and the list, ready for the next visit after the sale.
            for (int good = 0; good < 16; good++) {
               cargo[good] -= sellAmounts[good];
               sellAmounts[good] = 0;
               sellableGoods[good] = -1;
            }
            adjustPriceFactor(1);
            state = STATE_SELL_GOODS_RESULT;
         } else {
            state = STATE_SELL_MENU;
         }
         sellIndex = -1;
         choice = 0;
      }
   }

   private void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("brarito", true);
         byte[] data = null;
         try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            // 113 ints in total, 452 bytes: 14 scalars, 16 cargo counts, 17 × (3 stocks +
            // investment) and 5 × 3 camel fields. loadGame reads them in this order.
            output.writeInt(mode);
            // Only the mode's idle state is saved, so a load resumes in the menu or on the walk.
            if (mode == MODE_CITY) {
               output.writeInt(20);
            } else {
               output.writeInt(100);
            }
            output.writeInt(cityIndex);
            output.writeInt(month);
            output.writeInt(day);
            output.writeInt(hour);
            output.writeInt(minute);
            output.writeInt(priceFactor);
            output.writeInt(money);
            output.writeInt(foodDays);
            output.writeInt(caravanX);
            output.writeInt(caravanY);
            output.writeInt(targetX);
            output.writeInt(targetY);
            for (int k = 0; k < 16; k++) {
               output.writeInt(cargo[k]);
            }
            for (int city = 0; city < 17; city++) {
               for (int good = 0; good < 3; good++) {
                  output.writeInt(cityStocks[city][good]);
               }
               output.writeInt(investments[city]);
            }
            for (int k = 0; k < 5; k++) {
               for (int field = 0; field < 3; field++) {
                  output.writeInt(camels[k][field]);
               }
            }
            data = byteStream.toByteArray();
            byteStream.close();
            output.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
         // Record 2 is overwritten when the store holds exactly two records; otherwise the data is
         // added as a new record.
         if (store.getNumRecords() == 2) {
            store.setRecord(2, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {}
   }

   private final void drawScrollText() {
      int first = 0;
      int second = 0;
      // Every second frame the text rises 5 pixels, and one more line is revealed while text
      // remains.
      if (frameCount % 2 == 0) {
         scrollOffset += 5;
         if (textPos < textLength) {
            scrollLines++;
         }
      }
      textPos = 0;
      // Lines are rewrapped from the start each frame with the same 164-pixel rule as nextTextLine
      // and drawn 20 pixels apart.
      for (int line = 0; line < scrollLines; line++) {
         int width = 0;
         int length = 0;
         while (true) {
            if (textPos + length == textLength) {
               currentLine = text.substring(textPos, textPos + length);
               textPos = textLength;
               break;
            }
            width += font.charWidth(text.charAt(textPos + length));
            if (width > 164) {
               currentLine = text.substring(textPos, textPos + length);
               textPos += length;
               break;
            }
            length++;
         }
         graphics.setColor(255, 255, 255);
         graphics.drawString(currentLine, 6, 204 - scrollOffset + line * 20, 0);
      }
   }

   private final boolean scrollFinished(int nextMode) {
      // Finished once the last revealed line has scrolled above the top. The fields are reset and
      // mode is set, but switchMode is left to the caller.
      if (204 - scrollOffset + scrollLines * 20 < 0) {
         textPos = 0;
         scrollLines = 0;
         scrollOffset = 0;
         this.mode = nextMode;
         return true;
      }
      return false;
   }

   private final void drawTargetCursor() {
      drawMarker(camelUnits[activeUnit][0], camelUnits[activeUnit][1]);
      graphics.setClip(cursorX + scrollX, cursorY + scrollY, 16, 16);
      // Alternates the first two 16-pixel frames of markerImage every two ticks to make the cell
      // cursor blink.
      graphics.drawImage(markerImage, cursorX + scrollX - frameCount / 2 % 2 * 16, cursorY + scrollY, 0);
   }

   private final void updateAttackSelect() {
      // choice holds the menu state that opened this, so having no target bounces back to that
      // menu.
      if (!engaged) {
         state = choice;
         return;
      }
      inputState = STATE_ATTACK_SELECT;
   }

   private final void useSkill() {
      if (engaged && camelUnits[activeUnit][3] != 0) {
         int found = 0;
         for (int k = 0; k < 5; k++) {
            // Every live enemy in the camel's attack range is a target, up to all five.
            if (enemies[k][4] > 0
                  && Math.abs(camelUnits[activeUnit][0] - enemies[k][0]) + Math.abs(camelUnits[activeUnit][1] - enemies[k][1]) <= camelSpecs[camels[activeUnit][1]][6] * 16) {
               targets[found] = k;
               found++;
            }
         }
         for (int k = found; k < 5; k++) {
            targets[k] = -1;
         }
         state = STATE_SKILL_EFFECT;
         // One skill use is spent before the animation starts.
         camelUnits[activeUnit][3]--;
         return;
      }
      // No target or no uses left returns to the menu state saved in choice.
      state = choice;
   }

   private final void drawSoundMenu() {
      graphics.setClip(0, 0, 176, 204);
      graphics.drawImage(soundMenuImage, 62, 124, 0);
      graphics.drawImage(soundCursorImage, 71, 150 + cursor * 17, 0);
   }

   private final void updateSoundMenu() {
      inputState = OPTION_SOUND;
      switch (choice) {
         // 253 is row 0 (sound on) and 254 is row 1 (off), stored by handleMenuKey with base 253.
         case 253:
            if (!midlet.soundEnabled) {
               midlet.soundEnabled = true;
               midlet.saveSettings();
               midlet.playMusic("/res/peace.out", -1);
            }
            choice = 0;
            state = mode == MODE_CITY ? STATE_CITY_MENU : STATE_WALK;
            break;
         case 254:
            if (midlet.soundEnabled) {
               midlet.soundEnabled = false;
               midlet.stopMusic();
            }
            choice = 0;
            state = mode == MODE_CITY ? STATE_CITY_MENU : STATE_WALK;
            midlet.saveSettings();
            break;
         default:
            break;
      }
   }

   private final void drawNumber(int x, int y, int value, int suffix) {
      int digits = 0;
      do {
         // 8-pixel digits right to left from x. Example: 305 at x 100 puts 5 at 100, 0 at 92 and 3
         // at 84.
         graphics.setClip(x - digits * 8, y, 8, 8);
         int imageX = x - value % 10 * 8 - digits * 8;
         graphics.drawImage(digitsImage, imageX, y, Graphics.LEFT | Graphics.TOP);
         digits++;
         value /= 10;
      } while (value != 0);
      // Suffix 1 draws glyph 11 left of the number; suffix 2 draws glyph 10 right of it.
      if (suffix == 1) {
         graphics.setClip(x - digits * 8, y, 8, 8);
         graphics.drawImage(digitsImage, x - 88 - digits * 8, y, Graphics.LEFT | Graphics.TOP);
      } else if (suffix == 2) {
         graphics.setClip(x + 8, y, 8, 8);
         graphics.drawImage(digitsImage, x - 80 + 8, y, Graphics.LEFT | Graphics.TOP);
      }
   }

   private void drawHudNumber(int x, int y, int value, int suffix) {
      int digits = 0;
      do {
         graphics.setClip(x - digits * 8, y, 8, 8);
         int imageX = x - value % 10 * 8 - digits * 8;
         graphics.drawImage(hudDigitsImage, imageX, y, Graphics.LEFT | Graphics.TOP);
         digits++;
         value /= 10;
      } while (value != 0);
      // Unlike drawNumber, both suffixes go to the right: suffix 1 is glyph 10 and suffix 2 glyph
      // 11.
      if (suffix == 1) {
         graphics.setClip(x + 8, y, 8, 8);
         graphics.drawImage(hudDigitsImage, x - 80 + 8, y, Graphics.LEFT | Graphics.TOP);
      } else if (suffix == 2) {
         graphics.setClip(x + 8, y, 8, 8);
         graphics.drawImage(hudDigitsImage, x - 88 + 8, y, Graphics.LEFT | Graphics.TOP);
      }
   }

   private final void drawRangeTile(int x, int y, int tile) {
      if (!isInField(x, y)) {
         return;
      }
      graphics.setClip(x, y, 16, 16);
      graphics.drawImage(rangeImage, x - tile * 16, y, 0);
   }

   private final void compactCamels() {
      // Each dead camel loses its owned flag, and later live camels are swapped in with their
      // battle rows. Every live camel ends ahead of every dead one, though their order may change.
      for (int k = 0; k < 5; k++) {
         if (camels[k][2] <= 0) {
            camels[k][0] = 0;
            for (int other = k + 1; other < 5; other++) {
               if (camels[other][2] > 0) {
                  for (int field = 0; field < 3; field++) {
                     int temp = camels[k][field];
                     camels[k][field] = camels[other][field];
                     camels[other][field] = temp;
                  }
                  for (int field = 0; field < 4; field++) {
                     int temp = camelUnits[k][field];
                     camelUnits[k][field] = camelUnits[other][field];
                     camelUnits[other][field] = temp;
                  }
               }
            }
         }
      }
   }

   private final void compactEnemies() {
      // Same packing as compactCamels across all five enemy fields. Dead enemies keep their type,
      // which the reward sum reads.
      for (int k = 0; k < 5; k++) {
         if (enemies[k][4] <= 0) {
            for (int other = k + 1; other < 5; other++) {
               if (enemies[other][4] > 0) {
                  for (int field = 0; field < 5; field++) {
                     int temp = enemies[k][field];
                     enemies[k][field] = enemies[other][field];
                     enemies[other][field] = temp;
                  }
               }
            }
         }
      }
   }

   private final void removeCamel() {
      // The slot at cursor must already be cleared. Each later owned camel shifts up one, and the
      // slot it leaves is marked unowned with 0 hp; camelUnits is not shifted.
      for (int index = this.cursor; index < 4 && camels[index + 1][0] != 0; index++) {
         for (int field = 0; field < 3; field++) {
            camels[index][field] = camels[index + 1][field];
         }
         camels[index + 1][0] = 0;
         camels[index + 1][2] = 0;
      }
   }

   private final void drawCamelInfo() {
      drawCityPanel();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(statusMenuImage, 76, -7, 0);
      int count = 0;
      for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
         count++;
      }
      if (count > 0) {
         // itemCount becomes the last camel index, so paging wraps over the camels only.
         itemCount = count - 1;
      } else {
         itemCount = 0;
      }
      if (count > 0) {
         drawItemIcon();
         drawNumber(136, 20, cursor + 1, 0);
         for (int k = 0; k < 5; k++) {
            graphics.setClip(32, 60 + k * 16, 36, 11);
            graphics.drawImage(statLabelsImage, 32, 60, 0);
         }
         // cargoSpace holds the total load on this screen, not free room.
         cargoSpace = 0;
         for (int good = 0; good < 16; good++) {
            cargoSpace += cargo[good];
         }
         graphics.setClip(58, 35, 60, 11);
         graphics.drawImage(camelNamesImage, 58, 35 - camels[cursor][1] * 16, 0);
         drawNumber(136, 64, camelSpecs[camels[cursor][1]][4], 0);
         drawNumber(136, 80, camelSpecs[camels[cursor][1]][5], 0);
         drawNumber(112, 80, camelSpecs[camels[cursor][1]][6], 2);
         drawNumber(136, 96, camelSpecs[camels[cursor][1]][3], 0);
         drawNumber(104, 96, camels[cursor][2], 2);
         drawNumber(136, 112, camelSpecs[camels[cursor][1]][2], 0);
         drawNumber(136, 128, cargoSpace, 0);
         return;
      }
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u9a86\u9a7c\u5f04\u54ea\u91cc\u53bb\u4e86!", 32, 181, Graphics.LEFT | Graphics.TOP);
      drawBackIcon();
   }

   private final void drawStatusMenu() {
      drawFrame(30, 30, 41, 57);
      for (int k = 0; k < 2; k++) {
         graphics.setClip(39, 39 + k * 14, 24, 16);
         graphics.drawImage(statusMenuImage, 39, 39 + k * 14 - k * 16, 0);
      }
      graphics.setClip(39, 67, 24, 16);
      graphics.drawImage(backImage, 39, 67, 0);
      graphics.setColor(255, 255, 0);
      graphics.setClip(0, 0, 176, 204);
      graphics.drawRect(37, 37 + cursor * 14, 26, 15);
   }

   private final void drawMap() {
      int blink = frameCount % 2;
      drawCityPanel();
      graphics.setClip(76, 9, 24, 11);
      graphics.drawImage(statusMenuImage, 76, 9, 0);
      drawBackIcon();
      graphics.setClip(0, 0, 176, 204);
      graphics.drawImage(mapImage, 31, 49, 0);
      graphics.setColor(16711680);
      for (int city = 0; city < 17; city++) {
         // Red dots mark other cities with any investment; the current city blinks in cyan.
         if (cityIndex != city && investments[city] >= 1) {
            graphics.fillRect(31 + mapMarkers[city][0], 49 + mapMarkers[city][1], 2, 2);
         }
      }
      graphics.setColor(65535);
      graphics.fillRect(31 + mapMarkers[cityIndex][0] - blink, 49 + mapMarkers[cityIndex][1] - blink, 2 + blink * 2, 2 + blink * 2);
   }

   private final void setText(String message) {
      // textPos is not reset here; callers that start a message from the top reset it or rely on
      // nextTextLine having rewound it.
      this.text = message;
      textLength = this.text.length();
   }

   private final void drawCityPanel() {
      // Main panel, title box, portrait box and status box, joined by connector tiles, with the
      // money at the bottom.
      drawFrame(16, 12, 144, 144);
      drawFrame(64, 0, 48, 28);
      drawFrame(0, 172, 32, 32);
      drawFrame(32, 172, 144, 32);
      graphics.setClip(32, 156, 32, 16);
      graphics.drawImage(frameImage, -112, 156, 0);
      for (int k = 0; k < 4; k++) {
         graphics.setClip(64 + k * 16, 156, 16, 16);
         graphics.drawImage(frameImage, 64 + k * 16 - 176, 156, 0);
      }
      graphics.setClip(128, 156, 16, 16);
      graphics.drawImage(frameImage, -64, 156, 0);
      drawNumber(128, 160, money, 0);
   }

   private final void drawItemIcon() {
      graphics.setClip(0, 172, 32, 32);
      // Cycles through 16 sprite frames, changing every 5 ticks.
      graphics.drawImage(spriteImage, 0 - frameCount / 5 % 16 * 32, 172, 0);
   }

   private final void drawSupply() {
      if (camels[0][0] == 0) {
         drawMessage();
         return;
      }
      drawCityPanel();
      drawBackIcon();
      graphics.setClip(76, 9, 24, 11);
      graphics.setColor(255, 255, 255);
      graphics.drawImage(supplyMenuImage, 76, 9, 0);
      graphics.setClip(0, 0, 176, 208);
      graphics.drawString("\u8865\u7ed9\u5929\u6570:", 61, 40, 0);
      graphics.drawString("\u5269\u4f59\u5929\u6570:", 61, 90, 0);
      // The picker's cursor is the number of days being bought.
      drawNumber(136, 70, cursor, 1);
      drawNumber(136, 120, foodDays, 1);
   }

   private final void updateSupply() {
      if (camels[0][0] == 0) {
         setText("\u6ca1\u6709\u9a86\u9a7c\u4f60\u8865\u7ed9\u6709\u4ec0\u4e48\u9e1f\u7528\uff01");
         updateMessage();
         return;
      }
      inputState = STATE_SUPPLY;
      if (choice > 0) {
         if (choice - 46 > 0) {
            cost = 0;
            // A day of food costs the sum of the owned camels' supply costs. Example: two type 0
            // camels for 10 days cost 2 × 50 × 10 = 1000.
            for (int k = 0; k < 5 && camels[k][0] != 0; k++) {
               cost += camelSpecs[camels[k][1]][7];
            }
            cost *= choice - 46;
            if (money >= cost) {
               // Food is capped at 100 days; an order over the cap is refused whole.
               if (foodDays + choice - 46 <= 100) {
                  setText("\u5171\u82b1\u8d39\u91d1\u989d:" + cost
                        + "\u8865\u7ed9\u5df2\u88c5\u8f7d,\u6b22\u8fce\u518d\u5ea6\u5149\u4e34!");
                  money -= cost;
                  foodDays += choice - 46;
                  adjustPriceFactor(0);
               } else {
                  setText("\u6b64\u6b21\u8865\u7ed9\u5c06\u8d85\u8fc7\u6700\u5927\u8865\u7ed9\u5929\u6570,\u8bf7\u91cd\u65b0\u9009\u62e9!");
               }
            } else {
               setText("\u5c31\u8fd9\u4e48\u70b9\u94b1!\u4f60\u60f3\u5403\u9738\u738b\u9910\u5417!\u672c\u5e97\u4e0d\u6b22\u8fce\u4f60!");
            }
            state = STATE_SUPPLY_RESULT;
            inputState = STATE_SUPPLY_RESULT;
            choice = 0;
            return;
         }
         // choice 46 means zero days, which returns to the supply menu.
         state = STATE_SUPPLY_MENU;
         inputState = STATE_SUPPLY_MENU;
         choice = 0;
      }
   }

   private final void drawSystemMenu() {
      graphics.setClip(0, 0, 176, 204);
      graphics.drawImage(systemMenuImage, 0, 0, 0);
      graphics.setColor(255, 255, 0);
      graphics.drawRect(8, 5 + cursor * 16, 49, 14);
   }

   private final void updateSystemMenu() {
      inputState = STATE_SYSTEM_MENU;
      switch (choice) {
         case 251:
            // Row 0 resumes. Saving shows a message through state 252, and the sound row presets
            // the cursor to the current setting.
            state = this.mode == MODE_CITY ? STATE_CITY_MENU : STATE_WALK;
            choice = 0;
            break;
         case 252:
            inputState = INPUT_NONE;
            setText("\u6e38\u620f\u6210\u529f\u4fdd\u5b58\uff01");
            saveGame();
            choice = 0;
            state = OPTION_SAVE;
            break;
         case 253:
            state = OPTION_SOUND;
            cursor = this.midlet.soundEnabled ? 0 : 1;
            choice = 0;
            break;
         case 254:
            {
               if (this.midlet.soundEnabled) {
                  this.midlet.stopMusic();
               }
               // Records in midlet.nextState the idle state of the current mode.
               this.midlet.nextState = this.mode == MODE_CITY ? STATE_CITY_MENU : STATE_WALK;
               state = Brarito.EVENT_GAME_END;
               choice = 0;
               break;
            }
         case 255:
            {
               state = Brarito.EVENT_GAME_OVER;
               int previousMode = this.mode;
               // 256 matches no mode, so switchMode only releases the current mode's resources and
               // loads nothing.
               this.mode = 256;
               inputState = INPUT_NONE;
               switchMode(previousMode);
               this.midlet.stopMusic();
               break;
            }
         default:
            break;
      }
   }

   private final void drawTalk() {
      graphics.setClip(0, 143, 32, 32);
      graphics.drawImage(portraitImage, 0 - speakerPortrait() * 32, 143, 0);
      drawSpeaker(32);
      drawMessage();
   }

   protected final void handleMessageKey() {
      // Only fire or raw key 22 or -22 advance a message.
      if (gameAction == Canvas.FIRE || keyCode == -22 || keyCode == 22) {
         textAdvance = true;
      }
   }

   private final void setDialog(String name, String message) {
      this.speakerName = name;
      // Width is stored for drawSpeaker to size the name box.
      speakerWidth = font.stringWidth(this.speakerName);
      this.text = message;
      textLength = this.text.length();
   }

   private final void initTalk() {
      String[][] lines = {{"\u8001\u4eba",
            "\u51fa\u57ce\u4e4b\u524d\uff0c\u4e00\u5b9a\u8981\u8bb0\u5f97\u51c6\u5907\u5145\u8db3\u7cae\u6c34"},
            {"\u8001\u4eba", "\u6c99\u5c18\u66b4\u662f\u6700\u53ef\u6015\u7684\u5929\u6c14"},
            {"\u5546\u4eba",
            "\u5929\u5c71\u96ea\u83b2\u8981\u5c5e\u6211\u4eec\u5410\u9c81\u756a\u7684\u6700\u597d\u4e86"},
            {"\u5e74\u8f7b\u4eba",
            "\u5982\u679c\u78b0\u5230\u5f3a\u76d7\u7684\u8bdd\uff0c\u8fd8\u662f\u9003\u8dd1\u6bd4\u8f83\u597d"},
            {"\u5e74\u8f7b\u4eba", "\u4e1d\u7ef8\u4e4b\u8def\u542c\u8bf4\u8981\u7a7f\u8d8a\u6c99\u6f20"},
            {"\u5b66\u8005",
            "\u201c\u9f50\u7eb3\u201d\u4ee3\u8868\u9676\u74f7\uff0c\u4e5f\u4ee3\u8868\u4e2d\u56fd\u7684\u610f\u601d"},
            {"\u5987\u4eba",
            "\u60f3\u8981\u7a7f\u8d8a\u6c99\u6f20\uff0c\u6ca1\u6709\u575a\u5f3a\u7684\u610f\u5fd7\u662f\u4e0d\u884c\u7684"},
            {"\u8001\u4eba",
            "\u628a\u5f53\u5730\u7684\u7279\u4ea7\u4e70\u4e0b\u6765\uff0c\u5230\u5176\u5b83\u5730\u65b9\u4e00\u5b9a\u53ef\u4ee5\u5356\u4e00\u4e2a\u597d\u4ef7\u94b1"},
            {"\u8001\u4eba",
            "\u73b0\u5728\u5f3a\u76d7\u771f\u591a\uff0c\u5982\u679c\u6211\u5e74\u8f7b\u5341\u5e74\uff0c\u6211\u4e00\u5b9a\u66ff\u5929\u884c\u9053\u89e3\u51b3\u4ed6\u4eec"},
            {"\u65c5\u884c\u8005",
            "\u6c99\u6f20\u662f\u6211\u65c5\u884c\u751f\u6daf\u7684\u4e00\u4e2a\u68a6\u60f3\uff0c\u6211\u4e00\u5b9a\u8981\u53bb"},
            {"\u5987\u4eba",
            "\u6211\u559c\u6b22\u4e2d\u56fd\u7684\u4e1d\u7ef8\uff0c\u7a7f\u8d77\u6765\u5f88\u8212\u670d"},
            {"\u65c5\u884c\u8005",
            "\u542c\u8bf4\u4e2d\u56fd\u662f\u4e2a\u597d\u5730\u65b9\uff0c\u597d\u60f3\u53bb\u770b\u770b"},
            {"\u5987\u4eba",
            "\u771f\u5389\u5bb3\uff0c\u4f60\u7a7f\u8d8a\u6c99\u6f20\u5c45\u7136\u6765\u5230\u4e86\u8fd9\u91cc"},
            {"\u5546\u4eba", "\u505a\u5546\u4eba\u4e00\u5b9a\u8981\u6709\u654f\u9510\u7684\u6d1e\u5bdf\u529b"},
            {"\u5546\u4eba", "\u8981\u5b66\u505a\u751f\u610f\uff0c\u8981\u5148\u5b66\u4f1a\u505a\u4eba"},
            {"\u5e74\u8f7b\u4eba", "\u8fd9\u91cc\u662f\u4e00\u4e2a\u7f8e\u4e3d\u7e41\u534e\u7684\u57ce\u5e02"}};
      // Row cityIndex - 1, so this must only run for cities 1 to 16, as loadCity ensures.
      setDialog(lines[cityIndex - 1][0], lines[cityIndex - 1][1]);
   }

   private void drawHud() {
      drawHudNumber(168, 0, year, 0);
      drawHudNumber(128, 0, month, 2);
      drawHudNumber(104, 0, day, 2);
      drawHudNumber(168, 10, minute, 0);
      // Minutes move in steps of 10, so only 0 needs a leading zero.
      if (minute < 10) {
         drawHudNumber(160, 10, 0, 0);
      }
      drawHudNumber(144, 10, hour, 1);
   }

   private void advanceClock() {
      // The clock stops in the system menu and in states above 250. frameCount % 1 is always 0, so
      // 10 minutes pass every tick: an hour in 6 ticks and a day in 144.
      if (state <= 250 && state != STATE_SYSTEM_MENU) {
         if (frameCount % 1 == 0) {
            minute += 10;
            if (minute >= 60) {
               minute = 0;
               hour++;
               if (hour == 24) {
                  hour = 0;
                  day++;
                  // Food is used only on the world map.
                  if (mode == MODE_WORLD) {
                     consumeFood();
                  }
                  // Example: after day 31 of January, day 32 equals monthDays[1] + 1, so the date
                  // becomes February 1.
                  if (day == monthDays[month] + 1) {
                     day = 1;
                     month++;
                     // Investment income is paid, prices and stocks reset, and the income message
                     // is queued for checkIncome.
                     money += investmentIncome();
                     if (investmentIncome() > 0) {
                        incomePending = true;
                     }
                     priceFactor = 1000;
                     resetCityStocks();
                     if (month == 13) {
                        month = 1;
                        year++;
                        endOfYear();
                     }
                  }
               }
            }
         }
      }
   }

   private final void updateArrival() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         currentLine = "";
         // updateWorldMenu set choice to STATE_ENTER_CITY only when a city was within reach.
         if (choice == STATE_ENTER_CITY) {
            mode = MODE_CITY;
            state = STATE_CITY_MENU;
            switchMode(MODE_WORLD);
            choice = 0;
         } else {
            state = STATE_WALK;
         }
      }
   }

   protected final void handleListKey(int maxCursor, int base, int backState) {
      if (gameAction == Canvas.DOWN) {
         if (this.cursor == maxCursor) {
            this.cursor = 0;
         } else {
            this.cursor++;
         }
      } else if (gameAction == Canvas.UP) {
         if (this.cursor == 0) {
            this.cursor = maxCursor;
         } else {
            this.cursor--;
         }
      } else if (gameAction != Canvas.FIRE && keyCode != 22 && keyCode != -22) {
         if (keyCode == -21 || keyCode == 21) {
            this.state = backState;
            this.cursor = 0;
         }
      } else if (this.cursor == maxCursor) {
         this.state = backState;
         this.cursor = 0;
      } else {
         choice = base + this.cursor;
      }
   }

   protected void handleWalkKey() {
      // Direction flags stay set until keyReleased or clearDirections, so holding a key keeps
      // walking.
      if (gameAction == Canvas.UP) {
         upPressed = true;
      } else if (gameAction == Canvas.DOWN) {
         downPressed = true;
      } else if (gameAction == Canvas.LEFT) {
         leftPressed = true;
      } else if (gameAction == Canvas.RIGHT) {
         rightPressed = true;
      } else if (keyCode != 22 && keyCode != -22) {
         if (keyCode == -21 || keyCode == 21) {
            state = STATE_SYSTEM_MENU;
         }
      } else {
         // Only raw key 22 or -22 opens the world menu here; the back soft key opens the system
         // menu.
         state = STATE_WORLD_MENU;
      }
   }

   private final void drawWorldMenu() {
      drawFrame(128, 161, 48, 43);
      graphics.setClip(141, 170, 48, 11);
      graphics.drawImage(worldMenuImage, 141, 170, 0);
      graphics.setClip(141, 184, 48, 11);
      graphics.drawImage(worldMenuImage, 141, 168, 0);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(163, 144, 118);
      graphics.drawRect(136, 168 + cursor * 14, 32, 14);
   }

   private final void updateWorldMenu() {
      inputState = STATE_WORLD_MENU;
      if (choice > 0) {
         int first = 0;
         int city;
         // A city counts as reached when its Manhattan distance from the caravan, with caravanY
         // raised by 16, is under 24. Example: the start (112, -80) against city 0 at (96, -80)
         // gives 16 + 16 = 32, not in reach.
         for (city = 0; city < 17 && Math.abs(caravanX - cityPositions[city][0]) + Math.abs(caravanY - cityPositions[city][1] + 16) >= 24; city++) {}
         if (city < 17) {
            cityIndex = city;
            setText(cityName() + ",\u6b22\u8fce\u60a8\uff01");
            choice = STATE_ENTER_CITY;
         } else {
            setText("\u8352\u90ca\u91ce\u5cad\u7684\uff0c\u54ea\u91cc\u6709\u57ce\u9547\uff01\u518d\u8d70\u8d70\u770b\u3002");
            choice = 0;
         }
         state = STATE_ARRIVE;
      }
   }

   private final void drawRange(int radius, int tile, int x, int y) {
      int size = radius;
      int first = 0;
      int second = 0;
      // Diamond of radius tiles centred on the unit's cell, using the same row widths as
      // drawDiamond. Each tile is clipped to the field by drawRangeTile.
      int originX = x - size * 16 + scrollX;
      int originY = y - size * 16 + scrollY;
      for (int row = 0; row < size * 2 + 1; row++) {
         int start;
         int width;
         if (row <= size) {
            start = size - row;
            width = row * 2 + 1;
         } else {
            start = row - size;
            width = (size * 2 - row) * 2 + 1;
         }
         for (int col = start; col < start + width; col++) {
            drawRangeTile(originX + col * 16, originY + row * 16, tile);
         }
      }
   }

   private final void updateVictory() {
      inputState = INPUT_MESSAGE;
      nextTextLine();
      if (textFinished) {
         textFinished = false;
         textAdvance = true;
         text = "";
         midlet.stopMusic();
         // The reward computed in nextPlayerUnit is paid only now, after the message. The cargo is
         // then trimmed to the surviving camels.
         money += cost;
         trimCargo();
         mode = MODE_WORLD;
         switchMode(MODE_BATTLE);
         state = STATE_WALK;
         choice = 0;
         engaged = false;
         // Resets the event origin so a new event needs the full distance again.
         targetX = caravanX;
         targetY = caravanY;
      }
   }

   private final void drawWhirlwindTile(int x, int y, int frame) {
      // Skips tiles whose 42-pixel height lies wholly above the field top.
      if (!isBelowTop(y, 42)) {
         return;
      }
      graphics.setClip(x, y, 25, 42);
      graphics.drawImage(whirlwindImage, x - frame * 25, y, 0);
   }
}
