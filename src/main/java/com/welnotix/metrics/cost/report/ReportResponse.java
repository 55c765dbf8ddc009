/*
 * Mutable bean that response parsers fill from the server's reply. Every field starts at its
 * default, false or null, so a reply without Result is treated the same as a refusal.
 */
package com.welnotix.metrics.cost.report;

/**
 * The cost-metrics server's reply to a report. Result false means the report was not taken.
 */
public class ReportResponse {

    private boolean result;
    private String action;
    private String token;
    /**
     * returnCode and returnMsg are what the response log line prints, as in report response ok:
     * [C] custom client in the tests.
     */
    private String returnCode;
    private String returnMsg;
    private String returnData;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public void setReturnMsg(String returnMsg) {
        this.returnMsg = returnMsg;
    }

    public String getReturnData() {
        return returnData;
    }

    public void setReturnData(String returnData) {
        this.returnData = returnData;
    }
}
