/*
 * Tests the HTTP helpers against a local MockWebServer that each test starts and shuts down. Each
 * test queues its responses ahead of time, calls Api or Net, then reads back what the server
 * received. Api.beeConfig is shown to POST an empty JSON object and to parse the reply even when
 * the status is 500. The Net GET helpers return raw bytes, a decoded string, and parsed JSON, the
 * last also from a 404 reply.
 */
package com.melvetro.game.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own server
     * and an empty response queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void beeConfigPostsJsonAndReadsBodyWhateverTheStatus() throws Exception {
        // The 500 status has a valid JSON body, so the assertion below passes only if beeConfig
        // reads the body without rejecting the status.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"config\":{\"version\":\"3\"}}"));
        // The server URL ends in /api, and the recorded path is /api/bee/config, so beeConfig
        // appends /bee/config to HOST.
        Api.HOST = server.url("/api").toString();
        assertEquals("3", Api.beeConfig().getJSONObject("config").getString("version"));
        RecordedRequest request = server.takeRequest();
        // Method, path and body are joined into one string so a single failed assertion shows all
        // three.
        assertEquals("POST /api/bee/config {}", request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
    }

    @Test
    public void getsBytesStringAndJson() throws Exception {
        // Queued responses are served one per request in queue order, whatever the path, so the
        // three calls below get them in this order.
        server.enqueue(new MockResponse().setBody("\u00e9"));
        server.enqueue(new MockResponse().setBody("\u00e9"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"a\":1}"));
        // é in UTF-8 is the two bytes C3 A9, and requestGet returns them without decoding.
        assertArrayEquals(new byte[]{(byte) 0xC3, (byte) 0xA9}, Net.requestGet(server.url("/b").toString()));
        assertEquals("\u00e9", Net.requestGetString(server.url("/s").toString()));
        assertEquals(1, Net.requestGetJson(server.url("/j").toString()).getInt("a"));
        // takeRequest gives the earliest recorded request, here the one from requestGet, so only
        // that call's method is checked.
        assertEquals("GET", server.takeRequest().getMethod());
    }
}
