package rallemex.dorvefen.olap.component.command.builtin;

public class OlapUnloadPartitionsHelper {
}
