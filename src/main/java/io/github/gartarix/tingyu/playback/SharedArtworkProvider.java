/*
 * Lets other apps read cached artwork through read-only file descriptors. openFile accepts only
 * mode "r" and a url query parameter that SharedArtworkAccess.imageRequestUrl approves. It then
 * has NativeArtworkRepository produce the local file and opens it. Failures surface as
 * FileNotFoundException, and the table operations do nothing.
 */
package io.github.gartarix.tingyu.playback;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/** Serves SharedArtworkAccess.contentUri: the artwork file for the "url" query parameter, read-only. */
public final class SharedArtworkProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String url = uri.getQueryParameter("url");
        // Any other mode is refused before any file is fetched.
        if (!"r".equals(mode) || url == null || !SharedArtworkAccess.imageRequestUrl(url))
            throw new FileNotFoundException(uri.toString());
        try {
            return ParcelFileDescriptor.open(NativeArtworkRepository.get(getContext()).ensureFile(url),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            // An exception from ensureFile or open is rethrown as FileNotFoundException, the only
            // checked exception openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * Every URI reports image/jpeg, whatever the file holds.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
