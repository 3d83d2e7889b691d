/*
 * Supplies the key, IV, algorithm and transformation that EncryptedBitmapLoader uses to build its
 * decrypting Cipher.
 */
package sg.lorlelia.beautysdk.util;

public interface CipherConfig {

    byte[] getKey();
    byte[] getIv();

    String getAlgorithm();

    String getTransformation();
}
