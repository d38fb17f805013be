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
                java.io.File file1 = (java.io.File) first;
                java.io.File file2 = (java.io.File) second;
                // Ignoring case puts a.mp3 before B.mp3, whereas plain compareTo would put every
                // uppercase name first.
                return file1.getName().compareToIgnoreCase(file2.getName());
            case 1:
                java.io.File detectedFile = (java.io.File) first;
                java.io.File smallestFile = (java.io.File) second;
                return detectedFile.getName().compareToIgnoreCase(smallestFile.getName());
            case 2:
                java.io.File left = (java.io.File) first;
                java.io.File right = (java.io.File) second;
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
