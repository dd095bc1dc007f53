/*
 * Wraps a servlet response, so that the plug-in's code does not depend on the container's servlet
 * API directly.
 */
package com.kantegasso.servlet.http;

import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseFacade {
    private final HttpServletResponse response;

    public HttpServletResponseFacade(HttpServletResponse response) {
        this.response = response;
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    public void addCookie(CookieFacade cookie) {
        response.addCookie(cookie.cookie);
    }
}
