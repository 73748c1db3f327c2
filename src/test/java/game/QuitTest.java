/*
 * From the title menu, UP twice from entry 1 wraps to entry 4, and FIRE there quits. The emulator
 * then has no context for the MIDlet, lastTime stays the same over 300 ms because no tick runs,
 * and the score store throws RecordStoreNotOpenException when used.
 */
package game;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class QuitTest {

    @Test
    public void quitGameClosesTheStoreStopsTheTimerAndEndsTheMidlet() throws Exception {
        MidletRun.start();
        MidletRun.tap(MidletRun.RIGHT_SOFT);
        MidletRun.tap(MidletRun.UP);
        MidletRun.tap(MidletRun.UP);
        assertEquals(4, SantaGameCanvas.optionCursor);
        MidletRun.tap(MidletRun.FIRE);

        MidletRun.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(SantaGameCanvas.midlet) == null);
        long last = SantaGameCanvas.lastTime;
        MidletRun.pause(300);
        assertEquals("no tick after the timer is cancelled", last, SantaGameCanvas.lastTime);
        try {
            // Any call on the closed store would do; only the exception matters.
            SantaGameCanvas.scoreStore.getNumRecords();
            fail("the store is still open");
        } catch (RecordStoreNotOpenException expected) {
        }
    }
}
