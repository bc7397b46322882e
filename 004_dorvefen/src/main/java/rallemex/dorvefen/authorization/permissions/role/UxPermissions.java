/*
 * Carries a role's id, name, on-the-fly flag and last-used time in epoch milliseconds, and turns
 * that time into a UTC text stamp, with -1 meaning no value.
 */
package rallemex.dorvefen.authorization.permissions.role;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class UxPermissions {
	
	private final String uuid;
	private final String roleName;
	private final boolean onTheFly;
	private final long lastUsed;
	
	public UxPermissions(String uuid, String roleName, boolean onTheFly, long lastUsed) {
		this.uuid = uuid;
		this.roleName = roleName;
		this.onTheFly = onTheFly;
		this.lastUsed = lastUsed;
	}
	
	public String getUUID() {
		return uuid;
	}
	
	public String getRoleName() {
		return roleName;
	}
	
	public boolean isOnTheFly() {
		return onTheFly;
	}
	
	public @Nullable String getLastUsedS() {
		return getLastUsedS(lastUsed);
	}
	
	public static @Nullable String getLastUsedS(long lastUsed) {
		// -1 marks an unset time and gives null rather than a 1970 stamp.
		if (lastUsed == -1L) {
			return null;
		}
		
		final Date timestamp = new Date(lastUsed);
		// Built per call, so no SimpleDateFormat, which keeps mutable state, is shared between
		// callers; for example 1000 formats as 1970-01-01 00-00-01 000 UTC.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss SSS zzz");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return df.format(timestamp);
	}
	
}
