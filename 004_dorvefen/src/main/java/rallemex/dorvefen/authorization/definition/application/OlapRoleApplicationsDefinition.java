/*
 * Holds a role's per-application permission entries, binds them to an XML "applications" element,
 * and keeps them aligned with a catalogue of 19 application types built by createAllApplications.
 * getPermissions, equals and hashCode work on a name-sorted copy of the stored list.
 * getPermissionsForUX and the PERMISSIONS property first rebuild the stored list in catalogue
 * order through fixPermissionsForEdition, then expose it directly, while the index accessors read
 * the stored list as it stands. afterUnmarshal must run after XML loading: it appends entries the
 * document lacks, deriving the dashboard sub-applications from the main dashboard entry.
 */
package rallemex.dorvefen.authorization.definition.application;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.authorization.definition.common.IOlapRoleConstraintDefaultValueDefinition;
import rallemex.dorvefen.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.validation.application.OlapRoleApplicationsDefinitionValidator;
import rallemex.dorvefen.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Field access means JAXB reads and writes the permissions field directly, bypassing both the
 * sorting in getPermissions and the rebuilding done by the PERMISSIONS property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "applications")
public class OlapRoleApplicationsDefinition implements IOlapRoleDefinitionValidationEnabled<OlapRoleDefinition, OlapRoleApplicationsDefinition>, IOlapRoleConstraintDefaultValueDefinition, IOlapRoleNamedDefinition {

    /**
     * Bean property whose getter changes the bean before reading it. Each get runs
     * fixPermissionsForEdition, so the stored list is replaced by a fresh catalogue-ordered one.
     * The getter then returns that live list, not a copy, so edits made through this property
     * change the bean directly.
     */
    public static final CdProperty PERMISSIONS = new CdReadWriteProperty(OlapRoleApplicationsDefinition.class, "permissions") {

        @Override
        public Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {

            OlapRoleApplicationsDefinition me = (OlapRoleApplicationsDefinition) bean;
            me.fixPermissionsForEdition();
            return me.permissions;
        }
    };

    /**
     * Each listed subclass is bound to its own XML element, so unmarshalling yields concrete
     * subclass instances in document order. A subclass not listed here is not read back from XML
     * through this field.
     */
    @XmlElementRefs({
            @XmlElementRef(type = OlapRoleMonitoringApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleAlertApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleBuilderApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleMdxIdeApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDocManagementApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardDiscussionApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardNoteApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardSnapshotApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardPageComponentsApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardApplicationApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardThemesApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardLocalizationsApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportGadgetApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardDataSourcesApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleReportDashboardWidgetTemplatesApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleXmlaApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleGviApplicationDefinition.class),
            @XmlElementRef(type = OlapRoleUxApplicationDefinition.class)
    })
    @Nullable
    private List<OlapRoleApplicationDefinition> permissions;

    /**
     * No-argument constructor, as JAXB requires; permissions stays null until unmarshalling or
     * setupConstrainedDefaultValues fills it.
     */
    public OlapRoleApplicationsDefinition(){
        super();
    }

    /**
     * Keeps the given list itself, so later changes through this bean, such as afterUnmarshal
     * appends or clearPermissions, also change the caller's list.
     */
    public OlapRoleApplicationsDefinition(List<OlapRoleApplicationDefinition> permissions) {
        this.permissions = permissions;
    }

    /**
     * Finds the catalogue entry whose getName equals name and asks it to build a new instance of
     * its own class carrying features; the catalogue instances are discarded. An unknown name, or
     * null (which equals no name), ends in a RuntimeException.
     */
    public static OlapRoleApplicationDefinition fromName(String name, List<OlapRoleApplicationFeatureDefinition> features){
        List<OlapRoleApplicationDefinition> apps = createAllApplications();
        for (OlapRoleApplicationDefinition app : apps) {
            if (app.getName().equals(name)){
                return app.create(features);
            }
        }
        throw new RuntimeException("internal error: missing application for ["+name+"]"); // Should never happen
    }

    /**
     * Catalogue of all 19 application types, newly instantiated on every call so callers may
     * mutate or keep the instances. This order becomes the order of the list built by
     * fixPermissionsForEdition and returned by getPermissionsForUX. Lookups elsewhere go by name,
     * so it need not match the XML binding order above.
     */
    private static List<OlapRoleApplicationDefinition> createAllApplications() {
        List<OlapRoleApplicationDefinition> applications = new ArrayList<>();

        applications.add(new OlapRoleXmlaApplicationDefinition());
        applications.add(new OlapRoleGviApplicationDefinition());
        applications.add(new OlapRoleUxApplicationDefinition());
        applications.add(new OlapRoleMdxIdeApplicationDefinition());
        applications.add(new OlapRoleBuilderApplicationDefinition());
        applications.add(new OlapRoleReportDocManagementApplicationDefinition());
        applications.add(new OlapRoleMonitoringApplicationDefinition());
        applications.add(new OlapRoleAlertApplicationDefinition());
        applications.add(new OlapRoleReportDashboardApplicationDefinition());
        applications.add(new OlapRoleReportDashboardDiscussionApplicationDefinition());
        applications.add(new OlapRoleReportDashboardNoteApplicationDefinition());
        applications.add(new OlapRoleReportDashboardSnapshotApplicationDefinition());
        applications.add(new OlapRoleReportDashboardThemesApplicationDefinition());
        applications.add(new OlapRoleReportDashboardWidgetTemplatesApplicationDefinition());
        applications.add(new OlapRoleReportDashboardLocalizationsApplicationDefinition());
        applications.add(new OlapRoleReportDashboardPageComponentsApplicationDefinition());
        applications.add(new OlapRoleReportDashboardApplicationApplicationDefinition());
        applications.add(new OlapRoleReportGadgetApplicationDefinition());
        applications.add(new OlapRoleReportDashboardDataSourcesApplicationDefinition());

        return applications;
    }

    /**
     * One entry per catalogue application, in catalogue order, each produced by createAsDisabled.
     * The result is a new ArrayList that callers can grow or clear.
     */
    public static List<OlapRoleApplicationDefinition> createAllPermissionsAsDisabled() {
        List<OlapRoleApplicationDefinition> myPermissions = new ArrayList<>();

        List<OlapRoleApplicationDefinition> applications = createAllApplications();
        for (OlapRoleApplicationDefinition application : applications) {
            myPermissions.add(application.createAsDisabled());
        }


        return myPermissions;
    }
    /**
     * Same shape as the disabled variant, but each entry comes from createAsEnabled.
     */
    public static List<OlapRoleApplicationDefinition> createAllPermissionsAsEnabled() {
        List<OlapRoleApplicationDefinition> myPermissions = new ArrayList<>();

        List<OlapRoleApplicationDefinition> applications = createAllApplications();
        for (OlapRoleApplicationDefinition application : applications) {
            myPermissions.add(application.createAsEnabled());
        }

        return myPermissions;
    }

    /**
     * Every path replaces the stored list with a fresh all-enabled catalogue list, whether the
     * owner is a full-control role, another role, some other object or null; earlier entries are
     * dropped.
     */
    @Override
    public void setupConstrainedDefaultValues(@Nullable Object owner) {

        if (owner instanceof OlapRoleDefinition role) {
            if (role.isFullControl()) {
                permissions = createAllPermissionsAsEnabled();
                return;
            }
        }

        permissions = createAllPermissionsAsEnabled();
    }

    /**
     * Fixed label for the whole applications section, distinct from the "app.*" names of its
     * entries.
     */
    @Override
    public String getName() {
        return "Applications";
    }

    /**
     * Returns null when nothing is stored. Otherwise it returns a new list of the same entry
     * objects, sorted by getName with String.compareTo, which is case-sensitive and goes character
     * by character: "app.alert" comes before "app.reportDashboard", which comes before "app.ux".
     * Sorting a copy keeps the stored order intact for the index accessors, but changes made to
     * the returned entries still reach the stored ones.
     */
    @Nullable
    private List<OlapRoleApplicationDefinition> getSortedPermissions() {
        // Reads the field once so the null check and the copy see the same list.
        List<OlapRoleApplicationDefinition> localPermissions = permissions;
        if (localPermissions == null) {
            return localPermissions;
        }

        List<OlapRoleApplicationDefinition> sortedPermissions = new ArrayList<>();
        for (OlapRoleApplicationDefinition localPermission : localPermissions) {
            sortedPermissions.add(localPermission);
        }

        Collections.sort(sortedPermissions, new Comparator<OlapRoleApplicationDefinition>() {
            @Override
            public int compare(OlapRoleApplicationDefinition o1, OlapRoleApplicationDefinition o2) {
                String name1 = o1.getName();
                String name2 = o2.getName();
                return name1.compareTo(name2);
            }
        });
        return sortedPermissions;
    }

    /**
     * Empties the stored list in place and leaves it non-null. A later fixPermissionsForEdition
     * treats that empty list like null and rebuilds it with every application disabled.
     */
    public void clearPermissions() {
        if (permissions != null) {
            permissions.clear();
        }
    }

    /**
     * idx is a position in the stored, unsorted list, as returned by getDefinitionIndex__, not in
     * the sorted list from getPermissions. Because idx is an int, the remove-by-index overload is
     * chosen, and an out-of-range idx throws IndexOutOfBoundsException.
     */
    public void clearPermission(int idx) {
        if (permissions != null) {
            permissions.remove(idx);
        }
    }

    /**
     * Rebuilds the list first, so the result is never null and holds the 19 catalogue applications
     * in catalogue order. The returned list is the stored one, so edits on it change this bean.
     */
    public List<OlapRoleApplicationDefinition> getPermissionsForUX() {
        fixPermissionsForEdition();
        return permissions;
    }

    /**
     * Sorted copy of the list, or null when none is stored; reordering or resizing the result
     * leaves this bean unchanged.
     */
    @Nullable
    public List<OlapRoleApplicationDefinition> getPermissions() {
        return getSortedPermissions();
    }

    /**
     * Returns the position of the first stored entry named appName, in stored order, or -1 when
     * the list is null or no entry matches. It does not sort, so the index lines up with
     * getDefinition__ and clearPermission.
     */
    public int getDefinitionIndex__(String appName) {
        if (permissions == null) {
            return -1;
        }
        for (int ii = 0; ii < permissions.size(); ii++) {
            OlapRoleApplicationDefinition definition = permissions.get(ii);
            if (definition.getName().equals(appName)){
                return ii;
            }
        }
        return -1;
    }

    /**
     * Reads the stored list by position without a null check. It throws NullPointerException when
     * nothing is stored and IndexOutOfBoundsException for an index outside the list.
     */
    public OlapRoleApplicationDefinition getDefinition__(int index) {
        return permissions.get(index);
    }

    /**
     * Searches a sorted copy and returns the first entry whose name equals appName, or null when
     * the list is null or has no such entry; the afterUnmarshal repairs rely on that null to spot
     * missing applications. Because appName.equals is called, a null appName throws
     * NullPointerException once at least one entry exists.
     */
    @Nullable
    public OlapRoleApplicationDefinition getPermissions(String appName) {
        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();

        if (fixedPermissions != null) {
            for (OlapRoleApplicationDefinition permission : fixedPermissions) {
                if (appName.equals(permission.getName())) {
                    return permission;
                }
            }
        }
        return null;
    }

    /**
     * Same sorted copy as getPermissions, but a null list raises CdProgrammingException; an empty
     * list passes through.
     */
    public List<OlapRoleApplicationDefinition> getValidatedPermissions() {
        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();
        if (fixedPermissions == null) {
            throw new CdProgrammingException("internal error: missing applications permissions");
        }
        return fixedPermissions;
    }

    /**
     * A null or empty list is replaced by all applications disabled. Otherwise each fresh
     * catalogue application is handed the current stored list through fixForEdition, and the fresh
     * list then replaces the stored one. Either way, the field afterwards holds exactly the
     * catalogue instances in catalogue order, and the previous list is no longer referenced by
     * this bean.
     */
    private void fixPermissionsForEdition() {
        if (permissions == null || permissions.isEmpty()) {
            permissions = createAllPermissionsAsDisabled();
        } else {
            List<OlapRoleApplicationDefinition> applications = createAllApplications();
            for (OlapRoleApplicationDefinition application : applications) {
                application.fixForEdition(permissions);
            }
            permissions = applications;
        }
    }

    /**
     * Returns a new validator instance on each call.
     */
    @Override
    public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, OlapRoleApplicationsDefinition> getValidator() {
        return new OlapRoleApplicationsDefinitionValidator();
    }

    /**
     * Yields "Applications", taken from getName.
     */
    @Override
    public String getContextVisualId() {
        return String.valueOf(getName());
    }

    /**
     * Builds a new bean over a new list holding copy() of each stored entry, in stored order. A
     * null list is copied as an empty list rather than null.
     */
    public OlapRoleApplicationsDefinition copy() {
        List<OlapRoleApplicationDefinition> clone = new ArrayList<>();
        if (permissions != null) {
            for (OlapRoleApplicationDefinition permission : permissions) {
                clone.add(permission.copy());
            }
        }
        return new OlapRoleApplicationsDefinition(clone);
    }

    /**
     * Appends entries that a loaded document lacks. Order matters: fixMissingDashboard runs before
     * the dashboard-derived repairs, so a missing dashboard entry is added disabled first, and the
     * later steps then derive their entries from it. When the stored list is null, every lookup
     * returns null and addToPermissions does nothing, so the whole pass leaves the bean unchanged.
     */
    public void afterUnmarshal() {
        fixMissingUx();
        fixMissingAlert();
        fixMissingDashboard();
        fixMissingDashboardDiscussion();
        fixMissingDashboardNote();
        fixMissingDashboardSnapshot();
        fixMissingDashboardPageComponents();
        fixMissingDashboardApplication();
        fixMissingDashboardThemes();
        fixMissingDashboardWidgetTemplates();
        fixMissingDashboardLocalizations();
        fixMissingDashboardGadgets();
        fixMissingDashboardDataSources();
    }

    /**
     * A missing UX entry is added enabled, unlike the other repairs, which add theirs disabled or
     * derived from the dashboard.
     */
    private void fixMissingUx() {
        if (getPermissions("app.ux") == null) {
            addToPermissions(new OlapRoleUxApplicationDefinition().createAsEnabled());
        }
    }

    /**
     * A missing alert entry is added disabled, so the repair grants no alert access the document
     * did not state.
     */
    private void fixMissingAlert() {
        if (getPermissions("app.alert") == null) {

            addToPermissions(new OlapRoleAlertApplicationDefinition().createAsDisabled());
        }
    }

    private void fixMissingDashboard() {
        if (getPermissions("app.reportDashboard") == null) {
            addToPermissions(new OlapRoleReportDashboardApplicationDefinition().createAsDisabled());
        }
    }

    /**
     * When the discussion entry is absent, it is derived from the stored dashboard entry via
     * createFromDashboard, or created disabled if there is no dashboard entry. The cast throws
     * ClassCastException if the entry named "app.reportDashboard" is of another class. That, or
     * any other RuntimeException from the lookup or the derivation, falls back to a disabled
     * entry.
     */
    private void fixMissingDashboardDiscussion() {
        if (getPermissions("app.reportDashboardDiscussion") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                    OlapRoleApplicationDefinition perms;
                    if (dashboard != null) {
                        perms = new OlapRoleReportDashboardDiscussionApplicationDefinition().createFromDashboard(dashboard);
                    } else {
                        perms = new OlapRoleReportDashboardDiscussionApplicationDefinition().createAsDisabled();
                    }
                    addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardDiscussionApplicationDefinition().createAsDisabled());
            }

        }
    }


    /**
     * Same derive-or-disable repair, for the note application; each repair re-reads the list, so
     * it sees entries appended by earlier steps.
     */
    private void fixMissingDashboardNote() {
        if (getPermissions("app.reportDashboardNote") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                    OlapRoleApplicationDefinition perms;
                    if (dashboard != null) {
                        perms = new OlapRoleReportDashboardNoteApplicationDefinition().createFromDashboard(dashboard);
                    } else {
                        perms = new OlapRoleReportDashboardNoteApplicationDefinition().createAsDisabled();
                    }
                    addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardNoteApplicationDefinition().createAsDisabled());
            }

        }
    }

    /**
     * Same derive-or-disable repair, for the snapshot application.
     */
    private void fixMissingDashboardSnapshot() {
        if (getPermissions("app.reportDashboardSnapshot") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                    OlapRoleApplicationDefinition perms;
                    if (dashboard != null) {
                        perms = new OlapRoleReportDashboardSnapshotApplicationDefinition().createFromDashboard(dashboard);
                    } else {
                        perms = new OlapRoleReportDashboardSnapshotApplicationDefinition().createAsDisabled();
                    }
                    addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardSnapshotApplicationDefinition().createAsDisabled());
            }

        }
    }

    /**
     * Same derive-or-disable repair, for page components.
     */
    private void fixMissingDashboardPageComponents() {
        if (getPermissions("app.reportDashboardPageComponents") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                    OlapRoleApplicationDefinition perms;
                    if (dashboard != null) {
                        perms = new OlapRoleReportDashboardPageComponentsApplicationDefinition().createFromDashboard(dashboard);
                    } else {
                        perms = new OlapRoleReportDashboardPageComponentsApplicationDefinition().createAsDisabled();
                    }
                    addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardPageComponentsApplicationDefinition().createAsDisabled());
            }

        }
    }

    /**
     * Same repair, for the entry looked up under "app.reportDashboardApplication".
     */
    private void fixMissingDashboardApplication() {
        if (getPermissions("app.reportDashboardApplication") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

               OlapRoleApplicationDefinition perms;
                if (dashboard != null) {
                    perms = new OlapRoleReportDashboardApplicationApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportDashboardApplicationApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardApplicationApplicationDefinition().createAsDisabled());
            }
        }
    }

    /**
     * Same repair, for themes.
     */
    private void fixMissingDashboardThemes() {
        if (getPermissions("app.reportDashboardThemes") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                OlapRoleApplicationDefinition perms;
                if (dashboard != null) {
                    perms = new OlapRoleReportDashboardThemesApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportDashboardThemesApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardThemesApplicationDefinition().createAsDisabled());
            }

        }
    }

    /**
     * Same repair, for widget templates.
     */
    private void fixMissingDashboardWidgetTemplates() {
        if (getPermissions("app.reportDashboardWidgetTemplates") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                OlapRoleApplicationDefinition perms;
                if (dashboard != null) {
                    perms = new OlapRoleReportDashboardWidgetTemplatesApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportDashboardWidgetTemplatesApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardWidgetTemplatesApplicationDefinition().createAsDisabled());
            }

        }
    }

    /**
     * Same repair, for localizations.
     */
    private void fixMissingDashboardLocalizations() {
        if (getPermissions("app.reportDashboardLocalizations") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                OlapRoleApplicationDefinition perms;
                if (dashboard != null) {
                    perms = new OlapRoleReportDashboardLocalizationsApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportDashboardLocalizationsApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardLocalizationsApplicationDefinition().createAsDisabled());
            }

        }
    }

    /**
     * The presence check uses "app.reportGadget"; the entry is again derived from the dashboard or
     * created disabled.
     */
    private void fixMissingDashboardGadgets() {
        if (getPermissions("app.reportGadget") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                OlapRoleApplicationDefinition perms;
                if (dashboard != null) {
                    perms = new OlapRoleReportGadgetApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportGadgetApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportGadgetApplicationDefinition().createAsDisabled());
            }
        }


    }

    /**
     * Last repair run by afterUnmarshal, for data sources, with the same derive-or-disable
     * fallback.
     */
    private void fixMissingDashboardDataSources() {
        if (getPermissions("app.reportDashboardDataSources") == null) {

            try {
                OlapRoleReportDashboardApplicationDefinition dashboard = ((OlapRoleReportDashboardApplicationDefinition)getPermissions("app.reportDashboard"));

                OlapRoleApplicationDefinition perms;
                if (dashboard != null) {
                    perms = new OlapRoleReportDashboardDataSourcesApplicationDefinition().createFromDashboard(dashboard);
                } else {
                    perms = new OlapRoleReportDashboardDataSourcesApplicationDefinition().createAsDisabled();
                }
                addToPermissions(perms);
            } catch (RuntimeException e) {
                // Ignore
                addToPermissions(new OlapRoleReportDashboardDataSourcesApplicationDefinition().createAsDisabled());
            }
        }


    }


    /**
     * Appends at the end of the stored list, not in sorted or catalogue position. A null list
     * makes this a no-op rather than creating one.
     */
    private void addToPermissions(OlapRoleApplicationDefinition perms) {
        if (permissions != null) {
            permissions.add(perms);
        }
    }

    /**
     * Compares name-sorted copies, so beans holding the same entries in a different stored order
     * are equal; for example, [app.ux, app.alert] equals [app.alert, app.ux]. Entry equality is
     * decided by the entries' own equals. Two null lists count as equal, while null against an
     * empty list does not, and the getClass check keeps subclasses from equalling this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OlapRoleApplicationsDefinition that = (OlapRoleApplicationsDefinition) o;

        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();
        List<OlapRoleApplicationDefinition> thatFixedPermissions = that.getSortedPermissions();

        if (fixedPermissions != null ? !fixedPermissions.equals(thatFixedPermissions) : thatFixedPermissions != null)
            return false;

        return true;
    }

    /**
     * Hashes the same sorted copy that equals compares, which keeps the two consistent. A null
     * list hashes to 0, while an empty list hashes to 1 under the List contract.
     */
    @Override
    public int hashCode() {
        List<OlapRoleApplicationDefinition> fixedPermissions = getSortedPermissions();

        return fixedPermissions != null ? fixedPermissions.hashCode() : 0;
    }



}
