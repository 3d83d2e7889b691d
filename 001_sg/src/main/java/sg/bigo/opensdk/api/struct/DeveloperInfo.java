package sg.bigo.opensdk.api.struct;

/**
 * The app id the engine was created with, and the numeric app id the server returns on join.
 */
public class DeveloperInfo {
    private final String mAppIdStr;
    private int mAppid;

    public DeveloperInfo(String appIdStr) {
        mAppIdStr = appIdStr;
    }

    public String getAppIdStr() {
        return mAppIdStr;
    }

    public void setAppid(int appid) {
        mAppid = appid;
    }
}
