/*
 * Holds the configured paper sizes and per-OS fixes bound from a paperSizes XML element. validate
 * requires at least one size and then validates every size and every fix. The lookups (names,
 * getPaperSize, getRatios) walk the sizes in configuration order. getZoom and getDpi use getBody
 * to pick the fix matching the running OS.
 */
package rallemex.dorvefen.server.request.processor.print.paper;

import rallemex.common.utils.CdOsUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "paperSizes")
public class DorveFenPaperSizes {
    @XmlElement(name = "paperSize", required = false)
    private List<DorveFenPaperSize> paperSizes;

    @XmlElement(name = "fix", required = false)
    private List<DorveFenPaperFix> fixes;

    public void validate() throws OlapConfigurationException {
        if (paperSizes == null || paperSizes.isEmpty()) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "paperSizes");
        }

        for (DorveFenPaperSize paperSize : paperSizes) {
            paperSize.validate();
        }

        if (fixes != null) {
            for (DorveFenPaperFix fix : fixes) {
                fix.validate();
            }
        }
    }

    /**
     * Like the other size lookups this dereferences paperSizes without a null check, so it assumes
     * validate has passed.
     */
    public boolean isEmpty() {
        return paperSizes.isEmpty();
    }

    public List<DorveFenPaperSize> getPaperSizes() {
        return paperSizes;
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();

        for (DorveFenPaperSize paperSize : paperSizes) {
            names.add(paperSize.getName());
        }

        return names;
    }

    /**
     * Returns the first size whose name matches exactly (case-sensitive), or null when none does.
     */
    @Nullable
    public DorveFenPaperSize getPaperSize(String name) {
        for (DorveFenPaperSize paperSize : paperSizes) {
            if (paperSize.getName().equals(name)) {
                return paperSize;
            }
        }

        return null;
    }

    @Nullable
    public String getZoom() {
        DorveFenPaperFix body = getBody();

        if (body != null) {
            return body.getZoom();
        }

        return null;
    }

    @Nullable
    public String getDpi() {
        DorveFenPaperFix body = getBody();

        if (body != null) {
            return body.getDpi();
        }

        return null;
    }

    /**
     * The first fix in list order wins. Because "other" matches on every OS, an "other" entry
     * placed before an OS-specific one shadows it; for example, fixes [other, linux] on Linux
     * return the "other" fix.
     */
    @Nullable
    private DorveFenPaperFix getBody() {
        if (this.fixes == null || this.fixes.isEmpty()) {
            return null;
        }

        for (DorveFenPaperFix fix : this.fixes) {
            String os = fix.getOs();

            if ((CdOsUtils.isWindows() && os.toLowerCase().equals("windows")) ||
                    (CdOsUtils.isMac() && os.toLowerCase().equals("mac")) ||
                    (CdOsUtils.isLinux() && os.toLowerCase().equals("linux")) || os.toLowerCase().equals("other")) {
                return fix;
            }
        }

        return null;
    }

    /**
     * Collects two ratios per size, portrait then landscape, in configuration order.
     */
    public List<DorveFenPaperRatio> getRatios() {
        List<DorveFenPaperRatio> ratios = new ArrayList<>();

        for (DorveFenPaperSize paperSize : this.paperSizes) {
            paperSize.getRatios(ratios);
        }

        return ratios;
    }
}
