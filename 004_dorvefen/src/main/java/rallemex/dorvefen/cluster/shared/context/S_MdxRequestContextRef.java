/*
 * Turns a live MDX request into init data. It resolves the statement's cube to its cluster cube,
 * looks up the matching cube definition in the cluster schema by its default name, and takes that
 * definition's ref. Non-dynamic refs stop there. Dynamic refs also require the slicer and
 * sub-select to be evaluated, touch their categories, and convert them into fact sub-cubes through
 * M_SchemaSubCubeFactory.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapSubSelectCube;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class S_MdxRequestContextRef extends S_ContextRef {
    private static final AtomicLong NEXT_UID = new AtomicLong( 0 );

    // May be modified after creation, do not use except during context init data creation
    private final OlapMdxStatementExecutionContext  m_mdxStatementContext;

    /**
     * Fixed at construction; decides whether createObjectInitData builds the slicer and sub-select
     * sub-cubes.
     */
    private final boolean                           m_dynamic;

    public S_MdxRequestContextRef( OlapMdxStatementExecutionContext context, boolean dynamic ) {
        super( context.__debug(), NEXT_UID.getAndIncrement() );
        m_mdxStatementContext = context;
        m_dynamic = dynamic;
    }

    public S_MdxRequestContextInitData createObjectInitData() {
        final OlapCube cube = m_mdxStatementContext.getNullableCube();
        // Without a cube there is no cube ref to send, so this fails instead of building partial
        // data.
        if ( cube == null ) {
            throw new RuntimeException( "internal error: inconsistent MDX evaluation (missing cube)" );
        }
        final OlapCube uCube = cube.getClusterCube();

        final S_SchemaDef schemaDef = m_mdxStatementContext.getSchema().getClusterSchemaDef();
        final S_CubeDef cubeDef = schemaDef.resolveCube( uCube.getName( OlapNameContext.DEFAULT_VALUES ) );
        final S_CubeRef cubeRef = cubeDef.getRef();

        if ( !m_dynamic ) {
            return new S_MdxRequestContextInitData( m_mdxStatementContext.getClusterContextRef(), this, false, cubeRef, null, null );
        }

        // Must run before the slicer and sub-select cube are read, because both feed the sub-cubes
        // built below.
        m_mdxStatementContext.assertSlicerAndSubSelectEvaluated();
        final OlapResSlicer slicer = m_mdxStatementContext.getSlicer();
        // Categories are touched on the slicer and then on the sub-select before either goes to
        // the factory; a null part is skipped.
        if ( slicer != null ) {
            slicer.touchCategories();
        }

        final OlapSubSelectCube subSelect = m_mdxStatementContext.getSubSelectCube();
        if ( subSelect != null ) {
            subSelect.touchCategories();
        }

        final S_FactSubCube slicerSubCube   = slicer == null ? null : M_SchemaSubCubeFactory.createForSlicer( slicer );
        // Only a visual sub-select contributes its definition, otherwise an empty list is passed.
        // subCubes is null when there is no sub-select, yet createForSubSelect is still called, so
        // the sub-select sub-cube is built on every dynamic call.
        final List<List<OlapTuple>> definition  = subSelect != null && subSelect.isVisual() ? subSelect.getDefinition() : Collections.emptyList();
        final List<OlapSubCubeEntity> subCubes    = subSelect != null ? subSelect.getSubCubes() : null;
        final S_FactSubCube subSelectSubCube = M_SchemaSubCubeFactory.createForSubSelect( definition, subCubes );

        return new S_MdxRequestContextInitData( m_mdxStatementContext.getClusterContextRef(), this, true, cubeRef, slicerSubCube, subSelectSubCube );
    }
}
