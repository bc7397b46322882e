/*
 * Turns a select result with one or two axes into a flat XMLA rowset. Impl first lays out the
 * columns: for a row axis, one column per level found on it and per requested property, plus a
 * caption column when no caption was requested; then one value column per column-axis tuple, with
 * beginValuePos marking the boundary. Impl then yields a title row whose cells are column titles,
 * and one lazy row per row-axis tuple that reads properties or cells on demand. XmlaRowSet copies
 * each such row into a DataRowClone during construction, so all values are computed there and
 * later reads only touch the copies.
 */
package rallemex.xmla.server.dorvefen.rowset;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapEmptyIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperties;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResIntrinsicScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapBlankTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

public class XmlaRowSet extends XmlaAbstractRowSet {
	private final DataRowClone titleRow;
	private final ArrayList<IXmlaRowSetDataRow> rows = new ArrayList<>();

	/**
	 * A blank result is rejected up front, because isBlank is fixed to false and a blank rowset
	 * cannot be represented by this class.
	 */
	public XmlaRowSet(OlapResSelectStatementDataSet result, IOlapDimensionsPermission perms, boolean flattened) {
		if (result.isBlank()) {
			throw new RuntimeException("internal error : unexpected blank dataset");
		}

		OlapNameContext nameContext = result.getNameContext();
		XmlaRowSet.Impl impl = new XmlaRowSet.Impl(result, perms, flattened);

		// The title is built before getRows is called, and getRows resets the shared row iterator
		// before handing out rows.
		this.titleRow = new DataRowClone(impl.getTitle(nameContext));
		Iterable dataRows = impl.getRows(nameContext);
		Iterator dataRowIterator = dataRows.iterator();

		// The Impl iterator's hasNext advances the underlying iterator, so this loop calls it
		// exactly once per next; calling it twice would skip a row.
		while (dataRowIterator.hasNext()) {
			IXmlaRowSetDataRow dataRow = (IXmlaRowSetDataRow) dataRowIterator.next();
			this.rows.add(new DataRowClone(dataRow));
		}

	}

	public boolean isBlank() {
		return false;
	}

	public IXmlaRowSetDataRow getTitle() {
		// isBlank always returns false here, so both accessors always return the stored copies.
		if (this.isBlank()) {
			throw new CdShouldNotBeHereProgrammingException("internal error: blank rowset not serialized this way!");
		} else {
			return this.titleRow;
		}
	}

	public Iterable<IXmlaRowSetDataRow> getRows() {
		if (this.isBlank()) {
			throw new CdShouldNotBeHereProgrammingException("internal error: blank rowset not serialized this way!");
		} else {
			return this.rows;
		}
	}

	private static class DataRowClone implements IXmlaRowSetDataRow {
		private final List<IXmlaPropertyValue> properties;
		private final List<String> names;

		/**
		 * Calls get and getXmlElementName for every column right away, which is what triggers the
		 * cell lookups and property evaluation in XmlaRowSetRow; the copy then no longer depends
		 * on Impl's iterator state.
		 */
		private DataRowClone(IXmlaRowSetDataRow copy) {
			this.properties = new ArrayList(copy.size());
			this.names = new ArrayList(copy.size());

			for (int i = 0; i < copy.size(); ++i) {
				this.properties.add(copy.get(i));
				this.names.add(copy.getXmlElementName(i));
			}

		}

		public int size() {
			return this.names.size();
		}

		public IXmlaPropertyValue get(int col) {
			return this.properties.get(col);
		}

		public String getXmlElementName(int col) {
			return this.names.get(col);
		}
	}

	private static class Impl {
		private final OlapResSelectStatementDataSet result;
		private final Map<OlapMember, OlapMemberPropertyValues> memberPropertyValues;
		private final OlapNameContext nameContext;
		private List<IXmlaRowSetColumn> columns;
		private OlapIterator<OlapTuple> rowIterator;
		private OlapIterator<OlapTuple> columnIterator;
		/**
		 * Index of the first value column; the columns before it are row-header columns. It stays
		 * 0 when there is no row axis.
		 */
		private int beginValuePos;
		/**
		 * True when there is no row axis; cells are then addressed by the value-column index
		 * alone, and at most one data row is produced.
		 */
		private final boolean hasOneAxis;
		/**
		 * Context for evaluating properties that are not precomputed in memberPropertyValues,
		 * built from the result's locale, its name context, the caller's permissions and the cube
		 * name.
		 */
		private OlapMemberPropertyEvalContext context;

		public Impl(OlapResSelectStatementDataSet result, IOlapDimensionsPermission perm, boolean flattened) {
			this.memberPropertyValues = new HashMap();
			this.columns = new ArrayList();
			OlapMdxStatementExecutionContext resultContext = result.getContext();
			this.nameContext = result.getNameContext();
			this.context = new OlapMemberPropertyEvalContext(resultContext.getLocale(), resultContext.getNameContext(),
					perm, result.getCubeName());
			List<OlapTuple> columnTuples = this.getColumnTuples(result);
			this.columnIterator = OlapIteratorFactory.instance(columnTuples);
			OlapResAxis rowAxis = result.getRowAxis();
			this.hasOneAxis = rowAxis == null;
			// With no column tuples, which includes a result with no axes, there are no data rows
			// at all. With only a column axis, a single blank tuple stands for the one data row.
			if (columnTuples.isEmpty()) {
				this.rowIterator = (OlapIterator) OlapEmptyIterator.INSTANCE;
			} else {
				this.rowIterator = OlapIteratorFactory
						.instance(this.hasOneAxis ? new CdSingleItemList(OlapBlankTuple.INSTANCE) : rowAxis.getTuples());
			}

			this.result = result;
			// More than two axes are refused; the column layout below only reads the column and
			// row axes.
			if (result.getAxes().length > 2) {
				throw new CdRuntimeException("Not Yet supported");
			} else {
				this.addColumnsRows(result, flattened);
			}
		}

		private List<OlapTuple> getColumnTuples(OlapResSelectStatementDataSet result) {
			return result.getAxisCount() == 0 ? new ArrayList()
					: result.getColumnAxis().getTuples();
		}

		public IXmlaRowSetDataRow getTitle(OlapNameContext nameContext) {
			// A null tuple marks the title row: XmlaRowSetRow.get then returns each column's title
			// instead of a value.
			return new XmlaRowSetRow(nameContext, null, 0);
		}

		public Iterable<IXmlaRowSetDataRow> getRows(final OlapNameContext nameContext) {
			// Reset so iteration starts from the first row tuple. Every Iterator handed out shares
			// this one row iterator, so a second pass needs another call to getRows.
			this.rowIterator.reset();
			return new Iterable<IXmlaRowSetDataRow>() {
				public Iterator<IXmlaRowSetDataRow> iterator() {
					return new Iterator<IXmlaRowSetDataRow>() {
						public OlapTuple item;
						// Starts at -1 so the first hasNext yields row 0, the row-axis position
						// used to address cells.
						int rowNumber = -1;

						// advances the row iterator; next() returns the tuple fetched here
						public boolean hasNext() {
							this.item = Impl.this.rowIterator.next();
							++this.rowNumber;
							return this.item != null;
						}

						public IXmlaRowSetDataRow next() {
							return new XmlaRowSetRow(nameContext, this.item, this.rowNumber);
						}

						public void remove() {
						}
					};
				}
			};
		}

		private void addColumnsRows(OlapResSelectStatementDataSet result, boolean flattened) {
			if (result.getAxisCount() == 0) {
				return;
			}

			OlapResAxis onColumns = result.getColumnAxis();
			OlapResAxis onRows = result.getRowAxis();
			// Row-header columns must be added first, so that beginValuePos, taken next, counts
			// exactly them. For example, one level with two requested properties, one of them a
			// caption, gives 2 header columns; with 3 column tuples, beginValuePos is 2 and there
			// are 5 columns.
			if (onRows != null) {
				this.addRows(onColumns, onRows, flattened);
			}

			this.beginValuePos = this.columns.size();
			this.addColumns(onColumns);
			// Precomputed member properties from the result, which
			// XmlaRowSetColumn.getPropertyValue consults before any evaluation on demand.
			this.memberPropertyValues.putAll(result.getAllMemberPropertyValues());

		}

		private void addRows(OlapResAxis onColumns, OlapResAxis onRows, boolean flattened) {
			OlapTuple anyTuple = onRows.getAnyTuple();
			// A sample tuple fixes how many member positions the axis has; an axis with no tuples
			// adds no header columns.
			if (anyTuple != null) {
				Set[] levels = this.initializeArray(anyTuple);
				OlapIterator iter = OlapIteratorFactory.instance(onRows.getTuples());

				OlapTuple tuple;
				while ((tuple = (OlapTuple) iter.next()) != null) {
					// Levels are compared by depth, so add fails once a level of that depth is
					// already recorded for this position, which ends the climb early.
					for (int i = 0; i < tuple.getMemberCount(); ++i) {
						OlapMember olapMember = tuple.getMember(i);
						OlapLevel olapLevel = olapMember.getLevel();
						OlapHierarchy hierarchy = olapLevel.getHierarchy();

						boolean flatten;
						if (hierarchy.isParentChild()) {
							flatten = false;
						} else {
							flatten = false;
						}

						// collect the member's level and all of its parent levels
						while (olapLevel != null && levels[i].add(olapLevel) && !flatten) {
							olapLevel = olapLevel.getPreviousLevel();
						}
					}
				}

				// Columns come out ordered by member position, then by ascending level depth, then
				// in the order of the axis's requested properties.
				for (int i = 0; i < levels.length; ++i) {
					Iterator levelIterator = levels[i].iterator();

					while (levelIterator.hasNext()) {
						Object o = levelIterator.next();
						OlapLevel level = (OlapLevel) o;
						List<OlapResScopedDimensionProperty> onRowsProperties = onRows.getRequestedProperties();
						boolean containsCaption = false;

						for (OlapResScopedDimensionProperty property : onRowsProperties) {
							if (property.isCaption()) {
								containsCaption = true;
							}

							this.columns.add(new XmlaRowSetColumn(level, property));
						}

						// Every level gets a caption column: when no requested property is a
						// caption, an intrinsic MEMBER_CAPTION property is appended. For example,
						// requesting only a key property gives two columns per level.
						if (!containsCaption) {
							this.columns.add(new XmlaRowSetColumn(level,
									new OlapResIntrinsicScopedDimensionProperty(OlapIntrinsicMemberProperties.MEMBER_CAPTION, null)));
						}
					}
				}

			}
		}

		private void addColumns(OlapResAxis onColumns) {
			OlapIterator iter = OlapIteratorFactory.instance(onColumns.getTuples());

			OlapTuple tuple;
			while ((tuple = (OlapTuple) iter.next()) != null) {
				// One value column per column-axis tuple, in axis order, placed after all header
				// columns.
				this.columns.add(new XmlaRowSetColumnValue(tuple));
			}

		}

		private Set[] initializeArray(OlapTuple tuple) {
			Set[] levels = new Set[tuple.getMemberCount()];

			for (int i = 0; i < levels.length; ++i) {
				// Depth is the only ordering key, so two different levels of equal depth count as
				// one entry at this position.
				levels[i] = new TreeSet(new Comparator<OlapLevel>() {
					public int compare(OlapLevel o1, OlapLevel o2) {
						return Integer.valueOf(o1.getDepth()).compareTo(Integer.valueOf(o2.getDepth()));
					}
				});
			}

			return levels;
		}

		private static class XmlaRowSetColumnValue implements IXmlaRowSetColumn {
			private final OlapTuple tuple;

			public XmlaRowSetColumnValue(OlapTuple tuple) {
				this.tuple = tuple;
			}

			public String getTitle(OlapNameContext nameContext) {
				StringBuffer title = new StringBuffer();

				// The title is the members' unique names joined by dots; unique names A and B give
				// A.B.
				for (int i = 0; i < this.tuple.getMemberCount(); ++i) {
					if (i != 0) {
						title.append(".");
					}

					OlapMember members = this.tuple.getMember(i);
					title.append(members.getUniqueName(nameContext));
				}

				return title.toString();
			}

			public CdXmlaSchemaType getType() {
				return CdXmlaSchemaType.DBTYPE_VARIANT;
			}

			public XmlaPropertyValue getValue(OlapTuple rowMember, OlapTuple colMember, OlapResCell cell) {
				// Both tuples are ignored; only the cell's VALUE property is returned.
				return new XmlaPropertyValue(cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE));
			}
		}

		private class XmlaRowSetColumn implements IXmlaRowSetColumn {
			private final OlapLevel level;
			private final OlapResScopedDimensionProperty property;

			public XmlaRowSetColumn(OlapLevel level, OlapResScopedDimensionProperty property) {
				this.level = level;
				this.property = property;
			}

			public String getTitle(OlapNameContext nameContext) {
				// The title is the level's unique name followed by the property name in brackets;
				// level L and property P give L.[P].
				return this.level.getUniqueName(nameContext) + ".[" + this.property.getName() + "]";
			}

			public CdXmlaSchemaType getType() {
				return CdXmlaSchemaType.DBTYPE_WSTR;
			}

			public XmlaPropertyValue getValue(OlapTuple rowMember, OlapTuple colMember, OlapResCell cell) {

				// Each missing piece (no row tuple, no member at this level, no property value)
				// yields an empty entity rather than null.
				if (rowMember == null) {
					return new XmlaPropertyValue(OlapEmptyEntity.INSTANCE);
				}

				OlapMember levelMember = rowMember.getMemberAtLevel(this.level);
				if (levelMember == null) {
					return new XmlaPropertyValue(OlapEmptyEntity.INSTANCE);
				}

				XmlaPropertyValue propValue;
				// Precomputed values are used only when the row tuple is a member and this level's
				// member equals its first member. Any other member found at this level is
				// evaluated on demand with the shared context.
				if (rowMember.isMember() && OlapMember.equal(levelMember, rowMember.getMember(0))) {
					propValue = this.getPropertyValue(levelMember);
				} else {
					propValue = new XmlaPropertyValue(this.property.eval(Impl.this.context, levelMember));
				}

				if (propValue == null) {
					return new XmlaPropertyValue(OlapEmptyEntity.INSTANCE);
				} else {
					return propValue;
				}
			}

			@Nullable
			private XmlaPropertyValue getPropertyValue(OlapMember member) {
				OlapMemberPropertyValues values = Impl.this.memberPropertyValues.get(member);
				if (values == null) {
					return null;
				} else if (this.property.isCaption()) {
					// Captions are resolved through the name context from the whole value set, not
					// looked up by index.
					String caption = Impl.this.nameContext.getCaption(values);
					return new XmlaPropertyValue(new OlapStringEntity(caption));
				} else {
					List<OlapResScopedDimensionProperty> mproperties = values.getProperties();

					// getProperties and getValues are parallel lists, so the value at the matching
					// property's index is returned. No match yields null, which getValue replaces
					// with an empty entity.
					for (int idx = 0; idx < mproperties.size(); ++idx) {
						OlapResScopedDimensionProperty mproperty = mproperties
								.get(idx);
						if (this.property.equals(mproperty)) {
							XmlaPropertyValue value = new XmlaPropertyValue(
									values.getValues().get(idx));
							return value;
						}
					}

					return null;
				}
			}
		}

		private interface IXmlaRowSetColumn {
			XmlaPropertyValue getValue(OlapTuple rowMember, OlapTuple colMember, OlapResCell cell);

			String getTitle(OlapNameContext nameContext);

			CdXmlaSchemaType getType();
		}

		public class XmlaRowSetRow implements IXmlaRowSetDataRow {
			private final OlapNameContext nameContext;
			@Nullable
			private final OlapTuple rowMember;
			private final int row;

			public XmlaRowSetRow(OlapNameContext nameContext, @Nullable OlapTuple item, int row) {
				this.nameContext = nameContext;
				this.rowMember = item;
				this.row = row;
			}

			/**
			 * The title row and data rows share the column list, so every row has the same width.
			 */
			public int size() {
				return Impl.this.columns.size();
			}

			@Nullable
			public XmlaPropertyValue get(int col) {
				// Title row: each cell holds the column's title as a string.
				if (this.rowMember == null) {
					return new XmlaPropertyValue(
							new OlapStringEntity(Impl.this.columns.get(col).getTitle(this.nameContext)));
				} else {
					XmlaPropertyValue value;
					// Header columns read only the row tuple, while value columns also need the
					// cell.
					if (col < Impl.this.beginValuePos) {
						value = Impl.this.columns.get(col).getValue(this.rowMember, null, null);
					} else {
						OlapTuple colMember = Impl.this.columnIterator._getSlow(col);
						// With one axis, cells are indexed by the value column alone; otherwise by
						// value column and row number. For example, col 3 with beginValuePos 2 on
						// row 1 reads cell [1, 1].
						OlapResCell cell = Impl.this.hasOneAxis
								? Impl.this.result.getCells().getCell(col - Impl.this.beginValuePos)
								: Impl.this.result.getCells().getCell(new int[] { col - Impl.this.beginValuePos, this.row });
						value = Impl.this.columns.get(col).getValue(this.rowMember, colMember, cell);
					}

					return value;
				}
			}

			public String getXmlElementName(int col) {
				// Element names are positional (c0, c1 and so on); the column titles appear only
				// as the title row's values.
				return "c" + col;
			}
		}
	}
}
