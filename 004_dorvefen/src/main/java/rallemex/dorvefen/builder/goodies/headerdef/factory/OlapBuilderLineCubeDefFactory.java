/*
 * Base for cube-definition factories whose fact and dimension sources are text files read with a
 * column separator and a comment marker. validate fills in defaults where a definition leaves
 * these empty and reports clashing or reserved values through the error manager.
 * IFileLineDefinition lets validate treat the fact and dimension line definitions alike.
 */
package rallemex.dorvefen.builder.goodies.headerdef.factory;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class OlapBuilderLineCubeDefFactory<CONNECTION extends IOlapBuilderConnection, DATASOURCE extends OlapBuilderBaseDataSource<CONNECTION>>
	extends OlapBuilderDataSourceCubeDefFactory<CONNECTION, DATASOURCE> {
	public static final String DEFAULT_COLUMN_SEPARATOR = ",";
	public static final String DEFAULT_COMMENT_MARKER = "#";
	/**
	 * Any separator or marker found within this string is rejected, whether it is a single
	 * character or a contiguous run such as "()".
	 */
	public static final String RESERVED_SYMBOLS = "[].()@<>";

	protected OlapBuilderLineCubeDefFactory() {}
	public OlapBuilderLineCubeDefFactory(String cubeName, String cubeDescription, boolean aggregateDataSourceFacts) {
		super(cubeName, cubeDescription, aggregateDataSourceFacts);
	}

	@Override
	protected void validate(@NotNull final OlapBuilderErrorManager errorManager) {
		List<IFileLineDefinition> definitions = getDefinitions();
		for (@NotNull final IFileLineDefinition entityDefinition : definitions) {
			// Defaults come before the reserved-symbol checks, since String.contains throws on
			// null and treats an empty string as contained in any string.
			if (StringUtils.isEmpty(entityDefinition.getColumnSeparator())) {
				entityDefinition.setColumnSeparator(DEFAULT_COLUMN_SEPARATOR);
			}
			if (StringUtils.isEmpty(entityDefinition.getCommentMarker())) {
				entityDefinition.setCommentMarker(DEFAULT_COMMENT_MARKER);
			} else
			if (StringUtils.isNotEmpty(entityDefinition.getColumnSeparator()) && entityDefinition.getColumnSeparator().equals(entityDefinition.getCommentMarker())) {
				errorManager.addError(OlapBuilderErrorCode.COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL);
			}
			// contains is a substring test, so "." or "@" is rejected while ";" or "|" passes.
			if (RESERVED_SYMBOLS.contains(entityDefinition.getColumnSeparator())) {
				errorManager.addError(OlapBuilderErrorCode.INVALID_COLUMN_SEPARATOR);
			}
			if (RESERVED_SYMBOLS.contains(entityDefinition.getCommentMarker())) {
				errorManager.addError(OlapBuilderErrorCode.INVALID_COMMENT_MARKER);
			}
		}
	}
	
	protected abstract List<IFileLineDefinition> getDefinitions();

	protected interface IFileLineDefinition {
		String getColumnSeparator();
		String getCommentMarker();
		void setColumnSeparator(String columnSeparator);
		void setCommentMarker(String commentMarker);
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FactsDefinitionLine extends FactsDefinition implements IFileLineDefinition {
		public static final CdProperty COLUMN_SEPARATOR = new CdReadWriteProperty(FactsDefinitionLine.class, "columnSeparator");
		public static final CdProperty COMMENT_MARKER = new CdReadWriteProperty(FactsDefinitionLine.class, "commentMarker");
		@XmlElement(name = "columnSeparator", required = true)
		protected String columnSeparator;
		@XmlElement(name = "commentMarker", required = false)
		protected String commentMarker;

		/**
		 * JAXB needs this no-argument constructor to create the object before filling its fields.
		 */
		public FactsDefinitionLine() {}
		
		public FactsDefinitionLine(String fileName) {
			this(fileName, DEFAULT_COLUMN_SEPARATOR, DEFAULT_COMMENT_MARKER);
		}

		public FactsDefinitionLine(String fileName, String columnSeparator, String commentMarker) {
			super(fileName);
			this.columnSeparator = columnSeparator;
			this.commentMarker = commentMarker;
		}

		public String getColumnSeparator() {
			return columnSeparator;
		}

		public String getCommentMarker() {
			return commentMarker;
		}

		public void setColumnSeparator(String columnSeparator) {
			this.columnSeparator = columnSeparator;
		}

		public void setCommentMarker(String commentMarker) {
			this.commentMarker = commentMarker;
		}	
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DimensionDefinitionLine extends DimensionDefinition implements IFileLineDefinition {
		@XmlElement(name = "columnSeparator", required = true)
		protected String columnSeparator;
		@XmlElement(name = "commentMarker", required = false)
		protected String commentMarker;

		public DimensionDefinitionLine() {}

		/**
		 * Values are stored as given; validate later replaces empty ones with the defaults.
		 */
		public DimensionDefinitionLine(OlapBuilderXmlDefinitionDimensionInfo dimensionInfo, String columnSeparator, String commentMarker) {
			super(dimensionInfo);
			this.columnSeparator = columnSeparator;
			this.commentMarker = commentMarker;
		}

		public String getColumnSeparator() {
			return columnSeparator;
		}

		public String getCommentMarker() {
			return commentMarker;
		}

		public void setColumnSeparator(String columnSeparator) {
			this.columnSeparator = columnSeparator;
		}

		public void setCommentMarker(String commentMarker) {
			this.commentMarker = commentMarker;
		}
	}
}
