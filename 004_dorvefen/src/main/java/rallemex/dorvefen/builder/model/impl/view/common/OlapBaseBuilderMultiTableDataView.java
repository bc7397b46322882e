package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * A view computed from several underlying tabular data, referenced by id.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public abstract class OlapBaseBuilderMultiTableDataView<VIEW extends OlapBaseBuilderMultiTableDataView, LOGIC extends OlapBuilderMultiTableDataViewLogic>
	extends OlapBuilderBaseDataView<VIEW, LOGIC>
{
	@XmlElement( name = "tableId" )
	private List<String> tableIds = new ArrayList<>();

	@XmlTransient
	private List<IOlapBuilderTabularDataDef> underlyings = new ArrayList<>();

	/**
	 * A copy: subclasses add their own ids.
	 */
	public List<String> getInternalTabularDataIds()
	{
		return new ArrayList<>( tableIds );
	}

	protected List<IOlapBuilderTabularDataDef> getInternalUnderlyings()
	{
		return new ArrayList<>( underlyings );
	}

	@Override
	public List<IOlapBuilderTabularDataDef> getDirectUnderlyings()
	{
		return getInternalUnderlyings();
	}

	@Override
	public void solveDirectReferences( OlapBuilderReferenceSolver referenceSolver )
	{
		List<IOlapBuilderTabularDataDef> solved = new ArrayList<>();

		// Uses the overridable getter, so ids added by subclasses are resolved too.
		for ( String tableId : getInternalTabularDataIds() )
		{
			IOlapBuilderTabularDataDef underlying = referenceSolver.getTabularData( tableId );

			// Ids the solver cannot resolve are dropped silently, so there can be fewer
			// underlyings than ids. Their order follows the ids.
			if ( underlying != null )
				solved.add( underlying );
		}

		// Replaced as a whole. getDirectUnderlyings() returns an empty list until this has run.
		underlyings = solved;
	}
}
