/*
 * Drives CostReporter end to end against an HTTP server on loopback. Outcomes are checked through
 * the request bodies the server captures and through lines written to target/test.log. Configs
 * arrive as JSON strings built by config, as files, or as parsed objects edited before use. Checks
 * and sends run on background threads, so the helpers poll the log for about ten seconds. The
 * tests cover entry selection, validation, periodic reload, failed delivery, replacing the HTTP
 * client or parser, both close modes and the enum front end.
 */
package com.welnotix.metrics.cost;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.welnotix.metrics.cost.config.Config;
import com.welnotix.metrics.cost.config.ConfigParser;
import com.welnotix.metrics.cost.enums.EnumCode;
import com.welnotix.metrics.cost.enums.EnumCostReporter;
import com.welnotix.metrics.cost.report.DefaultHttpReporter;
import com.welnotix.metrics.cost.report.ReportResponse;
import com.welnotix.metrics.cost.report.ResponseParser;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CostReporterTest {

    /**
     * Report and error lines are read back from this file. Each helper rereads the whole file, so
     * lines from earlier tests stay visible and every transaction id must be unique across tests.
     */
    private static final Path LOG = Path.of("target", "test.log");
    /**
     * Static and shared by all tests. Its size feeds the ReturnMsg, and tests that read bodies
     * from it clear it first.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static HttpServer server;

    /** The cost-metrics server on loopback: /ok takes the report, /refuse answers Result false,
     *  /garbage answers no JSON and /fail answers status 500. */
    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, and url reads the real one back; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            String path = exchange.getRequestURI().getPath();
            // Every path except /refuse answers Result true. /garbage sends plain text with status
            // 200, so only parsing fails.
            boolean ok = !path.equals("/refuse");
            String reply = path.equals("/garbage") ? "not json"
                    : "{\"Result\":" + ok + ",\"Action\":\"report\",\"ReturnCode\":\"" + (ok ? "0" : "E1")
                    + "\",\"ReturnMsg\":\"took " + received.size() + "\"}";
            byte[] bytes = reply.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // Status 500 on /fail makes HttpURLConnection.getInputStream throw, which exercises
            // the send-failure path. The declared length must equal the bytes written.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Operation Q1 with its check entries out of order: up to 1 page over 200 ms is level 1, up
     *  to 50 pages over 1000 ms is level 2. */
    static String config(String systemName, boolean enable, String reportURL) {
        // Ceiling 50 is listed before ceiling 1, so a correct pick of ceiling 1 for one page
        // cannot come from taking the first listed entry that covers the pages.
        return "{\"SystemName\":\"" + systemName + "\",\"Enable\":" + enable + ",\"ReportURL\":\"" + reportURL
                + "\",\"OperationObjs\":[{\"OperationCode\":\"Q1\",\"OperationName\":\"query orders\",\"CheckObjs\":["
                + "{\"Ceiling\":50,\"Cost\":1000,\"Level\":2},{\"Ceiling\":1,\"Cost\":200,\"Level\":1}]}]}";
    }

    /**
     * Parses a config with SystemName ready and reporting off, applies the edit, and gives the
     * reporter the resulting Config object instead of text.
     */
    static ConfigSupplier changed(Consumer<Config> change) {
        return () -> {
            Config config = ConfigParser.getParser().parseConfig(config("ready", false, ""));
            change.accept(config);
            return config;
        };
    }

    static long secondsAgo(int seconds) {
        // Multiplies as a long so a large count cannot overflow int. For example, 5 gives a start
        // 5000 ms back, so the measured cost is at least 5000.
        return System.currentTimeMillis() - seconds * 1000L;
    }

    static boolean logHas(String fragment) throws IOException {
        // A single read without waiting. The tests call it only after awaitLog has seen a later
        // line, so a missing fragment means the report was never logged.
        return Files.readAllLines(LOG).stream().anyMatch(line -> line.contains(fragment));
    }

    static String awaitLog(String fragment) throws Exception {
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, rereading the file each
        // time.
        for (int i = 0; i < 100; i++) {
            for (String line : Files.readAllLines(LOG)) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        // fail always throws; the return only lets its generic result serve as the String.
        return fail("no log line with " + fragment);
    }

    /** The reportLog line of the report with this transaction id. */
    static String awaitReportLog(String id) throws Exception {
        // Matches the uuid together with its closing quote and brace, so pages-1 cannot match a
        // line for an id such as pages-10.
        String line = awaitLog("\"uuid\":\"" + id + "\"}");
        // The logger name marks the line as coming from the report log rather than an error or
        // response line.
        assertTrue(line.contains("com.welnotix.metrics.cost.log - "), line);
        return line;
    }

    @Test
    void reportsSlowCallFromConfigFileToServer(@TempDir File dir) throws Exception {
        File file = new File(dir, "cost.json");
        Files.write(file.toPath(), config("file", true, url("/ok")).getBytes(UTF_8));
        received.clear();
        try (CostReporter reporter = new CostReporter(file)) {
            // The call returns the cost at once, while the report reaches the server later, hence
            // the ten-second poll.
            assertTrue(reporter.checkCost(secondsAgo(2), "Q1", "file-1") >= 2000);
            String body = received.poll(10, SECONDS);
            assertNotNull(body);
            // The prefix cost":2 matches any cost from 2000 ms up, since the start is two seconds
            // back.
            assertTrue(body.startsWith("{\"systemName\":\"file\",\"operationName\":\"query orders\",\"cost\":2"), body);
            // Two seconds is over Q1's 200 ms for one page, so the level 1 entry applies, and
            // pages shows 1 when no count is passed.
            assertTrue(body.endsWith(",\"pages\":1,\"operationLevel\":1,\"uuid\":\"file-1\"}"), body);
            awaitLog("report response ok: [0] took ");
        }
    }

    @Test
    void checkPicksSmallestCoveringCeilingAndReportsOnlyOverItsCost() throws Exception {
        try (CostReporter reporter = new CostReporter((ConfigStringSupplier) () -> config("pick", false, ""))) {
            // 300 ms of pause is taken off one second, leaving about 700 ms; the upper bound of
            // 900 allows for slow scheduling.
            int cost = reporter.checkCost(secondsAgo(1), 300, "Q1", 1, "paused");
            assertTrue(cost >= 700 && cost < 900, "cost " + cost);
            // Five seconds exceeds both costs. One page picks ceiling 1 at level 1 and 30 pages
            // picks ceiling 50 at level 2. 51 pages is above every ceiling and the unknown code Q9
            // has no entries, so neither of those two is reported.
            reporter.checkCost(secondsAgo(5), "Q1", 1, "pages-1");
            reporter.checkCost(secondsAgo(5), "Q1", 30, "pages-30");
            reporter.checkCost(secondsAgo(5), "Q1", 51, "pages-51");
            reporter.checkCost(secondsAgo(5), "Q9", "unknown-code");
            // cost exactly 200, the level 1 Cost; retried in the rare case that a millisecond passes
            while (reporter.checkCost(System.currentTimeMillis(), -200, "Q1", 1, "equal") != 200) {
            }
            // Checked last and awaited first: once its line appears, the checks queued before it
            // on the check thread have been handled, so the absence assertions below mean
            // something.
            reporter.checkCost(secondsAgo(5), "Q1", 1, "last");

            awaitReportLog("last");
            assertTrue(awaitReportLog("paused").contains("\"operationLevel\":1"));
            assertTrue(awaitReportLog("pages-1").contains("\"operationLevel\":1"));
            assertTrue(awaitReportLog("pages-30").contains("\"operationLevel\":2"));
            assertFalse(logHas("\"uuid\":\"pages-51\""));
            assertFalse(logHas("\"uuid\":\"unknown-code\""));
            // No line carries a cost of exactly 200, which shows that a cost equal to the level 1
            // Cost is not reported.
            assertFalse(logHas("\"cost\":200,"));
        }
    }

    @Test
    void readyConfigIsValidatedBeforeUse(@TempDir File dir) throws Exception {
        // An unedited ready config with reporting off is accepted and used as supplied.
        try (CostReporter reporter = new CostReporter(changed(config -> {}))) {
            reporter.checkCost(secondsAgo(5), "Q1", "ready-1");
            assertTrue(awaitReportLog("ready-1").contains("\"systemName\":\"ready\""));
        }

        // The message names the offending field path and its value, for example
        // OperationObjs[0].OperationName= for an empty name.
        assertEquals("invalid config, SystemName=", assertThrows(ReporterConfigException.class,
                () -> new CostReporter(changed(config -> config.setSystemName("")))).getMessage());
        // With Enable true, a ReportURL that is not a URL, such as no url, is rejected.
        assertEquals("invalid config, ReportURL=no url", assertThrows(ReporterConfigException.class,
                () -> new CostReporter(changed(config -> {
                    config.setEnable(true);
                    config.setReportURL("no url");
                }))).getMessage());
        assertEquals("invalid config, OperationObjs[0].OperationName=", assertThrows(ReporterConfigException.class,
                () -> new CostReporter(changed(config -> config.getOperationObjs().get(0).setOperationName(""))))
                .getMessage());
        assertEquals("invalid config, OperationObjs[0].OperationCode=null", assertThrows(ReporterConfigException.class,
                () -> new CostReporter(changed(config -> config.getOperationObjs().get(0).setOperationCode(null))))
                .getMessage());
        // Load failures are wrapped: a missing file gives an IOException cause, and unparsable
        // text gives the parser's IllegalArgumentException.
        assertInstanceOf(IOException.class, assertThrows(ReporterConfigException.class,
                () -> new CostReporter(new File(dir, "missing.json"))).getCause());
        assertInstanceOf(IllegalArgumentException.class, assertThrows(ReporterConfigException.class,
                () -> new CostReporter((ConfigStringSupplier) () -> "{not json")).getCause());
    }

    @Test
    void reloadsEveryMinuteAndKeepsConfigWhenReloadFails() throws Exception {
        AtomicInteger changingLoads = new AtomicInteger();
        AtomicInteger failingLoads = new AtomicInteger();
        // The first load says before and later loads say after, so a report naming after proves
        // that a reload took effect.
        try (CostReporter changing = new CostReporter((ConfigStringSupplier) () ->
                    config(changingLoads.incrementAndGet() == 1 ? "before" : "after", false, ""));
                CostReporter failing = new CostReporter((ConfigStringSupplier) () -> {
                    // Every load after the first throws, so the reporter has to keep the first
                    // config, named kept.
                    if (failingLoads.incrementAndGet() > 1) {
                        throw new IOException("config gone");
                    }
                    return config("kept", false, "");
                })) {
            // Waits up to 750 × 100 ms, 75 seconds, until both suppliers have been called a second
            // time, that is until a reload has been attempted.
            for (int i = 0; i < 750 && (changingLoads.get() < 2 || failingLoads.get() < 2); i++) {
                Thread.sleep(100);
            }
            changing.checkCost(secondsAgo(5), "Q1", "reloaded");
            failing.checkCost(secondsAgo(5), "Q1", "not-reloaded");
            assertTrue(awaitReportLog("reloaded").contains("\"systemName\":\"after\""));
            assertTrue(awaitReportLog("not-reloaded").contains("\"systemName\":\"kept\""));
            // The failed reload shows up only as a log line; it is not thrown to the caller.
            awaitLog("load config error");
        }
    }

    @Test
    void undeliveredReportsGoToReportLog() throws Exception {
        // Each path is paired with the log text expected for it: a refusal with its code and
        // message, unreadable JSON, and an HTTP 500 that fails the send.
        String[][] paths = {
                {"/refuse", "report response error: [E1] took"},
                {"/garbage", "failed to parse response"},
                {"/fail", "fail to send report"}};
        for (String[] path : paths) {
            // A fresh reporter for each path, closed by the try, so each report goes to a single
            // URL.
            try (CostReporter reporter = new CostReporter((ConfigStringSupplier) () -> config("paths", true, url(path[0])))) {
                reporter.checkCost(secondsAgo(5), "Q1", "path" + path[0]);
                // Even an undelivered report still gets its report-log line.
                awaitReportLog("path" + path[0]);
                awaitLog(path[1]);
            }
        }

        try (CostReporter reporter = new CostReporter((ConfigStringSupplier) () -> config("paths", true, url("/ok")))) {
            // A DefaultHttpReporter that is already shut down rejects every send. The reporter
            // logs that as a rejected send instead of letting the exception reach the check.
            DefaultHttpReporter closed = new DefaultHttpReporter();
            closed.close(false);
            reporter.setHttpReporter(closed);
            reporter.checkCost(secondsAgo(5), "Q1", "path-rejected");
            awaitReportLog("path-rejected");
            awaitLog("fail to send report, rejected");
        }
    }

    @Test
    void customHttpReporterReplacesAndClosesDefault() throws Exception {
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        try (CostReporter reporter = new CostReporter((ConfigStringSupplier) () -> config("custom", true, url("/ok")))) {
            DefaultHttpReporter replaced = new DefaultHttpReporter();
            reporter.setHttpReporter(replaced);
            // The lambda acts as the HTTP client and answers synchronously with its own response.
            reporter.setHttpReporter((url, body, handler) -> {
                sent.add(url + " " + body.getUuid());
                ReportResponse response = new ReportResponse();
                response.setResult(true);
                response.setReturnCode("C");
                response.setReturnMsg("custom client");
                handler.handle(response, null);
            });
            // Setting another reporter closed the replaced default, so it now refuses work even
            // with null arguments.
            assertThrows(RejectedExecutionException.class, () -> replaced.sendReport(url("/ok"), null, null));

            reporter.checkCost(secondsAgo(5), "Q1", "custom-1");
            assertEquals(url("/ok") + " custom-1", sent.poll(10, SECONDS));
            awaitLog("report response ok: [C] custom client");
        }
    }

    @Test
    void responseParserSetOnReporterReadsReplies() throws Exception {
        try (CostReporter reporter = new CostReporter((ConfigStringSupplier) () -> config("parser", true, url("/garbage")))) {
            // Ignores the JSON and echoes the charset name and the raw body, so the log line
            // proves that both reached the parser.
            reporter.setResponseParser(new ResponseParser() {
                @Override
                public ReportResponse parseResponse(java.io.InputStream inputStream, java.nio.charset.Charset charset)
                        throws IOException {
                    ReportResponse response = new ReportResponse();
                    response.setResult(true);
                    // The server's Content-Type names UTF-8, so charset is not null here.
                    response.setReturnCode(charset.name());
                    response.setReturnMsg(new String(inputStream.readAllBytes(), charset));
                    return response;
                }
            });
            reporter.checkCost(secondsAgo(5), "Q1", "parser-1");
            // [UTF-8] comes from ReturnCode, and not json from ReturnMsg.
            awaitLog("report response ok: [UTF-8] not json");
        }
    }

    /** A reporter whose check thread is held by the check "running" until release opens. */
    static CostReporter holdingCheckThread(BlockingQueue<String> sent, CountDownLatch release) throws Exception {
        CostReporter reporter = new CostReporter((ConfigStringSupplier) () -> config("close", true, url("/ok")));
        reporter.setHttpReporter((url, body, handler) -> {
            sent.add(body.getUuid());
            // Blocks the check thread inside sendReport until the test releases it, so later
            // checks queue up behind it.
            release.await();
        });
        reporter.checkCost(secondsAgo(5), "Q1", "running");
        // Returns only once the check thread has really started the running check.
        assertEquals("running", sent.poll(10, SECONDS));
        return reporter;
    }

    @Test
    void closeLetsQueuedChecksFinishOnlyWhenGraceful() throws Exception {
        for (boolean gracefully : new boolean[] {true, false}) {
            BlockingQueue<String> sent = new LinkedBlockingQueue<>();
            CountDownLatch release = new CountDownLatch(1);
            CostReporter reporter = holdingCheckThread(sent, release);
            // Queued behind the held check; whether it ever runs depends on the close mode.
            reporter.checkCost(secondsAgo(5), "Q1", "queued");
            reporter.close(gracefully);
            // Released only after close, so the queued check is still pending when close is
            // called.
            release.countDown();

            // A graceful close runs the queued check, while an abrupt one drops it; the drop is
            // checked with a one-second wait.
            assertEquals(gracefully ? "queued" : null, sent.poll(gracefully ? 10 : 1, SECONDS));
            // After close, a check still returns its cost but nothing is sent.
            assertTrue(reporter.checkCost(secondsAgo(5), "Q1", "after-close") >= 5000);
            assertNull(sent.poll(1, SECONDS));
        }

        // the default reporter is closed only after the check still queued has handed it its report
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        CountDownLatch release = new CountDownLatch(1);
        CostReporter reporter = holdingCheckThread(sent, release);
        // Replaces the holding lambda, so once released, the queued check posts to the real
        // server.
        reporter.setHttpReporter(new DefaultHttpReporter());
        received.clear();
        reporter.checkCost(secondsAgo(5), "Q1", "queued-default");
        // Closed while the check is still queued behind the held one.
        reporter.close(true);
        release.countDown();
        String body = received.poll(10, SECONDS);
        assertNotNull(body);
        assertTrue(body.endsWith("\"uuid\":\"queued-default\"}"), body);
    }

    enum Operation implements EnumCode<Operation> {
        QUERY("Q1"), OTHER("Q2");

        private final String code;

        Operation(String code) {
            this.code = code;
        }

        @Override
        public String getCode() {
            return code;
        }
    }

    @Test
    void enumCostReporterTakesCodesFromEnum() throws Exception {
        // fromCode finds the constant by its code and returns null for an unknown or null code.
        assertSame(Operation.OTHER, EnumCode.fromCode(Operation.class, "Q2"));
        assertNull(EnumCode.fromCode(Operation.class, "Q3"));
        assertNull(EnumCode.fromCode(Operation.class, null));

        try (EnumCostReporter<Operation> reporter = new EnumCostReporter<>(Operation.class,
                (ConfigStringSupplier) () -> config("enum", false, ""))) {
            // The constant's code Q1 selects the config entry, and 30 pages picks the ceiling 50
            // entry.
            assertTrue(reporter.checkCost(secondsAgo(5), Operation.QUERY, 30, "enum-1") >= 5000);
            // operationName comes from the config, not from the constant's name.
            assertTrue(awaitReportLog("enum-1").contains("\"operationName\":\"query orders\",\"cost\":5"));
        }
    }
}
