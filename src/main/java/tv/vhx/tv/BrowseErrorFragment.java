package tv.vhx.tv;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import androidx.leanback.app.ErrorFragment;

import tv.vhx.R;
import tv.vhx.util.connectivity.NetworkHelper;

/**
 * Network error screen. Callers always add it to the back stack, so its button pops it and the
 * screen below shows again.
 */
public class BrowseErrorFragment extends ErrorFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.svod_title));
        setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.lb_ic_sad_cloud));
        setMessage(getString(NetworkHelper.isNetworkAvailable(getActivity())
                ? R.string.could_not_reach_server : R.string.no_internet_connection));
        setDefaultBackground(true);

        setButtonText(getString(R.string.info_dialog_dismiss));
        setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
    }
}
