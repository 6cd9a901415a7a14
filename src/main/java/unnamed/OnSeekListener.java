package unnamed;

/**
 * Receives a seek position from PercentSlider as a fraction 0..1; done is true when the drag ends.
 */
public interface OnSeekListener {
    void seekToFraction(float fraction, boolean done);
}
