/*
 * Shows a full-screen tips page telling the user that the current day's content must be paid for.
 * onCreate inflates a shared fragment host layout, hides its relative layout and places a
 * TipsFragment into the fragment slot. The fragment fills a reused layout with the issue title
 * from TouZiBaoFragment's list at its POSITION and a message naming the account's nickname.
 * TouZiBaoFragment.POSITION must index that list before this activity opens.
 */
package cn.com.talbetec.touzibao.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.talbetec.touzibao.homepage.TouZiBaoFragment;
import cn.com.talbetec.touzibao.models.Account;
import cn.com.talbetec.touzibao_android.activity.R;

/*
 * this activity informs user that the time that user
 * use touzibao app or this product, need to be payed.
 */
public class AskUserPaymentTipsActivity extends FragmentActivity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// The no-title feature must be requested before setContentView below; the window throws if
		// it is asked for after content is set.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		LayoutInflater inflater = this.getLayoutInflater( );
		View view = inflater.inflate( R.layout.global_fragment, null );
		RelativeLayout layout = (RelativeLayout)view.findViewById( R.id.fragment_RelativeLayout );
		// The relative layout inside the host layout is hidden, so the tips shown come from the
		// fragment added below.
		layout.setVisibility( View.GONE );
		this.setContentView( view );
		
		FragmentManager fragment_manager = this.getSupportFragmentManager( );
		FragmentTransaction transaction = fragment_manager.beginTransaction( );
		TipsFragment custom_fragment = new TipsFragment( );
    	// The tips fragment is added on the first create only; a recreated activity gets it back
    	// from the saved state.
    	if( savedInstanceState == null )
    	{
    		transaction.add( R.id.fragment, custom_fragment ).commit( );
    	}
	}
	
	@Override
	public void onDestroy( ) 
	{
		super.onDestroy( );
		this.finish( );
	}
	
	public static class TipsFragment extends Fragment
    {
    	@Override
    	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    	{
    		/*
	    	 * we re-use the locked issue layout to show the tips information.
	    	 */
    		View view = inflater.inflate( R.layout.activity_locked_issue, container, false );
    		
    		// The title is read from TouZiBaoFragment's shared list at its current POSITION, so
    		// both must be set before this view is created; a POSITION outside the list throws
    		// here.
    		String t_index = String.valueOf( TouZiBaoFragment.mArrayList.get( TouZiBaoFragment.POSITION ).get( "t_index" ) );
	    	TextView tv = (TextView)view.findViewById( R.id.t_index_title );
	    	tv.setText( t_index );
	    	
	    	TextView issue_description = (TextView)view.findViewById( R.id.issue_description );
	    	String tips = "\n" + "您可以免费查阅往期内容。当天信息属于付费内容，需要购买后才能查阅。" + "\n\n";
	    	tips += "您的每经帐号（ " + Account.getUserNickName( this.getActivity( ) ) + " ）所购买的“每经投资宝”未充值或已经过期，请到网站上购买后继续使用。（ shop.example ）" + "\n";
	    	issue_description.setText( tips );

	    	Button loginButton = (Button)view.findViewById( R.id.login_Button );
	    	TextView issueText = (TextView)view.findViewById( R.id.issue_text );
	    	Button registerButton = (Button)view.findViewById( R.id.register_Button );
	    	// The reused layout's login and register buttons and its issue text are hidden,
	    	// leaving only the title and the payment message.
	    	loginButton.setVisibility( View.GONE );
	    	issueText.setVisibility( View.GONE );
	    	registerButton.setVisibility( View.GONE );
	    	
    		return view;
    	}
    }
}
