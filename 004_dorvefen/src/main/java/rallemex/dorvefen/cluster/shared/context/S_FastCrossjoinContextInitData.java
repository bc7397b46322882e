/*
 * Immutable pair built by S_FastCrossjoinContextRef.createObjectInitData, holding the
 * fast-crossjoin ref together with the cluster ref of the statement it belongs to.
 */
package rallemex.dorvefen.cluster.shared.context;

public class S_FastCrossjoinContextInitData {

    private final S_MdxStatementRequestContextRef mdxStatementContextRef;
    private final S_FastCrossjoinContextRef       ref;

    public S_FastCrossjoinContextInitData( S_MdxStatementRequestContextRef mdxStatementContextRef, S_FastCrossjoinContextRef ref ) {
        this.mdxStatementContextRef = mdxStatementContextRef;
        this.ref = ref;
    }

    public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
        return mdxStatementContextRef;
    }

    public S_FastCrossjoinContextRef getRef() {
        return ref;
    }
}
