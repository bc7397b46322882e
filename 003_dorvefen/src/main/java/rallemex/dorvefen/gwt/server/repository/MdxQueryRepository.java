/*
 * Stores MDX queries as XML files with the MDX extension through the generic string repository. It
 * adds a schema name to the name and content kept by the base entity.
 */
package rallemex.dorvefen.gwt.server.repository;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.MdxQuery;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class MdxQueryRepository extends StringRepository<MdxQuery, MdxQueryRepository.Query> {
  public MdxQueryRepository(CdVFileSystem vfs, File mdxQueriesDirectory) {
    super(vfs, mdxQueriesDirectory, Query.MDX_FILE_EXTENSION, "MDX", Query.class);
  }

  @XmlRootElement(name = "mdxQuery")
  public static class Query extends PersistentStringEntity<MdxQuery> {
    public static final String MDX_FILE_EXTENSION = "icc-mdx";

    @XmlElement(name = "schemaName", required = true)
    private String schemaName;

    /**
     * No-argument constructor that JAXB needs to create instances while reading files.
     */
    @SuppressWarnings("unused")
    protected Query() {
    }

    public Query(@Nullable File xmlFile, MdxQuery uiModel) {
      super(xmlFile, uiModel);
      this.schemaName = uiModel.getSchemaName();
    }

    public String getSchemaName() {
      return schemaName;
    }

    /**
     * Reading an mdx element fills the inherited content field, so files that hold their query
     * under mdx load the same way as those that use content.
     */
    @XmlElement(name = "mdx", required = false)
    public void setMdx(String mdx) {
      content = mdx;
    }

    public String getMdx() {
      return null;
    }
  }
}
