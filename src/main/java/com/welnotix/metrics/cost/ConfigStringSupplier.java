/*
 * Supplies raw config text, which CostReporter parses into a Config on each load.
 */
package com.welnotix.metrics.cost;

import java.io.IOException;

public interface ConfigStringSupplier {
	String getConfig() throws IOException;
}
