/*
 * Reads the whole reply into a string, then maps it with Gson onto ReportResponse.
 * Upper-camel-case naming matches JSON names such as Result and ReturnMsg to the fields result and
 * returnMsg. Read failures propagate as IOException and malformed JSON is rethrown as
 * IllegalArgumentException; DefaultHttpReporter relies on that split to tell a failed connection
 * from an unreadable reply. A null charset falls back to UTF-8.
 */
package com.welnotix.metrics.cost.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.welnotix.metrics.cost.report.ReportResponse;
import com.welnotix.metrics.cost.report.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Response parser backed by Gson, using the same upper-camel-case naming as the config parser.
 */
public class GsonResponseParser extends ResponseParser {

    /**
     * Parses the given JSON {@link InputStream} into a {@link ReportResponse}.
     *
     * @param inputStream a {@link InputStream} JSON character sequence to parse
     * @return the {@link ReportResponse} of the given {@link InputStream} JSON
     * @throws IllegalArgumentException if the {@link InputStream} is invalid and cannot be parsed
     */
    @Override
    public ReportResponse parseResponse(InputStream inputStream, Charset charset) throws IOException {
        // Read failures surface here as IOException, before Gson sees the text.
        Reader reader = new InputStreamReader(inputStream,
                charset != null ? charset : StandardCharsets.UTF_8);
        StringBuilder json = new StringBuilder();
        char[] buffer = new char[4096];
        // Appends only the characters actually read, because the last read of a stream usually
        // fills the 4096-char buffer only partly.
        for (int read; (read = reader.read(buffer)) != -1; ) {
            json.append(buffer, 0, read);
        }
        try {
            // A new Gson is built on every call, so the parser keeps no state between replies.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .create();
            return gson.fromJson(json.toString(), ReportResponse.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
