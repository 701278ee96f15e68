/*
 * Checks the conversions of an Avro record into a GenericRecord and into a Jackson tree, and the
 * parsing of JSON text. It uses the shipped Metric schema and the record fixture from
 * KafkaWireFormatTest.
 */
package com.salesforce.mandm.avro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.avro.exception.ConversionException;

import java.util.Collections;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class AvroUtilsTest {

  /**
   * Goes from name to fingerprint to schema, so it also depends on the factory having loaded its
   * resources.
   */
  private static final Schema METRIC = AvroSchemaFactory.getInstance().getSchemaFromFingerprint(
      AvroSchemaFactory.getInstance().getFingerprintFromSchemaName("com.salesforce.mandm.ajna.Metric"));

  @Test
  public void genericRecordHasStringTags() {
    GenericRecord source = KafkaWireFormatTest.metric(METRIC);
    source.put("tags", Collections.singletonMap("pod", "na1"));

    // The test expects the converted tags to equal a plain Java map of Strings.
    Map<?, ?> tags = (Map<?, ?>) AvroUtils.convertAvroToGenericRecord(source, METRIC).get("tags");

    assertEquals(Collections.singletonMap("pod", "na1"), tags);
  }

  @Test
  public void nullTagsBecomeEmptyMap() {
    // An inline schema whose only field is a nullable map; the record below is left unset, so tags
    // is null.
    Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"T\",\"fields\":"
        + "[{\"name\":\"tags\",\"type\":[\"null\",{\"type\":\"map\",\"values\":\"string\"}]}]}");
    GenericRecord source = new GenericData.Record(schema);

    // A null map field is expected to come back as an empty map, not null.
    assertEquals(Collections.emptyMap(), AvroUtils.convertAvroToGenericRecord(source, schema).get("tags"));
  }

  @Test
  public void jsonNodeHasRecordFields() {
    JsonNode json = AvroUtils.convertAvroToJsonNode(KafkaWireFormatTest.metric(METRIC), METRIC);

    assertEquals("cpu", json.get("name").getTextValue());
    assertEquals(0.5, json.get("value").getDoubleValue(), 0);
    // The fixture never sets subservice, so it must appear as a JSON null rather than be left out.
    assertTrue(json.get("subservice").isNull());
  }

  @Test
  public void jsonTextParsesAndBadJsonThrows() {
    assertEquals(1, JsonUtils.convertStringToJsonNode("{\"a\":1}").get("a").getIntValue());
    // Truncated JSON must surface as ConversionException, not as a parser exception.
    try {
      JsonUtils.convertStringToJsonNode("{\"a\":");
      fail();
    } catch (ConversionException expected) {
    }
  }
}
