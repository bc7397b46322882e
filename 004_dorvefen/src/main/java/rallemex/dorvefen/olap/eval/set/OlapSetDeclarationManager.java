/*
 * Keeps the named set declarations of one schema in a map whose keys are hashed and compared by
 * the strategy from OlapCaseInsensitiveName, and uses that map's own monitor as the lock. Schema
 * merging runs in three steps. validateForMergeWithSchemaForConsistency first rejects set names
 * that already exist here. mergeWithSchema then copies the other manager's entries, and
 * validateForMergedSchema checks afterwards that every set of the other schema is present. Lookup,
 * listing, adding and removing all go through the same map, and adding or removing is refused when
 * the caller's permissions are read-only.
 */
package rallemex.dorvefen.olap.eval.set;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapSetDeclarationManager {

    /**
     * Keys use the OlapCaseInsensitiveName hashing strategy rather than String.equals, so every
     * get, contains and remove below follows that strategy.
     */
    private final THashMap<String, OlapSetDeclaration> setDeclarations = new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);

    public void validateForMergeWithSchemaForConsistency(OlapSchema otherSchema) {
        List<OlapSetDeclaration> otherSetDeclarations = otherSchema.getSetDeclarations();
        for (OlapSetDeclaration otherSetDeclaration : otherSetDeclarations) {
            // The first name that clashes aborts the whole check with MERGE_VALIDATION_ERROR,
            // reported under the other schema's name.
            if (setDeclarations.contains(otherSetDeclaration.getSetName())) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_VALIDATION_ERROR, otherSchema.getName(),
                        "duplicated set ' " + otherSetDeclaration.getQualifiedSetName() + " '");
            }
        }
    }

    public void mergeWithSchema(OlapSetDeclarationManager other) {
        synchronized (setDeclarations) {
            for (Map.Entry<String, OlapSetDeclaration> otherEntry : other.setDeclarations.entrySet()) {
                String otherSetName = otherEntry.getKey();
                OlapSetDeclaration otherSetDeclaration = otherEntry.getValue();
                // contains takes the same monitor again, which is allowed because Java monitors
                // are reentrant. A duplicate is reported at the location of the incoming
                // declaration's formula.
                if (contains(otherSetName)) {
                    OlapErrorLocation missingSetRange = otherSetDeclaration.getFormula().getLocationRange();
                    throw new OlapEvaluationException(missingSetRange, OlapErrorCode.DUPLICATED_NAMED_SET, otherSetName);
                }
                // The same declaration instance is stored, so after the merge both managers refer
                // to one object.
                setDeclarations.put(otherSetName, otherSetDeclaration);
            }
        }
    }

    /**
     * This check runs after the merge. mergedSchema is only used for its name in the error, and
     * any set of otherSchema that is not found here fails with MERGE_CONSISTENCY_ERROR.
     */
    public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema otherSchema) {
        synchronized (setDeclarations) {
            List<OlapSetDeclaration> otherSetDeclarations = otherSchema.getSetDeclarations();
            for (OlapSetDeclaration otherSetDeclaration : otherSetDeclarations) {
                String otherSetName = otherSetDeclaration.getSetName();
                if (!contains(otherSetName)) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR, mergedSchema.getName(), "missing set '" + otherSetName + "'");
                }
            }
        }
    }

    public OlapSetDeclaration get(String name) {
        synchronized (setDeclarations) {
            // Returns null when no declaration matches the name.
            return setDeclarations.get(name);
        }
    }

    public List<String> getNames() {
        synchronized (setDeclarations) {
            // A copy is returned so callers can iterate without holding the lock or seeing later
            // changes.
            return new ArrayList<>(setDeclarations.keySet());
        }
    }

    public List<OlapSetDeclaration> getDeclarations(@Nullable IOlapSchemaPermission perms) {
        synchronized (setDeclarations) {
            List<OlapSetDeclaration> declarations = new ArrayList<>();
            for (OlapSetDeclaration declaration : setDeclarations.values()) {
                // A null perms skips filtering, so every declaration is returned. Otherwise only
                // sets that perms authorizes are returned.
                if (perms != null && !perms.isSetAuthorized(declaration.getSetName())) {
                    continue;
                }
                // Each entry is a new declaration built from the stored fields, including
                // isForSelect, so changes to the returned objects do not reach the map. The
                // formula reference is shared.
                declarations.add(new OlapSetDeclaration(declaration.isForSelect(), declaration.getCubeName(), declaration.getSetName(), declaration.isSessionScoped(), declaration.isDynamicEvaluation(),
                        declaration.getMdx(), declaration.getFormula(), declaration.getDisplayFolder()));
            }
            return declarations;
        }
    }

    public boolean contains(String name) {
        synchronized (setDeclarations) {
            return setDeclarations.containsKey(name);
        }
    }

    public void addIfNotContained(OlapInstrLocationRange definitionRange, IOlapSchemaPermission schemaPermissions, @Nullable String cube, String name, boolean sessionScoped,
                                  boolean dynamicEvaluation, String mdx, OlapInstr formula, @Nullable String displayFolder) {
        // The read-only check runs before the lock and before the duplicate check, so a read-only
        // schema reports SCHEMA_READ_ONLY even when the name already exists.
        if (schemaPermissions.isReadOnly()) {
            String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(definitionRange, OlapErrorCode.SCHEMA_READ_ONLY, schema);
        }
        synchronized (setDeclarations) {
            // The check and the put share one synchronized block, so two concurrent adds of the
            // same name cannot both succeed.
            if (contains(name)) {
                throw new OlapEvaluationException(definitionRange, OlapErrorCode.DUPLICATED_NAMED_SET, name);
            }
            setDeclarations.put(name,
                    new OlapSetDeclaration(
                            false,
                            cube,
                            name,
                            sessionScoped,
                            dynamicEvaluation,
                            mdx,
                            formula,
                            displayFolder)
            );
        }
    }

    /**
     * Returns the removed declaration, or null when the name is absent. errorLocation may be null
     * and is only used if the schema is read-only.
     */
    public OlapSetDeclaration remove(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission schemaPermissions, String name) {
        if (schemaPermissions.isReadOnly()) {
            String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
        }
        synchronized (setDeclarations) {
            return setDeclarations.remove(name);
        }
    }

}
