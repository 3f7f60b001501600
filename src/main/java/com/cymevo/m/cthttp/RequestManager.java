/*
 * Runs JSON requests on one daemon thread that starts when the first request is sent.
 * sendAsyncRequest wraps each request in a Task stamped with a sequence number and queues it. The
 * worker takes the highest-priority Task, performs it with HttpURLConnection, and posts the
 * outcome to the request's listener on the main thread. 2xx responses go to deliverResponse; other
 * statuses and exceptions go to deliverError.
 */
package com.cymevo.m.cthttp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.listener.JsonListener;
import com.cymevo.m.cthttp.request.JsonRequest;
import com.cymevo.m.cthttp.response.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 请求管理：请求在一个工作线程里按优先级（高者先，同级先来先做）执行，结果在主线程回调
 */
public class RequestManager {

    private static final String TAG = "CtHttp";
    /**
     * Milliseconds: 10 s to connect and 15 s between reads of the response.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    private static final RequestManager instance = new RequestManager();

    private final PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<Task>();
    /**
     * An increasing stamp given to each Task so that equal-priority requests keep their send
     * order; PriorityBlockingQueue itself does not order ties.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Guarded by startWorker's lock and replaced when the old thread has ended.
     */
    private Thread worker;

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return instance;
    }

    public void sendAsyncRequest(JsonRequest<?> request) {
        queue.add(new Task(request, sequence.getAndIncrement()));
        // Called on every send; it returns at once while the worker is alive.
        startWorker();
    }

    /**
     * synchronized so that two threads sending at once cannot start two workers; a worker that has
     * stopped is replaced by a new one.
     */
    private synchronized void startWorker() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take() blocks while the queue is empty; an interrupt ends the thread,
                        // and the next send starts a new one.
                        execute(queue.take().request);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "cthttp-worker");
        // Daemon, so a waiting worker does not keep the process from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    private void execute(JsonRequest<?> request) {
        JsonListener listener = request.getListener();
        HttpURLConnection connection = null;
        try {
            Log.d(TAG, request.getRequestMethod() + " " + request.getUrl());
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getRequestMethod());
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            // Bodies are sent only for non-GET methods; with a fixed length set, the connection
            // streams the body instead of buffering it.
            if (body != null && !"GET".equalsIgnoreCase(request.getRequestMethod())) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getContentType());
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null when there
            // is no body, leaving text null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? null : new String(readAll(in), charsetOf(connection.getContentType()));
            BaseResponse response = new BaseResponse(status, headersOf(connection), text);
            // Only 2xx counts as success; e.g. 304 or 404 goes to deliverError with an IOException
            // naming the status, plus the full response.
            if (status >= 200 && status < 300) {
                postResponse(listener, response);
            } else {
                postError(listener, status, new IOException("http status " + status), response);
            }
        } catch (Exception e) {
            // Any exception, such as a bad URL, a timeout or an I/O failure, reaches the listener
            // as ERROR_IO with a null response.
            Log.w(TAG, "request failed: " + request.getUrl(), e);
            postError(listener, BaseListener.ERROR_IO, e, null);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }

    private void postResponse(final JsonListener listener, final BaseResponse response) {
        // A request without a listener is still executed, and its result is dropped.
        if (listener == null) {
            return;
        }
        // The Handler is bound to the main looper, so listeners run on the UI thread rather than
        // on the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.deliverResponse(response);
            }
        });
    }

    private void postError(final JsonListener listener, final int code, final Exception e, final BaseResponse response) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.deliverError(code, e, response);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when a read fails.
            in.close();
        }
    }

    /** Content-Type里的charset，没有或不认识时为UTF-8 */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                // The match ignores case, so "Charset=" works too; e.g. text/html; charset="GBK"
                // gives GBK once the quotes are removed.
                if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (Exception e) {
                        // An unknown or malformed name stops the search and falls back to UTF-8.
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static Map<String, List<String>> headersOf(HttpURLConnection connection) {
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            // key为null的一项是状态行
            if (entry.getKey() != null) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return headers;
    }

    /**
     * A queue entry pairing a request with its send stamp; compareTo defines the order in which
     * the queue hands entries out.
     */
    private static final class Task implements Comparable<Task> {
        final JsonRequest<?> request;
        final long order;

        Task(JsonRequest<?> request, long order) {
            this.request = request;
            this.order = order;
        }

        @Override
        public int compareTo(Task other) {
            if (request.getPriority() != other.request.getPriority()) {
                // Higher priority sorts first: priority 2 against 1 returns -1.
                return request.getPriority() > other.request.getPriority() ? -1 : 1;
            }
            // Ties fall back to send order; e.g. order 5 against 7 returns -1, so the earlier
            // request runs first.
            return order < other.order ? -1 : (order > other.order ? 1 : 0);
        }
    }
}
