package comp.hp.ij.common.ccphttpclient.example;

import comp.hp.ij.common.ccphttpclient.CCPHttpClient;
import comp.hp.ij.common.ccphttpclient.CCPHttpClientCallback;
import comp.hp.ij.common.ccphttpclient.RequestInfo;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric as the Android host (see README.md):
 * -Durl=URL gets the URL into memory, with -Dfile=PATH into that file, and with -Dpost=TEXT
 * posts TEXT to it instead. Prints the status line and the body, or the error code.
 */
@RunWith(RobolectricTestRunner.class)
public class CCPHttpClientExample {

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url");
		String fileName = System.getProperty("file");
		String post = System.getProperty("post");
		if (url == null) {
			throw new IllegalArgumentException("give the URL with -Durl=");
		}
		File file = (fileName == null) ? null : new File(fileName);
		CountDownLatch done = new CountDownLatch(1);

		CCPHttpClient client = new CCPHttpClient();
		client.initRequest(new CCPHttpClientCallback() {
			@Override
			public void onCompleted(CCPHttpClient client, RequestInfo request, HttpResponse response) {
				System.out.println(response.getStatusLine());
				try {
					if (file != null) {
						System.out.println(file + ": " + file.length() + " bytes");
					} else {
						System.out.println(EntityUtils.toString(response.getEntity(), "UTF-8"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				done.countDown();
			}

			@Override
			public void onProgress(CCPHttpClient client, RequestInfo request,
					long sourceContentLength, long readByte, long allByte) {
				System.out.println(allByte + " bytes so far");
			}

			@Override
			public void onError(RequestInfo request, HttpResponse response, int error) {
				System.out.println((response == null ? "" : response.getStatusLine() + "\n")
						+ "error " + error);
				done.countDown();
			}
		}, 1, 30);

		long id;
		if (post != null) {
			CCPHttpClient.PostContentBuilder body = client.new PostContentBuilder();
			body.setPostContent(post);
			id = client.startPostMethodToFile(url, 0, body, file);
		} else {
			id = client.startGetMethodToFile(url, 0, file);
		}
		if (id < 0) {
			System.out.println("not a URL: " + url);
		} else {
			done.await();
		}
		client.disconnect();
	}
}
