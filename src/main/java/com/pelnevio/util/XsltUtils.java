/*
 * Runs XSLT transforms with Saxon's TransformerFactory and writes JDOM documents as pretty-printed
 * XML. The string-based transform resolves its stylesheet through getXsl, which searches the
 * working directory, the system classpath, then the name as given. The JDOM-based transforms pass
 * the stylesheet string straight to StreamSource as a system ID. Both paths build a fresh
 * Transformer through initTransformer, which sets any stylesheet parameters before the transform
 * runs.
 */
package com.pelnevio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

public class XsltUtils {

    /**
     * Only passed as the caller argument to Logger calls.
     */
    private static final XsltUtils _instance = new XsltUtils();

    // create the TransformerFactory. Use Saxon's version.
    private static final TransformerFactory TRANS_FACTORY = new TransformerFactoryImpl();

    // prevent instantiation
    private XsltUtils() {
    }

    public static Document transform(final Document in,
                                     final String stylesheet) throws JDOMException {
        // A null parameter map means no stylesheet parameters are set.
        return transform(in, stylesheet, null);
    }

    public static final String transform(final String sourceXMLString, final String stylesheet,
                                         final Map<String, String> params) throws TransformerException {
        final Reader source = new StringReader(sourceXMLString);
        final StreamSource xmlSource = new StreamSource(source);
        // Throws TransformerException when the stylesheet is found in none of getXsl's locations.
        final StreamSource xsl = getXsl(stylesheet);

        final Transformer transformer = initTransformer(xsl, params);
        final StringWriter writer = new StringWriter();
        final StreamResult tempResult = new StreamResult(writer);

        transformer.transform(xmlSource, tempResult);

        // The whole result is buffered in memory and returned as one string.
        return writer.toString();
    }

    public static Document transform(final Document in, final String stylesheet,
                                     final String paramName, final String paramValue) throws JDOMException {
        Logger.debug(_instance, "Setting param: " + paramName + " with value: " + paramValue);
        // Wraps the single name and value into a map so the general overload does the work.
        final Map<String, String> params = new HashMap<String, String>();
        params.put(paramName, paramValue);
        return transform(in, stylesheet, params);
    }

    public static Document transform(final Document in, final String stylesheet,
                                     final Map<String, String> params) throws JDOMException {
        Logger.debug(_instance, "Transforming document with stylesheet file: " + stylesheet);

        try {
            // Here the stylesheet string is treated as a system ID (a URI or path) and read by the
            // transformer itself, so the classpath search in getXsl is not used.
            final Transformer transformer = initTransformer(new StreamSource(stylesheet), params);
            final JDOMResult out = new JDOMResult();
            transformer.transform(new JDOMSource(in), out);
            return out.getDocument();
        } catch (TransformerException e) {
            e.printStackTrace();
            // Transform and configuration errors are rethrown as JDOMException with the cause
            // attached.
            throw new JDOMException("XSLT Transformation failed", e);
        } catch (Throwable t) {
            t.printStackTrace();
            // Any other Throwable is printed and null is returned, so callers must check the
            // result for null.
            return null;
        }
    }

    /**
     * Writes the pretty-printed document to System.out and returns nothing; an IOException is only
     * printed.
     */
    public static void docToString(final Document doc) {
        try {
            final XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
            out.output(doc, System.out);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static void docToFile(final Document doc, final String fileName) {
        try {
            final File file = createNewFile(fileName);
            final Format format = Format.getPrettyFormat();
            format.setEncoding("UTF-8");
            final XMLOutputter out = new XMLOutputter(format);
            // FileOutputStream truncates any existing content, and the try-with-resources block
            // closes the stream even when output fails.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                out.output(doc, stream);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static TransformerFactory getTransformerFactory() {
        return TRANS_FACTORY;
    }

    private static File createNewFile(final String fileName)
            throws IOException {
        // Returns the File whether or not it already existed; the result of createNewFile is not
        // checked.
        final File file = new File(fileName);

        if (!file.exists()) {
            Logger.debug(_instance, "Creating new file " + fileName);
            file.createNewFile();
        }

        return file;
    }

    /**
     * Search order for stylesheet xsl/a.xsl: ./xsl/a.xsl, then the system classpath resource
     * xsl/a.xsl, then new File("xsl/a.xsl"). The classpath lookup uses the system loader, not the
     * thread context loader.
     */
    private static StreamSource getXsl(final String name)
            throws TransformerException {
        final File workingDir = new File(".");
        final File file = new File(workingDir, name);

        StreamSource streamSource = null;

        try {
            if (!file.exists()) {
                // check the classpath!
                final InputStream is = ClassLoader.getSystemResourceAsStream(name);
                if (is != null) {
                    streamSource = new StreamSource(is);
                } else {
                    // try the name as given
                    final File source = new File(name);
                    if (!source.exists()) {
                        throw new TransformerException("Could not locate " + name + " in " + workingDir.getAbsolutePath() + ", or in the classpath");
                    }
                    // The system ID is set for file sources so relative imports and includes in
                    // the stylesheet resolve against the file's location; the classpath source
                    // gets none.
                    streamSource = new StreamSource(new FileInputStream(source));
                    // Force the systemID
                    streamSource.setSystemId(source.toURI().toString());
                }
            } else {
                streamSource = new StreamSource(new FileInputStream(file));
                // Force the systemID
                streamSource.setSystemId(file.toURI().toString());
            }

            return streamSource;
        } catch (FileNotFoundException fnfe) {
            // Only FileNotFoundException is converted here; a missing file has already been
            // rejected above.
            throw new TransformerException("Error finding the file - " + name + " - in the classpath.", fnfe);
        }
    }

    private static final Transformer initTransformer(final StreamSource xsl,
                                                     final Map<String, String> params) throws TransformerConfigurationException {
        // The stylesheet is compiled again on every call, since no Transformer or Templates is
        // cached.
        final Transformer transformer = TRANS_FACTORY.newTransformer(xsl);

        // Each entry becomes a stylesheet parameter of the same name, and a null map skips this
        // step.
        if (params != null) {
            final Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
            while (itr.hasNext()) {
                final Map.Entry<String, String> entry = itr.next();
                Logger.debug(_instance, "Found a stylesheet parameter " + entry);
                transformer.setParameter(entry.getKey(), entry.getValue());
            }
        }

        return transformer;
    }
}
