/*
 * Runs the app's screens and fragments under Robolectric against the test server and a local
 * database. It covers sign-in and registration, the locked and open issue screens, the section
 * reader with its font and theme settings, and the column, periodical and collect lists. Tests
 * seed users and issues through the base class, or store issues directly with DatabaseManager.
 * Screens are started through start or host, which idle so that queued work runs, and waitUntil
 * polls for results that arrive later. Account state and reader settings are read back from the
 * touzibao shared preferences.
 */
package cn.com.talbetec.touzibao_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talbetec.touzibao.AppTestBase;
import cn.com.talbetec.touzibao_android.activity.ColumnIssueActivity;
import cn.com.talbetec.touzibao_android.activity.LoginActivity;
import cn.com.talbetec.touzibao_android.activity.RegisterActivity;
import cn.com.talbetec.touzibao_android.activity.TermsActivity;
import cn.com.talbetec.touzibao_android.activity.TouzibaoContentActivity;
import cn.com.talbetec.touzibao_android.activity.TouzibaoIssueActivity;
import cn.com.talbetec.touzibao_android.activity.TouzibaoLockedIssueActivity;
import cn.com.talbetec.touzibao_android.database.DatabaseManager;
import cn.com.talbetec.touzibao_android.fragment.CollectFragment;
import cn.com.talbetec.touzibao_android.fragment.ColumnFragment;
import cn.com.talbetec.touzibao_android.fragment.PeriodicalFragment;
import cn.com.talbetec.touzibao_android.model.Section;
import cn.com.talbetec.touzibao_android.model.Touzibao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OlderVersionTest extends AppTestBase {

	/**
	 * The tests read nickname, is_valid, access_token, fontSize and theme from this preferences
	 * file, which the app writes.
	 */
	private SharedPreferences sp() {
		return context.getSharedPreferences("touzibao", Context.MODE_PRIVATE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setup creates, starts and resumes the activity, and the idle after it lets work posted
	 * during start-up run before the test looks at any view.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private LoginActivity signIn(String nickname, String password) throws Exception {
		// Fills the form and submits it without waiting for a result, so callers then wait for a
		// toast, for isFinishing or for the stored token.
		final LoginActivity login = start(LoginActivity.class, new Intent(context, LoginActivity.class));
		((EditText) login.findViewById(R.id.login_nickname)).setText(nickname);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_commit).performClick();
		return login;
	}

	/** Stores an issue and its sections through the older version's DatabaseManager. */
	private Touzibao store(long serverId, String tIndex, String... titles) throws Exception {
		DatabaseManager db = DatabaseManager.getInstance(context);
		Touzibao touzibao = new Touzibao();
		touzibao.server_id = serverId;
		touzibao.t_index = tIndex;
		// The sections below link to the issue that addTouzibao returns, not to the object built
		// above.
		touzibao = db.addTouzibao(touzibao);
		for (int i = 0; i < titles.length; i++) {
			Section section = new Section();
			section.touzibao = touzibao;
			// Ids follow serverId * 10 + position + 1, so issue 1 gets sections 11 and 12 and
			// issue 2 gets 21 and 22. Later tests open and collect sections by these ids.
			section.server_id = serverId * 10 + i + 1;
			section.title = titles[i];
			section.content = "<html><body>" + titles[i] + " " + tIndex + "</body></html>";
			section.pos = i;
			db.addSection(section);
		}
		return touzibao;
	}

	/** Hosts the fragment in a plain FragmentActivity. */
	private static FragmentActivity host(Fragment fragment) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// android.R.id.content is the activity's root container, so the fragment's views can be
		// found through the returned activity's findViewById.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		idle();
		return activity;
	}

	@Test
	public void loginStoresTheAccountAndEndsOkOrShowsThe401Text() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		startServer();
		signIn("reader", "wrong-password");
		// A wrong password is answered with the 401 text, which the screen shows as a toast.
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		// An e-mail address works as the sign-in name, and the stored nickname is the account's
		// own nickname, not the typed text.
		final LoginActivity login = signIn("reader@example.com", "secret1");
		waitUntil(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("reader", sp().getString("nickname", null));
		// The account has not been made paid here, so the stored plan flag is false.
		assertFalse(sp().getBoolean("is_valid", true));
		assertTrue(sp().getString("access_token", "").length() > 0);
		login.findViewById(R.id.login_register).performClick();
		// Robolectric records the intent instead of launching the screen, so the next started
		// activity can be checked by class name.
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerShowsTheServersFieldErrors() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		startServer();
		RegisterActivity register = start(RegisterActivity.class, new Intent(context, RegisterActivity.class));
		((EditText) register.findViewById(R.id.register_email)).setText("reader@example.com");
		((EditText) register.findViewById(R.id.register_nickname)).setText("reader");
		((EditText) register.findViewById(R.id.register_password)).setText("secret2");
		((EditText) register.findViewById(R.id.register_password_confirmation)).setText("secret2");
		register.findViewById(R.id.register_submit).performClick();
		// Both field errors come back in one reply and are shown as one toast, joined by a
		// newline, with the e-mail error first.
		waitUntil(() -> "邮箱已被注册\n昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));

		register.findViewById(R.id.register_term).performClick();
		Intent termsIntent = shadowOf(register).getNextStartedActivity();
		// term_type 0 picks the privacy terms, whose title TermsActivity then shows.
		assertEquals(0, termsIntent.getIntExtra("term_type", -1));
		TermsActivity terms = start(TermsActivity.class, termsIntent);
		assertEquals("每经会员隐私保护条款", text(terms, R.id.fragment_title));
	}

	@Test
	public void theLockedIssueOpensAfterASignInWithAPaidAccountOnly() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		startServer();
		// request true is checked later, on the issue screen that the locked screen opens for a
		// paid account.
		Intent intent = new Intent(context, TouzibaoLockedIssueActivity.class).putExtra("title", tIndex(0)).putExtra("position", 1).putExtra("request", true);
		TouzibaoLockedIssueActivity locked = start(TouzibaoLockedIssueActivity.class, intent);
		assertEquals(tIndex(0), text(locked, R.id.t_index_title));
		locked.findViewById(R.id.login_Button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
		final LoginActivity unpaid = signIn("reader", "secret1");
		waitUntil(() -> unpaid.isFinishing());
		// Robolectric does not deliver the login screen's result by itself, so the test hands
		// RESULT_OK back to the locked screen. The sign-in itself ran through a separately started
		// LoginActivity.
		shadowOf(locked).receiveResult(new Intent(locked, LoginActivity.class), Activity.RESULT_OK, null);
		// For an unpaid account, no screen is opened and the locked screen stays, now naming the
		// signed-in user in its description.
		assertNull(shadowOf(locked).getNextStartedActivity());
		assertTrue(text(locked, R.id.issue_description).contains("reader"));

		server.setPaid("reader", true);
		locked = start(TouzibaoLockedIssueActivity.class, intent);
		// This click records a new login request on the new locked screen, and receiveResult below
		// answers that request.
		locked.findViewById(R.id.login_Button).performClick();
		final LoginActivity paid = signIn("reader", "secret1");
		waitUntil(() -> paid.isFinishing());
		shadowOf(locked).receiveResult(new Intent(locked, LoginActivity.class), Activity.RESULT_OK, null);
		Intent opened = shadowOf(locked).getNextStartedActivity();
		// Only with a paid account does the locked screen open the issue screen, passing request
		// on.
		assertEquals(TouzibaoIssueActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("request", false));
	}

	@Test
	public void theIssueScreenStoresAndListsTodaysSectionsOrAsksToSignInAgain() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		addIssue(5, 0, "市场要闻", "公司动态");
		startServer();
		signIn("reader", "secret1");
		waitUntil(() -> sp().getString("access_token", "").length() > 0);

		Intent intent = new Intent(context, TouzibaoIssueActivity.class).putExtra("position", 1).putExtra("title", tIndex(0)).putExtra("request", true);
		start(TouzibaoIssueActivity.class, intent);
		// the screen's own progress dialog shows first; its request thread answers with the re-login dialog
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// ProgressDialog is itself an AlertDialog, which is why the wait above has to exclude it
		// before the message is read.
		assertEquals("您的帐号已在其他地方登录，请重新登录。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		server.setPaid("reader", true);
		// With display_dialog set, the screen shows a notice dialog at once. Its message is
		// checked while the section request runs.
		TouzibaoIssueActivity issue = start(TouzibaoIssueActivity.class, intent.putExtra("display_dialog", true));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("未付费"));
		final ListView list = (ListView) issue.findViewById(R.id.issue_listView);
		waitUntil(() -> list.getCount() == 2);
		assertEquals("公司动态", ((TextView) list.getAdapter().getView(0, null, list)).getText());
		// Besides being listed, both sections were written to the database under issue id 1.
		assertEquals(2, DatabaseManager.getInstance(context).getSectionSet(1).size());
	}

	@Test
	public void aMalformedIssueReplyEndsTheIssueScreensWait() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		addIssue(5, 0, "市场要闻");
		// The first issue's sections become a plain string, so the reply cannot be read as a list
		// of sections.
		data.getAsJsonArray("touzibaos").get(0).getAsJsonObject().addProperty("sections", "?");
		startServer();
		server.setPaid("reader", true);
		signIn("reader", "secret1");
		waitUntil(() -> sp().getString("access_token", "").length() > 0);

		start(TouzibaoIssueActivity.class, new Intent(context, TouzibaoIssueActivity.class).putExtra("position", 1).putExtra("title", tIndex(0)).putExtra("request", true));
		// The dialog showing right after start is the screen's wait dialog. The test passes once
		// that dialog closes, even though the reply could not be used.
		final Dialog wait = ShadowDialog.getLatestDialog();
		waitUntil(() -> !wait.isShowing());
	}

	@Test
	public void theReaderPagesCollectsAndKeepsTheChosenFontSizeAndTheme() throws Exception {
		store(1, "2026-12-10", "市场要闻", "公司动态");
		// id_list holds the ids of the two sections that store created for issue 1, and position 0
		// opens the first of them.
		Intent intent = new Intent(context, TouzibaoContentActivity.class).putExtra("position", 0).putExtra("id_list", new long[] { 11, 12 });
		TouzibaoContentActivity reader = start(TouzibaoContentActivity.class, intent);
		WebView webView = (WebView) reader.findViewById(R.id.content_webView);
		// On the first section the previous button is disabled. After one next, the last section
		// is showing and next is disabled too.
		assertFalse(reader.findViewById(R.id.content_pre).isEnabled());
		reader.findViewById(R.id.content_next).performClick();
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("公司动态"));
		assertFalse(reader.findViewById(R.id.content_next).isEnabled());

		reader.findViewById(R.id.content_collect).performClick();
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		assertTrue(DatabaseManager.getInstance(context).getSection(12).is_collect);

		reader.findViewById(R.id.content_font).performClick();
		// One dialog offers both settings. Item 3 sets fontSize 2 and item 6 sets theme 1, as the
		// asserts below show.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		reader.findViewById(R.id.content_font).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(6);
		assertEquals(2, sp().getInt("fontSize", 1));
		assertEquals(1, sp().getInt("theme", 0));

		// A new reader for the same intent loads the page with body classes built from the saved
		// settings, theme_night and fontSize_large.
		reader = start(TouzibaoContentActivity.class, intent);
		webView = (WebView) reader.findViewById(R.id.content_webView);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<body class=\"theme_night fontSize_large\">"));
		long t = SystemClock.uptimeMillis();
		// After a drag from y 50 to y 300 the header bar is visible. After a tap with no movement
		// it is gone.
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 300, 0));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.content_head).getVisibility());
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
		webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals(View.GONE, reader.findViewById(R.id.content_head).getVisibility());
	}

	@Test
	public void aColumnListsTheDatesOfItsIssues() throws Exception {
		store(1, "2026-12-09", "市场要闻");
		store(2, "2026-12-10", "市场要闻", "公司动态");
		// Both stored issues have a section with this title, so both dates are listed, the later
		// date first.
		ColumnIssueActivity column = start(ColumnIssueActivity.class, new Intent(context, ColumnIssueActivity.class).putExtra("title", "市场要闻"));
		assertEquals("市场要闻", text(column, R.id.column_issue_title));
		ListView list = (ListView) column.findViewById(R.id.column_issue_listView);
		assertEquals(2, list.getCount());
		assertEquals("2026-12-10", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_date)).getText());
		// The second row is the 2026-12-09 issue, and its one section has id 1 * 10 + 0 + 1 = 11.
		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(column).getNextStartedActivity();
		assertEquals(11, opened.getLongArrayExtra("id_list")[opened.getIntExtra("position", -1)]);
	}

	@Test
	public void thePeriodicalFragmentRefreshesAndListsTheLatestIssuesWithTheNewestLocked() throws Exception {
		addIssue(2, 0, "市场要闻");
		addIssue(1, 1, "市场要闻", "公司动态");
		startServer();
		FragmentActivity host = host(new PeriodicalFragment());
		final ListView list = (ListView) host.findViewById(R.id.listView);
		// The count is one row above the two issues, so the newest issue sits at adapter position
		// 1.
		waitUntil(() -> list.getCount() == 1 + 2);
		View newest = list.getAdapter().getView(1, null, list);
		assertEquals(tIndex(0), ((TextView) newest.findViewById(R.id.item_date)).getText());
		assertTrue(((ImageView) newest.findViewById(R.id.item_img)).getDrawable() != null);
		// No account is signed in, so clicking the newest issue opens the locked screen.
		shadowOf(list).performItemClick(1);
		assertEquals(TouzibaoLockedIssueActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theColumnAndCollectFragmentsListTheirSections() throws Exception {
		store(1, "2026-12-09", "市场要闻");
		store(2, "2026-12-10", "市场要闻", "公司动态");
		DatabaseManager db = DatabaseManager.getInstance(context);
		// Section 22 is the second section of issue 2 (2 * 10 + 1 + 1), the one titled 公司动态.
		Section collected = db.getSection(22);
		collected.is_collect = true;
		db.updateSection(collected);

		ListView columns = (ListView) host(new ColumnFragment()).findViewById(R.id.column_list);
		assertEquals(2, columns.getCount());
		ListView collect = (ListView) host(new CollectFragment()).findViewById(R.id.collect_list);
		// Only the collected section is listed, shown as its title followed by its issue's date.
		assertEquals(1, collect.getCount());
		assertEquals("公司动态 2026-12-10", ((TextView) collect.getAdapter().getView(0, null, collect)).getText());
	}
}
