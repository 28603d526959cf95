/*
 * Stand-in for the V3 Mobile Plus app's content provider (an outside app, not rebuilt): it checks
 * the licence key of each request and, with no licence server to confirm one, refuses them all.
 * Registered under ContnetProvierConst.CONTENT_PROVIDER_URI's authority where the V3 app is
 * present (tests: Robolectric.setupContentProvider).
 */
package com.telsarix.v3mobileplus.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;

public class V3MobilePlusProvider extends ContentProvider {

    /** The licence key is not valid for this app. */
    public static final int LICENSE_REFUSED = 102;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        String key = extras == null ? null : extras.getString(ContnetProvierConst.CONTENT_VALUE_LICENSEKEY);
        answer.putInt(V3MobilePlusCtl.ANSWER_RESULT, isLicensed(key) ? 0 : LICENSE_REFUSED);
        answer.putInt(V3MobilePlusCtl.ANSWER_RESULT_CODE, LICENSE_REFUSED);
        return answer;
    }

    /** No licence server can be reached from here, so no key is accepted. */
    private boolean isLicensed(String key) {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
