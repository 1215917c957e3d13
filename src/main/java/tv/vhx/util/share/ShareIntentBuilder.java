/*
 * Builds a grid bottom sheet for sharing a video's text message. It lists only activities that
 * accept a plain-text send intent and whose package holds the internet permission. buildForVideo
 * formats the message and intent, then createShareSheet fills the shareOptions field through
 * initShareOptions and adds one sheet item per option. The click listener maps the clicked item id
 * back to shareOptions by index, and every build replaces that list.
 */
package tv.vhx.util.share;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.R;
import tv.vhx.model.VHXVideo;
import tv.vhx.util.ToastHelper;
import tv.vhx.video.ShareOption;

public class ShareIntentBuilder {

    private Context context;
    /**
     * Filled by initShareOptions. Sheet item ids are positions in this list, so it must stay
     * unchanged between building a sheet and handling its clicks.
     */
    private ArrayList<ShareOption> shareOptions;

    public ShareIntentBuilder(Context context) {
        this.context = context;
    }

    public BottomSheet buildForVideo(VHXVideo video) {
        // The format arguments are, in order, the video name, the app title string and the video
        // page link.
        String message = context.getString(R.string.video_share_message,
                video.name,
                context.getResources().getString(R.string.svod_title),
                video.video_page);
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        return createShareSheet(shareIntent);
    }

    /**
     * The one intent instance is kept by the listener and changed on each click (package set, text
     * possibly cut to a link), so a later click on the same sheet starts from the altered intent.
     */
    private BottomSheet createShareSheet(final Intent shareIntent) {
        final PackageManager pm = context.getPackageManager();

        initShareOptions(pm, shareIntent);

        BottomSheet.Builder builder = new BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
                .grid()
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which is the id given in populateShareSheet, equal to the option's
                            // list index.
                            String targetPackage = shareOptions.get(which).getPackageName();
                            shareIntent.setPackage(targetPackage);

                            // Google Drive only receives the link extracted from the shared text
                            if ("com.google.android.apps.docs".equals(targetPackage)) {
                                String url = shareIntent.getStringExtra(Intent.EXTRA_TEXT).replaceFirst(".*(https?://[^ ]+).*", "$1");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            }

                            // Any exception from resolving or starting the target is caught here
                            // and reported with the option's title.
                            context.startActivity(shareIntent);
                        } catch (final Exception ex) {
                            ex.printStackTrace();
                            ToastHelper.showToast(context,
                                    context.getString(R.string.video_share_error, shareOptions.get(which).getTitle()));
                        }
                    }
                });

        populateShareSheet(builder);

        return builder.build();
    }

    private void populateShareSheet(BottomSheet.Builder builder) {
        int index = 0;
        for (ShareOption shareOption : shareOptions) {
            // Ids run 0 to n-1 in list order, which is what the click listener relies on.
            builder.sheet(index++, shareOption.getIcon(), shareOption.getTitle());
        }
    }

    private void initShareOptions(PackageManager pm, Intent shareIntent) {
        // MATCH_ALL asks for every matching activity, not just the default-filtered set. Several
        // activities from one package give several options, but a click pins only the package, not
        // the activity.
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_ALL);
        shareOptions = new ArrayList<>();

        for (ResolveInfo resolveInfo : resInfoList) {
            int hasInternetPermission = pm.checkPermission(
                    Manifest.permission.INTERNET,
                    resolveInfo.activityInfo.packageName);

            if (hasInternetPermission == PackageManager.PERMISSION_GRANTED) {
                ShareOption shareOption = new ShareOption();
                shareOption.setTitle(String.valueOf(resolveInfo.activityInfo.loadLabel(pm)));
                shareOption.setIcon(resolveInfo.activityInfo.loadIcon(pm));
                shareOption.setPackageName(resolveInfo.activityInfo.packageName);

                shareOptions.add(shareOption);
            }
        }
    }
}
