package cn.com.talbetec.touzibao.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.com.talbetec.touzibao.AppTestBase;
import cn.com.talbetec.touzibao.models.Account;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.TouZiBao;
import cn.com.talbetec.touzibao.utils.Tool;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataServiceTest extends AppTestBase {

	/** Runs one operation through the real service and returns the broadcast it answered with. */
	private Intent run(DataService.Operation op, String... extras) {
		Intent intent = new Intent(context, DataService.class).putExtra("action", op.toString());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		runDataService(intent);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent answer = sent.get(sent.size() - 1);
		assertEquals(op.toString(), answer.getAction());
		return answer;
	}

	private Intent signIn(String nickname, String password) {
		return run(DataService.Operation.USER_SIGN_IN, "nickname", nickname, "password", password);
	}

	@Test
	public void signInStoresTheAccountOrGivesTheServersError() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		startServer();

		Intent wrong = signIn("reader", "wrong-password");
		assertEquals("ERROR", wrong.getStringExtra("code"));
		assertEquals("用户名或密码错误", wrong.getStringExtra("message"));
		assertFalse(Account.getUserLoginStatus(context));

		assertEquals("OK", signIn("reader@example.com", "secret1").getStringExtra("code"));
		assertTrue(Account.getUserLoginStatus(context));
		assertEquals("reader", Account.getUserNickName(context));
		assertFalse(Account.isValidAccount(context));
	}

	@Test
	public void signUpWithATakenEmailGivesTheFieldErrorsAsJson() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		startServer();
		Intent answer = run(DataService.Operation.USER_SIGN_UP, "email", "reader@example.com", "nickname", "newcomer",
				"phone_no", "", "password", "secret2", "password_confirmation", "secret2");
		assertEquals("ERROR", answer.getStringExtra("code"));
		JSONObject errors = new JSONObject(answer.getStringExtra("message"));
		assertEquals("邮箱已被注册", errors.getString("email"));
		assertFalse(errors.has("nickname"));
	}

	@Test
	public void latestStoresIssuesAndTheNewestSectionsOnlyForAPaidAccount() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		addIssue(2, 0, "市场要闻", "公司动态");
		addIssue(1, 1, "市场要闻");
		startServer();
		signIn("reader", "secret1");

		assertEquals("OK", run(DataService.Operation.GET_TOUZIBAO_LATEST).getStringExtra("code"));
		assertTrue(Tool.getUserLatestUpdateTouZiBaoTime(context) > 0);
		List<TouZiBao> issues = DatabaseManager.getResultsForType(context, new TouZiBao(), "server_id", false);
		assertEquals(2, issues.size());
		assertEquals(0, issues.get(0).sections.size());
		assertEquals(1, issues.get(1).sections.size());

		server.setPaid("reader", true);
		run(DataService.Operation.GET_TOUZIBAO_LATEST);
		issues = DatabaseManager.getResultsForType(context, new TouZiBao(), "server_id", false);
		assertEquals(2, issues.get(0).sections.size());
	}

	@Test
	public void aTokenReplacedByAnotherSignInGivesLoginDifferentPlaces() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		startServer();
		signIn("reader", "secret1");
		String first = Account.getAccessToken(context);
		signIn("reader", "secret1");
		Account.setAccessToken(context, first);
		assertEquals("LOGIN_DIFFERENT_PLACES", run(DataService.Operation.GET_TOUZIBAO_LATEST).getStringExtra("code"));
	}

	@Test
	public void withoutNetworkEveryOperationAnswersNetworkDisconnected() throws Exception {
		startServer();
		setOffline();
		Intent answer = run(DataService.Operation.GET_TOUZIBAO_LATEST);
		assertEquals("ERROR", answer.getStringExtra("code"));
		assertEquals("network disconnected", answer.getStringExtra("message"));
	}
}
