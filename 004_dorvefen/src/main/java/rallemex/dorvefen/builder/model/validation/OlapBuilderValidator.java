/*
 * Base for validators that check schema-builder definitions and report every problem through
 * `context.addError` instead of throwing. Subclasses implement `doValidate`. `validateChildren`
 * walks child definitions, takes each child's own validator and hands it a column list through
 * `setColumns` immediately before calling `validate`, so the child's column checks use that list.
 * The remaining helpers check null or blank fields, Java regular expressions, case-insensitive
 * name uniqueness and whether a column exists in the data source, all sharing the `columns` field
 * that the parent last set.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.property.CdProperty;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderValidator<PARENT extends IOlapBuilderValidationEnabled, CHILD extends IOlapBuilderValidationEnabled>
		extends OlapValidator<OlapBuilderValidationContext, PARENT, CHILD> {

	public static final OlapBuilderValidator NOP = new OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderValidationEnabled>() {
		@Override
		protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, IOlapBuilderValidationEnabled child) {
			// Nothing to do
		}
	};

	/**
	 * Gives the literal text "null" for a null value, so messages can include the value without a
	 * null check.
	 */
	public static String getNullableString(String value) {
		return value == null ? "null" : value;
	}

	/**
	 * Data-source columns set by the parent before validation; null means no list is known, and
	 * containsColumn then accepts any column.
	 */
	protected List<IOlapBuilderDataColumnDef> columns;

	@Override
	protected abstract void doValidate(OlapBuilderValidationContext context, PARENT parent, CHILD child);

	/**
	 * Compares each name case-insensitively with every earlier name and reports the first earlier
	 * match. For example, "Sales", "sales" and "SALES" give two errors, both naming "Sales". A
	 * match whose name is empty or null is not reported.
	 */
	protected final void validateUniqueNames(OlapBuilderValidationContext context, List<? extends IOlapBuilderNamedDef> definitions, OlapBuilderErrorCode errorCode) {
		List<String> names = new ArrayList<String>(definitions.size());
		for (IOlapBuilderNamedDef definition : definitions) {
			String duplicatedEntity = CdCollections.findFirst(names, new CdFilter<String>() {
				@Override
				public boolean accept(String name) {
					return OlapCaseInsensitiveName.equals(name, definition.getName());
				}
			});

			if (StringUtils.isNotEmpty(duplicatedEntity)) {
				context.addError(errorCode, duplicatedEntity);
			}
			names.add(definition.getName());
		}
	}

	/**
	 * Passes a null column list, which overwrites any list previously set on each child's
	 * validator, so its containsColumn accepts every column.
	 */
	protected final void validateChildren(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent,
			List<? extends IOlapBuilderValidationEnabled> children) {
		validateChildren(context, parent, children, null);
	}

	protected final void validateChildren(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent,
			List<? extends IOlapBuilderValidationEnabled> children, @Nullable List<IOlapBuilderDataColumnDef> columns) {
		if (children != null) {
			for (IOlapBuilderValidationEnabled child : children) {
				OlapBuilderValidator validator = (OlapBuilderValidator) child.getValidator();
				// The list is set just before validate so that the child's checks see this call's
				// columns; passing null clears a list left from an earlier call.
				validator.setColumns(columns);
				validator.validate(context, parent, child);
			}
		}
	}

	public void validateNotNullField(OlapBuilderValidationContext context, CdProperty property, @Nullable Object value) {
		if (value == null) {
			context.addError(property, OlapBuilderErrorCode.FIELD_IS_NULL, property.getName());
		}
	}

	public void validateNullableJavaRegExp(OlapBuilderValidationContext context, CdProperty property, @Nullable String pattern) {
		if (pattern == null) {
			return;
		}
		try {
			// Only compiled to detect syntax errors; the compiled pattern is discarded, and the
			// exception message is put into the error.
			Pattern.compile(pattern);
		} catch (RuntimeException ex) {
			context.addError(property, OlapBuilderErrorCode.INVALID_JAVA_REGEXP, pattern, ex.getMessage());
		}
	}

	/**
	 * Returns false after adding exactly one error, for null or for blank (empty or
	 * whitespace-only) text, so callers can skip further checks on that field.
	 */
	public boolean validateNotBlankField(OlapBuilderValidationContext context, CdProperty property, @Nullable String value) {
		if (value == null) {
			context.addError(property, OlapBuilderErrorCode.FIELD_IS_NULL, property.getName());
			return false;
		} else {
			if (StringUtils.isBlank(value)) {
				context.addError(property, OlapBuilderErrorCode.FIELD_IS_EMPTY, property.getName());
				return false;
			}
		}
		return true;
	}

	public void setColumns(List<IOlapBuilderDataColumnDef> columns) {
		this.columns = columns;
	}

	protected final boolean containsColumn(IOlapBuilderDataColumnDef column) {
		return columns == null || columns.contains(column);
	}

	protected void validateColumn(OlapBuilderValidationContext context, IOlapBuilderDataColumnDef column) {
		// A null column and the EMPTY sentinel are both treated as a missing column name; only a
		// real column is looked up in the data source.
		if (column == null || OlapBuilderDataColumn.EMPTY.equals(column)) {
			context.addError(OlapBuilderErrorCode.LEVEL_COLUMN_NAME_MANDATORY);
		} else {
			if (!containsColumn(column)) {
				context.addError(OlapBuilderErrorCode.LEVEL_WITH_COLUMN_MISSING_IN_DATA_SOURCE, column.getName());
			}
		}
	}

	protected void validateLevelOrder(OlapBuilderValidationContext context, OlapMemberOrderByType orderMembersByType, IOlapBuilderDataColumnDef orderMembersColumn) {
		// Only ordering BY_COLUMN needs an order column; other ordering types are accepted without
		// any check.
		if (orderMembersByType == OlapMemberOrderByType.BY_COLUMN) {
			if (orderMembersColumn == null) {
				context.addError(OlapBuilderErrorCode.LEVEL_MISSING_ORDER_COLUMN);
			} else {
				validateColumn(context, orderMembersColumn);
			}
		}
	}

	protected void validateAttributes(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, List<IOlapBuilderAttributeDef> properties) {
		if (properties != null && !properties.isEmpty()) {
			// Children get this validator's own column list; duplicate names are checked after
			// every child has been validated.
			validateChildren(context, parent, properties, columns);

			validateUniqueNames(context, properties, OlapBuilderErrorCode.ATTRIBUTE_NAME_DUPLICATED);
		}
	}

	protected void validateProperties(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, List<IOlapBuilderPropertyDef> properties) {
		if (properties != null && !properties.isEmpty()) {
			validateChildren(context, parent, properties, columns);

			validateUniqueNames(context, properties, OlapBuilderErrorCode.PROPERTY_NAME_DUPLICATED);
		}
	}

	public static boolean hasDefaultTimeDimension(@Nullable IOlapBuilderSchemaDef schemaDef) {
		if (schemaDef != null) {
			for (IOlapBuilderDimensionDef dimension : schemaDef.getDimensions()) {
				// Both flags must be set on the same dimension; a default-time flag on a non-time
				// dimension does not count.
				if (dimension.isDefaultTimeDimension() && dimension.isTimeDimension()) {
					return true;
				}
			}
		}
		return false;
	}
}
