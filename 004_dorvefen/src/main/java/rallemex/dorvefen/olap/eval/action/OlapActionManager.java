package rallemex.dorvefen.olap.eval.action;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the schema's drill-through actions by name; every read and write of the map is made under
 * a lock on the map itself.
 */
public class OlapActionManager
{
	/**
	 * Keys compare without regard to case, so "Foo" and "FOO" are the same action and the second
	 * add is rejected as a duplicate.
	 */
	private final THashMap<String, OlapDrillthroughAction> actions = new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);
	private final OlapSchema schema;

	/**
	 * Constructor.
	 *
	 * @param schema The schema.
	 */
	public OlapActionManager(OlapSchema schema)
	{
		this.schema = schema;
	}

	/**
	 * Returns <tt>true</tt> if this manager contains a drill through action with
	 * the specified name.
	 *
	 * @param name The drill through action name to check.
	 * @return <tt>true</tt> is drill through action if known.
	 */
	public boolean contains(String name)
	{
		synchronized(actions) {
			return actions.containsKey(name);
		}
	}

	/**
	 * Returns the drill through actions count.
	 *
	 * @return Drill through actions count.
	 */
	public int getDrillthroughActionCount()
	{
		synchronized(actions) {
			return actions.size();
		}
	}

	/**
	 * Code helper that returns drill through actions associated to the specified cube.
	 *
	 * @param cubeName The cube name.
	 * @param tuple    The tuple.
	 * @return Drill through actions of the specified cube.
	 */
	public List<OlapDrillthroughAction> getDrillthroughActions(String cubeName, OlapTuple tuple)
	{
		// Computed before taking the lock because it reads only the tuple and no shared state.
		String coordinateMeasureGroupQN = getCoordinateMeasureGroupQN(cubeName, tuple);

		synchronized(actions) {
			List<OlapDrillthroughAction> actionsDT = new ArrayList<>();

			// Callers get a fresh list, so they may keep or change it after the lock is released.
			for(OlapDrillthroughAction action : actions.values()) {
				if(action.isBoundToMeasureGroup(coordinateMeasureGroupQN)) {
					actionsDT.add(action);
				}
			}

			return actionsDT;
		}
	}

	/**
	 * Returns a name such as "[Sales].[Orders]" for cube "Sales" and measure group "Orders", or
	 * null when no measure group can be derived.
	 */
	@Nullable
	private String getCoordinateMeasureGroupQN(String cubeName, OlapTuple tuple)
	{
		OlapMember coordinateEvalMember = tuple.getMeasureMember();
		OlapCalculatedMember coordinateEvalMemberCM = coordinateEvalMember instanceof OlapCalculatedMember ? (OlapCalculatedMember)coordinateEvalMember : null;

		// With more than one member, any calculated member in the tuple can decide the measure
		// group; the one with the highest priority wins over the measure member's own.
		if((tuple.getMemberCount() > 1)) {
			for(int mm = 0; mm < tuple.getMemberCount(); mm++) {
				OlapMember member = tuple.getMember(mm);

				if(member instanceof OlapCalculatedMember memberC) {
					if(coordinateEvalMemberCM == null) {
						coordinateEvalMemberCM = memberC;
					}
					else {
						coordinateEvalMemberCM = OlapCalculatedMember.highestPriorityMember(null, coordinateEvalMemberCM, memberC);
					}
				}
			}
		}

		// A calculated member takes precedence over a plain measure member; one with no associated
		// measure group gives null, not a fallback.
		if(coordinateEvalMemberCM != null) {
			String mg = coordinateEvalMemberCM.getAssociatedMeasureGroup();
			return mg == null ? null : "[" + cubeName + "].[" + CdMdxUtils.escape(mg) + "]";
		}
		else if(coordinateEvalMember instanceof OlapMeasureMember coordinateEvalMemberM) {
			IOlapBuilderBaseFactsDef mg = coordinateEvalMemberM.getMeasureGroup();
			// Unlike the calculated branch, the cube name is put in here without escaping.
			return "[" + cubeName + "].[" + CdMdxUtils.escape(mg.getMeasureGroupName()) + "]";
		}

		return null;
	}

	/**
	 * Adds a drill through action if not already contained.
	 *
	 * @param definitionRange The action definition location.
	 * @param schemaPermissions Current permissions.
	 * @param name The action name.
	 * @param maxRows The maximum returned rows count.
	 * @param returns The returns.
	 * @param target The optional target qualified name.
	 */
	public void addDrillthroughIfNotContained(OlapInstrLocationRange definitionRange, IOlapSchemaPermission schemaPermissions, String name, @Nullable Long maxRows, List<OlapDrillthroughReturn> returns, @Nullable OlapEntityIdentifier target)
	{
		// Read-only permissions fail before the target is checked or the map is touched.
		if(schemaPermissions.isReadOnly()) {
			String schema = schemaPermissions.getSchema().getName();
			throw new OlapEvaluationException(definitionRange, OlapErrorCode.SCHEMA_READ_ONLY, schema);
		}

		// Check target if any and format it as QN
		String targetQN = null;

		// The target is checked and turned into a qualified name outside the lock, so a bad target
		// fails without holding it.
		if(target != null) {
			targetQN = normalizeTargetQN(definitionRange, target);
		}

		// Add the action if not already defined
		synchronized(actions) {
			// Re-entering the same lock from contains is allowed because Java monitors are
			// reentrant; the check and the put stay atomic together.
			if(contains(name)) {
				throw new OlapEvaluationException(definitionRange, OlapErrorCode.DUPLICATED_ACTION, name);
			}

			actions.put(name, new OlapDrillthroughAction(name, maxRows, returns, targetQN));
		}
	}

	/**
	 * Accepts one part (a measure group in the only cube) or two parts (cube and measure group);
	 * for example, target "Orders" with the single cube "Sales" gives "[Sales].[Orders]".
	 */
	private String normalizeTargetQN(OlapInstrLocationRange definitionRange, OlapEntityIdentifier target)
	{
		// Verify the identifier count
		if(target.getPartCount() > 2) {
			throw new OlapEvaluationException(definitionRange, OlapErrorCode.DRILLTHROUGH_ACTION_TARGET_NAME_ERROR, target.asMdxString());
		}

		List<OlapRegularCube> cubes = schema.getCubes();
		int cubeCount = cubes.size();

		// With multiple cubes, target has two parts: cube and measure group
		if(cubeCount > 1 && target.getPartCount() != 2) {
			throw new OlapEvaluationException(definitionRange, OlapErrorCode.DRILLTHROUGH_ACTION_TARGET_NAME_MISSING_CUBE, target.asMdxString());
		}

		// Checked after the multi-cube rule, so an empty schema is reported as having no cube
		// whatever the part count.
		if(cubeCount == 0) {
			throw new OlapEvaluationException(definitionRange, OlapErrorCode.DRILLTHROUGH_ACTION_TARGET_NAME_NO_CUBE, target.asMdxString());
		}

		// Get the cube & measure group names
		String cubeName = target.getPartCount() == 2 ? target.getFirstPartAsName() : cubes.getFirst().getNameX();
		String measureGroupName = target.getLastPartAsName();
		return  "[" + CdMdxUtils.escape(cubeName) + "].[" + CdMdxUtils.escape(measureGroupName) + "]";
	}

	/**
	 * Removes the drill through action with the specified name.
	 *
	 * @param      errorLocation The action definition location.
	 * @param schemaPermissions Current permissions.
	 * @param name The action name.
	 * @return The removed action.
	 */
	public OlapDrillthroughAction remove(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission schemaPermissions, String name)
	{
		if(schemaPermissions.isReadOnly()) {
			String schema = schemaPermissions.getSchema().getName();
			throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
		}

		synchronized(actions) {
			// Returns null when no action of that name exists; no error is thrown.
			return actions.remove(name);
		}
	}

	/**
	 * Clears the drill through actions.
	 *
	 * @param errorLocation Error location for any issues.
	 * @param schemaPermissions Permissions.
	 */
	public void clear(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission schemaPermissions)
	{
		if(schemaPermissions.isReadOnly()) {
			String schema = schemaPermissions.getSchema().getName();
			throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
		}

		synchronized(actions) {
			actions.clear();
		}
	}
}
