package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the DISCOVER_KEYWORDS schema rowset.
 */
@XmlaAnDiscoverType(name = "DISCOVER_KEYWORDS", guid = "1426C443-4CDD-4A40-8F45-572FAB9BBAA1",
                     restrictionOrder = {"Keyword"})
public interface IXmlaDiscoverKeyword extends IXmlaDiscover {
    // This is the only column and the only restriction. Its mixed-case name is spelt as in
    // restrictionOrder.
    @XmlaAnDef(name = "Keyword", type = CdXmlaSchemaType.DBTYPE_WSTR, pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
    @Nullable
    String getKeyword();
}
