package com.welnotix.metrics.cost.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.welnotix.metrics.cost.report.ReportResponse;
import com.welnotix.metrics.cost.report.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Response parser backed by Jackson, using the same upper-camel-case naming and ignoring unknown
 * keys.
 */
public class JacksonResponseParser extends ResponseParser {

    /**
     * Parses the given JSON {@link InputStream} into a {@link ReportResponse}.
     *
     * @param inputStream a {@link InputStream} JSON character sequence to parse
     * @return the {@link ReportResponse} of the given {@link InputStream} JSON
     * @throws IllegalArgumentException if the {@link InputStream} is invalid and cannot be parsed
     */
    @Override
    public ReportResponse parseResponse(InputStream inputStream, Charset charset)
            throws IOException {
        try {
            ObjectMapper objectMapper = new ObjectMapper()
                    .setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Without a charset, Jackson detects the UTF encoding from the bytes itself. With one,
            // the stream is decoded through a reader in that charset.
            if (charset == null) {
                return objectMapper.readValue(inputStream, ReportResponse.class);
            } else {
                return objectMapper.readValue(new InputStreamReader(inputStream, charset),
                        ReportResponse.class);
            }
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
