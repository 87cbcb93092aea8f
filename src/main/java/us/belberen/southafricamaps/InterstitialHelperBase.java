package us.belberen.southafricamaps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Subclasses supply the ad network calls. This base decides whether a caller's pending action runs
 * before the ad, right after it, or on a later activity stop or destroy.
 */
public abstract class InterstitialHelperBase {

    // App context
    static Context appContext = null;

    // Whether the audio item should be captured on the next pause
    static boolean awaitingAudio = false;

    // The current audio item
    static AudioItem currentAudio = null;

    // A broadcast receiver that receives audio state change messages
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Ensure a valid intent and action
            if(intent!=null && "".equals(intent.getAction( )) ) {

                // Get the state
                String stateName = intent.getStringExtra("");
                // valueOf throws IllegalArgumentException for a name that matches no State, and
                // NullPointerException when the extra is missing.
                AudioPlayer.State currentState = AudioPlayer.State.valueOf(stateName);

                switch (currentState) {
                    case Paused:
                        if(awaitingAudio) {
                            // One-shot capture: clearing the flag keeps later pauses from
                            // replacing the stored item.
                            currentAudio = intent.getParcelableExtra("");
                            awaitingAudio = false;
                        }
                        break;
                    case Preparing:
                        break;
                    case Playing:
                        break;
                    case Stopped:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // This receives audio state change messages
    static AudioServiceReceiver audioReceiver = null;

    // Broadcast manager for the audio state change receiver
    static LocalBroadcastManager localBroadcastManager = null;

    // Pending action to run
    private Runnable pendingAction = null;

    boolean active = true;

    // Show the interstitial ad or else continue with the runnable action
    public final boolean showInterstitial(Runnable pendingAction) {

        // Set the pending action
        this.pendingAction = pendingAction;

        // Run the pending action right away if the state asks for it
        if(getAdState() == AdState.IMMEDIATE) {
            // The action is cleared once it runs, so the later runPendingAction call in this
            // method does nothing and the action never runs twice.
            runPendingAction();

            // Let the ad loader continue
            AdLoader.refresh();
        }

        // Try to show the interstitial
        boolean shown = tryShow( );
        // When no ad shows, the action runs now so the caller always continues. For other states
        // it waits for onActivityStopped or onActivityDestroyed.
        if(!shown || getAdState() == AdState.AFTER_SHOW) {
            runPendingAction();

            // Let the ad loader continue
            AdLoader.refresh();
        }

        return shown;
    }

    // Returns true if the interstitial can show on the given activity
    protected abstract boolean canShowOn(Activity activity);

    // Returns whether an ad is ready
    protected abstract boolean isAdReady( );

    // Returns whether an ad is loading
    protected abstract boolean isAdLoading( );

    // Returns when the pending action should run (one of the AdState values)
    protected abstract int getAdState();

    // Try to show an interstitial ad
    protected abstract boolean tryShow( );

    // Load an ad
    protected abstract void loadAd( );

    // Run the pending action
    private void runPendingAction( ) {
        // Several lifecycle callbacks may reach this. Clearing the field after run makes each
        // action fire at most once.
        if(pendingAction!=null) {
            pendingAction.run( );
            pendingAction = null;
        }
    }

    // Called when an activity resumes
    protected void onActivityResumed(Activity activity) {
    }

    // Called on activityStopped - run the pending action
    protected final void onActivityStopped() {

        // Run the pending action if it waits for the stop
        if (getAdState() == AdState.ON_STOP)
            runPendingAction();

        // Let the ad loader continue
        AdLoader.refresh();
    }

    // Called on activityPaused
    protected void onActivityPaused(Activity activity) {
    }

    // Called on activityDestroyed
    protected final void onActivityDestroyed() {

        // Run the pending action if it waits for the destroy
        if (getAdState() == AdState.ON_DESTROY)
            runPendingAction();

        // Let the ad loader continue
        AdLoader.refresh();
    }

    // Called when an ad has been dismissed
    protected void onAdDismissed() {
    }
}
