/*
 * Wraps a servlet cookie, so that the plug-in's code does not depend on the container's servlet
 * API directly.
 */
package com.kantegasso.servlet.http;

import javax.servlet.http.Cookie;

public class CookieFacade {
    /** Read by HttpServletResponseFacade when the cookie is sent back. */
    final Cookie cookie;

    public CookieFacade(Cookie cookie) {
        this.cookie = cookie;
    }

    public String getName() {
        return cookie.getName();
    }

    public String getValue() {
        return cookie.getValue();
    }

    /** 0 makes the browser delete the cookie. */
    public void setMaxAge(int expiry) {
        cookie.setMaxAge(expiry);
    }
}
