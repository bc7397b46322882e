/*
 * Holds the perspectives of one schema. At most one default perspective is kept as a plain
 * OlapPerspective, and each non-default perspective is wrapped as an OlapPerspectiveCube over its
 * regular cube. During a schema merge, validateForMergeWithSchemaForConsistency rejects duplicate
 * perspective names, and mergeWithSchema appends the other schema's perspective cubes. When both
 * schemas have a default perspective, mergeWithSchema rebuilds one from their combined lines, and
 * validateForMergedSchema then confirms that every perspective was kept. decorateWithPerspective
 * wraps a role permission in a cached perspective permission. Every on* event hook clears that
 * cache so the wrappers are rebuilt after the schema changes.
 */
package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapPerspectiveCube;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.goodies.perspective.permissions.OlapPerspectiveSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveManager {
    private final OlapSchema olapSchema;
    private final List<OlapPerspectiveCube> perspectivesAsCubes = new ArrayList<>();

    /**
     * Maps a role permission to its perspective wrapper. A wrapper is built with the default
     * perspective current at that moment, which is why schema events empty the map.
     */
    private final ConcurrentHashMap<IOlapSchemaPermission, OlapPerspectiveSchemaPermission> schemaPermissionCache =
        new ConcurrentHashMap<>();

    /**
     * Set by addPerspective and recomputed by mergeWithSchema. While false,
     * decorateWithPerspective returns permissions unchanged.
     */
    private boolean hasPerspectives = false;
    @Nullable
    private OlapPerspective defaultPerspective;

    public OlapPerspectiveManager(OlapSchema olapSchema) {
        this.olapSchema = olapSchema;
    }

    /**
     * Compares every pair of perspective-cube names with case-sensitive equals under the default
     * naming context. The first match throws, naming the other schema.
     */
    public void validateForMergeWithSchemaForConsistency(OlapSchema otherSchema) {
        List<OlapPerspectiveCube> otherPerspectives = otherSchema.getPerspectiveManager().perspectivesAsCubes;
        for (OlapPerspectiveCube otherPerspective : otherPerspectives) {
            for (OlapPerspectiveCube perspectivesAsCube : perspectivesAsCubes) {
                String name = perspectivesAsCube.getName(OlapNameContext.DEFAULT_VALUES);
                String otherName = otherPerspective.getName(OlapNameContext.DEFAULT_VALUES);
                if (name.equals(otherName)) {
                    throw new OlapBuilderErrorException(
                        OlapBuilderErrorCode.MERGE_VALIDATION_ERROR, otherSchema.getName(),
                        "duplicated perspective ' " + otherName + " '");
                }
            }
        }
    }

    /**
     * Appends the other schema's cubes without checking names, since the name check is done in
     * validateForMergeWithSchemaForConsistency. If only one side has a default perspective, that
     * one is kept. If both do, neither may have a cube, and the pair is replaced by a single
     * perspective rebuilt from both sets of lines.
     */
    public void mergeWithSchema(OlapPerspectiveManager other) {
        for (OlapPerspectiveCube otherPerspectiveCube : other.perspectivesAsCubes) {
            perspectivesAsCubes.add(otherPerspectiveCube);
        }

        OlapPerspective otherDefaultPerspective = other.defaultPerspective;
        if (defaultPerspective == null) {
            defaultPerspective = otherDefaultPerspective;
        } else if (otherDefaultPerspective != null) {
            if (defaultPerspective.getCube() != null || otherDefaultPerspective.getCube() != null) {
                throw new RuntimeException("internal error : unexpected cube for default perspectives");
            }

            // The combined lines are gathered in copies, so the current default perspective keeps
            // its own lines when the combined one fails to build.
            String name = defaultPerspective.getName();
            List<OlapPerspectiveVisibilityDefinitionLine> visibilityLines =
                new ArrayList<>(defaultPerspective.getVisibilityLineDefinitions());
            List<OlapPerspectiveRenameDefinitionLine> renameLines =
                new ArrayList<>(defaultPerspective.getRenameLineDefinitions());
            List<OlapPerspectiveDefaultDefinitionLine> defaultLines =
                new ArrayList<>(defaultPerspective.getDefaultLineDefinitions());

            visibilityLines.addAll(otherDefaultPerspective.getVisibilityLineDefinitions());
            renameLines.addAll(otherDefaultPerspective.getRenameLineDefinitions());
            defaultLines.addAll(otherDefaultPerspective.getDefaultLineDefinitions());
            // Keeps this schema's default name. The null cube means no dimension rename is checked
            // against a cube. This schema's lines come first, so a rename clash is reported on the
            // other schema's line.
            OlapPerspectiveBuilder builder = new OlapPerspectiveBuilder(name, true, null);
            for (OlapPerspectiveVisibilityDefinitionLine visibilityLine : visibilityLines) {
                builder.addLine(visibilityLine);
            }
            for (OlapPerspectiveRenameDefinitionLine renameLine : renameLines) {
                builder.addLine(renameLine);
            }
            for (OlapPerspectiveDefaultDefinitionLine defaultLine : defaultLines) {
                builder.addLine(defaultLine);
            }
            // The field is assigned only on success. An OlapEvaluationException from rename
            // validation is not caught here and propagates unchanged.
            try {
                defaultPerspective = builder.build();
            } catch (MdxParserException ex) {
                throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.PERSPECTIVE_DEFINITION_PARSER_ERROR, name, ex.getError());
            }
        }

        // Recomputed because before the merge this manager may have had no perspectives while the
        // other had some.
        hasPerspectives = defaultPerspective != null || !perspectivesAsCubes.isEmpty();
    }

    /**
     * Checks by reference identity, so the very same cube objects must be present, as
     * mergeWithSchema adds them. Each kept cube then runs its own merged-schema validation.
     */
    public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema otherSchema) {
        OlapPerspectiveManager other = otherSchema.getPerspectiveManager();

        // check all perspectives are kept!
        for (OlapPerspectiveCube otherPerspectiveCube : other.perspectivesAsCubes) {
            boolean found = false;
            for (OlapPerspectiveCube perspectivesAsCube : perspectivesAsCubes) {
                if (perspectivesAsCube == otherPerspectiveCube) {
                    found = true;
                }
            }

            if (!found) {
                throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR, mergedSchema.getName(),
                    "missing perspective '" + ONames.uname4Log(otherPerspectiveCube) + "'");
            }
        }

        for (OlapPerspectiveCube perspectivesAsCube : perspectivesAsCubes) {
            perspectivesAsCube.validateForMergedSchema(mergedSchema, otherSchema);
        }
    }

    public void onSchemaMerged() {
        schemaPermissionCache.clear();
    }

    public void onSchemaMergedOnError() {
        schemaPermissionCache.clear();
    }

    public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        schemaPermissionCache.clear();
    }

    public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        schemaPermissionCache.clear();
    }

    public void onSchemaPartitionsLoadError() {
        schemaPermissionCache.clear();
    }

    public void onSchemaIncrLoaded(OlapSchemaIncrLoadInfo incrLoadInfo) {
        schemaPermissionCache.clear();
    }

    public void onSchemaIncrLoadedOnError() {
        schemaPermissionCache.clear();
    }

    public void onScriptStatementApplied() {
        schemaPermissionCache.clear();
    }

    public void onWriteBackCommitted() {
        schemaPermissionCache.clear();
    }

    public void onSecurityPermissionsRemoved() {
        schemaPermissionCache.clear();
    }

    public boolean isEmpty() {
        return !hasPerspectives;
    }

    /**
     * Counts the default perspective as one, next to the cube perspectives.
     */
    public int size() {
        return perspectivesAsCubes.size() + (defaultPerspective != null ? 1 : 0);
    }

    @Nullable
    public OlapPerspective getDefaultPerspective() {
        return defaultPerspective;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<OlapPerspectiveCube> getCubePerspectives() {
        return perspectivesAsCubes;
    }

    /**
     * A default perspective replaces any earlier default without a check. A non-default one must
     * carry a cube, or a RuntimeException is thrown.
     */
    public void addPerspective(OlapPerspective perspective) {
        if (perspective.isDefault()) {
            defaultPerspective = perspective;
        } else {
            OlapRegularCube underlying = perspective.getCube();
            if (underlying == null) {
                throw new RuntimeException(
                    "internal error : missing cube in non-default perspective [" + perspective.getName() + "]");
            }
            perspectivesAsCubes.add(new OlapPerspectiveCube(perspective, underlying));
        }

        hasPerspectives = true;
    }

    /**
     * Tries a lock-free lookup first and goes to the synchronized create only on a cache miss.
     */
    public IOlapSchemaPermission decorateWithPerspective(IOlapSchemaPermission rolePermission) {
        if (!hasPerspectives) {
            return rolePermission;
        }

        OlapPerspectiveSchemaPermission schemaPermission = schemaPermissionCache.get(rolePermission);
        if (schemaPermission == null) {
            schemaPermission = create(rolePermission);
        }
        return schemaPermission;
    }

    /**
     * The second lookup under the lock means that threads missing on the same permission together
     * share one wrapper. It is built with the default perspective as it is at this moment.
     */
    private OlapPerspectiveSchemaPermission create(IOlapSchemaPermission rolePermission) {
        synchronized (schemaPermissionCache) {
            OlapPerspectiveSchemaPermission schemaPermission = schemaPermissionCache.get(rolePermission);
            if (schemaPermission == null) {
                schemaPermission = new OlapPerspectiveSchemaPermission(olapSchema, rolePermission, defaultPerspective);
                schemaPermissionCache.put(rolePermission, schemaPermission);
            }
            return schemaPermission;
        }
    }
}
