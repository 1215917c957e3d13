/*
 * Makes grid cells take one span each while every other view type from the adapter takes the whole
 * row width.
 */
package tv.vhx;

import android.support.v7.widget.GridLayoutManager;

public class CustomSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
{
  private final BaseAdapter adapter;

  private final int wholeRow;

  public CustomSpanSizeLookup( final BaseAdapter adapter, final int wholeRow )
  {
    this.adapter = adapter;
    this.wholeRow = wholeRow;
  }

  @Override
  public int getSpanSize( final int position )
  {
    return adapter.getItemViewType( position ) == BaseAdapter.CELL ? 1 : wholeRow;
  }
}
