/*
 * Reads the proxy of the device's current carrier entry from the telephony content provider and
 * pushes it into the static proxy setters of CCPHttpClient. It also lets a caller watch that same
 * entry, so the settings can be loaded again when it changes. Both methods throw a
 * RuntimeException when the Context is null or no ContentResolver is available.
 */
package comp.hp.ij.common.ccphttpclient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

public class CCPHttpClientHelper
{
	/**
	 * Both methods use this one URI, so the observer fires for the same row that loadProxySettings
	 * reads.
	 */
	static final Uri	sCurrentCarrierUri	= Uri.parse( "content://telephony/carriers/current" );

	public static void registerProxySettingContentObserver(Context context, ContentObserver observer)
	{
		if ( context == null )
		{
			throw new RuntimeException("provided Context is NULL.");
		}
		
		final ContentResolver resolver = context.getContentResolver();
		if ( resolver == null )
		{
			throw new RuntimeException("Unable to get ContentResolver.");
		}
		
		// With notifyForDescendants false, only changes reported for this exact URI reach the
		// observer.
		resolver.registerContentObserver(sCurrentCarrierUri, false, observer);
	}
	
	public static boolean loadProxySettings(Context context) {	
		boolean proxyEnabled = false;
		
		if ( context == null )
		{
			throw new RuntimeException("provided Context is NULL.");
		}
		
		final ContentResolver resolver = context.getContentResolver();
		if ( resolver == null )
		{
			throw new RuntimeException("Unable to get ContentResolver.");
		}
		
		// The projection order matters: the column indexes 1 to 4 used below are proxy, port, user
		// and password.
		final Cursor	cursor	= resolver.query(sCurrentCarrierUri,
				new String[] { "_id", "proxy", "port", "user", "password" },
				null,
				null,
				null);
		
		// A column count above 4 guarantees that index 4, the password, exists.
		if ( cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 4 )
		{
			cursor.moveToFirst();
			if ( !cursor.isAfterLast() )
			{
				final String	proxyHost		= cursor.getString(1);
				final String	proxyUsername	= cursor.getString(3);
				final String	proxyPassword	= cursor.getString(4);
				
				if ( proxyHost != null )
				{
					proxyEnabled = true;
					CCPHttpClient.setProxyEnabled(true);
					CCPHttpClient.setProxyHost(proxyHost, cursor.getInt(2));
					
					// Credentials are set only when the username is non-empty; the password may
					// still be null.
					if ( proxyUsername != null && proxyUsername.length() > 0 )
					{
						CCPHttpClient.setProxyAuth(proxyUsername, proxyPassword);
					}
				}
			}
		}
		
		// Any other outcome (a null cursor, no rows or a null host) explicitly disables the proxy,
		// so an earlier setting is not kept.
		if ( !proxyEnabled )
		{
			CCPHttpClient.setProxyEnabled(false);
		}
		
		if ( cursor != null )
		{
			cursor.close();
		}
		
		return proxyEnabled;
	}
}
