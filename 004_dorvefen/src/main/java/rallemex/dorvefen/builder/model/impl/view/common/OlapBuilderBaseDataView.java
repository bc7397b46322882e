package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdSetList;
import rallemex.common.math.CdSortingGraph;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderDataTableListeners;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A tabular data computed from other tabular data (its underlyings): the logic listens to the rows
 * of the underlyings and fires the rows of the view to the view's listeners.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public abstract class OlapBuilderBaseDataView<VIEW extends OlapBuilderBaseDataView, LOGIC extends OlapBuilderBaseDataViewLogic> implements IOlapBuilderDataViewDef
{
	/**
	 * Property keys for the id, name and description fields, one per field name.
	 */
	public static final CdProperty ID = new CdReadWriteProperty( OlapBuilderBaseDataView.class, "id" );

	public static final CdProperty NAME = new CdReadWriteProperty( OlapBuilderBaseDataView.class, "name" );

	public static final CdProperty DESCRIPTION = new CdReadWriteProperty( OlapBuilderBaseDataView.class, "description" );

	/**
	 * Each new view gets a random UUID, so two views never start with the same id; setId, resetId
	 * or unmarshalling replace it.
	 */
	@XmlAttribute( required = true )
	private String id = UUID.randomUUID().toString();

	@XmlAttribute( required = true )
	private String name;

	@XmlAttribute
	@Nullable
	private String description;

	/**
	 * Listeners, row filters, selected columns, depth and logic are runtime state and are left out
	 * of the XML.
	 */
	@XmlTransient
	private final OlapBuilderDataTableListeners listeners = new OlapBuilderDataTableListeners();

	@XmlTransient
	private final List<IOlapBuilderTableFilter> rowFilters = new ArrayList<>();

	@XmlTransient
	private List<IOlapBuilderDataColumnDef> selectedColumns = new ArrayList<>();

	@XmlTransient
	@Nullable
	private Integer depth;

	@XmlTransient
	@Nullable
	private LOGIC logic;

	/**
	 * Called by getLogic only when no logic is held, so at most once per view unless it returns
	 * null.
	 */
	protected abstract LOGIC createLogic();

	/**
	 * How the rows of the underlyings are scheduled when they feed this view.
	 */
	public abstract OlapBuilderSchedulingPolicy schedulingPolicy();

	/**
	 * Created on first use and then kept for the life of the view.
	 */
	public LOGIC getLogic()
	{
		if ( logic == null )
			logic = createLogic();

		return logic;
	}

	// definition

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public void setId( String id )
	{
		this.id = id;
	}

	@Override
	public String resetId()
	{
		// A fresh id replaces the old one and is returned to the caller.
		id = UUID.randomUUID().toString();
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName( String name )
	{
		this.name = name;
	}

	@Override
	public String getContextVisualId()
	{
		// The name also serves as the visual id and as toString, so an unnamed view shows as null.
		return name;
	}

	@Override
	@Nullable
	public String getDescription()
	{
		return description;
	}

	public void setDescription( @Nullable String description )
	{
		this.description = description;
	}

	@Override
	public boolean isDiscoveredInDataSource()
	{
		// Views are always defined in the schema, never discovered in a data source.
		return false;
	}

	@Override
	@Nullable
	public Integer getDepth()
	{
		return depth;
	}

	@Override
	public void setDepth( @Nullable Integer depth )
	{
		this.depth = depth;
	}

	// underlyings & references

	@Override
	public int getDirectUnderlyingsCount()
	{
		return getDirectUnderlyings().size();
	}

	@Override
	public IOlapBuilderTabularDataDef getDirectUnderlying( int index )
	{
		return getDirectUnderlyings().get( index );
	}

	@Override
	public void onReferenceStarted()
	{
		// Emptied when reference solving starts; setupSelectedColumns rebuilds it, so until then
		// getSelectedColumns returns an empty list.
		selectedColumns = new ArrayList<>();
	}

	/**
	 * Solves the references of the view, then of its underlyings (a view reading itself through
	 * them is a cycle), then the columns the view references in its underlyings.
	 */
	@Override
	public void solveReferences( OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector )
	{
		// The view's own references come first, because getDirectUnderlyings is only filled once
		// they are solved.
		solveDirectReferences( referenceSolver );

		try
		{
			// Added after the direct references are solved so the detector can walk the newly
			// resolved underlyings; a cycle becomes a DATA_VIEW_CYCLE error naming the view and
			// the path.
			cycleDetector.add( this );
		}
		catch ( OlapBuilderViewCycleDetector.CycleError error )
		{
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.DATA_VIEW_CYCLE, getName(), error.cycle() );
		}

		for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
			underlying.solveReferences( referenceSolver, cycleDetector );

		// Columns are solved only after every underlying is solved, since they refer to the
		// underlyings' columns.
		solveDirectReferencesColumns( referenceSolver );

		// Removed on the way back, so contains only reports the views on the current path.
		cycleDetector.remove( this );
	}

	@Override
	public void solveDirectReferences( OlapBuilderReferenceSolver referenceSolver )
	{
	}

	/**
	 * The columns of the underlyings used by the view (called once the underlyings are solved).
	 */
	public void solveDirectReferencesColumns( OlapBuilderReferenceSolver referenceSolver )
	{
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public void setupSelectedColumns( OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector )
	{
		try
		{
			// Unlike solveReferences, a cycle here is reported to the error manager rather than
			// thrown, and this view's columns are left unchanged.
			cycleDetector.add( this );
		}
		catch ( OlapBuilderViewCycleDetector.CycleError error )
		{
			errorManager.addError( OlapBuilderErrorCode.DATA_VIEW_CYCLE, getName(), error.cycle() );
			return;
		}

		// Underlying views are set up first, because the logic builds this view's columns from
		// theirs; only views recurse.
		for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
			if ( underlying instanceof IOlapBuilderDataViewDef underlyingView )
				underlyingView.setupSelectedColumns( errorManager, referenceSolver, cycleDetector );

		List<IOlapBuilderDataColumnDef> columns = getLogic().doSetupSelectedColumns( errorManager, referenceSolver );

		// Indexes follow list order from 0 to size-1, so getSelectedColumn(pos) returns the column
		// whose index is pos.
		for ( int idx = 0; idx < columns.size(); idx++ )
			columns.get( idx ).setIndex( idx );

		selectedColumns = columns;

		cycleDetector.remove( this );
	}

	@Override
	public void onReferenceSolved( OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph )
	{
		for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
			graph.setParentChild( getName(), underlying, this );

		getLogic().onReferenceSolved( errorManager );
	}

	@Override
	public void onReferenceSolvedFinished( OlapBuilderErrorManager errorManager )
	{
	}

	@Override
	public CdSetList<IOlapBuilderDataTableDef> getUnderlyingTables()
	{
		CdSetList<IOlapBuilderDataTableDef> tables = new CdSetList<>();

		for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
			tables.addAll( underlying.getUnderlyingTables() );

		return tables;
	}

	@Override
	public Set<IOlapBuilderDataViewDef> getAllViews()
	{
		// Insertion ordered: this view first, then the underlyings' views depth first, with equal
		// entries kept once.
		Set<IOlapBuilderDataViewDef> views = new LinkedHashSet<>();
		views.add( this );

		for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
			views.addAll( underlying.getAllViews() );

		return views;
	}

	// columns

	@Override
	public List<IOlapBuilderDataColumnDef> getSelectedColumns()
	{
		// The live list, not a copy; getAllColumns wraps the same list read-only.
		return selectedColumns;
	}

	@Override
	public List<IOlapBuilderDataColumnDef> getActualSelectedColumns()
	{
		return getSelectedColumns();
	}

	@Override
	public IOlapBuilderDataColumnDef getSelectedColumn( int pos )
	{
		return selectedColumns.get( pos );
	}

	@Override
	public IOlapBuilderDataColumnDef getSelectedColumn( String name )
	{
		IOlapBuilderDataColumnDef column = lookupSelectedColumn( name );

		if ( column == null )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE, name );

		return column;
	}

	@Override
	@Nullable
	public IOlapBuilderDataColumnDef lookupSelectedColumn( @Nullable String columnName )
	{
		if ( columnName == null )
			return null;

		for ( IOlapBuilderDataColumnDef column : selectedColumns )
			if ( OlapCaseInsensitiveName.equals( column.getName(), columnName ) )
				return column;

		return null;
	}

	@Override
	public void setAllColumns( List<IOlapBuilderDataColumnDef> columns )
	{
		// Copied, so later changes to the caller's list do not reach the view.
		selectedColumns = new ArrayList<>( columns );
	}

	@Override
	public List<IOlapBuilderDataColumnDef> getAllColumns()
	{
		return Collections.unmodifiableList( selectedColumns );
	}

	@Override
	public boolean canCleanupNotUsedColumns()
	{
		// Views never drop unused columns.
		return false;
	}

	@Override
	public boolean canCleanupNotUsedColumn( IOlapBuilderDataColumnDef column )
	{
		return false;
	}

	// listeners: the logic listens to the underlyings while the view has listeners

	@Override
	@SuppressWarnings( "unchecked" )
	public void addListener( IOlapBuilderTableListener listener )
	{
		// The logic subscribes to the underlyings only while the view has listeners. Checking
		// before the add means only the change from none to one subscribes.
		boolean first = !listeners.hasListeners();

		listeners.addListener( listener );

		if ( first )
			for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
				underlying.addListener( getLogic() );
	}

	@Override
	public void removeListener( IOlapBuilderTableListener listener )
	{
		listeners.removeListener( listener );

		if ( !listeners.hasListeners() )
			for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
				underlying.removeListener( getLogic() );
	}

	@Override
	public void clearAllListeners()
	{
		// The logic is unsubscribed from every underlying whatever the listener count was.
		listeners.clearAllListeners();

		for ( IOlapBuilderTabularDataDef underlying : getDirectUnderlyings() )
			underlying.removeListener( getLogic() );

		getLogic().onClearAllListeners();
	}

	@Override
	public boolean hasListeners()
	{
		return listeners.hasListeners();
	}

	@Override
	public boolean hasPostOrderListener()
	{
		// A fresh detector for each top-level query.
		return hasPostOrderListener( new OlapBuilderViewCycleDetector() );
	}

	public boolean hasPostOrderListener( OlapBuilderViewCycleDetector cycleDetector )
	{
		// A post-order view counts as a post-order listener itself, before any cycle check.
		if ( schedulingPolicy() == OlapBuilderSchedulingPolicy.POST_ORDER )
			return true;

		// A view already visited during this query answers false here, which also ends loops
		// through listeners.
		if ( cycleDetector.contains( this ) )
			return false;

		// Never removed, so each view is examined at most once per query, even when reached
		// through several listeners.
		cycleDetector.add( this );

		for ( IOlapBuilderTableListener listener : listeners.listeners() )
			if ( listener.hasPostOrderListener( cycleDetector ) )
				return true;

		return false;
	}

	public boolean isForFactBuilding()
	{
		return listeners.isForFactBuilding();
	}

	@Override
	public void forEachListener( CdAction<IOlapBuilderTableListener> action )
	{
		listeners.forEachListener( action );
	}

	@Override
	public void addRowFilter( IOlapBuilderTableFilter filter )
	{
		rowFilters.add( filter );
	}

	@Override
	public void clearAllRowFilters()
	{
		rowFilters.clear();
	}

	// firing (called by the logic)

	public void fireTableProcessingPreInit( OlapBuilderContext context )
	{
		listeners.fireTableProcessingPreInit( context, this );
	}

	public void fireTableProcessingInit( OlapBuilderContext context )
	{
		listeners.fireTableProcessingInit( context, this );
	}

	public void fireTableProcessingStarted( OlapBuilderContext context )
	{
		listeners.fireTableProcessingStarted( context, this );
	}

	/**
	 * Fires a row of the view; false stops the processing of the underlying table.
	 */
	public boolean fireTableNewRow( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow row )
	{
		// Every filter must accept the row. A rejected row is skipped without error, and true
		// keeps the underlying table going.
		for ( IOlapBuilderTableFilter filter : rowFilters )
			if ( !filter.accept( row ) )
				return true;

		// Listeners receive the view's selected columns, not the underlying's.
		return listeners.fireTableNewRow( context, originalTable, this, selectedColumns, partition, rowNb, row );
	}

	public void fireTableProcessingPartitionCompleted( OlapBuilderContext context, IOlapBuilderTablePartitionKey partition )
	{
		listeners.fireTableProcessingPartitionCompleted( context, this, partition );
	}

	public void fireTableProcessingCompleted( OlapBuilderContext context )
	{
		listeners.fireTableProcessingCompleted( context, this );
	}

	public void fireTableProcessingFinally( OlapBuilderContext context )
	{
		listeners.fireTableProcessingFinally( context, this );
	}

	// processing: a view is not read itself, its rows come from its underlyings

	@Override
	public void preInit( OlapBuilderContext context )
	{
		fireTableProcessingPreInit( context );
	}

	@Override
	public void init( OlapBuilderContext context )
	{
		fireTableProcessingInit( context );
	}

	@Override
	public void onTableRowProcessingStarted( OlapBuilderContext context )
	{
		fireTableProcessingStarted( context );
	}

	@Override
	public void onNewRow( OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow row )
	{
		// The view itself is passed as the original table.
		fireTableNewRow( context, this, partitionKey, rowNb, row );
	}

	@Override
	public void onNewRows( OlapBuilderContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey, List<IOlapBuilderTableRow> rows, int batchRowOffset )
	{
		// Row numbers continue from batchRowOffset: a batch of 3 at offset 100 is fired as rows
		// 100, 101 and 102.
		for ( int ii = 0; ii < rows.size(); ii++ )
			fireTableNewRow( context, this, partitionKey, batchRowOffset + ii, rows.get( ii ) );
	}

	@Override
	public void onProcessingTablePartitionCompleted( OlapBuilderContext context, IOlapBuilderTablePartitionKey partitionKey )
	{
		fireTableProcessingPartitionCompleted( context, partitionKey );
	}

	@Override
	public void onTableProcessingCompleted( OlapBuilderContext context )
	{
		fireTableProcessingCompleted( context );
	}

	@Override
	public void onTableProcessingFinally( OlapBuilderContext context )
	{
		fireTableProcessingFinally( context );
	}

	@Override
	public String toString()
	{
		return name;
	}
}
