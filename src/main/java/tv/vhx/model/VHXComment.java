/*
 * A comment that is passed between components through the database. writeToParcel stores the
 * comment and writes only its id. CREATOR then reads the row back by that id, rebuilds the
 * customer from the stored name and thumbnail, and deletes the row. store() copies the embedded
 * customer's name and thumbnails into columns and the self link into hmURI.
 */
package tv.vhx.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.annotation.Column;
import com.google.gson.annotations.SerializedName;

import tv.vhx.api.DBManager;

public class VHXComment extends VHXListItem implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public VHXComment createFromParcel(Parcel in) {
            // Relies on writeToParcel having stored the row under this id first.
            VHXComment comment = DBManager.get(VHXComment.class, in.readLong());
            // The row keeps the customer's name and thumbnail, not the embedded object.
            comment.setCustomer(comment.name, null, comment.thumbnail_medium);
            // After this the object lives only in memory; parcelling it again stores it again
            // through writeToParcel.
            comment.delete(); //deleting since this is just temporary, we are only using db to pass object
            return comment;
        }

        @Override
        public VHXComment[] newArray(int size) {
            return new VHXComment[size];
        }
    };

    @Column(name = "content")
    @SerializedName(value = "content")
    public String content;

    @SerializedName("_embedded")
    private InnerObject _embedded;

    @SerializedName("_links")
    private Links _links;

    @Column(name = "hmURI")
    public String hmURI;

    @Column(name = "videoId")
    @SerializedName("video_id")
    public long videoId;

    @Column(name = "commentsCount")
    @SerializedName(value = "comments_count")
    public int comments_count;

    public class Customer {

        @SerializedName("name")
        public String userName;

        @SerializedName("email")
        public String email;

        @SerializedName("thumbnail")
        public Thumbnail thumbnail = new Thumbnail();
    }

    public class InnerObject {

        @SerializedName("customer")
        public Customer customer = new Customer();
    }

    public String getUserName() {
        String userName;
        if (_embedded.customer.userName != null && !"".equals(_embedded.customer.userName)) {
            userName = _embedded.customer.userName;
        } else {
            final String email = _embedded.customer.email;
            userName = email != null ? email.substring(0, email.indexOf('@')) : "User";
        }
        return userName;
    }

    public void setCustomer(Customer customer) {
        if (_embedded == null) {
            _embedded = new InnerObject();
        }
        _embedded.customer = customer;
    }

    /**
     * Replaces any existing customer. Customer creates its own Thumbnail, so setting the medium
     * size needs no extra object.
     */
    public void setCustomer(String name, String email, String thumbnail) {
        if (_embedded == null) {
            _embedded = new InnerObject();
        }
        _embedded.customer = new Customer();
        _embedded.customer.email = email;
        _embedded.customer.userName = name;
        _embedded.customer.thumbnail.medium = thumbnail;
    }

    public String getUserThumb() {
        return _embedded != null && _embedded.customer != null && _embedded.customer.thumbnail != null
                ? _embedded.customer.thumbnail.medium : null;
    }

    public void setLinks(Links links) {

        try {
            if (links != null && links.self != null) {
                hmURI = links.self.href;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public class Links {

        @SerializedName("self")
        public Links self;

        @SerializedName("files")
        public Links files;

        @SerializedName("site")
        public Links site;

        @SerializedName("href")
        public String href;
    }

    @Override
    public void store() {
        // The name and thumbnail columns are overwritten only when the customer has a thumbnail
        // object; otherwise the previous values stay.
        if (_embedded != null && _embedded.customer != null && _embedded.customer.thumbnail != null) {
            name = _embedded.customer.userName;
            thumbnail_small = _embedded.customer.thumbnail.small;
            thumbnail_medium = _embedded.customer.thumbnail.medium;
            thumbnail_large = _embedded.customer.thumbnail.large;
        }

        setLinks(_links);

        super.store();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The row must exist before the id is written, because CREATOR loads it by that id.
        store();
        parcel.writeLong(vhxId);
    }
}
