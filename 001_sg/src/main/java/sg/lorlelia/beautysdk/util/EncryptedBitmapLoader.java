/*
 * Decodes bitmaps from encrypted files, using a CipherConfig set through setConfig. decodeBitmap
 * opens the file and passes the stream to getFileData, which reads a one-byte format marker. It
 * then either decrypts length-prefixed chunks through decryptStream, or decrypts a mask line
 * through readLine and decryptBlock and XORs the rest of the file with that mask. The plain bytes
 * go to BitmapFactory, and a failure at any step yields null rather than an exception.
 */
package sg.lorlelia.beautysdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptedBitmapLoader {

    private static final String TAG = EncryptedBitmapLoader.class.getSimpleName();

    /**
     * Shared by all calls; decodeBitmap returns null until it is set.
     */
    private static CipherConfig config;

    public static void setConfig(CipherConfig config) {
        EncryptedBitmapLoader.config = config;
    }

    /**
     * Returns null when no config is set, the file cannot be opened or read, decryption fails, or
     * BitmapFactory cannot decode the bytes; in every case the stream is closed in finally.
     */
    public static Bitmap decodeBitmap(String filePath) {
        if (config == null) {
            return null;
        }
        File resFile = new File(filePath);
        InputStream resFIs = null;

        Bitmap bitmap;
        try {
            resFIs = new FileInputStream(resFile);
            byte[] data = getFileData(config.getAlgorithm(),
                    config.getKey(),
                    config.getTransformation(),
                    config.getIv(), resFIs);
            if (data == null) {
                return null;
            }

            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap;
        } catch (FileNotFoundException e) { Log.i(TAG, "getDecodeBitmap:" + e.getMessage()); return null; } catch (IOException e) {
            Log.i(TAG, "getDecodeBitmap:" + e.getMessage());
            bitmap = null;
        } finally {
            if (resFIs != null) {
                try {
                    resFIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    resFIs = null;
                }
            }

        }

        return bitmap;
    }

    // The first byte selects the format: 1 = length-prefixed encrypted chunks,
    // 2 = encrypted XOR key line followed by XOR-masked data.
    private static byte[] getFileData(String algorithm, byte[] key, String transformation, byte[] iv, InputStream inputStream) throws IOException {
        byte[] dstData;
        try {
            // available() is only a size hint for the output buffer, which grows as needed.
            ByteArrayOutputStream dst = new ByteArrayOutputStream(inputStream.available());
            // An empty file reads -1 here and falls to the default branch, which returns null.
            int enc = inputStream.read();
            switch (enc) {
                case 1:
                    boolean decryptResult = decryptStream(algorithm, key, transformation, iv, inputStream, dst);
                    if (decryptResult) {
                        byte[] dstData1 = dst.toByteArray();
                        return dstData1;
                    }

                    return null;
                case 2:
                    byte[] buf = new byte[1024];
                    // The mask is the decryption of the bytes up to the first newline; everything
                    // after that line is XOR-masked data.
                    byte[] beginLen = decryptBlock(algorithm, key, transformation, iv, readLine(inputStream));
                    if (beginLen == null) {
                        return null;
                    } else {
                        int keyLength = beginLen.length;

                        int len;
                        while ((len = inputStream.read(buf)) != -1) {
                            dst.write(buf, 0, len);
                        }

                        byte[] dstData2 = dst.toByteArray();

                        // Repeats the mask over the data: with a 16-byte mask, byte 16 is XORed
                        // with mask[0], byte 17 with mask[1], and so on.
                        for (int i = 0; i < dstData2.length; ++i) {
                            dstData2[i] = (byte) (dstData2[i] ^ beginLen[i % keyLength]);
                        }

                        return dstData2;
                    }
                case 0:
                default:
                    dstData = null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            dstData = null;
        }

        return dstData;
    }

    // Reads alternating 2-byte big-endian chunk sizes and encrypted chunks of that size.
    private static boolean decryptStream(String algorithm, byte[] key, String transformation, byte[] iv, InputStream src, ByteArrayOutputStream dst) {
        // If any parameter is missing, the method returns false without reading.
        if (algorithm != null && transformation != null && key != null && iv != null) {
            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
                Cipher cipher = Cipher.getInstance(transformation);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, keySpec, ivParameterSpec);
                // 1040 bytes holds chunks up to that size; a larger announced size replaces the
                // buffer with one of exactly that size.
                byte[] buf = new byte[1040];
                boolean nextIsCipherSize = true;
                int cipherSize = -1;

                // Alternates between reading a 2-byte size and reading that many cipher bytes; end
                // of stream at either step ends the loop with success.
                while (true) {
                    while (true) {
                        if (nextIsCipherSize) {
                            byte[] countBuf = new byte[2];
                            if (src.read(countBuf) == -1) {
                                return true;
                            }

                            // The size is big-endian and unsigned: bytes 0x01 0x10 give 256 + 16 =
                            // 272, so sizes range from 0 to 65535.
                            cipherSize = (countBuf[0] & 255) << 8 | countBuf[1] & 255;
                        } else {
                            if (cipherSize != -1 && cipherSize > buf.length) {
                                buf = new byte[cipherSize];
                            }

                            int count = src.read(buf, 0, cipherSize);
                            if (count == -1) {
                                return true;
                            }

                            // doFinal decrypts each chunk on its own and resets the cipher to its
                            // initialised state, so every chunk starts again from the same IV. The
                            // output is written back into buf, which Cipher allows, and only the
                            // resultLength plain bytes are copied out.
                            int resultLength = cipher.doFinal(buf, 0, count, buf);
                            dst.write(buf, 0, resultLength);
                        }

                        nextIsCipherSize = !nextIsCipherSize;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | ShortBufferException | IllegalBlockSizeException | NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // Reached only through a caught exception; any I/O, crypto or index error returns
            // false.
            return false;
        } else {
            return false;
        }
    }

    /**
     * Decrypts a whole array in one doFinal and returns null on any crypto failure, so getFileData
     * can return null.
     */
    private static byte[] decryptBlock(String algorithm, byte[] key, String transformation, byte[] iv, byte[] data) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(2, keySpec, ivParameterSpec);
            byte[] dst = cipher.doFinal(data, 0, data.length);
            return dst;
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects bytes until a newline or end of stream; the newline is consumed but not included,
     * and an immediate end gives an empty array.
     */
    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int ch;
        while ((ch = in.read()) != '\n' && ch != -1) {
            baos.write(ch);
        }

        return baos.toByteArray();
    }
}
