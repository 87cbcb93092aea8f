package us.belberen.southafricamaps;

/**
 * The audio player's states, as its service broadcasts them.
 */
public class AudioPlayer {
    public enum State { Preparing, Playing, Paused, Stopped }
}
