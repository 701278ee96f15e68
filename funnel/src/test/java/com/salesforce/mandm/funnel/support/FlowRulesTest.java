/*
 * Unit-tests the pieces under the publish flow without Spring: JSON to Avro conversion, topic
 * naming, location tagging and failure reasons. The message fixture carries the Metric record plus
 * the "avroSchema" header that the topic and location steps read.
 */
package com.salesforce.mandm.funnel.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.funnel.Result;
import com.salesforce.mandm.funnel.message.ResultProcessor;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.springframework.integration.Message;
import org.springframework.integration.MessagingException;
import org.springframework.integration.support.MessageBuilder;

/**
 * The rules under the publish flow: JSON to Avro conversion, topic names, location tags and
 * failure reasons.
 */
public class FlowRulesTest {

    private static final Schema METRIC = AvroSchemaFactory.getInstance().getSchemaFromFingerprint(
            AvroSchemaFactory.getInstance().getFingerprintFromSchemaName("com.salesforce.mandm.ajna.Metric"));

    private GenericRecord convert(String json, String schema) throws Exception {
        // Parses both the JSON and the schema fresh on each call.
        return new JsonToAvroConverterTransformer().convertJsonToAvro(new ObjectMapper().readTree(json), new Schema.Parser().parse(schema));
    }

    @Test
    public void jsonToAvroBranches() throws Exception {
        // The JSON leaves out count and sets note to null. It sends the list as JSON integers and
        // raw as a string, which covers default, union, array, map and bytes handling.
        GenericRecord record = convert("{\"note\":null,\"list\":[1,2],\"map\":{\"k\":\"v\"},\"raw\":\"AQI=\"}",
                "{\"type\":\"record\",\"name\":\"R\",\"fields\":["
                + "{\"name\":\"count\",\"type\":\"int\",\"default\":7},"
                + "{\"name\":\"note\",\"type\":[\"null\",\"string\"]},"
                + "{\"name\":\"list\",\"type\":{\"type\":\"array\",\"items\":\"long\"}},"
                + "{\"name\":\"map\",\"type\":{\"type\":\"map\",\"values\":\"string\"}},"
                + "{\"name\":\"raw\",\"type\":\"bytes\"}]}");

        // Absent from the JSON, so the schema default 7 is used.
        assertEquals(7, record.get("count"));
        assertNull(record.get("note"));
        // The JSON integers 1 and 2 become Longs because the item type is long.
        assertEquals(Arrays.asList(1L, 2L), record.get("list"));
        assertEquals("v", ((Map<?, ?>) record.get("map")).get("k"));
        // The string for the bytes field must come out as a ByteBuffer of bytes 1 and 2.
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2}), record.get("raw"));
        try {
            // A string in an int field must fail with a message ending in the field's name.
            convert("{\"count\":\"seven\"}", "{\"type\":\"record\",\"name\":\"R\",\"fields\":[{\"name\":\"count\",\"type\":\"int\"}]}");
            fail();
        } catch (JsonToAvroConversionException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Unable to convert record field: count"));
        }
    }

    /**
     * Only service and tags are set; the schema goes in the "avroSchema" header, where the
     * enrichers look for it.
     */
    private Message<GenericRecord> metric(Map<String, String> tags) {
        GenericRecord record = new GenericData.Record(METRIC);
        record.put("service", "core");
        record.put("tags", tags);
        return MessageBuilder.withPayload(record).setHeader("avroSchema", METRIC).build();
    }

    @Test
    public void topicAddsSubserviceOnlyWhenSet() {
        // Null tags do not matter for the topic.
        Message<GenericRecord> message = metric(null);
        // Topic is schema full name plus "." plus service; setting subservice below appends "."
        // plus "db".
        assertEquals("com.salesforce.mandm.ajna.Metric.core", new TopicHeaderEnricher().createTopic(message));
        message.getPayload().put("subservice", "db");
        assertEquals("com.salesforce.mandm.ajna.Metric.core.db", new TopicHeaderEnricher().createTopic(message));
    }

    @Test
    public void locationEnrichmentKeepsExistingTags() {
        Map<String, String> tags = new HashMap<String, String>();
        tags.put("device", "mine");

        // A device tag already present must not be replaced by the local host name.
        Message<GenericRecord> enriched = new LocationEnrichmentTransformer().transform(metric(tags));

        assertEquals("mine", ((Map<?, ?>) enriched.getPayload().get("tags")).get("device"));
    }

    @Test
    public void failureReasonIsTheRootCause() {
        ResultProcessor processor = new ResultProcessor();
        Exception root = new IllegalStateException("root reason");
        // Three levels: the reason must skip the outer and middle exceptions and use only the
        // root.
        MessagingException failure = new MessagingException("outer", new RuntimeException("middle", root));

        Result result = processor.handleFailedMessage(MessageBuilder.withPayload(failure).build());

        assertFalse(result.isSuccess());
        // The reason starts with the root's toString form, class name then message; startsWith
        // allows more text after it.
        assertTrue(result.getFailureReason().startsWith("java.lang.IllegalStateException: root reason"));
        assertFalse(result.getFailureReason().contains("middle"));
        // With no cause, the reason is only the exception's message, with no class name in front.
        assertEquals("no cause", processor.handleFailedMessage(MessageBuilder.withPayload(new MessagingException("no cause")).build()).getFailureReason());
    }
}
