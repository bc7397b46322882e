package rallemex.dorvefen.olap.entity.cmember;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * The calculated members created in the schema (not attached to a cube).
 */
public class OlapSchemaCalculatedMemberManager extends OlapCalculatedMemberManager {
  /**
   * Removes all the calculated members (e.g. before replaying the schema script).
   */
  public void deleteAll(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission permissions) {
    calcMembers.clear();
  }

  public void mergeWithSchema(OlapSchemaCalculatedMemberManager other) {
    // Members are appended as they are, with no replacement by unique name and positions left as
    // already set, so validateForMergeWithSchemaForConsistency is what keeps duplicates out.
    for (OlapCalculatedMember member : other.calcMembers) {
      calcMembers.add(member);
    }
  }

  /**
   * The schemas can be merged only when they do not define the same calculated member.
   */
  public void validateForMergeWithSchemaForConsistency(OlapSchema otherSchema) {
    OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;
    for (OlapCalculatedMember member : otherSchema.getCalcMemberManager().calcMembers) {
      String uniqueName = member.getUniqueName(nameContext);
      // Both the lookup and the case-ignoring unique name scan are tried, and the first duplicate
      // throws, naming the other schema.
      if (lookupCalculatedMember(nameContext, new OlapEntityIdentifier(uniqueName)) != null || containsUniqueName(uniqueName)) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR, otherSchema.getName(), "duplicated calculated member '" + uniqueName + "'");
      }
    }
  }

  /**
   * Every calculated member of the other schema must be available in the merged schema.
   */
  public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema otherSchema) {
    OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;
    // Call this on the merged schema's manager, because the names are searched in this one; the
    // first missing name throws.
    for (OlapCalculatedMember member : otherSchema.getCalcMemberManager().calcMembers) {
      String uniqueName = member.getUniqueName(nameContext);
      if (!containsUniqueName(uniqueName)) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR, mergedSchema.getName(), "missing calculated member '" + uniqueName + "'");
      }
    }
  }

  private boolean containsUniqueName(String uniqueName) {
    for (OlapMember member : calcMembers) {
      if (uniqueName.equalsIgnoreCase(member.getUniqueName(OlapNameContext.DEFAULT_VALUES))) {
        return true;
      }
    }
    return false;
  }
}
