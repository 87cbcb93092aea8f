package us.belberen.southafricamaps;

/**
 * When an interstitial's pending action runs: see InterstitialHelperBase.
 */
public final class AdState {
    // Before the ad shows
    public static final int IMMEDIATE = 0;
    // Right after the ad shows, or at once when none shows
    public static final int AFTER_SHOW = 1;
    // On the next activity stop
    public static final int ON_STOP = 2;
    // On the next activity destroy
    public static final int ON_DESTROY = 3;

    private AdState() {
    }
}
