/*
 * Checks Santa's damage path in round 3. Energy drops by one per hit, and a hit at energy 1 costs
 * a life and refills energy to 3. Santa then spins facing both ways and goes through state 12 back
 * to state 20 at the checkpoint. A clock at zero costs another life and restarts the clock at 50.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HitsTest {

    /** Jeff's snowball flies into Santa. */
    private static void snowballHitsSanta() {
        SantaGameCanvas canvas = MidletRun.canvas;
        MidletRun.waitFor("Santa to be hurtable", () -> SantaGameCanvas.invulnerable == 0);
        int energy = SantaGameCanvas.energy;
        int lives = SantaGameCanvas.lives;
        synchronized (MidletRun.frame) {
            canvas.setSpritePos(SantaGameCanvas.jeffSnowball, canvas.spriteX(SantaGameCanvas.playerSprite),
                    canvas.spriteY(SantaGameCanvas.playerSprite) + 10);
            canvas.activate(SantaGameCanvas.jeffSnowball);
        }
        MidletRun.waitFor("a hit", () -> SantaGameCanvas.energy != energy || SantaGameCanvas.lives != lives);
    }

    @Test
    public void threeHitsCostALifeAndSantaComesBackAtTheCheckpoint() {
        MidletRun.start();
        MidletRun.newGame(2);
        MidletRun.holdKids();

        // the big snowball rolls into Santa, who waits at the start
        MidletRun.waitFor("the big snowball", () -> SantaGameCanvas.energy == 2);
        // from here on only the test's snowballs and the clock hurt Santa
        MidletRun.holdBigSnowballs();
        // The first test hit takes energy from 2 to 1 and leaves lives at 3.
        snowballHitsSanta();
        assertEquals(1, SantaGameCanvas.energy);
        assertEquals(3, SantaGameCanvas.lives);

        // At energy 1 the next hit takes a life: lives go from 3 to 2 and energy is back at 3.
        snowballHitsSanta();
        assertEquals(2, SantaGameCanvas.lives);
        assertEquals(3, SantaGameCanvas.energy);
        boolean[] faced = new boolean[2];
        // Marks each flip value the player sprite shows across frames; the spin counts as seen
        // once both 0 and 1 have appeared.
        MidletRun.waitFor("the spin", () -> {
            faced[MidletRun.canvas.getSpriteFlip(SantaGameCanvas.playerSprite)] = true;
            return faced[0] && faced[1];
        });
        MidletRun.waitFor("the bars to close", () -> SantaGameCanvas.state == 12);
        MidletRun.waitFor("the respawn", () -> SantaGameCanvas.state == 20);
        // One more whole update after the switch to state 20, so the respawn has been applied
        // before it is read.
        MidletRun.nextTick();
        assertEquals(0, SantaGameCanvas.dyingTimer);
        assertEquals(SantaGameCanvas.checkpointX, SantaGameCanvas.playerX);
        // Y is compared by tile row (16000 units per tile), X exactly.
        assertEquals(SantaGameCanvas.checkpointY / 16000, SantaGameCanvas.playerY / 16000);

        // running out of time
        synchronized (MidletRun.frame) {
            SantaGameCanvas.timeLeft = 0;
        }
        MidletRun.waitFor("the time-out", () -> SantaGameCanvas.lives == 1);
        assertTrue(SantaGameCanvas.dyingTimer > 0);
        // The time-out restarted the clock at 50, and a dyingTimer above zero shows the death
        // sequence is running.
        assertEquals(50, SantaGameCanvas.timeLeft);
    }
}
