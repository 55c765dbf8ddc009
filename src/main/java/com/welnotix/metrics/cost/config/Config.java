/*
 * Holds one loaded configuration: a system name, a flag that enables HTTP reporting, the report
 * URL, and the operations with their check entries. The no-argument constructor and setters let a
 * JSON parser fill it in. CostReporter validates it after parsing and replaces the whole object on
 * each successful reload.
 */
package com.welnotix.metrics.cost.config;

import java.util.List;
import java.util.Objects;

public class Config {

	private String systemName;
	private boolean enable;
	private String reportURL;
	private List<OperationObj> operationObjs;

	public Config() {}

	public Config(String systemName, boolean enable, String reportURL, List<OperationObj> operationObjs) {
		this.systemName = systemName;
		this.enable = enable;
		this.reportURL = reportURL;
		this.operationObjs = operationObjs;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getReportURL() {
		return reportURL;
	}

	public void setReportURL(String reportURL) {
		this.reportURL = reportURL;
	}

	public List<OperationObj> getOperationObjs() {
		return operationObjs;
	}

	public void setOperationObjs(List<OperationObj> operationObjs) {
		this.operationObjs = operationObjs;
	}

	@Override
	public String toString() {
		// Produces JSON-like text with string fields quoted and null written as null; the
		// operation list is rendered by the list's own toString.
		final StringBuilder sb = new StringBuilder("{");
		sb.append("\"systemName\":");
		if (this.systemName != null) {
			sb.append('"').append(this.systemName).append('"');
		} else {
			sb.append("null");
		}
		sb.append(",\"enable\":").append(this.enable);
		sb.append(",\"reportURL\":");
		if (this.reportURL != null) {
			sb.append('"').append(this.reportURL).append('"');
		} else {
			sb.append("null");
		}
		sb.append(",\"operationObjs\":").append(this.operationObjs);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Config config = (Config) o;
		// Lists compare element by element in order, so the same operations in a different order
		// make two configs unequal.
		return this.enable == config.enable &&
				Objects.equals(this.systemName, config.systemName) &&
				Objects.equals(this.reportURL, config.reportURL) &&
				Objects.equals(this.operationObjs, config.operationObjs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.systemName, this.enable, this.reportURL, this.operationObjs);
	}
	
}
