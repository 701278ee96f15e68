/*
 * Transformer that turns any payload into an Avro GenericRecord by passing it, together with the
 * schema from the avroSchema header, to AvroUtils. It then rebuilds the message with all the
 * original headers copied, so later steps still see the schema and fingerprint.
 */
package com.salesforce.mandm.funnel.support;

import com.salesforce.mandm.avro.util.AvroUtils;
import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.message.MessageUtils;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.springframework.integration.Message;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.transformer.Transformer;

public class AvroToGenericRecordConvertorTransformer implements Transformer {

    @SuppressWarnings("unchecked")
    public Message<GenericRecord> transform(Message<?> message) {
        Schema schema = MessageUtils.retrieveHeader(message, Constants.AVRO_SCHEMA, Schema.class);
        Object avro = MessageUtils.retrievePayload(message, Object.class);
        GenericRecord payload = AvroUtils.convertAvroToGenericRecord(avro, schema);

        return MessageBuilder.withPayload(payload).copyHeaders(message.getHeaders()).build();
    }
}
