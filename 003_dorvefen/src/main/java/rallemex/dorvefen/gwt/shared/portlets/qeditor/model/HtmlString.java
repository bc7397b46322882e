/*
 * Persistent string whose content is HTML, with file name, name and content kept in
 * PersistentString. clone copies the file name and content into a new HtmlString under another
 * name, so the copy stays an HtmlString.
 */
package rallemex.dorvefen.gwt.shared.portlets.qeditor.model;

import org.jetbrains.annotations.Nullable;

public class HtmlString extends PersistentString
{
   private static final long serialVersionUID = 1710916515882194655L;

   @SuppressWarnings({"UnusedDeclaration"})
   protected HtmlString()
   {
   }

   public HtmlString(@Nullable String absFileName,
      @Nullable String name,
      String html)
   {
      super(absFileName,
         name,
         html);
   }

   @Override
   public PersistentString clone(String newName)
   {
      return new HtmlString(getAbsFileName(),
         newName,
         getContent());
   }
}
