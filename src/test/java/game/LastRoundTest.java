/*
 * Starts at round 10 on its 60-wide map and serves every door tile (type 90). Santa is moved above
 * each door with one package, STAR delivers it, and FIRE clears any hints that follow. housesLeft
 * drops by one per door. With every door served the game shows state 14 with round at 10, and '5'
 * moves on to state 13.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LastRoundTest {

    @Test
    public void servingTheTenthRoundShowsTheEndingThenCongratulations() {
        MidletRun.start();
        MidletRun.newGame(9);
        // no kid takes a lying package, whose hint would hold the round
        MidletRun.holdKids();
        assertEquals(60, SantaGameCanvas.mapWidth);
        int doors = SantaGameCanvas.housesLeft;
        for (int tile = 0; tile < SantaGameCanvas.mapTypes.length; tile++) {
            if (SantaGameCanvas.mapTypes[tile] == 90) {
                // Santa stands at the door with a package, safe from the kids for a while
                synchronized (MidletRun.frame) {
                    SantaGameCanvas.invulnerable = 100;
                    SantaGameCanvas.packagesCarried = 1;
                    // Tile index to position: column = tile % width, row = tile / width. For
                    // example, tile 125 on width 60 is column 5, row 2, giving x 88000 (the tile's
                    // centre) and y 24000, half a tile above the door's row.
                    SantaGameCanvas.playerX = tile % SantaGameCanvas.mapWidth * 16000 + 8000;
                    SantaGameCanvas.playerY = tile / SantaGameCanvas.mapWidth * 16000 - 8000;
                }
                MidletRun.tap(MidletRun.STAR);
                // FIRE is repeated until no hint shows, since one delivery can bring several hints
                // in turn.
                while (SantaGameCanvas.hintId != 0) {
                    MidletRun.tap(MidletRun.FIRE);
                }
                doors--;
                assertEquals(doors, SantaGameCanvas.housesLeft);
            }
        }
        MidletRun.waitFor("the ending", () -> SantaGameCanvas.state == 14);
        assertEquals(10, SantaGameCanvas.round);
        MidletRun.tap('5');
        assertEquals(13, SantaGameCanvas.state);
        assertEquals(13, SantaGameCanvas.paintState);
    }
}
