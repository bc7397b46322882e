package rallemex.dorvefen.server.request.processor.print.paper;

/**
 * The width / height ratio of a paper size (portrait or landscape).
 */
public class DorveFenPaperRatio {

    private final String name;
    private final double ratio;

    /**
     * ratio is width divided by height; for example, 0.5 for a page twice as high as it is wide.
     */
    public DorveFenPaperRatio(String name, double ratio) {
        this.name = name;
        this.ratio = ratio;
    }

    public String getName() {
        return name;
    }

    public double getRatio() {
        return ratio;
    }
}
