package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;

import org.jetbrains.annotations.Nullable;

/**
 * Called for each reference to a table or view id found in a schema definition, with the entity
 * holding the reference.
 */
@FunctionalInterface
public interface UxBuilderTableUsedBy {

	void onUsedBy(@Nullable String uuid, IOlapBuilderValidationEnabled entity) throws UxBuilderSchemaServiceException;

	/**
	 * A bridge (lookup table of a many-to-many link) is used by its measure group.
	 */
	default void onUsedBy(@Nullable String uuid, UxBuilderSchema.Bridge bridge) throws UxBuilderSchemaServiceException {
		// A bridge is reported through its measure group, so callers see the measure group as the
		// entity using the table.
		onUsedBy(uuid, bridge.measureGroup);
	}
}
