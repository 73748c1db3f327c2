package game;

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

    /** Starts the MIDlet and waits for the title (state 10). */
    static SantaGameCanvas start() {
        Headless.main(new String[] {"--appclassloader", "system", "game.main"});
        waitFor("the title", () -> SantaGameCanvas.state == 10);
        canvas = (SantaGameCanvas) Display.getDisplay(SantaGameCanvas.midlet).getCurrent();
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

    /** Returns shortly after the next update() has begun, once it has read the keys. */
    static void nextTick() {
        long last = SantaGameCanvas.lastTime;
        waitFor("a tick", () -> SantaGameCanvas.lastTime != last);
        pause(10);
    }

    /** Holds the key for exactly one update(). */
    static void tap(int key) {
        nextTick();
        canvas.keyPressed(key);
        nextTick();
        canvas.keyReleased(key);
    }

    /** Holds the key until the condition holds. */
    static void hold(int key, String what, Condition until) {
        canvas.keyPressed(key);
        waitFor(what, until);
        canvas.keyReleased(key);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
