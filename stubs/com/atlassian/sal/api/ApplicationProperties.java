/*
 * Stand-in for the host product's API, which is not served here: only the members this library
 * calls. In the host, the product supplies the implementation.
 */
package com.atlassian.sal.api;

public interface ApplicationProperties {

    /** The product's name as shown to users. */
    String getDisplayName();

    /** The product's base URL in the given form. */
    String getBaseUrl(UrlMode urlMode);
}
