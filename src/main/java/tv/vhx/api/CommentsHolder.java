/*
 * Gson fills the top-level fields straight from the reply and the private Embedded block from
 * "_embedded". Callers reach the embedded list and author only through getComments and
 * getCustomer.
 */
package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import tv.vhx.model.VHXComment;

/**
 * Reply of GET /comments?video= (total + comments) and of GET /comments/{id} (the comment itself,
 * its author and its replies under "_embedded").
 */
public class CommentsHolder {

    @SerializedName("total")
    public int total;

    @SerializedName("content")
    public String content;

    @SerializedName("created_at")
    public Date createdAt;

    @SerializedName("comments_count")
    public int commentsCount;

    @SerializedName("_links")
    public VHXComment.Links _links;

    @SerializedName("_embedded")
    private Embedded _embedded;

    /**
     * Never returns null: when the reply had no "_embedded" or no "comments", it creates an empty
     * holder and list and keeps them. Later calls then return that same list, so items added to it
     * stay.
     */
    public List<VHXComment> getComments() {
        if (_embedded == null) {
            _embedded = new Embedded();
        }
        if (_embedded.comments == null) {
            _embedded.comments = new ArrayList<>();
        }
        return _embedded.comments;
    }

    /**
     * Returns null when "_embedded" or its "customer" is absent, and, unlike getComments, creates
     * nothing.
     */
    public VHXComment.Customer getCustomer() {
        return _embedded != null ? _embedded.customer : null;
    }

    private static class Embedded {
        @SerializedName("comments")
        List<VHXComment> comments;

        @SerializedName("customer")
        VHXComment.Customer customer;
    }
}
