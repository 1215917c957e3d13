/*
 * Models one file of a video, which Gson parses from JSON and ActiveAndroid stores. store needs an
 * owner set first, and it flattens the self link and size into columns and derives the row id from
 * the link. getUrl later sends that link to the API to get a playable URL.
 */
package tv.vhx.model;

import android.content.Context;

import com.activeandroid.annotation.Column;
import com.google.gson.annotations.SerializedName;
import com.valrebex.player.vhx.ForbiddenException;

import java.util.List;

import tv.vhx.Preferences;
import tv.vhx.api.RestClient;
import tv.vhx.api.VideoFileUrl;
import tv.vhx.util.LoggerHelper;

public class VHXVideoFile extends BaseModel {

    @Override
	public void store() {
		
		// _owner must be set before store, as VHXVideo.store does; otherwise this throws
		// NullPointerException.
		videoId = _owner.vhxId;
		
		if (_links != null && _links.self != null) {
			hmURI = _links.self.href;
			
			if (hmURI != null) {
				hmURI = hmURI.replaceAll(" ", "%20");
				// The id is the hash of the encoded self link, so the same link keeps the same id;
				// without a link, vhxId is left as it was.
				vhxId = hmURI.hashCode();
			}
		}
		
		if (size != null) {
			sizeBytes = size.bytes;
			sizeFormatted = size.formatted;
		}
		
		// Lowercased so stored MIME types compare without regard to case.
		if(mimeType != null) mimeType = mimeType.toLowerCase();
		
		super.store();
	}

	@Column(name = "hmURI")
	private String hmURI;
	
	public String getHmURI() {
		return hmURI;
	}
	
	@Deprecated
	public String getUrl(Context context) throws ForbiddenException {
		// Strips the base URL and its slash, leaving the path passed to fetchVideoUrl; replaceAll
		// treats the base URL as a regular expression.
		String fileUrl = hmURI.replaceAll(Preferences.with(context).getBaseUrl()+"/", "");
		LoggerHelper.debugLog(this, "FILE URL: " + fileUrl);

		try {
			List<VideoFileUrl> fileUrls = RestClient.getApiService().fetchVideoUrl(fileUrl);

			LoggerHelper.debugLog(this, "FILE LIST SIZE: " + fileUrls.size());
			// Only the first URL returned is used; an empty list gives null.
			if (fileUrls.size() > 0) {
				return fileUrls.get(0).getUrl();
			}
		} catch (Exception ex) {
            // A failure whose message mentions 403 or 404 becomes ForbiddenException; any other
            // failure is swallowed and null is returned.
            if (ex.getMessage() != null) {
                if (ex.getMessage().contains("403") || ex.getMessage().contains("404")) {
                    throw new ForbiddenException(ex.getMessage());
                }
            }
		}
		return null;
	}
	
	@Column(name = "videoId")
	private long videoId;
	
	@Column(name = "quality")
	@SerializedName("quality")
	public String quality;
	
	@Column(name = "format")
	@SerializedName("format")
	public String format;
	
	@Column(name = "codec")
	@SerializedName("codec")
	public String codec;
	
	@Column(name = "mimeType")
	@SerializedName("mime_type")
	public String mimeType;
	
	@Column(name = "method")
	@SerializedName("method")
	public String method;
	
	@SerializedName("size")
	private InnerObject size;
	
	@Column(name = "sizeFormatted")
	private String sizeFormatted;
	
	@Column(name = "sizeBytes")
	public long sizeBytes;
	
	@SerializedName("_links")
	private InnerObject _links;
	
	private class InnerObject {
		@SerializedName("self")
		public InnerObject self;
		@SerializedName("formatted")
		String formatted;
		@SerializedName("href")
		public String href;
		@SerializedName("bytes")
		long bytes;
	}
}
