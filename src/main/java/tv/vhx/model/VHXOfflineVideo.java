/*
 * Persists one downloaded video as an ActiveAndroid row in the OfflineVideo table, holding what is
 * needed to list it offline, track its download and play it under DRM. The main constructor copies
 * the title, thumbnail, formatted duration, the chosen quality's fields and any DRM license data
 * from the online video info. Later, getWorkingUrl uses the stored quality columns to rebuild a
 * VHXVideoQuality and fetch a fresh URL. updateLicense combines those license fields with the
 * local path to fetch an offline license through DRMLicenseFetcher, keeping its id and expiry on
 * this object.
 */
package tv.vhx.model;

import android.app.DownloadManager;
import android.content.Context;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.valrebex.player.core.CastlabsWidevineDrmCallback;
import com.valrebex.player.core.FetchVideoQualityFailedException;
import com.valrebex.player.vhx.model.DrmInfo;
import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.util.Calendar;

import tv.vhx.util.download.DLManager;
import tv.vhx.util.download.DRMLicenseFetcher;

@Table(name = "OfflineVideo")
public class VHXOfflineVideo extends BaseModel {


    @Column(name = "path")
    private String path;

    @Column(name = "quality")
    private String quality;
    @Column(name = "videoTitle")
    private String videoTitle;
    @Column(name = "downloadOrder")
    private int downloadOrder; //this controls the order of which videos get downloaded.

    @Column(name = "duration")
    private String duration;

    @Column(name = "thumbnailUrl")
    private String thumbnailUrl;

    @Column(name = "downloadId")
    private long downloadId;

    @Column(name = "completed")
    private boolean completed;

    @Column(name = "totalBytes")
    private long totalBytes;

    @Column(name = "format")
    private String format;

    @Column(name = "qualitySelfUrl")
    private String qualitySelfUrl;

    @Column(name = "method")
    private String method;

    @Column(name = "codec")
    private String codec;

    @Column(name = "licenseUrl")
    private String licenseUrl;

    @Column(name = "assetId")
    private String assetId;

    @Column(name = "merchant")
    private String merchant;

    /**
     * Key set id returned by the license fetch; it stays null until updateLicense gets a license.
     */
    @Column(name = "offlineLicenseId")
    private byte[] offlineLicenseId;

    /**
     * Epoch milliseconds at which the offline license expires, computed in updateLicense; it stays
     * 0 until then.
     */
    @Column(name = "expirationDate")
    private long expirationDate;

    public boolean isCompleted(){
        return completed;
    }

    /**
     * Once completed is true it stays true, and the || short-circuits so DLManager is no longer
     * asked. While it is false, a STATUS_SUCCESSFUL result flips the field in memory only; nothing
     * here stores the row.
     */
    public boolean isCompleted(Context context){
        completed = completed
                || DLManager.instance().getStatus(context, this) == DownloadManager.STATUS_SUCCESSFUL;
        return completed;
    }

    public void setCompleted(boolean completed){
        this.completed = completed;
    }

    /**
     * DRM is inferred from licenseUrl alone, which the constructor sets only when the video info
     * carries DrmInfo.
     */
    public boolean hasDrm() {
        return licenseUrl != null;
    }

    /**
     * Returns null for content without DRM, so callers must check hasDrm or handle null.
     */
    public CastlabsWidevineDrmCallback getMediaDrmCallback() {
        return hasDrm() ? new CastlabsWidevineDrmCallback(licenseUrl, merchant, assetId, vhxId) : null;
    }

    public long getTotalBytes(){
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes){
        this.totalBytes = totalBytes;
    }
    /**
     * @return true if the license was fetched and stored
     */
    public boolean updateLicense(Context context) {
        if (!hasDrm()) {
            return false;
        }

        boolean result = false;

        try {
            // getWorkingUrl runs first, so a failure to resolve the quality URL lands in the catch
            // and the method returns false without touching the license fields.
            getWorkingUrl();
            OfflineLicenseHelper offlineLicenseHelper = DRMLicenseFetcher.INSTANCE.getOfflineLicenseHelper(getMediaDrmCallback());
            offlineLicenseId = DRMLicenseFetcher.INSTANCE.getLicenseId(context, offlineLicenseHelper, path);
            // result is set before the duration lookup, so if that lookup throws, the method still
            // returns true with the new license id but the previous expirationDate.
            result = true;
            // The first element is the license time left in seconds; e.g. 86400 sets
            // expirationDate to now plus one day, in epoch milliseconds.
            Pair<Long, Long> remaining = offlineLicenseHelper.getLicenseDurationRemainingSec(offlineLicenseId);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, remaining.first.intValue());
            expirationDate = cal.getTime().getTime();

        } catch (Exception e) {
            // Every failure is logged and swallowed; callers learn of it only from the false
            // return.
            Log.w(getClass().getSimpleName(), "Could not (re)fetch DRM license: " + e.getMessage());
        }

        return result;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @WorkerThread
    public String getWorkingUrl() throws FetchVideoQualityFailedException {
        VHXVideoQuality vhxVideoQuality = new VHXVideoQuality();
        vhxVideoQuality.setVhxId(vhxId);
        vhxVideoQuality.setSelfUrl(qualitySelfUrl);
        vhxVideoQuality.setLabel(quality);
        vhxVideoQuality.setCodec(codec);
        vhxVideoQuality.setFormat(format);
        vhxVideoQuality.setMethod(method);
        vhxVideoQuality.fetchUrl();

        return vhxVideoQuality.getUrl();
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }


    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    /**
     * The thumbnail stays null when the info has none, and licenseUrl, assetId and merchant stay
     * null without DrmInfo, which makes hasDrm false.
     */
    public VHXOfflineVideo(Context context, VHXVideoInfo vhxVideoInfo, VHXVideoQuality vhxVideoQuality, int downloadOrder) {
        vhxId = vhxVideoInfo.getVhxId();
        videoTitle = vhxVideoInfo.getName();
        setDownloadOrder(downloadOrder);
        if (vhxVideoInfo.getThumbnail() != null) {
            setThumbnailUrl(vhxVideoInfo.getThumbnail().getMedium());
        }

        setQuality(vhxVideoQuality.getLabel());
        // getFormattedDuration reads the info's duration as milliseconds; zero or less yields
        // "0s".
        setDuration(VHXVideo.getFormattedDuration(context, vhxVideoInfo.getDuration()));

        qualitySelfUrl = vhxVideoQuality.getSelfUrl();
        quality = vhxVideoQuality.getLabel();
        format = vhxVideoQuality.getFormat();
        method = vhxVideoQuality.getMethod();
        codec = vhxVideoQuality.getCodec();

        DrmInfo drmInfo = vhxVideoInfo.getDrmInfo();
        if (drmInfo != null) {
            licenseUrl = drmInfo.getLicense();
            assetId = drmInfo.getAssetId();
            merchant = drmInfo.getMerchant();
        }
    }

    public void setDownloadOrder(int downloadOrder) {
        this.downloadOrder = downloadOrder;
    }

    /**
     * No-argument constructor that ActiveAndroid uses when it builds objects from rows.
     */
    public VHXOfflineVideo() {
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public byte[] getOfflineLicenseId() {
        return offlineLicenseId;
    }
}
