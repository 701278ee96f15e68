/*
 * Parses a JSON string into a Jackson tree, creating a new ObjectMapper on each call.
 */
package com.salesforce.mandm.avro.util;

import com.salesforce.mandm.avro.exception.ConversionException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {

  public static JsonNode convertStringToJsonNode(String jsonString) {
    ObjectMapper mapper = new ObjectMapper(); 
    try {
      return mapper.readValue(jsonString, JsonNode.class);
    } catch (Exception e) {
      throw new ConversionException("Exception in converting String to JsonNode", e);
    }
  }
}
