package com.salesforce.mandm.avro.util;

import com.salesforce.mandm.avro.AvroSerializer;
import com.salesforce.mandm.avro.exception.ConversionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.util.Utf8;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Static helpers that turn Avro objects into Jackson JSON trees or GenericRecords; every failure
 * surfaces as ConversionException.
 */
public class AvroUtils {

  @SuppressWarnings("unchecked")
  public static <T> JsonNode convertAvroToJsonNode(T source, Schema schema) {
    ObjectMapper mapper = new ObjectMapper();
    DatumWriter<T> genericWriter = (DatumWriter<T>) new GenericDatumWriter(schema);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try {
      final Encoder encode = EncoderFactory.get().jsonEncoder(schema, outputStream);
      genericWriter.write(source, encode);
      // The encoder buffers, so without this flush the stream may hold incomplete JSON.
      encode.flush();
      return mapper.readValue(new ByteArrayInputStream(outputStream.toByteArray()), JsonNode.class);
    } catch (Throwable e) {
      throw new ConversionException("Exception in converting avro to JSON ", e);
    } finally {
      try {
        outputStream.close();
      } catch (IOException e) {
        throw new ConversionException("Exception in closing output stream ", e);
      }
    }
  }
  
  // This method is an explicit method which converts avro object to GenericRecord.
  // Avro in the process of encoding/decoding converts string to utf8, so the
  // "tags" map is converted back to String keys and values.
  public static <T> GenericRecord convertAvroToGenericRecord(T source, Schema schema) {
    AvroSerializer<T> serializer = new AvroSerializer <T>();
    //Serialize the source avro object as binary.
    byte[] data = serializer.serialize(source, schema);
    //read the binary back as GenericRecord with the help of decoder
    BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(data, null);
    GenericDatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>(schema);
    GenericRecord record = null;
    try {
      record = reader.read(null, decoder);
      //All strings by default are converted to Utf8. We convert the tags MAP to String,String
      Map<Utf8, Utf8> utf8Tags = (Map<Utf8,Utf8>)record.get("tags");
      Map<String,String> tags = new HashMap<String,String>();
      // A null tags map is replaced with an empty map, never kept as null.
      if (utf8Tags != null) {
        for (Map.Entry<Utf8,Utf8> entry : utf8Tags.entrySet()) {
          tags.put(entry.getKey().toString(),entry.getValue().toString());
        }
      }
      record.put("tags", tags);
    } catch (Throwable t) {
      throw new ConversionException("Exception in converting avro Object to GenericRecord ", t);
    } 
    return record;
  }
}
