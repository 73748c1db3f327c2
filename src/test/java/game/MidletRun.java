package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real MIDlet in MicroEmulator (Headless) and drives its canvas as the phone's keys do. */
final class MidletRun {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int STAR = 42;

    interface Condition {
        boolean holds();
    }

    static SantaGameCanvas canvas;

    /** Each frame runs holding this lock, so the test presses keys between two frames. */
    static final Object frame = new Object();
    static volatile int frames;
    /** The key the test holds; the frame at whose end the release condition holds lets it go. */
    static volatile int heldKey;
    static volatile Condition release;

    /** Starts the MIDlet and waits for the title (state 10). */
    static SantaGameCanvas start() {
        Headless.main(new String[] {"--appclassloader", "system", "game.main"});
        waitFor("the title", () -> SantaGameCanvas.state == 10);
        canvas = (SantaGameCanvas) Display.getDisplay(SantaGameCanvas.midlet).getCurrent();
        // the game's own tick task goes on at the same rate, now one whole frame at a time
        SantaTickTask tick = new SantaTickTask(canvas, SantaGameCanvas.midlet);
        SantaGameCanvas.timer.cancel();
        SantaGameCanvas.timer = new Timer();
        SantaGameCanvas.timer.schedule(new TimerTask() {
            public void run() {
                synchronized (frame) {
                    tick.run();
                    if (heldKey != 0 && release.holds()) {
                        canvas.keyReleased(heldKey);
                        heldKey = 0;
                    }
                    frames++;
                }
            }
        }, SantaGameCanvas.frameDelay, SantaGameCanvas.frameDelay);
        nextTick();
        return canvas;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + SantaGameCanvas.state + ")");
            }
            pause(2);
        }
    }

    /** Returns once the next whole update() has run. */
    static void nextTick() {
        int last;
        synchronized (frame) {
            last = frames;
        }
        waitFor("a tick", () -> frames != last);
    }

    /** Holds the key for exactly one update(). */
    static void tap(int key) {
        hold(key, "a tick", () -> true);
    }

    /** Holds the key until the condition holds at the end of a frame. */
    static void hold(int key, String what, Condition until) {
        synchronized (frame) {
            release = until;
            heldKey = key;
            canvas.keyPressed(key);
        }
        waitFor(what, () -> heldKey == 0);
    }

    /** From the title: START, the four prolog pages, and waits for the round to run (state 20). */
    static void newGame() {
        newGame(0);
    }

    /** A new game that begins at the given round (0 is round 1). */
    static void newGame(int round) {
        tap(LEFT_SOFT);
        synchronized (frame) {
            SantaGameCanvas.round = round;
        }
        for (int page = 0; page < 4; page++) {
            waitFor("prolog page " + page, () -> SantaGameCanvas.paintState == 301 && SantaGameCanvas.blinkCounter == 0);
            tap('5');
        }
        waitFor("the round", () -> SantaGameCanvas.state == 20);
        // state 20 is set just before the level is built
        nextTick();
    }

    /** Santa's map column. */
    static int column() {
        return SantaGameCanvas.playerX / 16000;
    }

    /** Walks to the map column; stops early where a hint comes up. */
    static void walkTo(int col) {
        while (column() != col && SantaGameCanvas.hintId == 0) {
            boolean right = column() < col;
            hold(right ? RIGHT : LEFT, "column " + col,
                    () -> (right ? column() >= col : column() <= col) || SantaGameCanvas.hintId != 0);
            waitFor("Santa to stand", () -> SantaGameCanvas.walkSpeed == 0 || SantaGameCanvas.hintId != 0);
        }
    }

    /** Holds UP for the highest jump, until Santa has landed. */
    static void jump() {
        boolean[] rose = new boolean[1];
        hold(UP, "a jump and a landing", () -> {
            rose[0] |= SantaGameCanvas.jumping == 1;
            return rose[0] && SantaGameCanvas.jumping == 0 && SantaGameCanvas.falling == 0;
        });
    }

    /** Makes Jeff and Marcy stand where they are, so that only the test moves them. */
    static void holdKids() {
        synchronized (frame) {
            int[] kids = {SantaGameCanvas.jeff, SantaGameCanvas.marcy};
            for (int k = 0; k < 2; k++) {
                SantaGameCanvas.sprites[kids[k]][10] = 100000;
                SantaGameCanvas.sprites[kids[k]][7] = 500;
            }
        }
    }

    /** Takes the big snowballs out of play, so that none rolls into Santa. */
    static void holdBigSnowballs() {
        synchronized (frame) {
            for (int i = 0; i < SantaGameCanvas.sprites.length; i++) {
                if (SantaGameCanvas.sprites[i][7] == 801 || SantaGameCanvas.sprites[i][7] == 802) {
                    canvas.deactivate(i);
                }
            }
        }
    }

    /** The high-score record with the given id (1 is the top), as the game reads it. */
    static DataInputStream record(int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(SantaGameCanvas.scoreStore.getRecord(id)));
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
