/*
 * Plays numbered drawable sequences as frame animations in an ImageView by reposting a Runnable on
 * a Handler. The singleton holds two frame lists, and its factory methods wrap one of them, a
 * frame rate and a loop mode in a FramesSequenceAnimation. Each animation decodes every frame into
 * one bitmap it allocates at construction, and falls back to setImageResource if that decode
 * fails. start begins the self-rescheduling loop, and stop only clears a flag that the next tick
 * reads, so the loop ends one tick later.
 */
package tv.vhx.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

import tv.vhx.R;

public class AnimationsContainer {

	/**
	 * Frames play in array order. In loop mode getNext jumps back to index 29 of this array, so
	 * the first 29 frames play once and frames 29 to 45 repeat.
	 */
	private final int[] loadingLibraryFrames = new int[]{
			R.drawable.loading_library_animation0001, R.drawable.loading_library_animation0002,
			R.drawable.loading_library_animation0003, R.drawable.loading_library_animation0004,
			R.drawable.loading_library_animation0005, R.drawable.loading_library_animation0006,
			R.drawable.loading_library_animation0007, R.drawable.loading_library_animation0008,
			R.drawable.loading_library_animation0009, R.drawable.loading_library_animation0010,
			R.drawable.loading_library_animation0011, R.drawable.loading_library_animation0012,
			R.drawable.loading_library_animation0013, R.drawable.loading_library_animation0014,
			R.drawable.loading_library_animation0015, R.drawable.loading_library_animation0016,
			R.drawable.loading_library_animation0017, R.drawable.loading_library_animation0018,
			R.drawable.loading_library_animation0019, R.drawable.loading_library_animation0020,
			R.drawable.loading_library_animation0021, R.drawable.loading_library_animation0022,
			R.drawable.loading_library_animation0023, R.drawable.loading_library_animation0024,
			R.drawable.loading_library_animation0025, R.drawable.loading_library_animation0026,
			R.drawable.loading_library_animation0027, R.drawable.loading_library_animation0028,
			R.drawable.loading_library_animation0029, R.drawable.loading_library_animation0030,
			R.drawable.loading_library_animation0031, R.drawable.loading_library_animation0032,
			R.drawable.loading_library_animation0033, R.drawable.loading_library_animation0034,
			R.drawable.loading_library_animation0035, R.drawable.loading_library_animation0036,
			R.drawable.loading_library_animation0037, R.drawable.loading_library_animation0038,
			R.drawable.loading_library_animation0039, R.drawable.loading_library_animation0040,
			R.drawable.loading_library_animation0041, R.drawable.loading_library_animation0042,
			R.drawable.loading_library_animation0043, R.drawable.loading_library_animation0044,
			R.drawable.loading_library_animation0045, R.drawable.loading_library_animation0046};

	/**
	 * Played once by createConnectionAnim; its last entry is never drawn because getNext stops on
	 * reaching the final index.
	 */
	private final int[] connectionCheckingFrames = new int[]{
			R.drawable.wifi_connecting_animation_0001, R.drawable.wifi_connecting_animation_0002,
			R.drawable.wifi_connecting_animation_0003, R.drawable.wifi_connecting_animation_0004,
			R.drawable.wifi_connecting_animation_0005, R.drawable.wifi_connecting_animation_0006,
			R.drawable.wifi_connecting_animation_0007, R.drawable.wifi_connecting_animation_0008,
			R.drawable.wifi_connecting_animation_0009, R.drawable.wifi_connecting_animation_0010,
			R.drawable.wifi_connecting_animation_0011, R.drawable.wifi_connecting_animation_0012,
			R.drawable.wifi_connecting_animation_0013, R.drawable.wifi_connecting_animation_0014,
			R.drawable.wifi_connecting_animation_0015, R.drawable.wifi_connecting_animation_0016,
			R.drawable.wifi_connecting_animation_0017, R.drawable.wifi_connecting_animation_0018,
			R.drawable.wifi_connecting_animation_0019, R.drawable.wifi_connecting_animation_0020,
			R.drawable.wifi_connecting_animation_0021, R.drawable.wifi_connecting_animation_0022,
			R.drawable.wifi_connecting_animation_0023, R.drawable.wifi_connecting_animation_0024,
			R.drawable.wifi_connecting_animation_0025, R.drawable.wifi_connecting_animation_0026};

    private static AnimationsContainer mInstance;

    private AnimationsContainer() {}

    /**
     * Creates the instance on the first call and returns the same one afterwards, so every
     * animation it builds shares these frame arrays.
     */
    public static AnimationsContainer getInstance() {
        if (null == mInstance) {
            mInstance = new AnimationsContainer();
        }
        return mInstance;
    }

	/**
	 * 36 fps gives a 27 ms delay between ticks (1000 / 36, truncated), with looping on.
	 */
	public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView) {
		return new FramesSequenceAnimation(imageView, loadingLibraryFrames, 36, true);
	}

	/**
	 * 26 fps gives a 38 ms delay (1000 / 26), played once and then stopped.
	 */
	public FramesSequenceAnimation createConnectionAnim(ImageView imageView) {
		return new FramesSequenceAnimation(imageView, connectionCheckingFrames, 26, false);
	}

    /**
     * Must be constructed on a thread with a Looper, since new Handler() binds to the current
     * thread's Looper and every tick runs there and touches the view.
     */
    public class FramesSequenceAnimation {
        private int mIndex;
        /**
         * start and stop set mShouldRun; only the runnable sets mIsRunning, which tells start
         * whether a loop is already scheduled.
         */
        private boolean mShouldRun;
        private boolean mIsRunning;
		private final boolean loop;
        /**
         * Held softly so the animation does not keep the view alive; once the reference is
         * cleared, the next tick ends the loop.
         */
        private final SoftReference<ImageView> mSoftReferenceImageView;
        private final Handler mHandler;
        private final int[] mFrames;
        private final int mDelayMillis;

		private Bitmap mBitmap = null;
		private BitmapFactory.Options mBitmapOptions;

        public FramesSequenceAnimation(ImageView imageView, int[] frames, int fps, boolean loop) {
            mHandler = new Handler();
            mFrames = frames;
            mIndex = -1;
            mSoftReferenceImageView = new SoftReference<ImageView>(imageView);
            mShouldRun = false;
            mIsRunning = false;
            mDelayMillis = 1000 / fps;
			this.loop = loop;

            // Shows the first frame at once, and its bitmap gives the size and config of the
            // reusable bitmap; the cast requires the first frame to be a bitmap drawable.
            imageView.setImageResource(mFrames[0]);

            // Reusable bitmap that every decoded frame is drawn into
            Bitmap bmp = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            Bitmap.Config config = bmp.getConfig();
			mBitmap = Bitmap.createBitmap(width, height, config);
			mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inBitmap = mBitmap;
			mBitmapOptions.inMutable = true;
			mBitmapOptions.inSampleSize = 1;
        }

        /**
         * Looping: when the index passes the end (46), it restarts at 29. Once: on reaching the
         * last index (25 of 26), it calls stop and returns frame 0, so the view ends on the first
         * frame; a later start gives 26 % 26 = 0 and replays from the beginning.
         */
        private int getNext() {
            mIndex++;
			if (loop) {
				if (mIndex >= mFrames.length) {
					mIndex = 29;
				}
			}
			else {
				mIndex %= mFrames.length;
				if(mIndex >= (mFrames.length-1)) {
					// stop playing the animation
					this.stop();
					return mFrames[0];
				}
			}
            return mFrames[mIndex];
        }

        /**
         * mShouldRun is set before the check, so a start that comes soon after stop, before the
         * loop has noticed, keeps the existing loop instead of posting a second one.
         */
        public synchronized void start() {
            mShouldRun = true;
            if (mIsRunning)
                return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = mSoftReferenceImageView.get();
                    if (!mShouldRun || null == imageView) {
                        mIsRunning = false;
                        return;
                    }

                    mIsRunning = true;
                    // The next tick is scheduled before decoding, so decode time does not add to
                    // the interval.
                    mHandler.postDelayed(this, mDelayMillis);

                    // While the view is hidden the loop keeps ticking but the frame index stays
                    // put, so the animation resumes where it paused.
                    if (imageView.isShown()) {
                        int imageRes = getNext();
                        if (null != mBitmap) {
                            Bitmap bitmap = null;
                            try {
								bitmap = BitmapFactory.decodeResource(imageView.getResources(), imageRes, mBitmapOptions);
							} catch (Exception e) {
								e.printStackTrace();
							}
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            } else {
                                // If the decode into the reused bitmap yields nothing, this frame
                                // is set by resource id and the bitmap is recycled and dropped, so
                                // every later frame takes the resource path.
                                imageView.setImageResource(imageRes);
                                mBitmap.recycle();
                                mBitmap = null;
                            }
                        } else {
                            imageView.setImageResource(imageRes);
                        }
                    }
                }
            };
            mHandler.post(runnable);
        }

        /**
         * Only clears the flag; the pending runnable sees it on its next tick, clears mIsRunning
         * and stops reposting.
         */
        public synchronized void stop() {
            mShouldRun = false;
        }
    }
}
