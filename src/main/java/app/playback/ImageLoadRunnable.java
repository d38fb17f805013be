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

    public ImageLoadRunnable(MainActivity mainActivity, Storyboard storyboard, int i, Bitmap bitmap) {
        this.kind = 0;
        this.activity = mainActivity;
        this.primary = storyboard;
        this.index = i;
        this.payload = bitmap;
    }

    public ImageLoadRunnable(MainActivity mainActivity, StoryPage storyPage, Storyboard storyboard, int i) {
        this.kind = 2;
        this.activity = mainActivity;
        this.payload = storyPage;
        this.primary = storyboard;
        this.index = i;
    }

    public ImageLoadRunnable(MainActivity mainActivity, int i, String str, String str2) {
        this.kind = 1;
        this.activity = mainActivity;
        this.index = i;
        this.primary = str;
        this.payload = str2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = this.activity;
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
                MainActivity activity2 = this.activity;
                int index = this.index;
                String simplified = (String) this.primary;
                String translated = (String) this.payload;
                Storyboard storyboard2 = activity2.pictureBook;
                // Labels are cached for any valid page, but the caption is redrawn only for the
                // page on screen.
                if (storyboard2 != null && index >= 0 && index < storyboard2.pages.size()) {
                    activity2.pageLabels.put(index, new String[]{simplified, translated});
                    if (index == activity2.pageIndex) {
                        activity2.updatePageCaption(index, (StoryPage) storyboard2.pages.get(index));
                        return;
                    }
                    return;
                }
                return;
            default:
                StoryPage page = (StoryPage) this.payload;
                Storyboard board = (Storyboard) this.primary;
                int guard = this.index;
                MainActivity activity3 = this.activity;
                activity3.getClass();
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

                    activity3.runOnUiThread(new ImageLoadRunnable(activity3, board, guard, bitmap));
                } catch (Exception broken) {
                    Log.w("EvviZoReceiver", "Could not load picture-book page", broken);
                    activity3.runOnUiThread(new CommandRunnable(activity3, board, guard, 0));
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
