/*
 * Supplies an already parsed Config, which CostReporter validates on each load.
 */
package com.welnotix.metrics.cost;

import com.welnotix.metrics.cost.config.Config;

import java.io.IOException;

public interface ConfigSupplier {
	Config getConfig() throws IOException;
}
