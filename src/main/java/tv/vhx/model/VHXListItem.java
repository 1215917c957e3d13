/*
 * Common base for listable models. It holds a name, a description and three thumbnail sizes, and
 * decides whether an item shows a lock. It builds an imgix thumbnail URL sized to the card
 * dimensions, adding a lock watermark when locked. It derives HTML and plain-text forms of the
 * description and caches each on first use.
 */
package tv.vhx.model;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.activeandroid.annotation.Column;
import com.google.gson.annotations.SerializedName;
import com.imgix.URLBuilder;

import java.util.HashMap;
import java.util.Map;

import tv.vhx.Preferences;
import tv.vhx.R;

public abstract class VHXListItem extends BaseModel {

    @Column(name = "description")
    @SerializedName(value = "description")
    private String description;

    @Column(name = "name")
    @SerializedName(value = "name")
    public String name;

    @Column(name = "thumbnail_small")
    public String thumbnail_small;

    @Column(name = "thumbnail_medium")
    public String thumbnail_medium;

    @Column(name = "thumbnail_large")
    public String thumbnail_large;

    private String descriptionHtml;

    private String descriptionPlain;

    VHXListItem() {
    }

    private String getNonLockedThumb() {
        return thumbnail_medium;
    }

    void addImgixParams(Context context, Map<String, String> params, int width, int height) {
        // Width and height are in pixels. markx and marky put the watermark at offset 0,0, and the
        // mark is added only when the subclass's hasLock returns true.
        params.put("w", String.valueOf(width));
        params.put("h", String.valueOf(height));
        params.put("markx", "0");
        params.put("marky", "0");
        if (hasLock(context))
            params.put("mark", "http://vhx.imgix.net/assets/icon-lock-tvos.png");
    }

    public String getListThumbnail() {
        return getNonLockedThumb();
    }

    public String getListThumbnail(Context context) {
        // get full-size original non-locked image
        String originalThumb = getNonLockedThumb();
        if (originalThumb == null)
            return null;

        // strip the query string
        originalThumb = originalThumb.replaceAll("([^\\?]+)\\?.*", "$1");

        // build working URL
        Uri modifiedUrl = Uri.parse(originalThumb).buildUpon().build();
        String domain = modifiedUrl.getHost();
        String path = modifiedUrl.getPath();
        URLBuilder url = new URLBuilder(domain);

        // build image parameters map
        Map<String, String> params = new HashMap<>();
        int cardWidth = context.getResources().getDimensionPixelSize(R.dimen.card_width);
        int cardHeight = context.getResources().getDimensionPixelSize(R.dimen.card_height);
        addImgixParams(context, params, cardWidth, cardHeight);

        // create/return URL (including image parameters)
        return url.createURL(path, params);
    }

    public boolean hasLock(Context context) {
        // Locks every item unless freemium is enabled; VHXCollection narrows this further.
        return !Preferences.with(context).isFreemiumEnabled();
    }

    public boolean hasDescription() {
        // A description that is only whitespace or tags counts as empty.
        return !getDescriptionPlain().isEmpty();
    }

    @NonNull
    public String getDescriptionHtml() {
        if (descriptionHtml == null) {
            descriptionHtml = getDescriptionRaw()
                    .trim() // remove whitespace
                    .replaceAll("<(?!/?a[ >])[^>]*>", "") // strip all HTML tags except anchors
                    .replaceAll("(?<!href=\"|\">)(http[^ \r\n]+)", "<a href=\"$1\">$1</a>") // linkify non-linkified
                    .replaceAll("(?<!href=\"|\">|//)(www[^ \r\n]+)", "<a href=\"$1\">$1</a>") // linkify www non-linkified
                    .replaceAll("\r?\n", "<br />"); // breaks
        }
        return descriptionHtml;
    }

    @NonNull
    public String getDescriptionRaw() {
        return this.description != null ? this.description : "";
    }

    @NonNull
    public String getDescriptionPlain() {
        if (descriptionPlain == null) {
            // Also cached after the first call, so later changes to description are not reflected.
            descriptionPlain = getDescriptionRaw()
                    .trim() // remove whitespace
                    .replaceAll("<[^>]+>", ""); // strip all tags
        }
        return descriptionPlain;
    }

}
