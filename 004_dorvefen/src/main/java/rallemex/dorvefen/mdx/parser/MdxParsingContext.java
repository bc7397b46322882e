package rallemex.dorvefen.mdx.parser;

import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepositorySnapshot;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * What the parser needs to know beyond the text: the engine properties, the known functions (to
 * tell x.Name property calls from identifier parts) and the functions declared by the script
 * being parsed.
 */
public class MdxParsingContext {
    private final OlapProperties properties;
    private final OlapFunctionRepository functionRepository;
    private final OlapSchemaFunctionRepositorySnapshot schemaFunctions;
    private final Set<String> declaredFunctions;
    @Nullable
    private final OlapIntrinsicMemberPropertyManager memberPropertyManager;
    private final boolean standalone;
    private final boolean acceptEmptyDelimitedIdentifier;

    /**
     * Context of a script: declaredFunctions is read live (names declared by the script so far).
     */
    public MdxParsingContext(OlapProperties properties, OlapFunctionRepository functionRepository,
                             OlapSchemaFunctionRepositorySnapshot schemaFunctions, Set<String> declaredFunctions) {
        this.properties = properties;
        this.functionRepository = functionRepository;
        this.schemaFunctions = schemaFunctions;
        // The caller's set is kept by reference, not copied, so names added while parsing show up
        // in later lookups. It must accept add() for script contexts.
        this.declaredFunctions = declaredFunctions;
        this.memberPropertyManager = null;
        this.standalone = false;
        this.acceptEmptyDelimitedIdentifier = false;
    }

    /**
     * Context of a text parsed on its own (e.g. one identifier), outside any script.
     *
     * @param acceptEmptyDelimitedIdentifier whether [] is read as an empty name instead of an error
     */
    public MdxParsingContext(OlapProperties properties, OlapFunctionRepository functionRepository,
                             OlapSchemaFunctionRepositorySnapshot schemaFunctions, OlapIntrinsicMemberPropertyManager memberPropertyManager,
                             boolean standalone, boolean acceptEmptyDelimitedIdentifier) {
        this.properties = properties;
        this.functionRepository = functionRepository;
        this.schemaFunctions = schemaFunctions;
        // Nothing is declared outside a script, so isDeclaredFunction is always false here.
        this.declaredFunctions = Collections.emptySet();
        this.memberPropertyManager = memberPropertyManager;
        this.standalone = standalone;
        this.acceptEmptyDelimitedIdentifier = acceptEmptyDelimitedIdentifier;
    }

    public OlapProperties getProperties() {
        return properties;
    }

    public OlapFunctionRepository getFunctionRepository() {
        return functionRepository;
    }

    public OlapSchemaFunctionRepositorySnapshot getSchemaFunctions() {
        return schemaFunctions;
    }

    public boolean isIntrinsicMemberProperty(String name) {
        // A script context has no manager, so no name counts as an intrinsic property there.
        return memberPropertyManager != null && memberPropertyManager.isIntrinsicProperty(name);
    }

    /**
     * A function known by this name: built-in, declared in the schema or in the script.
     */
    public boolean isFunction(String name) {
        return functionRepository.containsFunction(name)
                || schemaFunctions.containsFunction(name)
                || isDeclaredFunction(name);
    }

    /**
     * A function that may be written after a dot: x.Name or x.Name(args).
     */
    public boolean isPostFixedFunction(String name) {
        // Functions declared by the script are never treated as postfix; only built-in and schema
        // functions are checked.
        return functionRepository.containsPostFixedFunction(name)
                || schemaFunctions.containsPostFixedFunction(name);
    }

    public boolean isDeclaredFunction(String name) {
        // This is a linear scan with equalsIgnoreCase, so a lookup matches whatever the case of
        // the name given.
        for (String declared : declaredFunctions) {
            if (declared.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records a function declared by the script being parsed (WITH/CREATE FUNCTION).
     */
    public void addDeclaredFunction(String name) {
        // Standalone contexts record nothing, so a text parsed on its own never adds to its empty
        // set. Names are stored lower-cased with Locale.ENGLISH so the result does not depend on
        // the default locale.
        if (!standalone) {
            declaredFunctions.add(name.toLowerCase(Locale.ENGLISH));
        }
    }
}
