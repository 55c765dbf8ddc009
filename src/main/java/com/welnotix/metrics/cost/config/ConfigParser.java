/*
 * Picks the parser for config text: a parser set through setCustomParser wins; otherwise the first
 * library found on the classpath is used, trying Jackson, then Gson, then org.json.
 */
package com.welnotix.metrics.cost.config;

import com.welnotix.metrics.cost.gson.GsonConfigParser;
import com.welnotix.metrics.cost.jackson.JacksonConfigParser;
import com.welnotix.metrics.cost.orgjson.OrgJsonConfigParser;
import com.welnotix.metrics.cost.util.ClassUtils;

public abstract class ConfigParser {
	
	private static ConfigParser customParser;

	protected ConfigParser() {}

	public abstract Config parseConfig(String configString);

	public static ConfigParser getParser() throws IllegalStateException {
		if (customParser != null) {
			return customParser;
		}

		if (ClassUtils.isPresent("com.fasterxml.jackson.databind.ObjectMapper", "com.fasterxml.jackson.databind.PropertyNamingStrategies")) {
			return new JacksonConfigParser();	
		} else if (ClassUtils.isPresent("com.google.gson.Gson", "com.google.gson.FieldNamingPolicy")) {
			return new GsonConfigParser();	
		} else if (ClassUtils.isPresent("org.json.JSONObject")) {
			return new OrgJsonConfigParser();	
		} else {
			// Reached when none of the three libraries is present; CostReporter's first load
			// passes this through, so construction fails.
			throw new IllegalStateException("No available parser implementation, missing dependencies");
		}	
	}

	/**
	 * Passing null restores classpath detection; the change reaches only reporters that have not
	 * yet fetched their parser.
	 */
	public static void setCustomParser(ConfigParser customParser) {
		ConfigParser.customParser = customParser;
	}
}
