package sg.bigo.opensdk.standin;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the key exchange library (rtmexchangekey), shared by the client shadow
 * (ShadowTcpNativeExchangeKeyImpl) and the LBS server stand-in (LbsServer). Each side sends its
 * X25519 public key (X.509 encoded, KEY_LENGTH bytes); both derive the same secret, and from it
 * one AES-CTR stream per direction. Data is encrypted and decrypted in place, chunk by chunk, as
 * a continuous stream, so any split of the bytes into reads gives the same result.
 */
public final class SessionCrypto {
    public static final int KEY_LENGTH = 44;

    private final KeyPair keyPair;
    private Cipher sendCipher;
    private Cipher receiveCipher;

    public SessionCrypto() {
        try {
            keyPair = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** This side's key message. */
    public byte[] publicKey() {
        return keyPair.getPublic().getEncoded();
    }

    /**
     * Derives the session key from the peer's key message; false when the message is no key.
     */
    public boolean accept(byte[] data, int offset, int size, boolean client) {
        if (size != KEY_LENGTH) {
            return false;
        }
        try {
            PublicKey peer = KeyFactory.getInstance("X25519", "SunEC")
                    .generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(data, offset, offset + size)));
            KeyAgreement agreement = KeyAgreement.getInstance("X25519", "SunEC");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(peer, true);
            byte[] secret = agreement.generateSecret();
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16);
            Cipher toServer = cipher(key, secret, "client to server");
            Cipher toClient = cipher(key, secret, "server to client");
            sendCipher = client ? toServer : toClient;
            receiveCipher = client ? toClient : toServer;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Cipher cipher(byte[] key, byte[] secret, String direction) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(secret);
        digest.update(direction.getBytes("UTF-8"));
        byte[] iv = Arrays.copyOf(digest.digest(), 16);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Encrypts in place; before the exchange the bytes go out as they are. */
    public synchronized void encrypt(byte[] data, int offset, int size) {
        apply(sendCipher, data, offset, size);
    }

    /** Decrypts in place; before the exchange the bytes are left as they are. */
    public synchronized void decrypt(byte[] data, int offset, int size) {
        apply(receiveCipher, data, offset, size);
    }

    private static void apply(Cipher cipher, byte[] data, int offset, int size) {
        if (cipher == null || size <= 0) {
            return;
        }
        try {
            cipher.update(data, offset, size, data, offset);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
