package sg.bigo.opensdk.libreport.biz;

/**
 * Called by Timer on each tick.
 */
public interface ITimerRunner {
    void onTick();
}
