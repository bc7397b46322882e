/*
 * Describes how an alert job definition is laid out as an editable model in the admin UI.
 * doSetupProperties registers each alert field in a named group (general, trigger, MDX, email and
 * report export) with its field type and flags. Nested values such as the scheduled info and the
 * trigger take their own model types, and role and schema fields carry completion actions. The
 * report groups are added only when the context enables the matching reporting feature, and page
 * size choices are read from the print service configuration.
 */
package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSizes;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.ux.admin.queries.completion.UxCompleteQueryMeta;
import rallemex.dorvefen.ux.admin.queries.completion.UxCompletionType;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerTriggerModelType;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJobModelType;
import rallemex.dorvefen.ux.common.field.UxFieldEditorMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.model.UxModelType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxAlertModelType extends UxModelType<DorveFenSchedulerAlertJobDefinition>
{
	/**
	 * Group keys under which properties are registered; the PDF group has a deprecated twin that
	 * holds the older report options.
	 */
	public static final String GROUP_GENERAL        = "group.alertGeneral";
	public static final String GROUP_TRIGGER        = "group.alertTrigger";
	public static final String GROUP_MDX            = "group.alertMdx";
	public static final String GROUP_EMAIL          = "group.alertEMail";
	public static final String GROUP_PDF            = "group.alertPDF";
	public static final String GROUP_PDF_DEPRECATED = "group.alertPDF_deprecated";
	public static final String GROUP_WIDGET         = "group.alertWIDGET";
	
	// <editor-fold defaultstate="collapsed" desc="Constructor">
	public UxAlertModelType()
	{
		// "alert" names the model type, and the class ties it to alert job definitions.
		super("alert", DorveFenSchedulerAlertJobDefinition.class);
	}
	
	// </editor-fold>
	
	@Override
	protected void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner,
			@Nullable DorveFenSchedulerAlertJobDefinition model)
	{
		// The translation service is needed below to build the locale and enumerable field types.
		UxBabylonService babylon = context.getUxBabylonService();
		
		// GENERAL
		addProperty(context, GROUP_GENERAL, DorveFenSchedulerJobDefinition.UUID_, UxFieldTypes.STRING, true, true, true);
		addProperty(context, GROUP_GENERAL, DorveFenSchedulerAlertJobDefinition.ALERT_NAME, UxFieldTypes.STRING, true,
				false, true);
		addProperty(context, GROUP_GENERAL, DorveFenSchedulerJobDefinition.DESCRIPTION, UxFieldTypes.STRING, true, false,
				true);
		// Scheduled info is a nested model built by the scheduled-job model type, and this call
		// passes four flags where the plain fields pass three.
		addProperty(context, GROUP_GENERAL, DorveFenSchedulerJobDefinition.SCHEDULED_INFO,
				UxScheduledJobModelType.create(context), false, true, true, false);
		addProperty(context, GROUP_GENERAL, DorveFenSchedulerJobDefinition.ENABLED, UxFieldTypes.BOOLEAN, true, false,
				false);
		addProperty(context, GROUP_GENERAL, DorveFenSchedulerJobDefinition.CONTINUE_ON_ERROR, UxFieldTypes.BOOLEAN, true,
				false, false);
		
		// TRIGGER
		addProperty(context, GROUP_TRIGGER, DorveFenSchedulerJobDefinition.TRIGGER,
				UxAbstractSchedulerTriggerModelType.create(context), true, false, true);
		
		// MDX
		addProperty(context, GROUP_MDX, DorveFenSchedulerAlertJobDefinition.ROLE_NAME, UxFieldTypes.STRING,
				UxCompleteQueryMeta.createAction(context, UxCompletionType.role), true, true, false, true);
		// Locale fields are typed through the translation service fetched above.
		addProperty(context, GROUP_MDX, DorveFenSchedulerAlertJobDefinition.LOCALE, UxFieldTypes.LOCALE(babylon), true,
				false, false);
		// Schema name carries a completion action of the deployedSchema kind, just as role name
		// above carries one of the role kind.
		addProperty(context, GROUP_MDX, DorveFenSchedulerAlertJobDefinition.SCHEMA_NAME, UxFieldTypes.STRING,
				UxCompleteQueryMeta.createAction(context, UxCompletionType.deployedSchema), true, true, false, true);
		addProperty(context, GROUP_MDX, DorveFenSchedulerAlertJobDefinition.ALERT_CUBE_NAME, UxFieldTypes.STRING, true,
				false, false);
		addProperty(context, GROUP_MDX, DorveFenSchedulerAlertJobDefinition.ALERT_STATEMENT, UxFieldTypes.STRING, true,
				false, true);
		
		// EMAIL
		addProperty(context, GROUP_EMAIL, DorveFenSchedulerAlertJobDefinition.TO_ADDRESSES, UxFieldTypes.STRING, true,
				false, true);
		addProperty(context, GROUP_EMAIL, DorveFenSchedulerAlertJobDefinition.SUBJECT, UxFieldTypes.STRING, true, false,
				true);
		// Body fields use the text type instead of string and get a preview editor created with 3.
		addProperty(context, GROUP_EMAIL, DorveFenSchedulerAlertJobDefinition.BODY, UxFieldTypes.TEXT,
				UxFieldEditorMeta.createForPreview(3), true, false, true);
		// The on-error address, subject and body mirror the normal email fields and differ only in
		// the last flag, which is false here.
		addProperty(context, GROUP_EMAIL, DorveFenSchedulerAlertJobDefinition.TO_ADDRESSES_ON_ERROR, UxFieldTypes.STRING,
				true, false, false);
		addProperty(context, GROUP_EMAIL, DorveFenSchedulerAlertJobDefinition.SUBJECT_ON_ERROR, UxFieldTypes.STRING, true,
				false, false);
		addProperty(context, GROUP_EMAIL, DorveFenSchedulerAlertJobDefinition.BODY_ON_ERROR, UxFieldTypes.TEXT,
				UxFieldEditorMeta.createForPreview(3), true, false, false);
		
		// Older report export options appear only when the visualization reporting flag is set on
		// the context; they use plain string and integer types with no fixed choices.
		if (context.isReportVizEnabled())
		{
			//PDF (Deprecated)
			
			addProperty(context, GROUP_PDF_DEPRECATED, DorveFenSchedulerAlertJobDefinition.WEB_REPORT_VERSION,
					UxFieldTypes.STRING, true, false, false);
			addProperty(context, GROUP_PDF_DEPRECATED, DorveFenSchedulerAlertJobDefinition.REPORT_PDF, UxFieldTypes.STRING,
					true, false, false);
			addProperty(context, GROUP_PDF_DEPRECATED, DorveFenSchedulerAlertJobDefinition.REPORT_PDF_TIMEOUT,
					UxFieldTypes.INTEGER, true, false, false);
			addProperty(context, GROUP_PDF_DEPRECATED, DorveFenSchedulerAlertJobDefinition.PAGE_SIZE, UxFieldTypes.STRING,
					true, false, false);
			addProperty(context, GROUP_PDF_DEPRECATED, DorveFenSchedulerAlertJobDefinition.PAGE_ORIENTATION,
					UxFieldTypes.STRING, true, false, false);
			addProperty(context, GROUP_PDF_DEPRECATED, DorveFenSchedulerAlertJobDefinition.OPTION_JS, UxFieldTypes.STRING,
					true, false, false);
		}
		
		// The V8 PDF group replaces free-text page size and orientation with enumerable fields.
		if (context.isReportV8Enabled())
		{
			// PDF
			addProperty(context, GROUP_PDF, DorveFenSchedulerAlertJobDefinition.V8_REPORT_PDF, UxFieldTypes.STRING, true,
					false, false);
			
			// The print service may be null, and then both choice lists below stay empty.
			DorveFenPrintService printService = context.getApplicationContext().getPrintService();
			
			List<String> pageSizeValues = new ArrayList<>();
			if (printService != null)
			{
				DorveFenPrintComponentConfiguration configuration = printService.getConfiguration();
				DorveFenPaperSizes paperSizes = configuration.getPaperSizes();
				// Paper sizes are optional in the print configuration; without them the size list
				// stays empty even though a print service exists.
				if (paperSizes != null)
				{
					pageSizeValues.addAll(paperSizes.getNames());
				}
			}
			
			addProperty(context, GROUP_PDF, DorveFenSchedulerAlertJobDefinition.V8_PAGE_SIZE,
					UxFieldTypes.ENUMERABLE(babylon, String.class, pageSizeValues), true, false, false);
			
			List<String> pageOrientationValues = new ArrayList<>();
			// Orientation choices are fixed, but like the size list they are offered only when a
			// print service exists.
			if (printService != null)
			{
				pageOrientationValues.add("Portrait");
				pageOrientationValues.add("Landscape");
			}
			
			addProperty(context, GROUP_PDF, DorveFenSchedulerAlertJobDefinition.V8_PAGE_ORIENTATION,
					UxFieldTypes.ENUMERABLE(babylon, String.class, pageOrientationValues), true, false, false);
			addProperty(context, GROUP_PDF, DorveFenSchedulerAlertJobDefinition.V8_FILE_NAME, UxFieldTypes.STRING, true,
					false, false);
			addProperty(context, GROUP_PDF, DorveFenSchedulerAlertJobDefinition.V8_REPORT_PDF_TIMEOUT, UxFieldTypes.INTEGER,
					true, false, false);
		}
		
		// The widget group is gated by the same V8 flag as the PDF group but is kept as a separate
		// block.
		if (context.isReportV8Enabled())
		{
			// WIDGET
			addProperty(context, GROUP_WIDGET, DorveFenSchedulerAlertJobDefinition.V8_REPORT_WIDGET, UxFieldTypes.STRING,
					true, false, false);
			
			// Widget export formats are a fixed list of XLSX and CSV and do not depend on the
			// print service.
			List<String> widgetExportTypeValues = Arrays.asList("XLSX", "CSV");
			addProperty(context, GROUP_WIDGET, DorveFenSchedulerAlertJobDefinition.V8_REPORT_WIDGET_EXPORT_TYPE,
					UxFieldTypes.ENUMERABLE(babylon, String.class, widgetExportTypeValues), true, false, false);
			addProperty(context, GROUP_WIDGET, DorveFenSchedulerAlertJobDefinition.V8_REPORT_WIDGET_FILE_NAME,
					UxFieldTypes.STRING, true, false, false);
		}
	}
}
