package cn.com.talbetec.touzibao.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.com.talbetec.touzibao.homepage.ColumnsFragment;
import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.Section;
import cn.com.talbetec.touzibao_android.activity.R;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/*
 * this activity shows all sections of the column chosen in ColumnsFragment,
 * loaded from the database, each section is represented by an item of the listview.
 */
public class ContentListActivity extends FragmentActivity 
{
	/**
	 * Held statically because the fragment reads them through overridden getters, and its base
	 * constructor calls those getters before any instance fields exist.
	 */
	private static String title = null;
	private static ArrayList< Section > sections = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// A fresh list is made on each create so sections from an earlier column are not kept.
		// Both are set before super.onCreate, which recreates the fragment after a restore.
		ContentListActivity.sections = new ArrayList< Section >( );
		// The title comes from the column selected in ColumnsFragment, and POSITION must index
		// CATEGORY; a restored activity takes it from its saved state, since CATEGORY is gone
		// when the process was killed.
		ContentListActivity.title = savedInstanceState != null ? savedInstanceState.getString( "title" ) : ColumnsFragment.CATEGORY[ ColumnsFragment.POSITION ]; 
		init( );
		super.onCreate( savedInstanceState );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.setContentView( R.layout.fragment );
		
		Fragment newFragment = new ContentListFragment( );  
        FragmentManager fm = this.getSupportFragmentManager( );
		fm.beginTransaction( ).setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace( R.id.blank_fragment, newFragment ).commit( );   
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putString( "title", ContentListActivity.title );
	}
	
	/**
	 * Loads the sections whose title equals the column title, newest server id first. On failure
	 * the list stays empty and the screen shows no items.
	 */
	private void init( )
	{
		try
		{
			Dao< Section, Long > mSectionDao = DatabaseManager.get_Dao( ContentListActivity.this, Section.class );
	    	QueryBuilder< Section, Long > mSectionQueryBuilder = mSectionDao.queryBuilder( );
	    	mSectionQueryBuilder.orderBy( "server_id", false );
	    	mSectionQueryBuilder.where( ).eq( "title" , ContentListActivity.title );
	    	List< Section > list = mSectionDao.query( mSectionQueryBuilder.prepare( ) );
	    	for( int i = 0; i < list.size( ); i++) 
	    	{
	    		Section section = list.get( i );
	    		ContentListActivity.sections.add( section );
	    	}
		}
		catch( Exception e )
    	{
			e.printStackTrace( );
    	}
	}

	public static class ContentListFragment extends DisplayFragment
	{
		@Override
		protected String getFragmentTitle( )
		{
			return ContentListActivity.title;
		}
		
		@Override
		protected String [ ] getChoiceItems( )
		{
			// One dialog entry per section, in list order, so a chosen index maps directly to a
			// list position.
			ArrayList< Section > al = this.getSections( );
			String [ ] items = new String[ al.size( ) ];
			for( int i = 0; i < items.length; i++ )
			{
				items[ i ] = al.get( i ).touzibao.t_index;
			}
			
			return items;
		}
		
		@Override
		protected ArrayList< Section > getSections( )
		{
			return ContentListActivity.sections;
		}
	}
}
