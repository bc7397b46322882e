package rallemex.dorvefen.builder.datasource.facts;

import java.util.ArrayList;
import java.util.List;

/**
 * The dimension links of a facts as edited by the UX: a copy of the XML links.
 */
public class OlapBuilderFactsMappings
{
	final List<OlapBuilderLinkXmlDefinition> links;

	public OlapBuilderFactsMappings( List<OlapBuilderLinkXmlDefinition> links )
	{
		// The list is copied, so adding or removing links in the UX leaves the XML list untouched;
		// the link objects themselves are shared.
		this.links = new ArrayList<>( links );
	}

	public List<OlapBuilderLinkXmlDefinition> getLinks()
	{
		return links;
	}
}
