package rallemex.dorvefen.builder.model.builders.facts.view;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Rows given one by one to a fact builder (rows of views, filtered table rows): each one goes
 * through the regular (batch) row processing of the facts as a batch of one row.
 */
public class OlapBuilderFactBuilderForView
{
	private final OlapBuilderFactBuilder factBuilder;

	private final AtomicLong rowCount = new AtomicLong();

	public OlapBuilderFactBuilderForView( OlapBuilderFactBuilder factBuilder )
	{
		this.factBuilder = factBuilder;
	}

	public boolean onNewRow( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
		@Nullable IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow row )
	{
		// The count only feeds the debug log at completion. AtomicLong keeps it exact if rows come
		// from several threads.
		rowCount.incrementAndGet();

		// Each row goes as an immutable one element list. The result of onNewRows is returned
		// unchanged.
		return factBuilder.onNewRows( context, originalTable, tabularData, columns, partitionKey, rowNb, Collections.singletonList( row ) );
	}

	public void onTableProcessingCompleted( OlapBuilderContext context )
	{
		context.getLoggers().builderFacts().debug( "[facts] " + factBuilder.getFactsDefinition().getName() + " rows processed one by one : " + rowCount.get() );
	}
}
