/*
 * Base class for authentication services. During configure it hands the configuration to a
 * permissions service if one is supplied, and it registers a schema life-cycle listener when an
 * engine component is reachable. Content-changing schema events go through onSchemaChanged, which
 * resolves tenant and schema names for the overridable doOnSchemaChanged hook. The class also
 * supplies default photo, shutdown and user-comparison behaviour, plus a static check that
 * principal auth info matches the request headers.
 */
package rallemex.dorvefen.pub.authentication;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenAbstractAuthenticationService implements IOlapAuthenticationService {

  protected DorveFenAbstractAuthenticationService() {}

  @Override
  public void configure(IOlapServiceConfiguration configuration ) throws OlapAuthenticationServiceException {
    OlapLoggers.AUTHENTICATION.info("[auth] configure Authentication Service (base)");

    try {
      // The property may be absent, in which case no permissions configuration happens.
      IOlapPermissionsService perms = (IOlapPermissionsService) configuration.getConfigurationProperty("ic3rolePermissions");
      if (perms!=null) {
        perms.configureEx(configuration);
      }
    } catch(RuntimeException ex) {
      throw new OlapAuthenticationServiceException ( true, ex.getMessage(), ex );
    }

    // The listener is registered only when both the application context and its engine component
    // are present; otherwise configure ends with no schema notifications.
    OlapEngineApplicationContext olapEngineApplicationContext = (OlapEngineApplicationContext) configuration.getConfigurationProperty("olapEngineAppContext");
    if (olapEngineApplicationContext!=null) {
      OlapEngineComponent engineComponent = olapEngineApplicationContext.getOlapEngineComponent();
      if (engineComponent!=null) {
        OlapLoggers.AUTHENTICATION.info("[auth] configure Authentication Service (base) : listening schema life-cycle");

        // Load, load error, incremental load, script statement and partition load, unload and
        // error events are forwarded to onSchemaChanged; the other callbacks do nothing.
        engineComponent.addStructuralSchemaLifeCycleListener(new IOlapEngineSchemaLifeCycleListener() {
          @Override
          public void onSchemaStartedPhaseI ( OlapEngineRequestContext context, OlapSchema schema, String command ) {

          }

          @Override
          public void onSchemaStartedPhaseII ( OlapEngineRequestContext context, OlapSchema schema, String command ) {

          }

          @Override
          public void onSchemaLoadedDone ( OlapEngineRequestContext context, OlapSchema schema ) {

          }

          @Override
          public void onSchemaLoaded ( OlapEngineRequestContext context, OlapSchema schema ) {
            onSchemaChanged(context,schema);
          }

          // Error outcomes notify as well, so the hook runs whether a load succeeded or failed.
          @Override
          public void onSchemaLoadedOnError ( OlapEngineRequestContext context, OlapSchema schema ) {
            onSchemaChanged(context,schema);
          }

          @Override
          public void onSchemaLoadedOnErrorCleanup ( OlapEngineRequestContext context, OlapSchema schema ) {

          }

          @Override
          public void onSchemaMerged ( OlapEngineRequestContext context, OlapSchema schema ) {

          }

          @Override
          public void onSchemaMergedOnError ( OlapEngineRequestContext context, OlapSchema schema ) {

          }

          @Override
          public void onSchemaWriteBackCommitted ( OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers ) {

          }

          @Override
          public void onSchemaIncrLoaded ( OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo ) {
            onSchemaChanged(context,schema);
          }

          @Override
          public void onSchemaIncrLoadedOnError ( OlapEngineRequestContext context, OlapSchema schema ) {
            onSchemaChanged(context,schema);
          }

          @Override
          public void onSchemaScriptStatementApplied ( OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information ) {
            onSchemaChanged(context,schema);
          }

          @Override
          public void onSchemaUnloaded ( OlapEngineRequestContext context, OlapSchema schema ) {

          }

          @Override
          public void onSchemaPartitionsUnloaded ( OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo ) {
            onSchemaChanged(context,schema);
          }

          @Override
          public void onSchemaPartitionsLoaded ( OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo ) {
            onSchemaChanged(context,schema);
          }

          @Override
          public void onSchemaPartitionsLoadError ( OlapEngineRequestContext context, OlapSchema schema ) {
            onSchemaChanged(context,schema);
          }
        });
      }
    }
  }
  
  /**
   * A request with no user tenant passes a null tenant name to the hook.
   */
  private void onSchemaChanged ( OlapEngineRequestContext context,OlapSchema schema ) {
    OlapTenant tenant = context.getUserTenant();
    String tenantName=tenant!=null?tenant.getName ():null;
    String schemaName = schema.getName();
    OlapLoggers.AUTHENTICATION.info("[auth] schema changed ["+tenantName+"] ["+schemaName+"]");
    doOnSchemaChanged ( tenantName,schemaName );
  }

  /**
   * Does nothing by default; overriding it is how a subclass learns that a schema's content
   * changed.
   */
  protected void doOnSchemaChanged ( @Nullable String tenantName, String schemaName ) {

  }

  @Override
  @Nullable
  public OlapPrincipalPhoto getUserPhoto ( String userName ) {
    // Provides no photo unless a subclass overrides this.
    return null;
  }

  /**
   * Only logs; a subclass that holds resources has to release them in its own override.
   */
  @Override
  public void shutdownNow() {
    OlapLoggers.AUTHENTICATION.info("[auth] shutting down");
    OlapLoggers.AUTHENTICATION.info("[auth] shut down");
  }

  @Override
  public boolean isSameUser ( OlapPrincipal principal, String userName ) {
    String principalName = principal.getName();
    if (isUserNameCaseSensitive()) {
      return principalName.equals(userName);
    }
    else {
      return principalName.equalsIgnoreCase(userName);
    }
  }

  /**
   * With the check disabled, or with null auth info, this returns true. Otherwise each auth-info
   * key names a request header whose value must equal the stored value. For example, stored {X: a}
   * with header X missing compares a with null and fails, unless empty headers are ignored, in
   * which case that key is skipped.
   */
  public static boolean assertPrincipal(HttpServletRequest request, OlapPrincipal principal,boolean assertPrincipalConsistency,boolean assertPrincipalConsistencyIgnoreEmptyHeader) {
    if (!assertPrincipalConsistency) {
      return true;
    }
    Map<String, String> consistency = principal.getAuthInfo();
    if (consistency!=null) {
      for (Map.Entry<String, String> entry : consistency.entrySet()) {
        String key=entry.getKey ();
        String headerValue=request.getHeader(key);
        if (assertPrincipalConsistencyIgnoreEmptyHeader && CdStringUtils.isEmpty(headerValue)) {
          continue;
        }
        String principalValue=entry.getValue();
        // Objects.equals treats two nulls as equal, so a stored null value matches a missing
        // header.
        if (!Objects.equals(principalValue,headerValue)) {
          // The guard skips building the message when info logging is off.
          if (OlapLoggers.AUTHORIZATION.isInfoEnabled ()) {
            OlapLoggers.AUTHORIZATION.info ( "[auth] principal inconsistency [" + key + "][" + principalValue + "][" + headerValue + "]" );
          }
          // The first mismatch ends the check, so any later keys are not examined.
          return false;
        }
      }
    }
    return true;
  }
}
