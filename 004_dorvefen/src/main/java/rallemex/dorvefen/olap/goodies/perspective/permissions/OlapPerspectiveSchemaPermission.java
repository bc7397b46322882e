package rallemex.dorvefen.olap.goodies.perspective.permissions;

public class OlapPerspectiveSchemaPermission {
}
