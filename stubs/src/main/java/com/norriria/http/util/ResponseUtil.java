/*
 * Replacement for the maker's HTTP utilities: writes a status and a text message as the response.
 */
package com.norriria.http.util;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public final class ResponseUtil {
    private ResponseUtil() {
    }

    public static void fillHttpServletResponse(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(message);
    }
}
