/*
 * Runs one game tick by calling the canvas's update method, for scheduling on a java.util.Timer.
 */
package game;

import java.util.TimerTask;

class SantaTickTask extends TimerTask {
    private final SantaGameCanvas owner;

    public SantaTickTask(SantaGameCanvas owner, main midlet) {
        this.owner = owner;
    }

    public void run() {
        // An uncaught exception would end the timer's thread and stop all later ticks, so each one
        // is caught and printed.
        try {
            owner.update();
        } catch (Exception e) {
            System.out.println("E=" + e);

            e.printStackTrace();
        }
    }
}
