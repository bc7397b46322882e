/*
 * Test builder that puts each decoded field into one map keyed by field name instead of into the
 * row array.
 */
package com.dorvefen.bson;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ic3BsonRowBuilder4Test extends ic3BsonRowBuilder {

    private final Map<String,Comparable> values = new HashMap<>();

    public ic3BsonRowBuilder4Test(Comparable[] rowValues) {
        super(rowValues);
    }

    @Override
    public void setValue(String fieldName, Comparable value) {
        values.put(fieldName, value);
    }

    @Nullable
    @Override
    public ic3BsonRowBuilder getForChild(String documentFieldName) {
        return this;
    }

    public Map<String,Comparable> getValues() {
        return values;
    }
}
