/*
 * Tree model for one loaded level of the persistent-string storage tree. It fixes the node type to
 * PersistentStringTreeNodeModel and passes the server and client tree ids, the parent node id and
 * the child node models unchanged to FileChooserTreeModel.
 */
package rallemex.dorvefen.gwt.shared.portlets.qeditor.storagetree.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeStringTreeNodeIdentifier;
import rallemex.dorvefen.gwt.shared.widgets.fileChooser.model.FileChooserTreeModel;

import java.util.List;

/**
 * Folder tree model
 */
public class PersistentStringTreeModel extends FileChooserTreeModel<PersistentStringTreeNodeModel>
{
   private static final long serialVersionUID = -1100584542570021503L;

   @SuppressWarnings({"UnusedDeclaration"})
   private PersistentStringTreeModel()
   {
   }

   public PersistentStringTreeModel(String serverTreeUId,
      String clientTreeUId,
      GwtLazyTreeStringTreeNodeIdentifier parentNodeId,
      List<PersistentStringTreeNodeModel> nodeModels)
   {
      super(serverTreeUId,
         clientTreeUId,
         parentNodeId,
         nodeModels);
   }
}
