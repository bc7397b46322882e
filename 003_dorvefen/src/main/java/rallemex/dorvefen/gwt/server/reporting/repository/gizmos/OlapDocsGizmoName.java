/*
 * Node of a gizmo name tree: a folder or file entry with its path, optional parent path,
 * modification time, permissions and metadata, plus children attached through add. isAccepting
 * filters entries by name, and sort orders a whole tree in place with folders first.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDocsGizmoName
{

  public final String type;
  public final String name;
  public final String path;
  @Nullable
  public final String parentPath;
  @Nullable
  public final String lastModified;
  @Nullable
  public final OlapDocsPermissions perms;
  @Nullable
  public final OlapDocsGizmoMeta meta;
  /**
   * Stays null until add creates the list, so readers must check for null first, as sort does.
   */
  @Nullable
  public List<OlapDocsGizmoName> children;

  public OlapDocsGizmoName(
    String type,
    String name,
    @Nullable
    String parentPath,
    String path,
    @Nullable
    String lastModified,
    @Nullable
    OlapDocsPermissions perms,
    @Nullable
    OlapDocsGizmoMeta meta )
  {
    this.type = type;
    this.name = name;
    this.parentPath = parentPath;
    this.path = path;
    this.lastModified = lastModified;
    this.perms = perms;
    this.meta = meta;
  }

  /**
   * An entry is a folder only when its type equals the report folder short name; every other type
   * counts as a file.
   */
  public boolean isFolder() {
    return type.equals( OlapEntityType.REPORT_FOLDER.getShortName() );
  }

  public boolean isFile() {
    return !isFolder();
  }

  /**
   * An empty pattern accepts everything; otherwise the test is a case-insensitive substring match
   * on name, so rep matches MyReport.
   */
  public boolean isAccepting( String pattern ) {
    if ( CdStringUtils.isEmpty( pattern ) )
      return true;

    return name.toLowerCase().contains( pattern.toLowerCase() );

  }

  /**
   * Sorts the given list in place and returns that same list: folders come before files and each
   * group is ordered by name ignoring case, so folder Zed, file b, folder a becomes a, Zed, b. It
   * then recurses into each non-empty child list.
   */
  public static List<OlapDocsGizmoName> sort( List<OlapDocsGizmoName> names ) {
    names.sort( ( o1, o2 ) -> {
      if ( o1.isFolder() ) {
        if ( o2.isFolder() )
          return o1.name.compareToIgnoreCase( o2.name );
        else
          return -1;
      }
      if ( o2.isFolder() )
        return 1;
      return o1.name.compareToIgnoreCase( o2.name );
    } );

    for ( OlapDocsGizmoName name : names ) {
      if ( name.children != null && !name.children.isEmpty() ) {
        sort( name.children );
      }
    }

    return names;
  }

  public void add( OlapDocsGizmoName name ) {
    if ( this.children == null ) {
      this.children = new ArrayList<>();
    }
    this.children.add( name );
  }

  @Override
  public String toString() {
    return type + ":" + path;
  }
}
