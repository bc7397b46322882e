/*
 * Immutable snapshot built by S_MdxRequestContextRef.createObjectInitData, holding the statement
 * ref, the request ref, the dynamic flag and the cube ref. The two sub-cubes are filled only on
 * the dynamic path. When dynamic is false both are null; when it is true subSelect is always
 * built, while slicer is null if the statement had no slicer.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;

import org.jetbrains.annotations.Nullable;

public class S_MdxRequestContextInitData {

    private final S_MdxStatementRequestContextRef   mdxStatementContextRef;
    private final S_MdxRequestContextRef            ref;

    private final boolean                           dynamic;

    /**
     * Ref of the cluster cube definition, resolved by name from the schema definition.
     */
    private final S_CubeRef                         cubeRef;

    // Only set if dynamic
    @Nullable
    private final S_FactSubCube                     slicer;
    @Nullable
    private final S_FactSubCube                     subSelect;

    public S_MdxRequestContextInitData( S_MdxStatementRequestContextRef mdxStatementContextRef, S_MdxRequestContextRef ref, boolean dynamic, S_CubeRef cubeRef,
                                        @Nullable S_FactSubCube slicer, @Nullable S_FactSubCube subSelect ) {
        this.mdxStatementContextRef = mdxStatementContextRef;
        this.ref = ref;
        this.dynamic = dynamic;
        this.cubeRef = cubeRef;
        this.slicer = slicer;
        this.subSelect = subSelect;
    }

    public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
        return mdxStatementContextRef;
    }

    public S_MdxRequestContextRef getRef() {
        return ref;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public S_CubeRef getCubeRef() {
        return cubeRef;
    }

    @Nullable
    public S_FactSubCube getSlicer() {
        return slicer;
    }

    @Nullable
    public S_FactSubCube getSubSelect() {
        return subSelect;
    }
}
