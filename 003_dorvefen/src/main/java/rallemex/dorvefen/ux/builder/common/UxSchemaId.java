/*
 * Identifies a schema by its name, its file, or both. Construction fails unless at least one of
 * the two is non-empty, and both display helpers prefer the name, falling back to the file.
 */
package rallemex.dorvefen.ux.builder.common;

import rallemex.common.utils.CdStringUtils;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class UxSchemaId {
	@Nullable
	public String schemaName;
	@Nullable
	public String schemaFile;

	public UxSchemaId(@Nullable final String schemaName, @Nullable final String schemaFile) {
		this.schemaName = schemaName;
		this.schemaFile = schemaFile;

		// Either field alone may be empty or null, so an id built as (null, "sales.xml") is
		// accepted; only both missing throws.
		if (CdStringUtils.isEmpty(schemaName) && CdStringUtils.isEmpty(schemaFile)) {
			throw new RuntimeException("internal error: missing schemaName|schemaFile [" + schemaName + "][" + schemaFile + "]");
		}
	}

	public String asUseCaseAdditionalInfo() {
		return CdStringUtils.isNotEmpty(schemaName) ? schemaName : schemaFile;
	}

	public String asErrorInfo() {
		return CdStringUtils.isNotEmpty(schemaName) ? schemaName : schemaFile;
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		// Both fields take part, so two ids with the same name but different files are not equal.
		final UxSchemaId that = (UxSchemaId) other;
		return Objects.equals(schemaName, that.schemaName) &&
				Objects.equals(schemaFile, that.schemaFile);
	}

	@Override
	public String toString() {
		return "[" + schemaName + "][" + schemaFile + "]";
	}

}
