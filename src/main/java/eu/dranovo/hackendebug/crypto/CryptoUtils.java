package eu.dranovo.hackendebug.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of Android backup archives ("AES-256" in the header): a 256-bit user key derived
 * from the password with PBKDF2WithHmacSHA1 unwraps the master key blob, and the master key
 * decrypts the payload, both with AES/CBC/PKCS5Padding. Failures are thrown unchecked.
 */
public class CryptoUtils {

    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final int PBKDF2_KEY_SIZE = 256;

    /**
     * Derives the user key from the backup password, the user salt and the rounds of the header.
     */
    public static SecretKey generatePassKey(String password, byte[] salt, int rounds) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, rounds, PBKDF2_KEY_SIZE);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
            return new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts data with the key and IV in one go, e.g. the master key blob of the header. A wrong
     * key usually fails on the padding.
     */
    public static byte[] decrypt(SecretKey key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts the file srcPath into destPath (overwritten) with the raw AES key and IV, streaming.
     * BackupArchive passes the blob's second chunk as key and its first as IV, the order Android
     * writes them in.
     */
    public static void decryptFile(byte[] key, byte[] iv, String srcPath, String destPath) {
        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            try (InputStream in = new CipherInputStream(new BufferedInputStream(new FileInputStream(srcPath)), cipher);
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(destPath))) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
