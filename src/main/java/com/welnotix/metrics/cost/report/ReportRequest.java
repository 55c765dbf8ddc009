/*
 * Immutable value for one cost report: system and operation names, cost, page count, operation
 * level and an identifier, all fixed at construction. toString renders the fields as a JSON-style
 * object with lower camel case keys.
 */
package com.welnotix.metrics.cost.report;

public class ReportRequest {

    private final String systemName;
    private final String operationName;
    private final int cost;
    private final int pages;
    private final int operationLevel;
    private final String uuid;

    public ReportRequest(String systemName, String operationName, int cost, int pages,
                         int operationLevel, String uuid) {
        this.systemName = systemName;
        this.operationName = operationName;
        this.cost = cost;
        this.pages = pages;
        this.operationLevel = operationLevel;
        this.uuid = uuid;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getOperationName() {
        return operationName;
    }

    public int getCost() {
        return cost;
    }

    public int getPages() {
        return pages;
    }

    public int getOperationLevel() {
        return operationLevel;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        // String fields are quoted unless null, which is written as a bare null, and ints are
        // unquoted. For example, system "A", operation null, cost 3, pages 1, level 2 and uuid
        // null give
        // {"systemName":"A","operationName":null,"cost":3,"pages":1,"operationLevel":2,"uuid":null}.
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\"systemName\":");
        if (systemName != null) {
            sb.append('\"').append(systemName).append('\"');
        } else {
            sb.append("null");
        }
        sb.append(",\"operationName\":");
        if (operationName != null) {
            sb.append('\"').append(operationName).append('\"');
        } else {
            sb.append("null");
        }
        sb.append(",\"cost\":").append(cost);
        sb.append(",\"pages\":").append(pages);
        sb.append(",\"operationLevel\":").append(operationLevel);
        sb.append(",\"uuid\":");
        if (uuid != null) {
            sb.append('\"').append(uuid).append('\"');
        } else {
            sb.append("null");
        }
        sb.append('}');
        return sb.toString();
    }
}
