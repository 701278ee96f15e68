/*
 * Derives a dotted topic name from the schema header and the record's service fields.
 */
package com.salesforce.mandm.funnel.support;

import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.message.MessageUtils;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.springframework.integration.Message;

public class TopicHeaderEnricher {

    private static final String DELIMITER = ".";

    /**
     * For example, namespace "a.b", name "Metric", service "web" and subservice "api" give
     * "a.b.Metric.web.api". Without a subservice the result is "a.b.Metric.web".
     */
    public String createTopic(Message<GenericRecord> message) {
        StringBuilder topicBuilder = new StringBuilder();
        Schema avroSchema = MessageUtils.retrieveHeader(message, Constants.AVRO_SCHEMA,
                Schema.class);
        GenericRecord avro = MessageUtils.retrievePayload(message, GenericRecord.class);
        // String.valueOf turns a missing service into the text "null" instead of throwing.
        String service = String.valueOf(avro.get("service"));
        Object subservice = avro.get("subservice");
        topicBuilder.append(avroSchema.getNamespace())
                    .append(DELIMITER)
                    .append(avroSchema.getName())
                    .append(DELIMITER)
                    .append(service);
        if (subservice != null) {
            topicBuilder.append(DELIMITER)
                        .append(subservice);
        }
        return topicBuilder.toString();
    }
}
