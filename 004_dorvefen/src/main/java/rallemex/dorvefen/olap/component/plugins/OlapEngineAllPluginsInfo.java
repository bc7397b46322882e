package rallemex.dorvefen.olap.component.plugins;

public class OlapEngineAllPluginsInfo {
}
