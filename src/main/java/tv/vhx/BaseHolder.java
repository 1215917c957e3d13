/*
 * A RecyclerView holder base that shows or hides an optional lock overlay and sets the bottom
 * margin used to pad the last list row, with comment rows getting extra space.
 */
package tv.vhx;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import tv.vhx.comment.CommentHolder;
import tv.vhx.util.SizeHelper;

public class BaseHolder extends RecyclerView.ViewHolder
{
  private final View lockOverlay;

  protected BaseHolder( final View itemView )
  {
    super( itemView );
    // Layouts without a lock overlay leave this null, and decideLock then does nothing.
    lockOverlay = itemView.findViewById( R.id.lock_overlay );
  }

  protected void decideLock( final boolean hasLock )
  {
    if ( lockOverlay != null )
    {
      lockOverlay.setVisibility( hasLock ? View.VISIBLE : View.GONE );
    }
  }

  public void addNeededPadding()
  {
    // The margin is 16 converted to pixels, plus 70 more for CommentHolder rows; the layout params
    // are changed in place.
    int bottomMargin = SizeHelper.getPixels( itemView.getContext(), 16f );
    if ( this instanceof CommentHolder )
    {
      bottomMargin += SizeHelper.getPixels( itemView.getContext(), 70f );
    }
    ( ( RecyclerView.LayoutParams ) itemView.getLayoutParams() ).bottomMargin = bottomMargin;
  }

  public void clearPadding()
  {
    ( ( RecyclerView.LayoutParams ) itemView.getLayoutParams() ).bottomMargin = 0;
  }
}
