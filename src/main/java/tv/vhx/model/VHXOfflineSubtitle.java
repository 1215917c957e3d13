package tv.vhx.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A subtitle being downloaded for offline use, keyed by the VHXSubtitle's vhxId. A download id of
 * 0 means that format was not requested; a path is set once its download has finished.
 */
@Table(name = "OfflineSubtitle")
public class VHXOfflineSubtitle extends BaseModel {

    @Column(name = "srtDownloadId")
    public long srtDownloadId;

    @Column(name = "vttDownloadId")
    public long vttDownloadId;

    @Column(name = "srtPath")
    public String srtPath;

    @Column(name = "vttPath")
    public String vttPath;

    @Column(name = "completed")
    private boolean completed;

    public VHXOfflineSubtitle() {
    }

    @Override
    public void store() {
        // Complete once every requested format has its file.
        completed = (srtDownloadId <= 0 || srtPath != null) && (vttDownloadId <= 0 || vttPath != null);
        super.store();
    }
}
