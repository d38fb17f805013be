/*
 * Mutable pair of an index, starting at 0, and a time in milliseconds.
 */
package app.playback;

public final class PositionHolder {
    public int index;
    public long timeMs;

    public PositionHolder(long timeMs) {
        this.timeMs = timeMs;
    }
}
