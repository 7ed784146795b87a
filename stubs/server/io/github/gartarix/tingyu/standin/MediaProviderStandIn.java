/*
 * Stand-in for the phone's media provider (the `media` authority, MediaStore) for the start driver's `{"music":DIR}`
 * step (a test source root, not part of the app). Its music library is made from a folder of audio files: one row per
 * file whose name the JDK maps to an audio/* type, in an in-memory SQLite table with MediaStore's audio columns
 * (_id, _display_name, title, artist, album, duration, _size, _data, relative_path "Music/<folder>/<subfolders>/",
 * volume_name external_primary, is_music 1). The duration is read from the file's header where the JDK can (WAV, AIFF,
 * AU), the album is the file's folder, and the artist is MediaStore's "<unknown>". It answers queries on
 * content://media/external/audio/media and on one row's /<id>, and opens a row's file for reading.
 */
package io.github.gartarix.tingyu.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public final class MediaProviderStandIn extends ContentProvider {
    private final SQLiteDatabase database = SQLiteDatabase.create(null);

    public MediaProviderStandIn(File folder) throws Exception {
        database.execSQL("CREATE TABLE audio (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DISPLAY_NAME + " TEXT, "
                + Media.TITLE + " TEXT, " + Media.ARTIST + " TEXT, " + Media.ALBUM + " TEXT, " + Media.DURATION + " INTEGER, "
                + Media.SIZE + " INTEGER, " + Media.DATA + " TEXT, " + Media.RELATIVE_PATH + " TEXT, "
                + Media.VOLUME_NAME + " TEXT, " + Media.IS_MUSIC + " INTEGER)");
        Path root = folder.getAbsoluteFile().toPath();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                File file = path.toFile();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null || !type.startsWith("audio/")) continue;
                String name = file.getName();
                Path parent = root.relativize(path.getParent());
                ContentValues row = new ContentValues();
                row.put(Media.DISPLAY_NAME, name);
                row.put(Media.TITLE, name.substring(0, name.lastIndexOf('.')));
                row.put(Media.ARTIST, MediaStore.UNKNOWN_STRING);
                row.put(Media.ALBUM, file.getParentFile().getName());
                row.put(Media.DURATION, durationMs(file));
                row.put(Media.SIZE, file.length());
                row.put(Media.DATA, file.getPath());
                row.put(Media.RELATIVE_PATH, "Music/" + root.getFileName() + "/" + (parent.toString().isEmpty() ? "" : parent + "/"));
                row.put(Media.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY);
                row.put(Media.IS_MUSIC, 1);
                database.insert("audio", null, row);
            }
        }
    }

    private static long durationMs(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (Exception unknown) {
            return 0L;
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isRow(uri)) {
            return database.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String byId = Media._ID + "=?" + (selection == null ? "" : " AND (" + selection + ")");
        String[] args = Stream.concat(Stream.of(String.valueOf(ContentUris.parseId(uri))),
                selectionArgs == null ? Stream.empty() : Stream.of(selectionArgs)).toArray(String[]::new);
        return database.query("audio", projection, byId, args, null, null, sortOrder);
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {Media.DATA}, null, null, null)) {
            if (!isRow(uri) || !cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("read-only library"); }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("read-only library"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only library");
    }
}
