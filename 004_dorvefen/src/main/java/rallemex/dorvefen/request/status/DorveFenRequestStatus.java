package rallemex.dorvefen.request.status;

import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.request.DorveFenRequestCategory;
import rallemex.dorvefen.request.request.DorveFenRequestKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The status of a request (active or completed) as shown in the monitoring.
 */
public class DorveFenRequestStatus {

  private final String sessionUUID;
  private final String userName;
  @Nullable
  private final OlapTenant tenant;
  private final String requestUUID;
  private final DorveFenRequestCategory category;
  private final DorveFenRequestKind kind;
  private final String typeName;
  @Nullable
  private final String schema;
  @Nullable
  private final String printJob;
  private final boolean loadSchema;
  private final boolean uiMonitored;
  /**
   * Set when the status is created, i.e. when the request is received.
   */
  private final Date startDate = new Date();

  /**
   * Insertion order is kept so details are shown in the order they were added. Guarded by
   * synchronizing on the map itself.
   */
  private final Map<String, String> details = new LinkedHashMap<>();
  private final List<OlapContextualError> errors = new ArrayList<>();

  /**
   * The latest progress message only; each call replaces the previous one.
   */
  @Nullable
  private volatile String progress;
  @Nullable
  private volatile Date endDate;
  @Nullable
  private volatile DorveFenRequestStateEx state;

  public DorveFenRequestStatus(String sessionUUID, String userName, @Nullable OlapTenant tenant, DorveFenRequest request, @Nullable String printJob) {
    this.sessionUUID = sessionUUID;
    this.userName = userName;
    this.tenant = tenant;
    // Values are copied from the request once, so the status stays readable after the request is
    // released.
    this.requestUUID = request.getClientUUID();
    this.category = request.getCategory();
    this.kind = request.getKind();
    this.typeName = request.getUserFriendlyTypeName();
    this.schema = request.getSchema();
    this.printJob = printJob;
    this.loadSchema = request.isLoadSchema();
    this.uiMonitored = request.isUiMonitored();
  }

  public String getSessionUUID() {
    return sessionUUID;
  }

  public String getUserName() {
    return userName;
  }

  @Nullable
  public OlapTenant getTenant() {
    return tenant;
  }

  public String getRequestUUID() {
    return requestUUID;
  }

  public DorveFenRequestCategory getCategory() {
    return category;
  }

  public DorveFenRequestKind getKind() {
    return kind;
  }

  public String getTypeName() {
    return typeName;
  }

  @Nullable
  public String getSchema() {
    return schema;
  }

  @Nullable
  public String getPrintJob() {
    return printJob;
  }

  public boolean isLoadSchema() {
    return loadSchema;
  }

  public boolean isUiMonitored() {
    return uiMonitored;
  }

  public Date getStartDate() {
    return startDate;
  }

  @Nullable
  public Date getEndDate() {
    return endDate;
  }

  /**
   * Only onCompleted sets the end date, so a status is active until then.
   */
  public boolean isActive() {
    return endDate == null;
  }

  @Nullable
  public DorveFenRequestStateEx getState() {
    return state;
  }

  @Nullable
  public String getProgress() {
    return progress;
  }

  void setProgress(String progress) {
    this.progress = progress;
  }

  void onCompleted(DorveFenRequestStateEx state) {
    // The state is written before the end date. A reader seeing isActive() false therefore also
    // sees the state.
    this.state = state;
    this.endDate = new Date();
  }

  public Map<String, String> getDetails() {
    synchronized (details) {
      // Returns a copy, so callers can iterate while details are being added.
      return new LinkedHashMap<>(details);
    }
  }

  void addDetail(String name, String value) {
    synchronized (details) {
      details.put(name, value);
    }
  }

  public List<OlapContextualError> getErrors() {
    synchronized (errors) {
      // A snapshot that callers cannot change; errors added later do not show in it.
      return Collections.unmodifiableList(new ArrayList<>(errors));
    }
  }

  void addErrors(List<? extends OlapContextualError> errors) {
    synchronized (this.errors) {
      this.errors.addAll(errors);
    }
  }

  public boolean hasErrors() {
    synchronized (errors) {
      return !errors.isEmpty();
    }
  }
}
