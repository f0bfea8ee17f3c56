/*
 * Shows either the sorted sections of the issue picked on the home list or a locked screen with
 * login and register buttons. The issue comes from TouZiBaoFragment's static list and position.
 * Its title and sorted sections go into static fields that SectionsFragment reads back, so
 * onCreate must fill them before the fragment asks. Only position 1 is gated, and it needs a
 * signed-in paid account.
 */
package cn.com.talbetec.touzibao.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.talbetec.touzibao.homepage.TouZiBaoFragment;
import cn.com.talbetec.touzibao.models.Account;
import cn.com.talbetec.touzibao.models.Section;
import cn.com.talbetec.touzibao.models.TouZiBao;
import cn.com.talbetec.touzibao_android.activity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * this activity shows the sections of the issue chosen in TouZiBaoFragment, in pos order;
 * the newest issue is locked unless the user is signed in with a valid account.
 */
public class TouZiBaoSectionsActivity extends FragmentActivity
{
	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_SIGNUP = 2;

	/**
	 * Static so the nested fragment can read them without a reference to the activity. Every
	 * onCreate overwrites title, but the locked branch returns before sections is assigned.
	 */
	private static String title = null;
	private static ArrayList< Section > sections = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		// Each list entry is a map whose "touzibao" key holds the issue; the cast relies on that.
		TouZiBao touzibao = (TouZiBao)TouZiBaoFragment.mArrayList.get( TouZiBaoFragment.POSITION ).get( "touzibao" );
		TouZiBaoSectionsActivity.title = touzibao.t_index;
		// Unlocking needs both a stored token and the stored paid flag, so a signed-in unpaid user
		// still gets the locked screen.
		boolean statusLoggedIn = Account.getUserLoginStatus( this ) && Account.isValidAccount( this );
		if( TouZiBaoFragment.POSITION == 1 && !statusLoggedIn )
		{
			this.setContentView( R.layout.activity_locked_issue );
			( (TextView)this.findViewById( R.id.t_index_title ) ).setText( TouZiBaoSectionsActivity.title );
			this.findViewById( R.id.login_Button ).setOnClickListener( new View.OnClickListener( )
			{
				@Override
				public void onClick( View v )
				{
					startActivityForResult( new Intent( TouZiBaoSectionsActivity.this, SettingLoginActivity.class ), REQUEST_LOGIN );
				}
			} );
			this.findViewById( R.id.register_Button ).setOnClickListener( new View.OnClickListener( )
			{
				@Override
				public void onClick( View v )
				{
					startActivityForResult( new Intent( TouZiBaoSectionsActivity.this, SettingSignupActivity.class ), REQUEST_SIGNUP );
				}
			} );
			// Returning here skips the section list and its fragment, so the locked layout is all
			// this activity shows.
			return;
		}

		this.setContentView( R.layout.fragment );
		// Copies the eagerly loaded foreign collection into a list so it can be sorted and indexed
		// by position.
		TouZiBaoSectionsActivity.sections = new ArrayList< Section >( touzibao.sections );
		Collections.sort( TouZiBaoSectionsActivity.sections, new Comparator< Section >( )
		{
			@Override
			public int compare( Section lhs, Section rhs )
			{
				// Sorts ascending by pos: sections with pos 3, 1, 2 are listed as 1, 2, 3.
				return lhs.pos - rhs.pos;
			}
		} );
		this.getSupportFragmentManager( ).beginTransaction( ).setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace( R.id.blank_fragment, new SectionsFragment( ) ).commit( );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// the login screen only returns 14 for its register button
		if( resultCode == 14 )
		{
			startActivityForResult( new Intent( this, SettingSignupActivity.class ), REQUEST_SIGNUP );
		}
	}

	/**
	 * Supplies the fragment title and choice items from the activity's static fields. Item i in
	 * the choice list is section i of the sorted list.
	 */
	public static class SectionsFragment extends DisplayFragment
	{
		@Override
		protected String getFragmentTitle( )
		{
			return TouZiBaoSectionsActivity.title;
		}

		@Override
		protected String [ ] getChoiceItems( )
		{
			ArrayList< Section > al = this.getSections( );
			// One title per section, in the same order, so a chosen index maps straight onto
			// getSections().
			String [ ] items = new String[ al.size( ) ];
			for( int i = 0; i < items.length; i++ )
			{
				items[ i ] = al.get( i ).title;
			}
			return items;
		}

		@Override
		protected ArrayList< Section > getSections( )
		{
			return TouZiBaoSectionsActivity.sections;
		}
	}
}
