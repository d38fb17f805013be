/*
 * WebViewClient that, when a page finishes loading, reports web video as open, hides the connect
 * panel and runs a script that plays the first video element, if any.
 */
package app.playback;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvizo.receiver.MainActivity;

public final class VideoPageClient extends WebViewClient {
    public final MainActivity activity;

    public VideoPageClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // A blank page finishing while not in web mode returns early, so clearing the view doesn't
        // report a video as opened.
        if (!activity.webMode && "about:blank".equals(url)) {
            return;
        }
        activity.statusText.setText("网页视频已打开");
        activity.connectPanel.setVisibility(View.GONE);
        view.evaluateJavascript("(() => { const v=document.querySelector('video'); if(v){v.play();return true}return false })()", null);
    }
}
