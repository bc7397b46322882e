/*
 * Profiles the values of a table column by column. Each incoming row is turned into a list of
 * native cell values and passed to one Stats per column. Each Stats counts how often every value
 * occurs. It also keeps, for every other column, a value-to-value map that lasts only while this
 * column's value always comes with the same value in that column. Once processing ends, the result
 * is written at error level in three sections: distinct counts per column, one-to-one column
 * pairs, then one-to-many pairs.
 */
package rallemex.dorvefen.builder.goodies.datawizard;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.log4j.Logger;

public class OlapDataWizardTable {

  public static final Logger LOGGER = Logger.getLogger(OlapDataWizardTable.class);

  private final List<IOlapBuilderDataColumnDef> columns;
  /**
   * One Stats per column, indexed by column position; the constructor fills it so map.get(i) is
   * valid for every column index.
   */
  private final List<Stats> map;

  public OlapDataWizardTable(List<IOlapBuilderDataColumnDef> columns) {
    int colSize = columns.size();
    this.columns = columns;
    this.map = new ArrayList<Stats>(colSize);
    for (int i = 0; i < colSize; i++) {
      this.map.add(new Stats(i, colSize));
    }
  }

  /**
   * The row must supply a value for every column given to the constructor, and every Stats
   * receives the whole row along with its own index, so it sees its own cell and all the others.
   */
  public void onNewRow(IOlapBuilderTableRow data) {
    List<Comparable> colData = new ArrayList<Comparable>();
    for (IOlapBuilderDataColumnDef column : columns) {
      Comparable cellData = data.getJavaNativeDataValue(column);
      colData.add(cellData);
    }
    for (int i = 0; i < colData.size(); i++) {
      Stats stats = map.get(i);
      stats.addLine(i, colData);
    }
  }

  /**
   * Calling this before any row has arrived logs zero distinct counts and no pairs, since every
   * map is empty.
   */
  public void onProcessingDataCompleted() {
    for (int i = 0; i < columns.size(); i++) {
      Stats stats = map.get(i);
      stats.logTable(LOGGER, columns);
    }
    LOGGER.error(" One to One");
    for (int i = 0; i < columns.size(); i++) {
      Stats stats = map.get(i);
      stats.logOne2One(LOGGER, columns);
    }
    LOGGER.error(" One to Many");
    // Outer index i is the target column and j the source; when j equals i the source's own slot
    // is null, so nothing is logged for it.
    for (int i = 0; i < columns.size(); i++) {
      for (int j = 0; j < columns.size(); j++) {
        Stats stats = map.get(j);
        stats.logOne2Many(LOGGER, columns, i);
      }
    }
  }

  private static class Stats {

    private final Map<Comparable, MutableInt> uniqueValues = new HashMap<Comparable, MutableInt>();
    /**
     * Slot j maps a value of this column to the first value of column j seen with it; the slot at
     * this column's own position is null, and a slot becomes null for good once the mapping is
     * contradicted.
     */
    private final List<Map<Comparable, Comparable>> matchingValues = new ArrayList<Map<Comparable, Comparable>>();
    private final int colPos;

    public Stats(int colPos, int size) {
      this.colPos = colPos;
      for (int i = 0; i < size; i++) {
        if (i == colPos) {
          this.matchingValues.add(null);
        } else {
          this.matchingValues.add(new HashMap<Comparable, Comparable>());
        }
      }
    }

    public void addLine(int i, List<Comparable> rowData) {
      Comparable cellData = getCellData(i, rowData);
      MutableInt count = uniqueValues.get(cellData);
      if (count == null) {
        count = new MutableInt(0);
        uniqueValues.put(cellData, count);
      }
      count.increment();

      for (int j = 0; j < matchingValues.size(); j++) {
        Map<Comparable, Comparable> matchingValue = matchingValues.get(j);
        if (matchingValue != null) {
          Comparable colData = getCellData(j, rowData);
          // getCellData never returns null, so a null lookup means the key is new. Example: rows
          // (A,x) then (A,y) store A->x, then see that y differs and drop slot 1, so this column
          // no longer counts as determining column 1.
          Comparable colValue = matchingValue.get(cellData);
          if (colValue == null) {
            matchingValue.put(cellData, colData);
          } else {
            if (!colValue.equals(colData)) {
              matchingValues.set(j, null);
            }
          }
        }
      }
    }

    protected Comparable getCellData(int i, List<Comparable> rowData) {
      Comparable comparable = rowData.get(i);
      // Null cells become the shared NULL marker so they can be counted and used as map keys like
      // any other value.
      return comparable == null ? MyComparable.NULL : comparable;
    }

    public void logTable(Logger logger, List<IOlapBuilderDataColumnDef> columns) {
      logger.error("");
      logger.error("Column " + columns.get(colPos).getName());
      logger.error("  Distinct Count = " + (uniqueValues.size()));
      for (Map.Entry<Comparable, MutableInt> entry : uniqueValues.entrySet()) {
        logger.error("   " + String.valueOf(entry.getKey()) + " (" + entry.getValue().intValue() + ")");
      }
      logger.error("");
    }

    public void logOne2One(Logger logger, List<IOlapBuilderDataColumnDef> columns) {
      String colName = columns.get(colPos).getName();
      // Only later columns are checked, so each one-to-one pair is reported once, from the
      // lower-indexed column.
      for (int i = colPos + 1; i < matchingValues.size(); i++) {
        Map<Comparable, Comparable> entries = matchingValues.get(i);
        if (entries != null && !entries.isEmpty()) {
          if (isOne2One(entries)) {
            logger.error("  " + colName + " - " + columns.get(i).getName());
            tolog(logger, entries);
          }
        }
      }
    }

    public void logOne2Many(Logger logger, List<IOlapBuilderDataColumnDef> columns, int i) {
      String colName = columns.get(colPos).getName();
      Map<Comparable, Comparable> entries = matchingValues.get(i);
      if (entries != null && !entries.isEmpty()) {
        // Example: keys a and b both mapped to x give one distinct value for two keys, so the
        // mapping is not one-to-one and is logged reversed as x -> [a, b] under the heading column
        // i - this column.
        if (!isOne2One(entries)) {
          Map<Comparable, List<Comparable>> reverseMap = new HashMap<Comparable, List<Comparable>>();
          for (Map.Entry<Comparable, Comparable> entry : entries.entrySet()) {
            List<Comparable> list = reverseMap.get(entry.getValue());
            if (list == null) {
              list = new ArrayList<Comparable>();
            }
            list.add(entry.getKey());
            reverseMap.put(entry.getValue(), list);
          }
          logger.error("  " + columns.get(i).getName() + " - " + colName);
          tolog2(logger, reverseMap);
        }
      }
    }

    private void tolog(Logger logger, Map<Comparable, Comparable> entries) {
      for (Map.Entry<Comparable, Comparable> entry : entries.entrySet()) {
        logger.error("   " + String.valueOf(entry.getKey()) + " -> " + String.valueOf(entry.getValue()));
      }
    }

    private void tolog2(Logger logger, Map<Comparable, List<Comparable>> entries) {
      for (Map.Entry<Comparable, List<Comparable>> entry : entries.entrySet()) {
        logger.error("   " + String.valueOf(entry.getKey()) + " -> " + String.valueOf(entry.getValue()));
      }
    }

    /**
     * True when no two keys share a value, that is, when the observed mapping is injective.
     */
    private boolean isOne2One(Map<Comparable, Comparable> entries) {
      HashSet<Comparable> values = new HashSet<Comparable>(entries.values());
      return values.size() == entries.size();
    }
  }

  /**
   * Marker for a null cell: it equals any MyComparable, compares as equal, and prints as NULL
   * Value in the report.
   */
  private static class MyComparable implements Comparable {

    private static final MyComparable NULL = new MyComparable();

    public int compareTo(Object o) {
      return 0;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof MyComparable;
    }

    @Override
    public String toString() {
      return "NULL Value";
    }
  }
}
