/*
 * Persists a collection parsed from JSON. store() records its position under its owning item or
 * collection and flattens the nested thumbnail, banner and link objects into columns. It also
 * derives an id from the URI when none was sent, appends "*" to the type when the item count
 * matches neither the videos nor the seasons count, stores an embedded trailer and otherwise keeps
 * the previously stored trailer id. Readers then use the flat columns through getCollectionType,
 * getItemsUrl and getDomain.
 */
package tv.vhx.model;

import android.content.Context;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.DBManager;

@Table(name = "VHXCollection")
public class VHXCollection extends VHXListItem {

    public List<VHXCollection> seasons;

    @SerializedName("is_featured")
    private boolean isFeatured;

    @SerializedName("seasons_count")
    private int seasonsCount;

    @SerializedName("videos_count")
    private int videosCount;

    @Column(name = "itemsCount")
    @SerializedName(value = "items_count")
    public int itemsCount;

    @SerializedName("files_count")
    private int filesCount;

    @Column(name = "type")
    @SerializedName("type")
    public String type;

    /**
     * Filled by store() from the self link, or from the items link when there is no self link.
     */
    @Column(name = "hmURI")
    public String hmURI;

    @Column(name = "links_items")
    public String links_items;

    @Column(name = "links_collection_page")
    private String links_collection_page;

    @Column(name = "thumbnail_blurred")
    public String thumbnail_blurred;

    @Column(name = "banner_small")
    private String banner_small;

    @Column(name = "banner_medium")
    private String banner_medium;

    @Column(name = "banner_large")
    private String banner_large;

    @Column(name = "banner_blurred")
    private String banner_blurred;

    @Column(name = "slug")
    @SerializedName(value = "slug")
    public String slug;

    @Column(name = "trailerId")
    public long trailerId;

    @Column(name = "hasFreeVideos")
    @SerializedName("has_free_videos")
    private boolean hasFreeVideos;

    @Column(name = "itemId")
    public long itemId;

    @SerializedName("thumbnail")
    private Thumbnail _thumbnail;

    @SerializedName("banner")
    private Thumbnail _banner;

    @SerializedName("_links")
    private InnerObject _links;

    @SerializedName("_embedded")
    private InnerObject _embedded;

    public enum CollectionType {
        GENERIC,
        SERIES,
        PLAYLIST,
        MOVIE,
        CATEGORY;

        /**
         * Exact names map directly. Any other value containing "category" still counts as a
         * category, so a type that store() marked with "*", such as "category*", resolves to
         * CATEGORY, while "series*" falls to GENERIC.
         */
        public static CollectionType fromString(String type) {
            if (type == null) {
                return GENERIC;
            }
            switch (type) {
                case "series":
                    return SERIES;
                case "playlist":
                    return PLAYLIST;
                case "movie":
                    return MOVIE;
                case "category":
                    return CATEGORY;
                default:
                    return type.contains("category") ? CATEGORY : GENERIC;
            }
        }
    }

    public CollectionType getCollectionType() {
        return CollectionType.fromString(type);
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    /**
     * Seasons take precedence: with 2 seasons and 10 videos the result is "2 " plus the seasons
     * plural. It is empty when both counts are zero.
     */
    public String getFormattedCount(Context context) {
        if (seasonsCount > 0) {
            return seasonsCount + " " + context.getResources().getQuantityString(R.plurals.seasons, seasonsCount);
        } else if (videosCount > 0) {
            return videosCount + " " + context.getResources().getQuantityString(R.plurals.videos, videosCount);
        } else {
            return "";
        }
    }

    @Override
    public boolean hasLock(Context context) {
        // Because the base check returns the inverse of the freemium flag, this is true only when
        // no video is free, the user is logged out and freemium is enabled.
        return !hasFreeVideos && !Preferences.with(context).isLoggedIn() && !super.hasLock(context);
    }

    @Override
    public void store() {
        // Only positions 0 to 49 get an order row; the order class depends on whether the owner is
        // an item or a collection.
        if (position < 50 && _owner instanceof VHXItem) {
            itemId = _owner.vhxId;

            // Under an item, non-category collections go to the item order and category ones to
            // the collections-tab order.
            if (type == null || !type.contains("category")) {
                new VHXItemOrder(_owner.vhxId, vhxId, position).store();
            } else {
                new VHXCollectionsTabOrder(_owner.vhxId, vhxId, position).store();
            }

        } else if (position < 50 && _owner instanceof VHXCollection) {

            new VHXCollectionOrder(_owner.vhxId, vhxId, position).store();
        }

        if (_thumbnail != null) {
            thumbnail_small = _thumbnail.small;
            thumbnail_medium = _thumbnail.medium;
            thumbnail_large = _thumbnail.large;
            thumbnail_blurred = _thumbnail.blurred;
        }

        if (_banner != null) {
            banner_small = _banner.small;
            banner_medium = _banner.medium;
            banner_large = _banner.large;
            banner_blurred = _banner.blurred;
        }

        if (_links != null) {
            try {
                if (_links.self != null) {
                    hmURI = _links.self.href;
                }

                if (_links.items != null) {
                    links_items = _links.items.href;
                    if (hmURI == null) {
                        hmURI = _links.items.href;
                    }
                }

                if (vhxId == 0 && hmURI != null) {
                    // take the numeric id after "collections/", or fall back to a negative hash of the URI
                    String idRegExPrefix = "collections/";
                    String idRegExPostfix = "[0-9]+";
                    String idRegEx = idRegExPrefix + idRegExPostfix;
                    Pattern pattern = Pattern.compile(idRegEx);
                    Matcher matcher = pattern.matcher(hmURI);
                    // find() takes the first match anywhere in the URI, so
                    // ".../collections/42/items" yields "collections/42" and then the id 42.
                    if (matcher.find()) {
                        String id = matcher.group().replace(idRegExPrefix, "");
                        vhxId = Long.parseLong(id);
                    } else {
                        vhxId = -Math.abs(hash(hmURI));
                    }
                }

                if (_links.collection_page != null) {
                    links_collection_page = _links.collection_page.href;
                    if (!links_collection_page.startsWith("http"))
                        links_collection_page = "http://" + links_collection_page;
                }
            } catch (Exception ex) {
                // Any failure while reading links is logged, and the count, trailer and save steps
                // below still run.
                ex.printStackTrace();
            }
        }

        // Files are subtracted first. For example, 12 items with 2 files give 10, which matches 10
        // videos, so the type is unchanged. With 3 seasons and 8 videos it matches neither, and
        // "series" becomes "series*". A null type becomes "null*".
        itemsCount = itemsCount - filesCount;
        if (itemsCount != videosCount && itemsCount != seasonsCount) {
            type += "*";
        }

        if (_embedded != null && _embedded.trailer != null) {
            // The trailer is saved as its own row, and only its id is kept here.
            trailerId = _embedded.trailer.vhxId;
            _embedded.trailer.store();
        }

        if (trailerId <= 0) { // keep the previously stored trailer id
            // The lookup uses vhxId after the URI-based id may have been assigned above, so that
            // step must come first.
            VHXCollection old = DBManager.get(VHXCollection.class, this.vhxId);
            if (old != null) {
                trailerId = old.trailerId;
            }
        }
        super.store();
    }

    public String getDomain() {
        return links_collection_page;
    }

    public String getItemsUrl() {
        // Before store() has run, the column is empty, so the URL is read from the parsed link
        // object instead.
        if (links_items == null && _links != null && _links.items != null) {
            return _links.items.href;
        } else {
            return links_items;
        }
    }

    private long hash(String str) { // simple polynomial string hash
        long hash = 7;
        for (int i = 0; i < str.length(); i++) {
            // Uses long arithmetic, which wraps silently for long URIs; the result is only used
            // after taking its absolute value and negating it.
            hash = hash * 31 + str.charAt(i);
        }
        return hash;
    }

    /**
     * Mirrors the nested JSON objects under _links and _embedded; only href and trailer are read.
     */
    private class InnerObject {
        @SerializedName("self")
        public InnerObject self;

        @SerializedName("items")
        public InnerObject items;

        @SerializedName("collection_page")
        public InnerObject collection_page;

        @SerializedName("trailer")
        public VHXVideo trailer;

        @SerializedName("id")
        public long vhxId;

        @SerializedName("href")
        public String href;
    }

    @Override
    public boolean equals(Object other) {
        // Any VHXCollection with the same id is equal, including subclasses; otherwise it falls
        // back to the base check.
        return (other != null && other instanceof VHXCollection &&
                this.vhxId == ((VHXCollection) other).vhxId) || super.equals(other);

    }
}
