/*
 * Describes one named paper size bound from an XML paperSize element: a unit, width, height and
 * four margins. Getters return either raw doubles (the Ex variants) or a dimension string made by
 * appending the unit to the number. The orientation-aware getters swap width and height for
 * landscape, and getRatios contributes portrait and landscape aspect ratios to a caller's list.
 */
package rallemex.dorvefen.server.request.processor.print.paper;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "paperSize")
public class DorveFenPaperSize {
    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlAttribute(name = "unit", required = true)
    private String unit;

    @XmlAttribute(name = "width", required = true)
    private double width;

    @XmlAttribute(name = "height", required = true)
    private double height;

    @XmlAttribute(name = "marginTop", required = true)
    private double marginTop;

    @XmlAttribute(name = "marginBottom", required = true)
    private double marginBottom;

    @XmlAttribute(name = "marginLeft", required = true)
    private double marginLeft;

    @XmlAttribute(name = "marginRight", required = true)
    private double marginRight;

    /**
     * Only name and unit are checked. Numeric attributes are not validated, and an absent one
     * keeps the Java default of 0.0.
     */
    public void validate() throws OlapConfigurationException {
        if (CdStringUtils.isEmpty(name)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "name");
        }

        if (CdStringUtils.isEmpty(unit)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "unit");
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Example: width 8.5 with unit "in" gives "8.5in"; a whole number such as 210 gives "210.0mm"
     * because double-to-string keeps ".0".
     */
    public String getWidth() {
        return this.width + this.unit;
    }

    public double getWidthEx() {
        return width;
    }

    /**
     * The orientation is compared ignoring case, and any value other than portrait or landscape
     * throws.
     */
    public String getWidth(String orientation) {
        if ("portrait".equalsIgnoreCase(orientation)) {
            return this.width + this.unit;
        } else if ("landscape".equalsIgnoreCase(orientation)) {
            return this.height + this.unit;
        }

        throw new RuntimeException("internal error : unexpected paper orientation (" + orientation + ")");
    }

    public String getHeight() {
        return this.height + this.unit;
    }

    public double getHeightEx() {
        return this.height;
    }

    public double getMarginTopEx() {
        return this.marginTop;
    }

    public double getMarginBottomEx() {
        return this.marginBottom;
    }

    public double getMarginLeftEx() {
        return this.marginLeft;
    }

    public double getMarginRightEx() {
        return this.marginRight;
    }

    /**
     * Because toLowerCase is called first, a null orientation raises NullPointerException here
     * rather than the explicit orientation error.
     */
    public String getHeight(String orientation) {
        if ("portrait".equals(orientation.toLowerCase())) {
            return this.height + this.unit;
        } else if ("landscape".equals(orientation.toLowerCase())) {
            return this.width + this.unit;
        }

        throw new RuntimeException("internal error : unexpected paper orientation (" + orientation + ")");
    }

    public String getUnit() {
        return this.unit;
    }

    /**
     * Appends to and returns the same list it is given. Example: 210 by 297 named "A4" adds "A4
     * (Portrait)" at about 0.707 and "A4 (Landscape)" at about 1.414.
     */
    public List<DorveFenPaperRatio> getRatios(List<DorveFenPaperRatio> ratios) {
        ratios.add(new DorveFenPaperRatio(this.name + " (Portrait)", this.width / this.height));
        ratios.add(new DorveFenPaperRatio(this.name + " (Landscape)", this.height / this.width));

        return ratios;
    }
}
