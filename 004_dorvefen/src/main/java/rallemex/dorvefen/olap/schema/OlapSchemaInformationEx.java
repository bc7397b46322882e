package rallemex.dorvefen.olap.schema;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.io.File;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A line of the schema management listing: a deployed schema, loaded, loading or not loaded,
 * with its times (UTC) and the errors of its latest load, if any.
 */
public class OlapSchemaInformationEx {

	public enum Status {
		LOADED,
		LOADING,
		UNLOADED
	}

	private final Status status;
	@Nullable
	private final String name;
	@Nullable
	private final File factoryFile;
	@Nullable
	private final Date refreshTimeStart;
	@Nullable
	private final String refreshTimeEnd_UTC;
	@Nullable
	private final String dataUpdateTimeEnd_UTC;
	@Nullable
	private String errorTime_UTC;
	@Nullable
	private String error;

	/**
	 * For a loaded or loading schema, the fields are taken from its information. The error fields
	 * stay unset until setError is called, which is why they are not final.
	 */
	public OlapSchemaInformationEx(Status status, OlapSchemaInformation information) {
		this.status = status;
		this.name = information.getName();
		this.factoryFile = information.getFactoryFile();
		this.refreshTimeStart = information.getRefreshTimeStart();
		this.refreshTimeEnd_UTC = information.getRefreshTimeEnd_UTC();
		this.dataUpdateTimeEnd_UTC = information.getDataUpdateTimeEnd_UTC();
	}

	/**
	 * For a schema that is not loaded: only the factory file is known, and every time reads as
	 * empty.
	 */
	public OlapSchemaInformationEx(Status status, @Nullable String name, File factoryFile) {
		this.status = status;
		this.name = name;
		this.factoryFile = factoryFile;
		this.refreshTimeStart = null;
		this.refreshTimeEnd_UTC = null;
		this.dataUpdateTimeEnd_UTC = null;
	}

	/**
	 * For a schema being loaded: only the start of its refresh is known.
	 */
	public OlapSchemaInformationEx(Status status, String name, Date refreshTimeStart) {
		this.status = status;
		this.name = name;
		this.factoryFile = null;
		this.refreshTimeStart = refreshTimeStart;
		this.refreshTimeEnd_UTC = null;
		this.dataUpdateTimeEnd_UTC = null;
	}

	/**
	 * The enum constant name as shown in the listing, e.g. "LOADED".
	 */
	public String getStatus() {
		return status.name();
	}

	public boolean isLoading() {
		return status == Status.LOADING;
	}

	public String getName() {
		// Empty rather than null, since the factory file constructor accepts a null name.
		return name != null ? name : "";
	}

	@Nullable
	public File getFactoryFile() {
		return factoryFile;
	}

	public String getFactoryFileName() {
		return factoryFile != null ? factoryFile.getName() : "";
	}

	/**
	 * As OlapSchemaInformation does it, the times (and the error) are empty strings when unknown.
	 */
	public String getRefreshTimeStart_UTC() {
		return OlapSchemaInformation.getRefreshTimeStart_UTC(refreshTimeStart);
	}

	public String getRefreshTimeEnd_UTC() {
		return refreshTimeEnd_UTC != null ? refreshTimeEnd_UTC : "";
	}

	public String getDataUpdateTimeEnd_UTC() {
		return dataUpdateTimeEnd_UTC != null ? dataUpdateTimeEnd_UTC : "";
	}

	public String getErrorTime_UTC() {
		return errorTime_UTC != null ? errorTime_UTC : "";
	}

	public String getError() {
		return error != null ? error : "";
	}

	/**
	 * The error time is the date of the latest errors, formatted like the refresh start. The
	 * messages are translated and joined one per line.
	 */
	public void setError(CdBabylonService babylon, DorveFenRequestStatusManager.LatestErrors latestErrors) {
		this.errorTime_UTC = OlapSchemaInformation.getRefreshTimeStart_UTC(latestErrors.getDate());
		this.error = String.join("\n", latestErrors.asMessages(babylon));
	}
}
