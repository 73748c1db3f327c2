/*
 * Runs a side-scrolling platform game on one MIDP Canvas. update() moves a state machine forward
 * one tick through splash, title, intro, round play, death, game over, options and name entry,
 * then forces a paint. paint() draws the sprites, the text overlay, the black transition bars and
 * the round-end sequence into an offscreen frame, then copies that frame to the screen. Almost all
 * state is static and shared by both methods, so a step usually sets state (read by update) and
 * paintState (read by paint) together, and many steps wait for transitionPos to equal
 * transitionMid. The map is two byte arrays read through tileAt and setTile, and a tile buffer one
 * column wider than the screen is shifted by scrollView and redrawScreenEdge. Sprites are rows of
 * a fixed int table, and updateSprites drives every non-player object by its mode number.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class SantaGameCanvas
  extends Canvas
{
  /**
   * Tile buffer of 12 columns by 15 rows of 16 px (screenWidth + 16 by 240). It holds the map
   * cells starting at camTileX, camTileY and is blitted into frameImage at scrollOffsetX/Y, which
   * lie between 0 and -15, so scrolling finer than a tile needs no redraw.
   */
  static Image scrollImage;
  static Graphics scrollGraphics;
  /**
   * Screen-sized offscreen frame. update and paint draw everything here, and paint copies it to
   * the display with one drawImage.
   */
  static Image frameImage;
  static Graphics frameGraphics;
  /**
   * Shared image table of 70 slots, indexed by sprite image number. Flipped variants sit at fixed
   * offsets that drawSprites adds. startLevel frees and reloads the level slots 18-36 and 50-64,
   * and game over frees them again.
   */
  static Image[] images;
  /**
   * Raw key code and game action of the last press. keyPressed sets them and keyReleased zeroes
   * them. Many handlers zero them after use, so a held key acts only once.
   */
  static int keyCode;
  static int gameAction;
  static int screenWidth = 176;
  static int screenHeight = 220;
  /**
   * 12 columns, from 176 / 16 + 1. The extra column covers the part of a tile that shows while the
   * view sits between tile borders.
   */
  static int screenTilesX = screenWidth / 16 + 1;
  static int screenTilesY = 15;
  static main midlet;
  /**
   * Splash fade level. State 70 lowers it from 250 by 25 per tick, and state 71 raises it back.
   */
  static int fadeR;
  static int fadeG;
  static int fadeB;
  // shared loop counter, also changed by newSprite, drawText, drawSprites and others
  static int loopIndex;
  /**
   * 112 on a 220 px screen: the bar height at which the transition has fully closed the screen.
   * Bars move 4 px per paint and 112 is a multiple of 4, so the equality tests against
   * transitionPos are met exactly, after 28 paints.
   */
  static final int transitionMid = screenHeight / 2 + 2;
  /**
   * Tick state read by update(). paintState is read by paint() and is normally set along with it,
   * but it can differ: state 801 paints 802, and state 72 paints 0, which adds no overlay.
   */
  static int state = 0;
  static int paintState = 0;
  static int blinkCounter = 0;
  static RecordStore scoreStore;
  static Timer timer;
  /**
   * Timer period in milliseconds between scheduled ticks.
   */
  static int frameDelay = 45;
  /**
   * Always seven characters. State 803 copies and rebuilds it one character at a time with
   * charAt(0) to charAt(6), so any value stored here must keep that length.
   */
  static String playerName = "       ";
  static int score = 0;
  static String soundSetting = "YES";
  static String musicSetting = "YES";
  /**
   * Highlighted options row, 1 to 5. It wraps at both ends in state 800 and sets the highlight bar
   * position in paint.
   */
  static int optionCursor = 1;
  static int nameEntryMode = 0;
  /**
   * The six best names and scores, highest first. They mirror score records 1 to 6 in scoreStore.
   */
  static String[] topNames;
  static int[] topScores;
  static int nameCursor = 0;
  static char[] nameChars;
  static Random random;
  /**
   * Remaining lives. Set to 3 only when START is pressed on the title. resetGame leaves it alone,
   * so lives carry from round to round.
   */
  static int lives = 3;
  // per sprite: [0] state, [1] image, [2] x, [3] y, [4] anchor, [5] flip,
  // [6] screen fixed, [7] mode, [8..10] mode data
  static int[][] sprites;
  /**
   * Fixed number of rows in the sprite table. newSprite returns -1 once all of them are taken.
   */
  static int maxSprites = 60;
  /**
   * Despite its name this is the highest slot not free, not a count. newSprite recomputes it and
   * drawSprites stops after it.
   */
  static int spriteCount = 0;
  private Image[] iconImages;
  static Image backImage;
  /**
   * Number of 16 px icon rows in the loaded icon strip, its height / 16.
   */
  static int iconRows = 0;
  static Image fontImage;
  /**
   * Size of one glyph cell in fontImage, which holds its glyphs side by side in one row.
   */
  static int charWidth = 8;
  static int charHeight = 8;
  // positions and speeds are fixed point, 1000 per pixel
  static int playerX = 0;
  static int playerY = 0;
  static int playerSprite = 0;
  /**
   * Set to 1 by walking left and 0 by walking right. The player's snowball copies it as its flight
   * direction, where 1 means left.
   */
  static int playerDirection = 0;
  /**
   * Action code of the previous action() call. A change resets walkAnimDelay so the walk frame
   * updates at once.
   */
  static int lastAction = -1;
  static int walkAnimDelay = 0;
  static int logoSprite;
  static int fadeSprite;
  static int explosionSprite;
  static int fallingPackageSprite;
  /**
   * Row-major, mapWidth * mapHeight bytes. mapTiles chooses the icon drawn in each cell, and
   * mapTypes is what tileAt reports for collisions and triggers.
   */
  static byte[] mapTiles;
  static byte[] mapTypes;
  static int mapWidth = 0;
  static int mapHeight = 0;
  /**
   * Map cell shown at the top-left of scrollImage. scrollView derives it from cameraX and cameraY.
   */
  static int camTileX = 0;
  static int camTileY = 0;
  /**
   * Tile position at the last buffer update. scrollView compares it with camTileX/Y to decide when
   * to shift the buffer by one column or row.
   */
  static int lastCamTileX = -1;
  static int lastCamTileY = -1;
  /**
   * One row per round. Column 0 is world * 100 + level and column 1 is the background number.
   * startLevel splits 204 into icons2.png and level4.NOK.
   */
  static int[][] levelTable;
  /**
   * Round index, 0 to 9. It is set to 10 after the last round is finished, and the game-over
   * screen then shows its congratulations text.
   */
  static int round = 0;
  /**
   * Tile type values that tileAt results are compared with.
   */
  static byte tileSpawn = 84;
  static byte tileGround = 82;
  static byte tileWall = 81;
  static byte tileBonus = 86;
  static byte tileNoCheckpoint = 83;
  /**
   * 1 closes the black bars, 2 opens them, 0 draws none. transitionPos is the current bar height.
   */
  static int transition = 0;
  static int transitionPos = 0;
  static int transitionActive = 0;
  static long lastTime;
  static int frameCounter = 0;
  /**
   * Title-screen cycle counter. paint counts it down, shows the top-score table while it is
   * between 1 and 99, and switches the logo by its value.
   */
  static int highscoreTimer = 0;
  /**
   * Top-left of the view in fixed point (1000 per pixel). It is always changed through scrollView,
   * which keeps camTileX/Y and the scroll offsets in step with it.
   */
  static int cameraX = 0;
  static int cameraY = 0;
  static int scrollOffsetX = 0;
  static int scrollOffsetY = 0;
  /**
   * Vertical player speed in fixed point. Negative values move the player up.
   */
  static int jumpSpeed = 0;
  static int jumping = 0;
  /**
   * Level code now held in mapTiles and mapTypes. -1, set by resetGame, forces startLevel to
   * reload.
   */
  static int loadedLevel = -1;
  /**
   * Set when a jump begins and cleared only while standing idle. Holding UP therefore does not
   * start a second jump on landing.
   */
  static int jumpStarted = 0;
  static int falling = 0;
  static int explosionTimer = 0;
  /**
   * Flight state of the one package knocked loose. packageFallY is the fixed-point y, and
   * updateFlight advances it.
   */
  static int packageFalling = 0;
  static int packageFallSpeed = 0;
  static int packageFallY = 0;
  static int deathCounter = 0;
  static int deathPhase = 0;
  /**
   * Hits left before a life is lost. loseLife counts it down from 3 and resets it when a life
   * goes.
   */
  static int energy = 3;
  /**
   * Frames left of blinking immunity after a hit. Counted down in state 20 only while not dying.
   */
  static int invulnerable = 0;
  /**
   * Death countdown. 0 means alive, it counts from 50, and 1 means the death is waiting for the
   * bars to close.
   */
  static int dyingTimer = 0;
  static int deathFrame = 0;
  static int deathFrameDelay = 0;
  /**
   * Player and camera position, in fixed point, saved by saveCheckpoint and restored in state 12
   * after a death.
   */
  static int checkpointX = 0;
  static int checkpointY = 0;
  static int checkpointCamX = 0;
  static int checkpointCamY = 0;
  static int explosionType = 0;
  static int walkState = 0;
  /**
   * -1 outside climbing. updateJump and updateFall only move the player while it is -1.
   */
  static int climbState = -1;
  static int bonusCounter = 0;
  /**
   * Negative values count up through the ROUND n banner at round start. Positive values count down
   * the round-end sequence from 90. The 0 between them is what lets paint detect the end of a
   * round.
   */
  static int roundTimer = 0;
  static int walkSpeed = 0;
  /**
   * Idle ticks left before walkSpeed is dropped to 0.
   */
  static int idleTimer = 5;
  /**
   * 1 while the options screen was opened from a round, so BACK returns to state 20 instead of the
   * title.
   */
  static int pausedFromGame = 0;
  /**
   * Score popup shown in paint. Its x and y are screen positions in fixed point, and it rises for
   * scorePopupTimer frames.
   */
  static int scorePopupTimer = 0;
  static int scorePopupValue = 0;
  static int scorePopupX = 0;
  static int scorePopupY = 0;
  /**
   * Round clock. timeLeft is shown on the HUD, and timeTick counts the ticks until its next
   * decrement.
   */
  static int timeLeft = 0;
  static int timeTick = 0;
  /**
   * Number of the hint box being shown, 0 for none. While it is nonzero the whole round logic in
   * state 20 is skipped.
   */
  static int hintId = 0;
  static int hintTimer = 0;
  /**
   * blinkOn flips every fourth paint and drives the HURRY UP text and the blinking glyph.
   */
  static int blinkTick = 0;
  static int blinkOn = 0;
  /**
   * Jump strength while UP is held (2000 up to 8000). jumpBoost stays 1 until the keys are
   * released mid-jump.
   */
  static int jumpPower = 0;
  static int jumpBoost = 0;
  static int stepCounter = 0;
  static int introPage = 0;
  /**
   * Slots of the six snowflake sprites, created once in state 71.
   */
  static int[] snowflakeSprites;
  /**
   * Nonzero while dropping through a floor. Landing tests are skipped, and the jump ends only when
   * its speed reaches 5000 + fallThrough * 2000.
   */
  static int fallThrough = 0;
  /**
   * Pixels the player may fall this tick. It grows by 1 for each airborne tick.
   */
  static int fallSpeed = 4;
  /**
   * Sprite slots of the three snowballs. startLevel assigns them again for each round.
   */
  static int playerSnowball;
  static int jeffSnowball;
  static int marcySnowball;
  static int jeff;
  static int marcy;
  /**
   * Scratch copies of one kid's entry in kidState. updateSprites loads them before a kid's update
   * and stores them back after it.
   */
  static int kidJumpSpeed;
  static int kidHighJump;
  static int kidFalling;
  static int kidFallSpeed;
  static int kidHasPackage;
  /**
   * Index 0 and 1: jeff's jump speed and high-jump flag. Index 2 and 3: the same for marcy. Index
   * 4 and 5: jeff's falling flag and fall speed. Index 6 and 7: marcy's. Index 8 and 9: whether
   * jeff or marcy carries a package.
   */
  static int[] kidState;
  /**
   * First of four consecutive ice sprite slots. Code reaches the others as iceSprites + 1 to + 3.
   */
  static int iceSprites;
  /**
   * Packages the player holds, and packages still in the level.
   */
  static int packagesCarried = 0;
  static int packagesInLevel = 0;
  static int lastCameraX = 0;
  /**
   * Extra y added to a kid's drawn position in the tick it is stunned.
   */
  static int kidYOffset = 0;
  /**
   * Set when that kid takes a package, so hint 100 can name the kid. Cleared when the hint closes.
   */
  static int jeffStole;
  static int marcyStole;
  /**
   * Frames left to show the no-packages message.
   */
  static int noPackageTimer;
  /**
   * Door tiles not yet served. When it reaches 0, paint starts the end of the round.
   */
  static int housesLeft = 0;
  static int firstDelivery = 0;
  /**
   * Hint to open after the current one closes. Only hint 50 sets it.
   */
  static int nextHint = 0;
  /**
   * Set once hint 14 has been shown. After that, startLevel activates jeff on round 0 as well.
   */
  static int tutorialDone = 0;
  /**
   * Shared animation frames, 0 to 3, for left- and right-rolling big snowballs.
   */
  static int ballFrameLeft = 0;
  static int ballFrameRight = 0;
  static int ballAnimDelay = 0;
  Image arrowImage;
  /**
   * Raw key codes that keyCode is compared with for the left and right soft keys.
   */
  static int softKeyLeft = -6;
  static int softKeyRight = -7;
  private int lastKey = 0;
  /**
   * Index of the player last started by playTrack, or -1. playTrack stops it before starting
   * another.
   */
  int currentTrack = -1;
  /**
   * One MIDI player per sound file. Music and sound effects both play through these.
   */
  static Player[] players;
  static InputStream musicStream;

  /**
   * Order matters here. Music, images and the sprite table must exist before the first scheduled
   * tick runs, so the timer is scheduled last.
   */
  public SantaGameCanvas(main owner)
  {
    midlet = owner;
    setFullScreenMode(true);
    loadMusic();
    iconImages = new Image[2];
    loadImages();
    snowflakeSprites = new int[6];
    kidState = new int[10];
    levelTable = new int[10][2];
    // Ten rounds. For example, row 3 (204, 2) loads icons2.png, level4.NOK and back2.png.
    levelTable[0][0] = 101;
    levelTable[0][1] = 1;
    levelTable[1][0] = 102;
    levelTable[1][1] = 1;
    levelTable[2][0] = 103;
    levelTable[2][1] = 2;
    levelTable[3][0] = 204;
    levelTable[3][1] = 2;
    levelTable[4][0] = 205;
    levelTable[4][1] = 2;
    levelTable[5][0] = 106;
    levelTable[5][1] = 2;
    levelTable[6][0] = 107;
    levelTable[6][1] = 1;
    levelTable[7][0] = 108;
    levelTable[7][1] = 3;
    levelTable[8][0] = 209;
    levelTable[8][1] = 3;
    levelTable[9][0] = 210;
    levelTable[9][1] = 3;
    // Six entries match the six score records, and seven chars match the fixed name length.
    topNames = new String[6];
    topScores = new int[6];
    nameChars = new char[7];
    loadScores();
    random = new Random();
    timer = new Timer();
    timer.schedule(new SantaTickTask(this, owner), 0L, frameDelay);
  }

  /**
   * Only the latest key counts. A new press overwrites the previous code and action, and any
   * release clears both.
   */
  protected void keyPressed(int key)
  {
    setKey(key);
    gameAction = getGameAction(key);
    keyCode = key;
    repaint();
  }

  private void setKey(int key)
  {
    lastKey = key;
    keyCode = lastKey;
  }

  /**
   * Zeroing here means that releasing any key stops input, even while another key is still held.
   */
  protected void keyReleased(int key)
  {
    gameAction = 0;
    keyCode = 0;
    repaint();
  }

  /**
   * Advances the state machine one tick. It ends with repaint and serviceRepaints, so the paint
   * that adds sprites and overlays runs before this method returns.
   */
  public void update()
  {
    lastTime = System.currentTimeMillis();

    switch (state)
    {
    // Runs only on the first tick. It starts the splash fade just below white.
    case 0:
      blinkCounter = 1;
      state = 70;
      paintState = 71;
      fadeR = 250;
      fadeG = 250;
      fadeB = 250;
      break;
    case 10:
      updateSnowFlakes();
      // START begins a new game. It resets lives, score, round and the clock, starts closing the
      // bars and goes to state 300, which loads the intro when the bars meet.
      if (keyCode == softKeyLeft) {
        transition = 1;
        transitionPos = 0;
        state = 300;
        paintState = 300;
        blinkCounter = 0;
        timeLeft = 99;
        round = 0;
        lives = 3;
        score = 0;
        deactivate(logoSprite);
      }
      if (keyCode == softKeyRight) {
        state = 800;
        paintState = 800;
        deactivate(logoSprite);
      }
      // The logo slides down 2 px per tick from y -60 until it reaches y 20, which takes 40 ticks.
      if (spriteY(logoSprite) < 20) {
        setSpritePos(logoSprite, spriteX(logoSprite), spriteY(logoSprite) + 2);
      }
      frameGraphics.setClip(0, 0, screenWidth, 224);
      frameGraphics.drawImage(scrollImage, scrollOffsetX, scrollOffsetY, Graphics.LEFT | Graphics.TOP);
      break;
    // Waits for the closing bars to meet, then frees the intro images, resets round state and
    // loads round `round`. transition 2 reopens the bars, and roundTimer -40 shows the ROUND
    // banner for 40 paints. resetGame leaves score and lives alone, so they carry over.
    case 11:
      if (transitionPos == transitionMid) {
        deactivate(logoSprite);
        images[0] = null;
        images[1] = null;
        System.gc();
        if (musicSetting == "YES") {
          playTrack(0, 0);
        }
        resetGame();
        transition = 2;
        roundTimer = -40;
        state = 20;
        paintState = 20;
        startLevel(round);
        // startLevel only moves the camera, so the whole tile buffer is filled here.
        redrawScreenEdge(0);
      }
      break;
    case 12:
      // With lives left, the player and camera return to the last checkpoint once the screen is
      // black.
      if (transitionPos == transitionMid && lives > 0) {
        playerX = checkpointX;
        playerY = checkpointY;
        cameraX = checkpointCamX;
        cameraY = checkpointCamY;
        // A zero-speed scroll moves nothing. It only recomputes camTileX/Y and the offsets from
        // the restored camera, and the full redraw after it refills the buffer for the new
        // position.
        scrollView(4, 0);
        redrawScreenEdge(0);
        frameGraphics.setClip(0, 0, screenWidth, screenHeight);
        frameGraphics.drawImage(scrollImage, scrollOffsetX, scrollOffsetY, Graphics.LEFT | Graphics.TOP);
        deathCounter = 0;
        dyingTimer = 0;
        transition = 2;
        state = 20;
        paintState = 20;
        break;
      }
      // No lives left: go to the game-over screen and release the level images, icons, map and
      // background before the game-over music starts.
      state = 13;
      paintState = 13;
      images[20] = null;
      images[21] = null;
      images[23] = null;
      images[24] = null;
      images[25] = null;
      images[26] = null;
      images[27] = null;
      images[28] = null;
      images[29] = null;
      images[30] = null;
      images[31] = null;
      images[32] = null;
      images[33] = null;
      images[34] = null;
      images[35] = null;
      images[36] = null;
      iconImages[0] = null;
      iconImages[1] = null;
      mapTiles = null;
      mapTypes = null;
      backImage = null;
      System.gc();
      if (musicSetting == "YES") {
        playTrack(1, 1);
      }
      // Frees every sprite slot from 8 on, keeping the splash, logo and snowflake slots 0 to 7, as
      // resetGame does.
      loopIndex = 8;
      while (loopIndex < maxSprites) {
        clearSprite(loopIndex);
        loopIndex++;
      }
      spriteCount = 8;
      transition = 2;
      break;
    case 13:
      if (keyCode != 0) {
        keyCode = 0;
        gameAction = 0;
        // Beating the sixth score, the lowest one kept, opens name entry instead of returning to
        // the title.
        if (topScores[5] < score) {
          state = 803;
          paintState = 803;
          break;
        }
        paintState = 0;
        // State 72 rebuilds the title. transitionPos is set to closed and transition is still 2
        // from the previous step, so the bars open over the new title.
        state = 72;
        transitionPos = transitionMid;
      }
      break;
    case 14:
      if (keyCode != 0) {
        state = 13;
        paintState = 13;
      }
      break;
    case 20:
      // Nothing in the round moves while paused or while a hint box is open.
      if (pausedFromGame == 0 && hintId == 0) {
        updateSnowFlakes();
        // timeTick counts 40 down to 0, so timeLeft drops once every 41 ticks. When time is up,
        // energy is forced to 1 so that loseLife costs a whole life, and the clock restarts at 50.
        if (timeTick > 0) {
          timeTick--;
        } else {
          timeTick = 40;
          if (timeLeft > 0) {
            timeLeft--;
          } else {
            timeLeft = 50;
            energy = 1;
            loseLife();
          }
        }

        // star key drops a package in front of a house door
        if (keyCode == Canvas.KEY_STAR && tileAt(playerX / 1000, playerY / 1000 + 10) == 90 && hintId != 100) {
          keyCode = 0;
          // Delivering uses one package and one door. packagesInLevel also drops, so it tracks
          // packages not yet delivered.
          if (packagesCarried > 0) {
            if (firstDelivery == 0) {
              firstDelivery = 1;
              hintId = 50;
            }
            packagesCarried--;
            housesLeft--;
            packagesInLevel--;
            // Type 80 replaces the door type, so the same door cannot take a second package. -1
            // leaves the tile image unchanged.
            setTile(playerX / 1000, playerY / 1000 + 10, (byte) -1, (byte) 80);
            // Redraws only the buffer cell at the player's feet. (playerY + 10000) / 16000 is the
            // map row of y + 10 px.
            drawTiles(playerX / 16000 - camTileX, playerX / 16000 - camTileX + 1, (playerY + 10000) / 16000 - camTileY,
                (playerY + 10000) / 16000 - camTileY + 1);
            // A mode 700 present sprite at the door cell, which updateSprites makes blink.
            activate(newSprite(35, playerX / 16000 * 16 + 7, playerY / 16000 * 16 - 5, Graphics.HCENTER | Graphics.TOP, 0, 0,
                700, 0, 0, 0));
            score += 250;
            scorePopupValue = 250;
            scorePopupTimer = 50;
            // The popup's screen position in fixed point, 10 px left of and 15 px above the player
            // relative to the buffer origin. paint lifts it 1.5 px per frame for 50 frames.
            scorePopupX = (spriteX(playerSprite) - camTileX * 16 - 10) * 1000;
            scorePopupY = (spriteY(playerSprite) - camTileY * 16 - 15) * 1000;
            if (soundSetting == "YES") {
              playSfx(4);
            }
          } else {
            noPackageTimer = 10;
            keyCode = 0;
          }
        }

        // showExplosion sets 5. After the decrement the frames shown are 4, 5, 4, 3, 3, and the
        // sprite hides once the timer is 0.
        if (explosionTimer > 0) {
          explosionTimer--;
          if (explosionTimer == 5) {
            setSpriteImage(explosionSprite, 3);
          }
          if (explosionTimer == 4) {
            setSpriteImage(explosionSprite, 4);
          }
          if (explosionTimer == 3) {
            setSpriteImage(explosionSprite, 5);
          }
          if (explosionTimer == 2) {
            setSpriteImage(explosionSprite, 4);
          }
          if (explosionTimer == 1) {
            setSpriteImage(explosionSprite, 3);
          }
        } else {
          deactivate(explosionSprite);
        }

        // While immune and alive, the player sprite flips between shown and hidden on every tick.
        if (invulnerable > 0 && dyingTimer == 0) {
          invulnerable--;
          if (spriteState(playerSprite) == 0) {
            activate(playerSprite);
          } else {
            deactivate(playerSprite);
          }
        }

        // The dying player uses jump image 10 and spins. deathFrame steps through 0 to 3,
        // advancing every second tick.
        if (dyingTimer > 1) {
          dyingTimer--;
          setSpriteImage(playerSprite, 10);
          activate(playerSprite);
          if (deathFrameDelay > 0) {
            deathFrameDelay--;
          } else {
            deathFrameDelay = 1;
            if (deathFrame == 3) {
              deathFrame = 0;
            } else {
              deathFrame++;
            }
          }
          // the death spin: the four quarter turns show as facing right twice, then left twice
          setSpriteFlip(playerSprite, deathFrame / 2);
          // With 10 ticks left, the bars start closing. State 12 takes over once they have met and
          // the timer has reached 1.
          if (dyingTimer == 10) {
            transition = 1;
            transitionPos = 0;
          }
        }

        if (transitionPos == transitionMid && dyingTimer == 1) {
          state = 12;
          setSpriteFlip(playerSprite, 0);
        }

        // thin ice under the player starts breaking
        if (tileAt(playerX / 1000, playerY / 1000 + 25) == 89) {
          // An active ice sprite already tracking this tile blocks a second one. The tile is
          // compared through the stored player position divided by 16000. Otherwise the first
          // inactive one of the four consecutive ice slots starts with counter 20. Setting ice
          // past the end stops the loop after that one.
          int found = 0;
          for (int ice = iceSprites; ice < iceSprites + 4; ice++) {
            if (sprites[ice][0] == 1 && sprites[ice][8] / 16000 == playerX / 16000
                && sprites[ice][9] / 16000 == playerY / 16000) {
              found = 1;
            }
          }
          for (int ice = iceSprites; ice < iceSprites + 4; ice++) {
            if (sprites[ice][0] != 1 && found == 0) {
              sprites[ice][8] = playerX;
              sprites[ice][9] = playerY;
              sprites[ice][10] = 20;
              // Centres the ice on the cell under the feet. For example, playerX 40000 gives 40 /
              // 16 * 16 + 8 = 40.
              setSpritePos(ice, playerX / 1000 / 16 * 16 + 8, (playerY / 1000 + 25) / 16 * 16 + 8);
              setSpriteImage(ice, 32);
              activate(ice);
              ice = iceSprites + 4;
            }
          }
        }

        // Checks both kid snowballs as two consecutive slots. startLevel allocates marcySnowball
        // directly after jeffSnowball. The hit box spans 10 px on either side and from the sprite
        // top to 27 px below it. A hit costs energy and knocks one carried package loose as a
        // flying mode 40 sprite.
        loopIndex = jeffSnowball;
        while (loopIndex < jeffSnowball + 2) {
          if (spriteX(loopIndex) > spriteX(playerSprite) - 10 && spriteX(loopIndex) < spriteX(playerSprite) + 10
              && spriteY(loopIndex) > spriteY(playerSprite) && spriteY(loopIndex) < spriteY(playerSprite) + 27
              && invulnerable == 0 && spriteState(loopIndex) != 0) {
            deactivate(loopIndex);
            loseLife();
            if (packagesCarried > 0) {
              packagesCarried--;
              fallingPackageSprite = newSprite(17, spriteX(playerSprite), spriteY(playerSprite) + 20,
                  Graphics.HCENTER | Graphics.VCENTER, 0, 0, 40, 0, 0, 0);
              packageFalling = 1;
              // The package starts moving up at 4 px per tick. updateFlight then pulls it down.
              packageFallSpeed = -4000;
              packageFallY = spriteY(playerSprite) * 1000;
              setSpritePos(fallingPackageSprite, spriteX(playerSprite), packageFallY / 1000);
              activate(fallingPackageSprite);
            }
          }
          loopIndex++;
        }

        updateFlight();

        // Type 116 at the feet opens a hint. Its number is the type of the cell 10 px higher minus
        // 90, so type 101 gives hint 11. Only 11 to 16 count, and their trigger tile becomes type
        // 80 so each hint shows once.
        if (tileAt(playerX / 1000, playerY / 1000 + 10) == 116 && dyingTimer == 0) {
          hintId = tileAt(playerX / 1000, playerY / 1000) - 100 + 10;
          if (hintId >= 11 && hintId <= 16) {
            setTile(playerX / 1000, playerY / 1000 + 10, (byte) -1, (byte) 80);
          } else {
            hintId = 0;
          }
        }
        // A bonus tile is cleared, both its image and its type, then scored and redrawn in the
        // buffer.
        if (tileAt(playerX / 1000, playerY / 1000 + 10) == tileBonus && dyingTimer == 0) {
          setTile(playerX / 1000, playerY / 1000 + 10, (byte) 0, (byte) 80);
          score += 75;
          scorePopupValue = 75;
          scorePopupTimer = 50;
          scorePopupX = (spriteX(playerSprite) - camTileX * 16 - 10) * 1000;
          scorePopupY = (spriteY(playerSprite) - camTileY * 16 - 15) * 1000;
          if (soundSetting == "YES") {
            playSfx(2);
          }
          drawTiles(playerX / 16000 - camTileX, playerX / 16000 - camTileX + 1, (playerY + 10000) / 16000 - camTileY,
              (playerY + 10000) / 16000 - camTileY + 1);
        }

        if (dyingTimer == 0) {
          // Walking is blocked by tileWall or tileGround 10 px ahead, and within 32 px of either map
          // end.
          if (gameAction == Canvas.RIGHT && tileAt(playerX / 1000 + 10, playerY / 1000 + 10) != tileWall
              && tileAt(playerX / 1000 + 10, playerY / 1000 + 10) != tileGround && playerX / 1000 < mapWidth * 16 - 32) {
            action(6);
          }
          if (gameAction == Canvas.LEFT && tileAt(playerX / 1000 - 10, playerY / 1000 + 10) != tileWall
              && tileAt(playerX / 1000 - 10, playerY / 1000 + 10) != tileGround && playerX / 1000 > 32) {
            action(4);
          }
          // Holding UP during a jump raises jumpPower by 1000 per tick up to 8000. From a 2000
          // start the player rises 1, 2, 3 px and so on, up to 7 px per tick by the seventh tick,
          // before gravity takes over.
          if (gameAction == Canvas.UP && jumping == 1 && jumpPower < 8000 && jumpBoost == 1) {
            jumpPower += 1000;
            jumpSpeed = jumpPower * -1;
            jumpBoost = 1;
          }
          if (gameAction == Canvas.UP && jumping != 1 && jumpStarted == 0) {
            jumpStarted = 1;
            jumpBoost = 1;
            walkSpeed = 0;
            jumpPower = 2000;
            action(2);
          }
          // DOWN drops through the floor. It works only while standing on the ground and only in
          // map rows above 10 (playerY / 16000 < 10).
          if (gameAction == Canvas.DOWN && jumping == 0 && fallThrough == 0 && playerY / 16000 < 10 && falling == 0) {
            fallThrough = 1;
            action(8);
          }
          // One player snowball at a time. It starts 10 px below the sprite top with a vertical
          // speed of 500 and the player's direction.
          if (gameAction == Canvas.FIRE && spriteState(playerSnowball) == 0) {
            setSpritePos(playerSnowball, spriteX(playerSprite), spriteY(playerSprite) + 10);
            sprites[playerSnowball][8] = playerDirection;
            sprites[playerSnowball][9] = 500;
            activate(playerSnowball);
            setSpriteImage(playerSprite, 11);
          }
        }

        // Jump is handled before fall. updateFall only moves the player once updateJump has
        // cleared jumping.
        updateJump();
        updateFall();

        // Standing idle resets the jump latch, the walk state and the sprite image to the standing
        // frame 6.
        if (gameAction == 0 && keyCode == 0 && jumping == 0 && falling == 0 && dyingTimer == 0) {
          jumpStarted = 0;
          walkState = 0;
          lastAction = 0;
          setSpriteImage(playerSprite, 6);
          // walkSpeed survives 6 idle ticks, so pressing again quickly keeps the momentum.
          if (idleTimer > 0) {
            idleTimer--;
          } else {
            idleTimer = 5;
            walkSpeed = 0;
          }
          if (playerDirection == 6) {
            setSpriteFlip(playerSprite, 0);
          }
          if (playerDirection == 4) {
            setSpriteFlip(playerSprite, 1);
          }
        }

        // Releasing the keys mid-jump ends the boost for the rest of this jump.
        if (gameAction == 0 && keyCode == 0 && jumping == 1) {
          jumpBoost = 0;
        }
        setSpritePos(playerSprite, playerX / 1000, playerY / 1000);
        if (invulnerable == 0) {
          activate(playerSprite);
        }

        // Blits the tile buffer shifted by the sub-tile offset. paint then draws the sprites and
        // the HUD on top of it.
        frameGraphics.setClip(0, 0, screenWidth, 224);
        frameGraphics.drawImage(scrollImage, scrollOffsetX, scrollOffsetY, Graphics.LEFT | Graphics.TOP);

        // Other sprites freeze while a hint is open or has just been triggered this tick.
        if (hintId == 0) {
          updateSprites();
        }
      }
      break;
    case 70:
      // fadeR starts at 250 and steps down by 25, so 10 ticks of full-screen fill reach black.
      if (fadeR > 0) {
        fadeR -= 25;
        fadeG -= 25;
        fadeB -= 25;
        frameGraphics.setColor(fadeR, fadeG, fadeB);
        frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
        break;
      }
      state = 71;
      paintState = 71;
      // The splash image in images[0] is centred and shown as the fade sprite.
      setSpritePos(fadeSprite, (screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2);
      activate(fadeSprite);
      break;
    case 71:
      // Lightens an 81 by 13 box at the splash position back up over 10 ticks, with the splash
      // sprite drawn over it.
      if (fadeR < 250) {
        fadeR += 25;
        fadeG += 25;
        fadeB += 25;
        frameGraphics.setColor(fadeR, fadeR, fadeR);
        frameGraphics.fillRect((screenWidth - images[0].getWidth()) / 2, (screenHeight - images[0].getHeight()) / 2, 81, 13);
        blinkCounter = 50;
        break;
      }
      // After the fade the splash image is dropped. The six snowflakes then take slots 2 to 7,
      // since the fade and logo sprites hold 0 and 1, and music track 0 starts.
      deactivate(fadeSprite);
      images[0] = null;
      System.gc();
      state = 72;
      paintState = 0;
      snowflakeSprites[0] = newSprite(12, 10, screenHeight + 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, 0, 0, 0, 0);
      snowflakeSprites[1] = newSprite(13, 30, screenHeight + 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, 0, 0, 0, 0);
      snowflakeSprites[2] = newSprite(12, 45, screenHeight + 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, 0, 0, 0, 0);
      snowflakeSprites[3] = newSprite(14, 70, screenHeight + 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, 0, 0, 0, 0);
      snowflakeSprites[4] = newSprite(13, 90, screenHeight + 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, 0, 0, 0, 0);
      snowflakeSprites[5] = newSprite(12, 110, screenHeight + 10, Graphics.HCENTER | Graphics.VCENTER, 0, 1, 0, 0, 0, 0);
      playTrack(0, 1);
      break;
    case 72:
      // Builds the title scene. It resets round state, loads the title map level0 with icon set 1
      // and background 0, then fills the whole buffer.
      deactivate(logoSprite);
      images[0] = null;
      System.gc();
      resetGame();
      firstDelivery = 0;
      tutorialDone = 0;
      loadIcons("icons1");
      loadLevelData("level0.NOK");
      loadBackground(0);
      redrawScreenEdge(0);
      try
      {
        // If this load fails, images[0] stays null and the getWidth call below throws.
        images[0] = Image.createImage("/logo.png");
      }
      catch (Exception ex) {}
      state = 10;
      paintState = 10;
      // The logo starts 60 px above the screen and slides in while in state 10.
      setSpritePos(logoSprite, (screenWidth - images[0].getWidth()) / 2, -60);
      activate(logoSprite);
      blinkCounter = 10;
      // Starts the title cycle at 200, which gives about 90 paints of logo before the top-score
      // table appears.
      highscoreTimer = 200;
      break;
    case 300:
      // When the bars have met, the logo images are swapped for the two intro images, and the bars
      // reopen on intro page 0.
      if (transitionPos == transitionMid) {
        state = 301;
        paintState = 301;
        images[0] = null;
        images[1] = null;
        System.gc();
        try {
          images[0] = Image.createImage("/elk.png");
          images[1] = Image.createImage("/eyes.png");
        } catch (Exception ex) {}
        introPage = 0;
        transition = 2;
      }
      break;
    case 301:
      // The intro pages and their keys are handled in paint case 301. Here only the snowflakes and
      // the backdrop are updated.
      updateSnowFlakes();
      frameGraphics.setClip(0, 0, screenWidth, 224);
      frameGraphics.drawImage(scrollImage, scrollOffsetX, scrollOffsetY, Graphics.LEFT | Graphics.TOP);
      break;
    case 800:
      // The cursor wraps within 1-5. The action is cleared, so a held key moves it one step.
      if (gameAction == Canvas.DOWN) {
        if (optionCursor == 5) {
          optionCursor = 1;
        } else {
          optionCursor++;
        }
        gameAction = 0;
      }
      if (gameAction == Canvas.UP) {
        if (optionCursor == 1) {
          optionCursor = 5;
        } else {
          optionCursor--;
        }
        gameAction = 0;
      }
      // FIRE or the left soft key acts on the highlighted row. The settings are kept as the
      // literals "YES" and "NO", so the identity tests with == match.
      if (keyCode == softKeyLeft || gameAction == Canvas.FIRE) {
        if (optionCursor == 1) {
          if (soundSetting == "YES") {
            soundSetting = "NO";
          } else {
            soundSetting = "YES";
          }
        }
        if (optionCursor == 2) {
          // Turning music off stops player 0. Turning it on plays track 0 once through playSfx.
          if (musicSetting == "YES") {
            musicSetting = "NO";
            try {
              players[0].stop();
            } catch (Exception e) {}
          } else {
            musicSetting = "YES";
            playSfx(0);
          }
        }
        if (optionCursor == 3) {
          paintState = 802;
          state = 801;
        }
        if (optionCursor == 4) {
          paintState = 0;
          state = 900;
        }
        // BACK resumes the round if it was paused, or returns to the title.
        if (optionCursor == 5) {
          keyCode = 0;
          gameAction = 0;
          if (pausedFromGame == 1) {
            state = 20;
            paintState = 20;
            pausedFromGame = 0;
          } else {
            // The logo is restored only while the title cycle is in the range where paint shows
            // it.
            if (highscoreTimer > 100 && highscoreTimer < 290) {
              activate(logoSprite);
            }
            paintState = 10;
            state = 10;
          }
        }
        gameAction = 0;
        keyCode = 0;
      }
      updateSnowFlakes();
      frameGraphics.setClip(0, 0, screenWidth, 224);
      frameGraphics.drawImage(scrollImage, scrollOffsetX, scrollOffsetY, Graphics.LEFT | Graphics.TOP);
      break;
    case 801:
      // Any key leaves the credits and returns to the options list.
      if (keyCode != 0) {
        paintState = 800;
        state = 800;
        gameAction = 0;
        keyCode = 0;
      }
      updateSnowFlakes();
      frameGraphics.setClip(0, 0, screenWidth, 224);
      frameGraphics.drawImage(scrollImage, scrollOffsetX, scrollOffsetY, Graphics.LEFT | Graphics.TOP);
      break;
    case 803:
      {
        // Copies the seven name characters so that the one at nameCursor can be changed. The
        // cursor is kept between 0 and 6.
        nameChars[0] = playerName.charAt(0);
        nameChars[1] = playerName.charAt(1);
        nameChars[2] = playerName.charAt(2);
        nameChars[3] = playerName.charAt(3);
        nameChars[4] = playerName.charAt(4);
        nameChars[5] = playerName.charAt(5);
        nameChars[6] = playerName.charAt(6);
        int letter = nameChars[nameCursor];
        if (gameAction == Canvas.LEFT && nameCursor != 0) {
          nameCursor--;
        }
        if (gameAction == Canvas.RIGHT && nameCursor != 6) {
          nameCursor++;
        }
        // cycles 0-9 and A-Z
        if (gameAction == Canvas.DOWN) {
          // Works on ASCII codes. '9' (57) jumps to 64, so the increment gives 'A'. 'Z' (90) wraps
          // to '0' (48). UP runs the same cycle backwards.
          if (letter == 57) {
            letter = 64;
          }
          if (letter < 90) {
            letter++;
          } else {
            letter = 48;
          }
          nameChars[nameCursor] = (char) letter;
        }
        if (gameAction == Canvas.UP) {
          if (letter == 65) {
            letter = 58;
          }
          if (letter > 48) {
            letter--;
          } else {
            letter = 90;
          }
          nameChars[nameCursor] = (char) letter;
        }
        // cleared, so a held key moves the cursor or the letter one step
        gameAction = 0;
        // The left soft key saves the score. The table is reloaded from the store, and the title
        // is rebuilt behind opening bars.
        if (keyCode == softKeyLeft) {
          saveHighScore();
          nameEntryMode = 0;
          readScores();
          paintState = 0;
          state = 72;
          transitionPos = transitionMid;
          keyCode = 0;
          gameAction = 0;
          fadeR = 255;
        }
        // Rebuilds the name from the seven characters, so the next paint shows the change.
        playerName = "" + nameChars[0] + nameChars[1] + nameChars[2] + nameChars[3] + nameChars[4] + nameChars[5]
            + nameChars[6];
        break;
      }
    case 900:
      // Hands the exit to the MIDlet.
      midlet.shutdown();
      break;
    default:
      break;
    }

    // repaint plus serviceRepaints makes paint run now, after this tick's frame drawing.
    repaint();
    serviceRepaints();
  }

  /**
   * Draws the sprites into frameGraphics first, then the overlay for paintState, the transition
   * bars and the round-end sequence. Last, it copies frameImage to g, which is used only for that
   * copy. Some input is also handled here: intro page turns, hint dismissal and the pause key.
   */
  public void paint(Graphics g)
  {
    drawSprites(frameGraphics);
    // blinkTick runs 3 down to 0, so blinkOn flips every fourth paint.
    if (blinkTick > 0) {
      blinkTick--;
    } else {
      blinkTick = 3;
      if (blinkOn == 0) {
        blinkOn = 1;
      } else {
        blinkOn = 0;
      }
    }
    switch (paintState)
    {
    case 10:
      drawText(frameGraphics, "c SNOWSOFT", screenWidth / 2, screenHeight - 30, 3);
      // START shows for 5 paints, then stays hidden for 5.
      if (blinkCounter > 5) {
        blinkCounter--;
        drawText(frameGraphics, "START", 3, screenHeight - 11, 0);
      } else if (blinkCounter > 0) {
        blinkCounter--;
      } else {
        blinkCounter = 10;
      }
      drawText(frameGraphics, "OPTIONS", screenWidth - 60, screenHeight - 11, 0);
      // Title cycle from 200: the logo shows until 110. From 109 to 100 nothing extra is drawn.
      // From 99 to 1 the table is drawn. At 0 the timer jumps to 300, the logo stays hidden until
      // the count drops below 290, then shows again down to 110. The table only counts down while
      // the bars are fully open.
      if (highscoreTimer > 0 && highscoreTimer < 100 && transitionPos == 0) {
        highscoreTimer--;
        drawText(frameGraphics, "TOP SANTAS", 88, 40, 3);
        for (int rank = 0; rank < 6; rank++) {
          drawText(frameGraphics, " 0" + (rank + 1) + " " + topNames[rank], 10, 60 + rank * 15, 0);
          drawText(frameGraphics, "" + topScores[rank], 150, 60 + rank * 15, 1);
          if (highscoreTimer == 0) {
            highscoreTimer = 300;
          }
        }
      } else {
        highscoreTimer--;
      }
      if (highscoreTimer < 110) {
        deactivate(logoSprite);
        break;
      }
      if (highscoreTimer < 290) {
        activate(logoSprite);
      }
      break;
    case 13:
      frameGraphics.setColor(0xb60900);
      frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // Round 10 is set only after the last round is finished, so the same screen says
      // congratulations instead of game over.
      if (round != 10) {
        drawText(frameGraphics, "GAME OVER", screenWidth / 2, 40, 3);
      } else {
        drawText(frameGraphics, "CONGRATULATIONS", screenWidth / 2, 40, 3);
      }
      if (score > 0) {
        drawText(frameGraphics, "YOUR SCORE", screenWidth / 2, 60, 3);
        drawText(frameGraphics, "" + score, screenWidth / 2, 70, 3);
      }
      // Announces a new top score when the score beats the lowest of the six kept entries.
      if (topScores[5] < score) {
        drawText(frameGraphics, "NEW TOP SCORE", screenWidth / 2, 80, 3);
      }
      drawText(frameGraphics, "HIT ANY KEY", screenWidth / 2, 100, 3);
      break;
    case 14:
      frameGraphics.setColor(0xb60900);
      frameGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
      frameGraphics.setColor(0xc23d8b);
      frameGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 4, 10, 10);
      drawText(frameGraphics, "SANTA YOU ARE", 64, 15, 3);
      drawText(frameGraphics, "GREAT... ", 64, 30, 3);
      drawText(frameGraphics, "YOU HAVE FOUND", 64, 40, 3);
      drawText(frameGraphics, "ALL PACKAGES", 64, 50, 3);
      drawText(frameGraphics, "THE GAME IS OVER", 64, 60, 3);
      drawText(frameGraphics, "NOW. WE WISH YOU", 64, 70, 3);
      drawText(frameGraphics, "A MERRY XMAS AND", 64, 80, 3);
      drawText(frameGraphics, "A HAPPY NEW YEAR", 64, 90, 3);
      drawText(frameGraphics, "", 64, 100, 3);
      drawText(frameGraphics, "HIT ANY KEY", 64, 115, 3);
      break;
    case 20:
      if (pausedFromGame == 0) {
        // The round ends once every door has been served. It waits for roundTimer to reach 0,
        // which means the opening banner's -40 count has finished.
        if (housesLeft == 0 && roundTimer == 0) {
          roundTimer = 90;
          transitionPos = 0;
          transition = 1;
        }
        if (noPackageTimer > 0) {
          noPackageTimer--;
          drawText(frameGraphics, "YOU DONT HAVE", screenWidth / 2, 60, 3);
          drawText(frameGraphics, "ANY PACKAGES", screenWidth / 2, 70, 3);
        }
        // ROUND banner, shown while roundTimer climbs from -40 to 0.
        if (roundTimer < 0) {
          frameGraphics.setColor(0xb60900);
          frameGraphics.fillRoundRect(15, 50, screenWidth - 30, screenHeight - 190, 10, 10);
          frameGraphics.setColor(0xffd800);
          frameGraphics.drawRoundRect(15, 50, screenWidth - 30, screenHeight - 190, 10, 10);
          roundTimer++;
          drawText(frameGraphics, "ROUND " + (round + 1), screenWidth / 2, 60, 3);
        }
        if (timeLeft < 10 && blinkOn == 1) {
          drawText(frameGraphics, "HURRY UP", screenWidth / 2, 15, 3);
        }
        // HUD: score right-aligned at the top right, lives and clock icons with their numbers at
        // the top, and packages held at the bottom left.
        drawText(frameGraphics, "" + score, screenWidth - 10, 3, 1);
        frameGraphics.drawImage(images[2], 1, 2, Graphics.LEFT | Graphics.TOP);
        drawText(frameGraphics, "" + lives, 20, 3, 0);
        frameGraphics.drawImage(images[16], screenWidth / 2 - 21, 2, Graphics.LEFT | Graphics.TOP);
        drawText(frameGraphics, "" + timeLeft, screenWidth / 2 - 10, 3, 0);
        frameGraphics.drawImage(images[17], 1, screenHeight - images[17].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        drawText(frameGraphics, "" + packagesCarried, 20, screenHeight - 13, 1);
        // The popup rises 1.5 px per paint. Its fixed-point y is divided down to pixels when
        // drawn.
        if (scorePopupTimer > 0 && scorePopupValue > 0) {
          scorePopupTimer--;
          scorePopupY -= 1500;
          drawText(frameGraphics, "" + scorePopupValue, scorePopupX / 1000, scorePopupY / 1000, 0);
        }
        if (hintId > 0) {
          frameGraphics.setColor(0xb60900);
          frameGraphics.fillRoundRect(2, 2, screenWidth - 4, screenHeight - 100, 10, 10);
          frameGraphics.setColor(0xffd800);
          frameGraphics.drawRoundRect(2, 2, screenWidth - 4, screenHeight - 100, 10, 10);
          // nextHint is cleared on every paint. Only hint 50 sets it, so closing 50 opens 51.
          nextHint = 0;
          switch (hintId) {
          case 11:
            frameGraphics.drawImage(images[17], screenWidth / 2, 16, Graphics.HCENTER | Graphics.VCENTER);
            drawText(frameGraphics, "PICK UP THE", screenWidth / 2, 35, 3);
            drawText(frameGraphics, "XMAS PACKAGE.", screenWidth / 2, 45, 3);
            drawText(frameGraphics, "AND BRING IT", screenWidth / 2, 55, 3);
            drawText(frameGraphics, "TO THE DOOR", screenWidth / 2, 65, 3);
            drawText(frameGraphics, "OF A HOUSE.", screenWidth / 2, 75, 3);
            drawText(frameGraphics, "PRESS FIRE KEY", screenWidth / 2, 110, 3);
            break;
          case 12:
            frameGraphics.drawImage(images[17], screenWidth / 2, 16, Graphics.HCENTER | Graphics.VCENTER);
            drawText(frameGraphics, "STAY IN FRONT", screenWidth / 2, 35, 3);
            drawText(frameGraphics, "OF THE DOOR", screenWidth / 2, 45, 3);
            drawText(frameGraphics, "OF THE HOUSE", screenWidth / 2, 55, 3);
            drawText(frameGraphics, "AND PRESS STAR", screenWidth / 2, 65, 3);
            drawText(frameGraphics, "KEY TO DROP", screenWidth / 2, 75, 3);
            drawText(frameGraphics, "THE PRESENT.", screenWidth / 2, 85, 3);
            drawText(frameGraphics, "PRESS FIRE KEY", screenWidth / 2, 110, 3);
            break;
          case 13:
            drawText(frameGraphics, "PRESS UP AND", screenWidth / 2, 35, 3);
            drawText(frameGraphics, "DOWN TO JUMP", screenWidth / 2, 45, 3);
            drawText(frameGraphics, "TO HIGHER OR", screenWidth / 2, 55, 3);
            drawText(frameGraphics, "LOWER LEVELS.", screenWidth / 2, 65, 3);
            drawText(frameGraphics, "PRESS FIRE KEY", screenWidth / 2, 110, 3);
            break;
          case 14:
            drawText(frameGraphics, "PRESS FIRE", screenWidth / 2, 25, 3);
            drawText(frameGraphics, "TO THROW", screenWidth / 2, 35, 3);
            drawText(frameGraphics, "A SNOWBALL.", screenWidth / 2, 45, 3);
            drawText(frameGraphics, "TRY TO THROW", screenWidth / 2, 55, 3);
            drawText(frameGraphics, "A SNOWBALL AT", screenWidth / 2, 65, 3);
            drawText(frameGraphics, "JEFF NOW...", screenWidth / 2, 75, 3);
            drawText(frameGraphics, "PRESS FIRE KEY", screenWidth / 2, 110, 3);
            // Showing hint 14 activates jeff. startLevel leaves him inactive on round 0 until this
            // has happened.
            tutorialDone = 1;
            setSpriteImage(jeff, 24);
            setSpriteFlip(jeff, 1);
            activate(jeff);
            break;
          case 50:
            drawText(frameGraphics, "GREAT!", screenWidth / 2, 35, 3);
            drawText(frameGraphics, "NOW LOOK FOR", screenWidth / 2, 45, 3);
            drawText(frameGraphics, "ALL PRESENTS", screenWidth / 2, 55, 3);
            drawText(frameGraphics, "AND BRING THEM", screenWidth / 2, 65, 3);
            drawText(frameGraphics, "TO ALL HOUSES.", screenWidth / 2, 75, 3);
            drawText(frameGraphics, "PRESS FIRE KEY", screenWidth / 2, 110, 3);
            nextHint = 51;
            break;
          case 51:
            drawText(frameGraphics, "BUT BE CAREFULL", screenWidth / 2, 15, 3);
            drawText(frameGraphics, "JEFF AND MARCY", screenWidth / 2, 25, 3);
            drawText(frameGraphics, "WILL ALSO TAKE", screenWidth / 2, 35, 3);
            drawText(frameGraphics, "THE PACKAGES.", screenWidth / 2, 45, 3);
            drawText(frameGraphics, "THROW SNOWBALLS", screenWidth / 2, 55, 3);
            drawText(frameGraphics, "AT THEM TO GET", screenWidth / 2, 65, 3);
            drawText(frameGraphics, "THE STOLEN", screenWidth / 2, 75, 3);
            drawText(frameGraphics, "PACKAGES BACK.", screenWidth / 2, 85, 3);
            drawText(frameGraphics, "PRESS FIRE KEY", screenWidth / 2, 110, 3);
            break;
          case 100:
            {
              String kidName = "";
              if (jeffStole == 1) {
                frameGraphics.drawImage(images[20], screenWidth / 2, 16, Graphics.HCENTER | Graphics.VCENTER);
                kidName = "JEFF";
              }
              if (marcyStole == 1) {
                kidName = "MARCY";
                frameGraphics.drawImage(images[26], screenWidth / 2, 16, Graphics.HCENTER | Graphics.VCENTER);
              }
              drawText(frameGraphics, "THE KID " + kidName, screenWidth / 2, 35, 3);
              drawText(frameGraphics, "HAS STOLEN A", screenWidth / 2, 45, 3);
              drawText(frameGraphics, "PACKAGE. FIND", screenWidth / 2, 55, 3);
              drawText(frameGraphics, "IT AND THROW", screenWidth / 2, 65, 3);
              drawText(frameGraphics, "SNOWBALLS AT", screenWidth / 2, 75, 3);
              drawText(frameGraphics, "" + kidName + " TO GET", screenWidth / 2, 85, 3);
              drawText(frameGraphics, "THE PACKAGE BACK", screenWidth / 2, 95, 3);
              drawText(frameGraphics, "PRESS FIRE KEY", screenWidth / 2, 110, 3);
              break;
            }
          default:
            break;
          }
          // FIRE, or the bars having closed, dismisses the hint. The pending chained hint takes
          // its place, and both stolen flags are cleared.
          if (gameAction == Canvas.FIRE || transitionPos == transitionMid) {
            hintId = 0;
            if (nextHint > 0) {
              hintId = nextHint;
            }
            gameAction = 0;
            jeffStole = 0;
            marcyStole = 0;
          }
        }
        // The pause arrow is drawn next to the right soft key only while no hint box covers the
        // screen.
        if (hintId == 0) {
          frameGraphics.drawImage(arrowImage, screenWidth - 2, screenHeight - 7, Graphics.RIGHT | Graphics.TOP);
        }
      }
      break;
    case 301:
      frameGraphics.setColor(0xb60900);
      frameGraphics.fillRoundRect(2, 41, screenWidth - 4, screenHeight - 130, 10, 10);
      frameGraphics.setColor(0xffda2e);
      frameGraphics.drawRoundRect(2, 41, screenWidth - 4, screenHeight - 130, 10, 10);
      frameGraphics.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
      // >>> 1 makes the random value non-negative, so % 500 gives 0 to 499. Values below 400 draw
      // the eyes, which shows them on about 80 percent of paints.
      if ((random.nextInt() >>> 1) % 500 < 400) {
        frameGraphics.drawImage(images[1], 25, 10, Graphics.LEFT | Graphics.TOP);
      }
      if (blinkOn == 1) {
        drawText(frameGraphics, "d", screenWidth / 2, 115, 3);
      }
      // After each page turn, 10 paints pass with no text or input. keyCode is zeroed at the end
      // of every intro paint, so one press cannot skip several pages.
      if (blinkCounter > 0) {
        blinkCounter--;
      } else {
        switch (introPage) {
        case 0:
          drawText(frameGraphics, "DEAR SANTA...", screenWidth / 2, 50, 3);
          drawText(frameGraphics, "WE ARE IN", screenWidth / 2, 60, 3);
          drawText(frameGraphics, "BIG TROUBLE.", screenWidth / 2, 70, 3);
          drawText(frameGraphics, "I HAVE LOST ALL", screenWidth / 2, 80, 3);
          drawText(frameGraphics, "XMAS PACKAGES.", screenWidth / 2, 90, 3);
          drawText(frameGraphics, "NOW WE MUST", screenWidth / 2, 100, 3);
          if (keyCode != 0) {
            introPage++;
            blinkCounter = 10;
          }
          break;
        case 1:
          drawText(frameGraphics, "COLLECT ALL", screenWidth / 2, 50, 3);
          drawText(frameGraphics, "XMAS PACKAGES", screenWidth / 2, 60, 3);
          drawText(frameGraphics, "BEFOR THE TWO", screenWidth / 2, 70, 3);
          drawText(frameGraphics, "KIDS JEFF AND", screenWidth / 2, 80, 3);
          drawText(frameGraphics, "MARCY WILL DO", screenWidth / 2, 90, 3);
          drawText(frameGraphics, "IT...", screenWidth / 2, 100, 3);
          if (keyCode != 0) {
            introPage++;
            blinkCounter = 10;
          }
          break;
        case 2:
          drawText(frameGraphics, "PLEASE LOOK", screenWidth / 2, 50, 3);
          drawText(frameGraphics, "FOR THE SNOWMAN", screenWidth / 2, 60, 3);
          drawText(frameGraphics, "HE HAS SOME", screenWidth / 2, 70, 3);
          drawText(frameGraphics, "GOOD HINTS HOW", screenWidth / 2, 80, 3);
          drawText(frameGraphics, "TO PLAY THE", screenWidth / 2, 90, 3);
          drawText(frameGraphics, "GAME...", screenWidth / 2, 100, 3);
          if (keyCode != 0) {
            introPage++;
            blinkCounter = 10;
          }
          break;
        // A key on the last page starts closing the bars and hands over to state 11, which loads
        // round 0.
        case 3:
          drawText(frameGraphics, "GOOD LUCK NOW", screenWidth / 2, 70, 3);
          if (keyCode != 0) {
            state = 11;
            paintState = 0;
            transition = 1;
            transitionPos = 0;
          }
          break;
        default:
          break;
        }
      }
      keyCode = 0;
      break;
    case 800:
      frameGraphics.setColor(0xb60900);
      // Highlight bar behind the row at 40 + 10 * cursor. Cursor 1 puts it at y 49, just behind
      // the sounds row drawn at 50.
      frameGraphics.fillRect(27, 39 + optionCursor * 10, 122, 10);
      drawText(frameGraphics, "GAME OPTIONS", screenWidth / 2, 30, 3);
      drawText(frameGraphics, "PLAY SOUNDS " + soundSetting, screenWidth / 2, 50, 3);
      drawText(frameGraphics, "PLAY MUSIC " + musicSetting, screenWidth / 2, 60, 3);
      drawText(frameGraphics, "CREDITS", screenWidth / 2, 70, 3);
      drawText(frameGraphics, "QUIT GAME", screenWidth / 2, 80, 3);
      drawText(frameGraphics, "BACK", screenWidth / 2, 90, 3);
      break;
    case 802:
      drawText(frameGraphics, "CREDITS", screenWidth / 2, 10, 3);
      drawText(frameGraphics, "CODE BY RUPERT", screenWidth / 2, 30, 3);
      drawText(frameGraphics, "MUSIC BY KLANG", screenWidth / 2, 40, 3);
      drawText(frameGraphics, "GFX BY JONAS", screenWidth / 2, 50, 3);
      drawText(frameGraphics, "TITEL BY PIET", screenWidth / 2, 60, 3);
      drawText(frameGraphics, "SPRITES GRETA", screenWidth / 2, 70, 3);
      drawText(frameGraphics, "c SNOWSOFT", screenWidth / 2, 80, 3);
      drawText(frameGraphics, "WWW.SNOWSOFT.EXAMPLE", screenWidth / 2, 90, 3);
      if (blinkOn == 1) {
        drawText(frameGraphics, "d", screenWidth / 2, 115, 3);
      }
      break;
    case 803:
      frameGraphics.setColor(0xb60900);
      frameGraphics.fillRect(0, 0, screenWidth, screenHeight);
      drawText(frameGraphics, "NEW HIGHSCORE", screenWidth / 2, 40, 3);
      drawText(frameGraphics, "YOUR SCORE IS", screenWidth / 2, 60, 3);
      drawText(frameGraphics, "" + score, screenWidth / 2, 70, 3);
      drawText(frameGraphics, "ENTER YOUR NAME", screenWidth / 2, 90, 3);
      drawText(frameGraphics, "SAVE SCORE", 2, 195, 0);
      frameGraphics.setColor(255, 255, 255);
      // Cursor box around the character being edited. Characters are 8 px apart starting at x 64,
      // so the box begins 1 px before each one.
      frameGraphics.drawRect(63 + nameCursor * 8, 99, 9, 9);
      drawText(frameGraphics, "" + playerName.charAt(0), 64, 100, 0);
      drawText(frameGraphics, "" + playerName.charAt(1), 64 + 8, 100, 0);
      drawText(frameGraphics, "" + playerName.charAt(2), 64 + 16, 100, 0);
      drawText(frameGraphics, "" + playerName.charAt(3), 64 + 24, 100, 0);
      drawText(frameGraphics, "" + playerName.charAt(4), 64 + 32, 100, 0);
      drawText(frameGraphics, "" + playerName.charAt(5), 64 + 40, 100, 0);
      drawText(frameGraphics, "" + playerName.charAt(6), 64 + 48, 100, 0);
      break;
    default:
      break;
    }

    // black bars closing (1) or opening (2) the screen
    if (transition == 1) {
      // Bars grow 4 px per paint from the top and the bottom. With transitionMid at 112 they meet
      // after 28 paints. transitionActive is 1 while they move.
      if (transitionPos < transitionMid) {
        transitionPos += 4;
        transitionActive = 1;
      } else {
        transitionActive = 0;
      }
      frameGraphics.setColor(0, 0, 0);
      frameGraphics.fillRect(0, 0, screenWidth, transitionPos);
      // The bottom bar is measured from y 224, the height of the frame clip, not from
      // screenHeight.
      frameGraphics.fillRect(0, 224 - transitionPos, screenWidth, 224);
    }
    if (transition == 2) {
      // The opening direction shrinks both bars by 4 px per paint back to 0.
      if (transitionPos > 0) {
        transitionPos -= 4;
        transitionActive = 1;
      } else {
        transitionActive = 0;
      }
      frameGraphics.setColor(0, 0, 0);
      frameGraphics.fillRect(0, 0, screenWidth, transitionPos);
      frameGraphics.fillRect(0, 224 - transitionPos, screenWidth, 224);
    }

    // Round-end sequence. At 90 it plays track 0, or track 1 after the last round. The ROUND DONE
    // text shows while the bars close, and once they have met the game moves on.
    if (roundTimer > 0) {
      if (roundTimer == 90) {
        if (musicSetting == "YES" && round < 9) {
          playSfx(0);
        } else if (musicSetting == "YES") {
          playTrack(1, 1);
        }
      }
      roundTimer--;
      if (transitionPos < transitionMid) {
        drawText(frameGraphics, "ROUND DONE", screenWidth / 2, 50, 3);
        drawText(frameGraphics, "SCORE " + score, screenWidth / 2, 60, 3);
      }
      if (transitionPos == transitionMid) {
        // Rounds 0 to 8 go on to the next round through state 11. After round 9 the level data is
        // freed and the final message screen, state 14, follows with round set to 10.
        if (round < 9) {
          state = 11;
          paintState = 0;
          round++;
        } else {
          resetGame();
          images[20] = null;
          images[21] = null;
          images[23] = null;
          images[24] = null;
          images[25] = null;
          images[26] = null;
          images[27] = null;
          images[28] = null;
          images[29] = null;
          images[30] = null;
          images[31] = null;
          images[32] = null;
          images[33] = null;
          images[34] = null;
          images[35] = null;
          images[36] = null;
          iconImages[0] = null;
          iconImages[1] = null;
          mapTiles = null;
          mapTypes = null;
          backImage = null;
          System.gc();
          state = 14;
          paintState = 14;
          round = 10;
          transition = 2;
          roundTimer = 0;
        }
      }
    }

    // Copies the finished frame to the display in one step.
    g.setClip(0, 0, screenWidth, 224);
    g.drawImage(frameImage, 0, 0, Graphics.LEFT | Graphics.TOP);

    // The right soft key toggles pause during a round. The first test consumes it when a pause
    // flag is already set. Otherwise it opens the options with pausedFromGame set, so BACK resumes
    // the round.
    if (keyCode == softKeyRight && state == 20 && pausedFromGame != 0) {
      pausedFromGame = 0;
      keyCode = 0;
    }
    if (keyCode == softKeyRight && state == 20) {
      pausedFromGame = 1;
      keyCode = 0;
      state = 800;
      paintState = 800;
    }
  }

  /**
   * Builds the sprite table with every slot free (-1), loads the shared images and creates the two
   * offscreen buffers. It then claims slots 0 and 1 for the splash and logo sprites, which no
   * reset ever frees. An IOException in the first block stops the remaining loads in it and leaves
   * their slots null.
   */
  public void loadImages()
  {
    sprites = new int[maxSprites][11];
    loopIndex = 0;
    while (loopIndex < maxSprites) {
      sprites[loopIndex][0] = -1;
      loopIndex++;
    }
    images = new Image[70];
    try
    {
      arrowImage = Image.createImage("/a.png");
      images[0] = Image.createImage("/iecom.png");
      images[2] = Image.createImage("/lives.png");
      images[3] = Image.createImage("/explo1.png");
      images[4] = Image.createImage("/explo2.png");
      images[5] = Image.createImage("/explo3.png");
      images[6] = Image.createImage("/x0.png");
      images[7] = Image.createImage("/x1.png");
      images[8] = Image.createImage("/x2.png");
      images[9] = Image.createImage("/x3.png");
      images[10] = Image.createImage("/x4.png");
      images[11] = Image.createImage("/x5.png");
      images[12] = Image.createImage("/flake1.png");
      images[13] = Image.createImage("/flake2.png");
      images[14] = Image.createImage("/flake3.png");
      images[15] = Image.createImage("/snowball.png");
      images[16] = Image.createImage("/clock.png");
      images[17] = Image.createImage("/present1.png");
      // Mirrored copies at 40 to 46, the offsets drawSprites adds for flipped player and snowball
      // images.
      images[40] = Image.createImage("/x0x.png");
      images[41] = Image.createImage("/x1x.png");
      images[42] = Image.createImage("/x2x.png");
      images[43] = Image.createImage("/x3x.png");
      images[44] = Image.createImage("/x4x.png");
      images[45] = Image.createImage("/x5x.png");
      images[46] = Image.createImage("/snowballx.png");
    }
    catch (IOException ex) {}
    try
    {
      fontImage = Image.createImage("/font.png");
    }
    catch (Exception ex) {}

    // Both buffers are created once, on the first call.
    if (frameGraphics == null) {
      frameImage = Image.createImage(screenWidth, screenHeight);
      frameGraphics = frameImage.getGraphics();
    }
    if (scrollGraphics == null) {
      scrollImage = Image.createImage(screenWidth + 16, 240);
      scrollGraphics = scrollImage.getGraphics();
      scrollGraphics.setClip(0, 0, screenWidth + 16, 240);
    }

    // Both slots start screen-fixed with image 0. States 71 and 72 position and show them.
    fadeSprite = newSprite(0, 0, 0, Graphics.LEFT | Graphics.TOP, 0, 1, 0, 0, 0, 0);
    logoSprite = newSprite(0, 0, 0, Graphics.LEFT | Graphics.TOP, 0, 1, 0, 0, 0, 0);
  }

  /**
   * Opens the Scores store, creating it if needed. An empty store is seeded with six default
   * entries through addScoreRecord, which become record ids 1 to 6, the ids readScores and
   * saveHighScore use. Afterwards score is 0 and playerName is seven dots, the starting text for
   * name entry.
   */
  public void loadScores()
  {
    try
    {
      scoreStore = RecordStore.openRecordStore("Scores", true);
      if (scoreStore.getNumRecords() == 0) {
        playerName = "SANTA";
        score = 5000;
        addScoreRecord();
        playerName = "FLOCKE";
        score = 4000;
        addScoreRecord();
        playerName = "RUPERT";
        score = 3000;
        addScoreRecord();
        playerName = "KLANG";
        score = 2000;
        addScoreRecord();
        playerName = "PIET";
        score = 1000;
        addScoreRecord();
        playerName = "GRETA";
        score = 500;
        addScoreRecord();
        score = 0;
        playerName = "       ";
        readScores();
      } else {
        readScores();
      }
    }
    catch (Exception ex) {}
    score = 0;
    playerName = ".......";
  }

  /**
   * Inserts score at its rank by shifting the lower entries down and dropping the sixth. For
   * example, scores 5000, 4000, 3000 and 3500 inserts at index 2 and moves 3000 to index 3.
   * Zeroing score after the insert stops lower ranks from inserting it again, so score is 0
   * afterwards.
   */
  public void saveHighScore() {
    for (int count = 0; count < 6; count++) {
      if (score > topScores[count]) {
        for (int li = 5; li > count; li--) {
          topScores[li] = topScores[li - 1];
          topNames[li] = topNames[li - 1];
        }
        topScores[count] = score;
        topNames[count] = playerName;
        score = 0;
      }
    }
    // Rewrites all six records, ids 1 to 6, as a UTF name followed by an int score. Any failure on
    // one record is skipped.
    for (int li = 1; li < 7; li++) {
      try {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(buffer);
        dataOutput.writeUTF(topNames[li - 1]);
        dataOutput.writeInt(topScores[li - 1]);
        dataOutput.close();
        byte[] newrec = buffer.toByteArray();
        scoreStore.setRecord(li, newrec, 0, newrec.length);
        buffer.close();
      }
      catch (Exception ex) {}
    }
  }

  /**
   * Reads records 1 to 6 into the top-score arrays, in the format that addScoreRecord and
   * saveHighScore write. A failing record leaves its entry unchanged.
   */
  public void readScores() {
    for (int li = 1; li < 7; li++) {
      try {
        byte[] data = scoreStore.getRecord(li);
        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
        topNames[li - 1] = dataInput.readUTF();
        topScores[li - 1] = dataInput.readInt();
        dataInput.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * Appends one record holding playerName as UTF and score as an int. Used only when seeding an
   * empty store.
   */
  public void addScoreRecord() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(buffer);
      dataOutput.writeUTF(playerName);
      dataOutput.writeInt(score);
      dataOutput.close();
      byte[] newrec = buffer.toByteArray();
      scoreStore.addRecord(newrec, 0, newrec.length);
      buffer.close();
    }
    catch (Exception ex) {}
  }

  /**
   * Claims the first free slot (state -1) and fills its eleven columns from the arguments. The new
   * sprite starts inactive (state 0), so callers must activate it. Returns -1 and prints a message
   * when all slots are taken. It also changes loopIndex, so it must not be called from inside a
   * loop that counts with loopIndex.
   */
  public int newSprite(int image, int x, int y, int anchor, int flip, int screenFixed, int mode, int dataX, int dataY, int data)
  {
    int index = -1;
    spriteCount = 0;
    loopIndex = 0;
    while (loopIndex < maxSprites) {
      if (sprites[loopIndex][0] == -1) {
        sprites[loopIndex][0] = 0;
        sprites[loopIndex][1] = image;
        sprites[loopIndex][2] = x;
        sprites[loopIndex][3] = y;
        sprites[loopIndex][4] = anchor;
        sprites[loopIndex][5] = flip;
        sprites[loopIndex][6] = screenFixed;
        sprites[loopIndex][7] = mode;
        sprites[loopIndex][8] = dataX;
        sprites[loopIndex][9] = dataY;
        sprites[loopIndex][10] = data;
        index = loopIndex;
        loopIndex = maxSprites;
      }
      spriteCount++;
      loopIndex++;
    }
    if (index == -1) {
      System.out.println("E! NO MORE SPRITES // spritecount=" + spriteCount);
    }
    // spriteCount ends as the highest slot that is not free, and drawSprites uses it as its
    // upper bound.
    spriteCount = 0;
    loopIndex = 0;
    while (loopIndex < maxSprites) {
      if (sprites[loopIndex][0] != -1) {
        spriteCount = loopIndex;
      }
      loopIndex++;
    }
    return index;
  }

  /**
   * Runs one tick for every active or blink-hidden sprite. Delivered presents blink, icicles fall
   * and burst, ice breaks, big snowballs roll, the kids move and throw, and thrown snowballs fly.
   * Packages lying around are picked up by the player or a kid. The behaviour is chosen by mode
   * column [7], and [8] to [10] hold data for that mode.
   */
  public void updateSprites()
  {
    // The rolling-ball frame counters advance on every call while ballAnimDelay is 0, right
    // through 0 to 3 and left through 3 to 0.
    if (ballAnimDelay > 0) {
      ballAnimDelay--;
    } else {
      if (ballFrameRight == 3) {
        ballFrameRight = 0;
      } else {
        ballFrameRight++;
      }
      if (ballFrameLeft == 0) {
        ballFrameLeft = 3;
      } else {
        ballFrameLeft--;
      }
    }
    for (int i = 0; i < maxSprites; i++) {
      // Only sprites within one screen width left of the view and two to the right are updated.
      // For example, camTileX 10 gives x between -16 and 512. Modes 20-29, 500-519 and 800-819
      // always update.
      if ((sprites[i][0] == 1 || sprites[i][0] == -99) && (sprites[i][2] > camTileX * 16 - screenWidth
          && sprites[i][2] < camTileX * 16 + screenWidth + screenWidth
          || sprites[i][7] >= 20 && sprites[i][7] < 30 || sprites[i][7] >= 800 && sprites[i][7] < 820
          || sprites[i][7] >= 500 && sprites[i][7] < 520)) {
        // delivered present blinks
        if (sprites[i][7] == 700) {
          // [10] counts 4 down to 0, so a delivered present spends 5 ticks shown and 5 hidden
          // (state -99). Hidden sprites keep updating but are not drawn.
          if (sprites[i][10] > 0) {
            sprites[i][10]--;
          } else {
            sprites[i][10] = 4;
            if (sprites[i][0] == -99) {
              activate(i);
            } else {
              sprites[i][0] = -99;
            }
          }
        }
        // icicle falls when the player walks below it
        if (sprites[i][7] == 900 && spriteX(playerSprite) > spriteX(i) - 8 && spriteX(playerSprite) < spriteX(i) + 8
            && spriteY(playerSprite) > spriteY(i)) {
          // An icicle falls once the player is within 8 px horizontally and below it.
          sprites[i][7] = 901;
        }
        // A falling icicle drops 3 px per tick until the tile at its position is ground or ice
        // type 89, then starts its burst at 902.
        if (sprites[i][7] == 901) {
          if (tileAt(sprites[i][2], sprites[i][3]) != tileGround && tileAt(sprites[i][2], sprites[i][3]) != 89) {
            setSpritePos(i, spriteX(i), spriteY(i) + 3);
          } else {
            sprites[i][7] = 902;
          }
        }
        // The burst shows images 3, 4, 5, 4, 3 over five ticks, then hides the sprite at 907.
        switch (sprites[i][7]) {
        case 902:
          setSpriteImage(i, 3);
          sprites[i][7] = 903;
          break;
        case 903:
          setSpriteImage(i, 4);
          sprites[i][7] = 904;
          break;
        case 904:
          setSpriteImage(i, 5);
          sprites[i][7] = 905;
          break;
        case 905:
          setSpriteImage(i, 4);
          sprites[i][7] = 906;
          break;
        case 906:
          setSpriteImage(i, 3);
          sprites[i][7] = 907;
          break;
        case 907:
          deactivate(i);
          break;
        default:
          break;
        }
        // A falling icicle inside the player's 8 px wide, 25 px tall box bursts at once and costs
        // energy.
        if (sprites[i][7] == 901 && spriteX(i) > spriteX(playerSprite) - 8 && spriteX(i) < spriteX(playerSprite) + 8
            && spriteY(i) > spriteY(playerSprite) && spriteY(i) < spriteY(playerSprite) + 25 && invulnerable == 0) {
          sprites[i][7] = 902;
          loseLife();
        }
        // breaking ice
        if (sprites[i][7] == 600) {
          // [10] starts at 20 and drops by 2 per tick. At 14 the tile under the ice becomes empty
          // type 80 and is redrawn. Below 14 the sprite sinks (20 - counter) / 3 px per tick, with
          // images 33 below 10 and 34 below 6. It hides on the tick after reaching 0, about 11
          // ticks in all.
          if (sprites[i][10] > 0) {
            sprites[i][10] = sprites[i][10] - 2;
            if (sprites[i][10] < 14) {
              setSpritePos(i, spriteX(i), spriteY(i) + (20 - sprites[i][10]) / 3);
              setSpriteImage(i, 32);
            }
            if (sprites[i][10] < 10) {
              setSpriteImage(i, 33);
            }
            if (sprites[i][10] < 6) {
              setSpriteImage(i, 34);
            }
            if (sprites[i][10] == 14) {
              setTile(sprites[i][8] / 1000, sprites[i][9] / 1000 + 25, (byte) 0, (byte) 80);
              drawTiles(sprites[i][8] / 16000 - camTileX, sprites[i][8] / 16000 - camTileX + 1,
                  (sprites[i][9] + 25000) / 16000 - camTileY, (sprites[i][9] + 25000) / 16000 - camTileY + 1);
            }
          } else {
            deactivate(i);
          }
        }
        // rolling snowball
        if (sprites[i][7] >= 800 && sprites[i][7] <= 820) {
          // Left rollers (801) and right rollers (802) use opposite frame orders of the same four
          // images.
          if (sprites[i][7] == 801) {
            switch (ballFrameLeft) {
            case 0:
              setSpriteImage(i, 19);
              break;
            case 1:
              setSpriteImage(i, 62);
              break;
            case 2:
              setSpriteImage(i, 63);
              break;
            case 3:
              setSpriteImage(i, 64);
              break;
            default:
              break;
            }
          }
          if (sprites[i][7] == 802) {
            switch (ballFrameRight) {
            case 0:
              setSpriteImage(i, 19);
              break;
            case 1:
              setSpriteImage(i, 62);
              break;
            case 2:
              setSpriteImage(i, 63);
              break;
            case 3:
              setSpriteImage(i, 64);
              break;
            default:
              break;
            }
          }
          // [9] is the fixed-point y, [10] the pixels to fall this tick (4, plus 1 for each
          // airborne tick) and [8] the airborne flag. Landing on ground or ice resets the speed to
          // 4 and clears the flag.
          for (int step = 0; step < sprites[i][10]; step++) {
            if (tileAt(spriteX(i), sprites[i][9] / 1000 + 21) != tileGround && tileAt(spriteX(i), sprites[i][9] / 1000 + 21) != 89) {
              sprites[i][9] = sprites[i][9] + 1000;
              sprites[i][8] = 1;
            } else {
              step = sprites[i][10];
              sprites[i][10] = 4;
              sprites[i][8] = 0;
            }
          }
          if (sprites[i][8] == 1) {
            sprites[i][10]++;
          }
          // A roller moves 3 px per tick and reverses when a tileWall lies 20 px ahead.
          switch (sprites[i][7]) {
          case 801:
            if (tileAt(spriteX(i) - 20, sprites[i][9] / 1000) == tileWall) {
              sprites[i][7] = 802;
            }
            setSpritePos(i, spriteX(i) - 3, sprites[i][9] / 1000);
            break;
          case 802:
            if (tileAt(spriteX(i) + 20, sprites[i][9] / 1000) == tileWall) {
              sprites[i][7] = 801;
            }
            setSpritePos(i, spriteX(i) + 3, sprites[i][9] / 1000);
            break;
          default:
            break;
          }
          // A ball hurts only while it rolls on the ground. Contact means within 10 px
          // horizontally and from the player's top to 27 px below.
          if (sprites[i][8] == 0 && spriteX(i) > spriteX(playerSprite) - 10 && spriteX(i) < spriteX(playerSprite) + 10
              && spriteY(i) > spriteY(playerSprite) && spriteY(i) < spriteY(playerSprite) + 27 && invulnerable == 0) {
            loseLife();
          }
          // A ball that has dropped below y 160 and is more than a screen plus 32 px from the
          // player reappears 100 px above the map top. Its new x is random within the map (0 to
          // 1599 px when mapWidth is 100) and its direction is reversed.
          if (spriteY(i) > 160 && spriteX(i) > spriteX(playerSprite) + screenWidth + 32
              || spriteY(i) > 160 && spriteX(i) < spriteX(playerSprite) - screenWidth - 32) {
            sprites[i][9] = -100000;
            setSpritePos(i, (random.nextInt() >>> 1) % (mapWidth * 16), sprites[i][9] / 1000);
            if (sprites[i][7] == 801) {
              sprites[i][7] = 802;
            } else {
              sprites[i][7] = 801;
            }
          }
        }
        // the kids Jeff and Marcy
        if (sprites[i][7] >= 500 && sprites[i][7] <= 520) {
          // Kid data: [8] and [9] hold the fixed-point position, and the sprite x and y follow
          // them at the end. [10] counts frames to the next decision. Modes: 500 stand, 501 walk
          // left, 502 walk right, 503 jump, 504 start of a drop, 520 stunned.
          // the decision below reads this kid's own falling and package flags
          if (i == jeff) {
            kidFalling = kidState[4];
            kidHasPackage = kidState[8];
          }
          if (i == marcy) {
            kidFalling = kidState[6];
            kidHasPackage = kidState[9];
          }
          // [10] counts down to the next decision. When it runs out, a stunned kid gets its
          // standing image back and a new random delay of 0 to 74 is drawn. A kid on the ground
          // picks a random mode from 500 to 504.
          if (sprites[i][10] > 0) {
            sprites[i][10]--;
          } else {
            if (i == jeff && sprites[i][7] == 520) {
              setSpriteImage(i, 20);
            }
            if (i == marcy && sprites[i][7] == 520) {
              setSpriteImage(i, 26);
            }
            if (sprites[i][7] == 520) {
              kidYOffset = 0;
            }
            sprites[i][10] = (random.nextInt() >>> 1) % 75;
            if (kidFalling == 0) {
              int nextMode = (random.nextInt() >>> 1) % 5;
              sprites[i][7] = 500 + nextMode;
            }
            if (sprites[i][7] == 500) {
              // Standing lasts only 5 ticks before the kid decides again.
              sprites[i][10] = 5;
            }
            // A walking kid without a package turns to head for the player. A kid carrying one
            // keeps its random direction.
            if (sprites[i][7] == 501 && spriteX(i) < spriteX(playerSprite) && kidHasPackage == 0) {
              sprites[i][7] = 502;
            }
            if (sprites[i][7] == 502 && spriteX(i) > spriteX(playerSprite) && kidHasPackage == 0) {
              sprites[i][7] = 501;
            }
            // 503 is a jump at -9000. It goes ahead only when ground or ice lies 38 px above (y +
            // 10 - 48); otherwise it becomes a 5-tick stand. The 200-tick delay stops new
            // decisions mid-jump, since the jump itself sets the delay to 0 when it ends.
            if (sprites[i][7] == 503) {
              // marcy's images are 26 and up, so the image number chooses which pair of kidState
              // entries receives the jump.
              if (spriteImage(i) >= 26) {
                kidState[2] = -9000;
                kidState[3] = 0;
              } else {
                kidState[0] = -9000;
                kidState[1] = 0;
              }
              sprites[i][10] = 200;
              if (tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 10 - 48) != tileGround
                  && tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 10 - 48) != 89) {
                sprites[i][7] = 500;
                sprites[i][10] = 5;
              }
            }
            // 504 becomes a gentle high jump at -3000. The high flag skips landing tests, so the
            // kid drops through the floor. It goes ahead only when ground or ice lies 90 px below
            // (y + 10 + 80).
            if (sprites[i][7] == 504) {
              if (spriteImage(i) >= 26) {
                kidState[2] = -3000;
                kidState[3] = 1;
              } else {
                kidState[0] = -3000;
                kidState[1] = 1;
              }
              sprites[i][7] = 503;
              sprites[i][10] = 200;
              if (tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 10 + 80) != tileGround
                  && tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 10 + 80) != 89) {
                sprites[i][7] = 500;
                sprites[i][10] = 5;
              }
            }
          }
          // marcy's images are 6 above jeff's, so imageBase shifts every image number for her.
          int imageBase = 0;
          kidJumpSpeed = 0;
          kidHighJump = 0;
          if (i == jeff) {
            imageBase = 0;
            kidJumpSpeed = kidState[0];
            kidHighJump = kidState[1];
            kidFalling = kidState[4];
            kidFallSpeed = kidState[5];
            kidHasPackage = kidState[8];
          }
          if (i == marcy) {
            imageBase = 6;
            kidJumpSpeed = kidState[2];
            kidHighJump = kidState[3];
            kidFalling = kidState[6];
            kidFallSpeed = kidState[7];
            kidHasPackage = kidState[9];
          }
          // Hit by the player's snowball: the kid is stunned for 150 - round * 10 ticks (150 in
          // round 0, 60 in round 9) and the player scores 150. A carried package is knocked loose
          // and flies the same way as the player's.
          if (spriteState(playerSnowball) != 0 && spriteX(playerSnowball) > spriteX(i) - 10
              && spriteX(playerSnowball) < spriteX(i) + 10 && spriteY(playerSnowball) > spriteY(i)
              && spriteY(playerSnowball) < spriteY(i) + 27) {
            sprites[i][7] = 520;
            sprites[i][10] = 150 - round * 10;
            deactivate(playerSnowball);
            showExplosion(0, spriteX(i), spriteY(i) - 5);
            score += 150;
            scorePopupValue = 150;
            scorePopupTimer = 50;
            scorePopupX = (spriteX(playerSprite) - camTileX * 16 - 10) * 1000;
            scorePopupY = (spriteY(playerSprite) - camTileY * 16 - 15) * 1000;
            if (kidHasPackage > 0) {
              fallingPackageSprite = newSprite(17, spriteX(i), spriteY(i) + 20, Graphics.HCENTER | Graphics.VCENTER, 0, 0,
                  40, 0, 0, 0);
              kidHasPackage = 0;
              packageFalling = 1;
              packageFallSpeed = -4000;
              packageFallY = spriteY(i) * 1000;
              setSpritePos(fallingPackageSprite, spriteX(i), packageFallY / 1000);
              activate(fallingPackageSprite);
            }
            if (soundSetting == "YES") {
              playSfx(2);
            }
          }
          // Gravity for a kid that is not jumping. It falls up to kidFallSpeed px per tick, and
          // the speed grows by 1 for each tick until the kid lands.
          if (sprites[i][7] != 503 && sprites[i][7] != 504) {
            kidFalling = 1;
            for (int step = 0; step < kidFallSpeed; step++) {
              if (tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 25) != tileGround
                  && tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 25) != 89) {
                sprites[i][9] = sprites[i][9] + 1000;
                setSpriteImage(i, 24 + imageBase);
              } else {
                step = kidFallSpeed;
                kidFallSpeed = 4;
                kidFalling = 0;
              }
            }
            kidFallSpeed++;
          } else {
            kidFalling = 0;
            kidFallSpeed = 4;
          }
          // A walking kid throws at a player 10 to 40 px ahead of it and level with it. Standing
          // and jumping kids keep the window empty, so they never throw.
          int rangeStart = 0;
          int rangeEnd = 0;
          int throwDirection = 0;
          if (sprites[i][7] == 501) {
            rangeStart = -40;
            rangeEnd = -10;
            throwDirection = 1;
          }
          if (sprites[i][7] == 502) {
            rangeStart = 10;
            rangeEnd = 40;
            throwDirection = 0;
          }
          // loopIndex holds the throw roll here, and the kid throws when the roll is below 50.
          // With no packages, round 0 throws on 50 of 150 values. Carrying 2 packages in round 3
          // the roll spans -25 to 54, so 75 of 80 values throw.
          if (packagesCarried > 0) {
            loopIndex = (random.nextInt() >>> 1) % 80 - packagesCarried * 5 - round * 5;
          } else {
            loopIndex = (random.nextInt() >>> 1) % 150 - round * 10;
          }
          if (spriteX(playerSprite) > spriteX(i) + rangeStart && spriteX(playerSprite) < spriteX(i) + rangeEnd
              && spriteY(playerSprite) + 20 > spriteY(i) && spriteY(playerSprite) + 20 < spriteY(i) + 25
              && invulnerable == 0 && loopIndex < 50) {
            if (i == jeff && spriteState(jeffSnowball) == 0) {
              setSpritePos(jeffSnowball, spriteX(i), spriteY(i));
              sprites[jeffSnowball][8] = throwDirection;
              sprites[jeffSnowball][9] = 500;
              activate(jeffSnowball);
            }
            if (i == marcy && spriteState(marcySnowball) == 0) {
              setSpritePos(marcySnowball, spriteX(i), spriteY(i));
              sprites[marcySnowball][8] = throwDirection;
              sprites[marcySnowball][9] = 500;
              activate(marcySnowball);
            }
          }
          switch (sprites[i][7]) {
          case 500:
            setSpriteImage(i, 20 + imageBase);
            break;
          case 501:
            if (tileAt(sprites[i][8] / 1000 - 10, sprites[i][9] / 1000) == tileWall) {
              sprites[i][7] = 502;
            }
            // Walk speed is 2500 + round * 200 in fixed point, so round 4 gives 3.3 px per tick. A
            // turn at a tileWall 10 px ahead takes effect next tick, since this tick's step still
            // applies.
            sprites[i][8] = sprites[i][8] - (2500 + round * 200);
            setSpriteFlip(i, 1);
            // Walk frames cycle 21, 22, 23, 24 and back to 21, shifted by imageBase. Starting from
            // standing image 20 the first step shows 21.
            if (spriteImage(i) == 24 + imageBase) {
              setSpriteImage(i, 21 + imageBase);
              break;
            }
            setSpriteImage(i, spriteImage(i) + 1);
            break;
          case 502:
            if (tileAt(sprites[i][8] / 1000 + 10, sprites[i][9] / 1000) == tileWall) {
              sprites[i][7] = 501;
            }
            sprites[i][8] = sprites[i][8] + (2500 + round * 200);
            setSpriteFlip(i, 0);
            if (spriteImage(i) == 24 + imageBase) {
              setSpriteImage(i, 21 + imageBase);
              break;
            }
            setSpriteImage(i, spriteImage(i) + 1);
            break;
          case 503:
            {
              // Speed gains 500 per tick until it reaches 5000 (7000 for a high jump), when the
              // kid stands again. From -9000 the kid rises 8 px, then 7 px, and so on, and starts
              // falling after 18 ticks.
              if (kidJumpSpeed < 5000 + kidHighJump * 2000) {
                kidJumpSpeed += 500;
              } else {
                sprites[i][7] = 500;
                sprites[i][10] = 0;
                kidHighJump = 0;
                kidJumpSpeed = 0;
              }
              if (kidJumpSpeed < 0) {
                for (int step = 0; step < kidJumpSpeed * -1 / 1000; step++) {
                  sprites[i][9] = sprites[i][9] - 1000;
                }
              } else {
                for (int step = 0; step < kidJumpSpeed / 1000; step++) {
                  sprites[i][9] = sprites[i][9] + 1000;
                  // Landing on ground or ice ends a normal jump at once. A high jump ignores
                  // floors until its speed limit is reached.
                  if (kidHighJump == 0 && (tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 25) == tileGround && kidJumpSpeed > 0
                      || tileAt(sprites[i][8] / 1000, sprites[i][9] / 1000 + 25) == 89 && kidJumpSpeed > 0)) {
                    sprites[i][7] = 500;
                    sprites[i][10] = 0;
                    step = kidJumpSpeed / 1000;
                    kidJumpSpeed = 0;
                    kidHighJump = 0;
                  }
                }
              }
              setSpriteImage(i, 24 + imageBase);
              break;
            }
          // A stunned kid on the ground shows image 18, flips every tick and is drawn 15 px lower.
          case 520:
            if (kidFalling == 0) {
              setSpriteImage(i, 18);
              if (getSpriteFlip(i) == 0) {
                setSpriteFlip(i, 1);
              } else {
                setSpriteFlip(i, 0);
              }
              kidYOffset = 15;
            }
            break;
          default:
            break;
          }
          // Saves this kid's scratch values back into its kidState entries, so the other kid's
          // update starts from its own.
          if (i == jeff) {
            kidState[0] = kidJumpSpeed;
            kidState[1] = kidHighJump;
            kidState[4] = kidFalling;
            kidState[5] = kidFallSpeed;
            kidState[8] = kidHasPackage;
          }
          if (i == marcy) {
            kidState[2] = kidJumpSpeed;
            kidState[3] = kidHighJump;
            kidState[6] = kidFalling;
            kidState[7] = kidFallSpeed;
            kidState[9] = kidHasPackage;
          }
          kidJumpSpeed = 0;
          kidHighJump = 0;
          // The kid's drawn position follows its fixed-point [8], [9] plus any stun offset.
          setSpritePos(i, sprites[i][8] / 1000, sprites[i][9] / 1000 + kidYOffset);
          kidYOffset = 0;
        }
        // flying snowball
        if (sprites[i][7] == 10) {
          // [9] is vertical speed in fixed point, rising by 200 per tick. From 500 the ball first
          // drops 1 px per tick on its third tick (1100). It moves 6 px sideways per tick in the
          // [8] direction, 0 meaning right.
          sprites[i][9] = sprites[i][9] + 200;
          int sideOffset;
          if (sprites[i][8] == 0) {
            sideOffset = 10;
          } else {
            sideOffset = -10;
          }
          // Flight goes on while no ground or ice lies 10 px ahead and the ball is inside the map.
          // Otherwise it bursts with a sound.
          if (tileAt(spriteX(i) + sideOffset, spriteY(i)) != tileGround && tileAt(spriteX(i) + sideOffset, spriteY(i)) != 89
              && spriteX(i) > 0 && spriteX(i) < mapWidth * 16 && spriteY(i) < mapHeight * 16) {
            if (sprites[i][8] == 0) {
              setSpriteFlip(i, 0);
              setSpritePos(i, spriteX(i) + 6, spriteY(i) + sprites[i][9] / 1000);
            }
            if (sprites[i][8] == 1) {
              setSpriteFlip(i, 1);
              setSpritePos(i, spriteX(i) - 6, spriteY(i) + sprites[i][9] / 1000);
            }
          } else {
            if (soundSetting == "YES") {
              playSfx(2);
            }
            deactivate(i);
            showExplosion(0, spriteX(i), spriteY(i) - 5);
          }
        }
        // package lying around
        if (sprites[i][7] == 40) {
          // The player picks up a package within 10 px horizontally and from its top to 40 px
          // below. That scores 25, and the slot is freed.
          if (spriteX(i) > spriteX(playerSprite) - 10 && spriteX(i) < spriteX(playerSprite) + 10
              && spriteY(i) > spriteY(playerSprite) && spriteY(i) < spriteY(playerSprite) + 40 && invulnerable == 0) {
            packagesCarried++;
            score += 25;
            scorePopupValue = 25;
            scorePopupTimer = 50;
            scorePopupX = (spriteX(playerSprite) - camTileX * 16 - 10) * 1000;
            scorePopupY = (spriteY(playerSprite) - camTileY * 16 - 15) * 1000;
            if (soundSetting == "YES") {
              playSfx(2);
            }
            deactivate(i);
            clearSprite(i);
          }
          // loopIndex visits jeff, then marcy.
          loopIndex = 0;
          while (loopIndex < 2) {
            int kid;
            if (loopIndex == 0) {
              kid = jeff;
            } else {
              kid = marcy;
            }
            // A kid touching the package takes it unless stunned (520) or already carrying one.
            // Hint 100 then names that kid. The mode check skips the old slot that marcy still
            // names in a level without her.
            if (spriteX(i) > spriteX(kid) - 10 && spriteX(i) < spriteX(kid) + 10 && spriteY(i) > spriteY(kid)
                && spriteY(i) < spriteY(kid) + 40 && sprites[kid][7] >= 500 && sprites[kid][7] < 520) {
              if (kid == jeff && kidState[8] == 0) {
                kidState[8] = 1;
                deactivate(i);
                clearSprite(i);
                hintId = 100;
                jeffStole = 1;
              }
              if (kid == marcy && kidState[9] == 0) {
                kidState[9] = 1;
                deactivate(i);
                clearSprite(i);
                hintId = 100;
                marcyStole = 1;
              }
            }
            loopIndex++;
          }
        }
      }
    }
  }

  /**
   * Draws every slot from 0 to spriteCount whose state is 1. Inactive (0) and blink-hidden (-99)
   * slots are skipped.
   */
  public void drawSprites(Graphics g)
  {
    loopIndex = 0;
    // Walks slots 0 to spriteCount, the highest slot in use.
    while (loopIndex < spriteCount + 1) {
      if (sprites[loopIndex][0] == 1) {
        int imageIndex;
        // flipped sprites use the mirrored copies of the images
        if (getSpriteFlip(loopIndex) == 1) {
          // Mirror mapping: 6-11 to 40-45, 15 to 46, 18 to 55, 20-24 to 50-54 and 26-30 to 56-60,
          // matching the copies loaded by loadImages and startLevel. Other images are drawn
          // unflipped.
          imageIndex = spriteImage(loopIndex);
          if (imageIndex >= 20 && imageIndex <= 24) {
            imageIndex += 30;
          }
          if (imageIndex >= 26 && imageIndex <= 30) {
            imageIndex += 30;
          }
          if (imageIndex >= 6 && imageIndex <= 11) {
            imageIndex += 34;
          }
          switch (imageIndex) {
          case 15:
            imageIndex += 31;
            break;
          case 18:
            imageIndex += 37;
            break;
          default:
            break;
          }
        } else {
          imageIndex = spriteImage(loopIndex);
        }
        if (sprites[loopIndex][6] == 0) {
          // World to screen: for example, x 300 with camTileX 10 and offset -5 gives 300 - 160 - 5
          // = 135.
          int screenX = sprites[loopIndex][2] - camTileX * 16 + scrollOffsetX;
          int screenY = sprites[loopIndex][3] - camTileY * 16 + scrollOffsetY;
          // Sprites are culled beyond a 32 px margin around the screen. The test measures the
          // unflipped image.
          if (screenX >= -32 && screenX + spriteWidth(loopIndex) <= screenWidth + 32 && screenY >= -32
              && screenY + spriteHeight(loopIndex) <= screenHeight + 32) {
            // [4] is the sprite's Graphics anchor.
            g.drawImage(images[imageIndex], screenX, screenY, sprites[loopIndex][4]);
          }
        } else {
          // Screen-fixed sprites (column [6] = 1), such as the snowflakes, logo and splash, use
          // their coordinates as screen pixels.
          g.drawImage(images[imageIndex], sprites[loopIndex][2], sprites[loopIndex][3], sprites[loopIndex][4]);
        }
      }
      loopIndex++;
    }
    // Leaves the frame clip at its full 224 px height for the text and bars drawn next.
    frameGraphics.setClip(0, 0, screenWidth, 224);
  }

  /**
   * State 0 keeps the slot reserved with its data. The sprite is neither drawn nor updated until
   * it is activated again.
   */
  public void deactivate(int i)
  {
    sprites[i][0] = 0;
  }

  public void activate(int i) {
    sprites[i][0] = 1;
  }

  /**
   * Returns the slot to the free pool (-1) and zeroes its data. spriteCount is left unchanged
   * until the next newSprite.
   */
  public void clearSprite(int i) {
    sprites[i][0] = -1;
    sprites[i][1] = 0;
    sprites[i][2] = 0;
    sprites[i][3] = 0;
    sprites[i][4] = 0;
    sprites[i][5] = 0;
    sprites[i][6] = 0;
    sprites[i][7] = 0;
    sprites[i][8] = 0;
    sprites[i][9] = 0;
    sprites[i][10] = 0;
  }

  /**
   * Pixel coordinates: world pixels, or screen pixels for screen-fixed sprites.
   */
  public void setSpritePos(int i, int x, int y) {
    sprites[i][2] = x;
    sprites[i][3] = y;
  }

  public void setSpriteFlip(int i, int flip) {
    sprites[i][5] = flip;
  }

  public int getSpriteFlip(int i) {
    return sprites[i][5];
  }

  public int spriteX(int i) {
    return sprites[i][2];
  }

  public int spriteY(int i) {
    return sprites[i][3];
  }

  public void setSpriteImage(int i, int image) {
    sprites[i][1] = image;
  }

  public int spriteImage(int i) {
    return sprites[i][1];
  }

  /**
   * Measures the unflipped image for the sprite's image number.
   */
  public int spriteHeight(int i) {
    return images[spriteImage(i)].getHeight();
  }

  public int spriteWidth(int i) {
    return images[spriteImage(i)].getWidth();
  }

  public int spriteState(int i) {
    return sprites[i][0];
  }

  /**
   * Drops the old background before loading back<i>.png, so the two are not held at the same time.
   * On failure backImage stays null.
   */
  public void loadBackground(int i) {
    try {
      backImage = null;
      System.gc();
      backImage = Image.createImage("/back" + i + ".png");
    }
    catch (Exception ex) {}
  }

  /**
   * Loads the icon strip <name>.png into iconImages[0] and counts its 16 px rows. For example, a
   * strip 320 px tall gives 20 rows.
   */
  public void loadIcons(String name)
  {
    iconImages[0] = null;
    iconImages[1] = null;
    System.gc();
    try {
      iconImages[0] = Image.createImage("/" + name + ".png");
      iconRows = iconImages[0].getHeight() / 16;
    } catch (Exception ex) {
      System.err.println("Probleme beim \u00f6ffnen der Iconplane ERR=" + ex);
    }
  }

  /**
   * Draws text from fontImage, where glyph n sits n * 8 px from the left. Digits are glyphs 0-9,
   * A-Z are 10-35, '.' is 36, and 'c' and 'd' are 37 and 38. Each character is clipped to its own
   * cell and the font image is shifted left, so 'A' (65) becomes glyph 10, drawn 80 px left. Other
   * characters leave a gap. The caller's clip is restored afterwards.
   */
  public void drawText(Graphics g, String text, int x, int y, int mode)
  {
    int letter = 0;

    int oldX = g.getClipX();
    int oldY = g.getClipY();
    int oldH = g.getClipHeight();
    int oldW = g.getClipWidth();

    // mode 3 centers, mode 0 aligns left, mode 1 aligns right
    if (mode == 3) {
      // Centring moves x left by half the text width. For example, "HIT ANY KEY" (11 characters)
      // starts 44 px left of x.
      x -= text.length() * charWidth / 2;
      mode = 0;
    }
    if (mode == 0) {
      loopIndex = 0;
      while (loopIndex < text.length()) {
        int s = text.charAt(loopIndex);
        if (s == 46) {
          s = 36;
          g.setClip(x + loopIndex * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x + loopIndex * charWidth - charWidth * s, y, Graphics.LEFT | Graphics.TOP);
        }
        if (s == 99 || s == 100) {
          s -= 62;
          g.setClip(x + loopIndex * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x + loopIndex * charWidth - charWidth * s, y, Graphics.LEFT | Graphics.TOP);
        }
        if (s > 47 && s < 58) {
          int glyph = s - 48;
          g.setClip(x + loopIndex * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x + loopIndex * charWidth - charWidth * glyph, y, Graphics.LEFT | Graphics.TOP);
        } else if (s > 64 && s < 91) {
          int glyph = s - 55;
          g.setClip(x + loopIndex * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x + loopIndex * charWidth - charWidth * glyph, y, Graphics.LEFT | Graphics.TOP);
        }
        loopIndex++;
      }
    }

    if (mode == 1) {
      letter = 0;
      // Right alignment draws from the last character back, so the last one sits at x. For
      // example, "250" at x 166 puts '0' at 166, '5' at 158 and '2' at 150.
      loopIndex = text.length() - 1;
      while (loopIndex > -1) {
        int s = text.charAt(loopIndex);
        if (s == 46) {
          s = 36;
          g.setClip(x - letter * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x - letter * charWidth - charWidth * s, y, Graphics.LEFT | Graphics.TOP);
        }
        if (s == 99 || s == 100) {
          s -= 62;
          g.setClip(x - letter * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x - letter * charWidth - charWidth * s, y, Graphics.LEFT | Graphics.TOP);
        }
        if (s > 47 && s < 58) {
          int glyph = s - 48;
          g.setClip(x - letter * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x - letter * charWidth - charWidth * glyph, y, Graphics.LEFT | Graphics.TOP);
        } else if (s > 64 && s < 91) {
          int glyph = s - 55;
          g.setClip(x - letter * charWidth, y, charWidth, charHeight);
          g.drawImage(fontImage, x - letter * charWidth - charWidth * glyph, y, Graphics.LEFT | Graphics.TOP);
        }
        letter++;
        loopIndex--;
      }
    }

    g.setClip(oldX, oldY, oldW, oldH);
  }

  /**
   * Map file format: one byte width, one byte height, then width * height tile image bytes and the
   * same number of type bytes. For example, a 100 by 15 map holds 1500 bytes of each. Read errors
   * are swallowed.
   */
  public void loadLevelData(String name)
  {
    mapTiles = null;
    mapTypes = null;
    System.gc();

    byte[] w = new byte[1];
    byte[] h = new byte[1];

    try
    {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name));
      stream.read(w, 0, 1);
      stream.read(h, 0, 1);
      int length = w[0] * h[0];
      mapTiles = new byte[length];
      mapTypes = new byte[length];
      stream.readFully(mapTiles, 0, length);
      stream.readFully(mapTypes, 0, length);
      stream.close();
    }
    catch (Exception ex) {}
    // If reading fails before the header, w and h stay 0 and the map size becomes 0 by 0.
    mapWidth = w[0];
    mapHeight = h[0];
    camTileX = 0;
    camTileY = 0;
    System.gc();
  }

  /**
   * Updates the tile buffer. Mode 0 refills it and records the camera tile. Modes 2, 8, 4 and 6
   * shift its contents one tile down, up, right or left, then blacken and draw only the exposed
   * row or column.
   */
  public void redrawScreenEdge(int mode)
  {
    scrollGraphics.setColor(0);
    int startx = 0;
    int endx = 0;
    int starty = 0;
    int endy = 0;

    if (mode == 0) {
      startx = 0;
      endx = screenTilesX;
      starty = 0;
      endy = screenTilesY;
      lastCamTileX = camTileX;
      lastCamTileY = camTileY;
      scrollGraphics.fillRect(0, 0, screenWidth + 16, 240);
      scrollGraphics.setClip(0, 0, screenWidth + 16, 240);
    }

    if (mode == 2) {
      startx = 0;
      endx = screenTilesX;
      starty = 0;
      endy = 1;
      // Scrolling up copies each 16 px band one row down, working from the bottom (y 224) upward
      // so no band is overwritten before it is copied. Row 0 is then refilled.
      loopIndex = 224;
      while (loopIndex > 0) {
        scrollGraphics.setClip(0, loopIndex, screenWidth + 16, 16);
        scrollGraphics.drawImage(scrollImage, 0, 16, Graphics.LEFT | Graphics.TOP);
        loopIndex -= 16;
      }
      scrollGraphics.setClip(0, 0, screenWidth + 16, 240);
      scrollGraphics.fillRect(0, 0, screenWidth + 16, 16);
    }

    if (mode == 8) {
      startx = 0;
      endx = screenTilesX;
      starty = screenTilesY - 1;
      endy = screenTilesY;
      // Scrolling down shifts the whole buffer up 16 px and refills the bottom row, row 14.
      scrollGraphics.drawImage(scrollImage, 0, -16, Graphics.LEFT | Graphics.TOP);
      scrollGraphics.fillRect(0, 224, screenWidth + 16, 16);
    }

    if (mode == 4) {
      startx = 0;
      endx = 1;
      starty = 0;
      endy = screenTilesY;
      // Scrolling left copies each column 16 px to the right, working from the right edge inward
      // so every source column is copied before it is overwritten. Column 0 is then refilled.
      loopIndex = screenWidth;
      while (loopIndex > 0) {
        scrollGraphics.setClip(loopIndex, 0, 16, 240);
        scrollGraphics.drawImage(scrollImage, 16, 0, Graphics.LEFT | Graphics.TOP);
        loopIndex -= 16;
      }
      scrollGraphics.setClip(0, 0, screenWidth + 16, 240);
      scrollGraphics.fillRect(0, 0, 16, 240);
    }

    if (mode == 6) {
      startx = screenTilesX - 1;
      endx = screenTilesX;
      starty = 0;
      endy = screenTilesY;
      // Scrolling right shifts the buffer 16 px left and refills the last column, at x 176.
      scrollGraphics.drawImage(scrollImage, -16, 0, Graphics.LEFT | Graphics.TOP);
      scrollGraphics.fillRect(screenWidth, 0, 16, 240);
    }

    try {
      // An exception from drawTiles, such as an index past the end of mapTiles, is swallowed. The
      // remaining cells of the strip keep the black fill.
      drawTiles(startx, endx, starty, endy);
    }
    catch (Exception ex) {}

    scrollGraphics.setClip(0, 0, screenWidth + 16, 240);
  }

  /**
   * Backdrop cells come from a vertical strip of 16 px rows that repeats with the map row. For
   * example, a 64 px strip (4 rows) with camTileY 2 and cell row 3 shows strip row 1. Every column
   * shows the strip's first 16 px.
   */
  public void drawBackTile(int x, int y) {
    int rows = backImage.getHeight() / 16;
    int row = (camTileY + y) % rows;
    scrollGraphics.setClip(x * 16, y * 16, 16, 16);
    scrollGraphics.drawImage(backImage, x * 16, y * 16 - row * 16, Graphics.LEFT | Graphics.TOP);
  }

  public void onLevelLoaded() {}

  /**
   * For each cell in the given buffer rectangle, draws the backdrop, then the icon that mapTiles
   * holds for the matching map cell. Icon n is row n - 1 of the strip, so icon 5 is drawn 64 px up
   * inside the cell's clip. Ids above 37 use the second icon image with 37 subtracted, and 0 draws
   * backdrop only.
   */
  public void drawTiles(int startx, int endx, int starty, int endy)
  {
    int locationX = camTileX;
    int locationY = camTileY;
    int iconPage = 0;
    for (int y = starty; y < endy; y++) {
      for (int x = startx; x < endx; x++) {
        drawBackTile(x, y);
        scrollGraphics.setClip(x * 16, y * 16, 16, 16);
        if (y + locationY >= 0) {
          int id = mapTiles[(y + locationY) * mapWidth + x + locationX];
          if (id != 0) {
            // negative ids are drawn one tile to the left
            if (id < 0) {
              // A byte of -100 becomes icon 28.
              int newid = id + 128;
              int d;
              if (newid > 37) {
                newid -= 37;
                d = 1;
              } else {
                d = 0;
              }
              int row = newid - iconPage * iconRows - 1;
              scrollGraphics.drawImage(iconImages[d], x * 16 - 16, y * 16 - row * 16, Graphics.LEFT | Graphics.TOP);
            } else {
              int d;
              if (id > 37) {
                id -= 37;
                d = 1;
              } else {
                d = 0;
              }
              int row = id - iconPage * iconRows - 1;
              scrollGraphics.drawImage(iconImages[d], x * 16, y * 16 - row * 16, Graphics.LEFT | Graphics.TOP);
            }
          }
        } else {
          // Cells above the map top, which are reached when cameraY is negative, get the backdrop
          // drawn unclipped at the cell.
          scrollGraphics.drawImage(backImage, x * 16, y * 16, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    scrollGraphics.setClip(0, 0, screenWidth + 16, 240);
  }

  /**
   * Moves the camera by speed fixed-point units in one direction (2 up, 4 left, 6 right, 8 down),
   * then refreshes the tile position, the offsets and the exposed buffer edge. The camera moves
   * only once the player has passed the middle of the view in that direction.
   */
  public void scrollView(int dir, int speed)
  {
    switch (dir) {
    case 2:
      if (playerY / 1000 - camTileY * 16 < (screenHeight + 16) / 2 - spriteHeight(playerSprite) / 2) {
        cameraY -= speed;
      }
      break;
    case 4:
      // The middle is (176 + 16) / 2 = 96 px minus half the player's width. The left edge stops
      // above 0, and the right edge stays inside mapWidth * 16 px.
      if (playerX / 1000 - camTileX * 16 < (screenWidth + 16) / 2 - spriteWidth(playerSprite) / 2 && cameraX - speed > 0) {
        cameraX -= speed;
      }
      break;
    case 6:
      if (playerX / 1000 - camTileX * 16 > (screenWidth + 16) / 2 - spriteWidth(playerSprite) / 2
          && cameraX + speed + screenWidth * 1000 < mapWidth * 16000) {
        cameraX += speed;
      }
      break;
    case 8:
      if (playerY / 1000 - camTileY * 16 > (screenHeight + 16) / 2 - spriteHeight(playerSprite) / 2
          && cameraY + speed + screenHeight * 1000 < mapHeight * 16000) {
        cameraY += speed;
      }
      break;
    default:
      break;
    }

    // Division truncates toward zero, so negative cameraY needs one tile less. For example,
    // cameraY -5000 gives tile 0, corrected to -1, and offset -(-5 + 16) = -11.
    camTileX = cameraX / 16000;
    camTileY = cameraY / 16000;
    if (cameraY < 0) {
      camTileY--;
    }
    // For example, cameraX 37000 gives camTileX 2 and scrollOffsetX -(37 - 32) = -5.
    scrollOffsetX = (cameraX / 1000 - camTileX * 16) * -1;
    scrollOffsetY = (cameraY / 1000 - camTileY * 16) * -1;
    // Only one row or column is redrawn per call, and only when the camera tile changes in the
    // direction moved.
    if (camTileX != lastCamTileX && dir == 6) {
      redrawScreenEdge(6);
    }
    if (camTileX != lastCamTileX && dir == 4) {
      redrawScreenEdge(4);
    }
    if (camTileY != lastCamTileY && dir == 8) {
      redrawScreenEdge(8);
    }
    if (camTileY != lastCamTileY && dir == 2) {
      redrawScreenEdge(2);
    }
    lastCamTileX = camTileX;
    lastCamTileY = camTileY;
  }

  /**
   * Returns the type of the map cell containing pixel x, y. For example, x 40, y 50 reads
   * mapTypes[3 * mapWidth + 2]. Types 124 to 126 count as tileWall. Zero or negative coordinates
   * and indexes past the arrays return 0.
   */
  public int tileAt(int x, int y) {
    try {
      if (y <= 0 || x <= 0) {
        return 0;
      }
      byte c = mapTypes[y / 16 * mapWidth + x / 16];
      if (c >= 124 && c <= 126) {
        c = tileWall;
      }
      return c;
    } catch (Exception ex) {
      return 0;
    }
  }

  /**
   * Writes the cell containing pixel x, y. A value of -1 leaves that layer unchanged, and indexes
   * past the arrays are ignored.
   */
  public void setTile(int x, int y, byte tileImage, byte tileType)
  {
    try {
      if (tileImage != -1) {
        mapTiles[y / 16 * mapWidth + x / 16] = tileImage;
      }
      if (tileType != -1) {
        mapTypes[y / 16 * mapWidth + x / 16] = tileType;
      }
    } catch (Exception ex) {}
  }

  /**
   * Prepares round totallevel. It loads the map and icons when they change, sets the clock,
   * reloads the level images, then scans mapTypes to spawn kids, rolling balls, packages and
   * icicles and to count doors. Next it allocates the player, snowball, ice and explosion sprites
   * and centres the camera on the spawn point. Callers must run resetGame first, which frees the
   * sprite slots and forces the reload.
   */
  public void startLevel(int totallevel)
  {
    // The map and icons load only when the level code differs from the last one loaded.
    if (levelTable[totallevel][0] != loadedLevel) {
      loadedLevel = levelTable[totallevel][0];
      int world = loadedLevel / 100;
      int level = loadedLevel - world * 100;
      loadIcons("icons" + world);
      loadLevelData("level" + level + ".NOK");
      onLevelLoaded();
    }

    // For example, a 100-tile map in round 3 gives 100 + 10 - 15 = 95 units.
    timeLeft = mapWidth + 10 - round * 5;

    loadBackground(levelTable[totallevel][1]);
    // Frees the level image slots before reloading them, so old and new images are not held
    // together.
    loopIndex = 18;
    while (loopIndex < 37) {
      images[loopIndex] = null;
      loopIndex++;
    }
    loopIndex = 50;
    while (loopIndex < 65) {
      images[loopIndex] = null;
      loopIndex++;
    }
    System.gc();

    try
    {
      images[32] = Image.createImage("/ice1.png");
      images[33] = Image.createImage("/ice2.png");
      images[34] = Image.createImage("/ice3.png");
      images[35] = Image.createImage("/sign.png");
      images[18] = Image.createImage("/jmsnow.png");
      images[55] = Image.createImage("/jmsnowx.png");
    }
    catch (IOException ex) {
      System.err.println("ERROR: GFX LOADING " + ex);
    }

    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        if (mapTypes[row * mapWidth + col] == 87) {
          if (images[20] == null) {
            try {
              images[20] = Image.createImage("/j0.png");
              images[21] = Image.createImage("/j1.png");
              images[22] = Image.createImage("/j2.png");
              images[23] = Image.createImage("/j3.png");
              images[24] = Image.createImage("/j4.png");
              images[50] = Image.createImage("/j0x.png");
              images[51] = Image.createImage("/j1x.png");
              images[52] = Image.createImage("/j2x.png");
              images[53] = Image.createImage("/j3x.png");
              images[54] = Image.createImage("/j4x.png");
            }
            catch (Exception ex) {}
          }
          // jeff keeps his position in fixed point in [8], [9], 9 px above the top of his cell.
          // His drawn position is set on his first update. If several cells have this type, jeff
          // is the last one found.
          jeff = newSprite(20, 0, 0, Graphics.HCENTER | Graphics.TOP, 0, 0, 500, col * 16000, row * 16000 - 9000, 0);
          if (tutorialDone > 0 || round > 0) {
            activate(jeff);
          }
        }
        if (mapTypes[row * mapWidth + col] == 88) {
          if (images[26] == null) {
            try {
              images[26] = Image.createImage("/m0.png");
              images[27] = Image.createImage("/m1.png");
              images[28] = Image.createImage("/m2.png");
              images[29] = Image.createImage("/m3.png");
              images[30] = Image.createImage("/m4.png");
              images[56] = Image.createImage("/m0x.png");
              images[57] = Image.createImage("/m1x.png");
              images[58] = Image.createImage("/m2x.png");
              images[59] = Image.createImage("/m3x.png");
              images[60] = Image.createImage("/m4x.png");
            }
            catch (Exception ex) {}
          }
          marcy = newSprite(26, 0, 0, Graphics.HCENTER | Graphics.TOP, 0, 0, 500, col * 16000, row * 16000 - 9000, 0);
          activate(marcy);
        }
        if (mapTypes[row * mapWidth + col] == 91) {
          if (images[19] == null) {
            try {
              images[19] = Image.createImage("/bigball.png");
              images[62] = Image.createImage("/bigball1.png");
              images[63] = Image.createImage("/bigball2.png");
              images[64] = Image.createImage("/bigball3.png");
            }
            catch (Exception ex) {}
          }
          // A rolling ball starts at the cell's x with its fixed-point y 5 px above the cell top,
          // rolling left with fall speed 4.
          activate(newSprite(19, col * 16, 0, Graphics.HCENTER | Graphics.TOP, 0, 0, 801, 0, row * 16000 - 5000, 4));
        }
        if (mapTypes[row * mapWidth + col] == tileSpawn) {
          // The player spawns half a tile above the spawn cell.
          playerX = col * 16000;
          playerY = row * 16000;
          playerY -= 8000;
        }
        if (mapTypes[row * mapWidth + col] == 85) {
          // Packages lie near the cell centre. packagesInLevel counts them.
          activate(newSprite(17, col * 16 + 8, row * 16 + 12, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 40, 0, 0, 0));
          packagesInLevel++;
        }
        if (mapTypes[row * mapWidth + col] == 90) {
          housesLeft++;
        }
        if (mapTypes[row * mapWidth + col] == 96) {
          if (images[36] == null) {
            try {
              images[36] = Image.createImage("/icetap.png");
            }
            catch (Exception ex) {}
          }
          activate(newSprite(36, col * 16 + 8, row * 16 + 8, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 900, 0, 0, 0));
        }
      }
    }

    // These fixed sprites are allocated after the scan, in this order from free slots. This makes
    // the two kid snowballs and the four ice sprites consecutive, which the hit and ice loops rely
    // on.
    playerSprite = newSprite(6, 0, 0, Graphics.HCENTER | Graphics.TOP, 0, 0, 0, 0, 0, 0);
    playerSnowball = newSprite(15, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 10, 0, 0, 1);
    jeffSnowball = newSprite(15, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 10, 0, 0, 2);
    marcySnowball = newSprite(15, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 10, 0, 0, 3);
    iceSprites = newSprite(32, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 600, 0, 0, 0);
    newSprite(32, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 600, 0, 0, 0);
    newSprite(32, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 600, 0, 0, 0);
    newSprite(32, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 600, 0, 0, 0);
    explosionSprite = newSprite(3, 0, 0, Graphics.HCENTER | Graphics.VCENTER, 0, 0, 0, 0, 0, 0);

    // The camera centres on the player, then is clamped to the map. Past the right or bottom edge
    // it is set 10 px inside the limit.
    cameraX = playerX - screenWidth / 2 * 1000;
    cameraY = playerY - screenHeight / 2 * 1000;
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraX > mapWidth * 16000 - screenWidth * 1000) {
      cameraX = (mapWidth * 16 - screenWidth - 10) * 1000;
    }
    if (cameraY > mapHeight * 16000 - screenHeight * 1000) {
      cameraY = (mapHeight * 16 - screenHeight - 10) * 1000;
    }

    // A zero-speed call only derives camTileX/Y and the offsets. The caller then refills the whole
    // buffer.
    scrollView(0, 0);
  }

  /**
   * Applies one player action: 2 starts a jump, 4 walks left, 6 walks right, 8 hops down through
   * the floor. Walking changes speed by 500 per call up to 5000 (5 px per tick) and scrolls the
   * view with the player. Turning from full speed right to full speed left therefore takes 20
   * calls.
   */
  public void action(int action)
  {
    if (action != lastAction) {
      walkAnimDelay = 0;
    }
    switch (action) {
    case 2:
      if (jumping != 1) {
        jumping = 1;
        jumpSpeed = jumpPower * -1;
        climbState = -1;
      }
      break;
    case 4:
      playerDirection = 1;
      if (walkSpeed > -5000) {
        walkSpeed -= 500;
      }
      // A tileWall or type 112 at the checked spot sets the speed straight to 2000 in the walking
      // direction.
      if (tileAt((playerX + 10000) / 1000, playerY / 1000 + 10) == tileWall && walkSpeed > -5000
          || tileAt((playerX + 10000) / 1000, playerY / 1000 + 10) == 112 && walkSpeed > -5000) {
        walkSpeed = -2000;
      }
      // The scroll direction follows the sign of walkSpeed, because momentum can still carry the
      // player the other way.
      if (walkSpeed < 0) {
        scrollView(4, walkSpeed * -1);
      } else {
        scrollView(6, walkSpeed);
      }
      playerX += walkSpeed;
      // The walk frame advances every second call, cycling 7, 8, 9, 10 and back to 7.
      if (walkAnimDelay > 0) {
        walkAnimDelay--;
        break;
      }
      walkAnimDelay = 1;
      setSpriteFlip(playerSprite, 1);
      if (spriteImage(playerSprite) >= 7 && spriteImage(playerSprite) <= 10) {
        if (spriteImage(playerSprite) == 10) {
          setSpriteImage(playerSprite, 7);
          break;
        }
        setSpriteImage(playerSprite, spriteImage(playerSprite) + 1);
        break;
      }
      setSpriteImage(playerSprite, 7);
      break;
    case 6:
      playerDirection = 0;
      if (walkSpeed < 5000) {
        walkSpeed += 500;
      }
      if (tileAt((playerX + 10000) / 1000 - 10, playerY / 1000 + 10) == tileWall && walkSpeed < 5000
          || tileAt((playerX + 10000) / 1000 - 10, playerY / 1000 + 10) == 112 && walkSpeed < 5000) {
        walkSpeed = 2000;
      }
      if (walkSpeed < 0) {
        scrollView(4, walkSpeed * -1);
      } else {
        scrollView(6, walkSpeed);
      }
      playerX += walkSpeed;
      if (walkAnimDelay > 0) {
        walkAnimDelay--;
        break;
      }
      walkAnimDelay = 1;
      setSpriteFlip(playerSprite, 0);
      if (spriteImage(playerSprite) >= 7 && spriteImage(playerSprite) <= 10) {
        if (spriteImage(playerSprite) == 10) {
          setSpriteImage(playerSprite, 7);
          break;
        }
        setSpriteImage(playerSprite, spriteImage(playerSprite) + 1);
        break;
      }
      setSpriteImage(playerSprite, 7);
      break;
    // A small hop at -3000 with fallThrough set, so the player drops through the floor below.
    case 8:
      if (jumping != 1) {
        jumping = 1;
        jumpSpeed = -3000;
        climbState = -1;
        fallThrough = 1;
      }
      break;
    default:
      break;
    }
    lastAction = action;
  }

  /**
   * Moves the player through a jump. Speed grows by 500 per tick until it reaches 5000 +
   * fallThrough * 2000 (7000 when dropping, 15000 when dying), and then updateFall takes over.
   * Rising moves up |speed| / 1000 px. Falling moves down pixel by pixel, testing for a landing.
   * The camera follows vertically.
   */
  public void updateJump()
  {
    if (jumping == 1 && climbState == -1) {
      if (dyingTimer > 0) {
        // A dying player drifts 1 px left per tick, and the view follows.
        playerX -= 1000;
        scrollView(4, 1000);
      }
      if (jumpSpeed < 5000 + fallThrough * 2000) {
        jumpSpeed += 500;
      } else {
        jumping = 0;
        fallThrough = 0;
      }
      if (jumpSpeed < 0) {
        for (int step = 0; step < jumpSpeed * -1 / 1000; step++) {
          playerY -= 1000;
        }
      } else {
        for (int step = 0; step < jumpSpeed / 1000; step++) {
          playerY += 1000;
          // Landing needs ground, ice or tileWall under the feet (y + 25). It is skipped while
          // dying or dropping through.
          if (dyingTimer == 0 && fallThrough == 0 && (tileAt(playerX / 1000, playerY / 1000 + 25) == tileGround
              || jumpSpeed > 0 && tileAt(playerX / 1000, playerY / 1000 + 25) == 89
              || tileAt(playerX / 1000, playerY / 1000 + 25) == tileWall)) {
            jumping = 0;
            step = jumpSpeed / 1000;
          }
        }
      }
      if (jumpSpeed < 0) {
        scrollView(2, jumpSpeed * -1);
      } else {
        scrollView(8, jumpSpeed);
      }
      if (dyingTimer == 0) {
        setSpriteImage(playerSprite, 10);
        if (playerDirection == 1) {
          setSpriteFlip(playerSprite, 1);
        } else {
          setSpriteFlip(playerSprite, 0);
        }
      }
    } else {
      jumping = 0;
    }
  }

  /**
   * Applies gravity when not jumping or dying. The player falls up to fallSpeed px per tick while
   * no ground, ice or wall lies 25 px below, and the speed grows by 1 each tick. Landing resets
   * the speed to 4, which the increment makes 5, so a new fall starts at 5 px per tick. The
   * checkpoint is saved on every tick the player stands, so it follows the player along the
   * ground.
   */
  public void updateFall() {
    if (jumping == 0 && dyingTimer == 0 && climbState == -1) {
      falling = 1;
      for (int step = 0; step < fallSpeed; step++) {
        if (tileAt(playerX / 1000, playerY / 1000 + 25) != tileGround && tileAt(playerX / 1000, playerY / 1000 + 25) != 89
            && tileAt(playerX / 1000, playerY / 1000 + 25) != tileWall) {
          playerY += 1000;
          scrollView(8, 1000);
          setSpriteImage(playerSprite, 10);
          if (playerDirection == 1) {
            setSpriteFlip(playerSprite, 1);
          } else {
            setSpriteFlip(playerSprite, 0);
          }
        } else {
          step = fallSpeed;
          // Landing resets falling and fallSpeed; the checkpoint is saved except on a
          // tileNoCheckpoint spot.
          if (climbState == -1 && tileAt(playerX / 1000 + 10, playerY / 1000 + 10) != tileNoCheckpoint) {
            saveCheckpoint();
          }
          falling = 0;
          fallSpeed = 4;
        }
      }
      fallSpeed++;
    } else {
      falling = 0;
    }
  }

  /**
   * Moves the screen-fixed snowflakes. Each falls 1, 2 or 3 px per tick by image size and shifts
   * against camera motion at the same ratio. For example, a 5000 camera step gives newx 3, so an
   * image 14 flake moves 9 px left. Flakes wrap sideways, and below the screen they restart at a
   * random x up to 219 px above it.
   */
  public void updateSnowFlakes()
  {
    int newx = 0;
    if (cameraX != lastCameraX) {
      newx = (cameraX - lastCameraX) / 1500;
      lastCameraX = cameraX;
    }
    for (int li = 0; li < 6; li++) {
      int num = snowflakeSprites[li];
      activate(num);
      if (sprites[num][1] == 14) {
        setSpritePos(num, spriteX(num) + newx * -3, spriteY(num) + 3);
      }
      if (sprites[num][1] == 13) {
        setSpritePos(num, spriteX(num) + newx * -2, spriteY(num) + 2);
      }
      if (sprites[num][1] == 12) {
        setSpritePos(num, spriteX(num) + newx * -1, spriteY(num) + 1);
      }
      if (spriteX(num) < -10) {
        setSpritePos(num, screenWidth, spriteY(num));
      }
      if (spriteX(num) > screenWidth + 10) {
        setSpritePos(num, 0, spriteY(num));
      }
      if (spriteY(num) > screenHeight + 10) {
        setSpritePos(num, (random.nextInt() >>> 1) % screenWidth, (random.nextInt() >>> 1) % screenHeight * -1);
      }
    }
  }

  // Sound effects are played through the same players as the music, one at a time.
  public void playSfx(int id) {
    playTrack(id, 0);
  }

  /**
   * Takes one energy point, with knockback and 100 ticks of immunity. With energy 3 the first two
   * hits leave 2 and then 1, and the third costs a life. That restores energy, starts the 50-tick
   * death spin and launches the body up at -8000. fallThrough 5 lets it fall through every floor.
   */
  public void loseLife()
  {
    if (energy > 1) {
      energy--;
      if (soundSetting == "YES") {
        playSfx(2);
      }
      showExplosion(0, playerX / 1000, playerY / 1000 + 15);
      invulnerable = 100;
      jumping = 1;
      jumpSpeed = -5000;
    } else {
      if (soundSetting == "YES") {
        playSfx(3);
      }
      showExplosion(0, playerX / 1000, playerY / 1000 + 15);
      energy = 3;
      dyingTimer = 50;
      deathCounter = 5;
      deathPhase = 3;
      deathFrame = 0;
      deathFrameDelay = 0;
      lives--;
      invulnerable = 100;
      jumping = 1;
      fallThrough = 5;
      jumpSpeed = -8000;
      walkSpeed = 0;
    }
  }

  /**
   * Moves the one loose package. Speed goes from -4000 up by 250 per tick until 4500, over 34
   * ticks, and the package drifts 1 px per tick toward the map's middle. Over those ticks it
   * rises, then ends about 12 px below where it started, 34 px to the side. The loop body runs
   * once per call.
   */
  public void updateFlight()
  {
    int newdir;
    if (camTileX < mapWidth / 2) {
      newdir = 1;
    } else {
      newdir = -1;
    }
    if (packageFalling == 1) {
      loopIndex = 0;
      while (loopIndex < 1) {
        if (packageFallSpeed < 4500) {
          packageFallSpeed += 250;
          packageFallY += packageFallSpeed;
          setSpritePos(fallingPackageSprite, spriteX(fallingPackageSprite) + newdir, packageFallY / 1000);
        } else {
          loopIndex = 2;
        }
        loopIndex++;
      }
    }
  }

  /**
   * Clears per-round state before a round or the title. score, lives and round are kept, and
   * loadedLevel -1 forces startLevel to reload the map.
   */
  public void resetGame()
  {
    cameraX = 0;
    cameraY = 0;
    scrollOffsetX = 0;
    scrollOffsetY = 0;
    jumpSpeed = 0;
    jumping = 0;
    loadedLevel = -1;
    jumpStarted = 0;
    falling = 0;
    explosionTimer = 0;
    packageFalling = 0;
    packageFallSpeed = 0;
    packageFallY = 0;
    deathCounter = 0;
    deathPhase = 0;
    energy = 3;
    invulnerable = 0;
    dyingTimer = 0;
    deathFrame = 0;
    deathFrameDelay = 0;
    checkpointX = 0;
    checkpointY = 0;
    checkpointCamX = 0;
    checkpointCamY = 0;
    explosionType = 0;
    walkState = 0;
    climbState = -1;
    bonusCounter = 0;
    roundTimer = 0;
    timeLeft = 99;
    timeTick = 0;
    hintId = 0;
    hintTimer = 0;
    stepCounter = 0;
    introPage = 0;
    packagesCarried = 0;
    packagesInLevel = 0;
    jeffStole = 0;
    marcyStole = 0;
    noPackageTimer = 0;
    housesLeft = 0;
    kidYOffset = 0;
    loopIndex = 0;
    while (loopIndex < 10) {
      kidState[loopIndex] = 0;
      loopIndex++;
    }
    // Slots 0-7 (fade, logo, six snowflakes) are kept and everything from 8 is freed. spriteCount
    // restarts at 8, which covers them.
    loopIndex = 8;
    while (loopIndex < maxSprites) {
      clearSprite(loopIndex);
      loopIndex++;
    }
    spriteCount = 8;
  }

  /**
   * Restarts the 5-tick explosion at x, y in world pixels. There is only one explosion sprite, so
   * a new blast moves any running one.
   */
  public void showExplosion(int type, int x, int y)
  {
    explosionTimer = 5;
    explosionType = type;
    setSpritePos(explosionSprite, x, y);
    activate(explosionSprite);
  }

  /**
   * Saves the player and camera positions in fixed point. State 12 restores them after a death.
   */
  public void saveCheckpoint()
  {
    checkpointX = playerX;
    checkpointY = playerY;
    checkpointCamX = cameraX;
    checkpointCamY = cameraY;
  }

  /**
   * Stops the player last started, then starts the requested one from its current position. Any
   * exception is reported, and currentTrack then keeps its old value.
   */
  public void playTrack(int track, int flags)
  {
    try {
      if (currentTrack != -1) {
        players[currentTrack].stop();
      }
      players[track].start();
      currentTrack = track;
    }
    catch (Exception e) {
      // The emulator closes a player whose track has ended, and stop or start on it then throws
      // an IllegalStateException.
      System.out.println("PLAY MIDI ERROR");
    }
  }

  /**
   * Creates and prefetches eight MIDI players from /snd0.mid to /snd7.mid, each set to play once.
   * The first failure stops the loop, leaving the later players null, and reports the index.
   */
  void loadMusic() {
    players = new Player[8];
    int i = 0;
    try {
      for (; i < 8; i++) {
        musicStream = getClass().getResourceAsStream("/snd" + i + ".mid");
        players[i] = Manager.createPlayer(musicStream, "audio/midi");
        players[i].prefetch();
        players[i].setLoopCount(1);
      }
      musicStream.close();
      musicStream = null;
    } catch (Exception e) {
      System.err.println("error prefetching i=" + i);
    }
  }
}
