/*
 * Declares static native methods implemented in the libraries that the static initializer loads
 * through ExchangeKeyConfig.listener. ExchangeKeyConfig.setListener must therefore run before this
 * class is first touched, or class initialization fails with a NullPointerException.
 */
package sg.bigo.opensdk.rtm.rtmexchangekey;

public class SignUtil {
    static{
        ExchangeKeyConfig.listener.load(new String[]{"c++_shared","rtmexchangekey"});
    }

    public static native void setTestEnv(boolean isTest);

    public static native void setRandPkgSize(int size);

    public static native int  getSignVersion();

    public static native int  getSignLen();

    private static native byte[] sign(byte[] ori,int nOriSize,int noType);

    public static native byte[] encrypt(byte[] ori, byte[] oriKey);

    public static native byte[] decrypt(byte[] ori,byte[] oriKey);

    public static native byte[] sign2(byte[] ori);

    public  static native byte[] sign3(byte[] ori);

    public static native byte[] signWeb(byte[] ori);

    public static native int getSignWebVersion();
}
