/*
 * Drives the menu the right soft key opens from the title (state 800). Its cursor starts at 1 and
 * wraps over entries 1 to 5. Entries 1 and 2 toggle soundSetting and musicSetting between YES and
 * NO, entry 3 shows the credits (state 801, painted as 802) until '5', and entry 5 returns to the
 * title.
 */
package game;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OptionsTest {

    @Test
    public void cursorWrapsSettingsToggleCreditsAndBack() {
        MidletRun.start();
        MidletRun.tap(MidletRun.RIGHT_SOFT);
        assertEquals(800, SantaGameCanvas.state);
        assertEquals(1, SantaGameCanvas.optionCursor);

        // a key held over several frames moves the cursor one step
        int[] frames = {0};
        // The condition counts frames, so DOWN stays down for three updates and still moves the
        // cursor only one step.
        MidletRun.hold(MidletRun.DOWN, "three frames", () -> ++frames[0] == 3);
        assertEquals(2, SantaGameCanvas.optionCursor);
        MidletRun.tap(MidletRun.UP);
        // UP takes the cursor from 2 to 1 and then wraps to 5; DOWN from 5 wraps to 1.
        MidletRun.tap(MidletRun.UP);
        assertEquals(5, SantaGameCanvas.optionCursor);
        MidletRun.tap(MidletRun.DOWN);
        assertEquals(1, SantaGameCanvas.optionCursor);

        MidletRun.tap(MidletRun.FIRE);
        assertEquals("NO", SantaGameCanvas.soundSetting);
        // The left soft key toggles the setting under the cursor just as FIRE does.
        MidletRun.tap(MidletRun.LEFT_SOFT);
        assertEquals("YES", SantaGameCanvas.soundSetting);

        MidletRun.tap(MidletRun.DOWN);
        MidletRun.tap(MidletRun.FIRE);
        assertEquals("NO", SantaGameCanvas.musicSetting);
        MidletRun.tap(MidletRun.FIRE);
        assertEquals("YES", SantaGameCanvas.musicSetting);

        MidletRun.tap(MidletRun.DOWN);
        MidletRun.tap(MidletRun.FIRE);
        assertEquals(801, SantaGameCanvas.state);
        assertEquals(802, SantaGameCanvas.paintState);
        MidletRun.tap('5');
        assertEquals(800, SantaGameCanvas.state);

        MidletRun.tap(MidletRun.DOWN);
        MidletRun.tap(MidletRun.DOWN);
        assertEquals(5, SantaGameCanvas.optionCursor);
        MidletRun.tap(MidletRun.FIRE);
        assertEquals(10, SantaGameCanvas.state);
        assertEquals(10, SantaGameCanvas.paintState);
    }
}
