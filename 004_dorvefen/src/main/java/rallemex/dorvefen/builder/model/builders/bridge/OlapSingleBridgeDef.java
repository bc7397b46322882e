package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One bridge table: the rows of the table (or view) map the values of its key columns to the
 * values of its value columns.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "bridge")
public class OlapSingleBridgeDef {

    @XmlAttribute(required = true)
    private String tableId;
    @XmlElement(name = "keyCol")
    private List<OlapBuilderDataColumnRef> keyColsRef = new ArrayList<>();
    @XmlElement(name = "valCol")
    private List<OlapBuilderDataColumnRef> valColsRef = new ArrayList<>();

    /**
     * Empty after XML loading until solveReference resolves keyColsRef. equals and hashCode depend
     * on these lists.
     */
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> keyCols = new ArrayList<>();
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> valCols = new ArrayList<>();

    public OlapSingleBridgeDef() {
    }

    public OlapSingleBridgeDef(String tableId, List<IOlapBuilderDataColumnDef> keyCols, List<IOlapBuilderDataColumnDef> valCols) {
        this.tableId = tableId;
        this.keyCols = keyCols;
        this.valCols = valCols;
        this.keyColsRef = OlapBuilderDataColumnRef.asRef(keyCols);
        this.valColsRef = OlapBuilderDataColumnRef.asRef(valCols);
    }

    public String getTableId() {
        return tableId;
    }

    public List<IOlapBuilderDataColumnDef> getKeyCols() {
        return keyCols;
    }

    public List<IOlapBuilderDataColumnDef> getValCols() {
        return valCols;
    }

    public IOlapBuilderTableListener createListener(OlapSingleBridgeBaseMap map) {
        return new OlapSingleBridgeListener(map, this);
    }

    /**
     * Replaces keyCols and valCols, which changes hashCode. It must run before the definition is
     * used as a map key.
     */
    public void solveReference(OlapBuilderReferenceSolver referenceSolver) {
        IOlapBuilderTabularDataDef table = referenceSolver.getTabularData(tableId);
        keyCols = referenceSolver.getColumns(table, keyColsRef);
        valCols = referenceSolver.getColumns(table, valColsRef);
    }

    /**
     * Fields are written in the order tableId, key columns, value columns. restore reads them back
     * in that same order.
     */
    public void save(S_BackupOutputStream out) throws IOException {
        DataOutputStream dOut = new DataOutputStream(out);
        dOut.writeUTF(tableId);
        writeColumns(dOut, keyCols);
        writeColumns(dOut, valCols);
        // Pushes the bytes written through dOut on to out.
        dOut.flush();
    }

    public static OlapSingleBridgeDef restore(M_RestoreContext context, S_BackupInputStream in) throws IOException {
        DataInputStream dIn = new DataInputStream(in);
        String tableId = dIn.readUTF();
        List<IOlapBuilderDataColumnDef> keyCols = readColumns(dIn);
        List<IOlapBuilderDataColumnDef> valCols = readColumns(dIn);
        return new OlapSingleBridgeDef(tableId, keyCols, valCols);
    }

    private static void writeColumns(DataOutputStream out, List<IOlapBuilderDataColumnDef> columns) throws IOException {
        // The column count comes first, then each column as name, type name and index. readColumns
        // must follow this exact layout.
        out.writeInt(columns.size());
        for (IOlapBuilderDataColumnDef column : columns) {
            out.writeUTF(column.getName());
            out.writeUTF(column.getType().name());
            out.writeInt(column.getIndex());
        }
    }

    private static List<IOlapBuilderDataColumnDef> readColumns(DataInputStream in) throws IOException {
        int size = in.readInt();
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>(size);
        for (int ii = 0; ii < size; ii++) {
            String name = in.readUTF();
            // An unknown type name makes valueOf throw IllegalArgumentException.
            OlapBuilderInputType type = OlapBuilderInputType.valueOf(in.readUTF());
            // A restored column carries its name, type and index, and nothing more.
            OlapBuilderDataColumn column = new OlapBuilderDataColumn(type, type.getName(), name);
            column.setIndex(in.readInt());
            columns.add(column);
        }
        return columns;
    }

    private static List<String> names(List<IOlapBuilderDataColumnDef> columns) {
        List<String> names = new ArrayList<>(columns.size());
        for (IOlapBuilderDataColumnDef column : columns) {
            names.add(column.getName());
        }
        return names;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OlapSingleBridgeDef other)) {
            return false;
        }
        // Columns compare by name only, so restored definitions equal the ones built from the
        // schema and find the same map entries.
        return Objects.equals(tableId, other.tableId) && names(keyCols).equals(names(other.keyCols)) && names(valCols).equals(names(other.valCols));
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableId, names(keyCols), names(valCols));
    }

    @Override
    public String toString() {
        return tableId + " " + names(keyCols) + " -> " + names(valCols);
    }
}
