package tv.vhx.api;

import android.content.Context;

import java.util.List;

import retrofit.RetrofitError;

/**
 * X holds the content type for this ListReceiver
 * <p/>
 * This interface should be used whenever doing a call to ApiService that returns a ListHolder.
 */
public interface ListReceiver<X> {

    /**
     * Sets the first list of elements from a request. This should be the first elements, coming
     * from the first page of a call.
     * <p/>
     * You should also try to check for orientation change and deal with it appropriately,
     * by not calling this method more than once (call addElements instead).
     * <p/>
     * You should use this as the main object list for things like adapters/fragments/activities
     * whenever possible and avoid duplicating the content. For that reason this method receives
     * a list and clears it, sets it to contain this first half of content as well.
     *
     * @param elements          list of elements that will replace current content, if any
     * @param fromDatabase      whether the elements were read from the database, not the server
     */
    void setElements(List<X> elements, boolean fromDatabase);

    /**
     * Adds more elements to current list of elements. This should be used to handle second page
     * calls when you must not substitute the current elements.
     *
     * @param elements additional elements we want to add to the current list.
     */
    void addElements(List<X> elements);

    /**
     * Sets the total number of elements available on the server
     */
    void setTotalElements(int totalNumberOfElementsAvailableFromServer);

    /**
     * Can be used to, for example, popup error messages
     *
     * @param error RetrofitError
     * @param page  page number the error was generated for
     */
    void onError(RetrofitError error, int page);

    /**
     * Notifies the context that elements actually got updated
     */
    void onElementsUpdated(List<X> elements, int page);

    /**
     * Just a convenience method in case individual recipient needs it
     */
    Context getContext();
}
