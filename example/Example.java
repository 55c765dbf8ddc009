// Times a few calls with an EnumCostReporter built from example/config.json, which reports to the
// stand-in server on loopback. Run from the project root after the build:
// java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java

import com.welnotix.metrics.cost.enums.EnumCode;
import com.welnotix.metrics.cost.enums.EnumCostReporter;

import java.io.File;

public class Example {

    /**
     * Each constant carries the operation code that config entries are matched by: QUERY_ORDERS
     * maps to Q1 and PAY_ORDER to P1.
     */
    enum Operation implements EnumCode<Operation> {
        QUERY_ORDERS("Q1"), PAY_ORDER("P1");

        private final String code;

        Operation(String code) {
            this.code = code;
        }

        @Override
        public String getCode() {
            return code;
        }
    }

    public static void main(String[] args) throws Exception {
        // The config path is relative to the working directory, so the run has to start from the
        // project root.
        EnumCostReporter<Operation> reporter =
                new EnumCostReporter<>(Operation.class, new File("example/config.json"));
        long start = System.currentTimeMillis();
        Thread.sleep(50);
        System.out.println("query orders, 1 page, under 200 ms: " + reporter.checkCost(start, Operation.QUERY_ORDERS));

        start = System.currentTimeMillis();
        Thread.sleep(300);
        // The trailing string is the transaction id, which the report carries as its uuid.
        System.out.println("query orders, 1 page, over 200 ms: " + reporter.checkCost(start, Operation.QUERY_ORDERS, "tx-1"));

        start = System.currentTimeMillis();
        Thread.sleep(1100);
        // The int after the operation is the page count, so the check entry whose ceiling covers
        // 20 pages applies.
        System.out.println("query orders, 20 pages, over 1000 ms: " + reporter.checkCost(start, Operation.QUERY_ORDERS, 20));

        start = System.currentTimeMillis();
        Thread.sleep(250);
        // The 200 before the operation is taken off the elapsed time, so about 250 - 200 = 50 ms
        // is the cost that gets checked.
        System.out.println("pay order, 200 ms of it a pause, under 100 ms: " + reporter.checkCost(start, 200, Operation.PAY_ORDER));

        start = System.currentTimeMillis();
        Thread.sleep(150);
        System.out.println("pay order, over 100 ms: " + reporter.checkCost(start, Operation.PAY_ORDER, "tx-2"));

        // A graceful close lets queued checks and their sends finish.
        reporter.close(true);
    }
}
