/*
 * Table listener that loads translation rows into an OlapSchemaLocalization while the builder
 * reads a tabular source. The start and completion of a table's processing are forwarded to the
 * localization's onProcessingStarted and onProcessingDone. Each row in between becomes one
 * addLocalization call per non-empty locale cell. Every call on the shared localization holds its
 * monitor, so these calls are serialized against each other and against any other code locking the
 * same object.
 */
package rallemex.dorvefen.builder.model.impl.localization;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderLocalizationBuilder extends OlapBuilderAbstractTableListener {
	private final OlapSchemaLocalization	localization;


	public OlapBuilderLocalizationBuilder(OlapSchemaLocalization localization) {
		this.localization = localization;
	}


	@Override
	public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
		super.onTableProcessingStarted(context, tabularData);
		synchronized (localization) {
			localization.onProcessingStarted();
		}
	}


	@Override
	public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
		super.onTableProcessingCompleted(context, tabularData);
		synchronized (localization) {
			localization.onProcessingDone();
		}
	}


	@Override
	public void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
		super.onTableProcessingFinally(context, tabularData);
	}


	@Override
	public boolean onNewRow(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data) {
		// A table with only the key column has no locale columns; this is the only path that
		// returns false.
		if(columns.size()<=1)
			return false;

		// first column holds the key, each following column is named after a locale
		IOlapBuilderDataColumnDef keyColumn = columns.get(0);
		Comparable key = data.getJavaNativeDataValue(keyColumn);
		// Rows with a null or empty key are skipped, but they still return true like a processed
		// row.
		if(key==null)
			return true;
		String keyAsString = key.toString();
		if(CdStringUtils.isEmpty(keyAsString))
			return true;

		// For example, columns key, en and fr with the row greeting, Hello, null add only the
		// locale en with key greeting and value Hello; the null fr cell is skipped.
		for(int ii=1;ii<columns.size();ii++) {
			IOlapBuilderDataColumnDef localeColumn = columns.get(ii);
			Comparable value = data.getJavaNativeDataValue(localeColumn);
			if(value!=null) {
				String valueAsString = value.toString();
				if(!CdStringUtils.isEmpty(valueAsString)) {
					String locale = localeColumn.getName();
					synchronized (localization) {
						localization.addLocalization(locale, keyAsString, valueAsString);						
					}
				}
			}
		}
		return true;
	}
}
