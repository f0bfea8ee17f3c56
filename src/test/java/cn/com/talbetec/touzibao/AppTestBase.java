/*
 * Shared Robolectric fixture for the app's tests. A test adds users, issues and other records to
 * data, calls startServer to write them out and serve them, then drives activities and the
 * DataService by hand. Helpers idle the main looper, poll for work done on real threads, run the
 * next started service or activity, switch tabs and fake pull-down gestures.
 */
package cn.com.talbetec.touzibao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import cn.com.talbetec.touzibao.homepage.HomePageActivity;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.services.DataService;
import cn.com.talbetec.touzibao_android.activity.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stub.ApiServer;

/**
 * Starts the API stand-in on 127.0.0.1 with the data a test made, points the proxy setting at it,
 * and gives the app a fresh database for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The JSON the ApiServer serves, built up per test; JUnit makes a new instance for each test,
	 * so it starts empty every time.
	 */
	protected JsonObject data = new JsonObject();
	protected ApiServer server;
	protected Context context;

	@Before
	public void resetApp() {
		context = RuntimeEnvironment.getApplication();
		// Clearing both static singletons makes the next access open a new database instead of one
		// left by the previous test.
		ReflectionHelpers.setStaticField(DatabaseManager.class, "mDatabaseOpenHelper", null);
		ReflectionHelpers.setStaticField(cn.com.talbetec.touzibao_android.database.DatabaseManager.class, "mDatabaseManager", null);
		// Default terms and empty top-level arrays give every endpoint data even when a test adds
		// none; the service term text here is what the terms test expects in its WebView.
		JsonObject terms = new JsonObject();
		terms.addProperty("signup_term", "<p>会员隐私保护条款</p>");
		terms.addProperty("service_term", "<p>投资宝服务条款</p>");
		data.add("terms", terms);
		for (String list : new String[] { "users", "touzibaos", "lives", "push_messages" }) {
			data.add(list, new JsonArray());
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	protected void startServer() throws Exception {
		// The data is written to the file now, so records added after this call do not reach the
		// server.
		File file = File.createTempFile("api", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		// Port 0 leaves the port choice to the server, and getPort reports the one in use.
		server = new ApiServer(0, file);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	protected void addUser(String nickname, String email, String password) {
		JsonObject u = new JsonObject();
		u.addProperty("nickname", nickname);
		u.addProperty("email", email);
		u.addProperty("password", password);
		data.getAsJsonArray("users").add(u);
	}

	/** An issue daysAgo days before today, with sections of the given titles (ids id*10+1...). */
	protected void addIssue(long id, int daysAgo, String... titles) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
		JsonObject issue = new JsonObject();
		issue.addProperty("id", id);
		// Same format as tIndex, so tIndex(daysAgo) matches this issue's t_index as long as the
		// date does not change between the calls.
		issue.addProperty("t_index", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		issue.addProperty("created_at", cal.getTimeInMillis());
		issue.addProperty("updated_at", cal.getTimeInMillis());
		JsonArray sections = new JsonArray();
		for (int i = 0; i < titles.length; i++) {
			JsonObject s = new JsonObject();
			// E.g. addIssue(2, 1, A, B) gives section 21 with pos 2 and section 22 with pos 1, so
			// the last title gets the lowest pos.
			s.addProperty("id", id * 10 + i + 1);
			s.addProperty("title", titles[i]);
			s.addProperty("content", "<p>" + titles[i] + " " + id + "</p>");
			s.addProperty("pos", titles.length - i);
			sections.add(s);
		}
		issue.add("sections", sections);
		data.getAsJsonArray("touzibaos").add(issue);
	}

	protected static String tIndex(int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	protected void setOffline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	protected static void idle() {
		// Runs the tasks queued on the main looper, such as posted UI updates and broadcast
		// delivery.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work on real threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// A ten-second limit polled every 20 ms; each poll idles first so results posted to the
		// main thread are visible to the condition.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, so a timeout ends the loop here.
				fail("timed out");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/** Runs the DataService intent that the app started last; its broadcast is then delivered. */
	protected static void runDataService() {
		runDataService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** Runs the real DataService on this intent and delivers its broadcast. */
	protected static void runDataService(Intent intent) {
		// Creates the service and starts it once, with flags 0 and start id 1.
		ServiceController<DataService> c = Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1);
		// The work runs on the service's own looper, read from its mServiceLooper field; idling
		// that first and the main looper second matters, because the broadcast it sends is
		// delivered only on the main looper.
		shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
		idle();
	}

	protected static View tabView(HomePageActivity home, int tab) {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// Idling lets the tab change commit its fragment before its view is looked up.
		idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
	}

	/** Pulls the issues list down and runs the refresh it starts, until the rows show. */
	protected static ListView refreshIssues(HomePageActivity home, final int rows) throws Exception {
		final ListView list = (ListView) tabView(home, 0).findViewById(R.id.refreshable_listView);
		pullDown(list);
		runDataService();
		// The list counts one row more than rows, the entry at position 0 ahead of the first week
		// header; e.g. refreshIssues(home, 3 + 2) waits for a count of 6.
		waitUntil(() -> list.getCount() == rows + 1);
		return list;
	}

	/** The pull-down gesture from the top of a list. */
	protected static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		// A press near the top, two moves down to y 600 over 40 ms and a release there make a
		// 590-pixel drag, which the tests rely on to start a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** The activity that the given one started last, created and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checks the started intent's target before building it, so a wrong screen fails here with
		// a clear message.
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the started intent gives the new activity its extras; setup runs it
		// through create, start and resume.
		T next = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return next;
	}
}
