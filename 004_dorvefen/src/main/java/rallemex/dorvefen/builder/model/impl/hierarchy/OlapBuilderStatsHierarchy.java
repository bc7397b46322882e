/*
 * Describes a hierarchy with no data columns of its own, serialized as emptyHierarchy. It exposes
 * one synthetic level, has no All level and no fact indexing columns, and ignores level reordering
 * and level moves. The builder it creates receives the default member name directly.
 */
package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.collection.CdSingleItemList;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.builders.hierarchy.OlapBuilderStatsHierarchyBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderHierarchyValidator;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "emptyHierarchy")
public class OlapBuilderStatsHierarchy extends OlapBuilderBaseHierarchy {

    //----------------------------------------------
    // Constructors
    //----------------------------------------------

    private OlapBuilderStatsHierarchy() {
        // A private no-argument constructor for reflective creation, for example by JAXB. It
        // passes null names and not default.
        this(null, null, null, false);
    }

    public OlapBuilderStatsHierarchy(
            String folderName, String hierarchyName,
            String defaultMemberName,
            boolean isDefault) {
        // The base constructor takes isDefault before defaultMemberName, the reverse of this
        // constructor's parameter order.
        super(folderName, hierarchyName, isDefault, defaultMemberName);
    }

    //----------------------------------------------
    // Methods
    //----------------------------------------------

    @Override
    public List<IOlapBuilderHierarchyLevelDef> getLevels() {
        // A new one-level list is built on every call, and the level has a null column. For
        // example, a hierarchy named "Stats" yields a level named "L-Stats".
        return new CdSingleItemList<IOlapBuilderHierarchyLevelDef>(
                new OlapBuilderHierarchyLevel(getSingleLevelName(), null));
    }

    private String getSingleLevelName() {
        return "L-" + getName();
    }

    @Override
    public IOlapBuilderDimensionListener createBuilder(
            OlapBuilderContext context,
            OlapDimension dimension) {
        return new OlapBuilderStatsHierarchyBuilder(
                context, dimension, getDefaultMemberName(), this);
    }

    @Override
    public OlapBuilderHierarchyValidator getValidator() {
        // Returns the shared NOP2 validator instead of creating a new one.
        return OlapBuilderHierarchyValidator.NOP2;
    }

    //----------------------------------------------
    // (_) All
    //----------------------------------------------

    @Override
    public boolean hasAll() {
        // There is never an All level, so both All names below are null.
        return false;
    }

    @Nullable
    @Override
    public String getAllLevelName() {
        return null;
    }

    @Nullable
    @Override
    public String getAllMemberName() {
        return null;
    }

    @Override
    public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        // No columns are used to index facts.
        return Collections.emptyList();
    }

    @Override
    public boolean mightBeIndexingByOneLevel() {
        return true;
    }

    @Override
    public boolean orderLevels(List<String> orderedNames) {
        return false;
    }

    @Override
    public boolean aggrFactOnAncestor() {
        // Always true for this hierarchy type.
        return true;
    }

    /**
     * Does nothing, because the single level is synthesized on each getLevels call and there is
     * nothing to move.
     */
    @Override
    public void moveLevelUp(IOlapBuilderBaseHierarchyLevelDef level) {
    }

    @Override
    public void moveLevelDown(IOlapBuilderBaseHierarchyLevelDef level) {
    }
}
