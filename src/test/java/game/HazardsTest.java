/*
 * Starts at round 5, freezes the kids and takes out the big snowballs so that only the hazards act
 * on Santa. A jump from below column 20 turns the thin-ice tile in row 9 into type 80 and drops
 * Santa to row 11. Walking right then releases the icicle sprite of type 900; once its type
 * changes it ends as type 907 with its slot at 0.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HazardsTest {

    @Test
    public void thinIceBreaksAndAnIcicleFalls() {
        MidletRun.start();
        MidletRun.newGame(4);
        MidletRun.holdBigSnowballs();
        MidletRun.holdKids();

        // jump from below onto the thin ice at column 20
        MidletRun.walkTo(20);
        MidletRun.jump();
        MidletRun.waitFor("the ice to break", () -> SantaGameCanvas.mapTypes[9 * SantaGameCanvas.mapWidth + 20] == 80);
        MidletRun.waitFor("Santa on the street", () -> SantaGameCanvas.playerY / 16000 == 11 && SantaGameCanvas.falling == 0);

        // the icicle at column 30 falls when Santa walks under it
        int icicle = 0;
        // Scans for the first sprite of type 900; the icicle must be in the round, or the index
        // runs past the array.
        while (SantaGameCanvas.sprites[icicle][7] != 900) {
            icicle++;
        }
        // A final copy, because the lambdas below cannot capture the loop variable that was
        // incremented.
        int slot = icicle;
        MidletRun.hold(MidletRun.RIGHT, "the icicle to fall", () -> SantaGameCanvas.sprites[slot][7] != 900);
        MidletRun.waitFor("the icicle to shatter", () -> SantaGameCanvas.sprites[slot][0] == 0);
        assertEquals(907, SantaGameCanvas.sprites[slot][7]);
    }
}
