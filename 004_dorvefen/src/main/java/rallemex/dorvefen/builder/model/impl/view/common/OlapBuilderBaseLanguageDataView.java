package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A view whose rows are computed by user code (a programming language) from the rows of its main
 * table; subclasses may add other tables.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public abstract class OlapBuilderBaseLanguageDataView<VIEW extends OlapBuilderBaseLanguageDataView, LOGIC extends OlapBuilderBaseLanguageDataViewLogic>
	extends OlapBaseBuilderMultiTableDataView<VIEW, LOGIC>
{
	/**
	 * The main table id, stored under the same XML attribute name as single-table views use.
	 */
	@XmlAttribute( name = "tableId" )
	@Nullable
	private String tableId;

	/**
	 * The main table, resolved from tableId by solveDirectReferences and null before that.
	 */
	@XmlTransient
	@Nullable
	protected IOlapBuilderTabularDataDef underlying;

	/**
	 * Page of the documentation of this kind of view.
	 */
	@Nullable
	public abstract String getHelpUrl();

	@Nullable
	public String getTableId()
	{
		return tableId;
	}

	public void setTableId( @Nullable String tableId )
	{
		this.tableId = tableId;
	}

	/**
	 * The table whose rows drive the view.
	 */
	@Nullable
	public IOlapBuilderTabularDataDef getDirectUnderlying()
	{
		return underlying;
	}

	@Override
	public OlapBuilderSchedulingPolicy schedulingPolicy()
	{
		// Always post-order, so this view and any tabular data feeding it report a post-order
		// listener.
		return OlapBuilderSchedulingPolicy.POST_ORDER;
	}

	@Override
	public List<String> getInternalTabularDataIds()
	{
		List<String> ids = new ArrayList<>();

		// A missing tableId gives an empty list rather than a null entry.
		if ( tableId != null )
			ids.add( tableId );

		return ids;
	}

	@Override
	protected List<IOlapBuilderTabularDataDef> getInternalUnderlyings()
	{
		List<IOlapBuilderTabularDataDef> underlyings = new ArrayList<>();

		// Holds the main table only once it has been resolved.
		if ( underlying != null )
			underlyings.add( underlying );

		return underlyings;
	}

	@Override
	public void solveDirectReferences( OlapBuilderReferenceSolver referenceSolver )
	{
		// Re-resolved on each pass; a null tableId is passed on as it is.
		underlying = referenceSolver.getTabularData( tableId );
	}
}
