/*
 * Checks the start-up state: the score store holds six seeded records, 5000 down to 500, matching
 * topNames and topScores. It then nulls snowflakeSprites so an update throws, restores the array,
 * and checks that ticks still come. Last, the title gives the logo up for the top-score list.
 */
package game;

import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

    @Test
    public void reachesTheTitleWithTheSeededTopSantas() throws Exception {
        MidletRun.start();

        String[] names = {"SANTA", "FLOCKE", "RUPERT", "KLANG", "PIET", "GRETA"};
        int[] scores = {5000, 4000, 3000, 2000, 1000, 500};
        assertEquals(6, SantaGameCanvas.scoreStore.getNumRecords());
        for (int rank = 0; rank < 6; rank++) {
            // Record ids start at 1, so rank 0 reads record 1; each record is a UTF name followed
            // by an int score.
            DataInputStream record = MidletRun.record(rank + 1);
            assertEquals(names[rank], record.readUTF());
            assertEquals(scores[rank], record.readInt());
            assertEquals(names[rank], SantaGameCanvas.topNames[rank]);
            assertEquals(scores[rank], SantaGameCanvas.topScores[rank]);
        }

        // A tick that throws is logged by SantaTickTask and the timer keeps ticking.
        int[] flakes = SantaGameCanvas.snowflakeSprites;
        synchronized (MidletRun.frame) {
            SantaGameCanvas.snowflakeSprites = null;
        }
        // nextTick returns only if frames still rises; the frame task increments it after
        // tick.run(), so the tick's failure must have been caught.
        MidletRun.nextTick();
        synchronized (MidletRun.frame) {
            SantaGameCanvas.snowflakeSprites = flakes;
        }
        MidletRun.nextTick();

        // the logo gives way to TOP SANTAS
        MidletRun.waitFor("TOP SANTAS", () -> SantaGameCanvas.highscoreTimer < 100
                && MidletRun.canvas.spriteState(SantaGameCanvas.logoSprite) == 0);
    }
}
