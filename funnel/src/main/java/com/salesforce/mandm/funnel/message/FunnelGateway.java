/*
 * Entry point into the messaging flow: publish sends a message with schema fingerprint and debug
 * headers and returns a future Result.
 */
package com.salesforce.mandm.funnel.message;

import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.Result;

import java.util.concurrent.Future;

import org.springframework.integration.annotation.Header;

public interface FunnelGateway {

    Future<Result> publish(Object message, @Header(Constants.AVRO_SCHEMA_FINGERPRINT) String avroSchemaFingerprint, @Header(Constants.DEBUG) boolean debug);

}
