package eu.dranovo.hackendebug.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import eu.dranovo.hackendebug.AndroidSystem;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Android backup archives (.ab) as adb writes them, opened the way the Backup tab does. */
@RunWith(RobolectricTestRunner.class)
public class BackupArchiveTest {
    static final String CONTENT = "hello from the backup";

    @Test
    public void encryptedCompressedArchiveOpensWithItsPasswordOnly() throws Exception {
        File ab = writeArchive("enc.ab", true, "secret");
        assertTrue(BackupArchive.isBackupFile(ab));
        assertTrue(BackupArchive.isEncrypted(ab.getPath()));
        assertTrue(BackupArchive.isCompressed(ab.getPath()));
        assertFalse(BackupArchive.isCorrectPassword(ab, "wrong"));
        assertTrue(BackupArchive.isCorrectPassword(ab, "secret"));

        File tar = extract(ab, "secret");
        assertEquals(CONTENT, readTarEntry(new InflaterInputStream(new FileInputStream(tar))));
    }

    @Test
    public void plainArchiveLosesOnlyItsHeader() throws Exception {
        File ab = writeArchive("plain.ab", false, null);
        assertFalse(BackupArchive.isEncrypted(ab.getPath()));
        assertFalse(BackupArchive.isCompressed(ab.getPath()));
        assertFalse(BackupArchive.isCorrectPassword(ab, "secret"));

        assertEquals(CONTENT, readTarEntry(new FileInputStream(extract(ab, null))));
    }

    /** BackupService's ACTION_EXTRACT_TAR, as BackupFragment requests it; returns the file it reports. */
    private File extract(File ab, String password) {
        Intent intent = new Intent(BackupService.ACTION_EXTRACT_TAR)
                .putExtra(BackupService.KEY_BACKUP_FILE, ab.getAbsolutePath())
                .putExtra(BackupService.KEY_BACKUP_PASSWORD, password);
        Robolectric.buildService(BackupService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = AndroidSystem.INSTANCE.broadcasts();
        Intent result = null;
        for (Intent i : sent) if (BackupService.ACTION_EXTRACTED_TAR.equals(i.getAction())) result = i;
        assertEquals(null, result.getStringExtra(BackupService.KEY_ERROR));
        return new File(result.getStringExtra("key.result"));
    }

    private static String readTarEntry(InputStream in) throws Exception {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            TarArchiveEntry entry = tar.getNextTarEntry();
            assertEquals("apps/com.example/f/hello.txt", entry.getName());
            return new String(tar.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Header lines as Android's backup manager writes them: magic, version, compressed flag,
     * encryption; for AES-256 also user salt, checksum salt, rounds, user key IV and the master key
     * blob ([IV length][IV][key length][key][checksum length][checksum], encrypted by the user key).
     */
    static File writeArchive(String name, boolean encrypted, String password) throws Exception {
        ByteArrayOutputStream tarBytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(tarBytes)) {
            byte[] data = CONTENT.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("apps/com.example/f/hello.txt");
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        byte[] payload = tarBytes.toByteArray();
        StringBuilder header = new StringBuilder("ANDROID BACKUP\n5\n");
        if (encrypted) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(payload);
            }
            SecureRandom random = new SecureRandom();
            byte[] userSalt = new byte[64], checksumSalt = new byte[64], masterKey = new byte[32];
            random.nextBytes(userSalt);
            random.nextBytes(checksumSalt);
            random.nextBytes(masterKey);
            SecretKeySpec masterSpec = new SecretKeySpec(masterKey, "AES");
            Cipher dataCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            dataCipher.init(Cipher.ENCRYPT_MODE, masterSpec);
            payload = dataCipher.doFinal(deflated.toByteArray());

            byte[] userKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), userSalt, 10000, 256)).getEncoded();
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            byte[] masterIv = dataCipher.getIV(), checksum = new byte[32];
            blob.write(masterIv.length);
            blob.write(masterIv);
            blob.write(masterKey.length);
            blob.write(masterKey);
            blob.write(checksum.length);
            blob.write(checksum);
            Cipher keyCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(userKey, "AES"));
            byte[] encBlob = keyCipher.doFinal(blob.toByteArray());
            header.append("1\nAES-256\n").append(hex(userSalt)).append('\n').append(hex(checksumSalt))
                    .append("\n10000\n").append(hex(keyCipher.getIV())).append('\n').append(hex(encBlob)).append('\n');
        } else {
            header.append("0\nnone\n");
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(payload);
        }
        return file;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
