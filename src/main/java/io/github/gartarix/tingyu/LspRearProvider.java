/*
 * A content provider that serves only as the system server's way to deliver its binder, through
 * call with the method "connect". Each connect is checked for caller uid and method. A protocol
 * other than 7 is recorded through LspRearBridge.outdated and answered with connected=false.
 * Otherwise the binder goes to LspRearBridge.accept, hosts are notified, and the reply carries
 * connected=true and a lifeline binder. Every data operation throws.
 */
package io.github.gartarix.tingyu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class LspRearProvider extends ContentProvider {
    /**
     * One plain Binder per provider instance, returned on each successful connect; a holder can
     * link to its death to notice when this app's process goes away.
     */
    private final Binder lifeline = new Binder();

    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the system server (uid 1000) may connect
        if (Binder.getCallingUid() != 1000) throw new SecurityException("System only");
        if (!"connect".equals(method) || extras == null) {
            throw new IllegalArgumentException("Unsupported bridge method");
        }
        // Bundle.getInt yields 0 for a missing key, so a request without a protocol is handled as
        // an outdated module at version 0.
        if (extras.getInt("protocol") != 7) {
            LspRearBridge.outdated(extras.getInt("protocol"));
            Bundle reject = new Bundle();
            reject.putBoolean("connected", false);
            return reject;
        }
        try {
            // A missing "service" binder reaches accept as null and fails its descriptor check; a
            // missing profile becomes the status text "LSP".
            LspRearBridge.accept(getContext(), extras.getBinder("service"),
                    extras.getString("profile", "LSP"));
        } catch (Exception failure) {
            // Every accept failure reaches the caller as one exception type, with the cause kept.
            throw new IllegalStateException("LSP connection rejected", failure);
        }
        // Runs only after accept has stored the binder.
        RearHostUpdates.changed();
        Bundle result = new Bundle();
        result.putBoolean("connected", true);
        result.putBinder("lifeline", lifeline);
        return result;
    }

    /**
     * Only call is served; the query, insert, delete and update methods all throw, and getType
     * returns null.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new SecurityException("No query");
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("No insert");
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SecurityException("No delete");
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SecurityException("No update");
    }
}
