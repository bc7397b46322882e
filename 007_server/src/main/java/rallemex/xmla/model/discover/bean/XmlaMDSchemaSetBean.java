package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaSet;
import rallemex.xmla.model.types.XmlaSetEvaluationContext;
import rallemex.xmla.model.types.XmlaSetScope;

import org.jetbrains.annotations.Nullable;

/**
 * One set of a cube or catalog as returned by Discover. All fields are final and assigned once in
 * the constructor, so an instance is never changed after it is built.
 */
public class XmlaMDSchemaSetBean implements IXmlaMDSchemaSet {
    private final String catalogName;
    @Nullable
    private final String cubeName;
    private final String setName;
    private final XmlaSetScope scope;
    @Nullable
    private final String description;
    private final String expression;
    private final String dimensions;
    @Nullable
    private final String setCaption;
    @Nullable
    private final String setDisplayFolder;
    private final XmlaSetEvaluationContext setEvaluationContext;

    /**
     * cubeName, description, setCaption and setDisplayFolder may be null. The other arguments are
     * stored as passed, with no null or empty check.
     */
    public XmlaMDSchemaSetBean(String catalogName,
                               @Nullable String cubeName,
                               String setName,
                               XmlaSetScope scope,
                               @Nullable String description,
                               String expression,
                               String dimensions,
                               @Nullable String setCaption,
                               @Nullable String setDisplayFolder,
                               XmlaSetEvaluationContext setEvaluationContext) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.setName = setName;
        this.scope = scope;
        this.description = description;
        this.expression = expression;
        this.dimensions = dimensions;
        this.setCaption = setCaption;
        this.setDisplayFolder = setDisplayFolder;
        this.setEvaluationContext = setEvaluationContext;
    }

    /**
     * Each getter returns the stored value unchanged.
     */
    @Override
    @Nullable
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    @Override
    @Nullable
    public String getSetName() {
        return setName;
    }

    @Override
    @Nullable
    public XmlaSetScope getScope() {
        return scope;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    @Nullable
    public String getExpression() {
        return expression;
    }

    @Override
    @Nullable
    public String getDimensions() {
        return dimensions;
    }

    @Override
    @Nullable
    public String getSetCaption() {
        return setCaption;
    }

    @Override
    @Nullable
    public String getSetDisplayFolder() {
        return setDisplayFolder;
    }

    @Override
    @Nullable
    public XmlaSetEvaluationContext getSetEvaluationContext() {
        return setEvaluationContext;
    }
}
