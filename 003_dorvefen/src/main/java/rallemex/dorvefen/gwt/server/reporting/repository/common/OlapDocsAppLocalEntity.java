package rallemex.dorvefen.gwt.server.reporting.repository.common;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.fs.OlapPath;

import java.util.Date;

/**
 * An application local entity (e.g., a local theme or a local widget template) as listed by the
 * docs repository: its path relative to the application local root, its caption and its last
 * modification date.
 */
public class OlapDocsAppLocalEntity {

    private final OlapPath path;

    private final String caption;

    @Nullable
    private final Date lastModified;

    /**
     * lastModified may be null; path must not be null, because every getter reads it.
     */
    public OlapDocsAppLocalEntity(OlapPath path, String caption, @Nullable Date lastModified) {
        this.path = path;
        this.caption = caption;
        this.lastModified = lastModified;
    }

    /**
     * The path entries (raw names).
     */
    public String[] getPath() {
        // Raw, unescaped names, unlike getSimplePath().
        return path.toRawPath();
    }

    public String getSimplePath() {
        return path.toSimplePath();
    }

    public String getCaption() {
        return caption;
    }

    @Nullable
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return getSimplePath();
    }
}
