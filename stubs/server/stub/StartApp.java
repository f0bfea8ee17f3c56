package stub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talbetec.touzibao.AppTestBase;
import cn.com.talbetec.touzibao.homepage.HomePageActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host: the API stand-in with the sample data on 127.0.0.1 (through the
 * proxy setting), then, under Robolectric, the launcher activity; pulls the issues list down once,
 * as a user does on the first start, and prints the texts the first screen shows.
 *
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		server = new ApiServer(0, new File("stubs/server/sample-data.json"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		idle();
		refreshIssues(home, 3 + 3);
		StringBuilder shown = new StringBuilder();
		collect(home.getWindow().getDecorView(), true, shown);
		System.out.println("== The first screen shows ==\n" + shown);
	}

	private static void collect(View view, boolean attached, StringBuilder shown) {
		if (attached ? !view.isShown() : view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				collect(list.getAdapter().getView(i, null, list), false, shown);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), attached, shown);
			}
		}
	}
}
