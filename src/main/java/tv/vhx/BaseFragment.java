/*
 * A fragment base that may only be hosted by HomeActivity. It inflates and keeps its root view,
 * sets the host's status bar colour when its enter animation ends, and restores the previous
 * colour when it is removed. Menu item handling is final here and passes items to
 * onToolbarOptionsItemSelected only while HomeActivity reports this fragment as visible.
 */
package tv.vhx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valrebex.player.chromecast.CastManager;

import tv.vhx.browse.HomeActivity;

public abstract class BaseFragment extends Fragment
{
  private View rootView;

  @Override
  public void onCreate( @Nullable final Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // Failing early here backs the unchecked cast done in getHomeActivity.
    if ( !( getActivity() instanceof HomeActivity ) )
    {
      throw new UnsupportedOperationException( "The parent activity of a BaseFragment should be a HomeActivity" );
    }
  }

  public View inflate( final LayoutInflater inflater, final int layoutId, final ViewGroup container )
  {
    // The root view is kept so findViewById works on this fragment's own views.
    rootView = inflater.inflate( layoutId, container, false );
    return rootView;
  }

  public View getRootView()
  {
    return rootView;
  }

  @Override
  public Animation onCreateAnimation( final int transit, final boolean enter, final int nextAnim )
  {
    Animation result;
    // When there is no animation resource, the base class behaviour applies and the status bar is
    // left unchanged.
    if ( nextAnim > 0 )
    {
      result = AnimationUtils.loadAnimation( getContext(), nextAnim );
      result.setAnimationListener( new Animation.AnimationListener()
      {
        @Override
        public void onAnimationStart( final Animation animation )
        {
        }

        @Override
        public void onAnimationRepeat( final Animation animation )
        {
        }

        @Override
        public void onAnimationEnd( final Animation animation )
        {
          if ( enter )
          {
            // The status bar colour changes only after the enter animation finishes.
            getHomeActivity().setStatusBarColor( getStatusBarColor() );
          }
        }
      } );
    }
    else
    {
      result = super.onCreateAnimation( transit, enter, nextAnim );
    }
    return result;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Only on real removal is the colour HomeActivity remembered restored; a plain pause leaves it
    // as it is.
    if ( isRemoving() )
    {
      getHomeActivity().setStatusBarColor( getPreviousStatusBarColor() );
    }
  }

  public int getPreviousStatusBarColor()
  {
    return getHomeActivity().getLastStatusBarColor();
  }

  public int getStatusBarColor()
  {
    // Subclasses can override this to use their own colour; the default is the action bar colour
    // resource.
    return ContextCompat.getColor( getContext(), R.color.action_bar_color );
  }

  public View findViewById( final int viewId )
  {
    // Returns null until inflate has been called.
    return rootView == null ? null : rootView.findViewById( viewId );
  }

  public HomeActivity getHomeActivity()
  {
    return ( HomeActivity ) getActivity();
  }

  public CastManager getCastManager()
  {
    HomeActivity homeActivity = getHomeActivity();
    return homeActivity != null ? homeActivity.getCastManager() : null;
  }

  public boolean isVisibleOnHome()
  {
    HomeActivity homeActivity = getHomeActivity();
    return homeActivity != null && homeActivity.isFragmentVisible( this );
  }

  @Override
  public final boolean onOptionsItemSelected( final MenuItem item )
  {
    // Items selected while the fragment is hidden on home are reported as not handled.
    return isVisibleOnHome() && onToolbarOptionsItemSelected( item );
  }

  public boolean onToolbarOptionsItemSelected( final MenuItem item )
  {
    return super.onOptionsItemSelected( item );
  }

  public abstract boolean onBackPressed();
}
