/*
 * Decodes messages in the KafkaWire envelope format. The outer record is read with the KafkaWire
 * schema, and its payload bytes are then read with the schema found under the fingerprint carried
 * in that envelope. The envelope schema is resolved once in the constructor, while the payload
 * schema is looked up for each message.
 */
package com.salesforce.mandm.avro.util;

import com.salesforce.mandm.ajna.KafkaWire;
import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.avro.AvroSerializer;

import java.nio.ByteBuffer;

import org.apache.avro.Schema;

public class KafkaWireFormatDecoder<T> implements WireFormatDecoder<T> {
  private final AvroSerializer<KafkaWire> kafkaWireSerializer;
  private final AvroSerializer<T> payloadSerializer;
  private final AvroSchemaFactory schemaFactory;
  private final Schema wireFormatSchema;
  
  public KafkaWireFormatDecoder() {
    schemaFactory = AvroSchemaFactory.getInstance();
    kafkaWireSerializer = new AvroSerializer<KafkaWire>();
    payloadSerializer = new AvroSerializer<T>();
    wireFormatSchema = schemaFactory.getSchemaFromFingerprint(schemaFactory.getFingerprintFromSchemaName("com.salesforce.mandm.ajna.KafkaWire")); 
    
  }
  
  @Override
  public T fromBytes(byte[] bytes) {
    KafkaWire wireFormattedMessage = kafkaWireSerializer.deserialize(bytes, wireFormatSchema);
    ByteBuffer payloadByteBuffer = wireFormattedMessage.getPayload();
    // clear sets the position back to zero and the limit to capacity, so the copy below reads the
    // whole backing buffer wherever deserialization left the position.
    payloadByteBuffer.clear();
    byte [] payloadBinary = new byte[payloadByteBuffer.capacity()];
    payloadByteBuffer.get(payloadBinary, 0, payloadBinary.length);
    String schemaFingerprint =  wireFormattedMessage.getAvroSchemaFingerprint().toString();
    Schema avroSchema = schemaFactory.getSchemaFromFingerprint(schemaFingerprint);
    return payloadSerializer.deserialize(payloadBinary, avroSchema);
  }

}
