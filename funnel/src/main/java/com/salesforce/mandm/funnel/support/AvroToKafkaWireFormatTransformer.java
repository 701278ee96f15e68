/*
 * Transformer that serializes a GenericRecord payload to bytes with a KafkaWireFormatEncoder keyed
 * by the avroSchemaFingerprint header. The bytes are sent on with the original headers copied.
 */
package com.salesforce.mandm.funnel.support;

import com.salesforce.mandm.avro.util.KafkaWireFormatEncoder;
import com.salesforce.mandm.avro.util.WireFormatEncoder;
import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.message.MessageUtils;

import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;
import org.springframework.integration.Message;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.transformer.MessageTransformationException;
import org.springframework.integration.transformer.Transformer;

public class AvroToKafkaWireFormatTransformer implements Transformer {

	private static final Logger logger =  Logger.getLogger(AvroToKafkaWireFormatTransformer.class);
	
    public Message<byte[]> transform(Message<?> message) throws MessageTransformationException {
        GenericRecord avro = MessageUtils.retrievePayload(message, GenericRecord.class);
        // Both lookups sit outside the try, so a wrong payload type or a missing fingerprint
        // surfaces as the plain MessagingException from MessageUtils, not as a
        // MessageTransformationException.
        String schemaFingerprint = MessageUtils.retrieveHeader(message, Constants.AVRO_SCHEMA_FINGERPRINT, String.class);

        byte[] wireFormattedBinary = null;
        try {
        	logger.info("Serializing Avro to WireFormat Binary...");
            // A new encoder is built for each message, because the fingerprint can differ from one
            // message to the next.
            WireFormatEncoder<GenericRecord> kafkaWireFormatEncoder = new KafkaWireFormatEncoder<GenericRecord>(schemaFingerprint);
            wireFormattedBinary = kafkaWireFormatEncoder.toBytes(avro);
            logger.info("Avro to WireFormat Serialization Successful!!!");
        } catch (Exception e) {
            // The original exception is kept as the cause, so a failure handler reading getCause
            // can report the encoder's own error.
            throw new MessageTransformationException("Exception in AvroToKafkaWireFormatTransformer ", e);
        }
        return MessageBuilder.withPayload(wireFormattedBinary).copyHeaders(message.getHeaders()).build();
    }
}
