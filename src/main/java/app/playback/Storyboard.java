/*
 * Validates a picture-book JSON document into pages, a title, an optional whole-book audio URL and
 * a start page, rejecting anything malformed with a JSONException. pageForTime then maps a time in
 * the whole audio to the narrated page. It depends on parse having made every present start time
 * strictly increasing.
 */
package app.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Storyboard {
    public final int initialPage;
    public final List<StoryPage> pages;
    public final String title;
    public final String wholeAudioUrl;

    public Storyboard(String title, String wholeAudioUrl, int initialPage, ArrayList<StoryPage> pages) {
        this.title = title == null ? "" : title;
        this.wholeAudioUrl = wholeAudioUrl;
        // Clamps into 0..size-1: with 4 pages, 9 gives 3 and -2 gives 0, and an empty list gives
        // 0.
        this.initialPage = Math.max(0, Math.min(initialPage, Math.max(0, pages.size() - 1)));
        this.pages = Collections.unmodifiableList(new ArrayList<>(pages));
    }

    public static Storyboard parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        if (json.optInt("version", 1) != 1) {
            throw new JSONException("不支持的绘本版本");
        }
        JSONArray pagesJson = json.optJSONArray("pages");
        if (pagesJson == null || pagesJson.length() == 0 || pagesJson.length() > 500) {
            throw new JSONException("绘本页数无效");
        }
        ArrayList<StoryPage> parsedPages = new ArrayList<>();
        int previousStart = -1;
        for (int index = 0; index < pagesJson.length(); index++) {
            JSONObject page = pagesJson.optJSONObject(index);
            if (page == null) {
                throw new JSONException("绘本分页无效");
            }
            String image = page.optString("image");
            if (!isHttpUrl(image)) {
                throw new JSONException("绘本图片地址无效");
            }
            String audio = page.optString("audio");
            // Page audio is optional: empty means none, but a non-empty value must be an http or
            // https URL.
            if (!audio.isEmpty() && !isHttpUrl(audio)) {
                throw new JSONException("绘本音频地址无效");
            }
            int start = -1;
            if (!page.isNull("narrationStartMs")) {
                Object raw = page.opt("narrationStartMs");
                // Only JSON integers pass, so 1500.0 or a quoted "1500" is rejected.
                if (!(raw instanceof Integer) && !(raw instanceof Long)) {
                    throw new JSONException("绘本朗读时间无效");
                }
                long candidate = ((Number) raw).longValue();
                // Present start times must strictly increase, so 0 then 0 fails. Pages without one
                // keep -1 and leave previousStart unchanged, so gaps are allowed.
                if (candidate <= previousStart || candidate > Integer.MAX_VALUE) {
                    throw new JSONException("绘本朗读时间无效");
                }
                start = (int) candidate;
                previousStart = start;
            }
            parsedPages.add(new StoryPage(
                    image, audio, page.optString("english"), page.optString("chinese"), start));
        }
        String wholeAudio = json.optString("wholeAudio");
        if (!wholeAudio.isEmpty() && !isHttpUrl(wholeAudio)) {
            throw new JSONException("整本音频地址无效");
        }
        // previousStart >= 0 means some page has a narration time, which can only be measured
        // against whole-book audio.
        if (wholeAudio.isEmpty() && previousStart >= 0) {
            throw new JSONException("绘本朗读缺少整本音频");
        }
        return new Storyboard(
                json.optString("title"),
                wholeAudio,
                json.optInt("initialPage"),
                parsedPages
        );
    }

    public static boolean isHttpUrl(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    /**
     * Scans from the last page back and returns the first whose start is set and not after ms;
     * with starts 0, 4000, 9000, ms 5000 gives 1, and 0 is returned when nothing qualifies.
     */
    public final int pageForTime(int ms) {
        for (int index = this.pages.size() - 1; index >= 0; index--) {
            int start = this.pages.get(index).startMs;
            if (start >= 0 && start <= ms) {
                return index;
            }
        }
        return 0;
    }
}
