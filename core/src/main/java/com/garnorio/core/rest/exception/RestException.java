/*
 * Wraps a failed REST call as an exception that carries the HTTP status and the decoded error
 * body. valueOf turns a Spring HttpStatusCodeException into one by parsing its response body as
 * RestErrorData, and the constructors build the parent's message from that data's code and
 * message.
 */
package com.garnorio.core.rest.exception;

import com.garnorio.core.exception.GarnoRioException;
import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.message.MessageValue;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * <p>
 * Rest Exception to catch any exceptions thrown from service's REST API.
 * </p>
 *
 */

public class RestException extends GarnoRioException {

    private final HttpStatus httpStatus;

    private final RestErrorData restErrorData;

    /**
     * @param httpStatus
     * @param restErrorData
     */
    public RestException(final HttpStatus httpStatus, final RestErrorData restErrorData) {
        this(httpStatus, restErrorData, null);
    }

    /**
     * @param httpStatus
     * @param restErrorData
     * @param cause
     */
    public RestException(final HttpStatus httpStatus, final RestErrorData restErrorData, final Throwable cause) {
        // A null restErrorData fails here, because its code and message are read to form the
        // parent's message value before any field is set.
        super(MessageValue.valueOf(restErrorData.getErrorCode(), restErrorData.getErrorMessage()), cause);
        this.httpStatus = httpStatus;
        this.restErrorData = restErrorData;
    }

    public static RestException valueOf(final HttpStatusCodeException e) {
        final HttpStatus httpStatus = e.getStatusCode();
        final RestErrorData error = JsonUtil.readValue(e.getResponseBodyAsString(), RestErrorData.class);
        // The original HTTP exception stays attached as the cause.
        final RestException result = new RestException(httpStatus, error, e);
        // Copying the stack trace makes the new exception point at where the HTTP call failed
        // rather than at this factory.
        result.setStackTrace(e.getStackTrace());
        return result;
    }

    /**
     * @return the httpStatus
     */
    public HttpStatus getHttpStatus() {
        return this.httpStatus;
    }

    /**
     * @return the restErrorData
     */
    public RestErrorData getRestErrorData() {
        return this.restErrorData;
    }

    /* (non-Javadoc)
     *
     * @see java.lang.Throwable#toString() */
    @Override
    public String toString() {
        return "RestException [httpStatus=" + this.httpStatus + ", getErrorCode()=" + getErrorCode() + ", getMessage()=" + getMessage() + "]";
    }

}
