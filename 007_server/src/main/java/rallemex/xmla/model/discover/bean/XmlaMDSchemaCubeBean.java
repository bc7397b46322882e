package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaCube;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaCubeType;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * One cube row of the MDSCHEMA_CUBES rowset. Every field is final and set only by the constructor,
 * so an instance never changes after it is built.
 */
public class XmlaMDSchemaCubeBean implements IXmlaMDSchemaCube {
    private final String catalogName;
    private final String cubeName;
    private final XmlaCubeType cubeType;
    @Nullable
    private final String cubeCaption;
    @Nullable
    private final String description;
    private final boolean drillthroughEnabled;
    private final boolean linkable;
    private final boolean writeEnabled;
    private final boolean sqlEnabled;
    private final XmlaCubeSource cubeSource;
    /**
     * This one value serves as both the schema update time and the data update time. Setting it
     * sets both, and null makes both getters return null.
     */
    @Nullable
    private final Date lastDataUpdate;

    /**
     * Nothing is checked or copied here. The Date is kept and returned as the same object, so
     * callers should not change it after passing it in.
     */
    public XmlaMDSchemaCubeBean(String catalogName,
                                String cubeName,
                                XmlaCubeType cubeType,
                                @Nullable String cubeCaption,
                                @Nullable String description,
                                boolean drillthroughEnabled,
                                boolean linkable,
                                boolean writeEnabled,
                                boolean sqlEnabled,
                                XmlaCubeSource cubeSource,
                                @Nullable Date lastDataUpdate) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.cubeType = cubeType;
        this.cubeCaption = cubeCaption;
        this.description = description;
        this.drillthroughEnabled = drillthroughEnabled;
        this.linkable = linkable;
        this.writeEnabled = writeEnabled;
        this.sqlEnabled = sqlEnabled;
        this.cubeSource = cubeSource;
        this.lastDataUpdate = lastDataUpdate;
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
    public XmlaCubeType getCubeType() {
        return cubeType;
    }

    @Override
    @Nullable
    public Date getLastSchemaUpdate() {
        // the schema of a cube changes with its data (reload)
        return lastDataUpdate;
    }

    /**
     * Always the same object as getLastSchemaUpdate, since both read the single lastDataUpdate
     * field.
     */
    @Override
    @Nullable
    public Date getLastDataUpdate() {
        return lastDataUpdate;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isDrillthroughEnabled() {
        return drillthroughEnabled;
    }

    @Override
    public boolean isLinkable() {
        return linkable;
    }

    @Override
    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    @Override
    public boolean isSqlEnabled() {
        return sqlEnabled;
    }

    @Override
    @Nullable
    public String getCubeCaption() {
        return cubeCaption;
    }

    @Override
    @Nullable
    public XmlaCubeSource getCubeSource() {
        return cubeSource;
    }
}
