package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The statistics of a loaded schema (or nothing when the schema is not loaded).
 */
public class SchemaDetailsModel implements GwtInfo {
  private static final long serialVersionUID = -5237036112693315232L;

  /**
   * One statistic: its name and its (text or HTML) value.
   */
  public static class Stat implements Serializable {
    private static final long serialVersionUID = 8803434012513318420L;

    private String name;
    private String value;
    private boolean html;
    private boolean refreshable;

    protected Stat() {
    }

    /**
     * html says whether value is HTML markup or plain text.
     */
    public Stat(String name, String value, boolean html, boolean refreshable) {
      this.name = name;
      this.value = value;
      this.html = html;
      this.refreshable = refreshable;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    public boolean isHtml() {
      return html;
    }

    public boolean isRefreshable() {
      return refreshable;
    }
  }

  @Nullable
  private String schema;
  private boolean notLoaded;
  /**
   * Starts empty, so a model built with only the notLoaded flag still returns a non-null list.
   */
  private List<Stat> statistics = new ArrayList<>();

  protected SchemaDetailsModel() {
  }

  /**
   * Leaves schema null and statistics empty.
   */
  public SchemaDetailsModel(boolean notLoaded) {
    this.notLoaded = notLoaded;
  }

  /**
   * Sets notLoaded false and keeps the given list itself, not a copy.
   */
  public SchemaDetailsModel(String schema, List<Stat> statistics) {
    this.schema = schema;
    this.statistics = statistics;
  }

  @Nullable
  public String getSchema() {
    return schema;
  }

  public boolean isNotLoaded() {
    return notLoaded;
  }

  public List<Stat> getStatistics() {
    return statistics;
  }
}
