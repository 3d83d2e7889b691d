/*
 * Sets up the shared CompressSDK singleton before a decompress. It installs a profile callback and
 * a log callback that both feed the app Logger, then installs a tar-zstd decompressor.
 * VersionControl calls it before each extraction.
 */
package sg.lorlelia.beautysdk.effect.venus;

import sg.lorlelia.beautysdk.util.Logger;
import sg.bigo.compress.CompressSDK;
import sg.bigo.compress.SDKLog;
import sg.bigo.compress.zstd.TarZstdDecompressor;

public final class CompressConfig {

  public static void setup() {
    CompressSDK.INSTANCE.setupProfiler(true, false);
    CompressSDK.INSTANCE.setProfileCallback(profileInfo -> Logger.debug("ZstCompress", "decompress profile: " + profileInfo.toString()));
    // SDK messages at error level go to Logger.error; every other level goes to Logger.debug, with
    // the SDK's tag and message passed through unchanged.
    CompressSDK.INSTANCE.setLogCallback((s, s1, logLevel) -> {
      if (logLevel == SDKLog.LogLevel.e) {
        Logger.error(s, s1);
      } else {
        Logger.debug(s, s1);
      }
    });
    CompressSDK.INSTANCE.setupDecompressor(new TarZstdDecompressor());
  }
}
