/*
 * Contract for turning a byte array back into a typed object.
 */
package com.salesforce.mandm.avro.util;

public interface WireFormatDecoder <T> {
  
  public T fromBytes(byte [] bytes);

}
