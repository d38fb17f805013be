/*
 * A single Runnable whose kind picks both the action and the type target must have. 0 finishes the
 * activity's sentence, 1 runs a CastServer accept loop, and 2 shows an error status on a
 * TeachingVideoController. Any other value reports a TeachingPanel playback failure.
 */
package app.playback;

import android.util.Log;

import com.evvizo.receiver.MainActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((MainActivity) this.target).finishSentence(true);
                return;
            case 1:
                CastServer server = (CastServer) this.target;
                try (ServerSocket local = new ServerSocket(server.port)) {
                    server.serverSocket = local;
                    while (server.running) {
                        Socket accepted = local.accept();
                        // Each accepted socket gets a 30-second read timeout and is handed to the
                        // executor. The loop ends once running is false, and an IOException is
                        // logged only while the server was still meant to run.
                        accepted.setSoTimeout(30000);
                        server.executor.execute(new BackgroundTask(server, accepted, 3));
                    }
                } catch (IOException e) {
                    if (server.running) {
                        Log.e("EvviZo.HTTP", "Receiver stopped unexpectedly", e);
                    }
                }
                return;
            case 2:
                ((TeachingVideoController) this.target).showStatus("error", "无法播放这段讲解\n用手机重试或返回教学");
                return;
            default:
                ((TeachingPanel) this.target).onPlaybackFailed();
                return;
        }
    }
}
