/*
 * Shows the newest stored issues in a pull-to-refresh list and fetches new ones from the server.
 * On creation, a background thread may verify the stored account and then starts a refresh. Each
 * refresh runs UpdataThread, which downloads the latest JSON, saves the access token and writes
 * issues with their sections to the database. It then posts a rebuild of the rows onto the main
 * thread. Background work reaches the UI only through the handler's message codes, which redraw
 * the list, stamp the refresh time, show toasts or set the relogin flag.
 */
package cn.com.talbetec.touzibao_android.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.com.talbetec.touzibao_android.activity.R;
import cn.com.talbetec.touzibao_android.activity.TouzibaoIssueActivity;
import cn.com.talbetec.touzibao_android.activity.TouzibaoLockedIssueActivity;
import cn.com.talbetec.touzibao_android.database.DatabaseManager;
import cn.com.talbetec.touzibao_android.model.ListData;
import cn.com.talbetec.touzibao_android.model.Section;
import cn.com.talbetec.touzibao_android.model.Touzibao;
import cn.com.talbetec.touzibao_android.service.parser.AccountInfoParser;
import cn.com.talbetec.touzibao_android.service.parser.AlertParser;
import cn.com.talbetec.touzibao_android.service.parser.PeriodicalParser;
import cn.com.talbetec.touzibao_android.service.parser.SectionParser;
import cn.com.talbetec.touzibao_android.service.parser.TouzibaoAccountParser;
import cn.com.talbetec.touzibao_android.service.parser.TouzibaoParser;
import cn.com.talbetec.touzibao_android.service.parser.UserInfoParser;
import cn.com.talbetec.touzibao_android.service.request.LatestRequest;
import cn.com.talbetec.touzibao_android.service.request.TZBRequest;
import cn.com.talbetec.touzibao_android.service.request.UserAccountRequest;
import cn.com.talbetec.touzibao_android.util.HttpConnectionHelper;
import cn.com.talbetec.touzibao_android.util.Utils;
import cn.com.talbetec.touzibao_android.widget.ListAdapter;

import com.markupartist.android.widget.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("HandlerLeak")
public class PeriodicalFragment extends Fragment implements PullToRefreshListView.OnRefreshListener{

	/**
	 * Wraps itemData itself, so filling that same list in place and sending UPDATA is how new rows
	 * reach the view.
	 */
	private ListAdapter adapter;
	/**
	 * Created once in onCreate and only cleared and refilled afterwards; assigning a new list
	 * would leave the adapter showing the old one.
	 */
	private List<ListData> itemData;
	private PullToRefreshListView listView;
	private DatabaseManager mDatabaseManager;
	private ProgressDialog mProgressDialog;
	private SharedPreferences sp;
	/**
	 * Time of the last finished refresh, kept so onCreateView can restore the header label when
	 * the view is rebuilt.
	 */
	private String date;
	private static final int MAXROWS = 7;
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	
	/**
	 * Built while the fragment is constructed, so handleMessage runs on the main thread. Codes: 1
	 * redraws, 5 ends a refresh, 0 and 4 report no network or timeout, 2 and 3 clear or set the
	 * relogin flag, and 400/403/404/500 show error toasts. Codes with no case, such as 401, do
	 * nothing here.
	 */
	private Handler handler= new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// An editor is made for every message, but only cases 2 and 3 commit it.
			SharedPreferences.Editor editor = sp.edit();
			switch(msg.what){
				case UpdataThread.UPDATA:
					adapter.notifyDataSetChanged();
					break;
				case UpdataThread.UPDATA_TIMESTAMP:
					date = formatter.format(new Date());
					// Catching here means the progress dialog below is still cancelled if updating
					// the header throws.
					try {
						listView.onRefreshComplete(String.format(getString(R.string.refresh_complete_date), date));
					
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Closes the dialog opened in onCreate at the end of every refresh, whether or
					// not the download succeeded.
					mProgressDialog.cancel();
					break;
				case 0:
					Toast.makeText(getActivity(), R.string.connect_net, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(getActivity(), R.string.connect_timeout, Toast.LENGTH_SHORT).show();
					break;
				case 400:
					Toast.makeText(getActivity(), R.string.connect_error_400, Toast.LENGTH_SHORT).show();
					break;	
				case 2:
					// Sent when the account check passed or was skipped, so a later issue screen
					// gets is_relogin false.
					editor.putBoolean("is_relogin", false);
					editor.commit();
					break;	
				case 403:
					Toast.makeText(getActivity(), R.string.connect_error_403, Toast.LENGTH_SHORT).show();
					break;	
				case 404:
					Toast.makeText(getActivity(), R.string.connect_error_404, Toast.LENGTH_SHORT).show();
					break;	
				case 500:
					Toast.makeText(getActivity(), R.string.connect_error_500, Toast.LENGTH_SHORT).show();
					break;	
				case 3:
					// Sent only when checkAccount returned false; it flags a relogin and asks the
					// hosting activity for its dialog with id 3.
					mProgressDialog.cancel();
					editor.putBoolean("is_relogin", true);
					editor.commit();
					getActivity().showDialog(3);
					break;
					
			}
			super.handleMessage(msg);
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds the keys this class reads and writes: nickname, is_valid, is_relogin and
		// access_token.
		sp = getActivity().getSharedPreferences("touzibao", Context.MODE_PRIVATE);
		// set before the thread below starts, since it writes to the database and the list
		mDatabaseManager = DatabaseManager.getInstance(getActivity());
		itemData = new ArrayList<ListData>();
		
		// Shown before the thread starts and closed either by UPDATA_TIMESTAMP or by the
		// failed-check branch below.
		mProgressDialog = Utils.showProgressDialog(getActivity(), getString(R.string.waitting));
		new Thread(){
			@Override
			public void run() {
				// The server is checked only for a stored user with a network. checkAccount
				// returns false only on HTTP 401, on an empty or malformed 200 body, or on a
				// status it does not list; in those cases the list is not refreshed.
				if(sp.contains("nickname") && Utils.isConnect(getActivity()) && !checkAccount()){
					handler.sendEmptyMessage(3);
					mProgressDialog.cancel();
				}else{
					handler.sendEmptyMessage(2);
					// Runs on this background thread but only starts another UpdataThread, so this
					// thread ends right away.
					onRefresh();
				}
			}
		}.start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.periodical, container, false);
		listView = (PullToRefreshListView) view.findViewById(R.id.listView);
		listView.setOnRefreshListener(this);
		
		adapter=new ListAdapter(getActivity(), itemData);
		listView.setAdapter(adapter);
		// Set only once a refresh has finished, so a view recreated afterwards shows the last
		// refresh time at once.
		if (date != null){
			listView.onRefreshComplete(String.format(getString(R.string.refresh_complete_date), date));
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the pull-to-refresh header takes list position 0
				int i = position-1;
				// The id of the stored issue, taken from the database row in
				// setAdapterFromDatabase.
				int s_id = itemData.get(i).getId();
				// Only the newest issue, row index 0, is gated by account validity; older rows
				// always open the normal issue screen.
				if (i== 0){
					
					if(isUserValid()){
						
						// request is true exactly when no sections are stored locally for this
						// issue.
						if(issueIsEmpty(s_id)){
							Intent intent = new Intent(getActivity(), TouzibaoIssueActivity.class);
							intent.putExtra("position", s_id);
							intent.putExtra("title", itemData.get(i).getDate());
							intent.putExtra("request", true);
							intent.putExtra("is_relogin", sp.getBoolean("is_relogin", false));
							getActivity().startActivity(intent);
							
						}else{
							
							Intent intent = new Intent(getActivity(), TouzibaoIssueActivity.class);
							intent.putExtra("position", s_id);
							intent.putExtra("request", false);
							intent.putExtra("title", itemData.get(i).getDate());
							intent.putExtra("is_relogin", sp.getBoolean("is_relogin", false));
							getActivity().startActivity(intent);
						}
						
					}else{
						
						// A user who is not valid gets the locked screen for the newest issue,
						// matching the lock icon set on row 0.
						Intent intent = new Intent(getActivity(), TouzibaoLockedIssueActivity.class);
						intent.putExtra("position", s_id);
						intent.putExtra("title", itemData.get(i).getDate());
						if(issueIsEmpty(s_id)){
							intent.putExtra("request", true);
						}else{
							intent.putExtra("request", false);
						}
						getActivity().startActivity(intent);
					}
					
				}else{
					
					// Older rows always pass request false and no is_relogin extra, whatever is
					// stored for them.
					Intent intent = new Intent(getActivity(), TouzibaoIssueActivity.class);
					intent.putExtra("position", s_id);
					intent.putExtra("request", false);
					intent.putExtra("title", itemData.get(i).getDate());
					getActivity().startActivity(intent);
				}
			}
		});
		
		return view;
	}
	
	
	@Override
	public void onResume() {
		// Rebuilding on every resume makes the rows and the lock on row 0 match the current
		// database and login state.
		setAdapterFromDatabase();
		super.onResume();
	}
	
	/**
	 * Returns true only when the query succeeds and finds no sections; a SQLException yields
	 * false, so the issue is treated as already stored.
	 */
	public boolean issueIsEmpty(int s_id){
		boolean result = false;
		try {
			List<Section> data = mDatabaseManager.getSectionSet(s_id);
			if(data.isEmpty()){
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	/**
	 * Rebuilds the rows from at most MAXROWS (7) stored issues. It runs on the main thread only,
	 * where the list reads the rows (UpdataThread posts it there), and the redraw message goes out
	 * only when at least one issue exists.
	 */
	public void setAdapterFromDatabase(){
		itemData.clear();
		try {
			List<Touzibao> data = mDatabaseManager.getTouzibao(MAXROWS);
			if (data!=null && !data.isEmpty()) {
				for (int i = 0; i < data.size(); i++) {
					ListData datas = new ListData();
					// The lock icon goes on the first row only, the same row whose taps
					// onItemClick gates.
					if(i==0 && !isUserValid()){
						datas.setPhoto(R.drawable.lock);
					}
					datas.setId(data.get(i).id);
					// t_index serves both as the row's date label and, through Utils.formatData,
					// as its week text.
					datas.setDate(data.get(i).t_index);
					datas.setWeek(Utils.formatData(data.get(i).t_index));
					itemData.add(datas);
				}
				// When the query returns nothing, itemData is left cleared but no redraw message
				// is sent.
				handler.sendEmptyMessage(UpdataThread.UPDATA);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the caller should carry on refreshing. That covers no network, exceptions,
	 * and 400/403/404/500, as well as a 200 whose body was parsed and stored. It returns false for
	 * 401, an empty or malformed 200 body, or any unlisted status. It blocks on the network, so it must not run
	 * on the main thread.
	 */
	public boolean checkAccount(){
		boolean result = false;
		if(Utils.isConnect(getActivity())){
			UserAccountRequest accountRequest = new UserAccountRequest(getActivity());
			HttpConnectionHelper hch = HttpConnectionHelper.getInstance();
			HttpGet httpGet = hch.obtainHttpGetRequest(accountRequest.makeRequestUrl(), null);
			HttpResponse httpResponse = null;
			String data = null;
			
			try {
				// Either exception makes the result true, and httpResponse stays null, so the
				// status switch is skipped.
				httpResponse = hch.execute(httpGet);
			} catch (ClientProtocolException e) {
				result = true;
				e.printStackTrace();
			} catch (IOException e) {
				result = true;
				e.printStackTrace();
			}
			if (httpResponse != null) {
				// For example, a 403 returns true, so onCreate sends 2 and refreshes anyway; a 401
				// returns false, so onCreate sends 3 instead.
				switch (httpResponse.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					try {
						InputStream stream = httpResponse.getEntity().getContent();
						data = Utils.inputToString(stream);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// If reading the body failed, data is still null, parserAccount returns null
					// and the result is false.
					AccountInfoParser accountInfo = parserAccount(data);
					if (accountInfo != null) {
						
						UserInfoParser userInfo = accountInfo.getUser_info();
						TouzibaoAccountParser touzibaoAccount = accountInfo.getTouzibao_account();
						AlertParser alert = touzibaoAccount.getAlert();
						// Stores the parsed user, account and alert details, presumably the
						// nickname and is_valid values that isUserValid reads.
						Utils.writeToSharedPreference(getActivity(), userInfo, touzibaoAccount, accountInfo, alert);
						
						result = true;
					}else{
						
						result = false;
					}
					break;
				case HttpStatus.SC_BAD_REQUEST:
					handler.sendEmptyMessage(400);
					result = true;
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					handler.sendEmptyMessage(401);
					result = false;
					break;
				case HttpStatus.SC_FORBIDDEN:
					handler.sendEmptyMessage(403);
					result = true;
					break;
				case HttpStatus.SC_NOT_FOUND:
					handler.sendEmptyMessage(404);
					result = true;
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					handler.sendEmptyMessage(500);
					result = true;
					break;
				}
			}
		}else{
			
			handler.sendEmptyMessage(0);
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the body only for a 200 whose stream was read. Otherwise it returns null after
	 * posting a code: 0 for no network, 4 for an IOException, or the HTTP status. A
	 * ClientProtocolException or an unlisted status returns null without posting anything.
	 */
	public String getDataFromNet(TZBRequest request){
		String data = null;
		if(Utils.isConnect(getActivity())){
			HttpConnectionHelper hch = HttpConnectionHelper.getInstance();
			HttpGet httpGet = hch.obtainHttpGetRequest(request.makeRequestUrl(),
					null);
			HttpResponse httpResponse = null;
			
			try {
				httpResponse = hch.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			}
			if (httpResponse != null) {
				
				switch (httpResponse.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_OK:
					try {
						InputStream stream = httpResponse.getEntity().getContent();
						data = Utils.inputToString(stream);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
					
				case HttpStatus.SC_UNAUTHORIZED:
					handler.sendEmptyMessage(401);
					break;
				case HttpStatus.SC_BAD_REQUEST:
					handler.sendEmptyMessage(400);
					break;
				case HttpStatus.SC_FORBIDDEN:
					handler.sendEmptyMessage(403);
					break;
				case HttpStatus.SC_NOT_FOUND:
					handler.sendEmptyMessage(404);
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					handler.sendEmptyMessage(500);
					break;
				}
			}
		}else{
			
			handler.sendEmptyMessage(0);
		}
		
		return data;
	}
	
	/**
	 * A null input, which is what getDataFromNet returns on any failure, gives null without
	 * parsing.
	 */
	public PeriodicalParser parserData(String data){
		PeriodicalParser periodicalParser = null;
		if(data  != null){
			periodicalParser = Utils.fromJson(data, PeriodicalParser.class);
		}
		return periodicalParser;
	}
	
	public AccountInfoParser parserAccount(String data){
		AccountInfoParser accountJsonParser = null;
		if(data  != null){
			accountJsonParser = Utils.fromJson(data, AccountInfoParser.class);
		}
		return accountJsonParser;
	}
	
	/**
	 * Does nothing when the parser or its issue list is null or empty. Each issue is saved before
	 * its sections so that they can point to it.
	 */
	public void writeToDataBase(PeriodicalParser periodicalParser){
		List<TouzibaoParser> touzibaoParserData = null;
		List<SectionParser> sectionParserData = new ArrayList<SectionParser>();
		if(periodicalParser != null){
			touzibaoParserData = periodicalParser.getTouzibaos();
			if(touzibaoParserData != null && !touzibaoParserData.isEmpty()){
				for (TouzibaoParser data : touzibaoParserData) {
					sectionParserData.addAll(data.getSections());
				}
				for (int i = 0; i < touzibaoParserData.size(); i++) {
					Touzibao touzibao = new Touzibao();
					touzibao.server_id = touzibaoParserData.get(i).getId();
					touzibao.t_index = touzibaoParserData.get(i).getT_index();
					touzibao.created_at = touzibaoParserData.get(i).getCreated_at();
					touzibao.updated_at = touzibaoParserData.get(i).getUpdated_at();
					
					try {
						// The entity returned by addTouzibao replaces the local one so the
						// sections below link to it; if the add throws, they link to the unsaved
						// object.
						touzibao = mDatabaseManager.addTouzibao(touzibao);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					// Replaces the combined list built above with just this issue's sections.
					sectionParserData = touzibaoParserData.get(i).getSections();
					for (int j = 0; j < sectionParserData.size(); j++) {
						Section section = new Section();
						section.touzibao = touzibao;
						section.server_id = sectionParserData.get(j).getId();
						section.title = sectionParserData.get(j).getTitle();
						section.content = sectionParserData.get(j).getContent();
						section.pos = sectionParserData.get(j).getPos();

						try {
							mDatabaseManager.addSection(section);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				
			}
			
		}
		
		
	}

	@Override
	public void onRefresh() {
		/**
		 * 刷新代码
		 */
		new UpdataThread().start();
	}
	
	/**
	 * Needs both a stored nickname and is_valid set to true; a missing is_valid counts as false.
	 */
	public boolean isUserValid(){
		boolean result = false;
		if(sp.contains("nickname") && sp.getBoolean("is_valid", false)){
			result = true;
		}
		return result;
	}
	
	class UpdataThread extends Thread{
		
		/**
		 * Message codes 5 and 1, which differ from the HTTP codes and from 0, 2, 3 and 4 that the
		 * handler also uses.
		 */
		private static final int UPDATA_TIMESTAMP = 5;
		private static final int UPDATA = 1;
		
		@Override
		public synchronized void run() {
			LatestRequest latestRequest = new LatestRequest(getActivity());
			PeriodicalParser periodicalParser = null;
			
			periodicalParser = parserData(getDataFromNet(latestRequest));
			if(periodicalParser != null){
				// Only an empty-string token is skipped; any other value, null included, is
				// written.
				if(!"".equals(periodicalParser.getAccess_token())){
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("access_token", periodicalParser.getAccess_token());
					editor.commit();
				}
				writeToDataBase(periodicalParser);
				// The rebuild is posted after the database writes finish, because the adapter's
				// list must change on the main thread.
				handler.post(new Runnable() {
					public void run() {
						setAdapterFromDatabase();
					}
				});
			}
			// Sent even when nothing was fetched, so the header and dialog always finish. Because
			// the handler queue runs in order, the rebuild posted above runs first.
			handler.sendEmptyMessage(UPDATA_TIMESTAMP);
		}
	}

}
