/*
 * Routes clicks on browse cards to the matching screen, with subclasses supplying the context, the
 * items of a row and the row's parent collection by row id. A video opens its details screen with
 * its index in the row's list, and that list is stored as the playlist. A series or movie
 * collection opens collection details, and any other collection opens a vertical grid. A String
 * item opens the grid for the row's parent collection.
 */
package tv.vhx.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v4.app.ActivityOptionsCompat;

import java.util.List;

import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.ActivityExtraHelper;

abstract class DefaultItemViewClickedListener implements OnItemViewClickedListener {

    /**
     * Must return an Activity, because the shared-element transitions below cast it to one.
     */
    public abstract Context getContext();
    public abstract List<VHXListItem> getListItems(long rowId);
    public abstract VHXCollection getParent(long rowId);

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {
        // A null row is looked up as row id 0.
        long rowId = 0L;
        if (row != null) rowId = row.getId();
        List<VHXListItem> listItems = getListItems(rowId);

        if (item instanceof VHXVideo) {
            VHXVideo video = (VHXVideo)item;
            // pos stays -1 in three cases: the list is null, the parent collection's vhxId is -1,
            // or no item has the video's id; for example, with items whose ids are 5 and 9,
            // clicking video 9 gives 1.
            int pos = -1;
            VHXCollection parentCollection = getParent(rowId);
            if (listItems != null && (parentCollection == null || parentCollection.vhxId != -1L)) {
                for (int i = 0; i < listItems.size(); i++) {
                    VHXListItem listItem = listItems.get(i);
                    if (listItem.vhxId == video.vhxId) {
                        pos = i;
                        break;
                    }
                }
            }
            Intent intent = new Intent(getContext(), VideoDetailsActivity.class);
            intent.putExtra(VideoDetailsActivity.VIDEO_ID, video.vhxId);
            intent.putExtra(VideoDetailsFragment.POSITION_ARG, pos);
            // The playlist is set in the shared helper before the activity starts, even when
            // listItems is null.
            ActivityExtraHelper.setPlaylist(listItems);

            // Assumes the card view is an ImageCardView, so its main image can serve as the shared
            // element; any other view type throws ClassCastException here.
            Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    (Activity)getContext(),
                    ((ImageCardView) itemViewHolder.view).getMainImageView(),
                    VideoDetailsActivity.SHARED_ELEMENT_NAME)
                    .toBundle();
            getContext().startActivity(intent, bundle);
        } else if (item instanceof VHXCollection) {
            VHXCollection listItem = (VHXCollection)item;
            // Only SERIES and MOVIE collections get a details screen; every other type falls
            // through to the grid.
            if (listItem.getCollectionType() == VHXCollection.CollectionType.SERIES ||
                    listItem.getCollectionType() == VHXCollection.CollectionType.MOVIE) {
                Intent intent = new Intent(getContext(), CollectionDetailsActivity.class);
                intent.putExtra(CollectionDetailsActivity.COLLECTION_ID, listItem.vhxId);
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (Activity) getContext(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        CollectionDetailsActivity.SHARED_ELEMENT_NAME)
                        .toBundle();
                getContext().startActivity(intent, bundle);
            } else {
                Intent intent = new Intent(getContext(), VerticalGridActivity.class);
                intent.putExtra(VerticalGridFragment.COLLECTION_ID_EXTRA, listItem.vhxId);
                intent.putExtra(VerticalGridFragment.VIEW_MORE_EXTRA, true);
                getContext().startActivity(intent);
            }
        } else if (item instanceof String) {
            VHXCollection parentCollection = getParent(rowId);
            // Without a parent collection the click does nothing.
            if (parentCollection != null) {
                Intent intent = new Intent(getContext(), VerticalGridActivity.class);
                intent.putExtra(VerticalGridFragment.COLLECTION_ID_EXTRA, parentCollection.vhxId);
                intent.putExtra(VerticalGridFragment.VIEW_MORE_EXTRA, true);
                getContext().startActivity(intent);
            }
        }
    }
}
