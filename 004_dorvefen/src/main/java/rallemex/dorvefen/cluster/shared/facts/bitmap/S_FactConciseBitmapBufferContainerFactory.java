/*
 * Supplies file-backed fact-page bitmap containers. On each call it asks the application context
 * for a facts index directory tied to the build's runtime context and the schema name, and points
 * at a "data" entry inside it. That location is paired with three index size settings read from
 * the engine properties. The resulting allocator configuration goes into a buffer-based concise
 * container, along with the measure group, statistics name and schema.
 */
package rallemex.dorvefen.cluster.shared.facts.bitmap;

import rallemex.dorvefen.cluster.node.facts.N_FactPageConciseBitmapBufferGutsContainer;
import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapBufferAllocatorConfiguration;

import java.io.File;

public class S_FactConciseBitmapBufferContainerFactory implements S_FactBitmapContainerFactory {
    private final OlapEngineApplicationContext appContext;

    public S_FactConciseBitmapBufferContainerFactory(OlapEngineApplicationContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public boolean isInFile() {
        // Reported true because the containers built here store their bitmaps under the facts
        // index directory.
        return true;
    }

    @Override
    public N_FactPageConciseBitmapBufferGutsContainer createBitmapContainer(N_BuildFactContext context,
                                                                            N_MeasureGroup measureGroup,
                                                                            String nameForStats,
                                                                            S_SchemaDef schemaDef) {
        final OlapRuntimeContext runtimeContext = context.asRuntimeContext();
        // Resolved again on every container creation, so each measure group built for a schema
        // goes through the application context.
        final File container = appContext.createFactsIndexDirectory(runtimeContext, schemaDef.getName());
        final File location = new File(container, "data");
        final OlapProperties properties = appContext.getOlapEngineProperties();
        // The three settings are read in file, file-buffer, buffer order, which must match the
        // parameter order of the allocator configuration constructor.
        final int fileItemCountBits = properties.getIndexFileSize();
        final int fileBufferItemCountBits = properties.getIndexFileBufferSize();
        final int bufferItemCountBits = properties.getIndexBufferSize();
        final OlapConciseBitmapBufferAllocatorConfiguration configuration =
                new OlapConciseBitmapBufferAllocatorConfiguration(location,
                        fileItemCountBits,
                        fileBufferItemCountBits,
                        bufferItemCountBits);
        return new N_FactPageConciseBitmapBufferGutsContainer(configuration,
                measureGroup,
                nameForStats,
                schemaDef);
    }
}
