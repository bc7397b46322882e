package rallemex.dorvefen.mdx.parser.ast.expression.annotation;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;

/**
 * Annotation that sets an engine property for the statement it precedes.
 */
public class MdxPropAnnotation extends MdxAnnotation {
    private final OlapProperty property;

    public MdxPropAnnotation(CdMdxToken token, OlapProperty property) {
        // The type is always Prop here; the property applies only to the statement this annotation
        // precedes.
        super(token, MdxAnnotationType.Prop);
        this.property = property;
    }

    public OlapProperty getProperty() {
        return property;
    }
}
