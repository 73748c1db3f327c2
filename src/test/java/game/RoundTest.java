/*
 * Plays round 1 through. Reaching a package first brings up a hint that FIRE clears, and walking
 * on picks the package up. STAR at a door delivers one package, or starts the no-package notice
 * when none is carried. Both deliveries end the round and load round 2, where the slots freed by
 * collected packages must stay within spriteCount.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoundTest {

    @Test
    public void deliveringEveryPackageEndsTheRound() {
        MidletRun.start();
        MidletRun.newGame();

        MidletRun.walkTo(9);
        // walkTo stops where the hint appears, which may be short of column 9, so the walk is
        // repeated after FIRE.
        assertEquals(11, SantaGameCanvas.hintId);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.walkTo(9);
        assertEquals(1, SantaGameCanvas.packagesCarried);
        // A pickup is worth 25 points.
        assertEquals(25, SantaGameCanvas.score);

        MidletRun.walkTo(15);
        assertEquals(12, SantaGameCanvas.hintId);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.walkTo(15);
        MidletRun.tap(MidletRun.STAR);
        assertEquals(0, SantaGameCanvas.packagesCarried);
        // A delivery adds 250, so 25 + 250 = 275.
        assertEquals(275, SantaGameCanvas.score);
        assertEquals(1, SantaGameCanvas.housesLeft);
        // the first delivery praises, then warns of the kids
        assertEquals(50, SantaGameCanvas.hintId);
        MidletRun.tap(MidletRun.FIRE);
        assertEquals(51, SantaGameCanvas.hintId);
        MidletRun.tap(MidletRun.FIRE);
        assertEquals(0, SantaGameCanvas.hintId);
        // the served door takes no second package
        synchronized (MidletRun.frame) {
            SantaGameCanvas.packagesCarried = 1;
        }
        // STAR at the door already served keeps the package and leaves housesLeft at 1.
        MidletRun.tap(MidletRun.STAR);
        assertEquals(1, SantaGameCanvas.packagesCarried);
        assertEquals(1, SantaGameCanvas.housesLeft);
        synchronized (MidletRun.frame) {
            // Sets the carried count back to 0, so the next door is reached without a package.
            SantaGameCanvas.packagesCarried = 0;
        }

        MidletRun.walkTo(31);
        assertEquals(13, SantaGameCanvas.hintId);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.walkTo(31);
        MidletRun.tap(MidletRun.STAR);
        // With no package, STAR at the door starts noPackageTimer instead of delivering.
        assertTrue("YOU DONT HAVE ANY PACKAGES", SantaGameCanvas.noPackageTimer > 0);

        // the second package lies on the platform
        MidletRun.walkTo(25);
        // The package lies on a platform above column 25, so Santa picks it up with a jump.
        MidletRun.jump();
        assertEquals(1, SantaGameCanvas.packagesCarried);
        MidletRun.walkTo(31);
        MidletRun.tap(MidletRun.STAR);
        assertEquals(0, SantaGameCanvas.housesLeft);
        MidletRun.waitFor("ROUND DONE", () -> SantaGameCanvas.roundTimer > 0);
        MidletRun.waitFor("round 2", () -> SantaGameCanvas.state == 20 && SantaGameCanvas.round == 1);
        MidletRun.nextTick();
        assertEquals(58, SantaGameCanvas.mapWidth);

        // the three packages of round 2 free their slots; the delivered one takes one of them
        MidletRun.holdKids();
        // The walks to columns 8 and 44 and the jump at column 24 pick up all three of round 2's
        // packages.
        MidletRun.walkTo(8);
        MidletRun.walkTo(24);
        assertEquals(13, SantaGameCanvas.hintId);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.walkTo(24);
        MidletRun.jump();
        MidletRun.walkTo(44);
        assertEquals(3, SantaGameCanvas.packagesCarried);
        MidletRun.walkTo(35);
        MidletRun.tap(MidletRun.STAR);
        assertEquals(2, SantaGameCanvas.housesLeft);
        // Every slot in use (column 0 not -1) must lie at or below spriteCount.
        for (int slot = 0; slot < SantaGameCanvas.maxSprites; slot++) {
            if (SantaGameCanvas.sprites[slot][0] != -1) {
                assertTrue("slot " + slot + " in use is drawn", slot <= SantaGameCanvas.spriteCount);
            }
        }
    }
}
