/*
 * Picks one video file from a list according to a numeric quality preference. The list is scanned
 * once, keeping the last file seen for each of four resolution labels and the last m3u8-format
 * file carrying any other label. A fallback order chosen by the preference then returns the first
 * of those that was found. Every order ends with the list's first entry.
 */
package tv.vhx.util;

import java.util.List;

import tv.vhx.model.VHXVideoFile;

public class VHXVideoFileSelector {

    public static VHXVideoFile getCorrectVideoFile(
            List<VHXVideoFile> vhxVideoFiles, int videoQuality) {
        if (vhxVideoFiles == null || vhxVideoFiles.isEmpty()) {
            return null;
        }

        // Last-resort candidate in every fallback order: the first entry, whatever its quality, so
        // a non-empty list of non-null files always yields a file.
        VHXVideoFile videoFileAuto = vhxVideoFiles.get(0);
        VHXVideoFile videoFile360p = null;
        VHXVideoFile videoFile540p = null;
        VHXVideoFile videoFile720p = null;
        VHXVideoFile videoFile1080p = null;
        VHXVideoFile videoFileM3u8 = null;
        // A later file with the same label replaces an earlier one, so the last match wins.
        for (VHXVideoFile videoFile : vhxVideoFiles) {
            switch (videoFile.quality) {
                case "1080p":
                    videoFile1080p = videoFile;
                    break;
                case "720p":
                    videoFile720p = videoFile;
                    break;
                case "540p":
                    videoFile540p = videoFile;
                    break;
                case "360p":
                    videoFile360p = videoFile;
                    break;
                default:
                    // any other quality counts as the adaptive stream if it is m3u8
                    if ("m3u8".equals(videoFile.format)) {
                        videoFileM3u8 = videoFile;
                    }
                    break;
            }
        }

        VHXVideoFile activeVideoFile;
        // Preference 0 favours the adaptive m3u8 stream, 1 the highest resolution, 3 starts at
        // 540p and 4 at 360p; any other value, 2 included, starts at 720p. Example: with only 360p
        // and 1080p files and preference 3, the 540p and 720p slots are null, so the 360p file is
        // returned.
        switch (videoQuality) {
            case 0:
                activeVideoFile = firstNotNull(videoFileM3u8, videoFile720p, videoFile540p,
                        videoFile1080p, videoFile360p, videoFileAuto);
                break;
            case 1:
                activeVideoFile = firstNotNull(videoFile1080p, videoFile720p, videoFile540p,
                        videoFile360p, videoFileM3u8, videoFileAuto);
                break;
            case 3:
                activeVideoFile = firstNotNull(videoFile540p, videoFile720p, videoFile360p,
                        videoFile1080p, videoFileM3u8, videoFileAuto);
                break;
            case 4:
                activeVideoFile = firstNotNull(videoFile360p, videoFile540p, videoFile720p,
                        videoFile1080p, videoFileM3u8, videoFileAuto);
                break;
            default:
                activeVideoFile = firstNotNull(videoFile720p, videoFile540p, videoFile1080p,
                        videoFile360p, videoFileM3u8, videoFileAuto);
                break;
        }

        return activeVideoFile;
    }

    /**
     * Returns the first non-null argument in argument order, or null when every argument is null.
     */
    private static VHXVideoFile firstNotNull(VHXVideoFile... files) {
        for (VHXVideoFile file : files) {
            if (file != null) {
                return file;
            }
        }
        return null;
    }
}
