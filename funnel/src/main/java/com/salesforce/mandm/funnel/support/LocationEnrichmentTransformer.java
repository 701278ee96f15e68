/*
 * Fills missing location tags on each Avro record from values parsed once from the local hostname.
 * The static block reads the hostname, matches it against a pattern and stores the device, pod,
 * datacenter and superpod as constants. If the hostname lookup throws, the class fails to load.
 * transform adds only the tags whose value is absent and rebuilds the message with the original
 * headers.
 */
package com.salesforce.mandm.funnel.support;

import com.salesforce.mandm.funnel.message.MessageUtils;
import com.salesforce.mandm.funnel.util.NetworkUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;
import org.springframework.integration.Message;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.integration.transformer.Transformer;

public class LocationEnrichmentTransformer implements Transformer {
    private static final Logger logger = Logger.getLogger(LocationEnrichmentTransformer.class);

    /**
     * For example, "cs12-web3-45-xyz7" gives pod "cs12", datacenter "xyz" and superpod "7". The
     * trailing digits are optional, so without them the superpod is null.
     */
    private static final String HOSTNAME_REGEX = "(\\w+)-[a-zA-Z]+\\d+-\\d+-([a-zA-Z]{3})(\\d+)?.*";

    private static final String DEVICE;
    private static final String POD;
    private static final String DATACENTER;
    private static final String SUPERPOD;

    static {
        String hostname = null;
        String pod = null;
        String datacenter = null;
        String superpod = null;

        try {
            hostname = NetworkUtil.getLocalHostname();
            Matcher matcher = Pattern.compile(HOSTNAME_REGEX).matcher(hostname);
            // On a non-matching hostname, pod, datacenter and superpod stay null, and only the
            // device tag can be filled.
            if (matcher.matches()) {
                pod = matcher.group(1);
                datacenter = matcher.group(2);
                superpod = matcher.group(3);
            }
        } catch (Exception e) {
            logger.error("Exception in getting localhost name", e);
            // Turning the failure into an initializer error stops the class from loading.
            throw new ExceptionInInitializerError("Exception in getting localhost name");
        }

        DEVICE = hostname;
        POD = pod;
        DATACENTER = datacenter;
        SUPERPOD = superpod;
    }

    public Message<GenericRecord> transform(Message<?> message) {
        GenericRecord payload = MessageUtils.retrievePayload(message, GenericRecord.class);

        // The record's "tags" field must hold a mutable map, or the calls below throw.
        @SuppressWarnings("unchecked")
        Map<String, String> tags = (Map<String, String>) payload.get("tags");

        // An existing non-null tag is kept as it is, and a null constant is never written.
        if (tags.get("datacenter") == null && DATACENTER != null) {
            tags.put("datacenter", DATACENTER);
        }
        if (tags.get("superpod") == null && SUPERPOD != null) {
            tags.put("superpod", SUPERPOD);
        }
        if (tags.get("pod") == null && POD != null) {
            tags.put("pod", POD);
        }
        if (tags.get("device") == null && DEVICE != null) {
            tags.put("device", DEVICE);
        }
        // update the tags in the payload
        payload.put("tags", tags);
        logger.info("Enrichment completed");
        // The original headers are copied so that later steps still see them.
        return MessageBuilder.withPayload(payload).copyHeaders(message.getHeaders()).build();
    }
}
