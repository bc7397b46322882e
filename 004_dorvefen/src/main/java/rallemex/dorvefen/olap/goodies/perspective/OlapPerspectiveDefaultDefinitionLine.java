package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

/**
 * A line setting the default member of a hierarchy in the perspective.
 */
public class OlapPerspectiveDefaultDefinitionLine extends OlapPerspectiveDefinitionLine {

    /**
     * The member set as its hierarchy's default in the perspective.
     */
    private final OlapMember defaultMember;

    public OlapPerspectiveDefaultDefinitionLine(@Nullable CdMdxToken firstToken, OlapMember defaultMember) {
        super(firstToken);
        this.defaultMember = defaultMember;
    }

    public OlapMember getDefaultMember() {
        return defaultMember;
    }
}
