/*
 * Runs a small HTTP/1.1 request handler that streams uploaded videos into topic folders under
 * mediaDir, serves a built-in control page and a JSON library listing, and passes playback,
 * teaching and picture-book commands to MainActivity. handleClient parses one request per socket
 * and answers with Connection: close. OPTIONS, the page at "/" and /health need no PIN; every
 * other route must carry the PIN as the "pin" query parameter, and failed tries are rate-limited
 * per client address through failedAttempts. Story text is kept in the shared volatile storyJson
 * field and in ".story.txt" sidecar files beside each media file. loadStoryForMedia and
 * findMediaByTitle match videos to those sidecars.
 */
package app.playback;

import android.util.Log;

import com.evvizo.receiver.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a narrow local HTTP protocol over plain sockets: PIN-authenticated
 * media upload plus playback commands. It is not a general-purpose web server.
 */
public final class CastServer {
    /**
     * The PIN that every protected route compares, by exact string equality, against the "pin"
     * query parameter.
     */
    public final String pin;
    /**
     * Root of the media library. Each direct subfolder is a topic, and that topic's media files
     * and their ".story.txt" sidecars sit side by side inside it.
     */
    public final File mediaDir;
    public final MainActivity activity;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Failed-PIN counters keyed by the client's textual IP address. Each holder's timeMs marks the
     * start of its current one-minute window and its index counts failures within that window.
     * handleClient removes the entry as soon as a request passes the PIN check.
     */
    public final ConcurrentHashMap<String, PositionHolder> failedAttempts = new ConcurrentHashMap<>();
    /**
     * One permit, so at most one video upload streams to disk at a time. The upload route uses
     * tryAcquire, so a second concurrent upload is refused with 409 rather than queued.
     */
    public final Semaphore uploadLock = new Semaphore(1);
    public final int port = 8192;
    public volatile boolean running;
    /**
     * Story payload served by GET /api/story. It is written by POST /api/story and by analysis
     * uploads, and reset to empty by the "stop" control action. It is volatile because each
     * request runs on its own client thread.
     */
    public volatile String storyJson = "";
    public ServerSocket serverSocket;

    public CastServer(String pin, File mediaDir, MainActivity activity) {
        this.pin = pin;
        this.mediaDir = mediaDir;
        this.activity = activity;
    }

    /**
     * Builds the sidecar path in the same folder by appending a suffix to the full media name, so
     * "clip.mp4" maps to "clip.mp4.story.txt".
     */
    public static File sidecarFile(File media) {
        return new File(media.getParentFile(), media.getName()
                + ".story.txt");
    }

    /**
     * A media file is any regular file that is neither an in-progress upload (".part") nor a story
     * sidecar. Directories are excluded because isFile is false for them.
     */
    public static boolean isMediaFile(File file) {
        return file.isFile()
                && !file.getName().endsWith(".part")
                && !file.getName().endsWith(".story.txt");
    }

    /**
     * Encodes the body as UTF-8 before sending, so the Content-Length written by sendResponse
     * counts bytes, not characters.
     */
    public static void sendJson(BufferedOutputStream output, int status, String json) throws IOException {
        sendResponse(output, status, "application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Backslashes are doubled first. If quotes were escaped first, the backslashes added for them
     * would be doubled again. Only backslash, double quote and newline are handled.
     */
    public static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /**
     * Recursively sums the sizes of media files only, so partial uploads and sidecars do not count
     * toward the 4 GiB library quota. A null or missing path yields 0.
     */
    public static long totalSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return isMediaFile(file) ? file.length() : 0L;
        }
        long size = 0L;
        // listFiles returns null when the directory cannot be read. Such a directory then adds
        // nothing to the sum.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += totalSize(child);
            }
        }
        return size;
    }

    /**
     * Treats null as empty, then checks the trimmed text. Accepted text is at least 80 characters
     * long and contains none of three fixed rejection phrases. It must also either start with "{"
     * or contain at least one of three fixed marker phrases.
     */
    public static boolean looksLikeStory(String story) {
        String value = story == null ? "" : story.trim();
        return value.length() >= 80
                && !value.contains("请分析附件")
                && !value.contains("不要解释任务")
                && !value.contains("最后一行必须写")
                && (value.startsWith("{") || value.contains("亮点") || value.contains("故事概述") || value.contains("故事地图"));
    }

    /**
     * Returns the fallback for null or unparsable input. For example, "12x" with fallback -1 gives
     * -1. Callers use this fallback to mean "absent".
     */
    public static long parseLongOr(String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Returns the media's own sidecar text when it passes looksLikeStory. Otherwise it scans every
     * sidecar in every topic under the library root, here the grandparent of the media file. It
     * looks for a sidecar whose media file is the same path or has identical content by the
     * size-plus-edges test. Among matching sidecars that pass looksLikeStory, the longest text
     * wins. The winner is copied to this media's own sidecar, so the next call succeeds on the
     * first branch. An empty string means no story was found.
     */
    public static String loadStoryForMedia(File media) {
        String story = readText(sidecarFile(media));
        if (looksLikeStory(story)) {
            return story;
        }
        // Otherwise look for a sidecar next to an identical copy of this file
        // elsewhere in the library.
        File folder = media.getParentFile();
        // A media file has to sit inside a topic folder under a root. With no grandparent
        // directory, there are no sibling topics to search.
        File root = folder == null ? null : folder.getParentFile();
        if (root == null || !root.isDirectory()) {
            return "";
        }
        String best = "";
        File[] topicDirs = root.listFiles(new StoryFileFilter(0));
        if (topicDirs == null) {
            return "";
        }
        for (File topic : topicDirs) {
            File[] sidecars = topic.listFiles(new StoryFileFilter(1));
            if (sidecars == null) {
                continue;
            }
            for (File sidecar : sidecars) {
                String name = sidecar.getName();
                // Strips the ".story.txt" suffix to recover the media file the sidecar belongs to.
                // For example, "a.mp4.story.txt" becomes "a.mp4" in the same topic.
                File other = new File(topic, name.substring(
                        0, name.length() - ".story.txt".length()));
                boolean match = false;
                // Equal length is a cheap precondition. Only files of identical length are opened
                // and byte-compared.
                if (media.isFile() && other.isFile() && media.length() == other.length()) {
                    if (media.equals(other)) {
                        match = true;
                    } else {
                        // Same size plus matching first and last 64 KiB counts as the same file.
                        try (RandomAccessFile mediaFile = new RandomAccessFile(media, "r");
                             RandomAccessFile otherFile = new RandomAccessFile(other, "r")) {
                            // The two buffers are reused for the head and then the tail
                            // comparison. readChunk zero-fills any unread remainder, so a file
                            // shorter than 64 KiB still compares cleanly.
                            byte[] left = new byte[64 * 1024];
                            byte[] right = new byte[left.length];
                            boolean headMatch = readChunk(mediaFile, 0, left) && readChunk(otherFile, 0, right)
                                    && Arrays.equals(left, right);
                            // The tail window starts 64 KiB before the end. A 100 KiB file is
                            // compared at offset 36 KiB. A file shorter than 64 KiB gives offset
                            // 0, so the tail check repeats the head check.
                            long tail = Math.max(0L, media.length() - left.length);
                            match = headMatch && readChunk(mediaFile, tail, left)
                                    && readChunk(otherFile, tail, right)
                                    && Arrays.equals(left, right);
                        } catch (IOException ignored) {
                        }
                    }
                }
                if (match) {
                    String candidate = readText(sidecar);
                    // Keeps the longest qualifying text when several identical copies have
                    // sidecars.
                    if (looksLikeStory(candidate) && candidate.length() > best.length()) {
                        best = candidate;
                    }
                }
            }
        }
        // Migration is best effort. A write failure is only logged, and the found story is still
        // returned.
        if (!best.isEmpty()) {
            try {
                writeStory(media, best);
            } catch (IOException exception) {
                Log.w("EvviZo.HTTP", "Could not migrate matching story sidecar", exception);
            }
        }
        return best;
    }

    /**
     * Returns an empty string for a missing file, a non-regular file, a file over 1 MiB or any
     * read error. Callers therefore treat "" uniformly as "no text".
     */
    public static String readText(File file) {
        if (!file.isFile() || file.length() > 1024 * 1024) {
            return "";
        }
        try (InputStream input = new FileInputStream(file)) {
            // The 1 MiB cap above keeps this int cast of the length in range.
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                    (int) file.length());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException exception) {
            return "";
        }
    }

    /**
     * Reads exactly Content-Length bytes. It returns null when the header is missing, unparsable,
     * zero or above maxBytes, so callers map null to their own error status. A stream that ends
     * before the declared length throws IOException.
     */
    public static byte[] readBody(HttpRequest request,
                                  BufferedInputStream input,
                                  long maxBytes) throws IOException {
        long remaining = parseLongOr(request.headers.get("content-length"), -1L);
        if (remaining <= 0L || remaining > maxBytes) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) remaining);
        byte[] buffer = new byte[8192];
        while (remaining > 0L) {
            // Never asks for more than the remaining count, so no bytes beyond this body are
            // consumed from the socket.
            int read = input.read(buffer, 0,
                    (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new IOException("Request body ended early");
            }
            output.write(buffer, 0, read);
            remaining -= read;
        }
        return output.toByteArray();
    }

    /**
     * Fills the whole buffer from the given offset, looping because RandomAccessFile.read may
     * return fewer bytes than requested. It returns true when the buffer is full. On a partial
     * read it zero-fills the rest and returns true. It returns false only when no byte could be
     * read, for example when the offset is at or past the end of the file.
     */
    public static boolean readChunk(RandomAccessFile file,
                                    long offset,
                                    byte[] buffer) throws IOException {
        file.seek(offset);
        int filled = 0;
        while (filled < buffer.length) {
            int read = file.read(buffer, filled, buffer.length - filled);
            if (read < 0) {
                break;
            }
            filled += read;
        }
        if (filled == buffer.length) {
            return true;
        }
        // Zeroing the unread tail keeps stale bytes from an earlier read from affecting the
        // Arrays.equals comparison.
        Arrays.fill(buffer, filled, buffer.length, (byte) 0);
        return filled > 0;
    }

    /**
     * Writes a complete HTTP/1.1 response, with CORS headers on every reply and Connection: close,
     * then flushes. The body length sets Content-Length, so the client knows where the body ends.
     */
    public static void sendResponse(BufferedOutputStream output,
                                    int status,
                                    String contentType,
                                    byte[] body) throws IOException {
        // Maps the status codes this class uses to their standard reason phrases. Any other code
        // gets the generic phrase "Error".
        String reason = status == 200 ? "OK"
                : status == 204 ? "No Content"
                : status == 400 ? "Bad Request"
                : status == 401 ? "Unauthorized"
                : status == 404 ? "Not Found"
                : status == 409 ? "Conflict"
                : status == 411 ? "Length Required"
                : status == 413 ? "Payload Too Large"
                : status == 429 ? "Too Many Requests"
                : status == 507 ? "Insufficient Storage"
                : status == 500 ? "Internal Server Error" : "Error";
        String headers = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n"
                + "Access-Control-Allow-Headers: Content-Type, X-Filename, X-Topic\r\n"
                + "Connection: close\r\n\r\n";
        // Header text is ASCII-only here, so US_ASCII encoding is lossless. Content types and the
        // reason phrase contain no non-ASCII characters.
        output.write(headers.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    /**
     * Keeps letters and digits from any script, plus dot, underscore, space, hyphen and the
     * brackets of uniqueFile's copy counter, and turns everything else into "_". Slashes
     * therefore cannot survive. Blank input becomes "video.mp4". Names over 120 characters keep
     * their last 120, which preserves the extension. A 150-character name drops its first 30.
     */
    public static String sanitizeFileName(String value) {
        String sanitized = value.replaceAll("[^\\p{L}\\p{N}._ ()-]", "_").trim();
        if (sanitized.isEmpty()) {
            sanitized = "video.mp4";
        }
        return sanitized.length() > 120
                ? sanitized.substring(sanitized.length() - 120) : sanitized;
    }

    /**
     * Unlike file names, dots are replaced here, so a topic can never be "." or "..". Null or
     * blank input falls back to a fixed default topic name. Results over 40 characters keep their
     * first 40.
     */
    public static String sanitizeTopic(String raw) {
        String value = raw == null ? "未分类" : raw.replaceAll("[^\\p{L}\\p{N}_ -]", "_").trim();
        if (value.isEmpty()) {
            value = "未分类";
        }
        return value.length() > 40 ? value.substring(0, 40) : value;
    }

    /**
     * Returns the name unchanged when it is free. Otherwise it inserts a counter before the last
     * dot, so "clip.mp4" becomes "clip (2).mp4", then "clip (3).mp4". A leading-dot name such as
     * ".x" gives dot 0, which is treated as having no extension.
     */
    public static File uniqueFile(File directory, String fileName) {
        File target = new File(directory, fileName);
        if (!target.exists()) {
            return target;
        }
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int index = 2; index < 10000; index++) {
            target = new File(directory, base + " (" + index + ")" + extension);
            if (!target.exists()) {
                return target;
            }
        }
        // After counters 2 through 9999 are all taken, it prefixes the current time in
        // milliseconds instead.
        return new File(directory, System.currentTimeMillis() + "-" + fileName);
    }

    /**
     * Decodes percent-escapes as UTF-8. Malformed input such as "%zz" makes URLDecoder throw, and
     * the raw value is then returned unchanged. Note that URLDecoder also turns "+" into a space.
     */
    public static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Accepts only the requesting client's own media URL. The host must consist only of digits and
     * dots, so IPv6 addresses are rejected. The URL must use port 18889 and the path "/media/"
     * followed by exactly 32 lowercase hex characters and "/video.wav".
     */
    public static boolean isPhoneMediaUrl(String url, String phoneHost) {
        if (url == null || phoneHost == null || !phoneHost.matches("[0-9.]+")) {
            return false;
        }
        String prefix = "http://" + phoneHost
                + ":18889/media/";
        return url.startsWith(prefix)
                && url.substring(prefix.length()).matches("[0-9a-f]{32}/video\\.wav");
    }

    /**
     * Does nothing for a null media file or blank story. Otherwise it writes the trimmed text,
     * replacing any earlier sidecar.
     */
    public static void writeStory(File media, String story) throws IOException {
        if (media == null || story == null || story.trim().isEmpty()) {
            return;
        }
        File destination = sidecarFile(media);
        try (FileOutputStream output = new FileOutputStream(destination)) {
            output.write(story.trim().getBytes(StandardCharsets.UTF_8));
            // Forces the data to storage before the stream closes, so the sidecar survives a
            // sudden power loss once this returns.
            output.getFD().sync();
        }
    }

    /**
     * Looks only at media files whose sidecar passes looksLikeStory. A normalized-name match
     * returns immediately. Otherwise the method falls back to size, and only when exactly one such
     * file has the expected size. An expectedSize below 0 disables the size fallback. Null or
     * blank titles return null.
     */
    public File findMediaByTitle(String title, long expectedSize) {
        if (title == null || title.trim().isEmpty()) {
            return null;
        }
        // Normalizes names so different spellings of the same title compare equal. The name is
        // lowercased, a 2–5 character extension is removed, then a trailing copy counter, then
        // every non-letter, non-digit character. "My Clip (2).MP4" becomes "myclip".
        String wanted = title.toLowerCase(Locale.ROOT)
                .replaceFirst("\\.[a-z0-9]{2,5}$", "")
                .replaceFirst("\\s*\\(\\d+\\)$", "")
                .replaceAll("[^\\p{L}\\p{N}]", "");
        File[] topics = mediaDir.listFiles(new StoryFileFilter(0));
        if (topics == null) {
            return null;
        }
        File sizeMatch = null;
        int sizeMatches = 0;
        for (File topic : topics) {
            File[] files = topic.listFiles(new StoryFileFilter(3));
            if (files == null) {
                continue;
            }
            for (File media : files) {
                if (!looksLikeStory(readText(sidecarFile(media)))) {
                    continue;
                }
                String candidate = media.getName().toLowerCase(Locale.ROOT)
                        .replaceFirst("\\.[a-z0-9]{2,5}$", "")
                        .replaceFirst("\\s*\\(\\d+\\)$", "")
                        .replaceAll("[^\\p{L}\\p{N}]", "");
                // The first name match in listing order wins, even if later files would also
                // match.
                if (candidate.equals(wanted)) {
                    return media;
                }
                // Records the size match but keeps counting. Two or more matches make the size
                // fallback ambiguous, and the method then returns null.
                if (expectedSize >= 0 && media.length() == expectedSize) {
                    sizeMatch = media;
                    sizeMatches++;
                }
            }
        }
        // Fall back to a size match only when it is unambiguous.
        return sizeMatches == 1 ? sizeMatch : null;
    }

    /**
     * Handles exactly one request and closes the socket through try-with-resources. Routes are
     * checked in order: OPTIONS preflight, the public page and health check, the PIN gate, then
     * the authenticated API routes, with 404 for anything unmatched. Exceptions are logged and no
     * response is attempted, so a failed upload simply sees the connection close.
     */
    public void handleClient(Socket socket) {
        try (Socket client = socket;
             BufferedInputStream input = new BufferedInputStream(client.getInputStream());
             BufferedOutputStream output = new BufferedOutputStream(client.getOutputStream())) {
            HttpRequest request = HttpRequest.parseRequest(input);
            // A null result means no request could be parsed, so the connection is closed without
            // a reply.
            if (request == null) {
                return;
            }
            String clientAddress = client.getInetAddress().getHostAddress();
            // Preflight requests are answered before the PIN check, because browsers send them
            // without the query PIN. The CORS headers come from sendResponse.
            if ("OPTIONS".equals(request.method)) {
                sendResponse(output, 204, "text/plain", new byte[0]);
                return;
            }
            if ("GET".equals(request.method) && "/".equals(request.path)) {
                // The control page keeps the PIN in localStorage and appends it as the "pin" query
                // parameter to every call. It uploads the raw file body with URI-encoded
                // X-Filename and X-Topic headers, which handleVideoUpload decodes. It escapes
                // library names with esc before inserting them as HTML.
                String html = "<!doctype html>\n"
                        + "<html lang=\"zh-CN\">\n"
                        + "<head>\n"
                        + "  <meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n"
                        + "  <title>老爹伴读</title>\n"
                        + "  <style>\n"
                        + "    :root{color-scheme:dark;--bg:#07111f;--panel:#101f2d;--cyan:#65e4f2;--text:#f7fafc;--muted:#9db0bf}\n"
                        + "    *{box-sizing:border-box}body{margin:0;background:radial-gradient(circle at 80% 0,#173451,var(--bg) 42%);color:var(--text);font:16px/1.45 system-ui,sans-serif;min-height:100vh;padding:24px}\n"
                        + "    main{max-width:680px;margin:4vh auto}small,.muted{color:var(--muted)}h1{font-size:42px;margin:8px 0 4px}h1 span{color:var(--cyan)}\n"
                        + "    .card{background:#d9101f2d;border:1px solid #31506a;border-radius:24px;padding:24px;margin-top:20px;box-shadow:0 24px 80px #0006}\n"
                        + "    label{display:block;color:var(--muted);margin:10px 0 6px}input,select{width:100%;border:1px solid #496176;background:#07111f;color:white;border-radius:12px;padding:14px;font-size:18px}\n"
                        + "    input[type=file]{padding:12px}.row{display:grid;grid-template-columns:repeat(3,1fr);gap:10px;margin-top:12px}\n"
                        + "    button{border:0;border-radius:12px;padding:14px 10px;background:#23374a;color:white;font-weight:700;font-size:16px;cursor:pointer}\n"
                        + "    button.primary{background:linear-gradient(135deg,var(--cyan),#6685ff);color:#06101c}button:disabled{opacity:.45}\n"
                        + "    progress{width:100%;height:14px;margin-top:15px;accent-color:var(--cyan)}#message{min-height:24px;margin-top:12px}.head{display:flex;justify-content:space-between;align-items:center;gap:12px}.head button{padding:9px 12px}.topic{margin-top:18px}.topic-title{display:flex;justify-content:space-between;align-items:center}.topic-title button{color:var(--cyan)}.item{display:flex;align-items:center;justify-content:space-between;gap:12px;border-top:1px solid #284156;padding:12px 0}.item-name{overflow:hidden;text-overflow:ellipsis}.item small{display:block}.empty{color:var(--muted);padding:14px 0}\n"
                        + "  </style>\n"
                        + "</head>\n"
                        + "<body><main>\n"
                        + "  <small>家庭局域网投屏 · v0.1</small><h1>Song <span>Air Pu</span></h1><div class=\"muted\">视频只在你的设备与电视之间传输，不经过云端。</div>\n"
                        + "  <section class=\"card\">\n"
                        + "    <label for=\"pin\">电视配对码</label><input id=\"pin\" inputmode=\"numeric\" maxlength=\"6\" placeholder=\"电视上显示的 6 位数字\">\n"
                        + "    <label for=\"topic\">保存到专题</label><select id=\"topic\"><option>英语 1-3 年级磨耳朵</option><option>英语会话故事</option><option>格林童话</option><option>未分类</option></select>\n"
                        + "    <label for=\"file\">选择本地视频</label><input id=\"file\" type=\"file\" accept=\"video/mp4,video/webm,video/*\">\n"
                        + "    <button id=\"cast\" class=\"primary\" style=\"width:100%;margin-top:14px\">投到电视并保存</button>\n"
                        + "    <progress id=\"progress\" max=\"100\" value=\"0\"></progress><div id=\"message\" class=\"muted\">建议优先使用 MP4（H.264 + AAC）。</div>\n"
                        + "  </section>\n"
                        + "  <section class=\"card\"><strong>遥控</strong><div class=\"row\">\n"
                        + "    <button data-action=\"seekBy\" data-value=\"-10000\">\u221210 秒</button><button data-action=\"play\">继续</button><button data-action=\"seekBy\" data-value=\"10000\">+10 秒</button>\n"
                        + "    <button data-action=\"volumeDown\">音量 \u2212</button><button data-action=\"pause\">暂停</button><button data-action=\"volumeUp\">音量 +</button>\n"
                        + "  </div></section>\n"
                        + "  <section class=\"card\"><div class=\"head\"><strong>儿童英语内容库</strong><button id=\"refresh\">刷新</button></div><div id=\"library\" class=\"empty\">输入配对码后刷新内容库</div></section>\n"
                        + "</main><script>\n"
                        + "  const $=s=>document.querySelector(s),pin=$('#pin'),topic=$('#topic'),file=$('#file'),cast=$('#cast'),progress=$('#progress'),message=$('#message'),library=$('#library');\n"
                        + "  pin.value=localStorage.sapPin||''; pin.oninput=()=>localStorage.sapPin=pin.value;\n"
                        + "  const endpoint=(path,params={})=>{const q=new URLSearchParams({pin:pin.value,...params});return path+'?'+q};\n"
                        + "  cast.onclick=()=>{const f=file.files[0];if(pin.value.length!==6){message.textContent='请填写 6 位配对码';return}if(!f){message.textContent='请先选择视频';return}\n"
                        + "    cast.disabled=true;progress.value=0;message.textContent='正在传输 '+f.name;\n"
                        + "    const xhr=new XMLHttpRequest();xhr.open('POST',endpoint('/api/upload'));xhr.setRequestHeader('X-Filename',encodeURIComponent(f.name));xhr.setRequestHeader('X-Topic',encodeURIComponent(topic.value));\n"
                        + "    xhr.upload.onprogress=e=>{if(e.lengthComputable)progress.value=e.loaded/e.total*100};\n"
                        + "    xhr.onload=()=>{cast.disabled=false;const ok=xhr.status>=200&&xhr.status<300;message.textContent=ok?'已保存到「'+topic.value+'」，电视正在播放':'发送失败：'+(xhr.responseText||xhr.status);if(ok)loadLibrary()};\n"
                        + "    xhr.onerror=()=>{cast.disabled=false;message.textContent='连接失败，请确认设备在同一 Wi-Fi'};xhr.send(f)};\n"
                        + "  document.querySelectorAll('[data-action]').forEach(b=>b.onclick=async()=>{try{const r=await fetch(endpoint('/api/control',{action:b.dataset.action,value:b.dataset.value||0}),{method:'POST'});message.textContent=r.ok?'指令已发送':'控制失败，请检查配对码'}catch(e){message.textContent='无法连接电视'}});\n"
                        + "  const post=async(path,params)=>{const r=await fetch(endpoint(path,params),{method:'POST'});if(!r.ok)throw new Error(await r.text());return r.json()};\n"
                        + "  const esc=s=>String(s).replace(/[&<>\"']/g,c=>({'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;',\"'\":'&#39;'}[c]));\n"
                        + "  const size=n=>n>1073741824?(n/1073741824).toFixed(1)+' GB':(n/1048576).toFixed(1)+' MB';\n"
                        + "  async function loadLibrary(){if(pin.value.length!==6){library.className='empty';library.textContent='请先输入 6 位配对码';return}library.className='empty';library.textContent='正在读取…';try{const r=await fetch(endpoint('/api/library'));if(!r.ok)throw new Error(await r.text());const data=await r.json(),groups={};data.items.forEach(x=>(groups[x.topic]??=[]).push(x));if(!data.items.length){library.textContent='还没有内容，先从上方导入一个视频。';return}library.className='';library.innerHTML=Object.entries(groups).map(([name,items])=>`<div class=\"topic\"><div class=\"topic-title\"><strong>${esc(name)} · ${items.length} 集</strong><button data-play-topic=\"${esc(name)}\">连续播放</button></div>${items.map(x=>`<div class=\"item\"><div class=\"item-name\">${esc(x.file)}<small>${size(x.size)}</small></div><button data-play data-topic=\"${esc(x.topic)}\" data-file=\"${esc(x.file)}\">播放</button></div>`).join('')}</div>`).join('');library.querySelectorAll('[data-play]').forEach(b=>b.onclick=async()=>{try{await post('/api/play',{topic:b.dataset.topic,file:b.dataset.file});message.textContent='已在电视播放 '+b.dataset.file}catch(e){message.textContent='播放失败：'+e.message}});library.querySelectorAll('[data-play-topic]').forEach(b=>b.onclick=async()=>{try{const x=await post('/api/play-topic',{topic:b.dataset.playTopic});message.textContent='开始连续播放，共 '+x.count+' 集'}catch(e){message.textContent='播放失败：'+e.message}})}catch(e){library.textContent='读取失败，请检查配对码和网络'}}\n"
                        + "  $('#refresh').onclick=loadLibrary;pin.addEventListener('change',loadLibrary);if(pin.value.length===6)loadLibrary();\n"
                        + "</script></body></html>\n";
                sendResponse(output, 200, "text/html; charset=utf-8",
                        html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(request.method) && "/health".equals(request.path)) {
                sendJson(output, 200, "{\"ok\":true,\"name\":\"LumaMate\"}");
                return;
            }
            // Every route below this point requires the exact PIN. On a mismatch, allowRequest
            // counts the failure. The ninth failure within the window returns 429 instead of 401.
            if (!pin.equals(request.query.get("pin"))) {
                if (!allowRequest(clientAddress)) {
                    sendJson(output, 429,
                            "{\"ok\":false,\"error\":\"配对失败次数过多，请稍后再试\"}");
                    return;
                }
                sendJson(output, 401, "{\"ok\":false,\"error\":\"配对码错误\"}");
                return;
            }
            // A correct PIN clears the address's failure counter, so earlier mistakes do not carry
            // over.
            failedAttempts.remove(clientAddress);
            if ("GET".equals(request.method) && "/api/status".equals(request.path)) {
                PlaybackSnapshot snapshot = activity.getPlaybackState();
                String state = escapeJson(snapshot.playback);
                int position = snapshot.positionMs;
                int duration = snapshot.durationMs;
                boolean hasStory = snapshot.hasStory;
                boolean storyVisible = snapshot.storyVisible;
                boolean sentenceAudioPlaying = snapshot.sentenceAudioPlaying;
                long sentenceStartMs = snapshot.selectedSentenceStartMs;
                String sentenceAudio = escapeJson(snapshot.sentenceAudio);
                String teachingSessionId = escapeJson(activity.getSessionId());
                // Builds the JSON by hand. String values go through escapeJson, while numbers and
                // booleans are appended as they are.
                sendJson(output, 200, "{\"ok\":true,\"playback\":\"" + state
                        + "\",\"positionMs\":" + position
                        + ",\"durationMs\":" + duration
                        + ",\"hasStory\":" + hasStory
                        + ",\"storyVisible\":" + storyVisible
                        + ",\"sentenceAudioPlaying\":" + sentenceAudioPlaying
                        + ",\"selectedSentenceStartMs\":" + sentenceStartMs
                        + ",\"sentenceAudio\":\"" + sentenceAudio
                        + "\",\"teachingSession\":\"" + teachingSessionId
                        + "\",\"pictureBookTeaching\":true,\"pictureBookNarration\":true,\"pictureBookPage\":"
                        + activity.getPageIndex()
                        + ",\"pictureBookAudioPlaying\":" + activity.isSpeaking()
                        + ",\"teachingVoice\":\"" + escapeJson(activity.getVoiceState())
                        + "\",\"teachingReadingRequest\":" + activity.getReadingRequest()
                        + ",\"teachingFailedReadingRequest\":" + activity.getFailedReadingRequest()
                        + ",\"teachingClip\":\"" + escapeJson(activity.getClipState()) + "\"}");
                return;
            }
            if ("GET".equals(request.method) && "/api/story".equals(request.path)) {
                // An empty storyJson means nothing has been posted since start-up or since the
                // last "stop", so the route answers 404.
                if (storyJson.isEmpty()) {
                    sendJson(output, 404, "{\"ok\":false,\"error\":\"故事地图尚未准备好\"}");
                } else {
                    // Sends the stored text as-is, without checking that it is valid JSON.
                    sendResponse(output, 200, "application/json; charset=utf-8",
                            storyJson.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            if ("GET".equals(request.method) && "/api/library-story".equals(request.path)) {
                // A missing or invalid "size" becomes -1, which makes findMediaByTitle match by
                // name only.
                File match = findMediaByTitle(request.query.get("title"),
                        parseLongOr(request.query.get("size"), -1L));
                String story = match == null ? "" : loadStoryForMedia(match);
                if (story.isEmpty()) {
                    sendJson(output, 404, "{\"ok\":false,\"error\":\"没有找到这个视频的故事解析\"}");
                } else {
                    sendResponse(output, 200, "application/json; charset=utf-8",
                            story.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            if ("GET".equals(request.method) && "/api/library".equals(request.path)) {
                sendJson(output, 200, libraryJson());
                return;
            }
            if ("POST".equals(request.method) && "/api/play".equals(request.path)) {
                // resolveMediaFile sanitizes both names and keeps the result inside the topic
                // folder. A missing parameter or a non-media target gives 404.
                File selected = resolveMediaFile(request.query.get("topic"), request.query.get("file"));
                if (selected == null) {
                    sendJson(output, 404, "{\"ok\":false,\"error\":\"视频不存在\"}");
                    return;
                }
                // Playback is started on the activity's UI thread. The HTTP reply does not wait
                // for it.
                activity.runOnUiThread(new BackgroundTask(activity, selected, 0));
                sendJson(output, 200, "{\"ok\":true}");
                return;
            }
            if ("POST".equals(request.method) && "/api/play-topic".equals(request.path)) {
                // Files come back in FileComparator(0) order. A missing topic folder yields an
                // empty list and a 404.
                ArrayList<File> files = listTopicFiles(request.query.get("topic"));
                if (files.isEmpty()) {
                    sendJson(output, 404, "{\"ok\":false,\"error\":\"专题中还没有视频\"}");
                    return;
                }
                activity.playTopic(files);
                sendJson(output, 200, "{\"ok\":true,\"count\":" + files.size() + "}");
                return;
            }
            if ("POST".equals(request.method) && "/api/teaching".equals(request.path)) {
                // Caps teaching commands at 12 KiB. A missing, oversized or unparsable body leaves
                // command null, which produces 400.
                byte[] body = readBody(request, input, 12288L);
                JSONObject command = null;
                if (body != null) {
                    try {
                        command = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    } catch (JSONException ignored) {
                        command = null;
                    }
                }
                // speakAudio commands must point at this client's own media URL.
                if (command == null || ("speakAudio".equals(command.optString("action"))
                        && !isPhoneMediaUrl(command.optString("url"), clientAddress))) {
                    // Reached for a missing or invalid command, or for a speakAudio URL that is
                    // not the caller's own media URL. When the activity rejects a valid command,
                    // the reply is 409 instead.
                    sendJson(output, 400, "{\"ok\":false}");
                } else if (activity.handleMessage(command)) {
                    sendJson(output, 200, "{\"ok\":true}");
                } else {
                    sendJson(output, 409, "{\"ok\":false}");
                }
                return;
            }
            if ("POST".equals(request.method) && "/api/control".equals(request.path)) {
                String action = request.query.get("action");
                if (action == null) {
                    action = "";
                }
                // Stopping clears the story served by GET /api/story.
                if ("stop".equals(action)) {
                    storyJson = "";
                }
                // A missing or unparsable value defaults to 0. For seek buttons it carries signed
                // milliseconds, such as -10000.
                long value = parseLongOr(request.query.get("value"), 0L);
                if ("playAudioRange".equals(action) || "replayRange".equals(action)) {
                    // Range actions need an end strictly after the start. A missing end defaults
                    // to the start value, which fails this check. For example, value 5000 with no
                    // end gives end 5000 and a 400.
                    long end = parseLongOr(request.query.get("end"), value);
                    if (end <= value) {
                        sendJson(output, 400,
                                "{\"ok\":false,\"error\":\"音频区间无效\"}");
                        return;
                    }
                    activity.onSentenceRange(value, end);
                } else {
                    // Every other action, including unknown names and the empty string, is passed
                    // straight to the activity with its value.
                    activity.onControl(action, value);
                }
                sendJson(output, 200, "{\"ok\":true}");
                return;
            }
            if ("POST".equals(request.method) && "/api/open-url".equals(request.path)) {
                String url = request.query.get("url");
                if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
                    sendJson(output, 400,
                            "{\"ok\":false,\"error\":\"视频网址无效\"}");
                    return;
                }
                activity.openUrl(url);
                sendJson(output, 200, "{\"ok\":true}");
                return;
            }
            if ("POST".equals(request.method) && "/api/play-stream".equals(request.path)) {
                String mediaUrl = request.query.get("url");
                if (mediaUrl == null || (!mediaUrl.startsWith("https://") && !mediaUrl.startsWith("http://"))) {
                    sendJson(output, 400,
                            "{\"ok\":false,\"error\":\"媒体地址无效\"}");
                    return;
                }
                // The title may be null. It is passed to the activity unchanged.
                activity.playStream(mediaUrl, request.query.get("title"));
                sendJson(output, 200,
                        "{\"ok\":true,\"mode\":\"phone_http_source\"}");
                return;
            }
            if ("POST".equals(request.method) && "/api/picture-book".equals(request.path)) {
                // Picture-book payloads are limited to 1 MiB.
                byte[] body = readBody(request, input, 1024 * 1024L);
                if (body == null) {
                    sendJson(output, 413,
                            "{\"ok\":false,\"error\":\"绘本信息为空或过大\"}");
                    return;
                }
                // The body is trimmed, then validated by parsing. Any exception from
                // Storyboard.parse gives 400, and the parsed result itself is discarded.
                String storyBook = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    Storyboard.parse(storyBook);
                } catch (Exception exception) {
                    sendJson(output, 400,
                            "{\"ok\":false,\"error\":\"绘本信息无效\"}");
                    return;
                }
                activity.onPictureBookReceived(storyBook);
                sendJson(output, 200,
                        "{\"ok\":true,\"mode\":\"phone_http_source\"}");
                return;
            }
            if ("POST".equals(request.method)
                    && "/api/picture-book-control".equals(request.path)) {
                String storyBookAction = request.query.get("action");
                // Only these five action names are forwarded. Anything else, including a missing
                // action, gives 400.
                if (!("page".equals(storyBookAction)
                        || "audio".equals(storyBookAction)
                        || "wholeAudio".equals(storyBookAction)
                        || "stopAudio".equals(storyBookAction)
                        || "stop".equals(storyBookAction))) {
                    sendJson(output, 400,
                            "{\"ok\":false,\"error\":\"绘本控制命令无效\"}");
                    return;
                }
                // A missing page defaults to 0 and negative pages are clamped to 0 before the
                // call.
                int storyBookPage = (int) parseLongOr(request.query.get("page"), 0L);
                activity.onPictureBookControl(storyBookAction, Math.max(0, storyBookPage));
                sendJson(output, 200, "{\"ok\":true}");
                return;
            }
            if ("POST".equals(request.method)
                    && "/api/picture-book-caption".equals(request.path)) {
                byte[] body = readBody(request, input, 65536L);
                if (body == null) {
                    sendJson(output, 413,
                            "{\"ok\":false,\"error\":\"绘本文字为空或过大\"}");
                    return;
                }
                try {
                    JSONObject caption = new JSONObject(
                            new String(body, StandardCharsets.UTF_8));
                    // The page defaults to -1, so a missing or unparsable page fails the
                    // validation below.
                    int storyBookPage = (int) parseLongOr(
                            request.query.get("page"), -1L);
                    String english = caption.optString("english").trim();
                    String chinese = caption.optString("chinese").trim();
                    // A caption needs a page of at least 0 and at least one non-empty language.
                    // Each language is limited to 8000 characters after trimming.
                    if (storyBookPage < 0 || (english.isEmpty() && chinese.isEmpty())
                            || english.length() > 8000 || chinese.length() > 8000) {
                        sendJson(output, 400,
                                "{\"ok\":false,\"error\":\"绘本文字无效\"}");
                        return;
                    }
                    activity.onPageCaption(storyBookPage, english, chinese);
                    sendJson(output, 200, "{\"ok\":true}");
                } catch (Exception exception) {
                    sendJson(output, 400,
                            "{\"ok\":false,\"error\":\"绘本文字无效\"}");
                }
                return;
            }
            if ("POST".equals(request.method) && "/api/story".equals(request.path)) {
                // Unlike readBody, this inline read rejects both a missing length and one over 1
                // MiB with 413. It also reads until exactly that many bytes have arrived.
                long length = parseLongOr(request.headers.get("content-length"), -1L);
                if (length <= 0 || length > 1024 * 1024L) {
                    sendJson(output, 413, "{\"ok\":false,\"error\":\"故事解析为空或过大\"}");
                    return;
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) length);
                byte[] block = new byte[8192];
                while (length > 0) {
                    int read = input.read(block, 0, (int) Math.min(block.length, length));
                    if (read < 0) {
                        throw new IOException("Story ended early");
                    }
                    buffer.write(block, 0, read);
                    length -= read;
                }
                // The trimmed text replaces storyJson before the activity is notified, so a GET
                // /api/story that arrives afterwards sees the new text.
                storyJson = buffer.toString(StandardCharsets.UTF_8.name()).trim();
                activity.onStoryReceived(storyJson);
                sendJson(output, 200, "{\"ok\":true}");
                return;
            }
            if ("POST".equals(request.method) && "/api/analysis".equals(request.path)) {
                handleAnalysisUpload(request, input, output);
                return;
            }
            if ("POST".equals(request.method) && "/api/upload".equals(request.path)) {
                // Non-blocking acquire. If another upload holds the permit, this request fails at
                // once with 409.
                if (!uploadLock.tryAcquire()) {
                    sendJson(output, 409, "{\"ok\":false,\"error\":\"已有视频正在传输\"}");
                    return;
                }
                try {
                    handleVideoUpload(request, input, output);
                } finally {
                    // Released in finally, so a failed or aborted upload cannot leave the permit
                    // held.
                    uploadLock.release();
                }
                return;
            }
            // Reached by any authenticated request whose method and path match no route.
            sendJson(output, 404, "{\"ok\":false,\"error\":\"未找到接口\"}");
        } catch (Exception exception) {
            Log.w("EvviZo.HTTP", "Request failed", exception);
        }
    }

    /**
     * Lists every media file in every topic folder as a flat "items" array. Each entry has the
     * topic name, the file name and the size in bytes. Topics and files are sorted by their
     * comparators first, so the control page's grouping is stable between refreshes.
     */
    public String libraryJson() {
        StringBuilder json = new StringBuilder("{\"ok\":true,\"items\":[");
        File[] topics = mediaDir.listFiles(new StoryFileFilter(0));
        boolean first = true;
        if (topics != null) {
            Arrays.sort(topics, new FileComparator(1));
            for (File topic : topics) {
                File[] files = topic.listFiles(new StoryFileFilter(4));
                if (files == null) {
                    continue;
                }
                Arrays.sort(files, new FileComparator(2));
                for (File file : files) {
                    // Writes a comma before every entry except the very first one overall, across
                    // topic boundaries.
                    if (!first) {
                        json.append(',');
                    }
                    first = false;
                    json.append("{\"topic\":\"").append(escapeJson(topic.getName()))
                        .append("\",\"file\":\"").append(escapeJson(file.getName()))
                        .append("\",\"size\":").append(file.length()).append('}');
                }
            }
        }
        return json.append("]}").toString();
    }

    /**
     * Stores an uploaded analysis text (up to 1 MiB) for an existing video named by the X-Topic
     * and X-Filename headers. The text becomes both the current storyJson and that video's
     * sidecar, then the activity is updated on the UI thread.
     */
    public void handleAnalysisUpload(HttpRequest request,
                                     BufferedInputStream input,
                                     BufferedOutputStream output) throws IOException {
        long length = parseLongOr(request.headers.get("content-length"), -1L);
        if (length <= 0 || length > 1024 * 1024L) {
            sendJson(output, 413, "{\"ok\":false,\"error\":\"解析内容为空或过大\"}");
            return;
        }
        String topic = request.headers.get("x-topic");
        String encodedName = request.headers.get("x-filename");
        // A missing topic header falls back to the default topic. A missing file name becomes "",
        // which sanitizeFileName turns into "video.mp4", so only a video with that name could
        // match.
        File media = resolveMediaFile(urlDecode(topic == null ? "未分类" : topic),
                urlDecode(encodedName == null ? "" : encodedName));
        // The target video is resolved before the body is read. When there is no match, the body
        // is never consumed.
        if (media == null) {
            sendJson(output, 404, "{\"ok\":false,\"error\":\"找不到对应视频\"}");
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) length);
        byte[] block = new byte[16_384];
        while (length > 0) {
            int read = input.read(block, 0, (int) Math.min(block.length, length));
            if (read < 0) {
                throw new IOException("Analysis ended early");
            }
            buffer.write(block, 0, read);
            length -= read;
        }
        String excerpt = buffer.toString(StandardCharsets.UTF_8.name()).trim();
        // The shared storyJson is replaced before the sidecar is written. If writeStory throws,
        // GET /api/story already returns the new text, but the client gets no reply.
        storyJson = excerpt;
        writeStory(media, excerpt);
        activity.runOnUiThread(new ContentUpdateRunnable(activity, excerpt, 0));
        sendJson(output, 200, "{\"ok\":true}");
    }

    /**
     * Streams a raw request body to a ".part" file, checks its size and storage first, and renames
     * it only after a full, synced write. The new file then starts playing. Checks run in order:
     * length present, length 1 byte to 4 GiB, media folder exists, library quota, free space with
     * a 512 MiB reserve, topic folder creatable.
     */
    public void handleVideoUpload(HttpRequest request,
                                  BufferedInputStream input,
                                  BufferedOutputStream output) throws IOException {
        long contentLength = parseLongOr(request.headers.get("content-length"), -1L);
        // Distinguishes a missing or unparsable Content-Length (411) from a zero or over-limit
        // length (413), since parseLongOr returns -1 only for the former.
        if (contentLength < 0) {
            sendJson(output, 411, "{\"ok\":false,\"error\":\"需要 Content-Length\"}");
            return;
        }
        if (contentLength == 0 || contentLength > 4294967296L) {
            sendJson(output, 413,
                    "{\"ok\":false,\"error\":\"文件为空或超过 4GB\"}");
            return;
        }
        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            sendJson(output, 500, "{\"ok\":false,\"error\":\"无法创建媒体目录\"}");
            return;
        }
        // The quota counts existing media files only. With 3.5 GiB stored, a 600 MiB upload
        // exceeds 4 GiB and gets 507.
        if (totalSize(mediaDir) + contentLength > 4294967296L) {
            sendJson(output, 507,
                    "{\"ok\":false,\"error\":\"电视离线库已达 4GB 上限，请先删除旧节目\"}");
            return;
        }
        long reserve = 512L * 1024L * 1024L;
        // Requires the upload size plus a 512 MiB margin to be free. A 1 GiB upload therefore
        // needs 1.5 GiB of usable space.
        if (mediaDir.getUsableSpace() < contentLength + reserve) {
            sendJson(output, 507,
                    "{\"ok\":false,\"error\":\"电视存储空间不足\"}");
            return;
        }
        // Header values are URL-decoded before sanitizing. The control page sends them through
        // encodeURIComponent so non-ASCII names survive the ASCII header.
        String fileName = sanitizeFileName(urlDecode(
                request.headers.get("x-filename") == null ? "video.mp4"
                        : request.headers.get("x-filename")));
        String topic = sanitizeTopic(urlDecode(
                request.headers.get("x-topic") == null ? "未分类" : request.headers.get("x-topic")));
        File topicDir = new File(mediaDir, topic);
        if (!topicDir.exists() && !topicDir.mkdirs()) {
            sendJson(output, 500, "{\"ok\":false,\"error\":\"无法创建专题目录\"}");
            return;
        }
        // The temporary name follows the requested name, while the final name comes from
        // uniqueFile. "clip.mp4" is written to "clip.mp4.part" and may end up as "clip (2).mp4".
        File partFile = new File(topicDir, fileName + ".part");
        File finalFile = uniqueFile(topicDir, fileName);
        // A leftover ".part" from an earlier failed upload is removed first. Because uploadLock
        // allows only one upload, this cannot delete a file that another upload is still writing.
        if (partFile.exists() && !partFile.delete()) {
            sendJson(output, 500, "{\"ok\":false,\"error\":\"无法覆盖临时文件\"}");
            return;
        }

        byte[] buffer = new byte[256 * 1024];
        long received = 0;
        int lastPercent = -1;
        // Reads never exceed the remaining declared length. A stream that closes early throws, and
        // the catch below removes the partial file.
        try (FileOutputStream output2 = new FileOutputStream(partFile)) {
            while (received < contentLength) {
                int read = input.read(buffer, 0,
                        (int) Math.min(buffer.length, contentLength - received));
                if (read < 0) {
                    throw new IOException("Upload ended early");
                }
                output2.write(buffer, 0, read);
                received += read;
                // The percentage is whole and integer-truncated. 1,500,000 of 3,000,000 bytes
                // gives 50. A UI update is posted only when it changes, which keeps the number of
                // posts near 101 whatever the file size.
                int percent = (int) (received * 100 / contentLength);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    activity.runOnUiThread(
                            new ProgressTask(activity, contentLength, received, fileName));
                }
            }
            // Syncs to storage before the rename, so the visible final file never holds unwritten
            // data.
            output2.getFD().sync();
        } catch (IOException exception) {
            // Removes the partial file and rethrows. handleClient then logs the error and closes
            // the connection without a response.
            partFile.delete();
            throw exception;
        }
        // The rename makes the file visible to isMediaFile and the library under its final name
        // only after it is complete.
        if (!partFile.renameTo(finalFile)) {
            partFile.delete();
            sendJson(output, 500, "{\"ok\":false,\"error\":\"无法保存文件\"}");
            return;
        }
        // Playback starts once the file has been committed.
        activity.runOnUiThread(new BackgroundTask(activity, finalFile, 0));
        sendJson(output, 200, "{\"ok\":true,\"topic\":\"" + escapeJson(topic)
                + "\",\"filename\":\"" + escapeJson(finalFile.getName()) + "\"}");
    }

    /**
     * Counts one failed PIN attempt for the address and reports whether it is still allowed. The
     * window is fixed, not sliding: it starts at the first failure and resets once more than 60
     * seconds have passed. Failures 1 to 8 in a window return true, and the ninth returns false.
     */
    public boolean allowRequest(String address) {
        long now = System.currentTimeMillis();
        PositionHolder holder = failedAttempts.get(address);
        if (holder == null) {
            holder = new PositionHolder(now);
            // putIfAbsent makes concurrent first failures from one address share a single holder,
            // so no failure is lost.
            PositionHolder previous = failedAttempts.putIfAbsent(address, holder);
            if (previous != null) {
                holder = previous;
            }
        }
        // Locking the holder keeps the window reset and the increment atomic when requests from
        // the same address arrive in parallel.
        synchronized (holder) {
            // At most 8 failed PIN attempts per address per minute.
            if (now - holder.timeMs > 60000L) {
                // Starting a new window resets the count before this failure is added, so the
                // first failure in a fresh window counts as 1.
                holder.timeMs = now;
                holder.index = 0;
            }
            holder.index++;
            return holder.index <= 8;
        }
    }

    /**
     * Maps request parameters to an existing media file. Both parts are sanitized, and the
     * canonical path must lie strictly inside the topic folder. For example, the file name ".."
     * resolves to mediaDir itself, fails the prefix check and returns null. Null inputs, sidecars,
     * ".part" files, directories and canonicalization errors also return null.
     */
    public File resolveMediaFile(String topic, String fileName) {
        if (topic == null || fileName == null) {
            return null;
        }
        String safeTopic = sanitizeTopic(topic);
        File topicDir = new File(mediaDir, safeTopic);
        File candidate = new File(topicDir, sanitizeFileName(fileName));
        try {
            // Canonical paths resolve symbolic links and "." or ".." segments, so the containment
            // check compares real locations.
            String parent = topicDir.getCanonicalPath();
            String child = candidate.getCanonicalPath();
            // Appending the separator stops a sibling folder whose name merely starts with the
            // topic name from passing the prefix test.
            if (!child.startsWith(parent + File.separator) || !isMediaFile(candidate)) {
                return null;
            }
        } catch (IOException exception) {
            return null;
        }
        return candidate;
    }

    /**
     * Returns the topic's files sorted by FileComparator(0) as a fresh mutable list. A null topic
     * maps to the default topic folder, and a missing or unreadable folder yields an empty list.
     */
    public ArrayList<File> listTopicFiles(String rawTopic) {
        File[] files = new File(mediaDir, sanitizeTopic(rawTopic))
                .listFiles(new StoryFileFilter(3));
        if (files == null) {
            return new ArrayList<File>();
        }
        Arrays.sort(files, new FileComparator(0));
        return new ArrayList<File>(Arrays.asList(files));
    }
}
