package eu.dranovo.hackendebug.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Static helpers shared by the app's activities, fragments and services (toasts, sharing, files, storage access). */
public final class Utils {
    private static final String TAG = "Utils";

    private Utils() {
    }

    // ----------------------------------------------------------------- toasts & keyboard

    public static void showLongToast(@Nullable Context context, @Nullable CharSequence msg) {
        showToast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showShortToast(@Nullable Context context, @Nullable CharSequence msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /** Toasts may be requested from service worker threads, so they are always shown on the main looper. */
    private static void showToast(@Nullable Context context, @Nullable CharSequence msg, int duration) {
        if (context == null || msg == null) return;
        Runnable show = () -> {
            try {
                Toast.makeText(context, msg, duration).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    public static void hideSoftKeyboard(@Nullable Context context, @Nullable View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ----------------------------------------------------------------- services

    /** Only the app's own services are reported by getRunningServices, which is all this is used for. */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(@Nullable Context context, @NonNull Class<?> serviceClass) {
        if (context == null) return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null
                    && serviceClass.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void killServiceIfRunning(@Nullable Context context, @NonNull Class<?> serviceClass) {
        if (context == null) return;
        if (isServiceRunning(context, serviceClass)) {
            context.stopService(new Intent(context, serviceClass));
        }
    }

    // ----------------------------------------------------------------- sharing

    /** Builds the share text: one line per entry, then the footer. Null when there are no lines to share. */
    @Nullable
    public static StringBuilder buildMsg(@Nullable List<String> lines, @Nullable String footer) {
        if (lines == null || lines.isEmpty()) return null;
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        if (footer != null) builder.append('\n').append(footer);
        return builder;
    }

    public static void share(@Nullable Context context, @Nullable String subject, @Nullable String text) {
        if (context == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent, subject);
    }

    /** Shares the file as a content Uri from the app's FileProvider, with the footer as text. */
    public static void shareFile(@Nullable Context context, @Nullable String subject, @Nullable String footer,
                                 @NonNull String filePath) {
        if (context == null) return;
        try {
            File file = new File(filePath);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(getMimeType(file));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, footer);
            intent.putExtra(Intent.EXTRA_STREAM, getFileProviderUri(context, file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startChooser(context, intent, subject);
        } catch (Exception e) {
            Log.e(TAG, "shareFile(): " + e);
            e.printStackTrace();
        }
    }

    /** Opens the image file in a viewer app. Returns false when no app can show it. */
    public static boolean openImage(@Nullable Context context, @Nullable String filePath) {
        if (context == null || filePath == null) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getFileProviderUri(context, new File(filePath)), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void startChooser(@NonNull Context context, @NonNull Intent intent, @Nullable String title) {
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** The FileProvider authority is "<package name>.provider"; it must be declared in the manifest. */
    public static Uri getFileProviderUri(@NonNull Context context, @NonNull File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    private static String getMimeType(@NonNull File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot >= 0
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT))
                : null;
        return mime != null ? mime : "*/*";
    }

    // ----------------------------------------------------------------- permissions

    /** WRITE_EXTERNAL_STORAGE is only requested below Android 11; from then on it can't be granted and isn't needed. */
    public static boolean needsStoragePermission(@Nullable Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return false;
        return context == null
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /** READ_EXTERNAL_STORAGE is not granted from Android 13 on, as in Util.kt's needsRestrictedReadStoragePermission. */
    public static boolean needsReadStoragePermission(@Nullable Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return false;
        return context == null
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /** The result arrives in the fragment's onRequestPermissionsResult under requestCode. */
    @SuppressWarnings("deprecation")
    public static void requestStoragePermission(@NonNull Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    // ----------------------------------------------------------------- storage access framework

    /** Opens the document picker; the chosen Uri arrives in the fragment's onActivityResult under requestCode. */
    @SuppressWarnings("deprecation")
    public static void performFileSearch(@NonNull Fragment fragment, @Nullable String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType != null ? mimeType : "*/*");
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (android.content.ActivityNotFoundException e) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /** Resolves a file or content Uri to a file-system path, or null when it has none (callers then copy the content). */
    @Nullable
    public static String getPath(@Nullable Context context, @Nullable Uri uri) {
        if (context == null || uri == null) return null;
        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();

            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] parts = docId.split(":", 2);
                String authority = uri.getAuthority();

                if ("com.android.externalstorage.documents".equals(authority)) {
                    String relative = parts.length > 1 ? parts[1] : "";
                    if ("primary".equalsIgnoreCase(parts[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + relative;
                    }
                    return "/storage/" + parts[0] + "/" + relative;
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    if ("raw".equals(parts[0]) && parts.length > 1) return parts[1];
                    if ("msf".equals(parts[0]) && parts.length > 1) {
                        return queryDataColumn(context, MediaStore.Files.getContentUri("external"),
                                MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]});
                    }
                    Uri downloadUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataColumn(context, downloadUri, null, null);
                } else if ("com.android.providers.media.documents".equals(authority) && parts.length > 1) {
                    Uri contentUri;
                    if ("image".equals(parts[0])) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    else if ("video".equals(parts[0])) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    else if ("audio".equals(parts[0])) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    else contentUri = MediaStore.Files.getContentUri("external");
                    return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]});
                }
                return null;
            }

            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return queryDataColumn(context, uri, null, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "getPath(" + uri + "): " + e);
        }
        return null;
    }

    @Nullable
    private static String queryDataColumn(@NonNull Context context, @NonNull Uri uri,
                                          @Nullable String selection, @Nullable String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            Log.w(TAG, "queryDataColumn(" + uri + "): " + e);
        }
        return null;
    }

    /**
     * Starts serviceClass with the given action and the Uri as intent data. The service then calls
     * performSyncAndNotify to copy the content into its own directory.
     */
    public static void requestSync(@Nullable Context context, @Nullable Uri uri, @NonNull Class<?> serviceClass,
                                   @NonNull String action) {
        if (context == null || uri == null) return;
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        intent.setData(uri);
        context.startService(intent);
    }

    /**
     * Copies the content behind the intent's Uri (set by requestSync) into destDir and broadcasts
     * resultAction, limited to this package, with the copied path under "key.result" or the failure under
     * "key.error". fileName overrides the document's display name; clearDestDir empties destDir first.
     */
    public static void performSyncAndNotify(@NonNull Context context, @NonNull Intent intent, @NonNull File destDir,
                                            @NonNull String resultAction, @Nullable String fileName,
                                            boolean clearDestDir) {
        Intent result = new Intent(resultAction);
        result.setPackage(context.getPackageName());
        try {
            Uri uri = intent.getData();
            if (uri == null) throw new IOException("No uri to sync");
            if (clearDestDir) deleteDirContent(destDir);
            if (!destDir.exists() && !destDir.mkdirs()) throw new IOException("Cannot create " + destDir);

            String name = singleFileName(fileName != null ? fileName : getDisplayName(context, uri));
            File dest = new File(destDir, name);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(dest)) {
                if (in == null) throw new IOException("Cannot open " + uri);
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            result.putExtra("key.result", dest.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            result.putExtra("key.error", e.toString());
        }
        context.sendBroadcast(result);
    }

    @Nullable
    private static String getDisplayName(@NonNull Context context, @NonNull Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception e) {
            Log.w(TAG, "getDisplayName(" + uri + "): " + e);
        }
        return uri.getLastPathSegment();
    }

    /** Keeps only the last path segment, as copyUri in Util.kt does, so the copy stays inside its directory. */
    private static String singleFileName(@Nullable String name) {
        String candidate = name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
        if (candidate.isEmpty() || candidate.equals(".") || candidate.equals("..")) {
            return String.valueOf(System.currentTimeMillis());
        }
        return candidate;
    }

    // ----------------------------------------------------------------- files

    /** Copies src, starting at byte offset, into dst (overwriting it). */
    public static void copyFile(@NonNull File src, @NonNull File dst, long offset) throws IOException {
        try (FileChannel in = new FileInputStream(src).getChannel();
             FileChannel out = new FileOutputStream(dst).getChannel()) {
            long size = in.size();
            long position = offset;
            while (position < size) {
                position += in.transferTo(position, size - position, out);
            }
        }
    }

    /** Writes content to name in the cache dir and returns the file's path. */
    @NonNull
    public static String generateCacheFile(@NonNull Context context, @NonNull String name, @Nullable String content) {
        File file = new File(context.getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content != null ? content : "");
        } catch (IOException e) {
            Log.e(TAG, "generateCacheFile(): " + e);
        }
        return file.getAbsolutePath();
    }

    /** Deletes everything inside dir, keeping dir itself. */
    public static void deleteDirContent(@Nullable File dir) {
        File[] children = dir != null ? dir.listFiles() : null;
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) deleteDirContent(child);
            if (!child.delete()) Log.w(TAG, "Cannot delete " + child);
        }
    }

    /** Total size in bytes of all files under dir (or of dir itself when it is a file). */
    public static long getDirSize(@Nullable File dir) {
        if (dir == null || !dir.exists()) return 0;
        if (dir.isFile()) return dir.length();
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) size += getDirSize(child);
        }
        return size;
    }

    /** Same format as bytesToHumanReadable in Util.kt, e.g. 1536 gives "1.5 KB". */
    @NonNull
    public static String bytesToHumanReadable(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    // ----------------------------------------------------------------- strings & lists

    /** Decodes a hex string such as "0aff" into bytes; null gives an empty array. */
    @NonNull
    public static byte[] hexStringToBytes(@Nullable String hex) {
        if (hex == null) return new byte[0];
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    /** Splits str at every delimiter; like String.split, trailing empty pieces are dropped. */
    @NonNull
    public static ArrayList<String> split(char delimiter, @Nullable String str) {
        ArrayList<String> result = new ArrayList<>();
        if (str == null) return result;
        int start = 0;
        int index;
        while ((index = str.indexOf(delimiter, start)) != -1) {
            result.add(str.substring(start, index));
            start = index + 1;
        }
        result.add(str.substring(start));
        while (!result.isEmpty() && result.get(result.size() - 1).isEmpty()) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    public static boolean contains(@Nullable String value, @Nullable Collection<String> values) {
        return value != null && values != null && values.contains(value);
    }

    /** Removes, in place, every entry that doesn't contain filter (case-insensitive). A null or empty filter keeps all. */
    public static void applyFilter(@NonNull List<String> list, @Nullable String filter) {
        if (filter == null || filter.isEmpty()) return;
        String lowerFilter = filter.toLowerCase(Locale.ROOT);
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String item = it.next();
            if (item == null || !item.toLowerCase(Locale.ROOT).contains(lowerFilter)) it.remove();
        }
    }

    // ----------------------------------------------------------------- search view

    /** Fills the search view's suggestion adapter with the suggestions containing query, under column. */
    public static void provideSuggestions(@Nullable CursorAdapter adapter, @NonNull List<String> suggestions,
                                          @Nullable String query, @NonNull String column) {
        if (adapter == null) return;
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", column});
        String lowerQuery = query != null ? query.toLowerCase(Locale.ROOT) : "";
        int id = 0;
        for (String suggestion : suggestions) {
            if (suggestion != null && suggestion.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                cursor.addRow(new Object[]{id++, suggestion});
            }
        }
        adapter.changeCursor(cursor);
    }

    /** Puts the suggestion at position into the search view and submits it. Returns true as the suggestion is handled. */
    public static boolean applySuggestion(@Nullable SearchView searchView, @Nullable CursorAdapter adapter,
                                          int position, @NonNull String column) {
        if (searchView == null || adapter == null) return false;
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null) return false;
        int index = cursor.getColumnIndex(column);
        if (index < 0) return false;
        searchView.setQuery(cursor.getString(index), true);
        return true;
    }

    /** Makes the text of every SearchView action view in the menu white, readable on the toolbar. */
    public static void fixSearchViewColor(@Nullable Context context, @NonNull Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            View actionView = menu.getItem(i).getActionView();
            if (actionView instanceof SearchView) {
                EditText text = findEditText(actionView);
                if (text != null) {
                    text.setTextColor(Color.WHITE);
                    text.setHintTextColor(0xB3FFFFFF);
                }
            }
        }
    }

    @Nullable
    private static EditText findEditText(@NonNull View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------- device

    public static int getStatusBarHeight(@Nullable Context context) {
        if (context == null) return 0;
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    @Nullable
    public static String getAndroidID(@Nullable Context context) {
        if (context == null) return null;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
