package com.dorvefen.bson;

import com.dorvefen.bson.decoder.ic3BsonObjectBuilder;

import rallemex.common.collection.CdComparableList;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Tree of the wanted fields, one node per segment of the dotted column names; a node bound to a
 * column stores its value in the row array shared by the whole tree. Fields with no node are
 * skipped by the decoders.
 */
public class ic3BsonRowBuilder implements ic3BsonObjectBuilder {

    private final Comparable[] rowValues;
    private final Map<String, ic3BsonRowBuilder> children = new HashMap<>();

    /**
     * The index stays -1 until the node is bound to a column; until then it is a path node whose
     * values are dropped.
     */
    private int index = -1;

    public ic3BsonRowBuilder(Comparable[] rowValues) {
        this.rowValues = rowValues;
    }

    public ic3BsonObjectBuilder getOrCreateChild(String fieldName) {
        // Children share the parent's row array, so every bound node in the tree writes into one
        // row.
        return children.computeIfAbsent(fieldName, name -> new ic3BsonRowBuilder(rowValues));
    }

    public void setIndex(IOlapBuilderDataColumnDef column) {
        this.index = column.getIndex();
    }

    @Nullable
    @Override
    public ic3BsonRowBuilder getForChild(String fieldName) {
        return children.get(fieldName);
    }

    /**
     * A field met again in the same document (the elements of an array) turns the value into a
     * list; null elements are left out.
     */
    @Override
    public void setValue(String fieldName, Comparable value) {
        // This is an unbound node, for example the parent node of "address.city", so there is
        // nothing to store.
        if (index < 0) {
            return;
        }
        final Comparable current = rowValues[index];
        // A later value replaces a null, and a null arriving after a value is ignored, so a null
        // never ends up in a list.
        if (current == null) {
            rowValues[index] = value;
        } else if (value != null) {
            if (current instanceof CdComparableList) {
                ((CdComparableList<Comparable>) current).add(value);
            } else {
                // For example, an array [1, 2, 3] gives 1, then the list [1, 2], then [1, 2, 3].
                final CdComparableList<Comparable> values = new CdComparableList<>(4);
                values.add(current);
                values.add(value);
                rowValues[index] = values;
            }
        }
    }

    /**
     * Clears the row array before the next document is decoded.
     */
    void clear() {
        Arrays.fill(rowValues, null);
    }

    /**
     * A copy of the values decoded for the current document.
     */
    Comparable[] copyValues() {
        // The copy is shallow: the lists in it are not copied, but clear drops them from the
        // builder before the next document.
        return rowValues.clone();
    }
}
