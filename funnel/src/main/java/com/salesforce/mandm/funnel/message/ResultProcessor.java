/*
 * Turns the end of the messaging flow into Result objects for the client. sendSuccessReply decodes
 * a wire-formatted byte payload with the injected decoder and renders it as JSON, using the Schema
 * carried in the avroSchema header. handleFailedMessage turns a MessagingException payload into a
 * failure Result.
 */
package com.salesforce.mandm.funnel.message;

import com.salesforce.mandm.avro.util.AvroUtils;
import com.salesforce.mandm.avro.util.WireFormatDecoder;
import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.Result;

import org.apache.avro.Schema;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.Message;
import org.springframework.integration.MessagingException;
import org.springframework.integration.transformer.MessageTransformationException;

public class ResultProcessor {

	private static final Logger logger = Logger.getLogger(ResultProcessor.class);
	
    /**
     * Injected decoder used to read the byte payload back into an Avro object before it is
     * converted to JSON.
     */
    @Autowired
    private WireFormatDecoder<Object> kafkaWireFormatDecoder;

    /**
     * Creates success Result object for client.
     */
    public Result sendSuccessReply(Message<?> message) {
        JsonNode resultPayloadJson = null;
        try {
            byte[] wireFormattedBinary = MessageUtils.retrievePayload(message, byte[].class);
            Schema schema = MessageUtils.retrieveHeader(message, Constants.AVRO_SCHEMA, Schema.class);
            Object resultPayload = kafkaWireFormatDecoder.fromBytes(wireFormattedBinary);
            resultPayloadJson = AvroUtils.convertAvroToJsonNode(resultPayload, schema);
            logger.info("Processed Message " + resultPayload.getClass());
            logger.info("Processed Message " + resultPayload);
        } catch (Exception e) {
            throw new MessageTransformationException("Exception in AvroSerializer.sendSuccessReply " + e.getMessage());
        }
        return Result.buildSuccess(resultPayloadJson);
    }

    /**
     * Creates failure Result object for client.
     */
    public Result handleFailedMessage(Message<? extends MessagingException> failedMessage) {
        MessagingException payload = failedMessage.getPayload();
        logger.info("Failed Message ##" + payload.getFailedMessage() + "##");
        // Without a cause, the failure reason is just the exception message; with one, the full
        // stack trace of the deepest cause replaces it.
        String failureMessage = payload.getMessage();
        Throwable cause = payload.getCause();
        if (cause != null) {
            Throwable rootCause = ExceptionUtils.getRootCause(cause);
            // getRootCause returns null when the cause has no nested cause of its own, so in that
            // case the cause itself is used.
            if(rootCause ==  null){
            	rootCause =  cause;
            }
            failureMessage = ExceptionUtils.getStackTrace(rootCause);
        }
        return Result.buildFailure(failureMessage);
    }
}
