/*
 * FileFilter whose test is fixed by the mode given at construction; each accept call dispatches on
 * it.
 */
package app.playback;

import java.io.File;
import java.io.FileFilter;

public final class StoryFileFilter implements FileFilter {
    public final int mode;

    // mode 0: directories, 1: story text files, 2: finished (non-.part) files, otherwise media files
    public StoryFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File file) {
        switch (this.mode) {
            case 0:
                return file.isDirectory();
            case 1:
                // The suffix check is case-sensitive, so a name ending .STORY.TXT is not matched.
                return file.isFile() && file.getName().endsWith(".story.txt");
            case 2:
                return file.isFile() && !file.getName().endsWith(".part");
            default:
                // Every value other than 0 to 2 falls here, so any unknown mode selects media
                // files.
                return CastServer.isMediaFile(file);
        }
    }
}
