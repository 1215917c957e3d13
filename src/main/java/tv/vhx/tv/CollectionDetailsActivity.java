/*
 * Leanback activity that only inflates the collection details layout; this class never reads its
 * two public string constants.
 */
package tv.vhx.tv;

import android.os.Bundle;

import tv.vhx.R;

public class CollectionDetailsActivity extends LeanbackActivity {

	public static final String COLLECTION_ID = "collectionId";
	public static final String SHARED_ELEMENT_NAME = "CollectionDetailsActivity.Thumb";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tv_fragment_collection_details);
	}

}
