/*
 * Exposes SharedPreferences through a ContentProvider so that code in another process reads and
 * writes the same preference files through the ContentResolver. Prefs and Editor copy the
 * SharedPreferences API on the client side. Each Prefs getter encodes key, type name and optional
 * file name into a URI and queries the provider, which reads the real preferences and answers with
 * a one-column cursor. Editor gathers values in ContentValues and sends them in one insert on
 * apply, where the provider picks the typed put from each value's runtime class. Editor.clear
 * sends a delete that empties the whole file.
 */
package eu.dranovo.hackendebug.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import androidx.preference.PreferenceManager
import java.util.Locale

/*
* Content provider for shared preferences. Helps to use shared preferences from any process, eg. from Service.
* */
class PreferenceProvider : ContentProvider() {

    companion object {
        val TAG = "PrefsProvider"

        /**
         * A null prefsFile makes the provider fall back to PreferenceManager's default file.
         */
        fun getDefaultSharedPreferences(context: Context): Prefs {
            return Prefs(context)
        }

        fun getSharedPreferences(context: Context, prefsFile: String): Prefs {
            return Prefs(context, prefsFile)
        }

        /**
         * Adds the key and type segments only when both are non-blank, then the file name. For key
         * "volume", type "int" and file "my prefs" the path is volume/int/ followed by the file.
         * For a URI from Editor, which has no key or type, the file is segment 0; for a URI from
         * Prefs it is segment 2. The provider reads it at those indexes.
         */
        fun getUri(
            context: Context,
            key: String = "",
            type: String = "",
            prefsFile: String? = null
        ):
                Uri? {
            try {
                var uri = Uri.parse("content://${context.packageName}.PREFS_PROVIDER_AUTHORITY")
                if (key.isNotBlank() && type.isNotBlank()) {
                    uri = uri.buildUpon().appendPath(key).appendPath(type).build()
                }
                if (prefsFile != null) {
                    // appendPath encodes the already encoded name a second time. pathSegments
                    // decodes once and the provider's Uri.decode decodes again, so "my prefs"
                    // comes back unchanged.
                    uri = uri.buildUpon().appendPath(Uri.encode(prefsFile)).build()
                }
                return uri
            } catch (e: Exception) {
                e.printStackTrace()
                // Callers apply !! to the result, so a null here becomes an exception inside their
                // own try blocks.
                return null
            }
        }
    }

    /**
     * Segment 0 is the file name because Editor.clear builds its URI without key and type. All
     * keys are removed, and 0 is returned whatever the count.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {

        val editor = if (uri.pathSegments.size > 0) {
            context!!.getSharedPreferences(Uri.decode(uri.pathSegments[0]), Context.MODE_PRIVATE)
                .edit()
        } else {
            PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext).edit()
        }
        editor.clear().apply()

        return 0
    }

    fun getDefaultSharedPreferences() {
        TODO("Not yet implemented")
    }

    override fun getType(uri: Uri): String? {
        return context?.packageName + ".PreferenceProvider"
    }

    /**
     * Segment 0 is the file name, as in delete. Every value is written to a single editor and
     * committed together at the end.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val editor = if (uri.pathSegments.size > 0) {
            context!!.getSharedPreferences(Uri.decode(uri.pathSegments[0]), Context.MODE_PRIVATE)
                .edit()
        } else {
            PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext).edit()
        }
        for (it in values!!.valueSet()) {
            // ContentValues holds boxed objects, so an Int arrives as Integer. Kotlin's
            // Int::class.simpleName is "Int" and would never match, which is why the Int branch
            // uses javaObjectType. Boolean, Long, Float and String have the same simple name in
            // both languages.
            val classType = it.value.javaClass.simpleName
            val key = it.key
            val value = it.value
            when (classType) {
                Boolean::class.simpleName -> {
                    editor.putBoolean(key, value as Boolean)
                }
                Int::class.javaObjectType.simpleName -> {
                    editor.putInt(key, value as Int)
                }
                Long::class.simpleName -> {
                    editor.putLong(key, value as Long)
                }
                Float::class.simpleName -> {
                    editor.putFloat(key, value as Float)
                }
                String::class.simpleName -> {
                    editor.putString(key, value as String)
                }
                else -> {
                    // An unsupported type is only logged. The other values in the same call are
                    // still written.
                    Log.e(
                        TAG,
                        "Not implemented for ${it.value!!.javaClass.name}..vs ${String::class.simpleName} TODO"
                    )
                }
            }
        }
        editor.apply()
        // The client ignores the returned URI, so null is enough.
        return null
    }

    override fun onCreate(): Boolean {
        return true
    }

    /**
     * The URI must have at least two segments, key then type, with the file name optional at index
     * 2. The cursor has a single column named after the key.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val key = uri.pathSegments[0]
        val type = uri.pathSegments[1]

        val prefsFile =
            if (uri.pathSegments.size > 2) Uri.decode(uri.pathSegments[2]) else null

        val cursor = MatrixCursor(arrayOf(key))

        val prefs = if (prefsFile != null) {
            context!!.getSharedPreferences(prefsFile, Context.MODE_PRIVATE)
        } else {
            PreferenceManager.getDefaultSharedPreferences(context!!.applicationContext)
        }

        // A missing key leaves the cursor empty. The client's moveToFirst then fails and it
        // returns the caller's default.
        if (prefs.contains(key)) {
            val row = cursor.newRow()

            // Clients send the primitive simple names "int", "long", "float" and "boolean" and the
            // class name "String". Lowercasing both sides on Locale.ROOT lets them match the same
            // way on every device locale.
            when (type.lowercase(Locale.ROOT)) {
                String::class.java.simpleName.lowercase(Locale.ROOT) -> {
                    row.add(prefs.getString(key, null))
                }
                Int::class.javaPrimitiveType!!.simpleName.lowercase(Locale.ROOT) -> {
                    row.add(prefs.getInt(key, 0))
                }
                Long::class.javaPrimitiveType!!.simpleName.lowercase(Locale.ROOT) -> {
                    row.add(prefs.getLong(key, 0L))
                }
                Float::class.javaPrimitiveType!!.simpleName.lowercase(Locale.ROOT) -> {
                    row.add(prefs.getFloat(key, 0f))
                }
                Boolean::class.javaPrimitiveType!!.simpleName.lowercase(Locale.ROOT) -> {
                    // Booleans go into the cursor as 1 or 0, and getBoolean compares the value
                    // against 1.
                    row.add(if (prefs.getBoolean(key, false)) 1 else 0)
                }
                else -> {
                    Log.e(TAG, "Not implemented for type: $type")
                }
            }
        }

        return cursor
    }

    /**
     * Writes go only through insert; this path only logs and returns -1.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        Log.e(TAG, "Update not implemented")
        return -1
    }

    /**
     * Each getter makes a separate cross-process query with no caching. Any failure, including a
     * null URI or an empty cursor, gives the caller's default.
     */
    class Prefs(val context: Context, val prefsFile: String? = null) {

        fun edit(): Editor {
            return Editor(context, prefsFile)
        }

        fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            try {
                return context.contentResolver.query(
                    getUri(context, key, Boolean::class.javaPrimitiveType!!.simpleName, prefsFile)!!,
                    null,
                    null,
                    null,
                    null
                )?.use {

                    if (it.moveToFirst()) {
                        // The provider stores booleans as 1 or 0, so any other value reads as
                        // false.
                        it.getInt(0) == 1
                    } else {
                        defaultValue
                    }
                } ?: defaultValue
            } catch (e: Exception) {
                e.printStackTrace()
                return defaultValue
            }
        }

        fun getFloat(key: String, defaultValue: Float): Float {
            try {
                return context.contentResolver.query(
                    getUri(context, key, Float::class.javaPrimitiveType!!.simpleName, prefsFile)!!,
                    null,
                    null,
                    null,
                    null
                )?.use {

                    if (it.moveToFirst()) {
                        it.getFloat(0)
                    } else {
                        defaultValue
                    }
                } ?: defaultValue
            } catch (e: Exception) {
                e.printStackTrace()
                return defaultValue
            }
        }

        fun getInt(key: String, defaultValue: Int): Int {
            try {
                val uri = getUri(context, key, Int::class.javaPrimitiveType!!.simpleName, prefsFile)
                return context.contentResolver.query(
                    uri!!,
                    null,
                    null,
                    null,
                    null
                )?.use {

                    if (it.moveToFirst()) {
                        it.getInt(0)
                    } else {
                        defaultValue
                    }
                } ?: defaultValue
            } catch (e: Exception) {
                e.printStackTrace()
                return defaultValue
            }
        }

        fun getLong(key: String, defaultValue: Long): Long {
            try {
                return context.contentResolver.query(
                    getUri(context, key, Long::class.javaPrimitiveType!!.simpleName, prefsFile)!!,
                    null,
                    null,
                    null,
                    null
                )?.use {

                    if (it.moveToFirst()) {
                        it.getLong(0)
                    } else {
                        defaultValue
                    }
                } ?: defaultValue
            } catch (e: Exception) {
                e.printStackTrace()
                return defaultValue
            }
        }

        fun getString(key: String, defaultValue: String): String {
            // The URI is built outside the try. This is harmless because getUri catches its own
            // exceptions and returns null, and the !! below then throws inside the try.
            val uri = getUri(context, key, String::class.java.simpleName, prefsFile)
            try {
                return context.contentResolver.query(
                    uri!!,
                    null,
                    null,
                    null,
                    null
                )?.use {

                    if (it.moveToFirst()) {
                        it.getString(0)
                    } else {
                        defaultValue
                    }
                } ?: defaultValue
            } catch (e: Exception) {
                e.printStackTrace()
                return defaultValue
            }
        }
    }

    /**
     * Nothing reaches the provider until apply. The values are never cleared after sending, so
     * reusing an Editor sends earlier puts again.
     */
    class Editor(val context: Context, val prefsFile: String?) {
        val values = ContentValues()

        /**
         * Sends all collected values in one insert. Unlike the getters, a failure here is logged
         * and then rethrown to the caller.
         */
        fun apply() {
            var uri: Uri? = null
            try {
                uri = getUri(context, prefsFile = prefsFile)
            } catch (e: Exception) {
                // uri stays null, the insert below then fails and is logged
            }
            try {
                context.contentResolver.insert(uri!!, values)
            } catch (e: Exception) {
                Log.e(TAG, "Cannot insert uri=$uri values=$values")
                logException(java.lang.RuntimeException("Cannot insert uri=$uri values=$values"));
                throw e
            }
        }

        /**
         * Unlike SharedPreferences.Editor.clear, the delete is sent at once rather than at apply.
         * That means clear followed by puts and apply empties the file first and then writes the
         * new values. Errors are printed and swallowed.
         */
        fun clear() {
            try {
                val uri = getUri(context, prefsFile = prefsFile)
                context.contentResolver.delete(uri!!, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Each put returns this so that calls can be chained before apply.
         */
        fun putBoolean(key: String, value: Boolean): Editor {
            values.put(key, value)
            return this
        }

        fun putFloat(key: String, value: Float): Editor {
            values.put(key, value)
            return this
        }

        fun putInt(key: String, value: Int): Editor {
            values.put(key, value)
            return this
        }

        fun putLong(key: String, value: Long): Editor {
            values.put(key, value)
            return this
        }

        fun putString(key: String, value: String): Editor {
            values.put(key, value)
            return this
        }
    }
}
