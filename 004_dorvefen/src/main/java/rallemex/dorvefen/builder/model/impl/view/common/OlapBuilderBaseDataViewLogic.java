package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.List;

/**
 * The behaviour of a view: listens to the rows of the view's underlying tabular data and fires the
 * view's own rows (built from them) to the view's listeners.
 */
public abstract class OlapBuilderBaseDataViewLogic<VIEW extends OlapBuilderBaseDataView> extends OlapBuilderAbstractTableListener
{
	/**
	 * Fixed at construction; one logic belongs to one view.
	 */
	protected final VIEW view;

	protected OlapBuilderBaseDataViewLogic( VIEW view )
	{
		this.view = view;
	}

	public VIEW getView()
	{
		return view;
	}

	/**
	 * The columns of the view, once the ones of its underlyings are known.
	 */
	public abstract List<IOlapBuilderDataColumnDef> doSetupSelectedColumns( OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver );

	public void onReferenceSolved( OlapBuilderErrorManager errorManager )
	{
	}

	public void onClearAllListeners()
	{
	}

	@Override
	public boolean isForFactBuilding()
	{
		// Delegates to the view, because the logic is registered on the underlyings on the view's
		// behalf.
		return view.isForFactBuilding();
	}

	@Override
	public boolean hasPostOrderListener( OlapBuilderViewCycleDetector cycleDetector )
	{
		return view.hasPostOrderListener( cycleDetector );
	}

	@Override
	public void onTableProcessingPreInit( OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData )
	{
		// Forwarded each time an underlying pre-inits, so with several underlyings the view's
		// listeners receive it once per underlying.
		view.fireTableProcessingPreInit( context );
	}

	@Override
	public String debug()
	{
		return getClass().getSimpleName() + "(" + view.getName() + ")";
	}
}
