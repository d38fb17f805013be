/*
 * Runs the TV receiver screen. It plays a local video or a page's video element, shows a chapter
 * timeline and a bilingual sentence dock, a picture-book viewer and a teaching panel, and takes
 * commands from clients of an embedded HTTP server that is advertised over DNS-SD. Calls arriving
 * on server threads hop to the UI thread through runOnUiThread; the two that must return an answer
 * (getPlaybackState, handleMessage) wait on a latch with a short timeout. Helper runnables and
 * listeners share state through the public fields. Late callbacks are dropped by comparing tokens
 * such as sessionId, sentenceSeekToken, clipToken and pageLoadCounter. Teardown grows in layers:
 * stopSentencePlayback, releaseSentenceAudio, stopAllAudio, resetSession and finally stopAll.
 */
package com.evvizo.receiver;

import app.playback.NarrationCompletionListener;
import app.playback.ProgressTicker;
import app.playback.VideoPageClient;
import app.playback.NsdRegistrationLogger;
import app.playback.NsdHelper;
import app.playback.StoryPage;
import app.playback.Storyboard;
import app.playback.StoryFileFilter;
import app.playback.PlaybackSnapshot;
import app.playback.CastServer;
import app.playback.StoryAnalysis;
import app.playback.Chapter;
import app.playback.ChapterPoint;
import app.playback.Caption;
import app.playback.WaveDrawable;
import app.playback.TeachingVideoController;
import app.playback.TtsInitListener;
import app.playback.PhonemeLookup;
import app.playback.PhonemeMarkerListener;
import app.playback.MediaSeeker;
import app.playback.TeachingPanel;
import app.playback.DispatchRunnable;
import app.playback.TimedRunnable;
import app.playback.ContentUpdateRunnable;
import app.playback.PositionCallback;
import app.playback.ImageLoadRunnable;
import app.playback.CommandRunnable;
import app.playback.PreparedListener;
import app.playback.SeekCompleteListener;
import app.playback.CompletionListener;
import app.playback.PlayerErrorListener;
import app.playback.TouchWakeListener;
import app.playback.PlayingStateCallback;
import app.playback.ClickSeekListener;
import app.playback.BackgroundTask;
import app.playback.LoadUrlTask;
import app.playback.PlayRequestTask;
import app.playback.UiUpdateTask;
import app.playback.SeekTask;
import app.playback.StopClickListener;
import app.playback.PreparedListener2;

import com.evvizo.receiver.tv.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    public VideoView videoView;
    public WebView webView;
    public View connectPanel;
    public ScrollView storyPanel;
    public View storyColumn;
    public TeachingPanel teachingPanel;
    public TextView statusText;
    public TextView storyTitle;
    public TextView storySummary;
    public TextView storyText;
    public LinearLayout storyTimeline;
    public View sentenceDock;
    public BilingualSentenceLayout sentenceLayout;
    public TextView sentenceTime;
    public TextView sentenceEnglish;
    public TextView sentenceChinese;
    public TextView sentenceReplay;
    public View pictureBookPanel;
    public ImageView pictureBookImage;
    public TextView pictureBookTitle;
    public TextView pictureBookCaption;
    public TextView pictureBookPage;
    public CastServer httpServer;
    public NsdHelper discovery;
    /**
     * Read only in onCreate, to draw a new six-digit pairing PIN when the stored one is missing or
     * not exactly six digits.
     */
    public final SecureRandom random = new SecureRandom();
    public final ArrayList<File> videoFiles = new ArrayList<>();
    /**
     * chapterRows, chapterTitleViews and chapterRowStartMs are parallel lists with one entry per
     * focusable timeline row, chapter headers and highlight points alike, in display order.
     * chapterRowStartMs holds each row's start time in ms. chapterStartRows holds
     * the row position of every chapter header.
     */
    public final ArrayList<View> chapterRows = new ArrayList<>();
    public final ArrayList<TextView> chapterTitleViews = new ArrayList<>();
    public final ArrayList<Long> chapterRowStartMs = new ArrayList<>();
    public final ArrayList<Integer> chapterStartRows = new ArrayList<>();
    /**
     * chapterProgressBars, chapterStartMs and chapterEndMs are parallel lists with one entry per
     * chapter. Chapter i's header row is chapterStartRows.get(i), so all six lists must be filled
     * and cleared together, as addChapter and clearStory do.
     */
    public final ArrayList<ProgressBar> chapterProgressBars = new ArrayList<>();
    public final ArrayList<Long> chapterStartMs = new ArrayList<>();
    public final ArrayList<Long> chapterEndMs = new ArrayList<>();
    /**
     * Captions of the current story, searched by StoryAnalysis.findCaptionIndex. The sentence dock
     * is shown only while this list is non-empty.
     */
    public final ArrayList<Caption> sentences = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A second handler on the same main looper, so stopSentencePlayback can drop every pending
     * sentence task with removeCallbacksAndMessages(null) without touching startupTask or stopTask
     * on mainHandler.
     */
    public final Handler sentenceHandler = new Handler(Looper.getMainLooper());
    public Storyboard pictureBook;
    /**
     * Per-page label pairs, English at index 0 and Chinese at index 1, keyed by page number.
     * updatePageCaption prefers them over the book's own page text, and an empty entry falls back
     * to that text.
     */
    public final HashMap<Integer, String[]> pageLabels = new HashMap<>();
    /**
     * -1 means no page is shown. It is volatile because getPageIndex returns it without posting to
     * the UI thread.
     */
    public volatile int pageIndex = -1;
    /**
     * Bumped for every page image load and by resetPictureBook. Each ImageLoadRunnable is created
     * with the value current at that moment.
     */
    public int pageLoadCounter;
    public boolean storyAvailable;
    public boolean webMode;
    /**
     * Media-time bounds in ms of the sentence being played. pollSentence compares the player
     * position against them.
     */
    public long sentenceStartMs = -1;
    public long sentenceEndMs = -1;
    /**
     * elapsedRealtime at the moment playSentence ran. It is used only to log how long the sentence
     * took to become audible.
     */
    public long sentenceStartTime;
    public MediaPlayer sentencePlayer;
    public MediaPlayer pageAudioPlayer;
    /**
     * Volatile because isSpeaking returns it directly. It is set when the TV itself started page
     * narration and is cleared by stopPictureAudio.
     */
    public volatile boolean pageAudioPending;
    public Uri sentenceUri;
    public boolean sentenceReady;
    /**
     * sentenceMuted is true from the moment startSentenceSeek silences the player. sentenceAudible
     * turns true once pollSentence restores the volume near the sentence start.
     */
    public boolean sentenceMuted;
    public boolean sentencePlaying;
    public boolean sentenceAudible;
    /**
     * Incremented on every stopSentencePlayback. Polls, timeouts and JavaScript callbacks carry
     * the value they were created with and do nothing once it has moved on.
     */
    public int sentenceSeekToken;
    public int seekStartToken;
    /**
     * One of "idle", "loading", "playing", "finished" or "error" as set in this class. It is
     * reported through getPlaybackState.
     */
    public String playbackState = "idle";
    /**
     * focusedChapterRow is the highlighted timeline row and activeChapterIndex is the row position
     * of its chapter's header; -1 means none. lastScroll* record the pair that syncProgress last
     * scrolled for, so it scrolls only when that pair changes.
     */
    public int focusedChapterRow = -1;
    public int activeChapterIndex = -1;
    public int lastScrollRow = -1, lastScrollChapter = -1;
    /**
     * uptimeMillis until which automatic timeline scrolling is held back. dispatchKeyEvent pushes
     * it 5 s ahead whenever the user scrolls the story panel with up or down.
     */
    public long scrollHoldUntil;
    public int activeSentenceIndex = -1;
    /**
     * Start in ms of the sentence the user asked to hear, or -1. While it is set, syncProgress,
     * seekSentence and isCurrentSentence use it instead of the media position.
     */
    public long sentenceRequestMs = -1;
    public int videoIndex = -1;
    public Uri videoUri;
    public File videoFile;
    /**
     * startupTask is posted in onCreate and removed in onDestroy. stopTask is removed from
     * mainHandler whenever page audio stops.
     */
    public final ProgressTicker startupTask = new ProgressTicker(this, 0);
    public String pairingPin;
    public final ProgressTicker stopTask = new ProgressTicker(this, 1);
    /**
     * Volatile because handleMessage compares it on the calling thread. It is replaced in
     * resetSession, so messages carrying the old id are ignored.
     */
    public volatile String sessionId = UUID.randomUUID().toString();
    public final TeachingVideoController videoController =
            new TeachingVideoController(this);
    /**
     * Request token of the last "show" teaching action, or -1 after stopAllAudio. Clip playback,
     * phoneme and reading requests are accepted only when their token matches it.
     */
    public long clipToken = -1;
    /**
     * Incremented by onDestroy, clip start and stopAllAudio each time clip or teaching work is
     * cancelled.
     */
    public int sessionGeneration;
    /**
     * Lecture position in ms saved when a clip replaces the main video; -1 when no resume is
     * pending. While it is set, syncStoryPosition leaves the timeline alone.
     */
    public int videoResumeMs = -1;
    public int videoDuration;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the TV from sleeping while the receiver is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        videoView = (VideoView) findViewById(R.id.video);
        webView = (WebView) findViewById(R.id.receiver_browser);
        connectPanel = findViewById(R.id.connect_panel);
        storyPanel = (ScrollView) findViewById(R.id.story_panel);
        storyColumn = findViewById(R.id.tv_story_column);
        teachingPanel = new TeachingPanel(this);
        storyPanel.setOnTouchListener(new TouchWakeListener(this));
        statusText = (TextView) findViewById(R.id.status);
        storyTitle = (TextView) findViewById(R.id.story_title);
        storySummary = (TextView) findViewById(R.id.story_summary);
        storyText = (TextView) findViewById(R.id.story_text);
        storyTimeline = (LinearLayout) findViewById(R.id.story_timeline);
        sentenceDock = findViewById(R.id.sentence_dock);
        sentenceLayout = (BilingualSentenceLayout) findViewById(R.id.sentence_text);
        sentenceTime = (TextView) findViewById(R.id.sentence_time);
        sentenceEnglish = (TextView) findViewById(R.id.sentence_english);
        sentenceChinese = (TextView) findViewById(R.id.sentence_chinese);
        sentenceReplay = (TextView) findViewById(R.id.sentence_replay);
        pictureBookPanel = findViewById(R.id.picture_book_panel);
        pictureBookImage = (ImageView) findViewById(R.id.picture_book_image);
        pictureBookTitle = (TextView) findViewById(R.id.picture_book_title);
        pictureBookCaption = (TextView) findViewById(R.id.picture_book_caption);
        pictureBookPage = (TextView) findViewById(R.id.picture_book_page);
        TextView address = (TextView) findViewById(R.id.address);
        TextView pin = (TextView) findViewById(R.id.pin);

        // JavaScript and DOM storage are on because playback in the page is driven by
        // evaluateJavascript on its video element. Turning off the user-gesture requirement lets
        // v.play() and the extra Audio element start without a tap.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new VideoPageClient(this));
        SharedPreferences preferences = getSharedPreferences("receiver", MODE_PRIVATE);
        // The PIN survives restarts in the "receiver" preferences. Any stored value that is not
        // exactly six digits is replaced; %06d pads a draw of 4217 to "004217".
        pairingPin = preferences.getString("pairing_pin", "");
        if (!pairingPin.matches("\\d{6}")) {
            pairingPin = String.format(java.util.Locale.US, "%06d",
                    random.nextInt(1_000_000));
            preferences.edit().putString("pairing_pin", pairingPin).apply();
        }
        // First site-local IPv4 address of an active, non-loopback interface.
        String hostAddress = null;
        // Any failure while listing interfaces leaves hostAddress null, and the placeholder text
        // below is shown instead of an address.
        try {
            search:
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress candidate : Collections.list(network.getInetAddresses())) {
                    if (candidate instanceof Inet4Address && candidate.isSiteLocalAddress()) {
                        hostAddress = candidate.getHostAddress();
                        break search;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (hostAddress == null) {
            hostAddress = "电视IP";
        }
        // The address line shows port 8192, the same port that is registered for DNS-SD below.
        address.setText(getString(R.string.open_address_value, hostAddress,
                8192));
        pin.setText(getString(R.string.pairing_code_value, pairingPin));

        // Mode 1 ties these listeners to the main VideoView. The sentence player uses mode 0 and
        // teaching speech uses mode 2 of the same listener classes.
        videoView.setOnPreparedListener(new PreparedListener(this, 1));
        videoView.setOnCompletionListener(new CompletionListener(this, 1));
        videoView.setOnErrorListener(new PlayerErrorListener(this, 1));
        sentenceReplay.setOnClickListener(new StopClickListener(this));

        httpServer = new CastServer(pairingPin,
                new File(getFilesDir(), "media"), this);
        // Migration and the accept thread run only when the server is not yet running. running is
        // set to true before the thread starts, and onDestroy sets it back to false.
        if (!httpServer.running) {
            // Move loose media files into a default category folder.
            File mediaDir = httpServer.mediaDir;
            if (mediaDir.exists()) {
                // Files the filter accepts at the top of the media directory are moved into a
                // single category folder. uniqueFile picks a free name so a name clash does not
                // overwrite anything, and a failed rename is only logged.
                File[] files = mediaDir.listFiles(new StoryFileFilter(2));
                if (files != null && files.length != 0) {
                    File target = new File(mediaDir, "未分类");
                    if (target.exists() || target.mkdirs()) {
                        for (File file : files) {
                            if (!file.renameTo(CastServer.uniqueFile(target, file.getName()))) {
                                Log.w("EvviZo.HTTP", "Could not migrate " + file.getName());
                            }
                        }
                    }
                }
            }
            httpServer.running = true;
            new Thread(new DispatchRunnable(httpServer, 1), "song-air-pu-accept").start();
        }
        discovery = new NsdHelper(this);
        // Registers at most once per helper. The listener is stored so onDestroy can unregister
        // it. Without an NsdManager nothing is advertised, but the screen still works by address
        // and PIN.
        if (discovery.registrationListener == null) {
            NsdManager manager = discovery.nsdManager;
            if (manager != null) {
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName("老爹伴读 TV");
                info.setServiceType("_evvizo._tcp.");
                info.setPort(8192);
                manager.registerService(info, NsdManager.PROTOCOL_DNS_SD,
                        discovery.registrationListener = new NsdRegistrationLogger());
            }
        }
        // Starts the startup ticker only after the views, server and discovery are ready.
        mainHandler.post(startupTask);
    }

    /**
     * Only ACTION_DOWN events are handled here. Key-ups and everything else go to the default
     * dispatch, so focused views still get matching pairs.
     */
    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // While the story panel has focus the keys scroll it normally. Up and down also hold
        // auto-scroll for 5 s so syncProgress does not pull the view back under the user.
        if (storyPanel.hasFocus()) {
            int k = event.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_UP
                    || k == KeyEvent.KEYCODE_DPAD_DOWN) {
                scrollHoldUntil = SystemClock.uptimeMillis() + 5000;
            }
            return super.dispatchKeyEvent(event);
        }
        // The sentence text, and Enter or Center on the replay button, keep their own key
        // handling.
        if (sentenceLayout.hasFocus() || (sentenceReplay.hasFocus()
                && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            return super.dispatchKeyEvent(event);
        }
        // With a picture book open, Left and Right turn pages (showPage clamps at both ends) and
        // Center or Enter replays the current page's audio. Other keys fall through to the video
        // controls below.
        if (pictureBook != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    showPage(pageIndex - 1, false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    showPage(pageIndex + 1, false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    playPictureAudio(pictureBook.pages.get(pageIndex).audioUrl,
                            false);
                    return true;
                default:
            }
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause toggles from the VideoView state, or in browser mode from the page's
                // video, and goes through handleAction, which also stops any sentence playback.
                if (webView.getVisibility() == View.VISIBLE) {
                    webView.evaluateJavascript("(() => {const v=document.querySelector('video');"
                            + "return v?v.paused:null})()",
                            paused -> handleAction("true".equals(paused) ? "play" : "pause", 0));
                    return true;
                }
                handleAction(videoView.isPlaying() ? "pause" : "play", 0);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handleAction("seekBy", -10_000);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right moves focus into the timeline when it is shown and has rows, starting from
                // the highlighted row or row 0. Otherwise it seeks 10 s ahead.
                if (storyPanel.getVisibility() == View.VISIBLE
                        && !chapterRows.isEmpty()) {
                    chapterRows.get(Math.max(0, focusedChapterRow)).requestFocus();
                    return true;
                }
                handleAction("seekBy", 10_000);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center and Enter toggle the pairing panel.
                connectPanel.setVisibility(connectPanel.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override public final void onDestroy() {
        // Teardown order: invalidate clip work, close the clip dialog and the teaching panel
        // (marked destroyed, TTS shut down), stop tickers and audio, withdraw the DNS-SD record,
        // stop the server, and destroy the WebView last.
        sessionGeneration++;
        videoController.dismiss();
        TeachingPanel panel = this.teachingPanel;
        panel.ttsReleased = true;
        panel.reset();
        panel.panelScroll.setVisibility(View.GONE);
        TextToSpeech speech = panel.tts;
        if (speech != null) {
            speech.shutdown();
        }
        mainHandler.removeCallbacks(startupTask);
        releaseSentenceAudio();
        resetPictureBook();
        if (discovery != null) {
            NsdRegistrationLogger listener = discovery.registrationListener;
            if (listener != null) {
                NsdManager manager = discovery.nsdManager;
                if (manager != null) {
                    try {
                        // unregisterService throws IllegalArgumentException for a listener it does
                        // not know. That is ignored, and the field is cleared either way.
                        manager.unregisterService(listener);
                    } catch (IllegalArgumentException ignored) {
                    }
                    discovery.registrationListener = null;
                }
            }
        }
        if (httpServer != null) {
            // Clearing running and closing the server socket ends the accept loop. shutdownNow
            // interrupts the request workers, and the wait here is capped at 1 s.
            httpServer.running = false;
            try {
                ServerSocket socket = httpServer.serverSocket;
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            httpServer.executor.shutdownNow();
            try {
                httpServer.executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException error) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called from server threads. Each of these on… entry points only hands its arguments to a
     * runnable on the UI thread, where the views may be touched.
     */
    public final void playStream(String url, String title) {
        runOnUiThread(new UiUpdateTask(this, title, url, 0));
    }

    public final void onStoryReceived(final String storyJson) {
        // Logs only the length of the story text, never its content.
        Log.i("EvviZoReceiver", "Story received, chars=" + (storyJson == null ? 0 : storyJson.length()));
        runOnUiThread(new ContentUpdateRunnable(this, storyJson, 2));
    }

    public final void onPictureBookReceived(String bookJson) {
        // Parses on the calling thread, so a malformed book is rejected and logged before anything
        // on screen changes.
        final Storyboard book;
        try {
            book = Storyboard.parse(bookJson);
        } catch (Exception error) {
            Log.w("EvviZoReceiver", "Picture book rejected", error);
            return;
        }
        runOnUiThread(new BackgroundTask(this, book, 1));
    }

    public final boolean isSpeaking() {
        return pageAudioPending;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    /**
     * Called off the UI thread. Before the views exist, or outside web mode, it returns an idle
     * snapshot at once. Otherwise it prefills an "unknown" snapshot from the fields, asks the UI
     * thread for a fresh one, and returns whatever the reference holds after at most 800 ms. If
     * the UI thread is slow, the prefilled snapshot is returned.
     */
    public final PlaybackSnapshot getPlaybackState() {
        if (videoView == null) {
            return new PlaybackSnapshot("idle", 0, 0, storyAvailable, false,
                    false, -1, "idle");
        }
        if (!webMode) {
            return new PlaybackSnapshot("idle", 0, 0, false, false,
                    false, -1, "idle");
        }
        final AtomicReference<PlaybackSnapshot> result = new AtomicReference<>(
                new PlaybackSnapshot("unknown", 0, 0, storyAvailable,
                        false, sentencePlaying, sentenceRequestMs,
                        playbackState));
        final java.util.concurrent.CountDownLatch done =
                new java.util.concurrent.CountDownLatch(1);
        runOnUiThread(new UiUpdateTask(this, result, done, 1));
        try {
            done.await(800, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    public final void onSentenceRange(final long startMs, final long endMs) {
        runOnUiThread(new SeekTask(this, startMs, endMs));
    }

    public final void openUrl(final String url) {
        runOnUiThread(new ContentUpdateRunnable(this, url, 1));
    }

    public final boolean handleMessage(JSONObject message) {
        // Only messages carrying the current sessionId are considered; after resetSession, older
        // sessions get false.
        String messageSession = message.optString("session");
        if (!messageSession.equals(sessionId)) return false;
        String action = message.optString("action");
        String title = message.optString("title");
        String detail = message.optString("detail");
        String speechText = message.optString("speech");
        boolean hasLegacyPage = message.has("page");
        // Older messages send the sentence start as "page", and that key takes priority when
        // present. Otherwise "startMs" is read, with -1 when both are missing.
        long speechStartMs = message.optLong(
                hasLegacyPage ? "page" : "startMs", -1);
        int speechPart = message.optInt("part", -1);
        int readingRequest = message.optInt("readingRequest", 0);
        // show needs a title of 1–128 chars and a detail of 1–3700 chars. phoneme needs text that
        // PhonemeLookup maps to at least one sound.
        boolean show = "show".equals(action) && !title.isEmpty()
                && title.length() <= 128 && !detail.isEmpty()
                && detail.length() <= 3700;
        // One to six English words with light punctuation.
        boolean speak = "speak".equals(action) && speechText.length() <= 80
                && speechText.matches(
                "[A-Za-z]+(?:['’-][A-Za-z]+)*"
                        + "(?:[,.!?]? +[A-Za-z]+(?:['’-][A-Za-z]+)*){0,5}[.!?]?");
        // speakAudio accepts the same word pattern as speak but also needs a positive
        // readingRequest, which handleClip later matches against the panel.
        boolean speakAudio = "speakAudio".equals(action)
                && readingRequest > 0
                && speechText.length() <= 80
                && speechText.matches(
                "[A-Za-z]+(?:['’-][A-Za-z]+)*"
                        + "(?:[,.!?]? +[A-Za-z]+(?:['’-][A-Za-z]+)*){0,5}[.!?]?");
        boolean phoneme = "phoneme".equals(action)
                && PhonemeLookup.toPhonemeIds(speechText).length > 0;
        boolean hide = "hide".equals(action);
        boolean clipPlay = "clipPlay".equals(action);
        boolean clipReplay = "clipReplay".equals(action);
        boolean clipReturn = "clipReturn".equals(action);
        // Anything other than the eight recognised actions, or one that failed its check above, is
        // refused here without touching the UI.
        if (!show && !speak && !speakAudio && !phoneme && !hide
                && !clipPlay && !clipReplay && !clipReturn) {
            return false;
        }
        String clipId = message.optString("clipId");
        String videoUrl = message.optString("url");
        if (clipPlay || clipReplay || clipReturn) {
            // Clip actions need an id of 1–80 letters, digits, underscores or hyphens.
            if (clipId == null || !clipId.matches("[a-zA-Z0-9_-]{1,80}")) {
                return false;
            }
        }
        if (clipPlay) {
            if (videoUrl == null || videoUrl.length() > 8192) return false;
            try {
                java.net.URI uri = new java.net.URI(videoUrl);
                if (!"http".equalsIgnoreCase(uri.getScheme())
                        && !"https".equalsIgnoreCase(uri.getScheme())
                        || uri.getHost() == null || uri.getRawUserInfo() != null
                        || uri.getRawFragment() != null
                        || uri.getPort() > 65_535) return false;
            } catch (java.net.URISyntaxException ignored) {
                return false;
            }
        }
        // The request is applied on the UI thread; wait briefly for its outcome.
        final java.util.concurrent.CountDownLatch done =
                new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.atomic.AtomicBoolean handled =
                new java.util.concurrent.atomic.AtomicBoolean();
        // The task receives a 900 ms deadline, 100 ms inside the 1 s wait below.
        final long handleDeadline =
                SystemClock.elapsedRealtime() + 900;
        runOnUiThread(new PlayRequestTask(this, messageSession, hasLegacyPage,
                speechStartMs, handleDeadline, done, hide, handled, clipReplay, clipReturn, clipId,
                clipPlay, action, title, detail, speechText, videoUrl,
                speechPart, readingRequest));
        try {
            // Returns true only if the UI task counted down within one second and marked the
            // request handled. A timeout or interrupt counts as refused.
            return done.await(1, java.util.concurrent.TimeUnit.SECONDS)
                    && handled.get();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public final void playSentence(long startMs, long endMs) {
        // Needs web mode and a non-empty range. Native playback also needs a loaded video. The end
        // is clipped to the video duration, so 12,000–15,000 on a 14,000 ms video plays
        // 12,000–14,000, and a range starting past the end is dropped.
        if (!webMode || startMs < 0 || endMs <= startMs) return;
        boolean browser = webView.getVisibility() == View.VISIBLE;
        if (!browser && videoUri == null) return;
        int duration = browser ? 0 : videoView.getDuration();
        if (duration > 0) endMs = Math.min(endMs, duration);
        if (endMs <= startMs) return;
        // When clipToken equals this start, the teaching panel that belongs to this sentence stays
        // open and is only reset. Any other start closes it through stopAllAudio.
        if (clipToken != startMs) stopAllAudio(); else teachingPanel.reset();
        stopSentencePlayback();
        sentenceRequestMs = startMs;
        sentencePlaying = true;
        playbackState = "loading";
        this.sentenceStartMs = startMs;
        this.sentenceEndMs = endMs;
        this.sentenceStartTime = SystemClock.elapsedRealtime();
        // Captured after stopSentencePlayback has incremented the token, so the tasks queued below
        // belong to this sentence only.
        final int token = sentenceSeekToken;
        connectPanel.setVisibility(View.GONE);
        statusText.setText("正在加载本句音频…");
        if (browser) {
            final double seconds = startMs / 1000.0;
            final double end = endMs / 1000.0;
            // The page's video is paused and a separate Audio element on the same source plays the
            // range. A 25 ms interval pauses it at the end time, and the element and timer are
            // kept on window so stopSentencePlayback can tear them down.
            webView.evaluateJavascript(
                    "(() => {const v=document.querySelector('video');"
                            + "if(!v)return false;v.pause();"
                            + "const a=new Audio(v.currentSrc||v.src);"
                            + "window.__sapSentenceAudio=a;"
                            + "a.onloadedmetadata=()=>{a.currentTime=" + seconds
                            + ";a.play();};"
                            + "window.__sapSentenceTimer=setInterval(()=>{"
                            + "if(a.ended||a.currentTime>=" + end
                            + "){a.pause();clearInterval(window.__sapSentenceTimer);"
                            + "window.__sapSentenceTimer=null;}},25);"
                            + "return true;})()",
                    null);
            checkSentenceAudible(token);
            // Queued for the sentence length plus 1.5 s, e.g. 3,000 + 1,500 = 4,500 ms. A newer
            // sentence removes it through stopSentencePlayback.
            sentenceHandler.postDelayed(new DispatchRunnable(this, 0), endMs - startMs + 1500);
            return;
        }
        // Native mode pauses the video and syncs the timeline. A separate MediaPlayer then plays
        // the range, and a token-tagged task fires after 8 s unless stopSentencePlayback removes
        // it first.
        videoView.pause();
        syncStoryPosition();
        prepareSentenceAudio(videoUri);
        sentenceHandler.postDelayed(new TimedRunnable(this, token, 0), 8_000);
    }

    /**
     * Minutes are not wrapped into hours: 125,400 ms gives "02:05", 3,725,000 ms gives "62:05",
     * and negative values give "00:00".
     */
    public static String formatTime(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1_000);
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public final void showStory(String storyJson) {
        // The old timeline is cleared first, so a story that fails to parse leaves only the raw
        // text shown below.
        clearStory();
        try {
            StoryAnalysis story = StoryAnalysis.parseText(storyJson);
            // The title is read only when the input looks like a JSON object. A blank or missing
            // title falls back to the default heading.
            String title = storyJson.startsWith("{")
                    ? firstNonBlank(new JSONObject(storyJson).optString("title"), "故事解析")
                    : "故事解析";
            storyTitle.setText(title);
            storySummary.setText(story.summary);
            storyText.setVisibility(View.GONE);
            for (int index = 0; index < story.chapters.size(); index++) {
                // Each chapter ends where the next one starts. The last gets Long.MAX_VALUE, which
                // syncProgress swaps for the video duration or start + 60 s.
                long endMs = index + 1 < story.chapters.size()
                        ? story.chapters.get(index + 1).startMs
                        : Long.MAX_VALUE;
                addChapter(story.chapters.get(index), endMs);
            }
            sentences.addAll(story.captions);
            sentenceDock.setVisibility(
                    storyPanel.getVisibility() == View.VISIBLE && !sentences.isEmpty()
                            ? View.VISIBLE : View.GONE);
            // Progress starts from the native video position, or from 0 when the VideoView is
            // hidden.
            syncProgress(videoView.getVisibility() == View.VISIBLE
                    ? videoView.getCurrentPosition() : 0);
        } catch (Exception error) {
            Log.w("EvviZoReceiver", "Structured story rejected", error);
            storyTitle.setText("故事解析");
            storySummary.setText("");
            storyText.setText(storyJson);
            storyText.setVisibility(View.VISIBLE);
        }
    }

    public final int dp(int value) {
        // Converts dp to pixels, rounded: dp(16) is 32 px at density 2.0 and dp(14) is 21 px at
        // density 1.5.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Active rows use the accent colour; chapter headers stay ink, other rows muted.
    public final void updateChapterColor(int chapterIndex, boolean active) {
        // chapterIndex is a row position in chapterTitleViews, not a chapter number; -1 (nothing
        // highlighted) is ignored.
        if (chapterIndex < 0) return;
        int color = active ? R.color.sap_mobile_accent_pressed
                : chapterStartRows.contains(chapterIndex)
                ? R.color.sap_ink : R.color.sap_ink_muted;
        chapterTitleViews.get(chapterIndex).setTextColor(getResources().getColor(color));
    }

    public final void addChapter(final Chapter chapter, long endMs) {
        // Negative start times are shown and seeked as 0.
        long startMs = Math.max(0, chapter.startMs);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackgroundResource(R.drawable.sap_story_card);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(12);
        card.setLayoutParams(cardParams);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(48));
        header.setFocusable(true);
        header.setClickable(true);
        // The header is the focusable, clickable target. The title view carries the same
        // description for accessibility.
        header.setContentDescription("从 " + formatTime(startMs) + " 重播章节");
        header.setOnClickListener(new ClickSeekListener(this, startMs, 0));
        TextView time = new TextView(this);
        time.setText(formatTime(startMs));
        time.setTextColor(getResources().getColor(R.color.sap_learning_blue));
        time.setTextSize(12);
        time.setTypeface(null, android.graphics.Typeface.BOLD);
        time.setGravity(Gravity.CENTER);
        time.setBackgroundResource(R.drawable.sap_learning_time_pill);
        time.setPadding(dp(8), 0, dp(8), 0);
        header.addView(time, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(28)));
        TextView titleView = new TextView(this);
        titleView.setText(chapter.title);
        titleView.setTextColor(getResources().getColor(R.color.sap_ink));
        titleView.setTextSize(17);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(10);
        header.addView(titleView, titleParams);
        TextView replay = new TextView(this);
        replay.setText("回看");
        replay.setTextColor(getResources().getColor(R.color.sap_learning_blue));
        replay.setTextSize(12);
        replay.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(replay);
        card.addView(header);
        titleView.setContentDescription("从 " + formatTime(startMs) + " 重播章节");
        // Records the header's row position before appending it. With chapter A having two points
        // and chapter B one point, the rows are A=0, 1, 2, B=3, 4 and chapterStartRows becomes [0,
        // 3].
        chapterStartRows.add(chapterRows.size());
        chapterRows.add(header);
        chapterTitleViews.add(titleView);
        chapterRowStartMs.add(startMs);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs from 0 to 1000 so syncProgress can set per-mille values.
        progress.setMax(1000);
        progress.setProgressDrawable(getResources().getDrawable(R.drawable.sap_chapter_progress_tv));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(12));
        progressParams.topMargin = dp(2);
        progressParams.bottomMargin = dp(8);
        card.addView(progress, progressParams);
        chapterProgressBars.add(progress);
        chapterStartMs.add(startMs);
        chapterEndMs.add(endMs);

        for (final ChapterPoint point : chapter.points) {
            long pointMs = Math.max(0, point.startMs);
            String label = formatTime(pointMs) + "  " + point.english;
            // The Chinese text goes on a second line only when there is English text before it.
            if (!point.chinese.isEmpty()) {
                label += (point.english.isEmpty() ? "" : "\n") + point.chinese;
            }
            TextView row = new TextView(this);
            row.setText(label);
            row.setTextColor(getResources().getColor(R.color.sap_ink_muted));
            row.setTextSize(15);
            row.setMinHeight(dp(52));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(6), dp(12), dp(6));
            row.setBackgroundResource(R.drawable.sap_replay_row);
            row.setLineSpacing(0, 1.12f);
            row.setFocusable(true);
            row.setClickable(true);
            row.setContentDescription("从 " + formatTime(pointMs) + " 重播亮点");
            // Mode 1 marks point rows and mode 0 marks headers for the shared seek listener.
            row.setOnClickListener(new ClickSeekListener(this, pointMs, 1));
            chapterRows.add(row);
            chapterTitleViews.add(row);
            chapterRowStartMs.add(pointMs);
            card.addView(row);
        }
        storyTimeline.addView(card);
    }

    public final void syncProgress(long position) {
        // Duration is known only while the VideoView is visible. In browser mode it is 0, so the
        // last chapter falls back to a 60 s span.
        long duration = videoView != null && videoView.getVisibility() == View.VISIBLE
                ? Math.max(0, videoView.getDuration()) : 0;
        int chapterForProgress = -1, chapterForFocus = -1;
        for (int i = 0; i < chapterProgressBars.size(); i++) {
            long startMs = chapterStartMs.get(i);
            // Picks the last chapter, in list order, whose start is not after the position.
            if (startMs <= position) chapterForProgress = i;
            long endMs = chapterEndMs.get(i);
            if (endMs == Long.MAX_VALUE) {
                endMs = duration > startMs ? duration : startMs + 60_000;
            }
            // Per-mille fill clamped to 0–1000. For a chapter spanning 60,000–120,000 ms, position
            // 90,000 gives 1000 × 30,000 / 60,000 = 500. Math.max(1, …) avoids dividing by zero
            // when start equals end.
            int value = position <= startMs ? 0 : position >= endMs ? 1_000
                    : (int) (1_000 * (position - startMs) / Math.max(1, endMs - startMs));
            chapterProgressBars.get(i).setProgress(value);
        }
        int row = chapterForProgress < 0
                ? -1 : chapterStartRows.get(chapterForProgress);
        // Inside the active chapter's rows, the highlight moves to the row with the latest start
        // not after the position. Ties go to the later row. Example: header at 120,000 ms with
        // points at 130,000 and 150,000; position 140,000 highlights the 130,000 row.
        if (row >= 0) {
            int rowEnd = chapterForProgress + 1 < chapterStartRows.size()
                    ? chapterStartRows.get(chapterForProgress + 1)
                    : chapterRowStartMs.size();
            chapterForFocus = row;
            for (int current = row + 1; current < rowEnd; current++) {
                long startMs = chapterRowStartMs.get(current);
                if (startMs > position) continue;
                if (startMs >= chapterRowStartMs.get(chapterForFocus)) {
                    chapterForFocus = current;
                }
            }
        }
        // Both old rows are recoloured before both new ones. This way a header that is both the
        // old and the new chapter ends up in the active colour.
        if (chapterForFocus != focusedChapterRow
                || row != activeChapterIndex) {
            updateChapterColor(focusedChapterRow, false);
            updateChapterColor(activeChapterIndex, false);
            focusedChapterRow = chapterForFocus;
            activeChapterIndex = row;
            updateChapterColor(activeChapterIndex, true);
            updateChapterColor(focusedChapterRow, true);
        }
        // Auto-scroll runs only when the panel is shown and laid out, the user's scroll hold has
        // expired, and the highlighted row or its chapter changed since the last scroll.
        if (storyPanel.getVisibility() == View.VISIBLE && storyPanel.isLaidOut()
                && SystemClock.uptimeMillis()
                >= scrollHoldUntil
                && (focusedChapterRow != lastScrollRow
                || activeChapterIndex != lastScrollChapter)) {
            // Keep the chapter header and the current row in view; scroll only
            // when the row leaves the margins of the viewport.
            if (focusedChapterRow < 0) {
                storyPanel.smoothScrollTo(0, 0);
                lastScrollRow = focusedChapterRow;
                lastScrollChapter = activeChapterIndex;
            } else {
                // rowView is the highlighted row and headerView is its chapter header; both
                // rects are mapped into the ScrollView's content coordinates.
                View rowView = chapterRows.get(focusedChapterRow);
                View headerView = chapterRows.get(activeChapterIndex);
                if (rowView.isLaidOut() && headerView.isLaidOut()) {
                    android.graphics.Rect rowRect = new android.graphics.Rect(
                            0, 0, rowView.getWidth(), rowView.getHeight());
                    android.graphics.Rect headerRect = new android.graphics.Rect(
                            0, 0, headerView.getWidth(), headerView.getHeight());
                    storyPanel.offsetDescendantRectToMyCoords(rowView, rowRect);
                    storyPanel.offsetDescendantRectToMyCoords(headerView, headerRect);
                    int margin = dp(16);
                    int viewport = storyPanel.getHeight();
                    int scroll = storyPanel.getScrollY(), target;
                    // On a chapter change, the header is scrolled to the top margin if the header
                    // and highlighted row fit together. Example: viewport 1000, margin 32, header
                    // top 2000, row bottom 2600; 600 ≤ 936, so the target is 1968. Otherwise the
                    // view scrolls only when the row leaves the margins.
                    if (activeChapterIndex != lastScrollChapter
                            && rowRect.bottom - headerRect.top
                            <= viewport - margin * 2) {
                        target = headerRect.top - margin;
                    } else if (rowRect.top < scroll + margin) {
                        target = rowRect.top - margin;
                    } else if (rowRect.bottom > scroll + viewport - margin) {
                        target = Math.min(rowRect.top - margin,
                                rowRect.bottom - viewport + margin);
                    } else target = scroll;
                    if (target != scroll) storyPanel.smoothScrollTo(0, Math.max(0, target));
                    // The pair is recorded only once rows were laid out, so an unmeasured layout
                    // is retried on the next call.
                    lastScrollRow = focusedChapterRow;
                    lastScrollChapter = activeChapterIndex;
                }
            }
        }

        // Prefer the requested sentence over the media position.
        long sentenceQueryMs = sentenceRequestMs >= 0 ? sentenceRequestMs : position;
        // The dock changes only when a caption is found and it differs from the shown one. Both
        // text scrollers return to the top for the new sentence.
        int index = StoryAnalysis.findCaptionIndex(sentences, sentenceQueryMs);
        if (index != activeSentenceIndex && index >= 0) {
          activeSentenceIndex = index;
          sentenceLayout.englishScroll.scrollTo(0, 0);
          sentenceLayout.chineseScroll.scrollTo(0, 0);
          Caption caption = sentences.get(index);
          sentenceTime.setText(formatTime(caption.startMs));
          sentenceEnglish.setText(firstNonBlank(caption.english, "正在听…"));
          WaveDrawable.highlightAll(sentenceEnglish, sentenceAudible);
          sentenceChinese.setText(firstNonBlank(caption.chinese, "这句暂无中文翻译"));
        }
    }

    public final void seekSentence(int direction) {
        if (sentences.isEmpty()) return;
        boolean browser = webView.getVisibility() == View.VISIBLE;
        // The reference point is the requested sentence. In browser mode it falls back to the
        // shown caption's start, or -1 when none is shown, because the page position is not read
        // here. In native mode it is the video position.
        long position = sentenceRequestMs >= 0 ? sentenceRequestMs
                : browser ? activeSentenceIndex >= 0
                ? sentences.get(activeSentenceIndex).startMs : -1
                : videoView.getCurrentPosition();
        int index = StoryAnalysis.findCaptionIndex(sentences, position);
        // Without a current sentence there is nothing to step back from.
        if (index < 0 && direction < 0) return;
        // Direction -1, 0 or +1 steps from the found caption and is clamped to the list. With no
        // current caption, +1 lands on the first one.
        index = Math.min(sentences.size() - 1, Math.max(0, index + direction));
        if (index < 0 || index >= sentences.size()) return;
        Caption caption = sentences.get(index);
        long start = caption.startMs;
        long duration = videoView.getDuration();
        // A caption with no duration is given 3 s. The end is cut at the next caption that starts
        // later, then at the video length. Example: start 10,000, no duration, next caption at
        // 12,000, so the range is 10,000–12,000.
        long end = caption.startMs + (caption.durationMs > 0
                ? caption.durationMs : 3_000);
        for (int next = index + 1; next < sentences.size(); next++) {
            long nextStart = sentences.get(next).startMs;
            if (nextStart > caption.startMs) {
                end = Math.min(end, nextStart);
                break;
            }
        }
        if (duration > 0) end = Math.min(end, duration);
        playSentence(start, end);
    }

    /**
     * Mutes the sentence player while it seeks to the sentence start.
     */
    public final void startSentenceSeek() {
        final MediaPlayer player = sentencePlayer;
        // Runs only for a prepared, playing sentence that is not already mid-seek. seekStartToken
        // records which sentence this seek belongs to.
        if (!sentencePlaying || !sentenceReady || sentenceMuted) return;
        seekStartToken = sentenceSeekToken;
        sentenceMuted = true;
        try {
            // Silenced before seeking so audio from the old position is not heard; pollSentence
            // restores the volume. Below API 26 the start is clamped to int for
            // MediaPlayer.seekTo.
            player.setVolume(0f, 0f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MediaSeeker.seekTo(player, sentenceStartMs);
            } else {
                player.seekTo((int) Math.min(Integer.MAX_VALUE, sentenceStartMs));
            }
        } catch (IllegalStateException error) {
            handleSentenceError(player, error);
        }
    }

    public final void monitorSentence(MediaPlayer player, int token) {
        // Stale polls stop here: another player, a newer token, or a stopped sentence.
        if (sentencePlayer != player || token != sentenceSeekToken || !sentencePlaying) return;
        try {
            int current = player.getCurrentPosition();
            long position = current;
            // Reaching the end finishes the sentence. It counts as a success only if the audio had
            // become audible, so a seek that never arrived reports an error.
            if (position >= sentenceEndMs) {
                finishSentence(sentenceAudible);
                return;
            }
            // The volume comes back once the position is within 35 ms of the start; for a start at
            // 12,000 that is 11,965. Then playback is marked as "playing".
            if (!sentenceAudible && position >= Math.max(0, sentenceStartMs - 35)) {
                player.setVolume(1f, 1f);
                sentenceAudible = true;
                playbackState = "playing";
                WaveDrawable.highlightAll(sentenceEnglish, true);
                statusText.setText("正在听本句");
                Log.i("EvviZoReceiver", "Sentence audio audible after "
                        + (SystemClock.elapsedRealtime() - sentenceStartTime) + "ms, requested="
                        + sentenceStartMs + " actual=" + current);
            }
            // Polls every 20 ms with the same player and token.
            sentenceHandler.postDelayed(new CommandRunnable(this, player, token, 1), 20);
        } catch (IllegalStateException error) {
            handleSentenceError(player, error);
        }
    }

    public final void playPictureAudio(String audioUrl, boolean startedByTv) {
        // Does nothing while a clip dialog is up. Any earlier page audio is released before the
        // new player is built.
        if (videoController.isShowing()) return;
        teachingPanel.reset();
        stopPictureAudio();
        if (audioUrl.isEmpty()) {
            statusText.setText("这一页没有配套音频");
            return;
        }
        try {
            // Narration started by the TV also closes the teaching panel and sets
            // pageAudioPending, which isSpeaking reports.
            if (startedByTv) {
                stopAllAudio();
                pageAudioPending = true;
            }
            pageAudioPlayer = new MediaPlayer();
            pageAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            pageAudioPlayer.setDataSource(audioUrl);
            pageAudioPlayer.setOnPreparedListener(new PreparedListener2(this, startedByTv));
            pageAudioPlayer.setOnCompletionListener(new NarrationCompletionListener(this, startedByTv));
            pageAudioPlayer.setOnErrorListener(new PlayerErrorListener(this, 2));
            pageAudioPlayer.prepareAsync();
        } catch (Exception error) {
            Log.w("EvviZoReceiver", "Could not play picture-book audio", error);
            stopPictureAudio();
            statusText.setText("绘本音频暂时无法播放");
        }
    }

    public final void showPage(int requestedIndex, boolean startedByTv) {
        Storyboard book = pictureBook;
        if (book == null || book.pages.isEmpty()) return;
        // Clamps to the book: with 5 pages, -1 shows page 0 and 7 shows page 4.
        int page = Math.max(0, Math.min(requestedIndex, book.pages.size() - 1));
        // For a local request, audio is stopped when narration is pending or the page actually
        // changes; pressing on the same page with nothing pending keeps it. Requests started by
        // the TV leave audio alone.
        if (!startedByTv && (pageAudioPending || page != pageIndex)) {
            if (pageIndex >= 0) stopPictureAudio();
            stopAllAudio();
        }
        pageIndex = page;
        StoryPage storyPage = book.pages.get(pageIndex);
        pictureBookTitle.setText(firstNonBlank(book.title, "亲子共读"));
        updatePageCaption(pageIndex, storyPage);
        pictureBookPage.setText((pageIndex + 1) + " / " + book.pages.size());
        // Each load gets the next counter value, and the old image is cleared only for local
        // navigation. The image is loaded off the UI thread.
        final int load = ++pageLoadCounter;
        if (!startedByTv) pictureBookImage.setImageDrawable(null);
        new Thread(new ImageLoadRunnable(this, storyPage, book, load),
                "picture-book-page").start();
    }

    public final void updatePageCaption(int page, StoryPage storyPage) {
        String[] labels = pageLabels.get(page);
        String english = labels == null || labels[0].isEmpty()
                ? storyPage.englishText : labels[0];
        String chinese = labels == null || labels[1].isEmpty()
                ? storyPage.chineseText : labels[1];
        // English and Chinese are joined with "  ·  " only when both are present, e.g. "Hi  ·
        // 你好". With both empty, a placeholder is shown.
        String caption = chinese.isEmpty() ? english
                : english + (english.isEmpty() ? "" : "  ·  ") + chinese;
        pictureBookCaption.setText(firstNonBlank(
                caption, "本页文字正在自动识别"));
    }

    public final void stopPictureAudio() {
        // The field is cleared before the player is released, so listeners and later calls see no
        // player. stop() can throw in an unprepared state, so that error is ignored and the player
        // is still released.
        pageAudioPending = false;
        mainHandler.removeCallbacks(stopTask);
        MediaPlayer player = pageAudioPlayer;
        pageAudioPlayer = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
        }
    }

    public final void resetPictureBook() {
        // Bumping the load counter keeps a page image that finishes loading after the reset from
        // being matched to the current book.
        pageLoadCounter++;
        stopPictureAudio();
        pictureBook = null;
        pageLabels.clear();
        pageIndex = -1;
        if (pictureBookImage != null) pictureBookImage.setImageDrawable(null);
        if (pictureBookPanel != null) {
            pictureBookPanel.setVisibility(View.GONE);
        }
    }

    public final void onPageCaption(final int page, final String english,
            final String chinese) {
        runOnUiThread(new ImageLoadRunnable(this, page, english, chinese));
    }

    public final void onPictureBookControl(final String action,
            final int page) {
        runOnUiThread(new CommandRunnable(this, action, page, 2));
    }

    public final void playTopic(final ArrayList<File> videos) {
        runOnUiThread(new BackgroundTask(this, videos, 2));
    }

    public final void onControl(final String action, final long value) {
        runOnUiThread(new LoadUrlTask(this, action, value));
    }

    public final boolean handleClip(long requestToken, String action, String title,
            String detail, String speech, String clipId, String url, int part, int readingRequest) {
        // A clip is accepted only while the teaching panel is open and the request token equals
        // clipToken from the last "show". Everything else playing is stopped first.
        if ("clipPlay".equals(action)) {
            if (this.teachingPanel.panelScroll.getVisibility() != View.VISIBLE
                    || this.clipToken != requestToken) {
                return false;
            }
            sessionGeneration++;
            this.teachingPanel.reset();
            releaseSentenceAudio();
            stopPictureAudio();
            // Remember the lecture position so returning from the clip can resume it.
            if (videoUri != null && videoView.getVisibility() == View.VISIBLE) {
                videoResumeMs = videoView.getCurrentPosition();
                videoDuration = videoView.getDuration();
                videoView.stopPlayback();
                videoView.setVisibility(View.INVISIBLE);
            }
            TeachingVideoController controller = this.videoController;
            controller.clipId = clipId;
            controller.videoUrl = url;
            MainActivity activity = controller.activity;
            // A fullscreen, non-cancelable dialog, so Back does not close it. The immersive flags
            // hide the system bars, and the message view fills the frame until controller.show()
            // takes over.
            controller.dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            controller.dialog.setCancelable(false);
            Window window = controller.dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            controller.container = new FrameLayout(activity);
            controller.container.setBackgroundColor(Color.BLACK);
            controller.statusView = new TextView(activity);
            controller.statusView.setTextColor(Color.WHITE);
            controller.statusView.setTextSize(24);
            controller.statusView.setGravity(Gravity.CENTER);
            controller.container.addView(controller.statusView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            controller.dialog.setContentView(controller.container);
            controller.dialog.show();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            controller.loadVideo();
        } else if ("show".equals(action)) {
            // Page narration is stopped only when a teaching panel first opens over a picture
            // book.
            if (pictureBook != null && this.teachingPanel.panelScroll.getVisibility() != View.VISIBLE) {
                stopPictureAudio();
            }
            // This token gates later clipPlay, phoneme and reading requests.
            this.clipToken = requestToken;
            connectPanel.setVisibility(View.GONE);
            this.teachingPanel.reset();
            TeachingPanel panel = this.teachingPanel;
            panel.detailLayout.removeAllViews();
            ArrayList phonicsViews = panel.views;
            phonicsViews.clear();
            TextView headingView = panel.titleView;
            TextView categoryView = panel.sectionView;
            // For one fixed title, the detail's first line becomes the heading and the rest
            // becomes a single plain block.
            if ("教学时刻".equals(title)) {
                String[] parts = detail.split("\\n", 2);
                categoryView.setText(title);
                headingView.setText(parts[0]);
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    panel.addBlock(parts[1], -1, true);
                }
            } else {
                // Otherwise a "category · heading" title is split once. The detail is split into
                // sections at blank lines, and a section's first line picks its style: three known
                // labels map to tones 0, 1 and 2, and any other gives -1.
                String[] parts = title.split(" · ", 2);
                String category = parts.length == 2 ? parts[0] : "";
                categoryView.setText(!category.isEmpty() ? category : "教学时刻");
                headingView.setText(parts[parts.length - 1]);
                String[] sections = detail.trim().split("\\n\\s*\\n");
                int nextTone = 0;
                boolean phonics = false;
                for (int index = 0; index < sections.length; index++) {
                    String section = sections[index].trim();
                    if (section.isEmpty()) continue;
                    String heading = section.split("\\n", 2)[0];
                    int style;
                    switch (heading) {
                        case "亲子试一试":
                        case "怎么用":
                            style = 0;
                            break;
                        case "例句":
                            style = 1;
                            break;
                        case "对比":
                            style = 2;
                            break;
                        default:
                            style = -1;
                            break;
                    }
                    // A first unlabelled section in the grammar category replaces the heading and
                    // gets no block.
                    if (index == 0 && style < 0 && "语法".equals(category)) {
                        categoryView.setText(title);
                        headingView.setText(section);
                    } else if (index == 0 && style < 0 || "自然拼读".equals(section)) {
                        panel.addBlock(section, -1, true);
                        phonics = "自然拼读".equals(section);
                    } else {
                        // Unlabelled sections cycle through tones; labelled ones use their own.
                        int tone = style >= 0 ? style : nextTone++;
                        TextView block = panel.addBlock(section, tone, false);
                        if (style >= 0) phonics = false;
                        if (phonics) phonicsViews.add(block);
                    }
                }
            }
            ScrollView scroll = panel.panelScroll;
            scroll.setVisibility(View.VISIBLE);
            scroll.scrollTo(0, 0);
            updateStoryFocus();
        } else {
            // Every other action, speak, speakAudio and phoneme, stops sentence and page audio.
            // Phoneme and reading requests must also match the open panel's token.
            if (("phoneme".equals(action) || readingRequest != 0)
                    && (this.teachingPanel.panelScroll.getVisibility() != View.VISIBLE
                    || this.clipToken != requestToken)) {
                return false;
            }
            stopSentencePlayback();
            stopPictureAudio();
            if ("phoneme".equals(action)) {
                TeachingPanel panel = this.teachingPanel;
                panel.reset();
                panel.setCurrent(speech, part, readingRequest, true);
                try {
                    // The raw sound resources are concatenated into one 16-bit mono PCM buffer at
                    // 22,050 Hz. For example, 44,100 bytes are 22,050 frames, one second of sound.
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int resource : PhonemeLookup.toPhonemeIds(speech)) {
                        try (InputStream input = panel.activity.getResources()
                                .openRawResource(resource)) {
                            for (int read; (read = input.read(chunk)) != -1;) output.write(chunk, 0, read);
                        }
                    }
                    byte[] buffer = output.toByteArray();
                    if (buffer.length != 0) {
                        // A static track sized to the buffer. A short write fails the request
                        // rather than playing part of it.
                        panel.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                22050, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, buffer.length, AudioTrack.MODE_STATIC);
                        if (panel.audioTrack.write(buffer, 0, buffer.length) != buffer.length) {
                            throw new IOException("Phoneme buffer could not be loaded");
                        }
                        panel.audioTrack.setPlaybackPositionUpdateListener(
                                new PhonemeMarkerListener(panel, speech));
                        // Frames are bytes / 2 for 16-bit mono, so the marker sits on the last
                        // frame and PhonemeMarkerListener is notified when playback ends.
                        if (panel.audioTrack.setNotificationMarkerPosition(buffer.length / 2)
                                != AudioTrack.SUCCESS) {
                            throw new IOException("Phoneme completion marker could not be set");
                        }
                        panel.audioTrack.play();
                        panel.state = "speaking";
                        panel.applyHighlight(true);
                        Log.i("LumaMateTeaching", "Phoneme started " + speech + " frames=" + buffer.length / 2);
                        // Returns true only once playback has started. An empty buffer returns
                        // false with no error state, and a failure resets the panel to "error" and
                        // returns false.
                        return true;
                    }
                } catch (IOException | RuntimeException error) {
                    panel.reset();
                    panel.state = "error";
                    Log.w("LumaMateTeaching", "Phoneme playback failed", error);
                }
                return false;
            }
            if ("speakAudio".equals(action)) {
                TeachingPanel panel = this.teachingPanel;
                // Only the request the panel is currently showing may start playback.
                if (readingRequest > 0 && readingRequest == panel.failedRequest
                        && speech.equals(panel.currentText)) {
                    panel.reset();
                    panel.setCurrent(speech, part, readingRequest, false);
                    panel.state = "preparing";
                    MediaPlayer player = new MediaPlayer();
                    panel.speechPlayer = player;
                    try {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setDataSource(panel.activity, Uri.parse(url));
                        player.setOnPreparedListener(new PreparedListener(panel, 2));
                        player.setOnCompletionListener(new CompletionListener(panel, 2));
                        player.setOnErrorListener(new PlayerErrorListener(panel, 3));
                        // A failure task is queued 6 s ahead. A synchronous setup error is routed
                        // to onPlaybackFailed, and the request still counts as handled.
                        panel.panelScroll.postDelayed(panel.failureTask, 6_000);
                        player.prepareAsync();
                    } catch (IOException | RuntimeException error) {
                        panel.onPlaybackFailed();
                    }
                    return true;
                }
                return false;
            }
            TeachingPanel panel = this.teachingPanel;
            panel.reset();
            panel.setCurrent(speech, part, readingRequest, false);
            Log.i("LumaMateTeaching", "Speech requested sdk=" + Build.VERSION.SDK_INT
                    + " voiceReady=" + panel.ttsReady);
            // The text waits in pendingText and is spoken at once if TTS is ready. If no engine
            // exists one is created; if one exists but is not ready, nothing more happens here.
            panel.pendingText = speech;
            panel.state = "preparing";
            if (panel.ttsReady) {
                panel.speakPending();
            } else if (panel.tts == null) {
                try {
                    panel.tts = new TextToSpeech(panel.activity, new TtsInitListener(panel));
                } catch (RuntimeException error) {
                    Log.w("LumaMateTeaching",
                            "TTS creation failed exception=".concat(error.getClass().getSimpleName()));
                    // When the engine cannot be created, the pending text is dropped, the state
                    // becomes "unavailable", and failedRequest takes the panel's last request.
                    panel.pendingText = "";
                    panel.state = "unavailable";
                    panel.failedRequest = panel.readingRequest;
                }
            }
        }
        return true;
    }

    public final void resumeVideo() {
        TeachingVideoController controller = this.videoController;
        if (!controller.isShowing()) return;
        controller.dismiss();
        // The lecture is reloaded only when a position was saved and a video is still set;
        // videoResumeMs is left in place here.
        if (videoResumeMs >= 0 && videoUri != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(videoUri);
        }
    }

    public final void updateStoryFocus() {
        // The story column stays shown while either the story or the teaching panel is visible.
        boolean auxiliaryVisible = this.teachingPanel.panelScroll.getVisibility() == View.VISIBLE;
        storyColumn.setVisibility(auxiliaryVisible || storyPanel.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
        // Block story focus and accessibility while the teaching panel is shown.
        storyPanel.setDescendantFocusability(auxiliaryVisible
                ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
        storyPanel.setImportantForAccessibility(auxiliaryVisible
                ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    public final void setStoryVisible(boolean visible) {
        // On becoming visible, the scroll memory and hold are cleared, so the next syncProgress
        // scrolls to the current row right away.
        if (visible && storyPanel.getVisibility() != View.VISIBLE) {
            lastScrollRow = lastScrollChapter = -1;
            scrollHoldUntil = 0;
        }
        storyPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateStoryFocus();
        sentenceDock.setVisibility(
                visible && !sentences.isEmpty()
                        ? View.VISIBLE : View.GONE);
    }

    public final void stopAllAudio() {
        // Closes every clip and teaching activity: generation bump, clipToken cleared so old
        // tokens no longer match, clip dialog dismissed, panel reset and hidden. Sentence and page
        // audio are left alone.
        sessionGeneration++;
        clipToken = -1;
        videoController.dismiss();
        teachingPanel.reset();
        teachingPanel.panelScroll.setVisibility(View.GONE);
        updateStoryFocus();
    }

    public final boolean isCurrentSentence(long startMs, long position) {
        // True when the caption found for the requested sentence, or for position if none is
        // requested, starts exactly at startMs.
        long query = sentenceRequestMs >= 0 ? sentenceRequestMs : position;
        int index = StoryAnalysis.findCaptionIndex(sentences, query);
        return index >= 0 && sentences.get(index).startMs == startMs;
    }

    public final void releaseSentenceAudio() {
        // The field is cleared before release, so the player's listeners and handleSentenceError
        // no longer treat it as current.
        stopSentencePlayback();
        final MediaPlayer player = sentencePlayer;
        sentencePlayer = null;
        sentenceUri = null;
        sentenceReady = false;
        sentenceMuted = false;
        if (player != null) player.release();
    }

    public final void prepareSentenceAudio(Uri uri) {
        // Only native playback uses a MediaPlayer, and none is created while the WebView is shown.
        // The same URI reuses the prepared player and only seeks it.
        if (uri == null || webView.getVisibility() == View.VISIBLE) return;
        if (sentencePlayer != null && uri.equals(sentenceUri)) {
            startSentenceSeek();
            return;
        }
        // A different URI replaces the player. The new one is stored before prepareAsync so its
        // listeners and errors can be matched by identity.
        final MediaPlayer previous = sentencePlayer;
        sentencePlayer = null;
        sentenceUri = null;
        sentenceReady = false;
        sentenceMuted = false;
        if (previous != null) previous.release();
        final MediaPlayer player = new MediaPlayer();
        sentencePlayer = player;
        sentenceUri = uri;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, uri);
            player.setOnPreparedListener(new PreparedListener(this, 0));
            player.setOnSeekCompleteListener(new SeekCompleteListener(this, 0));
            player.setOnCompletionListener(new CompletionListener(this, 0));
            player.setOnErrorListener(new PlayerErrorListener(this, 0));
            player.prepareAsync();
        } catch (Exception error) {
            handleSentenceError(player, error);
        }
    }

    /**
     * Asks the page whether the sentence audio is playing past the requested start.
     */
    public final void checkSentenceAudible(final int token) {
        // readyState ≥ 3 is HTML media's HAVE_FUTURE_DATA, so the check asks for audio that is
        // playing, buffered ahead, not seeking, and past the start. The result goes to
        // PlayingStateCallback with this sentence's token.
        final double seconds = sentenceStartMs / 1000.0;
        webView.evaluateJavascript(
                "(() => {const a=window.__sapSentenceAudio;"
                        + "return !!(a && !a.paused && !a.seeking"
                        + " && a.readyState >= 3 && a.currentTime >= "
                        + seconds + ");})()",
                new PlayingStateCallback(this, token));
    }

    public final void handleSentenceError(MediaPlayer player, Exception error) {
        // Errors from a player that has already been replaced are ignored. The status changes only
        // when a sentence was actually playing.
        if (sentencePlayer != player) return;
        Log.w("EvviZoReceiver", "Sentence audio failed", error);
        boolean wasPlaying = sentencePlaying;
        releaseSentenceAudio();
        if (wasPlaying) {
            playbackState = "error";
            statusText.setText("本句音频播放失败");
        }
    }

    public final void finishSentence(boolean success) {
        // Stops first, because stopSentencePlayback resets playbackState to "idle" and the result
        // must overwrite it.
        stopSentencePlayback();
        playbackState = success ? "finished" : "error";
        statusText.setText(success ? "本句听完了" : "无法定位本句音频");
    }

    /**
     * These accessors return the fields directly, without posting to the UI thread.
     */
    public final String getClipState() { return videoController.state; }
    public final int getFailedReadingRequest() { return teachingPanel.failedRequest; }
    public final int getReadingRequest() { return teachingPanel.readingRequest; }
    public final String getSessionId() { return sessionId; }
    public final String getVoiceState() { return teachingPanel.state; }

    public static String firstNonBlank(String value, String fallback) {
        // Returns the trimmed value, or the fallback for null, empty or whitespace: "  Hi " gives
        // "Hi" and "  " gives the fallback.
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    public final void stopSentencePlayback() {
        // The token bump and callback removal happen every time. The highlight, player and page
        // cleanup below run only if a sentence was actually playing.
        boolean wasPlaying = sentencePlaying;
        sentencePlaying = false;
        playbackState = "idle";
        sentenceAudible = false;
        // Invalidates callbacks that were queued for the previous sentence.
        sentenceSeekToken++;
        sentenceHandler.removeCallbacksAndMessages(null);
        if (!wasPlaying) return;
        WaveDrawable.highlightText(sentenceEnglish, "", false);
        if (sentencePlayer != null && sentenceReady) {
            try {
                // The player is silenced and paused, not released, so the next sentence on the
                // same URI can reuse it. An unprepared player throws, and that is ignored.
                sentencePlayer.setVolume(0f, 0f);
                sentencePlayer.pause();
            } catch (IllegalStateException ignored) {
            }
        }
        if (webView != null && webView.getVisibility() == View.VISIBLE) {
            // Clears the page's interval and empties the extra Audio element, so nothing keeps
            // playing or buffering after the sentence ends.
            webView.evaluateJavascript(
                    "(() => {if(window.__sapSentenceTimer)"
                            + "clearInterval(window.__sapSentenceTimer);"
                            + "if(window.__sapSentenceAudio){"
                            + "const a=window.__sapSentenceAudio;"
                            + "a.onloadedmetadata=null;a.pause();"
                            + "a.removeAttribute('src');a.load();"
                            + "window.__sapSentenceAudio=null;}})()",
                    null);
        }
    }

    public final void openVideo(File file) {
        // The previous session is torn down before the new file is shown, and the story panel and
        // timeline are emptied.
        releaseSentenceAudio();
        resetSession();
        webView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // The counter is shown only when the file came from the list, e.g. "  ·  3/7".
        String position = videoIndex >= 0 ? "  ·  " + (videoIndex + 1) + "/"
                + videoFiles.size() : "";
        statusText.setText(getString(R.string.opening_value, file.getName()) + position);
        videoUri = Uri.fromFile(file);
        videoFile = file;
        videoView.setVideoURI(videoUri);
        videoView.start();
        String storyJson = CastServer.loadStoryForMedia(file);
        // A story stored next to the media file is shown through the same runnable the server path
        // uses, posted after this method returns.
        if (!storyJson.trim().isEmpty()) runOnUiThread(new ContentUpdateRunnable(this, storyJson, 0));
    }

    public final void resetSession() {
        // A new session id makes handleMessage refuse messages aimed at the previous video. The
        // saved clip resume point is dropped too.
        sessionId = UUID.randomUUID().toString();
        videoResumeMs = -1;
        stopAllAudio();
        sentenceRequestMs = -1;
        storyAvailable = false;
        setStoryVisible(false);
        // The server's story copy is cleared along with the local one.
        if (httpServer != null) httpServer.storyJson = "";
        clearStory();
    }

    public final void clearStory() {
        // All seven timeline lists, the highlight state and the scroll memory are cleared together
        // so they stay index-aligned for the next addChapter calls.
        storyTimeline.removeAllViews();
        chapterRows.clear();
        chapterTitleViews.clear();
        chapterRowStartMs.clear();
        chapterStartRows.clear();
        chapterProgressBars.clear();
        chapterStartMs.clear();
        chapterEndMs.clear();
        sentences.clear();
        focusedChapterRow = -1;
        activeChapterIndex = -1;
        lastScrollRow = lastScrollChapter = -1;
        scrollHoldUntil = 0;
        storyPanel.scrollTo(0, 0);
        activeSentenceIndex = -1;
        sentenceTime.setText("--:--");
        sentenceEnglish.setText("");
        sentenceChinese.setText("");
    }

    public final void replaySegment(long startMs) {
        // Each call stops sentence playback and closes the teaching panel. The status text is set
        // last so nothing overwrites it.
        handleAction("seek", startMs);
        handleAction("play", 0);
        statusText.setText("正在重播 " + formatTime(startMs));
        connectPanel.setVisibility(View.GONE);
    }

    public final void syncStoryPosition() {
        // Skipped while there is no story, the panel is hidden, or a clip has the lecture
        // suspended. In browser mode the page position arrives later through PositionCallback.
        if (!storyAvailable || storyPanel.getVisibility() != View.VISIBLE
                || videoResumeMs >= 0) return;
        if (webView.getVisibility() == View.VISIBLE) {
            webView.evaluateJavascript(
                    "(() => {const v=document.querySelector('video');"
                            + "return v?Math.round((v.currentTime||0)*1000):0})()",
                    new PositionCallback(this));
        } else if (videoView.getVisibility() == View.VISIBLE) {
            syncProgress(videoView.getCurrentPosition());
        }
    }

    public final void handleAction(String action, long seekMillis) {
        // While a clip dialog is up, only stop and volume keys get through.
        if (videoController.isShowing() && !"stop".equals(action)
                && !"volumeUp".equals(action) && !"volumeDown".equals(action)) return;
        if ("play".equals(action) || "pause".equals(action)
                || "seek".equals(action) || "seekBy".equals(action)
                || "stop".equals(action)) {
            // Transport actions end the current sentence. All of them except pause also close the
            // teaching panel and clear the requested sentence, so the dock follows the media
            // position again.
            stopSentencePlayback();
            if (!"pause".equals(action)) {
                stopAllAudio();
                sentenceRequestMs = -1;
            }
        }
        // In browser mode transport goes to the page's video element: seek 90,500 becomes
        // "v.currentTime=90.5" and seekBy -10,000 becomes "Math.max(0,v.currentTime+-10.0)". Stop
        // and the other actions fall through to the switch.
        if (webView.getVisibility() == View.VISIBLE
                && ("play".equals(action) || "pause".equals(action)
                || "seek".equals(action) || "seekBy".equals(action))) {
            String js;
            if ("play".equals(action)) {
                js = "v.play()";
            } else if ("pause".equals(action)) {
                js = "v.pause()";
            } else if ("seek".equals(action)) {
                js = "v.currentTime=" + (seekMillis / 1000.0);
            } else {
                js = "v.currentTime=Math.max(0,v.currentTime+"
                        + (seekMillis / 1000.0) + ")";
            }
            webView.evaluateJavascript("(() => {const v=document.querySelector('video');"
                    + "if(v){" + js + ";return true}return false})()", null);
            connectPanel.setVisibility(View.GONE);
            return;
        }
        switch (action) {
            case "play":
                videoView.start();
                connectPanel.setVisibility(View.GONE);
                break;
            case "pause":
                videoView.pause();
                statusText.setText("已暂停");
                connectPanel.setVisibility(View.GONE);
                break;
            case "seek":
                // Native seeks are clamped to 0–Integer.MAX_VALUE. seekBy stops at 0 but is not
                // clipped to the duration.
                videoView.seekTo((int) Math.max(0, Math.min(Integer.MAX_VALUE, seekMillis)));
                break;
            case "seekBy":
                videoView.seekTo(Math.max(0, videoView.getCurrentPosition() + (int) seekMillis));
                break;
            case "stop":
                stopAll();
                break;
            case "volumeUp":
                ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                break;
            case "volumeDown":
                ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                break;
            case "showStory":
                if (storyAvailable) setStoryVisible(true);
                connectPanel.setVisibility(View.GONE);
                break;
            case "hideStory":
                setStoryVisible(false);
                connectPanel.setVisibility(View.GONE);
                break;
            case "toggleStory":
                if (storyAvailable) {
                    setStoryVisible(storyPanel.getVisibility() != View.VISIBLE);
                }
                connectPanel.setVisibility(View.GONE);
                break;
            case "listenSentence":
                // Long.compare turns the argument into -1, 0 or +1. 0 replays the current
                // sentence.
                seekSentence(Long.compare(seekMillis, 0));
                break;
            case "showPairing":
                connectPanel.setVisibility(View.VISIBLE);
                break;
        }
    }

    public final void stopAll() {
        // Web mode is turned off first, so getPlaybackState reports idle while teardown runs. The
        // page's video is emptied before about:blank is loaded.
        webMode = false;
        releaseSentenceAudio();
        resetPictureBook();
        webView.evaluateJavascript("(() => {const v=document.querySelector('video');"
                + "if(v){v.pause();v.removeAttribute('src');v.load();}})()", null);
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.setVisibility(View.GONE);
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        videoUri = null;
        videoFile = null;
        videoFiles.clear();
        videoIndex = -1;
        // The session reset comes after both players are stopped, and then the pairing panel is
        // shown again.
        resetSession();
        statusText.setText(R.string.ready);
        connectPanel.setVisibility(View.VISIBLE);
    }
}
