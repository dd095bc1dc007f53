/*
 * Remembers the identity provider last used, and optionally the username, in a cookie whose value
 * is "idp" or "idp:username", and reads that value back. Writes go out as raw Set-Cookie headers
 * built by getCookieString. Reads scan the request cookies, strip the surrounding quotes and split
 * on the first colon.
 */
package org.obredor.atlaskerb.utils;

import com.kantegasso.servlet.http.CookieFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CookieUtil {
    private static final String PREVIOUSLY_USED_IDP_AND_USERNAME_COOKIE = "idp_last_account";
    public static final String IDP_SESSION_DATA = "ksso_idp_session_data";

    /**
     * These are the cookie-octet characters of RFC 6265: printable ASCII without space, double
     * quote, comma, semicolon and backslash; the star means an empty string also matches.
     */
    private static final Pattern COOKIE_VALUE_OCTETS = Pattern.compile("[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]*");

    /**
     * The value is wrapped in double quotes and cookieValue must be non-null, since toString is
     * called on it. The lifetime is always one year, sent as Max-Age=31536000 seconds and as an
     * Expires date in GMT, now plus 365 days.
     */
    public static String getCookieString(final String cookieName, final Object cookieValue, final String cookiePath) {

        long maxAge = TimeUnit.DAYS.toMillis(365L);

        SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date expiresDate = new Date(System.currentTimeMillis() + maxAge);

        // Max-Age is given in seconds
        return cookieName + "=\"" + cookieValue.toString()
                + "\"; Version=1; Comment=HttpOnly; Max-Age=" + TimeUnit.MILLISECONDS.toSeconds(maxAge) + "; Expires=" + df.format(expiresDate) + "; Path="
                + cookiePath + ";";
    }

    public static void setPreviouslyUsedIdpAndUsernameCookie(String idpId, String username, HttpServletRequestFacade request, HttpServletResponseFacade response) {
        request.getSessionKsso(true);
        // A colon (0x3A) is allowed, so "a:b" is kept; reading splits on the first colon only, so
        // "idp1:a:b" reads back as idp "idp1" and username "a:b".
        if (username != null && !COOKIE_VALUE_OCTETS.matcher(username).matches()) {
            // username is not a valid cookie value, so only the idp is stored
            username = null;
        }
        // For example, idpId "idp1" with username "alice" gives "idp1:alice", and with a null
        // username gives "idp1".
        String cookieVal = username == null ? idpId : idpId + ":" + username;
        final String cookiePath = StringUtils.isBlank(request.getContextPath()) ? "/" : request.getContextPath();

        // Do set the cookie if:
        //      A username is given
        //      The new IDP is different from the last used idp
        if (username != null || !StringUtils.equals(idpId, getPreviouslyUsedIdpId(request).getOrNull())) {
            response.addHeader("Set-Cookie", getCookieString(PREVIOUSLY_USED_IDP_AND_USERNAME_COOKIE, cookieVal, cookiePath));
        }

    }

    public static void setTraditionalLoginCookie(HttpServletRequestFacade req, HttpServletResponseFacade response) {
        response.addHeader("Set-Cookie", getCookieString("hasUsedTraditionalLogin", Boolean.TRUE, "/"));
    }

    /**
     * Returns the first cookie with that name, or null when there are no cookies or none match.
     */
    public static CookieFacade getCookie(final HttpServletRequestFacade req, final String cookieName) {
        try {
            return Option.of(req.getCookiesKsso())
                    .map(Stream::of)
                    .getOrElse(Stream::empty)
                    .filter(cookie -> cookie.getName().equals(cookieName))
                    .head();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Only the first matching cookie is expired, by sending it back with max age 0.
     */
    public static void removeCookie(final HttpServletRequestFacade req, final HttpServletResponseFacade response, final String cookieName) {
        final CookieFacade[] cookies = req.getCookiesKsso();
        if (cookies == null) {
            return;
        }
        for (final CookieFacade cookie : cookies) {
            if (cookie.getName().equals(cookieName)) {
                cookie.setMaxAge(0);
                response.addCookie(cookie);
                break;
            }
        }
    }

    public static Option<String> getPreviouslyUsedUsername(HttpServletRequestFacade req) {
        // Empty Option when the cookie is absent; an empty string when the value has no colon.
        return getPreviouslyUsedIdpAndUsername(req).map(value -> value.contains(":") ? value.substring(value.indexOf(":") + 1) : "");
    }

    public static Option<String> getPreviouslyUsedIdpId(HttpServletRequestFacade req) {
        return getPreviouslyUsedIdpAndUsername(req).map(value -> value.contains(":") ? value.substring(0, value.indexOf(":")) : value);
    }

    private static Option<String> getPreviouslyUsedIdpAndUsername(HttpServletRequestFacade req) {
        return Option.of(req.getCookiesKsso())
                .map(Stream::of)
                .getOrElse(Stream::empty)
                .filter(cookie -> PREVIOUSLY_USED_IDP_AND_USERNAME_COOKIE.equals(cookie.getName()))
                .map(CookieFacade::getValue)
                .map(CookieUtil::unquote)
                .headOption();
    }

    /**
     * Removes one pair of quotes as written by getCookieString; the length check keeps a lone "\""
     * unchanged.
     */
    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

}
