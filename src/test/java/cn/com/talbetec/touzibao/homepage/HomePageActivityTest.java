/*
 * Robolectric tests of the home screen tabs against the local ApiServer. They cover issue rows
 * under week headers, the offline toast, columns and favorites, restoring a column screen after
 * process death, the pull header closing on an empty refresh, and paged loading of lives and push
 * messages. Lists are read through their adapters, and scrolling to the bottom is driven by
 * calling the list's own scroll listener.
 */
package cn.com.talbetec.touzibao.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.talbetec.touzibao.AppTestBase;
import cn.com.talbetec.touzibao.activitys.ContentListActivity;
import cn.com.talbetec.touzibao.activitys.FavoriteContentActivity;
import cn.com.talbetec.touzibao.activitys.LiveActivity;
import cn.com.talbetec.touzibao.activitys.PushMessagesActivity;
import cn.com.talbetec.touzibao_android.activity.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomePageActivityTest extends AppTestBase {

	private HomePageActivity launch() throws Exception {
		startServer();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		idle();
		return home;
	}

	private static String text(View row, int id) {
		// Trimmed so labels padded with spaces compare by their text alone.
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	/** Scrolls the list to its bottom the way a fling that settles there does. */
	private static void scrollToBottom(ListView list) {
		// The listener the list was given, read through reflection so the paging code can be
		// called directly.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 0 with visible and total both equal to the count puts the last row on
		// screen; the idle state then acts as the end of the fling.
		listener.onScroll(list, 0, list.getCount(), list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void pullingTheIssuesListShowsIssuesUnderWeekHeadersWithTheNewestLocked() throws Exception {
		// Days back to this week's Sunday: DAY_OF_WEEK is 1 on Sunday, so a Wednesday gives 3.
		int sinceSunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		addIssue(3, 0, "市场要闻", "公司动态");
		// One day before this week's Sunday falls in last week; on a Wednesday that is 4 days ago,
		// and sinceSunday + 9 is 12 days ago, more than a week earlier.
		addIssue(2, sinceSunday + 1, "市场要闻");
		addIssue(1, sinceSunday + 9, "市场要闻");
		// 6 is three week headers plus three issues.
		ListView list = refreshIssues(launch(), 6);

		// Position 0 precedes the headers, so 本周 is at 1 and each header is followed by its issue.
		assertEquals("本周", text(list.getAdapter().getView(1, null, list), R.id.textViewWeekZone));
		View newest = list.getAdapter().getView(2, null, list);
		assertEquals(tIndex(0), text(newest, R.id.item_date));
		// Only the newest issue carries an image in its row; last week's has none.
		assertNotNull(((ImageView) newest.findViewById(R.id.item_img)).getDrawable());
		assertEquals("上周", text(list.getAdapter().getView(3, null, list), R.id.textViewWeekZone));
		View lastWeek = list.getAdapter().getView(4, null, list);
		assertEquals(tIndex(sinceSunday + 1), text(lastWeek, R.id.item_date));
		assertNull(((ImageView) lastWeek.findViewById(R.id.item_img)).getDrawable());
		assertEquals("更早", text(list.getAdapter().getView(5, null, list), R.id.textViewWeekZone));
		assertEquals(tIndex(sinceSunday + 9), text(list.getAdapter().getView(6, null, list), R.id.item_date));
	}

	@Test
	public void refreshingWithoutNetworkShowsTheNoNetworkToast() throws Exception {
		HomePageActivity home = launch();
		setOffline();
		pullDown(tabView(home, 0).findViewById(R.id.refreshable_listView));
		// waitUntil keeps idling the main looper until the toast has been posted.
		waitUntil(() -> "请检查网络连接状况".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aColumnOpensItsSectionsAcrossIssuesAndAFavoriteOpensAndIsRemoved() throws Exception {
		addIssue(3, 0, "市场要闻");
		addIssue(2, 1, "市场要闻", "公司动态");
		addIssue(1, 2, "市场要闻");
		HomePageActivity home = launch();
		refreshIssues(home, 3 + 3);

		// The column tab's first child lists the distinct section titles: two across three issues.
		ListView columns = (ListView) ((ViewGroup) tabView(home, 1)).getChildAt(0);
		assertEquals(2, columns.getCount());
		// Column order is not fixed, so the test finds 市场要闻 wherever it is.
		int market = "市场要闻".equals(columns.getItemAtPosition(0)) ? 0 : 1;
		shadowOf(columns).performItemClick(market);
		ContentListActivity content = startNext(home, ContentListActivity.class);
		ListView sections = (ListView) content.findViewById(R.id.fragment_ListView);
		// Two rows for three issues with 市场要闻, since the newest issue is locked for a user who is
		// not signed in.
		assertEquals(2, sections.getCount());
		// Row 1 is the older of the two, the issue from two days ago, as the favorite's date
		// confirms.
		Button collect = (Button) sections.getAdapter().getView(1, null, sections).findViewById(R.id.collectButton);
		collect.performClick();
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());

		ListView favorites = (ListView) tabView(home, 2).findViewById(android.R.id.list);
		assertEquals(1, favorites.getCount());
		assertEquals("市场要闻 " + tIndex(2), favorites.getItemAtPosition(0));
		shadowOf(favorites).performItemClick(0);
		FavoriteContentActivity favorite = startNext(home, FavoriteContentActivity.class);
		assertEquals(tIndex(2), ((TextView) favorite.findViewById(R.id.fragment_title)).getText().toString());
		ListView one = (ListView) favorite.findViewById(R.id.fragment_ListView);
		Button remove = (Button) one.getAdapter().getView(0, null, one).findViewById(R.id.collectButton);
		// In the favorite screen the same button removes the favorite, and clicking it empties the
		// favorites tab.
		assertEquals(" 取消收藏 ", remove.getText().toString());
		remove.performClick();
		assertEquals(0, ((ListView) tabView(home, 2).findViewById(android.R.id.list)).getCount());

		// the process is killed behind the column's screen, which is then restored
		Bundle state = new Bundle();
		// Saves state from a fully set-up column screen and destroys it, as when the system kills
		// the process.
		Robolectric.buildActivity(ContentListActivity.class).setup().saveInstanceState(state).pause().stop().destroy();
		// Clearing the statics makes the restored screen depend on the saved Bundle alone.
		ColumnsFragment.CATEGORY = null;
		ReflectionHelpers.setStaticField(ContentListActivity.class, "title", null);
		ReflectionHelpers.setStaticField(ContentListActivity.class, "sections", null);
		content = Robolectric.buildActivity(ContentListActivity.class).setup(state).get();
		// Still two rows, so the sections come back from saved state.
		assertEquals(2, ((ListView) content.findViewById(R.id.fragment_ListView)).getCount());
	}

	@Test
	public void aRefreshThatBringsNoIssuesClosesThePullHeader() throws Exception {
		final ListView list = (ListView) tabView(launch(), 0).findViewById(R.id.refreshable_listView);
		pullDown(list);
		runDataService();
		// The test takes mState 0 as the pull header being closed again.
		waitUntil(() -> (Integer) ReflectionHelpers.getField(list, "mState") == 0);
	}

	@Test
	public void theLivesTabListsLivesLoadsOlderOnesAtTheBottomAndALiveShowsItsTalks() throws Exception {
		long now = System.currentTimeMillis();
		for (int id = 1; id <= 12; id++) {
			JsonObject live = new JsonObject();
			live.addProperty("id", id);
			live.addProperty("title", "直播 " + id);
			// Only id 12 is ongoing, with status 1 and an end time an hour ahead; the others ended
			// a minute ago.
			live.addProperty("status", id == 12 ? 1 : 2);
			live.addProperty("start_at", now - 3600000);
			live.addProperty("end_at", id == 12 ? now + 3600000 : now - 60000);
			live.addProperty("user_name", "主持人");
			JsonArray talks = new JsonArray();
			JsonObject talk = new JsonObject();
			talk.addProperty("id", id * 100);
			talk.addProperty("content", "<p>讨论 " + id + "</p>");
			talk.addProperty("user_name", "主持人");
			talk.addProperty("avatar", "");
			talk.addProperty("created_at", now - 60000);
			talks.add(talk);
			live.add("talks", talks);
			data.getAsJsonArray("lives").add(live);
		}
		HomePageActivity home = launch();
		final ListView lives = (ListView) tabView(home, 3).findViewById(R.id.refreshable_listView);
		// The lives tab loads its first page of ten on opening, without a pull.
		waitUntil(() -> LivesFragment.mArrayList.size() == 10);
		// Position 0 precedes the lives, so row 1 is the newest, 直播 12, marked as ongoing.
		View ongoing = lives.getAdapter().getView(1, null, lives);
		assertEquals("直播 12", text(ongoing, R.id.title));
		assertEquals("正在进行", text(ongoing, R.id.onging));

		scrollToBottom(lives);
		// The bottom scroll fetches the remaining two.
		waitUntil(() -> LivesFragment.mArrayList.size() == 12);
		// Row 12 holds the oldest, so lives are listed by id descending.
		assertEquals("直播 1", text(lives.getAdapter().getView(12, null, lives), R.id.title));
		// a tap reaches only the rows the adapter enables, and the load-more row is no live
		assertFalse(lives.getAdapter().isEnabled(lives.getCount() - 1));

		// Row 2 is 直播 11.
		shadowOf(lives).performItemClick(2);
		LiveActivity live = startNext(home, LiveActivity.class);
		assertEquals("直播 11", ((TextView) live.findViewById(R.id.title)).getText().toString());
		final ListView talks = (ListView) live.findViewById(R.id.refreshable_listView);
		// Three rows: the one talk at position 1 plus one row before and one after it.
		waitUntil(() -> talks.getCount() == 3);
		assertEquals("讨论 11", text(talks.getAdapter().getView(1, null, talks), R.id.talkContentTextView));
	}

	@Test
	public void pushMessagesComeInPagesOfTenWithMoreAtTheBottom() throws Exception {
		for (int id = 1; id <= 12; id++) {
			JsonObject message = new JsonObject();
			message.addProperty("id", id);
			message.addProperty("message_id", 1000 + id);
			message.addProperty("title", "消息 " + id);
			message.addProperty("content", "内容 " + id);
			message.addProperty("created_at", System.currentTimeMillis());
			data.getAsJsonArray("push_messages").add(message);
		}
		HomePageActivity home = launch();
		home.findViewById(R.id.messageImageView).performClick();
		PushMessagesActivity messages = startNext(home, PushMessagesActivity.class);
		// The fragment's root holds the message list as its first child.
		final ListView list = (ListView) ((ViewGroup) messages.getSupportFragmentManager().findFragmentById(R.id.fragment).getView()).getChildAt(0);
		// A first page of ten plus one more row, which sits after the messages, since position 0
		// is 消息 12, the newest.
		waitUntil(() -> list.getCount() == 10 + 1);
		assertEquals("消息 12", text(list.getAdapter().getView(0, null, list), R.id.title));

		scrollToBottom(list);
		// The second page brings the last two, so 消息 1 ends the messages at position 11.
		waitUntil(() -> list.getCount() == 12 + 1);
		assertEquals("消息 1", text(list.getAdapter().getView(11, null, list), R.id.title));
		// A further bottom scroll finds nothing more and says so in a toast.
		scrollToBottom(list);
		waitUntil(() -> "没有更多消息！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
