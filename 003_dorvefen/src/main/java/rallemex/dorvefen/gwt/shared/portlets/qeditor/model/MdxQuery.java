package rallemex.dorvefen.gwt.shared.portlets.qeditor.model;

import org.jetbrains.annotations.Nullable;

/**
 * An MDX query (its text and the schema it runs on) as saved by the MDX editor.
 */
public class MdxQuery extends PersistentString {
   private static final long serialVersionUID = 3542264315090773617L;

   private String schemaName;
   private boolean modified;

   protected MdxQuery() {
   }

   public MdxQuery(@Nullable String absFileName, @Nullable String name, String mdx, String schemaName, boolean modified) {
      super(absFileName, name, mdx);
      this.schemaName = schemaName;
      this.modified = modified;
   }

   public String getSchemaName() {
      return schemaName;
   }

   public boolean isModified() {
      return modified;
   }

   @Override
   public PersistentString clone(String newName) {
      // The copy keeps the file name, the content, the schema and the modified flag. Only the name
      // changes, so both objects still refer to the same file.
      return new MdxQuery(getAbsFileName(), newName, getContent(), schemaName, modified);
   }
}
