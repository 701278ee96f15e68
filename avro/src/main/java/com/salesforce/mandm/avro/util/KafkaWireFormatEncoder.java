/*
 * Wraps a payload in the KafkaWire envelope. The payload is serialized with the schema registered
 * under the fingerprint given at construction. It is then embedded, together with that fingerprint
 * and the optional metadata, in a KafkaWire record, which is itself serialized.
 * KafkaWireFormatDecoder reverses this by reading the fingerprint back to choose the payload
 * schema.
 */
package com.salesforce.mandm.avro.util;

import com.salesforce.mandm.ajna.KafkaWire;
import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.avro.AvroSerializer;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.Schema;

public class KafkaWireFormatEncoder<T> implements WireFormatEncoder <T> {

  private final String schemaFingerprint;
  private final Map<CharSequence,CharSequence> metadata;
  private final AvroSchemaFactory schemaFactory;
  private final AvroSerializer<KafkaWire> kafkaWireSerializer;
  private final AvroSerializer<T> payloadSerializer;
  private final Schema wireFormatSchema;

  public KafkaWireFormatEncoder (String fingerprint, Map<CharSequence,CharSequence> metadata) {
    schemaFingerprint = fingerprint;
    this.metadata = metadata;
    schemaFactory= AvroSchemaFactory.getInstance();
    kafkaWireSerializer = new AvroSerializer<KafkaWire>();
    payloadSerializer = new AvroSerializer<T>();
    wireFormatSchema = schemaFactory.getSchemaFromFingerprint(schemaFactory.getFingerprintFromSchemaName("com.salesforce.mandm.ajna.KafkaWire")); 
  }

  public KafkaWireFormatEncoder(String fingerprint) {
    // Metadata is passed as null, so envelopes built by this encoder carry no metadata map.
    this(fingerprint, null);
  }

  @Override
  public byte[] toBytes(T source)  {
    // The schema is resolved on every call, so the fingerprint must map to a schema in the factory
    // when toBytes runs, not at construction.
    Schema payloadSchema = schemaFactory.getSchemaFromFingerprint(schemaFingerprint);
    //Step 1: Serialize the incoming message as byte []
    byte [] payload = payloadSerializer.serialize(source, payloadSchema);
    //Step 2:Set a wireFormatted avro message with schema for KafkaWire 
    KafkaWire wireFormattedMessage = KafkaWire.newBuilder().setAvroSchemaFingerprint(schemaFingerprint)
      .setPayload(ByteBuffer.wrap(payload))
      .setMetadata(metadata).build(); 
    //step 3: Serialize the wireformattedMessage as byte []
    return kafkaWireSerializer.serialize(wireFormattedMessage, wireFormatSchema);
  }
}
