/*
 * Checks the app's local proxy from outside: tests send /MoviePlay?path=<encoded URL> to
 * localhost:8901, and a MockWebServer on loopback answers as the upstream play service. For
 * MoviePlay.m3u8 URLs the mock answers 204 with infoUrl, index and jsUrl headers. The proxy then
 * fetches PLAY_JS and runs play(infoUrl, index), and the answer for each index gives a playlist, a
 * redirect, an ffconcat list or a fallback request with force=true. Tests compare status, headers
 * and bodies, and use the mock's request count to tell a cache hit from a new fetch. Two tests
 * call getLocalIpAddress and serveFile directly instead of going over HTTP.
 */
package com.dianping.movieheaven.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.geniusgithub.mediarender.RenderApplication;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWifiInfo;

/** Each test runs under RenderApplication, booted from the manifest, whose proxy listens on 8901. */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyServerTest {
    /** The play service's script. */
    private static final String PLAY_JS = "function play(infoUrl, index) {\n"
            + "  if (index == 0) return '#EXTM3U\\n' + infoUrl + 'a.ts';\n"
            + "  if (index == 1) return 'mp4#' + infoUrl + 'a.mp4';\n"
            + "  if (index == 2) return {m3u8: '#EXTM3U\\n' + infoUrl + 'b.ts', urls: [{url: infoUrl + 'b.ts'}]};\n"
            + "  if (index == 3) return {ffconcat: 'ffconcat version 1.0\\nfile ' + infoUrl + 'c.mp4', urls: [{url: infoUrl + 'c.mp4'}]};\n"
            + "  if (index == 4) return {m3u8: '#EXTM3U', urls: []};\n"
            + "  if (index == 5) throw 'broken';\n"
            + "  return '';\n"
            + "}\n";

    /**
     * Redirects are not followed, so the 301 and its Location from the mp4 case reach the test
     * instead of being fetched.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
    /**
     * Created anew in every setUp on a free loopback port, so its URLs, and the infoUrl the script
     * sees, can change between tests.
     */
    private MockWebServer upstream;

    /** The play service: /plain.m3u8, /play.js, and /<dir>/MoviePlay.m3u8?index=N (204, or 200 with force=true in /movie/). */
    @Before
    public void setUp() throws Exception {
        upstream = new MockWebServer();
        // Routes by path plus query, and the order of checks matters. A request such as
        // /movie/MoviePlay.m3u8?index=4&force=true also contains /MoviePlay.m3u8?index=, so the
        // force branch must come first or it would get the 204 again.
        upstream.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/play.js")) {
                    return new MockResponse().setBody(PLAY_JS);
                } else if (path.equals("/plain.m3u8")) {
                    return new MockResponse().setBody("#EXTM3U\nplain.ts").addHeader("X-Movie", "plain");
                } else if (path.endsWith("&force=true")) {
                    // Only /movie/ has a forced playlist, so the /gone/ request in errorsAnswer400
                    // gets 404 after its script answer fails.
                    return path.startsWith("/movie/") ? new MockResponse().setBody("#EXTM3U\nforce.ts")
                            : new MockResponse().setResponseCode(404);
                } else if (path.contains("/MoviePlay.m3u8?index=")) {
                    return new MockResponse().setResponseCode(204)
                            .addHeader("infoUrl", upstream.url(path.substring(0, path.lastIndexOf('/') + 1)))
                            .addHeader("index", path.substring(path.indexOf('=') + 1))
                            .addHeader("jsUrl", upstream.url("/play.js"));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free port, and upstream.url(...) then builds URLs with
        // that host and port.
        upstream.start(InetAddress.getLoopbackAddress(), 0);
        // the app starts its proxy on a thread of its own: wait until it listens
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s. Any HTTP answer, even a 404, proves the proxy listens,
        // while a refused connection throws IOException and the loop retries. After the deadline
        // the last IOException is rethrown, which fails the test.
        while (true) {
            try (Response ignored = proxy("/nothing")) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    @After
    public void tearDown() throws IOException {
        // Only the mock server is shut down here, and the application's proxy is left running.
        upstream.shutdown();
    }

    /**
     * Every proxy call goes to the fixed port 8901 on localhost, and the caller must close the
     * Response, as the try blocks do.
     */
    private Response proxy(String uri) throws IOException {
        return client.newCall(new Request.Builder().url("http://localhost:8901" + uri).build()).execute();
    }

    private Response play(String url) throws IOException {
        // The target URL is form-encoded into one parameter so that its ?, = and & stay inside
        // path. For example, .../movie/MoviePlay.m3u8?index=0 becomes
        // ...%2Fmovie%2FMoviePlay.m3u8%3Findex%3D0.
        return proxy("/MoviePlay?path=" + URLEncoder.encode(url, "UTF-8"));
    }

    private String playBody(String url, int code) throws IOException {
        try (Response response = play(url)) {
            // The status is asserted before the body is read, so a failing call reports its code
            // rather than its body.
            assertEquals(code, response.code());
            return response.body().string();
        }
    }

    private String moviePlay(int index) {
        // /movie/ is the only directory whose force request succeeds, so every script fallback
        // here ends in force.ts.
        return upstream.url("/movie/MoviePlay.m3u8?index=" + index).toString();
    }

    /** The machine's IPv4 addresses other than loopback. */
    private static Set<String> networkAddresses() throws IOException {
        Set<String> addresses = new HashSet<String>();
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                // IPv6 and loopback addresses are skipped, so a machine with no other IPv4
                // interface yields an empty set.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return addresses;
    }

    @Test
    public void appStartsProxyThatAnswers404BesideMoviePlay() throws IOException {
        // The application Robolectric built is the one whose onCreate set the static instance, so
        // the proxy under test is that application's own.
        assertTrue(RenderApplication.getInstance() == RuntimeEnvironment.getApplication());
        try (Response response = proxy("/nothing")) {
            assertEquals(404, response.code());
        }
        // only the phone itself reaches the proxy, no other host on the network
        for (String address : networkAddresses()) {
            try (Socket socket = new Socket()) {
                // A connect to port 8901 on a non-loopback address that succeeds within 2 s fails
                // the test, while a refusal or timeout throws IOException and passes. With an
                // empty address set, the loop checks nothing.
                socket.connect(new InetSocketAddress(address, 8901), 2000);
                fail("the proxy answers on " + address);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void playlistIsFetchedWithAppHeaders() throws Exception {
        // A plain playlist URL, not MoviePlay.m3u8, is fetched as it is and returned with the HLS
        // content type.
        try (Response response = play(upstream.url("/plain.m3u8").toString())) {
            assertEquals(200, response.code());
            assertEquals("application/vnd.apple.mpegurl", response.header("Content-Type"));
            assertEquals("#EXTM3U\nplain.ts", response.body().string());
        }
        // takeRequest gives the first request the mock received. It has the app headers and no
        // clientJsMode, which is sent for MoviePlay.m3u8 URLs, as
        // scriptStringGivesPlaylistOrRedirect shows.
        RecordedRequest request = upstream.takeRequest();
        assertEquals("android", request.getHeader("platform"));
        assertEquals("1.0.0", request.getHeader("appVersion"));
        assertEquals(Build.VERSION.RELEASE, request.getHeader("platVersion"));
        assertNull(request.getHeader("clientJsMode"));
    }

    @Test
    public void playlistIsServedFromCacheUntilItExpires() throws Exception {
        String url = upstream.url("/plain.m3u8").toString();
        playBody(url, 200);
        // The second call comes from the cache with its headers: X-Movie comes back (header names
        // match without regard to case) while the mock still counts one request.
        try (Response response = play(url)) {
            assertEquals("#EXTM3U\nplain.ts", response.body().string());
            assertEquals("plain", response.header("x-movie"));
        }
        assertEquals(1, upstream.getRequestCount());

        // the entry's first value is the time it was stored: make it 11 minutes old
        File stored = new File(RenderApplication.getInstance().getCacheDir(), MD5.getMD5(url) + ".0");
        // Overwrites the entry's first value file, named by the URL's MD5 plus .0, with a time
        // 660000 ms in the past. The assert that the count rises to 2 shows this is past the
        // cache's lifetime, so the next call fetches again.
        Files.write(stored.toPath(), String.valueOf(System.currentTimeMillis() - 11 * 60 * 1000).getBytes());
        assertEquals("#EXTM3U\nplain.ts", playBody(url, 200));
        assertEquals(2, upstream.getRequestCount());
    }

    @Test
    public void scriptStringGivesPlaylistOrRedirect() throws Exception {
        // This equals the infoUrl header the mock sends for /movie/, so the expected bodies can be
        // built from it.
        String infoUrl = upstream.url("/movie/").toString();
        // Index 0 makes the script return a string starting with #EXTM3U, and the proxy serves
        // that string as the playlist.
        assertEquals("#EXTM3U\n" + infoUrl + "a.ts", playBody(moviePlay(0), 200));
        // The first request the mock saw carries both client script flags set to true.
        RecordedRequest request = upstream.takeRequest();
        assertEquals("true", request.getHeader("clientJsMode"));
        assertEquals("true", request.getHeader("clientJsModeV2"));
        // Counts requests after the first resolution. A repeated play of the same URL must leave
        // the count unchanged, which shows the resolved playlist was cached and the mock was not
        // asked again.
        int asked = upstream.getRequestCount();
        assertEquals("#EXTM3U\n" + infoUrl + "a.ts", playBody(moviePlay(0), 200));
        assertEquals(asked, upstream.getRequestCount());

        try (Response response = play(moviePlay(1))) {
            // Index 1 returns mp4#<url>, and a string with that prefix becomes a 301 to the part
            // after #, here infoUrl + a.mp4.
            assertEquals(301, response.code());
            assertEquals(infoUrl + "a.mp4", response.header("Location"));
        }
    }

    @Test
    public void scriptObjectGivesPlaylistOrFfconcat() throws Exception {
        String infoUrl = upstream.url("/movie/").toString();
        // Index 2 returns an object, and its m3u8 field is served with the HLS type as the whole
        // body.
        try (Response response = play(moviePlay(2))) {
            assertEquals("application/vnd.apple.mpegurl", response.header("Content-Type"));
            assertEquals("#EXTM3U\n" + infoUrl + "b.ts", response.body().string());
        }
        int asked = 0;
        // asked is set only after the first pass, so the final assert proves the second pass made
        // no requests and the ffconcat answer was cached too.
        for (int i = 0; i < 2; i++) { // fetched, then from the cache
            try (Response response = play(moviePlay(3))) {
                // Index 3's ffconcat field is served as text/plain, with an ffconcat: true header
                // to tell it apart from a playlist.
                assertEquals("text/plain", response.header("Content-Type"));
                assertEquals("true", response.header("ffconcat"));
                assertEquals("ffconcat version 1.0\nfile " + infoUrl + "c.mp4", response.body().string());
            }
            asked = i == 0 ? upstream.getRequestCount() : asked;
        }
        assertEquals(asked, upstream.getRequestCount());
    }

    @Test
    public void unusableScriptAnswerFallsBackToForce() throws Exception {
        // 4: a playlist without urls, 5: the script throws, 6: an empty string
        for (int index = 4; index <= 6; index++) {
            // Each of these indexes leads to a second request ending in &force=true, and the proxy
            // returns that body, force.ts. An m3u8 with an empty urls list, a script that throws
            // and an empty string are all treated as no usable answer.
            assertEquals("#EXTM3U\nforce.ts", playBody(moviePlay(index), 200));
        }
    }

    @Test
    public void errorsAnswer400() throws Exception {
        // A path that cannot be parsed as a URL gives 400 with a body starting error:, and so does
        // a refused connection.
        assertTrue(playBody("notaurl", 400).startsWith("error:"));
        int closedPort;
        // Binds a free loopback port and closes it at once, which leaves a port where nothing
        // listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(playBody("http://localhost:" + closedPort + "/x.m3u8", 400).startsWith("error:"));
        // An upstream 404 gives 400 with the fixed body "play error.", and so does a script
        // fallback whose force request gets 404 under /gone/.
        assertEquals("play error.", playBody(upstream.url("/missing.m3u8").toString(), 400));
        assertEquals("play error.", playBody(upstream.url("/gone/MoviePlay.m3u8?index=6").toString(), 400));
    }

    @Test
    public void localIpAddressIsWifiElseAnInterfaceAddress() throws Exception {
        Set<String> addresses = networkAddresses();
        String ip = LocalProxyServer.getLocalIpAddress(); // Wi-Fi not connected: its address is 0.0.0.0
        // Without a Wi-Fi address, the result is one of this machine's non-loopback IPv4
        // addresses, or null when it has none.
        assertTrue(ip == null ? addresses.isEmpty() : addresses.contains(ip));

        WifiManager wifi = (WifiManager) RenderApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 1, 2, 3}));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("10.1.2.3", LocalProxyServer.getLocalIpAddress());

        ShadowContextImpl context = Shadow.extract(RenderApplication.getInstance().getBaseContext());
        // With no Wi-Fi service at all, the method still falls back to interface addresses rather
        // than failing.
        context.removeSystemService(Context.WIFI_SERVICE);
        ip = LocalProxyServer.getLocalIpAddress();
        assertTrue(ip == null ? addresses.isEmpty() : addresses.contains(ip));
    }

    @Test
    public void serveFileHonoursRangeAndEtag() throws Exception {
        File file = new File(RenderApplication.getInstance().getCacheDir(), "movie.ts");
        // A ten-byte file whose bytes are the digits, so bytes 2-5 read as 2345.
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        // This instance is not started here, since serveFile is called directly and needs no port.
        LocalProxyServer server = new LocalProxyServer();
        // Header names are given in lowercase, the form in which NanoHTTPD stores request headers.
        Map<String, String> header = new HashMap<String, String>();

        // With neither range nor if-none-match, the whole file comes back with 200.
        NanoHTTPD.Response whole = server.serveFile(header, file, "video/mp2t");
        assertEquals(NanoHTTPD.Response.Status.OK, whole.getStatus());
        assertEquals("0123456789", Okio.buffer(Okio.source(whole.getData())).readUtf8());

        header.put("range", "bytes=2-5");
        NanoHTTPD.Response part = server.serveFile(header, file, "video/mp2t");
        assertEquals(NanoHTTPD.Response.Status.PARTIAL_CONTENT, part.getStatus());
        // Content-Range gives first-last/total, inclusive at both ends, so 2-5 is 4 of the 10
        // bytes.
        assertEquals("bytes 2-5/10", part.getHeader("Content-Range"));
        assertEquals("2345", Okio.buffer(Okio.source(part.getData())).readUtf8(4));
        header.put("range", "bytes=8-99"); // past the end: up to the last byte
        // An end past the file is cut to length minus one, which is 9.
        assertEquals("bytes 8-9/10", server.serveFile(header, file, "video/mp2t").getHeader("Content-Range"));

        header.put("range", "bytes=10-");
        // A start equal to the length, 10, lies past the last byte index 9, so the answer is 416.
        assertEquals(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, server.serveFile(header, file, "video/mp2t").getStatus());

        header.remove("range");
        // Sending back the ETag of the full response gives 304, so the tag stays the same while
        // the file is unchanged.
        header.put("if-none-match", whole.getHeader("ETag"));
        assertEquals(NanoHTTPD.Response.Status.NOT_MODIFIED, server.serveFile(header, file, "video/mp2t").getStatus());
    }
}
