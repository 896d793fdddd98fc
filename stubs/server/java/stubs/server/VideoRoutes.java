/*
 * Stand-in for the API server's media files (test scope only): GET /v1/file/preview/<path> serves
 * the stored file with byte ranges (206 + Content-Range, 416 when out of range). The media-CDN
 * negotiation headers (X-Zhonghe-Media-CDN/-Cohort) are noted and answered from the origin, as no
 * CDN host is trusted by the app. Files: FILES by path; `video/demo.mp4` is made at install. A test
 * may hold back negotiated answers (negotiationDelayMillis).
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VideoRoutes {
    private static final String PREFIX = "/v1/file/preview/";
    /** Stored files by path under /v1/file/preview/. */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** The cohort of each negotiated request, in arrival order. */
    public static final List<String> NEGOTIATIONS = new CopyOnWriteArrayList<>();
    /** How long a request that asks for the media CDN waits before it is answered. */
    public static volatile long negotiationDelayMillis;

    private VideoRoutes() {
    }

    static void install(ApiServer api) {
        FILES.put("video/demo.mp4", mp4(256 * 1024));
        for (String pattern : new String[]{"{a}", "{a}/{b}", "{a}/{b}/{c}"}) {
            api.route("GET", PREFIX + pattern, false, VideoRoutes::serve);
        }
    }

    private static ApiServer.Reply serve(ApiServer.Call call) throws InterruptedException {
        if ("1".equals(call.header("X-Zhonghe-Media-CDN"))) {
            NEGOTIATIONS.add(String.valueOf(call.header("X-Zhonghe-Media-Cohort")));
            Thread.sleep(negotiationDelayMillis);
        }
        byte[] file = FILES.get(call.path.substring(PREFIX.length()));
        if (file == null) return ApiServer.Reply.error(404, "file not found");
        String type = call.path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        String range = call.header("Range");
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
            return new ApiServer.Reply(200, file, type).header("Accept-Ranges", "bytes");
        }
        String[] bounds = range.substring(6).split("-", -1);
        long start, end;
        try {
            if (bounds[0].isEmpty()) {
                start = Math.max(0, file.length - Long.parseLong(bounds[1]));
                end = file.length - 1;
            } else {
                start = Long.parseLong(bounds[0]);
                end = bounds[1].isEmpty() ? file.length - 1 : Math.min(Long.parseLong(bounds[1]), file.length - 1);
            }
        } catch (NumberFormatException e) {
            return new ApiServer.Reply(200, file, type).header("Accept-Ranges", "bytes");
        }
        if (start >= file.length || start > end) {
            return new ApiServer.Reply(416, new byte[0], null).header("Content-Range", "bytes */" + file.length);
        }
        return new ApiServer.Reply(206, Arrays.copyOfRange(file, (int) start, (int) end + 1), type)
                .header("Accept-Ranges", "bytes")
                .header("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
    }

    /** A file of the given size that starts like an MP4 (an ftyp box). */
    public static byte[] mp4(int size) {
        byte[] data = new byte[size];
        byte[] ftyp = "\0\0\0\u0018ftypisom\0\0\u0002\0isomiso2".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(ftyp, 0, data, 0, ftyp.length);
        for (int i = ftyp.length; i < size; i++) data[i] = (byte) (i * 31);
        return data;
    }
}
