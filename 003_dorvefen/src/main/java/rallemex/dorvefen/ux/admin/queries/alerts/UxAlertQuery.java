/*
 * Loads one alert for the admin UI. executeQuery checks the uuid, fetches the alert definition
 * from the alerts scheduler and attaches its scheduled-job state. It then converts the alert to a
 * UI model stamped with the scheduler's current revision number and returns it with a save action.
 * The alert and the latest request uuid are kept in fields that attachUseCase reads, so their
 * values depend on executeQuery having run; after a failed lookup the alert stays null and no name
 * is passed on.
 */
package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJob;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class UxAlertQuery extends UxAbstractSchedulerQuery
{
	@Nullable
	private String                        uuid;
	@Nullable
	private DorveFenSchedulerAlertJobDefinition alert;
	@Nullable
	private String                        requestUuid;
	
	protected UxAlertQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid)
	{
		super(meta, requestId);
		this.uuid = uuid;
	}
	
	@Override
	protected UxReply executeQuery(UxQueryContext queryContext)
	{
		// A null or empty uuid fails early with ALERT_UNKNOWN and an empty-string argument, before
		// the scheduler is touched.
		if (uuid == null || CdStringUtils.isEmpty(uuid))
		{
			return UxReply.error(queryContext, CdError.create(UxErrorCode.ALERT_UNKNOWN, new Serializable[] { "" }));
		}
		
		OlapRuntimeContext rContext = queryContext.asRuntimeContext();
		DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.ALERTS);
		
		// The revision number is read before the definition is fetched and goes into the model
		// built below.
		int revNumber = scheduler.getCurrentRevNumber(rContext);
		
		// A definition of any other type under this uuid would make this cast throw.
		alert = (DorveFenSchedulerAlertJobDefinition) scheduler.getScheduleJobDefinition(rContext, uuid);
		if (alert == null)
		{
			return UxReply.error(queryContext, CdError.create(UxErrorCode.ALERT_UNKNOWN, new Serializable[] { uuid }));
		}
		
		String alertUUID = uuid;
		UxScheduledJob job = UxScheduledJob.create(queryContext, scheduler.getScheduledJob(rContext, alertUUID));
		// Kept for attachUseCase, which adds a link to this request when its status can still be
		// found.
		this.requestUuid = job.getLatestRequestUUID();
		
		// Monta o objeto scheduled para o alerta.
		alert.setScheduledInfo(job);
		
		// The converted model includes the scheduled info set on the alert just above.
		UxModel model = queryContext.convertToUxModel(revNumber, alert);
		// The save action is bound to this alert's uuid.
		UxAction save = UxSaveAlertQueryMeta.createAction(queryContext, false, alertUUID);
		return UxReply.success(new UxModelReplyPayload(model, save));
	}
	
	@Override
	protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply)
	{
		// The name is null when no alert was loaded, for example after an empty or unknown uuid.
		reply.withUseCase(UxAlertQueryMeta.createUseCase(queryContext, uuid, alert != null ? alert.getAlertName() : null, requestUuid));
	}
}
