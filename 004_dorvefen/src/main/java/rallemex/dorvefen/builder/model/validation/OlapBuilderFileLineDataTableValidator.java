/*
 * Validates a file-based data table. It checks the encoding first, then the column separator and
 * the inherited non-empty checks, and for partitioned tables it checks that every file name yields
 * a partition. The partition check opens a pooled directory connection, walks the file names
 * through a line reader and the table's partition extractor, and gathers the failing names into
 * one error. checkTableExists supplies the existence test for single-file and multi-file tables.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderBaseFileDataTable;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderLineDataTable;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.nio.charset.Charset;
import java.sql.SQLException;

public class OlapBuilderFileLineDataTableValidator extends OlapBuilderNonEmptyDataTableValidator<OlapBuilderDirectoryConnection, IOlapBuilderDataSource<OlapBuilderDirectoryConnection>>{
	@Override
	protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDataSource<OlapBuilderDirectoryConnection> dataSource, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection> dataTable){
		// The table must be a file data table; any other type fails here with a
		// ClassCastException.
		OlapBuilderBaseFileDataTable myDataTable = (OlapBuilderBaseFileDataTable)dataTable;
		
		String encoding = myDataTable.getFileEncoding();
		// An unsupported encoding skips the separator and inherited checks, but partitioning is
		// still checked afterwards.
		if(!Charset.isSupported(encoding)){
			context.addError(OlapBuilderErrorCode.CHAR_ENCODING_NOT_SUPPORTED, encoding);
		}
		else{
			validateColumnSeparator(context, myDataTable);
			super.doValidate(context, dataSource, dataTable);
		}
		
		if(myDataTable.hasTablePartitioning()){
			StringBuilder builder = new StringBuilder(); // errors string
			
			OlapBuilderConnectionPool connectionPool = context.getConnectionPool();
			// The finally block releases this connection whatever happens while file names are
			// read.
			OlapBuilderDirectoryConnection connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), myDataTable.getDataSource());
			try{
				CdLineReader lineReader = myDataTable.createLineReader(context.asRuntimeContext(), connection);
				// A null reader means no file names are checked and no partition error is added.
				if(lineReader != null){
					OlapBuilderBaseFileDataTable.PartitionExtractor extractor = myDataTable.createPartitionExtractor();
					lineReader.forEachFileName(fileName -> {
						boolean error = false;
						try{
							// A file fails when the extractor returns an empty value or throws.
							// For example, if a.csv and b.csv both fail, the list becomes
							// "a.csv,b.csv", with a comma placed before every name except the
							// first.
							error = CdStringUtils.isEmpty(extractor.extract(fileName));
						}
						catch(OlapBuilderErrorException ex){
							error = true;
						}
						if(error){
							builder.append(builder.toString().isEmpty() ? "" : ",").append(fileName);
						}
					});
				}
			}
			finally{
				connectionPool.releaseOpenedConnection(connection);
			}
			String errors = builder.toString();
			if(!errors.isEmpty()){
				// A single error covers all failing files; it is attached to the partitioning
				// strategy field and gives the strategy and the list.
				context.addError(OlapBuilderBaseFileDataTable.PARTITIONING_STRATEGY,
						OlapBuilderErrorCode.WRONG_PARTITION_STRATEGY, myDataTable.getPartitioningStrategy(), errors);
			}
		}
	}
	
	protected void validateColumnSeparator(OlapBuilderValidationContext context, OlapBuilderBaseFileDataTable myDataTable){
		validateNotNullField(context, OlapBuilderLineDataTable.COLUMN_SEPARATOR, myDataTable.getColumnSeparator());
	}
	
	@Override
	protected boolean checkTableExists(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection, IOlapBuilderDataTableDef<OlapBuilderDirectoryConnection> dataTable) throws SQLException{
		OlapBuilderBaseFileDataTable myDataTable = (OlapBuilderBaseFileDataTable)dataTable;
		// A single-file table exists only if its file exists on the connection.
		if(myDataTable.isSingleFile()){
			String fileName = myDataTable.getFileName();
			return connection.isFileExist(context, fileName);
		}
		// table is existing (which is true here) because multiple file can deliver empty result
		return true;
	}
}
