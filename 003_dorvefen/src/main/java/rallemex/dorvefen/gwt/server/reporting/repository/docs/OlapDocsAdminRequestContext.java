/*
 * Fixed request context for internal repository work: it acts as an internal administrator
 * principal with English locale, answers true to each role and permission check, reports no
 * version and turns off both auto-installs.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.docs;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.pub.principal.OlapInternalPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapDocsAdminRequestContext implements
  IOlapDocsRequestContext
{

  private final OlapPrincipal principal = new OlapInternalPrincipal( "dorveFen", "administrator", Locale.ENGLISH );
  private final Boolean wmf;

  public OlapDocsAdminRequestContext() {
    // Without an argument the MF flag is null, which isMF treats as false.
    this( null );
  }

  public OlapDocsAdminRequestContext( @Nullable Boolean wmf ) {
    this.wmf = wmf;
  }

  @Override
  public boolean isMF() {
    // Null and false both give false; only an explicit true turns MF on.
    return wmf != null && wmf;
  }

  @Override
  public boolean isWebReportingAutoInstall() {
    return false;
  }

  @Override
  public boolean isWebDashboardsAutoInstall() {
    return false;
  }

  @Nullable
  @Override
  public CdVersion getVersion() {
    return null;
  }

  @Override
  public OlapPrincipal getUser() {
    return principal;
  }

  @Override
  public boolean isAdministrator() {
    return true;
  }

  @Override
  public boolean isDocAdministrator() {
    return true;
  }

  @Override
  public boolean isLayersReader() {
    return true;
  }

  @Override
  public boolean isLayersWriter() {
    return true;
  }

  @Override
  public boolean isSnapshotWriter() {
    return true;
  }

  @Override
  public boolean isAppCreator() {
    return true;
  }

}
