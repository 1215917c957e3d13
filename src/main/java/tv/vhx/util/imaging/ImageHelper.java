/*
 * Sends every public load call into one private load, which picks a Glide pipeline by what the
 * wrapped target holds. An ImageView gets a drawable request with an optional placeholder, and
 * with no animation for avatars. A BitmapTarget gets a bitmap request, blurred on demand, and its
 * result or failure is passed to onBitmapLoaded. The nested BlurTransformation does the blur on a
 * shrunken copy with separate row and column box passes.
 */
package tv.vhx.util.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import tv.vhx.R;

/**
 * Loads remote images into views, or hands them as drawables to a BitmapTarget. A null URL is
 * allowed: the view is cleared (or shows its placeholder) and a BitmapTarget gets null.
 */
public class ImageHelper {

    /**
     * Receives a loaded image. onBitmapLoaded gets null when the image could not be loaded.
     */
    public static abstract class BitmapTarget {
        /**
         * Returned by getContext; a BitmapTarget carries its own Context because, unlike an
         * ImageView, it has none to lend.
         */
        private final Context context;

        public BitmapTarget(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        /**
         * A blurred load delivers the small blurred bitmap, not one at the source size.
         */
        public abstract void onBitmapLoaded(GlideBitmapDrawable bitmap);
    }

    /**
     * No placeholder (0), no avatar handling and no blur; the blur flag has no effect on ImageView
     * targets anyway.
     */
    public static void load(ImageView imageView, String url) {
        load(new ImageHelperTarget(imageView), url, 0, false, false);
    }

    /**
     * The placeholder shows while loading and stays when the load fails.
     */
    public static void load(ImageView imageView, String url, int placeholderResId) {
        load(new ImageHelperTarget(imageView), url, placeholderResId, false, false);
    }

    /**
     * User pictures: the default avatar until (or unless) the picture arrives. No cross-fade,
     * because the round avatar views cannot draw a fading drawable.
     */
    public static void loadAvatar(ImageView imageView, String url) {
        load(new ImageHelperTarget(imageView), url, R.drawable.default_avatar_copy, true, false);
    }

    /**
     * Placeholder and avatar flags do not apply on the BitmapTarget path, so only the url matters
     * here.
     */
    public static void load(BitmapTarget target, String url) {
        load(new ImageHelperTarget(target), url, 0, false, false);
    }

    /**
     * Same as load, with the picture blurred, for backgrounds.
     */
    public static void loadBlurred(BitmapTarget target, String url) {
        load(new ImageHelperTarget(target), url, 0, false, true);
    }

    /**
     * The branch depends only on getRealTarget. Each branch ignores the other branch's flags:
     * blurred has no effect on views, and placeholderResId and avatar have none on BitmapTargets.
     */
    private static void load(ImageHelperTarget target, String url, int placeholderResId, boolean avatar, boolean blurred) {
        final Context context = target.getContext();
        Object realTarget = target.getRealTarget();

        if (realTarget instanceof ImageView) {
            DrawableRequestBuilder<String> request = Glide.with(context).load(url);
            // Resource id 0 is the "none" value here.
            if (placeholderResId != 0) {
                request = request.placeholder(placeholderResId).error(placeholderResId);
            }
            if (avatar) {
                request = request.dontAnimate();
            }
            request.into((ImageView) realTarget);
        } else {
            // Final so the anonymous SimpleTarget below can call it; context is final for the same
            // reason.
            final BitmapTarget bitmapTarget = (BitmapTarget) realTarget;
            BitmapRequestBuilder<String, Bitmap> request = Glide.with(context).load(url).asBitmap();
            if (blurred) {
                // The transform runs on the decoded bitmap before delivery, so the callback
                // receives the blurred, shrunken result.
                request = request.transform(new BlurTransformation(context));
            }
            request.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    bitmapTarget.onBitmapLoaded(new GlideBitmapDrawable(context.getResources(), resource));
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // The exception is dropped; callers learn only that the load failed.
                    bitmapTarget.onBitmapLoaded(null);
                }
            });
        }
    }

    /**
     * Shrinks the picture to an eighth and runs three box-blur passes over it (close to a
     * gaussian blur). The small result is stretched again by whatever draws it.
     */
    private static class BlurTransformation extends BitmapTransformation {
        /**
         * Shrink factor per side: for example, 1080x608 becomes 135x76, so the blur touches 1/64
         * of the pixels.
         */
        private static final int SCALE = 8;
        /**
         * The window is 2*4+1 = 9 pixels in each pass direction.
         */
        private static final int RADIUS = 4;
        /**
         * Each pass is one horizontal plus one vertical box blur.
         */
        private static final int PASSES = 3;

        BlurTransformation(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Integer division truncates and Math.max keeps each side at least 1. A 5x20 image
            // gives 1x2, so a tiny image never yields a zero-size bitmap.
            int width = Math.max(1, toTransform.getWidth() / SCALE);
            int height = Math.max(1, toTransform.getHeight() / SCALE);
            Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);

            int[] pixels = new int[width * height];
            small.getPixels(pixels, 0, width, 0, 0, width, height);
            // createScaledBitmap can return the source itself when the size does not change (a 1x1
            // image), and the source belongs to Glide. So only a separate copy is recycled, after
            // its pixels were read out.
            if (small != toTransform) {
                small.recycle();
            }

            // Two arrays take turns: the horizontal pass reads pixels into buffer and the vertical
            // pass reads buffer back into pixels, so after each round the latest result is in
            // pixels.
            int[] buffer = new int[pixels.length];
            for (int i = 0; i < PASSES; i++) {
                boxBlur(pixels, buffer, width, height, true);
                boxBlur(buffer, pixels, width, height, false);
            }

            // Reuses a pooled bitmap of exactly this size when one exists; setPixels overwrites
            // all of it, so stale content cannot show. The output is width x height, not outWidth
            // x outHeight.
            Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        }

        /**
         * One box pass along rows (horizontal) or columns, averaging each channel over
         * 2 * RADIUS + 1 pixels, edges clamped.
         */
        private static void boxBlur(int[] in, int[] out, int width, int height, boolean horizontal) {
            // Walks rows when horizontal (lines=height, length=width) and columns otherwise; index
            // maps both back into the row-major array.
            int lines = horizontal ? height : width;
            int length = horizontal ? width : height;
            int window = RADIUS * 2 + 1;

            for (int line = 0; line < lines; line++) {
                // Seeds the running sums with the window around position 0; clamping counts pixel
                // 0 five times (k=-4..0) and pixels 1..4 once each.
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    int p = in[index(line, clamp(k, length), width, horizontal)];
                    // Alpha uses the unsigned shift: with >> an opaque pixel's alpha would
                    // sign-extend to a negative value.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                for (int i = 0; i < length; i++) {
                    // Each channel sum is at most 9*255 = 2295, so dividing by 9 gives 0..255 and
                    // no channel spills into the next. Division truncates, so 9 values summing to
                    // 2294 give 254.
                    out[index(line, i, width, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                    // Slides the window one step: drop position i-4 and add i+5, both clamped. At
                    // the last i the entering index clamps, and the updated sum is never used.
                    int leaving = in[index(line, clamp(i - RADIUS, length), width, horizontal)];
                    int entering = in[index(line, clamp(i + RADIUS + 1, length), width, horizontal)];
                    a += (entering >>> 24) - (leaving >>> 24);
                    r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                    g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                    b += (entering & 0xff) - (leaving & 0xff);
                }
            }
        }

        private static int index(int line, int position, int width, boolean horizontal) {
            // Horizontal walks along a row; vertical steps by width down column "line".
            return horizontal ? line * width + position : position * width + line;
        }

        private static int clamp(int position, int length) {
            // Repeats the first or last pixel instead of reading outside the line.
            return position < 0 ? 0 : (position >= length ? length - 1 : position);
        }

        @Override
        public String getId() {
            // Glide keys cached transformed results by this id, so changing any of the three
            // constants misses the old entries.
            return "tv.vhx.util.imaging.ImageHelper.BlurTransformation(" + SCALE + "," + RADIUS + "," + PASSES + ")";
        }
    }
}
