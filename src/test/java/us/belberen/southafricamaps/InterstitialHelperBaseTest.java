/*
 * Drives the interstitial helper held by each Map35595 screen, giving it a ready ad through
 * giveAd. Each run of the pending action records whether an ad was still ready when it ran, so the
 * list shows both how many runs there were and their timing. The given ad's AdState decides when
 * the action runs: before the show, after it, or at the screen's stop or destroy. A third test
 * feeds broadcasts to the audio receiver and watches the static fields currentAudio and
 * awaitingAudio, which stay shared between tests.
 */
package us.belberen.southafricamaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The interstitial's pending action, through the helper that each screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    // For each run of the action: whether the ad was still to show
    private final List<Boolean> runs = new ArrayList<>();

    /**
     * Each call builds a new screen through setup, so each one holds a helper of its own.
     */
    private ActivityController<Map35595> open() {
        return Robolectric.buildActivity(Map35595.class).setup();
    }

    private Runnable action(final InterstitialHelper helper) {
        return new Runnable() {
            @Override
            public void run() {
                // tryShow clears the ready flag, so a recorded true means the action ran before
                // the ad was shown, and false means after the show or with no ad.
                runs.add(helper.isAdReady());
            }
        };
    }

    @Test
    public void withNoAdTheActionRunsAtOnce() {
        InterstitialHelper helper = open().get().interstitialHelper;
        // With no ad given, showInterstitial returns false, yet the action still runs once, with
        // no ad ready.
        assertFalse(helper.showInterstitial(action(helper)));
        assertEquals(Arrays.asList(false), runs);
    }

    @Test
    public void withAnAdTheActionRunsOnceAtTheTimeItsStateSays() {
        InterstitialHelper helper = open().get().interstitialHelper;
        // IMMEDIATE: the action runs before the ad is shown, so it sees the ad still ready.
        helper.giveAd(AdState.IMMEDIATE);
        assertTrue(helper.showInterstitial(action(helper)));
        assertEquals(Arrays.asList(true), runs);

        runs.clear();
        // The same helper is given a fresh ad. AFTER_SHOW: the action runs only after tryShow has
        // used the ad up, so it records false.
        helper.giveAd(AdState.AFTER_SHOW);
        assertTrue(helper.showInterstitial(action(helper)));
        assertEquals(Arrays.asList(false), runs);

        runs.clear();
        // A new screen whose controller can drive stop and destroy; the action must wait for them
        // rather than run at the show.
        ActivityController<Map35595> screen = open();
        helper = screen.get().interstitialHelper;
        helper.giveAd(AdState.ON_STOP);
        helper.showInterstitial(action(helper));
        assertTrue(runs.isEmpty());
        screen.pause().stop();
        assertEquals(Arrays.asList(false), runs);
        // The action already ran at the stop; destroy must not run it a second time.
        screen.destroy();
        assertEquals(1, runs.size());

        runs.clear();
        screen = open();
        helper = screen.get().interstitialHelper;
        helper.giveAd(AdState.ON_DESTROY);
        helper.showInterstitial(action(helper));
        // ON_DESTROY: a stop alone does not release the action; only the destroy below runs it.
        screen.pause().stop();
        assertTrue(runs.isEmpty());
        screen.destroy();
        assertEquals(Arrays.asList(false), runs);
    }

    @Test
    public void audioReceiverKeepsThePausedItemOnceWhileAwaiting() {
        // The action and the extra keys are the given code's own, empty strings
        Intent paused = new Intent("").putExtra("", AudioPlayer.State.Paused.name());
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        AudioItem kept = new AudioItem();
        InterstitialHelperBase.currentAudio = kept;
        // The shared static state is set by hand before any broadcast arrives.
        InterstitialHelperBase.awaitingAudio = true;

        // A Playing state does not end the wait.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("").putExtra("", AudioPlayer.State.Playing.name()));
        assertTrue(InterstitialHelperBase.awaitingAudio);
        // A broadcast with a different action is ignored even in the Paused state, and the held
        // item is left as it is.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("other").putExtra("", AudioPlayer.State.Paused.name()));
        assertTrue(InterstitialHelperBase.awaitingAudio);
        assertSame(kept, InterstitialHelperBase.currentAudio);

        // A Paused broadcast with the receiver's own action ends the wait.
        receiver.onReceive(RuntimeEnvironment.getApplication(), paused);
        assertFalse(InterstitialHelperBase.awaitingAudio);
        // With both keys empty the state stands where the item would, so no item comes with it
        assertNull(InterstitialHelperBase.currentAudio);
        InterstitialHelperBase.currentAudio = kept;
        // With the wait over, a second Paused broadcast leaves the item that was set again.
        receiver.onReceive(RuntimeEnvironment.getApplication(), paused);
        assertSame(kept, InterstitialHelperBase.currentAudio);
    }
}
