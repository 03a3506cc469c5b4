/*
 * Base ContentProvider for test providers: it loads successfully and every operation returns null
 * or 0. Subclasses override only the method their test needs, such as query or call.
 */
package cn.telneno.wanerqun;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Base of the tests' stand-ins for the device's own providers (media, telephony): answers nothing. */
public abstract class DeviceProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Reports zero rows changed; update below does the same.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
