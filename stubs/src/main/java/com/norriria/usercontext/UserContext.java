/*
 * Replacement for the maker's user context library: who the current request is for.
 */
package com.norriria.usercontext;

public interface UserContext {
    String getTenantId();

    String getUserName();

    String getOfflineToken();

    String getAccessToken();
}
