/*
 * The declaration order is the severity order that getMostSevereDescription compares by.
 */
package com.zalvavel.services.common.client.hss.response;

/**
 * Levels of a status, in rising severity.
 */
public enum HssResponseLevel {
    OK, INFO, WARNING, ERROR
}
