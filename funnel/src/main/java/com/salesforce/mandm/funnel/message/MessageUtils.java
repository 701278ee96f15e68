/*
 * Typed accessors for message headers and payloads, used by the filter, the transformers and the
 * result processor; each returns the value cast to the requested class, or throws
 * MessagingException when the value is absent or of another type.
 */
package com.salesforce.mandm.funnel.message;

import org.springframework.integration.Message;
import org.springframework.integration.MessagingException;

public class MessageUtils {

    public static <T> T retrieveHeader(Message<?> message, String headerKey, Class<T> headerType) {
        Object headerValue = message.getHeaders().get(headerKey);

        if (headerValue == null) {
            throw new MessagingException("Value of '" + headerKey + "' not set in Message header");
        }

        if (headerType.isInstance(headerValue)) {
            return headerType.cast(headerValue);
        }

        throw new MessagingException("Message with header value type [ " + headerValue.getClass() + " ] doesn't match expected header value type [ "
                + headerType + " ]");
    }

    public static <T> T retrievePayload(Message<?> message, Class<T> payloadType) {
        Object payload = message.getPayload();

        // isInstance also accepts subclasses, so asking for Object.class accepts any payload.
        if (payloadType.isInstance(payload)) {
            return payloadType.cast(payload);
        }

        throw new MessagingException("Message with payload type [ " + payload.getClass() + " ] doesn't match expected payload type [ " + payloadType + " ]");
    }

}
