/*
 * Stand-in for Android's telephony provider, which Robolectric does not have. It is not that
 * provider: it keeps the one carriers row given to it by insert, answers query with the columns
 * asked for, and tells the URI's observers of each change. Tests register it for the authority
 * "telephony", so that content://telephony/carriers/current reaches it.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class CarriersProvider extends ContentProvider {

	private ContentValues mRow = null;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		if (mRow != null) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = mRow.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		mRow = new ContentValues(values);
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update is not served by this stand-in");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete is not served by this stand-in");
	}
}
