/*
 * Supplies fact-page bitmap containers held in memory. isInFile reports false, and
 * createBitmapContainer builds an array-based concise container from the measure group, statistics
 * name and schema.
 */
package rallemex.dorvefen.cluster.shared.facts.bitmap;

import rallemex.dorvefen.cluster.node.facts.N_FactPageConciseBitmapArrayGutsContainer;
import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;

public class S_FactConciseBitmapArrayContainerFactory implements S_FactBitmapContainerFactory {

    @Override
    public boolean isInFile() {
        return false;
    }

    @Override
    public N_FactPageConciseBitmapArrayGutsContainer createBitmapContainer(N_BuildFactContext context,
                                                                           N_MeasureGroup measureGroup,
                                                                           String nameForStats,
                                                                           S_SchemaDef schemaDef) {
        // The build context is not used here, whereas the file-backed factory derives its
        // directory from it.
        return new N_FactPageConciseBitmapArrayGutsContainer(measureGroup,
                nameForStats,
                schemaDef);
    }
}
