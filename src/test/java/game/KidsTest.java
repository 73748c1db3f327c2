/*
 * Moves the jeff kid next to the package lying at column 8 and sees it taken: hint 100, jeffStole
 * 1 and kidState[8] 1. A snowball thrown right from column 6 then stuns the kid (type 520) for 150
 * points and clears kidState[8]. The package drops as a sprite of type 40, and Santa picks it up
 * by walking to its column.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KidsTest {

    @Test
    public void aKidStealsALyingPackageAndDropsItWhenStunned() {
        SantaGameCanvas canvas = MidletRun.start();
        MidletRun.newGame(1);
        MidletRun.holdKids();
        int jeff = SantaGameCanvas.jeff;

        // Jeff comes to the package at column 8 and takes it
        synchronized (MidletRun.frame) {
            // The units are 16000 per tile: x is the middle of column 8, and y is 9000 above the
            // top of row 12.
            SantaGameCanvas.sprites[jeff][8] = 8 * 16000 + 8000;
            SantaGameCanvas.sprites[jeff][9] = 12 * 16000 - 9000;
        }
        MidletRun.waitFor("the theft", () -> SantaGameCanvas.hintId == 100);
        assertEquals(1, SantaGameCanvas.jeffStole);
        assertEquals(1, SantaGameCanvas.kidState[8]);
        // FIRE clears the hint within the one tapped update.
        MidletRun.tap(MidletRun.FIRE);
        assertEquals(0, SantaGameCanvas.hintId);

        // Santa's snowball, thrown to the right, stuns him and the package falls
        MidletRun.walkTo(6);
        // The RIGHT tap turns Santa to face right, so the snowball flies toward the kid.
        MidletRun.tap(MidletRun.RIGHT);
        int score = SantaGameCanvas.score;
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.waitFor("the stun", () -> SantaGameCanvas.sprites[jeff][7] == 520);
        assertEquals(score + 150, SantaGameCanvas.score);
        assertEquals(0, SantaGameCanvas.kidState[8]);
        assertEquals(40, SantaGameCanvas.sprites[SantaGameCanvas.fallingPackageSprite][7]);
        MidletRun.waitFor("the package to land", () -> SantaGameCanvas.packageFallSpeed >= 4500);
        // spriteX is in pixels at 16 per tile, so dividing by 16 gives the column.
        MidletRun.walkTo(canvas.spriteX(SantaGameCanvas.fallingPackageSprite) / 16);
        assertEquals(1, SantaGameCanvas.packagesCarried);
    }
}
