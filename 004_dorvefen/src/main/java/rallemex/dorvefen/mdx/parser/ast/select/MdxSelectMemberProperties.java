package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;

import java.util.List;

/**
 * Non-empty, comma separated property list that follows a member formula.
 */
public abstract class MdxSelectMemberProperties<P extends MdxSelectMemberProperty> extends MdxSelectEntity {
    private final List<P> properties;

    protected MdxSelectMemberProperties(List<P> properties) {
        this.properties = properties;
    }

    @Override
    public CdMdxToken getFirstToken() {
        // Relies on the list being non-empty; an empty list makes this and getLastToken throw
        // IndexOutOfBoundsException.
        return properties.get(0).getFirstToken();
    }

    @Override
    public CdMdxToken getLastToken() {
        return properties.get(properties.size() - 1).getLastToken();
    }

    public List<P> getProperties() {
        // The stored list itself is returned, so caller changes show here.
        return properties;
    }
}
