/*
 * Sends DataService operations as intents and checks the broadcast each one answers with, whose
 * action is the operation's name. A token replaced by a second sign-in of the same user gets
 * LOGIN_DIFFERENT_PLACES, and a request made offline gets code ERROR with a network message.
 */
package cn.com.talbetec.touzibao.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.com.talbetec.touzibao.AppTestBase;
import cn.com.talbetec.touzibao.models.Account;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DataServiceTest extends AppTestBase {

	/** Runs one operation through the real service and returns the broadcast it answered with. */
	private Intent run(DataService.Operation op, String... extras) {
		Intent intent = new Intent(context, DataService.class).putExtra("action", op.toString());
		// Extras come as name, value pairs, so callers must pass an even number of strings.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		runDataService(intent);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The latest broadcast is taken as the answer, and the action check makes sure it is not
		// one left from an earlier operation.
		Intent answer = sent.get(sent.size() - 1);
		assertEquals(op.toString(), answer.getAction());
		return answer;
	}

	private Intent signIn(String nickname, String password) {
		return run(DataService.Operation.USER_SIGN_IN, "nickname", nickname, "password", password);
	}

	@Test
	public void aTokenReplacedByAnotherSignInGivesLoginDifferentPlaces() throws Exception {
		addUser("reader", "reader@example.com", "secret1");
		startServer();
		signIn("reader", "secret1");
		String first = Account.getAccessToken(context);
		signIn("reader", "secret1");
		// Putting the first token back makes the next request carry a token that the second
		// sign-in replaced.
		Account.setAccessToken(context, first);
		assertEquals("LOGIN_DIFFERENT_PLACES", run(DataService.Operation.GET_TOUZIBAO_LATEST).getStringExtra("code"));
	}

	@Test
	public void withoutNetworkTheLatestIssuesRequestAnswersNetworkDisconnected() throws Exception {
		setOffline();
		Intent answer = run(DataService.Operation.GET_TOUZIBAO_LATEST);
		assertEquals("ERROR", answer.getStringExtra("code"));
		assertEquals("network disconnected", answer.getStringExtra("message"));
	}
}
