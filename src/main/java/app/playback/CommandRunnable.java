/*
 * Runs picture-book and remote-control work on the activity. Kind 0 shows a page-load failure
 * caption, and kind 1 forwards a player and token to monitorSentence. Any other kind treats data
 * as a command string with index as its page number.
 */
package app.playback;

import android.media.MediaPlayer;

import com.evvizo.receiver.MainActivity;

import java.util.List;

public final class CommandRunnable implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final Object data;
    public final int kind;

    public CommandRunnable(MainActivity mainActivity, Object obj, int i, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
        this.data = obj;
        this.index = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List<StoryPage> pages;
        boolean timed;

        switch (this.kind) {
            case 0:
                MainActivity activity = this.activity;
                // Same guard as the image result: the caption is set only if that book is still
                // open and no newer page load started.
                if (activity.pictureBook == (Storyboard) this.data) {
                    int i = this.index;
                    if (i == activity.pageLoadCounter) {
                        activity.pictureBookCaption.setText("这一页暂时无法从手机读取");
                        return;
                    }
                    return;
                }
                return;
            case 1:
                this.activity.monitorSentence((MediaPlayer) this.data, this.index);
                return;
            default:
                MainActivity activity2 = this.activity;
                String command = (String) this.data;
                int number = this.index;
                activity2.getClass();

                // stop always runs; every other command needs an open picture book, and unknown
                // commands are ignored.
                if ("stop".equals(command)) {
                    activity2.stopAll();
                } else {
                    Storyboard board = activity2.pictureBook;
                    if (board != null && "page".equals(command)) {
                        activity2.showPage(number, false);
                    } else if (activity2.pictureBook != null && "audio".equals(command)) {
                        // The page is changed only when it differs; then the audio of the page at
                        // pageIndex after that call is played.
                        if (number != activity2.pageIndex) {
                            activity2.showPage(number, false);
                        }

                        activity2.playPictureAudio(((StoryPage) activity2.pictureBook.pages.get(activity2.pageIndex)).audioUrl, false);
                    } else if (activity2.pictureBook != null && "wholeAudio".equals(command)) {
                        Storyboard storyboard2 = activity2.pictureBook;
                        String audioUrl = storyboard2.wholeAudioUrl;
                        pages = storyboard2.pages;

                        // Whole-book audio is played as timed when any page has a startMs of zero
                        // or more. For example, startMs values -1, -1 and 1200 give true.
                        timed = false;
                        for (StoryPage page : pages) {
                            if (page.startMs >= 0) {
                                timed = true;
                                break;
                            }
                        }

                        activity2.playPictureAudio(audioUrl, timed);
                    } else if (activity2.pictureBook != null && "stopAudio".equals(command)) {
                        // After stopping, the status text returns to the shared-reading message.
                        activity2.stopPictureAudio();
                        activity2.statusText.setText("正在共读绘本");
                    }
                }

                return;
        }
    }
}
