package sg.bigo.opensdk.rtm.rtmexchangekey;

public final class ExchangeKeyConfig {

    public interface LibraryLoader {
        void load(String[] libs);
    }
    // required, must be called first
    public static void setListener(LibraryLoader listener) {
        ExchangeKeyConfig.listener = listener;
        nextProtoVersion = -1;
        clientVersion = 0;
        keyType = 1;
    }

    /**
     * Disabled by default. Call this function to enable it.
     */
    public static void enableNextProto() {
        ExchangeKeyConfig.nextProtoVersion = 1;
    }

    /**
     * Sets the client version to 1499.
     */
    public static void useDefaultClientVersion() {
        ExchangeKeyConfig.clientVersion = 1499;
    }

    /**
     * Loads the native libraries.
     */
    static LibraryLoader listener;

    static int getNextProtoVersion() {
        return nextProtoVersion;
    }

    private static int nextProtoVersion = -1;
// disabled by default

    static int getClientVersion() {
        return clientVersion;
    }

    private static int clientVersion = 0;

    public static void setForceKeyRefresh(boolean forceKeyRefresh) {
        ExchangeKeyConfig.forceKeyRefresh = forceKeyRefresh;
    }

    public static boolean isForceKeyRefresh() {
        return forceKeyRefresh;
    }

    private static boolean forceKeyRefresh = false;
    //set true will force proto ver 0 mode


  public static int getKeyType(){
        return keyType;
  }
  private static int keyType = 1;

}
