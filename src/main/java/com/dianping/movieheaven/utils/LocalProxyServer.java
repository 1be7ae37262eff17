/*
 * Runs a loopback HTTP proxy on port 8901 that answers "/MoviePlay" requests by fetching the URL
 * in the "path" parameter with OkHttp and returning the body as a playlist, and hands every other
 * path to NanoHTTPD's default serve. Successful bodies are kept in a DiskLruCache for ten minutes.
 * putCache writes time, header JSON, length and body into four value slots, and getCache reads
 * them back in that order. When upstream answers 204 or 208, a script named in its headers is
 * fetched, kept in memory for ten minutes and run through JSUtil.playWithJs; its result becomes a
 * playlist, an ffconcat text or a redirect, and failing that the request is retried with
 * "&force=true". asyncStart must be called before anything is served.
 */
package com.dianping.movieheaven.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.geniusgithub.mediarender.RenderApplication;
import com.jakewharton.disklrucache.DiskLruCache;
import com.milk.utils.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalProxyServer extends NanoHTTPD {
    private static final String TAG = "LocalProxyServer";

    private static String versionName = null;

    /**
     * Null when opening the cache failed; every cache method checks this and then does nothing, so
     * the proxy still works without caching.
     */
    private DiskLruCache diskCache;

    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * One static client is shared by all upstream playlist requests and script downloads.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder().build();

    /**
     * Single-entry cache holding only the most recently downloaded script; a different URL or an
     * entry older than ten minutes replaces it.
     */
    private static JSCache jsCache;

    /**
     * Holds the script URL, its text and the download time in epoch milliseconds, which jsResult
     * compares against the current time.
     */
    private static class JSCache {
        String url;
        String js;
        long time;

        public JSCache(String url, String js, long time) {
            this.url = url;
            this.js = js;
            this.time = time;
        }
    }

    public LocalProxyServer() {
        super("127.0.0.1", 8901);
        try {
            // App version 1, four values per entry (time, headers, length, body) and a 10 MiB
            // limit (10*1024*1024 = 10485760 bytes); the value count must match the slot indexes
            // used in putCache and getCache.
            diskCache = DiskLruCache.open(RenderApplication.getInstance().getCacheDir(), 1, 4, 10*1024*1024);
        } catch (IOException e) {
            Log.e("CacheOperateImpl", e.getMessage());
            diskCache = null;
        }
    }

    /**
     * Keys entries by the MD5 of the URL, so the same URL always overwrites one entry; a null body
     * is ignored, and write errors are printed rather than thrown despite the throws clause.
     */
    private void putCache(String url, byte[] value, String headers, long time) throws IOException {
        if(value == null){
            return;
        }
        String key = MD5.getMD5(url);
        if (diskCache != null) {
            DiskLruCache.Editor editor = null;
            OutputStream os = null;
            try {
                // DiskLruCache.edit returns null while another edit of the same key is open, in
                // which case nothing is written.
                editor = diskCache.edit(key);
                if (editor != null) {
                    editor.set(0, String.valueOf(time));
                    editor.set(1, headers);
                    editor.set(2, String.valueOf(value.length));
                    os = editor.newOutputStream(3);
                    os.write(value);
                    os.close();
                    // The body stream is closed before commit so all bytes are flushed into slot
                    // 3.
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Returns null on a miss, an expired or empty entry or a short read; with download false the
     * body is passed through replaceHttpsToLocalProxy before being wrapped in a chunked response.
     */
    private Response getCache(String url, boolean download) throws IOException {
        String key = MD5.getMD5(url);
        if (diskCache != null) {
            InputStream is = null;
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(key);
                if (snapshot != null) {
                    Log.d(TAG, "disk hit!");
                    is = snapshot.getInputStream(3);
                    long time = Long.parseLong(snapshot.getString(0));
                    // Entries live ten minutes (600000 ms): stored at t=1000000, a request at
                    // t=1600001 finds 1600000 < 1600001, so the entry is removed and treated as a
                    // miss.
                    if(time + 10 * 60 * 1000 < System.currentTimeMillis()){
                        removeCache(url);
                        return null;
                    }
                    String headers = snapshot.getString(1);
                    int size = Integer.parseInt(snapshot.getString(2));
                    if (size <= 0) {
                        return null;
                    }
                    byte[] data = new byte[size];
                    // A single read must deliver the whole body; fewer bytes count as a miss
                    // instead of being retried.
                    if (is.read(data) != size) {
                        return null;
                    }
                    if(!download){
                        data = replaceHttpsToLocalProxy(new String(data)).getBytes();
                    }
                    // Cached bodies are labelled as m3u8 unless the stored headers contain
                    // "ffconcat", which switches the type to text/plain to match what serve sends
                    // for ffconcat results.
                    Response resp = newChunkedResponse(Response.Status.OK, "application/vnd.apple.mpegurl", new ByteArrayInputStream(data));
                    HashMap<String, String> hashMap = jsonStringToHeaderList(headers);
                    if (hashMap != null) {
                        Set<String> headKeys = hashMap.keySet();
                        for (String headKey : headKeys) {
                            resp.addHeader(headKey, hashMap.get(headKey));
                            if (headKey.equals("ffconcat")) {
                                resp.setMimeType("text/plain");
                            }
                        }
                    }
                    return resp;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        return null;
    }

    private void removeCache(String url) {
        String key = MD5.getMD5(url);
        if (diskCache != null) {
            try {
                diskCache.remove(key);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Turns the flat JSON object stored in slot 1 back into a header map; null input gives null,
     * and malformed JSON is rethrown unchecked.
     */
    private HashMap<String, String> jsonStringToHeaderList(String headerJson) {
        if(null == headerJson) {
            return null;
        }

        HashMap<String, String> list = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(headerJson);

            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = object.getString(key);
                list.put(key, value);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return list;
    }

    /**
     * Keys are lower-cased, so replayed headers always come back lower-case; an empty map becomes
     * "{}", and keys differing only in case collapse into one.
     */
    private String headerListToJsonString(HashMap<String, String> headerList) {
        if(null == headerList) {
            return null;
        }

        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, String> e : headerList.entrySet()) {
                object.put(e.getKey().toLowerCase(), e.getValue());
            }
        } catch (JSONException e) {
            // never happen
        }
        return object.toString();
    }

    /**
     * start() runs on a new thread; an IOException such as the port already being in use is only
     * printed, so the caller gets no signal.
     */
    public void asyncStart() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocalProxyServer.this.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }


    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        String uri = session.getUri();
        if (uri.startsWith("/MoviePlay")) {
            // The "path" parameter carries the full upstream URL and is URL-decoded once more
            // before use.
            String url = session.getParms().get("path");
            url = URLDecoder.decode(url);
            try {
                // The cache is consulted first; a hit skips all network work, including the script
                // path.
                Response cache = getCache(url, false);
                if(cache != null){
                    return cache;
                }
                // The version name is looked up once and kept in the static field, falling back to
                // "4.0.0" when the package cannot be found.
                if (null == versionName) {
                    try {
                        PackageInfo packageInfo = RenderApplication.getInstance().getPackageManager().getPackageInfo(RenderApplication.getInstance().getPackageName(), 0);
                        versionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        versionName = "4.0.0";
                    }
                }
                Request request = new Request.Builder().url(url).addHeader("platform", "android")
                        .addHeader("appVersion", versionName)
                        .addHeader("platVersion", Build.VERSION.RELEASE).build();

                // Only playlist URLs containing "MoviePlay.m3u8" add the two client-script
                // headers.
                if (url.contains("MoviePlay.m3u8")) {
                    request = request.newBuilder()
                            .addHeader("clientJsModeV2", "true")
                            .addHeader("clientJsMode", "true")
                            .build();
                }
                okhttp3.Response okHttpRes = httpClient.newCall(request).execute();

                int code = okHttpRes.code();
                // On 200 the upstream headers are cached with the body; the reply goes through
                // NanoHTTPD's own factory, so it carries no Accept-Ranges header.
                if (code == 200) {
                    Set<String> headKeys = okHttpRes.headers().names();
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    for (String headKey : headKeys) {
                        hashMap.put(headKey, okHttpRes.header(headKey));
                    }
                    String res = okHttpRes.body().string();
                    putCache(url, res.getBytes(), headerListToJsonString(hashMap), System.currentTimeMillis());
                    okHttpRes.close();
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", replaceHttpsToLocalProxy(res));
                } else if (code == 204 || code == 208) {// resolve the play address with the downloaded script
                    String infourl = null;
                    int index = 0;
                    String jsurl = null;
                    Object jsRes = null;
                    try {
                        infourl = okHttpRes.header("infoUrl");
                        index = Integer.parseInt(okHttpRes.header("index"));
                        jsurl = okHttpRes.header("jsUrl");
                        Log.d("jsUrl:" + jsurl);
                        jsRes = jsResult(infourl, index, jsurl);
                        okHttpRes.close();
                        // A string containing "#EXTM3U" is treated as a playlist and cached with
                        // empty header JSON "{}"; any other string without the "mp4#" prefix falls
                        // through to the forced retry.
                        if (jsRes instanceof String) {
                            String jsresult = (String) jsRes;
                            if (jsresult != null && jsresult.contains("#EXTM3U")) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                putCache(url, jsresult.getBytes(), headerListToJsonString(hashMap), System.currentTimeMillis());
                                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", jsresult);
                            } else if (jsresult.startsWith("mp4#")) {
                                response = NanoHTTPD.newFixedLengthResponse(Response.Status.REDIRECT, "", "");
                                response.addHeader("Location", jsresult.replace("mp4#", ""));
                                return response;
                            }
                        } else if (jsRes instanceof Map) {
                            // A map result is read through the keys urls, m3u8 and ffconcat; a
                            // non-empty m3u8 wins, and if urls is then empty nothing is returned
                            // and ffconcat is never tried.
                            Map<String, Object> map = (Map<String, Object>) jsRes;
                            List<Map<String, Object>> urls = (List<Map<String, Object>>) map.get("urls");
                            String m3u8 = (String) map.get("m3u8");
                            String ffconcat = (String) map.get("ffconcat");
                            if (!TextUtils.isEmpty(m3u8)) {
                                if (null != urls && urls.size() > 0) {
                                    HashMap<String, String> headerList = new HashMap<String, String>();
                                    putCache(url, m3u8.getBytes(), headerListToJsonString(headerList), System.currentTimeMillis());
                                    return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", replaceHttpsToLocalProxy(m3u8));
                                }
                            } else if (!TextUtils.isEmpty(ffconcat) && null != urls && urls.size() > 0) {
                                HashMap<String, String> headerList = new HashMap<String, String>();
                                // Storing this flag in the cached headers lets getCache restore
                                // the text/plain type on a later hit.
                                headerList.put("ffconcat", "true");
                                putCache(url, ffconcat.getBytes(), headerListToJsonString(headerList), System.currentTimeMillis());
                                response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", replaceHttpsToLocalProxy(ffconcat));
                                response.addHeader("ffconcat", "true");
                                return response;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the script path is only printed, so control always
                        // reaches the forced retry.
                        e.printStackTrace();
                    }
                    // "&force=true" is appended to the existing URL text as a further query
                    // parameter.
                    request = request.newBuilder().url(request.url().toString() + "&force=true").build();
                    okhttp3.Response forceResponse = httpClient.newCall(request).execute();
                    // A forced 200 is handled like the first 200; any other code closes the
                    // response and ends in "play error.".
                    if (forceResponse.code() == 200) {
                        Set<String> headKeys = forceResponse.headers().names();
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        for (String headKey : headKeys) {
                            hashMap.put(headKey, forceResponse.header(headKey));
                        }
                        String res = forceResponse.body().string();
                        putCache(url, res.getBytes(), headerListToJsonString(hashMap), System.currentTimeMillis());
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", replaceHttpsToLocalProxy(res));
                    }
                    forceResponse.close();
                }
                okHttpRes.close();
            } catch (Exception e) {
                // Network errors and any other exception in this path become a 400 reply whose
                // body includes the exception message.
                return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "error:" + e.getMessage());
            }
            // Reached for upstream codes other than 200, 204 and 208, and when the forced retry is
            // not 200.
            return NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "play error.");
        } else {
            response = super.serve(session);
        }
        return response;
    }

    /**
     * Returns its argument unchanged, so served and replayed bodies go out exactly as fetched or
     * cached.
     */
    private String replaceHttpsToLocalProxy(String res) {
        return res;
    }

    /**
     * Prefers the Wi-Fi address, then the first non-loopback IPv4 address of any interface, else
     * null.
     */
    public static String getLocalIpAddress() {
        String ip = null;
        try {
            WifiManager wm = (WifiManager) RenderApplication.getInstance().getSystemService(RenderApplication.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(ip) || "0.0.0.0".equals(ip)) {
            try {
                for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                    NetworkInterface niFace = niEnum.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = niFace.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException ignored) {
            }
            ip = null;
        }
        return ip;
    }

    /**
     * Serves the given file, honouring the range, if-range and if-none-match request headers.
     */
    Response serveFile(Map<String, String> header, File file, String mime) {
        // The ETag is the hex hash of path, modification time and length, so it changes whenever
        // the file is rewritten or resized.
        Response res;
        try {
            // Calculate etag
            String etag = Integer
                    .toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 marks an open end: "bytes=100-" sets startFrom to 100, then parsing the empty end
            // throws and endAt stays -1; a suffix form such as "bytes=-500" has the dash at index
            // 0 and is ignored, leaving a start of 0.
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    if (minus > 0) {
                        try {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested
            long fileLen = file.length();
            String headerIfNoneMatch = header.get("if-none-match");
            // The match is an exact string comparison with the bare hex ETag, or "*".
            boolean headerIfNoneMatchPresentAndMatching = headerIfNoneMatch != null
                    && ("*".equals(headerIfNoneMatch) || headerIfNoneMatch.equals(etag));

            String headerIfRange = header.get("if-range");
            // A missing If-Range, or one equal to the current ETag, lets the range apply;
            // otherwise the range is ignored.
            boolean headerIfRangeMissingOrMatching = (null == headerIfRange || etag.equals(headerIfRange));

            // A satisfiable range gives 206, unless If-None-Match also matches, which gives 304.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {

                    // For a 1000-byte file and "bytes=100-", endAt becomes 999, newLen 900 and
                    // Content-Range "bytes 100-999/1000"; an end before the start clamps the
                    // length to 0.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    FileInputStream fis = new FileInputStream(file);
                    // The stream is positioned at the range start and handed to the response,
                    // which sends newLen bytes from there.
                    fis.skip(startFrom);

                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                    // full-file-fetch request
                    // would return entire file
                    // respond with not-modified
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    // range request that doesn't match current etag
                    // would return entire (different) file
                    // respond with not-modified

                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // supply the file
                    res = newFixedFileResponse(file, mime);
                    // The whole file is sent with its length and ETag when no range or conditional
                    // rule applied.
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // Any IOException, including a missing file, becomes a 403 with a plain-text message.
            res = getForbiddenResponse("Reading file failed.");
        }

        return res;
    }

    /**
     * Hides NanoHTTPD's static factory of the same signature so serveFile and getForbiddenResponse
     * always advertise byte ranges; serve calls NanoHTTPD's version explicitly and so does not.
     */
    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, String message) {
        Response res = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    private Response newFixedFileResponse(File file, String mime) throws FileNotFoundException {
        // The response streams the opened file for its full current length.
        Response res = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    protected Response getForbiddenResponse(String s) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: " + s);
    }

    /**
     * Reuses the cached script when jsurl matches and it is at most ten minutes old, else
     * downloads and caches it; an empty jsurl passes a null script to JSUtil.playWithJs, whose
     * String or Map result serve interprets.
     */
    public static Object jsResult(String infourl, int index, String jsurl) throws Exception {
        String jsmsg = null;
        if (!TextUtils.isEmpty(jsurl)) {
            if (jsCache != null && jsurl.equals(jsCache.url) && System.currentTimeMillis() - jsCache.time <= 10 * 60 * 1000) {
                jsmsg = jsCache.js;
            } else {
                Request jsRequest = new Request.Builder().url(jsurl).get().build();
                okhttp3.Response jsresp = httpClient.newCall(jsRequest).execute();
                jsmsg = jsresp.body().string();
                jsresp.close();
                jsCache = new JSCache(jsurl, jsmsg, System.currentTimeMillis());
            }
        }
        return JSUtil.playWithJs(jsmsg, infourl, index);
    }
}
