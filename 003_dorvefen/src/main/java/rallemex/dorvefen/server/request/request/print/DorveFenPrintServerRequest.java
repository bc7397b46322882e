/*
 * Represents a print request on the server side. It keeps an OlapRequestId, handed to the
 * DorveFenServerRequest base in the constructor, together with the servlet request and response it
 * was created for. The class fixes the base class's three type parameters to the print request
 * itself, its reply type and its context type. Of its own members, getInternalTypeName reports the
 * runtime class's simple name and getMdxForCancelReport supplies no statement.
 */
package rallemex.dorvefen.server.request.request.print;

import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatusPhase;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.request.DorveFenRequestCategory;
import rallemex.dorvefen.request.request.DorveFenRequestKind;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequest;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class DorveFenPrintServerRequest extends DorveFenServerRequest<DorveFenPrintServerRequest, 
												                  DorveFenPrintServerRequestReply, 
												                  DorveFenPrintServerRequestContext> {
	
	/**
	 * The servlet request and response are set once at construction and cannot be swapped
	 * afterwards, since both fields are final.
	 */
	private final HttpServletRequest  httpRequest;
	private final HttpServletResponse httpResponse;
	
	/**
	 * Passes the id to the base class first, as Java requires before the fields can be assigned;
	 * the servlet objects are stored as given, with no null check.
	 */
	public DorveFenPrintServerRequest(OlapRequestId     requestId,
									HttpServletRequest  httpRequest,
									HttpServletResponse httpResponse ) {
		
		super( requestId );
		
		this.httpRequest  = httpRequest;
		this.httpResponse = httpResponse;
	}
	
	// --------------------------------------------------------------------------------
	
	@Override public boolean isSchemaLifeCycle() {
		
		throw new RuntimeException( "not yet" );
	}
	
	@Override @Nullable protected String getSchemaLifeCycleName() {
		
		throw new RuntimeException( "not yet" );
	}
	
	@Override @Nullable protected OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus( DorveFenPrintServerRequestContext requestContext ) {
		
		throw new RuntimeException( "not yet" );
	}
	
	@Override @Nullable protected OlapSchemaLifeCycleStatusPhase getSchemaLifeCycleStatusPhase(DorveFenPrintServerRequestContext requestContext ) {
		
		throw new RuntimeException( "not yet" );
	}
	
	
	@Override protected boolean unsafeSetupTaskSchedulingInfo( DorveFenPrintServerRequestContext requestContext ) throws Exception {
		
		throw new RuntimeException( "not yet" );
	}
	
	@Override protected void setupTasks( List<DorveFenServerTask>                             tasks, 
							   DorveFenPrintServerRequestContext requestContext ) {
		
		throw new RuntimeException( "not yet" );
	}
	
	@Nullable public String getSchema() {
		
		throw new RuntimeException( "not yet" );
	}
	
	/**
	 * Always null, so a caller asking for a cancel statement gets none for print requests.
	 */
	@Nullable public String getMdxForCancelReport() {
		
		return null;
	}
	
	public boolean isUiMonitored() {
		
		throw new RuntimeException( "not yet" );
	}
	
	public DorveFenRequestCategory getCategory() {
	
		throw new RuntimeException( "not yet" );
	}
	
	public DorveFenRequestKind getKind() {
		
		throw new RuntimeException( "not yet" );
	}

	/**
	 * Uses the runtime class, so a subclass reports its own simple name rather than
	 * DorveFenPrintServerRequest.
	 */
	public String getInternalTypeName() {
		
		return getClass().getSimpleName();
	}
	
	public String getUserFriendlyTypeName() {
		
		throw new RuntimeException( "not yet" );
	}
	
	@Override public Logger getLogger() {
		
		throw new RuntimeException(  "not yet" );
	}
	
	@Override public String getLoggerInfo() {
		
		throw new RuntimeException(  "not yet" );
	}
}
