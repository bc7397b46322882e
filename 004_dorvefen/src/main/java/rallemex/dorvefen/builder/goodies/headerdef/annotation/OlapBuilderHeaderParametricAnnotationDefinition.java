/*
 * Base for header annotations that take a parenthesised parameter list. getValue extracts that
 * text, and subclasses turn it into a T.
 */
package rallemex.dorvefen.builder.goodies.headerdef.annotation;

import org.apache.commons.lang.StringUtils;

public abstract class OlapBuilderHeaderParametricAnnotationDefinition<T>
        extends OlapBuilderCommonHeaderAnnotationDefinition {

    String PARAMETERS_OPEN_BRACE = "(";
    String PARAMETERS_CLOSE_BRACE = ")";

    protected OlapBuilderHeaderParametricAnnotationDefinition(String annotationName) {
        super(annotationName);
    }

    public abstract T parseEntity(String name, String parameters);

    /**
     * With annotation name X, "X(a,b)" gives "a,b". If the braces are missing, substringBetween
     * returns null. A definition that is not this annotation gives an empty string.
     */
    protected String getValue(String definition) {
        if(isAnnotation(definition)){
            String parametersBracedToken = StringUtils.substringAfter(definition, getAnnotationName());
            return StringUtils.substringBetween(parametersBracedToken, PARAMETERS_OPEN_BRACE, PARAMETERS_CLOSE_BRACE);
        }
        return StringUtils.EMPTY;
    }
}
