/*
 * Builds the game canvas when the MIDlet is constructed and shows it on start. On destroy it
 * closes the shared score store and cancels the shared timer.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class main extends MIDlet {

    private Display display;
    private SantaGameCanvas screen;
    public boolean ready = false;

    public main() {
        screen = new SantaGameCanvas(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // startApp can be called again after a pause, so the display is looked up only once.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        display.setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        try {
            SantaGameCanvas.scoreStore.closeRecordStore();
        } catch (Exception exception) {
        }
        // Cancelling the shared timer stops all further scheduled ticks.
        SantaGameCanvas.timer.cancel();
        notifyDestroyed();
    }

    public void shutdown() {
        destroyApp(false);
    }
}
