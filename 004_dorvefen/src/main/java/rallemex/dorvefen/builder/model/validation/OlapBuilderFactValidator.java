/*
 * Validates a cube's facts after the base fact checks: at least one measure, a measure group name,
 * the many-to-many definitions and the license for partitioning settings. Each many-to-many
 * definition is first checked on its own. The definitions are then resolved in rounds, starting
 * from the fact's directly linked dimensions, to find any that can never be reached. The
 * partitioning checks depend on the schema taken from the context.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.collection.CdCollections;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.enums.OlapPartitioningType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class OlapBuilderFactValidator extends OlapBuilderBaseFactValidator<IOlapBuilderCubeDef, IOlapBuilderFactsDef>{
	@Override
	protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderCubeDef cube, IOlapBuilderFactsDef facts){
		super.doValidate(context, cube, facts);
		
		List<IOlapBuilderMeasureDef> measures = facts.getDefinedMeasures();
		if(CdCollections.isEmpty(measures)){
			context.addError(OlapBuilderErrorCode.CUBE_FACT_MEASURE_MANDATORY, getNullableString(facts.getName()));
		}
		
		validateNotBlankField(context, OlapBuilderFacts.MEASURE_GROUP_NAME, facts.getMeasureGroupName());
		
		//Check M2m definition
		{
			// These directly linked dimensions seed the resolution below, and none of them may
			// also be the target of a many-to-many definition.
			Set<IOlapBuilderDimensionDef> factDimensions = facts.getDimensionMap().keySet();
			List<OlapBuilderM2MDef> manyDefs = facts.getM2mDefList();
			if(!manyDefs.isEmpty()){
				for(OlapBuilderM2MDef manyDef : manyDefs){
					// Each definition needs at least one source dimension.
					if(manyDef.getFrom().isEmpty()){
						context.addError(OlapBuilderErrorCode.CUBE_FACT_M2M_MISSING_ONE_FROM_DIMENSION, facts.getName(), manyDef.getM2m().getName());
					}
					
					// Check if M2M defined dimension is defined as relation
					
					manyDef.getTo().stream()
					        .filter(factDimensions::contains)
					        .forEach(d -> {
						        context.addError(OlapBuilderErrorCode.CUBE_FACT_DEFINING_DIMENSION_AS_LINK_AND_M2M_RELATION, facts.getName(), d.getName());
					        });
					
					Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> m2mDimensions = manyDef.getM2m().getDimensionMap();
					// Every target dimension must be linked in the many-to-many facts that define
					// it, and each missing one is reported with those facts' name.
					manyDef.getTo().stream()
					        .filter(t -> !m2mDimensions.containsKey(t))
					        .forEach(d -> {
						        context.addError(OlapBuilderErrorCode.CUBE_FACT_M2M_MISSING_REFERENCED_DIMENSION, facts.getName(), d.getName(), manyDef.getM2m().getName());
					        });
				}
				
				ArrayList<OlapBuilderM2MDef> m2mDefs = new ArrayList<>(manyDefs);
				ArrayList<IOlapBuilderDimensionDef> solvedDimensions = new ArrayList<>(factDimensions);
				
				// Each round removes the definitions whose source dimensions are all resolved and
				// adds their targets. For example, if the fact links A, def1 maps A to B and def2
				// maps B to C, then def1 resolves and adds B, which lets def2 resolve in the same
				// round or the next. If def2 instead needed D, which nothing provides, a round
				// would resolve nothing, and the error would list what remains by cube name, or by
				// id when the cube name is null.
				while(!m2mDefs.isEmpty()){
					boolean solvedOne = false;
					for(Iterator<OlapBuilderM2MDef> iter = m2mDefs.iterator(); iter.hasNext(); ){
						OlapBuilderM2MDef m2mDef = iter.next();
						if(solvedDimensions.containsAll(m2mDef.getFrom())){
							iter.remove();
							solvedOne = true;
							solvedDimensions.addAll(m2mDef.getTo());
						}
					}
					if(!solvedOne){
						context.addError(OlapBuilderErrorCode.CUBE_FACT_M2M_DEFINING_CYCLE, facts.getName(),
								m2mDefs.stream().map(t -> Optional.ofNullable(t.getM2m().getCubeName())
										.orElse(t.getM2m().getId())
								).collect(Collectors.joining(", ")));
						
						// A round that resolves nothing would repeat the same way, so the loop
						// stops after one error.
						break;
					}
				}
			}
		}
		
		IOlapBuilderSchemaDef schema = context.getSchemaDef();
		// A null schema is treated as using partitioning. A level name and a partitioning type
		// each add the same error when unlicensed, so the error can appear twice.
		if(schema == null || schema.useFactPartitioning()){
			String partitioningLevelName = facts.getPartitioningLevelName();
			if(CdStringUtils.isNotEmpty(partitioningLevelName) && !context.isFactsPartitioningLicensed()){
				context.addError(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
			}
			OlapPartitioningType partitioningType = facts.getPartitioningType();
			if(partitioningType != null && partitioningType.isPartitioning() && !context.isFactsPartitioningLicensed()){
				context.addError(OlapBuilderErrorCode.FACT_PARTITION_NOT_LICENSED);
			}
		}
	}
	
	@Override
	protected String getLogName(IOlapBuilderFactsDef facts){
		return "Facts '" + facts.getName() + "'";
	}
}
