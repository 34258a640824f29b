/*
 * Drives HssClientWrapper against a fake IHssClient that returns one fixed ResponseEntity for
 * every GET or POST, so each case sets only the status, body and content type. Document answers
 * are parsed as XML, and their status is read from the body. An ERROR status, a 204 status, a null
 * body or broken XML makes them throw HssClientDataException. Byte array answers hand back binary
 * bodies as they are, and when the body is XML they report its status instead of throwing.
 */
package com.zalvavel.services.common.client.hss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvavel.services.common.client.hss.request.HssRequest;
import com.zalvavel.services.common.client.hss.request.HssRequestInfo;
import com.zalvavel.services.common.client.hss.response.HssByteArrayResponse;
import com.zalvavel.services.common.client.hss.response.HssDocumentResponse;
import com.zalvavel.services.common.client.hss.response.HssResponseLevel;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class HssClientWrapperTest {
    /**
     * The 7 comes back as the response's request id, and the path opens the failure message
     * asserted below.
     */
    private static final HssRequestInfo REQUEST = new HssRequestInfo(7, "device-1", "/screen/capture");
    /**
     * The status holds two descriptions: a WARNING with code 3 and an ERROR with code 17. The
     * failure test shows that the exception takes code 17 and its text, not the first description.
     */
    private static final String ERROR = "<response><status level=\"ERROR\"><description code=\"3\" level=\"WARNING\">Slow</description>"
            + "<description code=\"17\" level=\"ERROR\">Device not connected</description></status></response>";

    @Test
    public void sendsRequestsAndReadsDocumentAndByteArrayAnswers() throws Exception {
        HssDocumentResponse document = wrapper(HttpStatus.OK, "<response><screen>on</screen></response>", null)
                .sendWithDocumentResponse(REQUEST, "<capture/>", MediaType.TEXT_XML, HttpMethod.POST);
        assertEquals("on", document.getDocument().getRootElement().elementText("screen"));
        assertEquals(HssResponseLevel.OK, document.getStatus().getLevel());
        assertEquals(Integer.valueOf(7), document.getRequestId());

        byte[] image = {1, 2, 3};
        // A PNG body carries no XML status, yet the level still reads OK.
        HssByteArrayResponse bytes = wrapper(HttpStatus.OK, image, MediaType.IMAGE_PNG).sendWithByteArrayResponse(REQUEST, null, null, HttpMethod.GET);
        assertArrayEquals(image, bytes.getContent());
        assertEquals(HssResponseLevel.OK, bytes.getStatus().getLevel());

        // The same ERROR document, sent as bytes with text/xml, is only reported as level ERROR;
        // the byte array path does not throw for it.
        HssByteArrayResponse xml = wrapper(HttpStatus.OK, ERROR.getBytes(StandardCharsets.UTF_8), MediaType.TEXT_XML)
                .sendWithByteArrayResponse(REQUEST, null, null, HttpMethod.GET);
        assertEquals(HssResponseLevel.ERROR, xml.getStatus().getLevel());
    }

    @Test
    public void failsOnErrorStatusBadStatusCodeEmptyBodyAndBadXml() {
        // The ERROR document is given here as a String with no content type, on the document path.
        HssClientDataException error = sendFails(wrapper(HttpStatus.OK, ERROR, null));
        assertEquals(17, error.getCode());
        // Traced: the path /screen/capture, then " command failed. Reason: ", then the ERROR
        // description's text.
        assertEquals("/screen/capture command failed. Reason: Device not connected", error.getMessage());
        // A 204 fails even though its body is a well-formed document.
        sendFails(wrapper(HttpStatus.NO_CONTENT, "<response/>", null));
        sendFails(wrapper(HttpStatus.OK, null, null));
        // An unclosed root element does not parse.
        sendFails(wrapper(HttpStatus.OK, "<response>", null));
    }

    private static HssClientDataException sendFails(IHssClientWrapper wrapper) {
        try {
            wrapper.sendWithDocumentResponse(REQUEST, null, null, HttpMethod.GET);
        } catch (HssClientDataException e) {
            return e;
        }
        // fail throws an AssertionError, so the null below is never returned; it is there only
        // because the compiler needs a return.
        fail("no HssClientDataException");
        return null;
    }

    /** A wrapper over a client that gives every request the same answer. */
    private static HssClientWrapper wrapper(HttpStatus status, Object body, MediaType contentType) {
        HttpHeaders headers = new HttpHeaders();
        if (contentType != null) {
            headers.setContentType(contentType);
        }
        // The same entity answers every call, whatever T the wrapper asks for. Generics are
        // erased, so the unchecked casts below hand back the Object-typed body unchanged.
        ResponseEntity<Object> answer = new ResponseEntity<>(body, headers, status);
        return new HssClientWrapper(new IHssClient() {
            @SuppressWarnings("unchecked")
            public <T> ResponseEntity<T> get(HssRequest<T> request) {
                return (ResponseEntity<T>) answer;
            }

            @SuppressWarnings("unchecked")
            public <T> ResponseEntity<T> post(HssRequest<T> request) {
                return (ResponseEntity<T>) answer;
            }
        });
    }
}
