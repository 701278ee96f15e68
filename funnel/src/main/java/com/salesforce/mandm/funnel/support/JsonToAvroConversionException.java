/*
 * Checked exception for JSON-to-Avro failures whose message embeds the offending node and schema,
 * for example: Unable to convert JSON node ["x"] to Avro schema ["int"]: Mismatched type.
 */
package com.salesforce.mandm.funnel.support;

import org.apache.avro.Schema;
import org.codehaus.jackson.JsonNode;

public class JsonToAvroConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public JsonToAvroConversionException(String message, JsonNode json, Schema schema) {
        super(generateErrorMessage(message, json, schema));
    }

    public JsonToAvroConversionException(String message, Throwable cause, JsonNode json, Schema schema) {
        super(generateErrorMessage(message, json, schema), cause);
    }

    /**
     * A null json or schema prints as the text null.
     */
    private static String generateErrorMessage(String message, JsonNode json, Schema schema) {
        return "Unable to convert JSON node [" + json + "] to Avro schema [" + schema + "]: " + message;
    }

}
