/*
 * Round-trips a Metric record through the Kafka wire encoder and decoder. It also checks that an
 * unknown fingerprint only fails once bytes are requested. The metric fixture is package-private
 * so AvroUtilsTest can share it.
 */
package com.salesforce.mandm.avro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.avro.exception.AvroSerializerException;

import java.util.HashMap;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.junit.Test;

public class KafkaWireFormatTest {

  /**
   * Sets every field this file relies on except subservice, which stays unset; tags is an empty
   * map.
   */
  static GenericRecord metric(Schema schema) {
    GenericRecord record = new GenericData.Record(schema);
    record.put("name", "cpu");
    record.put("timestamp", 1700000000000L);
    record.put("value", 0.5);
    record.put("service", "core");
    record.put("tags", new HashMap<String, String>());
    return record;
  }

  @Test
  public void encodedRecordDecodesEqual() {
    AvroSchemaFactory factory = AvroSchemaFactory.getInstance();
    String fingerprint = factory.getFingerprintFromSchemaName("com.salesforce.mandm.ajna.Metric");
    GenericRecord record = metric(factory.getSchemaFromFingerprint(fingerprint));

    // The encoder gets only a fingerprint and the decoder gets nothing, so the round trip passes
    // only if the bytes carry enough to find the schema again.
    byte[] bytes = new KafkaWireFormatEncoder<GenericRecord>(fingerprint).toBytes(record);

    assertEquals(record, new KafkaWireFormatDecoder<GenericRecord>().fromBytes(bytes));
  }

  @Test
  public void unknownFingerprintFailsAtToBytes() {
    // Construction with a fingerprint the factory lacks does not throw.
    KafkaWireFormatEncoder<GenericRecord> encoder = new KafkaWireFormatEncoder<GenericRecord>("no-such-fingerprint");
    try {
      // Fails even with a null record, so the schema lookup runs before any encoding; the message
      // is the factory's own text.
      encoder.toBytes(null);
      fail();
    } catch (AvroSerializerException e) {
      assertEquals("No schema has the fingerprint no-such-fingerprint", e.getMessage());
    }
  }
}
