/*
 * Collects a status level and its descriptions. The list is live, and the parser adds to it
 * through getDescriptions.
 */
package com.zalvavel.services.common.client.hss.response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The status of an answer: its level and descriptions.
 */
public class HssResponseStatus {
    private HssResponseLevel level;
    private final List<HssResponseDescription> descriptions = new ArrayList<>();

    public HssResponseLevel getLevel() {
        return level;
    }

    public void setLevel(HssResponseLevel level) {
        this.level = level;
    }

    public List<HssResponseDescription> getDescriptions() {
        return descriptions;
    }

    public boolean isErrorStatus() {
        // Only ERROR counts, so a WARNING status is not an error.
        return level == HssResponseLevel.ERROR;
    }

    /** The description of the highest level, null when there is none. */
    public HssResponseDescription getMostSevereDescription() {
        // Levels compare in enum order and a tie keeps the first, so WARNING 3, ERROR 17, ERROR 18
        // gives ERROR 17.
        return descriptions.stream().max(Comparator.comparing(HssResponseDescription::getLevel)).orElse(null);
    }
}
