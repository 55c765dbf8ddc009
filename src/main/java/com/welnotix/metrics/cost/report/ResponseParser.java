package com.welnotix.metrics.cost.report;

import com.welnotix.metrics.cost.gson.GsonResponseParser;
import com.welnotix.metrics.cost.jackson.JacksonResponseParser;
import com.welnotix.metrics.cost.orgjson.OrgJsonResponseParser;
import com.welnotix.metrics.cost.util.ClassUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Base class for report response parsers; getParser picks an implementation from the JSON
 * libraries on the classpath.
 */
public abstract class ResponseParser {

    /**
     * Static, so one setting applies to every getParser caller. Setting it back to null restores
     * library detection.
     */
    private static ResponseParser customParser;

    protected ResponseParser() {
    }

    /**
     * Parses the given JSON {@link InputStream} into a {@link ReportResponse}.
     *
     * @param inputStream a {@link InputStream} JSON character sequence to parse
     * @return the {@link ReportResponse} of the given {@link InputStream} JSON
     * @throws IllegalArgumentException if the {@link InputStream} is invalid and cannot be parsed
     */
    public ReportResponse parseResponse(InputStream inputStream) throws IOException {
        // A null charset leaves the decoding choice to each implementation.
        return parseResponse(inputStream, null);
    }

    /**
     * Parses the given JSON {@link InputStream} into a {@link ReportResponse}.
     *
     * @param inputStream a {@link InputStream} JSON character sequence to parse
     * @param charset the charset to use to decode the {@link InputStream}
     * @return the {@link ReportResponse} of the given {@link InputStream} JSON
     * @throws IllegalArgumentException if the {@link InputStream} is invalid and cannot be parsed
     */
    public abstract ReportResponse parseResponse(InputStream inputStream, Charset charset)
            throws IOException;

    /**
     * Preference order: custom parser, then Jackson, Gson, org.json. Each check needs all named
     * classes present, so a Jackson without PropertyNamingStrategies falls through to Gson.
     * Detected parsers are new instances on every call.
     */
    public static ResponseParser getParser() {
        if (customParser != null) {
            return customParser;
        }
        if (ClassUtils.isPresent("com.fasterxml.jackson.databind.ObjectMapper",
                "com.fasterxml.jackson.databind.PropertyNamingStrategies")) {
            return new JacksonResponseParser();
        }
        if (ClassUtils.isPresent("com.google.gson.Gson", "com.google.gson.FieldNamingPolicy")) {
            return new GsonResponseParser();
        }
        if (ClassUtils.isPresent("org.json.JSONObject")) {
            return new OrgJsonResponseParser();
        }
        // Returns null when no supported library is found, so callers must handle a missing
        // parser.
        return null;
    }

    public static void setCustomParser(ResponseParser customParser) {
        ResponseParser.customParser = customParser;
    }
}
