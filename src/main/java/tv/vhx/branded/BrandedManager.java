/*
 * Reads the branded product id from resources and returns the stored item with that id. When the
 * database has none, it builds a subscription item from resource values and stores it.
 */
package tv.vhx.branded;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import tv.vhx.R;
import tv.vhx.api.DBManager;
import tv.vhx.model.VHXItem;

public class BrandedManager {

    public static VHXItem getBrandedProduct(Context context)
    {
        long brandedProductId = getBrandedProductId(context);
        VHXItem item = DBManager.get(VHXItem.class, brandedProductId);

        // The placeholder is stored, so later calls read it from the database rather than
        // rebuilding it. Its home and buy links both use the custom domain.
        if (item == null)
        {
            item = new VHXItem();

            item.vhxId = brandedProductId;
            item.title = context.getResources().getString(R.string.svod_title);
            item.setPurchaseType(VHXItem.VHXPurchaseType.SUBSCRIPTION);

            item.links_homePage = context.getResources().getString(R.string.svod_custom_domain);
            item.links_buyPage = context.getResources().getString(R.string.svod_custom_domain);

            item.color = ContextCompat.getColor(context,R.color.action_bar_color);

            item.categoriesCount = 0;

            item.store();
        }

        return item;
    }

    public static long getBrandedProductId(Context context)
    {
        return context.getResources().getInteger(R.integer.svod_id);
    }

    /**
     * Any id above zero counts as branded, and zero or a negative id does not.
     */
    public static boolean isBranded(Context context)
    {
        return getBrandedProductId(context) > 0;
    }

}
