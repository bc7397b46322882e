package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;

/**
 * A model edited by a step of a data source wizard (plugins' data sources), its form generated from
 * its properties.
 */
public interface OlapBuilderUxModel extends UxAutomodel
{
}
