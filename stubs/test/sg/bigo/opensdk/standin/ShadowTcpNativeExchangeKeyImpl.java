package sg.bigo.opensdk.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;

/**
 * Robolectric shadow standing in for the natives of TcpNativeExchangeKeyImpl (the rtmexchangekey
 * library): each native handle is one SessionCrypto, which exchanges a session key with the LBS
 * server stand-in and encrypts/decrypts in place the same way the stand-in does.
 */
@Implements(TcpNativeExchangeKeyImpl.class)
public class ShadowTcpNativeExchangeKeyImpl {
    private static final Map<Long, SessionCrypto> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(0);
    private static volatile int nextTimeProtoVersion;

    @Implementation
    protected long newNativeKeyExchanger(int protoVersion) {
        long handle = nextHandle.incrementAndGet();
        sessions.put(handle, new SessionCrypto());
        return handle;
    }

    @Implementation
    protected void deleteNativeKeyExchanger(long nativeHandle) {
        sessions.remove(nativeHandle);
    }

    @Implementation
    protected int getProtoVersion(long nativeHandle) {
        return 1;
    }

    @Implementation
    protected int getNextTimeProtoVersion() {
        return nextTimeProtoVersion;
    }

    @Implementation
    protected void setNextTimeProtoVersion(int ver) {
        nextTimeProtoVersion = ver;
    }

    @Implementation
    protected boolean isProtoVersionValid(int protoVersion) {
        return protoVersion == 1;
    }

    @Implementation
    protected void setClientVersion(int ver) {
    }

    @Implementation
    protected void setKeyType(int type) {
    }

    @Implementation
    protected byte[] getCryptKey(long nativeHandle) {
        SessionCrypto crypto = sessions.get(nativeHandle);
        return crypto == null ? new byte[0] : crypto.publicKey();
    }

    /**
     * 0 once the server's key is taken; anything else fails the exchange.
     */
    @Implementation
    protected int readCryptKey(long nativeHandle, byte[] oriData, int offset, int size) {
        SessionCrypto crypto = sessions.get(nativeHandle);
        return crypto != null && crypto.accept(oriData, offset, size, true) ? 0 : 1;
    }

    @Implementation
    protected boolean encrypt(long nativeHandle, byte[] oriData, int offset, int size) {
        SessionCrypto crypto = sessions.get(nativeHandle);
        if (crypto == null) {
            return false;
        }
        crypto.encrypt(oriData, offset, size);
        return true;
    }

    @Implementation
    protected boolean decrypt(long nativeHandle, byte[] oriData, int offset, int size) {
        SessionCrypto crypto = sessions.get(nativeHandle);
        if (crypto == null) {
            return false;
        }
        crypto.decrypt(oriData, offset, size);
        return true;
    }
}
