/*
 * Defines the contract for schema localization: a store of locale-keyed strings filled through
 * addLocalization, with hooks for the start and end of processing and a step that resolves keys
 * against an OlapSchema. Once filled, it is queried for captions of cubes, dimensions,
 * hierarchies, levels, members, measures, measure groups, calculated members, stats members and
 * named sets. Every caption getter may return null. The one concrete method builds a fallback on
 * top of getCaption, and subclasses own the storage and the matching rules.
 */
package rallemex.dorvefen.olap.schema.localization;

import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapDefaultStatsMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapSchemaCalculatedMember;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class OlapSchemaLocalization {
	public static final String COLUMN_UNIQUE_NAME = "UNIQUE_NANE";
	public static final String COLUMN_NAME = "NAME";

	public abstract void onProcessingStarted();

	public abstract void addLocalization(String locale, String key, String value);

	public abstract void onProcessingDone();

	public abstract void resolveLocalisationKeys(Logger logger, OlapSchema schema);

	public abstract Set<String> getLocaleNames();

	public abstract Set<String> getTags(String key);

	/**
	 * The locale here is a plain String, as in addLocalization and getLocaleNames, while the
	 * caption getters below take a java.util.Locale.
	 */
	public abstract @Nullable String getValue(String locale, String key);

	public abstract @Nullable String getDimensionCaption(Locale locale, OlapDimension dimension);

	public abstract @Nullable String getHierarchyCaption(Locale locale, OlapHierarchy hierarchy);

	public abstract @Nullable String getLevelCaption(Locale locale, OlapLevel level);

	public abstract @Nullable String getAllMemberCaption(Locale locale, OlapMember allMember);

	public abstract @Nullable String getMemberCaption(Locale locale, OlapMember member);

	public abstract @Nullable String getAllLevelCaption(Locale locale, OlapLevel allLevel);

	public abstract @Nullable String getCubeCaption(Locale locale, OlapCube cube);

	public abstract @Nullable String getMeasureCaption(Locale locale, OlapMeasureMember measure);

	public abstract @Nullable String getMeasureDisplayFolder(Locale locale, OlapMember measure);

	public abstract @Nullable String getMeasureGroupCaption(Locale locale, OlapCube cube, String measureGroupName);

	public abstract @Nullable String getSchemaCalculatedMemberCaption(Locale locale, OlapSchemaCalculatedMember member);

	public abstract @Nullable String getSchemaStatsMemberCaption(Locale locale, OlapDefaultStatsMember member);

	public abstract @Nullable String getSchemaSetCaption(Locale locale, OlapSetDeclaration setName);

	/**
	 * Looks up a caption by unique name alone, with no schema object. A null result is what
	 * getCaptionEx turns into its fallback.
	 */
	public abstract @Nullable String getCaption(Locale locale, String unqiueName);

	/**
	 * Returns getCaption's result when it is non-null and otherwise returns defaultCaption
	 * unchanged, so null comes back only if defaultCaption is null. For example, a null lookup
	 * with default "Sales" yields "Sales".
	 */
	public String getCaptionEx(Locale locale, String unqiueName, String defaultCaption) {
		String caption = getCaption(locale, unqiueName);
		return caption != null ? caption : defaultCaption;
	}

}
