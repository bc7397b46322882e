/*
 * Evaluates expressions written in a perspective definition against the underlying cube of the
 * statement's cube. Each lookup of a user-defined measure, calculated member or cube entity first
 * checks whether the identifier's first part names a cube and, if so, resolves the rest there.
 * Failing that, it looks in the context cube. A default perspective may fall back to every other
 * cube of the schema. A non-default perspective reports an error for any reference to a cube other
 * than the context cube. The mutable cube field is swapped for another cube around inherited
 * lookups and restored afterwards, so one instance must not serve concurrent lookups.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.OlapCubeEntity;
import rallemex.dorvefen.olap.entity.OlapMeasureGroup;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFPerspectiveExprEvalContext;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport( CdThreadSupportLevel.THREAD_COMPATIBLE )
public class OlapPerspectiveExpressionEvaluationContext extends OlapExpressionEvaluationContext {

    /**
     * Decides between the default-perspective fallback and the non-default mismatch error, and
     * gives its name to that error.
     */
    private final IOlapBuilderPerspectiveDef perspective;

    private final OlapSchema schema;
    private final OlapMemberFilter memberFilter;

    /**
     * Not final because lookups temporarily point it at another schema cube; between calls it
     * holds the underlying cube set by the constructor.
     */
    private OlapCube cube;

    /**
     * The member filter is computed once here, from the dimension permissions of the underlying
     * cube taken without the perspective applied, so later cube swaps do not change it.
     */
    public OlapPerspectiveExpressionEvaluationContext( OlapMdxStatementWithCubeSelectExecutionContext scontext, IOlapBuilderPerspectiveDef perspective ) {
        super( scontext );

        this.perspective = perspective;
        this.schema = scontext.getSchema();

        cube = scontext.getCube().getUnderlying();

        memberFilter = scontext.getSchemaPermissionsWithoutPerspective().getDimensionsPermissions( cube ).getMemberFilter();
    }

    @Override
    public String getUsage() {
        return "perspective-expression";
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    /**
     * Cube names in lookupSpecifiedCube are therefore resolved with the permissions that ignore
     * the perspective.
     */
    @Override
    public IOlapSchemaPermission getSchemaPermissions() {
        return getSchemaPermissionsWithoutPerspective();
    }

    @Override
    @Nullable
    public OlapMemberFilter getMemberFilter() {
        return memberFilter;
    }

    /**
     * For example, with [Sales].[Margin], if Sales names a cube, only Sales is searched for
     * [Margin] and a miss yields OlapNullEntity without trying the context cube. If Sales is not a
     * cube name, the whole two-part identifier is searched in the context cube.
     */
    @Override
    public OlapNonScalarEntity lookupUserDefinedMeasureByMdxIdentifier( OlapNameContext nameContext, OlapEntityIdentifier identifier ) {
        // Only an identifier with two or more parts can carry a cube prefix; a single part is
        // always treated as the measure name itself.
        if ( identifier.getPartCount() > 1 ) {
            OlapCube specifiedCube = lookupSpecifiedCube( nameContext, identifier );
            if ( specifiedCube != null ) {
                // In a non-default perspective, naming a cube other than the context cube is an
                // error rather than a miss.
                if ( !perspective.isDefault() && !specifiedCube.equals( cube ) ) {
                    throw new OlapBuilderErrorException( OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH,
                                                         perspective.getName(),
                                                         cube.getName( nameContext ),
                                                         specifiedCube.getName( nameContext ) );
                }

                OlapNonScalarEntity entity = lookupUserDefinedMeasure( nameContext, specifiedCube, identifier.subIdentifier( 1 ) );
                if ( entity != null ) {
                    return entity;
                }

                return OlapNullEntity.INSTANCE;
            }
        }

        OlapNonScalarEntity entity = lookupUserDefinedMeasure( nameContext, cube, identifier );
        // Only the default perspective widens the search; a non-default one falls through to
        // return OlapNullEntity on a miss.
        if ( perspective.isDefault() && ( entity == null ) ) {
            // The first cube in schema order that resolves the identifier wins; the context cube
            // is skipped because it was already searched.
            for ( OlapRegularCube schemaCube : schema.getCubes() ) {
                if ( !schemaCube.equals( cube ) ) {
                    entity = lookupUserDefinedMeasure( nameContext, schemaCube, identifier );
                    if ( entity != null ) {
                        return entity;
                    }
                }
            }

            return OlapNullEntity.INSTANCE;
        }

        return ( entity == null ) ? OlapNullEntity.INSTANCE : entity;
    }

    /**
     * Returns null when the cube's calculated member manager has no user measure of that name; the
     * lookup uses this context's own name context.
     */
    @Nullable
    private OlapNonScalarEntity lookupUserDefinedMeasure( OlapNameContext nameContext, OlapCube specifiedCube, OlapEntityIdentifier identifier ) {
        OlapCalculatedMemberManager manager = specifiedCube.getCalcMemberManager();

        OlapMember cmember = manager.lookupUserMeasure( getNameContext(), identifier );

        return cmember;
    }

    /**
     * Follows the same resolution order and perspective rules as
     * lookupUserDefinedMeasureByMdxIdentifier, but searches calculated members.
     */
    @Override
    public OlapNonScalarEntity lookupCalculatedMemberByMdxIdentifier( OlapNameContext nameContext, OlapEntityIdentifier identifier ) {
        if ( identifier.getPartCount() > 1 ) {
            OlapCube specifiedCube = lookupSpecifiedCube( nameContext, identifier );
            if ( specifiedCube != null ) {
                if ( !perspective.isDefault() && !specifiedCube.equals( cube ) ) {
                    throw new OlapBuilderErrorException( OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH,
                                                         perspective.getName(),
                                                         cube.getName( nameContext ),
                                                         specifiedCube.getName( nameContext ) );
                }

                OlapNonScalarEntity entity = lookupCalculatedMember( nameContext, specifiedCube, identifier.subIdentifier( 1 ) );
                if ( entity != null ) {
                    return entity;
                }

                return OlapNullEntity.INSTANCE;
            }
        }

        OlapNonScalarEntity entity = lookupCalculatedMember( nameContext, cube, identifier );
        if ( perspective.isDefault() && ( entity == null ) ) {
            for ( OlapRegularCube schemaCube : schema.getCubes() ) {
                if ( !schemaCube.equals( cube ) ) {
                    entity = lookupCalculatedMember( nameContext, schemaCube, identifier );
                    if ( entity != null ) {
                        return entity;
                    }
                }
            }

            return OlapNullEntity.INSTANCE;
        }

        return ( entity == null ) ? OlapNullEntity.INSTANCE : entity;
    }

    /**
     * The session context chooses which set of calculated members to search for this schema and
     * cube manager; returns null on a miss.
     */
    @Nullable
    private OlapNonScalarEntity lookupCalculatedMember( OlapNameContext nameContext, OlapCube specifiedCube, OlapEntityIdentifier identifier ) {
        OlapEngineSessionContext sessionContext = getSessionContext();

        OlapCalculatedMemberManager calcMemberManager = specifiedCube.getCalcMemberManager();
        IOlapCalculatedMembers calcMembers = sessionContext.getCalcMemberManagerForLookup( getSchema(), calcMemberManager );

        return calcMembers.lookupCalculatedMember( getNameContext(), identifier );
    }

    /**
     * Unlike the two member lookups, a single part is enough here, so [Sales] alone can resolve to
     * the cube itself. When the prefix names a cube but lookupWithSpecifiedCube finds nothing
     * suitable, the full identifier is handed to the inherited lookup instead of returning
     * OlapNullEntity.
     */
    @Override
    protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier( OlapNameContext nameContext, OlapEntityIdentifier identifier ) {
        if ( identifier.getPartCount() > 0 ) {
            OlapCube specifiedCube = lookupSpecifiedCube( nameContext, identifier );
            if ( specifiedCube != null ) {
                if ( !perspective.isDefault() && !specifiedCube.equals( cube ) ) {
                    throw new OlapBuilderErrorException( OlapBuilderErrorCode.PERSPECTIVE_NON_DEFAULT_CUBE_MISMATCH,
                                                         perspective.getName(),
                                                         cube.getName( nameContext ),
                                                         specifiedCube.getName( nameContext ) );
                }

                OlapNonScalarEntity entity = lookupWithSpecifiedCube( nameContext, specifiedCube, identifier );
                if ( entity != null ) {
                    return entity;
                }

                return super.lookupCubeEntityByMdxIdentifier( nameContext, identifier );
            }
        }

        OlapNonScalarEntity entity = super.lookupCubeEntityByMdxIdentifier( nameContext, identifier );
        // The inherited lookup returns an entity rather than null, so a miss is detected with
        // isMdxNull.
        if ( perspective.isDefault() && entity.isMdxNull() ) {
            for ( OlapRegularCube schemaCube : schema.getCubes() ) {
                if ( !schemaCube.equals( cube ) ) {
                    // Saves the context cube so getCube reports the schema cube while the
                    // inherited lookup runs.
                    OlapCube contextCube = cube;

                    try {
                        cube = schemaCube;
                        entity = super.lookupCubeEntityByMdxIdentifier( nameContext, identifier );
                        if ( !entity.isMdxNull() ) {
                            return entity;
                        }
                    }
                    finally {
                        // Restores the cube even when the lookup throws or returns early, so later
                        // lookups see the context cube again.
                        cube = contextCube;
                    }
                }
            }

            return OlapNullEntity.INSTANCE;
        }

        return entity;
    }

    /**
     * Returns null when the first part is not the name of a cube visible under the permissions
     * without perspective.
     */
    @Nullable
    private OlapCube lookupSpecifiedCube( OlapNameContext nameContext, OlapEntityIdentifier identifier ) {
        String specifiedCubeName = identifier.getPartAsName( 0 );
        return schema.lookupCubeByName( getSchemaPermissions(), nameContext, specifiedCubeName );
    }

    /**
     * Interprets the identifier as beginning with the cube name. One part yields the cube entity.
     * Two parts may name a measure group, matched ignoring case: [Sales].[Internet] yields a
     * measure group of Sales when such a group exists. Anything else is resolved in the specified
     * cube after dropping the cube part. Only a measure member or calculated member is accepted;
     * any other result gives null so the caller retries the whole identifier.
     */
    @Nullable
    private OlapNonScalarEntity lookupWithSpecifiedCube( OlapNameContext nameContext, OlapCube specifiedCube, OlapEntityIdentifier identifier ) {
        if ( identifier.getPartCount() == 1 ) {
            return new OlapCubeEntity( specifiedCube );
        }

        if ( identifier.getPartCount() == 2 ) {
            Set<String> groupNames = specifiedCube.getMeasureGroupNames( null );

            String asName = identifier.getPartAsName( 1 );

            for ( String measureGroup : groupNames ) {
                if ( measureGroup.equalsIgnoreCase( asName ) ) {
                    return new OlapMeasureGroup( specifiedCube, measureGroup );
                }
            }
        }

        // Swaps the cube so getCube reports the specified cube during the inherited lookup; the
        // finally block puts the context cube back.
        OlapCube contextCube = cube;

        try {
            cube = specifiedCube;

            OlapNonScalarEntity measure = super.lookupCubeEntityByMdxIdentifier( nameContext, identifier.subIdentifier( 1 ) );
            if ( ( measure instanceof OlapMeasureMember ) || ( measure instanceof OlapCalculatedMember ) ) {
                return measure;
            }
        }
        finally {
            cube = contextCube;
        }

        return null;
    }

    /**
     * The returned context wraps this instance, so it sees this perspective's lookup rules.
     */
    @Override
    public GFContext createGFContext() {
        return new GFPerspectiveExprEvalContext( this );
    }
}
