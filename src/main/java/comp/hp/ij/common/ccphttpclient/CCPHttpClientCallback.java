package comp.hp.ij.common.ccphttpclient;

import org.apache.http.HttpResponse;

/**
 * callback function<br>
 * By calling user's callback function, the network client reports the event which it got.<br><br>
 * Note: this class is an interface.
 *
 */
public interface CCPHttpClientCallback
{
	/**************************
	 * <p>
	 * This function is invoked when task completed.<br>
	 * @param request return request information when task completed
	 * @param response return response information when task completed
	 ***********************/
	public abstract void onCompleted(
		CCPHttpClient client,
		RequestInfo request,
		HttpResponse response);

	/**************************
	 * <p>
	 * This function is invoked when progress update is required..<br>
	 * @param sourceContentLength : length of source content
	 * @param readByte : byte read
	 * @param allByte : byte read(all)
	 ***********************/
	public abstract void onProgress(
		CCPHttpClient client,
		RequestInfo request,
		long sourceContentLength, 
		long readByte,
		long allByte);

	/**************************
	 * <p>
	 * This function is invoked when task is error or cancelled.<br>
	 * @param response (nullable) return response information when task error or cancelled
	 * @param error error ID
	 ***********************/
	public abstract void onError(
		RequestInfo request,
		HttpResponse response,
		int error);

}
