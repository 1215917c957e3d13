/*
 * Persists an item with its purchase type, thumbnail, site colour and links. store() flattens the
 * parsed thumbnail, the embedded site colour and the link objects into columns, then saves. The
 * purchase type is kept as a string and converted through VHXPurchaseType in both directions.
 * Videos are read back as rows that reference this item, and singleVideo is held in memory only.
 */
package tv.vhx.model;

import android.graphics.Color;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.sql.Date;
import java.util.List;

@Table(name = "VHXItem")
public class VHXItem extends BaseModel {

    @Column(name = "description")
    @SerializedName(value = "description")
    public String description;

    @Column(name = "thumbnail_small")
    private String thumbnail_small;

    @Column(name = "thumbnail_medium")
    public String thumbnail_medium;

    @Column(name = "thumbnail_large")
    private String thumbnail_large;

    @Column(name = "thumbnail_isDefault")
    private boolean thumbnail_isDefault;

    @Column(name = "thumbnail_blurred")
    private String thumbnail_blurred;

    @Column(name = "sku")
    @SerializedName(value = "sku")
    public String sku;

    @Column(name = "color")
    public int color;

    @Column(name = "expiresAt")
    @SerializedName(value = "expires_at")
    public Date expiresAt;

    @Column(name = "isPreOrder")
    @SerializedName(value = "is_preorder")
    public boolean isPreOrder;

    @Column(name = "purchaseType")
    @SerializedName(value = "purchase_type")
    public String purchaseType;

    public void setPurchaseType(VHXPurchaseType purchaseType) {
        // Saved as the lowercase string, so SUBSCRIPTION is stored as "subscription" and
        // getPurchaseType reads it back.
        this.purchaseType = purchaseType.toString();
    }

    public VHXPurchaseType getPurchaseType() {
        return VHXPurchaseType.fromString(purchaseType);
    }

    public boolean isPackage() {
        // True for PACKAGE, PURCHASE and RENTAL. Unknown or missing strings become NONE and so do
        // not count.
        return getPurchaseType() != VHXPurchaseType.SUBSCRIPTION
                && getPurchaseType() != VHXPurchaseType.NONE;
    }

    @Column(name = "purchasedAt")
    @SerializedName(value = "purchased_at")
    public Date purchasedAt;

    @Column(name = "title")
    @SerializedName(value = "title")
    public String title;

    @Column(name = "trailerUrl")
    @SerializedName(value = "trailer_url")
    public String trailerUrl;

    @Column(name = "trailerEmbedCode")
    @SerializedName(value = "trailer_embed_code")
    public String trailerEmbedCode;

    @Column(name = "videosCount")
    @SerializedName(value = "videos_count")
    public int videosCount;

    @Column(name = "categoriesCount")
    @SerializedName(value = "categories_count")
    public int categoriesCount;

    @Column(name = "isActive")
    @SerializedName(value = "is_active")
    boolean isActive;

    @SerializedName("thumbnail")
    private Thumbnail _thumbnail;

    @SerializedName("_links")
    private InnerObject _links;

    @Column(name = "links_self")
    private String links_self;

    @Column(name = "links_site")
    public String links_site;

    @Column(name = "links_videos")
    private String links_videos;

    @Column(name = "links_homePage")
    public String links_homePage;

    @Column(name = "links_customers")
    private String links_customers;

    @Column(name = "links_buyPage")
    public String links_buyPage;

    @SerializedName("_embedded")
    private InnerObject _embedded;

    /**
     * Has no column annotation, so it is not saved with the row.
     */
    private VHXVideo singleVideo;

    public List<VHXVideo> getVideos() {
        // ActiveAndroid's getMany returns the VHXVideo rows whose "item" column refers to this
        // row's local id.
        return getMany(VHXVideo.class, "item");
    }

    public String getUri() {
        return links_self;
    }

    public enum VHXPurchaseType {
        PACKAGE,
        PURCHASE,
        RENTAL,
        SUBSCRIPTION,
        NONE;

        private static final String PURCHASE_TYPE = "purchase";
        private static final String SUBSCRIPTION_TYPE = "subscription";
        private static final String RENTAL_TYPE = "rental";
        private static final String PACKAGE_TYPE = "package";
        /**
         * NONE converts to the text "null", and fromString("null") returns NONE through its
         * fallback, so the round trip holds.
         */
        private static final String NONE_TYPE = "null";

        /**
         * Creates the appropriate type based on a String value for Type.
         *
         * @param typeStringValue Type of purchase, as String.
         *
         * @return PurchaseType representation of the type asked for.
         */
        public static VHXPurchaseType fromString(String typeStringValue) {
            // Comparisons are exact and case-sensitive, with the constant on the left, so a null
            // input safely reaches NONE.
            if (PACKAGE_TYPE.equals(typeStringValue)) {
                return PACKAGE;
            } else if (PURCHASE_TYPE.equals(typeStringValue)) {
                return PURCHASE;
            } else if (RENTAL_TYPE.equals(typeStringValue)) {
                return RENTAL;
            } else if (SUBSCRIPTION_TYPE.equals(typeStringValue)) {
                return SUBSCRIPTION;
            }
            return NONE;
        }

        /**
         * Returns a String representation of this purchase type.
         *
         * @return String representation of this purchase type.
         */
        @Override
        public String toString() {
            String typeName;
            switch (this) {
                case PACKAGE:
                    typeName = PACKAGE_TYPE;
                    break;
                case PURCHASE:
                    typeName = PURCHASE_TYPE;
                    break;
                case RENTAL:
                    typeName = RENTAL_TYPE;
                    break;
                case SUBSCRIPTION:
                    typeName = SUBSCRIPTION_TYPE;
                    break;
                default:
                    // Only NONE reaches this branch.
                    typeName = NONE_TYPE;
                    break;
            }
            return typeName;
        }
    }

    /**
     * The same shape serves both _links and _embedded; color is read only from the embedded site
     * object.
     */
    private class InnerObject {

        @SerializedName("self")
        public InnerObject self;

        @SerializedName("site")
        public InnerObject site;

        @SerializedName("videos")
        public InnerObject videos;

        @SerializedName("home_page")
        public InnerObject homePage;

        @SerializedName("customers")
        public InnerObject customers;

        @SerializedName("buy_page")
        public InnerObject buyPage;

        @SerializedName(value = "color")
        public String color;

        @SerializedName(value = "href")
        public String href;
    }

    @Override
    public void store() {
        if (_thumbnail != null) {
            thumbnail_small = _thumbnail.small;
            thumbnail_medium = _thumbnail.medium;
            thumbnail_large = _thumbnail.large;
            thumbnail_blurred = _thumbnail.blurred;
            thumbnail_isDefault = _thumbnail.isDefault;
        }

        // A failure while reading links is logged, and the thumbnail values already copied are
        // still saved below.
        try {

            if (_embedded != null && _embedded.site != null) {
                // Color.parseColor throws on a null or malformed value, which keeps the previous
                // colour; the link columns below are still read.
                try {
                    color = Color.parseColor(_embedded.site.color);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (_links != null) {
                if (_links.self != null) {
                    links_self = _links.self.href;
                }
                if (_links.site != null) {
                    links_site = _links.site.href;
                }
                if (_links.videos != null) {
                    links_videos = _links.videos.href;
                }
                if (_links.homePage != null) {
                    links_homePage = _links.homePage.href;
                    if (!links_homePage.startsWith("http"))
                        links_homePage = "http://" + links_homePage;
                }
                if (_links.customers != null) {
                    links_customers = _links.customers.href;
                }
                if (_links.buyPage != null) {
                    links_buyPage = _links.buyPage.href;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        super.store();
    }

    public void setSingleVideo(VHXVideo singleVideo) {
        this.singleVideo = singleVideo;
    }

    public VHXVideo getSingleVideo() {
        return singleVideo;
    }

    public String getDomain() {
        // Returns the home page link, which store() has already given a scheme.
        return links_homePage;
    }
}
