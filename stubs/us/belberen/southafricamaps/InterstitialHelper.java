/*
 * Stand-in for the ad network's interstitial, which this app doesn't link and which is not rebuilt
 * here: no ad is ready or loading unless a test's own call to giveAd gives it one.
 */
package us.belberen.southafricamaps;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {
    private boolean adReady = false;
    private int adState = AdState.AFTER_SHOW;

    // For tests only: makes an ad ready, whose pending action runs at the given AdState
    void giveAd(int state) {
        adReady = true;
        adState = state;
    }

    @Override
    protected boolean canShowOn(Activity activity) {
        return adReady;
    }

    @Override
    protected boolean isAdReady() {
        return adReady;
    }

    @Override
    protected boolean isAdLoading() {
        return false;
    }

    @Override
    protected int getAdState() {
        return adState;
    }

    // Shows the ready ad, which is then used up
    @Override
    protected boolean tryShow() {
        boolean shown = adReady;
        adReady = false;
        return shown;
    }

    @Override
    protected void loadAd() {
    }
}
