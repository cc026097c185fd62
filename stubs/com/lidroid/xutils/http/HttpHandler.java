/*
 * Part of a small replacement for xUtils 2's HTTP client, which no package registry serves;
 * written from the app's calls. It sends a multipart/form-data request through HttpURLConnection.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One running request. cancel stops the transfer, and no callback follows it.
 */
public class HttpHandler<T> extends Thread {
    private static final int CHUNK = 8192;
    private static final String LINE = "\r\n";

    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String boundary = "----xutils" + System.nanoTime();
    private volatile boolean cancelled;

    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.callBack = callBack;
    }

    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (mayInterruptIfRunning) {
            interrupt();
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setDoOutput(true);
            // This stub always sends the fields as multipart/form-data, even when no file field
            // was added, whereas xUtils 2 sends the text fields alone as a URL-encoded form.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            long total = bodyLength();
            connection.setFixedLengthStreamingMode(total);
            writeBody(new DataOutputStream(connection.getOutputStream()), total);
            int status = connection.getResponseCode();
            if (status / 100 == 2) {
                @SuppressWarnings("unchecked")
                T body = (T) read(connection.getInputStream());
                final ResponseInfo<T> info = new ResponseInfo<T>(body);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(info);
                    }
                });
            } else {
                fail(new HttpException(status + " " + connection.getResponseMessage()));
            }
        } catch (IOException e) {
            fail(new HttpException(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private long bodyLength() {
        long length = 0;
        for (Map.Entry<String, String> param : params.textParams.entrySet()) {
            length += textPart(param.getKey(), param.getValue()).length;
        }
        for (Map.Entry<String, File> param : params.fileParams.entrySet()) {
            length += fileHeader(param.getKey(), param.getValue()).length + param.getValue().length() + LINE.length();
        }
        return length + closing().length;
    }

    private void writeBody(DataOutputStream out, final long total) throws IOException {
        long sent = 0;
        for (Map.Entry<String, String> param : params.textParams.entrySet()) {
            byte[] part = textPart(param.getKey(), param.getValue());
            out.write(part);
            sent += part.length;
        }
        byte[] buffer = new byte[CHUNK];
        for (Map.Entry<String, File> param : params.fileParams.entrySet()) {
            byte[] header = fileHeader(param.getKey(), param.getValue());
            out.write(header);
            sent += header.length;
            InputStream in = new FileInputStream(param.getValue());
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, read);
                    sent += read;
                    loading(total, sent);
                }
            } finally {
                in.close();
            }
            out.writeBytes(LINE);
        }
        out.write(closing());
        out.flush();
        loading(total, total);
    }

    private void loading(final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, true);
            }
        });
    }

    private byte[] textPart(String name, String value) {
        return ("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE + LINE
                + value + LINE).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] fileHeader(String name, File file) {
        return ("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + file.getName() + "\"" + LINE + "Content-Type: application/octet-stream" + LINE + LINE)
                .getBytes(StandardCharsets.UTF_8);
    }

    private byte[] closing() {
        return ("--" + boundary + "--" + LINE).getBytes(StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private void fail(final HttpException error) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, error.getMessage());
            }
        });
    }

    /**
     * Runs the callback on the main thread unless the request was cancelled by then.
     */
    private void post(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }
}
