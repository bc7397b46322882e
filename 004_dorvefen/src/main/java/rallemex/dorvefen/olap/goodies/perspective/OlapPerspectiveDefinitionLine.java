package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;

import org.jetbrains.annotations.Nullable;

/**
 * One line of a perspective definition, with the token it starts with (for the error locations).
 */
public abstract class OlapPerspectiveDefinitionLine {

    /**
     * May be null, so readers taking error locations from it must allow for that.
     */
    @Nullable
    private final CdMdxToken firstToken;

    protected OlapPerspectiveDefinitionLine(@Nullable CdMdxToken firstToken) {
        this.firstToken = firstToken;
    }

    @Nullable
    public CdMdxToken getFirstToken() {
        return firstToken;
    }
}
