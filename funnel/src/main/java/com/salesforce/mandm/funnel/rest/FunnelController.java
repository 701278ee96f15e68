/*
 * REST front end of the funnel. POST /publish hands the JSON body, schema fingerprint and debug
 * flag to FunnelGateway. Only in debug mode does it block on the returned future and report the
 * real outcome; otherwise it answers 200 at once with a fixed success payload. The two GET
 * endpoints expose schema fingerprints from AvroSchemaFactory. Every response is rendered through
 * the shared JSON view, under the data key on success and the error key on failure.
 */
package com.salesforce.mandm.funnel.rest;

import com.salesforce.mandm.avro.AvroSchemaFactory;
import com.salesforce.mandm.funnel.Constants;
import com.salesforce.mandm.funnel.Result;
import com.salesforce.mandm.funnel.message.FunnelGateway;

import java.util.concurrent.Future;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

@Controller
public class FunnelController {

    @Autowired
    private View jsonView;

    @Autowired
    private FunnelGateway funnelGateway;

    @Autowired
    private AvroSchemaFactory schemaFactory;

    private static final Logger logger = Logger.getLogger(FunnelController.class);

    @RequestMapping(value = "/publish", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    public ModelAndView publish(@RequestBody JsonNode message, @RequestParam(Constants.AVRO_SCHEMA_FINGERPRINT) String avroSchemaFingerprint,
            @RequestParam(value = Constants.DEBUG, required = false) boolean debug, HttpServletResponse httpResponse, WebRequest webRequest) {
        logger.debug("Debug parameter is passed as " + debug);
        Future<Result> futureResult = funnelGateway.publish(message, avroSchemaFingerprint, debug);
        Result result = null;
        // Debug requests wait for the whole flow to finish, so the client sees either the produced
        // payload or the failure reason with status 400.
        if (debug) {
            logger.info("Debug turned on, waiting for response ");
            try {
                result = futureResult.get();
                if (!result.isSuccess()) {
                    String errorMessage = result.getFailureReason();
                    httpResponse.setStatus(HttpStatus.BAD_REQUEST.value());
                    return createErrorResponse(errorMessage);
                }
                else {
                	logger.info("Processing SUCCESS");
                	httpResponse.setStatus(HttpStatus.OK.value());
                }
            }
            catch (Exception e) {
                String errorMessage = "Exception in publishing " + e.getMessage();
                httpResponse.setStatus(HttpStatus.BAD_REQUEST.value());
                return createErrorResponse(errorMessage);
            }
        }
        else {
        	// Non-debug requests never look at the future, so a later processing failure is not
        	// reported to this caller.
        	httpResponse.setStatus(HttpStatus.OK.value());
        	result = Result.buildSuccess();
        }

        return new ModelAndView(jsonView, Constants.DATA_FIELD, result.getPayload());
    }

    @RequestMapping(value = "/getAvroSchemaFingerprints", method = RequestMethod.GET)
    public ModelAndView getAvroSchemaFingerprints(HttpServletResponse httpResponse) {
        httpResponse.setStatus(HttpStatus.OK.value());
        return new ModelAndView(jsonView, Constants.DATA_FIELD, schemaFactory.getSchemaFingerprints());
    }

    /**
     * The .+ pattern keeps dots in the schema name, which would otherwise be taken as a file
     * extension and cut off.
     */
    @RequestMapping(value = "/getAvroSchemaFingerprint/{schemaName:.+}", method = RequestMethod.GET)
    public ModelAndView getAvroSchemaFingerprint(@PathVariable("schemaName") String schemaName, HttpServletResponse httpResponse) {
        httpResponse.setStatus(HttpStatus.OK.value());
        return new ModelAndView(jsonView, Constants.DATA_FIELD, schemaFactory.getFingerprintFromSchemaName(schemaName));
    }

    /**
     * Any exception raised while handling a request in this controller is returned as a 400, with
     * the exception message under the error key.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ModelAndView handleException(HttpServletResponse httpResponse, Exception exception) {
        return createErrorResponse(exception.getMessage());
    }

    /**
     * Logs the message at error level and puts it in the error field of the JSON view; callers set
     * the HTTP status themselves.
     */
    private ModelAndView createErrorResponse(String errorMessage) {
        logger.error(errorMessage);
        return new ModelAndView(jsonView, Constants.ERROR_FIELD, errorMessage);
    }

}
