package com.belteno.eventsource;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Does the uni-app host's part: java Example METHOD JSON, where METHOD is request, requestAsync
 * or eventSourceRun and JSON is the object that init takes. Every callback prints what it gets as
 * one JSON line; the run ends when the job ends.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        EventSourceClient client = new EventSourceClient();
        UniJSCallback print = data -> System.out.println(JSONObject.toJSONString(data));
        UniJSCallback printAndEnd = data -> {
            print.invokeAndKeepAlive(data);
            done.countDown();
        };
        // requestAsync ends on its first callback, the other methods on their third; every method
        // also ends on its fourth.
        boolean async = args[0].equals("requestAsync");
        client.init(JSONObject.parseObject(args[1]), async ? printAndEnd : print, print,
                async ? print : printAndEnd, printAndEnd);
        switch (args[0]) {
            case "request":
                // request returns its result directly, so the run ends once that result is
                // printed.
                print.invokeAndKeepAlive(client.request());
                done.countDown();
                break;
            case "requestAsync":
                client.requestAsync();
                break;
            case "eventSourceRun":
                client.eventSourceRun();
                break;
            default:
                throw new IllegalArgumentException("unknown method " + args[0]);
        }
        // This waits with no timeout, until one of the ending callbacks runs; countDown after the
        // first has no further effect.
        done.await();
        // OkHttp's idle threads would keep the process alive for a minute.
        System.exit(0);
    }
}
