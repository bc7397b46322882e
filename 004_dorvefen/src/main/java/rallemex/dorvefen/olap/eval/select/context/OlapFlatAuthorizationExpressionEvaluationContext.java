/*
 * Evaluates authorization expressions against the underlying cube of a select statement. Names
 * resolve first against the named sets and declared functions passed in, and current-entity
 * lookups go to an optional current source. Function lookups fall back to the parent context, and
 * multi-part cube identifiers can name a measure group of another cube in the schema. It is marked
 * thread-compatible, so one instance is not meant for concurrent use without outside locking.
 */
package rallemex.dorvefen.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.OlapCubeEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapMeasureGroup;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapFlatAuthorizationExpressionEvaluationContext extends OlapExpressionEvaluationContext {
    private final OlapSchema schema;
    private final OlapCube cube;
    private final Map<String, OlapTupleSet> sets;
    /**
     * Uses a case-insensitive hashing strategy, so a declared function is found whatever case the
     * name is written in.
     */
    private final Map<String, OlapDeclaredFunction> functions = new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);
    @Nullable
    private final MdxAuthorizationCurrent current;

    /**
     * The functions map is copied into the case-insensitive map, while the sets map is kept as
     * given, so named-set lookups follow that map's own key matching.
     */
    public OlapFlatAuthorizationExpressionEvaluationContext(final OlapMdxStatementWithCubeSelectExecutionContext scontext,
                                                            final Map<String, OlapTupleSet> sets, final Map<String, OlapDeclaredFunction> functions, @Nullable final MdxAuthorizationCurrent current) {
        super(scontext);
        this.schema = scontext.getSchema();
        this.cube = scontext.getCube().getUnderlying();
        this.sets = sets;
        this.functions.putAll(functions);
        this.current = current;
    }

    @Override
    public String getUsage() {
        return "flat-authorization-expression";
    }

    @Override
    public OlapCube getCube() {
        return cube;
    }

    @Nullable
    @Override
    public OlapEntity lookupCurrent(final String key) {
        // Without a current source no entity is current, and the result is null.
        if (this.current != null) {
            return this.current.lookupCurrent(key);
        }
        return null;
    }

    @Nullable
    @Override
    public OlapTupleSet lookupAsNamedSet(final String identifier) {
        return sets.get(identifier);
    }

    @Nullable
    @Override
    public OlapDeclaredFunction lookupDeclaredFunction(final String name) {
        // Functions passed to the constructor hide any parent function of the same name.
        final OlapDeclaredFunction function = this.functions.get(name);
        if (function != null) {
            return function;
        }
        return super.lookupDeclaredFunction(name);
    }

    @Override
    protected OlapNonScalarEntity lookupCubeEntityByMdxIdentifier(final OlapNameContext nameContext, final OlapEntityIdentifier identifier) {
        // With two parts the first is taken as a cube name, resolved against the schema with this
        // context's permissions, and the second as a measure group of that cube. For example, a
        // two-part identifier naming a regular cube and one of its measure groups yields that
        // measure group.
        if (identifier.getPartCount() > 1) {
            final String cubeName = identifier.getPartAsName(0);
            final OlapCube schemaCube = this.schema.lookupCubeByName(this.getSchemaPermissions(), nameContext, cubeName);
            if (schemaCube instanceof OlapRegularCube referencedCube) {
                if (identifier.getPartCount() == 1) {
                    return new OlapCubeEntity(referencedCube);
                } else if (identifier.getPartCount() == 2) {
                    final String measureGroupName = identifier.getPartAsName(1);
                    if (referencedCube.hasMeasureGroup(measureGroupName)) {
                        return new OlapMeasureGroup(schemaCube, measureGroupName);
                    }
                }
            }
        }
        // Single-part identifiers, cubes that are not regular, unknown measure groups and other
        // part counts all fall through to the parent lookup.
        return super.lookupCubeEntityByMdxIdentifier(nameContext, identifier);
    }
}
