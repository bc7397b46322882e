/*
 * Grants one role a permission string on a discussion. Lists of sharings are read from a JSON
 * array of objects with "role" and "perms" fields.
 */
package rallemex.dorvefen.server.discussion;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import rallemex.common.utils.CdStringUtils;

import java.lang.reflect.Type;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SbiSharing {
	@Expose
	@SerializedName("role")
	private final String role;
	@Expose
	@SerializedName("perms")
	private final String perms;

	public SbiSharing(final String role, final String perms) {
		this.role = role;
		this.perms = perms;
	}

	public String getRole() {
		return role;
	}

	/**
	 * Matches the literal role "<everybody>" exactly and case-sensitively, unlike the perms check.
	 */
	public boolean isEverybody() {
		return "<everybody>".equals(role);
	}

	/**
	 * Compares case-insensitively; null perms gives false.
	 */
	public boolean isWrite() {
		return "write".equalsIgnoreCase(perms);
	}

	/**
	 * Input that CdStringUtils.isEmpty accepts yields null, not an empty list; otherwise the
	 * TypeToken keeps the element type so that Gson builds SbiSharing objects.
	 */
	public static @Nullable List<SbiSharing> fromJson(String json) {
		if (CdStringUtils.isEmpty(json)) return null;

		final Gson gson = SbiDiscussionUtils.gson();
		final Type type = new TypeToken<List<SbiSharing>>() {
		}.getType();
		return gson.fromJson(json, type);
	}
}
