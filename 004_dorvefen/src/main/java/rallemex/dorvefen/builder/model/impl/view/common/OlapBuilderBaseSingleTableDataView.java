package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.Collections;
import java.util.List;

import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A view computed from one underlying tabular data.
 */
public abstract class OlapBuilderBaseSingleTableDataView<VIEW extends OlapBuilderBaseSingleTableDataView, LOGIC extends OlapBuilderSingleTableDataViewLogic>
	extends OlapBuilderBaseDataView<VIEW, LOGIC>
{
	/**
	 * Null until solveDirectReferences runs.
	 */
	@XmlTransient
	@Nullable
	protected IOlapBuilderTabularDataDef underlying;

	/**
	 * Id of the underlying tabular data.
	 */
	@Nullable
	public abstract String getTableId();

	@Nullable
	public IOlapBuilderTabularDataDef getDirectUnderlying()
	{
		return underlying;
	}

	@Override
	public List<String> getInternalTabularDataIds()
	{
		String tableId = getTableId();
		// No id gives no internal ids, rather than a list holding null.
		return tableId == null ? Collections.emptyList() : Collections.singletonList( tableId );
	}

	@Override
	public List<IOlapBuilderTabularDataDef> getDirectUnderlyings()
	{
		// Empty until resolved, so the cycle detector and the listener wiring see no underlying
		// before solving.
		return underlying == null ? Collections.emptyList() : Collections.singletonList( underlying );
	}

	@Override
	public void solveDirectReferences( OlapBuilderReferenceSolver referenceSolver )
	{
		// Resolved again on each pass, so a changed table id takes effect at the next solve.
		underlying = referenceSolver.getTabularData( getTableId() );
	}
}
