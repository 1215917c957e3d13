package tv.vhx.api;

import android.content.Context;

import java.util.List;

import retrofit.RetrofitError;

/**
 * This implementation of ListReceiver is handy when we just want to get data, either if the call
 * was successful or not and what is the returned data.
 * <p/>
 * When we want to get more in depth info, such as what page it was for, show an error, etc, our
 * methods should implement ListReceiver instead.
 */
public class SimpleListReceiver<X> implements ListReceiver<X> {

    /**
     * Every callback is a no-op. Subclasses override only the ones they need.
     */
    @Override
    public void setElements(List<X> elements, boolean fromDatabase) {
    }

    @Override
    public void addElements(List<X> elements) {
    }

    @Override
    public void setTotalElements(int totalElements) {
    }

    @Override
    public Context getContext() {
        // Returns null, so callers needing a Context must get one from an override.
        return null;
    }

    @Override
    public void onError(RetrofitError error, int page) {
    }

    @Override
    public void onElementsUpdated(List<X> elements, int page) {
    }
}
