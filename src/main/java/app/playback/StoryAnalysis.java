/*
 * Builds a summary, time-ordered chapters with their points, and captions from a story analysis.
 * parseAnalysis reads JSON, accepting several alternative key names per field. parseText tries
 * that first and, on any failure, falls back to a line format with m:ss timestamps.
 * findCaptionIndex maps a playback time to the current caption, assuming captions come in
 * ascending start order.
 */
package app.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoryAnalysis {
    /**
     * Optional bracket, 1 or 2 digit minutes, colon, 2 digit seconds, optional bracket,
     * whitespace, text: [3:05] Hello gives 3, 05 and Hello.
     */
    public static final Pattern LINE_PATTERN =
            Pattern.compile("^\\[?(\\d{1,2}):(\\d{2})\\]?\\s+(.+)$");
    public final List<Caption> captions;
    public final ArrayList<Chapter> chapters;
    public final String summary;


    public StoryAnalysis(String summary, ArrayList<Chapter> chapters, ArrayList<Caption> captions) {
        this.summary = summary == null ? "" : summary.trim();
        this.chapters = new ArrayList<>(chapters);
        // Chapters are copied, then sorted by startMs; the sort is stable, so equal starts keep
        // input order, and captions stay unsorted.
        Collections.sort(this.chapters, new FileComparator(3));
        this.captions = captions;
    }

    /**
     * Keys act as fallbacks in priority order. A value is skipped when it is blank after trimming
     * or is the literal text null, and "" is returned when none qualify.
     */
    public static String firstNonEmpty(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equals(value)) {
                return value;
            }
        }
        return "";
    }

    public static StoryAnalysis parseAnalysis(String raw) {
        try {
            ArrayList<Long> cues = new ArrayList<>();
            JSONObject json = new JSONObject(raw);
            // A nested analysis object replaces the root, so every later key is read from it.
            JSONObject nested = json.optJSONObject("analysis");
            if (nested != null) {
                json = nested;
            }
            // cues lists start times that the cue keys below count from 1, as milliseconds or as
            // objects with the same start keys.
            JSONArray cueSource = json.optJSONArray("cues");
            for (int index = 0; cueSource != null && index < cueSource.length(); index++) {
                JSONObject cue = cueSource.optJSONObject(index);
                cues.add(cue != null ? resolveStartMs(cue, cues)
                        : Math.max(0L, cueSource.optLong(index)));
            }
            String summary = firstNonEmpty(json, "summary_zh", "summary", "overview");
            JSONArray chapterSource = json.optJSONArray("chapters");
            // chapters is preferred over timeline, and a chapter without any title key is dropped
            // along with its points.
            if (chapterSource == null) chapterSource = json.optJSONArray("timeline");
            ArrayList<Chapter> chapters = new ArrayList<>();
            if (chapterSource != null) {
                for (int index = 0; index < chapterSource.length(); index++) {
                    JSONObject item = chapterSource.optJSONObject(index);
                    if (item == null) continue;
                    long startMs = resolveStartMs(item, cues, "start_cue", "cue");
                    String title = firstNonEmpty(item, "title_zh", "title", "chapter", "section");
                    ArrayList<ChapterPoint> points = new ArrayList<>();
                    JSONArray sourcePoints = item.optJSONArray("sentences");
                    if (sourcePoints == null) sourcePoints = item.optJSONArray("bullet_points");
                    if (sourcePoints == null) sourcePoints = item.optJSONArray("points");
                    if (sourcePoints != null) {
                        for (int pointIndex = 0; pointIndex < sourcePoints.length(); pointIndex++) {
                            JSONObject point = sourcePoints.optJSONObject(pointIndex);
                            if (point == null) continue;
                            String english = firstNonEmpty(point, "english", "point", "text");
                            String chinese = firstNonEmpty(point, "chinese", "translation_zh", "translation");
                            if (english.isEmpty() && chinese.isEmpty()) continue;
                            points.add(new ChapterPoint(resolveStartMs(point, cues, "cue", "start_cue"), english, chinese));
                        }
                    }
                    if (!title.isEmpty()) chapters.add(new Chapter(startMs, title, points));
                }
            }

            ArrayList<Caption> captions = new ArrayList<>();
            JSONArray rawCaptions = json.optJSONArray("sentences");
            if (rawCaptions == null) rawCaptions = json.optJSONArray("captions");
            if (rawCaptions != null) {
                for (int index = 0; index < rawCaptions.length(); index++) {
                    JSONObject item = rawCaptions.optJSONObject(index);
                    if (item == null) continue;
                    String english = firstNonEmpty(item, "english", "text", "caption");
                    String chinese = firstNonEmpty(item, "chinese", "translation_zh", "translation");
                    // durationMs is preferred over duration_ms; a missing duration gives 0, and a
                    // negative one is clamped to 0.
                    long explicitDuration = item.optLong("durationMs", item.optLong("duration_ms", 0L));
                    long duration = Math.max(0L, explicitDuration);
                    if (english.isEmpty() && chinese.isEmpty()) continue;
                    captions.add(new Caption(resolveStartMs(item, cues, "cue", "start_cue"), duration, english, chinese));
                }
            }
            // An empty result counts as a failure, so parseText moves on to the line format.
            if (summary.isEmpty() && chapters.isEmpty() && captions.isEmpty())
                throw new Exception("解析结果为空");
            return new StoryAnalysis(summary, chapters, captions);
        } catch (Throwable error) {
            // Callers receive the original throwable, such as a JSONException, unwrapped.
            throw sneakyThrow(error);
        }
    }

    public static StoryAnalysis parseText(String raw) {
        try {
            return parseAnalysis(raw);
        } catch (Exception fallback) {
            StringBuilder summary = new StringBuilder();
            ArrayList<Chapter> chapters = new ArrayList<>();
            ArrayList<Caption> captions = new ArrayList<>();
            Chapter current = null;
            boolean inHighlights = false;
            boolean inKeyEnglish = false;
            for (String line : (raw == null ? "" : raw).split("\\r?\\n")) {
                line = line.trim();
                // The end marker is skipped, not treated as a stop, so lines after it are still
                // read.
                if (line.isEmpty() || "SONG AIR PU END".equalsIgnoreCase(line)) {
                    continue;
                }
                if (line.equals("亮点") || line.equals("故事亮点")) {
                    inHighlights = true;
                    inKeyEnglish = false;
                    continue;
                }
                if (line.equals("关键英语")) {
                    inKeyEnglish = true;
                    inHighlights = false;
                    continue;
                }
                if (line.equals("故事概述")) {
                    continue;
                }
                Matcher matcher = LINE_PATTERN.matcher(line);
                if (!matcher.matches()) {
                    // Untimed lines inside either block are dropped; elsewhere they build the
                    // summary, one per line.
                    if (inHighlights || inKeyEnglish) {
                        continue;
                    }
                    if (summary.length() > 0) {
                        summary.append('\n');
                    }
                    summary.append(line);
                    continue;
                }
                // [3:05] gives (3*60+5)*1000 = 185000. Seconds over 59 are not rejected, so 1:75
                // gives 135000.
                long startMs = ((Long.parseLong(matcher.group(1)) * 60L) + Long.parseLong(matcher.group(2))) * 1000L;
                String content = matcher.group(3).trim();
                // The fullwidth bar is tried before the ASCII one; text before it is English and
                // text after it is Chinese.
                int separator = content.indexOf('\uFF5C');
                if (separator < 0) {
                    separator = content.indexOf('|');
                }
                String english;
                String chinese;
                if (separator >= 0) {
                    english = content.substring(0, separator).trim();
                    chinese = content.substring(separator + 1).trim();
                } else {
                    // A trailing bracketed part is the translation, and fullwidth brackets win.
                    // ASCII ones are tried only when there is no fullwidth opening bracket. start
                    // > 0 needs text before the bracket, so a fully bracketed line stays English.
                    int start = content.lastIndexOf('\uFF08');
                    int end = content.endsWith("\uFF09") ? content.length() - 1 : -1;
                    if (start < 0) {
                        start = content.lastIndexOf('(');
                        end = content.endsWith(")") ? content.length() - 1 : -1;
                    }
                    if (start > 0 && end > start) {
                        english = content.substring(0, start).trim();
                        chinese = content.substring(start + 1, end).trim();
                    } else {
                        english = content.trim();
                        chinese = "";
                    }
                }
                // Outside the key-English block, an untranslated line without Latin letters is a chapter heading
                boolean isPoint = true;
                // For example, 0:30 followed only by CJK text opens a heading, while 0:30 Chapter
                // One becomes a point.
                if (!inKeyEnglish && chinese.length() <= 0) {
                    isPoint = false;
                    for (int index = 0; index < english.length(); index++) {
                        char letter = english.charAt(index);
                        if (letter >= 'A' && letter <= 'Z' || letter >= 'a' && letter <= 'z') {
                            isPoint = true;
                            break;
                        }
                    }
                }
                if (isPoint) {
                    // A point before any heading opens a default chapter named for the current
                    // block. current is not reset when a block heading appears, so points in a
                    // later block join the previous chapter.
                    if (current == null) {
                        current = new Chapter(startMs, inKeyEnglish ? "关键英语" : "故事亮点", new ArrayList<>());
                        chapters.add(current);
                    }
                    current.points.add(new ChapterPoint(startMs, english, chinese));
                    // Each point is also a caption with a fixed 4000 ms duration.
                    captions.add(new Caption(startMs, 4000L, english, chinese));
                } else {
                    current = new Chapter(startMs, content, new ArrayList<>());
                    chapters.add(current);
                }
            }
            StoryAnalysis analysis = new StoryAnalysis(summary.toString(), chapters, captions);
            // If the line format yields nothing either, the original JSON failure is rethrown.
            if (analysis.summary.isEmpty() && analysis.chapters.isEmpty() && analysis.captions.isEmpty()) {
                throw fallback;
            }
            return analysis;
        }
    }

    /**
     * A cue key counts only as a 1-based index within cues. Otherwise the first present key of
     * startMs, start_ms, timestamp_ms and timestamp is used, clamped to at least 0, and 0 when
     * none exist. With cues [0, 5000], cue 2 gives 5000 and cue 3 falls through.
     */
    public static long resolveStartMs(JSONObject json, ArrayList<Long> cues, String... keys) {
        for (String key : keys) {
            if (json.has(key)) {
                int cue = json.optInt(key, -1);
                if (cue >= 1 && cue <= cues.size()) {
                    return cues.get(cue - 1);
                }
            }
        }
        if (json.has("startMs")) return Math.max(0L, json.optLong("startMs"));
        if (json.has("start_ms")) return Math.max(0L, json.optLong("start_ms"));
        if (json.has("timestamp_ms")) return Math.max(0L, json.optLong("timestamp_ms"));
        return Math.max(0L, json.optLong("timestamp"));
    }

    /**
     * Returns the last caption starting at or before currentTimeMs, stopping at the first later
     * start, or -1 when there is none. With starts 0, 4000 and 8000, time 5000 gives 1.
     */
    public static int findCaptionIndex(ArrayList<Caption> captions, long currentTimeMs) {
        int index = -1;
        for (int i = 0; i < captions.size(); i++) {
            if (captions.get(i).startMs > currentTimeMs) {
                break;
            }
            index = i;
        }
        return index;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
