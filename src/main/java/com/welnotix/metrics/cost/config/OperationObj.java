/*
 * Pairs an operation code and name with its list of check entries, as a mutable bean that config
 * parsers fill. equals and hashCode delegate to the list, so two operations match only when their
 * entries are equal and in the same order. toString nests each CheckObj's own text inside its own.
 */
package com.welnotix.metrics.cost.config;

import java.util.List;
import java.util.Objects;

/**
 * One operation, found by its code, with the check entries for its page counts.
 */
public class OperationObj {

	private String operationCode;
	private String operationName;
	/**
	 * May be null when the config omits it; toString then prints null, and equals treats two null
	 * lists as equal.
	 */
	private List<CheckObj> checkObjs;

	public String getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(String operationCode) {
		this.operationCode = operationCode;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public List<CheckObj> getCheckObjs() {
		return checkObjs;
	}

	public void setCheckObjs(List<CheckObj> checkObjs) {
		this.checkObjs = checkObjs;
	}

	/**
	 * Produces JSON-like text for logs. String values are wrapped in quotes without escaping.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		sb.append("\"operationCode\":");
		if (this.operationCode != null) {
			sb.append('"').append(this.operationCode).append('"');
		} else {
			sb.append("null");
		}
		sb.append(",\"operationName\":");
		if (this.operationName != null) {
			sb.append('"').append(this.operationName).append('"');
		} else {
			sb.append("null");
		}
		// The list's own toString puts a comma and a space between entries, which is the "}, {"
		// spacing the parser test compares against.
		sb.append(",\"checkObjs\":").append(this.checkObjs);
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

		OperationObj operation = (OperationObj) o;
		return Objects.equals(this.operationCode, operation.operationCode) &&
				Objects.equals(this.operationName, operation.operationName) &&
				Objects.equals(this.checkObjs, operation.checkObjs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.operationCode, this.operationName, this.checkObjs);
	}
	
}
