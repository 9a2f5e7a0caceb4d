/*
 * Static helpers for building, reading, editing and (de)serialising JDOM trees. Child and
 * attribute lookups fall back between the parent's namespace and no namespace, and the setters
 * update, remove or add a node depending on whether the node already exists and whether the new
 * content is null. XPath helpers compile the expression on each call and register the context
 * element's namespace so its prefix resolves; on failure they log and return null. Parsing uses a
 * SAXBuilder with external entities and external DTD loading turned off. The debug-name helpers
 * format node names for the log messages.
 */
package com.pelnevio.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

public class JDOMUtils {

    /**
     * Only passed to Logger as the source object, since every method here is static.
     */
    private static final JDOMUtils LOG_INSTANCE = new JDOMUtils();
    
    
    public static final Namespace WSA_NS = Namespace.getNamespace("wsa", "http://www.w3.org/2005/08/addressing");
    public static final Namespace HL7_V3 = Namespace.getNamespace("hl7", "urn:hl7-org:v3");
    public static final Namespace SOAP_NS = Namespace.getNamespace("soap","http://schemas.xmlsoap.org/soap/envelope/");
    
    /**
     * Returns null, not an element in no namespace, when either the name or the namespace is null.
     */
    public static final Element createElement(final String name, final Namespace ns) {
        if (name != null && ns != null) return new Element(name, ns);
        else return null;
    }
    
    
    /**
     * Propagates the null from the two-argument form, so a null name or namespace yields null.
     */
    public static final Element createElement(final String name, final String content, final Namespace ns) {
        Element element = createElement(name, ns);
        if (element != null) element.addContent(content);
        return element;
    }

    /**
     * Same null rule as createElement; the value itself may be null.
     */
    public static final Attribute createAttribute(final String name, final String value, final Namespace ns) {
        if (name != null && ns != null) return new Attribute(name, value, ns);
        else return null;
    }
    
    /**
     * The child is looked up only in the parent's namespace. Existing child plus content sets its
     * text, existing child with null content removes it, no child plus content adds one in the
     * parent's namespace, and no child with null content only logs a warning.
     */
    public static final void setter(Element parent, String childElementName, String content) {
        if (parent != null) {
            if (parent.getChild(childElementName, parent.getNamespace()) != null) {
                if (content != null) parent.getChild(childElementName, parent.getNamespace()).setText(content);
                else parent.removeChild(childElementName, parent.getNamespace());
                
            } else {
                // The element built inside the warning exists only to format its name.
                if (content != null ) parent.addContent(createElement(childElementName, content, parent.getNamespace()));
                else Logger.warn(LOG_INSTANCE, "Failed to set new child element " + debugElementName(createElement(childElementName, parent.getNamespace())) + " on parent element " + debugElementName(parent) + " as the content was null");
                
            }
        } else {
            Logger.warn(LOG_INSTANCE, "Trying to set element content on a parent object that was null");
        }
        
    }
    
    /**
     * Looks for the attribute first in the parent's namespace, then in no namespace. A match is
     * updated or, on a null value, removed. Otherwise a new attribute is created in the given ns,
     * which may differ from the parent's namespace.
     */
    public static final void attributeSetter(final Element parent, final String attributeName, final String value, final Namespace ns) {
        if (parent != null) {
            if (parent.getAttribute(attributeName, parent.getNamespace()) != null) {
                if (value != null) parent.getAttribute(attributeName, parent.getNamespace()).setValue(value);
                else parent.removeAttribute(attributeName, parent.getNamespace());
            } else if (parent.getAttribute(attributeName) != null) {
                if (value != null) parent.getAttribute(attributeName).setValue(value);
                else parent.removeAttribute(attributeName);
            } else {
                if (value != null) {
                    parent.setAttribute(createAttribute(attributeName, value, ns));
                } else Logger.warn(LOG_INSTANCE, "Failed to set attribute " + debugAttributeName(createAttribute(attributeName, "", ns)) + " on parent element " + debugElementName(parent) + " as the value was null");
            }
        } else {
            Logger.warn(LOG_INSTANCE, "Trying to set element attribute on a parent object that was null");
        }
    }
    

    /**
     * Returns the first node the expression selects, but only if it is an element. An attribute or
     * text match, or no match, logs a warning and returns null, and a bad expression logs an error
     * and returns null.
     */
    public static final Element xpathGetter(final Element context, final String xpath, final Namespace[] namespaces) {
        if (context == null || xpath == null) return null;
        
        try {
            XPath xPathEpression = XPath.newInstance(xpath);
            // Registering the context's own namespace lets expressions use its prefix, e.g.
            // "hl7:id" under an hl7 element, without passing it in namespaces.
            xPathEpression.addNamespace(context.getNamespace());
            if (namespaces != null) {
                for (int i = 0; i < namespaces.length; i++ ) {
                    xPathEpression.addNamespace(namespaces[i]);
                }
            }
            Object node = xPathEpression.selectSingleNode(context);
            if (node instanceof Element) return (Element) node;
            else {
                Logger.warn(LOG_INSTANCE, "Could not get element from context node " + debugElementName(context) + " using XPath: " + xpath);
                return null;
            }
        } catch (JDOMException jde) {
            Logger.error(LOG_INSTANCE, "Could not get element from context node " + debugElementName(context) + " using XPath: " + xpath, jde);
            return null;
        }
    }
    
    public static final Element xpathGetter(final Element context, final String xpath) {
       return xpathGetter(context, xpath, null);
    }
    
    /**
     * Unlike xpathGetter, only the given ns is registered and the selected nodes are returned as
     * they come, not filtered to elements.
     */
    public static final List<Element> xpathElementsGetter(final Element context, final String xpath, final Namespace ns) {
        if (context == null || xpath == null) return null;
        
        try {
            XPath xPathEpression = XPath.newInstance(xpath);
            xPathEpression.addNamespace(ns);
            return xPathEpression.selectNodes(context);
        } catch (JDOMException jde) {
            Logger.error(LOG_INSTANCE, "Could not get content from context node " + debugElementName(context) + " using XPath: " + xpath, jde);
            return null;
        }
    }
    
    public static final void xpathRemover(final Element context, final String xpath) {
        if (context == null || xpath == null) {
            Logger.warn(LOG_INSTANCE, "Could not remove item from context as either the context or xpath was null");
        } else {
           try {
               XPath xPathEpression = XPath.newInstance(xpath);
               xPathEpression.addNamespace(context.getNamespace());
               // Only the first match is removed, an element or an attribute, from its own parent.
               Object node = xPathEpression.selectSingleNode(context);
               // Element and Attribute are each detached from their own parent; any other node
               // type is left in place.
               if (node != null) {
                   if (node instanceof Element) ((Element) node).detach();
                   if (node instanceof Attribute) ((Attribute) node).detach();
               } else {
                   Logger.debug(LOG_INSTANCE, "Could not remove item from " + debugElementName(context) + " using Xpath: " + xpath + "; no items were selected");
               }
           } catch (final JDOMException jde) {
               // Errors are logged and swallowed, so callers get no signal that nothing was
               // removed.
               Logger.error(LOG_INSTANCE, "Could not remove item from " + debugElementName(context) + " using Xpath: " + xpath + "; error was " + jde.getLocalizedMessage());
           }
        }
    }
    
    
    /**
     * Tries the unqualified attribute before the one in the parent's namespace, then falls back to
     * defaultString.
     */
    public static final String attributeGetter(Element parent, String childAttributeName, String defaultString) {
        String value = null;
        if (parent != null) {
            value = parent.getAttributeValue(childAttributeName);
            if (value == null) value = parent.getAttributeValue(childAttributeName, parent.getNamespace());
        } 
        return value != null ? value : defaultString;
    }
    
    /**
     * Opposite order to attributeGetter: the child in the parent's namespace first, then one in no
     * namespace. A child that exists but is empty gives "" rather than defaultString.
     */
    public static final String getter(Element parent, String childElementName, String defaultString) {
        String value = null;
        if (parent != null) {
            value = parent.getChildText(childElementName, parent.getNamespace());
            if (value == null) value = parent.getChildText(childElementName);
        } 
        return value != null ? value : defaultString;
    }
    
    public static final String attributeGetter(Element parent, String childAttributeName) {
        return attributeGetter(parent, childAttributeName, null);
    }
    
    public static final String getter(Element parent, String childElementName) {
        return getter(parent, childElementName, null);
    }
    
    
    /**
     * A null string gives null, while any parse failure is logged and rethrown as an unchecked
     * RuntimeException.
     */
    public static final Document deserialise(final String xmlRepresentation) {
        if (xmlRepresentation != null) {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
            return builder.build(new StringReader(xmlRepresentation));
            } catch (Throwable t) {
                Logger.error(LOG_INSTANCE, "Could not parse XML" + t.getLocalizedMessage());
                throw new RuntimeException("Could not parse XML", t);
            }
            
        } else {    
            return null;
        }
    }
    
    /**
     * Pretty-prints with indentation. An IOException is only logged, and whatever text reached the
     * writer is still returned.
     */
    public static final String serialise(final Document document) {
        if (document != null) {
            StringWriter writer = new StringWriter();
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            try {
                outputter.output(document, writer);
            } catch (IOException e) {
                Logger.error(LOG_INSTANCE, "Could not serilaise xml", e);
            }
            writer.flush();
            return writer.toString();
        } else {
            Logger.warn(LOG_INSTANCE, "Provided JDom document object was null - cannot serialise to a String");
            return null;
        }
    }
    
    /**
     * Parse errors surface as IOException carrying the file path and parser message; a null file
     * gives null.
     */
    public static final Document loadFile(File file) throws IOException {
        if (file != null) {
            SAXBuilder sb = new SAXBuilder();
            // Do not resolve external entities or DTDs
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
                return sb.build(file);
            } catch (JDOMException e) {
                throw new IOException("Could not load file: " + file.getAbsolutePath() + " - " + e.getLocalizedMessage());
            }
            
        } else {
            return null;
        }
    }
    
    /**
     * Prefers the prefix, then the namespace URI, then the bare name: an element "id" in prefix
     * hl7 gives "<hl7:id/>", in URI urn:x with no prefix "<{urn:x}:id/>", otherwise "<id/>", and
     * null gives an empty string.
     */
    public static final String debugElementName(final Element element) {
        if (element != null) {
            if (element.getNamespacePrefix() != null && element.getNamespacePrefix().trim().length() > 0) {
               return "<"  + element.getNamespacePrefix()+ ":" +element.getName() + "/>";
            } else if (element.getNamespaceURI() != null && element.getNamespaceURI().trim().length() > 0) {
                return "<{" + element.getNamespaceURI() + "}:" +element.getName() + "/>";
            } else {
                return "<"  +element.getName() + "/>";

            }
        } else {
            return "";
        }
    }
    
    /**
     * Same order as debugElementName but with a leading space and no angle brackets: prefix wsa
     * and name "to" give " wsa:to".
     */
    private static final String debugAttributeName(final Attribute attribute) {
        if (attribute != null) {
            if (attribute.getNamespacePrefix() != null && attribute.getNamespacePrefix().trim().length() > 0) {
               return " "  + attribute.getNamespacePrefix()+ ":" +attribute.getName();
            } else if (attribute.getNamespaceURI() != null && attribute.getNamespaceURI().trim().length() > 0) {
                return " {" + attribute.getNamespaceURI() + "}:" +attribute.getName();
            } else {
                return " "  +attribute.getName();
            }
        } else {
            return "";
        }
    }
    
}
