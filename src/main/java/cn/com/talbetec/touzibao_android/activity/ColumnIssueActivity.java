/*
 * Shows the dated entries of one column, named by the "title" extra, as a list loaded from the
 * local database, and opens the detail screen for a tapped row. onCreate binds an empty list to
 * the adapter first, then setAdapterFromDatabase fills that same list and builds a matching array
 * of row ids. onItemClick passes the tapped index together with the whole id array.
 */
package cn.com.talbetec.touzibao_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talbetec.touzibao_android.R;
import cn.com.talbetec.touzibao_android.database.DatabaseManager;
import cn.com.talbetec.touzibao_android.model.ListData;
import cn.com.talbetec.touzibao_android.util.Utils;
import cn.com.talbetec.touzibao_android.widget.ListAdapter;

import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 含有日期的list界面
 * 
 */
public class ColumnIssueActivity extends Activity implements AdapterView.OnItemClickListener{
	private TextView textView;
	private ListView listView;
	private Intent intent;
	private String title;
	private List<ListData> data;
	private ListAdapter adapter;
	private DatabaseManager mDatabaseManager;
	/**
	 * Database ids in the same order as data, so index i here and row i of the list describe the
	 * same entry; rebuilt on each load.
	 */
	private long idList[];
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_column_issue);
		intent = getIntent();
		title = intent.getStringExtra("title");
		textView = (TextView) findViewById(R.id.column_issue_title);
		listView = (ListView) findViewById(R.id.column_issue_listView);
		textView.setText(title);
		data = new ArrayList<ListData>();
		// The adapter holds the same list object as data, so loading must change data in place and
		// notify, never reassign it.
		adapter = new ListAdapter(this, data);
		listView.setAdapter(adapter);
		setAdapterFromDatabase();
		listView.setOnItemClickListener(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}
	/**
	 * 从SQLite读取该栏目下的日期、星期，动态更新ListView
	 */
	public void setAdapterFromDatabase() {
		mDatabaseManager = DatabaseManager.getInstance(this);
		List<Map<String, String>> datas = null;
		try {
			// If the query throws, the steps below are skipped and both the list and idList keep
			// their previous contents.
			datas = mDatabaseManager.getTouzibao(title);
			data.clear();
			idList = new long[datas.size()];
			for (int i = 0 ; i < datas.size() ; i++) {
				ListData listData = new ListData();
				listData.setDate(datas.get(i).get("t_index"));
				// The week text is derived from the date string just set, so setDate must come
				// first.
				listData.setWeek(Utils.formatData(listData.getDate()));
				data.add(listData);
				// Filled in the same loop as data so the two stay index-aligned.
				idList[i] = Long.parseLong(datas.get(i).get("id"));
			}
			adapter.notifyDataSetChanged();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
	}

	/**
	 * 监听ListView条目单击事件，进入详情界面并传入位置与id列表
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, TouzibaoContentActivity.class);
		// The adapter position doubles as the index into idList because both were built in one
		// pass.
		intent.putExtra("position", position);
		intent.putExtra("id_list", idList);
		startActivity(intent);
	}
}
