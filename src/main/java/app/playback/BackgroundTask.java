/*
 * Carries one deferred job chosen by kind, with owner and payload cast to match. Kinds 0 to 2
 * switch MainActivity into a content mode: a single stored video, a picture book, or a video
 * playlist. Each of these sets webMode and clears the state of other modes before showing the new
 * content. Because those kinds touch views, they must run on the main thread. Any other kind
 * passes a connected socket to CastServer.handleClient on whichever thread runs the task.
 */
package app.playback;

import android.view.View;

import com.evvizo.receiver.MainActivity;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public BackgroundTask(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity server = (MainActivity) owner;
                File storedVideo = (File) payload;
                server.webMode = true;
                server.resetPictureBook();
                server.releaseSentenceAudio();
                server.webView.setVisibility(View.GONE);
                server.videoView.setVisibility(View.VISIBLE);
                // An empty list with index -1 marks a lone video rather than a playlist entry.
                server.videoFiles.clear();
                server.videoIndex = -1;
                server.openVideo(storedVideo);
                return;
            }
            case 1: {
                MainActivity server = (MainActivity) owner;
                Storyboard storyboard = (Storyboard) payload;
                server.webMode = true;
                // Sentence audio, the session and the old book are all reset before the new
                // storyboard is stored. Every other surface is then hidden, so only the picture
                // book panel shows.
                server.releaseSentenceAudio();
                server.resetSession();
                server.resetPictureBook();
                server.pictureBook = storyboard;
                server.webView.stopLoading();
                server.webView.setVisibility(View.GONE);
                server.videoView.stopPlayback();
                server.videoView.setVisibility(View.GONE);
                server.sentenceDock.setVisibility(View.GONE);
                server.connectPanel.setVisibility(View.GONE);
                server.pictureBookPanel.setVisibility(View.VISIBLE);
                server.statusText.setText("正在共读绘本");
                server.showPage(storyboard.initialPage, false);
                return;
            }
            case 2: {
                MainActivity server = (MainActivity) owner;
                // The list must hold at least one file, or get(0) throws
                // IndexOutOfBoundsException. Its files are copied into videoFiles, and playback
                // starts at index 0.
                ArrayList<File> videos = (ArrayList<File>) payload;
                server.webMode = true;
                server.resetPictureBook();
                server.videoFiles.clear();
                server.videoFiles.addAll(videos);
                server.videoIndex = 0;
                server.openVideo(server.videoFiles.get(0));
                return;
            }
            default: {
                CastServer server = (CastServer) owner;
                Socket client = (Socket) payload;
                server.handleClient(client);
                return;
            }
        }
    }
}
