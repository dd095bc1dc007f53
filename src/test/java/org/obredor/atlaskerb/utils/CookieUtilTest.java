/*
 * Tests CookieUtil's cookie helpers against Spring mock servlet objects wrapped in facades. Each
 * test builds a request with chosen cookies, calls a helper, then reads the cookies it wrote back
 * from the shared mock response.
 */
package org.obredor.atlaskerb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import io.vavr.control.Option;

import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CookieUtilTest {
    /**
     * JUnit makes a new instance for each test method, so these mocks start empty in each test,
     * and every facade below wraps these same two objects.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    private final MockHttpServletResponse response = new MockHttpServletResponse();

    private HttpServletRequestFacade request(Cookie... cookies) {
        // Replaces the cookies from any earlier call, so the newest facade decides what the
        // helpers see; with no arguments the request carries no cookies.
        request.setCookies(cookies);
        return new HttpServletRequestFacade(request);
    }

    private HttpServletResponseFacade response() {
        return new HttpServletResponseFacade(response);
    }

    /** Sets the last-used cookie and gives its value as sent, or null when none is sent. */
    private String setPreviouslyUsed(String idpId, String username, Cookie... cookies) {
        CookieUtil.setPreviouslyUsedIdpAndUsernameCookie(idpId, username, request(cookies), response());
        return Option.of(response.getCookie("idp_last_account")).map(Cookie::getValue).getOrNull();
    }

    @Test
    void getCookieStringLastsAYear() {
        // Max-Age 31536000 is 365 × 24 × 3600 seconds; the expiry date changes from run to run, so
        // only its shape is matched.
        assertTrue(Pattern.matches("name=\"value\"; Version=1; Comment=HttpOnly; Max-Age=31536000; "
                + "Expires=\\w{3}, \\d{2}-\\w{3}-\\d{4} \\d{2}:\\d{2}:\\d{2} GMT; Path=/jira;",
                CookieUtil.getCookieString("name", "value", "/jira")));
    }

    @Test
    void setPreviouslyUsedIdpAndUsernameCookie() {
        request.setContextPath("/jira");
        assertEquals("\"idp1:alice\"", setPreviouslyUsed("idp1", "alice"));
        assertEquals("/jira", response.getCookie("idp_last_account").getPath());
        assertNotNull(request.getSession(false));
    }

    @Test
    void setPreviouslyUsedIdpAndUsernameCookieBranches() {
        // With a space in the username only the IdP id is stored, and with no context path the
        // cookie path falls back to "/".
        assertEquals("\"idp1\"", setPreviouslyUsed("idp1", "al ice"));
        assertEquals("/", response.getCookie("idp_last_account").getPath());
        // Clears the cookies written so far, so the next lookup sees only new output.
        response.reset();
        // A null username with a cookie already naming the same IdP writes nothing, while a
        // different IdP replaces it.
        assertNull(setPreviouslyUsed("idp1", null, new Cookie("idp_last_account", "\"idp1:alice\"")));
        assertEquals("\"idp2\"", setPreviouslyUsed("idp2", null, new Cookie("idp_last_account", "\"idp1:alice\"")));
    }

    @Test
    void getPreviouslyUsedIdpIdAndUsername() {
        // The value splits at the first colon, so "idp1:a:b" gives IdP "idp1" and username "a:b",
        // with the quotes dropped.
        HttpServletRequestFacade withCookie = request(new Cookie("other", "x"), new Cookie("idp_last_account", "\"idp1:a:b\""));
        assertEquals("idp1", CookieUtil.getPreviouslyUsedIdpId(withCookie).get());
        assertEquals("a:b", CookieUtil.getPreviouslyUsedUsername(withCookie).get());
        HttpServletRequestFacade idpOnly = request(new Cookie("idp_last_account", "idp1"));
        assertEquals("idp1", CookieUtil.getPreviouslyUsedIdpId(idpOnly).get());
        // A value without a colon gives an empty username, not an empty Option.
        assertEquals("", CookieUtil.getPreviouslyUsedUsername(idpOnly).get());
        assertTrue(CookieUtil.getPreviouslyUsedIdpId(request()).isEmpty());
        assertTrue(CookieUtil.getPreviouslyUsedUsername(request(new Cookie("other", "x"))).isEmpty());
    }

    @Test
    void setTraditionalLoginCookie() {
        CookieUtil.setTraditionalLoginCookie(request(), response());
        assertEquals("\"true\"", response.getCookie("hasUsedTraditionalLogin").getValue());
        assertEquals("/", response.getCookie("hasUsedTraditionalLogin").getPath());
    }

    @Test
    void getCookieGivesTheFirstMatch() {
        assertEquals("1", CookieUtil.getCookie(request(new Cookie("a", "1"), new Cookie("a", "2")), "a").getValue());
        assertNull(CookieUtil.getCookie(request(new Cookie("b", "1")), "a"));
        assertNull(CookieUtil.getCookie(request(), "a"));
    }

    @Test
    void removeCookieExpiresTheFirstMatch() {
        CookieUtil.removeCookie(request(), response(), "a");
        assertEquals(0, response.getCookies().length);
        // Only the first cookie named "a" is expired, so one cookie goes out with value "1" and
        // max-age 0.
        CookieUtil.removeCookie(request(new Cookie("b", "0"), new Cookie("a", "1"), new Cookie("a", "2")), response(), "a");
        assertEquals(1, response.getCookies().length);
        assertEquals("1", response.getCookie("a").getValue());
        assertEquals(0, response.getCookie("a").getMaxAge());
    }
}
