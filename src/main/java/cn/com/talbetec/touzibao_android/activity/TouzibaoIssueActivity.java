/*
 * Lists the sections of one issue and opens the reader on the tapped one. Depending on the intent
 * flags, it shows the relogin dialog, fetches today's issue on a background RequestThread, or
 * reads the sections for position straight from the database. The thread calls getDataFromNet,
 * parserData and writeToDataBase in that order, saves the returned access token, then posts
 * setAdapterFromDatabase to the UI thread. Network outcomes reach the UI as handler messages whose
 * code is 0, 4 or an HTTP status. setAdapterFromDatabase fills itemData and idList in one loop, so
 * row i opens section idList[i]. A login that returns RESULT_OK reruns the same load.
 */
package cn.com.talbetec.touzibao_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao_android.R;
import cn.com.talbetec.touzibao_android.database.DatabaseManager;
import cn.com.talbetec.touzibao_android.model.Section;
import cn.com.talbetec.touzibao_android.model.Touzibao;
import cn.com.talbetec.touzibao_android.service.parser.PeriodicalTodayParser;
import cn.com.talbetec.touzibao_android.service.parser.SectionParser;
import cn.com.talbetec.touzibao_android.service.parser.TouzibaoParser;
import cn.com.talbetec.touzibao_android.service.request.TodayRequest;
import cn.com.talbetec.touzibao_android.util.HttpConnectionHelper;
import cn.com.talbetec.touzibao_android.util.Utils;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Silences the lint check for the anonymous Handler field below, which holds a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class TouzibaoIssueActivity extends Activity implements DialogInterface.OnClickListener {
	
	private final static int DIALOG_RELOGIN = 0;
	private DatabaseManager mDatabaseManager;
	/**
	 * Sections of the current issue, in the order getSectionSet returns them.
	 */
	private List<Section> listDate;
	private ProgressDialog mProgressDialog;
	private AlertDialog mReloginDialog;
	
	private Intent intent;
	private SharedPreferences sp;
	/**
	 * Rows behind mSimpleAdapter, one map per section under the key "text_isuue"; the list is
	 * cleared and refilled in place so the adapter keeps the same object.
	 */
	private ArrayList<HashMap<String, String>> itemData;
	private SimpleAdapter mSimpleAdapter;
	
	private ListView listView;
	private TextView issueTitle;
	
	private String title;
	/**
	 * When true, the issue is fetched from the server before the list is built.
	 */
	private boolean request;
	/**
	 * Passed to getSectionSet to choose which issue's sections are listed.
	 */
	private int position;
	private long[] idList;
	private boolean is_relogin;
	private boolean displayDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_issue);
		
		sp = getSharedPreferences("touzibao", Context.MODE_PRIVATE);
		
		intent = getIntent();
		
		issueTitle = (TextView) findViewById(R.id.issue_title);
		listView = (ListView) findViewById(R.id.issue_listView);
		
		mDatabaseManager = DatabaseManager.getInstance(this);
		
		position = intent.getIntExtra("position", 0);
		title = intent.getStringExtra("title");
		request = intent.getBooleanExtra("request", false);
		is_relogin = intent.getBooleanExtra("is_relogin", false);
		displayDialog = intent.getBooleanExtra("display_dialog", false);
		
		issueTitle.setText(title);
		
		itemData = new ArrayList<HashMap<String,String>>();
    	
    	// SimpleAdapter copies each row's "text_isuue" value into the TextView R.id.text_isuue.
    	mSimpleAdapter = new SimpleAdapter(this, itemData, R.layout.issue_adapter, new String[]{"text_isuue"}, new int[]{R.id.text_isuue});
    	
    	listView.setAdapter(mSimpleAdapter);
    	
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemPosition, long itemId) {
				Intent intent = new Intent(TouzibaoIssueActivity.this, TouzibaoContentActivity.class);
				intent.putExtra("position", itemPosition);
				// Sends the tapped row index and the whole id list, so the reader can page through
				// the rest of the issue.
				intent.putExtra("id_list", idList);
				startActivity(intent);
			}
		});
    	
		
		// The relogin dialog takes precedence, and loading waits until the login screen returns
		// RESULT_OK.
		if (is_relogin) {
			showDialog(DIALOG_RELOGIN);
		} else {
			if (request) {
				// The wait dialog is shown before the thread starts; RequestThread cancels it when
				// it finishes.
				mProgressDialog = Utils.showProgressDialog(this, getString(R.string.waitting));
				new RequestThread().start();
			} else {
				setAdapterFromDatabase();
			}
		}
		
		// The notice appears only when the caller asked for it and Utils.isFirstUse reports a
		// first visit; its text is filled in with Utils.isPayment's value.
		if (displayDialog && Utils.isFirstUse(this, sp)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_title_prompt));
			builder.setMessage(String.format(getString(R.string.first_use_prompt), Utils.isPayment(sp)));
			builder.setPositiveButton(getString(R.string.dialog_button_konw), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Created while the activity is being built on the main thread, so messages sent from
	 * RequestThread are handled there. Code 1 refreshes the list, 403 opens the relogin dialog,
	 * the other listed codes show a toast, and unlisted codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(TouzibaoIssueActivity.this, R.string.connect_net, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				// The adapter refresh happens here, on the UI thread, after setAdapterFromDatabase
				// refilled the rows.
				mSimpleAdapter.notifyDataSetChanged();
				break;
			case 4:
				Toast.makeText(TouzibaoIssueActivity.this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
				break;
			case 400:
				Toast.makeText(TouzibaoIssueActivity.this, R.string.connect_error_400, Toast.LENGTH_SHORT).show();
				break;
			case 401:
				Toast.makeText(TouzibaoIssueActivity.this, R.string.connect_error_401, Toast.LENGTH_SHORT).show();
				break;
			case 403:
				showDialog(DIALOG_RELOGIN);
				break;
			case 404:
				Toast.makeText(TouzibaoIssueActivity.this, R.string.connect_error_404, Toast.LENGTH_SHORT).show();
				break;
			case 500:
				Toast.makeText(TouzibaoIssueActivity.this, R.string.connect_error_500, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Returns null for any id other than DIALOG_RELOGIN; the relogin dialog is kept so onClick can
	 * tell it apart.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder =new AlertDialog.Builder(this);
		AlertDialog dialog = null;
		
		switch (id) {
		case DIALOG_RELOGIN:
			dialog = builder
				.setTitle(R.string.dialog_title_prompt)
				.setMessage(R.string.login_dialog_message)
				.setPositiveButton(R.string.login_dialog_button_login, this)
				.setNegativeButton(R.string.dialog_button_cancel, this)
				.create();
			mReloginDialog = dialog;
			break;

		default:
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (request) {
				mProgressDialog = Utils.showProgressDialog(this, getString(R.string.waitting));
				new RequestThread().start();
			} else {
				setAdapterFromDatabase();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts; the negative one just lets the dialog close.
		if (dialog == mReloginDialog) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Request code 0; the outcome returns through onActivityResult.
				startActivityForResult(new Intent(this, LoginActivity.class), 0);
				break;
			default:
				break;
			}
			
		} 
	}
	
	class RequestThread extends Thread {
		@Override
		public void run() {
			// Runs off the UI thread, so every UI change from here goes through handler.
			PeriodicalTodayParser periodicalTodayParser =parserData(getDataFromNet());
			// The parser is null when there is no network, the status is not 200, or reading
			// fails. In that case nothing is stored and the list is left as it was.
			if (periodicalTodayParser != null) {
				
				SharedPreferences.Editor editor = sp.edit();
				// Each successful response replaces the saved access token.
				editor.putString("access_token", periodicalTodayParser.getAccess_token());
				editor.commit();
				
				writeToDataBase(periodicalTodayParser);
				// The list is rebuilt from the database rather than from the response, so sections
				// stored earlier are shown as well. It is rebuilt on the UI thread, where the list
				// reads the rows.
				handler.post(new Runnable() {
					public void run() {
						setAdapterFromDatabase();
					}
				});
			}
			// Runs whether or not data arrived, so the wait dialog closes after a failed fetch
			// too.
			mProgressDialog.cancel();
			super.run();
		}
	}
	
	/**
	 * A SQLException leaves idList and itemData as they were and sends no refresh.
	 */
	public void setAdapterFromDatabase() {
		try {
			listDate = mDatabaseManager.getSectionSet(position);
			
			// Sized to the row count so that index i matches list row i.
			idList = new long[listDate.size()];
			itemData.clear();
			
			for (int i = 0; i < listDate.size(); i++) {
		    	HashMap<String, String> map = new HashMap<String, String>();
		    	map.put("text_isuue", listDate.get(i).title);
		    	idList[i] =  listDate.get(i).server_id;
		    	itemData.add(map);
		    	
		    }
			
			handler.sendEmptyMessage(1);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the response body only for status 200; otherwise it returns null after posting a
	 * message. A ClientProtocolException yields null with no message.
	 */
	public String getDataFromNet() {
		String dataString = null;
		
		if (Utils.isConnect(this)) {
			HttpConnectionHelper hch = HttpConnectionHelper.getInstance();
			TodayRequest todayRequest = new TodayRequest(this);
			
			HttpGet httpGet = hch.obtainHttpGetRequest(todayRequest.makeRequestUrl(), null);
			HttpResponse httpResponse = null;
			
			try {
				httpResponse = hch.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// An IOException while executing the request is reported as code 4.
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			}
			

			if (httpResponse != null) {
				switch (httpResponse.getStatusLine().getStatusCode()) {
				case 200:
					try {
						InputStream inputStream = httpResponse.getEntity().getContent();
						dataString = Utils.inputToString(inputStream);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 400:
					handler.sendEmptyMessage(400);
					break;
				case 401:
					handler.sendEmptyMessage(401);
					break;
				case 403:
					// A 403 opens the relogin prompt only when the body is exactly the "only
					// premium" error JSON; any other 403 body is ignored.
					try {
						InputStream inputStream = httpResponse.getEntity().getContent();
						String error = Utils.inputToString(inputStream);
						if ("{\"error\":\"only premium\"}".equals(error)) handler.sendEmptyMessage(403);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 404:
					handler.sendEmptyMessage(404);
					break;
				case 500:
					handler.sendEmptyMessage(500);
					break;
				default:
					break;
				}
			}
			
		} else {
			// With no connection, no request is made and code 0 is posted.
			handler.sendEmptyMessage(0);
		}
		
		return dataString;
	}
	
	/**
	 * Null input gives null, which RequestThread treats as a failed fetch.
	 */
	public PeriodicalTodayParser parserData(String dataString) {
		PeriodicalTodayParser periodicalTodayParser = null;
		
		if (dataString != null) {
			periodicalTodayParser = Utils.fromJson(dataString, PeriodicalTodayParser.class);
		}
		return periodicalTodayParser;
	}

	/**
	 * Stores the issue first, then uses the object addTouzibao returns as the parent of each
	 * section.
	 */
	public void writeToDataBase(PeriodicalTodayParser periodicalTodayParser) {
		List<SectionParser> sectionParserList = new ArrayList<SectionParser>();
		TouzibaoParser touzibaoParser = new TouzibaoParser();
		
		if (periodicalTodayParser != null) {
			// write touzibao to database
			touzibaoParser = periodicalTodayParser.getTouzibao();
			
			Touzibao touzibao = new Touzibao();
			touzibao.server_id = touzibaoParser.getId();
			touzibao.t_index = touzibaoParser.getT_index();
			touzibao.created_at = touzibaoParser.getCreated_at();
			touzibao.updated_at = touzibaoParser.getUpdated_at();
			
			try {
				touzibao = mDatabaseManager.addTouzibao(touzibao);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			// write section to database
			sectionParserList = touzibaoParser.getSections();

			// Each section is copied field by field; a failed insert is logged and the loop moves
			// on to the next section.
			for (int i = 0; i < sectionParserList.size(); i++) {
				Section section = new Section();
				section.touzibao = touzibao;
				section.server_id = sectionParserList.get(i).getId();
				section.title = sectionParserList.get(i).getTitle();
				section.content = sectionParserList.get(i).getContent();
				section.pos = sectionParserList.get(i).getPos();
				
				try {
					mDatabaseManager.addSection(section);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
