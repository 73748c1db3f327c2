/*
 * Checks which tracks each sound setting lets play. currentTrack 0 is the game music; with sounds
 * and music set to NO the music stops and a delivery leaves currentTrack at 0. With sounds on, a
 * pickup sets track 2 and the last delivery track 4, and round 2 starts no game music while music
 * is off. With music back on, losing the last life plays track 3 and then track 1 in state 13.
 */
package game;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SoundTest {

    /** Opens the pause menu, selects each entry of the path in turn (DOWN steps), and goes BACK. */
    private static void options(int... downs) {
        MidletRun.tap(MidletRun.RIGHT_SOFT);
        for (int down : downs) {
            while (SantaGameCanvas.optionCursor != down) {
                MidletRun.tap(MidletRun.DOWN);
            }
            MidletRun.tap(MidletRun.FIRE);
        }
        while (SantaGameCanvas.optionCursor != 5) {
            MidletRun.tap(MidletRun.DOWN);
        }
        MidletRun.tap(MidletRun.FIRE);
        assertEquals(20, SantaGameCanvas.state);
    }

    @Test
    public void effectsFollowPlaySoundsAndGameOverPlaysItsTrack() {
        SantaGameCanvas canvas = MidletRun.start();
        MidletRun.newGame();
        assertEquals("the game music", 0, canvas.currentTrack);

        // PLAY SOUNDS NO and PLAY MUSIC NO
        options(1, 2);
        assertEquals("NO", SantaGameCanvas.soundSetting);
        assertEquals("NO", SantaGameCanvas.musicSetting);
        assertNotEquals("the game music stops", Player.STARTED, SantaGameCanvas.players[0].getState());
        MidletRun.walkTo(9);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.walkTo(9);
        assertEquals(1, SantaGameCanvas.packagesCarried);
        MidletRun.walkTo(15);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.walkTo(15);
        MidletRun.tap(MidletRun.STAR);
        assertEquals(1, SantaGameCanvas.housesLeft);
        // With sounds off the delivery leaves currentTrack at 0.
        assertEquals(0, canvas.currentTrack);
        // The two FIREs clear the two hints that follow the first delivery.
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.tap(MidletRun.FIRE);

        // PLAY SOUNDS YES; the round's end stays silent without music
        options(1);
        assertEquals("YES", SantaGameCanvas.soundSetting);
        MidletRun.walkTo(25);
        MidletRun.tap(MidletRun.FIRE);
        MidletRun.walkTo(25);
        MidletRun.jump();
        assertEquals(1, SantaGameCanvas.packagesCarried);
        assertEquals("the pickup", 2, canvas.currentTrack);
        MidletRun.walkTo(31);
        MidletRun.tap(MidletRun.STAR);
        assertEquals(0, SantaGameCanvas.housesLeft);
        MidletRun.waitFor("ROUND DONE", () -> SantaGameCanvas.roundTimer > 0);
        assertEquals("the delivery", 4, canvas.currentTrack);

        // with PLAY MUSIC YES, losing the last life plays the lost-life effect, then the game-over track
        MidletRun.waitFor("round 2", () -> SantaGameCanvas.state == 20 && SantaGameCanvas.round == 1);
        MidletRun.nextTick();
        // Track 4 is still current: with music off, round 2 started no game music.
        assertEquals("no game music", 4, canvas.currentTrack);
        options(2);
        assertEquals("YES", SantaGameCanvas.musicSetting);
        synchronized (MidletRun.frame) {
            SantaGameCanvas.lives = 1;
            SantaGameCanvas.timeLeft = 0;
        }
        MidletRun.waitFor("the lost life", () -> canvas.currentTrack == 3);
        MidletRun.waitFor("GAME OVER", () -> SantaGameCanvas.state == 13);
        // One more update, so the game-over track has been set before it is read.
        MidletRun.nextTick();
        assertEquals(1, canvas.currentTrack);
    }
}
