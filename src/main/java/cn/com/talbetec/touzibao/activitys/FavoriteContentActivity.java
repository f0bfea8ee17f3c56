/*
 * Shows the single section saved in the favorite picked in FavoritesFragment, through a
 * DisplayFragment with the choose button hidden. The fragment's overrides read FavoritesFragment's
 * list at its POSITION, so that must be set before the fragment is constructed.
 */
package cn.com.talbetec.touzibao.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.com.talbetec.touzibao.homepage.FavoritesFragment;
import cn.com.talbetec.touzibao.models.Favorite;
import cn.com.talbetec.touzibao.models.Section;
import cn.com.talbetec.touzibao_android.activity.R;

import java.util.ArrayList;

/*
 * this activity shows the section of the favorite chosen in FavoritesFragment.
 */
public class FavoriteContentActivity extends FragmentActivity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.setContentView( R.layout.fragment );
		
		Fragment newFragment = new FavoriteContentFragment( );  
        FragmentManager fm = this.getSupportFragmentManager( );
		// replace rather than add, so that on recreation the slot holds this new fragment instead
		// of stacking a second one.
		fm.beginTransaction( ).setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN ).replace( R.id.blank_fragment, newFragment ).commit( );    
	}
	
	public static class FavoriteContentFragment extends DisplayFragment
	{	
    	@Override
    	protected String getFragmentTitle( )
    	{
    		String fragmentTitle = null;
    		
    		// The heading is the t_index of the Favorite stored under the favorite key in the
    		// selected map.
    		Favorite fav = FavoritesFragment.mArrayList.get( FavoritesFragment.POSITION ).get( "favorite" );
    		fragmentTitle = fav.t_index;
    		
    		return fragmentTitle;
    	}
    	
    	@Override
		protected boolean getChoicesItemsButtonVisibility( )
    	{
    		return false;
    	}
    	
    	@Override  
	    protected ArrayList< Section > getSections( ) 
	    {
			// A single-row list holding the favorite's linked section, built anew on each call.
			ArrayList< Section > sections = new ArrayList< Section >( );
			Favorite fav = FavoritesFragment.mArrayList.get( FavoritesFragment.POSITION ).get( "favorite" );
			sections.add( fav.section );
	    	
			return sections;
	    }
	}
}
