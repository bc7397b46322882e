package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaHChapterElement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_SCHEMA_ROWSETS schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_SCHEMA_ROWSETS", guid = "EEA0302B-7922-4992-8991-0E605D0E5593",
                     restrictionOrder = {"SchemaName"})
public interface IXmlaDiscoverSchemaRowSet extends IXmlaDiscover {
    // The one restriction, matching the single restrictionOrder entry.
    @XmlaAnDef(name = "SchemaName", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getSchemaName();

    @XmlaAnDef(name = "SchemaGuid", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 1)
    @Nullable
    String getSchemaGuid();

    // A nested rowset whose chapter names its two sub-columns, Name and Type, in that order. Each
    // list element supplies one nested row.
    @XmlaAnDef(name = "Restrictions", type = CdXmlaSchemaType.DBTYPE_HCHAPTER, pos = 2, chapter = {"Name", "Type"})
    @Nullable
    List<XmlaHChapterElement> getRestrictions();
}
