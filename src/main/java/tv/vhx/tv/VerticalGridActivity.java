package tv.vhx.tv;

import android.os.Bundle;

import tv.vhx.R;

/**
 * Hosts VerticalGridFragment, which reads the "collectionId" extra itself.
 */
public class VerticalGridActivity extends LeanbackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_vertical_grid);
    }
}
