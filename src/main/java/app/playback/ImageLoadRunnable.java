/*
 * Loads picture-book page images and labels in three kinds chosen by constructor. Kind 2 runs off
 * the UI thread and fetches page.imageUrl over HTTP. It then posts either a kind 0 task carrying
 * the bitmap or a CommandRunnable failure caption. Kind 1 caches a page's two labels and refreshes
 * its caption. The storyboard and index captured at request time guard the UI steps against
 * results from an older book or load.
 */
package app.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evvizo.receiver.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageLoadRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final Object primary;
    public final Object payload;
    public final int kind;

    public ImageLoadRunnable(MainActivity activity, Storyboard storyboard, int load, Bitmap bitmap) {
        this.kind = 0;
        this.activity = activity;
        this.primary = storyboard;
        this.index = load;
        this.payload = bitmap;
    }

    public ImageLoadRunnable(MainActivity activity, StoryPage storyPage, Storyboard storyboard, int load) {
        this.kind = 2;
        this.activity = activity;
        this.payload = storyPage;
        this.primary = storyboard;
        this.index = load;
    }

    public ImageLoadRunnable(MainActivity activity, int page, String english, String chinese) {
        this.kind = 1;
        this.activity = activity;
        this.index = page;
        this.primary = english;
        this.payload = chinese;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Storyboard storyboard = (Storyboard) this.primary;
                Bitmap image = (Bitmap) this.payload;
                // A result counts only if the same book is open and no newer load started;
                // otherwise the bitmap is recycled at once. For example, a load begun at counter 3
                // that finishes after the counter moved to 4 is discarded.
                if (activity.pictureBook == storyboard && this.index == activity.pageLoadCounter) {
                    activity.pictureBookImage.setImageBitmap(image);
                    return;
                } else {
                    image.recycle();
                    return;
                }
            case 1:
                String english = (String) this.primary;
                String chinese = (String) this.payload;
                Storyboard book = activity.pictureBook;
                // Labels are cached for any valid page, but the caption is redrawn only for the
                // page on screen.
                if (book != null && index >= 0 && index < book.pages.size()) {
                    activity.pageLabels.put(index, new String[]{english, chinese});
                    if (index == activity.pageIndex) {
                        activity.updatePageCaption(index, book.pages.get(index));
                        return;
                    }
                    return;
                }
                return;
            default:
                StoryPage page = (StoryPage) this.payload;
                Storyboard board = (Storyboard) this.primary;
                int guard = this.index;
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection) new URL(page.imageUrl).openConnection();
                    // Connect and read timeouts bound how long the worker thread can block.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    // A null decode becomes an exception so it takes the same failure path as
                    // network errors.
                    if (bitmap == null) {
                        throw new IOException("Image decode failed");
                    }

                    activity.runOnUiThread(new ImageLoadRunnable(activity, board, guard, bitmap));
                } catch (Exception broken) {
                    Log.w("EvviZoReceiver", "Could not load picture-book page", broken);
                    activity.runOnUiThread(new CommandRunnable(activity, board, guard, 0));
                } finally {
                    // The connection is released whether the load succeeded or failed.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return;
        }
    }
}
