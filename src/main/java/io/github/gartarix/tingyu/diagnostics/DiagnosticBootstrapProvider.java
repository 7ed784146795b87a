/*
 * Content provider that exists only to start diagnostics when Android creates it, tagging the
 * stage "provider-init". Android runs ContentProvider.onCreate during process start, before
 * Application.onCreate, so setup happens early. Every data method returns null or 0 and touches no
 * data.
 */
package io.github.gartarix.tingyu.diagnostics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class DiagnosticBootstrapProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // A null context or any thrown error skips the bootstrap without affecting provider
        // creation.
        try {
            Context context = getContext();
            if (context != null) DiagnosticBootstrap.install(context, "provider-init");
        } catch (Throwable ignored) { }
        // Reports success regardless of the bootstrap outcome, because a false result would mark
        // the provider itself as failed to load.
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
