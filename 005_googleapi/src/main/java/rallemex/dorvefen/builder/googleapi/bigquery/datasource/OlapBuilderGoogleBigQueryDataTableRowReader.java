/*
 * Reads a BigQuery table by running the table's query and turning each result row into a builder
 * row whose cells are converted to Java or Joda values on demand. doInit must run first: it opens
 * the connection, runs executeQuery and keeps the result iterator and schema, which doNextRow then
 * consumes. When the result carries a schema, each cell is converted from its BigQuery standard
 * type. Otherwise the column definition's own type picks the conversion. Rows stop at the end of
 * the result or once maxRowCount rows have been returned, unless the cap is -1.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.TableResult;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalTime;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapBuilderGoogleBigQueryDataTableRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderGoogleBigqueryBaseDataTable, OlapBuilderGoogleBigqueryConnection> {
  /**
   * Number of rows returned so far, reset in doInit and compared with maxRowCount in doNextRow.
   */
  private int rowsCount;
  private Iterator<FieldValueList> result;
  @Nullable
  private Schema schema;

  public OlapBuilderGoogleBigQueryDataTableRowReader(OlapBuilderContext context,
                                                     OlapBuilderConnectionPool connectionPool,
                                                     int maxRowCount,
                                                     OlapBuilderGoogleBigqueryBaseDataTable table) {
    super(context, connectionPool, maxRowCount, table, table.getName());
  }

  @Override
  public void doInit() {
    // Runs first because executeQuery below uses this.connection.
    initConnection();

    this.rowsCount = 0;

    try {
      // The context's incremental-load marker for this table goes to executeQuery together with
      // the row cap.
      Comparable incrLoadMarker = context.getIncrementalLoadMarker(this.table);

      TableResult tableResult = this.table.executeQuery(this.connection, this.maxRowCount, this.table, incrLoadMarker);
      this.schema = tableResult.getSchema();
      // iterateAll walks every page of the result, so later pages are fetched as the iterator
      // advances rather than all at once here.
      this.result = tableResult.iterateAll().iterator();

    } catch (GoogleJsonResponseException ex) {
      // JSON API errors and token refresh errors both go through OlapGoogleApiError.error with the
      // table name, so they are reported the same way.
      throw OlapGoogleApiError.error("Table", getTableName(), ex);

    } catch (TokenResponseException ex) {
      throw OlapGoogleApiError.error("Table", getTableName(), ex);

    } catch (IOException | InterruptedException ex) {
      // I/O failures and interruption both become an IO_ERROR carrying the exception message and
      // an empty second argument.
      throw new OlapBuilderErrorException(true, OlapGoogleApiError.IO_ERROR, new Serializable[]{ex.getLocalizedMessage(), ""});
    }
  }

  @Override
  public boolean isRowSafe() {
    return false;
  }

  @Override
  public IOlapBuilderTableRow doNextRow() {
    // -1 disables the cap; with maxRowCount 100, the 101st call returns null even if the iterator
    // still has rows.
    if (this.maxRowCount != -1 && this.rowsCount >= this.maxRowCount) {
      return null;
    }

    if (!this.result.hasNext()) {
      return null;
    }

    this.rowsCount++;

    FieldValueList row = this.result.next();

    if (this.schema != null) {
      return new OlapBuilderAbstractTableRow() {
        @Nullable
        @Override
        protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
          // Cells are looked up by column name, and SQL NULL returns null before any conversion,
          // so every branch below sees a non-null value.
          FieldValue value = row.get(columnDef.getName());
          if (value.isNull()) {
            return null;
          }

          Field fieldDef = schema.getFields().get(columnDef.getName());

          switch (fieldDef.getType().getStandardType()) {
            case BOOL:     return value.getBooleanValue();
            case INT64:    return value.getLongValue();
            case FLOAT64:
            // NUMERIC is read as a double, the same as FLOAT64.
            case NUMERIC:  return value.getDoubleValue();
            case STRING:
            case GEOGRAPHY:return value.getStringValue();
            // TIMESTAMP arrives as microseconds since the epoch and becomes a UTC LocalDateTime.
            case TIMESTAMP:return toJodaTimeStamp(value);
            // DATETIME and DATE arrive as text and are parsed by Joda's object constructors.
            case DATETIME: return new LocalDateTime(value.getValue());
            case DATE:     return new LocalDate(value.getValue());

            case TIME:
              // microseconds of the day
              LocalTime time = LocalTime.parse(value.getStringValue());
              return time.toNanoOfDay() / 1000;

            case STRUCT:
            case BYTES:
            case ARRAY:
            default:
              // STRUCT, BYTES, ARRAY and any other type fall back to the raw value if it is
              // Comparable, and otherwise to null.
              return toComparable(value);
          }
        }
      };
    }

    return new OlapBuilderAbstractTableRow() {
      @Nullable
      @Override
      protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
        FieldValue value = row.get(columnDef.getName());
        if (value.isNull()) {
          return null;
        }

        // Without a schema, DATE and DATETIME columns first try a numeric timestamp and fall back
        // to parsing text; all other types use the raw value.
        switch (columnDef.getType()) {
          case DATE:     return toJodaDate(value);
          case DATETIME: return toJodaDateTime(value);
          default:       return toComparable(value);
        }
      }
    };
  }

  /**
   * Returns the raw cell value only when it implements Comparable, otherwise null, so
   * non-comparable values such as lists are dropped.
   */
  public Comparable toComparable(FieldValue fieldValue) {
    Object value = fieldValue.getValue();
    return value instanceof Comparable ? (Comparable) value : null;
  }

  private LocalDateTime toJodaTimeStamp(FieldValue value) {
    // getTimestampValue gives microseconds; for example 1,500,000 becomes 1,500 ms, read in UTC.
    long millis = value.getTimestampValue() / 1000;
    return new LocalDateTime(new Date(millis), DateTimeZone.UTC);
  }

  private LocalDate toJodaDate(FieldValue value) {
    try {
      long millis = value.getTimestampValue() / 1000;
      return new LocalDate(new Date(millis), DateTimeZone.UTC);

    } catch (NumberFormatException ex) {
      return new LocalDate(value.getValue());
    }
  }

  private LocalDateTime toJodaDateTime(FieldValue value) {
    try {
      return toJodaTimeStamp(value);

    } catch (NumberFormatException ex) {
      // As with dates, text that is not a numeric timestamp is parsed as a date-time string.
      return new LocalDateTime(value.getValue());
    }
  }

  @Override
  public void done() {
    super.done();
  }
}
