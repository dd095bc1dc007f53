/*
 * Stand-in for the host product's API, which is not served here: only the members this library
 * calls.
 */
package com.atlassian.sal.api;

public enum UrlMode {
    /** The base URL as configured by the administrator. */
    CANONICAL
}
