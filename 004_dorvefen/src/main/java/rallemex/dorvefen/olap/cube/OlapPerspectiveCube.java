package rallemex.dorvefen.olap.cube;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.perspective.OlapPerspective;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * A perspective of a regular cube, seen as a cube of its own name.
 */
public class OlapPerspectiveCube extends OlapCube {

	private final OlapPerspective perspective;
	private OlapRegularCube regularCube;

	public OlapPerspectiveCube(OlapPerspective perspective, OlapRegularCube regularCube) {
		// A perspective has no description of its own; its name comes from the perspective.
		super(regularCube.getSchema(), perspective.getName(), null);
		this.perspective = perspective;
		this.regularCube = regularCube;
	}

	@Override
	public OlapSchema getSchema() {
		// Follows the regular cube, so after a merge it reports the schema the regular cube moved
		// into, not the one it was built in.
		return regularCube.getSchema();
	}

	@Override
	public String getName(OlapNameContext nameContext) {
		return perspective.getName();
	}

	@Override
	public OlapCube getUnderlying() {
		return regularCube;
	}

	public OlapRegularCube getRegularCube() {
		return regularCube;
	}

	@Nullable
	@Override
	public OlapPerspective getPerspective() {
		return perspective;
	}

	/**
	 * After a merge, the regular cube the perspective is about must still be in the merged schema.
	 */
	public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema otherSchema) {
		OlapRegularCube mergedCube = mergedSchema.lookupCubeByName(OlapNameContext.DEFAULT_VALUES, regularCube.getNameX());
		// Identity, not name: the merged schema must hold this very cube instance, not merely a
		// cube of the same name.
		if (mergedCube != regularCube) {
			throw new RuntimeException("internal error : perspective [" + perspective.getName() + "] lost its cube ["
												+ regularCube.getNameX() + "] in merged schema [" + mergedSchema.getName() + "]");
		}
	}
}
