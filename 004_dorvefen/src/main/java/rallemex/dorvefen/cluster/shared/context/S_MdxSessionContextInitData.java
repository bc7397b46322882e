/*
 * Holds only the session ref; S_MdxSessionContextRef.createObjectInitData wraps itself in one.
 */
package rallemex.dorvefen.cluster.shared.context;

public class S_MdxSessionContextInitData {

    private final S_MdxSessionContextRef ref;

    public S_MdxSessionContextInitData( S_MdxSessionContextRef ref ) {
        this.ref = ref;
    }

    public S_MdxSessionContextRef getRef() {
        return ref;
    }

}
