package eu.dranovo.hackendebug.backup;

import android.util.Log;

import eu.dranovo.hackendebug.crypto.CryptoUtils;
import eu.dranovo.hackendebug.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Opens an Android backup as a tar stream: parses the text header, strips it, decrypts when it is
 * AES-256 and inflates when it is compressed. A decoded copy is kept in destDir and reused while
 * it is newer than the source.
 */
public class BackupArchive {

    /**
     * Unchecked, so the constructor declares only IOException.
     */
    static class NotABackupFileException extends RuntimeException {}

    private static final String TAG = "BackupArchive";

    public static final String KEY_MAGIC = "magic";
    public static final String KEY_VERSION = "version";
    public static final String KEY_COMPRESSED = "compressed";
    public static final String KEY_ENCRYPTION = "encryption";
    public static final String KEY_USER_SALT = "userSalt";
    public static final String KEY_MASTER_SALT = "masterKeySalt";
    public static final String KEY_ROUNDS = "rounds";
    public static final String KEY_USER_IV = "userIV";
    public static final String KEY_MASTER_IV_BLOB = "materIVBlob";

    private TarArchiveInputStream tarInput;
    /**
     * Keeps header fields in the order they appear in the file.
     */
    private LinkedHashMap<String, String> backupHeader = new LinkedHashMap<>();

    /**
     * Everything in destDir except a reusable decoded copy is deleted first. A reused copy is
     * opened as a plain tar, without inflating. Throws NotABackupFileException when the magic line
     * is missing.
     */
    public BackupArchive(File backup, File destDir) throws IOException {
        // Must run before cleanupOther, which spares only the file returned here.
        File alreadyCreated = getAlreadyCreated(backup, destDir);
        cleanupOther(alreadyCreated, destDir);

        if (alreadyCreated != null) {
            initTar(alreadyCreated);
            return;
        }

        // loadHeader leaves the file pointer just past the header, so getFilePointer below is the
        // payload offset.
        RandomAccessFile file = new RandomAccessFile(backup, "r");
        loadHeader(file);

        File decBackup = new File(destDir.getAbsolutePath(), backup.getName());
        decBackup.createNewFile();

        if (backupHeader.get(KEY_ENCRYPTION).equals("AES-256")) {
            File encBackup = new File(destDir.getAbsolutePath(), backup.getName() + "_encrypted");
            encBackup.createNewFile();

            // copy the encrypted payload from the original backup file, without its header
            Utils.copyFile(backup, encBackup, file.getFilePointer());

            Log.d(TAG, "decrypt file size=" + Utils.bytesToHumanReadable(encBackup.length()));
            decrypt(backupHeader, "xy", encBackup.getAbsolutePath(), decBackup.getAbsolutePath());
            Log.d(TAG, "dest file size=" + Utils.bytesToHumanReadable(decBackup.length()));

            encBackup.delete();
        } else {
            // this backup is not encrypted
            Utils.copyFile(backup, decBackup, file.getFilePointer());
        }

        if (backupHeader.get(KEY_COMPRESSED).equals("1")) {
            tarInput = new TarArchiveInputStream(new InflaterInputStream(new BufferedInputStream(new FileInputStream(decBackup))));
        } else {
            tarInput = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(decBackup)));
        }

        // Walks every entry just to log its path; tarInput is left at the end of the archive.
        TarArchiveEntry entry;
        while ((entry = tarInput.getNextTarEntry()) != null) {
            Log.d(TAG, new File("/" + entry.getName()).getAbsolutePath());
        }

        file.close();
    }

    /**
     * Deletes direct children of destDir except one named like alreadyCreated; with null, all of
     * them. File.delete does not remove non-empty directories.
     */
    public static void cleanupOther(File alreadyCreated, File destDir) {
        File[] existingContent = destDir.listFiles();
        if (existingContent != null) {
            for (File file : existingContent) {
                if (alreadyCreated == null || !alreadyCreated.getName().equals(file.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Skips four header lines, plus five more when the fourth says AES-256, matching getHeader.
     * Exceptions are only printed, so dest may be left empty or partial.
     */
    public static void copyWithTrimmedHeader(File old, File dest) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(old, "r");

            Log.d(TAG, file.readLine()); // magic
            Log.d(TAG, file.readLine()); // version
            Log.d(TAG, file.readLine()); // compressed

            String enc = file.readLine().trim();
            if ("AES-256".equals(enc)) {
                file.readLine(); // userSalt
                file.readLine(); // masterKeySalt
                file.readLine(); // rounds
                file.readLine(); // userIV
                file.readLine(); // materIVBlob
            }

            Log.d(TAG, "copy src of size=" + old.length() + " at offset " + file.getFilePointer());
            Utils.copyFile(old, dest, file.getFilePointer());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unwraps the master key with a key derived from password, salt and rounds, then decrypts
     * backupFile into destFile with that key and IV. The salt must decode to 64 bytes.
     */
    public static void decrypt(HashMap<String, String> backupHeader, String password, String backupFile, String destFile) {
        byte[] salt, userIV, encMasterKeyIV;
        int rounds;

        salt = Utils.hexStringToBytes(backupHeader.get(KEY_USER_SALT));
        if (salt.length != 64) {
            throw new IllegalArgumentException("Invalid salt length: " + salt.length);
        }
        Utils.hexStringToBytes(backupHeader.get(KEY_MASTER_SALT));
        rounds = Integer.parseInt(backupHeader.get(KEY_ROUNDS));
        userIV = Utils.hexStringToBytes(backupHeader.get(KEY_USER_IV));
        encMasterKeyIV = Utils.hexStringToBytes(backupHeader.get(KEY_MASTER_IV_BLOB));

        byte[] encMasterKeys = CryptoUtils.decrypt(CryptoUtils.generatePassKey(password, salt, rounds), userIV, encMasterKeyIV);

        // the blob holds length-prefixed IV, master key and checksum
        int ivLength;
        int masterKeyLength;
        int checksumLen;
        int ndx = 0;
        byte[] masterIv, masterKey;

        // Each chunk length is a single signed byte read before its chunk, so lengths above 127
        // would come out negative. Android writes 16, 16 IV bytes, 32, 32 key bytes, then the
        // checksum.
        ivLength = encMasterKeys[ndx++];
        masterIv = Arrays.copyOfRange(encMasterKeys, ndx, ndx += ivLength);
        masterKeyLength = encMasterKeys[ndx++];
        masterKey = Arrays.copyOfRange(encMasterKeys, ndx, ndx += masterKeyLength);
        checksumLen = encMasterKeys[ndx++];
        Arrays.copyOfRange(encMasterKeys, ndx, ndx + checksumLen);

        CryptoUtils.decryptFile(masterKey, masterIv, backupFile, destFile);
    }

    /**
     * Returns the file in destDir with the backup's name only if it was modified later than the
     * backup, else null. An equal timestamp counts as stale.
     */
    public static File getAlreadyCreated(File backup, File destDir) {
        File[] files = destDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(backup.getName())
                        && file.lastModified() > backup.lastModified()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Without the magic line the map comes back empty, and after an IOException it holds only the
     * lines read so far. The five key-derivation fields appear only for AES-256.
     */
    public static HashMap<String, String> getHeader(File backup) {
        HashMap<String, String> header = new HashMap<>();
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(backup, "r");
            String magic = file.readLine();

            // RandomAccessFile.readLine turns each byte into one char, which is enough for this
            // ASCII header.
            if (magic != null && magic.trim().equals("ANDROID BACKUP")) {
                header.put(KEY_MAGIC, magic.trim());
                header.put(KEY_VERSION, file.readLine().trim());
                header.put(KEY_COMPRESSED, file.readLine().trim());
                header.put(KEY_ENCRYPTION, file.readLine().trim());

                if (header.get(KEY_ENCRYPTION).equals("AES-256")) {
                    header.put(KEY_USER_SALT, file.readLine().trim());
                    header.put(KEY_MASTER_SALT, file.readLine().trim());
                    header.put(KEY_ROUNDS, file.readLine().trim());
                    header.put(KEY_USER_IV, file.readLine().trim());
                    header.put(KEY_MASTER_IV_BLOB, file.readLine().trim());
                }
            } else {
                Log.e(TAG, "magic missing");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return header;
    }

    public static HashMap<String, String> getHeader(String path) {
        return getHeader(new File(path));
    }

    /**
     * Failures are only printed, which leaves tarInput null.
     */
    private void initTar(File tar) {
        try {
            BufferedInputStream bIn = new BufferedInputStream(new FileInputStream(tar));
            tarInput = new TarArchiveInputStream(bIn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isBackupFile(File path) {
        return "ANDROID BACKUP".equals(getHeader(path).get(KEY_MAGIC));
    }

    public static boolean isBackupFile(String path) {
        return isBackupFile(new File(path));
    }

    public static boolean isCompressed(String path) {
        return "1".equals(getHeader(path).get(KEY_COMPRESSED));
    }

    /**
     * Returns true only when the blob decrypted with this password splits into three
     * length-prefixed chunks that exactly fill it. Any exception, such as bad padding, bad hex or
     * an index past the end, yields false.
     */
    public static boolean isCorrectPassword(File path, String password) {
        int totalLength = 0, checkLength = 0;
        HashMap<String, String> backupHeader = getHeader(path);

        if (!"AES-256".equals(backupHeader.get(KEY_ENCRYPTION))) {
            Log.e(TAG, path.getName() + " is not encrypted");
            return false;
        }

        String userSalt = backupHeader.get(KEY_USER_SALT);
        String rounds = backupHeader.get(KEY_ROUNDS);
        String userIV = backupHeader.get(KEY_USER_IV);
        String masterIVBlob = backupHeader.get(KEY_MASTER_IV_BLOB);

        if (userSalt == null || rounds == null || userIV == null || masterIVBlob == null) {
            // the header does not contain the necessary parameters
            return false;
        }

        byte[] salt, encMasterKeys, userKeyIV, encMasterKeyIV;
        int iRounds;

        try {
            salt = Utils.hexStringToBytes(userSalt);
            if (salt.length != 64) {
                Log.e(TAG, "Invalid salt length");
                return false;
            }

            iRounds = Integer.parseInt(rounds);
            userKeyIV = Utils.hexStringToBytes(userIV);
            encMasterKeyIV = Utils.hexStringToBytes(masterIVBlob);

            encMasterKeys = CryptoUtils.decrypt(CryptoUtils.generatePassKey(password, salt, iRounds), userKeyIV, encMasterKeyIV);

            int ndx = 0;
            byte keychunkLength;

            // sum up the three length-prefixed chunks
            keychunkLength = encMasterKeys[ndx];
            ndx += 1 + keychunkLength;
            checkLength += keychunkLength;

            keychunkLength = encMasterKeys[ndx];
            ndx += 1 + keychunkLength;
            checkLength += keychunkLength;

            keychunkLength = encMasterKeys[ndx];
            checkLength += keychunkLength;

            // Example: lengths 32, 16 and 32 give checkLength 80, so the decrypted blob must be
            // exactly 83 bytes.
            totalLength = encMasterKeys.length;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // the chunks plus their three length bytes must fill the whole blob
        return checkLength == totalLength - 3;
    }

    public static boolean isCorrectPassword(String path, String password) {
        return isCorrectPassword(new File(path), password);
    }

    public static boolean isEncrypted(String path) {
        return "AES-256".equals(getHeader(path).get(KEY_ENCRYPTION));
    }

    /**
     * Same parsing as getHeader, but into backupHeader and leaving raFile at the payload. A
     * missing magic line throws; IOExceptions are only printed.
     */
    private void loadHeader(RandomAccessFile raFile) {
        try {
            String magic = raFile.readLine();

            if (magic != null && magic.trim().equals("ANDROID BACKUP")) {
                backupHeader.put(KEY_MAGIC, magic.trim());
                backupHeader.put(KEY_VERSION, raFile.readLine().trim());
                backupHeader.put(KEY_COMPRESSED, raFile.readLine().trim());
                backupHeader.put(KEY_ENCRYPTION, raFile.readLine().trim());

                if (backupHeader.get(KEY_ENCRYPTION).equals("AES-256")) {
                    backupHeader.put(KEY_USER_SALT, raFile.readLine().trim());
                    backupHeader.put(KEY_MASTER_SALT, raFile.readLine().trim());
                    backupHeader.put(KEY_ROUNDS, raFile.readLine().trim());
                    backupHeader.put(KEY_USER_IV, raFile.readLine().trim());
                    backupHeader.put(KEY_MASTER_IV_BLOB, raFile.readLine().trim());
                }
            } else {
                throw new NotABackupFileException();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
