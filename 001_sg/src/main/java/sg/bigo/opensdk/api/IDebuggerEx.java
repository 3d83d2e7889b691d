package sg.bigo.opensdk.api;

import sg.bigo.opensdk.utils.Log;

/**
 * Debug switches, the app's logger, the debug dump and the developer mock.
 */
public interface IDebuggerEx {
    void enableDebug(boolean enable);

    void reInitTobLogIfNeed();

    void setLogger(Log.ILog loger);

    Log.ILog getLoger();

    String printDebugInfo();

    IDeveloperMock getDeveloperMock();
}
