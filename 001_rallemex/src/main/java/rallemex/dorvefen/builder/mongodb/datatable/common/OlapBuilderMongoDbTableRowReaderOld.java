/*
 * Reads the rows of a MongoDB table through a driver Cursor that each subclass opens in
 * initCursor. doInit opens the connection, asks for the cursor, then caches every column's dotted
 * name split into path segments. doNextRow wraps each document it pulls into a row built with this
 * reader, and getColumnSplit returns the cached path for a column. done closes the cursor before
 * base cleanup, and the time zone getters read their settings from the table's data source.
 */
package rallemex.dorvefen.builder.mongodb.datatable.common;

import com.mongodb.Cursor;
import com.mongodb.DBObject;

import rallemex.common.collection.CdArrayList;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbDataSource;

import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

public abstract class OlapBuilderMongoDbTableRowReaderOld<TABLE extends OlapBuilderMongoDbDataTable> extends OlapBuilderAbstractTableRowReader<TABLE, OlapBuilderMongoDbConnection>
{
    /**
     * Turns one string into a comparable value; implementations report unparseable input with
     * ParseException.
     */
    @FunctionalInterface
    public interface Function
    {
        Comparable parse(String valueToParse) throws ParseException;
    }

    /**
     * Stays null until doInit has run or when initCursor returns null; doNextRow and done check
     * for that before touching it.
     */
    @Nullable
    protected Cursor cursor;

    /**
     * Maps a column index to its name split into path segments; written by buildCache and read by
     * getColumnSplit.
     */
    protected CdArrayList<String[]> columnCache;

    //---------

    protected OlapBuilderMongoDbTableRowReaderOld(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, TABLE table, String fullNameForEndUser)
    {
        super(context, connectionPool, maxRowCount, table, fullNameForEndUser);
    }

    //---------

    public void doInit()
    {
        // The connection is opened before initCursor is called, so a subclass can query through
        // it; the cache is built last from the table's full column list.
        initConnection();
        this.cursor = initCursor();
        buildCache(((OlapBuilderMongoDbDataTable)this.table).getAllColumns());
    }

    protected void buildCache(List<IOlapBuilderDataColumnDef> columns)
    {
        this.columnCache = new CdArrayList<>();
        for (IOlapBuilderDataColumnDef columnDef : columns)
        {
            String colName = columnDef.getName();
            // The dot is escaped because split takes a regex, so "address.city" gives ["address",
            // "city"] and a name without dots gives a one-element array.
            String[] names = colName.split("\\.");
            // Entries are keyed by column index, so two columns sharing an index leave only the
            // later split.
            this.columnCache.set(columnDef.getIndex(), names);
        }
    }

    //---------

    protected abstract Cursor initCursor();

    @Override
    public void done()
    {
        // The null check lets done run even when doInit failed before a cursor was assigned.
        if (this.cursor != null)
        {
            this.cursor.close();
        }
        super.done();
    }

    @Override
    public boolean isRowSafe()
    {
        return true;
    }

    //---------

    @Override
    @Nullable
    public IOlapBuilderTableRow doNextRow()
    {
        // With no cursor the reader behaves as an empty table and returns null straight away.
        if (this.cursor == null)
        {
            return null;
        }

        if (this.cursor.hasNext())
        {
            DBObject document = this.cursor.next();
            // Each document is wrapped together with this reader; once the cursor has no more
            // documents, null ends the read.
            return OlapBuilderMongoDbTableRow.create(this, document);
        }
        return null;
    }

    //---------

    public String[] getColumnSplit(IOlapBuilderDataColumnDef columnDef)
    {
        // Requires doInit to have run, since columnCache is only created in buildCache.
        return this.columnCache.get(columnDef.getIndex());
    }

    //---------

    public boolean applyDateTimeTZtoDate()
    {
        if (this.table == null)
        {
            // Without a table there is no data source to ask, so the conversion flag defaults to
            // false.
            return false; //--=
        }

        // The cast assumes the table's data source is a MongoDB data source.
        OlapBuilderMongoDbDataSource ds = (OlapBuilderMongoDbDataSource)((OlapBuilderMongoDbDataTable)this.table).getDataSource();
        return ds.applyDateTimeTZtoDate();
    }

    //---------

    @Override
    @Nullable
    public DateTimeZone getDateTimeTZ()
    {
        if (this.table == null)
        {
            // Without a table no zone is known, so null is returned.
            return null; //--=
        }

        OlapBuilderMongoDbDataSource ds = (OlapBuilderMongoDbDataSource)((OlapBuilderMongoDbDataTable)this.table).getDataSource();
        return ds.getDateTimeTZ();
    }
}
