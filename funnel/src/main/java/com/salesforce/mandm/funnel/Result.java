/*
 * Immutable outcome handed back to REST callers: a success flag plus either a JSON payload or a
 * failure reason. Instances come only from the static factories, so a success always has a null
 * failure reason and a failure always has a null payload.
 */
package com.salesforce.mandm.funnel;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class Result {

    private final boolean isSuccess;
    private final String failureReason;
    private final JsonNode payload;

    private Result(boolean isSuccess, String failureReason, JsonNode payload) {
        this.isSuccess = isSuccess;
        this.failureReason = failureReason;
        this.payload = payload;
    }


    public static Result buildSuccess(JsonNode payload) {
        return new Result(true, null, payload);
    }
    
    /**
     * Default success used when the caller does not wait for processing: the payload is the JSON
     * object {"RESULT":"SUCCESS"}, built with a fresh ObjectMapper on each call.
     */
    public static Result buildSuccess() {
    		 ObjectMapper mapper = new ObjectMapper();
    		 ObjectNode payload = mapper.createObjectNode();
    		 payload.put(Constants.RESULT, Constants.SUCCESS);
        return new Result(true, null, payload);
    }
    
    public static Result buildFailure(String failureReason) {
        return new Result(false, failureReason, null);
    }


    public boolean isSuccess() {
        return isSuccess;
    }


    public String getFailureReason() {
        return failureReason;
    }


    public JsonNode getPayload() {
        return payload;
    }


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Result [isSuccess=");
		builder.append(isSuccess);
		builder.append(", failureReason=");
		builder.append(failureReason);
		builder.append(", payload=");
		builder.append(payload);
		builder.append("]");
		return builder.toString();
	}

    
    
}
