/*
 * Turns string audio references into files, paths, streams, sizes and MIME types. Three ref forms
 * are tried in a fixed order: "imported-" names inside the app's files directory, "file-"
 * URL-encoded absolute paths under external storage, and all-digit MediaStore audio row ids.
 * absolutePath, open and length each repeat that order, so a ref resolves to the same source in
 * every method. Refs that match no form give null, -1 or an IOException. encodePath builds the
 * encoded part of a "file-" ref and decodePath reads it back.
 */
package io.github.gartarix.tingyu;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

final class LocalAudioAccess {
    static final String FILE_PREFIX = "file-";
    static final String IMPORTED_PREFIX = "imported-";

    private LocalAudioAccess() {}

    static File importedFile(Context context, String ref) {
        if (ref == null || !ref.startsWith(IMPORTED_PREFIX)) return null;
        // Rejecting separators and ".." keeps the ref a single name directly inside
        // imported-audio, so "imported-a/../x" returns null.
        if (ref.contains("/") || ref.contains("\\") || ref.contains("..")) return null;
        File directory = new File(context.getFilesDir(), "imported-audio");
        return new File(directory, ref);
    }

    static File externalFile(String ref) {
        if (ref == null || !ref.startsWith(FILE_PREFIX)) return null;
        String path = decodePath(ref.substring(FILE_PREFIX.length()));
        if (path == null || path.isEmpty()) return null;
        File root = Environment.getExternalStorageDirectory();
        // Matching the root plus a separator rejects a path equal to the root itself, and a
        // sibling directory whose name only starts with the root's name.
        if (root == null || !path.startsWith(root.getPath() + File.separator)) return null;
        // Parent-directory segments would let the path escape the external storage root.
        if (path.contains(File.separator + ".." + File.separator)) return null;
        // Only names that LocalAudioServer accepts as audio file names resolve, even inside
        // external storage.
        if (!LocalAudioServer.isAudioFileName(path)) return null;
        return new File(path);
    }

    static String absolutePath(Context context, String ref) {
        if (ref == null || ref.isEmpty()) return null;
        File imported = importedFile(context, ref);
        if (imported != null) {
            return imported.getAbsolutePath();
        }
        File external = externalFile(ref);
        if (external != null) {
            return external.getAbsolutePath();
        }
        // Digit-only refs can never carry either prefix, so they reach the MediaStore lookup only
        // after both file forms have failed.
        if (isMediaStoreId(ref)) {
            return mediaStorePath(context, ref);
        }
        return null;
    }

    static boolean isMediaStoreId(String ref) {
        // Accepts one to twenty characters that are all digits: "1234" passes, while "12a" and ""
        // fail.
        if (ref == null || ref.isEmpty() || ref.length() > 20) return false;
        for (int index = 0; index < ref.length(); index++) {
            if (!Character.isDigit(ref.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static String mediaStorePath(Context context, String ref) {
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ref);
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(
            uri,
            new String[] {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.RELATIVE_PATH,
                "volume_name"
            },
            null,
            null,
            null
        )) {
            // Cursor columns 0 to 3 follow the projection order: DATA, DISPLAY_NAME, RELATIVE_PATH
            // and volume_name.
            if (cursor == null || !cursor.moveToFirst()) return null;
            if (!cursor.isNull(0)) {
                String data = cursor.getString(0);
                if (data != null && !data.isEmpty()) return data;
            }
            // Without _data, rebuild the path from volume, relative path and display name.
            if (cursor.isNull(1) || cursor.isNull(2)) return null;
            String name = cursor.getString(1);
            String relativePath = cursor.getString(2);
            String volumeName = cursor.isNull(3) ? null : cursor.getString(3);
            // With no volume name the primary external storage root is used. Otherwise the root is
            // "/storage/" plus the volume, so relative path "Music/" and name "a.mp3" become
            // "<root>/Music/a.mp3".
            String volumeRoot = volumeName == null || volumeName.isEmpty()
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volumeName;
            return volumeRoot + "/" + (relativePath == null ? "" : relativePath) + name;
        } catch (Exception exception) {
            return null;
        }
    }

    static InputStream open(Context context, String ref) throws IOException {
        if (ref == null || ref.isEmpty()) {
            throw new IOException("empty ref");
        }
        File imported = importedFile(context, ref);
        if (imported != null) {
            if (!imported.isFile()) throw new IOException("imported audio missing: " + ref);
            return new FileInputStream(imported);
        }
        File external = externalFile(ref);
        if (external != null) {
            if (!external.isFile()) throw new IOException("external audio missing: " + ref);
            return new FileInputStream(external);
        }
        if (!isMediaStoreId(ref)) {
            throw new IOException("unsupported audio ref: " + ref);
        }
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ref);
        // On success the caller owns the returned stream and must close it, as with the
        // FileInputStream branches.
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new IOException("media store stream unavailable: " + ref);
        return stream;
    }

    static long length(Context context, String ref) {
        if (ref == null || ref.isEmpty()) return -1L;
        File imported = importedFile(context, ref);
        // A missing file reports -1 rather than 0, so callers can tell an unknown size from an
        // empty file.
        if (imported != null) return imported.isFile() ? imported.length() : -1L;
        File external = externalFile(ref);
        if (external != null) return external.isFile() ? external.length() : -1L;
        if (!isMediaStoreId(ref)) return -1L;
        Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ref);
        // For MediaStore ids the size comes from the SIZE column. A missing row, a null value or a
        // query exception all fall through to -1.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return -1L;
    }

    static String mimeType(String ref, String declaredType) {
        if (declaredType != null && !declaredType.isEmpty()) {
            // A non-empty declared type takes priority over anything derived from the ref.
            return LocalAudioServer.guessMimeType(declaredType);
        }
        // For "file-" refs the decoded path is used, so the real extension drives the guess. Other
        // refs are passed through unchanged.
        String suffixSource = absolutePathOrRefSuffix(ref);
        return LocalAudioServer.guessMimeType(suffixSource == null ? "" : suffixSource);
    }

    private static String absolutePathOrRefSuffix(String ref) {
        if (ref == null) return null;
        if (ref.startsWith(FILE_PREFIX)) {
            return decodePath(ref.substring(FILE_PREFIX.length()));
        }
        return ref;
    }

    static String decodePath(String value) {
        if (value == null) return null;
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception exception) {
            return value;
        }
    }

    static String encodePath(String value) {
        try {
            // URLEncoder writes spaces as "+", so "a b.mp3" becomes "a%20b.mp3". Slashes become
            // %2F, which decodePath turns back into "/".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception exception) {
            return value;
        }
    }

    static boolean hasAllFilesAccess() {
        // Before Android 11 (API level R) this all-files check does not exist, so true is
        // returned. From R onward isExternalStorageManager decides, and any exception counts as no
        // access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        try {
            return Environment.isExternalStorageManager();
        } catch (Exception exception) {
            return false;
        }
    }
}
