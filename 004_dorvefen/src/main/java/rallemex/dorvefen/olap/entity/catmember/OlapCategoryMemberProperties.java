/*
 * Immutable flag, fixed at construction, saying whether a category member gets children.
 */
package rallemex.dorvefen.olap.entity.catmember;

public class OlapCategoryMemberProperties {
    private final boolean addChildren;

    public OlapCategoryMemberProperties(boolean addChildren) {
        this.addChildren = addChildren;
    }

    public boolean addChildren() {
        return addChildren;
    }
}
