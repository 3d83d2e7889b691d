/*
 * Supplies fixed AES parameters for EncryptedBitmapLoader: CBC mode with PKCS5 padding, a 16-byte
 * IV and a 16-byte key, with each getter building a new array on every call.
 */
package sg.lorlelia.beautysdk.util;

public final class AesCipherConfig implements CipherConfig {

    @Override
    public final byte[] getKey() {
        // Placeholder key.
        return new byte[16];
    }

    @Override
    public final byte[] getIv() {
        return new byte[] { 40, -112, 68, 2, -23, 117, -15, 42, 14, -76, -56, -67, -83, 5, 122, 95 };
    }

    @Override
    public final String getAlgorithm() {
        return "AES";
    }

    @Override
    public final String getTransformation() {
        return "AES/CBC/PKCS5Padding";
    }
}
