/*
 * Callback that receives a report response together with any error.
 */
package com.welnotix.metrics.cost.report;

public interface ResponseHandler {

    void handle(ReportResponse response, Throwable error);
}
