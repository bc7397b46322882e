package rallemex.dorvefen.ux.builder.model;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFactsMappings;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderLinkXmlDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelType;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The links of facts to their dimensions (OlapBuilderFacts.MAPPINGS) as edited in the console: the
 * list of the links, each one a model of its dimension (id) and its link (type, dimension and fact
 * columns). The types of these models are known before the client is sent one, so that it can add
 * the link of a dimension not linked yet.
 */
public class UxBuilderFactsMappingsModelType extends UxModelType<OlapBuilderFactsMappings> {

	private static final CdProperty LINKS = new CdReadWriteProperty(OlapBuilderFactsMappings.class, "links") {
		@Override
		@SuppressWarnings("unchecked")
		public void set(Object bean, @Nullable Object value) {
			List<OlapBuilderLinkXmlDefinition> links = ((OlapBuilderFactsMappings) bean).getLinks();
			links.clear();
			if (value != null) {
				links.addAll((List<OlapBuilderLinkXmlDefinition>) value);
			}
		}
	};

	public UxBuilderFactsMappingsModelType() {
		super(OlapBuilderFactsMappings.class.getSimpleName(), OlapBuilderFactsMappings.class);
	}

	@Override
	protected void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable OlapBuilderFactsMappings model) {
		UxModeTypeRepository repository = context.getUxModelTypeRepository();
		// Only the side effect is needed: the types of the link classes are set up before any link
		// is sent to the client. Without it, the client could not add the link of a dimension not
		// linked yet.
		repository.getTypeForServerModelClass(OlapBuilderLinkXmlDefinition.class);
		repository.getTypeForServerModelClass(OlapBuilderDataViewLinks.class);
		repository.getTypeForServerModelClass(OlapBuilderDataColumnRef.class);
		addProperty(context, "group.general", LINKS, UxFieldTypes.STRING, true, false, false);
	}

	@Override
	public OlapBuilderFactsMappings convertToServerModel(UxQueryContext context, UxModeTypeRepository repository, UxModel model) {
		// Starts from an empty links list, so only the links in the client model end up in the
		// result.
		OlapBuilderFactsMappings mappings = new OlapBuilderFactsMappings(new ArrayList<>());
		applyToServerModel(context, repository, model, mappings);
		return mappings;
	}
}
