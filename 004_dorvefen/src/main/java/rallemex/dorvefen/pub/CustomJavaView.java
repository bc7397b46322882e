/*
 * Finds the earliest and latest "D-Date" values among the main-table rows and then emits one row
 * per calendar day across that range. onInitMainTable clears the bounds, onNewRow widens them row
 * by row, and onProcessingCompleted fires the generated rows.
 */
package rallemex.dorvefen.pub;

import rallemex.dorvefen.pub.view.IOlapBuilderViewLogic;
import rallemex.dorvefen.pub.view.IOlapCachedTable;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;
import rallemex.dorvefen.pub.view.IOlapDataTableRow;
import rallemex.dorvefen.pub.view.IOlapReadOnlyDataRow;
import rallemex.dorvefen.pub.view.IOlapViewContext;

import java.util.Map;

import org.joda.time.LocalDate;

/**
 * Example of a JAVA-code-based custom view.
 */
public class CustomJavaView implements IOlapBuilderViewLogic {

  /**
   * Both bounds stay null until a row with a non-null date arrives.
   */
  private LocalDate min;
  private LocalDate max;

  @Override
  public void onInitMainTable ( Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable ) {
    // Clears any range left over when the same instance is run again.
    min=null;
    max=null;
  }

  @Override
  public boolean onNewRow ( IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable, IOlapReadOnlyDataRow mainTableRow ) {
    LocalDate date=mainTableRow.getAsDate ( "D-Date" );
    if (date!=null) {
      if (min==null || date.isBefore ( min )) {
        min = date;
      }
      if (max==null || date.isAfter ( max )) {
        max = date;
      }
    }
    // Every row is accepted, and rows without a date leave the bounds unchanged.
    return true;
  }

  @Override
  public void onProcessingCompleted ( IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables ) {
    // If no row carried a date, no rows are fired.
    if (min!=null && max!=null) {
      LocalDate current = min;
      // The range is inclusive at both ends, so three distinct days yield three rows.
      while (!current.isAfter(max)) {
        IOlapDataTableRow row = context.newRow ();
        row.set("date",current);
        context.fireRow ( row );
        current=current.plusDays ( 1 );
      }
    }
  }
}
