package rallemex.dorvefen.gwt.shared.portlets.qeditor.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A named text (e.g. an MDX query) stored in a file of a repository.
 */
public abstract class PersistentString implements Serializable {
   private static final long serialVersionUID = -6148402617458217366L;

   /**
    * The repositories of persistent strings.
    */
   public enum PersistentStringType {
      MDX
   }

   @Nullable
   private String absFileName;
   @Nullable
   private String name;
   private String content;

   protected PersistentString() {
   }

   protected PersistentString(@Nullable String absFileName, @Nullable String name, String content) {
      this.absFileName = absFileName;
      this.name = name;
      this.content = content;
   }

   @Nullable
   public String getAbsFileName() {
      return absFileName;
   }

   @Nullable
   public String getName() {
      return name;
   }

   public String getContent() {
      return content;
   }

   /**
    * Implementations choose what else the copy keeps. MdxQuery keeps the file name, the content
    * and its own fields, and changes only the name.
    */
   public abstract PersistentString clone(String newName);
}
