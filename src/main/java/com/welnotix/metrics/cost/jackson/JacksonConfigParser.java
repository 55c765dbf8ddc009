package com.welnotix.metrics.cost.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.welnotix.metrics.cost.config.Config;
import com.welnotix.metrics.cost.config.ConfigParser;

/**
 * Config parser backed by Jackson. Properties map to upper-camel-case keys, e.g. systemName reads
 * "SystemName".
 */
public class JacksonConfigParser extends ConfigParser {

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
            // Unknown keys are ignored rather than rejected, so config files may carry extra
            // fields. Any JsonProcessingException becomes IllegalArgumentException.
            ObjectMapper objectMapper = new ObjectMapper()
                    .setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return objectMapper.readValue(configString, Config.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
