package rallemex.dorvefen.olap.cube;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.IOlapMembers;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The cube of a SELECT ... FROM (SELECT ...): the underlying cube restricted to the tuples of the
 * sub-select axes.
 */
public class OlapSubSelectCube extends OlapCube {

	/**
	 * The fields are kept as given: the lists are not copied, so later changes by the caller show
	 * through here.
	 */
	private final OlapCube underlying;
	private final boolean visual;
	private final List<List<OlapTuple>> definition;
	private final List<OlapSubCubeEntity> subCubes;
	private final List<OlapTupleSet<OlapTuple>> axes;
	private final OlapMemberFilter tupleFilter;

	public OlapSubSelectCube(OlapCube underlying,
									 boolean visual,
									 List<List<OlapTuple>> definition,
									 List<OlapSubCubeEntity> subCubes,
									 List<OlapTupleSet<OlapTuple>> axes,
									 OlapMemberFilter tupleFilter) {
		// Schema, name and description come from the underlying cube, so the sub-select cube is
		// named like the cube it restricts.
		super(underlying.getSchema(), underlying.getNameX(), underlying.getDescription());
		this.underlying = underlying;
		this.visual = visual;
		this.definition = definition;
		this.subCubes = subCubes;
		this.axes = axes;
		this.tupleFilter = tupleFilter;
	}

	@Override
	public String getName(OlapNameContext nameContext) {
		return underlying.getName(nameContext);
	}

	/**
	 * Delegates instead of returning the field, so a sub-select of a sub-select reports what the
	 * inner cube reports.
	 */
	@Override
	public OlapCube getUnderlying() {
		return underlying.getUnderlying();
	}

	/**
	 * VISUAL sub-selects also change the totals to the visible members.
	 */
	public boolean isVisual() {
		return visual;
	}

	/**
	 * The tuples of each sub-select axis.
	 */
	public List<List<OlapTuple>> getDefinition() {
		return definition;
	}

	public List<OlapSubCubeEntity> getSubCubes() {
		return subCubes;
	}

	/**
	 * The axis of the sub-select as seen by the MDX functions, null if there is no such axis.
	 */
	@Nullable
	public OlapTupleSet<OlapTuple> getAxisForMdxFunction(int number) {
		// Any number outside 0..axes.size()-1, negative ones included, yields null instead of an
		// index error.
		return number >= 0 && number < axes.size() ? axes.get(number) : null;
	}

	@Override
	public OlapMemberFilter getSubSelectTupleFilter() {
		return tupleFilter;
	}

	/**
	 * The category members of the sub-select are set up before the sub-cubes are sent to the
	 * cluster.
	 */
	public void touchCategories() {
		// Tuples that are not IOlapMembers are skipped.
		for (List<OlapTuple> tuples : definition) {
			for (OlapTuple tuple : tuples) {
				if (tuple instanceof IOlapMembers members) {
					IOlapMembers.touchCategories(members);
				}
			}
		}
	}
}
