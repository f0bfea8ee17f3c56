/*
 * Robolectric tests of issue browsing and account flows against the local ApiServer. They cover
 * opening an older issue and collecting a section, the newest issue locked until a paid sign-in,
 * payment tips for unpaid users, fragment counts after recreation, sign-in and sign-up checks with
 * server errors, and the service terms page. Every test calls launch to start the server and the
 * home screen, then moves between screens with startNext, finishTo and runDataService.
 */
package cn.com.talbetec.touzibao.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talbetec.touzibao.AppTestBase;
import cn.com.talbetec.touzibao.homepage.HomePageActivity;
import cn.com.talbetec.touzibao.homepage.TouZiBaoFragment;
import cn.com.talbetec.touzibao.models.TouZiBao;
import cn.com.talbetec.touzibao_android.activity.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndIssuesTest extends AppTestBase {

	private HomePageActivity home;

	private void launch() throws Exception {
		// The server starts before the home screen so that the first requests reach it.
		startServer();
		home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		idle();
	}

	/** Clicks the issue row with this date and returns the screen it opened. */
	private <T extends Activity> T openIssue(ListView list, int daysAgo, Class<T> screen) {
		// mArrayList index i is the list row after the header views, hence the offset; with no
		// matching date no click happens and startNext finds no started screen.
		for (int i = 0; i < TouZiBaoFragment.mArrayList.size(); i++) {
			if (tIndex(daysAgo).equals(TouZiBaoFragment.mArrayList.get(i).get("t_index"))) {
				shadowOf(list).performItemClick(i + list.getHeaderViewsCount());
			}
		}
		return startNext(home, screen);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Hands the result of a finished screen back to the one that started it. */
	private static void finishTo(Activity parent, Activity child) {
		// Only a finished child has a result to hand back.
		assertTrue(child.isFinishing());
		// receiveResult calls the parent's onActivityResult with the child's code and data, as the
		// system does when the child returns.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	private SettingLoginActivity signIn(Activity from, String nickname, String password) {
		SettingLoginActivity login = startNext(from, SettingLoginActivity.class);
		type(login, R.id.login_nickname, nickname);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_commit).performClick();
		// The click only starts the DataService; running it sends the sign-in request and delivers
		// the reply.
		runDataService();
		return login;
	}

	private SettingsActivity settings() {
		home.findViewById(R.id.settingsImageButton).performClick();
		return startNext(home, SettingsActivity.class);
	}

	@Test
	public void anOlderIssueShowsItsSectionsInPosOrderAndAFavoriteMadeThereShowsInFavorites() throws Exception {
		addIssue(3, 0, "市场要闻");
		addIssue(2, 1, "市场要闻", "公司动态");
		launch();
		// 3 + 2 is two issue rows plus three week-header rows.
		TouZiBaoSectionsActivity issue = openIssue(refreshIssues(home, 3 + 2), 1, TouZiBaoSectionsActivity.class);
		assertEquals(tIndex(1), text(issue, R.id.fragment_title));
		ListView sections = (ListView) issue.findViewById(R.id.fragment_ListView);
		// Issue 2's sections are 市场要闻 with pos 2 and 公司动态 with pos 1, so 公司动态 in row 0 shows
		// ascending pos order.
		assertEquals("公司动态", ((TextView) sections.getAdapter().getView(0, null, sections).findViewById(R.id.titleTextView)).getText());
		issue.findViewById(R.id.chooseButton).performClick();
		assertEquals("市场要闻", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);

		Button collect = (Button) sections.getAdapter().getView(1, null, sections).findViewById(R.id.collectButton);
		// Row 1 is 市场要闻; row 0 keeps its uncollected label, so collecting touches only the clicked
		// section.
		collect.performClick();
		assertEquals(" 收藏 ", ((Button) sections.getAdapter().getView(0, null, sections).findViewById(R.id.collectButton)).getText());
		// Tab 2 lists each favorite as its title plus the issue's date.
		ListView favorites = (ListView) tabView(home, 2).findViewById(android.R.id.list);
		assertEquals(1, favorites.getCount());
		assertEquals("市场要闻 " + tIndex(1), favorites.getItemAtPosition(0));
	}

	@Test
	public void theNewestIssueStaysLockedUntilTheAccountIsPaidSignedInAndRefreshed() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		addIssue(3, 0, "市场要闻");
		addIssue(2, 1, "市场要闻");
		launch();
		ListView list = refreshIssues(home, 3 + 2);
		TouZiBaoSectionsActivity locked = openIssue(list, 0, TouZiBaoSectionsActivity.class);
		assertEquals(tIndex(0), text(locked, R.id.t_index_title));
		// The locked issue shows its date but no section list.
		assertNull(locked.findViewById(R.id.fragment_ListView));

		locked.findViewById(R.id.login_Button).performClick();
		// Marking the account paid before sign-in lets the server report it as paid.
		server.setPaid("reader", true);
		SettingLoginActivity login = signIn(locked, "reader", "secret1");
		// 13 is the result sign-in hands back to the locked issue screen; started from settings it
		// returns 16.
		assertEquals(13, shadowOf(login).getResultCode());
		finishTo(locked, login);

		// The same list is pulled again, so the refresh runs under the new sign-in.
		pullDown(list);
		runDataService();
		// Index 1 is today's issue, after the first week header; the wait ends once its one
		// section has arrived.
		waitUntil(() -> ((TouZiBao) TouZiBaoFragment.mArrayList.get(1).get("touzibao")).sections.size() == 1);
		TouZiBaoSectionsActivity issue = openIssue(list, 0, TouZiBaoSectionsActivity.class);
		assertEquals(1, ((ListView) issue.findViewById(R.id.fragment_ListView)).getCount());
	}

	@Test
	public void aSignedInUnpaidUserGetsThePaymentTipsForTheNewestIssue() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		addIssue(3, 0, "市场要闻");
		launch();
		SettingsActivity settings = settings();
		settings.findViewById(R.id.settings_login).performClick();
		assertEquals(16, shadowOf(signIn(settings, "reader", "secret1")).getResultCode());

		// A signed-in but unpaid user gets the payment tips instead of the locked issue.
		AskUserPaymentTipsActivity tips = openIssue(refreshIssues(home, 3 + 1), 0, AskUserPaymentTipsActivity.class);
		assertEquals(tIndex(0), text(tips, R.id.t_index_title));
		// The description names the signed-in user.
		assertTrue(text(tips, R.id.issue_description).contains("reader"));
	}

	@Test
	public void theSignInSignUpTermsAndTipsScreensShowOneFragmentAfterARotation() throws Exception {
		addIssue(3, 0, "市场要闻");
		launch();
		refreshIssues(home, 3 + 1);
		// POSITION points at mArrayList index 1, today's issue, before the tips screen is built.
		TouZiBaoFragment.POSITION = 1;
		setOffline();
		for (Class<? extends FragmentActivity> screen : Arrays.asList(SettingLoginActivity.class, SettingSignupActivity.class,
				SettingServiceTermActivity.class, AskUserPaymentTipsActivity.class)) {
			// Each screen is built and then recreated as on rotation; a fragment added again on
			// recreation would leave two children in R.id.fragment.
			FragmentActivity recreated = Robolectric.buildActivity(screen).setup().recreate().get();
			idle();
			assertEquals(screen.getSimpleName(), 1, ((ViewGroup) recreated.findViewById(R.id.fragment)).getChildCount());
		}
	}

	@Test
	public void signInChecksItsFieldsShowsTheServersErrorAndReturnsSignedIn() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		launch();
		SettingsActivity settings = settings();
		settings.findViewById(R.id.settings_login).performClick();
		SettingLoginActivity login = startNext(settings, SettingLoginActivity.class);
		// Empty fields are caught before any request: the nickname first, then the password.
		login.findViewById(R.id.login_commit).performClick();
		assertEquals("邮箱或手机号不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_nickname, "reader");
		login.findViewById(R.id.login_commit).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "wrong-password");
		login.findViewById(R.id.login_commit).performClick();
		// Only a filled form reaches the server, whose error text appears as a toast.
		runDataService();
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

		// The register link finishes sign-in with a result that makes settings open sign-up.
		login.findViewById(R.id.login_register).performClick();
		finishTo(settings, login);
		startNext(settings, SettingSignupActivity.class);

		settings.findViewById(R.id.settings_login).performClick();
		// Signing in with the email works too, and the account line shows the nickname with the
		// unpaid state.
		finishTo(settings, signIn(settings, "reader@example.com", "secret1"));
		assertEquals("当前帐号：reader（未付费）", text(settings, R.id.settings_account));
	}

	@Test
	public void signUpShowsTheServersFieldErrorsThenSucceedsWithNewDetails() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		launch();
		SettingsActivity settings = settings();
		assertEquals("未登录", text(settings, R.id.settings_account));
		settings.findViewById(R.id.settings_signup).performClick();
		SettingSignupActivity signup = startNext(settings, SettingSignupActivity.class);
		// Both the email and the nickname already belong to reader, so the server rejects both.
		type(signup, R.id.register_email, "reader@example.com");
		type(signup, R.id.register_nickname, "reader");
		type(signup, R.id.register_password, "secret2");
		type(signup, R.id.register_password_confirmation, "secret2");
		signup.findViewById(R.id.register_submit).performClick();
		runDataService();
		String errors = ShadowToast.getTextOfLatestToast();
		// Both field errors arrive in one toast.
		assertTrue(errors.contains("邮箱已被注册") && errors.contains("昵称已被使用"));
		signup.findViewById(R.id.register_term).performClick();
		assertEquals("每经会员隐私保护条款", text(startNext(signup, SettingSignupTermActivity.class), R.id.fragment_title));

		// Only email and nickname change; the password fields keep secret2 from the first try.
		type(signup, R.id.register_email, "newcomer@example.com");
		type(signup, R.id.register_nickname, "newcomer");
		signup.findViewById(R.id.register_submit).performClick();
		runDataService();
		// 15 is the result a successful sign-up hands back.
		assertEquals(15, shadowOf(signup).getResultCode());
		finishTo(settings, signup);
		// A successful sign-up also leaves the new user signed in.
		assertEquals("当前帐号：newcomer（未付费）", text(settings, R.id.settings_account));
	}

	@Test
	public void theServiceTermsShowTheServersText() throws Exception {
		launch();
		SettingsActivity settings = settings();
		settings.findViewById(R.id.settings_service_term).performClick();
		SettingServiceTermActivity terms = startNext(settings, SettingServiceTermActivity.class);
		assertEquals("每经投资宝服务条款", text(terms, R.id.fragment_title));
		// The terms fragment's root holds the WebView as its first child.
		final WebView webView = (WebView) ((ViewGroup) terms.getSupportFragmentManager().findFragmentById(R.id.fragment).getView()).getChildAt(0);
		// The page data is the service_term set in resetApp, polled for until it arrives.
		waitUntil(() -> "<p>投资宝服务条款</p>".equals(shadowOf(webView).getLastLoadDataWithBaseURL().data));
	}
}
