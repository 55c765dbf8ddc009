package com.welnotix.metrics.cost.report;

/**
 * HTTP client used to send report requests.
 */
public interface HttpReporter {

    /**
     * Sends the report {@code body} to {@code url}, passing the outcome to {@code handler}.
     *
     * @param url the cost-metrics server url
     * @param body the cost-metrics body to send
     * @param handler handles the response after resolution
     */
    void sendReport(String url, ReportRequest body, ResponseHandler handler) throws Exception;
}
