/*
 * Lists the sections flagged as collected, each labelled with its title and issue index, and opens
 * the content screen when one is tapped. The list is reloaded when the view is created and again
 * on every resume, so changes made on other screens show up when the user comes back. idList runs
 * parallel to itemData by position, and a click passes the position together with the whole id
 * array.
 */
package cn.com.talbetec.touzibao_android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.talbetec.touzibao_android.activity.R;
import cn.com.talbetec.touzibao_android.activity.TouzibaoContentActivity;
import cn.com.talbetec.touzibao_android.database.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//收藏的Fragment
public class CollectFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * The adapter holds this list, so it is cleared and refilled in place and never replaced.
	 */
	private ArrayList<HashMap<String, String>> itemData;
	private DatabaseManager mDatabaseManager;
	/**
	 * Same order as itemData: idList[i] is the section server_id of row i.
	 */
	private long[] idList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fragment的视图
		View view = inflater.inflate(R.layout.collect, container, false);

		listView = (ListView) view.findViewById(R.id.collect_list);
		itemData = new ArrayList<HashMap<String, String>>();
		//建立每一个item的样式
		adapter = new SimpleAdapter(getActivity(), itemData,
				R.layout.collect_adapter, new String[] { "text_collect" },
				new int[] { R.id.text_collect });
		listView.setAdapter(adapter);
		setAdapterFromDatabase();
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		// Because onCreateView also loads the list, a first display reads the database twice.
		setAdapterFromDatabase();
		super.onResume();
	}

	//从数据库读入收藏内容
	public void setAdapterFromDatabase() {
		mDatabaseManager = DatabaseManager.getInstance(getActivity());
		try {
			//根据收藏标记查找数据，这样的数据为收藏数据
			List<Map<String,String>> datas = mDatabaseManager.getTouzibao(true);
			itemData.clear();
			idList = new long[datas.size()];
			for (int i = 0; i < datas.size(); i++) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("text_collect",
						datas.get(i).get("title") + " " + datas.get(i).get("t_index"));
				itemData.add(item);
				//存入收藏内容的id号
				idList[i] = Long.parseLong(datas.get(i).get("server_id"));
			}
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		//点击单个item进入内容界面
		Intent intent = new Intent(getActivity(), TouzibaoContentActivity.class);
		// arg2 is the row position, which is also the index into id_list.
		intent.putExtra("position", arg2);
		intent.putExtra("id_list", idList);
		startActivity(intent);
	}

}
