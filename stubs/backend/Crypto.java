// Stands in for the app's backend server: reads the parameter values that the app encrypts.
package backend;

import com.evterel.component.utils.EncApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The inverse of EncApi.en (same scheme, key and IV) and of the app's RSA encryption with
 * Config.getPublicKey(): the matching PKCS#8 private key is the stand-in's own, in
 * backend/private_key.txt.
 */
final class Crypto {

    private final RSAPrivateKey privateKey;

    Crypto() {
        try (InputStream in = Crypto.class.getResourceAsStream("/backend/private_key.txt")) {
            if (in == null) {
                throw new IllegalStateException("backend/private_key.txt is not on the class path");
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                text.write(buf, 0, n);
            }
            byte[] der = Base64.getMimeDecoder().decode(text.toString("UTF-8").trim());
            privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 AES/CBC/PKCS5 text, as EncApi.en writes it → plain text. */
    String aesDecrypt(String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(EncApi.TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(EncApi.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(EncApi.IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    /** Base64 of RSA/ECB/PKCS1 blocks (one per key length) → plain text. */
    String rsaDecrypt(String value) throws GeneralSecurityException {
        byte[] data = Base64.getMimeDecoder().decode(value);
        int blockSize = privateKey.getModulus().bitLength() / 8;
        if (data.length % blockSize != 0) {
            throw new GeneralSecurityException("not a whole number of RSA blocks: " + data.length);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            byte[] plain = cipher.doFinal(data, offset, blockSize);
            out.write(plain, 0, plain.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
