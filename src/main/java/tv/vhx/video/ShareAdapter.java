/*
 * Lists share targets in a RecyclerView framed by one header row at the top and another at the
 * bottom, with the options in between. Each option row remembers its target package. Tapping a row
 * dismisses the owning dialog and sets that package on the shared intent, and if this throws, a
 * toast shows an error with the option's title.
 */
package tv.vhx.video;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.vhx.R;
import tv.vhx.api.ShareDialog;
import tv.vhx.util.ToastHelper;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareOptionHolder> {

    /**
     * View types returned by getItemViewType; only SHARE_ITEM rows are bound to data, while HEADER
     * rows keep their inflated layout unchanged.
     */
    private static final int HEADER = 0;
    public static final int SHARE_ITEM = 1;
    private final LayoutInflater inflater;
    private final ShareDialog shareDialog;
    private final ArrayList<ShareOption> shareOptions;
    private final Intent shareIntent;

    public ShareAdapter(ShareDialog shareDialog, ArrayList<ShareOption> shareOptions, Intent shareIntent) {
        this.shareDialog = shareDialog;
        this.shareOptions = shareOptions;
        this.shareIntent = shareIntent;
        inflater = (LayoutInflater) shareDialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // Two extra rows, one header at each end: with 3 options the count is 5, positions 0 and 4
        // are headers, and positions 1 to 3 are options.
        return shareOptions.size() + 2;
    }

    @Override
    public ShareOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int itemLayout = viewType == HEADER ? R.layout.share_header : R.layout.share_item;
        return new ShareOptionHolder(inflater.inflate(itemLayout, null));
    }

    @Override
    public void onBindViewHolder(ShareOptionHolder holder, int position) {
        if (holder.getItemViewType() == SHARE_ITEM) {
            // Shifts past the leading header, so position 1 maps to shareOptions index 0.
            ShareOption shareOption = shareOptions.get(position - 1);
            holder.bind(shareOption);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 || position == getItemCount() - 1 ? HEADER : SHARE_ITEM;
    }

    public class ShareOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView textView;
        private final ImageView imageView;
        /**
         * Set in bind, so a holder reused for another row picks up the new option's package.
         */
        private String packageName;

        public ShareOptionHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_share);
            imageView = (ImageView) itemView.findViewById(R.id.icon_share);
            itemView.setOnClickListener(this);
        }

        public void bind(ShareOption shareOption) {
            textView.setText(shareOption.getTitle());
            imageView.setImageDrawable(shareOption.getIcon());
            packageName = shareOption.getPackageName();
        }

        @Override
        public void onClick(View v) {
            try {
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
                // The package comes from whichever option this holder was last bound to.
                shareIntent.setPackage(packageName);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The failing option's title, read from the row's text, is formatted into the
                // error string.
                ToastHelper.showToast(v.getContext(), v.getContext().getString(R.string.video_share_error, textView.getText()));
            }
        }
    }
}
