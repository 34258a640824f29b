/*
 * Replacement for the maker's lookup library: settings are read from the Spring Environment.
 */
package com.norriria.lookup;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class LookupService {
    private final Environment environment;

    @Autowired
    public LookupService(Environment environment) {
        this.environment = environment;
    }

    /** The setting's value, null when it is unset. */
    public String get(String key) {
        return environment.getProperty(key);
    }

    /** The setting's value converted to the default's type, the default when it is unset. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        return environment.getProperty(key, (Class<T>) defaultValue.getClass(), defaultValue);
    }

    /** The setting's value split on the separator, the default when it is unset. */
    public List<String> get(String key, String separator, List<String> defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Arrays.asList(value.split(Pattern.quote(separator)));
    }
}
