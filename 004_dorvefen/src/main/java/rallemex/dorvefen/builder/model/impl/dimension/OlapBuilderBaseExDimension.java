/*
 * Keeps a dimension's hierarchy definitions in one JAXB-bound list and runs every lookup, name
 * listing, reordering, add and remove against that same list. Hierarchies are read from XML
 * through the element reference to the base hierarchy type. An optional unknown-member name is
 * bound as an attribute and exposed through the property constant and its getter and setter.
 * Incremental loads are reported as changing this dimension in every case.
 */
package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("rawtypes")
public abstract class OlapBuilderBaseExDimension<T extends IOlapBuilderHierarchyDef> extends OlapBuilderBaseDimension<T>
{
    //---------------------------------------------------------------------
    // PROPERTIES
    //---------------------------------------------------------------------

    public static final CdProperty UNKNOWN_MEMBER_NAME = new CdReadWriteProperty(OlapBuilderBaseExDimension.class, "unknownMemberName");

    //---------------------------------------------------------------------
    // JAXB METADATA
    //---------------------------------------------------------------------

    @XmlElementRef(type = OlapBuilderBaseHierarchy.class)
    protected final List<T> hierarchies = new ArrayList<>();
    /**
     * Optional attribute: it stays null when the XML does not carry it, and the getter returns it
     * unchanged.
     */
    @XmlAttribute(required = false)
    private String unknownMemberName;

    //---------------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------------

    protected OlapBuilderBaseExDimension() {}

    protected OlapBuilderBaseExDimension(String name, String id)
    {
        super(name, id);
    }

    /**
     * Copies the given elements into this object's own list, so later changes to the caller's list
     * are not seen here.
     */
    protected OlapBuilderBaseExDimension(String name, String id, List<T> hierarchies)
    {
        this(name, id);
        this.hierarchies.addAll(hierarchies);
    }

    //---------------------------------------------------------------------
    // LOGIC
    //---------------------------------------------------------------------

    @Override
    protected void resetHierarchyUUIDs()
    {
        // reset all UUID of object
        if(hierarchies != null)
            for(T hierarchy: hierarchies)
                hierarchy.resetUUID();
    }

    @Override
    public List<T> getHierarchies()
    {
        // Returns the live list itself, so adding or removing through it changes this dimension
        // directly.
        return hierarchies;
    }

    @Override
    public List<String> getHierarchyNames()
    {
        // Hierarchies whose name is null or empty are skipped, so this list can be shorter than
        // getHierarchies and its positions need not line up with it.
        List<String> names = new ArrayList<>();
        for(T hierarchy: hierarchies)
        {
            String name = hierarchy.getName();
            if(CdStringUtils.isNotEmpty(name))
                names.add(name);
        }
        return names;
    }

    @Nullable
    @Override
    public IOlapBuilderHierarchyDef getHierarchy(String name)
    {
        // Case-sensitive exact match. When names repeat, the first hierarchy in list order wins,
        // and null comes back when none matches.
        for(T hierarchy : hierarchies)
            if(hierarchy.getName().equals(name))
                return hierarchy;
        return null;
    }

    @Override
    public boolean orderHierarchies(List<String> orderedNames)
    {
        // Reorders the shared list through the helper and passes on whatever boolean it returns.
        return OlapBuilderNamedDefinitionHelper.order(hierarchies, orderedNames);
    }

    @Override
    public boolean changesOnIncrementalLoad()
    {
        return true;
    }

    @Override
    public void addHierarchy(T hierarchy)
    {
        // Appends without checking for a repeated name or instance.
        hierarchies.add(hierarchy);
    }

    @Override
    public boolean removeHierarchy(T hierarchy)
    {
        // Removes only the first element equal to the argument and reports whether one was found.
        return this.hierarchies.remove(hierarchy);
    }

    //---------------------------------------------------------------------
    // BUILDER GETTERS/SETTERS
    //---------------------------------------------------------------------

    @Override
    public String getUnknownMemberName()
    {
        return unknownMemberName;
    }

    public void setUnknownMemberName(String unknownMemberName)
    {
        this.unknownMemberName = unknownMemberName;
    }
}
