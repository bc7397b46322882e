package rallemex.dorvefen.olap.executor;

public class OlapScheduledTimeGenerator {
}
