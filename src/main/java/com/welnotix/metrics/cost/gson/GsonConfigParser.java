package com.welnotix.metrics.cost.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.welnotix.metrics.cost.config.Config;
import com.welnotix.metrics.cost.config.ConfigParser;

/**
 * Config parser backed by Gson. JSON keys are upper camel case, so field systemName is read from
 * "SystemName".
 */
public class GsonConfigParser extends ConfigParser {

    /**
     * Parses the given JSON string into a {@link Config}.
     *
     * @param configString a JSON character sequence to parse
     * @return the {@link Config} of the given JSON string
     * @throws IllegalArgumentException if the JSON string is invalid and cannot be parsed
     */
    @Override
    public Config parseConfig(String configString) {
        try {
            // A new Gson is built on every call. Only JsonParseException is turned into
            // IllegalArgumentException.
            Gson gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .disableHtmlEscaping()
                    .create();
            return gson.fromJson(configString, Config.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
