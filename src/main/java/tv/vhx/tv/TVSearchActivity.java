package tv.vhx.tv;

import android.os.Bundle;

import tv.vhx.R;

/**
 * Hosts TVSearchFragment (layout tv_search, whose fragment id main_frame also takes the error
 * screen).
 */
public class TVSearchActivity extends LeanbackActivity {

    private TVSearchFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search);
        fragment = (TVSearchFragment) getFragmentManager().findFragmentById(R.id.main_frame);
    }

    /**
     * The remote's search key while results are shown brings the focus back to the search bar.
     */
    @Override
    public boolean onSearchRequested() {
        if (fragment != null && fragment.hasResults()) {
            fragment.focusOnSearch();
        }
        return true;
    }
}
