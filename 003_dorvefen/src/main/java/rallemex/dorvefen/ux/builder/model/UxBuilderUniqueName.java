/*
 * Unique name for a builder entity, made of name parts plus a uuid and carried in URLs as
 * "[part].[part]:uuid". Subclasses split a parameter with createUuidFromUrlParam and
 * createPartsFromUrlParam and pass the results to the constructor. The constructor requires a
 * non-empty uuid but accepts empty parts, and asUrlParam rebuilds the same text form.
 */
package rallemex.dorvefen.ux.builder.model;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.mdx.parser.MdxParserIdentifierHelper;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;

import java.util.ArrayList;
import java.util.List;

public abstract class UxBuilderUniqueName {
	private final String uuid;
	private final List<String> parts;

	protected UxBuilderUniqueName(final String uuid, final List<String> parts) {
		this.uuid = uuid;
		this.parts = parts;

		// check the uuid is set
		if (CdStringUtils.isEmpty(uuid)) {
			throw new UxBuilderUniqueNameError("unexpected URL missing part : " + asErrorForMissingPart(parts));
		}
	}

	private static String asErrorForMissingPart(final List<String> parts) {
		final StringBuilder sb = new StringBuilder();

		for (int ii = 0; ii < parts.size(); ii++) {
			final String part = parts.get(ii);

			if (ii > 0) {
				sb.append(" / ");
			}
			if (CdStringUtils.isNotEmpty(part)) {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	protected String getPart(final int index) {
		String part = null;
		if (index < parts.size()) {
			part = parts.get(index);
		}
		return part != null ? part : "";
	}

	protected static String createUuidFromUrlParam(final String param, final String value) throws UxQueryParserException {
		// The split is at the last colon, so a colon inside a name part stays with the parts:
		// "[A:b].[C]:42" gives uuid "42". A value with no colon is rejected.
		final int pos = value.lastIndexOf(':');
		if (pos == -1) {
			throw new UxQueryParserException(UxErrorCode.PARAM_UNEXPECTED_VALUE, param, value);
		} else {
			return value.substring(pos + 1);
		}
	}

	protected static List<String> createPartsFromUrlParam(final String param, final String value) throws UxQueryParserException {
		if (CdStringUtils.isEmpty(value)) {
			return new ArrayList<>();
		} else {
			// The uuid suffix is removed before parsing. Without a colon the whole value is parsed
			// as parts, so this method accepts input that createUuidFromUrlParam rejects.
			final int pos = value.lastIndexOf(':');
			final String valueParts;
			if (pos != -1) {
				valueParts = value.substring(0, pos);
			} else {
				valueParts = value;
			}

			final OlapEntityIdentifier id = MdxParserIdentifierHelper.parseIdentifier(true, valueParts,
					"unique name (" + param + ")");

			// A null parse result or an identifier in key form is reported as an unexpected value
			// for this parameter.
			if (id == null || id.isKey()) {
				throw new UxQueryParserException(UxErrorCode.PARAM_UNEXPECTED_VALUE, param, value);
			}
			final List<String> parts = new ArrayList<>();
			for (int ii = 0; ii < id.getPartCount(); ii++) {
				parts.add(id.getPart(ii).asName());
			}
			return parts;
		}
	}

	public String asUUID() {
		return uuid;
	}

	public String asUrlParam() {
		final StringBuilder sb = new StringBuilder();

		for (int ii = 0; ii < parts.size(); ii++) {
			final String part = parts.get(ii);

			if (ii > 0) {
				sb.append(".");
			}
			// An empty or null part is written as "[]" rather than escaped, which keeps its
			// position in the path.
			if (CdStringUtils.isEmpty(part)) {
				sb.append("[]");
			} else {
				sb.append("[").append(CdMdxUtils.escape(part)).append("]");
			}
		}
		// The uuid is always appended after a colon. For example, parts ["Sales", "2020"] with
		// uuid "42" give "[Sales].[2020]:42", and createUuidFromUrlParam reads "42" back from it.
		sb.append(":").append(this.uuid);
		return sb.toString();
	}


	public String asString() {
		return asUrlParam();
	}

	@Override
	public String toString() {
		return asUrlParam();
	}

}
