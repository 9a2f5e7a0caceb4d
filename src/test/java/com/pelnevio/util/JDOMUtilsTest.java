/*
 * Exercises the JDOM helpers against one SOAP envelope whose HL7 payload uses the same local names
 * both with and without a namespace. Each test reparses the message, so changes do not carry over
 * between tests. The fixtures are the envelope, its Body and the msg element inside it. The tests
 * cover parsing, writing and loading, getters and setters for text and attributes, creating
 * elements and attributes, and XPath lookup and removal.
 */
package com.pelnevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDOMUtilsTest {

    /**
     * The paired names id/hl7:id, code/hl7:code and only/hl7:only let the tests show which
     * namespace each lookup prefers.
     */
    private static final String MESSAGE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
            + "<soap:Header><wsa:To>urn:dest</wsa:To><wsa:Action>act</wsa:Action></soap:Header>"
            + "<soap:Body id=\"b1\"><hl7:msg xmlns:hl7=\"urn:hl7-org:v3\" code=\"7\" hl7:code=\"8\" hl7:only=\"9\">"
            + "<hl7:id>42</hl7:id><id>plain</id><only>10</only><hl7:empty/></hl7:msg></soap:Body></soap:Envelope>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Element envelope;
    private Element body;
    private Element msg;

    @Before
    public void parseMessage() {
        envelope = JDOMUtils.deserialise(MESSAGE).getRootElement();
        body = envelope.getChild("Body", JDOMUtils.SOAP_NS);
        msg = body.getChild("msg", JDOMUtils.HL7_V3);
    }

    @Test
    public void parsesWritesAndLoadsXml() throws Exception {
        final File file = folder.newFile("message.xml");
        Files.write(file.toPath(), JDOMUtils.serialise(envelope.getDocument()).getBytes());
        final Document loaded = JDOMUtils.loadFile(file);
        // The round trip through a file shows that the unqualified id attribute on Body survives
        // serialisation.
        assertEquals("b1", loaded.getRootElement().getChild("Body", JDOMUtils.SOAP_NS).getAttributeValue("id"));
    }

    @Test
    public void badXmlIsRefused() throws Exception {
        try {
            // Bad XML from a string is expected as an unchecked exception, while the same text
            // read from a file gives IOException.
            JDOMUtils.deserialise("<open>");
            fail("bad XML string accepted");
        } catch (RuntimeException expected) {
        }
        final File file = folder.newFile("bad.xml");
        Files.write(file.toPath(), "<open>".getBytes());
        try {
            JDOMUtils.loadFile(file);
            fail("bad XML file accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void readsAndChangesTextAndAttributes() {
        // The result is 42 from hl7:id rather than plain from the unqualified id, so element
        // lookup is expected to try the HL7 namespace first.
        assertEquals("42", JDOMUtils.getter(msg, "id"));
        assertEquals("b1", JDOMUtils.attributeGetter(body, "id"));
        JDOMUtils.setter(msg, "id", "43");
        // SOAP_NS is passed, yet the existing unqualified id is expected to become b2; on msg,
        // which has no flag, the namespace is used to create a new attribute.
        JDOMUtils.attributeSetter(body, "id", "b2", JDOMUtils.SOAP_NS);
        JDOMUtils.attributeSetter(msg, "flag", "y", JDOMUtils.HL7_V3);
        assertEquals("43", msg.getChildText("id", JDOMUtils.HL7_V3));
        assertEquals("b2", body.getAttributeValue("id"));
        assertEquals("y", msg.getAttributeValue("flag", JDOMUtils.HL7_V3));

        final Element to = JDOMUtils.createElement("To", "urn:x", JDOMUtils.WSA_NS);
        to.setAttribute(JDOMUtils.createAttribute("ref", "1", JDOMUtils.WSA_NS));
        // A prefixed element renders as <prefix:name/>, and one without a prefix shows its
        // namespace URI in braces in place of the prefix.
        assertEquals("<wsa:To/>", JDOMUtils.debugElementName(to));
        assertEquals("1", to.getAttributeValue("ref", JDOMUtils.WSA_NS));
        assertEquals("<{urn:x}:r/>", JDOMUtils.debugElementName(new Element("r", "urn:x")));
    }

    @Test
    public void gettersLookUpInOrderWithDefaults() {
        // The empty hl7:empty element gives an empty string, not the default; the default applies
        // only when no element matches or the parent is null.
        assertEquals("", JDOMUtils.getter(msg, "empty", "d"));
        // msg has no hl7:only child, so the lookup falls back to the unqualified only, which holds
        // 10.
        assertEquals("10", JDOMUtils.getter(msg, "only"));
        assertEquals("d", JDOMUtils.getter(msg, "none", "d"));
        assertEquals("d", JDOMUtils.getter(null, "id", "d"));
        // For attributes the order is reversed: the unqualified code (7) wins over hl7:code (8),
        // and hl7:only (9) is found as the fallback.
        assertEquals("7", JDOMUtils.attributeGetter(msg, "code"));
        assertEquals("9", JDOMUtils.attributeGetter(msg, "only"));
        assertEquals("d", JDOMUtils.attributeGetter(msg, "none", "d"));
    }

    @Test
    public void setterAddsRemovesAndWarnsOnNull() {
        JDOMUtils.setter(msg, "extension", "x");
        assertEquals("x", msg.getChildText("extension", JDOMUtils.HL7_V3));
        // Setting null removes the child; a second removal and a null parent are expected only not
        // to throw.
        JDOMUtils.setter(msg, "extension", null);
        assertNull(msg.getChild("extension", JDOMUtils.HL7_V3));
        JDOMUtils.setter(msg, "extension", null);
        JDOMUtils.setter(null, "id", "1");
        assertNull(msg.getChild("extension", JDOMUtils.HL7_V3));
    }

    @Test
    public void attributeSetterRemovesAndWarnsOnMissing() {
        // The first null removal takes away hl7:code and leaves the unqualified code; the second
        // removes that one too, so removal works through the namespaced attribute first.
        JDOMUtils.attributeSetter(msg, "code", null, null);
        assertNull(msg.getAttribute("code", JDOMUtils.HL7_V3));
        assertEquals("7", msg.getAttributeValue("code"));
        JDOMUtils.attributeSetter(msg, "code", null, null);
        assertNull(msg.getAttribute("code"));
        // Removing a missing attribute on elements with and without a namespace, and setting one
        // on a null element, are expected only not to throw.
        JDOMUtils.attributeSetter(msg, "missing", null, JDOMUtils.WSA_NS);
        JDOMUtils.attributeSetter(new Element("r"), "missing", null, JDOMUtils.WSA_NS);
        JDOMUtils.attributeSetter(new Element("r", "urn:x"), "missing", null, JDOMUtils.WSA_NS);
        JDOMUtils.attributeSetter(null, "missing", "1", JDOMUtils.WSA_NS);
    }

    @Test
    public void findsAndRemovesByXPath() {
        // The soap prefix resolves without being passed in, so it is expected to be bound already.
        assertEquals("42", JDOMUtils.xpathGetter(envelope, "soap:Body/hl7:msg/hl7:id", new Namespace[] {JDOMUtils.HL7_V3}).getText());
        // //wsa:* matches the To and Action headers, hence 2.
        assertEquals(2, JDOMUtils.xpathElementsGetter(envelope, "//wsa:*", JDOMUtils.WSA_NS).size());
        JDOMUtils.xpathRemover(envelope, "soap:Header/wsa:To");
        // xpathRemover removes attributes as well as elements.
        JDOMUtils.xpathRemover(envelope, "soap:Body/@id");
        assertNull(envelope.getChild("Header", JDOMUtils.SOAP_NS).getChild("To", JDOMUtils.WSA_NS));
        assertNull(body.getAttribute("id"));
    }

    @Test
    public void xpathGetterGivesNullOnNonElementAndBadXPath() {
        // A path that selects an attribute, and a malformed path, both give null rather than an
        // exception.
        assertNull(JDOMUtils.xpathGetter(envelope, "soap:Body/@id"));
        assertNull(JDOMUtils.xpathGetter(envelope, "soap:Body["));
        assertNull(JDOMUtils.xpathElementsGetter(envelope, "soap:Body[", JDOMUtils.WSA_NS));
    }
}
