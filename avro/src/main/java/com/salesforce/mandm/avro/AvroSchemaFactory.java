/*
 * Loads a fixed list of Avro schema files from the classpath once, when the class initializes, and
 * indexes them two ways. The first index maps the hex text of each schema's 64-bit parsing
 * fingerprint to the schema. The second maps each schema's full name to that fingerprint. Both
 * maps are filled only in the constructor and only read afterwards. Lookups by fingerprint or by
 * name throw AvroSerializerException on a miss instead of returning null.
 */
package com.salesforce.mandm.avro;

import com.salesforce.mandm.avro.exception.AvroSerializerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.avro.Schema;
import org.apache.avro.SchemaNormalization;

/**
 * The schemas shipped with this module, loaded once and looked up by fingerprint or full name.
 */
public class AvroSchemaFactory {

  /**
   * Parsed in this order by one shared parser, which remembers named types. A later file can
   * therefore refer to types defined in an earlier one, and a name defined twice makes parsing
   * fail.
   */
  private static final String[] SCHEMA_RESOURCES = {"/avro/KafkaWire.avsc", "/avro/Metric.avsc"};

  /**
   * Built eagerly during class initialization, so a schema that fails to load makes the whole
   * class unusable rather than failing a later lookup.
   */
  private static final AvroSchemaFactory INSTANCE = new AvroSchemaFactory();

  private final Map<String, Schema> schemasByFingerprint = new TreeMap<String, Schema>();
  private final Map<String, String> fingerprintsByName = new TreeMap<String, String>();

  private AvroSchemaFactory() {
    Schema.Parser parser = new Schema.Parser();
    for (String resource : SCHEMA_RESOURCES) {
      // A missing resource yields null here; the null check below skips closing it, and the parse
      // failure is wrapped by the catch.
      InputStream in = AvroSchemaFactory.class.getResourceAsStream(resource);
      try {
        Schema schema = parser.parse(in);
        // The fingerprint of the schema's canonical form, so layout and doc changes keep it.
        String fingerprint = Long.toHexString(SchemaNormalization.parsingFingerprint64(schema));
        schemasByFingerprint.put(fingerprint, schema);
        fingerprintsByName.put(schema.getFullName(), fingerprint);
      } catch (Exception e) {
        // Catches every exception, including runtime parse errors, so each load failure names the
        // resource it came from.
        throw new AvroSerializerException("Unable to load schema " + resource, e);
      } finally {
        try {
          if (in != null) {
            in.close();
          }
        } catch (IOException e) {
          throw new AvroSerializerException("Unable to close schema " + resource, e);
        }
      }
    }
  }

  public static AvroSchemaFactory getInstance() {
    return INSTANCE;
  }

  public Schema getSchemaFromFingerprint(String fingerprint) {
    Schema schema = schemasByFingerprint.get(fingerprint);
    if (schema == null) {
      throw new AvroSerializerException("No schema has the fingerprint " + fingerprint);
    }
    return schema;
  }

  public String getFingerprintFromSchemaName(String fullName) {
    String fingerprint = fingerprintsByName.get(fullName);
    if (fingerprint == null) {
      throw new AvroSerializerException("No schema is named " + fullName);
    }
    return fingerprint;
  }

  /**
   * Every known schema's full name with its fingerprint.
   */
  public Map<String, String> getSchemaFingerprints() {
    // A copy, so callers cannot alter the index; as a TreeMap it lists names in sorted order.
    return new TreeMap<String, String>(fingerprintsByName);
  }
}
