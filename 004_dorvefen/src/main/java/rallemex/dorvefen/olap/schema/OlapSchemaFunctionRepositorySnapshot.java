package rallemex.dorvefen.olap.schema;

import java.util.Set;
import java.util.TreeSet;

/**
 * The function names of a schema as they were when the snapshot was taken, so that a parsing
 * does not see the functions declared or removed meanwhile.
 */
public class OlapSchemaFunctionRepositorySnapshot {

    private final OlapSchemaFunctionRepository repository;
    /**
     * Case insensitive, so "Sum" and "SUM" are the same function.
     */
    private final Set<String> functionNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public OlapSchemaFunctionRepositorySnapshot(OlapSchemaFunctionRepository repository) {
        this.repository = repository;
        for (String name : repository.getAllFunctionNames()) {
            functionNames.add(name);
        }
    }

    public OlapSchemaFunctionRepository getRepository() {
        return repository;
    }

    public boolean containsFunction(String name) {
        return functionNames.contains(name);
    }

    public boolean containsPostFixedFunction(String name) {
        // Post-fixed functions are looked up in the live repository, not in the snapshot.
        return repository.containsPostFixedFunction(name);
    }
}
