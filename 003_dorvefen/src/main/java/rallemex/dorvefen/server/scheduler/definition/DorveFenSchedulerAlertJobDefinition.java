/*
 * Holds the settings of one scheduled alert: schema, alert statement, mail recipients and texts,
 * PDF and widget export options, and a separate set of mail settings for failures. The same state
 * is bound to XML through JAXB under the root element "alert" and to JSON through write and read,
 * which first delegate to the base job definition and then handle this class's keys. Getters fill
 * gaps with defaults, such as "A4", "Portrait" or a timeout of 0, and the error subject and body
 * fall back to generated text. Parsed recipient arrays are transient: callers set them after
 * parsing, and they are neither serialized nor restored.
 */
package rallemex.dorvefen.server.scheduler.definition;

import rallemex.common.bean.IEmptyable;
import rallemex.common.gvi.json.serializer.JsonReader;
import rallemex.common.gvi.json.serializer.JsonWriteable;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerAlertJobDefinitionValidator;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidationContext;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.mail.internet.InternetAddress;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

@XmlRootElement( name = "alert" )
public class DorveFenSchedulerAlertJobDefinition extends DorveFenSchedulerJobDefinition <DorveFenSchedulerAlertJobDefinition> 
											   implements JsonWriteable, IEmptyable <DorveFenSchedulerAlertJobDefinition> {
	
	/**
	 * Each constant names a field by its string, so renaming a field means updating the matching
	 * string here. LOCALE is the only one built without CdProperty.Access.FIELD, so it gets
	 * whatever access the two-argument constructor uses.
	 */
	public static final CdProperty ROLE_NAME 		= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "roleName"    , CdProperty.Access.FIELD );
	public static final CdProperty LOCALE 			= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "locale"      );
	public static final CdProperty SCHEMA_NAME 		= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "schemaName"  , CdProperty.Access.FIELD );
	public static final CdProperty ALERT_NAME 		= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "alertName"   , CdProperty.Access.FIELD );
	public static final CdProperty ALERT_STATEMENT 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "alertStatement" , CdProperty.Access.FIELD );
	public static final CdProperty ALERT_CUBE_NAME	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "alertCubeName" , CdProperty.Access.FIELD );
	public static final CdProperty TO_ADDRESSES 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "toAddresses"  , CdProperty.Access.FIELD );
	public static final CdProperty SUBJECT 			= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "subject"  , CdProperty.Access.FIELD );
	public static final CdProperty BODY 			= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "body"  , CdProperty.Access.FIELD );
	public static final CdProperty WEB_REPORT_VERSION	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "webReportVersion"  , CdProperty.Access.FIELD );
	public static final CdProperty REPORT_PDF       = 	
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "reportPdf"  , CdProperty.Access.FIELD );
	public static final CdProperty REPORT_PDF_TIMEOUT 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "reportPdfTimeout"  , CdProperty.Access.FIELD );
	public static final CdProperty PAGE_SIZE           = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "pageSize"  , CdProperty.Access.FIELD );
	public static final CdProperty PAGE_ORIENTATION    = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "pageOrientation"  , CdProperty.Access.FIELD );
	public static final CdProperty OPTION_JS    = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "optionJS"  , CdProperty.Access.FIELD );
	public static final CdProperty TO_ADDRESSES_ON_ERROR = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "toAddressesOnError"  , CdProperty.Access.FIELD );
	public static final CdProperty SUBJECT_ON_ERROR = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "subjectOnError"  , CdProperty.Access.FIELD );
	public static final CdProperty BODY_ON_ERROR 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "bodyOnError"  , CdProperty.Access.FIELD );
	public static final CdProperty V8_REPORT_PDF       = 	
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8reportPdf"  , CdProperty.Access.FIELD );
	public static final CdProperty V8_PAGE_SIZE           = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8pageSize"  , CdProperty.Access.FIELD );
	public static final CdProperty V8_PAGE_ORIENTATION           = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8pageOrientation"  , CdProperty.Access.FIELD );
	public static final CdProperty V8_FILE_NAME           = 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8fileName"  , CdProperty.Access.FIELD );
	public static final CdProperty V8_REPORT_PDF_TIMEOUT 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8reportPdfTimeout"  , CdProperty.Access.FIELD );
	
	public static final CdProperty V8_REPORT_WIDGET 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8reportWidget"  , CdProperty.Access.FIELD );
	public static final CdProperty V8_REPORT_WIDGET_EXPORT_TYPE 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8reportWidgetExportType"  , CdProperty.Access.FIELD );
	public static final CdProperty V8_REPORT_WIDGET_FILE_NAME 	= 
		new CdReadWriteProperty( DorveFenSchedulerAlertJobDefinition.class, "v8reportWidgetFileName"  , CdProperty.Access.FIELD );
	
	/**
	 * Created once per class and shared by every alert definition. getTriggerDefinitions appends
	 * this same single on-data-changed instance to each instance's list.
	 */
	private static List<Object> TRIGGER_DEFINITIONS =
			Arrays.asList( new DorveFenSchedulerOnDataChangedTriggerDefinition() );
	
	/**
	 * Both are optional. The locale passes through CdLocaleXmlAdapter when it is converted to and
	 * from XML.
	 */
	@XmlElement( name = "roleName", required = false      ) @Nullable    private String roleName;
	@XmlJavaTypeAdapter( CdLocaleXmlAdapter.class )
	@XmlElement( name = "locale", required = false        ) @Nullable    private Locale locale;
	/**
	 * The required flags are JAXB metadata only; nothing in this class checks them, and every
	 * field starts as null.
	 */
	@XmlElement( name = "schemaName", required = true     ) 			 private String schemaName;
	@XmlElement( name = "alertName", required = true      ) 			 private String alertName;
	@XmlElement( name = "alertStatement", required = true ) 		     private String alertStatement;
	@XmlElement( name = "alertCubeName", required = false ) @Nullable 	 private String alertCubeName;	
	@XmlElement( name = "toAddresses", required = true    ) 			 private String toAddresses;
	@XmlElement( name = "subject", required = true        ) 			 private String subject;
	@XmlElement( name = "body", required = true           ) 			 private String body;
	@XmlElement( name = "webReportVersion", required = false ) 	         private String webReportVersion;
	@XmlElement( name = "reportPdf", required = false     ) 		     private String reportPdf;
	@XmlElement( name = "v8reportPdf", required = false )				 private String v8reportPdf;
	/**
	 * Boxed Integers let an unset timeout stay null; the int getters turn that null into 0.
	 */
	@XmlElement( name = "reportPdfTimeout", required = false ) @Nullable 	 private Integer reportPdfTimeout;	
	@XmlElement( name = "v8reportPdfTimeout", required = false ) @Nullable    private Integer v8reportPdfTimeout;
	@XmlElement( name = "pageSize", required = false      ) @Nullable 	 private String pageSize;
	@XmlElement( name = "v8pageSize", required = false      ) @Nullable  private String v8pageSize;
	@XmlElement( name = "v8pageOrientation", required = false ) @Nullable private String v8pageOrientation;
	@XmlElement( name = "v8fileName", required = false ) @Nullable private String v8fileName;
	@XmlElement( name = "pageOrientation", required = false ) @Nullable  private String pageOrientation;
		
	@XmlElement( name = "optionJS", required = false )  @Nullable       private String optionJS;

	@XmlElement( name = "v8reportWidget", required = false )  @Nullable       private String v8reportWidget;
	@XmlElement( name = "v8reportWidgetExportType", required = false )  @Nullable       private String v8reportWidgetExportType;
	@XmlElement( name = "v8reportWidgetFileName", required = false )  @Nullable       private String v8reportWidgetFileName;
	
	@XmlElement( name = "toAddressesOnError", required = false ) @Nullable private String toAddressesOnError;
	@XmlElement( name = "subjectOnError", required = false     ) @Nullable 	 private String subjectOnError;
	@XmlElement( name = "bodyOnError", required = false       ) @Nullable	 private String bodyOnError;
	
	/**
	 * Not part of the XML, and not written or read as JSON either. It stays null until
	 * setParsedToAddresses is called.
	 */
	@XmlTransient private InternetAddress[] parsedToAddresses;
	
	@XmlTransient private InternetAddress[] parsedToAddressesOnError;

	/**
	 * Only the trigger is set, to a cron trigger; every other field keeps its current value. It
	 * returns this so calls can be chained.
	 */
	@Override public DorveFenSchedulerAlertJobDefinition setupForEmptyModel()
	{
		trigger = new DorveFenSchedulerCronTriggerDefinition(  );
		
		return this;
	}
	
	
	/**
	 * Sets a sample alert name and an on-data-changed trigger built with 1 and TimeUnit.DAYS.
	 * Other fields, including schemaName, are left untouched.
	 */
	public DorveFenSchedulerAlertJobDefinition setupForDev() {
		alertName = "Limit Check";
		trigger = new DorveFenSchedulerOnDataChangedTriggerDefinition( 1 , TimeUnit.DAYS );
		return this;
	}
	

	@Override
	public OlapValidator <DorveFenSchedulerDefinitionValidationContext, 
						  DorveFenSchedulerDefinition, 
						  DorveFenSchedulerAlertJobDefinition> getValidator() {
		
		return new DorveFenSchedulerAlertJobDefinitionValidator();
	}
	

	/**
	 * Copies the base list into a new ArrayList first, so appending never changes the list the
	 * base class returned. The result is the base entries followed by the shared on-data-changed
	 * definition.
	 */
	@Override public List<Object> getTriggerDefinitions()
	{
		List<Object> triggers = new ArrayList<>( super.getTriggerDefinitions() );
		
		triggers.addAll( TRIGGER_DEFINITIONS );
		
		return triggers;
	}
	
	/**
	 * The on-data-changed trigger is tied to this alert's own schema; the result is null until
	 * schemaName is set.
	 */
	@Override @Nullable public String getSchemaForOnDataChanged() {
		return schemaName;
	}
	
	
	// --------------------------------------------------------------------------------
	
	@Nullable public String getRoleName()
	{
		return roleName;
	}
	
	
	@Nullable public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Gives Locale.toString or null. For example, Locale.FRANCE gives "fr_FR". write uses this
	 * form for the "locale" key.
	 */
	@Nullable public String getLocaleName()
	{
		return locale != null ? locale.toString() : null;
	}
	
	public String getSchemaName()
	{
		return schemaName;
	}
	
	public String getAlertName()
	{
		return alertName;
	}
	
	public String getAlertStatement()
	{
		return alertStatement;
	}
	
	@Nullable public String getAlertCubeName()
	{
		return alertCubeName;
	}
	
	public String getToAddresses()
	{
		return toAddresses;
	}
	
	/**
	 * Null until setParsedToAddresses is called; nothing in this class derives it from
	 * toAddresses.
	 */
	@Nullable public InternetAddress[] getParsedToAddresses()
	{
		return parsedToAddresses;
	}
	

	public void setParsedToAddresses( InternetAddress[] parsedToAddresses )
	{
		this.parsedToAddresses = parsedToAddresses;
	}
	
	
	public String getSubject()
	{
		return subject;
	}
	
	public String getBody()
	{
		return body;
	}
	
	public String getWebReportVersion() {
		return webReportVersion;
	}
	
	/**
	 * True when either the classic or the v8 PDF setting is non-empty. For example, reportPdf null
	 * and v8reportPdf "x" gives true.
	 */
	public boolean hasReportPdf()
	{
		
		return CdStringUtils.isNotEmpty( reportPdf ) || CdStringUtils.isNotEmpty(v8reportPdf);
	}
	
	public String getV8ReportPdf() {
		return v8reportPdf;
	}
	@Nullable
	public String getV8ReportWidget()
	{
		
		return v8reportWidget;
	}
	@Nullable
	public String getV8ReportWidgetExportType()
	{
		
		return v8reportWidgetExportType;
	}
	@Nullable
	public String getV8ReportWidgetFileName()
	{
		
		return v8reportWidgetFileName;
	}
	
	public String getReportPdf()
	{
	 	return reportPdf;
	}
	
	public int getReportPdfTimeout()
	{
		// An unset timeout is reported as 0, so callers cannot tell unset from an explicit 0.
		if(reportPdfTimeout != null){
			return reportPdfTimeout;
		}
		return 0;
	}
	
	public int getV8ReportPdfTimeout()
	{
		if(v8reportPdfTimeout != null){
			return v8reportPdfTimeout;
		}
		return 0;
	}
	
	public String getPageSize()
	{
		// An empty or null page size falls back to "A4".
		return CdStringUtils.isNotEmpty( pageSize ) ? pageSize : "A4";
	}
	
	public String getPageOrientation()
	{
		// Returns the configured case as is, unlike getV8PageOrientation, which lowercases its
		// result.
		return CdStringUtils.isNotEmpty( pageOrientation ) ? pageOrientation : "Portrait";
	}
	
	/**
	 * No margins are stored here: each margin getter returns the caller's default unchanged.
	 */
	public double getMarginTop (double defaultValue)
	{
		return defaultValue;
	}
	
	public double getMarginRight (double defaultValue)
	{
		return defaultValue;
	}
	
	public double getMarginBottom (double defaultValue)
	{
		return defaultValue;
	}
	
	public double getMarginLeft (double defaultValue)
	{
		return defaultValue;
	}
	
	public String getV8PageSize()
	{
		return CdStringUtils.isNotEmpty( v8pageSize ) ? v8pageSize : "A4";
	}
	
	public String getV8PageOrientation()
	{
		// The result is always lowercased. With nothing set it gives "portrait", and a configured
		// "Landscape" gives "landscape".
		return  (CdStringUtils.isNotEmpty( v8pageOrientation ) ? v8pageOrientation : "Portrait").toLowerCase();
	}
	 @Nullable 
	public String getV8FileName()
	{
		return v8fileName;
	}
	
	
	@Nullable public String getOptionJS()
	{
		return optionJS;
	}
	
	@Nullable public String getToAddressesOnError()
	{
		return toAddressesOnError;
	}
	
	/**
	 * Falls back to the regular recipients when no error recipients were set, so failure mails go
	 * to the normal list by default; both may still be null.
	 */
	@Nullable public InternetAddress[] getParsedToAddressesOnError()
	{
		if ( parsedToAddressesOnError != null )
		{
			return parsedToAddressesOnError;
		}
		else
		{
			return parsedToAddresses;
		}
	}
	

	/**
	 * The parameter is named parsedToAddresses, but the value is stored as the error recipients
	 * only.
	 */
	public void setParsedToAddressesOnError( InternetAddress[] parsedToAddresses )
	{
		this.parsedToAddressesOnError = parsedToAddresses;
	}
	
	
	@Nullable public String getSubjectOnError()
	{
		return subjectOnError;
	}
	
	@Nullable public String getBodyOnError()
	{
		return bodyOnError;
	}
	
	/**
	 * A configured subject wins and error is not used. Otherwise the alert and schema names are
	 * used, e.g. "dorveFen Alert Processing Error : Limit Check (Sales)".
	 */
	public String getSubjectOnErrorX ( @Nullable String error )
	{
		if ( CdStringUtils.isNotEmpty( subjectOnError ) )
		{
			return subjectOnError;
		}
		else 
		{
			// If alertName or schemaName is null, String.format prints the word "null" in its
			// place.
			String subject = String.format( "dorveFen Alert Processing Error : %s (%s)", 
											alertName, schemaName );
			
			return subject;
		}
	}
	
	/**
	 * A configured bodyOnError is returned verbatim. Otherwise the generated body adds the
	 * "disabled" remark only when isContinueOnError() is false, and shows "n/a" when error is null
	 * or empty. For example, schema "Sales", alert "Limit Check", continue-on-error off and no
	 * error give "The processing of the alert has failed (the alert has been * disabled *)."
	 * followed by the schema, alert and "Error  : n/a" lines.
	 */
	public String getBodyOnErrorX ( @Nullable String error )
	{
		if ( CdStringUtils.isNotEmpty( bodyOnError ) )
		{
			return bodyOnError;
		}
		else 
		{
			String body = String.format( "The processing of the alert has failed%s.\n\n" +
										 "Please consult your dorveFen administrator for more details.\n\n" +
										 "Schema : %s\n" +
										 "Alert  : %s\n" +
										 "Error  : %s",
										 isContinueOnError() ? "" : " (the alert has been * disabled *)", 
										 schemaName,
										 alertName,
										 CdStringUtils.isNotEmpty( error ) ? error : "n/a" );
			return body;
		}
	}
	
	// --------------------------------------------------------------------------------
	
	@Override public String getInfoForLogging() 
	{
		// The prefix ends in a space and the next part starts with one. So a disabled alert logs
		// "(disabled)  schema:Sales alert:Limit Check", and an enabled one begins with " schema:".
		String enabled = !isEnabled() ? "(disabled) " : "";
		
		return enabled +  " schema:" + schemaName + " alert:" + alertName;
	}
	
	// --------------------------------------------------------------------------------
	
	@Override public String toString()
	{
		// Adds nothing to the base class's text, so none of this class's fields appear in it.
		return super.toString();
	}
	
	// --------------------------------------------------------------------------------
	
	@Override public void write( JsonWriter writer )
	{
		// The leading "," of each pair relies on super.write having already written the preceding
		// entries. Values go through the getters, so defaults are written out: an unset pageSize
		// becomes "A4", unset timeouts become 0 and v8pageOrientation is lowercased. A write and
		// read round trip therefore stores those defaults explicitly, and parsed addresses are not
		// written.
		super.write( writer );
		
		writer.write( ","  ).write( "roleName"              , getRoleName()             )
			  .write( ","  ).write( "locale"                , getLocaleName()           )
			  .write( ","  ).write( "schemaName"            , getSchemaName()             )
			  .write( ","  ).write( "alertName"             , getAlertName()            )
			  .write( ","  ).write( "alertStatement"        , getAlertStatement()       )
			  .write( ","  ).write( "alertCubeName"         , getAlertCubeName()        )			  
			  .write( ","  ).write( "toAddresses"           , getToAddresses()          )
			  .write( ","  ).write( "subject"               , getSubject()              )
			  .write( ","  ).write( "body"                  , getBody()                 )
			  .write( ","  ).write( "webReportVersion"      , getWebReportVersion()     )
			  .write( ","  ).write( "reportPdf"             , getReportPdf()            )
			  .write( ","  ).write( "reportPdfTimeout"      , getReportPdfTimeout()     )
			  .write( ","  ).write( "pageSize"              , getPageSize()             )
			  .write( ","  ).write( "pageOrientation"       , getPageOrientation()      )
			  .write( ","  ).write( "optionJS"       , getOptionJS()      )
			  .write( ","  ).write( "toAddressesOnError"    , getToAddressesOnError()   )
			  .write( ","  ).write( "subjectOnError"        , getSubjectOnError()       )
			  .write( ","  ).write( "bodyOnError"           , getBodyOnError()          )
			  .write( ","  ).write( "v8reportPdf"           , getV8ReportPdf()          )
			  .write( ","  ).write( "v8reportPdfTimeout"    , getV8ReportPdfTimeout()   )
			  .write( ","  ).write( "v8pageSize"            , getV8PageSize()           )
			  .write( ","  ).write( "v8pageOrientation"     , getV8PageOrientation()    )
			  .write( ","  ).write( "v8fileName"            , getV8FileName()           )
			  .write( ","  ).write( "v8reportWidget"        , getV8ReportWidget()       )
			  .write( ","  ).write( "v8reportWidgetExportType", getV8ReportWidgetExportType() )
			  .write( ","  ).write( "v8reportWidgetFileName", getV8ReportWidgetFileName() );
	}
		
	// --------------------------------------------------------------------------------
	
	@Override public void read ( JsonReader reader )
	{
		// Reads the base definition first, then looks up each field by the same key that write
		// uses, so a key renamed on one side must be renamed on the other. The transient parsed
		// address arrays are not touched here and keep their previous values.
		super.read( reader );
		
		this.roleName           = reader.readString( "roleName" );
		this.locale             = reader.readLocale( "locale" );
		this.schemaName         = reader.readString( "schemaName" );
		this.alertName          = reader.readString( "alertName" );
		this.alertStatement     = reader.readString( "alertStatement" );
		this.alertCubeName      = reader.readString( "alertCubeName" );
		this.toAddresses        = reader.readString( "toAddresses" );
		this.subject            = reader.readString( "subject" );
		this.body               = reader.readString( "body" );
		this.reportPdf          = reader.readString( "reportPdf" );
		this.webReportVersion	= reader.readString( "webReportVersion" );
		this.reportPdfTimeout   = reader.readInt   ( "reportPdfTimeout" );
		this.pageSize           = reader.readString( "pageSize" );
		this.pageOrientation    = reader.readString( "pageOrientation" );
		this.optionJS    = reader.readString( "optionJS" );
		this.toAddressesOnError = reader.readString( "toAddressesOnError" );
		this.subjectOnError     = reader.readString( "subjectOnError" );
		this.bodyOnError        = reader.readString( "bodyOnError" );
		this.v8reportPdf        = reader.readString( "v8reportPdf" );
		this.v8reportPdfTimeout = reader.readInt   ( "v8reportPdfTimeout" );
		this.v8pageSize         = reader.readString( "v8pageSize" );
		this.v8pageOrientation  = reader.readString( "v8pageOrientation" );
		this.v8fileName         = reader.readString( "v8fileName" );
		this.v8reportWidget     = reader.readString( "v8reportWidget" );
		this.v8reportWidgetExportType = reader.readString( "v8reportWidgetExportType" );
		this.v8reportWidgetFileName   = reader.readString( "v8reportWidgetFileName" );
	}	
}
