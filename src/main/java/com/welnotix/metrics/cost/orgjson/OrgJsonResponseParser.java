package com.welnotix.metrics.cost.orgjson;

import com.welnotix.metrics.cost.report.ReportResponse;
import com.welnotix.metrics.cost.report.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Response parser using org.json and reading keys by exact name.
 */
public class OrgJsonResponseParser extends ResponseParser {

    /**
     * Parses the given JSON {@link InputStream} into a {@link ReportResponse}.
     *
     * @param inputStream a {@link InputStream} JSON character sequence to parse
     * @return the {@link ReportResponse} of the given {@link InputStream} JSON
     * @throws IllegalArgumentException if the {@link InputStream} is invalid and cannot be parsed
     */
    @Override
    public ReportResponse parseResponse(InputStream inputStream, Charset charset) throws IOException {
        try {
            // Falls back to UTF-8 when no charset is given.
            InputStreamReader reader = new InputStreamReader(inputStream,
                    charset != null ? charset : StandardCharsets.UTF_8);
            JSONObject responseObj = new JSONObject(new JSONTokener(reader));
            ReportResponse response = new ReportResponse();
            response.setResult(responseObj.getBoolean("Result"));
            response.setAction(responseObj.getString("Action"));
            // Token and ReturnData are optional and become null when absent. Result, Action,
            // ReturnCode and ReturnMsg are required.
            response.setToken(responseObj.optString("Token", null));
            response.setReturnCode(responseObj.getString("ReturnCode"));
            response.setReturnMsg(responseObj.getString("ReturnMsg"));
            response.setReturnData(responseObj.optString("ReturnData", null));
            return response;
        } catch (JSONException e) {
            // JSONTokener wraps read failures in JSONException. Unwrapping the cause keeps I/O
            // errors reported as IOException rather than as malformed input.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IllegalArgumentException(e);
        }
    }
}
