package comp.hp.ij.common.ccphttpclient;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public class CCPHttpClient {

	/**
	 * tag for log
	 */
	private String TAG = "CCPHttpClient";
	
	/**
	 * version info
	 */
	private final static String VERSION_CCPHTTPCLIENT = "0.1.10";
	
	private static final int DEFAULT_WORKER_THREAD_NUMBER = 2;
	
	/**
	 * set HTTP headers
	 */
	private Map<String,String> mHeaderContent = null;
	
	/**
	 * HTTP client
	 */
	private DefaultHttpClient mHttpClient = null;
	
	/**
	 * cookie store
	 */
	private CookieStore mMyCookieStore = null;
	
	/**
	 * use cookie flag, true: cookie usable, false: not use
	 */
	private boolean mUseCookie = false;
	
	/**
	 * event ID
	 */
	private int mEventid;
	
	/**
	 * callback listener from user
	 */
	private CCPHttpClientCallback mHttpcb;
	
	/**
	 * Proxy Config Class
	 */
	private static CCPHttpProxyConfig sProxyConfig = new CCPHttpProxyConfig();
	
	/**
	 * Timeout value (sec)
	 */
	private int mTimeout;
	/**
	 * the enableDisconnect attribute is set true after HttpClient is initialized.
	 */
	private boolean mEnableDisconnect = false;

	/**
	 * constructor
	 */
	public CCPHttpClient() {
		Log.i("CCPHttpClient","********************************************");
		Log.i("CCPHttpClient","*                                          *");
		Log.i("CCPHttpClient","*                                          *");
		Log.i("CCPHttpClient","*          CCPHttpClient v "+VERSION_CCPHTTPCLIENT+"           *");
		Log.i("CCPHttpClient","*                                          *");
		Log.i("CCPHttpClient","*                                          *");
		Log.i("CCPHttpClient","********************************************");

		// initialize member variable
		mHeaderContent = new HashMap<String,String>();
		mMyCookieStore = new BasicCookieStore();
		mUseCookie = false;
		// The worker array is filled here, but the threads start only in initRequest.
		mWorkerThreads = new HttpWorkerThread[DEFAULT_WORKER_THREAD_NUMBER];
		for (int i = 0; i < mWorkerThreads.length; ++i) {
			mWorkerThreads[i] = new HttpWorkerThread(); 
		}
	}

	/**************************************************************************/
	/* class PostContentBuilder */
	/**************************************************************************/
	/**
	 * builder class for content body of POST method<br>
	 * This class builds an HttpEntity from a string, a byte array or a file.<br>
	 * The content set last is used.<br>
	 */
	public class PostContentBuilder {

		private HttpEntity mHttpEntity = null;
		
		public PostContentBuilder() {
			// no specific initialization
		}

		/**
		 * gets body content for POST method<br>
		 * @return a HttpEntity object
		 */
		public final HttpEntity getPostContent() {
			return mHttpEntity;
		}

		/**
		 * sets invalid body content for POST method<br>
		 */
		public final void setPostContent() {
			mHttpEntity = null;
		}

		/**
		 * sets file for POST method<br>
		 * @param f specifying the file
		 * @param ctype Content-Type of the file
		 */
		public final void setPostContent(File f, String ctype) {
			if(!f.exists())
				throw new IllegalArgumentException("setPostContent() the file doesn't exist.");
			if(!f.isFile())
				throw new IllegalArgumentException("setPostContent() the file isn't a file.");
			if(!f.canRead())
				throw new IllegalArgumentException("setPostContent() the isn't readable.");

			mHttpEntity = new FileEntity(f, ctype);
		}

		/**
		 * sets string for POST method<br>
		 * @param PostContent data to set
		 */
		public final void setPostContent(String PostContent) throws UnsupportedEncodingException {
			Log.i(TAG," setPostContent(String PostContent)");
			mHttpEntity = new StringEntity(PostContent, "UTF-8");
		}

		/**
		 * sets byte stream for POST method<br>
		 * @param PostContent data to set
		 */
		public final void setPostContent(byte[] PostContent) {
			mHttpEntity = new ByteArrayEntity(PostContent);
		}
	}//class PostContentBuilder
	

	/**
	 * Timeout is in seconds and becomes the socket read timeout; for example, 30 gives 30000 ms.
	 * The connect timeout of 20 s set here is overridden per request in startRequest.
	 */
	private void setHttpClient(int Timeout) {
		final int MAX_CONNECTIONS = 100;
	    final int CONNECTION_TIMEOUT = 20*1000;
	    final int MILLISECOND = 1000;

		final int SOCKET_BUFFERSIZE = 80*1024;	// (bytes)
	    
		// setup params
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// Stale checking is turned off, so a pooled connection the server has closed shows up as
		// an I/O error on use instead of being probed first.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
	    HttpConnectionParams.setSoTimeout(params, Timeout*MILLISECOND);
	    HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFERSIZE);
		HttpClientParams.setRedirecting(params, false);

		// setup scheme registry
		SchemeRegistry scheme = new SchemeRegistry();
		
	    scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    scheme.register(new Scheme("https", getSSLSocketFactory(), 443));

	    // setup connection manager
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, scheme);

		mEnableDisconnect = true;
		mHttpClient = new DefaultHttpClient(cm, params);
	}

	private SocketFactory getSSLSocketFactoryNew() {
		return null;
	}

	private SocketFactory getSSLSocketFactoryOriginal() {
	    return org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
	}


	private SocketFactory getSSLSocketFactory() {

		Log.i(TAG,"TrustStore launch");

		return getSSLSocketFactoryOriginal();
	}

	/**
	 * This method shall initialize network connecting thread in HttpClient.<br>
	 * @param tmphttpCb callback function (not null)
	 * @param tmpEventid user's event ID
	 * @param Timeout timeout value for connection
	 */
	public void initRequest(CCPHttpClientCallback tmphttpCb, int tmpEventid, int Timeout) {

		if(tmphttpCb == null) {
			throw new IllegalArgumentException("initRequest called with null callback");
		}
		mEventid = tmpEventid;
		mHttpcb = tmphttpCb;
		
		// start worker threads
		for (int i = 0; i < mWorkerThreads.length; ++i) {
			mWorkerThreads[i].setName("HttpWorkerThread" + i);
			mWorkerThreads[i].start();
		}
		
		// start cleaner thread
		mCleanerThread.setName("HttpCleanerThread");
		mCleanerThread.start();
		
		// start HttpClient
		mTimeout = Timeout;
		setHttpClient(Timeout);
		
		// load Proxy setting 
		if(loadProxySetting()) {
			Log.i(TAG,"Success to load Proxy setting");
		} else {
			Log.i(TAG,"Failed to load Proxy setting");
		}
	}
	
	/**
	 * Loads the Proxy setting<br>
	 * <p>
	 * @return true if the setting was loaded
	 */
	public static boolean loadProxySetting() {
		return sProxyConfig.loadProxySetting();
	}

	/**
	 * Proxy ON/OFF<br>
	 * <p>
	 * @param isEnable (true: ON   false: OFF)
	 */
	public static void setProxyEnabled(boolean isEnable) {
		sProxyConfig.setProxyEnabled(isEnable);
	}
	
	/**
	 * Set HostName and Port number for Proxy<br>
	 * <p>
	 * @param hostname 
	 * @param port
	 */
	
	public static void setProxyHost(String hostname, int port) {
		sProxyConfig.setProxyHost(hostname, port);		
	}
	
	/**
	 * Set user ID and password for Proxy<br>
	 * <p>
	 * @param useraccount 
	 * @param password
	 */
	public static void setProxyAuth(String useraccount, String password) {
		sProxyConfig.setProxyAuth(useraccount, password);
	}

	/**
	 * Set  Proxy URL<br>
	 * <p>
	 * @param proxyurl
	 */
	public static void setProxyUrl(String proxyurl) {
		try {
			sProxyConfig.setProxyUrl(proxyurl);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * sets HTTP Header<br>
	 * @param headerMap header content
	 */
	public final void setHttpHeader(Map<String,String> headerMap) {
		if(null != headerMap) {
			mHeaderContent.putAll(headerMap);
		} else {
			Log.d(TAG,"setHttpHeader(): headerMap is null.");
		}
	}

	/**
	 * sets HTTP Header<br>
	 * @param Header HTTP Header
	 * @param Value value to set
	 */
	public final void setHttpHeader(String Header, String Value) {
		Log.d(TAG, "Header:" + Header + " Value:" + Value);
		if ((Header != null) && (Value != null)) {
			mHeaderContent.put(Header, Value);
		}
	}
	
	/**
	 * sets the object which has cookie
	 * @param cookieStore Cookie Object
	 */
	public final void setCookieStore(CookieStore cookieStore) {
		mMyCookieStore = cookieStore;
	}
	
	/**
	 * gets the object which has cookie
	 * @return CookieStore object
	 */
	public final CookieStore getCookieStore() {
		return mMyCookieStore;
	}
	
	/**
	 * switches the flag to use cookie<br>
	 * true: cookie usable, false: cookie unusable
	 * @param tmpUseCookie
	 * @return error code
	 */
	public final int enableCookieContent(boolean tmpUseCookie) {
		mUseCookie = tmpUseCookie;
		
		return SUCCESS_CCPHTTPCLIENT;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////

	private boolean mStopWorkerThread = false;
	
	class HttpWorkerThread extends Thread {
		private RequestInfo mCurrentRequest = null;
	
		public synchronized void cancelThread() {
			if (null != mCurrentRequest) {
				mCurrentRequest.cancel();
			}
			interrupt();
		}
		/**
		 * This interrupts the thread even when the ids do not match, which only wakes an idle
		 * worker so it polls the queue again.
		 */
		public synchronized void cancelThreadIfMatched(long methodIndex) {
			if (null != mCurrentRequest) {
				if (mCurrentRequest.getMethodIndex() == methodIndex) {
					mCurrentRequest.cancel();
				}
			}
			interrupt();
		}
		@Override
		public void run() {
			// mStopWorkerThread is not volatile. A worker notices the stop when interrupt() wakes
			// it from its wait, or after its current request finishes.
			while(!mStopWorkerThread) {
				// get request from queue
				synchronized (this) {
					mCurrentRequest = mRequestQueue.getRequest();
				}
				// wait new request
				if (null == mCurrentRequest) {
					try {
						synchronized (mRequestQueue) {
							mRequestQueue.wait(DEFAULT_THREAD_WAITTIME);
						}
					} catch (InterruptedException e) {
					} finally {
						// Continue in finally re-checks the stop flag after each timed wait or
						// interrupt.
						continue;
					}
				}
				// process request
				Log.i(TAG, getName() + " process request.");
				processRequest(mCurrentRequest);
				synchronized (this) {
					mCurrentRequest = null;
				}
			}
			Log.i(TAG, getName() + " leave.");
		}
	}
	
	static final long DEFAULT_THREAD_WAITTIME = 10000;
	/**
	 * The cleaner waits on the request queue's monitor like the workers do, so a notify on the
	 * queue can wake it early. The next wait uses the earliest remaining expiry.
	 */
	private Thread mCleanerThread = new Thread() {
		@Override
		public void run() {
			long expire = DEFAULT_THREAD_WAITTIME;
			while(!mStopWorkerThread) {
				try {
					synchronized (mRequestQueue) {
						mRequestQueue.wait(expire);
					}
				} catch (InterruptedException e) {
				}
				// timeout requests if enabled
				expire = timeoutRequests();	// expire is the earliest timeout
			}
			Log.i(TAG, getName() + " leave.");
		}
	};
	private HttpWorkerThread[] mWorkerThreads = null;

	//////////////////////////////////////////////////////////////////////////////

    //Success code
    public static final int SUCCESS_CCPHTTPCLIENT = 0;

    //Errors
    public static final int ERROR_USER_ABORTED = -10;
    public static final int ERROR_FILE_NOT_FOUND = -11;
    public static final int ERROR_FILE_IOEXCEPTION = -12;
    public static final int ERROR_TIMEOUT_BEFORE_SENT = -13;
    // Errors in client execute
    public static final int ERROR_EXECUTE_CLIENT_PROTOCOL = -20;
    public static final int ERROR_EXECUTE_IOEXCEPTION = -21;
    public static final int ERROR_EXECUTE_UNKNOWNHOST = -22;
    public static final int ERROR_EXECUTE_EXCEPTION = -23;
    public static final int ERROR_EXECUTE_NORESPONSE = -24;
    public static final int ERROR_EXECUTE_SOCKETIMEOUT = -25;
    public static final int ERROR_EXECUTE_URISYNTAXERROR = -26;
    // Errors in response handling
    public static final int ERROR_RESPONSE_OVER_LIMIT = -30;
    public static final int ERROR_RESPONSE_IOEXCEPTION = -31;
    public static final int ERROR_RESPONSE_ILLEGALSTATE = -32;
    public static final int ERROR_RESPONSE_NOSTREAM = -33;
    public static final int ERROR_RESPONSE_NOSTATUSLINE = -34;
    public static final int ERROR_RESPONSE_4XX = -35;
    public static final int ERROR_RESPONSE_5XX = -36;

    // constants
    static final int MAX_ENTITY_BUFFER_SIZE = 32*1024*1024; // (bytes)
    static final int INITIAL_ENTITY_BUFFER_SIZE = 8*1024;	// (bytes)

    // internal parameters
    static final int REPORT_LIMIT = 100*1024;	// (bytes)
    static final int MAX_BUFFER = 40 * 1024;	// (bytes)
    static final int ONEHUNDRED = 100;

    static final int RESPONSE_4XX = 4;
    static final int RESPONSE_5XX = 5;
    
    static final int NEED_PROXY_AUTH = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
    
    ///////////////////////////////////////////////////////////////////////////////////////

    //Request Queue
    private RequestInfoQueue mRequestQueue = new RequestInfoQueue();
    
    /**
     * check the requests in queue, and timeout them if expired.
     * @return the next expire time
     */
    private long timeoutRequests() {
    	ArrayList<RequestInfo> expiredRequests = new ArrayList<RequestInfo>();
    	long timeout = mRequestQueue.getExpiredList(expiredRequests, DEFAULT_THREAD_WAITTIME);
    	for (RequestInfo request : expiredRequests) {
    		callbackErrorOrCancel(request, null, ERROR_TIMEOUT_BEFORE_SENT);
    	}
    	return timeout;
    }

    /**
     * Callback with error if request is not canceled
     * @param response (nullable) to callback 
     * @param error
     */
    private void callbackErrorOrCancel(RequestInfo request, HttpResponse response, int error) {
    	if (null == request)
    		return;
    	// do nothing if request is canceled.
    	if (request.isCanceled())
    		return;
    	if (null != mHttpcb) {
    		mHttpcb.onError(request, response, error);
    	}
    }
    
    /**
     * starts a GET request to file<br>
     * @param hostname assigns the url of request
     * @param outFile assigns output file
     * @return method ID
     */
    public final long startGetMethodToFile(String hostname, int portnumber, File outFile) {
    	long methodIndex = -1;
    	RequestInfo request = null;
    	try {
			request = RequestInfo.createGetRequest(mTimeout, hostname, portnumber, outFile);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    	if (null != request) {
	    	methodIndex = request.getMethodIndex();
			request.setHeader(mHeaderContent);
			mRequestQueue.addRequest(request);
    	}

    	return methodIndex;
    }
    
    /**
     * starts a GET request<br>
     * @param hostname assigns the url of request
     * @return method ID
     */
    public final long startGetMethod(String hostname, int portnumber) {
    	return startGetMethodToFile(hostname, portnumber, null);
    }
    
    /**
     * starts a POST request to file<br>
     * @param hostname assigns the url of request
     * @param postContent data for request
     * @param outFile assigns the output file
     * @return method ID
     */
	public final long startPostMethodToFile(String hostname, int portnumber, PostContentBuilder postContent, File outFile) {
		long methodIndex = -1;
		int error = 0;
		RequestInfo request = null;
		try {
			request = RequestInfo.createPostRequest(mTimeout, hostname, portnumber, postContent, outFile);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    	if (null != request) {
	    	methodIndex = request.getMethodIndex();
			request.setHeader(mHeaderContent);
			mRequestQueue.addRequest(request);
    	}

		return methodIndex;
	}

    /**
     * starts a POST request<br>
     * @param hostname assigns the url of request
     * @param postContent data for request
     * @return method ID
     */
	public final long startPostMethod(String hostname, int portnumber, PostContentBuilder postContent) {
		return startPostMethodToFile(hostname, portnumber, postContent, null);
    }

	/**
	 * Initializes and Executes Request
	 * @return the response for request.
	 */
    final HttpResponse startRequest(RequestInfo request) {
		// check request 
		if(request == null) {
			return null;
		}
		// reset timeout
		int expireTime = (int)request.expireMillis();
		// The request's own params sit over the client's, so workers do not share these values.
		HttpParams params = request.getRequest().getParams();
		params.setParameter("http.connect.timeout", expireTime);
		// load proxy setting
		sProxyConfig.setHttpParamForProxyIfNecessary(params);
		try {
			sProxyConfig.setCredentialsIfNecessary(mHttpClient.getCredentialsProvider());
		} catch (InvalidCredentialsException e1) {
			e1.printStackTrace();
		} catch (AuthenticationException e1) {
			e1.printStackTrace();
		}
		
		// get method information
		HttpRequestBase method = request.getRequest();
		HttpContext localContext = new BasicHttpContext();
		// Without cookies a request gets an empty store of its own, so it sends and keeps none.
		localContext.setAttribute(ClientContext.COOKIE_STORE, mUseCookie ? mMyCookieStore : new BasicCookieStore());
		
		HttpResponse response = null;
		
		if(method == null)
			Log.i("startRequest", "method is null");
		if(localContext==null)
			Log.i("startRequest", "context is null");
		
		// send request
		int error = 0;
		try {
			response = mHttpClient.execute(method, localContext);
			int status = response.getStatusLine().getStatusCode();
			// Automatic redirects are disabled in setHttpClient, so a single redirect hop is
			// followed here by hand. A second redirect response is returned as is. If the Location
			// header is absent, the resulting NullPointerException is caught below as
			// ERROR_EXECUTE_EXCEPTION.
			if (status == HttpStatus.SC_MOVED_PERMANENTLY ||
				status == HttpStatus.SC_MOVED_TEMPORARILY ||
				status == HttpStatus.SC_SEE_OTHER ||
				status == HttpStatus.SC_TEMPORARY_REDIRECT) {
				
				String newUrl = response.getLastHeader("Location").getValue();
				
				Log.i(TAG, "CCPHttpClient redirect new url = " + newUrl);
				
				// A relative Location is taken against the request's URI; the redirect response is
				// consumed first so that it gives its pooled connection back.
				URI uri = method.getURI().resolve(new URI(newUrl));
				EntityUtils.consume(response.getEntity());
			    method.setURI(uri);
			    
				response = mHttpClient.execute(method, localContext);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_CLIENT_PROTOCOL;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_SOCKETIMEOUT;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_UNKNOWNHOST;
		} catch (IOException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_IOEXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_EXCEPTION;
		} finally {
			if(0 == error && null == response)
				error = ERROR_EXECUTE_NORESPONSE;
			if(0 != error) {
				callbackErrorOrCancel(request, response, error);
				return null;
			}
		}
		
		//task aborted
		if(method.isAborted()) {
			callbackErrorOrCancel(request, response, ERROR_USER_ABORTED);
			return null;
		}
		
		return response;
    }

    final HttpResponse handleResponseBodyToFile(RequestInfo request, HttpResponse response, InputStream is, FileOutputStream ofs) {
    	HttpEntity entity = response.getEntity();
		long sourceContentLength = entity.getContentLength();
		String contentType = (entity.getContentType() == null) ? null : entity.getContentType().getValue();

		HttpRequestBase method = request.getRequest();
		int error = 0;
		
		byte[] input = new byte[MAX_BUFFER];
		int byte_input = 0;
		int reportByte = 0;
		int allByte = 0;
    	// Exceptions thrown inside this loop are caught and recorded, but the finally block
    	// returns before the method reaches its last line. The early return for an abort leaves
    	// error set to ERROR_USER_ABORTED. The finally block then sees that error, reports it and
    	// returns null, replacing the response return here.
    	try {
			while((byte_input = is.read(input)) != -1) {
				//TASK REQUEST ABORT CHECK
				if(method.isAborted()) {
					error = ERROR_USER_ABORTED;
					return response;
				}

				//write buffer.
				ofs.write(input, 0, byte_input);
				reportByte += byte_input;
				allByte += byte_input;
				// Progress is reported after at least 100 KB has accumulated, and the counter then
				// resets. For example, reads of 40 KB report at 120 KB, 240 KB and so on. A final
				// partial chunk is never reported here. onProgress receives the size of the last
				// read, not the size of the reported span.
				if (reportByte>=REPORT_LIMIT) {
					reportByte = 0;
					mHttpcb.onProgress(this, request, sourceContentLength, byte_input, allByte);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_CLIENT_PROTOCOL;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_SOCKETIMEOUT;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_UNKNOWNHOST;
		} catch (IOException e) {
			e.printStackTrace();
			error = ERROR_RESPONSE_IOEXCEPTION;
		} finally {
			try {
				ofs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			//return response...
			response.setEntity(new FileEntity(request.mOutputFile, contentType));
			if(0 != error) {
				// frees the connection of a body that was not read to its end
				method.abort();
				callbackErrorOrCancel(request, response, error);
				return null;
			}
		}
		return response;
    }

    final HttpResponse handleResponseBodyBuffered(RequestInfo request, HttpResponse response, InputStream is) {
		//task response body to buffer.
		HttpEntity entity = response.getEntity();
		long sourceContentLength = entity.getContentLength();
		HttpRequestBase method = request.getRequest();

		int error = 0;
		int reportByte = 0;
		int allByte = 0;

		int instreamLimit = INITIAL_ENTITY_BUFFER_SIZE;
		// The buffer is sized to the declared length only when that length is positive and at most
		// 8 KB. An unknown length of -1, a zero length or a larger length starts at 8 KB, and the
		// buffer grows as data is appended.
		if (sourceContentLength>0 && sourceContentLength<=INITIAL_ENTITY_BUFFER_SIZE)
			instreamLimit = (int)sourceContentLength;
		ByteArrayBuffer instreamBuffer = new ByteArrayBuffer(instreamLimit);
		
		try {
			byte[] input = new byte[MAX_BUFFER];
			int length = -1;

			while((length = is.read(input)) != -1) {

				// An abort is reported the same way as a read error. Because the finally block
				// sees the error, it returns null and no entity is attached.
				if(method.isAborted()) {
					error = ERROR_USER_ABORTED;
					return response;
				}

				allByte+=length;
				reportByte+=length;
				
				instreamBuffer.append(input, 0, length);
				
				// error if the size of Response-Body is over MAX_ENTITY_BUFFER_SIZE.
				if(allByte>MAX_ENTITY_BUFFER_SIZE) {
					error = ERROR_RESPONSE_OVER_LIMIT; 
					return response;
				}
				
				//TASK Report  Progress
				if(reportByte>REPORT_LIMIT) {
					reportByte = 0;
					mHttpcb.onProgress(this, request, sourceContentLength, length, allByte);
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_CLIENT_PROTOCOL;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_SOCKETIMEOUT;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			error = ERROR_EXECUTE_UNKNOWNHOST;
		} catch (IOException e) {
			e.printStackTrace();
			error = ERROR_RESPONSE_IOEXCEPTION;
		} finally {
			//give the buffer to response and return.
			if(0 !=error) {
				// frees the connection of a body that was not read to its end
				method.abort();
				callbackErrorOrCancel(request, response, error);
				return null;
			}
			
			response.setEntity(new ByteArrayEntity(instreamBuffer.toByteArray()));
		}
		return response;
    }

    /**
     * process a request.
     * @param request to process
     */
    final void processRequest(RequestInfo request) {
    	HttpResponse response = null;
    	int error = 0;
		// HTTP Request sending and Response receiving
    	response = startRequest(request);
		if (response == null) {
			return;
		}
        HttpEntity entity = response.getEntity();
		// A response without a body (204, 304) is handled as an empty one.
		if (entity == null) {
			entity = new ByteArrayEntity(new byte[0]);
			response.setEntity(entity);
		}
		
		//get the stream handle
		InputStream is = null;
		try {
			is = entity.getContent();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			error = ERROR_RESPONSE_ILLEGALSTATE;
		} catch (IOException e1) {
			e1.printStackTrace();
			error = ERROR_RESPONSE_IOEXCEPTION;
		} finally {
			if(0!=error) {
				callbackErrorOrCancel(request, response, error);
				return;
			}
		}
		if (is == null) {
			callbackErrorOrCancel(request, response, ERROR_RESPONSE_NOSTREAM);
			return;
		}

    	if(null != request.mOutputFile) {
    		// output to file
	        FileOutputStream ofs = null;
			try {
				request.mOutputFile.createNewFile();
				ofs = new FileOutputStream(request.mOutputFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				error = ERROR_FILE_NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = ERROR_FILE_IOEXCEPTION;
			} finally {
				if (0 == error && null == ofs)
					error = ERROR_FILE_NOT_FOUND;
				if( 0 != error) {
					request.getRequest().abort();
					callbackErrorOrCancel(request, response, error);
					return;
				}
			}
	        response = handleResponseBodyToFile(request, response, is, ofs);
    	} else {
    		// output to buffer
	        response = handleResponseBodyBuffered(request, response, is);
    	}

        // callback
		if (response != null) {
			//TASK GET HTTP RESULT CODE.
			StatusLine statusLine = response.getStatusLine();
			// Status classes are found by integer division. For example, 404/100 is 4 and 503/100
			// is 5. Any other status, including 3xx left after one redirect, is reported as
			// completed.
			if (statusLine==null) {
				callbackErrorOrCancel(request, response, ERROR_RESPONSE_NOSTATUSLINE);
			} else if (statusLine.getStatusCode()/ONEHUNDRED == RESPONSE_4XX) {
				if (statusLine.getStatusCode() == NEED_PROXY_AUTH ) {
					Log.i(TAG,"Http Error 407 Proxy Authentication Required");
				}
				callbackErrorOrCancel(request, response, ERROR_RESPONSE_4XX);
			} else if (statusLine.getStatusCode()/ONEHUNDRED == RESPONSE_5XX) {
				callbackErrorOrCancel(request, response, ERROR_RESPONSE_5XX);
			} else {
				mHttpcb.onCompleted(this, request, response);
			}
		}
    }
    
    /**
     * cancel a request by methodId
     * @param methodId
     */
	public final void cancelRequestbyId(long methodId) {
		if (mRequestQueue.removeMatched(methodId)) {
			// do nothing if removed from queue
		} else {
			// processing request
			for (int i = 0; i < mWorkerThreads.length; ++i) {
				mWorkerThreads[i].cancelThreadIfMatched(methodId);
			}
		}
	}
	
	/**
	 * cancel all requests
	 */
	public final void cancelRequest() {
		Log.i(TAG, "cancelRequest");
		// cancel all waiting request in queue
		mRequestQueue.removeAll();
		// cancel all request being processed
		for (int i = 0; i < mWorkerThreads.length; ++i) {
			mWorkerThreads[i].cancelThread();
		}
	}
	
	/**
	 * shutdowns client<br>
	 */
	public final void disconnect() {
		mStopWorkerThread = true;
		// cancel all waiting request in queue
		mRequestQueue.removeAll();
		// shutdown connection manager
		if (mEnableDisconnect) {
			mHttpClient.getConnectionManager().shutdown();
			Log.d(TAG, "CCPHttpClient has been shutdown by user command.");
			mEnableDisconnect = false;
		}
		// stop worker threads
		for (int i = 0; i < mWorkerThreads.length; ++i) {
			mWorkerThreads[i].cancelThread();
		}
		mCleanerThread.interrupt();
	}
}
