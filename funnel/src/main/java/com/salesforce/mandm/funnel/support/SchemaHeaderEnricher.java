package com.salesforce.mandm.funnel.support;

import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.message.MessageUtils;

import org.apache.avro.Schema;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.Message;

public class SchemaHeaderEnricher {
    @Autowired
    private AvroSchemaFactory avroSchemaFactory;

    /**
     * Resolves the Avro schema from the "avroSchemaFingerprint" header; a missing header fails
     * with a MessagingException before the factory is called.
     */
    public Schema getAvroSchema(Message<?> message) {
        final String schemaFingerprint = MessageUtils.retrieveHeader(message,
                Constants.AVRO_SCHEMA_FINGERPRINT, String.class);

        return avroSchemaFactory.getSchemaFromFingerprint(schemaFingerprint);
    }
}
