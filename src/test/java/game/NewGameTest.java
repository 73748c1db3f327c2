/*
 * Goes from the title through the prolog into round 1 and checks its start: round index 0, three
 * lives, a 56 by 15 map, two houses and two packages, and a clock of 66 that has ticked once at
 * most.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewGameTest {

    @Test
    public void startTurnsTheFourPrologPagesIntoRoundOne() {
        MidletRun.start();
        MidletRun.newGame();
        assertEquals(0, SantaGameCanvas.round);
        assertEquals(3, SantaGameCanvas.lives);
        assertEquals(56, SantaGameCanvas.mapWidth);
        assertEquals(15, SantaGameCanvas.mapHeight);
        // the clock starts at the map's width + 10 and has ticked once at most
        assertTrue("timeLeft " + SantaGameCanvas.timeLeft, SantaGameCanvas.timeLeft >= 65 && SantaGameCanvas.timeLeft <= 66);
        assertEquals(2, SantaGameCanvas.housesLeft);
        assertEquals(2, SantaGameCanvas.packagesInLevel);
    }
}
