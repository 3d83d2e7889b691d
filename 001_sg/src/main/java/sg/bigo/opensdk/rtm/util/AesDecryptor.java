/*
 * Decrypts data with AES in CBC mode and PKCS5 padding, using the given key and a fixed IV. It
 * returns null if the cipher cannot be obtained or decryption fails.
 */
package sg.bigo.opensdk.rtm.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {
    public static byte[] decryptAes(final byte[] data, final byte[] key){
        byte[] result = null;
        Cipher c=null;
        try {
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        SecretKeySpec k=new SecretKeySpec(key, "AES");

        try {
          String ivStr = "1234567890123456";
          IvParameterSpec iv = null;
          iv = new IvParameterSpec(ivStr.getBytes("ASCII"));
          // If init throws, the cipher stays uninitialized, so doFinal below throws and is caught,
          // and null is returned.
          c.init(Cipher.DECRYPT_MODE, k, iv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            result = c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }
}
