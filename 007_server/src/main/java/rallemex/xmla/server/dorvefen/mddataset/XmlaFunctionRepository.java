/*
 * Builds XMLA schema function descriptions from every function in the engine's function repository
 * once, at construction, and keeps them in a set for discovery requests.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.xmla.model.discover.IXmlaMDSchemaFunction;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaFunctionBean;
import rallemex.xmla.model.types.XmlaFunctionOrigin;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class XmlaFunctionRepository {
    /**
     * Whether duplicate entries collapse depends on the equality defined by the bean class.
     */
    private final Set<IXmlaMDSchemaFunction> functions = new HashSet<>();

    public XmlaFunctionRepository(OlapFunctionRepository dorveFenRepository) {
        for (OlapFunction function : dorveFenRepository.getAllFunctions()) {
            functions.add(createXmlaSchemaFunction(function));
        }
    }

    /**
     * Returns the internal set itself, so callers see later changes and could modify it.
     */
    public Collection<IXmlaMDSchemaFunction> getAllFunctions() {
        return functions;
    }

    /**
     * Every function is reported with the variant return type. The origin is user-defined or MDX
     * depending on the engine flag, and the function name is passed both as the first and as the
     * last bean argument.
     */
    private static IXmlaMDSchemaFunction createXmlaSchemaFunction(OlapFunction dorveFenFunction) {
        return new XmlaMDSchemaFunctionBean(
                dorveFenFunction.getName(),
                dorveFenFunction.getDescription(),
                dorveFenFunction.getParametersDescription(),
                CdXmlaSchemaType.DBTYPE_VARIANT,
                dorveFenFunction.isUserDefined() ? XmlaFunctionOrigin.USER_DEFINED_FUNCTION : XmlaFunctionOrigin.MDX_FUNCTION,
                dorveFenFunction.getMdxGroupName(),
                dorveFenFunction.getLibraryName(),
                dorveFenFunction.getName()
        );
    }
}
