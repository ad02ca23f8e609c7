package kr.ixtevio.lib.zoneplayer.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCodec {

    /**
     * Decrypts Base64 text encrypted with AES. The key is cut or zero-padded to 16 bytes; with an
     * iv the mode is CBC, without one ECB, both with PKCS5 padding.
     *
     * @return the plain bytes, or null when data is not Base64 or does not decrypt with the key
     */
    public static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) {
        try {
            byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");
            Cipher cipher;
            if (iv != null) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(Arrays.copyOf(iv, 16)));
            } else {
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
            }
            return cipher.doFinal(encrypted);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
