/*
 * Transformer that turns a JSON payload into an Avro GenericRecord, following the Schema in the
 * avroSchema header. parseJsonNode walks the schema and the JSON together recursively. Each
 * container type (record, array, map) builds its value in its own ContainerBuilder subclass and,
 * once all children are in, hands the finished value to its parent builder; primitives are added
 * to the parent directly. Failures are JsonToAvroConversionExceptions, wrapped at each level with
 * the field, key or element that failed.
 */
package com.salesforce.mandm.funnel.support;

import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.message.MessageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.springframework.integration.Message;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.transformer.MessageTransformationException;
import org.springframework.integration.transformer.Transformer;

public class JsonToAvroConverterTransformer implements Transformer {

	private static final Logger logger = Logger.getLogger(JsonToAvroConverterTransformer.class);
	
    public Message<?> transform(Message<?> message) throws MessageTransformationException {
        GenericRecord avro = null;
        try {
            Schema schema = MessageUtils.retrieveHeader(message, Constants.AVRO_SCHEMA, Schema.class);
            JsonNode json = MessageUtils.retrievePayload(message, JsonNode.class);
            logger.info("JSON object: " + json.toString()); 
            logger.info("Converting JSON to Avro schema " + schema.getName() + "...");
            avro = convertJsonToAvro(json, schema);
            logger.info("Conversion from JSON to Avro completed ");
        } catch (Exception e) {
            // Every failure, including a missing schema header or a non-JSON payload, leaves as a
            // MessageTransformationException that keeps the original as its cause.
            throw new MessageTransformationException("Exception in JsonToAvroConverterTransformer " + e.getMessage(), e);
        }
        return MessageBuilder.withPayload(avro).copyHeaders(message.getHeaders()).build();
    }

    /**
     * Convert a JSON object to an Avro GenericRecord.
     * 
     * @param json
     *            Data represented in JSON.
     * @param schema
     *            Avro schema that describes the JSON data.
     * @return An Avro GenericRecord that represents the JSON data.
     * @throws Exception
     *             If conversion failed due to missing JSON fields, incorrect types, or other reasons.
     */
    public GenericRecord convertJsonToAvro(JsonNode json, Schema schema) throws Exception {
        // This top-level builder ignores the name and keeps the last value given to it; because
        // only a successful branch ever adds, it ends up holding the single converted value. The
        // top-level schema must therefore resolve to a record: any other non-null value fails the
        // cast with a ClassCastException.
        ContainerBuilder<GenericRecord> output = new ContainerBuilder<GenericRecord>(null) {
            public void add(String name, Object value) {
                container = (GenericRecord) value;
            }
        };

        // The output builder receives the single top-level record.
        parseJsonNode(json, schema, output, null, null);

        return output.build();
    }

    /**
     * Recursively converts a JSON node to an Avro object and adds it to its parent ContainerBuilder. There are primitives, and container types.
     * Container types need to instantiate their container, extend the ContainerBuilder, and override the
     * add method. Then for each item that needs to be added, call parseJsonNode with the containerBuilder.
     * 
     * @param json
     *            Data represented in JSON.
     * @param schema
     *            Avro schema that describes the JSON data.
     * @param builder
     *            ContainerBuilder that can contain the Avro object.
     * @param name
     *            Field name used to identify the object in the builder
     * @param defaultJson
     *            Value used when the JSON data is missing.
     * @throws JsonToAvroConversionException
     *             If conversion failed due to missing JSON fields, incorrect types, or other reasons.
     */
    @SuppressWarnings("unchecked")
    <T> void parseJsonNode(JsonNode json, Schema schema, ContainerBuilder<T> builder, String name, JsonNode defaultJson)
            throws JsonToAvroConversionException {

        // A null json means a record field was absent from the object. An explicit JSON null
        // arrives as a null node instead, so it never falls back to the default.
        if (json == null) {
            if (defaultJson == null) {
                throw new JsonToAvroConversionException("Missing value", json, schema);
            }
            // Example: a field "count" of type int with default 0, and no "count" key in the
            // object, converts to 0; without a default it fails with Missing value.
            json = defaultJson;
        }

        // Reject BigDecimal/BigInteger values
        if ((json.isBigDecimal()) || (json.isBigInteger())) {
            throw new JsonToAvroConversionException("Unsupported non-primitive numeric value of type: " + json.getNumberType(), json, schema);
        }

        switch (schema.getType()) {
        case RECORD: {
            if (!json.isObject()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            // Each schema field is looked up by name in the JSON object; JSON keys that are not in
            // the schema are ignored.
            ContainerBuilder<GenericRecord> record = new ContainerBuilder<GenericRecord>(new GenericData.Record(schema)) {

                public void add(String name, Object value) {
                    container.put(name, value);
                }
            };
            for (Schema.Field field : schema.getFields()) {
                JsonNode childNode = json.get(field.name());
                try {
                    parseJsonNode(childNode, field.schema(), record, field.name(), field.defaultValue());
                } catch (JsonToAvroConversionException e) {
                    // The inner error is kept as the cause and the field is named, so a failure
                    // deep inside nested records reads as a chain of field names down to the
                    // mismatched value.
                    throw new JsonToAvroConversionException("Unable to convert record field: " + field.name(), e, childNode, field.schema());
                }
            }

            // The record is added to the parent only after every field has converted, so a failed
            // record leaves its parent untouched.
            builder.add(name, record.build());
            return;
        }

        case ARRAY: {
            if (!json.isArray()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            Schema arrayType = schema.getElementType();
            Iterator<JsonNode> arrayIterator = json.getElements();

            // Elements are collected in JSON order and then wrapped as a GenericData.Array with
            // the array schema.
            ContainerBuilder<Collection> arrayObj = new ContainerBuilder<Collection>(new LinkedList()) {

                public void add(String name, Object value) {
                    container.add(value);
                }
            };

            while (arrayIterator.hasNext()) {
                JsonNode arrayElement = arrayIterator.next();
                try {
                    // The list builder ignores the name. Elements get no default, so a JSON null
                    // element passes only if the element schema accepts null.
                    parseJsonNode(arrayElement, arrayType, arrayObj, "dummy", null);
                } catch (JsonToAvroConversionException e) {
                    throw new JsonToAvroConversionException("Unable to convert array element", e, arrayElement, arrayType);
                }
            }

            builder.add(name, new GenericData.Array(schema, arrayObj.build()));
            return;
        }

        case MAP: {
            if (!json.isObject()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            Schema valueType = schema.getValueType();

            // Map keys are the JSON field names; HashMap does not keep their order, and map values
            // get no default.
            ContainerBuilder<Map> mapObj = new ContainerBuilder<Map>(new HashMap()) {

                public void add(String name, Object value) {
                    container.put(name, value);
                }
            };

            Iterator<String> mapIterator = json.getFieldNames();

            while (mapIterator.hasNext()) {
                String mapFieldName = mapIterator.next();
                JsonNode mapValue = json.get(mapFieldName);

                try {
                    parseJsonNode(mapValue, valueType, mapObj, mapFieldName, null);
                } catch (JsonToAvroConversionException e) {
                    throw new JsonToAvroConversionException("Unable to convert map value for key: " + mapFieldName, e, mapValue, valueType);
                }
            }

            builder.add(name, mapObj.build());

            return;
            
        }

        case UNION: {
            boolean foundType = false;
            // Branches are tried in schema order and the first that converts wins; each case adds
            // to the builder only as its last step, so a failed branch adds nothing. Example: for
            // ["null","string"] and JSON "abc", the null branch fails its isNull check and the
            // string branch adds "abc"; for ["int","double"], the JSON 5 becomes an int, not a
            // double.
            for (Schema type : schema.getTypes()) {
                try {
                    parseJsonNode(json, type, builder, name, null);
                    foundType = true;
                } catch (JsonToAvroConversionException e) {
                    // Inner failures are dropped here, so the final union error does not say why
                    // each branch failed.
                    continue;
                }
                break;
            }

            if (!foundType) {
                throw new JsonToAvroConversionException("Json data didn't match any union type", json, schema);
            }
            return;
        }

        case BOOLEAN:
            if (!json.isBoolean()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            builder.add(name, json.getBooleanValue());
            return;

        case DOUBLE:
            if (!json.isNumber()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            // Any number, integral or not, is accepted and converted by getDoubleValue, so 3
            // becomes 3.0.
            builder.add(name, json.getDoubleValue());
            return;

        case FLOAT:
            if (!json.isNumber()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            // Values are read as double and narrowed, so 0.1 becomes the nearest float and
            // magnitudes beyond float range become infinity.
            builder.add(name, (float)json.getDoubleValue());
            return;

        case INT:
            // Only nodes parsed as int pass: 3000000000 does not fit in an int, so it is parsed as
            // a long node and rejected, and so is 3.0.
            if (!json.isInt()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            builder.add(name, json.getIntValue());
            return;
            
        case LONG:
            if (!json.isIntegralNumber()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            builder.add(name, json.getLongValue());
            return;

        case BYTES:
            if (!json.isTextual()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            try {
                // getBinaryValue decodes the text as Base64, so "AQI=" gives the two bytes 1 and
                // 2; text that is not valid Base64 ends in the IOException below.
                builder.add(name, ByteBuffer.wrap(json.getBinaryValue()));
            } catch (IOException e) {
                throw new JsonToAvroConversionException("Unable to convert from Base64 encoding to bytes", e, json, schema);
            }
            return;

        case FIXED:
            if (!json.isTextual()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            try {
                // Uses the same Base64 decoding as BYTES, wrapped in a Fixed bound to this schema.
                builder.add(name, new GenericData.Fixed(schema, json.getBinaryValue()));
            } catch (IOException e) {
                throw new JsonToAvroConversionException("Unable to convert from Base64 encoding to bytes", e, json, schema);
            }
            return;
            
        case STRING:
            if (!json.isTextual()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            builder.add(name, json.getTextValue());
            return;
            
        case ENUM:
            if (!json.isTextual()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            builder.add(name, new GenericData.EnumSymbol(schema, json.getTextValue()));
            return;
            
        case NULL:
            // Only an explicit JSON null matches; an absent field reaches this case only through a
            // null default.
            if (!json.isNull()) {
                throw new JsonToAvroConversionException("Mismatched type", json, schema);
            }
            builder.add(name, null);
            return;
            
        default:
            throw new JsonToAvroConversionException("Unsupported Avro Schema type: " + schema.getType(), json, schema);
        }

    }

    /**
     * This class holds a reference to a container that builds an Avro object, and a builder function that takes in name, Object and adds it to the
     * container.
     * 
     */
    static abstract class ContainerBuilder<T> {
        /**
         * Holds the value being built: anonymous subclasses fill it in add, and the top-level
         * builder replaces it outright.
         */
        protected T container;

        public ContainerBuilder(T emptyContainer) {
            container = emptyContainer;
        }

        public abstract void add(String name, Object value);

        public T build() {
            return container;
        }
    }
}
