/*
 * Adapts a native key exchanger, identified by nativeHandle, to the ByteBufferCodec interface. The
 * constructor pushes configuration from ExchangeKeyConfig to the native side once, then creates an
 * exchanger at the protocol version that computeProtoVersion picks. create() returns the crypt
 * key, rebuilding the exchanger if the wanted version changed and falling back to version 0 when
 * no key comes back. size() feeds the received data and decides whether the next session keeps the
 * protocol. encode and decode transform copies of the buffer's bytes, and finalize frees the
 * handle.
 */
package sg.bigo.opensdk.rtm.rtmexchangekey;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.rtm.codec.ByteBufferCodec;

public class TcpNativeExchangeKeyImpl implements ByteBufferCodec {
    static {
        ExchangeKeyConfig.listener.load(new String[]{"c++_shared","rtmexchangekey"});
    }
    public static void warmUp() {
    }
    private long nativeHandle;
    /**
     * Static and shared by every instance, so only the first instance built copies the config to
     * native code; later changes in ExchangeKeyConfig do not reach it.
     */
    private static boolean needInit = true;

    // one-time native configuration
    public TcpNativeExchangeKeyImpl() {
        if (needInit) {
            setClientVersion(ExchangeKeyConfig.getClientVersion());
            // The config's -1 (default) or 0 maps to native version 0, and any positive value such
            // as 1 from enableNextProto maps to 1.
            if (ExchangeKeyConfig.getNextProtoVersion() <= 0) {
                setNextTimeProtoVersion(0);
            } else {
                setNextTimeProtoVersion(1);
            }
            setKeyType(ExchangeKeyConfig.getKeyType());
            needInit = false;
        }

        nativeHandle = newNativeKeyExchanger(computeProtoVersion());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        deleteNativeKeyExchanger(nativeHandle);
    }

    @Override
    public ByteBuffer create() throws Exception {
        int computedPV = computeProtoVersion();
        int pv = getProtoVersion(nativeHandle);
        // The exchanger is rebuilt only when the versions differ and native code accepts the
        // computed one; otherwise the existing handle and its version are kept.
        if ((pv != computedPV) && (isProtoVersionValid(computedPV))) {
            deleteNativeKeyExchanger(nativeHandle);
            nativeHandle = newNativeKeyExchanger(computedPV);
            pv = computedPV;
        }
        byte[] cryptKey = getCryptKey(nativeHandle);
        // An empty key at a version above 0 sets forceKeyRefresh, so computeProtoVersion returns 0
        // for later calls and new instances. The version 0 key is returned even if it is empty
        // too.
        if (cryptKey.length == 0 && pv > 0) {
            //get crypt key failed, retry with proto version 0
            deleteNativeKeyExchanger(nativeHandle);
            boolean forceKeyRefresh = true;
            ExchangeKeyConfig.setForceKeyRefresh(forceKeyRefresh);
            nativeHandle = newNativeKeyExchanger(0);
            cryptKey = getCryptKey(nativeHandle);
        }
        return ByteBuffer.wrap(cryptKey);
    }

    @Override
    public int size(ByteBuffer optionalBuf) {
        // Needs an array-backed buffer, and passes bytes 0 to limit, regardless of position.
        byte[] buf = optionalBuf.array();
        int result = readCryptKey(nativeHandle, buf, 0, optionalBuf.limit());
        int pv = getProtoVersion(nativeHandle);
        if (pv > 0) {
            // With version > 0, results 0, 2, 3 and 4 clear the forced refresh; any other result
            // sets the native next-time version to 0. The result is returned unchanged in both
            // cases.
            if (result == 0 || result == 2 || result == 4|| result == 3) {
                //keep the protocol, clear the forced refresh
                ExchangeKeyConfig.setForceKeyRefresh(false);
            } else {
                //use pv 0 next time
                setNextTimeProtoVersion(0);
            }
            return result;
        }
        return result;
    }

    @Override
    public ByteBuffer encode(ByteBuffer optionalBuf) {
        // Copies limit bytes from the current position, then rewinds so the caller's buffer is
        // left at position 0; the returned buffer wraps the transformed copy.
        byte[] encrypted = new byte[optionalBuf.limit()];
        optionalBuf.get(encrypted, 0, optionalBuf.limit());
        optionalBuf.rewind();
        encrypt(nativeHandle, encrypted, 0, encrypted.length);
        return ByteBuffer.wrap(encrypted);
    }

    @Override
    public ByteBuffer decode(ByteBuffer optionalBuf) {
        // Reads limit bytes from the current position, transforms them in place and writes them
        // back into the same buffer. The flip leaves it ready for reading.
        byte[] decrypt = new byte[optionalBuf.limit()];
        optionalBuf.get(decrypt);
        decrypt(nativeHandle,decrypt,0,decrypt.length);
        optionalBuf.clear();
        optionalBuf.put(decrypt);
        optionalBuf.flip();
        return optionalBuf;
    }

    private int computeProtoVersion() {
        // A forced refresh takes precedence over everything else, then a disabled config, and only
        // then the native next-time version.
        if (ExchangeKeyConfig.isForceKeyRefresh()) {
            return 0;
        } else if (ExchangeKeyConfig.getNextProtoVersion() <= 0) {
            // indicate turn off exchange key
            return 0;
        } else {
            return getNextTimeProtoVersion();
        }
    }

    // native methods
    private native long newNativeKeyExchanger(int protoVersion);

    private native void deleteNativeKeyExchanger(long nativeHandle);

    private native int getProtoVersion(long nativeHandle);

    private native int getNextTimeProtoVersion();

    private native void setNextTimeProtoVersion(int ver);

    private native boolean isProtoVersionValid(int protoVersion);

    private native void setClientVersion(int ver);

    private native byte[] getCryptKey(long nativeHandle);

    private native int readCryptKey(long nativeHandle, byte[] oriData, int offset, int size);

    private native boolean encrypt(long nativeHandle, byte[] oriData, int offset, int size);

    private native boolean decrypt(long nativeHandle, byte[] oriData, int offset, int size);

    private native void setKeyType(int type);

}
