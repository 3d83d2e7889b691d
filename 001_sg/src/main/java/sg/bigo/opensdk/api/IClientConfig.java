package sg.bigo.opensdk.api;

import sg.bigo.opensdk.api.struct.AppConfig;

/**
 * The app's configuration and the country the client reports.
 */
public interface IClientConfig {
    String getCountryCode();

    AppConfig getAppConfig();

    void setAppConfig(AppConfig appConfig);
}
