/*
 * Measures how long an operation took and compares that time, on a background thread, with
 * per-operation limits from a config that is reloaded every minute. checkCost returns the elapsed
 * milliseconds at once and queues handleCheck on a single-thread scheduled executor. The same
 * executor also runs the periodic reloads, so checks and reloads never overlap. When reporting is
 * enabled, an overrun goes to the HTTP reporter, and a failed send falls back to a separate
 * logger. Construction loads the config once and fails if that config is invalid.
 */
package com.welnotix.metrics.cost;

import com.welnotix.metrics.cost.config.CheckObj;
import com.welnotix.metrics.cost.config.Config;
import com.welnotix.metrics.cost.config.ConfigParser;
import com.welnotix.metrics.cost.config.OperationObj;
import com.welnotix.metrics.cost.report.DefaultHttpReporter;
import com.welnotix.metrics.cost.report.HttpReporter;
import com.welnotix.metrics.cost.report.ReportRequest;
import com.welnotix.metrics.cost.report.ResponseParser;
import com.welnotix.metrics.cost.util.CustomizableThreadFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CostReporter implements AutoCloseable {
	private static final Logger log = LoggerFactory.getLogger(CostReporter.class);
	/**
	 * Undelivered requests, and every request when reporting is disabled, are logged here under
	 * the package name plus ".log".
	 */
	private static final Logger reportLog = LoggerFactory.getLogger(CostReporter.class.getPackage().getName() + ".log");

	private final ConfigSupplier configSupplier;
	/**
	 * Replaced as a whole by reloadConfig and never edited in place; volatile so the executor
	 * thread sees the value set by the constructor thread's first load.
	 */
	private volatile Config currentConfig;
	private ScheduledExecutorService executor;
	private HttpReporter httpReporter;
	private ConfigParser configParser;

	/**
	 * The file is read as UTF-8 on every load, so the next periodic reload picks up edits; an
	 * unreadable file at construction surfaces as ReporterConfigException.
	 */
	public CostReporter(File configFile) throws IllegalStateException, ReporterConfigException {
		configSupplier = () -> parseConfig(loadConfigFromFile(configFile));
		init();
	}

	public CostReporter(ConfigStringSupplier configStringSupplier) throws IllegalStateException, ReporterConfigException {
		configSupplier = () -> parseConfig(configStringSupplier.getConfig());
		init();
	}

	public CostReporter(ConfigSupplier configSupplier) throws ReporterConfigException {
		this.configSupplier = configSupplier;
		init();
	}

	/**
	 * A replaced DefaultHttpReporter is closed gracefully; any other HttpReporter implementation
	 * is left for the caller to close.
	 */
	public void setHttpReporter(HttpReporter httpReporter) {
		HttpReporter oldReporter = this.httpReporter;
		this.httpReporter = httpReporter;
		if (oldReporter instanceof DefaultHttpReporter) {
			((DefaultHttpReporter) oldReporter).close(true);
		}
	}

	public void setResponseParser(ResponseParser responseParser) {
		if (this.httpReporter != null && this.httpReporter instanceof DefaultHttpReporter) {
			((DefaultHttpReporter) this.httpReporter).setResponseParser(responseParser);
		}
	}

	/**
	 * The overloads fill in defaults: pause 0, pages 1 and no transaction id.
	 */
	public int checkCost(long start, String code) {
		return checkCost(start, 0, code, 1, null);
	}

	public int checkCost(long start, String code, String transactionId) {
		return checkCost(start, 0, code, 1, transactionId);
	}

	public int checkCost(long start, String code, int pages) {
		return checkCost(start, 0, code, pages, null);
	}

	public int checkCost(long start, String code, int pages, String transactionId) {
		return checkCost(start, 0, code, pages, transactionId);
	}

	public int checkCost(long start, long pause, String code) {
		return checkCost(start, pause, code, 1, null);
	}

	public int checkCost(long start, long pause, String code, String transactionId) {
		return checkCost(start, pause, code, 1, transactionId);
	}

	public int checkCost(long start, long pause, String code, int pages) {
		return checkCost(start, pause, code, pages, null);
	}

	/**
	 * Never waits for the check; after shutdown the queued check is rejected and only logged, but
	 * the cost is still returned; -1 means computing the cost threw.
	 */
	public int checkCost(long start, long pause, String code, int pages, String transactionId) {
		try {
			int cost = calculateCost(start, pause);

			try {
				executor.submit(() -> handleCheck(cost, code, pages, transactionId));
			} catch (RejectedExecutionException e) {
				log.warn("check cost task rejected", e);
			}

			return cost;
		} catch (Throwable e) {
			log.warn("calculate cost error", e);
		}
		return -1;
	}

	private void handleCheck(int cost, String code, int pages, String transactionId) {
		log.trace("handle check: cost={}, code={}, pages={}, id={}", cost, code, pages, transactionId);
		try {
			ReportRequest report = null;

			if (currentConfig.getOperationObjs() != null) {
				for (OperationObj operation : currentConfig.getOperationObjs()) {
					// Only the first operation whose code matches is used, because of the break
					// below; a null code matches nothing and produces no report.
					if (operation.getOperationCode().equals(code) && operation.getCheckObjs() != null) {
						log.trace("found operation config: {}({})", operation.getOperationName(), operation.getOperationCode());
						CheckObj matched = null;

						// check entries are sorted by ceiling; pick the smallest ceiling that covers the page count
						for (int i = operation.getCheckObjs().size() - 1; i >= 0; i--) {
							CheckObj check = operation.getCheckObjs().get(i);
							// Example with ceilings 10, 50, 100 and pages 30: i=2 keeps 100, i=1
							// keeps 50, and i=0 breaks since 30 > 10, so 50 is used; with pages
							// 200 the loop breaks at once and nothing matches.
							if (pages > check.getCeiling()) break;
							matched = check;
						}

						if (matched != null) {
							log.trace("matched check entry: {}", matched);							
							// Only a cost strictly above the matched limit is reported; a cost
							// equal to it is not.
							if (cost > matched.getCost()) {								
								report = new ReportRequest(currentConfig.getSystemName(), operation.getOperationName(), cost, pages, matched.getLevel(), transactionId);							
							} 														
						} else {
							log.trace("no matched check entry");
						}
						
						break;
					}
				}
			}

			if (report != null) {
				final ReportRequest request = report;

				// Both the callback and the rejection path fall back to reportLog, so a failed
				// send still leaves a record of the request.
				if (currentConfig.isEnable()) {				
					try {					
						httpReporter.sendReport(currentConfig.getReportURL(), request, (response, error) -> {
							if (error != null) {
								log.warn("fail to send report", error);
								reportLog.info("{}", request);
							} else if (response == null) {
								log.debug("failed to parse response");
								reportLog.info("{}", request);
							} else {
								if (response.isResult()) {
									log.debug("report response ok: [{}] {}", response.getReturnCode(), response.getReturnMsg()); 
								} else {
									log.warn("report response error: [{}] {}", response.getReturnCode(), response.getReturnMsg());
									reportLog.info("{}", request);
								}
							}
						});
					} catch (RejectedExecutionException e) {
						log.warn("fail to send report, rejected:", e);
						reportLog.info("{}", request);
					}
				} else {
					reportLog.info("{}", request); 
				}
			} else {
				log.trace("no need to report");
			}
		} catch (Throwable e) {
			log.warn("check cost error", e);
		}
	}

	/**
	 * Wall-clock milliseconds since start minus the paused time: a start 1000 ms ago with pause
	 * 200 gives 800; the long result is narrowed to int, so a span beyond the int range wraps.
	 */
	private int calculateCost(long start, long pause) {
		return (int) (System.currentTimeMillis() - start - pause);
	}

	/**
	 * Runs after configSupplier is set; if the first load fails, the executor and reporter are
	 * shut down before the error propagates, so a failed constructor leaves no thread running.
	 */
	private void init() {
		httpReporter = new DefaultHttpReporter();
		executor = Executors.newSingleThreadScheduledExecutor(new CustomizableThreadFactory("cost-check-"));

		try {
			// The no-argument reload swallows every error, which matters because a periodic task
			// that throws is never run again.
			executor.scheduleAtFixedRate(this::reloadConfig, 1, 1, TimeUnit.MINUTES);
			// The first load runs on the calling thread and passes its errors on, so construction
			// fails instead of starting with no config.
			reloadConfig(true);
		} catch (Throwable e) {
			log.error("cost reporter initialization failed: {}", e.getMessage());
			close();
			throw e;
		}

		log.info("cost reporter initialized successfully");
	}

	private String loadConfigFromFile(File file) throws IOException {
		if (file.exists() && file.isFile() && file.canRead()) {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		throw new IOException("config file cannot be read: " + file);
	}

	/**
	 * The parser is chosen once per reporter and cached, so a later ConfigParser.setCustomParser
	 * call does not affect this instance.
	 */
	private Config parseConfig(String configString) throws IllegalStateException {
		if (configParser == null) {
			configParser = ConfigParser.getParser();
		}
		return configParser.parseConfig(configString);
	}

	private void reloadConfig() {
		reloadConfig(false);
	}

	/**
	 * With rethrow true, IllegalStateException and ReporterConfigException pass through unchanged
	 * and any other error is wrapped; with rethrow false, errors are only logged and the previous
	 * config stays in force.
	 */
	private void reloadConfig(boolean rethrow) {
		log.trace("{}load config", rethrow ? "" : "re");
		try {
			final Config config = configSupplier.getConfig();

			if (config.getSystemName() == null || config.getSystemName().isEmpty()) {
				throw new ReporterConfigException("invalid config, SystemName=" + config.getSystemName());
			}

			if (config.isEnable()) {
				try {
					new URL(config.getReportURL());
				} catch (MalformedURLException e) {
					throw new ReporterConfigException("invalid config, ReportURL=" + config.getReportURL());
				}			
			}

			if (config.getOperationObjs() != null) {
				for (int i = 0; i < config.getOperationObjs().size(); i++) {
					OperationObj operation = config.getOperationObjs().get(i);

					if (operation.getOperationName() == null || operation.getOperationName().isEmpty()) {
						throw new ReporterConfigException("invalid config, OperationObjs[" + i + "].OperationName=" + operation.getOperationName());
					}

					if (operation.getOperationCode() == null || operation.getOperationCode().isEmpty()) {
						throw new ReporterConfigException("invalid config, OperationObjs[" + i + "].OperationCode=" + operation.getOperationCode());
					}

					if (operation.getCheckObjs() != null) {
						// This in-place ascending sort is what lets handleCheck scan from the end
						// and stop at the first ceiling below the page count.
						operation.getCheckObjs().sort(Comparator.comparing(CheckObj::getCeiling));
					}
				}	
			}

			log.trace("config loaded: {}", config);
			currentConfig = config;
		} catch (IllegalStateException | ReporterConfigException e) {
			if (rethrow) {
				throw e;
			} else {
				log.warn("load config error", e);
			}
		} catch (Throwable e) {
			if (rethrow) {
				throw new ReporterConfigException("load config error", e);
			} else {
				log.warn("load config error", e);
			}
		}
	}

	@Override
	public void close() {
		close(false);
	}

	/**
	 * A graceful close lets queued checks finish and send before the reporter closes; close() is
	 * the non-graceful form, which closes the reporter immediately and drops queued checks through
	 * shutdownNow.
	 */
	public void close(boolean gracefully) {
		log.debug("shutdown");
		if (httpReporter != null && httpReporter instanceof DefaultHttpReporter) {
			DefaultHttpReporter reporter = (DefaultHttpReporter) httpReporter;
			if (gracefully && executor != null && ! executor.isShutdown()) {
				// Runs after the queued checks, so their reports are still handed to the reporter.
				executor.execute(() -> reporter.close(true));
			} else {
				reporter.close(gracefully);
			}
		}

		if (executor != null && ! executor.isShutdown()) {
			if (gracefully) {
				executor.shutdown();
			} else {
				executor.shutdownNow();
			}
		}
	}

}
