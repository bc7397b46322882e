package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.discover.IXmlaMDSchemaFunction;
import rallemex.xmla.model.types.XmlaFunctionOrigin;

import org.jetbrains.annotations.Nullable;

/**
 * One function row of the MDSCHEMA_FUNCTIONS rowset. Every field is final and is set once by the
 * constructor.
 */
public class XmlaMDSchemaFunctionBean implements IXmlaMDSchemaFunction {
    private final String functionName;
    private final String description;
    private final String parameterList;
    /**
     * The return type is kept as the enum but exposed only as its numeric value.
     */
    private final CdXmlaSchemaType returnType;
    private final XmlaFunctionOrigin origin;
    private final String interfaceName;
    private final String libraryName;
    private final String caption;

    public XmlaMDSchemaFunctionBean(String functionName,
                                    String description,
                                    String parameterList,
                                    CdXmlaSchemaType returnType,
                                    XmlaFunctionOrigin origin,
                                    String interfaceName,
                                    String libraryName,
                                    String caption) {
        this.functionName = functionName;
        this.description = description;
        this.parameterList = parameterList;
        this.returnType = returnType;
        this.origin = origin;
        this.interfaceName = interfaceName;
        this.libraryName = libraryName;
        this.caption = caption;
    }

    @Override
    @Nullable
    public String getFunctionName() {
        return functionName;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    @Nullable
    public String getParameterList() {
        return parameterList;
    }

    /**
     * Returns the number from getValue(), not the enum. A null returnType is accepted by the
     * constructor but throws NullPointerException here.
     */
    @Override
    public int getReturnType() {
        return returnType.getValue();
    }

    @Override
    @Nullable
    public XmlaFunctionOrigin getOrigin() {
        return origin;
    }

    @Override
    @Nullable
    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    @Nullable
    public String getLibraryName() {
        return libraryName;
    }

    @Override
    @Nullable
    public String getCaption() {
        return caption;
    }
}
