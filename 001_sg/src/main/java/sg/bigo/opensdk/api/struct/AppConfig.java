/*
 * Holds app-level settings as public mutable fields: an empty country code by default, with
 * hardware encoding, hardware decoding and data-channel picking all enabled.
 */
package sg.bigo.opensdk.api.struct;

public class AppConfig {
    public String mChannelCountryCode = "";
    public boolean mSupportHardwareEncoder = true;
    public boolean mSupportHardwareDecoder = true;
    public boolean mEnablePickBestDataChannelPolicy = true;
    private boolean mEnablePickBestMediaDataChannelPolicy = false;
}
