package rallemex.dorvefen.ux.common.url;

import rallemex.dorvefen.ux.UxSerializable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable URL: path parts joined with '/' and query parameters; every add returns a new URL.
 */
public class UxUrl implements UxSerializable {

    private final String url;

    public UxUrl(String url) {
        this.url = url;
    }

    public UxUrl addPart(String part) {
        // A slash is added only when missing: "/a" with "b" and "/a/" with "b" both give "/a/b".
        return new UxUrl(url.endsWith("/") ? url + part : url + "/" + part);
    }

    /**
     * A null value adds nothing; values are URL encoded with their toString().
     */
    public UxUrl addParam(String name, @Nullable Object value) {
        if (value == null) {
            return this;
        }
        String encoded = URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
        // The first parameter opens the query with '?', later ones add '&'. Only the value is
        // encoded, not the name.
        return new UxUrl(url + (url.indexOf('?') == -1 ? "?" : "&") + name + "=" + encoded);
    }

    public String toUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UxUrl other && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
