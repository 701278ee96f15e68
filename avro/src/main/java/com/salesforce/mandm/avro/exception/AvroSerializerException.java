/*
 * Unchecked Avro runtime exception for serializer failures, carrying a message and optionally the
 * underlying cause.
 */
package com.salesforce.mandm.avro.exception;

import org.apache.avro.AvroRuntimeException;

/**
 * Wrapper to avoid using checked exceptions
 */
public class AvroSerializerException extends AvroRuntimeException {
  private static final long serialVersionUID = 1L;

  public AvroSerializerException(String message) {
    super(message);
  }

  public AvroSerializerException(String message, Throwable cause) {
    super(message, cause);
  }
}
