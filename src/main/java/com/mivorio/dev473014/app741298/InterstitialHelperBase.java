/*
 * Base class for interstitial ad helpers that runs a caller's action at the point chosen by the
 * subclass's getActionTiming: before showing, right after showing, on finish, or on dismiss. If
 * tryShow fails, the action runs at once. Static helpers pause AudioService playback around an ad.
 * pauseAudioIfPlaying registers a receiver that captures the paused item, and resumeAudioIfPaused
 * sends that item back to play. These static fields are shared by every helper instance, so each
 * pause call should be paired with a later resume call.
 */
package com.mivorio.dev473014.app741298;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class InterstitialHelperBase {

	boolean enabled = true;
	private static boolean serviceExists;
	private static Context appContext;
	/**
	 * True from a pause request until the first Paused broadcast arrives; only in that window does
	 * the receiver capture an item.
	 */
	static boolean awaitingPausedItem;
	/**
	 * Item that the service reported as paused; resumeAudioIfPaused replays it and then clears it.
	 */
	static AudioItem pendingItem;
	private static AudioServiceReceiver stateReceiver;

	protected abstract boolean isAvailable(Activity activity);

	protected abstract boolean isLoaded();

	protected abstract void load();

	protected abstract boolean tryShow(Activity activity);

	protected abstract int getActionTiming();

	protected void onShowStart(Activity activity) {
	}

	protected void onShowEnd(Activity activity) {
	}

	protected void onReset() {
	}

	private Runnable pendingAction;

	/**
	 * Returns whether the ad was shown. For example, with AFTER_FINISH and a successful show, the
	 * action waits for onInterstitialFinished; if tryShow returns false, it runs here instead.
	 */
	public final boolean showInterstitial(Activity activity, Runnable action) {
		this.pendingAction = action;
		// Under BEFORE_SHOW the action runs here, and the later call finds pendingAction null, so
		// it does not run twice.
		if (getActionTiming() == ActionTiming.BEFORE_SHOW) {
			// instruct AdManager to reset state
			runPendingAction();
			AdManager.reset();
		}
		boolean shown = tryShow(activity);
		if (!shown || getActionTiming() == ActionTiming.AFTER_SHOW) {
			// instruct AdManager to reset state
			runPendingAction();
			AdManager.reset();
		}
		return shown;
	}

	/**
	 * Clearing the action after running it means it runs at most once across the show, finish and
	 * dismiss paths.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected final void onInterstitialFinished() {
		if (getActionTiming() == ActionTiming.AFTER_FINISH || getActionTiming() == ActionTiming.AFTER_FINISH_OR_DISMISS) {
			runPendingAction();
		}
		// instruct AdManager to reset state
		AdManager.reset();
	}
	
	/**
	 * Under timings other than AFTER_FINISH_OR_DISMISS, a dismissal leaves the action pending
	 * until the next showInterstitial call replaces it.
	 */
	protected final void onInterstitialDismissed() {
		if (getActionTiming() == ActionTiming.AFTER_FINISH_OR_DISMISS) {
			runPendingAction();
		}
		// instruct AdManager to reset state
		AdManager.reset();
	}

	protected static void pauseAudioIfPlaying(Context context) {
		appContext = context;
		// The receiver is registered before the pause request so the Paused broadcast is not
		// missed.
		registerStateReceiver(context);
		awaitingPausedItem = true;
		Intent serviceIntent = new Intent("com.mivorio.dev473014.app741298.audio.action.PAUSE_IF_PLAYING", null,
				context, AudioService.class);
		// startService returns null when no matching service exists; the state is then rolled
		// back.
		serviceExists = context.startService(serviceIntent) != null;
		if (!serviceExists) {
			appContext = null;
			awaitingPausedItem = false;
			unregisterStateReceiver(context);
		}
	}

	/**
	 * Acts only if the earlier pause reached a service. With no item captured, it clears the flag
	 * so that a late broadcast is ignored.
	 */
	protected static void resumeAudioIfPaused() {
		if (appContext != null && serviceExists) {
			unregisterStateReceiver(appContext);
			if (pendingItem != null) {
				Intent resumeIntent = new Intent("com.mivorio.dev473014.app741298.audio.action.PLAY_IF_PAUSED", null,
						appContext, AudioService.class);
				resumeIntent.putExtra("com.mivorio.dev473014.app741298.extra.AUDIO_ITEM", pendingItem);
				appContext.startService(resumeIntent);
				pendingItem = null;
			} else {
				awaitingPausedItem = false;
			}
		}
		appContext = null;
	}

	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev473014.app741298.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			// Only broadcasts from senders holding this permission are delivered.
			context.registerReceiver(stateReceiver, filter, "com.mivorio.dev473014.app741298.permission.PRIVATE_BROADCAST", null);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context aContext, Intent intent) {
			if (intent != null
					&& "com.mivorio.dev473014.app741298.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateString = intent.getStringExtra("com.mivorio.dev473014.app741298.extra.STATE");
				// valueOf throws if the state extra is absent or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
				case Paused:
					if (awaitingPausedItem) {
						pendingItem = intent
								.getParcelableExtra("com.mivorio.dev473014.app741298.extra.CURRENT_ITEM");
						awaitingPausedItem = false;
					}
					break;
				default:
					break;
				}
			}
		}
	}

}
