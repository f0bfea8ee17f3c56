/*
 * Shows the distinct section titles (columns) stored in the database, ordered by pos. Tapping a
 * title opens ColumnIssueActivity with that title as an extra. The list loads once, in
 * onCreateView, and there is no reload on resume.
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

import cn.com.talbetec.touzibao_android.activity.ColumnIssueActivity;
import cn.com.talbetec.touzibao_android.activity.R;
import cn.com.talbetec.touzibao_android.database.DatabaseManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//栏目Fragment
public class ColumnFragment extends Fragment {
	private ListView listView;
	private SimpleAdapter mSimpleAdapter;
	private ArrayList<HashMap<String, String>> itemData;
	private DatabaseManager mDatabaseManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.column, container, false);

		listView = (ListView) view.findViewById(R.id.column_list);
		// The adapter holds this list, so later loads clear and refill it in place.
		itemData = new ArrayList<HashMap<String, String>>();
		mSimpleAdapter = new SimpleAdapter(getActivity(), itemData,
				R.layout.issue_adapter, new String[] { "text_isuue" },
				new int[] { R.id.text_isuue });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 点击栏目进入该栏目的列表
				Intent intent = new Intent(getActivity(),
						ColumnIssueActivity.class);
				// The extra is the displayed title string, the same kind of value that
				// DatabaseManager.getTouzibao(String) filters on.
				intent.putExtra("title", itemData.get(arg2).get("text_isuue"));
				getActivity().startActivity(intent);
			}
		});
		listView.setAdapter(mSimpleAdapter);
		setAdapterFromDatabase();
		return view;
	}

	public void setAdapterFromDatabase() {
		mDatabaseManager = DatabaseManager.getInstance(getActivity());
		try {
			// If this query throws, the clear below is skipped and the list keeps its previous
			// rows.
			List<String> issues = mDatabaseManager.getSection();
			itemData.clear();
			for (String temp : issues) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("text_isuue", temp);
				itemData.add(item);
			}
			mSimpleAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			System.out.println("查询数据库出错！");
			e.printStackTrace();
		}
	}

}
