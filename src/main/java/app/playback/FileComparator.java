/*
 * Raw Comparator chosen by mode: modes 0, 1 and 2 all order Files by name ignoring case, and any
 * other mode orders Chapter objects by ascending startMs. Giving elements of the wrong type for
 * the mode throws ClassCastException.
 */
package app.playback;

import java.io.File;
import java.util.Comparator;

public final class FileComparator implements Comparator {
    public final int mode;

    public FileComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                File file1 = (File) first;
                File file2 = (File) second;
                // Ignoring case puts a.mp3 before B.mp3, whereas plain compareTo would put every
                // uppercase name first.
                return file1.getName().compareToIgnoreCase(file2.getName());
            case 1:
                File topic1 = (File) first;
                File topic2 = (File) second;
                return topic1.getName().compareToIgnoreCase(topic2.getName());
            case 2:
                File left = (File) first;
                File right = (File) second;
                return left.getName().compareToIgnoreCase(right.getName());
            default:
                Chapter ch1 = (Chapter) first;
                Chapter ch2 = (Chapter) second;
                // Long.compare avoids the overflow that subtracting two long start times could
                // cause.
                return Long.compare(ch1.startMs, ch2.startMs);
        }
    }
}
