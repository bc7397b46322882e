/*
 * Test row that keeps the raw document bytes next to the test builder. It returns the bytes as
 * Base64 text and the field values the builder collected.
 */
package com.dorvefen.bson;

import java.util.Base64;
import java.util.Map;

public class ic3BsonRow4Test extends ic3BsonRow {

    private byte[] bytes;
    private ic3BsonRowBuilder4Test rowBuilder;

    public ic3BsonRow4Test(byte[] bytes, ic3BsonRowBuilder4Test rowBuilder) {
        this.bytes = bytes;
        this.rowBuilder = rowBuilder;
    }

    public String getBytes() {
        return new String(Base64.getEncoder().encode(bytes));
    }

    public Map<String, Comparable> getValues() {
        return rowBuilder.getValues();
    }
}
