/*
 * Delivers reports over HTTP on one worker thread. sendReport only queues a task; the task posts
 * the request's JSON text, reads the reply with the current ResponseParser and passes the outcome
 * to the handler. Because the executor has a single thread, reports go out one at a time in
 * submission order. The parser field is volatile, so a replacement set from another thread is seen
 * by the next send.
 */
package com.welnotix.metrics.cost.report;

import com.welnotix.metrics.cost.util.CustomizableThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link HttpReporter} that POSTs each report as JSON with {@link HttpURLConnection} on its own
 * thread, so a slow server never holds up the cost checks. After close, sendReport throws
 * RejectedExecutionException.
 */
public class DefaultHttpReporter implements HttpReporter {

    /**
     * A single thread, named with the cost-report- prefix, runs all sends. A slow server delays
     * later reports but never the caller of sendReport.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new CustomizableThreadFactory("cost-report-"));
    private volatile ResponseParser responseParser = ResponseParser.getParser();

    public void setResponseParser(ResponseParser responseParser) {
        this.responseParser = responseParser;
    }

    @Override
    public void sendReport(String url, ReportRequest body, ResponseHandler handler) {
        executor.execute(() -> send(url, body, handler));
    }

    /**
     * The handler gets the parsed reply; null when there is no parser or the reply cannot be
     * parsed; or the error when connecting, the HTTP status or reading fails.
     */
    private void send(String url, ReportRequest body, ResponseHandler handler) {
        ReportResponse response = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it reaches
            // the handler as an error.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream, and the body is fully written and
                // closed before the reply is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    // The wire body is the request's toString. The tests show it as compact JSON
                    // with lower-camel names such as systemName and uuid.
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // getInputStream throws IOException for an error status.
                try (InputStream in = connection.getInputStream()) {
                    // The field is read once into a local, so a concurrent setResponseParser
                    // cannot swap the parser between the null check and the parse.
                    ResponseParser parser = responseParser;
                    if (parser != null) {
                        // The charset comes from the reply's Content-Type, for example
                        // application/json; charset=UTF-8 gives UTF-8. Without one, the parser
                        // falls back to its own default.
                        response = parser.parseResponse(in, charsetOf(connection.getContentType()));
                    }
                }
            } finally {
                // Disconnect runs whether the exchange succeeded or threw.
                connection.disconnect();
            }
        } catch (IllegalArgumentException e) {
            // Bad JSON from the parser, or an unknown charset name from charsetOf, lands here as
            // IllegalArgumentException. The handler then still runs below, with a null response
            // and no error.
            response = null;
        } catch (IOException e) {
            handler.handle(null, e);
            return;
        }
        handler.handle(response, null);
    }

    /**
     * Returns the charset that a Content-Type names, or null when it names none.
     */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            // Splits the parameters on ';' and each one on its first '='. For example,
            // charset="utf-8" yields utf-8 once the quotes are removed, and the parameter name
            // matches in any case.
            for (String parameter : contentType.split(";")) {
                String[] pair = parameter.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return Charset.forName(pair[1].trim().replace("\"", ""));
                }
            }
        }
        return null;
    }

    /**
     * Graceful shutdown lets queued sends finish; otherwise they are dropped and a running one is
     * interrupted.
     */
    public void close(boolean gracefully) {
        if (gracefully) {
            executor.shutdown();
        } else {
            executor.shutdownNow();
        }
    }
}
