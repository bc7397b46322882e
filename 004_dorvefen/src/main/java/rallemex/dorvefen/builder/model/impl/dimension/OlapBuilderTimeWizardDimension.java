package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.collection.CdSingleItemList;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.datasource.empty.OlapBuilderEmptyDataTable;
import rallemex.dorvefen.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.dorvefen.builder.model.builders.dimension.OlapBuilderTimeWizardDimensionBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * Time dimension whose members are generated for a period: the given from/to, widened to the dates
 * found in the time column of its table when it has one (otherwise an internal empty table just
 * triggers the build).
 */
@XmlRootElement( name = "timeWizardDimension" )
public class OlapBuilderTimeWizardDimension extends OlapBuilderTabularDataBasedDimension<OlapBuilderTimeWizardHierarchy>
{
	/**
	 * Only the reference is saved; solveReference resolves it into timeWizardColumn.
	 */
	@XmlElement( name = "timeWizardColumn" )
	@Nullable
	private OlapBuilderDataColumnRef timeWizardColumnRef;

	/**
	 * ISO date-times of the period.
	 */
	@XmlAttribute
	@Nullable
	private String from;

	@XmlAttribute
	@Nullable
	private String to;

	@XmlTransient
	@Nullable
	private IOlapBuilderDataColumnDef timeWizardColumn;

	@XmlTransient
	@Nullable
	private IOlapBuilderTabularDataDef internalTable;

	/**
	 * A null id switches the dimension to the internal table.
	 */
	public void setDataTableId_( @Nullable String tableId )
	{
		setDataTableId( tableId );
	}

	public void setTimeWizardColumnRef( @Nullable OlapBuilderDataColumnRef timeWizardColumnRef )
	{
		this.timeWizardColumnRef = timeWizardColumnRef;
	}

	@Nullable
	public IOlapBuilderDataColumnDef getTimeWizardColumn()
	{
		return timeWizardColumn;
	}

	public void setFromTo( @Nullable LocalDateTime from, @Nullable LocalDateTime to )
	{
		// Stored as LocalDateTime.toString text, so getFrom and getTo can parse it back. A null
		// value stays null.
		this.from = from == null ? null : from.toString();
		this.to = to == null ? null : to.toString();
	}

	@Nullable
	public LocalDateTime getFrom()
	{
		// LocalDateTime.parse throws on text that is not an ISO date-time.
		return from == null ? null : LocalDateTime.parse( from );
	}

	@Nullable
	public LocalDateTime getTo()
	{
		return to == null ? null : LocalDateTime.parse( to );
	}

	/**
	 * Without a table the period is the given one only.
	 */
	public boolean useInternalTable()
	{
		return getDataTableId() == null;
	}

	@Override
	public boolean isTimeDimension()
	{
		return true;
	}

	/**
	 * The time functions (Ytd, Mtd...) navigate it; a cube with several takes its first one.
	 */
	@Override
	public boolean isDefaultTimeDimension()
	{
		return true;
	}

	@Override
	public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies()
	{
		// The only hierarchy kind this dimension takes.
		return new CdSingleItemList<>( OlapBuilderTimeWizardHierarchy.class );
	}

	@Override
	public IOlapBuilderHierarchyDef createEmptyHierarchy()
	{
		return new OlapBuilderTimeWizardHierarchy();
	}

	@Override
	public BaseDimensionBuilder createBuilder( OlapBuilderContext context, OlapDimension olapDimension )
	{
		return new OlapBuilderTimeWizardDimensionBuilder<>( context, olapDimension, this );
	}

	@Override
	@Nullable
	public IOlapBuilderTabularDataDef getDataView()
	{
		// Without a table id the internal table stands in; it is null until solveReference has
		// run.
		return useInternalTable() ? internalTable : super.getDataView();
	}

	@Override
	@Nullable
	public IOlapBuilderTabularDataDef getDataView( Map<String, IOlapBuilderDataTableDef> tables )
	{
		return useInternalTable() ? internalTable : super.getDataView( tables );
	}

	@Override
	public void solveReference( OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView )
	{
		// The superclass runs first, so the hierarchies are resolved against the table looked up
		// by id, before the internal table exists.
		super.solveReference( referenceSolver, dataView );

		if ( useInternalTable() )
		{
			// Rebuilt on each solve and named after the dimension. The column is cleared so that
			// none from an earlier table is kept.
			internalTable = OlapBuilderEmptyDataTable.buildEmpty( getName() );
			timeWizardColumn = null;
		}
		else
		{
			// Here getDataView returns the table that was just resolved.
			timeWizardColumn = referenceSolver.getColumn( getDataView(), timeWizardColumnRef );
		}
	}
}
