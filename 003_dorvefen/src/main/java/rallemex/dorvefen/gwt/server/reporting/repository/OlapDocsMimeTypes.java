package rallemex.dorvefen.gwt.server.reporting.repository;

import org.eclipse.jetty.http.MimeTypes;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.server.configuration.DorveFenMimeTypesConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The mime types of the docs repository files: a built-in table of the usual web files (with their
 * textual and editable flags), overridden/extended by the server configuration (mimeTypes), then
 * the Jetty defaults; unknown extensions are 'application/octet-stream'.
 */
public class OlapDocsMimeTypes {

    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Keys are lower-case extensions without a leading dot, matching what getMimeTypeByExtension
     * looks up.
     */
    private final Map<String, String> typeByExtension = new HashMap<>();

    private final Set<String> textual = new HashSet<>();

    private final Set<String> editable = new HashSet<>();

    /**
     * text/* types configured as non textual.
     */
    private final Set<String> nonTextual = new HashSet<>();

    public OlapDocsMimeTypes(@Nullable DorveFenMimeTypesConfiguration configuration) {
        builtin("html", "text/html", true, true);
        builtin("htm", "text/html", true, true);
        builtin("css", "text/css", true, true);
        builtin("js", "application/javascript", true, true);
        builtin("mjs", "application/javascript", true, true);
        builtin("json", "application/json", true, true);
        builtin("txt", "text/plain", true, true);
        builtin("csv", "text/csv", true, true);
        builtin("md", "text/markdown", true, true);
        builtin("xml", "application/xml", true, true);
        builtin("mdx", "text/plain", true, true);
        builtin("svg", "image/svg+xml", true, false);
        builtin("map", "application/json", true, false);
        builtin("png", "image/png", false, false);
        builtin("jpg", "image/jpeg", false, false);
        builtin("jpeg", "image/jpeg", false, false);
        builtin("gif", "image/gif", false, false);
        builtin("ico", "image/x-icon", false, false);
        builtin("webp", "image/webp", false, false);
        builtin("pdf", "application/pdf", false, false);
        builtin("zip", "application/zip", false, false);
        builtin("woff", "font/woff", false, false);
        builtin("woff2", "font/woff2", false, false);
        builtin("ttf", "font/ttf", false, false);
        builtin("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", false, false);

        // Configured entries run after the built-ins, so they override both an extension's type
        // and the flags of that type.
        if (configuration != null) {
            for (DorveFenMimeTypesConfiguration.MimeType mimeType : configuration.getMimeTypes()) {
                final String extension = normalizeExtension(mimeType.getExtension());
                // Types are trimmed and lower-cased so that they match the form baseType()
                // produces.
                final String type = mimeType.getType().trim().toLowerCase(Locale.ROOT);
                typeByExtension.put(extension, type);
                if (mimeType.isTextual()) {
                    textual.add(type);
                    // Keeps textual and nonTextual disjoint, so the last configured entry for a
                    // type decides its flag.
                    nonTextual.remove(type);
                } else {
                    textual.remove(type);
                    nonTextual.add(type);
                }
                if (mimeType.isEditable()) {
                    editable.add(type);
                } else {
                    editable.remove(type);
                }
            }
        }
    }

    private void builtin(String extension, String type, boolean isTextual, boolean isEditable) {
        // Flags belong to the type and are only ever added here: 'map' makes application/json
        // non-editable, yet 'json' has already made that type editable, and it stays editable.
        typeByExtension.put(extension, type);
        if (isTextual) {
            textual.add(type);
        }
        if (isEditable) {
            editable.add(type);
        }
    }

    private static String normalizeExtension(String extension) {
        String ext = extension.trim().toLowerCase(Locale.ROOT);
        // Strips any number of leading dots: " ..JSON" gives "json".
        while (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext;
    }

    /**
     * The mime type of a file name (or path) from its extension, e.g. "a/b.json" gives
     * "application/json".
     */
    public String getMimeTypeByExtension(String filename) {
        // Only the last segment after either separator is used, so a dot in a folder name is
        // ignored: "a.b/c" has no extension.
        final int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        final String name = filename.substring(slash + 1);
        final int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot as in "a.", means no extension; ".json" still has the
        // extension json.
        if (dot < 0 || dot == name.length() - 1) {
            return DEFAULT_MIME_TYPE;
        }
        // Lower-cased so that "A.JSON" matches the "json" key.
        final String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        final String type = typeByExtension.get(extension);
        if (type != null) {
            return type;
        }
        // Jetty is consulted only for extensions that are neither built in nor configured; its
        // charset suffix is dropped.
        final String jetty = MimeTypes.getDefaultMimeByExtension(name);
        return jetty != null ? MimeTypes.getContentTypeWithoutCharset(jetty) : DEFAULT_MIME_TYPE;
    }

    /**
     * Strips parameters and case: "Text/HTML; charset=UTF-8" gives "text/html"; null gives "",
     * which matches nothing.
     */
    private static String baseType(@Nullable String mimeType) {
        if (mimeType == null) {
            return "";
        }
        final int semi = mimeType.indexOf(';');
        return (semi >= 0 ? mimeType.substring(0, semi) : mimeType).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Textual content (text/* or a known textual type) can be shown as text.
     */
    public boolean isTextual(@Nullable String mimeType) {
        final String type = baseType(mimeType);
        return textual.contains(type) || (type.startsWith("text/") && !nonTextual.contains(type));
    }

    /**
     * Editable content can be edited in the docs editor.
     */
    public boolean isEditable(@Nullable String mimeType) {
        return editable.contains(baseType(mimeType));
    }
}
