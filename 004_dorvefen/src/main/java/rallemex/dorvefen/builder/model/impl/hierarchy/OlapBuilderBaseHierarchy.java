package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderHierarchyValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Name, folder, default flag and default member of a hierarchy definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseHierarchy implements IOlapBuilderHierarchyDef {
    /**
     * These are not final: assigning them changes the names every hierarchy reports for an All
     * level or member left unnamed.
     */
    public static String DEFAULT_ALL_LEVEL_NAME = "(All)";
    public static String DEFAULT_ALL_MEMBER_NAME = "All";
    public static final String VERY_DEFAULT_LEVEL_PATTERN_NAME = "Level ";

    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "name");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "description");
    public static final CdProperty FOLDER_NAME = new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "folderName");
    public static final CdProperty DEFAULT_MEMBER_NAME = new CdReadWriteProperty(OlapBuilderBaseHierarchy.class, "defaultMemberName");

    @XmlAttribute(name = "uuid", required = true)
    private String uuid = java.util.UUID.randomUUID().toString();
    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute(name = "folder")
    @Nullable
    private String folderName;
    @XmlAttribute
    @Nullable
    private String description;
    @XmlAttribute(name = "isDefault", required = true)
    private boolean isDefault;
    @XmlAttribute(name = "defaultMember")
    @Nullable
    private String defaultMemberName;

    @XmlTransient
    private int tupleDimensionalityIndex = -1;

    protected OlapBuilderBaseHierarchy() {
    }

    protected OlapBuilderBaseHierarchy(@Nullable String folderName, String name, boolean isDefault, @Nullable String defaultMemberName) {
        this.folderName = folderName;
        this.name = name;
        this.isDefault = isDefault;
        this.defaultMemberName = defaultMemberName;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void resetUUID() {
        // Gives a copy its own identity.
        uuid = java.util.UUID.randomUUID().toString();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(@Nullable String folderName) {
        this.folderName = folderName;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    @Nullable
    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setDefaultMemberName(@Nullable String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public int getTupleDimensionalityIndex() {
        return tupleDimensionalityIndex;
    }

    public void setTupleDimensionalityIndex(int tupleDimensionalityIndex) {
        this.tupleDimensionalityIndex = tupleDimensionalityIndex;
    }

    @Override
    public boolean isParentChild() {
        return false;
    }

    @Override
    public boolean isAttributeHierarchy() {
        return false;
    }

    @Nullable
    public OlapBuilderExcelTimeLineSupport getExcelTimeLineSupport() {
        return null;
    }

    /**
     * False goes with createEmptyLevel throwing; a subclass returning true must override both.
     */
    public boolean withCreateLevel() {
        return false;
    }

    public IOlapBuilderBaseHierarchyLevelDef createEmptyLevel() {
        throw new IllegalStateException("hierarchy [" + name + "] has no user defined level");
    }

    public void moveLevelUp(IOlapBuilderBaseHierarchyLevelDef level) {
        // Up means toward index 0.
        moveLevel(level, -1);
    }

    public void moveLevelDown(IOlapBuilderBaseHierarchyLevelDef level) {
        moveLevel(level, 1);
    }

    private void moveLevel(IOlapBuilderBaseHierarchyLevelDef level, int offset) {
        List<IOlapBuilderHierarchyLevelDef> levels = getLevels();
        int pos = levels.indexOf(level);
        // Swaps the level with its neighbour inside the list getLevels returns, so that list must
        // be the live, modifiable one. An unknown level, or a move past either end, changes
        // nothing. For example, [A, B, C] with B moved up gives [B, A, C], while moving A up
        // leaves the list unchanged.
        if (pos != -1 && pos + offset >= 0 && pos + offset < levels.size()) {
            Collections.swap(levels, pos, pos + offset);
        }
    }

    /**
     * Nothing to resolve at this level; subclasses override it.
     */
    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
    }

    @Override
    public OlapBuilderHierarchyValidator getValidator() {
        return new OlapBuilderHierarchyValidator();
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
