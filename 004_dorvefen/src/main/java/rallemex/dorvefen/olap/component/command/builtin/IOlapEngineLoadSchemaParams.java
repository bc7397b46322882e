package rallemex.dorvefen.olap.component.command.builtin;

public interface IOlapEngineLoadSchemaParams {
}
