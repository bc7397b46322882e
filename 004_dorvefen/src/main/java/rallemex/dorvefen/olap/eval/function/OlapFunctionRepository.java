package rallemex.dorvefen.olap.eval.function;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapAncestorFunction;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapCurrentMemberFunction;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapDefaultMemberFunction;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapParentFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapCountFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapLinRegPointFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapLinRegR2Function;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapLinRegSlopeFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapMaxFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapMedianFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapMinFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapRankFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapStDevFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapStDevPFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapStrToValueFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapSumFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapUserStatisticalFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapUserStatisticalTwoExprFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapAddCalculatedMembersFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapAllMembersFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapAncestorsFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapBottomCountFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapBottomPercentFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapBottomSumFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapChildrenFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapCrossJoinFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapDescendantsFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapDrilldownLevelFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapDrilldownMemberBottomFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapDrilldownMemberFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapDrilldownMemberTopFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapExceptFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapExpandFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapExtractFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapFilterFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapGenerateFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapGetFilterInfoFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapHierarchizeFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapMembersFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapMtdFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapNonEmptyFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapOrderFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapQtdFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapTopCountFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapTopPercentFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapTopSumFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapVisualTotalsFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapWtdFunction;
import rallemex.dorvefen.olap.eval.function.mdx.set.OlapYtdFunction;
import rallemex.dorvefen.plugin.function.OlapPluginOneExprStatFunctions;
import rallemex.dorvefen.plugin.function.OlapPluginTwoExprStatFunctions;

import rallemex.dorvefen.olap.eval.function.mdx.common.OlapIifFunction;
import rallemex.dorvefen.olap.eval.operator.OlapCaseFunction;
import rallemex.dorvefen.olap.eval.operator.OlapOperatorFunction;
import rallemex.dorvefen.olap.eval.operator.OlapRangeOperatorFunction;
import rallemex.dorvefen.olap.eval.operator.OlapSetConstructorFunction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The MDX functions known by name (case-insensitive): the built-in ones and those registered by
 * plugins. reset() drops the plugin ones.
 */
public class OlapFunctionRepository {
    /**
     * Kept so that reset rebuilds the same starting set.
     */
    private final boolean builtins;
    /**
     * Keyed by the lower-cased name. The LinkedHashMap keeps registration order for
     * getAllFunctionNames and getAllFunctions.
     */
    private final Map<String, OlapFunction> functions = new LinkedHashMap<>();
    /**
     * Keys of functions registered as not callable with the method notation, whatever their own
     * isPostFixed says.
     */
    private final Set<String> notPostFixed = new HashSet<>();

    public OlapFunctionRepository() {
        this(true);
    }

    /**
     * @param builtins whether the built-in functions are registered
     */
    public OlapFunctionRepository(boolean builtins) {
        this.builtins = builtins;
        // Fills the built-ins at construction, the same way a later reset does.
        reset();
    }

    /**
     * Back to the built-in functions only.
     */
    public synchronized void reset() {
        // Plugin functions and their notation marks are dropped together.
        functions.clear();
        notPostFixed.clear();
        if (builtins) {
            // Registered without setUserDefined, so these count as MDX library functions rather
            // than plugin ones.
            registerBuiltins();
        }
    }

    private void registerBuiltins() {
        register(new OlapSumFunction());
        register(new OlapMinFunction());
        register(new OlapMaxFunction());
        register(new OlapMedianFunction());
        register(new OlapStDevFunction(OlapStDevFunction.NAME));
        // Two instances, one per name, so each name can be looked up.
        register(new OlapStDevFunction(OlapStDevFunction.NAME2));
        register(new OlapStDevPFunction(OlapStDevPFunction.NAME));
        register(new OlapStDevPFunction(OlapStDevPFunction.NAME2));
        register(new OlapLinRegR2Function());
        register(new OlapLinRegSlopeFunction());
        register(new OlapLinRegPointFunction());
        register(new OlapRankFunction());
        register(new OlapStrToValueFunction());
        register(new OlapCountFunction());
        register(new OlapAddCalculatedMembersFunction());
        register(new OlapAllMembersFunction());
        register(new OlapAncestorsFunction());
        register(new OlapBottomCountFunction());
        register(new OlapBottomPercentFunction());
        register(new OlapBottomSumFunction());
        register(new OlapChildrenFunction());
        register(new OlapCrossJoinFunction());
        register(new OlapDescendantsFunction());
        register(new OlapDrilldownLevelFunction());
        register(new OlapDrilldownMemberFunction());
        register(new OlapDrilldownMemberTopFunction());
        register(new OlapDrilldownMemberBottomFunction());
        register(new OlapExceptFunction());
        register(new OlapExpandFunction());
        register(new OlapExtractFunction());
        register(new OlapFilterFunction());
        register(new OlapGenerateFunction());
        register(new OlapGetFilterInfoFunction());
        register(new OlapHierarchizeFunction());
        register(new OlapMembersFunction());
        register(new OlapNonEmptyFunction());
        register(new OlapOrderFunction());
        register(new OlapTopCountFunction());
        register(new OlapTopPercentFunction());
        register(new OlapTopSumFunction());
        register(new OlapVisualTotalsFunction());
        register(new OlapYtdFunction());
        register(new OlapQtdFunction());
        register(new OlapMtdFunction());
        register(new OlapWtdFunction());
        register(new OlapParentFunction());
        register(new OlapAncestorFunction());
        register(new OlapCurrentMemberFunction());
        register(new OlapDefaultMemberFunction());
        register(new OlapIifFunction());
        // the operators, {...} sets and CASE are compiled as calls of functions named by their text
        for (OlapFunction operator : OlapOperatorFunction.createAll()) {
            register(operator);
        }
        register(new OlapRangeOperatorFunction());
        register(new OlapSetConstructorFunction());
        register(new OlapCaseFunction());
    }

    private void register(OlapFunction function) {
        // A later function with the same key replaces the earlier one without error, and keeps the
        // earlier one's place in the order.
        functions.put(key(function.getName()), function);
    }

    private static String key(String name) {
        // Locale.ENGLISH keeps the key independent of the default locale; under a Turkish locale,
        // for example, 'I' would not lower-case to 'i'.
        return name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @param overwriteExisting when false, a name already known is an error
     * @param postFixed         whether the function may also be called as arg0.Name(...)
     */
    public synchronized void registerStandardFunction(OlapFunction function, boolean overwriteExisting, boolean postFixed) throws OlapConfigurationException {
        String key = key(function.getName());
        // Case-insensitive check: registering SUM clashes with the built-in Sum.
        if (!overwriteExisting && functions.containsKey(key)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.REP_FUNCTION_ALREADY_IN_REPOSITORY, function.getName());
        }
        // Overwriting a built-in keeps its slot in the name lists, but lookups now return the new
        // function.
        functions.put(key, function);
        // Every function registered here counts as a plugin function, even one replacing a
        // built-in.
        function.setUserDefined();
        if (postFixed) {
            // Registering with postFixed true clears a mark left by an earlier registration of the
            // same name.
            notPostFixed.remove(key);
        } else {
            notPostFixed.add(key);
        }
    }

    public OlapFunction registerOlapStatUserFunction(String name, OlapPluginOneExprStatFunctions function, boolean overwriteExisting, String description) throws OlapConfigurationException {
        OlapFunction olapFunction = new OlapUserStatisticalFunction(name, function, description);
        // Statistical plugin functions are always callable with the method notation.
        registerStandardFunction(olapFunction, overwriteExisting, true);
        return olapFunction;
    }

    public OlapFunction registerOlapStatUserFunction(String name, OlapPluginTwoExprStatFunctions function, boolean overwriteExisting, String description) throws OlapConfigurationException {
        OlapFunction olapFunction = new OlapUserStatisticalTwoExprFunction(name, function, description);
        registerStandardFunction(olapFunction, overwriteExisting, true);
        return olapFunction;
    }

    public synchronized boolean containsFunction(String name) {
        return functions.containsKey(key(name));
    }

    public synchronized boolean containsPostFixedFunction(String name) {
        String key = key(name);
        OlapFunction function = functions.get(key);
        // Both the function and its registration must allow the method notation.
        return function != null && function.isPostFixed() && !notPostFixed.contains(key);
    }

    @Nullable
    public synchronized OlapFunction lookupFunction(String name) {
        // Null when the name is unknown.
        return functions.get(key(name));
    }

    public synchronized List<String> getAllFunctionNames() {
        List<String> names = new ArrayList<>();
        for (OlapFunction function : functions.values()) {
            // Gives the names as the functions spell them, not the lower-cased keys.
            names.add(function.getName());
        }
        return names;
    }

    public synchronized Collection<OlapFunction> getAllFunctions() {
        // A copy, so callers can iterate over it while registrations go on.
        return new ArrayList<>(functions.values());
    }
}
