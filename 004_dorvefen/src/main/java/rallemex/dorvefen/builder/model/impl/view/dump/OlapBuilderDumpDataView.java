package rallemex.dorvefen.builder.model.impl.view.dump;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.validation.OlapValidator;
import rallemex.dorvefen.builder.model.validation.view.OlapBuilderBaseDataViewValidator;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Debugging view: passes the rows of its table through unchanged while writing them to a text
 * file (a directory gets a file named after the view).
 */
@XmlRootElement( name = "dumpDataView" )
@XmlAccessorType( XmlAccessType.FIELD )
public class OlapBuilderDumpDataView extends OlapBuilderSingleTableDataView<OlapBuilderDumpDataView, OlapBuilderDumpDataViewLogic>
{
	public static final CdProperty FILE_NAME = new CdReadWriteProperty( OlapBuilderDumpDataView.class, "fileName" );

	public static final CdProperty COLUMN_SEPARATOR = new CdReadWriteProperty( OlapBuilderDumpDataView.class, "columnSeparator" );

	/**
	 * Resolved against the runtime's root file system by createFile.
	 */
	@XmlElement( name = "fileName" )
	private String fileName = "";

	/**
	 * The stored default is the two-character text backslash and t, not a tab character.
	 */
	@XmlElement( name = "columnSeparator" )
	private String columnSeparator = "\\t";

	@Override
	protected OlapBuilderDumpDataViewLogic createLogic()
	{
		return new OlapBuilderDumpDataViewLogic( this );
	}

	@Override
	public OlapBuilderSchedulingPolicy schedulingPolicy()
	{
		// Post-order, like the language views.
		return OlapBuilderSchedulingPolicy.POST_ORDER;
	}

	@Override
	public String getInternalFriendlyTypeName()
	{
		// For example "Dump View ( sales )" once solved, or "Dump View ( <null> )" before that.
		return "Dump View ( " + ( underlying != null ? underlying.getName() : "<null>" ) + " )";
	}

	@Override
	public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderDumpDataView> getValidator()
	{
		// Only the base view checks apply; the file name and separator are not validated here.
		return new OlapBuilderBaseDataViewValidator<OlapBuilderDumpDataView>()
		{
		};
	}

	public String getColumnSeparator()
	{
		return columnSeparator;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * The dump file (or directory), within the data file system of the runtime.
	 */
	public OlapFile createFile( OlapRuntimeContext context )
	{
		return context.getRootFileSystem().create( fileName );
	}
}
