/*
 * Exposes HTTP calls to the uni-app JavaScript side. init stores a parsed settings object and four
 * callbacks. request, requestAsync and eventSourceRun each build a fresh OkHttp client and request
 * from those settings: request blocks and returns a result, requestAsync answers on OkHttp's
 * callback thread, and eventSourceRun streams server-sent events. returnValue turns every outcome
 * into a JSON object of code, action, message and obj, which goes to the matching stored callback.
 * init must run before the other calls, since they read the settings it sets.
 */
package com.belteno.eventsource;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

public class EventSourceClient  extends UniModule {

        /**
         * Shared by every call and replaced as a whole on each init, so a later init changes what
         * later requests use; until then all its object fields are null.
         */
        EventSourceParam esp = new EventSourceParam();
        /**
         * Log tag for exceptions that the callback wrappers catch and swallow.
         */
        String tag = "EventSource tag";

        @UniJSMethod(uiThread = false)
        public void init(JSONObject param, UniJSCallback onmessage, UniJSCallback onopen, UniJSCallback onerror, UniJSCallback onclose) {
            // Round-trips the JS object through a JSON string so fastjson maps it onto
            // EventSourceParam by field name; omitted keys keep Java defaults (0 timeouts, false
            // canRedirect, null objects).
            esp = JSONObject.parseObject(JSONObject.toJSONString(param), EventSourceParam.class);
            // These defaults let getRequest call string methods on contentType and method, and an
            // empty contentType lets it infer one from the body.
            if (esp.contentType == null) {
                esp.contentType = "";
            }
            if (esp.method == null) {
                esp.method = "GET";
            }
            // Callbacks are stored directly rather than parsed from JSON; any may be null, and the
            // notify helpers then skip it.
            esp.onclose = onclose;
            esp.onerror = onerror;
            esp.onmessage = onmessage;
            esp.onopen = onopen;
        }

        //同步请求
        @UniJSMethod(uiThread = false)
        public JSONObject request() {
            // Runs off the UI thread and blocks until the whole body is read. Each outcome is
            // reported twice, through the stored callbacks and as the return value, with code 0000
            // on success or 0001 on failure; on failure onerror fires as well. Example: a body
            // "ok" returns code 0000, action onmessage, and obj holding the ResponseValue as a
            // JSON string.
            OkHttpClient client = getClient();
            Request request = getRequest();
            Call call = client.newCall(request);
            Response response;
            try {
                response = call.execute();
                ResponseValue value = getResponse(response);
                // getResponse never throws and signals a read failure only by a non-empty
                // responseError, so that is what is tested; an HTTP status such as 500 still
                // counts as success when its body reads.
                if (value.responseError.isEmpty()) {
                    onmessage("0000", "", "", "", JSONObject.toJSONString(value));
                    return returnValue("0000", "onmessage", "", JSONObject.toJSONString(value));
                } else {
                    String err = "ERR:" + value.responseError;
                    onerror(err);
                    onmessage("0001", err, "", "", "");
                    return returnValue("0001", "onmessage", err, "");
                }
            } catch (Exception e) {
                String err = "ERR:" + e.getMessage();
                onerror(err);
                onmessage("0001", err, "", "", "");
                return returnValue("0001", "onmessage", err, "");
            }
        }

        //异步请求
        @UniJSMethod(uiThread = false)
        public void requestAsync() {
            // Same outcomes as request, but nothing is returned: results arrive only through
            // onerror and onmessage, on an OkHttp dispatcher thread, after this method has
            // returned.
            OkHttpClient client = getClient();
            Request request = getRequest();
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // Guards a null exception so building the message cannot throw inside the
                    // callback.
                    String err = "ERR:" + (e == null ? "unknown exception" : e.getMessage());
                    onerror(err);
                    onmessage("0001", err, "", "", "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseValue value = getResponse(response);

                    if (value.responseError.isEmpty()) {
                        onmessage("0000", "", "", "", JSONObject.toJSONString(value));
                    } else {
                        String err = "ERR:" + value.responseError;
                        onerror(err);
                        onmessage("0001", err, "", "", "");
                    }
                }
            });
        }

        //OKHTTP库的EventSource请求,事件来源方式接收数据
        @UniJSMethod(uiThread = false)
        public void eventSourceRun() {
            // Opens a server-sent-events stream; connect starts it asynchronously, and open,
            // event, failure and close are each forwarded to the stored callbacks from OkHttp's
            // threads. Unlike request, a failure fires only onerror, with no 0001 onmessage.
            OkHttpClient client = getClient();
            Request request = getRequest();
            new RealEventSource(request, new EventSourceListener() {
                @Override
                public void onClosed(EventSource eventSource) {
                    super.onClosed(eventSource);
                    // Each listener body is wrapped so an exception from the JS bridge is logged
                    // under tag instead of propagating into OkHttp's event-source handling.
                    try {
                        onclose("");
                    } catch (Exception ex) {
                        Log.e(tag, ex.getMessage());
                    }
                }

                @Override
                public void onEvent(EventSource eventSource, String id, String type, String data) {
                    //id	用于标识事件流内客户端接收到的事件
                    //type	标识事件类型
                    //data	事件数据来自服务器
                    super.onEvent(eventSource, id, type, data);

                    try {
                        // Null id, type or data become empty strings, so the object sent to JS
                        // always carries all three keys as strings.
                        onmessage("0000", "", id == null ? "" : id, type == null ? "" : type, data == null ? "" : data);
                    } catch (Exception ex) {
                        Log.e(tag, ex.getMessage());
                    }
                }

                @Override
                public void onFailure(EventSource eventSource, Throwable t, Response response) {
                    super.onFailure(eventSource, t, response);
                    try {
                        // Joins the throwable's message with the response body's toString text,
                        // each replaced by an empty string when absent.
                        onerror((t == null ? "" : t.getMessage()) + ((response == null || response.body() == null) ? "" : response.body().toString()));
                    } catch (Exception ex) {
                        Log.e(tag, ex.getMessage());
                    }
                }

                @Override
                public void onOpen(EventSource eventSource, Response response) {
                    super.onOpen(eventSource, response);
                    try {
                        // Sends the body's toString text rather than reading it, so the stream the
                        // events come from is left unread.
                        onopen((response == null || response.body() == null) ? "" : response.body().toString());
                    } catch (Exception ex) {
                        Log.e(tag, ex.getMessage());
                    }
                }

            }).connect(client);
        }

        /**
         * Reading the whole body as a string consumes and closes it, so this can run once per
         * response. Any failure, such as a null body or an I/O error, is caught and returned as
         * responseError with the other fields possibly unset; on success responseError is the
         * empty string that callers test for.
         */
        private ResponseValue getResponse(Response response) {
            ResponseValue value = new ResponseValue();
            try {
                value.responseText = response.body().string();
                value.responseHeaders = response.headers().toString();
                value.responseError = "";

                // A 3xx response reaches here when canRedirect is false; with it true OkHttp
                // normally follows the redirect first.
                if (response.isRedirect()) {
                    value.responseRedirect = response.headers().get("Location");
                }
                return value;
            } catch (Exception e) {
                value.responseError = e.getMessage();
                return value;
            }
        }

        /**
         * Builds a new client on every call from esp, so calls share no client state. Timeouts are
         * milliseconds and applied only when positive; for example readTimeout 5000 gives a 5 s
         * read limit, while 0 keeps OkHttp's default.
         */
        OkHttpClient getClient() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.followRedirects(esp.canRedirect);
            if (esp.connectTimeout > 0) {
                builder.connectTimeout(esp.connectTimeout, TimeUnit.MILLISECONDS);
            }
            if (esp.readTimeout > 0) {
                builder.readTimeout(esp.readTimeout, TimeUnit.MILLISECONDS);
            }
            Proxy proxy = null;
            Authenticator authenticator = null;
            //判断代理
            if(esp.proxy != null && esp.proxy.proxyAddr!=null && !esp.proxy.proxyAddr.isEmpty())
            {
                if(esp.proxy.proxyUserName!=null && !esp.proxy.proxyUserName.isEmpty())
                {
                    authenticator = new Authenticator() {
                        @Override public Request authenticate(Route route, Response response) throws IOException {
                            String credential = Credentials.basic(esp.proxy.proxyUserName, esp.proxy.proxyPass);
                            return response.request().newBuilder()
                                    .header("Proxy-Authorization", credential)
                                    .build();
                        }
                    };
                }
                // InetSocketAddress tries to resolve the host name here, at the time the client is
                // built.
                proxy = new Proxy(esp.proxy.proxyType, new InetSocketAddress(esp.proxy.proxyAddr, esp.proxy.proxyPort));
            }

            if (proxy != null) {
                builder.proxy(proxy);
                if (authenticator != null) {
                    builder.proxyAuthenticator(authenticator);
                }
            }

            return builder.build();
        }

        /**
         * Any method other than post, in any letter case, becomes GET, and param is then not sent.
         * header() replaces an earlier value, so a repeated header name keeps only its last value.
         */
        Request getRequest()
        {
            Request.Builder builder = new Request.Builder();
            builder.url(esp.url);
            for (int i = 0; i < esp.headers.length; i++) {
                ListItem item = esp.headers[i];
                builder.header(item.name, item.value);
            }
            // For POST the content type is picked in this order: the given contentType, else JSON
            // when param starts with { or [, else form-urlencoded. Example: param {"a":1} with no
            // contentType is sent as application/json; charset=utf-8. The choice is written back
            // into esp, so later calls keep it even if param changes.
            if (esp.method.toLowerCase().equals("post")) {
                if (esp.contentType.isEmpty()) {
                    if (esp.param.startsWith("{") || esp.param.startsWith("["))
                    {
                        esp.contentType = "application/json; charset=utf-8";
                    }
                }
                if (esp.contentType.isEmpty()) {
                    esp.contentType = "application/x-www-form-urlencoded; charset=utf-8";
                }
                // MediaType.parse gives null for an unparsable type, and the body is then sent
                // without a Content-Type.
                MediaType mediaType = MediaType.parse(esp.contentType);
                builder.post(RequestBody.create(esp.param, mediaType));
            } else {
                builder.get();
            }
            return builder.build();
        }

        /**
         * The notify helpers share one pattern: skip a null callback, wrap the text with
         * returnValue, and use invokeAndKeepAlive so the same JS callback can fire again for later
         * events. onclose, onopen and onerror always send code 0000 with the text in message, and
         * bridge errors are only logged.
         */
        void onclose(String message)
        {
            try {
                if (esp.onclose != null) {
                    esp.onclose.invokeAndKeepAlive(returnValue("0000", "onclose", message, ""));
                }
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
            }
        }

        void onopen(String message)
        {
            try {
                if (esp.onopen != null) {
                    esp.onopen.invokeAndKeepAlive(returnValue("0000", "onopen", message, ""));
                }
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
            }
        }

        void onerror(String message)
        {
            try {
                if (esp.onerror != null) {
                    esp.onerror.invokeAndKeepAlive(returnValue("0000", "onerror", message, ""));
                }
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
            }
        }

        /**
         * Every message is sent with action "onmessage", while the action argument fills the
         * message field.
         */
        void onmessage(String code, String action, String id, String type, String data)
        {
            // Unlike the other helpers, the caller chooses the code, and obj is a nested object of
            // id, type and data; for plain requests id and type are empty and data is the
            // ResponseValue JSON.
            try {
                if (esp.onmessage != null) {
                    // The double-brace initializer fills an anonymous JSONObject subclass that
                    // captures the three arguments.
                    esp.onmessage.invokeAndKeepAlive(returnValue(code, "onmessage", action, new JSONObject(){{
                        put("id", id);
                        put("type", type);
                        put("data", data);
                    }}));
                }
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
            }
        }

        //返回统一格式的对象
        public JSONObject returnValue(String code, String action, String message, Object obj)
        {
            // In this class code is 0000 for success and 0001 for failure; obj may be a string, a
            // nested JSONObject or an empty string.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("action", action);
            jsonObject.put("message", message);
            jsonObject.put("obj", obj);
            return jsonObject;
        }


        /**
         * getContext reads mUniSDKInstance, so it needs the module to be attached to an instance.
         */
        @UniJSMethod(uiThread = true)
        public AbsSDKInstance getUniSDKInstance() {
            return mUniSDKInstance;
        }

        @UniJSMethod(uiThread = true)
        public Context getContext() {
            return mUniSDKInstance.getContext();
        }
}
