/*
 * Node model for the file chooser's lazy tree, holding an id, a display name and a directory flag.
 * Children are never shipped with the node: getChildren always returns a new empty list and
 * isMoreElement is always false. As a result only the directory flag decides, through
 * hasLazyChildren, whether the tree fetches children later.
 */
package rallemex.dorvefen.gwt.shared.widgets.fileChooser.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeStringTreeNodeIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A model for a node in the tree
 */
public class FileChooserTreeNodeModel<MODEL extends FileChooserTreeNodeModel>
   implements GwtLazyTreeNodeModel<MODEL>
{
   private static final long serialVersionUID = 8881479175726162693L;

   private GwtLazyTreeStringTreeNodeIdentifier id;
   private String name;
   private boolean directory;

   @SuppressWarnings({"UnusedDeclaration"})
   public FileChooserTreeNodeModel()
   {
   }

   public FileChooserTreeNodeModel(GwtLazyTreeStringTreeNodeIdentifier id,
      String name,
      boolean isDirectory)
   {
      this.id = id;
      this.name = name;
      this.directory = isDirectory;
   }

   @Override
   public GwtLazyTreeStringTreeNodeIdentifier getNodeId()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }

   public boolean isDirectory()
   {
      return directory;
   }

   /**
    * Only the flag is read, so a directory is reported as having lazy children even when it holds
    * none.
    */
   @Override
   public boolean hasLazyChildren()
   {
      return isDirectory();
   }

   @Override
   public List<MODEL> getChildren()
   {
      // A fresh list is built on each call, so a caller that adds to it changes no node.
      return new ArrayList<MODEL>(0);
   }

   @Override
   public boolean isMoreElement()
   {
      return false;
   }
}
