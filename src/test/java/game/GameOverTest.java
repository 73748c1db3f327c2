/*
 * Plays two games to their end and checks the high-score path. Forcing the last life out leads to
 * state 13, and '5' then goes either back to the title or into name entry (state 803). In name
 * entry UP and DOWN cycle the character at nameCursor and LEFT and RIGHT move the cursor. The left
 * soft key stores the name, which shifts lower entries down in topNames and in the record store.
 */
package game;

import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameOverTest {

    /** Santa has one life left and the clock runs out. */
    private static void loseTheLastLife() {
        synchronized (MidletRun.frame) {
            SantaGameCanvas.lives = 1;
            SantaGameCanvas.timeLeft = 0;
        }
        MidletRun.waitFor("GAME OVER", () -> SantaGameCanvas.state == 13);
        assertEquals(13, SantaGameCanvas.paintState);
        assertEquals(0, SantaGameCanvas.lives);
    }

    @Test
    public void aLowScoreReturnsToTheTitleAndATopScoreIsNamedAndStored() throws Exception {
        MidletRun.start();
        // the first game ends in round 2
        MidletRun.newGame(1);
        loseTheLastLife();
        synchronized (MidletRun.frame) {
            // 300 is below the lowest seeded score of 500 (topNames[5]), so '5' returns straight
            // to the title and the table stays as seeded.
            SantaGameCanvas.score = 300;
        }
        MidletRun.tap('5');
        MidletRun.waitFor("the title", () -> SantaGameCanvas.state == 10);
        assertEquals("GRETA", SantaGameCanvas.topNames[5]);

        // the next game starts from no score; in its round 1, which has no Marcy, Santa's snowball
        // flies past the package at column 9 and nobody takes it
        MidletRun.newGame();
        // newGame() passes round 0, so the game restarts at round 1 and the score resets to 0.
        assertEquals(0, SantaGameCanvas.score);
        MidletRun.walkTo(6);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.tap(MidletRun.RIGHT);
        MidletRun.tap(MidletRun.FIRE);
        // The wait ends on whichever comes first, a hint or the snowball's sprite going inactive,
        // so a taken package cannot hang it; the assert then requires that no hint came up.
        MidletRun.waitFor("the snowball to land", () -> SantaGameCanvas.hintId != 0
                || MidletRun.canvas.spriteState(SantaGameCanvas.playerSnowball) == 0);
        assertEquals(0, SantaGameCanvas.hintId);
        loseTheLastLife();
        synchronized (MidletRun.frame) {
            SantaGameCanvas.score = 2500;
        }
        MidletRun.tap('5');
        // 2500 beats the seeded 2000, so the single tapped update opens name entry.
        assertEquals(803, SantaGameCanvas.state);
        MidletRun.tap(MidletRun.UP);
        // The asserts below fix the order: a '.' slot goes to 'Z' on UP, 'Z' goes to '0' on DOWN,
        // ten more DOWN steps reach 'A', and UP from 'A' gives '9'. So DOWN moves forward through
        // 0-9 then A-Z, UP moves back, and both wrap.
        assertEquals("Z......", SantaGameCanvas.playerName);
        MidletRun.tap(MidletRun.DOWN);
        assertEquals("0......", SantaGameCanvas.playerName);
        for (int step = 0; step < 10; step++) {
            MidletRun.tap(MidletRun.DOWN);
        }
        assertEquals("A......", SantaGameCanvas.playerName);
        MidletRun.tap(MidletRun.UP);
        assertEquals("9......", SantaGameCanvas.playerName);
        MidletRun.tap(MidletRun.RIGHT);
        MidletRun.tap(MidletRun.RIGHT);
        MidletRun.tap(MidletRun.LEFT);
        // RIGHT, RIGHT, LEFT leaves the cursor on the second character, index 1.
        assertEquals(1, SantaGameCanvas.nameCursor);
        MidletRun.tap(MidletRun.UP);
        assertEquals("9Z.....", SantaGameCanvas.playerName);

        MidletRun.tap(MidletRun.LEFT_SOFT);
        MidletRun.waitFor("the title", () -> SantaGameCanvas.state == 10);
        // 2500 goes in at index 3, between 3000 and 2000. Ids are 1-based, so it is record 4, and
        // the 1000 entry moves from record 5 to record 6.
        assertEquals("9Z.....", SantaGameCanvas.topNames[3]);
        assertEquals(2500, SantaGameCanvas.topScores[3]);
        DataInputStream fourth = MidletRun.record(4);
        assertEquals("9Z.....", fourth.readUTF());
        assertEquals(2500, fourth.readInt());
        DataInputStream sixth = MidletRun.record(6);
        assertEquals("PIET", sixth.readUTF());
        assertEquals(1000, sixth.readInt());
    }
}
