/*
 * Builds a fixed-shape multidimensional result that carries a list of error messages as cell
 * values. Axis0 always holds a single measure tuple named error, and Axis1 holds one tuple per
 * message, so the grid is one column wide with one cell per message and each ordinal equals the
 * message's list position. The constructor must build Axes first, because measuresCount and the
 * member property list for XmlaOlapInfo are read back from Axis0. It then builds the cells, and
 * finally the metadata, which reuses the cell property list.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.xmla.model.mddataset.IXmlaAxes;
import rallemex.xmla.model.mddataset.IXmlaAxesInfo;
import rallemex.xmla.model.mddataset.IXmlaAxis;
import rallemex.xmla.model.mddataset.IXmlaAxisInfo;
import rallemex.xmla.model.mddataset.IXmlaCell;
import rallemex.xmla.model.mddataset.IXmlaCellData;
import rallemex.xmla.model.mddataset.IXmlaCellInfo;
import rallemex.xmla.model.mddataset.IXmlaCellProperty;
import rallemex.xmla.model.mddataset.IXmlaCube;
import rallemex.xmla.model.mddataset.IXmlaCubeInfo;
import rallemex.xmla.model.mddataset.IXmlaDimensionProperty;
import rallemex.xmla.model.mddataset.IXmlaError;
import rallemex.xmla.model.mddataset.IXmlaHierarchyInfo;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.IXmlaMember;
import rallemex.xmla.model.mddataset.IXmlaOlapInfo;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.mddataset.IXmlaTuple;
import rallemex.xmla.model.mddataset.IXmlaTuples;
import rallemex.xmla.server.dorvefen.mddataset.XmlaCellProperty;
import rallemex.xmla.server.dorvefen.mddataset.XmlaDimensionProperty;
import rallemex.xmla.server.dorvefen.mddataset.XmlaMemberPropertyValues;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaErrorsMDDataSet implements IXmlaMDDataSet {
  private final Axes axes;
  private final XmlaCellData cellData;
  private final XmlaOlapInfo olapInfo;

  public XmlaErrorsMDDataSet() {
    // With no errors, Axis0 still has its measure tuple, so the constructor's reads of tuple 0
    // succeed and the result has an empty Axis1 and no cells.
    this(Collections.emptyList());
  }

  @SuppressWarnings("unchecked")
  public XmlaErrorsMDDataSet(final List<String> errors) {
    axes = new Axes(errors);
    // Axis0 always holds exactly one tuple, so measuresCount is 1 whatever the size of the list.
    final int measuresCount = axes.getAxes().get(0).getTupleCount();
    cellData = new XmlaCellData(measuresCount, createCells(errors));
    // The first member of Axis0, the error measure, supplies the dimension property list that both
    // hierarchy infos in olapInfo will share.
    final IXmlaMember member = axes.getAxes().get(0).getTuples().getTuples().get(0).getMember(0);
    // The unchecked cast relies on getProperties returning XmlaDimensionProperty elements; the
    // same list is handed on to XmlaOlapInfo.
    List<XmlaDimensionProperty> properties = (List<XmlaDimensionProperty>) member.getProperties();

    olapInfo = new XmlaOlapInfo(cellData.cellProperties, properties);
  }

  private List<XmlaCell> createCells(final List<String> errors) {
    final List<XmlaCell> cells = new ArrayList<>();

    // Ordinals run from 0 upward in list order, so three messages give cells 0, 1 and 2, and each
    // ordinal is also the index of the Axis1 tuple for that message.
    int ordinal = 0;
    for (String error : errors) {
      ordinal = addCells(cells, ordinal, error);
    }

    return cells;
  }

  private int addCells(final List<XmlaCell> cells, int ordinal, final String error) {
    // Post-increment stores the current ordinal in the cell and returns the next one for the
    // following message.
    cells.add(new XmlaCell(ordinal++, error));

    return ordinal;
  }

  @Override
  public boolean isBlank() {
    // Not blank even when there are no errors.
    return false;
  }

  @Override
  public IXmlaOlapInfo getOlapInfo() {
    return olapInfo;
  }

  @Override
  public IXmlaAxes getAxes() {
    return axes;
  }

  @Override
  public IXmlaCellData getCellData() {
    return cellData;
  }

  static class Axes implements IXmlaAxes {
    final ArrayList<IXmlaAxis> axes = new ArrayList<>();

    Axes(final List<String> errors) {
      axes.add(new Axis("Axis0", createTuplesAxis0()));
      axes.add(new Axis("Axis1", createTuplesAxis1(errors)));
    }

    private XmlaTuples createTuplesAxis0() {
      final List<XmlaTuple> tuples = new ArrayList<>();
      // Adds the only measure tuple, with unique name [Measures].[error] and caption error.
      addMeasure(tuples, "error");

      return new XmlaTuples(tuples);
    }

    private void addMeasure(final List<XmlaTuple> tuples, final String name) {
      final List<XmlaMember> members = new ArrayList<>();

      members.add(new XmlaMember(
              "[Measures].[Measures]",
              "[Measures].[Measures].[Measures]",
              "[Measures].[" + name + "]",
              name
      ));

      tuples.add(new XmlaTuple(members));
    }

    private XmlaTuples createTuplesAxis1(final List<String> errors) {
      final List<XmlaTuple> tuples = new ArrayList<>();

      int index = 0;
      // Only the number of messages matters here; each tuple is named by its position, so the
      // third message yields [Error].[Error].[2] with caption 2.
      for (String ignored : errors) {
        addMember(tuples, index++);
      }

      return new XmlaTuples(tuples);
    }

    private void addMember(final List<XmlaTuple> tuples, int index) {
      final List<XmlaMember> members = new ArrayList<>();

      members.add(new XmlaMember(
              "[Error].[Error]",
              "[Error].[Error].[Error]",
              "[Error].[Error].[" + index + "]",
              "" + index
      ));

      tuples.add(new XmlaTuple(members));
    }

    @Override
    public List<IXmlaAxis> getAxes() {
      return axes;
    }
  }

  static class Axis implements IXmlaAxis {
    final String name;
    final XmlaTuples tuples;

    Axis(final String name, final XmlaTuples tuples) {
      this.name = name;
      this.tuples = tuples;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public boolean hasTuples() {
      return tuples.size() > 0;
    }

    @Override
    public int getTupleCount() {
      return tuples.size();
    }

    @Override
    public IXmlaTuples getTuples() {
      return tuples;
    }

    public boolean isSlicer() {
      return false;
    }
  }

  static class XmlaTuples implements IXmlaTuples {
    final List<XmlaTuple> tuples;

    XmlaTuples(final List<XmlaTuple> tuples) {
      this.tuples = tuples;
    }

    public boolean isEmpty() {
      return tuples.isEmpty();
    }

    public int size() {
      return tuples.size();
    }

    @Override
    public List<? extends IXmlaTuple> getTuples() {
      return tuples;
    }
  }

  static class XmlaTuple implements IXmlaTuple {
    final List<XmlaMember> members;

    XmlaTuple(final List<XmlaMember> members) {
      this.members = members;
    }

    public int size() {
      return members.size();
    }

    @Override
    public IXmlaMember getMember(final int idx) {
      return members.get(idx);
    }

    @Override
    public List<? extends IXmlaMember> getMembers() {
      return members;
    }
  }

  static class XmlaMember implements IXmlaMember {
    final String memberHierarchyUniqueName;
    final String memberLevelUniqueName;
    final String memberUniqueName;
    final String memberCaption;
    final XmlaMemberPropertyValues propertyValues;

    XmlaMember(
            final String memberHierarchyUniqueName,
            final String memberLevelUniqueName,
            final String memberUniqueName,
            final String memberCaption
    ) {
      this.memberHierarchyUniqueName = memberHierarchyUniqueName;
      this.memberLevelUniqueName = memberLevelUniqueName;
      this.memberUniqueName = memberUniqueName;
      this.memberCaption = memberCaption;
      // The level number is fixed at 0, the same value getLevelNumber returns.
      propertyValues = new XmlaMemberPropertyValues(
              memberHierarchyUniqueName,
              memberLevelUniqueName,
              0,
              memberUniqueName,
              memberCaption
      );
    }

    @Override
    public String getHierarchyUniqueName() {
      return memberHierarchyUniqueName;
    }

    public String getLevelUniqueName() {
      return memberLevelUniqueName;
    }

    public int getLevelNumber() {
      return 0;
    }

    public String getUniqueName() {
      return memberUniqueName;
    }

    public String getCaption() {
      return memberCaption;
    }

    public String getDisplayInfo() {
      return "";
    }

    @Override
    public List<? extends IXmlaDimensionProperty> getProperties() {
      return propertyValues.getProperties();
    }

    @Override
    public List<? extends IXmlaPropertyValue> getValues() {
      return propertyValues.getValues();
    }
  }

  static class XmlaCellData implements IXmlaCellData {
    final int measuresCount;
    final List<IXmlaCellProperty> cellProperties = new ArrayList<>();
    final List<XmlaCell> cells;

    XmlaCellData(final int measuresCount, final List<XmlaCell> cells) {
      this.measuresCount = measuresCount;

      // Order matters: index 0 is CELL_ORDINAL and index 1 is VALUE, the same indexes that
      // XmlaCell.getPropertyValue uses.
      cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
      cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));

      this.cells = cells;
    }

    @Override
    public int getMaxOrdinal() {
      // An empty cell list gives -1, so no ordinal is valid.
      return cells.size() - 1;
    }

    @Override
    public @Nullable IXmlaCell getCellByOrdinal(final int ordinal) {
      // An ordinal outside 0..getMaxOrdinal makes List.get throw IndexOutOfBoundsException rather
      // than return null.
      return cells.get(ordinal);
    }

    @Override
    public @Nullable IXmlaCell getCell(final int... coordinates) {
      if (coordinates == null) {
        throw new RuntimeException("missing Si");
      }

      if (coordinates.length != 2) {
        throw new RuntimeException("inconsistent Si length [" + coordinates.length + "] - expecting 2");
      }

      // Flattens the two coordinates using measuresCount, which is 1 here: (0, 2) maps to 0 * 1 +
      // 2 = 2, and so does (2, 0). An index past the last cell makes List.get throw.
      return cells.get(coordinates[0] * measuresCount + coordinates[1]);
    }
  }

  static class XmlaCell implements IXmlaCell {
    final int ordinal;
    final String value;

    XmlaCell(final int ordinal, final String value) {
      this.ordinal = ordinal;
      this.value = value;
    }

    @Override
    public int getOrdinal() {
      return ordinal;
    }

    public int getPropertyCount() {
      // Two properties, matching the two cell properties declared in XmlaCellData.
      return 2;
    }

    @Override
    public IXmlaPropertyValue getPropertyValue(final int propertyIndex) {
      // Index 0 yields the ordinal as a number; any other index, not just 1, yields the message
      // text.
      if (propertyIndex == 0) {
        return new XmlaPropertyValue(new OlapNumericEntity(getOrdinal()));
      }

      return new XmlaPropertyValue(new OlapStringEntity(value));
    }

    public IXmlaPropertyValue getPropertyValue(final String propertyName) {
      // Only the exact CELL_ORDINAL name selects the ordinal; any other name falls through to the
      // message value.
      if (OlapIntrinsicCellProperties.CELL_ORDINAL.getName().equals(propertyName)) {
        return getPropertyValue(0);
      }

      return getPropertyValue(1);
    }

    @Override
    public boolean isOnError() {
      // Messages are ordinary cell values, so no cell is flagged as an error and getError returns
      // null.
      return false;
    }

    @Override
    public IXmlaError getError() {
      return null;
    }
  }

  static class XmlaOlapInfo implements IXmlaOlapInfo {
    final XmlaCubeInfo cubeInfo = new XmlaCubeInfo();
    final XmlaAxesInfo axesInfo;
    final List<? extends IXmlaCellProperty> cellProperties;

    XmlaOlapInfo(final List<? extends IXmlaCellProperty> cellProperties, final List<XmlaDimensionProperty> memberProperties) {
      this.cellProperties = cellProperties;
      axesInfo = new XmlaAxesInfo(memberProperties);
    }

    @Override
    public IXmlaCubeInfo getCubeInfo() {
      return cubeInfo;
    }

    @Override
    public IXmlaAxesInfo getAxesInfo() {
      return axesInfo;
    }

    @Override
    public IXmlaCellInfo getCellInfo() {
      // A new wrapper is created on each call, but it always returns the same cellProperties list
      // given to the constructor.
      return new IXmlaCellInfo() {
        @Override
        public List<? extends IXmlaCellProperty> getCellProperties() {
          return cellProperties;
        }
      };
    }
  }

  static class XmlaCubeInfo implements IXmlaCubeInfo {
    final IXmlaCube cube = new IXmlaCube() {
      @Override
      public String getName() {
        // The single cube name reported for this result.
        return "$Monitoring";
      }

      @Override
      public Date getLastUpdate() {
        // Reports the time of each call, so two calls can return different dates.
        return new Date();
      }
    };

    @Override
    public List<IXmlaCube> getCubes() {
      // Builds a fresh one-element list around the same cube on each call.
      return Arrays.asList(cube);
    }
  }

  static class XmlaAxesInfo implements IXmlaAxesInfo {
    final List<XmlaAxisInfo> info = new ArrayList<>();

    XmlaAxesInfo(final List<XmlaDimensionProperty> properties) {
      // Both hierarchy infos share one property list, taken from the Axis0 measure member; their
      // unique names match the hierarchy names of the members built in Axes.
      info.add(new XmlaAxisInfo("Axis0", new XmlaHierarchyInfo("[Measures].[Measures]", properties)));
      info.add(new XmlaAxisInfo("Axis1", new XmlaHierarchyInfo("[Error].[Error]", properties)));
    }

    @Override
    public List<? extends IXmlaAxisInfo> getAxisInfo() {
      return info;
    }

    public boolean isEmpty() {
      // Never empty, because the constructor always adds two axis infos.
      return false;
    }
  }

  static class XmlaAxisInfo implements IXmlaAxisInfo {
    final String name;
    final List<XmlaHierarchyInfo> infos = new ArrayList<>();

    XmlaAxisInfo(final String name, final XmlaHierarchyInfo info) {
      this.name = name;
      // Each axis gets exactly one hierarchy, so isEmpty is false for every instance built here.
      infos.add(info);
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public List<? extends IXmlaHierarchyInfo> getHierarchyInfo() {
      return infos;
    }

    public boolean isEmpty() {
      return infos.isEmpty();
    }
  }

  static class XmlaHierarchyInfo implements IXmlaHierarchyInfo {
    final String uniqueName;
    final List<XmlaDimensionProperty> properties;

    XmlaHierarchyInfo(final String uniqueName, final List<XmlaDimensionProperty> properties) {
      this.uniqueName = uniqueName;
      this.properties = properties;
    }

    @Override
    public String getUniqueName() {
      return uniqueName;
    }

    @Override
    public List<? extends IXmlaDimensionProperty> getProperties() {
      return properties;
    }
  }

}
