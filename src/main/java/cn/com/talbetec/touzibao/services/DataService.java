/*
 * Handles sign-in, sign-up and fetching of the latest issues, one intent at a time, on a
 * background thread. A fetch sends a GET carrying the stored token; sign-in and sign-up send a
 * UTF-8 form POST built from the intent's extras. Each request runs on a fresh HTTP client. On
 * status 200 the reply is stored as the account or as issues and sections. Once the operation name
 * has parsed, every outcome, including no network, ends in one broadcast, which is how callers
 * learn the result.
 */
package cn.com.talbetec.touzibao.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import cn.com.talbetec.touzibao.models.Account;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.Section;
import cn.com.talbetec.touzibao.models.Server;
import cn.com.talbetec.touzibao.models.TouZiBao;
import cn.com.talbetec.touzibao.models.gson.GsonAccount;
import cn.com.talbetec.touzibao.models.gson.GsonSection;
import cn.com.talbetec.touzibao.models.gson.GsonTouZiBao;
import cn.com.talbetec.touzibao.models.gson.GsonTouZiBaos;
import cn.com.talbetec.touzibao.utils.Tool;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Runs one Operation per intent (extra "action") and answers with a broadcast whose action is the
 * Operation name, with extras "code" (a Result name) and "message".
 */
public class DataService extends IntentService {

	/**
	 * The names travel in the "action" extra and come back as the broadcast action, so renaming
	 * one changes what receivers must listen for.
	 */
	public enum Operation {
		USER_SIGN_IN, USER_SIGN_UP, GET_TOUZIBAO_LATEST
	}

	public enum Result {
		OK, ERROR, LOGIN_DIFFERENT_PLACES
	}

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 15000;

	public DataService() {
		super("DataService");
	}

	/**
	 * Returns a new client on every call. The platform's default proxy selector picks the route.
	 */
	public static HttpClient getHttpClientInstance() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		DefaultHttpClient client = new DefaultHttpClient(params);
		// 使用系统代理设置
		client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		return client;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// valueOf throws when the extra is missing or unknown, so in that case no broadcast is
		// sent.
		Operation op = Operation.valueOf(intent.getStringExtra("action"));
		// Starts as ERROR with an empty message. Only a saved 200 reply or a 401 on the fetch
		// changes the result.
		Result result = Result.ERROR;
		String message = "";
		// Without a connection no request is made, and the broadcast carries ERROR with this
		// message.
		if (!Tool.isConnect(this)) {
			message = "network disconnected";
		} else {
			try {
				HttpUriRequest request;
				if (op == Operation.GET_TOUZIBAO_LATEST) {
					request = new HttpGet(Server.makeTouZiBaoLatestURL(Account.getAccessToken(this)));
				} else {
					List<NameValuePair> form = new ArrayList<NameValuePair>();
					// Sign-in posts two fields and sign-up five; each value is read from the
					// intent extra of the same name.
					String[] fields = op == Operation.USER_SIGN_IN ? new String[] { "nickname", "password" }
							: new String[] { "email", "nickname", "phone_no", "password", "password_confirmation" };
					for (String field : fields) {
						form.add(new BasicNameValuePair(field, intent.getStringExtra(field)));
					}
					HttpPost post = new HttpPost(op == Operation.USER_SIGN_IN ? Server.makeUserSignInURL() : Server.makeUserSignUpURL());
					post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
					request = post;
				}
				HttpResponse httpResponse = getHttpClientInstance().execute(request);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// The body is read before the status is checked, because both the success path and
				// the error path parse it.
				String respStr = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				if (statusCode == 200) {
					if (op == Operation.GET_TOUZIBAO_LATEST) {
						saveTouZiBaos(new Gson().fromJson(respStr, GsonTouZiBaos.class));
					} else {
						Account.setAccount(this, new Gson().fromJson(respStr, GsonAccount.class));
					}
					// Set only after the data is saved, so a parse or database failure drops into
					// the catch blocks and reports ERROR.
					result = Result.OK;
				} else if (statusCode == 401 && op == Operation.GET_TOUZIBAO_LATEST) {
					// 帐号已在其他地方登录
					result = Result.LOGIN_DIFFERENT_PLACES;
				} else {
					// 登录时为错误文字，注册时为各字段错误的 JSON 对象
					message = new JSONObject(respStr).get("error").toString();
				}
			} catch (SocketTimeoutException e) {
				// Both kinds of timeout report the same message.
				message = "timeout";
			} catch (ConnectTimeoutException e) {
				message = "timeout";
			} catch (Exception e) {
				e.printStackTrace();
				// String.valueOf turns a null exception message into the text "null".
				message = String.valueOf(e.getMessage());
			}
		}
		Log.d(getClass().getName(), op + " " + result + " " + message);
		// For example, a successful sign-in broadcasts action USER_SIGN_IN with code OK.
		Intent answer = new Intent(op.toString());
		answer.putExtra("code", result.toString());
		answer.putExtra("message", message);
		sendBroadcast(answer);
	}

	/**
	 * Saves the token only when the reply carries a non-empty one. It then creates or updates each
	 * issue and its sections by server id, so fetching the same issue again overwrites its rows
	 * instead of duplicating them.
	 */
	private void saveTouZiBaos(GsonTouZiBaos gTouZiBaos) throws Exception {
		if (gTouZiBaos.access_token != null && gTouZiBaos.access_token.length() > 0) {
			Account.setAccessToken(this, gTouZiBaos.access_token);
		}
		Dao<TouZiBao, Long> touZiBaoDao = DatabaseManager.get_Dao(this, TouZiBao.class);
		Dao<Section, Long> sectionDao = DatabaseManager.get_Dao(this, Section.class);
		for (GsonTouZiBao gTouZiBao : gTouZiBaos.touzibaos) {
			TouZiBao touZiBao = new TouZiBao();
			touZiBao.server_id = gTouZiBao.id;
			touZiBao.t_index = gTouZiBao.t_index;
			touZiBaoDao.createOrUpdate(touZiBao);
			for (GsonSection gSection : gTouZiBao.sections) {
				Section section = new Section();
				section.server_id = gSection.id;
				// Links each section to the issue saved just above, so that issue's eager
				// collection finds it.
				section.touzibao = touZiBao;
				section.title = gSection.title;
				section.content = gSection.content;
				section.pos = gSection.pos;
				sectionDao.createOrUpdate(section);
			}
		}
		// Stamped only after every row has been written; any exception thrown earlier leaves the
		// previous time in place.
		Tool.setUserLatestUpdateTouZiBaoTime(this, System.currentTimeMillis());
	}
}
