/*
 * Tests the XSLT helpers with a param.xsl resource that is expected to wrap the input's text in an
 * out element whose greeting attribute comes from a parameter, hello when none is given. The
 * stylesheet is copied to a temporary file to test loading by path, and named bare to test loading
 * from the classpath. The transformed documents are also written to a file and to standard output.
 */
package com.pelnevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import javax.xml.transform.TransformerException;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XsltUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File stylesheetFile() throws Exception {
        final File file = folder.newFile("param.xsl");
        // The resource is copied out so that the same stylesheet can be given as a file path.
        try (InputStream in = getClass().getResourceAsStream("/param.xsl")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void transformsStringWithStylesheetByPathAndFromClasspath() throws Exception {
        final String byPath = XsltUtils.transform("<in>x</in>", stylesheetFile().getAbsolutePath(), Collections.singletonMap("greeting", "hi"));
        assertTrue(byPath, byPath.contains("<out greeting=\"hi\">x</out>"));
        // A bare name with null parameters is expected to resolve from the classpath and use the
        // stylesheet's default greeting.
        final String fromClasspath = XsltUtils.transform("<in>y</in>", "param.xsl", null);
        assertTrue(fromClasspath, fromClasspath.contains("<out greeting=\"hello\">y</out>"));
    }

    @Test
    public void missingStylesheetIsRefused() {
        try {
            // A name found neither as a file nor on the classpath must give TransformerException.
            XsltUtils.transform("<in/>", "no-such-stylesheet.xsl", null);
            fail("missing stylesheet accepted");
        } catch (TransformerException expected) {
        }
    }

    @Test
    public void transformsDocumentWithAndWithoutParameterAndWritesIt() throws Exception {
        final String stylesheet = stylesheetFile().getAbsolutePath();
        final Document in = new Document(new Element("in").setText("z"));
        assertEquals("hello", XsltUtils.transform(in, stylesheet).getRootElement().getAttributeValue("greeting"));
        // This form passes a single parameter by name and value.
        final Document out = XsltUtils.transform(in, stylesheet, "greeting", "hey");
        assertEquals("hey", out.getRootElement().getAttributeValue("greeting"));
        assertEquals("z", out.getRootElement().getText());

        final File written = new File(folder.getRoot(), "out.xml");
        XsltUtils.docToFile(out, written.getPath());
        assertEquals("hey", JDOMUtils.loadFile(written).getRootElement().getAttributeValue("greeting"));

        // docToString prints to System.out, so stdout is swapped for a buffer and restored in
        // finally even if the call throws.
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            XsltUtils.docToString(out);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("<out greeting=\"hey\">z</out>"));
    }
}
