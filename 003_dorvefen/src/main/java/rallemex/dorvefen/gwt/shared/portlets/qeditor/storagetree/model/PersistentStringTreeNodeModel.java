/*
 * Node of the persistent-string storage tree. It adds an optional PersistentString to the id, name
 * and directory flag kept by FileChooserTreeNodeModel, so a node can carry the stored string it
 * stands for.
 */
package rallemex.dorvefen.gwt.shared.portlets.qeditor.storagetree.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeStringTreeNodeIdentifier;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.model.PersistentString;
import rallemex.dorvefen.gwt.shared.widgets.fileChooser.model.FileChooserTreeNodeModel;

import org.jetbrains.annotations.Nullable;

/**
 * A model for a node in the tree
 */
public class PersistentStringTreeNodeModel extends FileChooserTreeNodeModel<PersistentStringTreeNodeModel>
{
   private static final long serialVersionUID = 7807663863598529043L;

   /**
    * The constructor stores null as given, so callers of getPersistentString must handle a node
    * that holds no stored string.
    */
   @Nullable
   private PersistentString persistentString;

   @SuppressWarnings({"UnusedDeclaration"})
   private PersistentStringTreeNodeModel()
   {
   }

   public PersistentStringTreeNodeModel(GwtLazyTreeStringTreeNodeIdentifier id,
      String name,
      boolean isDirectory,
      @Nullable PersistentString persistentString)
   {
      super(id,
         name,
         isDirectory);
      this.persistentString = persistentString;
   }

   @Nullable
   public PersistentString getPersistentString()
   {
      return persistentString;
   }
}
