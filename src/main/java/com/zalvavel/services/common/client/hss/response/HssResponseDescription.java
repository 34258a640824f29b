/*
 * Immutable value read from one description element. The parser gives it code 0 when the attribute
 * is missing, and level OK when no level is set.
 */
package com.zalvavel.services.common.client.hss.response;

/**
 * One description of a status: its code, level and text.
 */
public class HssResponseDescription {
    private final int code;
    private final HssResponseLevel level;
    private final String text;

    public HssResponseDescription(int code, HssResponseLevel level, String text) {
        this.code = code;
        this.level = level;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public HssResponseLevel getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }
}
