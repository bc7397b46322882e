package rallemex.xmla.model.discover.bean;

import rallemex.dorvefen.olap.entity.member.OlapMemberRank;
import rallemex.xmla.model.discover.IXmlaMDSchemaMember;
import rallemex.xmla.model.types.XmlaMemberType;
import rallemex.xmla.model.types.XmlaTreeOp;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * One member row of the MDSCHEMA_MEMBERS rowset. Every field is final except properties.
 * RANK_COMPARATOR casts both arguments, so another IXmlaMDSchemaMember implementation throws
 * ClassCastException, and a null rank throws NullPointerException.
 */
public class XmlaMDSchemaMemberBean implements IXmlaMDSchemaMember {
    /**
     * Orders members as the engine does (by rank); members of other implementations are not
     * expected here.
     */
    public static final Comparator<IXmlaMDSchemaMember> RANK_COMPARATOR =
            (m1, m2) -> ((XmlaMDSchemaMemberBean) m1).rank.compareTo(((XmlaMDSchemaMemberBean) m2).rank);

    private final String catalogName;
    private final String cubeName;
    private final String dimensionUniqueName;
    private final String hierarchyUniqueName;
    private final String levelUniqueName;
    private final int levelNumber;
    private final String memberName;
    @Nullable
    private final String memberCaption;
    private final String memberUniqueName;
    private final int childrenCardinality;
    private final int parentLevel;
    @Nullable
    private final String parentUniqueName;
    @Nullable
    private final String memberKey;
    private final XmlaMemberType memberType;
    /**
     * Not final, so that clearProperties can drop it. After that call, getProperties returns null.
     */
    @Nullable
    private XmlaMDSchemaMemberProperties properties;
    /**
     * Read only by RANK_COMPARATOR. No getter exposes it.
     */
    private final OlapMemberRank rank;

    public XmlaMDSchemaMemberBean(String catalogName,
                                  String cubeName,
                                  String dimensionUniqueName,
                                  String hierarchyUniqueName,
                                  String levelUniqueName,
                                  int levelNumber,
                                  String memberName,
                                  @Nullable String memberCaption,
                                  String memberUniqueName,
                                  int childrenCardinality,
                                  int parentLevel,
                                  @Nullable String parentUniqueName,
                                  @Nullable String memberKey,
                                  XmlaMemberType memberType,
                                  @Nullable XmlaMDSchemaMemberProperties properties,
                                  OlapMemberRank rank) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.hierarchyUniqueName = hierarchyUniqueName;
        this.levelUniqueName = levelUniqueName;
        this.levelNumber = levelNumber;
        this.memberName = memberName;
        this.memberCaption = memberCaption;
        this.memberUniqueName = memberUniqueName;
        this.childrenCardinality = childrenCardinality;
        this.parentLevel = parentLevel;
        this.parentUniqueName = parentUniqueName;
        this.memberKey = memberKey;
        this.memberType = memberType;
        this.properties = properties;
        this.rank = rank;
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
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    @Override
    @Nullable
    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    @Override
    @Nullable
    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    @Override
    public int getLevelNumber() {
        return levelNumber;
    }

    @Override
    @Nullable
    public String getMemberName() {
        return memberName;
    }

    @Override
    @Nullable
    public String getMemberUniqueName() {
        return memberUniqueName;
    }

    @Override
    @Nullable
    public XmlaMemberType getMemberType() {
        return memberType;
    }

    @Override
    @Nullable
    public String getMemberCaption() {
        return memberCaption;
    }

    @Override
    public int getChildrenCardinality() {
        return childrenCardinality;
    }

    @Override
    public int getParentLevel() {
        return parentLevel;
    }

    @Override
    @Nullable
    public String getParentUniqueName() {
        return parentUniqueName;
    }

    @Override
    @Nullable
    public String getMemberKey() {
        return memberKey;
    }

    /**
     * Always null, whatever the constructor was given.
     */
    @Override
    @Nullable
    public XmlaTreeOp getTreeOp() {
        // only a restriction, never part of a row
        return null;
    }

    @Override
    @Nullable
    public XmlaMDSchemaMemberProperties getProperties() {
        return properties;
    }

    /**
     * Cannot be undone for this instance. Afterwards the member looks the same as one built with
     * null properties.
     */
    @Override
    public void clearProperties() {
        properties = null;
    }
}
