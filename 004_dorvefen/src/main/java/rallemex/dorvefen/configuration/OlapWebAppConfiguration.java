/*
 * Holds the context parameters of a web.xml-like webApp element and answers the three
 * session-cookie questions from them. Each cookie getter scans contextParams in list order and
 * returns on the first entry whose name matches its key exactly. When the list is absent or holds
 * no matching entry, the getter falls back to its own default: httpOnly true, sameSite null,
 * secure false.
 */
package rallemex.dorvefen.configuration;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Limited support of the web.xml
 */
@XmlRootElement(name = "webApp")
public class OlapWebAppConfiguration {
    /**
     * Keys are compared with String.equals against each param-name, so matching is case-sensitive
     * and must be exact.
     */
    public static final String SESSION_COOKIE_HTTP_ONLY = "org.eclipse.jetty.servlet.SessionCookie.httpOnly";
    public static final String SESSION_COOKIE_SAME_SITE = "org.eclipse.jetty.servlet.SessionCookie.sameSite";
    public static final String SESSION_COOKIE_SECURE = "org.eclipse.jetty.servlet.SessionCookie.secure";

    /**
     * Optional.
     */
    @XmlElementRef(type = ContextParam.class)
    private List<ContextParam> contextParams;

    @XmlRootElement(name = "context-param")
    public static class ContextParam {
        @XmlElement(name = "param-name", required = true)
        private String name;

        @XmlElement(name = "param-value", required = true)
        private String value;

        public ContextParam() {
            // nothing to do...
        }

        public ContextParam(final String name, final String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }
    }

    public void validate() throws OlapConfigurationException {
    }

    public List<ContextParam> getContextParams() {
        // An absent element yields an empty list, so callers can iterate without a null check;
        // otherwise the bound list itself is returned.
        return this.contextParams == null ? Collections.emptyList() : this.contextParams;
    }

    public boolean isSessionCookieHttpOnly() {
        if (this.contextParams != null) {
            for (final ContextParam contextParam : this.contextParams) {
                if (contextParam.name.equals(SESSION_COOKIE_HTTP_ONLY)) {
                    // Only a case-insensitive "true" enables the flag: "TRUE" gives true, while
                    // "yes" or "1" give false.
                    return "true".equalsIgnoreCase(contextParam.value);
                }
            }
        }
        // With no matching parameter the HttpOnly flag defaults to on.
        return true;
    }

    public @Nullable String getSessionCookieSameSite() {
        if (this.contextParams != null) {
            for (final ContextParam contextParam : this.contextParams) {
                if (contextParam.name.equals(SESSION_COOKIE_SAME_SITE)) {
                    // The value is upper-cased before it is returned, so "lax" comes back as
                    // "LAX".
                    return contextParam.value.toUpperCase();
                }
            }
        }
        return null;
    }

    public boolean isSessionCookieSecure() {
        if (this.contextParams != null) {
            for (final ContextParam contextParam : this.contextParams) {
                if (contextParam.name.equals(SESSION_COOKIE_SECURE)) {
                    return "true".equalsIgnoreCase(contextParam.value);
                }
            }
        }
        // With no matching parameter the Secure flag defaults to off.
        return false;
    }
}
