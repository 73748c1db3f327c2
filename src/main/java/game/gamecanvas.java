/*
 * Runs a side-scrolling platform game on a 128 by 128 pixel canvas. A Timer calls DoAll every 35
 * ms; DoAll advances a state machine keyed by mode (intro, title, prologue, options, levels, game
 * over, name entry) and then forces a synchronous repaint whose drawing is chosen by textmode.
 * Level tiles are drawn into offimage, a buffer one tile larger than the screen each way. Each
 * frame DoAll copies it at a sub-tile offset into tileimage, paint adds sprites, text and the
 * black fade bars, and the result is copied to the display. Objects are rows of the shared static
 * sprites table allocated by bornSprite; MoveEnemies steps those with a behavior state, collisions
 * read the per-tile mask through GetIcon, and high scores persist in a six-record RecordStore.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class gamecanvas extends FullCanvas
{

/**
 * Holds the tile background, screenX+16 by screenY+16, so a scroll of up to 15 px within a tile
 * still has tiles to show; it is copied into tileimage at (softxpos, softypos).
 */
static Image offimage;
static Graphics offscreenbuffer;
DirectGraphics DGoffscreenbuffer;

/**
 * Holds the composed frame: DoAll copies offimage into it, paint draws sprites, HUD text and fade
 * bars on top, then draws the whole image onto the screen Graphics.
 */
static Image tileimage;
static Graphics tileimagebuffer;
DirectGraphics DGtileimagebuffer;

/**
 * Image slots addressed by sprite column 1. Slot 0 is shared by the iecom and logo sprites and the
 * prologue picture, and slot 1 holds the prologue eyes. Slots 2 to 17 are fixed HUD and effect
 * images, and 18 to 36 are per-level images that are freed and reloaded in GetLevelInfo.
 */
static Image bobgfx[];
/**
 * keypressed keeps the raw key code and game_keypressed the mapped game action; both drop to 0 on
 * release, and many modes zero them on purpose to consume a press so it acts once.
 */
static int keypressed;
static int game_keypressed;

static int screenX=128;
static int screenY=128;


static main midlet;

static int red, green, blue;

/**
 * mode selects the DoAll branch (logic) and textmode selects the paint branch (drawing); they
 * usually change together, but some transitions set textmode 0 so paint draws no text during a
 * fade.
 */
static int mode=0;
static int textmode=0;
static int waiter=0;

static RecordStore HighScore;

/**
 * Builds everything before starting the timer: InitGFX creates the sprite table and buffers, the
 * level table and score arrays are allocated, InitScores loads or seeds the record store, and the
 * sounds are decoded.
 */
public gamecanvas(main m)
{
 midlet=m;

  InitGFX();
  flakes = new int[6];
  JMDATA = new int[10];

  levelinfo = new int[10][2];
  //levelinfo[i][0] = icon set * 100 + level number
  //levelinfo[i][1] = background image index

  levelinfo[0][0]=101;
  levelinfo[0][1]=1;

  levelinfo[1][0]=102;
  levelinfo[1][1]=1;

  levelinfo[2][0]=103;
  levelinfo[2][1]=2;

  levelinfo[3][0]=204;
  levelinfo[3][1]=2;

  levelinfo[4][0]=205;
  levelinfo[4][1]=2;

  levelinfo[5][0]=106;
  levelinfo[5][1]=2;

  levelinfo[6][0]=107;
  levelinfo[6][1]=1;

  levelinfo[7][0]=108;
  levelinfo[7][1]=3;

  levelinfo[8][0]=209;
  levelinfo[8][1]=3;

  levelinfo[9][0]=210;
  levelinfo[9][1]=3;

   // These arrays must exist before InitScores, which fills them through GetHighScore.
   highscoreplayers = new String[6];
   highscorepoints = new int[6];
   playerNamechars = new char[7];
   InitScores();

   mySounds = new Sound[6];
    // Each tune is a hex string turned into bytes by convertHexToBinary and built as Sound type 1
    // (Sound.FORMAT_TONE). An exception from any one ends the block, leaving that slot and the
    // following ones null.
    try { mySounds[0]= new Sound(convertHexToBinary("024a3a4004010b226105505904d05584e24504d8839134c311498415416413415613891620e4524486105505904d05584e24584d0462838c35130c4988954164134156118a0e212448838c311491620c4524d8831138c311491620c4524d88311495620c4524588311493620e4525588391496620e4524d883914956118966118984154184154164134156138914136118a0e30d4526185624585a24d88391493620e44c3124e2838c3114916800"),1);
                    // music

            mySounds[1] = new Sound(convertHexToBinary("024a3a400400792883042a92cc3082a82282282682682282682a43043042a92cc3092ac22822826826c2ac2c82ac26c2252282692ac2c82682a82c83083083483082c82a82a92d02b02643042a92cc3082a822822826826c2ac2c82ac26c225000"),1);
             // game over

            mySounds[2] = new Sound(convertHexToBinary("024a3a4004000b2082d449388000"),1);
                   // pickup / hit

           mySounds[3] = new Sound(convertHexToBinary("024a3a4004002932a22c49861c61741b61661a615619618614613617616612620e1000"),1);
                     // YOU DIED

           mySounds[4] = new Sound(convertHexToBinary("024a3a400400211e45a560618a22c22c22c49b816813820dc1245800"),1);
                     // present delivered

          mySounds[5] = new Sound(convertHexToBinary("024a3a400400152056882d4493a1ca16a288d000"),1); // boing

    } catch (Exception e) {}

   // The timer is started last so DoAll never runs against half-initialised state.
   random = new Random();

   animTimer = new Timer();

   // schedule with a period repeats at fixed delay, about 28 ticks per second at 35 ms.
   animTimer.schedule(new AnimationTask(this,midlet), 0, animperiod);
}


static Timer animTimer;
static int animperiod=35;



static String playerName = "       ";
static int score = 0;
static String soundopt="YES";
static String musicopt="YES";
static int optioncur=1;
static int hy=0;
static String highscoreplayers[];
static int highscorepoints[];

static int arrow_x=0;
static char[] playerNamechars;






/**
 * Stores both the raw code and the game action; soft keys are tested by raw code (-6, -7) and
 * movement by game action.
 */
protected void keyPressed(int k)
{
   game_keypressed = getGameAction(k);
   keypressed=k;
}

protected void keyReleased(int k)
{
   game_keypressed = 0;
   keypressed=0;
}

static Random random;
static int lives = 3;
/**
 * Each row is one sprite: [0] -1 free, 0 hidden, 1 drawn, -99 blinking-off; [1] bobgfx index;
 * [2],[3] position; [4] anchor; [5] DirectGraphics manipulation; [6] 1 for screen coordinates,
 * otherwise level pixels; [7] behavior state read by MoveEnemies; [8] to [10] state-specific data.
 */
static int sprites[][];
static int anzahlsprites=60;
static int spritecount=0;
static Image loadicon;
static Image backgfx;
static int anzahl_icons=0;
static Image loadfont;
static int fontwidth=8;
static int fontheight=8;


/**
 * Positions in thousandths let sub-pixel speeds such as 500 per frame accumulate; playerXpos is
 * the sprite's horizontal center (HCENTER anchor) and playerYpos its top edge, with the feet
 * probed 25 px below.
 */
static int playerXpos=0; //x position in level, in 1/1000 pixels
static int playerYpos=0;
static int player=0;
static int playerdir=0;

static int lastmm=-1;
static int playeranimdelay=0;
static int logo;
static int iecom;
static int titel;
static int explo;
static int extra;

static byte leveldata[];
static byte maskdata[];
/**
 * Level size in 16 px tiles; levelxpos and levelypos are the tile shown in the top-left cell of
 * offimage, derived from scrollX and scrollY in Scroll.
 */
static int levelbreite=0;
static int levelhoehe=0;
static int levelxpos=0;
static int levelypos=0;
static int lastlevelxpos=-1;
static int lastlevelypos=-1;
static int levelinfo[][];
static int level=0;
static byte MASK_PLAYER_RELEASE=84; //player position on start
static byte MASK_WALKWAY=82; //walkway
static byte MASK_WALL=81; //wall
static byte MASK_POW=86; //POW Block
static byte MASK_DEAD=83; //fall to death
/**
 * faderdir 1 closes black bars from top and bottom by 4 px per paint, 2 opens them; faderypos runs
 * 0 to 68 in steps of 4, and many modes treat faderypos==68 as "fade-out finished".
 */
static int faderdir=0;
static int faderypos=0;
static int fading=0;
static long startTime;
static long endTime;
static int titelscrolldir=0;
static int titelwaiter=0;

/**
 * Camera position in thousandths of a level pixel; Scroll splits it into a whole tile (levelxpos)
 * and a negated pixel remainder (softxpos).
 */
static int scrollX=0;
static int scrollY=0;
static int softxpos=0; //0 to -15
static int softypos=0;

static int jumpspeed=0;
static int playerjumps=0;
static int lastlevelnr=-1;
static int keyuppressed=0;
static int playerfalling=0;
static int explowaiter=0;
static int extrajumps=0;
static int extrajumpspeed=0;
static int extraypos=0;

static int playerhit=0;
static int playerhitdir=0;
static int playerpower=3;
static int playerflashing=0;
static int playerlostlive=0;
static int hitrotate=0;
static int hitrotatedelay=0;
static int lastplayerxpos=0;
static int lastplayerypos=0;
static int lastscrollx=0;
static int lastscrolly=0;
static int exploonly=0;
static int firereleased=0;
static int playerONlift=-1;
static int extralife=0;
static int levelok=0;
static int runspeed=0;
static int runspeeddelay=5;

static Sound mySounds[] ; // sound effect array
static int pause=0;
static int pointscounter=0;
static int points=0;
static int pointsxpos=0;
static int pointsypos=0;
static int gametime=0;
static int timewaiter=0;
static int infoboxmode=0;
static int ecur=0;
static int statuswaiter=0;
static int statusflash=0;
static int jumphoehe=0;
static int jumpspeedpressed=0;
static int attackrange=0;
static int intropage=0;


static int santa_snowball;
static int jeff_snowball;
static int marcy_snowball;
static int jeff;
static int marcy;
static int JMjumpspeed;
static int JMjumpingdown;
static int JMfalling;
static int JMfallingspeed;
static int JMhaspackage;

static int JMDATA[]; //array for JM jump data and falling data
static int iceblock;

static int presents=0;
static int allpresents=0;
static int oldscrollX=0;
static int jmyoff=0;

static int jeffhaspackage;
static int marcyhaspackage;
static int nopackages;
static int houses=0;
static int firsthouse=0;
static int nextmode=0;
static int startjeff=0;

static int sb_hitrotate_right=0;
static int sb_hitrotate_left=0;
static int sb_hitrotatedelay=0;

/**
 * One game tick: runs the logic for the current mode, then repaint plus serviceRepaints so paint
 * runs before the tick returns. Mode values chain screens, for example 0, 70, 71, 72 for the
 * intro, 10 for the title, 300, 301 and 11 to enter play, and 20 while playing.
 */
public void DoAll()
{
  startTime = System.currentTimeMillis();

switch(mode)
 {
  //######################################################## INTRO
  case 0:
        // Starts the intro with the tile buffer white (250) so mode 70 can fade it to black in ten
        // steps of 25.
        waiter=1;
        mode=70;
        textmode=71;
        red=250;
        green=250;
        blue=250;
        // musicopt and soundopt are only ever assigned the literals "YES" and "NO", which the ==
        // tests compare against.
        if (musicopt=="YES") PlaySound(0);
  break;

  case 70:
      // From 250, ten frames of -25 reach 0; the next call then switches to 71 and shows the first
      // intro picture at (21,56).
      if (red>0)
      {
        red=red-25;
        green=green-25;
        blue=blue-25;
        tileimagebuffer.setColor(red, green, blue);
        tileimagebuffer.fillRect(0, 0, screenX, screenY);
      }
      else
      {
        mode=71;
        textmode=71;

        setSpritePos(iecom, 21,56);
        showSprite(iecom);
      }
  break;

  case 71:
      // Lightens only the 85 by 16 strip behind the picture, back up to 250 over ten frames;
      // waiter is reset to 50 each step.
      if (red<250)
      {
        red=red+25;
        green=green+25;
        blue=blue+25;
        tileimagebuffer.setColor(red, green, blue);
        tileimagebuffer.fillRect(21, 56, 85, 16);
        waiter=50;
      }
      else
      {
       // iecom and logo both draw bobgfx[0]; freeing it here lets mode 72 load the logo image into
       // the same slot.
       hideSprite(iecom);
       bobgfx[0]=null;
       System.gc();
       mode=72;
       textmode=0;

       // The six flakes are born once and keep slots 2 to 7. They start below the screen, so the
       // first movingflakes call respawns each at a random point above it.
       flakes[0] = bornSprite(12, 10, screenY+10, 3, 0, 1, 0, 0, 0, 0);
       flakes[1] = bornSprite(13, 30, screenY+10, 3, 0, 1, 0, 0, 0, 0);
       flakes[2] = bornSprite(12, 45, screenY+10, 3, 0, 1, 0, 0, 0, 0);
       flakes[3] = bornSprite(14, 70, screenY+10, 3, 0, 1, 0, 0, 0, 0);
       flakes[4] = bornSprite(13, 90, screenY+10, 3, 0, 1, 0, 0, 0, 0);
       flakes[5] = bornSprite(12, 110, screenY+10, 3, 0, 1, 0, 0, 0, 0);
      }
  break;

//######################################################## INTRO

  case 72:
         // Sets up the title screen behind the logo: level 0 with icon set 1 is loaded and drawn
         // as scenery, and the logo starts 60 px above the top. Mode 72 is also the return point
         // from game over and name entry.
         hideSprite(logo);
         bobgfx[0]=null;
         System.gc();
         resetdata();
         firsthouse=0;
         startjeff=0;
         LoadIcons("icons1.png");
         LoadLevel("level0.NOK");
         LoadBackGFX(0);
         DrawIcons(0);
         try {bobgfx[0] = Image.createImage("/logo.png");}catch (Exception e){}
         mode=10;
         textmode=10;
         // The logo is a screen-coordinate sprite; mode 10 slides it down 2 px per frame until y
         // reaches 20, 40 frames from -60.
         setSpritePos(logo, 8,-60);
         showSprite(logo);
         waiter=10;
         // titelwaiter drives the logo and high-score cycle in paint's textmode 10.
         titelwaiter=200;
  break;

  //######################################################## PROLOG

  case 300:
        // Waits for the fade-out started on the title screen to close fully before swapping the
        // logo images for the prologue pictures and fading back in.
        if (faderypos==68)
        {
         mode=301;
         textmode=301;
         bobgfx[0] = null; // delete logo
         bobgfx[1] = null;
         System.gc();
         try
         {
          bobgfx[0] = Image.createImage("/elk.png");
          bobgfx[1] = Image.createImage("/eyes.png");
         } catch (Exception e) {}
         intropage=0;
         faderdir=2;
        }
  break;
  //######################################################## PROLOG

  case 301: //intro

        // movingflakes only moves sprites; copying offimage here repaints the background under
        // them.
        movingflakes();
        tileimagebuffer.setClip(0, 0, screenX, screenY);
        tileimagebuffer.drawImage(offimage, softxpos, softypos, Graphics.LEFT | Graphics.TOP);
  break;
  //######################################################## PROLOG



  //######################################################## TITEL

   case 10: //titel
        movingflakes();

        // -6 is the key under the START label at the bottom left; it resets the run (level 0,
        // three lives, score 0, timer 99) and fades out toward the prologue.
        if (keypressed == -6)
        {
         faderdir=1;
         faderypos=0;
         mode=300;
         textmode=300;
         waiter=0;
         gametime=99;
         level=0;
         lives=3;
         score=0;
         hideSprite(logo);
        }

        // -7 is the key under the OPTIONS label at the bottom right.
        if (keypressed == -7) //options
        {
         mode=800;
         textmode=800;
         hideSprite(logo);
        }

        if (getSpriteYpos(logo)<20) setSpritePos(logo, getSpriteXpos(logo), getSpriteYpos(logo)+2);

        tileimagebuffer.setClip(0, 0, screenX, screenY);
        tileimagebuffer.drawImage(offimage, softxpos, softypos, Graphics.LEFT | Graphics.TOP);

   break;

   case 11: //start level after fade

        // Loads the round only after the fade-out is complete, so the level swap happens behind a
        // black screen. levelok=-40 makes paint show the ROUND box for 40 frames while counting up
        // to 0.
        if (faderypos==68)
            {
             hideSprite(logo); //titel
             bobgfx[0]=null;
             bobgfx[1]=null;
             System.gc();
             resetdata();

             faderdir=2;
             levelok=-40;
             mode=20;
             textmode=20;
             // GetLevelInfo builds sprites and camera; DrawIcons(0) is still needed because its
             // final Scroll(0,0) does not redraw tiles.
             GetLevelInfo(level);
             DrawIcons(0);
            }

   break;

  case 12:
         // Mode 12 is set from mode 20 only once faderypos is 68, so the else branch here is taken
         // when no lives are left. With lives left, the saved landing spot and camera are restored
         // and the screen redrawn before fading in.
         if (faderypos==68 && lives>0)
         {
          playerXpos=lastplayerxpos;
          playerYpos=lastplayerypos;
          scrollX=lastscrollx;
          scrollY=lastscrolly;
          // Scroll with a value of 0 only recomputes levelxpos, levelypos and the soft offsets
          // from the restored scrollX and scrollY.
          Scroll(4, 0);
          DrawIcons(0);
          tileimagebuffer.setClip(0, 0, screenX, screenY);
          tileimagebuffer.drawImage(offimage, softxpos, softypos, Graphics.LEFT | Graphics.TOP);
          playerhit=0;
          playerlostlive=0;
          faderdir=2;
          mode=20;
          textmode=20;
         }
         else
         {
          mode=13;
          textmode=13;

          // Game over frees the per-level images, tiles and masks, and kills every sprite from
          // slot 8 up, keeping only the iecom, logo and flake sprites.
          bobgfx[20]=null;
          bobgfx[21]=null;
          bobgfx[23]=null;
          bobgfx[24]=null;

          bobgfx[25]=null;
          bobgfx[26]=null;
          bobgfx[27]=null;
          bobgfx[28]=null;
          bobgfx[29]=null;
          bobgfx[30]=null;


          bobgfx[31]=null;
          bobgfx[32]=null;
          bobgfx[33]=null;
          bobgfx[34]=null;
          bobgfx[35]=null;
          bobgfx[36]=null;


          loadicon=null;
          leveldata = null;
          maskdata = null;
          backgfx=null;

          System.gc();

          if (musicopt=="YES") PlaySound(1); //game over

          counter=8;
          while (counter<anzahlsprites) {killSprite(counter); counter++;}
          spritecount=8;

          faderdir=2;
         }
   break;

  // GAME OVER
  case 13:
         // Any key leaves the game-over screen: name entry when the score beats the sixth table
         // entry, otherwise the title via mode 72. Setting faderypos to 68 starts that path fully
         // black, so the title fades in.
         if (keypressed !=0)
         {
           keypressed=0;
           game_keypressed=0;
           if (highscorepoints[5]<score)
           {
            mode=803;
            textmode=803;
           }
           else
           {
            textmode=0;
            mode=72;

            faderypos=68;
           }
        }
   break;

  case 14:
         if (keypressed !=0)
         {
          mode=13;
          textmode=13;
         }
   break;

   case 20: //level

       // The whole level update is frozen while paused or while an info box is open; paint then
       // draws the box over the last frame.
       if (pause ==0 && infoboxmode==0)
       {

        movingflakes();

        // gametime drops by one every 41 ticks (timewaiter 40 down to 0). At 0 playerpower is
        // forced to 1, so PlayerDead always costs a life, and the clock restarts at 50.
        if (timewaiter >0) timewaiter--;
        else //countdown
            {
             timewaiter=40;
             if (gametime >0) gametime--;
                else
                {
                 gametime=50;
                 playerpower=1;
                 PlayerDead();
                }
            }

        // Delivery checks the door tile at mid-body height.
        if (keypressed==Canvas.KEY_STAR)
        {
         if (GetIcon(playerXpos/1000, (playerYpos/1000)+10) == 90 && infoboxmode!=100)
         {
            keypressed=0;

            // A delivery needs a carried present. Otherwise nopackages makes paint show a warning
            // for 10 frames. The first delivery of the game opens info box 50, which chains into
            // 51.
            if (presents >0)
            {
             if (firsthouse==0) {firsthouse=1; infoboxmode=50; }
                presents--;
                houses--;
                allpresents--;

                // Only the mask is changed (ld -1 means keep the tile), turning the door's 90 into
                // 80 so it counts once; houses reaching 0 ends the round in paint.
                SetIcon(playerXpos/1000, (playerYpos/1000)+10, (byte) -1, (byte) 80);
                // DrawTiles takes screen cell ranges: the player's level column minus levelxpos,
                // and the row of the mid-body point (y+10 px) minus levelypos, each one cell wide.
                DrawTiles(playerXpos/16000-levelxpos, playerXpos/16000-levelxpos+1, (playerYpos+10000)/16000-levelypos, (playerYpos+10000)/16000-levelypos+1); //clean
                // The dropped present is shown as a level sprite in state 700, which MoveEnemies
                // blinks.
                showSprite( bornSprite(35, playerXpos/16000*16+7, (playerYpos/16000*16)-5, 17, 0, 0, 700, 0, 0, 0) );// shows the delivered present

                score=score+250;
                points=250;
                pointscounter=50;
                // The floating score number is kept in thousandths of screen pixels, 10 px left
                // and 15 px above the player, so paint can raise it by 1.5 px per frame.
                pointsxpos=(getSpriteXpos(player)-(levelxpos*16)-10)*1000;
                pointsypos=(getSpriteYpos(player)-(levelypos*16)-15)*1000;
                //1 present=250 pts

                if (soundopt=="YES") PlaySound(4);
              } else nopackages=10;
            keypressed=0;
         }


        }

        // InitExplo sets explowaiter to 5, and the decrement runs before the tests, so the sprite
        // shows images 4, 5, 4, 3 and is hidden on the next frame.
        if (explowaiter > 0)
        {
         explowaiter--;
         if (explowaiter==5) setSpriteAnim(explo, 3);
         if (explowaiter==4) setSpriteAnim(explo, 4);
         if (explowaiter==3) setSpriteAnim(explo, 5);
         if (explowaiter==2) setSpriteAnim(explo, 4);
         if (explowaiter==1) setSpriteAnim(explo, 3);
        }
        else hideSprite(explo);


        // After a hit the player blinks by toggling between hidden and drawn each frame for 100
        // frames; enemy hit tests require playerflashing==0, so this is also the invulnerable
        // window.
        if (playerflashing > 0 && playerlostlive==0)
        {
          playerflashing--;
          if (getHide(player)==0) showSprite(player); else hideSprite(player);
        }



        // The lost-life spin: playerlostlive counts from 50 down to 1, rotating the sprite 90
        // degrees every second frame. At 10 the fade-out starts, and it needs 17 frames, so the
        // count waits at 1 until faderypos reaches 68.
        if (playerlostlive > 1)
        {
          playerlostlive--;
          setSpriteAnim(player, 10);
          showSprite(player);
          if (hitrotatedelay > 0) hitrotatedelay--;
          else
          {
           hitrotatedelay=1;
           if (hitrotate==3)  hitrotate=0; else hitrotate++;
          }
          setSpriteManipulation(player,90*hitrotate);
          if (playerlostlive==10) {faderdir=1; faderypos=0;}
        }




        if (faderypos==68 && playerlostlive==1)
            {
             mode=12;
             setSpriteManipulation(player, 0);
            }

        // Standing on mask 89 sends one of the four ice-block sprites to the tile under the feet,
        // unless one is already active in the same tile as the player.
        if (GetIcon(playerXpos/1000, (playerYpos/1000)+25) == 89)
        {

         int blocked=0;
         int block=0;
         // The loop assumes the four ice-block slots are consecutive; GetLevelInfo born them back
         // to back right after all level slots were freed.
         for (int i=iceblock; i<iceblock+4; i++)
         {
          if (sprites[i][0] == 1 && sprites[i][8]/16000 == playerXpos/16000 && sprites[i][9]/16000 == playerYpos/16000)
          {
           blocked=1;
          }
         }

         for (int i=iceblock; i<iceblock+4; i++)
         {
          // [8],[9] keep the player position that MoveEnemies state 600 uses to clear the tile;
          // [10]=20 starts its countdown, and setting i past the range stops after one block.
          if (sprites[i][0] != 1 && blocked==0)
          {
           sprites[i][8]=playerXpos;
           sprites[i][9]=playerYpos;

           sprites[i][10]=20;
           setSpritePos(i, playerXpos/1000/16*16+8, ((playerYpos/1000)+25)/16*16+8);
           setSpriteAnim(i, 32);
           showSprite(i);
           i=iceblock+4;
          }
         }
        }

        // A visible kid snowball within 10 px horizontally and between the player's top and 27 px
        // below hurts the player; a carried present is lost and bounced out through packageJump.
        for (int i=jeff_snowball; i<jeff_snowball+2; i++)
         {
          if (getSpriteXpos(i) > getSpriteXpos(player)-10 && getSpriteXpos(i) < getSpriteXpos(player)+10  &&
              getSpriteYpos(i) > getSpriteYpos(player) && getSpriteYpos(i) < getSpriteYpos(player)+27 && playerflashing==0 && getHide(i)!=0)
          {
            hideSprite(i);
            PlayerDead();

            if (presents>0)
            {
             presents--;
             extra = bornSprite(17, getSpriteXpos(player), getSpriteYpos(player)+20, 3, 0, 0, 40, 0, 0, 0);
             extrajumps=1;
             extrajumpspeed=-4000;
             extraypos=getSpriteYpos(player)*1000;
             setSpritePos(extra, getSpriteXpos(player), extraypos/1000);
             showSprite(extra);
            }
           }
         }




        packageJump(); //drop animation of a lost package

        //trigger info board

        if (GetIcon(playerXpos/1000, (playerYpos/1000)+10) == 116 && playerlostlive==0)
        {
         // Board tiles carry 116 at mid-body height, and the mask at the player's top row holds
         // 100 plus the board number. For example, 103 gives infoboxmode 13. Only 11 to 16 are
         // accepted, and the trigger is then replaced by 80 so each board shows once.
         infoboxmode=GetIcon(playerXpos/1000, (playerYpos/1000));
         infoboxmode=infoboxmode-100+10;

         if (infoboxmode >= 11 && infoboxmode <= 16)
         {
          SetIcon(playerXpos/1000, (playerYpos/1000)+10, (byte) -1, (byte) 80);
         }
         else infoboxmode=0;
        }

        // Touching a POW block clears both its tile and mask to blank and redraws that cell.
        if (GetIcon(playerXpos/1000, (playerYpos/1000)+10) == MASK_POW && playerlostlive==0)
        {
         SetIcon(playerXpos/1000, (playerYpos/1000)+10, (byte) 0, (byte) 80);
         score=score+75;
         points=75;
         pointscounter=50;
         pointsxpos=(getSpriteXpos(player)-(levelxpos*16)-10)*1000;
         pointsypos=(getSpriteYpos(player)-(levelypos*16)-15)*1000;
         if (soundopt=="YES") PlaySound(2);
         DrawTiles(playerXpos/16000-levelxpos, playerXpos/16000-levelxpos+1, (playerYpos+10000)/16000-levelypos, (playerYpos+10000)/16000-levelypos+1); // POW
        }



   // Input is ignored while the death spin runs.
   if (playerlostlive==0){

        if (game_keypressed==Canvas.RIGHT) //right
        {
             // Moving right needs the mid-body tile 10 px ahead to be neither wall nor walkway,
             // and keeps the player 32 px from the level's right edge.
             if (GetIcon((playerXpos/1000)+10, (playerYpos/1000)+10) != MASK_WALL && GetIcon((playerXpos/1000)+10, (playerYpos/1000)+10) != MASK_WALKWAY && playerXpos/1000 < (levelbreite*16)-32)
             {MovePlayer(6);}
        }



        if (game_keypressed==Canvas.LEFT) //left
        {
           if (  GetIcon((playerXpos/1000)-10, (playerYpos/1000)+10) != MASK_WALL && GetIcon((playerXpos/1000)-10, (playerYpos/1000)+10) != MASK_WALKWAY && playerXpos/1000 > 32)
           {MovePlayer(4);}
        }

        // Holding UP while rising raises jumphoehe by 1000 per frame up to 8000 and resets
        // jumpspeed to its negative. For example, six held frames after the 2000 start give a
        // launch speed of -8000.
        if (game_keypressed==Canvas.UP && playerjumps==1 && jumphoehe<8000 && jumpspeedpressed==1) {jumphoehe=jumphoehe+1000; jumpspeed=(jumphoehe*-1); jumpspeedpressed=1;}

        // A new jump needs UP to have been released (keyuppressed), so holding the key does not
        // chain jumps; running speed is dropped at take-off.
        if (game_keypressed==Canvas.UP && playerjumps!=1 && keyuppressed==0) { keyuppressed=1; jumpspeedpressed=1; runspeed=0;
                                                                               jumphoehe=2000; MovePlayer(2); } //up


        // Dropping through a platform is allowed only on the ground, when not already falling, and
        // only in the top 10 tile rows.
        if (game_keypressed==Canvas.DOWN && playerjumps==0 && jumpingdown==0 && playerYpos/16000 <10 && playerfalling==0) {jumpingdown=1; MovePlayer(8);} // down


        // The player's snowball is reused: it fires only while that sprite is hidden. [8] takes
        // playerdir (0 right, 1 left), and [9] is the starting fall speed in thousandths.
        if (game_keypressed==Canvas.FIRE && getHide(santa_snowball)==0)
        {
           setSpritePos(santa_snowball, getSpriteXpos(player), getSpriteYpos(player)+10);
           sprites[santa_snowball][8]=playerdir;
           sprites[santa_snowball][9]=500; // y
           showSprite(santa_snowball);
           setSpriteAnim(player, 11);
        }
   }

        // Jump and fall run every frame; each returns at once when it does not apply.
        JumpPlayer();
        FallPlayer();

        // With no key held on the ground, the player stands. After six idle frames (runspeeddelay
        // 5 to 0) runspeed is zeroed, so the next step starts from rest.
        if (game_keypressed==0 && keypressed ==0 && playerjumps==0 && playerfalling==0 && playerlostlive==0)
        {
          keyuppressed=0;
          firereleased=0;

          lastmm=0;
          setSpriteAnim(player, 6); //stand
         if (runspeeddelay >0) runspeeddelay--;
         else {runspeeddelay=5; runspeed=0;};

          if (playerdir==6) setSpriteManipulation(player, 0);
          if (playerdir==4) setSpriteManipulation(player, DirectGraphics.FLIP_HORIZONTAL);
        }

        // Releasing all keys mid-jump clears jumpspeedpressed, so pressing UP again cannot extend
        // the jump.
        if (game_keypressed==0 && keypressed ==0 && playerjumps==1) {jumpspeedpressed=0;}

        setSpritePos(player, playerXpos/1000, playerYpos/1000);
        if (playerflashing==0) showSprite(player);

        // Copies the tile buffer into the frame at the sub-tile offset; paint then draws the
        // sprites over it.
        tileimagebuffer.setClip(0, 0, screenX, screenY);
        tileimagebuffer.drawImage(offimage, softxpos, softypos, Graphics.LEFT | Graphics.TOP);

        // Rechecked because a delivery or info board in this same tick can open a box.
        if (infoboxmode==0) MoveEnemies();



       }//pause

   break;


  case 800: //options
    // The options cursor runs 1 to 5 and wraps both ways.
    if (game_keypressed==Canvas.DOWN)
    {
     if (optioncur==5) optioncur=1; else optioncur++;
     game_keypressed=0;
    }

    if (game_keypressed==Canvas.UP)
    {
     if (optioncur==1) optioncur=5; else optioncur--;
     game_keypressed=0;
    }

    // Both the left soft key (-6) and FIRE select the highlighted row.
    if (keypressed==-6 || game_keypressed==Canvas.FIRE) //select
    {
     if (optioncur==1)
     {
      if (soundopt=="YES") soundopt="NO"; else soundopt="YES";
     }


     if (optioncur==2)
     {
      // Turning music off stops tune 0 at once; turning it on restarts it.
      if (musicopt=="YES")
      {
       musicopt="NO";
       mySounds[0].stop();
      }
      else
      {
        musicopt="YES";
        PlaySound(0);
      }
     }

     if (optioncur==3) {textmode=802; mode=801;}
     if (optioncur==4) {textmode=0; mode=900;} //exit game

     if (optioncur==5)
     {
        // Going back re-shows the logo only if the title cycle is in its logo window.
        if (titelwaiter >100 && titelwaiter <290) showSprite(logo);
        textmode=10;
        mode=10;
        keypressed=0;
        game_keypressed=0;
     }

     game_keypressed=0;
     keypressed=0;
    }


   movingflakes();
   tileimagebuffer.setClip(0, 0, screenX, screenY);
   tileimagebuffer.drawImage(offimage, softxpos, softypos, Graphics.LEFT | Graphics.TOP);
  break;

  case 801: //show credits
   if (keypressed != 0) {textmode=800; mode=800; game_keypressed=0; keypressed=0;}

   movingflakes();
   tileimagebuffer.setClip(0, 0, screenX, screenY);
   tileimagebuffer.drawImage(offimage, softxpos, softypos, Graphics.LEFT | Graphics.TOP);
  break;

  case 803: // enter name

      // The name is edited as a char array and rebuilt into playerName at the end of each tick;
      // playerName must have 7 characters for these reads.
      playerNamechars[0]=playerName.charAt(0);
      playerNamechars[1]=playerName.charAt(1);
      playerNamechars[2]=playerName.charAt(2);
      playerNamechars[3]=playerName.charAt(3);
      playerNamechars[4]=playerName.charAt(4);
      playerNamechars[5]=playerName.charAt(5);
      playerNamechars[6]=playerName.charAt(6);

      int letter=playerNamechars[arrow_x];

      if (game_keypressed==Canvas.LEFT && arrow_x !=0) {arrow_x--;}
      if (game_keypressed==Canvas.RIGHT && arrow_x !=6){arrow_x++;}

      if (game_keypressed==Canvas.DOWN)
      {
       // Letters cycle through 0-9 then A-Z: DOWN on '9' (57) jumps to 64 and is raised to 'A',
       // and DOWN on 'Z' wraps to '0'.
       if (letter==57) letter=64;

       if (letter<90) letter++; else letter=48;
       playerNamechars[arrow_x]=(char)letter;
      }

      if (game_keypressed==Canvas.UP)
      {
       // UP mirrors this: 'A' (65) becomes 58 and is lowered to '9', and '0' wraps to 'Z'.
       if (letter==65) letter=58;

       if (letter>48) letter--; else letter=90;
       playerNamechars[arrow_x]=(char)letter;
      }
      game_keypressed=0;

      // The left soft key (-6) saves: InsertScore rewrites the store, GetHighScore reloads the
      // table, and faderypos=68 starts the title fully black.
      if (keypressed==-6)
      {
       InsertScore();
       hy=0;
       GetHighScore();
       textmode=0;
       mode=72;

       faderypos=68;
       keypressed=0;
       game_keypressed=0;
       red=255;
      }

      playerName=""+playerNamechars[0]+playerNamechars[1]+playerNamechars[2]+playerNamechars[3]+playerNamechars[4]+playerNamechars[5]+playerNamechars[6];



  break;

  case 900:
   midlet.shutdown();
  break;

 }

// serviceRepaints blocks until paint has run, so the next tick never overlaps drawing.
repaint();
serviceRepaints();

}//doall

static int counter;

/**
 * Draws the sprites onto tileimage, the text for textmode, and the fade bars. It then advances the
 * end-of-round sequence, copies tileimage to the screen, and handles the pause key. Several
 * counters (statuswaiter, titelwaiter, levelok, faderypos, pointsypos) advance here, once per
 * paint.
 */
public void paint (Graphics g)
{
 drawSprites(DGtileimagebuffer);

 // statusflash toggles every fourth paint and drives all blinking prompts.
 if (statuswaiter>0) statuswaiter--; else
 {
  statuswaiter=3;
  if (statusflash==0) statusflash=1; else statusflash=0;
 }

 switch (textmode)
 {
  case 10:
   DrawText(tileimagebuffer, "c NORDSOFT 2003", screenX/2, 100, 3);
   // waiter cycles 10 to 0, and START is drawn while it is above 5, about half the time.
   if (waiter>5) {waiter--; DrawText(tileimagebuffer, "START", 3, 117, 0);}
   else
   if (waiter > 0) waiter--; else waiter=10;

   DrawText(tileimagebuffer, "OPTIONS", 69, 117, 0);

   // titelwaiter runs a 300-frame loop. The logo shows while it is from 110 to 289, and the table
   // shows from 99 down to 1. At 0 the table branch resets it to 300, which hides the logo again
   // for ten frames.
   if (titelwaiter >0 && titelwaiter<100 && faderypos==0)
   {
    titelwaiter--;
    DrawText(tileimagebuffer, "TOP SANTAS", screenX/2, 10, 3);


    for (int i = 0; i < 6; i++)
    {
        // Rows are drawn at y 30, 40, ... 80; the points are right-aligned to x 115.
        DrawText(tileimagebuffer, " "+(i+1)+" "+highscoreplayers[i], 0, 10+i*10+20, 0);
        DrawText(tileimagebuffer, ""+highscorepoints[i], 115,10+i*10+20,1);
        if (titelwaiter==0) titelwaiter=300;
    }
   }
   else titelwaiter--;

   if (titelwaiter<110)
   {
    hideSprite(logo);
   }
   else
   {
    if (titelwaiter<290) showSprite(logo);
   }

  break;

  case 13:

   tileimagebuffer.setColor( 0xb60900 );
   tileimagebuffer.fillRect(0, 0, screenX, screenY);

   // level is set to 10 only when the last round is completed, so the heading tells a finished
   // game from a lost one.
   if (level!=10) DrawText(tileimagebuffer, "GAME OVER", 64, 40, 3);
      else DrawText(tileimagebuffer, "CONGRATULATIONS", 64, 40, 3);


   if (score>0)
   {
       DrawText(tileimagebuffer, "YOUR SCORE", 64, 60, 3);
       DrawText(tileimagebuffer, ""+score, 64, 70, 3);
   }

   // The same comparison as mode 13 uses to choose name entry.
   if (highscorepoints[5]<score) DrawText(tileimagebuffer, "NEW TOP SCORE", 64, 80, 3);

   if (statusflash==1) DrawText(tileimagebuffer, "d", screenX/2, 115, 3);

  break;

  case 14:



   tileimagebuffer.setColor( 0xb60900 );
   tileimagebuffer.fillRoundRect( 2, 2,  screenX-4,  screenY-4, 10, 10);
   tileimagebuffer.setColor( 0xc23d8b );
   tileimagebuffer.drawRoundRect( 2, 2,  screenX-4,  screenY-4, 10, 10);

   DrawText(tileimagebuffer, "SANTA YOU ARE", 64, 15, 3);
   DrawText(tileimagebuffer, "GREAT... ", 64, 30, 3);

   DrawText(tileimagebuffer, "YOU HAVE FOUND", 64, 40, 3);
   DrawText(tileimagebuffer, "ALL PACKAGES", 64, 50, 3);

   DrawText(tileimagebuffer, "THE GAME IS OVER", 64, 60, 3);
   DrawText(tileimagebuffer, "NOW. WE WISH YOU", 64, 70, 3);
   DrawText(tileimagebuffer, "A MERRY XMAS AND", 64, 80, 3);
   DrawText(tileimagebuffer, "A HAPPY NEW YEAR", 64, 90, 3);

   DrawText(tileimagebuffer, "", 64, 100, 3);

   DrawText(tileimagebuffer, "HIT ANY KEY", 64, 115, 3);

  break;
  case 20:

      if (pause==0)
       {
        // When every door is served (houses 0) after the ROUND box has finished, levelok=90 starts
        // the end-of-round sequence and the fade-out below.
        if (houses==0 && levelok==0) {levelok=90; faderypos=0; faderdir=1;}

        if (nopackages>0)
        {
         nopackages--;
         DrawText(tileimagebuffer, "YOU DONT HAVE", screenX/2, 60, 3);
         DrawText(tileimagebuffer, "ANY PACKAGES", screenX/2, 70, 3);
        }

        // levelok counts up from -40 here; the box shows for 40 frames at round start.
        if (levelok <0)
        {

         tileimagebuffer.setColor( 0xb60900 );
         tileimagebuffer.fillRoundRect( 15, 50,  screenX-30,  screenY-100, 10, 10);
         tileimagebuffer.setColor( 0xffd800 );
         tileimagebuffer.drawRoundRect( 15, 50,  screenX-30,  screenY-100, 10, 10);
         levelok++;
        DrawText(tileimagebuffer, "ROUND "+(level+1), screenX/2, 60, 3);

        }

        if (gametime < 10 && statusflash == 1) DrawText(tileimagebuffer, "HURRY UP", screenX/2, 15, 3);

        DrawText(tileimagebuffer, ""+score, 117, 3, 1);
        tileimagebuffer.drawImage(bobgfx[2], 1, 2 , Graphics.LEFT | Graphics.TOP); //lives gfx
        DrawText(tileimagebuffer, ""+lives, 20, 3, 0);

        tileimagebuffer.drawImage(bobgfx[16], (screenX/2)-21, 2 , Graphics.LEFT | Graphics.TOP); //clock
        DrawText(tileimagebuffer, ""+gametime, (screenX/2)-10, 3, 0);

         tileimagebuffer.drawImage(bobgfx[17], 1, screenY-bobgfx[17].getHeight()-1, Graphics.LEFT | Graphics.TOP); //present gfx
        DrawText(tileimagebuffer, ""+presents, 20, screenY-13, 1);

        // The points number rises 1.5 px per frame for 50 frames, 75 px in total.
        if (pointscounter>0 && points>0)
        {
         pointscounter--;
         pointsypos=pointsypos-1500;
         DrawText(tileimagebuffer, ""+points, pointsxpos/1000, pointsypos/1000,0); //points
        }

         // The box covers the whole screen. nextmode lets one box open another when closed, as 50
         // does with 51.
         if (infoboxmode>0)
         {

          tileimagebuffer.setColor( 0xb60900 );
          tileimagebuffer.fillRoundRect( 2, 2,  screenX-4,  screenY-4, 10, 10);
          tileimagebuffer.setColor( 0xffd800 );
          tileimagebuffer.drawRoundRect( 2, 2,  screenX-4,  screenY-4, 10, 10);
          nextmode=0;
          switch (infoboxmode)
          {
            case 11:
                   tileimagebuffer.drawImage(bobgfx[17], screenX/2, 16 , 3);

                   DrawText(tileimagebuffer, "PICK UP THE", screenX/2, 35, 3);
                   DrawText(tileimagebuffer, "XMAS PACKAGE.", screenX/2, 45, 3);
                   DrawText(tileimagebuffer, "AND BRING IT", screenX/2, 55, 3);
                   DrawText(tileimagebuffer, "TO THE DOOR", screenX/2, 65, 3);
                   DrawText(tileimagebuffer, "OF A HOUSE.", screenX/2, 75, 3);

                   DrawText(tileimagebuffer, "PRESS FIRE KEY", screenX/2, 110, 3);
            break;

            case 12:
                   tileimagebuffer.drawImage(bobgfx[17], screenX/2, 16 , 3);

                   DrawText(tileimagebuffer, "STAY IN FRONT", screenX/2, 35, 3);
                   DrawText(tileimagebuffer, "OF THE DOOR", screenX/2, 45, 3);
                   DrawText(tileimagebuffer, "OF THE HOUSE", screenX/2, 55, 3);
                   DrawText(tileimagebuffer, "AND PRESS STAR", screenX/2, 65, 3);
                   DrawText(tileimagebuffer, "KEY TO DROP", screenX/2, 75, 3);
                   DrawText(tileimagebuffer, "THE PRESENT.", screenX/2, 85, 3);

                   DrawText(tileimagebuffer, "PRESS FIRE KEY", screenX/2, 110, 3);
            break;

            case 13:
                   DrawText(tileimagebuffer, "PRESS UP AND", screenX/2, 35, 3);
                   DrawText(tileimagebuffer, "DOWN TO JUMP", screenX/2, 45, 3);
                   DrawText(tileimagebuffer, "TO HIGHER OR", screenX/2, 55, 3);
                   DrawText(tileimagebuffer, "LOWER LEVELS.", screenX/2, 65, 3);

                   DrawText(tileimagebuffer, "PRESS FIRE KEY", screenX/2, 110, 3);
            break;

            case 14:
                   DrawText(tileimagebuffer, "PRESS FIRE", screenX/2, 25, 3);
                   DrawText(tileimagebuffer, "TO THROW", screenX/2, 35, 3);
                   DrawText(tileimagebuffer, "A SNOWBALL.", screenX/2, 45, 3);
                   DrawText(tileimagebuffer, "TRY TO THROW", screenX/2, 55, 3);
                   DrawText(tileimagebuffer, "A SNOWBALL AT", screenX/2, 65, 3);
                   DrawText(tileimagebuffer, "JEFF NOW...", screenX/2, 75, 3);

                   DrawText(tileimagebuffer, "PRESS FIRE KEY", screenX/2, 110, 3);
                   // Reading the snowball hint reveals Jeff on the first round, where GetLevelInfo
                   // leaves him hidden until startjeff is set.
                   startjeff=1;


                   setSpriteAnim(jeff, 24);
                   setSpriteManipulation(jeff, DirectGraphics.FLIP_HORIZONTAL);
                   showSprite(jeff);

            break;


            case 50:
                   DrawText(tileimagebuffer, "GREAT!", screenX/2, 35, 3);
                   DrawText(tileimagebuffer, "NOW LOOK FOR", screenX/2, 45, 3);
                   DrawText(tileimagebuffer, "ALL PRESENTS", screenX/2, 55, 3);
                   DrawText(tileimagebuffer, "AND BRING THEM", screenX/2, 65, 3);
                   DrawText(tileimagebuffer, "TO ALL HOUSES.", screenX/2, 75, 3);

                   DrawText(tileimagebuffer, "PRESS FIRE KEY", screenX/2, 110, 3);
                   nextmode=51;
            break;

            case 51:
                   DrawText(tileimagebuffer, "BUT BE CAREFULL", screenX/2, 15, 3);
                   DrawText(tileimagebuffer, "JEFF AND MARCY", screenX/2, 25, 3);
                   DrawText(tileimagebuffer, "WILL ALSO TAKE", screenX/2, 35, 3);
                   DrawText(tileimagebuffer, "THE PACKAGES.", screenX/2, 45, 3);
                   DrawText(tileimagebuffer, "THROW SNOWBALLS", screenX/2, 55, 3);
                   DrawText(tileimagebuffer, "AT THEM TO GET", screenX/2, 65, 3);
                   DrawText(tileimagebuffer, "THE STOLEN", screenX/2, 75, 3);
                   DrawText(tileimagebuffer, "PACKAGES BACK.", screenX/2, 85, 3);

                   DrawText(tileimagebuffer, "PRESS FIRE KEY", screenX/2, 110, 3);
            break;


            case 100:
                     String kid="";
                     // jeffhaspackage and marcyhaspackage are set when a kid grabs a present in
                     // MoveEnemies and cleared when the box closes.
                     if (jeffhaspackage==1) {tileimagebuffer.drawImage(bobgfx[20], screenX/2, 16 , 3); kid="JEFF";}
                     if (marcyhaspackage==1) {kid="MARCY"; tileimagebuffer.drawImage(bobgfx[26], screenX/2, 16 , 3);}
                     DrawText(tileimagebuffer, "THE KID "+kid, screenX/2, 35, 3);
                     DrawText(tileimagebuffer, "HAS STOLEN A", screenX/2, 45, 3);
                     DrawText(tileimagebuffer, "PACKAGE. FIND", screenX/2, 55, 3);
                     DrawText(tileimagebuffer, "IT AND THROW", screenX/2, 65, 3);
                     DrawText(tileimagebuffer, "SNOWBALLS AT", screenX/2, 75, 3);
                     DrawText(tileimagebuffer, ""+kid+" TO GET", screenX/2, 85, 3);
                     DrawText(tileimagebuffer, "THE PACKAGE BACK", screenX/2, 95, 3);

                     DrawText(tileimagebuffer, "PRESS FIRE KEY", screenX/2, 110, 3);
            break;

          }

          // FIRE closes the box; a completed fade-out also closes it, so a box cannot hold the
          // screen through a death or round end.
          if (game_keypressed == Canvas.FIRE || faderypos==68)
          {
            infoboxmode=0;
            if (nextmode>0) {infoboxmode=nextmode;}
            game_keypressed=0;
            jeffhaspackage=0;
            marcyhaspackage=0;
          }
         }
       }
  break;

  case 301:  //prolog

          tileimagebuffer.setColor( 0xb60900 );
          tileimagebuffer.fillRoundRect( 2, 41,  screenX-4,  (screenY-4)-41, 10, 10);
          tileimagebuffer.setColor( 0xffda2e );
          tileimagebuffer.drawRoundRect( 2, 41,  screenX-4,  (screenY-4)-41, 10, 10);
          // The prologue picture fills the top, and the text box starts at y 41.
          tileimagebuffer.drawImage(bobgfx[0], 0, 0, Graphics.LEFT | Graphics.TOP);

          // The eyes overlay is drawn when a random roll of 0 to 499 is below 400, about four
          // frames in five.
          if (((random.nextInt() >>> 1) % 500) < 400) tileimagebuffer.drawImage(bobgfx[1], 25, 10, Graphics.LEFT | Graphics.TOP);

          if (statusflash==1) DrawText(tileimagebuffer, "d", screenX/2, 115, 3);

          // waiter gives a 10-frame gap after each page turn, so one press cannot skip several
          // pages.
          if (waiter >0) waiter--;
          else
          {
             switch (intropage)
             {
              case 0:
                    DrawText(tileimagebuffer, "DEAR SANTA...", screenX/2, 50, 3);
                    DrawText(tileimagebuffer, "WE ARE IN", screenX/2, 60, 3);
                    DrawText(tileimagebuffer, "BIG TROUBLE.", screenX/2, 70, 3);

                    DrawText(tileimagebuffer, "I HAVE LOST ALL", screenX/2, 80, 3);
                    DrawText(tileimagebuffer, "XMAS PACKAGES.", screenX/2, 90, 3);
                    DrawText(tileimagebuffer, "NOW WE MUST", screenX/2, 100, 3);

                    if (keypressed !=0) {intropage++; waiter=10;}

              break;

              case 1:
                    DrawText(tileimagebuffer, "COLLECT ALL", screenX/2, 50, 3);
                    DrawText(tileimagebuffer, "XMAS PACKAGES", screenX/2, 60, 3);
                    DrawText(tileimagebuffer, "BEFOR THE TWO", screenX/2, 70, 3);
                    DrawText(tileimagebuffer, "KIDS JEFF AND", screenX/2, 80, 3);
                    DrawText(tileimagebuffer, "MARCY WILL DO", screenX/2, 90, 3);
                    DrawText(tileimagebuffer, "IT...", screenX/2, 100, 3);

                    if (keypressed !=0)  {intropage++; waiter=10;}
              break;

              case 2:
                    DrawText(tileimagebuffer, "PLEASE LOOK", screenX/2, 50, 3);
                    DrawText(tileimagebuffer, "FOR THE SNOWMAN", screenX/2, 60, 3);
                    DrawText(tileimagebuffer, "HE HAS SOME", screenX/2, 70, 3);
                    DrawText(tileimagebuffer, "GOOD HINTS HOW", screenX/2, 80, 3);
                    DrawText(tileimagebuffer, "TO PLAY THE", screenX/2, 90, 3);
                    DrawText(tileimagebuffer, "GAME...", screenX/2, 100, 3);

                    if (keypressed !=0)  {intropage++; waiter=10;}
              break;

              case 3:
                     DrawText(tileimagebuffer, "GOOD LUCK NOW", screenX/2, 70, 3);
                     // The last page starts a fade-out; mode 11 loads the first round once it is
                     // complete.
                     if (keypressed !=0) {mode=11; textmode=0; faderdir=1; faderypos=0;}
              break;

             }
          }
    // Clearing the key every prologue paint makes each press count once.
    keypressed=0;
  break;

  case 800: // options

   tileimagebuffer.setColor(0,0,0);
   // The bar spans y 19+cur*10 to +10, so cursor 1 covers the PLAY SOUNDS line at y 30.
   tileimagebuffer.fillRect(3, 19+(optioncur*10), 122, 10);

   DrawText(tileimagebuffer, "GAME OPTIONS", screenX/2, 10, 3);
   DrawText(tileimagebuffer, "PLAY SOUNDS "+soundopt, screenX/2, 30, 3);
   DrawText(tileimagebuffer, "PLAY MUSIC "+musicopt, screenX/2, 40, 3);
   DrawText(tileimagebuffer, "CREDITS", screenX/2, 50, 3);
   DrawText(tileimagebuffer, "QUIT GAME", screenX/2, 60, 3);
   DrawText(tileimagebuffer, "BACK", screenX/2, 70, 3);

  break;

  case 802: // credits

   DrawText(tileimagebuffer, "CREDITS", screenX/2, 10, 3);

   DrawText(tileimagebuffer, "CODE KORBI", screenX/2, 30, 3);
   DrawText(tileimagebuffer, "MUSIC TONEX", screenX/2, 40, 3);

   DrawText(tileimagebuffer, "SPRITES MIRA", screenX/2, 50, 3);
   DrawText(tileimagebuffer, "TITELGFX OSKAR", screenX/2, 60, 3);
   DrawText(tileimagebuffer, "BACKGFX FELIX", screenX/2, 70, 3);

   DrawText(tileimagebuffer, "c NORDSOFT 2003", screenX/2, 80, 3);
   DrawText(tileimagebuffer, "NORDSOFT.EXAMPLE", screenX/2, 90, 3);

   if (statusflash==1) DrawText(tileimagebuffer, "d", screenX/2, 115, 3);
  break;

  case 803: //score
  {
   tileimagebuffer.setColor( 0xb60900 );
   tileimagebuffer.fillRect(0, 0, screenX, screenY);

   DrawText(tileimagebuffer, "NEW HIGHSCORE", screenX/2, 10, 3);
   DrawText(tileimagebuffer, "YOUR SCORE IS", screenX/2, 30, 3);
   DrawText(tileimagebuffer, ""+score, screenX/2, 40, 3);
   DrawText(tileimagebuffer, "ENTER YOUR NAME", screenX/2, 60, 3);


    DrawText(tileimagebuffer, "SAVE SCORE", 3, 119, 0);

   tileimagebuffer.setColor(255,255,255);
   // The cursor box sits 1 px around the 8 px glyph at 40+arrow_x*8.
   tileimagebuffer.drawRect(39+(arrow_x*8), 79, 9,9);

   DrawText(tileimagebuffer, ""+playerName.charAt(0), 40, 80, 0);
   DrawText(tileimagebuffer, ""+playerName.charAt(1), 48, 80, 0);
   DrawText(tileimagebuffer, ""+playerName.charAt(2), 56, 80, 0);
   DrawText(tileimagebuffer, ""+playerName.charAt(3), 64, 80, 0);
   DrawText(tileimagebuffer, ""+playerName.charAt(4), 72, 80, 0);
   DrawText(tileimagebuffer, ""+playerName.charAt(5), 80, 80, 0);
   DrawText(tileimagebuffer, ""+playerName.charAt(6), 88, 80, 0);

  }
  break;
 }



   // 68 exceeds half the 128 px height, so at the end the two bars overlap and cover the screen;
   // reaching it takes 17 paints.
   if (faderdir==1)
   {
               if (faderypos<68) {faderypos=faderypos+4; fading=1;} else fading=0;
               tileimagebuffer.setColor(0, 0, 0);
               tileimagebuffer.fillRect(0, 0, screenX, faderypos);
               tileimagebuffer.fillRect(0, screenY-faderypos, screenX, screenY);
   }


   if (faderdir==2)
   {
               if (faderypos>0) {faderypos=faderypos-4; fading=1;} else fading=0;
               tileimagebuffer.setColor(0, 0, 0);
               tileimagebuffer.fillRect(0, 0, screenX, faderypos);
               tileimagebuffer.fillRect(0, screenY-faderypos, screenX, screenY);
   }

   // End of round: levelok counts down from 90 while the fade runs. At 90 a tune plays: tune 0
   // before the last round, tune 1 after it.
   if (levelok > 0)
   {
      if (levelok==90)
      {
        if (musicopt=="YES" && level <9) PlaySound(0);
        else
        if (musicopt=="YES")PlaySound(1);
      }
      levelok--;
      if (faderypos<68)
      {
       DrawText(tileimagebuffer, "ROUND DONE", screenX/2, 50, 3);
       DrawText(tileimagebuffer, "SCORE "+score, screenX/2, 60, 3);
      }

      // Once the fade is closed, rounds 0 to 8 advance through mode 11. After round 9 the level
      // data and images are freed, and the game goes to the congratulations screen (mode 14), with
      // level 10 marking completion.
      if (faderypos==68)
       {
        if (level <9 )
        {
         mode=11;
         textmode=0;
         level++;
        }
        else
        {

          resetdata();

          bobgfx[20]=null;
          bobgfx[21]=null;
          bobgfx[23]=null;
          bobgfx[24]=null;

          bobgfx[25]=null;
          bobgfx[26]=null;
          bobgfx[27]=null;
          bobgfx[28]=null;
          bobgfx[29]=null;
          bobgfx[30]=null;


          bobgfx[31]=null;
          bobgfx[32]=null;
          bobgfx[33]=null;
          bobgfx[34]=null;
          bobgfx[35]=null;
          bobgfx[36]=null;

          loadicon=null;
          leveldata = null;
          maskdata = null;
          backgfx=null;

          System.gc();

          mode=14; //Game has ended... Congratulations
          textmode=14;
          level=10;
          faderdir=2;
          levelok=0;
         }
        }
   }

       // The frame is built off-screen and copied in one draw, so partial states are not shown.
       g.setClip(0,0,screenX, screenY);
       g.drawImage(tileimage, 0, 0, Graphics.LEFT | Graphics.TOP);

    // -7 is the key under the RESUME label. The first test consumes the key when unpausing, so the
    // second cannot re-pause in the same paint; pausing is refused while an info box is open.
    if (keypressed==-7 && mode==20 && pause!=0) {pause=0; keypressed=0;}
    if (keypressed==-7 && mode==20 && infoboxmode==0) {pause=1; keypressed=0;}

    if (pause==1)
    {
     DrawText(g, "PAUSE", screenX/2, 50, 3);
     DrawText(g, "RESUME", 77, 117, 0);
    }

} //paint


/**
 * Marks every sprite slot free, loads the fixed images into slots 0 and 2 to 17, and creates the
 * two drawing buffers once. It then born iecom and logo, which take slots 0 and 1 of the empty
 * table.
 */
public void InitGFX()
{
  sprites = new int[anzahlsprites][11];
  counter=0;

  while (counter< anzahlsprites) {sprites[counter][0]=-1; counter++;}

  bobgfx = new Image[37];

  try
     {
        bobgfx[0] = Image.createImage("/iecom.png");

        bobgfx[2] = Image.createImage("/lives.png");

        bobgfx[3]=Image.createImage("/explo1.png");
        bobgfx[4]=Image.createImage("/explo2.png");
        bobgfx[5]=Image.createImage("/explo3.png");

        bobgfx[6]=Image.createImage("/x0.png");
        bobgfx[7]=Image.createImage("/x1.png");
        bobgfx[8]=Image.createImage("/x2.png");
        bobgfx[9]=Image.createImage("/x3.png");
        bobgfx[10]=Image.createImage("/x4.png");
        bobgfx[11]=Image.createImage("/x5.png");

        bobgfx[12]=Image.createImage("/flake1.png");
        bobgfx[13]=Image.createImage("/flake2.png");
        bobgfx[14]=Image.createImage("/flake3.png");
        bobgfx[15]=Image.createImage("/snowball.png");
        bobgfx[16]=Image.createImage("/clock.png");
        bobgfx[17]=Image.createImage("/present1.png");

     }
     catch (IOException e) {}



  try {loadfont = Image.createImage("/font.png");} catch (Exception e){}

   // The buffers are static and created only when null, so a second canvas would reuse them.
   if (tileimagebuffer == null)
      {
       tileimage = Image.createImage(screenX, screenY);
       tileimagebuffer = tileimage.getGraphics();
       DGtileimagebuffer=DirectUtils.getDirectGraphics(tileimagebuffer);
     }

     if (offscreenbuffer == null)
        {
         offimage = Image.createImage(screenX+16, screenY+16);
         offscreenbuffer = offimage.getGraphics();
         DGoffscreenbuffer=DirectUtils.getDirectGraphics(offscreenbuffer);
       }

  // Both are screen-coordinate sprites (absolute 1) anchored top-left.
  iecom =  bornSprite(0, 0,0, Graphics.LEFT | Graphics.TOP, 0,1, 0, 0,0,0);

  logo =  bornSprite(0, 0,0, Graphics.LEFT | Graphics.TOP, 0,1, 0, 0,0,0);
}


/**
 * Opens or creates the "Scores" store. An empty store is seeded with six records in rank order
 * (5000 down to 500), so record IDs 1 to 6 match table rows 0 to 5, which InsertScore and
 * GetHighScore rely on.
 */
public void InitScores()
{
    try {HighScore = RecordStore.openRecordStore("Scores", true );

    			if (HighScore.getNumRecords()==0)
	    		{
	                playerName= "SANTA";
			        score=  5000;
			        AddHighScore();

			        playerName= "BRUMMEL";
			        score=   4000;
			        AddHighScore();

			        playerName= "KORBI";
                    score=       3000;
                    AddHighScore();

			        playerName= "TONEX";
                    score=    2000;
                    AddHighScore();

			        playerName= "OSKAR";
         	        score=         1000;
        	        AddHighScore();

			        playerName= "MIRA";
        	        score=          500;
        	        AddHighScore();

                    score=0;
                    playerName="       ";
	                GetHighScore();
                }
                else GetHighScore();

	 } catch (Exception e) {};
    // The seeding borrowed score and playerName, so both are reset. The name is seven dots because
    // name entry reads seven characters.
    score=0;
    playerName=".......";
}

/**
 * Inserts score into the sorted six-row table and rewrites all six records.
 */
public void InsertScore()
{
 for (int i=0; i < 6; i++)
 {
       if (score > highscorepoints[i])
        {
    		// Rows below the insertion point shift down one and the last row is dropped. For
    		// example, 2500 into 5000, 4000, 3000, 2000, 1000, 500 lands at row 3, and 500 falls
    		// off.
    		for (int j=5; j > i; j--)
			{
                highscorepoints[j]=highscorepoints[j-1] ;
                highscoreplayers[j]=highscoreplayers[j-1] ;
			}
            highscorepoints[i]=score;
            highscoreplayers[i]=playerName;
            // Zeroing score makes the later loop steps fail the comparison, so the entry is
            // inserted once.
            score=0;
       }
 }

 // Each row is stored as a UTF string followed by an int, overwriting records 1 to 6; a failed
 // write skips that record.
 for (int i=1; i<7; i++)
 {
	 try{

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bas);
        ds.writeUTF(highscoreplayers[i-1]);
        ds.writeInt(highscorepoints[i-1]);
        ds.close();
        byte[] byt = bas.toByteArray();

        HighScore.setRecord(i, byt, 0, byt.length);

       bas.close();
    } catch (Exception e) {}
  }
}

/**
 * Reads records 1 to 6 into rows 0 to 5; a record that fails to read leaves its row unchanged.
 */
public void GetHighScore()
{
    for (int i =1; i<7; i++)
    {
     try {
         byte[] byt = HighScore.getRecord(i);
         DataInputStream ds = new DataInputStream(new ByteArrayInputStream(byt));
          highscoreplayers[i-1] = ds.readUTF() ;
          highscorepoints[i-1] = ds.readInt();
          ds.close();
         } catch (Exception e) {}
    }
}

/**
 * Appends one record in the same name-then-points format; only the seeding in InitScores calls it.
 */
public void AddHighScore()
{
 try
 {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream ds = new DataOutputStream(bas);
                ds.writeUTF(playerName);
                ds.writeInt(score);
                ds.close();
                byte[] byt = bas.toByteArray();
               HighScore.addRecord(byt, 0, byt.length);
        bas.close();

 } catch (Exception x) {}
}



/**
 * Claims the first free slot (column 0 == -1) and fills all eleven columns, born hidden. It
 * returns -1 and logs when all 60 are taken. spritecount is then recomputed as the highest used
 * index, which bounds drawSprites.
 */
public int bornSprite(int anim, int x, int y, int anchor, int manipulation, int absolute, int state,
              int data8, int data9, int data10)
              {
                int found=-1;
                spritecount=0;

                counter=0;
                while (counter < anzahlsprites)
                {
                 if (sprites[counter][0]==-1)
                 {
                  sprites[counter][0]=0;  //allocated, hidden
                  sprites[counter][1]=anim; //animation
                  sprites[counter][2]=x; //x
                  sprites[counter][3]=y; //y
                  sprites[counter][4]=anchor; //anchor
                  sprites[counter][5]=manipulation; //manipulation
                  sprites[counter][6]=absolute; //absolute
                  sprites[counter][7]=state; //state
                  sprites[counter][8]=data8;
                  sprites[counter][9]=data9;
                  sprites[counter][10]=data10;
                  found=counter;
                  counter=anzahlsprites;
                 }
                 spritecount++;
                 counter++;
                } //while

                if (found == -1) System.out.println("E! NO MORE SPRITES // spritecount="+spritecount);
                spritecount=0;

                // spritecount is recounted as the highest allocated slot. drawSprites draws the
                // indices below spritecount+1.
                counter=0;
                while (counter < anzahlsprites)
                {
                 if (sprites[counter][0]!=-1) spritecount=counter;
                 counter++;
                }

                return found;
}

/**
 * Steps every sprite that has a behavior state, once per tick while playing. The state in column 7
 * selects the behavior: 700 blinking present, 900 to 907 ice tap, 600 falling ice block, 801/802
 * big snowball, 500 to 520 kids, 10 snowball, 40 present.
 */
public void MoveEnemies()
{

// sb_hitrotatedelay is only ever decremented here, so from 0 the big-snowball rotation advances
// every call; left counts 0 to 3 up and right 3 to 0 down.
if (sb_hitrotatedelay > 0) sb_hitrotatedelay--;
else
    {
      if (sb_hitrotate_left==3) sb_hitrotate_left=0;
       else sb_hitrotate_left++;

      if (sb_hitrotate_right==0) sb_hitrotate_right=3;
       else sb_hitrotate_right--;
    }


 for (int i =0; i<anzahlsprites; i++)
  {
   // A sprite is processed when drawn or blinking-off, and either near the view or of a kind that
   // acts off screen (20-29, big snowballs, walking kids). For example, with levelxpos 10 the view
   // starts at 160 px, and x must be between 32 and 416.
   if ((sprites[i][0]==1 || sprites[i][0]==-99)  && ((sprites[i][2] > levelxpos*16-screenX && sprites[i][2] <levelxpos*16+screenX+screenX)
   || (sprites[i][7]>=20 && sprites[i][7]<30) || (sprites[i][7] >= 800 && sprites[i][7]< 820) || (sprites[i][7] >= 500 && sprites[i][7]< 520)))
   {

   // Every fifth call the present swaps between drawn and -99. The -99 value keeps it inside the
   // filter above while drawSprites skips it.
   if (sprites[i][7]==700) //blinking delivered present
   {
     if (sprites[i][10] >0) sprites[i][10]--;
     else
     {
      sprites[i][10]=4;
      if (sprites[i][0]==-99) showSprite(i); else sprites[i][0]=-99;
     }
   }

   // An ice tap starts to fall when the player is within 8 px horizontally and anywhere below it.
   if (sprites[i][7]==900) //ICE TAP
   {
    if (getSpriteXpos(player)>getSpriteXpos(i)-8 && getSpriteXpos(player)< getSpriteXpos(i)+8 &&
      getSpriteYpos(player)>getSpriteYpos(i) ) {sprites[i][7]=901;} //player is below
   }


   // Falls 3 px per frame until its own position reaches walkway or mask 89, then plays the
   // explosion states.
   if (sprites[i][7]==901)
   {
       if ((GetIcon(sprites[i][2], sprites[i][3]) != MASK_WALKWAY) && (GetIcon(sprites[i][2], sprites[i][3]) != 89))
       {
       setSpritePos(i, getSpriteXpos(i), getSpriteYpos(i)+3);
       }
      else {sprites[i][7]=902; }
   }

   // 902 to 907 step one image per frame (3, 4, 5, 4, 3), then the sprite is hidden.
   switch (sprites[i][7])
   {
    case 902: setSpriteAnim(i, 3); sprites[i][7]=903; break;
    case 903: setSpriteAnim(i, 4); sprites[i][7]=904; break;
    case 904: setSpriteAnim(i, 5); sprites[i][7]=905; break;
    case 905: setSpriteAnim(i, 4); sprites[i][7]=906; break;
    case 906: setSpriteAnim(i, 3); sprites[i][7]=907; break;
    case 907: hideSprite(i);
    break;
   }

   // A falling tap that reaches the player's body (0 to 25 px below the top) hurts the player and
   // starts exploding.
   if (sprites[i][7]==901)
   {
    if (getSpriteXpos(i)>getSpriteXpos(player)-8 && getSpriteXpos(i)< getSpriteXpos(player)+8 &&
      getSpriteYpos(i)>getSpriteYpos(player) && getSpriteYpos(i) < getSpriteYpos(player)+25 && playerflashing==0)
      {
       sprites[i][7]=902;
       PlayerDead();
      }
   }




// [10] counts down by 2 from 20. At 14, after three frames, the ice tile under the saved position
// is cleared to blank with mask 80 and redrawn. Below 14 the block drops (20-[10])/3 px per frame
// through images 32, 33, 34, and at 0 it hides.
if (sprites[i][7]==600) //falling
{
 if (sprites[i][10] >0)
     {
                        sprites[i][10]=sprites[i][10]-2;
                        if (sprites[i][10]<14) {setSpritePos(i, getSpriteXpos(i), getSpriteYpos(i)+ (20-sprites[i][10])/3); setSpriteAnim(i, 32);}
              if (sprites[i][10]<10) {setSpriteAnim(i, 33);}
              if (sprites[i][10]<6) {setSpriteAnim(i, 34);}

              if (sprites[i][10]==14) {

                                    SetIcon(sprites[i][8]/1000, sprites[i][9]/1000+25, (byte) 0, (byte) 80);
                                    DrawTiles(sprites[i][8]/16000-levelxpos, sprites[i][8]/16000-levelxpos+1, (sprites[i][9]+25000)/16000-levelypos, (sprites[i][9]+25000)/16000-levelypos+1);
                                    }

     }
  else hideSprite(i);
}




   //800-820 SNOWBALLS START
      if (sprites[i][7] >= 800 && sprites[i][7]<= 820)
      {

              // Rotation direction follows travel direction.
              if (sprites[i][7] == 801) setSpriteManipulation(i, 90*sb_hitrotate_left);
              if (sprites[i][7] == 802) setSpriteManipulation(i, 90*sb_hitrotate_right);

                       // [9] holds y in thousandths and [10] the fall step count. The ball falls 1
                       // px per step until mask walkway or 89 is 21 px below. Landing resets [10]
                       // to 4 and [8] to 0, while [8]=1 marks it airborne.
                       for (int j = 0; j < sprites[i][10]; j++)
                       {
               if ((GetIcon(getSpriteXpos(i), sprites[i][9]/1000+21) != MASK_WALKWAY) && (GetIcon(getSpriteXpos(i), sprites[i][9]/1000+21)  != 89))
               {
                sprites[i][9]=sprites[i][9]+1000;
                sprites[i][8]=1;
               }
               else
               {
                j=sprites[i][10];
                sprites[i][10]=4;
                sprites[i][8]=0;
               }
               }

               // While airborne the fall step count grows by one each frame, so the fall
               // accelerates.
               if (sprites[i][8]==1) sprites[i][10]++;

               // 801 rolls left and 802 right at 3 px per frame, reversing when a wall is 20 px
               // ahead.
               switch (sprites[i][7])
               {
                case 801:
                              if (GetIcon(getSpriteXpos(i)-20, sprites[i][9]/1000) == MASK_WALL) sprites[i][7]=802;
                              setSpritePos(i, getSpriteXpos(i)-3, sprites[i][9]/1000);
                         break;

                case 802:
                              if (GetIcon(getSpriteXpos(i)+20, sprites[i][9]/1000) == MASK_WALL) sprites[i][7]=801;
                              setSpritePos(i, getSpriteXpos(i)+3, sprites[i][9]/1000);
                              break;
               }

               // Only a ball on the ground hurts the player.
               if (sprites[i][8]==0)
               {
                if (getSpriteXpos(i) > getSpriteXpos(player)-10 && getSpriteXpos(i) < getSpriteXpos(player)+10 &&
                getSpriteYpos(i) > getSpriteYpos(player) && getSpriteYpos(i) < getSpriteYpos(player)+27 && playerflashing==0) {PlayerDead();}

               }

               // A ball more than screen width plus 32 px from the player and lower than y 160 is
               // recycled. It gets a random x, a y of -100 px, and the opposite direction.
               if ((getSpriteYpos(i)>160 && getSpriteXpos(i)>getSpriteXpos(player)+screenX+32) ||
                  (getSpriteYpos(i)>160 && getSpriteXpos(i)<getSpriteXpos(player)-screenX-32) )
               {
                  sprites[i][9]=-100000;
                  setSpritePos(i, (random.nextInt() >>> 1) % (levelbreite*16),sprites[i][9]/1000);
                  if  (sprites[i][7] == 801) sprites[i][7]=802; else sprites[i][7]=801;
               }

      }
      //====================== SNOWBALLS END

      //500-520 JEFF START
      if (sprites[i][7]>= 500 && sprites[i][7] <= 520)
      {

       // Jeff and Marcy share this code. [8],[9] are position in thousandths, and [10] counts
       // frames until the next decision. States: 500 stand, 501 walk left, 502 walk right, 503
       // jump, 504 drop, which becomes 503, and 520 dazed after a hit.
       int valid=0;
       if (i==jeff) {JMfalling=JMDATA[4]; JMhaspackage=JMDATA[8];}
       if (i==marcy) {JMfalling=JMDATA[6]; JMhaspackage=JMDATA[9];}
       // When the countdown ends, a dazed kid gets its standing image back, and a new random state
       // 500 to 504 is picked unless the kid is falling.
       if (sprites[i][10] >0) sprites[i][10]--;
       else
       {

        if(i==jeff && sprites[i][7]==520) setSpriteAnim(i, 20); //STAND JEFF
        if(i==marcy && sprites[i][7]==520) setSpriteAnim(i, 26); //STAND MARCY
        if (sprites[i][7]==520) jmyoff=0;

        // The next decision comes after a random 0 to 74 frames; standing is cut to 5.
        sprites[i][10]=(random.nextInt() >>> 1) % 75;
        if (JMfalling==0)
        {
         int ik =(random.nextInt() >>> 1) % 5;
         sprites[i][7]=500+ik;
        }

        if (sprites[i][7]==500) {sprites[i][10]=5;}

        // A kid without a present turns to walk toward the player.
        if (sprites[i][7]==501 && getSpriteXpos(i) < getSpriteXpos(player) && JMhaspackage==0) {sprites[i][7]=502;} //TURN TO OTHER SIDE
        if (sprites[i][7]==502 && getSpriteXpos(i) > getSpriteXpos(player) && JMhaspackage==0) {sprites[i][7]=501;}

           if (sprites[i][7]==503)
            {
            // Marcy's images start at 26, so the current image tells which kid's JMDATA jump slots
            // to write.
            if (getSpriteAnim(i)>=26)
            {
              JMDATA[2]=-9000;
              JMDATA[3]=0;
            }
            else
            {
              JMDATA[0]=-9000;
              JMDATA[1]=0; //jumpingdown
            }

              sprites[i][10]=200;
              // A jump starts with speed -9000 and is kept only when walkway or mask 89 lies 38 px
              // above the kid's y; otherwise the kid stands for 5 frames.
              if ((GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+10-48) != MASK_WALKWAY) && (GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+10-48)!= 89)) {sprites[i][7]=500; sprites[i][10]=5;}
            }

           if (sprites[i][7]==504)
            {
             if (getSpriteAnim(i)>=26)
             {
              JMDATA[2]=-3000;
              JMDATA[3]=1; //jumpingdown
             }
            else
            {
              JMDATA[0]=-3000;
              JMDATA[1]=1; //jumpingdown
            }

              sprites[i][7]=503;
              sprites[i][10]=200;
              // A drop uses a small -3000 hop with the jumping-down flag, and needs walkway or 89
              // 80 px below the feet area; otherwise the kid stands.
              if ((GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+10+80) != MASK_WALKWAY) && (GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+10+80)!= 89)) {sprites[i][7]=500; sprites[i][10]=5;}
            }

       }




     // JMDATA holds both kids' state: 0/1 Jeff jump speed and drop flag, 2/3 Marcy's, 4/5 Jeff
     // falling flag and speed, 6/7 Marcy's, 8/9 package carried. The slots are copied into the JM*
     // variables here and written back at the end. imageBase offsets Marcy's images by 6.
     int imageBase=0;
     JMjumpspeed=0;
     JMjumpingdown=0;

       if (i==jeff) {
                     imageBase=0;
                     JMjumpspeed=JMDATA[0];
                     JMjumpingdown=JMDATA[1];

                     JMfalling=JMDATA[4];
                     JMfallingspeed=JMDATA[5];
                     JMhaspackage=JMDATA[8];
                    }

       if (i==marcy){
                    imageBase=6;
                    JMjumpspeed=JMDATA[2];
                    JMjumpingdown=JMDATA[3];

                    JMfalling=JMDATA[6];
                    JMfallingspeed=JMDATA[7];
                    JMhaspackage=JMDATA[9];
                    }


     // The player's snowball hits when it is within 10 px horizontally and 0 to 27 px below the
     // kid's top. The kid is dazed, the snowball hidden, 150 points scored, and any carried
     // present bounced out.
     if (getHide(santa_snowball)!=0 && getSpriteXpos(santa_snowball) > getSpriteXpos(i)-10 && getSpriteXpos(santa_snowball) < getSpriteXpos(i)+10 &&
         getSpriteYpos(santa_snowball) > getSpriteYpos(i) && getSpriteYpos(santa_snowball) < getSpriteYpos(i)+27)
         {

          sprites[i][7]=520; //WAIT
          // The daze lasts 150-level*10 frames, for example 120 in level 3 and 60 in level 9.
          sprites[i][10]=150-level*10;

          hideSprite(santa_snowball);

          InitExplo(0, getSpriteXpos(i), getSpriteYpos(i)-5);

          score=score+150;

          points=150;
          pointscounter=50;
          pointsxpos=(getSpriteXpos(player)-(levelxpos*16)-10)*1000;
          pointsypos=(getSpriteYpos(player)-(levelypos*16)-15)*1000;

          if (JMhaspackage > 0)
          {
            extra = bornSprite(17, getSpriteXpos(i), getSpriteYpos(i)+20, 3, 0, 0, 40, 0, 0, 0);
            JMhaspackage=0;
            extrajumps=1;
            extrajumpspeed=-4000;
            extraypos=getSpriteYpos(i)*1000;
            setSpritePos(extra, getSpriteXpos(i), extraypos/1000);
            showSprite(extra);
           }
          if (soundopt=="YES") PlaySound(2);
         }

       // While jumping the kid does not fall; otherwise the fall advances up to JMfallingspeed px,
       // stopping on walkway or 89 under the feet, and the speed grows by one per frame.
       if (sprites[i][7]==503 || sprites[i][7]==504) {JMfalling=0; JMfallingspeed=4;}
       else
       {
          JMfalling=1;
          for (int g=0; g < JMfallingspeed; g++)
          {
               if ((GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+25) == MASK_WALKWAY) ||(GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+25) == 89))
               {
                g=JMfallingspeed;
                JMfalling=0;
                JMfallingspeed=4;
               }
               else
               {
                sprites[i][9]=sprites[i][9]+1000;
                setSpriteAnim(i, 24+imageBase); //jumpgfx
               }
          }
       JMfallingspeed++;
       }

       valid=1;
       int rangeStart=0;
       int rangeEnd=0;

       int throwDirection=0;
       // Only walking kids get a throw window: 10..40 px ahead in the facing direction. For other
       // states rangeStart = rangeEnd = 0, so the range test can never pass.
       if (sprites[i][7]==501) {rangeStart=-40; rangeEnd=-10; throwDirection=1;} //WALK LEFT
       if (sprites[i][7]==502) {rangeStart=10; rangeEnd=40; throwDirection=0;} ///WALK RIGHT

      int throwRoll=0;
      // The throw fires when throwRoll < 50. With 2 presents in level 3: 0..79 - 25, so it fires unless
      // the roll is >= 75 (about 94%). With no presents in level 0: rolls 0..49 of 150 (1 in 3).
      // In level 9: 14 in 15.
      if (presents>0) {throwRoll=(random.nextInt() >>> 1) % 80-presents*5-level*5;  }
      else
      {
       throwRoll=(random.nextInt() >>> 1) % 150-level*10;
      }

      if (getSpriteXpos(player) > getSpriteXpos(i)+rangeStart && getSpriteXpos(player) < getSpriteXpos(i)+rangeEnd &&
          getSpriteYpos(player)+20 > getSpriteYpos(i) && getSpriteYpos(player)+20 < getSpriteYpos(i)+25 && playerflashing==0 && throwRoll < 50) //throw snowball at player
          {
           if (i==jeff && getHide(jeff_snowball)==0)
           {
            setSpritePos(jeff_snowball, getSpriteXpos(i), getSpriteYpos(i));
            sprites[jeff_snowball][8]=throwDirection;
            sprites[jeff_snowball][9]=500;
            showSprite(jeff_snowball);
           };

           if (i==marcy && getHide(marcy_snowball)==0)
           {
           setSpritePos(marcy_snowball, getSpriteXpos(i), getSpriteYpos(i));
            sprites[marcy_snowball][8]=throwDirection;
            sprites[marcy_snowball][9]=500;
            showSprite(marcy_snowball);
           }
          }

       switch (sprites[i][7])
       {
        case 500: setSpriteAnim(i, 20+imageBase); break;
        case 501:
                      if (valid==1)
                      {
                       if (GetIcon(sprites[i][8]/1000-10, sprites[i][9]/1000) == MASK_WALL) sprites[i][7]=502;
                       // Walk speed grows with the level: 2500 thousandths (2.5 px) per frame in
                       // level 0, 4300 in level 9.
                       sprites[i][8]=sprites[i][8]-(2500+level*200);
                       setSpriteManipulation(i, DirectGraphics.FLIP_HORIZONTAL);
                       // Walking cycles images 21 to 24 past the kid's base, wrapping 24 back to
                       // 21.
                       if (getSpriteAnim(i) == 24+imageBase) setSpriteAnim(i, 21+imageBase); else setSpriteAnim(i, getSpriteAnim(i)+1);
                      }
                 break;

        case 502:
                      if (valid==1)
                      {
                      if (GetIcon(sprites[i][8]/1000+10, sprites[i][9]/1000) == MASK_WALL) sprites[i][7]=501;
                       sprites[i][8]=sprites[i][8]+(2500+level*200);
                       setSpriteManipulation(i, 0);
                       if (getSpriteAnim(i) == 24+imageBase) setSpriteAnim(i, 21+imageBase); else setSpriteAnim(i, getSpriteAnim(i)+1);
                      }
                 break;

        case 503:
               // Speed rises by 500 per frame from -9000, so a jump climbs 8, 8, 7, 7, ... px. It
               // ends at 5000, or 7000 when dropping, or earlier on landing. The kid then stands
               // with countdown 0, so a new decision follows on the next frame.
               if  (JMjumpspeed < 5000+(JMjumpingdown*2000)) JMjumpspeed=JMjumpspeed+500; else {sprites[i][7]=500; sprites[i][10]=0; JMjumpingdown=0; JMjumpspeed=0;}
               int p=0;
               if (JMjumpspeed < 0) for (p=0; p < JMjumpspeed*-1/1000; p++) {sprites[i][9]=sprites[i][9]-1000;}
                        else {for (p=0; p < JMjumpspeed/1000; p++)
                              {
                               sprites[i][9]=sprites[i][9]+1000;
                               // Landing needs downward speed and walkway or 89 under the feet,
                               // and is skipped while dropping, so a drop passes through the
                               // platform it starts on.
                               if ((JMjumpingdown==0) && (((GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+25) == MASK_WALKWAY) && (JMjumpspeed > 0)) || ( (GetIcon(sprites[i][8]/1000, sprites[i][9]/1000+25) == 89) && (JMjumpspeed > 0) ) ) )
                               {

                                sprites[i][7]=500;
                                sprites[i][10]=0;
                                p=JMjumpspeed/1000;
                                JMjumpspeed=0;
                                JMjumpingdown=0;
                              }
                              }
                             }

               setSpriteAnim(i, 24+imageBase); break;

        // A dazed kid on the ground shows image 18, flips every frame and is drawn 15 px lower via
        // jmyoff.
        case 520: if (JMfalling==0)
                  {
                   setSpriteAnim(i, 18);
                   if (getSpriteManipulation(i)==0) setSpriteManipulation(i, DirectGraphics.FLIP_HORIZONTAL);
                   else setSpriteManipulation(i, 0);

                   jmyoff=15;
                  }

                  break;
       }


      // Writes the working copies back, so Jeff's and Marcy's states stay separate although they
      // share the JM variables.
      if (i==jeff)
      {
       JMDATA[0]=JMjumpspeed; //jumpspeed
       JMDATA[1]=JMjumpingdown; //jumpingdown
       JMDATA[4]=JMfalling;
       JMDATA[5]=JMfallingspeed;
       JMDATA[8]=JMhaspackage;
      }

      if (i==marcy)
      {
       JMDATA[2]=JMjumpspeed; //jumpspeed
       JMDATA[3]=JMjumpingdown; //jumpingdown
       JMDATA[6]=JMfalling;
       JMDATA[7]=JMfallingspeed;
       JMDATA[9]=JMhaspackage;
      }


       JMjumpspeed=0;
       JMjumpingdown=0;

       // The kid is drawn at its thousandths position plus the daze offset; jmyoff is cleared so
       // it affects only this sprite.
       setSpritePos(i, sprites[i][8]/1000, (sprites[i][9]/1000)+jmyoff);
       jmyoff=0;

      }



  // [8] is direction (0 right, 1 left) and [9] vertical speed in thousandths. The speed gains 200
  // per frame, so a throw at 500 starts dropping 1 px per frame after three frames.
  if (sprites[i][7]==10) //SNOWBALL
  {

    sprites[i][9]=sprites[i][9]+200;

   int sideOffset=0;
   if (sprites[i][8]==0) sideOffset=10; else sideOffset=-10;

   // The ball bursts when walkway or 89 lies 10 px ahead at its height, or when it leaves the
   // level on the left, right or bottom.
   if (GetIcon(getSpriteXpos(i)+sideOffset, getSpriteYpos(i)) == MASK_WALKWAY ||
       GetIcon(getSpriteXpos(i)+sideOffset, getSpriteYpos(i)) == 89 ||
       getSpriteXpos(i)<=0 ||
       getSpriteXpos(i)>=levelbreite*16 ||
       getSpriteYpos(i)>=levelhoehe*16)
       {
       InitExplo(0, getSpriteXpos(i), getSpriteYpos(i)-5); //Explosion
       if (soundopt=="YES") PlaySound(5);
       hideSprite(i);
       }
   else
   {
    // Moves 6 px per frame horizontally plus the whole pixels of its fall speed.
    if (sprites[i][8]==0){setSpriteManipulation(i, 0); setSpritePos(i, getSpriteXpos(i)+6, getSpriteYpos(i)+(sprites[i][9]/1000));}
    if (sprites[i][8]==1){setSpriteManipulation(i, DirectGraphics.FLIP_HORIZONTAL); setSpritePos(i, getSpriteXpos(i)-6, getSpriteYpos(i)+(sprites[i][9]/1000));}
   }
  }



   // A present is collected by the player when within 10 px horizontally and 0 to 40 px below the
   // player's top; it scores 25 and frees the slot.
   if (sprites[i][7]==40) //PRESENT
  {

   if (getSpriteXpos(i) > getSpriteXpos(player)-10 && getSpriteXpos(i) < getSpriteXpos(player)+10 &&
       getSpriteYpos(i) > getSpriteYpos(player) && getSpriteYpos(i) < getSpriteYpos(player)+40 && playerflashing==0) {presents++;
             score=score+25;
             points=25;
             pointscounter=50;
             pointsxpos=(getSpriteXpos(player)-(levelxpos*16)-10)*1000;
             pointsypos=(getSpriteYpos(player)-(levelypos*16)-15)*1000;
             if (soundopt=="YES") PlaySound(2);
             hideSprite(i);
             killSprite(i);
             }

      for (int k=0; k < 2; k++)
      {
       int kid=0;
       if (k==0) kid=jeff; else kid=marcy;

         // A kid picks up a present only when it is not waiting (520) and holds none yet. Each kid
         // can carry one. The mode check skips the old slot that marcy still names in a level
         // without her.
         if (getSpriteXpos(i) > getSpriteXpos(kid)-10 && getSpriteXpos(i) < getSpriteXpos(kid)+10 &&
             getSpriteYpos(i) > getSpriteYpos(kid) && getSpriteYpos(i) < getSpriteYpos(kid)+40 && sprites[kid][7]>=500 && sprites[kid][7]<520)
             {
              if (kid==jeff && JMDATA[8]==0) {JMDATA[8]=1; hideSprite(i); killSprite(i); infoboxmode=100; jeffhaspackage=1;}
              if (kid==marcy && JMDATA[9]==0){JMDATA[9]=1; hideSprite(i); killSprite(i); infoboxmode=100; marcyhaspackage=1;}
             }


      }

   } //PRESENTS END

  } //if level side
 }
}

/**
 * Draws every drawn sprite (column 0 == 1) from slot 0 up to spritecount onto the frame buffer.
 * Level sprites are shifted by the camera tile and soft offset; screen sprites (column 6 == 1) are
 * drawn where they are.
 */
public void drawSprites(DirectGraphics g)
{
 int i=0;
 int g1=0;
 int h1=0;

		// The clip leaves a 1 px border undrawn.
		tileimagebuffer.setClip(1, 1, screenX-2, screenY-2);
  try{

  for (i=0; i < spritecount+1; i++)
   if (sprites[i][0]==1)
   {
    if (sprites[i][6] != 1)
    {
    // Screen x is level x minus the view's left edge (levelxpos*16) plus softxpos, which is 0 to
    // -15.
    g1=sprites[i][2]-((levelxpos*16));
    h1=sprites[i][3]-((levelypos*16));

    g1=g1+softxpos;
    h1=h1+softypos;


     // Sprites more than 32 px outside the screen are skipped.
     if (g1 >= -32 && g1+getSpriteWidth(i) <= screenX+32)
     {
     if (h1 >= -32 && h1+getSpriteHeight(i) <= screenY+32)
     {
      g.drawImage(bobgfx[sprites[i][1]], g1, h1, sprites[i][4], sprites[i][5]);

     }
     }
     }

    else g.drawImage(bobgfx[sprites[i][1]], sprites[i][2], sprites[i][3], sprites[i][4], sprites[i][5]);

   } //if sprites[i]=1

  }
  catch (Exception e) {System.out.println("DRAWSPRITE ERR="+e+" i="+i);}
    tileimagebuffer.setClip(0, 0, screenX, screenY);
}

public void hideSprite(int a)
{
 sprites[a][0]=0;
}

public void showSprite(int a)
{
 sprites[a][0]=1;
}

/**
 * Frees the slot; all columns are zeroed, so stale state values cannot match a behavior in
 * MoveEnemies.
 */
public void killSprite(int a)
{
sprites[a][0]=-1; //free
sprites[a][1]=0; //animation
sprites[a][2]=0; //x
sprites[a][3]=0; //y
sprites[a][4]=0; //anchor
sprites[a][5]=0; //manipulation
sprites[a][6]=0; //absolute
sprites[a][7]=0; //state
sprites[a][8]=0;
sprites[a][9]=0;
sprites[a][10]=0;

}

public void setSpritePos(int s, int x, int y)
{
     sprites[s][2]=x;
     sprites[s][3]=y;
}

public void setSpriteManipulation(int s, int m)
{
     sprites[s][5]=m;
}

public int getSpriteManipulation(int s)
{
     return sprites[s][5];
}

public int getSpriteXpos(int s)
{
    return sprites[s][2];
}   //x

public int getSpriteYpos(int s)
{
    return sprites[s][3];
}

public void setSpriteAnim(int s, int a)
{
 sprites[s][1]=a;
}

public int getSpriteAnim(int s)
{
 return sprites[s][1];
}

/**
 * Measured from the image the sprite currently shows, so the size changes with the animation
 * frame.
 */
public int getSpriteHeight(int s)
{
 return bobgfx[getSpriteAnim(s)].getHeight();
}

public int getSpriteWidth(int s)
{
 return bobgfx[getSpriteAnim(s)].getWidth();
}

public int getGFXHeight(int v)
{
 return bobgfx[v].getHeight();
}

public int getGFXWidth(int v)
{
 return bobgfx[v].getWidth();
}

public int getHide(int vs)
{
 return sprites[vs][0];
}




/**
 * Loads "/back<lv>.png" into the one background slot; the old image is released first to free
 * memory.
 */
public void LoadBackGFX(int lv)
{
 try
               {
                backgfx=null;
                System.gc();
                backgfx= Image.createImage("/back"+lv+".png");
               } catch(Exception ix){}
}



/**
 * The icon sheet is a single row of 16 px icons; anzahl_icons is its width divided by 16.
 */
public void LoadIcons(String fileName)
{
 loadicon=null;
 System.gc();

 try
  {
  loadicon= Image.createImage("/"+fileName);
  anzahl_icons=loadicon.getWidth()/16;
  } catch (Exception e) {}
}


/**
 * Draws text from an 8 by 8 font strip by clipping one cell per character and offsetting the whole
 * strip. Digits map to glyphs 0-9, A-Z to 10-35, '.' to 36, 'c' to 37 and 'd' to 38. Other
 * characters draw nothing but still take a cell. px 0 is left-aligned, 1 right-aligned and 3
 * centered.
 */
public void DrawText(Graphics g, String text, int x, int y, int px)
{
 int pos=0;


  int clx=g.getClipX();
  int cly=g.getClipY();
  int clh=g.getClipHeight();
  int clw=g.getClipWidth();
   // Centering shifts x left by half the text width, for example 20 px for a five-letter word,
   // then draws left-aligned.
   if (px==3) {x=x-(text.length()*fontwidth)/2; px=0;}

   if (px==0)
   {
    counter=0;
    while (counter < text.length())
    {
     int ind=text.charAt(counter);
     // The mapped values 36 to 38 fall outside the digit and letter ranges tested next, so the
     // glyph is drawn once.
     if (ind==46)
     {
      ind=36;
      g.setClip(x+(counter*fontwidth), y, 8,8);
      g.drawImage (loadfont, x+(counter*fontwidth)-(fontwidth*ind), y, Graphics.LEFT | Graphics.TOP);
     }
     if (ind==99 || ind==100)
     {
      ind=ind-62;
      g.setClip(x+(counter*fontwidth), y, 8,8);
      g.drawImage (loadfont, x+(counter*fontwidth)-(fontwidth*ind), y, Graphics.LEFT | Graphics.TOP);
     }
     if (ind >47 && ind <58)
     {
      ind=ind-48;
      g.setClip(x+(counter*fontwidth), y, 8,8);
      g.drawImage (loadfont, x+(counter*fontwidth)-(fontwidth*ind), y, Graphics.LEFT | Graphics.TOP);
     }
      else
     if (ind >64 && ind <91)
     {
      // 'B' (66) becomes glyph 11, so the strip is drawn 88 px left and its pixels 88 to 95 fall
      // into the clip.
      int glyph=ind-55;
      g.setClip(x+(counter*fontwidth), y, 8,8);
      g.drawImage (loadfont, x+(counter*fontwidth)-(fontwidth*glyph), y, Graphics.LEFT | Graphics.TOP);
     }
     counter++;
    } //while
 }

 // Right alignment draws from the last character leftward, so the last glyph occupies x to x+7.
 if (px==1) // RIGHT alignment
 {
  pos=0;

  counter=text.length()-1;
  while (counter > -1)
  {
   int ind=text.charAt(counter);
   if (ind==46)
   {
    ind=36;
    g.setClip(x-(pos*fontwidth), y, 8,8);
    g.drawImage (loadfont, x-(pos*fontwidth)-(fontwidth*ind), y, Graphics.LEFT | Graphics.TOP);
   }
   if (ind==99 || ind==100)
   {
    ind=ind-62;
    g.setClip(x-(pos*fontwidth), y, 8,8);
    g.drawImage (loadfont, x-(pos*fontwidth)-(fontwidth*ind), y, Graphics.LEFT | Graphics.TOP);
   }
   if (ind >47 && ind <58)
   {
   ind=ind-48;
   g.setClip(x-(pos*fontwidth), y, 8,8);
   g.drawImage (loadfont, x-(pos*fontwidth)-(fontwidth*ind), y, Graphics.LEFT | Graphics.TOP);
   }
    else
   if (ind >64 && ind <91)
   {
   int glyph=ind-55;
   g.setClip(x-(pos*fontwidth), y, 8,8);
   g.drawImage (loadfont, x-(pos*fontwidth)-(fontwidth*glyph), y, Graphics.LEFT | Graphics.TOP);
   }
   pos++;
   counter--;
  } //while
 }

 // The caller's clip is restored because the glyph clipping replaced it.
 g.setClip(clx,cly,clw,clh);
}

/**
 * Reads a level resource: one width byte, one height byte, then width*height tile bytes and the
 * same count of mask bytes, both row-major. The bytes are signed, so each size is at most 127
 * tiles.
 */
public void LoadLevel(String fileName)
{

   leveldata=null;
   maskdata=null;
   System.gc();

   byte width[] = new byte[1];
   byte height[] = new byte[1];

   int size=0;
   try {
	    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/"+fileName));
	    stream.read(width,0,1);
	    stream.read(height,0,1);
        size=width[0]*height[0];

        leveldata = new byte[size];
        maskdata = new byte[size];

        stream.readFully(leveldata, 0, size);
        stream.readFully(maskdata, 0, size);

        stream.close();
        } catch (Exception e) {}

// If the read fails, width[0] stays 0 and the level is treated as zero-sized.
levelbreite=width[0];
levelhoehe=height[0];
levelxpos=0;
levelypos=0;

System.gc();
}


/**
 * Refreshes offimage after a scroll. 0 redraws all 9 by 9 cells. 2, 8, 4 and 6 shift the existing
 * image one tile and redraw only the new row or column (the top, bottom, left or right edge).
 */
public void DrawIcons(int dir)
{
 offscreenbuffer.setColor(0x75c9ff);
 int xa=0;
 int xe=0;
 int ya=0;
 int ye=0;

 if (dir==0) //both
 {
  xa=0;
  xe=9;
  ya=0;
  ye=9;
  lastlevelxpos=levelxpos;
  lastlevelypos=levelypos;
 }

 if (dir==2) //top
 {
  xa=0;
  xe=9;
  ya=0;
  ye=1;

  // Shifting down onto the same image is done in 16 px strips from the bottom upward. Each strip's
  // source (16 px above it) is read before the strip above it is overwritten. Row 0 is then
  // refilled by DrawTiles.
  counter=screenY;
  while (counter > 0) {offscreenbuffer.setClip(0,counter, screenX+16, 16); offscreenbuffer.drawImage(offimage, 0, 16, Graphics.LEFT | Graphics.TOP); counter=counter-16;}

 }


 if (dir==8) //bottom
 {
  xa=0;
  xe=9;
  ya=8;
  ye=9;
    // Shifts the buffer up one tile, then row 8 is redrawn.
    offscreenbuffer.drawImage(offimage, 0, -16, Graphics.LEFT | Graphics.TOP);
 }

 if (dir==4) //left
 {
  xa=0;
  xe=1;
  ya=0;
  ye=9;

  counter=screenX;
  // Same strip technique as the top case, working right to left so each strip's source is read
  // before it is overwritten.
  while (counter > 0) {offscreenbuffer.setClip(counter,0, 16, screenY+16); offscreenbuffer.drawImage(offimage, 16, 0, Graphics.LEFT | Graphics.TOP); counter=counter-16;}

 }

 if (dir==6) //right
 {
  xa=8;
  xe=9;
  ya=0;
  ye=9;
  // Shifts the buffer left one tile, then column 8 is redrawn.
  offscreenbuffer.drawImage(offimage, -16, 0, Graphics.LEFT | Graphics.TOP);
 }


 DrawTiles(xa, xe,  ya, ye);



}

/**
 * Fills one cell with background: backgfx is a column of 16 px rows, and the row is picked by
 * (levelypos+iy) modulo the row count. For example, with 4 rows, levelypos 5 and iy 2 give row 3.
 * Each cell shows the image's leftmost 16 px.
 */
public void DrawBack(int ix, int iy)
{
 int ic_h=backgfx.getHeight()/16;
 int ic_y=(levelypos+iy)%ic_h;

 offscreenbuffer.setClip(ix*16,iy*16,16, 16);
 offscreenbuffer.drawImage(backgfx, ix*16, iy*16-(ic_y*16) , Graphics.LEFT | Graphics.TOP);


}

public void MakeSprites()
{

}

/**
 * Redraws cells xa..xe-1 by ya..ye-1 of offimage from leveldata at the current camera tile. Each
 * cell gets background first, then its icon if the tile byte is not 0.
 */
public void DrawTiles(int xa, int xe, int ya, int ye)
{

 int locationX=levelxpos;
 int locationY=levelypos;

 int a=0;
 int cx=0;
 int cy=0;
 int ix=0;
 int iy=0;

 try
  {

 for (cy=ya; cy < ye; cy++)
      {
        for (cx=xa; cx < xe; cx++)
            {
             DrawBack(cx,cy);

              offscreenbuffer.setClip(cx*16,cy*16,16, 16);
             // Cells above the level's top (negative rows) get the background image placed at the
             // cell.
             if (cy+locationY >= 0)
             {
              a=leveldata[ ( (cy+locationY) *levelbreite) + cx+locationX ];

              if (a !=0)
              {
               // negative entries are mirrored icons
               if (a < 0)
               {
                // Negative bytes are mirrored icons. b becomes a=b+128 and is drawn from the
                // horizontally flipped sheet, where icon a (column a-1) lands at column
                // anzahl_icons-a.
                a=a+128;
                ix=anzahl_icons-(a-iy*anzahl_icons);
                DGoffscreenbuffer.drawImage(loadicon, cx*16-(ix*16), cy*16, Graphics.LEFT | Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
               }
               else
               {
                // Positive byte a draws icon column a-1 of the sheet.
                ix=(a-iy*anzahl_icons)-1;
                offscreenbuffer.drawImage(loadicon, cx*16-(ix*16), cy*16, Graphics.LEFT | Graphics.TOP);
               }
              }
             }
             else offscreenbuffer.drawImage(backgfx, cx*16, cy*16, Graphics.LEFT | Graphics.TOP);

            } //cx
    }
 offscreenbuffer.setClip(0,0,screenX+16, screenY+16);
}catch(Exception e){System.out.println("DRAWIT ERR="+e); System.out.println("ix="+cx+" iy="+cy); System.out.println("icondat="+a); System.out.println("iconx="+ix);}

}




/**
 * Moves the camera by val thousandths in direction 2, 4, 6 or 8 when the player is past the screen
 * center that way and the level edge allows. It then recomputes the tile and soft offset, and
 * redraws the new edge when the tile changes. dir 0 only recomputes.
 */
public void Scroll(int dir, int val)
{

      switch(dir)
    {
      case 2: //up
                // Upward scrolling has no lower bound, so scrollY can go negative.
                if (((playerYpos/1000)-(levelypos*16)) < ((screenY+16)/2)-(getSpriteHeight(player)/2))
                {
                    scrollY=scrollY-val;
                }
      break;

      case 4: //left
                // The center line is half of the 144 px buffer minus half the sprite width.
                if (((playerXpos/1000)-(levelxpos*16)) < ((screenX+16)/2)-(getSpriteWidth(player)/2) && scrollX-val > 0)
                {
                     if (scrollX-val > 0) scrollX=scrollX-val;
                 }
      break;

      case 6: //right
                if (((playerXpos/1000)-(levelxpos*16)) > ((screenX+16)/2)-(getSpriteWidth(player)/2) && scrollX+val+(screenX*1000) < levelbreite*16000)
                {
                     scrollX=scrollX+val;
                }
      break;

      case 8: //down
                if (((playerYpos/1000)-(levelypos*16)) > ((screenY+16)/2)-(getSpriteHeight(player)/2) && scrollY+val+(screenY*1000) < (levelhoehe*16*1000))
                {
                     scrollY=scrollY+val;
                 }
      break;
    } //switch

 levelxpos=scrollX/16000;
 levelypos=scrollY/16000;

 // Division truncates toward zero, so for negative scrollY the tile is moved one up. For example,
 // -5000 gives tile -1 and softypos -11.
 if (scrollY < 0) levelypos=levelypos-1;

 // softxpos is the negated pixel offset inside the tile, 0 to -15, used when copying offimage.
 softxpos=((scrollX/1000)-(levelxpos*16))*(-1);
 softypos=((scrollY/1000)-(levelypos*16))*(-1);

 // Only a tile change triggers DrawIcons, which shifts offimage by one cell.
 if (levelxpos!=lastlevelxpos && dir==6) DrawIcons(6);
 if (levelxpos!=lastlevelxpos && dir==4) DrawIcons(4);

 if (levelypos!=lastlevelypos && dir==8) DrawIcons(8);
 if (levelypos!=lastlevelypos && dir==2) DrawIcons(2);

  lastlevelxpos=levelxpos;
  lastlevelypos=levelypos;

}

/**
 * x and y are level pixel coordinates; the return value is that tile's mask byte. Coordinates <= 0
 * and any out-of-range index give 0, so probing off the level never throws.
 */
public int GetIcon(int x, int y)
{
 try
 {
  if (y > 0 && x >0)
  {
  int ret=maskdata[ (((y) /16) *levelbreite) + (x)/16];
  // Masks 124 to 126 behave as walls.
  if (ret >=124 && ret <=126) ret=MASK_WALL;

  return ret;
  }
  else return 0;
  }
 catch (Exception e) {return 0;}
}



/**
 * Writes tile and mask bytes at level pixel (x,y); -1 means leave that array unchanged, and an
 * out-of-range index is ignored.
 */
public void SetIcon(int x, int y, byte ld, byte md)
{
  try
  {
   if (ld != -1) leveldata[ ( ((y)/16 ) *levelbreite ) + ((x) /16)]=ld;
   if (md != -1) maskdata[ (((y) /16) *levelbreite) + (x)/16]=md;
  }
 catch (Exception e) {}
}

/**
 * Prepares round i. It loads icons and level when the encoded pair differs from the last one, sets
 * the clock and background, and frees and reloads the per-level images. It then scans the mask for
 * spawn markers, born the fixed sprites and places the camera on the player.
 */
public void GetLevelInfo(int i)
{

 int iconSet=0;
 int levelNumber=0;

  // resetdata sets lastlevelnr to -1, so after mode 11 this always reloads.
  if (levelinfo[i][0] != lastlevelnr)
  {

  lastlevelnr=levelinfo[i][0];

  // For example, 204 gives icon set 2 and level file 4.
  iconSet=lastlevelnr/100;
  levelNumber=lastlevelnr-(iconSet*100);


  LoadIcons("icons"+iconSet+".png");
  LoadLevel("level"+levelNumber+".NOK");
  MakeSprites();
 }

 // The clock grows with level width and shrinks with the round. For example, a 100-tile level in
 // round 3 gives 95 units of 41 ticks each.
 gametime=(levelbreite+10)-(level*5);
 LoadBackGFX(levelinfo[i][1]);


 counter=18;
 // Slots 18 to 36 are freed before loading, so kid and snowball images are reloaded on demand
 // below.
 while (counter < 37) { bobgfx[counter]=null; counter++;}

 System.gc();



 try {
      bobgfx[32] = Image.createImage("/ice1.png");
      bobgfx[33] = Image.createImage("/ice2.png");
      bobgfx[34] = Image.createImage("/ice3.png");
      bobgfx[35] = Image.createImage("/sign.png");
      bobgfx[18] = Image.createImage("/jmsnow.png");

    } catch (IOException e) {System.err.println("ERROR: GFX LOADING "+e);}

 int num=0;

 while (num < levelhoehe) // rows
 {
  int rowStart=levelbreite*num;
  int x=0;
  while (x < levelbreite) // columns
  {
   if  (maskdata[rowStart+x] == 87)
   {
       if (bobgfx[20] == null)
        {
         try
            {
             bobgfx[20] = Image.createImage("/j0.png");
             bobgfx[21] = Image.createImage("/j1.png");
             bobgfx[22] = Image.createImage("/j2.png");
             bobgfx[23] = Image.createImage("/j3.png");
             bobgfx[24] = Image.createImage("/j4.png");
            }catch (Exception e) {}

        }

   // A kid starts in state 500 with [8] at the tile's left edge and [9] 9 px above its top, both
   // in thousandths. Only the last marker of each kind is kept in jeff or marcy.
   jeff = bornSprite(20, 0,0, Graphics.HCENTER | Graphics.TOP, 0,0, 500, x*16*1000, (num*16*1000)-9000, 0);

   // On round 0 Jeff stays hidden until the snowball hint sets startjeff.
   if (startjeff>0 || level>0) showSprite(jeff);
  }

   if  (maskdata[rowStart+x] == 88)
   {
       if (bobgfx[26] == null)
        {
         try
            {
             bobgfx[26] = Image.createImage("/m0.png");
             bobgfx[27] = Image.createImage("/m1.png");
             bobgfx[28] = Image.createImage("/m2.png");
             bobgfx[29] = Image.createImage("/m3.png");
             bobgfx[30] = Image.createImage("/m4.png");
            }catch (Exception e) {}

        }

   marcy = bornSprite(26, 0,0, Graphics.HCENTER | Graphics.TOP, 0,0, 500, x*16*1000, (num*16*1000)-9000, 0);
   showSprite(marcy);
  }

   if  (maskdata[rowStart+x] == 91) //big snowball
   {
       if (bobgfx[19] == null)
        {
         try
            {
             bobgfx[19] = Image.createImage("/bigball.png");
            }catch (Exception e) {}

        }

   // A big snowball starts rolling left (801), 5 px above its tile, with a fall step count of 4.
   showSprite( bornSprite(19, x*16, 0, Graphics.HCENTER | Graphics.TOP, 0,0, 801, 0,num*16*1000-5000,4) );
  }




   // The start marker places the player's center on the tile's left edge, 8 px above its top.
   if (maskdata[rowStart+x] == MASK_PLAYER_RELEASE) {playerXpos=x*16*1000; playerYpos=num*16*1000; playerYpos=playerYpos-8000;}
   // Presents are placed at the tile center (anchor 3 is HCENTER|VCENTER), and each door marker
   // adds one house to deliver.
   if (maskdata[rowStart+x] == 85)
      {showSprite( bornSprite(17, x*16+8, (num*16)+12, 3, 0, 0, 40, 0, 0, 0) );  allpresents++;}

   if (maskdata[rowStart+x] == 90) houses++;

   if (maskdata[rowStart+x] == 96) //ice block taps
   {
       if (bobgfx[36] == null)
        {
         try
            {
             bobgfx[36] = Image.createImage("/icetap.png");
            }catch (Exception e) {}

        }
   showSprite( bornSprite(36, x*16+8, num*16+8, 3, 0, 0, 900, 0,0,0) );
   }

 x++;
  }
 num++;

 }

 // The player is born after the scan, so map objects take lower slots.
 player =  bornSprite(6, 0,0, Graphics.HCENTER | Graphics.TOP, 0,0, 0, 0,0,0);

 // Three reusable snowballs (state 10), one each for the player, Jeff and Marcy, born hidden;
 // column 10 tags them 1 to 3.
 santa_snowball = bornSprite(15, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 10, 0,0,1);
 jeff_snowball = bornSprite(15, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 10, 0,0,2);
 marcy_snowball = bornSprite(15, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 10, 0,0,3);

 // Four consecutive ice blocks for the mask-89 tiles; DoAll addresses them as iceblock to
 // iceblock+3.
 iceblock =  bornSprite(32, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 600, 0,0,0);
                         bornSprite(32, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 600, 0,0,0);
                         bornSprite(32, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 600, 0,0,0);
                         bornSprite(32, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 600, 0,0,0);



 explo =  bornSprite(3, 0,0, Graphics.HCENTER | Graphics.VCENTER, 0,0, 0, 0,0,0);

 // The camera starts with the player centered, clamped to the level. For example, a player at x 48
 // px gives -16000, clamped to 0.
 scrollX=playerXpos-(screenX/2)*1000;
 scrollY=playerYpos-(screenY/2)*1000;

 if (scrollX <0) scrollX=0;
 if (scrollY <0) scrollY=0;

 if (scrollX > (levelbreite*16*1000)-(screenX*1000)) scrollX=((levelbreite*16)-(screenX)-10)*1000;
 if (scrollY > (levelhoehe*16*1000)-(screenY*1000)) scrollY=((levelhoehe*16)-(screenY)-10)*1000;

 // Recomputes tile and soft offsets only; the caller redraws with DrawIcons(0).
 Scroll(0,0);

}//END getlevelinfo



/**
 * Applies one step of a movement command: 2 jump, 4 left, 6 right, 8 drop through. Running uses
 * runspeed, which ramps by 500 per call up to 5000 (5 px per frame).
 */
public void MovePlayer(int dir)
{

              // Switching direction restarts the walk animation delay.
              if (dir != lastmm) playeranimdelay=0;
              switch(dir)
              {
               case 2:
               if (playerjumps != 1)
               {
                playerjumps=1;
                jumpspeed = jumphoehe*-1;
                playerONlift=-1;
               }
               break;

               case 4: //left
               playerdir=1;
               if (runspeed >(-1)*5000) runspeed=runspeed-500;
               // When the probed mid-body tile is a wall or mask 112 and the run is not at full
               // speed, runspeed is set to -2000.
               if ((GetIcon( (playerXpos/1000)+10, (playerYpos/1000)+10) == MASK_WALL && runspeed >(-1)*5000) ||
                (GetIcon( (playerXpos/1000)+10, (playerYpos/1000)+10) == 112 && runspeed >(-1)*5000)) runspeed=-2000;

                // runspeed changes only 500 per call, so pressing left while running right at 5000
                // still moves right at 4500. Scrolling follows the sign of runspeed, not the key.
                if (runspeed < 0) Scroll(4, runspeed*(-1) ); else Scroll(6, runspeed );

               playerXpos=playerXpos+runspeed;

               // Walk images 7 to 10 advance every second call.
               if (playeranimdelay > 0) playeranimdelay--;
               else
               {
                playeranimdelay=1;
                setSpriteManipulation(player, DirectGraphics.FLIP_HORIZONTAL);
                if (getSpriteAnim(player) >=7 && getSpriteAnim(player) <=10)
                {
                if (getSpriteAnim(player) == 10) setSpriteAnim(player, 7); else setSpriteAnim(player, getSpriteAnim(player)+1);
                }
                else
                setSpriteAnim(player, 7);
               }
               break;

               case 6: //right
               playerdir=0;
               if (runspeed <5000) runspeed=runspeed+500;
               if ((GetIcon( (playerXpos/1000)+10-10, (playerYpos/1000)+10) == MASK_WALL && runspeed <5000) ||
                (GetIcon( (playerXpos/1000)+10-10, (playerYpos/1000)+10) == 112 && runspeed <5000)) runspeed=2000;

                if (runspeed < 0) Scroll(4, runspeed*(-1) ); else Scroll(6, runspeed );


               playerXpos=playerXpos+runspeed;

               if (playeranimdelay > 0) playeranimdelay--;
               else
               {
                playeranimdelay=1;
                setSpriteManipulation(player, 0);
                if (getSpriteAnim(player) >=7 && getSpriteAnim(player) <=10)
                {
                if (getSpriteAnim(player) == 10) setSpriteAnim(player, 7); else setSpriteAnim(player, getSpriteAnim(player)+1);
                }
                else setSpriteAnim(player, 7);
               }
               break;

               case 8: //down

               // A drop is a -3000 hop with jumpingdown set, so JumpPlayer skips landing until the
               // speed reaches 7000.
               if (playerjumps != 1)
               {
                playerjumps=1;
                jumpspeed = -3000;
                playerONlift=-1;
                jumpingdown=1;
               }

               break;
             }
lastmm=dir;
}

/**
 * Advances a jump by one frame. Speed gains 500 per frame; the player moves whole pixels of it,
 * upward one at a time, and downward with a landing test per pixel. From -2000 the frames move up
 * 1, 1, 0 px, then start falling.
 */
public void JumpPlayer()
{
 if  (playerjumps == 1 && playerONlift==-1)
           {
                    // During the death spin the player drifts 1 px left per frame and the camera
                    // follows.
                    if (playerlostlive > 0) {playerXpos=playerXpos-1000; Scroll(4, 1000);}
                    // The jump ends when speed reaches 5000 plus 2000 per jumpingdown. A death
                    // sets jumpingdown 5, so the cap is 15000.
                    if  (jumpspeed < 5000+(jumpingdown*2000)) jumpspeed=jumpspeed+500; else{playerjumps=0; jumpingdown=0;}
                    int i=0;

                    if (jumpspeed < 0) for (i=0; i < jumpspeed*-1/1000; i++) {playerYpos=playerYpos-1000;}
                        else {for (i=0; i < jumpspeed/1000; i++)
                              {
                               playerYpos=playerYpos+1000;
                               // Landing on walkway, wall, or (when moving down) mask 89 under the
                               // feet ends the jump; it is skipped while dying or dropping.
                               if (playerlostlive == 0 && (jumpingdown==0) && ((GetIcon(playerXpos/1000, (playerYpos/1000)+25) == MASK_WALKWAY) || (jumpspeed>0 && (GetIcon(playerXpos/1000, (playerYpos/1000)+25) == 89)) || GetIcon(playerXpos/1000, (playerYpos/1000)+25) == MASK_WALL) ) {playerjumps=0; i=jumpspeed/1000; }
                              }
                             }
                    // The camera moves by the full speed in the jump's direction; Scroll applies
                    // only when the player is past the center.
                    if (jumpspeed < 0) Scroll(2, jumpspeed*-1 );
                       else Scroll(8, jumpspeed);
                    if (playerlostlive == 0)
                    {
                    setSpriteAnim(player, 10);
                    if (playerdir==1) setSpriteManipulation(player, DirectGraphics.FLIP_HORIZONTAL); else setSpriteManipulation(player, 0);
                    }
           }
    else {playerjumps=0;}
}

/**
 * Applies gravity when not jumping: up to fallingspeed px this frame, stopping on walkway, 89 or
 * wall under the feet. Each landing frame saves the respawn point unless mid-body is on a deadly
 * tile.
 */
public void FallPlayer()
{
                if (playerjumps==0 && playerlostlive == 0 && playerONlift==-1)
           {
                   playerfalling = 1;
                   for (int i=0; i < fallingspeed; i++)
                   {
                   if ((GetIcon(playerXpos/1000, (playerYpos/1000)+25) == MASK_WALKWAY) || (GetIcon(playerXpos/1000, (playerYpos/1000)+25) == 89) || GetIcon(playerXpos/1000, (playerYpos/1000)+25) == MASK_WALL)
                   {
                     i=fallingspeed;
                     // The respawn point is saved only when landing on ground that is not
                     // MASK_DEAD at mid-body height.
                     if (playerONlift==-1 && GetIcon((playerXpos/1000)+10, (playerYpos/1000)+10) != MASK_DEAD) SaveLastPos();
                     playerfalling=0; fallingspeed=4;
                   }
                   else
                   {
                   playerYpos=playerYpos+1000;
                   Scroll(8, 1000);
                   setSpriteAnim(player, 10);
                   if (playerdir==1) setSpriteManipulation(player, DirectGraphics.FLIP_HORIZONTAL); else setSpriteManipulation(player, 0);
                   }
                   }
                    // This also runs on a landing frame, after the reset to 4, so the first step
                    // of the next fall is 5 px.
                    fallingspeed++;
           }
           else {playerfalling = 0;}
}


static int flakes[];
static int jumpingdown=0;
static int fallingspeed=4;

/**
 * Moves the six snow flakes down by depth (image 14 3 px, 13 2 px, 12 1 px per frame), with a
 * sideways drift opposite to the camera's horizontal movement. Flakes wrap at the sides and
 * respawn above the screen.
 */
public void movingflakes()
    {
     int drift=0;

     if (scrollX!=oldscrollX)
     {
      // Drift is the camera change since the last call in 1.5 px units. For example, a 5000 scroll
      // gives 3, and the nearest flakes shift 9 px left.
      drift=(scrollX-oldscrollX)/1500;
      oldscrollX=scrollX;
     }

        int ik = 0;
        for (int i = 0; i < 6; i++)
        {
            ik = flakes[i];
            showSprite(ik);

            if (sprites[ik][1]==14) setSpritePos(ik, getSpriteXpos(ik)+(drift*-3), getSpriteYpos(ik)+3);
            if (sprites[ik][1]==13) setSpritePos(ik, getSpriteXpos(ik)+(drift*-2), getSpriteYpos(ik)+2);
            if (sprites[ik][1]==12) setSpritePos(ik, getSpriteXpos(ik)+(drift*-1), getSpriteYpos(ik)+1);

            if (getSpriteXpos(ik) < -10) setSpritePos(ik, screenX, getSpriteYpos(ik));
            if (getSpriteXpos(ik) > screenX+10) setSpritePos(ik, 0, getSpriteYpos(ik));
            // A flake that leaves the bottom restarts at a random x in 0..127 and y in -127..0.
            if (getSpriteYpos(ik) > screenY+10)
            {setSpritePos(ik, (random.nextInt() >>> 1) % screenX, ((random.nextInt() >>> 1) % screenY)*(-1)); }
        }
    }

/**
 * Plays the tune once (loop count 1).
 */
public void PlaySound(int p)
{
 mySounds[p].play(1);
}

/**
 * Converts a hex string two characters per byte. It throws on odd length, on a pair starting with
 * '-' (which parseInt would accept as a sign), or on non-hex characters.
 */
private static byte[] convertHexToBinary(String hex) throws Exception {
    if(hex.length()%2!=0){
        throw new Exception("E");
    }
    byte[] bytes = new byte[hex.length()/2];
    for(int i=0;i<bytes.length;i++){
        String twoChars = hex.substring(i*2,(i*2)+2);
        if(twoChars.charAt(0)=='-'){
            throw new Exception("E");
        }
        int value;
        try{
            value = Integer.parseInt(twoChars, 16);
        }catch(NumberFormatException nfe){
            throw new Exception("E"+twoChars);
        }
        bytes[i] = (byte)value;
    }
    return bytes;
}

/**
 * Handles one hit. Above 1 power the player loses a power point, bounces up at -5000 and blinks
 * for 100 frames. At 1 power a life is lost: power resets to 3 and the 50-frame death spin starts
 * with a -8000 launch. Two hits are absorbed, so the third costs a life.
 */
public void PlayerDead()
{

 if (playerpower >1)
            {
             playerpower--;
             if (soundopt=="YES") PlaySound(2);
             InitExplo(0, playerXpos/1000, (playerYpos/1000)+15);
             playerflashing=100;
             playerjumps=1;
             jumpspeed=-5000;
            }
            else
            {
             if (soundopt=="YES") PlaySound(3);

             InitExplo(0, playerXpos/1000, (playerYpos/1000)+15);
             playerpower=3;
             playerlostlive=50;
             playerhit=5;
             playerhitdir=3;
             hitrotate=0;
             hitrotatedelay=0;
             lives--;
             playerflashing=100;
             playerjumps=1;
             // jumpingdown 5 disables landing and raises the jump cap to 15000, so the player
             // falls through the floor while spinning.
             jumpingdown=5;
             jumpspeed=-8000;
             runspeed=0;
            }
}

/**
 * Moves the most recently lost present in an arc. Its speed starts at -4000 and gains 250 per
 * frame until 4500, 34 frames, and x moves 1 px per frame. An earlier lost present stops where it
 * is when a new one replaces extra.
 */
public void packageJump()
{
int dir=1;
int i=0;

// The package drifts right while the view is in the left half of the level, otherwise left.
if (levelxpos < levelbreite/2) dir=1; else dir=-1;

if (extrajumps==1)
            {

             for (i=0; i < 1; i++)
             {
              if  (extrajumpspeed < 4500) {extrajumpspeed=extrajumpspeed+250; extraypos=extraypos+extrajumpspeed; setSpritePos(extra, getSpriteXpos(extra)+(dir), extraypos/1000);}
              else i=2;
             }
            }
}



/**
 * Clears per-run and per-round state and frees sprite slots 8 and up. Slots 0 to 7 (iecom, logo
 * and the six flakes) survive for the title screens.
 */
public void resetdata()
{
scrollX=0;
 scrollY=0;
 softxpos=0;
 softypos=0;
 jumpspeed=0;
 playerjumps=0;
 lastlevelnr=-1;

 keyuppressed=0;
 playerfalling=0;
 explowaiter=0;
 extrajumps=0;
 extrajumpspeed=0;
 extraypos=0;

 playerhit=0;
 playerhitdir=0;
 playerpower=3;
 playerflashing=0;
 playerlostlive=0;
 hitrotate=0;
 hitrotatedelay=0;
 lastplayerxpos=0;
 lastplayerypos=0;
 lastscrollx=0;
 lastscrolly=0;
 exploonly=0;
 firereleased=0;
 playerONlift=-1;

 extralife=0;
 levelok=0;

 gametime=99;
 timewaiter=0;
 infoboxmode=0;
 ecur=0;


 attackrange=0;

 intropage=0;

 presents=0;
 allpresents=0;
 jeffhaspackage=0;
 marcyhaspackage=0;
 nopackages=0;
 houses=0;


 jmyoff=0;
 counter=0;
 while (counter <10) {JMDATA[counter]=0; counter++;}

 counter=8;
 while (counter<anzahlsprites) {killSprite(counter); counter++;}
 spritecount=8;
}

/**
 * Places and shows the shared explosion sprite; DoAll animates it for five frames.
 */
public void InitExplo(int eo, int ex, int ey)
{
explowaiter=5;
exploonly=eo;
setSpritePos(explo, ex, ey);
showSprite(explo);
}

/**
 * Saves player and camera as the respawn point that mode 12 restores.
 */
public void SaveLastPos()
{
lastplayerxpos=playerXpos;
lastplayerypos=playerYpos;
lastscrollx=scrollX;
lastscrolly=scrollY;
}


  /**
   * Timer task that drives the game loop by calling DoAll on each tick.
   */
  static class AnimationTask extends TimerTask {

  private final gamecanvas owner;

   public AnimationTask(gamecanvas o,main m)
    {
     owner = o;
    }


    /**
     * Catching here keeps an exception from ending the Timer's thread, which would stop all later
     * ticks.
     */
    public void run() {
        try {
                owner.DoAll();
            }
        catch (Exception e)
        {
         System.out.println("E="+e);e.printStackTrace();
        }

    }

}


}// end Class
