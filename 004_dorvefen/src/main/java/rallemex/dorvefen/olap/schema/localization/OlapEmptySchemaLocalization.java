/*
 * Implements the schema localization contract with no data. The processing hooks and
 * addLocalization discard their input, resolveLocalisationKeys neither parses nor logs anything,
 * and every lookup returns null or an immutable empty set. Nothing is stored, so instances carry
 * no state and their methods may be called in any order and any number of times.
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

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapEmptySchemaLocalization extends OlapSchemaLocalization {
    @Override
    public void onProcessingStarted() {
    }

    @Override
    public void addLocalization(String locale, String keyAsString, String valueAsString) {
    }

    @Override
    public void onProcessingDone() {
    }

    @Override
    public void resolveLocalisationKeys(Logger logger, OlapSchema schema) {
    }

    @Override
    public Set<String> getLocaleNames() {
        // Collections.emptySet is immutable, so a caller that tries to add to it gets
        // UnsupportedOperationException.
        return Collections.emptySet();
    }

    @Override
    public Set<String> getTags(String locale) {
        // Any locale, known or not, gets an empty set rather than an error.
        return Collections.emptySet();
    }

    @Nullable
    @Override
    public String getValue(String locale, String name) {
        return null;
    }

    @Nullable
    @Override
    public String getDimensionCaption(Locale locale, OlapDimension dimension) {
        return null;
    }

    @Nullable
    @Override
    public String getHierarchyCaption(Locale locale, OlapHierarchy hierarchy) {
        return null;
    }

    @Nullable
    @Override
    public String getLevelCaption(Locale locale, OlapLevel level) {
        return null;
    }

    @Nullable
    @Override
    public String getAllMemberCaption(Locale locale, OlapMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getMemberCaption(Locale locale, OlapMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getAllLevelCaption(Locale locale, OlapLevel level) {
        return null;
    }

    @Nullable
    @Override
    public String getCubeCaption(Locale locale, OlapCube cube) {
        return null;
    }

    @Nullable
    @Override
    public String getMeasureCaption(Locale locale, OlapMeasureMember measure) {
        return null;
    }

    @Nullable
    @Override
    public String getMeasureDisplayFolder(Locale locale, OlapMember measure) {
        // Returns null for measures and non-measures alike, with no check on the member.
        return null;
    }

    @Nullable
    @Override
    public String getMeasureGroupCaption(Locale locale, OlapCube cube, String measureGroupName) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaCalculatedMemberCaption(Locale locale, OlapSchemaCalculatedMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaStatsMemberCaption(Locale locale, OlapDefaultStatsMember member) {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaSetCaption(Locale locale, OlapSetDeclaration set) {
        return null;
    }

    @Nullable
    @Override
    public String getCaption(Locale locale, String key) {
        // The string-key lookup returns null for every key, whether it names a cube, a measure
        // group, a display folder or a set.
        return null;
    }
}
