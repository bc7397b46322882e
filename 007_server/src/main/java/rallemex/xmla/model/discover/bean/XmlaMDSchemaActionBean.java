package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaAction;
import rallemex.xmla.model.types.XmlaActionInvocation;
import rallemex.xmla.model.types.XmlaActionType;
import rallemex.xmla.model.types.XmlaCoordinateType;
import rallemex.xmla.model.types.XmlaCubeSource;

import org.jetbrains.annotations.Nullable;

public class XmlaMDSchemaActionBean implements IXmlaMDSchemaAction {
    private final String catalogName;
    private final String cubeName;
    private final String actionName;
    private final XmlaActionType actionType;
    private final String coordinate;
    private final XmlaCoordinateType coordinateType;
    private final String actionCaption;
    @Nullable
    private final String description;
    private final String content;
    private final String application;
    private final XmlaActionInvocation invocation;
    @Nullable
    private final XmlaCubeSource cubeSource;

    /**
     * There are twelve positional arguments, seven of them Strings, so a swapped pair still
     * compiles. Keep the order the same as the field order.
     */
    public XmlaMDSchemaActionBean(String catalogName,
                                  String cubeName,
                                  String actionName,
                                  XmlaActionType actionType,
                                  String coordinate,
                                  XmlaCoordinateType coordinateType,
                                  String actionCaption,
                                  @Nullable String description,
                                  String content,
                                  String application,
                                  XmlaActionInvocation invocation,
                                  @Nullable XmlaCubeSource cubeSource) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.actionName = actionName;
        this.actionType = actionType;
        this.coordinate = coordinate;
        this.coordinateType = coordinateType;
        this.actionCaption = actionCaption;
        // description and cubeSource are the only arguments declared @Nullable; this one and
        // cubeSource below may be null.
        this.description = description;
        this.content = content;
        this.application = application;
        this.invocation = invocation;
        this.cubeSource = cubeSource;
    }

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
    public String getActionName() {
        return actionName;
    }

    @Override
    @Nullable
    public XmlaActionType getActionType() {
        return actionType;
    }

    @Override
    @Nullable
    public String getCoordinate() {
        return coordinate;
    }

    @Override
    @Nullable
    public XmlaCoordinateType getCoordinateType() {
        return coordinateType;
    }

    @Override
    @Nullable
    public String getActionCaption() {
        return actionCaption;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    @Nullable
    public String getContent() {
        return content;
    }

    @Override
    @Nullable
    public String getApplication() {
        return application;
    }

    @Override
    @Nullable
    public XmlaActionInvocation getInvocation() {
        return invocation;
    }

    @Override
    @Nullable
    public XmlaCubeSource getCubeSource() {
        return cubeSource;
    }
}
