/*
 * Wraps a servlet request, so that the plug-in's code does not depend on the container's servlet
 * API directly.
 */
package com.kantegasso.servlet.http;

import io.vavr.collection.Stream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpServletRequestFacade {
    private final HttpServletRequest request;

    public HttpServletRequestFacade(HttpServletRequest request) {
        this.request = request;
    }

    /** The request's session; with create true a new one is made when there is none. */
    public HttpSession getSessionKsso(boolean create) {
        return request.getSession(create);
    }

    public String getContextPath() {
        return request.getContextPath();
    }

    /**
     * The request's cookies, each wrapped; null when the request carries none, as the servlet API
     * answers.
     */
    public CookieFacade[] getCookiesKsso() {
        Cookie[] cookies = request.getCookies();
        return cookies == null ? null : Stream.of(cookies).map(CookieFacade::new).toJavaArray(CookieFacade[]::new);
    }
}
