/*
 * Shared string keys used across the funnel code: message header names, request parameter names,
 * JSON response field names, and the entry written into default success payloads.
 */
package com.salesforce.mandm.funnel;

public class Constants {

    public static final String TOPIC = "topic";
    public static final String DEBUG = "debug";
    public static final String AVRO_SCHEMA_FINGERPRINT = "avroSchemaFingerprint";
    public static final String AVRO_SCHEMA = "avroSchema";

    public static final String DATA_FIELD = "data";
    public static final String ERROR_FIELD = "error";

    public static final String RESULT = "RESULT";
    public static final String SUCCESS = "SUCCESS"; 


}
