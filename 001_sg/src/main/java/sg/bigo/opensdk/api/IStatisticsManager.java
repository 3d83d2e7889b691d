package sg.bigo.opensdk.api;

import sg.bigo.opensdk.stat.StatManager;
import sg.bigo.opensdk.stat.device.IEvent;

/**
 * Collects the events of a session and hands them to the stats report.
 */
public interface IStatisticsManager {
    void notifyEvent(IEvent event);

    int getElapsedTsFromJoinChannel();

    StatManager getStatManager();

    void dump(StringBuilder sb);
}
