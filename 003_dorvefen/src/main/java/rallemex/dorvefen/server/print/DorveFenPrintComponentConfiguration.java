/*
 * Holds the print component settings read from a "printComponentConfiguration" XML element through
 * Jakarta XML Binding. Its getters replace missing or out-of-range values with defaults.
 * validate() is meant to run after unmarshalling. It checks anything only when server-side
 * printing is active, and it then requires a url and a non-empty set of paper sizes. It also
 * rewrites maxActiveCount and exec in place. The timing getters apply their own floors, so callers
 * get usable numbers whether or not validate ran.
 */
package rallemex.dorvefen.server.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSizes;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "printComponentConfiguration")
public class DorveFenPrintComponentConfiguration {
    /**
     * Fallback used when maxActiveCount is zero or negative. An absent element leaves the int at
     * 0, so that case falls back too. Both validate and getMaxActiveCount use it.
     */
    private final static int DEFAULT_ACTIVE_COUNT = 4;

    /**
     * One name/value pair from a filterParam element. The XML binding is the only thing that fills
     * its fields, since it has no setters.
     */
    @XmlRootElement(name = "filterParam")
    public static class FilterParam {
        @XmlElement(name = "name", required = true)
        private String name;

        @XmlElement(name = "value", required = true)
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Bound through FilterParam's root element name. It stays null when the XML contains no
     * filterParam elements, which is why getFilterParams has a fallback.
     */
    @XmlElementRef(type = FilterParam.class, required = false)
    @Nullable
    private List<FilterParam> filterParams;

    /**
     * Boxed so that a missing attribute stays null, which isPrintOnServerActive counts as active.
     */
    @XmlAttribute(name = "active", required = false)
    private Boolean active;

    @XmlElement(name = "url", required = true)
    private String url;

    @XmlElement(name = "printUrl", required = false)
    private String printUrl;

    @XmlElement(name = "printInBrowserUrl", required = false)
    private String printInBrowserUrl;

    /**
     * Starts as true at construction, so it remains true unless the XML supplies the element.
     */
    @XmlElement(name = "enableCompression", required = false)
    private boolean enableCompression = true;

    @XmlElement(name = "exec", required = false)
    private String exec;

    @XmlElement(name = "execOptions", required = false)
    @Nullable
    private String execOptions;

    @XmlElement(name = "chromePort", required = false)
    private Integer chromePort;

    @XmlElement(name = "houseKeepingPeriod", required = false)
    private int houseKeepingPeriod;

    @XmlElement(name = "timeout", required = false)
    private int timeout;

    @XmlElement(name = "waitPeriodMS", required = false)
    @Nullable
    private Integer waitPeriodMS;

    @XmlElement(name = "readingTimeoutMS", required = false)
    @Nullable
    private Integer readingTimeoutMS;

    @XmlElement(name = "ic3report-html", required = false)
    @Nullable
    private String ic3reportHtml;

    @XmlElement(name = "ic3report-test-html", required = false)
    @Nullable
    private String ic3reportTestHtml;

    @XmlElement(name = "ic3bootstrap", required = false)
    @Nullable
    private String ic3bootstrap;

    @XmlElement(name = "ic3bootstrapRoot", required = false)
    @Nullable
    private String ic3bootstrapRoot;

    @XmlElement(name = "ic3bootstrapRootLocal", required = false)
    @Nullable
    private String ic3bootstrapRootLocal;

    @XmlElement(name = "paperSizes", required = false)
    @Nullable
    private DorveFenPaperSizes paperSizes;

    @XmlElement(name = "maxActiveCount", required = false, defaultValue = "4")
    private int maxActiveCount;

    /**
     * No-argument constructor for the XML binding, which creates instances reflectively.
     */
    protected DorveFenPrintComponentConfiguration() {
        super();
    }

    public List<FilterParam> getFilterParams() {
        // When params were bound, the field's own list is returned. Otherwise each call builds a
        // new empty list, so callers can iterate without null checks.
        return filterParams != null ? filterParams : new ArrayList<>();
    }

    /**
     * When printing is inactive the method returns without any check. When active, a missing part
     * throws COMPONENT_IS_MISSING naming that element, checking url first, then paperSizes.
     */
    public void validate() throws OlapConfigurationException {
        if (isPrintOnServerActive()) {
            if (CdStringUtils.isEmpty(url)) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "url");
            }
            // A null and an empty paper sizes object both fail. Otherwise the paper sizes run
            // their own validation, which may throw.
            if (paperSizes == null || paperSizes.isEmpty()) {
                throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "paperSizes");
            } else {
                paperSizes.validate();
            }
            // Overwrites the field, so later reads see the default; for example, 0 or -3 becomes
            // 4.
            if (maxActiveCount <= 0) {
                maxActiveCount = DEFAULT_ACTIVE_COUNT;
            }
            // Only the exact, case-sensitive value "chrome" is cleared, so getExec then returns
            // null for it.
            if ("chrome".equals(exec)) {
                exec = null;
            }
        }
    }

    public boolean isPrintOnServerActive() {
        // Only an explicit active="false" turns server printing off.
        return active == null || active;
    }

    public String getUrl() {
        // Returns url with surrounding whitespace removed.
        return url.trim();
    }

    public String getPrintUrl() {
        return printUrl;
    }

    public String getPrintInBrowserUrl() {
        // Falls back to printUrl when CdStringUtils reports printInBrowserUrl empty, so the result
        // is null if both are unset.
        if (CdStringUtils.isNotEmpty(printInBrowserUrl)) {
            return printInBrowserUrl;
        } else {
            return getPrintUrl();
        }
    }

    @Nullable
    public String getExec() {
        return exec;
    }

    @Nullable
    public String getExecOptions() {
        return execOptions;
    }

    public int getTimeout() {
        // An absent element, zero or a negative value yields 120, for example timeout 0 gives 120
        // and timeout 30 gives 30.
        if (timeout <= 0) {
            return 120;
        } else {
            return timeout;
        }
    }

    public DorveFenPaperSizes getPaperSizes() {
        return paperSizes;
    }

    public int getWaitPeriodMS() {
        // Missing values or values under 10 give 1000; for example 5 gives 1000 and 10 gives 10.
        return waitPeriodMS != null && waitPeriodMS >= 10 ? waitPeriodMS : 1000;
    }

    public int getReadingTimeoutMS() {
        // Missing values or values under 10000 give 120000; for example 9000 gives 120000 and
        // 15000 gives 15000.
        return readingTimeoutMS != null && readingTimeoutMS >= 10000 ? readingTimeoutMS : 120000;
    }

    public int getMaxActiveCount() {
        // Repeats validate's fallback, so the result is positive even if validate never ran.
        return maxActiveCount <= 0 ? DEFAULT_ACTIVE_COUNT : maxActiveCount;
    }
}
