/*
 * Lists sections, each as a title, an HTML body in a WebView and a favorite toggle button, under a
 * heading and an optional button that opens a jump-to dialog. Subclasses supply the data by
 * overriding the getters, which the constructor calls once to fill the fields that onCreateView,
 * the adapter and the dialog then read. Each row is drawn from mArrayList by position, asks
 * isFavorite for its stored state, and on a tap toggles its Favorite row through setFavorite.
 */
package cn.com.talbetec.touzibao.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talbetec.touzibao.models.DatabaseManager;
import cn.com.talbetec.touzibao.models.Favorite;
import cn.com.talbetec.touzibao.models.Section;
import cn.com.talbetec.touzibao_android.activity.R;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

public class DisplayFragment extends Fragment
{	
	private ListView mListView = null;
	private ArrayList< Section > mArrayList = null;
	
	private String fragmentTitle = null;
	private String [ ] choicesItems = null;
	private boolean visibility = true;
	private boolean favorite = false;
	
	/**
	 * Calling the overridable getters here lets a subclass's overrides fill the list, dialog
	 * items, title and button visibility; in this base class the data getters just return the
	 * still-null fields.
	 */
	public DisplayFragment( ) 
    {
    	super( );
    	this.mArrayList = this.getSections( );
    	this.choicesItems = this.getChoiceItems( );
    	this.fragmentTitle = this.getFragmentTitle( );
    	this.visibility = this.getChoicesItemsButtonVisibility( );
    }
	
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );  
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {  
    	View view = inflater.inflate( R.layout.fragment_display, null );
    	
    	TextView tv = (TextView)view.findViewById( R.id.fragment_title );
    	// The title is read through the getter rather than the field, so an override is consulted
    	// again when the view is created.
    	tv.setText( this.getFragmentTitle( ) );
    	
    	this.mListView = (ListView)view.findViewById( R.id.fragment_ListView ); 
    	// The adapter is given no items of its own; getCount and getView below read mArrayList
    	// directly, so the rows follow the fragment's current list.
    	ArrayAdapter< Section > mArrayAdapter = new ListViewAdapter ( this.getActivity( ), R.layout.fragment_display_listview_item );
    	this.mListView.setAdapter( mArrayAdapter );
    	
    	Button chooseButton = (Button)view.findViewById( R.id.chooseButton );
    	// Only API levels above JELLY_BEAN_MR2, that is 19 and up, get the rounded background.
    	if( Build.VERSION.SDK_INT  > Build.VERSION_CODES.JELLY_BEAN_MR2 )
		{
			chooseButton.setBackgroundResource( R.drawable.corner_shape_3 );
		}
    	
    	if( this.visibility )
    	{
    		chooseButton.setOnClickListener
        	(
    			new View.OnClickListener()
    			{
    				@Override
    				public void onClick( View v ) 
    				{
    					// Constructing the dialog builds and shows it at once; the reference is
    					// not kept.
    					DisplayFragment.ChoicesDialog choicesDialog = new DisplayFragment.ChoicesDialog( );
    				}
    			}
        	);
    	}
    	else
    	{
    		chooseButton.setVisibility( View.GONE );
    	}
    	
    	return view;
    }
   
    protected void setChoicesItemsButtonVisibility( boolean visibility )
    {
    	this.visibility = visibility;
    }
    
    protected boolean getChoicesItemsButtonVisibility( )
    {
    	return true;
    }

    protected void setFragmentTitle( String title )
    {
    	this.fragmentTitle = title;
    }
    
    protected String getFragmentTitle( )
    {
    	return this.fragmentTitle;
    }
    
    protected void setChoiceItems( String [ ] choicesItems )
    {
    	this.choicesItems = choicesItems;
    }
    
    protected String [ ] getChoiceItems( )
    {
    	return this.choicesItems;
    }
    
    protected void setSections( ArrayList< Section > sections )
    {
    	this.mArrayList = sections;
	}
	
    protected ArrayList< Section > getSections( )
    {
        return this.mArrayList;
    }
    
    /**
     * Builds a Favorite from the section at position, copying its index, server id, title and
     * content and linking the section itself; true saves it with createOrUpdate, false deletes it.
     * Database errors are printed and dropped, so the caller gets no signal of failure.
     */
    protected void setFavorite( int position, boolean bool )
    {
    	Dao< Favorite, Long > dao = DatabaseManager.get_Dao( this.getActivity( ), Favorite.class );
    	
    	Favorite fav = new Favorite( );
    	fav.t_index = this.mArrayList.get( position ).touzibao.t_index;
    	Section section = this.mArrayList.get( position );
		fav.section_server_id = section.server_id;
		fav.title = section.title;
		fav.content = section.content;
		fav.section = section;
		
		if( bool )
		{
			try
			{
				dao.createOrUpdate( fav );
			}
			catch( Exception e )
			{
				e.printStackTrace( );
			}
		}
		else
		{
			try
			{
				dao.delete( fav );
			}
			catch( Exception e )
			{
				e.printStackTrace( );
			}
		}
    }
    
    /**
     * Scans every stored Favorite for one whose section_server_id equals the given id, stores the
     * answer in the shared favorite field and returns it. If the query throws, list stays null,
     * the loop's exception is caught by the outer handler, and the result is false.
     */
    private boolean isFavorite( long section_id )
    {
    	try
    	{
    		Dao< Favorite, Integer > dao = DatabaseManager.get_Dao( this.getActivity( ), Favorite.class );
    		List< Favorite > list = null;
    		try
    		{
    			list = dao.queryForAll( );
    		}
    		catch( Exception e )
    		{
    			e.printStackTrace( );
    		}
    		
    		for( int i = 0; i < list.size( ); i++ )
    		{
    			Favorite f = list.get( i );
    			if( f.section_server_id == section_id )
    			{
    				this.favorite = true;
    				return true;
    			}
    		}
    	}
    	catch( Exception e )
    	{
    		e.printStackTrace( );
    	}
   
    	this.favorite = false;
    	return false;
    }

    private class ChoicesDialog
    {
    	private AlertDialog dialog = null;
    	
    	public ChoicesDialog( )
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder( DisplayFragment.this.getActivity( ) );
    		dialog = builder.setItems
			(
				DisplayFragment.this.choicesItems,
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss( );
						// The chosen index is used directly as a list position, so the dialog
						// items must line up one to one with mArrayList.
						DisplayFragment.this.mListView.setSelection( which );
					}
				}
			).show( );
    	}
    }
    
	private class ListViewAdapter extends ArrayAdapter< Section >
	{		
		private LayoutInflater inflater;
		private int resourceId;
		
		public ListViewAdapter( Context context, int resourceId )
		{
			super( context, resourceId );
			this.resourceId = resourceId;
		}
	
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			final ViewHolder holder;

			// A row view is inflated and its WebView set up only when there is none to recycle;
			// recycled rows take their child views from the ViewHolder tag.
			if( convertView == null )
			{
				inflater = DisplayFragment.this.getActivity( ).getLayoutInflater( );
				convertView = inflater.inflate( resourceId, null );
				
				TextView titleTextView = (TextView)convertView.findViewById( R.id.titleTextView );
				WebView webView = (WebView)convertView.findViewById( R.id.webView );
				Button collectButton = (Button)convertView.findViewById( R.id.collectButton );
				
				webView.getSettings( ).setCacheMode( WebSettings.LOAD_NO_CACHE );
				webView.getSettings( ).setDefaultTextEncodingName( "UTF-8" );
				webView.setInitialScale( 250 );
				
				holder = new ViewHolder( );
				holder.title = titleTextView;
				holder.collect = collectButton;
				holder.webView = webView;
				convertView.setTag( holder );
			}
			else
			{
				holder = (ViewHolder)convertView.getTag( );
			}

			holder.title.setText( DisplayFragment.this.mArrayList.get( position ).title );
				
			String content = DisplayFragment.this.mArrayList.get( position ).content;
			try
			{
				holder.webView.loadDataWithBaseURL( null, content, "text/html", "UTF-8", null );
			}
			catch( Exception e )
			{
				e.printStackTrace( );
			}			
			
			// Each bind queries the whole Favorite table to pick this row's button label.
			DisplayFragment.this.favorite = DisplayFragment.this.isFavorite( DisplayFragment.this.mArrayList.get( position ).server_id );
			if( favorite )
			{
				holder.collect.setText( " 取消收藏 " );
			}
			else
			{
				holder.collect.setText( " 收藏 " );
			}
			
			// A new listener is set on every bind so that a recycled button acts on the position
			// it now shows.
			holder.collect.setOnClickListener
			(
					new View.OnClickListener()
					{	
						@Override
						public void onClick( View v ) 
						{	
							// the shared flag holds the state of the last drawn item, so look up this item's state
							DisplayFragment.this.favorite = !DisplayFragment.this.isFavorite( DisplayFragment.this.mArrayList.get( position ).server_id );
							// Example: for a row not yet saved, isFavorite gives false, so
							// favorite becomes true, setFavorite stores the row, and the toast and
							// label switch to the saved and remove texts; a second tap finds the
							// row and deletes it.
							DisplayFragment.this.setFavorite( position, DisplayFragment.this.favorite );
							
							String s = null;
							String btnStr = null;
							if( DisplayFragment.this.favorite )
							{
								s = "已收藏";
								btnStr = " 取消收藏 ";
							}
							else
							{
								s = "已取消收藏";
								btnStr = " 收藏 ";
							}
							
							Toast msg = Toast.makeText( DisplayFragment.this.getActivity( ), s, Toast.LENGTH_SHORT );
							msg.show( );
							
							holder.collect.setText( btnStr );
						}
					}
			);
				
			return convertView;
		}
		
		@Override
		public int getCount( )
		{
			// The row count comes from mArrayList, not from the adapter's own empty store.
			return DisplayFragment.this.mArrayList.size( );
		}
		
		private class ViewHolder
		{
			public TextView title;
			public Button collect;
			public WebView webView;
		}
	}
}
