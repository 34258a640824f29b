/*
 * Parses eagerly. Each public constructor wraps its input in an InputSource, and the private one
 * reads it with SAXReader, then attaches the request id and the status taken from the root's
 * status child. A constructed parser therefore always holds a complete response, and unreadable
 * XML becomes HssClientDataException.
 */
package com.zalvavel.services.common.client.hss.response;

import com.zalvavel.services.common.client.hss.HssClientDataException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Parses an XML answer and its status, found as
 * &lt;response&gt;&lt;status level="ERROR"&gt;&lt;description code="17" level="ERROR"&gt;text&lt;/description&gt;&lt;/status&gt;...
 * An answer without a status is OK.
 */
public class HssDocumentResponseParser {
    private final HssDocumentResponse response;

    public HssDocumentResponseParser(String xml, Integer requestId) throws HssClientDataException {
        this(new InputSource(new StringReader(xml)), requestId);
    }

    /**
     * The parser works out the encoding of the bytes from the XML itself, while the String form is
     * already decoded text.
     */
    public HssDocumentResponseParser(byte[] xml, Integer requestId) throws HssClientDataException {
        this(new InputSource(new ByteArrayInputStream(xml)), requestId);
    }

    private HssDocumentResponseParser(InputSource xml, Integer requestId) throws HssClientDataException {
        try {
            response = new HssDocumentResponse(new SAXReader().read(xml));
        } catch (DocumentException e) {
            // The message names the request, as in "Invalid XML in response to request 42: ...",
            // and the code stays 0.
            throw new HssClientDataException("Invalid XML in response to request " + requestId + ": " + e.getMessage());
        }
        response.setRequestId(requestId);
        // element("status") takes only the first direct child of the root; a status nested deeper
        // is not seen.
        response.setStatus(parseStatus(response.getDocument().getRootElement().element("status")));
    }

    public HssDocumentResponse getResponse() {
        return response;
    }

    private static HssResponseStatus parseStatus(Element statusElement) {
        HssResponseStatus status = new HssResponseStatus();
        // OK is the starting value, so an answer without a status element has level OK and no
        // descriptions.
        status.setLevel(HssResponseLevel.OK);
        if (statusElement != null) {
            // The status level comes from its own attribute, not from its descriptions: a status
            // without a level that holds an ERROR description stays OK.
            status.setLevel(parseLevel(statusElement));
            for (Object child : statusElement.elements("description")) {
                Element description = (Element) child;
                // NumberUtils.toInt turns a missing or non-numeric code attribute into 0, and
                // getTextTrim trims the text and collapses inner whitespace.
                status.getDescriptions().add(new HssResponseDescription(NumberUtils.toInt(description.attributeValue("code")),
                        parseLevel(description), description.getTextTrim()));
            }
        }
        return status;
    }

    private static HssResponseLevel parseLevel(Element element) {
        String level = element.attributeValue("level");
        // The match ignores case, so "warning" gives WARNING. A missing attribute gives OK, and a
        // name outside the enum makes valueOf throw IllegalArgumentException.
        return level == null ? HssResponseLevel.OK : HssResponseLevel.valueOf(level.toUpperCase());
    }
}
