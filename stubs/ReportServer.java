// Stand-in for the cost-metrics server, which cannot be had here: it takes the reports that
// DefaultHttpReporter POSTs and answers in the shape the response parsers read.
// Run: java -cp "$(cat target/classpath.txt)" stubs/ReportServer.java [port]   (default 8089)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject reply = new JSONObject().put("Action", "report");
            String missing;
            try {
                JSONObject report = new JSONObject(body);
                missing = report.optString("systemName").isEmpty() ? "systemName"
                        : report.optString("operationName").isEmpty() ? "operationName" : null;
            } catch (JSONException e) {
                missing = "a JSON body";
            }
            if (missing == null) {
                int number = count.incrementAndGet();
                System.out.println("report " + number + ": " + body);
                reply.put("Result", true).put("ReturnCode", "0").put("ReturnMsg", "took report " + number);
            } else {
                System.out.println("refused, no " + missing + ": " + body);
                reply.put("Result", false).put("ReturnCode", "MISSING").put("ReturnMsg", "no " + missing);
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("cost-metrics stand-in listening on http://127.0.0.1:" + port + "/report");
    }
}
