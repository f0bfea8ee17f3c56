/*
 * Builds the home screen: a title bar with message and settings buttons, and a bottom bar of four
 * tabs whose ids are their titles. The tab host itself only holds blank placeholder views.
 * onTabChanged is called once by hand at the end of onCreate, so the first tab's page appears
 * before any tab is touched.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.talbetec.touzibao.activitys.PushMessagesActivity;
import cn.com.talbetec.touzibao.activitys.SettingsActivity;
import cn.com.talbetec.touzibao_android.activity.R;

/**
 * 首页：标题栏与四个标签页，标签切换时在 realtabcontent 中替换对应的 Fragment
 */
public class HomePageActivity extends FragmentActivity implements TabHost.OnTabChangeListener {

	/**
	 * The titles double as tab ids and are matched by string in onTabChanged. TAB_ICONS must stay
	 * index-aligned with them.
	 */
	private static final String[] TAB_TITLES = { "投资宝", "栏目", "收藏", "直播" };
	private static final int[] TAB_ICONS = { R.drawable.tab_calendar, R.drawable.tab_columns, R.drawable.tab_collect, R.drawable.tab_live };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bottom_tabs);

		findViewById(R.id.messageImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomePageActivity.this, PushMessagesActivity.class));
			}
		});
		findViewById(R.id.settingsImageButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomePageActivity.this, SettingsActivity.class));
			}
		});

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() has to run on a TabHost found by id before any tab can be added.
		tabHost.setup();
		for (int i = 0; i < TAB_TITLES.length; i++) {
			View indicator = getLayoutInflater().inflate(R.layout.tab_indicator, null);
			((ImageView) indicator.findViewById(R.id.imageViewIndicator)).setImageResource(TAB_ICONS[i]);
			((TextView) indicator.findViewById(R.id.textViewIndicator)).setText(TAB_TITLES[i]);
			tabHost.addTab(tabHost.newTabSpec(TAB_TITLES[i]).setIndicator(indicator).setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					// Each tab's own content is an empty view; the visible page is the fragment
					// that onTabChanged puts in realtabcontent.
					return new View(HomePageActivity.this);
				}
			}));
		}
		tabHost.setOnTabChangedListener(this);
		// The listener was attached after the tabs were added, so the first tab's fragment is
		// installed by calling onTabChanged directly.
		onTabChanged(TAB_TITLES[0]);
	}

	@Override
	public void onTabChanged(String tabId) {
		Fragment fragment;
		// Any id other than the first three falls through to the live tab.
		if (tabId.equals(TAB_TITLES[0])) {
			fragment = new TouZiBaoFragment();
		} else if (tabId.equals(TAB_TITLES[1])) {
			fragment = new ColumnsFragment();
		} else if (tabId.equals(TAB_TITLES[2])) {
			fragment = new FavoritesFragment();
		} else {
			fragment = new LivesFragment();
		}
		// Every switch creates a new fragment instance, so a tab rebuilds its page each time it is
		// revisited.
		getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment).commit();
	}
}
