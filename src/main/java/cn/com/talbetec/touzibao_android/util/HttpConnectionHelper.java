/*
 * Builds Apache HttpClient GET and POST requests and runs them through the HttpClient that
 * DataService hands out. A caller gets a request object, may adjust it, then passes it to execute.
 * One helper is created lazily by getInstance and shared, and it holds no state of its own.
 */
package cn.com.talbetec.touzibao_android.util;

import cn.com.talbetec.touzibao.services.DataService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

// 联网请求，与 DataService 使用同样的连接设置
public class HttpConnectionHelper {

	private static HttpConnectionHelper mHttpConnectionHelper = null;

	public static HttpConnectionHelper getInstance() {
		if (mHttpConnectionHelper == null)
			mHttpConnectionHelper = new HttpConnectionHelper();
		return mHttpConnectionHelper;
	}

	public HttpGet obtainHttpGetRequest(String url, List<NameValuePair> params) {
		return new HttpGet(url);
	}

	public HttpPost obtainHttpPostRequest(String url, List<NameValuePair> params) {
		HttpPost httpPost = new HttpPost(url);
		try {
			// Params go out as an application/x-www-form-urlencoded body in UTF-8; if that
			// encoding were refused, the stack trace is printed and the POST is returned without a
			// body.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return httpPost;
	}

	public HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
		// Delegates to DataService's client rather than making one, so both use the same
		// connection settings; protocol and I/O errors reach the caller.
		return DataService.getHttpClientInstance().execute(request);
	}
}
