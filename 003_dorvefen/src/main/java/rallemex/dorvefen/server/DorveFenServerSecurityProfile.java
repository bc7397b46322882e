/*
 * Turns a list of textual permission grants into a java.security Permissions set tagged with an
 * integer id. Each grant string is parsed into a permission class name with an optional name and
 * action, then instantiated. Common JDK permission types are built directly; others are built by
 * reflection through a public constructor taking zero, one or two strings. Any failure in parsing
 * or creation is rethrown as RuntimeException naming the grant, so one bad grant stops the whole
 * profile from being built.
 */
package rallemex.dorvefen.server;

import rallemex.dorvefen.configuration.component.OlapEngineJavaPermissionsConfiguration;

import java.io.FilePermission;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Permissions;
import java.util.PropertyPermission;

import org.jetbrains.annotations.Nullable;

public class DorveFenServerSecurityProfile {
    private static final AllPermission ALL_PERMISSION = new AllPermission();
    /**
     * Constructor signatures tried by reflection: none, (name) and (name, action).
     */
    private static final Class[] PARAMS0 = new Class[0];
    private static final Class[] PARAMS1 = new Class[]{String.class};
    private static final Class[] PARAMS2 = new Class[]{String.class, String.class};

    private final int id;
    private final Permissions permissions;

    public DorveFenServerSecurityProfile(int id, OlapEngineJavaPermissionsConfiguration grants) {
        this.id = id;
        this.permissions = setupPermissions(grants);
    }

    private static Permissions setupPermissions(OlapEngineJavaPermissionsConfiguration grants) {
        Permissions permissions = new Permissions();
        for (String grant : grants.getGrants()) {
            permissions.add(setupPermission(grant));
        }
        return permissions;
    }

    private static Permission setupPermission(String grant) {
        try {
            DorveFenServerSecurityProfileParser parser = new DorveFenServerSecurityProfileParser(grant);
            String permission = parser.permission;
            String name = parser.name;
            String action = parser.action;
            return getInstance(permission, name, action);
        } catch (Exception ex) {
            throw new RuntimeException("JAVA permissions error [" + grant + "]", ex);
        }
    }

    private static Permission getInstance(String permission, @Nullable String name, @Nullable String action) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The class is looked up through the bootstrap loader (null) without being initialized, so
        // only classes that loader can see are accepted as permission types.
        Class clazz = Class.forName(permission, false, (ClassLoader) null);
        Permission perms = getKnownInstance(clazz, name, action);
        if (perms != null) {
            return perms;
        }
        // Reached only for types getKnownInstance does not handle; a class that is not a
        // Permission is rejected before any constructor is called.
        if (!Permission.class.isAssignableFrom(clazz)) {
            throw new ClassCastException(permission + " is not a Permission");
        }
        // With neither name nor action, constructors are tried from fewest to most arguments,
        // passing nulls where a name or action is expected.
        if (name == null && action == null) {
            try {
                Constructor ctor = clazz.getConstructor(PARAMS0);
                return (Permission) ctor.newInstance();
            } catch (NoSuchMethodException ignored) {
            }
            try {
                Constructor ctor = clazz.getConstructor(PARAMS1);
                return (Permission) ctor.newInstance(name);
            } catch (NoSuchMethodException ignored) {
            }
            Constructor ctor = clazz.getConstructor(PARAMS2);
            return (Permission) ctor.newInstance(name, action);
        } else if (name != null && action == null) {
            try {
                Constructor ctor = clazz.getConstructor(PARAMS1);
                return (Permission) ctor.newInstance(name);
            } catch (NoSuchMethodException ignored) {
            }
            Constructor ctor = clazz.getConstructor(PARAMS2);
            return (Permission) ctor.newInstance(name, action);
        } else {
            // When an action is present only the two-string constructor is used, so a permission
            // class without one fails with NoSuchMethodException.
            Constructor ctor = clazz.getConstructor(PARAMS2);
            return (Permission) ctor.newInstance(name, action);
        }
    }

    /**
     * Returns null for any other type so getInstance falls back to reflection; RuntimePermission
     * and NetPermission are built with the two-argument form, whose action the JDK ignores.
     */
    private static Permission getKnownInstance(Class<?> clazz, @Nullable String name, @Nullable String action) {
        if (clazz.equals(FilePermission.class)) {
            return new FilePermission(name, action);
        } else if (clazz.equals(SocketPermission.class)) {
            return new SocketPermission(name, action);
        } else if (clazz.equals(RuntimePermission.class)) {
            return new RuntimePermission(name, action);
        } else if (clazz.equals(PropertyPermission.class)) {
            return new PropertyPermission(name, action);
        } else if (clazz.equals(NetPermission.class)) {
            return new NetPermission(name, action);
        } else if (clazz.equals(AllPermission.class)) {
            // AllPermission takes no name or action, so one shared instance is returned whatever
            // the grant says.
            return ALL_PERMISSION;
        }
        return null;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the set held by this profile itself, not a copy.
     */
    public Permissions getPermissions() {
        return permissions;
    }
}
