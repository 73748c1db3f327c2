package game;

import java.util.TimerTask;

class SantaTickTask extends TimerTask {
    private final SantaGameCanvas owner;

    public SantaTickTask(SantaGameCanvas owner1, main midlet) {
        owner = owner1;
        main midletRef = midlet;
    }

    public void run() {
        // Any exception reaching Timer would end its thread and stop all later ticks.
        try {
            owner.update();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("E=").append(e).toString());

            e.printStackTrace();
        }
    }
}
