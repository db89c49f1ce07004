/*
 * Drives EventSourceClient against a local MockWebServer the way the uni-app host would: init
 * takes a JSON config and callbacks, then request, requestAsync or eventSourceRun runs it. All
 * four callbacks feed one queue, so next reads them in arrival order and checks each one's action
 * field. The synchronous return of request is asserted directly. The server's recorded requests
 * show the method, headers, body and proxy credentials that were actually sent. JUnit builds a
 * fresh instance per test, so each test gets its own server, queue and client.
 */
package com.belteno.eventsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies Android classes such as Context, which the SDK instance stub refers to, on
 * a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class EventSourceClientTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * FIFO, so callbacks are read back in the order the client fired them.
     */
    private final BlockingQueue<JSONObject> callbacks = new LinkedBlockingQueue<>();
    private final EventSourceClient client = new EventSourceClient();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Calls init as the host does: the JS object as a JSONObject and four callbacks. */
    private void init(String json) {
        // One lambda serves all four callbacks, so only the action field tells them apart; the
        // cast expects the client to pass a JSONObject.
        UniJSCallback record = data -> callbacks.add((JSONObject) data);
        // The same client can be re-initialised within a test, as the content-type and redirect
        // tests do between calls.
        client.init(JSONObject.parseObject(json), record, record, record, record);
    }

    private JSONObject next(String action) throws InterruptedException {
        // poll gives null after 10 seconds, and the getString on the next line then throws,
        // failing the test instead of hanging.
        JSONObject got = callbacks.poll(10, TimeUnit.SECONDS);
        assertEquals(action, got.getString("action"));
        return got;
    }

    /** The ResponseValue that a successful onmessage carries as its data. */
    private JSONObject nextResponse() throws InterruptedException {
        // The ResponseValue arrives as a JSON string inside obj.data, so it is parsed a second
        // time.
        return JSONObject.parseObject(next("onmessage").getJSONObject("obj").getString("data"));
    }

    private static int closedPort() throws Exception {
        // Binding port 0 takes a free ephemeral port; closing it leaves nothing listening there,
        // so connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void requestPostsJsonWithHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("pong").addHeader("X-Reply", "yes"));
        // param is a JSON string and no contentType is given, and the assertions expect an
        // application/json body.
        init("{url:'" + server.url("/api") + "', method:'POST', param:'{\"q\":1}',"
                + " headers:[{name:'X-One', value:'1'}, {name:'X-Two', value:'2'}]}");

        JSONObject returned = client.request();

        assertEquals("0000", returned.getString("code"));
        JSONObject value = JSONObject.parseObject(returned.getString("obj"));
        assertEquals("pong", value.getString("responseText"));
        assertTrue(value.getString("responseHeaders").contains("X-Reply: yes"));
        // The same serialized ResponseValue is both returned and sent as onmessage data.
        assertEquals(returned.getString("obj"), next("onmessage").getJSONObject("obj").getString("data"));
        RecordedRequest seen = server.takeRequest();
        assertEquals("POST", seen.getMethod());
        assertEquals("application/json; charset=utf-8", seen.getHeader("Content-Type"));
        assertEquals("1", seen.getHeader("X-One"));
        assertEquals("2", seen.getHeader("X-Two"));
        assertEquals("{\"q\":1}", seen.getBody().readUtf8());
    }

    @Test
    public void requestAsyncGetsByDefault() throws Exception {
        server.enqueue(new MockResponse().setBody("async body"));
        // No method is given, so the client is expected to send GET.
        init("{url:'" + server.url("/") + "', headers:[]}");

        client.requestAsync();

        assertEquals("async body", nextResponse().getString("responseText"));
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void eventSourceRunDeliversEachEvent() throws Exception {
        server.enqueue(new MockResponse().addHeader("Content-Type", "text/event-stream")
                .setBody("id: 1\nevent: greet\ndata: hello\n\nid: 2\nevent: part\ndata: world\n\n"));
        init("{url:'" + server.url("/events") + "', headers:[]}");

        client.eventSourceRun();

        // Expected order: onopen, one onmessage per event carrying its id, event name as type, and
        // data, then onclose when the body ends.
        next("onopen");
        JSONObject first = next("onmessage").getJSONObject("obj");
        assertEquals("1", first.getString("id"));
        assertEquals("greet", first.getString("type"));
        assertEquals("hello", first.getString("data"));
        JSONObject second = next("onmessage").getJSONObject("obj");
        assertEquals("2", second.getString("id"));
        assertEquals("part", second.getString("type"));
        assertEquals("world", second.getString("data"));
        next("onclose");
    }

    @Test
    public void postContentTypeIsFormUnlessJsonOrGiven() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // Lower-case "post" still sends a body; a non-JSON param falls back to form encoding.
        init("{url:'" + server.url("/") + "', method:'post', param:'a=1&b=2', headers:[]}");
        client.request();
        // An explicit contentType wins, with the charset appended to it.
        init("{url:'" + server.url("/") + "', method:'POST', param:'<a/>', contentType:'text/xml', headers:[]}");
        client.request();

        RecordedRequest form = server.takeRequest();
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", form.getHeader("Content-Type"));
        assertEquals("a=1&b=2", form.getBody().readUtf8());
        assertEquals("text/xml; charset=utf-8", server.takeRequest().getHeader("Content-Type"));
    }

    @Test
    public void redirectsAreFollowedOnlyWhenAllowed() throws Exception {
        // Only one response is queued, because without canRedirect the 302 itself is returned and
        // its Location is kept in responseRedirect.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/moved"));
        init("{url:'" + server.url("/") + "', headers:[]}");
        JSONObject kept = JSONObject.parseObject(client.request().getString("obj"));
        assertEquals("/moved", kept.getString("responseRedirect"));

        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/moved"));
        server.enqueue(new MockResponse().setBody("arrived"));
        // With canRedirect, both queued responses are consumed and responseRedirect stays null.
        init("{url:'" + server.url("/") + "', canRedirect:true, headers:[]}");
        JSONObject followed = JSONObject.parseObject(client.request().getString("obj"));
        assertEquals("arrived", followed.getString("responseText"));
        assertNull(followed.getString("responseRedirect"));
    }

    @Test
    public void failuresReachErrorAndMessage() throws Exception {
        init("{url:'http://localhost:" + closedPort() + "/', headers:[]}");

        JSONObject returned = client.request();
        assertEquals("0001", returned.getString("code"));
        String err = returned.getString("message");
        assertTrue(err.startsWith("ERR:"));
        // One failure yields the same "ERR:" message in the return value, in onerror and in an
        // onmessage with code 0001.
        assertEquals(err, next("onerror").getString("message"));
        JSONObject message = next("onmessage");
        assertEquals("0001", message.getString("code"));
        assertEquals(err, message.getString("message"));

        client.requestAsync();
        assertTrue(next("onerror").getString("message").startsWith("ERR:"));
        assertEquals("0001", next("onmessage").getString("code"));

        // The streaming path reports the refused connection through onerror too.
        client.eventSourceRun();
        next("onerror");

        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        // The headers are delayed 2 seconds, so this call only fails with 0001 if readTimeout 200
        // is read as milliseconds.
        init("{url:'" + server.url("/") + "', readTimeout:200, headers:[]}");
        assertEquals("0001", client.request().getString("code"));
    }

    @Test
    public void proxyGetsBasicCredentialsAfter407() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(407).addHeader("Proxy-Authenticate", "Basic realm=\"p\""));
        server.enqueue(new MockResponse().setBody("through proxy"));
        // The mock server acts as the HTTP proxy, so localhost/page is never contacted directly.
        init("{url:'http://localhost/page', headers:[], proxy:{proxyType:'HTTP', proxyAddr:'"
                + server.getHostName() + "', proxyPort:" + server.getPort()
                + ", proxyUserName:'user', proxyPass:'secret'}}");

        JSONObject value = JSONObject.parseObject(client.request().getString("obj"));

        assertEquals("through proxy", value.getString("responseText"));
        // The first attempt carries no credentials; the 407 reply makes the client retry with
        // Basic credentials.
        assertNull(server.takeRequest().getHeader("Proxy-Authorization"));
        RecordedRequest retry = server.takeRequest();
        // The absolute URL in the request line shows that the request went through the proxy.
        assertEquals("GET http://localhost/page HTTP/1.1", retry.getRequestLine());
        assertEquals(Credentials.basic("user", "secret"), retry.getHeader("Proxy-Authorization"));
    }
}
