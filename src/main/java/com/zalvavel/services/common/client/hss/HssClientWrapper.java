/*
 * Sends HSS requests through an IHssClient and turns the replies into typed responses. Each send
 * method wraps the content and media type in request data, typed String or byte[], and issues a
 * GET or a POST. validateResponse then demands HTTP 200 and a body. The document path parses the
 * text and throws HssClientDataException when the parsed status is an error. The byte path records
 * an OK status, headers and request id, and reparses the status only when the content is XML.
 */
package com.zalvavel.services.common.client.hss;

import com.zalvavel.services.common.client.hss.request.HssRequest;
import com.zalvavel.services.common.client.hss.request.HssRequestData;
import com.zalvavel.services.common.client.hss.request.HssRequestInfo;
import com.zalvavel.services.common.client.hss.response.HssByteArrayResponse;
import com.zalvavel.services.common.client.hss.response.HssDocumentResponse;
import com.zalvavel.services.common.client.hss.response.HssDocumentResponseParser;
import com.zalvavel.services.common.client.hss.response.HssResponse;
import com.zalvavel.services.common.client.hss.response.HssResponseDescription;
import com.zalvavel.services.common.client.hss.response.HssResponseLevel;
import com.zalvavel.services.common.client.hss.response.HssResponseStatus;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class HssClientWrapper implements IHssClientWrapper {
    private static final Logger logger = LoggerFactory.getLogger(HssClientWrapper.class);

    private IHssClient hssClient;

    public HssClientWrapper(IHssClient hssClient) {
        this.hssClient = hssClient;
    }

    @Override
    public HssDocumentResponse sendWithDocumentResponse(HssRequestInfo requestInfo, Object content, MediaType mediaType,HttpMethod method) throws HssClientDataException {
        HssRequestData<String> requestData = createHssStringRequestData(content, mediaType);
        HssRequest<String> request = new HssRequest<String>(requestInfo, requestData);


        ResponseEntity<String> responseEntity;

        // Only GET goes through hssClient.get; any other method, including null, is sent as POST.
        if (method == HttpMethod.GET)
            responseEntity = hssClient.get(request);
        else
            responseEntity = hssClient.post(request);

        String response = responseEntity.getBody();

        // Validation runs before logging or parsing, so a non-200 status or an empty body throws
        // HssClientDataException and nothing is parsed.
        validateResponse(requestInfo,responseEntity,response);


        logger.info("Response: "+response);

        // The parsed response is stamped with the request id and then checked, so an error status
        // inside an HTTP 200 reply still throws.
        HssDocumentResponseParser responseParser = new HssDocumentResponseParser(response,requestInfo.getRequestId());

        HssDocumentResponse documentResponse = responseParser.getResponse();
        documentResponse.setRequestId(requestInfo.getRequestId());

        checkError(documentResponse, requestInfo);

        return responseParser.getResponse();
    }






    @Override
    public HssByteArrayResponse sendWithByteArrayResponse(HssRequestInfo requestInfo, Object content, MediaType mediaType, HttpMethod method) throws HssClientDataException {
        HssRequestData<byte[]> requestData = createHssByteArrayRequestData(content, mediaType);
        HssRequest<byte[]> request = new HssRequest<byte[]>(requestInfo, requestData);

        ResponseEntity<byte[]> responseEntity;

        if (method == HttpMethod.GET)
            responseEntity = hssClient.get(request);
        else
            responseEntity = hssClient.post(request);

        validateResponse(requestInfo,responseEntity,responseEntity.getBody());

        byte[] response = responseEntity.getBody();

        HssByteArrayResponse hssResponse = new HssByteArrayResponse(response);

        // updateResponseContainer fills in status, headers and request id. This path does not call
        // checkError, so an error status reaches the caller only through the returned status.
        updateResponseContainer(hssResponse, responseEntity.getHeaders(), requestInfo.getRequestId());

        return hssResponse;
    }

    /**
     * The response type tells the client to read the body as text; the byte[] variant below reads
     * raw bytes.
     */
    private HssRequestData<String> createHssStringRequestData(Object content, MediaType mediaType) {
        HssRequestData<String> requestData = new HssRequestData<String>();
        requestData.setResponseType(String.class);

        updateRequestData(content, mediaType, requestData);
        return requestData;
    }

    private HssRequestData<byte[]> createHssByteArrayRequestData(Object content, MediaType mediaType) {
        HssRequestData<byte[]> requestData = new HssRequestData<byte[]>();
        requestData.setResponseType(byte[].class);

        updateRequestData(content, mediaType, requestData);
        return requestData;

    }

    private void updateRequestData(Object content, MediaType mediaType, HssRequestData requestData) {
        requestData.setContent(content);
        requestData.setMediaType(mediaType);
    }

    /**
     * A null status or a non-error status returns quietly. On an error, the detailed message is
     * logged with the target, and the thrown message omits it. For example, path P, target T and
     * reason R log "P command failed. T replied with error. Reason: R" and throw "P command
     * failed. Reason: R".
     */
    private void checkError(HssResponse response, HssRequestInfo requestInfo) throws HssClientDataException {
        HssResponseStatus status = response.getStatus();
        if (status != null && status.isErrorStatus()) {
            String target = requestInfo.getTarget();
            HssResponseDescription description = status.getMostSevereDescription();
            String reason = description == null ? "" : description.getText();
            String command = requestInfo.getPath();
            String basicMsg = command + " command failed";
            String msg = generateErrorMessage(basicMsg + ".", reason, true, target);
            logger.error(msg);
            if(response instanceof HssDocumentResponse) {
                HssDocumentResponse documentResponse = (HssDocumentResponse) response;
                String content = documentResponse.getDocument().asXML();
                logger.info("Response for command: " + command + " for " + target + ":\n" + content);
            }
            msg = generateErrorMessage(basicMsg + ".", reason, false, target);
            // The code stays 0 when the status has no most severe description.
            int code = 0;
            if (description != null) {
                code = description.getCode();
            }
            throw new HssClientDataException(msg, code);
        }
    }

    private String generateErrorMessage(String errorMsg, String reason, boolean detailed,String target) {
        StringBuilder builder = new StringBuilder(512);
        builder.append(errorMsg);

        if (detailed) {
            builder.append(" ").append(target).append(" replied with error.");
        }

        // An empty or null reason adds nothing, so the message ends after "failed." or "replied
        // with error.".
        if (StringUtils.isNotEmpty(reason)) {
            builder.append(" Reason: ").append(reason);
        }

        return builder.toString();
    }

    private void validateResponse(HssRequestInfo requestInfo, ResponseEntity responseEntity, Object response) throws HssClientDataException {
        HttpStatus statusCode = responseEntity.getStatusCode();
        // Any status other than 200, including 201 or 204, is rejected, and the body is put into
        // the message as text.
        if (statusCode != HttpStatus.OK) {
            throw new HssClientDataException("Request " + requestInfo.getPath() + " failed with code " + statusCode + " and response " + response);
        }

        if (response == null) {
            throw new HssClientDataException("No content in response for request " + requestInfo.getPath());
        }
    }

    private void updateResponseContainer(HssByteArrayResponse hssResponse, HttpHeaders headers, Integer requestId) throws HssClientDataException {

        // The status defaults to OK, so content that is not XML, which carries no status, counts
        // as a success.
        HssResponseStatus status = new HssResponseStatus();
        status.setLevel(HssResponseLevel.OK);
        hssResponse.setStatus(status);
        hssResponse.setHeaders(headers);
        hssResponse.setRequestId(requestId);

        MediaType contentType = headers.getContentType();
        if (isXmlContent(contentType)) {
            byte[] content = hssResponse.getContent();
            HssDocumentResponseParser responseParser = new HssDocumentResponseParser(content,requestId);
            // The status parsed from the XML replaces the default, but nothing throws here even if
            // it is an error.
            status = responseParser.getResponse().getStatus();
            hssResponse.setStatus(status);
            // The bytes are decoded as UTF-8 only for the log line; the returned content stays as
            // bytes.
            String response = new String(content, StandardCharsets.UTF_8);
            logger.info("Response: "+response);
        }
    }


    /**
     * The type and subtype must match text/xml, and parameters are ignored. So
     * "text/xml;charset=UTF-8" counts, while "application/xml" and a missing header do not.
     */
    public boolean isXmlContent(MediaType contentType)
    {
        return contentType != null && MediaType.TEXT_XML.includes(contentType);
    }

}
