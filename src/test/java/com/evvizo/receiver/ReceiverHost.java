/*
 * Host stand-in: plays Android's part for the receiver under Robolectric, nothing more. It creates
 * MainActivity and keeps it alive, moving the main looper's clock with real time so work posted
 * from the HTTP server's threads and delayed work run. Media play as on a device, each lasting
 * MEDIA_MS: every MediaPlayer source gets that length, and a VideoView whose URI is set is
 * opened from 0 and prepared once shown, advances while started and completes at the end. The text-to-speech engine offers one
 * installed offline en-US voice and reports its init; an AudioTrack reaches its marker once its
 * sound has played. Lines on standard input name TV remote keys
 * (DPAD_LEFT, DPAD_CENTER, MEDIA_PLAY_PAUSE, ...), or `screen` to save what the TV shows as a PNG.
 * Start it with `mvn -q test-compile exec:exec`.
 */
package com.evvizo.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = ReceiverHost.DeviceVideoView.class)
public class ReceiverHost {
    /** Length of every media source, in ms. */
    public static final int MEDIA_MS = 30_000;

    private TextToSpeech initialized;
    /** Bytes written to each AudioTrack, and the track now playing with the ms it has played. */
    private static final Map<AudioTrack, Integer> WRITTEN = new IdentityHashMap<>();
    private AudioTrack sound;
    private long soundMs;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ReceiverHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Installs the device's media, voice and audio output, and takes it out of touch mode as a TV
     * without a touch screen is; call before the activity is created.
     */
    public static void installDevice() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-local", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        WRITTEN.clear();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> WRITTEN.merge(track, data.length, Integer::sum));
    }

    /** Installs the device and starts MainActivity on it with its window focused, as the TV does. */
    public static ActivityController<MainActivity> launch() {
        installDevice();
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launch().get();
        System.out.println(((TextView) activity.findViewById(com.evvizo.receiver.tv.R.id.address)).getText());
        System.out.println("PIN " + activity.pairingPin);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        int screens = 0;
        long last = System.currentTimeMillis();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if ("screen".equals(line)) {
                    System.out.println(screen(activity, new File("target/screen-" + ++screens + ".png")));
                } else if (!line.isEmpty()) {
                    System.out.println(press(activity, line) ? "key " + line : "unknown key " + line);
                }
            }
            long now = System.currentTimeMillis();
            tick(activity, now - last);
            last = now;
            Thread.sleep(20);
        }
    }

    /**
     * Sends a TV remote key press, named as in KeyEvent without KEYCODE_, through the window's view
     * root as the device does, so keys the views leave unhandled move focus.
     */
    public static boolean press(MainActivity activity, String key) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) return false;
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        long now = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Lets elapsedMs pass on the device: looper work, video playback and the voice's init. */
    public void tick(MainActivity activity, long elapsedMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
        play(activity.videoView, elapsedMs);
        if (activity.videoController.videoView != null) play(activity.videoController.videoView, elapsedMs);
        TextToSpeech tts = activity.teachingPanel.tts;
        if (tts != null && tts != initialized) {
            initialized = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        sound(activity.teachingPanel.audioTrack, elapsedMs);
    }

    /** A playing 16-bit mono track reaches its marker once all its frames have played. */
    private void sound(AudioTrack track, long elapsedMs) {
        if (track != sound) {
            sound = track;
            soundMs = 0;
        }
        if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;
        soundMs += elapsedMs;
        Integer bytes = WRITTEN.get(track);
        if (bytes != null && soundMs >= bytes / 2 * 1000L / track.getSampleRate()) {
            WRITTEN.remove(track);
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(track)),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
    }

    private void play(VideoView view, long elapsedMs) {
        DeviceVideoView shadow = Shadow.extract(view);
        if (view.getVisibility() != View.VISIBLE) return;
        try {
            if (shadow.opened) {
                shadow.opened = false;
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(view.getContext(), shadow.uri);
                player.prepare();
                shadow.player = player;
                shadow.setDuration(MEDIA_MS);
                if (shadow.getOnPreparedListener() != null) shadow.getOnPreparedListener().onPrepared(player);
                int seek = shadowOf(player).getPendingSeek();
                if (seek > 0) view.seekTo(seek);
                MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(view, "mOnInfoListener");
                if (info != null) info.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            } else if (shadow.getCurrentVideoState() == ShadowVideoView.START && shadow.player != null) {
                int position = (int) Math.min(MEDIA_MS, view.getCurrentPosition() + elapsedMs);
                view.seekTo(position);
                if (position >= MEDIA_MS) {
                    view.pause();
                    if (shadow.getOnCompletionListener() != null) {
                        shadow.getOnCompletionListener().onCompletion(shadow.player);
                    }
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A VideoView as on a device: setting a URI starts from 0 and opens it anew; player is the one
     * it hands to its listeners once prepared.
     */
    @Implements(VideoView.class)
    public static class DeviceVideoView extends ShadowVideoView {
        public Uri uri;
        public boolean opened;
        public MediaPlayer player;

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            this.uri = uri;
            opened = true;
            seekTo(0);
        }
    }

    /** Saves what the TV shows, the clip dialog on top when open, and returns the file's path. */
    public static String screen(MainActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (activity.videoController.dialog != null) {
            activity.videoController.dialog.getWindow().getDecorView().draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
