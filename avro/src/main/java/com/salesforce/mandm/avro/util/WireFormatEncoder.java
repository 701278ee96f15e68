/*
 * Contract for turning a typed object into a byte array.
 */
package com.salesforce.mandm.avro.util;

public interface WireFormatEncoder<T> {
  
  public byte [] toBytes(T source);

}
