/*
 * Base for exporting GVI cell data to an XLSX workbook, with one workbook, sheet and DataFormat
 * created per instance. Subclasses implement doConvertToWorkbook, and setCell writes a JSON value
 * into a cell and applies a style. Styles and fonts are cached in per-instance maps keyed by their
 * attributes, so equal formatting reuses a single workbook object. formatData writes the converted
 * workbook to bytes and wraps them in a GviExcelResponse named after dataName.
 */
package rallemex.dorvefen.server.gvi.request.formatdata;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.gvi.GviConstants;
import rallemex.common.gvi.json.JsonArray;
import rallemex.common.gvi.json.JsonBoolean;
import rallemex.common.gvi.json.JsonDouble;
import rallemex.common.gvi.json.JsonLong;
import rallemex.common.gvi.json.JsonNull;
import rallemex.common.gvi.json.JsonString;
import rallemex.common.gvi.json.JsonValue;
import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.entity.properties.cell.OlapFormatStringName;
import rallemex.dorvefen.server.gvi.request.common.GviExcelResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GviFormatDataHelper {
	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

	protected final IOlapCancellingContext   context;
	protected final DataSourceParameters     dsParams;
	protected final GviConstants.DataFormat  outputFormat;
	@Nullable
	protected final String                   dataName;
	protected final String                   data;
	protected final XSSFWorkbook             workbook;
	protected final XSSFSheet                sheet;
	protected final DataFormat               dataFormat;
	/**
	 * Font and style caches belong to the workbook field and have no eviction.
	 */
	private final   Map<FontKey, XSSFFont>   fonts    = new HashMap<>();
	private final   Map<CellStyleKey, XSSFCellStyle> cellStyles = new HashMap<>();

	public GviFormatDataHelper(IOlapCancellingContext context, DataSourceParameters dsParams, GviConstants.DataFormat outputFormat, @Nullable String dataName, String data) {
		this.context = context;
		this.dsParams = dsParams;
		this.outputFormat = outputFormat;
		this.dataName = dataName;
		this.data = data;

		workbook = new XSSFWorkbook();
		sheet = workbook.createSheet();

		dataFormat = workbook.createDataFormat();

	}

	public void setCell(XSSFCell cell, GviFormatData.Cell dataCell) {
		// The value is written first because its date flag is part of the style key.
		boolean isDate = setCellValue(cell, dataCell.getValueAsJson());

		XSSFCellStyle cellStyle = getOrCreateCellStyle(dataCell.getDataFormat(), dataCell.getBackColor(), dataCell.getForeColor(), isDate);
		cell.setCellStyle(cellStyle);
	}

	public static boolean setCellValue(XSSFCell cell, JsonValue value) {
		boolean isDate = false;

		long nan = GviFormatData.isNaN(value);
		// Codes 0 and 1 become NaN and positive infinity; any other code, -1 included, falls
		// through to the type checks, so an object whose "NaN_" is 2 reaches the final branch and
		// throws.
		if (nan == 0) {
			cell.setCellValue(Double.NaN);

		} else if (nan == 1) {
			cell.setCellValue(Double.POSITIVE_INFINITY);
		} else if (value instanceof JsonNull) {
			// null values leave the cell empty
		} else {
			if (value instanceof JsonString) {
				String asString = ((JsonString) value).getValue();

				Date date = null;
				try {
					// Only strings that pass mightbeISOJsDate are parsed; a parse failure is
					// swallowed and the string is stored as text, with isDate left false.
					if (CdTimeUtils.mightbeISOJsDate(asString)) {
						date = CdTimeUtils.asDate(DateTimeFormatter.ISO_DATE_TIME.parse(asString));
					}
				} catch (Exception ignored) {
				}

				if (date != null) {
					cell.setCellValue(date);
					isDate = true;
				} else {
					cell.setCellValue(asString);
				}
			} else if (value instanceof JsonDouble) {
				cell.setCellValue(((JsonDouble) value).getValue());
			} else if (value instanceof JsonLong) {
				cell.setCellValue(((JsonLong) value).getValue());
			} else if (value instanceof JsonBoolean) {
				cell.setCellValue(((JsonBoolean) value).getValue());
			} else if (value instanceof JsonArray) {
				JsonArray array = (JsonArray) value;

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < array.getSize(); i++) {
					// Elements are joined with "," and no spaces using each element's toString; an
					// empty array writes an empty string.
					sb.append(i != 0 ? "," : "").append(array.getElement(i).toString());
				}

				cell.setCellValue(sb.toString());
			} else {
				throw new CdRuntimeException("internal error : unexpected JSON cell value [" + value.getFriendlyTypeName() + "]");
			}
		}
		return isDate;
	}

	@NotNull
	public GviExcelResponse formatData() throws IOException {
		// Can return a new empty workbook instead of the workbook field when data is empty.
		XSSFWorkbook wb = convertToWorkbook();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		out.flush();
		// The whole file is built in memory before it is wrapped.
		byte[] xls = out.toByteArray();

		// An empty or null dataName falls back to "excel-export.xlsx".
		String filename = CdStringUtils.isEmpty(dataName) ? "excel-export.xlsx" : (dataName + ".xlsx");
		return new GviExcelResponse(dsParams, filename, xls);
	}

	@NotNull
	protected XSSFWorkbook convertToWorkbook() {
		if (CdStringUtils.isEmpty(data)) {
			// Empty or null data bypasses the subclass and returns a new workbook with no sheets.
			return new XSSFWorkbook();
		}

		return doConvertToWorkbook();
	}

	protected abstract XSSFWorkbook doConvertToWorkbook();

	protected XSSFCellStyle getOrCreateCellStyle(@Nullable String dataFormatString, @Nullable Integer backColor, @Nullable Integer foreColor, boolean isDate) {
		// The key normalizes the format string in its constructor, so raw names that map to the
		// same Excel format share one style.
		CellStyleKey styleKey = new CellStyleKey(dataFormatString, backColor, foreColor, isDate);

		XSSFCellStyle style = cellStyles.get(styleKey);
		if (style == null) {
			style = workbook.createCellStyle();

			// getFormat may register a new format string in the workbook when it has not been
			// seen.
			Short df = styleKey.dataFormat(dataFormat);
			if (df != null) {
				style.setDataFormat(df);
			}

			if (backColor != null) {
				// Background colour is set as a solid fill; the foreground colour is applied only
				// through the font below.
				style.setFillForegroundColor(styleKey.getBackColor());
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}

			if (foreColor != null) {
				// Foreground fonts are never bold here, so they share cache entries with other
				// non-bold fonts of the same colour.
				style.setFont(getOrCreateFont(false, foreColor));
			}

			cellStyles.put(styleKey, style);
		}

		return style;
	}

	protected XSSFFont getOrCreateFont(boolean bold, @Nullable Integer color) {
		FontKey fontKey = new FontKey(bold, color);

		XSSFFont font = fonts.get(fontKey);
		if (font == null) {
			font = workbook.createFont();

			if (bold) {
				font.setBold(true);
			}

			if (color != null) {
				// A new DefaultIndexedColorMap is built for each new font; cached fonts skip this.
				IndexedColorMap colorMap = new DefaultIndexedColorMap();
				font.setColor(new XSSFColor(CdMdxColorUtils.rgbValuesX(color), colorMap));
			}

			fonts.put(fontKey, font);
		}
		return font;
	}

	/**
	 * Cache key for fonts: two keys are equal when bold matches and the colours are equal or both
	 * null.
	 */
	static class FontKey {
		final boolean  bold;
		@Nullable
		final Integer  color;

		public FontKey(boolean bold, @Nullable Integer color) {
			this.bold = bold;
			this.color = color;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			FontKey fontKey = (FontKey) o;

			if (bold != fontKey.bold) return false;
			return color != null ? color.equals(fontKey.color) : fontKey.color == null;
		}

		@Override
		public int hashCode() {
			int result = (bold ? 1 : 0);
			result = 31 * result + (color != null ? color.hashCode() : 0);
			return result;
		}
	}

	static class CellStyleKey {
		@Nullable
		final String                dataFormatString;
		@Nullable
		private final Integer       backColor;
		@Nullable
		private final Integer       foreColor;
		private final boolean       isDate;

		CellStyleKey(@Nullable String dataFormatString, @Nullable Integer backColor, @Nullable Integer foreColor, boolean isDate) {
			this.isDate = isDate;
			// A standard format name is replaced by its Excel format, or by null when it has none;
			// other strings pass through unchanged.
			OlapFormatStringName stdFormatString = OlapFormatStringName.fromStandardName(dataFormatString);
			if (stdFormatString != null) {
				String stdExcelFormatString = stdFormatString.getExcelDataFormat();
				if (stdExcelFormatString != null) {
					dataFormatString = stdExcelFormatString;
				} else {
					dataFormatString = null;
				}
			}

			// The date default is applied after normalization, so a date cell whose standard name
			// has no Excel format still gets "yyyy-mm-dd HH:mm:ss".
			if (isDate && dataFormatString == null) {
				dataFormatString = "yyyy-mm-dd HH:mm:ss";
			}

			this.dataFormatString = dataFormatString;
			this.backColor = backColor;
			this.foreColor = foreColor;
		}

		@Nullable
		public static XSSFColor getColor(@Nullable Integer color) {
			if (color == null) {
				return null;
			}

			IndexedColorMap colorMap = new DefaultIndexedColorMap();
			return new XSSFColor(CdMdxColorUtils.rgbValuesX(color), colorMap);
		}

		@Nullable
		Short dataFormat(DataFormat dataFormat) {
			// No format string means the style keeps the workbook's default number format.
			if (dataFormatString == null) {
				return null;
			}

			return dataFormat.getFormat(dataFormatString);
		}

		@Nullable
		public XSSFColor getBackColor() {
			return getColor(backColor);
		}

		@Nullable
		public XSSFColor getForeColor() {
			return getColor(foreColor);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CellStyleKey that = (CellStyleKey) o;

			// All four fields take part, matching hashCode, so a date and a non-date cell with the
			// same format and colours get separate styles.
			if (backColor != null ? !backColor.equals(that.backColor) : that.backColor != null) return false;
			if (dataFormatString != null ? !dataFormatString.equals(that.dataFormatString) : that.dataFormatString != null) return false;
			if (foreColor != null ? !foreColor.equals(that.foreColor) : that.foreColor != null) return false;
			return isDate == that.isDate;
		}

		@Override
		public int hashCode() {
			int result = dataFormatString != null ? dataFormatString.hashCode() : 0;
			result = 31 * result + (backColor != null ? backColor.hashCode() : 0);
			result = 31 * result + (foreColor != null ? foreColor.hashCode() : 0);
			result = 31 * result + Boolean.hashCode(isDate);
			return result;
		}
	}
}
