package tv.vhx;

import android.content.Context;

import tv.vhx.model.VHXVideo;

/**
 * Access rules: a logged-in user passes every check. A guest passes only a VIDEO_ACCESS check on a
 * video marked free.
 */
public class PermissionManager {

    public enum Permission {
        VIDEO_ACCESS,
        AUTHENTICATED_ACCESS,
    }

    private Context context;
    private Permission permissionToRequest;

    /**
     * Private because all static methods should call this
     *
     * @param context           The context for which we are checking
     * @param permissionToCheck The permission to check
     */
    private PermissionManager(Context context, Permission permissionToCheck) {
        this.context = context;
        this.permissionToRequest = permissionToCheck;
    }

    /**
     * Check if the user has a given permission
     *
     * @param context           The context in which it should be checked
     * @param permissionToCheck The permission to check
     * @return Whether or not the user has the specified permission
     */
    public static boolean hasPermission(Context context, Permission permissionToCheck) {
        PermissionManager permissionManager = new PermissionManager(context, permissionToCheck);
        // With a null video only login counts, so a guest fails for either permission.
        return permissionManager.checkVideoAccess(null);
    }

    /**
     * Checks if a user has permission to play a specific video
     *
     * @param context  The context in which the check is carried out
     * @param vhxVideo The video which is being checked
     * @return Whether or not the user has permission to access the video
     */
    public static boolean hasVideoPermission(Context context, VHXVideo vhxVideo) {
        PermissionManager permissionManager = new PermissionManager(context, Permission.VIDEO_ACCESS);
        return permissionManager.checkVideoAccess(vhxVideo);
    }

    /**
     * Checks if a user has permission to play a specific video
     *
     * @param vhxVideo The video which is being checked
     * @return Whether or not the user has permission to access the video
     */
    private boolean checkVideoAccess(VHXVideo vhxVideo) {
        // Login is checked first. The free flag is read only for VIDEO_ACCESS with a non-null
        // video.
        return Preferences.with(context).isLoggedIn()
                || (this.permissionToRequest == Permission.VIDEO_ACCESS && vhxVideo != null && vhxVideo.isFree);
    }
}
