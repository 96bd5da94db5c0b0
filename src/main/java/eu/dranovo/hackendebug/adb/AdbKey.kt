/*
 * Locates the adb key pair in an ".android" folder under the app's cache directory, reads the keys
 * as text, and exports both files into one zip. The fingerprint is the MD5 of the decoded Base64
 * part of the public key, written as colon-separated hex. Any read or decode error gives null
 * instead of an exception.
 */
package eu.dranovo.hackendebug.adb

import android.content.Context
import android.os.Build
import eu.dranovo.hackendebug.utils.zipFiles
import java.io.File
import java.security.MessageDigest
import java.util.Base64

fun exportKeysAsZip(context: Context, outZipPath: String) {
    zipFiles(outZipPath, listOf(getPrivateAdbKeyFile(context).absolutePath, getPublicAdbKeyFile(context).absolutePath))
}

/**
 * The Base64 part is taken up to and including the '=' of the first "= " sequence.
 * java.util.Base64 is only used from API 26, with android.util.Base64 on older releases.
 */
fun keyToFingerprint(pubKey: String): String {
    val rawKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Base64.getDecoder().decode(pubKey.substring(0,pubKey.indexOf("= ")+1))
    } else {
        android.util.Base64.decode(pubKey.substring(0,pubKey.indexOf("= ")+1), android.util.Base64.DEFAULT)
    }

    val md5 = MessageDigest.getInstance("MD5").digest(rawKey)
    return md5.toHex()
}

/**
 * A missing key file makes the !! throw, which the catch turns into null, like any decode error.
 */
fun getAdbFingerprint(context: Context): String? {
    try {
        return keyToFingerprint(getPublicAdbKey(context)!!)
    } catch (e: Exception) {
        return null
    }
}

fun getAndroidHomeDir(context: Context): File {
    return File(context.cacheDir, ".android")
}

fun getPrivateAdbKeyFile(context: Context): File {
    return File(getAndroidHomeDir(context), "adbkey")
}

fun getPrivateAdbKey(context: Context): String? {
    try {
        return getPrivateAdbKeyFile(context).readText()
    } catch (e: Exception) {
        return null
    }
}

fun getPublicAdbKeyFile(context: Context): File {
    return File(getAndroidHomeDir(context), "adbkey.pub")
}

fun getPublicAdbKey(context: Context): String? {
    try {
        return getPublicAdbKeyFile(context).readText()
    } catch (e: Exception) {
        return null
    }
}

/**
 * Each byte is formatted as two lowercase unsigned hex digits, so bytes 0x0a and 0xff give
 * "0a:ff".
 */
fun ByteArray.toHex(): String {
    return joinToString(":") {
        String.format("%02x", it)
    }
}
