/*
 * Holds one cube of a schema definition together with its measure groups. The constructor binds
 * itself to its S_CubeRef through setReferenced, so the ref can lead straight back to this object.
 * Measure groups are stored under their own ref. Lookups by group name or measure name scan every
 * group, while lookups by ref first try the object bound to the ref and then fall back to the map.
 * Incremental-load status and the distinct-count optimization type come from the owning schema
 * definition.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.builder.type.DistinctCountOptimType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class S_CubeDef {
  private final S_SchemaDef schemaDef;
  private final S_CubeRef ref;
  private final S_CubeDefRole role;
  private final String name;
  /**
   * HashMap iteration order is unspecified, so a name scan returns whichever group matches first.
   * Adding a group whose ref is already present replaces the earlier group.
   */
  private final Map<S_MeasureGroupRef, S_MeasureGroupDef>
      measureGroups = new HashMap<>();

  public S_CubeDef(S_SchemaDef schemaDef, S_CubeRef ref, S_CubeDefRole role, String name) {
    this.schemaDef = schemaDef;
    this.ref = ref;
    this.ref.setReferenced(this);
    this.role = role;
    this.name = name;
  }

  public S_CubeRef getRef() {
    return ref;
  }

  public String getName() {
    return name;
  }

  public String getSchemaName() {
    return schemaDef.getName();
  }

  public S_SchemaDef getSchemaDef() {
    return schemaDef;
  }

  public boolean isIncrLoadActive() {
    return schemaDef.isIncrLoadActive();
  }

  public DistinctCountOptimType getDistinctCountOptimType() {
    return schemaDef.getDistinctCountOptimType();
  }

  /**
   * Returns a live view of the map values, not a copy, so later addMeasureGroup calls show through
   * it.
   */
  public Collection<S_MeasureGroupDef> getAllMeasureGroups() {
    return measureGroups.values();
  }

  public void addMeasureGroup(S_MeasureGroupDef measureGroup) {
    measureGroups.put(measureGroup.getRef(), measureGroup);
  }

  public S_MeasureGroupDef getMeasureGroup(String measureGroupName) {
    for (S_MeasureGroupDef group : measureGroups.values()) {
      if (group.getName().equals(measureGroupName)) {
        return group;
      }
    }

    throw new RuntimeException(
        "internal error: [" + schemaDef.getName() + "] [" + getName() + "] missing measure group [" + measureGroupName + "]"
    );
  }

  /**
   * Asks each group's lookupMeasure in turn and returns the first hit. A name found in two groups
   * resolves by map order.
   */
  public S_MeasureDef getMeasure(String measureName) {
    for (S_MeasureGroupDef groupDef : measureGroups.values()) {
      S_MeasureDef measure = groupDef.lookupMeasure(measureName);
      if (measure != null) {
        return measure;
      }
    }

    throw new RuntimeException(
        "internal error: [" + schemaDef.getName() + "] [" + getName() + "] missing measure [" + measureName + "]"
    );
  }

  public S_MeasureGroupDef getMeasureGroup(S_MeasureGroupRef ref) {
    S_MeasureGroupDef group = lookupMeasureGroup(ref);
    if (group != null) {
      return group;
    }

    throw new RuntimeException(
        "internal error: [" + schemaDef.getName() + "] [" + getName() + "] missing measure [" + ref + "]"
    );
  }

  @Nullable
  public S_MeasureGroupDef lookupMeasureGroup(S_MeasureGroupRef ref) {
    // Fast path: a ref already bound to its definition skips the map, and the bound object is cast
    // to a measure group definition. A miss in both places returns null; getMeasureGroup(ref)
    // turns that null into an exception.
    Object referenced = ref.getReferenced();
    if (referenced != null) {
      return (S_MeasureGroupDef) referenced;
    }

    S_MeasureGroupDef group = measureGroups.get(ref);
    if (group != null) {
      return group;
    }

    return null;
  }
}
