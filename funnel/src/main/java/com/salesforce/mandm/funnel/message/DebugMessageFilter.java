/*
 * Message selector that passes only messages whose debug header is true; a missing or non-Boolean
 * debug header makes MessageUtils throw instead.
 */
package com.salesforce.mandm.funnel.message;

import com.salesforce.mandm.funnel.Constants;

import org.springframework.integration.Message;
import org.springframework.integration.core.MessageSelector;

public class DebugMessageFilter implements MessageSelector {

    @Override
    public boolean accept(Message<?> message) {
        return MessageUtils.retrieveHeader(message, Constants.DEBUG, Boolean.class);
    }

}
