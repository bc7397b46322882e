package rallemex.dorvefen.olap.component.naming;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the names shown for schema entities: an entity keeps its own name unless the context
 * renames it (e.g. through a perspective).
 */
public abstract class OlapNameContext {

	/**
	 * This may be a different instance from OlapDefaultNamesContext.SINGLETON, depending on which
	 * class is initialized first. Rely on its behaviour, not on identity.
	 */
	public static final OlapNameContext DEFAULT_VALUES = new OlapDefaultNamesContext();

	@Nullable
	protected abstract String rename(Object entity);

	public String getDimensionName(OlapDimension dimension, String name) {
		String newName = rename(dimension);
		return newName != null ? newName : name;
	}

	public String getHierarchyName(OlapHierarchy hierarchy, String name) {
		String newName = rename(hierarchy);
		return newName != null ? newName : name;
	}

	public String getLevelName(OlapLevel level, String name) {
		String newName = rename(level);
		return newName != null ? newName : name;
	}

	public String getMemberName(OlapMember member, String name) {
		String newName = rename(member);
		return newName != null ? newName : name;
	}

	/**
	 * A rename of a dimension, hierarchy or level changes its unique name too, which is what these
	 * report.
	 */
	public boolean hasNewUniqueName(OlapDimension dimension) {
		return rename(dimension) != null;
	}

	public boolean hasNewUniqueName(OlapHierarchy hierarchy) {
		return rename(hierarchy) != null;
	}

	public boolean hasNewUniqueName(OlapLevel level) {
		return rename(level) != null;
	}

	/**
	 * A renamed member's new name replaces its caption as well.
	 */
	public String getCaption(OlapMemberPropertyValues properties) {
		OlapMember member = properties.getMember();
		String newName = rename(member);
		return newName != null ? newName : properties.getCaption();
	}
}
