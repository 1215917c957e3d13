/* Stand-in for discrete-scrollview's DiscreteScrollItemTransformer: changes an item's look by its distance from the centre. */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /** position: 0 for the centred item, -1/1 for one item to the left/right, fractions between. */
    void transformItem(View item, float position);
}
