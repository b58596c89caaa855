package unnamed;

import java.util.TimerTask;

/** A timer job by action number: 0 moves a request's progress on, 1 closes App's popup. */
public class ActionTask extends TimerTask {
    private final int action;
    private final Object target;

    public ActionTask(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    /**
     * Any other action number does nothing; for 0 the target must be a RequestTask and for 1 an
     * App, or the cast throws.
     */
    public void run() {
        if (this.action == 0) {
            ((RequestTask) this.target).advanceProgress();
        } else if (this.action == 1) {
            ((App) this.target).dismissPopup();
        }
    }
}
