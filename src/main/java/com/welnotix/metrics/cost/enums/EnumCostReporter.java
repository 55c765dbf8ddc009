package com.welnotix.metrics.cost.enums;

import com.welnotix.metrics.cost.ConfigStringSupplier;
import com.welnotix.metrics.cost.ConfigSupplier;
import com.welnotix.metrics.cost.CostReporter;
import com.welnotix.metrics.cost.ReporterConfigException;
import com.welnotix.metrics.cost.report.HttpReporter;
import com.welnotix.metrics.cost.report.ResponseParser;

import java.io.File;

/**
 * {@link CostReporter} wrapper that takes its operation codes from enum classes implementing
 * {@link EnumCode}.
 *
 * @param <T> the enum type containing the operation codes.
 */
public class EnumCostReporter<T extends Enum<T> & EnumCode<T>> implements AutoCloseable {

    private final Class<T> enumClass;
    private final CostReporter wrappedReporter;

    /**
     * Creates a new {@link EnumCostReporter} wrapping a {@link CostReporter} built from the given
     * configuration file.
     *
     * @param enumClass the enum class containing the operation codes
     * @param configFile the configuration file
     */
    public EnumCostReporter(Class<T> enumClass, File configFile)
            throws IllegalStateException, ReporterConfigException {
        // Each constructor builds its own CostReporter, so every EnumCostReporter owns exactly one
        // wrapped reporter, which close() shuts down. Construction exceptions propagate unchanged.
        this.enumClass = enumClass;
        this.wrappedReporter = new CostReporter(configFile);
    }

    /**
     * Creates a new {@link EnumCostReporter} wrapping a {@link CostReporter} built from the
     * supplied configuration string.
     *
     * @param enumClass the enum class containing the operation codes
     * @param configStringSupplier the supplier providing a string representation of the
     *     configuration file
     */
    public EnumCostReporter(Class<T> enumClass, ConfigStringSupplier configStringSupplier)
            throws IllegalStateException, ReporterConfigException {
        this.enumClass = enumClass;
        this.wrappedReporter = new CostReporter(configStringSupplier);
    }

    /**
     * Creates a new {@link EnumCostReporter} wrapping a {@link CostReporter} built from the
     * supplied configuration.
     *
     * @param enumClass the enum class containing the operation codes
     * @param configSupplier the supplier providing the configuration
     */
    public EnumCostReporter(Class<T> enumClass, ConfigSupplier configSupplier)
            throws ReporterConfigException {
        this.enumClass = enumClass;
        this.wrappedReporter = new CostReporter(configSupplier);
    }

    /**
     * Sets a custom implementation for sending HTTP requests on the wrapped reporter.
     *
     * @param httpReporter the {@link HttpReporter} implementation to send HTTP requests with
     */
    public void setHttpReporter(HttpReporter httpReporter) {
        // Setters only delegate; this wrapper keeps no copy of the reporter or parser it is given.
        wrappedReporter.setHttpReporter(httpReporter);
    }

    /**
     * Sets a custom implementation for parsing HTTP responses on the wrapped reporter.
     *
     * @param responseParser the {@link ResponseParser} implementation to parse responses with
     */
    public void setResponseParser(ResponseParser responseParser) {
        wrappedReporter.setResponseParser(responseParser);
    }

    /**
     * Every checkCost overload forwards its arguments unchanged and swaps the enum constant for
     * code.getCode(). A null constant throws NullPointerException before the wrapped reporter is
     * called. The int result is whatever the wrapped reporter returns.
     */
    public int checkCost(long start, T code) {
        return wrappedReporter.checkCost(start, code.getCode());
    }

    public int checkCost(long start, T code, String transactionId) {
        return wrappedReporter.checkCost(start, code.getCode(), transactionId);
    }

    public int checkCost(long start, T code, int pages) {
        return wrappedReporter.checkCost(start, code.getCode(), pages);
    }

    /**
     * Page count and transaction id are passed through as given, so zero, negative or null values
     * reach the wrapped reporter untouched.
     */
    public int checkCost(long start, T code, int pages, String transactionId) {
        return wrappedReporter.checkCost(start, code.getCode(), pages, transactionId);
    }

    /**
     * The pause overloads pass start and pause through as given, with no check on their order or
     * sign.
     */
    public int checkCost(long start, long pause, T code) {
        return wrappedReporter.checkCost(start, pause, code.getCode());
    }

    public int checkCost(long start, long pause, T code, String transactionId) {
        return wrappedReporter.checkCost(start, pause, code.getCode(), transactionId);
    }

    public int checkCost(long start, long pause, T code, int pages) {
        return wrappedReporter.checkCost(start, pause, code.getCode(), pages);
    }

    public int checkCost(long start, long pause, T code, int pages, String transactionId) {
        return wrappedReporter.checkCost(start, pause, code.getCode(), pages, transactionId);
    }

    /**
     * Closes the wrapped {@link CostReporter}.
     */
    @Override
    public void close() {
        // Both close variants only delegate, because the wrapper holds no other resources.
        wrappedReporter.close();
    }

    /**
     * Closes the wrapped {@link CostReporter}, gracefully if requested.
     *
     * @param gracefully {@code true} to close gracefully.
     */
    public void close(boolean gracefully) {
        wrappedReporter.close(gracefully);
    }
}
