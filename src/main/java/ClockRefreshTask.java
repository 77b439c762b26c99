/*
 * Timer task that reads the current second on each run and calls the owner's refresh only when
 * that second has changed. The constructor also refreshes once at once, so times show before the
 * first tick.
 */
import java.util.TimerTask;

// Небольшой класс для обновления экрана раз в секунду

final class ClockRefreshTask extends TimerTask {
    private ServerTimesForm owner;
    private TimeFormatter formatter;
    private int lastSecond;
    private int prevSecond;

    public ClockRefreshTask(ServerTimesForm owner) {
        this.owner = owner;
        formatter = new TimeFormatter();
        lastSecond = formatter.getSeconds();
        prevSecond = lastSecond;
        owner.refresh();
    }

    public final void run() {
        lastSecond = formatter.getSeconds();
        if (lastSecond != prevSecond) {
            prevSecond = lastSecond;
            owner.refresh();
        }
    }
}
