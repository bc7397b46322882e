/*
 * Generic lazy-tree model for the file chooser, typed to a FileChooserTreeNodeModel subclass. It
 * adds no state or behaviour and only forwards the server and client tree ids, the parent node id
 * and the node list to GwtLazyTreeModel.
 */
package rallemex.dorvefen.gwt.shared.widgets.fileChooser.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeStringTreeNodeIdentifier;

import java.util.List;

/**
 * Folder tree model
 */
public class FileChooserTreeModel<MODEL extends FileChooserTreeNodeModel>
      extends GwtLazyTreeModel<MODEL>
{
   private static final long serialVersionUID = 5466906845298257475L;

   @SuppressWarnings({"UnusedDeclaration"})
   public FileChooserTreeModel()
   {
   }

   public FileChooserTreeModel(String serverTreeUId,
         String clientTreeUId,
         GwtLazyTreeStringTreeNodeIdentifier parentNodeId,
         List<MODEL> nodeModels)
   {
      super(serverTreeUId,
            clientTreeUId,
            parentNodeId,
            nodeModels);
   }
}
