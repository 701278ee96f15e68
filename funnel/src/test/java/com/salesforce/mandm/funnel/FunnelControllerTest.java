/*
 * Starts the funnel's real Spring XML context with a mock Kafka producer and drives its endpoints
 * over MockMvc. Each call asserts the HTTP status and parses the body as JSON, reading either
 * "data" or "error". The producer bean is shared by all tests, so its send history is cleared
 * before each one. Sent messages are decoded with the wire decoder to check topic and content.
 */
package com.salesforce.mandm.funnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.avro.util.KafkaWireFormatDecoder;

import java.net.InetAddress;
import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The three endpoints over HTTP, through the funnel's own Spring XML with a MockProducer for Kafka.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(locations = {"file:src/main/webapp/WEB-INF/funnel-servlet.xml", "classpath:mock-producer.xml"})
public class FunnelControllerTest {

    // Full name of the Metric schema; it is also the prefix of the expected Kafka topic.
    private static final String METRIC = "com.salesforce.mandm.ajna.Metric";
    // A valid Metric body with no tags or subservice; the flow is expected to add a device tag.
    private static final String RECORD = "{\"name\":\"cpu\",\"timestamp\":1700000000000,\"value\":0.5,\"service\":\"core\"}";

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private MockProducer<byte[], byte[]> producer;

    private MockMvc mockMvc;
    private String fingerprint;

    @Before
    public void setUp() {
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Spring caches the test context across tests, so without this the shared MockProducer
        // would still hold sends from earlier tests.
        producer.clear();
        fingerprint = AvroSchemaFactory.getInstance().getFingerprintFromSchemaName(METRIC);
    }

    private JsonNode call(RequestBuilder request, int status) throws Exception {
        // Parses the body as JSON for every status, so error responses must be JSON too.
        MvcResult result = mockMvc.perform(request).andReturn();
        assertEquals(status, result.getResponse().getStatus());
        return new ObjectMapper().readTree(result.getResponse().getContentAsString());
    }

    private JsonNode publish(String query, String body, int status) throws Exception {
        return call(post("/publish" + query).contentType(MediaType.APPLICATION_JSON).content(body.getBytes("UTF-8")), status);
    }

    @Test
    public void debugPublishAnswersAndSendsTheTaggedRecord() throws Exception {
        // With debug=true the reply's data is the record as the flow finished it, tags included.
        JsonNode data = publish("?debug=true&avroSchemaFingerprint=" + fingerprint, RECORD, 200).get("data");

        // The expected device tag is this machine's host name.
        String device = InetAddress.getLocalHost().getHostName();
        assertEquals(device, data.get("tags").get("device").getTextValue());
        List<ProducerRecord<byte[], byte[]>> sent = producer.history();
        assertEquals(1, sent.size());
        // The topic is the schema full name, a dot, then the service, "core"; no subservice was
        // sent, so nothing else is added.
        assertEquals(METRIC + ".core", sent.get(0).topic());
        GenericRecord record = new KafkaWireFormatDecoder<GenericRecord>().fromBytes(sent.get(0).value());
        assertEquals("cpu", record.get("name").toString());
        // The decoded map's keys are Avro Utf8 values, so the lookup needs a Utf8 key; a String
        // key would find nothing.
        assertEquals(device, ((java.util.Map<?, ?>) record.get("tags")).get(new org.apache.avro.util.Utf8("device")).toString());
    }

    @Test
    public void publishWithoutDebugAnswersSuccessAndStillSends() throws Exception {
        JsonNode data = publish("?avroSchemaFingerprint=" + fingerprint, RECORD, 200).get("data");

        assertEquals("SUCCESS", data.get("RESULT").getTextValue());
        // The reply may come before the send, so this waits up to 100 × 50 ms, about 5 s, for the
        // send to appear.
        for (int i = 0; i < 100 && producer.history().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, producer.history().size());
    }

    @Test
    public void fingerprintsListsEverySchema() throws Exception {
        JsonNode data = call(get("/getAvroSchemaFingerprints"), 200).get("data");

        // Data maps each schema full name to its fingerprint.
        assertEquals(fingerprint, data.get(METRIC).getTextValue());
        assertTrue(data.has("com.salesforce.mandm.ajna.KafkaWire"));
    }

    @Test
    public void fingerprintOfADottedName() throws Exception {
        // Spring MVC can read the text after a path variable's last dot as a file extension; this
        // checks the full dotted name still reaches the lookup.
        assertEquals(fingerprint, call(get("/getAvroSchemaFingerprint/" + METRIC), 200).get("data").getTextValue());
    }

    @Test
    public void publishErrorsAnswer400() throws Exception {
        // Puts the string "high" where the schema wants a double, forcing a conversion error.
        String wrongType = RECORD.replace("0.5", "\"high\"");
        String error = publish("?debug=true&avroSchemaFingerprint=" + fingerprint, wrongType, 400).get("error").getTextValue();
        assertTrue(error, error.contains("[\"high\"] to Avro schema [\"double\"]: Mismatched type"));
        // An unknown fingerprint must yield the factory's lookup message as a 400.
        error = publish("?debug=true&avroSchemaFingerprint=bad", RECORD, 400).get("error").getTextValue();
        assertTrue(error, error.contains("No schema has the fingerprint bad"));
        // With the fingerprint parameter missing, the error must name that parameter.
        error = publish("?debug=true", RECORD, 400).get("error").getTextValue();
        assertTrue(error, error.contains(Constants.AVRO_SCHEMA_FINGERPRINT));
        // None of the three failed requests may reach Kafka.
        assertTrue(producer.history().isEmpty());
    }

    @Test
    public void unknownSchemaNameAnswers400() throws Exception {
        // The error is exactly the factory's message for an unknown name.
        assertEquals("No schema is named a.B", call(get("/getAvroSchemaFingerprint/a.B"), 400).get("error").getTextValue());
    }
}
