package rallemex.dorvefen.cluster.shared.facts.bitmap;

import rallemex.dorvefen.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;

/**
 * Creates the bitmap containers of the fact pages, either kept in memory or backed by files.
 *
 * @see N_FactPageConciseBitmapArrayGutsContainer
 * @see N_FactPageConciseBitmapBufferGutsContainer
 */
public interface S_FactBitmapContainerFactory {

    /**
     * True when containers keep their bitmaps in files under the facts index directory, false when
     * they stay in memory.
     */
    boolean isInFile();

    N_FactPageBitmapGutsContainer createBitmapContainer(N_BuildFactContext context,
                                                        N_MeasureGroup measureGroup,
                                                        String nameForStats,
                                                        S_SchemaDef schemaDef);
}
