package com.salesforce.mandm.avro.exception;

/**
 * Unchecked wrapper for failures in converting between Avro, JSON and GenericRecord.
 */
public class ConversionException extends RuntimeException {

  /**
   * Fixed so serialized instances stay readable when this class is recompiled.
   */
  private static final long serialVersionUID = 1L;

  public ConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
