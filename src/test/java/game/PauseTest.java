/*
 * The right soft key during a round opens the menu (state 800) with pausedFromGame set. While it
 * is open, timeTick and timeLeft stay the same across two updates. UP from entry 1 wraps to entry
 * 5, and FIRE there resumes the round (state 20), still round 1, where timeTick moves again.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class PauseTest {

    @Test
    public void theRightSoftKeyPausesTheRoundAndBackResumesIt() {
        MidletRun.start();
        MidletRun.newGame();
        MidletRun.tap(MidletRun.RIGHT_SOFT);
        assertEquals(800, SantaGameCanvas.state);
        assertEquals(1, SantaGameCanvas.pausedFromGame);

        int tick = SantaGameCanvas.timeTick;
        int time = SantaGameCanvas.timeLeft;
        MidletRun.nextTick();
        MidletRun.nextTick();
        assertEquals(tick, SantaGameCanvas.timeTick);
        assertEquals(time, SantaGameCanvas.timeLeft);

        MidletRun.tap(MidletRun.UP);
        MidletRun.tap(MidletRun.FIRE);
        assertEquals(20, SantaGameCanvas.state);
        assertEquals(0, SantaGameCanvas.pausedFromGame);
        assertEquals(0, SantaGameCanvas.round);
        MidletRun.nextTick();
        assertNotEquals(tick, SantaGameCanvas.timeTick);
    }
}
