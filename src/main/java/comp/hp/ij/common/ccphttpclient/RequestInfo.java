/*
 * Wraps one HTTP GET or POST as an Apache HttpRequestBase, together with what the client tracks
 * for it. That includes a process-wide index, the start time and timeout used to compute the
 * remaining time, the file for the output, and a cancel flag. The request object is built in the
 * constructor, so the URL must parse as a java.net.URI or construction fails. Headers are added
 * afterwards through setHeader.
 */
package comp.hp.ij.common.ccphttpclient;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class RequestInfo {
	static final int REQUEST_TYPE_GET = 0;
	
	static final int REQUEST_TYPE_POST = 1;

	/**
	 * Shared by all instances; obtainId is static synchronized, so concurrent constructions get
	 * distinct indexes, starting at 1.
	 */
	static int sLastMethodIndex = 0;
	
	HttpRequestBase mRequest = null;
	
	private int mMethodType;

	private long mMethodIndex;
	
	long mNanoTimeBegin;
	
	File mOutputFile;
	
	CCPHttpClient.PostContentBuilder mPostBody;
	
	int mTimeoutParam;
	
	String mUrl;

	int mPort;
	private boolean mCanceled = false;

	private synchronized static long obtainId() {
		return ++sLastMethodIndex;
	}
	
	public RequestInfo(int methodType, int timeout, String url, int port, 
			CCPHttpClient.PostContentBuilder postBody, File file) throws URISyntaxException {
		mMethodType = methodType;
		mMethodIndex = obtainId();
		mOutputFile = file;
		mPort = port;
		mTimeoutParam = timeout;
		mPostBody = postBody;
		mNanoTimeBegin = System.nanoTime();
		mUrl = url;
		// Parsing here first turns a malformed URL into a checked URISyntaxException before
		// HttpGet or HttpPost see it.
		try {
			new URI(url);
		} catch (java.net.URISyntaxException e) {
			throw(e);
		}
		// Any method type other than GET builds a POST.
		if(getMethodType() == REQUEST_TYPE_GET){
			mRequest = new HttpGet(mUrl);
		}else{
			HttpPost post = new HttpPost(mUrl);
			// A POST with no builder, or whose builder returns a null entity, is sent without a
			// body.
			if(mPostBody != null) {
				HttpEntity ent = mPostBody.getPostContent();
				if( ent != null )
					post.setEntity(ent);
			}
			mRequest = post;
		}
	}
	
	public int getMethodType() {
		return mMethodType;
	}
	
	public long getMethodIndex() {
		return mMethodIndex;
	}
	
	/**
	 * The timeout is in seconds and is counted from construction. Example: timeout 30 with 12.5 s
	 * elapsed gives 30000 − 12500 = 17500 ms; a result of zero or less means expired.
	 */
	public long expireMillis() {
		final long now = System.nanoTime();
		final long diff = ( now - mNanoTimeBegin ) / 1000000L;
		return mTimeoutParam * 1000 - diff;
	}
	
	public static RequestInfo createGetRequest(int timeout, String url, int port, File responseFile) throws URISyntaxException {
		RequestInfo info = null;
		try {
			info = new RequestInfo(RequestInfo.REQUEST_TYPE_GET, timeout, url, port, null, responseFile);
		} catch  (java.net.URISyntaxException e) {
			throw(e);
		}
		
		return info;
	}
	
	public static RequestInfo createPostRequest(int timeout, String url, int port, CCPHttpClient.PostContentBuilder postBody, File outFile) throws URISyntaxException {
		RequestInfo info = null;
		try {
			info = new RequestInfo(RequestInfo.REQUEST_TYPE_POST, timeout, url, port, postBody, outFile);
		} catch (java.net.URISyntaxException e) {
			throw(e);
		}
		
		return info;
	}
	
	public HttpRequestBase getRequest(){
		return mRequest;
	}
	
	/**
	 * Only the first call aborts the request; later calls do nothing.
	 */
	public void cancel() {
		if ( !mCanceled ) {
			mCanceled = true;
			mRequest.abort();
		}
	}
		
	public boolean isCanceled() {
		return mCanceled;
	}
	
	/**
	 * addHeader appends, so a name already present gets a second header rather than being
	 * replaced; the order follows the map's iteration.
	 */
	public void setHeader(Map<String, String> headerList) {
		
		if(headerList == null){
			return;
		}
		
		Iterator<Map.Entry<String, String>> it = headerList.entrySet().iterator();
		if(it == null)
			return;
		while(it.hasNext()){
			Map.Entry<String, String> line = it.next();
			mRequest.addHeader(line.getKey(), line.getValue());
		}
	}
	
}
