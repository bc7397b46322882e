package rallemex.dorvefen.olap.schema;

import rallemex.common.collection.CdMultiIterator;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;
import gnu.trove.TObjectObjectProcedure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * {@link OlapFunctionRepository} wrapper adding the declared functions of an {@link OlapSchema}.
 */
public class OlapSchemaFunctionRepository {
    private final OlapFunctionRepository functionRepository;
    /**
     * Keys are compared with the case-insensitive hashing strategy, so names differing only in
     * case collide; every access to this map is guarded by synchronizing on the map itself.
     */
    private final THashMap<String, OlapDeclaredFunction> declaredFunctions = new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);

    public OlapSchemaFunctionRepository(OlapFunctionRepository functionRepository) {
        this.functionRepository = functionRepository;
    }

    /**
     * Validate prior merge with another Schema for any collisions.
     *
     * @param otherSchema to be merged into this Schema
     */
    public void validateForMergeWithSchemaForConsistency(OlapSchema otherSchema) {
        // collisions not allowed on direct names
        Iterable<String> otherDeclaredFunctionNames = otherSchema.getFunctionRepository().getDeclaredFunctionNames();
        // Only the other schema's declared names are checked against this schema's declared ones;
        // built-in functions are not compared here.
        for (final String otherDeclaredFunctionName : otherDeclaredFunctionNames) {
            // Any match, whatever its body, rejects the merge, so a clash is reported before any
            // function is copied over.
            final OlapDeclaredFunction myDeclaredFunction = lookupDeclaredFunction(otherDeclaredFunctionName);
            if (myDeclaredFunction != null) {
                throw new OlapBuilderErrorException(
                        OlapBuilderErrorCode.MERGE_VALIDATION_ERROR,
                        otherSchema.getName(),
                        "duplicated function ' " + otherDeclaredFunctionName + " '"
                );
            }
        }
    }

    /**
     * Merge with {@link OlapSchema Schema} functions.
     *
     * @param other to merge with
     */
    public void mergeWithSchema(OlapSchemaFunctionRepository other) {
        // The other repository's map is iterated without holding its lock; only this map is
        // locked.
        synchronized (declaredFunctions) {
            other.declaredFunctions.forEachEntry(new TObjectObjectProcedure<String, OlapDeclaredFunction>() {
                @Override
                public boolean execute(String otherName, OlapDeclaredFunction otherFunction) {
                    // Checks built-in and already-declared names, so a merged function may not
                    // shadow a built-in one either.
                    if (containsFunction(otherFunction.getName())) {
                        // A clash aborts the merge midway: functions already put by earlier
                        // iterations stay in this map.
                        final OlapErrorLocation missingFunctionRange = otherFunction.getBody().getLocationRange();
                        throw new OlapEvaluationException(
                                missingFunctionRange, OlapErrorCode.DUPLICATED_FUNCTION, otherFunction.getName()
                        );
                    }

                    // Keyed by the function's own name rather than the other map's key, so lookups
                    // here match what containsFunction checked.
                    declaredFunctions.put(otherFunction.getName(), otherFunction);
                    return true;
                }
            });
        }
    }

    /**
     * Validate that every declared function of a merged schema is available in this schema.
     *
     * @param mergedSchema is the final schema
     * @param otherSchema a merged schema
     */
    public void validateForMergedSchema(final OlapSchema mergedSchema, OlapSchema otherSchema) {
        // Runs after the merge: every declared name of the merged-in schema must now resolve here,
        // as built-in or declared.
        synchronized (declaredFunctions) {
            final OlapSchemaFunctionRepository other = otherSchema.getFunctionRepository();
            other.declaredFunctions.forEachEntry(new TObjectObjectProcedure<String, OlapDeclaredFunction>() {
                @Override
                public boolean execute(String otherFunctionName, OlapDeclaredFunction otherFunction) {
                    if (!containsFunction(otherFunction.getName())) {
                        throw new OlapBuilderErrorException(
                                OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
                                mergedSchema.getName(),
                                "missing function '" + otherFunctionName + "'"
                        );
                    }
                    // Returning true keeps the iteration going over all entries.
                    return true;
                }
            });
        }
    }

    /**
     * Reset.
     */
    public void __reset() {
        // The wrapped repository is reset outside the lock, so a concurrent lookup may briefly see
        // built-ins cleared while declared functions remain.
        functionRepository.reset();
        synchronized (declaredFunctions) {
            declaredFunctions.clear();
        }
    }

    /**
     * Gets the {@link OlapFunctionRepository function repository}.
     *
     * @return the repository.
     */
    public OlapFunctionRepository __getFunctionRepository() {
        return functionRepository;
    }

    /**
     * Add a {@link OlapDeclaredFunction declared function} to the declared functions.
     *
     * @param errorLocation     the error location, may be {@code null}.
     * @param schemaPermissions the schema permissions for security checks.
     * @param function          the functions.
     */
    public void addDeclaredFunctionIfNotContained(@Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions, OlapDeclaredFunction function) {
        // A read-only schema is refused before the lock is taken, so no change is made.
        if (schemaPermissions.isReadOnly()) {
            final String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(
                    errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema
            );
        }

        // The containment check and the put share one lock so two concurrent adds of the same name
        // cannot both succeed.
        synchronized (declaredFunctions) {
            // A name already used by a built-in function is also a duplicate, so a declared
            // function never hides a built-in one.
            if (containsFunction(function.getName())) {
                throw new OlapEvaluationException(
                        errorLocation, OlapErrorCode.DUPLICATED_FUNCTION, function.getName()
                );
            }

            declaredFunctions.put(function.getName(), function);
        }
    }

    /**
     * Remove a {@link OlapDeclaredFunction declared function} from its name from the declared functions.
     *
     * @param errorLocation     the error location, may be {@code null}.
     * @param schemaPermissions the schema permissions for security checks.
     * @param name              the name for the declared function.
     */
    public void removeDeclaredFunction(@Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions, String name) {
        if (schemaPermissions.isReadOnly()) {
            final String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(
                    errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema
            );
        }

        synchronized (declaredFunctions) {
            // Removing an unknown name does nothing and raises no error.
            declaredFunctions.remove(name);
        }
    }

    /**
     * Removes all {@link OlapDeclaredFunction declared functions}.
     *
     * @param errorLocation     the error location, may be {@code null}.
     * @param schemaPermissions the schema permissions for security checks.
     */
    public void removeAllDeclaredFunctions(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission schemaPermissions) {
        if (schemaPermissions.isReadOnly()) {
            final String schema = schemaPermissions.getSchema().getName();
            throw new OlapEvaluationException(
                    errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema
            );
        }

        synchronized (declaredFunctions) {
            declaredFunctions.clear();
        }
    }

    /**
     * Check whether a post fix function from its name is contained in the {@link OlapFunctionRepository function repository}.
     *
     * @param name the name of the post fix function to check the existence.
     *
     * @return {@code true} if the post fix function exists in the {@link OlapFunctionRepository function repository}.
     */
    public boolean containsPostFixedFunction(String name) {
        final boolean contains = functionRepository.containsPostFixedFunction(name);
        return contains;
    }

    /**
     * Check whether a {@link OlapFunction function} from its function name is contained in the {@link OlapFunctionRepository function repository}
     * or in the declared functions.
     *
     * @param name the name of the function to check the existence.
     *
     * @return {@code true} if the {@link OlapFunction function} exists.
     */
    public boolean containsFunction(String name) {
        // Built-ins are checked first and without the lock.
        final boolean contains = functionRepository.containsFunction(name);
        if (contains) {
            return true;
        }

        synchronized (declaredFunctions) {
            return declaredFunctions.containsKey(name);
        }
    }

    /**
     * Gets the {@link OlapFunction function} from its function name, looking first in the {@link OlapFunctionRepository function repository}
     * and then in the declared functions.
     *
     * @param name the function name.
     *
     * @return the {@link OlapFunction function}.
     */
    @Nullable
    public OlapFunction lookupFunction(String name) {
        // Built-ins win: a declared function is only reached when the wrapped repository has no
        // function of that name.
        OlapFunction function = functionRepository.lookupFunction(name);
        if (function == null) {
            synchronized (declaredFunctions) {
                function = declaredFunctions.get(name);
            }
        }

        return function;
    }

    /**
     * Gets the non-declared {@link OlapFunction function} from its function name from the {@link OlapFunctionRepository function repository}.
     *
     * @param name the function name.
     *
     * @return the {@link OlapFunction function}.
     */
    @Nullable
    public OlapFunction lookupRegularFunction(String name) {
        final OlapFunction function = functionRepository.lookupFunction(name);
        // The wrapped repository may return a declared function; those are filtered out so only
        // regular ones are returned.
        if (function != null && !function.isDeclared()) {
            return function;
        }

        return null;
    }

    /**
     * Gets the {@link OlapDeclaredFunction declared function} from its function name.
     *
     * @param name the function name.
     *
     * @return the {@link OlapDeclaredFunction declared function}.
     */
    @Nullable
    public OlapDeclaredFunction lookupDeclaredFunction(String name) {
        synchronized (declaredFunctions) {
            return declaredFunctions.get(name);
        }
    }

    /**
     * Gets the number of declared functions.
     *
     * @return the number of declared functions.
     */
    public int declaredFunctionSize() {
        synchronized (declaredFunctions) {
            return declaredFunctions.size();
        }
    }

    /**
     * Gets all the function names: those of the {@link OlapFunctionRepository function repository} followed by the declared ones.
     *
     * @return the functions.
     */
    public Iterable<String> getAllFunctionNames() {
        final Iterator<String> first = functionRepository.getAllFunctionNames().iterator();

        // Declared names are copied under the lock so the returned iterator does not see later
        // changes to the map.
        final List<String> cloneDeclaredFunctions = new ArrayList<>();
        synchronized (declaredFunctions) {
            cloneDeclaredFunctions.addAll(declaredFunctions.keySet());
        }

        // Built-in names come first, then declared names; the built-in iterator is not copied.
        return new CdMultiIterator(
                new Iterator[]{first, cloneDeclaredFunctions.iterator()}
        );
    }

    /**
     * Gets all the {@link OlapDeclaredFunction declared function} names.
     *
     * @return the functions.
     */
    private Iterable<String> getDeclaredFunctionNames() {
        // A copy taken under the lock, so callers can iterate it while this map changes.
        final List<String> cloneDeclaredFunctions = new ArrayList<>();
        synchronized (declaredFunctions) {
            cloneDeclaredFunctions.addAll(declaredFunctions.keySet());
        }

        return cloneDeclaredFunctions;
    }

    /**
     * Create a {@link OlapSchemaFunctionRepositorySnapshot snapshot}.
     *
     * @return new {@link OlapSchemaFunctionRepositorySnapshot snapshot}.
     */
    public OlapSchemaFunctionRepositorySnapshot createSnapshot() {
        return new OlapSchemaFunctionRepositorySnapshot(this);
    }

}
