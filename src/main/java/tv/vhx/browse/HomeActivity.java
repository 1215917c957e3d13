/*
 * Hosts the home screen: a root fragment, browse or library depending on the branded setting, sits
 * in main_content, and further screens are pushed above it on navigationStack, whose top is the
 * visible one. A video detail fragment lives apart in video_content and is found by tag; back
 * presses, status bar colour and drawer locking all consult it before the stack. A public token
 * fetch is coordinated through the browsePressed and canRequestToken flags and tokenCallback. On
 * start, a Branch session may open a linked collection or video and then either resumes the
 * subscribe dialog or skips it and fades the splash. Every fragment transaction goes through
 * commitTransaction, which posts to the UI thread and swallows IllegalStateException.
 */
package tv.vhx.browse;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.vhx.BaseActivity;
import tv.vhx.BaseFragment;
import tv.vhx.MenuActivity;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.api.RestClient;
import tv.vhx.api.TokenHolder;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.branded.BrandedManager;
import tv.vhx.collection.CollectionFragment;
import tv.vhx.dialog.SubscribeDialog;
import tv.vhx.download.DownloadsFragment;
import tv.vhx.home.LibraryFragment;
import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXVideo;
import tv.vhx.search.SearchFragment;
import tv.vhx.settings.SettingsActivity;
import tv.vhx.util.LoggerHelper;
import tv.vhx.util.SizeHelper;
import tv.vhx.util.ToastHelper;
import tv.vhx.util.chromecast.CustomMediaRouteButton;
import tv.vhx.util.chromecast.CustomMediaRouteDialogFactory;
import tv.vhx.util.connectivity.NetworkHelper;
import tv.vhx.util.pip.PictureInPictureFragment;
import tv.vhx.video.VHXVideoDetailFragment;

/**
 * Transactions are begun in many places but committed in commitTransaction, which is why this lint
 * check is suppressed.
 */
@SuppressLint("CommitTransaction")
public class HomeActivity extends MenuActivity {

	/**
	 * showVideoContent adds the detail fragment under this tag, or reuses the one already present,
	 * so getVideoDetailFragment finds at most one.
	 */
	private static final String VIDEO_DETAIL_TAG = "VIDEO_DETAIL_FRAGMENT";

	/**
	 * Intent extra keys read in onNewIntent: LAUNCH_VIDEO_EXTRA holds a long video id, where any
	 * value above zero opens its detail, and LAUNCH_DOWNLOADS_EXTRA is a boolean.
	 */
	public static String LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra";
	public static String LAUNCH_DOWNLOADS_EXTRA = "LaunchDownloadsExtra";

	/**
	 * Set when Branch init finishes or when the 2500 ms fallback fires. The fallback only acts if
	 * init has not set it first, and shouldResumeSubscribeDialog reads it.
	 */
	private boolean branchSessionStarted;

	/**
	 * Never pushed on navigationStack, so it is what shows, and what supplies the status bar
	 * colour, once the stack is empty.
	 */
	private BaseFragment rootFragment;

	// Starts true: no token request of this activity's own is pending yet, so the first Browse
	// press without a token sends one.
	private boolean canRequestToken = true;

	/**
	 * Set when Browse is pressed with no stored token, and cleared by whichever tokenCallback
	 * branch consumes it.
	 */
	private boolean browsePressed;

    /**
     * Stores the public token whenever the fetch succeeds. The loading dialog, subscribe dialog and
     * splash are dismissed only if Browse was pressed while the request was pending. A failure
     * sets canRequestToken so the next browsePressed retries the fetch.
     */
    private final Callback<TokenHolder> tokenCallback = new Callback<TokenHolder>() {
		@Override
        public void success(final TokenHolder tokenHolder, final Response response) {

			Preferences.with(HomeActivity.this).setPublicToken(tokenHolder);

			Preferences.with(HomeActivity.this).setFreemiumEnabled(getResources().getBoolean(R.bool.is_freemium));
			if (browsePressed) {
				browsePressed = false;
				dismissLoadingDialog();
				dismissSubscribeDialog();
				dismissSplashscreen();
			}
		}

        @Override
        public void failure(final RetrofitError error) {
			canRequestToken = true;
			dismissLoadingDialog();
			if (browsePressed) {
				browsePressed = false;
				// The message depends on connectivity: with a network it reports the server
				// unreachable, without one it reports no internet.
				ToastHelper.showToast(HomeActivity.this,
						NetworkHelper.isNetworkAvailable(HomeActivity.this) ?
								R.string.could_not_reach_server :
								R.string.no_internet_connection);
			}
		}
	};

	/**
	 * Holds only non-video fragments added over the root, newest on top. The video detail fragment
	 * is never pushed here.
	 */
	Stack<BaseFragment> navigationStack = new Stack<>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		initDrawer();

	    // Branded builds start on BrowseFragment, and all others on LibraryFragment.
	    if (BrandedManager.isBranded(this))
			rootFragment = new BrowseFragment();
		else
			rootFragment = new LibraryFragment();

	    // The root is added but not pushed, so isDrawerEnabled stays true while nothing else is
	    // stacked.
	    commitTransaction(getSupportFragmentManager().beginTransaction().add(R.id.main_content, rootFragment));
	    // A notification tap that starts home afresh carries the same extras as one it gets while running.
	    if (savedInstanceState == null)
	    	onNewIntent(getIntent());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Branch starts only when branch_key is non-empty. shouldResumeSubscribeDialog makes the
		// same test, so without a key the subscribe dialog is never held back for Branch.
		if (!getString(R.string.branch_key).isEmpty())
			initBranch();
	}

	private void initBranch() {
		// Fallback: if Branch has not reported within 2500 ms, the session is treated as started
		// and the subscribe dialog resumed, so the dialog waits no longer than that.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!branchSessionStarted) {
					branchSessionStarted = true;
					onResumeSubscribeDialog();
				}
			}
		}, 2500);

		Branch branch = Branch.getInstance();
		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(final JSONObject referringParams, final BranchError error) {
				// True means the subscribe gate should be shown; false means the user goes
				// straight to browsing.
				boolean tryToLaunchIASGate;

				if (error == null) {
					try {
						// A collection link wins over a video link. Either way the stack is
						// cleared and the same screen opens whether the fetch succeeds or fails;
						// success first stores the fetched model.
						if (referringParams.has("collection")) {
							final long collectionId = referringParams.getLong("collection");
							clearNavigationStack();
							showLoadingDialog();
							RestClient.getApiService().fetchCollectionInfo(collectionId, new Callback<VHXCollection>() {
								@Override
								public void success(final VHXCollection vhxCollection, final Response response) {
									dismissLoadingDialog();
									vhxCollection.store();
									navigateToFragment(CollectionFragment.newInstance(collectionId, true));
								}

								@Override
								public void failure(final RetrofitError error) {
									dismissLoadingDialog();
									clearNavigationStack();
									navigateToFragment(CollectionFragment.newInstance(collectionId, true));
								}
							});
						}
						else if (referringParams.has("video")) {
							final long videoId = referringParams.getLong("video");
							clearNavigationStack();
							showLoadingDialog();
							RestClient.getApiService().fetchVideoInfo(videoId, new Callback<VHXVideo>() {
								@Override
								public void success(final VHXVideo vhxVideo, final Response response) {
									dismissLoadingDialog();
									vhxVideo.store();
									clearNavigationStack();
									navigateToFragment(VHXVideoDetailFragment.newInstance(null, videoId, null, -1));
								}

								@Override
								public void failure(final RetrofitError error) {
									dismissLoadingDialog();
									clearNavigationStack();
									navigateToFragment(VHXVideoDetailFragment.newInstance(null, videoId, null, -1));
								}
							});
						}
						// getBoolean throws JSONException when the key is absent, which the catch
						// turns into true. For example, {"+clicked_branch_link": true} gives false
						// and skips the gate, while a payload without the key shows it.
						tryToLaunchIASGate = !referringParams.getBoolean("+clicked_branch_link");
					}
					catch (NumberFormatException | JSONException e) {
						e.printStackTrace();
						tryToLaunchIASGate = true;
					}
					LoggerHelper.debugLog(HomeActivity.this, referringParams.toString());
				}
				else {
					// A Branch error never blocks the app; it falls back to showing the gate.
					Log.w("Branch", error.getMessage());
					tryToLaunchIASGate = true;
				}

				branchSessionStarted = true;
				LoggerHelper.debugLog(HomeActivity.this, "Should try to launch IAS Gate: " + tryToLaunchIASGate);

				if (tryToLaunchIASGate)
					onResumeSubscribeDialog();
				else {
					// A BROWSE step is stored only if none exists yet. The non-null step then
					// satisfies dismissSplashscreen's condition.
					if (Preferences.with(HomeActivity.this).getIASGStep() == null)
						Preferences.with(HomeActivity.this).setIASGStep(SubscribeDialog.Step.BROWSE);
					dismissSplashscreen();
				}

			}
		}, getIntent().getData(), this);
	}

	/**
	 * The splash fades only once the user has an IASG step stored or is logged in: it waits 500
	 * ms, fades over 400 ms, then is set GONE. A layout without the view makes this a no-op.
	 */
	public void dismissSplashscreen() {
		final View splashscreen = findViewById(R.id.splashscreen);
		if (null != splashscreen &&
				(null != Preferences.with(this).getIASGStep() || Preferences.with(this).isLoggedIn()))
			ViewCompat.animate(splashscreen).alpha(0).setDuration(400).withEndAction(new Runnable() {
				@Override
				public void run() {
					splashscreen.setVisibility(View.GONE);
				}
			}).setStartDelay(500);
	}

	@Override
	protected boolean isHome() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A detail fragment in NORMAL mode sets the status bar colour itself; otherwise the colour
		// comes from getLastStatusBarColor.
		dismissSplashscreen();
		final VHXVideoDetailFragment vhxVideoDetailFragment = getVideoDetailFragment();
		if (vhxVideoDetailFragment != null &&
				vhxVideoDetailFragment.getFragmentMode() == PictureInPictureFragment.FragmentMode.NORMAL)
			setStatusBarColor(vhxVideoDetailFragment.getStatusBarColor());
		else
			setStatusBarColor(getLastStatusBarColor());
	}

	/**
	 * Removes a non-picture-in-picture detail fragment and every stacked fragment in one
	 * transaction, leaving the root. The transaction stays null when there is nothing to remove,
	 * and commitTransaction then does nothing.
	 */
	private void clearNavigationStack() {
		final VHXVideoDetailFragment vhxVideoDetailFragment = getVideoDetailFragment();

		FragmentTransaction fragmentTransaction = null;

		if (vhxVideoDetailFragment != null && vhxVideoDetailFragment.getFragmentMode() != PictureInPictureFragment.FragmentMode.PICTURE_IN_PICTURE) {
			fragmentTransaction = getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out)
					.remove(vhxVideoDetailFragment);
		}

        while (!navigationStack.isEmpty()) {
			final BaseFragment fragment = navigationStack.pop();
			if (null == fragmentTransaction) {
				fragmentTransaction = getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.push_up_in, R.anim.push_down_out);
			}
			fragmentTransaction.remove(fragment);
		}

		// commitNow applies the removals synchronously rather than queueing them behind later
		// adds.
		commitTransaction(fragmentTransaction, true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up arrow acts as back whenever the drawer is disabled, meaning fragments are
		// stacked.
		if(item.getItemId() == android.R.id.home && !isDrawerEnabled()) {
			onBackPressed();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// Replaces the stored intent so later getIntent calls, such as the one in initBranch, see
		// this one.
		setIntent(intent);
		final Bundle bundle = intent.getExtras();
		if (bundle != null) {
			final long videoID = bundle.getLong(LAUNCH_VIDEO_EXTRA, -1);
			// A search is delivered only when a SearchFragment is on top of the stack; otherwise
			// the query is dropped. The video id is checked next, then the downloads flag.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				final BaseFragment baseFragment = navigationStack.isEmpty() ? null : navigationStack.peek();
				if (baseFragment instanceof SearchFragment) {
					final SearchFragment searchFragment = (SearchFragment) baseFragment;
					searchFragment.search(bundle.getString(SearchManager.QUERY));
				}
			}
			else if (videoID > 0) {
				final VHXVideoDetailFragment vhxVideoDetailFragment = VHXVideoDetailFragment.newInstance(null, videoID, null, -1);
				navigateToFragment(vhxVideoDetailFragment);
			}
			else if (bundle.getBoolean(LAUNCH_DOWNLOADS_EXTRA, false))
				offlinePressed(null);
		}
	}

	@Override
	public void signout() {
		// Clears whichever root type is in use before the base sign-out runs.
		if (rootFragment instanceof BrowseFragment) {
			((BrowseFragment) rootFragment).clearBrowse();
		}
		else if (rootFragment instanceof LibraryFragment) {
			((LibraryFragment) rootFragment).clearLibrary();
		}
		super.signout();
	}

	/**
	 * Returns true when a token is already stored and the caller may proceed. Otherwise it returns
	 * false after showing the loading dialog, and tokenCallback finishes or reports the attempt.
	 */
	public boolean browsePressed() {
		if (Preferences.with(this).hasToken()) {
			dismissSubscribeDialog();
			dismissSplashscreen();
			return true;
		}
		else {
			browsePressed = true;
			showLoadingDialog();
			// A new token request goes out unless one sent here is pending (canRequestToken starts true).
			// Otherwise the pending request's tokenCallback sees browsePressed and finishes the flow.
			if (canRequestToken) {
				canRequestToken = false;
				final Map<String, String> map = RestClient.getTokenMap(this);
				RestClient.getApiService().fetchToken(map, tokenCallback);
			}
			return false;
		}
	}

	@Override
	public void setupUserInfo() {
		super.setupUserInfo();
		final View layout = findViewById(R.id.subscribe_layout);
		if (Preferences.with(this).isLoggedIn()) {
			// Alpha above 0.5 counts as visible; it is read before the fade starts. After 1000 ms
			// a panel that was showing closes the drawers and dismisses the splash.
			final boolean wasVisible = ViewCompat.getAlpha(layout) > 0.5F;
			ViewCompat.animate(layout).alpha(0).setDuration(300).withEndAction(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.GONE);
				}
			});
			new Handler(Looper.myLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (wasVisible) {
						drawerLayout.closeDrawers();
						dismissSplashscreen();
					}
				}
			}, 1000);
		}
		else {
			ViewCompat.animate(layout).alpha(1).setDuration(300).withEndAction(new Runnable() {
				@Override
				public void run() {
					layout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	public void subscribePressed(final View view) {
		AnalyticsClient.sendEvent(this, "signup", "home");
		showSubscribeDialog();
	}

	public void signInPressed(final View view) {
		AnalyticsClient.sendEvent(this, "signin", "home");
		showSubscribeDialog(SubscribeDialog.Step.SIGN_IN);
	}

	public int getLastStatusBarColor() {
		return tryToGetLastStatusBarColor(0);
	}

	/**
	 * Walks the stack from index 0, the first pushed fragment, skipping fragments no longer
	 * attached to an activity, and uses the root once the index passes the end. With stack [A
	 * detached, B attached] it returns B's colour; with an empty stack, the root's.
	 */
	private int tryToGetLastStatusBarColor(final int index) {
        int color;
		if (navigationStack.size() > index) {
			final BaseFragment baseFragment = navigationStack.get(index);
			if (baseFragment.getActivity() != null)
				color = baseFragment.getStatusBarColor();
			else
				color = tryToGetLastStatusBarColor(index + 1);
		}
		else {
			color = rootFragment.getStatusBarColor();
		}
		return color;
	}

	/**
	 * Calls onResume directly on the screen uncovered after a removal: the detail fragment if in
	 * NORMAL mode, plus the stack top or, if the stack is empty, the root.
	 */
	public void callVisibleFragmentOnResume() {
		final VHXVideoDetailFragment vhxVideoDetailFragment = getVideoDetailFragment();
		if (vhxVideoDetailFragment != null && vhxVideoDetailFragment.getFragmentMode() == PictureInPictureFragment.FragmentMode.NORMAL)
			vhxVideoDetailFragment.onResume();

		if (navigationStack.isEmpty()) {
			if (rootFragment != null)
				rootFragment.onResume();
		}
		else
			navigationStack.peek().onResume();
	}

	/**
	 * A fragment counts as visible when it is the stack top, or the root while the stack is empty;
	 * the detail fragment is not considered.
	 */
	public boolean isFragmentVisible(final Fragment fragment) {
		return !navigationStack.empty() ? navigationStack.peek().equals(fragment) : rootFragment.equals(fragment);
	}

	/**
	 * Back is offered first to a detail fragment not in picture-in-picture, then to the stack top,
	 * then to a picture-in-picture detail, and finally to the default. Each fragment that does not
	 * handle it is removed, and the screen beneath is resumed.
	 */
	@Override
	public void onBackPressed() {
		final VHXVideoDetailFragment vhxVideoDetailFragment = this.getVideoDetailFragment();
		if (vhxVideoDetailFragment != null && vhxVideoDetailFragment.getFragmentMode() != PictureInPictureFragment.FragmentMode.PICTURE_IN_PICTURE) {
			final boolean wasHandled = vhxVideoDetailFragment.onBackPressed();
			if (!wasHandled) {
				removeFragment(vhxVideoDetailFragment);
				this.callVisibleFragmentOnResume();
			}
		}
		else if (!navigationStack.isEmpty()) {
			final BaseFragment baseFragment = navigationStack.peek();
			if (baseFragment != null) {
				final boolean wasHandled = baseFragment.onBackPressed();
				if (!wasHandled) {
					// Popping before removeFragment lets its isDrawerEnabled check see the
					// shrunken stack and unlock the drawer when it empties.
					navigationStack.remove(baseFragment);
					removeFragment(baseFragment);
					this.callVisibleFragmentOnResume();
				}
			}
			else
				super.onBackPressed();
		}
		else if (vhxVideoDetailFragment != null) {
			final boolean wasHandled = vhxVideoDetailFragment.onBackPressed();
			if (!wasHandled) {
				removeFragment(vhxVideoDetailFragment);
				this.callVisibleFragmentOnResume();
			}
		}
		else
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void fetchBrowse() {
		if (rootFragment instanceof BrowseFragment) {
			((BrowseFragment) rootFragment).fetchBrowse();
		}
	}

	public void navigateToFragment(final BaseFragment fragment) {
		this.navigateToFragment(fragment, new int[] { R.anim.push_up_in, R.anim.push_down_out });
	}

	public void navigateToFragment(final BaseFragment fragment, final int[] overrideAnimations) {

		// Any navigation, the video detail included, locks the drawer closed; removeFragment is
		// what unlocks it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

	    // Video detail goes to its own container instead of the stack, so the stack and drawer
	    // state ignore it.
	    if (fragment instanceof VHXVideoDetailFragment) {
			showVideoContent((VHXVideoDetailFragment)fragment, overrideAnimations);
		}
		else {

			navigationStack.push(fragment);

			commitTransaction(getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(overrideAnimations[0], overrideAnimations[1])
					.add(R.id.main_content, fragment));
		}
	}

	private void removeFragment(final Fragment fragment) {
		this.removeFragment(fragment, new int[] { R.anim.push_up_in, R.anim.push_down_out });
	}

	private void removeFragment(final Fragment fragment, final int[] overrideAnimations) {
		// The drawer unlocks only when the stack is empty and no detail fragment is found in
		// NORMAL mode.
		final boolean drawerEnabled = this.isDrawerEnabled();

		if (drawerEnabled) {
			if (getVideoDetailFragment() == null || getVideoDetailFragment().getFragmentMode() != PictureInPictureFragment.FragmentMode.NORMAL)
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}

		commitTransaction(getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(overrideAnimations[0], overrideAnimations[1])
				.remove(fragment));
	}

	private void commitTransaction(final FragmentTransaction fragmentTransaction) {
		this.commitTransaction(fragmentTransaction, false);
	}

	/**
	 * runOnUiThread lets network callbacks commit from any thread. A null transaction is ignored,
	 * and an IllegalStateException is printed and the transaction dropped.
	 */
	private void commitTransaction(final FragmentTransaction fragmentTransaction, final boolean commitNow) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fragmentTransaction == null) return;
				try {
					if (!commitNow) {
						fragmentTransaction.commitAllowingStateLoss();
					} else {
						fragmentTransaction.commitNow();
					}
				}
				catch (final IllegalStateException exception) {
					exception.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns null when no fragment carries VIDEO_DETAIL_TAG.
	 */
	public VHXVideoDetailFragment getVideoDetailFragment() {
		return (VHXVideoDetailFragment) getSupportFragmentManager().findFragmentByTag(VIDEO_DETAIL_TAG);
	}

	/**
	 * An existing detail fragment is reused by loading the new fragment's arguments into it, so
	 * only one detail screen exists; otherwise the new one replaces video_content under the tag.
	 */
	private void showVideoContent(final VHXVideoDetailFragment videoFragment, final int[] overrideAnimations) {
		final VHXVideoDetailFragment currentVHXVideoDetailFragment = getVideoDetailFragment();
		if (currentVHXVideoDetailFragment != null) {
			currentVHXVideoDetailFragment.loadNewVideo(videoFragment.getArguments(), true);
		}
		else {
			commitTransaction(getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(overrideAnimations[0], overrideAnimations[1])
					.replace(R.id.video_content, videoFragment, VIDEO_DETAIL_TAG));
		}
	}

	public void settingsPressed(final View view) {
		BaseActivity.disableMultipleClicks(view);
		// Phones open SettingsActivity; tablets open settings within this screen.
		if (!SizeHelper.isTablet(view.getContext())) {
			final Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else {
			openSettings();
		}
	}

	public void offlinePressed(final View view) {
		BaseActivity.disableMultipleClicks(view);
		// A DownloadsFragment already on top is not pushed a second time; the drawer closes either
		// way.
		if (navigationStack.isEmpty() || !(navigationStack.peek() instanceof DownloadsFragment))
			this.navigateToFragment(new DownloadsFragment());
		closeDrawer();
	}

	@Override
	public boolean shouldResumeSubscribeDialog() {
		// With a Branch key set, the subscribe dialog waits until the session has started or the
		// fallback has fired.
		return getString(R.string.branch_key).isEmpty() || branchSessionStarted;
	}

	@Override
	public void onSubscribeSuccess() {
		// Success from a video-triggered dialog goes to the detail fragment; any other source
		// refreshes browse.
		if (getSubscribeDialogSource() == SubscribeDialog.SubscribeDialogSource.VIDEO) {
			final VHXVideoDetailFragment vhxVideoDetailFragment = getVideoDetailFragment();
			if (vhxVideoDetailFragment != null)
				vhxVideoDetailFragment.onSubscribeSuccess();
		}
		else
			fetchBrowse();
	}

	@Override
	public void onBrowseSelected() {
		browsePressed();
	}

	@Override
	public void onFinished(final SubscribeDialog.Step step) {
		// Finishes the activity when the user is still logged out and the dialog ended with no
		// step or at BRANDED_START; otherwise refreshes the user panel.
		if (!Preferences.with(this).isLoggedIn() &&
				(step == null || step == SubscribeDialog.Step.BRANDED_START))
			finish();
		else
			setupUserInfo();
		if (getSubscribeDialogSource() == SubscribeDialog.SubscribeDialogSource.VIDEO) {
			final VHXVideoDetailFragment vhxVideoDetailFragment = getVideoDetailFragment();
			if (vhxVideoDetailFragment != null)
				vhxVideoDetailFragment.onSubscribeDismissed();
		}
	}

	public boolean isDrawerEnabled() {
		// isHome is true here, so the drawer is enabled exactly when no fragment is stacked.
		return isHome() && this.navigationStack.empty();
	}

	public void setUpMediaRouteButton(final Menu menu, final int id, final int color) {

		// The Media Route Button is only set up if Google Play services is available,
		// since the Cast framework is part of Google Play services.
		boolean showCastButton = true;


		//Check for the presence of Google Play Services.
		final GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
		// Without Play services the cast button is not set up at all.
		if(playServices.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			showCastButton = false;
		}

		// Any failure, for example an action view that is not a CustomMediaRouteButton, is printed
		// and leaves the menu item as it was.
		try {
			if (showCastButton) {
				final CustomMediaRouteButton btn = (CustomMediaRouteButton) menu.findItem(id).getActionView();
				btn.setDialogFactory(CustomMediaRouteDialogFactory.getDefault());
				mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(this, menu, id);

				// The icon tint applies only when the factory returns an item whose action view is
				// the custom button.
				if (mediaRouteMenuItem != null && mediaRouteMenuItem.getActionView() instanceof CustomMediaRouteButton) {
					final CustomMediaRouteButton button = (CustomMediaRouteButton) mediaRouteMenuItem.getActionView();
					button.setIconColorFilter(this, color);
				}
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
