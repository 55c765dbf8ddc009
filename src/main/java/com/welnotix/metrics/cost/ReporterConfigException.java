/*
 * Unchecked exception for a config that fails validation or cannot be loaded.
 */
package com.welnotix.metrics.cost;

public class ReporterConfigException extends RuntimeException {

	public ReporterConfigException(String message) {
		super(message);
	}
	
	public ReporterConfigException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
