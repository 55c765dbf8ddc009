/*
 * Checks that the Jackson, Gson and org.json parsers for configs and replies are interchangeable:
 * each reads the same text into equal objects and fails in the same way. Config parse failures
 * must surface as IllegalArgumentException. Reply parsers must keep IOException for read failures
 * apart from IllegalArgumentException for bad JSON. The last test exercises the static
 * custom-parser hooks, which are global, so it restores them in finally.
 */
package com.welnotix.metrics.cost;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.welnotix.metrics.cost.config.Config;
import com.welnotix.metrics.cost.config.ConfigParser;
import com.welnotix.metrics.cost.gson.GsonConfigParser;
import com.welnotix.metrics.cost.gson.GsonResponseParser;
import com.welnotix.metrics.cost.jackson.JacksonConfigParser;
import com.welnotix.metrics.cost.jackson.JacksonResponseParser;
import com.welnotix.metrics.cost.orgjson.OrgJsonConfigParser;
import com.welnotix.metrics.cost.orgjson.OrgJsonResponseParser;
import com.welnotix.metrics.cost.report.ReportResponse;
import com.welnotix.metrics.cost.report.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ParsersTest {

    /**
     * Upper-camel names with spaces after the colons, and entries ordered ceiling 1 then ceiling
     * 50, which the expected toString keeps.
     */
    static final String CONFIG = "{\"SystemName\": \"shop\", \"Enable\": true, \"ReportURL\": \"http://127.0.0.1:8089/report\","
            + " \"OperationObjs\": [{\"OperationCode\": \"Q1\", \"OperationName\": \"query orders\", \"CheckObjs\":"
            + " [{\"Ceiling\": 1, \"Cost\": 200, \"Level\": 1}, {\"Ceiling\": 50, \"Cost\": 1000, \"Level\": 2}]}]}";

    /**
     * ReturnMsg holds a non-ASCII character so that charset handling shows: if decoded wrongly,
     * reçu would not compare equal. Token and ReturnData are explicit JSON nulls.
     */
    static final String REPLY = "{\"Result\": true, \"Action\": \"report\", \"Token\": null, \"ReturnCode\": \"0\","
            + " \"ReturnMsg\": \"reçu\", \"ReturnData\": null}";

    @Test
    void threeConfigParsersReadTheSameConfig() {
        Config jackson = new JacksonConfigParser().parseConfig(CONFIG);
        // The text is compared literally, including the ", " between list entries that
        // List.toString adds.
        assertEquals("{\"systemName\":\"shop\",\"enable\":true,\"reportURL\":\"http://127.0.0.1:8089/report\","
                + "\"operationObjs\":[{\"operationCode\":\"Q1\",\"operationName\":\"query orders\",\"checkObjs\":"
                + "[{\"ceiling\":1,\"cost\":200,\"level\":1}, {\"ceiling\":50,\"cost\":1000,\"level\":2}]}]}",
                jackson.toString());
        // The Gson and org.json results must equal Jackson's, field by field, through the beans'
        // equals.
        assertEquals(jackson, new GsonConfigParser().parseConfig(CONFIG));
        assertEquals(jackson, new OrgJsonConfigParser().parseConfig(CONFIG));

        for (ConfigParser parser : new ConfigParser[] {
                new JacksonConfigParser(), new GsonConfigParser(), new OrgJsonConfigParser()}) {
            // Truncated JSON must become IllegalArgumentException for every parser; the parser's
            // toString labels any failure.
            assertThrows(IllegalArgumentException.class, () -> parser.parseConfig("{\"SystemName\": "), parser.toString());
        }
    }

    @Test
    void threeResponseParsersReadTheSameReply() throws IOException {
        // Every read throws, imitating a connection reset partway through a reply.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        for (ResponseParser parser : new ResponseParser[] {
                new JacksonResponseParser(), new GsonResponseParser(), new OrgJsonResponseParser()}) {
            String name = parser.getClass().getSimpleName();
            // The one-argument form gets UTF-8 bytes, so it is expected to decode UTF-8 by
            // default.
            ReportResponse utf8 = parser.parseResponse(new ByteArrayInputStream(REPLY.getBytes(UTF_8)));
            // Latin-1 bytes decode to reçu only when the given charset is honoured.
            ReportResponse latin1 = parser.parseResponse(new ByteArrayInputStream(REPLY.getBytes(ISO_8859_1)), ISO_8859_1);
            for (ReportResponse response : new ReportResponse[] {utf8, latin1}) {
                assertTrue(response.isResult(), name);
                assertEquals("report", response.getAction(), name);
                assertNull(response.getToken(), name);
                assertEquals("0", response.getReturnCode(), name);
                assertEquals("reçu", response.getReturnMsg(), name);
                assertNull(response.getReturnData(), name);
            }
            assertThrows(IllegalArgumentException.class,
                    () -> parser.parseResponse(new ByteArrayInputStream("{\"Result\": ".getBytes(UTF_8))), name);
            // A read failure must stay an IOException and not be wrapped as a parse error.
            assertThrows(IOException.class, () -> parser.parseResponse(failing), name);
        }
    }

    @Test
    void customParsersWinOverDetection() throws Exception {
        // With no custom parser set, detection yields the Jackson parsers.
        assertInstanceOf(JacksonConfigParser.class, ConfigParser.getParser());
        assertInstanceOf(JacksonResponseParser.class, ResponseParser.getParser());

        ConfigParser customConfig = new ConfigParser() {
            @Override
            public Config parseConfig(String configString) {
                // Treats the whole text as a system name and builds a full config around it, so
                // the reporter below shows which parser it used.
                return new JacksonConfigParser().parseConfig(CostReporterTest.config(configString, false, ""));
            }
        };
        ResponseParser customResponse = new ResponseParser() {
            @Override
            public ReportResponse parseResponse(InputStream inputStream, java.nio.charset.Charset charset) {
                // Returning null is allowed here; this parser only needs to be registered and
                // returned by getParser.
                return null;
            }
        };
        ConfigParser.setCustomParser(customConfig);
        ResponseParser.setCustomParser(customResponse);
        try {
            assertSame(customConfig, ConfigParser.getParser());
            assertSame(customResponse, ResponseParser.getParser());
            // The supplier's text is a bare name, which only the custom config parser can turn
            // into a config.
            try (CostReporter reporter = new CostReporter((ConfigStringSupplier) () -> "plain-name")) {
                reporter.checkCost(System.currentTimeMillis() - 5000, "Q1", "custom-config");
                assertTrue(CostReporterTest.awaitReportLog("custom-config").contains("\"systemName\":\"plain-name\""));
            }
        } finally {
            // Reset in finally because the custom parsers are static and would otherwise leak into
            // other tests.
            ConfigParser.setCustomParser(null);
            ResponseParser.setCustomParser(null);
        }
        // Clearing the custom parsers brings detection back to the Jackson parsers.
        assertInstanceOf(JacksonConfigParser.class, ConfigParser.getParser());
        assertInstanceOf(JacksonResponseParser.class, ResponseParser.getParser());
    }
}
