/*
 * Supplies LBS connection settings to SdkConfigProvider. The LBS IP and port and the test-mode
 * flag come from the TestEnv when it gives usable values, and otherwise from fixed defaults. The
 * backup IP, hardcoded IP, host name and port lists are read from a JSON array in
 * SharedPreferences, and built-in entries are then appended. The auto-reconnect setting comes from
 * the client config.
 */
package sg.bigo.opensdk.lbs.endpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.rtm.TestEnv;
import sg.bigo.opensdk.rtm.internal.SdkConfigProvider;
import sg.bigo.opensdk.utils.Log;

public final class NetworkConfig extends SdkConfigProvider {
    private Context appContext;
    private TestEnv testEnv;
    private IAVContext avContext;

    public NetworkConfig(IAVContext avContext, Context appContext, TestEnv testEnv) {
        super(appContext);
        this.appContext = appContext;
        this.testEnv = testEnv;
        this.avContext = avContext;
    }

    // lbs test mode
    @Override
    public boolean isTestMode() {
        // With no TestEnv, test mode is off.
        if (testEnv != null) {
            return testEnv.isTestMode();
        }
        return false;
    }

    @Override
    public String getLbsIp() {
        // The test IP is used only when it is non-empty; otherwise the default address is
        // returned.
        if (testEnv != null && !TextUtils.isEmpty(testEnv.getTestLbsIp())) {
            return testEnv.getTestLbsIp();
        }
        return "203.0.113.1";// default lbs ip
    }

    @Override
    public int getLbsPort() {
        // The test port is used only when it is positive. Zero or a negative value falls back to
        // 7230.
        if (testEnv != null && testEnv.getTestLbsPort() > 0) {
            return testEnv.getTestLbsPort();
        }
        return 7230; // default lbs port
    }

    @Override
    public String getDeviceId() {
        return "media_lbs";
    }

    @Override
    public List<String> getBackupIps() {
        // backup ips
        List<String> list = readStringList("backup");
        list.add("203.0.113.2");
        list.add("203.0.113.3");
        list.add("203.0.113.4");
        list.add("203.0.113.4");
        Log.d("NetworkConfig", "lbs getInfo backup ：" + list);

        return list;
    }

    @Override
    public List<String> getHardcodeIps() {
        // hardcode ips
        List<String> list = readStringList("hardcode");
        list.add("203.0.113.5");
        list.add("203.0.113.6");
        list.add("203.0.113.7");
        list.add("203.0.113.8");
        Log.d("NetworkConfig", "lbs getInfo hardcode ：" + list);

        return list;
    }

    @Override
    public List<String> getHostNames() {
        // host names
        List<String> list = readStringList("domainNames");
        list.add("primary.example");
        list.add("secondary.example");
        list.add("primary.example");
        list.add("secondary.example");
        Log.d("NetworkConfig", "lbs getInfo hostNames ：" + list);

        return list;
    }

    @Override
    public List<String> getSignatures() {
        // Always returns a new empty list.
        List<String> list = new ArrayList<>();

        return list;
    }

    @Override
    public List<Integer> getPorts() {
        // ports
        List<Integer> list = readIntList("ports");
        list.add(7230);
        list.add(13470);
        list.add(20340);
        list.add(34550);
        Log.d("NetworkConfig", "lbs getInfo ports ：" + list);

        return list;
    }

    @Override
    public String getProxyHost() {
        // The proxy host is always the empty string.
        return "";
    }


    /**
     * Reads a JSON array of strings stored under key label in the preferences file also named
     * label.
     */
    private List<String> readStringList(String label) {
        List<String> list = new ArrayList<>();

        // The label serves both as the preferences file name and as the key inside that file.
        SharedPreferences prefs = appContext.getSharedPreferences(label, Context.MODE_PRIVATE);
        String data = prefs.getString(label, "");
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                String obj = (String) array.get(i);
                list.add(obj);
            }
        } catch (JSONException e) {
            Log.i("NetworkConfig", "lbs getInfo JSONException ：" + e);
        }

        return list;
    }

    /**
     * Reads a JSON array of integers in the same way as readStringList, returning an empty list
     * when parsing fails.
     */
    private List<Integer> readIntList(String label) {
        List<Integer> list = new ArrayList<>();
        SharedPreferences prefs = appContext.getSharedPreferences(label, Context.MODE_PRIVATE);
        String data = prefs.getString(label, "");
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                Integer obj = (Integer) array.get(i);
                list.add(obj);
            }
        } catch (JSONException e) {
            Log.i("NetworkConfig", "lbs getInfo JSONException ：" + e);
        }

        return list;
    }

    @Override
    public boolean isAutoReconnect() {
        // Defaults to true when the context has no client config; otherwise
        // mEnablePickBestDataChannelPolicy decides.
        boolean autoReconnect = true;
        IClientConfig config = avContext.getClientConfig();
        if (config != null) {
            autoReconnect = config.getAppConfig().mEnablePickBestDataChannelPolicy;
        }

        return autoReconnect;
    }
}
