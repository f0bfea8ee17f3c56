/*
 * Displays one stored section's HTML in a WebView and lets the reader page through the section ids
 * passed in by the caller, mark the section as collected, and pick a font size and day or night
 * theme. onCreate reads the saved size and theme from the "touzibao" preferences and the position
 * and id list from the intent. setContent then loads the section at that position through
 * DatabaseManager, and setStyle renders it by adding class names to its body tag. The fields
 * position, section, content, isCollect, fontSize and theme are shared across these methods.
 * setContent has to run before setStyle or setButtonStatus can use content and isCollect. A tap on
 * the page shows or hides the header and footer.
 */
package cn.com.talbetec.touzibao_android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao_android.R;
import cn.com.talbetec.touzibao_android.database.DatabaseManager;
import cn.com.talbetec.touzibao_android.model.Section;
import cn.com.talbetec.touzibao_android.widget.FontAdapter;

import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;

public class TouzibaoContentActivity extends Activity implements View.OnClickListener{
	
	private DatabaseManager mDatabaseManager;
	private FontAdapter mFontAdapter;
	
	private Intent intent;
	private RelativeLayout layout;
	
	/**
	 * Index into idList of the section on screen; the previous and next handlers keep it within 0
	 * to idList.length - 1.
	 */
	private int position;
	private Section section;
	private long[] idList;
	/**
	 * HTML of the current section, kept here so setStyle can render it again each time the style
	 * changes.
	 */
	private String content;
	private boolean isCollect;
	/**
	 * Font size code used by setStyle: 0 small, 1 normal, 2 large; theme is 0 for day and 1 for
	 * night.
	 */
	private int fontSize;
	private int theme;
	private static final int FONT_SIZE_DIALOG_ID = 1;
	
	private SharedPreferences sp;
	
	private TextView textView;
	private ImageView pre;
	private ImageView next;
	private ImageView collect;
	private ImageView font;
	private WebView webView;
	private RelativeLayout head;
	private LinearLayout foot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_content);
		
		sp = getSharedPreferences("touzibao", Context.MODE_PRIVATE);
		// With nothing saved yet, the page starts with normal size (1) and the day theme (0).
		fontSize = sp.getInt("fontSize", 1);
		theme = sp.getInt("theme", 0);
		
		intent =getIntent();
		position = intent.getIntExtra("position", 0);
		// Section ids in list order; position picks the one to show.
		idList = intent.getLongArrayExtra("id_list");
		
		layout = (RelativeLayout) findViewById(R.id.content_layout);
		textView = (TextView) findViewById(R.id.content_title);
		pre = (ImageView) findViewById(R.id.content_pre);
		next = (ImageView) findViewById(R.id.content_next);
		collect = (ImageView) findViewById(R.id.content_collect);
		font = (ImageView) findViewById(R.id.content_font);
		webView = (WebView) findViewById(R.id.content_webView);
		head = (RelativeLayout) findViewById(R.id.content_head);
		foot = (LinearLayout) findViewById(R.id.content_foot);
		
		pre.setOnClickListener(this);
		next.setOnClickListener(this);
		collect.setOnClickListener(this);
		font.setOnClickListener(this);
		webView.setOnTouchListener(new View.OnTouchListener() {
			float startX = 0;
			float startY = 0;
			float endX = 0;
			float endY = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					startY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					endX = event.getX();
					endY = event.getY();
					// A release within 2 pixels of the press on both axes counts as a tap and
					// toggles full screen; a swipe either way does not.
					if (Math.abs(startX - endX) < 2 && Math.abs(startY - endY) < 2) {
						fullSreenShow();
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event to the WebView, so scrolling and links keep
				// working after the tap check.
				return false;
			}
		});
		// The adapter gets the saved size and theme before the font dialog is ever built.
		mFontAdapter = new FontAdapter(this, null);
		mFontAdapter.setSelectedFontSize(fontSize);
		mFontAdapter.setSelectedTheme(theme);
		
		// setContent sets isCollect, which setButtonStatus needs to pick the collect icon, so this
		// order is required.
		setContent();
		setButtonStatus(position);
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
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case FONT_SIZE_DIALOG_ID:
			builder.setAdapter(mFontAdapter, new FontSizeOnClickListener());
			builder.setTitle(R.string.font_size_title);
			
			break;
		default:
			break;
		}
		
		return builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_pre:
			// The guard stops position at 0, and setButtonStatus runs either way. For example,
			// with three ids at position 1, one press moves to 0 and disables the previous button.
			if (position > 0) {
				position--;
				setContent();
			}
			setButtonStatus(position);
			break;
		case R.id.content_next:
			if (position < idList.length - 1) {
				position++;
				setContent();
			}
			setButtonStatus(position);
			break;
		case R.id.content_collect:
			// collectOperat flips the stored flag, and setButtonStatus then swaps the icon to
			// match.
			collectOperat();
			setButtonStatus(position);
			break;
		case R.id.content_font:
			showDialog(FONT_SIZE_DIALOG_ID);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps the tapped row, which, to a size and a theme through the font adapter; values outside 0
	 * to 2 or 0 to 1 leave the current field unchanged. It then saves both and redraws the page.
	 */
	class FontSizeOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences.Editor editor = sp.edit();
			
			mFontAdapter.setSelectedItem(which);
			
			switch (mFontAdapter.getSelectedFontSize()) {
			case 0:
				fontSize = 0;
				break;
			case 1:
				fontSize = 1;
				break;
			case 2:
				fontSize = 2;
				break;
			default:
				break;
			}
			
			switch (mFontAdapter.getSelectedTheme()) {
			case 0:
				theme = 0;
				break;
			case 1:
				theme = 1;
				break;
			default:
				break;
			}
			
			editor.putInt("fontSize", fontSize);
			editor.putInt("theme", theme);
			// commit writes synchronously, so the next reader screen opened reads the new values.
			editor.commit();
			
			setStyle(fontSize, theme);
		}
		
	}
	
	/**
	 * Returns null when the query throws SQLException.
	 */
	public Section getData(long server_id) {
		Section section = null;
		mDatabaseManager = DatabaseManager.getInstance(this);
		try {
			section = mDatabaseManager.getSection(server_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return section;
	}
	
	/**
	 * Shows the issue index of the section's parent as the title, then caches the HTML and the
	 * collect flag before rendering.
	 */
	public void setContent() {
		section = getData(idList[position]);
		textView.setText(section.touzibao.t_index);
		content =section.content;
		isCollect = section.is_collect;
		
		setStyle(fontSize, theme);
	}
	
	/**
	 * Flips is_collect on the cached section, shows a toast and persists it; isCollect follows
	 * only once updateSection has returned.
	 */
	public void collectOperat() {
		mDatabaseManager = DatabaseManager.getInstance(this);
		try {
			if (section.is_collect) {
				section.is_collect = false;
				Toast.makeText(this, R.string.uncollect_prompt, Toast.LENGTH_SHORT).show();
			} else {
				section.is_collect = true;
				Toast.makeText(this, R.string.collect_prompt, Toast.LENGTH_SHORT).show();
			}
			mDatabaseManager.updateSection(section);
			isCollect = section.is_collect;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With one id, both arrows are disabled. Otherwise the arrow pointing past either end is
	 * disabled; for example, position 4 of 5 ids disables only next.
	 */
	public void setButtonStatus(int position) {
		if (idList.length == 1) {
			pre.setEnabled(false);
			next.setEnabled(false);
		} else {
			if (position == 0) {
				pre.setEnabled(false);
				next.setEnabled(true);
			} else if (position == idList.length - 1) {
				pre.setEnabled(true);
				next.setEnabled(false);
			} else {
				pre.setEnabled(true);
				next.setEnabled(true);
			}
		}
		
		if (isCollect) {
			collect.setImageResource(R.drawable.content_collect_true);
		} else {
			collect.setImageResource(R.drawable.content_collect_false);
		}
	}
	
	/**
	 * Only a bare "<body>" tag receives the classes; every such occurrence is replaced. For
	 * example, size 2 with theme 1 gives <body class="theme_night fontSize_large">. The view
	 * backgrounds are set to match the theme.
	 */
	public void setStyle(int fontSize, int theme) {
		String fontClassConstant = null;
		String themeClassString = null;
		
		switch (fontSize) {
		case 0:
			fontClassConstant = "fontSize_small";
			break;
		case 1:
			fontClassConstant = "fontSize_normal";
			break;
		case 2:
			fontClassConstant = "fontSize_large";
			break;
		default:
			break;
		}
		
		switch (theme) {
		case 0:
			themeClassString = "theme_day";
			webView.setBackgroundColor(Color.WHITE);
			layout.setBackgroundColor(Color.WHITE);
			break;
		case 1:
			themeClassString = "theme_night";
			webView.setBackgroundColor(Color.rgb(40, 40, 40));
			layout.setBackgroundColor(Color.rgb(40, 40, 40));
			break;
		default:
			break;
		}
		
		String body = String.format("<body class=\"%s %s\">", themeClassString, fontClassConstant);
		// loadDataWithBaseURL resolves relative links and images in the section HTML against the
		// fixed base URL.
		webView.loadDataWithBaseURL("http://www.news-site.example/", content.replace("<body>", body), "text/html", "utf-8", null);
	}
	
	/**
	 * The header and footer are switched together, keyed on the header's current visibility.
	 */
	public void fullSreenShow() {
		if (head.getVisibility() == View.VISIBLE) {
			head.setVisibility(View.GONE);
			foot.setVisibility(View.GONE);
		} else {
			head.setVisibility(View.VISIBLE);
			foot.setVisibility(View.VISIBLE);
		}
	}

}
