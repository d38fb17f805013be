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

    public CommandRunnable(MainActivity activity, Object data, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.index = index;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Same guard as the image result: the caption is set only if that book is still
                // open and no newer page load started.
                if (activity.pictureBook == this.data) {
                    if (this.index == activity.pageLoadCounter) {
                        activity.pictureBookCaption.setText("这一页暂时无法从手机读取");
                        return;
                    }
                    return;
                }
                return;
            case 1:
                activity.monitorSentence((MediaPlayer) this.data, this.index);
                return;
            default:
                String command = (String) this.data;
                int number = this.index;

                // stop always runs; every other command needs an open picture book, and unknown
                // commands are ignored.
                if ("stop".equals(command)) {
                    activity.stopAll();
                } else {
                    Storyboard board = activity.pictureBook;
                    if (board != null && "page".equals(command)) {
                        activity.showPage(number, false);
                    } else if (activity.pictureBook != null && "audio".equals(command)) {
                        // The page is changed only when it differs; then the audio of the page at
                        // pageIndex after that call is played.
                        if (number != activity.pageIndex) {
                            activity.showPage(number, false);
                        }

                        activity.playPictureAudio(activity.pictureBook.pages.get(activity.pageIndex).audioUrl, false);
                    } else if (activity.pictureBook != null && "wholeAudio".equals(command)) {
                        Storyboard storyboard = activity.pictureBook;
                        String audioUrl = storyboard.wholeAudioUrl;
                        List<StoryPage> pages = storyboard.pages;

                        // Whole-book audio is played as timed when any page has a startMs of zero
                        // or more. For example, startMs values -1, -1 and 1200 give true.
                        boolean timed = false;
                        for (StoryPage page : pages) {
                            if (page.startMs >= 0) {
                                timed = true;
                                break;
                            }
                        }

                        activity.playPictureAudio(audioUrl, timed);
                    } else if (activity.pictureBook != null && "stopAudio".equals(command)) {
                        // After stopping, the status text returns to the shared-reading message.
                        activity.stopPictureAudio();
                        activity.statusText.setText("正在共读绘本");
                    }
                }

                return;
        }
    }
}
