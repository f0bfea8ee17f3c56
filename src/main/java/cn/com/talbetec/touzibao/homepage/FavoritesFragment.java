/*
 * Lists every saved Favorite and opens FavoriteContentActivity for the tapped one. onStart reloads
 * all rows each time the fragment starts, filling the static mArrayList and a label array in the
 * same loop order, so list row i and mArrayList entry i describe the same Favorite. A tap stores
 * that index in the static POSITION before starting the activity. onCreateView supplies the
 * favorites_list layout the ListFragment uses.
 */
package cn.com.talbetec.touzibao.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.talbetec.touzibao.activitys.FavoriteContentActivity;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.Favorite;
import cn.com.talbetec.touzibao_android.activity.R;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesFragment extends ListFragment {
	public static ArrayList<Map<String, Favorite>> mArrayList = null;
	public static int POSITION = 0;
	
	@Override
	public void onStart() {
		super.onStart();
		// A fresh list on each start drops the entries from the previous load, so a removed
		// favorite does not linger.
		mArrayList = new ArrayList<Map<String, Favorite>>();
		Dao<Favorite, Long> dao = DatabaseManager.get_Dao(getActivity(), Favorite.class);
		List<Favorite> list = new ArrayList<Favorite>();
		try {
			list = dao.queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If queryForAll throws, list stays empty, as for an empty table.
		String[] list_items = new String[list.size()];
		for(int i=0; i<list.size(); i++) {
			Map<String, Favorite> map = new HashMap<String, Favorite>();
			Favorite favorite = list.get(i);
			String t_index = favorite.t_index;
			String title = favorite.title;
			// The label is the title, a space, then t_index; title "Rates" with t_index "3" gives
			// "Rates 3".
			list_items[i] = title + " " + t_index;
			
			// Each map holds the single key "favorite".
			map.put("favorite", favorite);
			mArrayList.add(map);
		}
		ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list_items);
		setListAdapter(mArrayAdapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		FavoritesFragment.POSITION = pos;
		Intent intent = new Intent(getActivity(),
				FavoriteContentActivity.class);
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.favorites_list, container, false);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
