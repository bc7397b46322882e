/*
 * Evaluates rows for the simple Java view. onProcessingInit obtains the compiled accessor instance
 * from the view and creates a fresh cache map. onNewRow must come after it, because every row
 * value is computed by calling that instance. Each new row is forwarded as a wrapper whose values
 * are computed only when a column value is requested.
 */
package rallemex.dorvefen.builder.model.impl.view.javasimple;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewLogic;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderSimpleJavaDataViewLogic
    extends OlapBuilderBaseLanguageDataViewLogic<OlapBuilderSimpleJavaDataView>
{
  private OlapBuilderSimpleJavaAccessor javaInstance;
  private ConcurrentHashMap cache;

  public OlapBuilderSimpleJavaDataViewLogic( OlapBuilderSimpleJavaDataView view )
  {
    super( view );
  }

  @Override
  protected void assertAvailable( OlapBuilderContext context )
  {
    context.assertJavaViewActivated();
  }

  @Override
  protected void onProcessingInit( OlapBuilderContext context )
  {
    super.onProcessingInit( context );
    try {
      // Any failure to compile or instantiate is rethrown as a JAVA_VIEW_ERROR naming the view;
      // this includes a missing JDK, which is wrapped like any other exception.
      javaInstance = view.getOrCreateInstance();
    }
    catch ( Exception ex ) {
      throw new OlapBuilderErrorException( OlapBuilderErrorCode.JAVA_VIEW_ERROR, view.getName(), ex );
    }
    // One new map per processing run is passed to every getValue call, so user code can keep
    // values across the rows of a single run.
    cache = new ConcurrentHashMap<>();
  }


  @Override
  public boolean onNewRow( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable,
                           IOlapBuilderTabularDataDef tabularData,
                           List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition,
                           int rowNb, IOlapBuilderTableRow data
  )
  {
    return view.fireTableNewRow(
        context,
        originalTable, partition, rowNb,
        new IOlapBuilderTableRow()
        {
          // Wraps the incoming row data with the view-to-underlying mappings, so user code reads
          // source values for this row number through it.
          OlapBuilderPassthroughRow row = new OlapBuilderPassthroughRow( tabularData, mapViewToUnderlying, mapUnderlyingRows, data, rowNb );

          @Override
          @Nullable
          public Comparable getJavaNativeDataValue( IOlapBuilderDataColumnDef viewColDef )
          {
            try {

              return javaInstance.getValue(
                  row,
                  viewColDef,
                  cache
              );
            }
            catch ( OlapBuilderErrorException ex ) {
              // Builder errors raised by the user code pass through unchanged; any other exception
              // is logged and wrapped with the view name, the row number and the exception's class
              // name.
              throw ex;
            }
            catch ( Exception ex ) {
              OlapLoggers.BUILDER.error( "Simple JAVA view row error", ex );
              throw new OlapBuilderErrorException( OlapBuilderErrorCode.JAVA_VIEW_ERROR_EVALUATING_ROW, view.getName(), rowNb, ex.getClass().getSimpleName(), ex );
            }
          }
        }
    );
  }

  /**
   * Nothing needs releasing at the end of the main table, so the instance and the cache stay in
   * place until the next onProcessingInit replaces them.
   */
  @Override
  protected void onMainTableProcessingCompleted( OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData )
  {
    // do nothing
  }
}
