/*
 * Holds one proxy configuration (enabled flag, host, port and credentials) and applies it to
 * Apache HttpClient parameters and credential providers. The fields are filled from a two-line
 * text file by loadProxySetting, from a URL by setProxyUrl, or through the direct setters.
 * setHttpParamForProxyIfNecessary and setCredentialsIfNecessary then read these fields, so they
 * only reflect a configuration loaded before they are called. When the proxy is disabled or has no
 * host, they remove the proxy route or clear the credentials instead.
 */
package comp.hp.ij.common.ccphttpclient;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;

class CCPHttpProxyConfig {
	
	private boolean mProxyEnabled = false;

	private String mProxyHostname = null;
    
	private String mProxyPassword = null;
    
	private String mProxyUsername = null;
    
	/**
	 * A value of -1 means unset; the apply methods use 80 for any port that is not positive.
	 */
	private int mProxyPort = -1;
	

	public boolean loadProxySetting(){
    	FileReader	fileReader = null;

    	try {
    		fileReader = new FileReader("/data/app/proxy.txt");
		} catch (FileNotFoundException e1) {
			Log.e("CCPHttpClient","proxy.txt is not found in /data/app" );
			return false;
		}
		
		BufferedReader	reader = new BufferedReader(fileReader);
		String			line = null;
		int				i = 0;

		try {
			// line 0: "true" enables the proxy, line 1: proxy URL
			readLoop:
			while (true) {
				line = reader.readLine();
				// End of file before both lines are read leaves the proxy disabled; the break
				// falls through to the normal close and returns true.
				if(line == null && i < 2){
					mProxyEnabled = false;
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Log.e("CCPHttpClient","BufferedStream is null" );
					break;
				}
				Log.i("CCPHttpClient","ReadedBuffer is " + line );
				switch(i){
				case 0:
					// Only "true", in any case, enables the proxy: "TRUE" enables it, while "yes"
					// or an empty line disables it.
					if( line.compareToIgnoreCase( "true") == 0 ){
						mProxyEnabled = true;
						Log.d("CCPHttpClient", "[CCPHttpProxyConfig] Enable proxy");
					}else{
						mProxyEnabled = false;
						Log.d("CCPHttpClient", "[CCPHttpProxyConfig] Disable proxy");
					}
					break;
				case 1:
					// When the first line disabled the proxy, the URL line is not parsed and
					// reading stops.
					if( !mProxyEnabled ){
						break readLoop;
					}
					try {
						setProxyUrl( line );
					} catch (URISyntaxException e) {
						mProxyEnabled = false;
						try {
							reader.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						e.printStackTrace();
						return false;
					}
					break;
				// A third line ends the loop, so anything after the URL is ignored.
				default:
					break readLoop;
				}
				i++;
			}
		} catch (IOException e) {
			try {
				reader.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			Log.e("CCPHttpClient","BufferedStream exception" );
			return false;
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void setProxyEnabled(boolean enabled) {
		mProxyEnabled = enabled;
	}

	public void setProxyHost(String hostname, int port) {
		mProxyHostname = hostname;
		mProxyPort = port;
		Log.i("CCPHttpClient","(setProxyHost)" + "Hostname=" + mProxyHostname + " Port=" + mProxyPort + " User=" + this.mProxyUsername + " Pass=" + (mProxyPassword != null ? "****" : null));
	}

	public void setProxyAuth(String username, String password) {
		mProxyUsername = username;
		mProxyPassword = password;
		Log.i("CCPHttpClient","Start setProxyAuth");
	}

	/**
	 * A null URL leaves every field unchanged. Otherwise the host and port come from the URI, and
	 * the user info replaces both credential fields, or clears them when it is absent.
	 */
	public void setProxyUrl(String proxyurl) throws URISyntaxException {
		URI	uri = null;

		if(proxyurl == null){
			return;
		}

		try {
			uri = new URI(proxyurl);
		} catch (URISyntaxException e) {
			Log.i("CCPHttpClient","setProxyUrl: URISyntaxException" );
			throw(e);
		}
	
		if(uri != null){
			this.mProxyHostname = uri.getHost();
			this.mProxyPort = uri.getPort();
			if(mProxyPort < 0){
				mProxyPort = 80;
			}
			String userinfo = uri.getUserInfo();
			if(userinfo != null) {
				// Only the first two pieces are kept: "a:b:c" gives password "b". "user:" splits
				// to one piece, because trailing empty strings are dropped, and so gets an empty
				// password.
				String userinfo_array[] = userinfo.split(":");
				if(userinfo_array.length >= 2) {
					this.mProxyUsername = userinfo_array[0];
					this.mProxyPassword = userinfo_array[1];
				}else{
					this.mProxyUsername = userinfo_array[0];
					this.mProxyPassword = "";
				}
			}else{
				this.mProxyUsername = null;
				this.mProxyPassword = null;
			}
		}else{
			mProxyEnabled = false;
			mProxyHostname = null;
			mProxyPort = -1;
			mProxyUsername = null;
			mProxyPassword = null;
		}

		Log.i("CCPHttpClient","(setProxyUrl)Hostname=" + mProxyHostname + " Port=" + mProxyPort + " User=" + mProxyUsername  + " Pass=" + (mProxyPassword != null ? "****" : null));
	}

	void setHttpParamForProxyIfNecessary(HttpParams params) {
		if(params == null){
			return;
		}
        // Removing the parameter rather than skipping it stops a proxy route set on a reused
        // params object from staying in effect.
        if ((mProxyEnabled != true) || (this.mProxyHostname == null)) {
            params.removeParameter( ConnRoutePNames.DEFAULT_PROXY );
        } else {
            int proxyPort = ( this.mProxyPort > 0 ) ? this.mProxyPort : 80;
	        HttpHost proxyHost = new HttpHost( this.mProxyHostname, proxyPort );
			params.setParameter( ConnRoutePNames.DEFAULT_PROXY, proxyHost );
        }
	}
	
	void setCredentialsIfNecessary(CredentialsProvider provider)
								throws AuthenticationException,
								InvalidCredentialsException {
		if(provider == null){
			return;
		}
        // Credentials need a username as well as an enabled proxy with a host; a null password is
        // sent as an empty string.
        if ( (this.mProxyEnabled != true)
                || (this.mProxyHostname == null)
                || (this.mProxyUsername == null) ) {
            provider.clear();
        } else {
        	Log.i("CCPHttpClient","[setCredentialsIfNecessary] Setting Proxy" );
        	
			String proxyPassword = (this.mProxyPassword == null) ? "" : this.mProxyPassword;
			int proxyPort = ( this.mProxyPort > 0 ) ? this.mProxyPort : 80;
			// The scope is bound to the proxy host and port, so the provider offers these
			// credentials only to that endpoint.
			AuthScope authScope_Proxy = 
				new AuthScope( this.mProxyHostname, proxyPort );
			UsernamePasswordCredentials credential_Proxy = 
				new UsernamePasswordCredentials( this.mProxyUsername, proxyPassword );
			provider.setCredentials( authScope_Proxy, credential_Proxy );
        }		
	}
}
