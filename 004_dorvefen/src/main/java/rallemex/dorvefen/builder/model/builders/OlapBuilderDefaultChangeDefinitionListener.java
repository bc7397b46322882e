/*
 * Gives empty bodies to the new-hierarchy, new-level and new-member callbacks, so a subclass
 * overrides only the notifications it needs.
 */
package rallemex.dorvefen.builder.model.builders;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;

public abstract class OlapBuilderDefaultChangeDefinitionListener implements IOlapBuilderChangeDefinitionListener {

    @Override
    public void onNewHierarchy(OlapHierarchy hierarchy) {
    }

    @Override
    public void onNewLevel(OlapLevel level) {
    }

    @Override
    public void onNewMember(OlapMember member) {
    }
}
