/*
 * Validates a cube dimension: its id, its MDX name, its hierarchies and their default, name
 * clashes between hierarchies and the attributes on the default hierarchy's last level, and the
 * optional unknown-member name. Each problem is added to the context and checking goes on, so one
 * dimension can collect several errors. The hierarchies are then passed to validateChildren, and
 * the unknown member is checked last.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;
import rallemex.dorvefen.mdx.parser.MdxParserIdentifierHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderDimensionValidator<T extends IOlapBuilderHierarchyDef> extends OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<T>>{
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected void doValidate(OlapBuilderValidationContext context, @Nullable IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension){
		if(StringUtils.isBlank(dimension.getId())){
			context.addError(OlapBuilderErrorCode.DIMENSION_ID_IS_EMPTY);
		}
		if(!CdMdxNameValidator.isValidDimensionName(dimension.getName())){
			context.addError(OlapBuilderErrorCode.DIMENSION_NAME_INVALID, getNullableString(dimension.getName()));
		}
		// An empty hierarchy list still runs the remaining steps and then also fails the
		// default-hierarchy check below.
		if(dimension.getHierarchies().size() == 0){
			context.addError(OlapBuilderErrorCode.DIMENSION_WITH_NO_HIERARCHIES, getNullableString(dimension.getName()));
		}
		
		IOlapBuilderHierarchyDef defaultHierarchy = null;
		List<IOlapBuilderHierarchyDef> hierarchies = dimension.getHierarchies();
		validateUniqueNames(context, hierarchies, OlapBuilderErrorCode.HIERARCHY_NAME_DUPLICATED);
		
		// Every default after the first adds an error naming that later hierarchy, and
		// defaultHierarchy ends as the last default in list order; for example, defaults H1 and H2
		// give one error naming H2.
		for(IOlapBuilderHierarchyDef hierarchyDef : hierarchies){
			// TODO only one default hierarchy in simple hierarchy dimension or constraint?
			if(hierarchyDef.isDefault()){
				if(defaultHierarchy != null){
					context.addError(OlapBuilderErrorCode.DIMENSION_WITH_MULTIPLE_DEFAULT_HIERARCHIES, dimension.getName(), hierarchyDef.getName());
				}
				defaultHierarchy = hierarchyDef;
			}
		}
		
		if(defaultHierarchy == null){
			context.addError(OlapBuilderErrorCode.DIMENSION_WITH_NO_DEFAULT_HIERARCHY, getNullableString(dimension.getName()));
		}
		else if(!defaultHierarchy.getLevels().isEmpty()){
			IOlapBuilderHierarchyLevelDef lastLevel = defaultHierarchy.getLevels().get(defaultHierarchy.getLevels().size() - 1);
			List<IOlapBuilderAttributeDef> attributes = lastLevel.getAttributes();
			
			// Names are compared exactly, so an attribute "Year" clashes with a hierarchy "Year"
			// but not with "year".
			Set<String> hierNames = hierarchies.stream().map(IOlapBuilderNamedDef::getName).collect(Collectors.toSet());
			attributes.forEach(attribute -> {
				if(hierNames.contains(attribute.getName())){
					context.addError(OlapBuilderErrorCode.HIERARCHY_AND_ATTRIBUTE_NAME_DUPLICATED, attribute.getName(), lastLevel.getName());
				}
			});
		}
		validateChildren(context, dimension, hierarchies);
		validateUnknownMember(context, dimension);
	}
	
	private void validateUnknownMember(OlapBuilderValidationContext context, IOlapBuilderDimensionDef dimension){
		String unknownMemberName = dimension.getUnknownMemberName();
		// A null or empty name means there is no unknown member, so nothing is checked.
		if(unknownMemberName != null && !unknownMemberName.isEmpty()){
			try{
				// Only names that contain a bracket go through the MDX identifier parser. A plain
				// name such as Unknown is accepted as it stands, while a malformed one such as
				// "[Unknown" records the parse error.
				if(unknownMemberName.contains("[")){ // just to bypass some parsing
					MdxParserIdentifierHelper.parseIdentifierX(unknownMemberName, "unknown member");
				}
			}
			catch(CdMdxException ex){
				context.addError(OlapBuilderErrorCode.DIMENSION_UNKNOWN_MEMBER_PARSE_ERROR, unknownMemberName, dimension.getName(), ex.getError());
			}
		}
	}
}
