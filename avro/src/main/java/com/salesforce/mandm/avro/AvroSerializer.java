/*
 * Writes and reads Avro binary with one given schema per call, building a new writer or reader
 * each time and holding no state between calls. IOExceptions are rethrown as
 * AvroSerializerException naming the schema.
 */
package com.salesforce.mandm.avro;

import com.salesforce.mandm.avro.exception.AvroSerializerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;

/**
 * Avro binary serializer. Reading gives the generated class where the schema has one and a
 * GenericRecord otherwise.
 */
public class AvroSerializer<T> {

  public byte[] serialize(T source, Schema schema) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      // The binary encoder buffers its output, so the flush below must come before toByteArray or
      // the trailing bytes are lost.
      BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(outputStream, null);
      new SpecificDatumWriter<T>(schema).write(source, encoder);
      encoder.flush();
    } catch (IOException e) {
      throw new AvroSerializerException("Exception in serializing to schema " + schema.getFullName(), e);
    }
    return outputStream.toByteArray();
  }

  public T deserialize(byte[] bytes, Schema schema) {
    try {
      // The one schema serves as both the writer and the reader schema, so the bytes must have
      // been written with that same schema; null means no existing object is reused.
      return new SpecificDatumReader<T>(schema).read(null, DecoderFactory.get().binaryDecoder(bytes, null));
    } catch (IOException e) {
      throw new AvroSerializerException("Exception in deserializing from schema " + schema.getFullName(), e);
    }
  }
}
