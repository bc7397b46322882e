/*
 * Builds JSON text fragments and the custom property lists attached to data-table responses. key
 * quotes a string without escaping, str quotes it after EscapeUtil.jsonEscape, and strs joins str
 * results into an array. The asCustomTableProperties overloads gather name/value pairs for a
 * drillthrough collection or for an MDX select query's metadata. All the values are plain strings,
 * some of them already-rendered JSON arrays from strs or from the filter builder.
 */
package rallemex.dorvefen.gvi;

import com.google.visualization.datasource.render.EscapeUtil;

import rallemex.common.collection.CdStrPair;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class GviJsonUtils {

  /**
   * Adds quotes only, so the value must already be valid inside a JSON string.
   */
  public static String key(String value) {
    return "\"" + value + "\"";
  }

  public static String str(@Nullable String value) {
    return "\"" + EscapeUtil.jsonEscape(value) + "\"";
  }

  /**
   * A list holding x and y gives ["x","y"]; an empty list gives [].
   */
  public static String strs(List<String> values) {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (int idx = 0; idx < values.size(); idx++) {
      if (idx > 0) {
        sb.append(",");
      }
      sb.append(str(values.get(idx)));
    }
    sb.append("]");
    return sb.toString();
  }

  public static List<CdStrPair> asCustomTableProperties(
      OlapNameContext nameContext,
      OlapDrillthroughCollection collection
  ) {
    List<CdStrPair> properties = new ArrayList<>();
    properties.add(new CdStrPair("isTruncated", "" + collection.isTruncated()));
    properties.add(new CdStrPair("actualCollectedRowsCount", "" + collection.getActualCollectedRowsCount()));
    properties.add(new CdStrPair("drillthroughRowsCount", "" + collection.getDrillthroughRowsCount()));
    return properties;
  }

  public static List<CdStrPair> asCustomTableProperties(
      OlapNameContext nameContext,
      MdxSelectQueryInfo queryInfo,
      GviMdxQueryMetaInformation metaInformation
  ) {
    List<CdStrPair> properties = new ArrayList<>();

    // Result-store properties, when present, come first; dataTimestamp and drilldownStop are added
    // only when set, so the list may lack those keys.
    OlapResultStoreInformation info = metaInformation.getInfo();
    if (info != null) {
      info.createQueryProperties(properties);
    }
    Long dataTimestamp = metaInformation.getDataTimestamp();
    if (dataTimestamp != null) {
      properties.add(new CdStrPair("dataTimestamp", String.valueOf(dataTimestamp)));
    }
    properties.add(new CdStrPair("hierarchyUniqueNameStyle", metaInformation.getHierarchyUniqueNameStyle()));
    properties.add(new CdStrPair("specifiedAxisCount", ""+queryInfo.getSpecifiedAxisCount()));
    properties.add(new CdStrPair("schemaName", metaInformation.getSchemaName()));
    properties.add(new CdStrPair("cubeName", metaInformation.getCubeName()));

    properties.add(new CdStrPair("nonEmptyAxis0", String.valueOf(metaInformation.isNonEmptyAxis0())));
    properties.add(new CdStrPair("nonEmptyAxis1", String.valueOf(metaInformation.isNonEmptyAxis1())));
    properties.add(new CdStrPair("nonEmptyAxis2", String.valueOf(metaInformation.isNonEmptyAxis2())));

    // Each axis and the slicer contribute a JSON array of hierarchy names, stored as a string
    // value.
    properties.add(new CdStrPair("axis0hierarchies", strs(metaInformation.getAxis0hierarchies())));
    properties.add(new CdStrPair("axis1hierarchies", strs(metaInformation.getAxis1hierarchies())));
    properties.add(new CdStrPair("axis2hierarchies", strs(metaInformation.getAxis2hierarchies())));
    properties.add(new CdStrPair("slicerHierarchies", strs(metaInformation.getSlicerHierarchies())));

    if (metaInformation.isMarkedForDrilldownStop()) {
      properties.add(new CdStrPair("drilldownStop", "true"));
    }

    List<OlapTupleSet<? extends OlapTuple>> filterByInfo = metaInformation.getFilterByInfo();
    // Caps filterBy output across all filters: a tuple is written while the counter runs from 100
    // down to 0, so at most 101 tuples appear, after which both loops stop. The filter that was
    // open when the cap hit is still closed, keeping the brackets balanced.
    int outputCount = 100;
    StringBuilder filterByInfoAsJsonArray = new StringBuilder();
    filterByInfoAsJsonArray.append("[");
    for (int ii = 0; ii < filterByInfo.size() && outputCount > -1; ii++) {
      if (ii > 0) {
        filterByInfoAsJsonArray.append(",");
      }
      OlapTupleSet<? extends OlapTuple> tupleSet = filterByInfo.get(ii);
      filterByInfoAsJsonArray.append("[");

      OlapIterator<? extends OlapTuple> tuples = tupleSet.getIterator(false);
      boolean comma = false;
      // Rewinds so iteration starts at the first tuple, then next() is polled until it returns
      // null.
      tuples.reset();
      OlapTuple tuple;
      // next() runs before the counter check, so once the cap is reached one more tuple is read
      // and discarded.
      while ((tuple = tuples.next()) != null && outputCount > -1) {
        if (comma) {
          filterByInfoAsJsonArray.append(",");
        }
        comma = true;
        filterByInfoAsJsonArray.append("[");

        for (int mm = 0; mm < tuple.getMemberCount(); mm++) {
          if (mm > 0) {
            filterByInfoAsJsonArray.append(",");
          }
          OlapMember member = tuple.getMember(mm);

          filterByInfoAsJsonArray.append("{");
          String name = member.getName(nameContext);
          String uname = member.getUniqueName(nameContext);
          // Member objects use single-quoted keys and values, with the text escaped by jsonEscape.
          filterByInfoAsJsonArray
              .append("'name':").append("'").append(EscapeUtil.jsonEscape(name)).append("'")
              .append(",")
              .append("'uname':").append("'").append(EscapeUtil.jsonEscape(uname)).append("'")
          ;
          filterByInfoAsJsonArray.append("}"); // member
        }

        filterByInfoAsJsonArray.append("]"); // tuple
        outputCount--;
      }

      filterByInfoAsJsonArray.append("]"); // filter
    }
    filterByInfoAsJsonArray.append("]");
    // Nests three levels, filters then tuples then members: one filter holding one single-member
    // tuple gives [[[{'name':'n','uname':'u'}]]].
    properties.add(new CdStrPair("filterBy", filterByInfoAsJsonArray.toString()));

    return properties;
  }
}
