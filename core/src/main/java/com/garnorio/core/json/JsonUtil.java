/*
 * Configures Jackson mappers with the shared modules and features, and reads JSON text into a
 * given type. configureJacksonJson changes the mapper it is given and returns that same mapper, so
 * callers can apply the set-up to a mapper they already own.
 */
package com.garnorio.core.json;

import com.garnorio.core.exception.BlackDuckServerException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;

/**
 * The shared Jackson set-up: Joda and java.util.Optional types, ISO dates, unknown properties ignored.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static ObjectMapper configuredObjectMapper() {
        return configureJacksonJson(new ObjectMapper());
    }

    public static ObjectMapper configureJacksonJson(ObjectMapper objectMapper) {
        objectMapper.registerModule(new JodaModule());
        objectMapper.registerModule(new Jdk8Module());
        // Dates are written as ISO strings instead of numeric timestamps.
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return objectMapper;
    }

    public static <T> T readValue(String json, Class<T> type) {
        try {
            // A new mapper is built and configured on every call.
            return configuredObjectMapper().readValue(json, type);
        } catch (IOException e) {
            // Jackson's checked IOException becomes an unchecked BlackDuckServerException that
            // keeps the parser's message and cause.
            throw new BlackDuckServerException("Could not read JSON: " + e.getMessage(), e);
        }
    }
}
