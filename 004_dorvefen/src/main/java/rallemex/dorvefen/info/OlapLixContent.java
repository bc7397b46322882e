/*
 * Holds the key/value properties of a product licence as two parallel arrays and answers feature,
 * limit and expiry questions from them. Every typed getter goes through getStringProperty,
 * getIntegerProperty, getDateProperty or getBooleanProperty, which all end in the synchronized
 * linear lookup getProperty; reset is the only writer, and it shares the same lock. Most feature
 * checks first call hasExpired(), so an expired licence turns features off and limits to zero
 * whatever the stored values say. createInfos walks the same getters in a fixed order and renders
 * a translated name-to-text map for display. getProperties and the single-array constructor let
 * the two arrays be passed around as one two-element array and rebuilt.
 */
package rallemex.dorvefen.info;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.de.schlichtherle.util.ObfuscatedString;
import rallemex.dorvefen.plugin.OlapPluginClassLoader;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Instances share their names and values arrays with the caller by reference, so changes made
 * through reset are seen by anyone holding those arrays, including the result of getProperties.
 */
public class OlapLixContent {
    /**
     * Licence type strings compared against the type property; isCommunity, isPayingLicense,
     * getPoweredByX and isDocsDbAvailable test against them with equals, so the stored type must
     * match exactly.
     */
    public static final String TYPE_COMMUNITY = new ObfuscatedString(new long[]{5260799162345352525L, -1163542563359747587L, -7409976932704069521L}).toString();
    public static final String TYPE_ENTERPRISE = new ObfuscatedString(new long[]{3461296007495787983L, 5230752609173318193L, 7119677903896993578L}).toString();
    public static final String TYPE_ENTERPRISE_PLUS = new ObfuscatedString(new long[]{7731126296987278129L, 2997274346745314256L, -1150431970816988294L}).toString();
    public static final String TYPE_CORPORATE = new ObfuscatedString(new long[]{6904780054913205351L, 4378698441814442778L, -4198500890319003468L}).toString();
    public static final String TYPE_EVALUATION = new ObfuscatedString(new long[]{-8515406247098527862L, 1824938606143255207L, 3086134961607705863L}).toString();

    /**
     * Property keys; entry ii names the value at values[ii]. Entries are compared with
     * String.equals, so a non-String entry never matches.
     */
    private final Object[] names;

    /**
     * Must be at least as long as names, because getProperty and reset index it with every
     * position of names.
     */
    private final Object[] values;
    /**
     * Public flag that starts false; nothing in this class reads or sets it.
     */
    public final AtomicBoolean renewal = new AtomicBoolean(false);

    /**
     * Keeps both arrays as given without copying them; names[ii] and values[ii] must describe the
     * same property.
     */
    public OlapLixContent(Object[] names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    /**
     * Inverse of getProperties: data[0] is taken as the names array and data[1] as the values
     * array, so data needs at least two elements, both Object[].
     */
    public OlapLixContent(Object[] data) {
        this.names = (Object[]) data[0];
        this.values = (Object[]) data[1];
    }

    /**
     * Public and not final, so it can be reassigned at run time.
     */
    static public int VERSION = 4;

    /**
     * Built once when the class is initialised, from VERSION's value at that point (4 gives the
     * number 4 in the file name); reassigning VERSION later leaves NAME unchanged.
     */
    static public String NAME = "dorveFen-" + VERSION + ".lic";

    /**
     * Property keys looked up in names, and also passed to the translation service as display
     * labels in createInfos; each is built once at class initialisation.
     */
    final static public String uuid = new ObfuscatedString(new long[]{-5924746243621594947L, -2725897500846180780L}).toString();
    final static public String type = new ObfuscatedString(new long[]{-4710036071491445868L, -7462401064229220028L}).toString();
    final static public String information = new ObfuscatedString(new long[]{6986681426467241710L, -5611348705976489508L, 980409622241896624L}).toString();
    final static public String subject = new ObfuscatedString(new long[]{1872431530418080569L, -3470536040005475576L}).toString();
    final static public String holderName = new ObfuscatedString(new long[]{4815094159912155327L, 4404298863310149440L, -765253463920357037L}).toString();
    final static public String newHolderName = new ObfuscatedString(new long[]{9127072138382174566L, 1503023003872698995L, 4133165012918211975L}).toString();
    final static public String major = new ObfuscatedString(new long[]{-6016228218253521088L, 2515677422257214745L}).toString();
    final static public String minor = new ObfuscatedString(new long[]{2305295332924852582L, -1922465599314827583L}).toString();
    final static public String patch = new ObfuscatedString(new long[]{-7882926347247441017L, -4934821182899855533L}).toString();
    final static public String issued = new ObfuscatedString(new long[]{736239502401058920L, -5470387522560919468L}).toString();
    final static public String notAfter = new ObfuscatedString(new long[]{-55899726627600907L, -1094596229394996685L}).toString();

    // Access rights
    final static public String accessRights = new ObfuscatedString(new long[]{-3109562956338993454L, 7305974510949119840L, 4622737054716675792L}).toString();
    final static public String perspectives = new ObfuscatedString(new long[]{8708291202431310092L, -334186686277792440L, 8899522524130787584L}).toString();
    final static public String writeBack = new ObfuscatedString(new long[]{-6214381608526429847L, -3482656831751938264L, -520403325452909969L}).toString();
    final static public String gviLibrary = new ObfuscatedString(new long[]{3622231845451788415L, 8227945556881571158L, 2402990347260014574L}).toString();

    // Servers
    final static public String reportServer = new ObfuscatedString(new long[]{-1587264555864506372L, -7256134267556396116L, 3219769196409402637L}).toString();
    final static public String discussions = new ObfuscatedString(new long[]{8517963230419399450L, -6078509277659353165L, 8510012118153738346L}).toString();
    final static public String printServer = new ObfuscatedString(new long[]{7244014955722737117L, 2002105715638242719L, 4059391890030546091L}).toString();

    final static public String simultaneousMdxQuery = new ObfuscatedString(new long[]{-8506746172950108626L, -1445159827849834589L, -8243205484602141662L, -5755896797153844705L}).toString();
    final static public String multithreadedMdxQuery = new ObfuscatedString(new long[]{-7714423624021820091L, -2670318837060872230L, -907515975873376574L, -8647086939155534483L}).toString();
    final static public String vectorParallelSort = new ObfuscatedString(new long[]{-3287891568924793036L, -1580891672433335978L, 8743529081746602651L, 2379995099025233290L}).toString();
    final static public String memoryLimit = new ObfuscatedString(new long[]{-5309593975549144530L, -6535769853481100454L, 7477341067932420582L}).toString();
    final static public String mmapFacts = new ObfuscatedString(new long[]{-764378985282213030L, 6590643330658160048L, 5393106358486902116L}).toString();
    final static public String realTime = new ObfuscatedString(new long[]{6336212113972136402L, 4755704195255925797L}).toString();
    final static public String incrLoad = new ObfuscatedString(new long[]{-2776519025329645630L, -8842368753561110230L}).toString();
    final static public String incrLoadCount = new ObfuscatedString(new long[]{-2800026258456523865L, 7950989743378239733L, -6700638544949589796L}).toString();
    final static public String fastEngine = new ObfuscatedString(new long[]{7477891911789748988L, -2617599325347349025L, -5621134034097215177L}).toString();
    final static public String asyncLoad = new ObfuscatedString(new long[]{3190690617129286355L, 8497550197217784161L, 1655715279614527638L}).toString();
    final static public String tablePartitioning = new ObfuscatedString(new long[]{1411922983580135261L, 1406450081479859117L, 4292596707620106222L, 5874227729336275788L}).toString();
    final static public String indexPartitioning = new ObfuscatedString(new long[]{1419416563270802524L, -6485818658296012177L, 794087099803228587L, 2965776617587661885L}).toString();
    final static public String factsPartitioning = new ObfuscatedString(new long[]{-5278403664904939409L, -7742193579221454233L, 3165649519417662863L, -7136932439177360197L}).toString();
    final static public String offlineCubes = new ObfuscatedString(new long[]{7436176833196279499L, 1877949259533530838L, 7663011387899828357L}).toString();

    // Server
    final static public String managementApi = new ObfuscatedString(new long[]{-5323989221433466198L, -8237155032245201560L, -3117312445947010572L}).toString();
    final static public String scheduler = new ObfuscatedString(new long[]{7172573212621766839L, -1740834821875961386L, -8608760232953950227L}).toString();
    final static public String monitoring = new ObfuscatedString(new long[]{-240380080564348977L, 8509466803664325930L, -662941783037540218L}).toString();
    final static public String notifications = new ObfuscatedString(new long[]{-420864837092204242L, 8072241446581904263L, 7803326790026809361L}).toString();
    final static public String userLimit = new ObfuscatedString(new long[]{-453453235476532766L, -7032323856555980317L, -1950820552127179101L}).toString();
    final static public String coreLimit = new ObfuscatedString(new long[]{5967474039112260644L, 7003971568603660837L, 6169168716035138731L}).toString();

    // HTTP
    final static public String httpHost = new ObfuscatedString(new long[]{1779553578912993513L, 3390319529693151679L}).toString();
    final static public String httpPort = new ObfuscatedString(new long[]{-7131937557194032400L, -7247669616978811124L}).toString();
    final static public String sslPort = new ObfuscatedString(new long[]{4848122337435485229L, -670995507968138559L}).toString();
    final static public String ssl = new ObfuscatedString(new long[]{-502209965061884651L, -2938769410983006227L}).toString();

    // Ping
    final static public String ping = new ObfuscatedString(new long[]{44567699151946240L, -1899314990842350537L}).toString();
    final static public String pingBestEffort = new ObfuscatedString(new long[]{549765766768946012L, 2351947349782526873L, -934026645374755971L}).toString();
    final static public String pingOff = new ObfuscatedString(new long[]{-9157836566441285156L, 6472314139898295691L}).toString();

    /**
     * Key of a property holding an Object[] of name/byte-array pairs, read by getByteCode and
     * listed by translateBytes.
     */
    final static public String bytes = new ObfuscatedString(new long[]{-643296722603190273L, -3942457496629085472L}).toString();

    /**
     * Key of a second pair array with the same layout as bytes; hasFilters only checks that it is
     * present.
     */
    final static public String filters = new ObfuscatedString(new long[]{6567035977861131771L, -665655850980366048L}).toString();

    // Backup
    final static public String backup = new ObfuscatedString(new long[]{-1330811971435678375L, 4081989634571114783L}).toString();

    // Multi-Tenant
    final static public String multiTenant = new ObfuscatedString(new long[]{-3675017013342445942L, 5756761726050788059L, -8132380778647805037L}).toString();

    // Restriction
    final static public String authService = new ObfuscatedString(new long[]{-8955868927460659696L, 8873935708916071018L, -943414435565937210L}).toString();
    final static public String serverVersionMin = new ObfuscatedString(new long[]{2587717033913548566L, -4505510991052681556L, -6317152825116193707L}).toString();
    final static public String serverVersionMax = new ObfuscatedString(new long[]{-5188503266309644839L, -3548937912647365748L, -6783259795728240362L}).toString();

    final static public String poweredBy = new ObfuscatedString(new long[]{-809334413198245953L, -6762593427578217239L, 8527925053696074813L}).toString();
    final static public String docsDB = new ObfuscatedString(new long[]{-3022250940827066168L, -4108863309832981346L}).toString();

    /**
     * Keys used only as display labels in createInfos; they are never looked up as properties.
     */
    final static public String licUuid = new ObfuscatedString(new long[]{-2444555258243638151L, 452931644295487132L}).toString();
    final static public String licStatus = new ObfuscatedString(new long[]{-780217224179994679L, -2369693115665798595L, -1825514389536042571L}).toString();
    final static public String licNoLicense = new ObfuscatedString(new long[]{3535557246274205909L, 4437368793213795261L, -1202533159703356167L}).toString();
    final static public String licTo = new ObfuscatedString(new long[]{-8789401696076105900L, -1895992118357043429L}).toString();
    final static public String licType = new ObfuscatedString(new long[]{-2310282487112089577L, -6972897900778963194L}).toString();
    final static public String licVersion = new ObfuscatedString(new long[]{-5458468912126214330L, 6890019729657499606L, -3268100874928241079L}).toString();
    final static public String licIssuedOn = new ObfuscatedString(new long[]{1448166550967372083L, 7014760178438174714L, 4320763714333799567L}).toString();
    final static public String licValidUntil = new ObfuscatedString(new long[]{-5047213602139190534L, 1755470493250230019L, -6128404285281046176L}).toString();
    final static public String licPerpetual = new ObfuscatedString(new long[]{-2945136811473850360L, -3795100747528333763L, -3470425514201119102L}).toString();
    final static public String licExpired = new ObfuscatedString(new long[]{1802211743574202240L, -3975343714684856085L, 7652442440762355799L}).toString();

    //--------------------------------------------------------------------------

    private static String translate(CdBabylonService babylon, boolean value) {
        // Maps true and false to two fixed keys and lets the translation service turn them into
        // display text.
        return babylon.translate(value ? new ObfuscatedString(new long[]{-8435939920890332498L, 300183278327051968L}).toString() : new ObfuscatedString(new long[]{-6782498652983375390L, 6935250609736837965L}).toString());
    }

    private static String translatePoweredBy(CdBabylonService babylon, String value) {
        return babylon.translate(value);
    }

    private static String translatePing(CdBabylonService babylon, String value) {
        return babylon.translate(value);
    }

    /**
     * Integer.MAX_VALUE is the marker for no limit and gets a translated word; any other value is
     * printed in megabytes, so 512 gives "512m".
     */
    private static String translateMemory(CdBabylonService babylon, int value) {
        if (value == Integer.MAX_VALUE)
            return babylon.translate(new ObfuscatedString(new long[]{9072939566567184127L, -3902339635153039304L, -1710863940526678167L}).toString());
        return value + "m";
    }

    /**
     * Integer.MAX_VALUE gets a translated word, other counts are printed as plain digits.
     */
    private static String translateUsers(CdBabylonService babylon, int value) {
        if (value == Integer.MAX_VALUE)
            return babylon.translate(new ObfuscatedString(new long[]{664255242411669290L, -8595068117231597848L, -2419228979156626210L}).toString());
        return "" + value;
    }

    /**
     * getCoreLimit returns Integer.MAX_VALUE when no limit is stored, so that case lands in the
     * translated branch here.
     */
    private static String translateCores(CdBabylonService babylon, int value) {
        if (value == Integer.MAX_VALUE)
            return babylon.translate(new ObfuscatedString(new long[]{1681666192360523455L, 5987460078677456630L, -9111319004403588134L}).toString());
        return "" + value;
    }

    /**
     * Same rendering as translateUsers, applied to the per-day incremental load count.
     */
    private static String translateIncrLoadCount(CdBabylonService babylon, int value) {
        if (value == Integer.MAX_VALUE)
            return babylon.translate(new ObfuscatedString(new long[]{-6595631741824434785L, 2891051150658292325L, -2463656755962081368L}).toString());
        return "" + value;
    }

    /**
     * A null minimum means no lower bound, which isServerVersionAvailable treats as CdVersion.MIN;
     * it is shown as translated text.
     */
    private static String translateServerVersionMin(CdBabylonService babylon, @Nullable String value) {
        if (value == null)
            return babylon.translate(new ObfuscatedString(new long[]{-1426412497418825644L, -6109968294003146555L, 6890657111387915662L, -8144841455833143881L}).toString());
        return value;
    }

    /**
     * A null maximum means no upper bound, matching CdVersion.MAX in isServerVersionAvailable.
     */
    private static String translateServerVersionMax(CdBabylonService babylon, @Nullable String value) {
        if (value == null)
            return babylon.translate(new ObfuscatedString(new long[]{-4270756816700884099L, -8659371098238996019L, 5960007295637443733L, -1719214767970198391L}).toString());
        return value;
    }

    /**
     * A null value means no specific authentication service is required, which is the case where
     * isAuthenticationServiceAvailable returns true.
     */
    private static String translateAuthService(CdBabylonService babylon, @Nullable String value) {
        if (value == null)
            return babylon.translate(new ObfuscatedString(new long[]{4336400852657433137L, -827319001665980317L, 5404412764026997622L, 7669630526054188733L}).toString());
        return value;
    }

    /**
     * Absent property gets a translated placeholder; a present one is listed by name through
     * translateBytes_.
     */
    private static String translateBytes(CdBabylonService babylon, @Nullable Object bytes) {
        if (bytes == null) return babylon.translate(new ObfuscatedString(new long[]{-3193122561662912948L, -7683069523797649066L, 3905016218431529580L}).toString());
        return translateBytes_(babylon, bytes);
    }

    /**
     * Same output as translateBytes, for the filters pair array, with its own placeholder text for
     * the absent case.
     */
    private static String translateFilters(CdBabylonService babylon, @Nullable Object filters) {
        if (filters == null) return babylon.translate(new ObfuscatedString(new long[]{-5697772005289391152L, -2669961350554497927L, -3212306335570213125L}).toString());
        return translateBytes_(babylon, filters);
    }

    /**
     * Expects the same pair layout as getByteCode: a String name at each even index and the byte
     * data after it. Only the names go into the text.
     */
    private static String translateBytes_(CdBabylonService babylon, Object bytes) {
        final StringBuilder sb = new StringBuilder();
        if (bytes instanceof Object[]) {
            final Object[] array = (Object[]) bytes;
            // Pairs of name and byte code: only the names are listed
            for (int ii = 0; ii < array.length; ii += 2) {
                // Separator goes before every name except the first, so names a and b come out as
                // a, separator, b, with no trailing separator.
                if (ii > 0) sb.append(new ObfuscatedString(new long[]{-92471842775248179L, 6012584558207153208L}).toString());
                sb.append((String) array[ii]);
            }
        }
        // Covers both a value that is not an Object[] and an empty array, so the result is never
        // an empty string.
        if (sb.length() == 0)
            sb.append(new ObfuscatedString(new long[]{7637913018619262724L, 363060662058813238L}).toString());
        return sb.toString();
    }

    /**
     * A null port, meaning none configured, is shown as translated text; any other port is printed
     * as digits.
     */
    private static String translatePort(CdBabylonService babylon, @Nullable Integer value) {
        if (value == null) return babylon.translate(new ObfuscatedString(new long[]{1973396576154991026L, 8550640540715269663L, -3018470881108825693L}).toString());
        return "" + value;
    }

    /**
     * A null host is shown as translated text; the "" + value on a non-null String gives the same
     * string back.
     */
    private static String translateHost(CdBabylonService babylon, @Nullable String value) {
        if (value == null) return babylon.translate(new ObfuscatedString(new long[]{-1719069756915277673L, 7075234653687127670L, 3461996874694778491L}).toString());
        return "" + value;
    }

    //--------------------------------------------------------------------------

    public Object[] getProperties() {
        // Returns the live arrays, not copies, in the layout the Object[] constructor expects:
        // names first, values second.
        final Object[] data = new Object[2];
        data[0] = names;
        data[1] = values;
        return data;
    }

    //--------------------------------------------------------------------------

    public Map<String, String> createInfos(CdBabylonService babylon) {
        // LinkedHashMap keeps the insertion order below, so a display iterates entries in exactly
        // this order. Each key is a translated label, and a second entry whose label translates to
        // the same text replaces the earlier value.
        final Map<String, String> infos = new LinkedHashMap<String, String>();

        // Version text is major.minor, with the patch added only when it is present and non-zero:
        // major 4, minor 2, patch 0 gives "4.2", and patch 3 gives "4.2.3".
        String v = getMajor() + "." + getMinor();
        final Integer patch = getPatch();
        if (patch != null && patch != 0)
            v += "." + patch;

        final Date na = getNotAfter();

        // Values are whatever the getters return, so a property that is absent shows up as a null
        // map value.
        infos.put(babylon.translate(licUuid), getUuid());
        infos.put(babylon.translate(licTo), getHolderNameX());
        infos.put(babylon.translate(licType), getType());
        infos.put(babylon.translate(information), getInformation());
        infos.put(babylon.translate(licVersion), v);
        infos.put(babylon.translate(licIssuedOn), String.valueOf(getIssued()));
        // A null notAfter means the licence never expires, so the translated perpetual label is
        // shown instead of a date.
        infos.put(babylon.translate(licValidUntil), na == null ? babylon.translate(licPerpetual) : na.toString());
        // The status entry exists only for an expired licence; when it is valid there is no status
        // key at all.
        if (hasExpired())
            infos.put(babylon.translate(licStatus), babylon.translate(licExpired));
        infos.put(babylon.translate(poweredBy), translatePoweredBy(babylon, getPoweredBy()));
        infos.put(babylon.translate(ping), translatePing(babylon, getPing()));
        infos.put(babylon.translate(serverVersionMin), translateServerVersionMin(babylon, getServerVersionMin()));
        infos.put(babylon.translate(serverVersionMax), translateServerVersionMax(babylon, getServerVersionMax()));
        infos.put(babylon.translate(userLimit), translateUsers(babylon, getUserLimit()));
        infos.put(babylon.translate(coreLimit), translateCores(babylon, getCoreLimit()));
        infos.put(babylon.translate(memoryLimit), translateMemory(babylon, getMemoryLimit()));
        infos.put(babylon.translate(gviLibrary), translate(babylon, isGviAvailable()));
        infos.put(babylon.translate(reportServer), translate(babylon, isReportServerAvailable()));
        infos.put(babylon.translate(discussions), translate(babylon, isDiscussionsAvailable()));
        infos.put(babylon.translate(printServer), translate(babylon, isPrintServerAvailable()));
        // When the docsDB property is stored explicitly, its own value is shown; otherwise the
        // derived availability is shown with " (x)" appended, which tells the two cases apart.
        if (getDocsDb() != null) {
            infos.put(babylon.translate(docsDB), translate(babylon, getDocsDb()));
        } else {
            infos.put(babylon.translate(docsDB), translate(babylon, isDocsDbAvailable()) + " (x)");
        }
        infos.put(babylon.translate(fastEngine), translate(babylon, isFastEngineAvailable()));
        infos.put(babylon.translate(simultaneousMdxQuery), translate(babylon, isSimultaneousMdxQueryAvailable()));
        infos.put(babylon.translate(multithreadedMdxQuery), translate(babylon, isMultithreadedMdxQueryAvailable()));
        infos.put(babylon.translate(vectorParallelSort), translate(babylon, isVectorParallelSortAvailable()));
        infos.put(babylon.translate(realTime), translate(babylon, isRealTimeAvailable()));
        infos.put(babylon.translate(incrLoad), translate(babylon, isIncrLoadAvailable()));
        infos.put(babylon.translate(incrLoadCount), translateIncrLoadCount(babylon, getIncrLoadCountPerDayLimit()));
        infos.put(babylon.translate(asyncLoad), translate(babylon, isAsyncLoadReadAvailable()));
        infos.put(babylon.translate(tablePartitioning), translate(babylon, isTablePartitioningAvailable()));
        infos.put(babylon.translate(indexPartitioning), translate(babylon, isIndexPartitioningAvailable()));
        infos.put(babylon.translate(factsPartitioning), translate(babylon, isFactsPartitioningAvailable()));
        infos.put(babylon.translate(mmapFacts), translate(babylon, isMmapFactsAvailable()));
        infos.put(babylon.translate(accessRights), translate(babylon, isAccessRightsAvailable()));
        infos.put(babylon.translate(perspectives), translate(babylon, isPerspectiveAvailable()));
        infos.put(babylon.translate(writeBack), translate(babylon, isWriteBackAvailable()));
        infos.put(babylon.translate(offlineCubes), translate(babylon, isOfflineCubesAvailable()));
        infos.put(babylon.translate(managementApi), translate(babylon, isManagementApiAvailable()));
        infos.put(babylon.translate(scheduler), translate(babylon, isSchedulerAvailable()));
        infos.put(babylon.translate(notifications), translate(babylon, isNotificationAvailable()));
        infos.put(babylon.translate(monitoring), translate(babylon, isMonitoringAvailable()));
        infos.put(babylon.translate(backup), translate(babylon, isBackupAvailable()));
        infos.put(babylon.translate(multiTenant), translate(babylon, isMultiTenantAvailable()));
        infos.put(babylon.translate(ssl), translate(babylon, isSslAvailable()));
        infos.put(babylon.translate(sslPort), translatePort(babylon, getSslPort()));
        infos.put(babylon.translate(httpHost), translateHost(babylon, getHttpHost()));
        infos.put(babylon.translate(httpPort), translatePort(babylon, getHttpPort()));
        infos.put(babylon.translate(authService), translateAuthService(babylon, getAuthService()));
        // Both entries read the raw pair arrays through getProperty, not a typed getter, because
        // the value is an Object[].
        infos.put(babylon.translate(bytes), translateBytes(babylon, getProperty(bytes)));
        infos.put(babylon.translate(filters), translateFilters(babylon, getProperty(filters)));

        return infos;
    }

    //--------------------------------------------------------------------------

    @Nullable
    public String getUuid() {
        // Null when the property is absent or not a String.
        return getStringProperty(uuid);
    }

    /**
     * Always false for this type; it never reports a missing licence.
     */
    public boolean isMissing() {
        return false;
    }

    @Nullable
    public Integer getMajor() {
        return getIntegerProperty(major);
    }

    @Nullable
    public Integer getMinor() {
        return getIntegerProperty(minor);
    }

    @Nullable
    public Integer getPatch() {
        // Read by createInfos, where both null and 0 leave the patch out of the version text.
        return getIntegerProperty(patch);
    }

    //--------------------------------------------------------------------------

    @Nullable
    public String getSubject() {
        return getStringProperty(subject);
    }

    @Nullable
    public Date getIssued() {
        // Only a stored java.util.Date is returned; any other type counts as absent.
        return getDateProperty(issued);
    }

    @Nullable
    public String getType() {
        return getStringProperty(type);
    }

    @Nullable
    public String getInformation() {
        return getStringProperty(information);
    }

    @Nullable
    public String getHolderNameX() {
        // The holderName property wins; newHolderName is used only when holderName is absent or
        // not a String.
        String name = getStringProperty(holderName);
        if (name != null)
            return name;
        return getStringProperty(newHolderName);
    }

    @Nullable
    public Date getNotAfter() {
        return getDateProperty(notAfter);
    }

    /**
     * Uses the current time, so the answer can change between calls on the same instance. Every
     * feature check below calls this again.
     */
    public boolean hasExpired() {
        return hasExpired(new Date());
    }

    /**
     * Two routes to expired. A community-type licence whose holder name is exactly "Community" is
     * expired regardless of dates. Otherwise the licence is expired only when notAfter is set and
     * now is strictly after it, so an equal instant still counts as valid and a null notAfter
     * never expires.
     */
    public boolean hasExpired(Date now) {
        if (isCommunity()) {
            if ("Community".equals(getHolderNameX()))
                return true;
        }
        final Date notAfter = getNotAfter();
        return notAfter != null && now.after(notAfter);
    }

    /**
     * Compute the number of days before expiring.
     *
     * @param notAfter Not After date
     * @return Number of days before expiring (negative if expired). Can return Integer.MAX_VALUE
     */
    @SuppressWarnings("unused")
    public static int getRemainingDays(@Nullable Date notAfter) {
        // Null means no end date, reported as Integer.MAX_VALUE so callers can treat it as
        // unlimited.
        if (notAfter == null) return Integer.MAX_VALUE;
        final Date today = new Date();
        // Converts both instants to Joda LocalDate in the default time zone, so only calendar days
        // count and the time of day is dropped.
        final LocalDate notAfter_ = new LocalDate(notAfter.getTime());
        final LocalDate today_ = new LocalDate(today.getTime());
        // Days.daysBetween(today, notAfter) is positive when the end date is ahead: three days
        // ahead gives 3, the same day gives 0, two days past gives -2.
        return Days.daysBetween(today_, notAfter_).getDays();
    }

    //--------------------------------------------------------------------------

    public boolean isSslAvailable() {
        // Each flag-based feature follows this pattern: off when expired, otherwise on only when
        // the stored value is Boolean true, so an absent or non-Boolean value means off.
        return !hasExpired() && getBooleanProperty(ssl);
    }

    @Nullable
    public Integer getSslPort() {
        return getIntegerProperty(sslPort);
    }

    @Nullable
    public Integer getHttpPort() {
        return getIntegerProperty(httpPort);
    }

    @Nullable
    public String getHttpHost() {
        return getStringProperty(httpHost);
    }

    /**
     * Returns the maximum authorized users in parallel concurrent.
     *
     * @return the user limit (&gt;= 0).
     */
    public int getUserLimit() {
        // Expired gives 0; otherwise the stored Integer is unboxed into the int result.
        return hasExpired() ? 0 : getIntegerProperty(userLimit);
    }

    /**
     * Returns the maximum authorized cores.
     *
     * @return the core limit (&gt;= 0).
     */
    public int getCoreLimit() {
        // Expiry takes priority and gives 0 before the stored value is looked at.
        if (hasExpired())
            return 0;
        final Integer value = getIntegerProperty(coreLimit);
        // An absent or non-Integer coreLimit means unlimited, reported as Integer.MAX_VALUE.
        return value == null ? Integer.MAX_VALUE : value;
    }

    /**
     * Returns the maximum authorized memory in megabyte.
     *
     * @return the memory limit (&gt;= 0).
     */
    public int getMemoryLimit() {
        return hasExpired() ? 0 : getIntegerProperty(memoryLimit);
    }

    /**
     * Never returns null: an expired licence or a missing or non-String ping property both fall
     * back to the pingBestEffort constant.
     */
    public String getPing() {
        if (hasExpired()) return pingBestEffort;
        final String ping = getStringProperty(OlapLixContent.ping);
        if (ping == null) return pingBestEffort; // Default
        return ping;
    }

    /**
     * Tells whether it has authentication service availability.
     *
     * @param svc Authentication service
     * @return true if it has authentication service availability.
     */
    public boolean isAuthenticationServiceAvailable(IOlapAuthenticationService svc) {
        // Checks in order: expiry, then whether a service is required at all, then an exact
        // class-name match, then that the class came from a plugin class loader that reports it as
        // loaded.
        if (hasExpired()) return false;
        final String requiredAuthService = getAuthService();
        // No required service means any service is accepted while the licence is valid.
        if (requiredAuthService == null) return true;
        final Class<? extends IOlapAuthenticationService> svcClass = svc.getClass();
        // Compares the fully qualified runtime class name of svc, so a subclass of the required
        // class does not match.
        if (!svcClass.getName().equals(requiredAuthService)) return false;
        final ClassLoader cl = svcClass.getClassLoader();
        // Requires a plugin class loader that reports the class as loaded under that name.
        if (cl instanceof OlapPluginClassLoader) {
            final OlapPluginClassLoader pluginCL = (OlapPluginClassLoader) cl;
            return pluginCL.isLoaded(svcClass.getName());
        }
        // A matching class name from any other class loader is rejected.
        return false;
    }

    @Nullable
    private String getAuthService() {
        return getStringProperty(authService);
    }

    /**
     * Tells whether it's compatible with the server version.
     *
     * @param version Server version
     * @return true if it has server availability.
     */
    public boolean isServerVersionAvailable(CdVersion version) {
        // Builds the range [min, max) from the stored bounds, using CdVersion.MIN and
        // CdVersion.MAX when a bound is not stored.
        final CdVersion versionMinL;
        final String versionMinS = getServerVersionMin();
        if (versionMinS != null) {
            final CdVersion versionMin = CdVersion.create(versionMinS);
            // A stored bound that CdVersion cannot parse, reported by isNA, rejects every server
            // version instead of being ignored.
            if (versionMin.isNA()) return false;
            versionMinL = versionMin;
        } else versionMinL = CdVersion.MIN;
        final CdVersion versionMaxL;
        final String versionMaxS = getServerVersionMax();
        if (versionMaxS != null) {
            final CdVersion versionMax = CdVersion.create(versionMaxS);
            if (versionMax.isNA()) return false;
            versionMaxL = versionMax;
        } else versionMaxL = CdVersion.MAX;
        // Minimum inclusive, maximum exclusive: with min 1.0 and max 2.0, version 1.5 and version
        // 1.0 pass but 2.0 fails.
        return version.isGreaterOrEqual(versionMinL) && version.isLower(versionMaxL);
    }

    @Nullable
    public String getServerVersionMin() {
        return getStringProperty(serverVersionMin);
    }

    @Nullable
    public String getServerVersionMax() {
        return getStringProperty(serverVersionMax);
    }

    @Nullable
    public String getPoweredBy() {
        // Raw value only, with no fallback; compare getPoweredByX.
        return getStringProperty(poweredBy);
    }

    /**
     * Returns the "powered by" property.
     *
     * @return "Powered by" property or {@code null}
     */
    @Nullable
    public String getPoweredByX() {
        // A stored String is returned as is; otherwise a community-type licence gets "true" and
        // any other type gets null.
        final String value = getStringProperty(poweredBy);
        if (value != null)
            return value;
        if (TYPE_COMMUNITY.equals(getType()))
            return "true";
        return null;
    }

    @Nullable
    public Boolean getDocsDb() {
        // Null when docsDB is absent or not a Boolean; isDocsDbAvailable uses that null to fall
        // back to the licence type.
        final Object property = getProperty(docsDB);
        if (property instanceof Boolean)
            return ((Boolean) property);
        return null;
    }

    @Nullable
    public byte[] getByteCode(String name) {
        // Looks the name up in the bytes pair array; null when the property is absent or has no
        // entry for that name.
        return getByteCode(getProperty(bytes), name);
    }

    public boolean hasFilters() {
        // Only presence is checked, so an empty array or a value that is not an Object[] still
        // counts as having filters.
        return getProperty(filters) != null;
    }

    @Nullable
    public byte[] getFilterByteCode(String name) {
        return getByteCode(getProperty(filters), name);
    }

    @Nullable
    private static byte[] getByteCode(Object property, String name) {
        // Scans the even indices for a name equal to the argument and returns the element right
        // after it; the array must hold whole name/byte-array pairs. The first match wins if a
        // name appears twice.
        if (property instanceof Object[]) {
            final Object[] array = (Object[]) property;
            // Pairs of name and byte code
            for (int ii = 0; ii < array.length; ii += 2) {
                final String cName = (String) array[ii];
                if (name.equals(cName)) {
                    return (byte[]) array[ii + 1];
                }
            }
        }
        return null;
    }

    /**
     * Like isReportServerAvailable and isAllDataSourcesAvailable, this depends only on expiry, not
     * on any stored flag.
     */
    public boolean isGviAvailable() {
        return !hasExpired();
    }

    public boolean isReportServerAvailable() {
        return !hasExpired();
    }

    public boolean isPrintServerAvailable() {
        return !hasExpired() && getBooleanProperty(printServer);
    }

    public boolean isFastEngineAvailable() {
        return !hasExpired() && getBooleanProperty(fastEngine);
    }

    public boolean isSimultaneousMdxQueryAvailable() {
        return !hasExpired() && getBooleanProperty(simultaneousMdxQuery);
    }

    public boolean isMultithreadedMdxQueryAvailable() {
        return !hasExpired() && getBooleanProperty(multithreadedMdxQuery);
    }

    public boolean isRealTimeAvailable() {
        return !hasExpired() && getBooleanProperty(realTime);
    }

    public boolean isIncrLoadAvailable() {
        return !hasExpired() && getBooleanProperty(incrLoad);
    }

    /**
     * Expired gives 0; otherwise the stored Integer is unboxed, and Integer.MAX_VALUE is shown as
     * unlimited by translateIncrLoadCount.
     */
    public int getIncrLoadCountPerDayLimit() {
        return hasExpired() ? 0 : getIntegerProperty(incrLoadCount);
    }

    public boolean isAsyncLoadReadAvailable() {
        return !hasExpired() && getBooleanProperty(asyncLoad);
    }

    /**
     * Features of this kind have no flag of their own; they depend on expiry and on the type not
     * being the community type.
     */
    public boolean isAsyncLoadProcAvailable() {
        return !hasExpired() && isPayingLicense();
    }

    public boolean isTablePartitioningAvailable() {
        return !hasExpired() && getBooleanProperty(tablePartitioning);
    }

    public boolean isIndexPartitioningAvailable() {
        return !hasExpired() && getBooleanProperty(indexPartitioning);
    }

    public boolean isFactsPartitioningAvailable() {
        return !hasExpired() && getBooleanProperty(factsPartitioning);
    }

    public boolean isAllDataSourcesAvailable() {
        return !hasExpired();
    }

    public boolean isDiscussionsAvailable() {
        return !hasExpired() && getBooleanProperty(discussions);
    }

    public boolean isMmapFactsAvailable() {
        return !hasExpired() && getBooleanProperty(mmapFacts);
    }

    public boolean isAccessRightsAvailable() {
        return !hasExpired() && getBooleanProperty(accessRights);
    }

    public boolean isPerspectiveAvailable() {
        return !hasExpired() && getBooleanProperty(perspectives);
    }

    public boolean isWriteBackAvailable() {
        return !hasExpired() && getBooleanProperty(writeBack);
    }

    public boolean isOfflineCubesAvailable() {
        return !hasExpired() && getBooleanProperty(offlineCubes);
    }

    public boolean isManagementApiAvailable() {
        return !hasExpired() && getBooleanProperty(managementApi);
    }

    public boolean isSchedulerAvailable() {
        return !hasExpired() && getBooleanProperty(scheduler);
    }

    public boolean isNotificationAvailable() {
        return !hasExpired() && getBooleanProperty(notifications);
    }

    public boolean isMonitoringAvailable() {
        return !hasExpired() && getBooleanProperty(monitoring);
    }

    public boolean isResultCacheAvailable() {
        return !hasExpired() && isPayingLicense();
    }

    public boolean isNonEmptyCacheAvailable() {
        return !hasExpired() && isPayingLicense();
    }

    /**
     * Unlike most features there is no lookup of the vectorParallelSort key here, so only expiry
     * and licence type decide the result.
     */
    public boolean isVectorParallelSortAvailable() {
        return !hasExpired() && isPayingLicense();
    }

    public boolean isBackupAvailable() {
        // When the backup property is stored, its Boolean value is returned directly and neither
        // expiry nor licence type is checked; only when it is absent is availability derived from
        // those two.
        final Object property = getProperty(backup);
        if (property == null) {
            return (!hasExpired()) && isPayingLicense();
        }
        // Casts whatever is stored, so the backup property is expected to be a Boolean.
        final boolean active = (Boolean) property;
        return active;
    }

    public boolean isDocsDbAvailable() {
        // Expiry and the community type both rule out docs DB before the explicit flag is looked
        // at, so a stored true cannot enable it on a community licence.
        if (hasExpired() || !isPayingLicense()) return false;
        final Boolean docsDb = getDocsDb();
        if (docsDb != null) return docsDb;
        // With no explicit flag, only the corporate type gets docs DB.
        return TYPE_CORPORATE.equals(getType());
    }

    public boolean isTimeoutAvailable() {
        return !hasExpired() && isPayingLicense();
    }

    public boolean isMultiTenantAvailable() {
        return !hasExpired() && getBooleanProperty(multiTenant);
    }

    /**
     * isCommunity and isPayingLicense are exact opposites: any type other than community,
     * including a missing type, counts as paying.
     */
    public boolean isCommunity() {
        return TYPE_COMMUNITY.equals(getType());
    }

    public boolean isPayingLicense() {
        return !TYPE_COMMUNITY.equals(getType());
    }

    //--------------------------------------------------------------------------

    @Nullable
    private String getStringProperty(String name) {
        // The typed getters share one pattern: a value of the wrong type is treated like an absent
        // one and gives null.
        final Object property = getProperty(name);
        if (property instanceof String)
            return ((String) property);
        return null;
    }

    @Nullable
    private Date getDateProperty(String name) {
        final Object property = getProperty(name);
        if (property instanceof Date)
            return (Date) property;
        return null;
    }

    @Nullable
    private Integer getIntegerProperty(String name) {
        final Object property = getProperty(name);
        if (property instanceof Integer)
            return (Integer) property;
        return null;
    }

    /**
     * Never returns null despite the Boolean type: absent, non-Boolean or false all give false.
     */
    private Boolean getBooleanProperty(String name) {
        final Object property = getProperty(name);
        return (property instanceof Boolean) && (Boolean) property;
    }

    @Nullable
    synchronized private Object getProperty(String name) {
        for (int ii = 0; ii < names.length; ii++) {
            final Object pname = names[ii];
            if (name.equals(pname))
                return values[ii];
        }
        return null;
    }

    /**
     * Replaces the value of the first entry with this name. A name that is not present is silently
     * ignored; reset never adds entries, so the set of names is fixed at construction.
     */
    synchronized public void reset(String name, @Nullable Object value) {
        for (int ii = 0; ii < names.length; ii++) {
            final Object pname = names[ii];
            // Writes into the shared values array, so holders of the arrays from getProperties see
            // the change too.
            if (name.equals(pname)) {
                values[ii] = value;
                return;
            }
        }
    }
}
