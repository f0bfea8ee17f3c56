/*
 * Builds a list of section titles and opens ContentListActivity for the one tapped. onCreate
 * queries Section rows grouped by title into the static CATEGORY array. onCreateView backs a bare
 * ListView with that array, and a tap writes the row index into the static POSITION before
 * starting the activity. The fragment lifecycle runs onCreate before onCreateView, so CATEGORY is
 * filled by the time the adapter reads it.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.talbetec.touzibao.activitys.ContentListActivity;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.Section;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class ColumnsFragment extends Fragment {
	/**
	 * Holds -1 until a row is tapped; after that it is the tapped index into CATEGORY.
	 */
	public static int POSITION = -1;

	public static String[] CATEGORY = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<Section> lists = findTitles(getActivity());
		CATEGORY = new String[lists.size()];
		for (int i = 0; i < lists.size(); i++) {
			CATEGORY[i] = lists.get(i).title;
		}
	}

	private List<Section> findTitles(Context context) {
		List<Section> results = null;
		try {
			Dao<Section, Long> mDao = DatabaseManager.get_Dao(context,
					Section.class);
			QueryBuilder<Section, Long> mQueryBuilder = mDao.queryBuilder();
			// Grouping by title collapses rows that share a title, so CATEGORY gets one entry per
			// distinct title.
			mQueryBuilder.groupBy("title");
			PreparedQuery<Section> pq = mQueryBuilder.prepare();
			results = mDao.query(pq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null when getting the DAO or running the query throws.
		return results;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView mListView = new ListView(getActivity());
		ArrayAdapter<String> lanmu = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, CATEGORY);
		mListView.setAdapter(lanmu);
		mListView.setOnItemClickListener(new MyItemClickListener());
		return mListView;
	}

	private class MyItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			ColumnsFragment.POSITION = pos;
			Intent intent = new Intent(getActivity(),
					ContentListActivity.class);
			startActivity(intent);
		}
	}
}
