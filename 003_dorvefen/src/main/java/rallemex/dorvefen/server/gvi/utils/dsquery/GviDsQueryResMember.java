/*
 * Models a member known only by one string: name, caption, unique name and toString all return it.
 * Its hierarchy and level are the shared missing placeholders. It has no parent, key, property
 * values, drilldown children or ancestors. It also acts as a one-member tuple, with a member count
 * of 1 and getMember(0) returning itself, so it can appear where a tuple is expected.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.entity.result.model.IResHierarchy;
import rallemex.dorvefen.olap.entity.result.model.IResLevel;
import rallemex.dorvefen.olap.entity.result.model.IResMember;
import rallemex.dorvefen.olap.entity.result.model.IResMemberKey;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GviDsQueryResMember implements IResMember {
    private final String name;
    private final boolean uniqueNameCS;

    public GviDsQueryResMember(String name, boolean uniqueNameCS) {
        this.name = name;
        this.uniqueNameCS = uniqueNameCS;
    }

    public boolean isMember() {
        return true;
    }

    @Override
    public IResHierarchy getHierarchy() {
        return GviDsQueryMissingHierarchy.INSTANCE;
    }

    @Override
    public IResLevel getLevel() {
        return GviDsQueryMissingLevel.INSTANCE;
    }

    @Nullable
    @Override
    public IResMember getParent() {
        return null;
    }

    @Override
    public IResMemberKey getKey() {
        // Returns null, so GviDsQueryResTuple.toString prints this member's key as "null" inside
        // angle brackets.
        return null;
    }

    @Override
    public String getCaption(Locale locale, OlapNameContext nameContext) {
        return this.name;
    }

    @Override
    public String getName(OlapNameContext nameContext) {
        return this.name;
    }

    @Override
    public String getUniqueName(OlapNameContext nameContext) {
        return this.name;
    }

    public String getNameX() {
        return this.name;
    }

    /**
     * The X-suffixed accessors return the name only for the member itself. The level, hierarchy,
     * dimension and unique-name variants return the empty string, unlike getUniqueName, which
     * returns the name.
     */
    public String getLevelNameX() {
        return "";
    }

    public String getHierarchyNameX() {
        return "";
    }

    public String getDimensionNameX() {
        return "";
    }

    public String getUniqueNameX() {
        return "";
    }

    @Override
    public int getChildrenCountForDrilldown(
        OlapCalculatedMemberManager calcMemberManager,
        @Nullable OlapMemberFilter filter
    ) {
        // Reports no children for any filter, so drilldown finds nothing below this member.
        return 0;
    }

    @Nullable
    @Override
    public OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
        return null;
    }

    @Nullable
    public OlapScalarEntity getPropertyValue(@Nullable OlapMemberFilter memberFilter, String name) {
        return null;
    }

    @Override
    public OlapScalarEntity getPropertyValue(String name) {
        return null;
    }

    @Override
    public boolean isAncestor(IResMember member) {
        return false;
    }

    @Override
    public int getMemberCount() {
        return 1;
    }

    @Override
    public IResMember getMember(int pos) {
        // Any position other than 0 is a caller error, since the member counts as a tuple of
        // exactly one. For example, getMember(1) throws CdProgrammingException with the position
        // and the member's name in the message.
        if (pos != 0) {
            throw new CdProgrammingException("Inconsistent getMember(" + pos + ") usage '" + this + "'");
        }

        return this;
    }


    @Override
    public String toString() {
        return this.name;
    }
}
