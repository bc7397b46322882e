/*
 * Holds a path as a list of name parts and renders it back as escaped, bracketed, dot-joined text.
 * Subclasses turn a URL parameter into parts with createPartsFromUrlParam, parsed as an MDX-style
 * identifier, and pass the list to the constructor, which rejects any empty part. getPart reads a
 * part by index and returns an empty string past the end.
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

public abstract class UxBuilderPathName {
	private final List<String> parts;

	protected UxBuilderPathName(final List<String> parts) {
		this.parts = parts;

		// check all url parts are set
		for (final String part : parts) {
			// Any null or empty part throws. The message joins all parts with " / " and leaves
			// empty ones blank, so ["Sales", "", "2020"] reports "Sales /  / 2020".
			if (CdStringUtils.isEmpty(part)) {
				throw new UxBuilderUniqueNameError("unexpected URL missing part : " + asErrorForMissingPart(parts));
			}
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
		// Only the upper bound is checked: an index past the end gives "", while a negative index
		// still throws from List.get.
		if (index < parts.size()) {
			part = parts.get(index);
		}
		return part != null ? part : "";
	}

	protected static List<String> createPartsFromUrlParam(final String param, final String value) throws UxQueryParserException {
		// An empty value yields an empty list, which the constructor accepts because there is no
		// part to reject.
		if (CdStringUtils.isEmpty(value)) {
			return new ArrayList<>();
		} else {
			final OlapEntityIdentifier id = MdxParserIdentifierHelper.parseIdentifier(value, "unique name (" + param + ")");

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

	public String asUrlParam() {
		final StringBuilder sb = new StringBuilder();

		for (int ii = 0; ii < parts.size(); ii++) {
			final String part = parts.get(ii);

			if (ii > 0) {
				sb.append(".");
			}
			// Each part is escaped and bracketed, so ["Sales", "2020"] becomes "[Sales].[2020]".
			sb.append("[").append(CdMdxUtils.escape(part)).append("]");
		}
		return sb.toString();
	}

	public String asErrorInfo() {
		return asUrlParam();
	}

}
