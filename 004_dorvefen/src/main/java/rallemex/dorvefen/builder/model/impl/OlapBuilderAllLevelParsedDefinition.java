/*
 * Holds the resolved level and member names of a hierarchy's all level. Instances are immutable,
 * and create always fills both names, using builder defaults where a name is missing.
 */
package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderAllLevelParsedDefinition {
	public static final OlapBuilderAllLevelParsedDefinition UNDEFINED = new OlapBuilderAllLevelParsedDefinition("", "");
	private final String levelName, memberName;

	private OlapBuilderAllLevelParsedDefinition(String levelName, String memberName) {
		this.levelName = levelName;
		this.memberName = memberName;
	}

	public static OlapBuilderAllLevelParsedDefinition create() {
		return create(null, null);
	}

	public static OlapBuilderAllLevelParsedDefinition create(@Nullable String levelName, @Nullable String memberName) {
		// Null and empty input are treated alike, so create("", "Total") gives the default level
		// name with member name "Total".
		final String allLevelName = StringUtils.isEmpty(levelName) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME : levelName;
		final String allMemberName = StringUtils.isEmpty(memberName) ? OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME : memberName;

		return new OlapBuilderAllLevelParsedDefinition(allLevelName, allMemberName);
	}

	public boolean definesAll() {
		// The class does not override equals, so this is an identity check: only the UNDEFINED
		// instance itself reports false.
		return !UNDEFINED.equals(this);
	}

	public String getAllLevelName() {
		return levelName;
	}

	public String getAllMemberName() {
		return memberName;
	}
}
