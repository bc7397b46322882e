/*
 * Pairs a request sub-cube ref with its fact sub-cube. The constructor registers the definition in
 * its ref, so the ref can lead back to it.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.eval.lambda.IOlapLambdaProcessingEnabled;

public class S_RequestSubCubeDef implements IOlapLambdaProcessingEnabled<S_RequestSubCubeDef> {

    private final S_RequestSubCubeRef ref;

    private final S_FactSubCube subCube;

    public S_RequestSubCubeDef(S_RequestSubCubeRef ref, S_FactSubCube subCube) {
        this.ref = ref;
        this.ref.setReferenced(this);

        this.subCube = subCube;
    }

    @Override
    public S_RequestSubCubeDef forkForParallelLambdaProcessing() {
        return this;
    }

    public S_RequestSubCubeRef getRef() {
        return ref;
    }

    public S_FactSubCube getSubCube() {
        return subCube;
    }

}
