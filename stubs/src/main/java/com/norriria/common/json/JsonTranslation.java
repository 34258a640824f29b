/*
 * Replacement for the maker's JSON library, over Jackson.
 */
package com.norriria.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norriria.common.error.PerfectoBadRequestException;

import java.io.IOException;

public final class JsonTranslation {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonTranslation() {
    }

    /** JSON that does not parse into the type is a bad request. */
    public static <T> T jsonString2Object(String json, Class<T> type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new PerfectoBadRequestException("Invalid JSON for " + type.getSimpleName() + ": " + e.getMessage());
        }
    }
}
