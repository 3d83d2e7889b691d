/*
 * Holds the client's country code and app configuration for the AV context. The country code is
 * taken lazily from the device locale on first read and then kept. setAppConfig replaces a null
 * config with a default AppConfig, reports the channel country code and three feature switches to
 * statistics, and only then stores the config.
 */
package sg.bigo.opensdk.api.impl

import android.content.Context
import android.text.TextUtils

import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IClientConfig
import sg.bigo.opensdk.api.struct.AppConfig
import sg.bigo.opensdk.stat.device.UserEvent

/**
 * 管理客户端配
 */
internal class ClientConfig(
    private var mAVContext: IAVContext, private var mContext: Context
) : IClientConfig {

    private var mCountryCode: String? = null
    private var mAppConfig: AppConfig? = AppConfig()

    override fun getCountryCode(): String? {
        // Re-resolved on every call while still empty, so a locale with no country is looked up
        // again each time.
        if (TextUtils.isEmpty(mCountryCode)) {
            val config = mContext.resources.configuration
            val locale = config.locale
            mCountryCode = locale.country
        }
        return mCountryCode
    }

    override fun getAppConfig(): AppConfig? {
        return mAppConfig
    }

    override fun setAppConfig(appConfig: AppConfig?) {
        var config = appConfig
        // A null argument becomes a fresh default AppConfig, so the stored config is never cleared
        // to null by this setter.
        if (config == null) {
            config = AppConfig()
        }
        mAVContext.statisticsManager
            .notifyEvent(
                UserEvent(
                    UserEvent
                        .factory
                        .uEVTAppConfigChange()
                )
                    .apply {
                        putValue("mChannelCountryCode",config.mChannelCountryCode)
                        // Packs the hardware encoder, hardware decoder and pick-best-data-channel
                        // switches into bits 0, 1 and 2 of one integer, using boolToInt and left
                        // shifts.
                        putValue("flag",UserEvent.boolToInt(config.mSupportHardwareEncoder) +(UserEvent.boolToInt(config.mSupportHardwareDecoder) shl 1) + (UserEvent.boolToInt(config.mEnablePickBestDataChannelPolicy) shl 2))
                    }
            )
        // Stored after the event is sent, so getAppConfig returns the old config until this line
        // runs.
        mAppConfig = config
    }
}
