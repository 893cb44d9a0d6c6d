// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.data;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ProgramCall;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A PCML document, loaded from the classpath resource <name>.pcml (dots in the name are folders):
 * <pcml><program name= path=><data name= type= length= precision= init= .../></program></pcml>,
 * with <struct> inline or named by <data type="struct" struct=>. Fields are named
 * program.data (program.struct.data inside a struct). The host programs are not rebuilt: a call
 * succeeds and computes nothing, so a field gives the value set (an output-only field: until the
 * program is called), else its init, else blanks for char and zero for numbers.
 */
public class ProgramCallDocument {

    private final AS400 system;
    private final String docName;
    private final Map<String, Element> programs = new HashMap<>();
    private final Map<String, Element> structs = new HashMap<>();
    private final Map<String, Element> fields = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public ProgramCallDocument(AS400 sys, String docName) throws PcmlException {
        this.system = sys;
        this.docName = docName;
        String resource = docName.replace('.', '/') + ".pcml";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(resource);
        if (in == null) {
            in = ProgramCallDocument.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            throw new PcmlException("Document " + docName + " not found: " + resource);
        }
        Element root;
        try (InputStream is = in) {
            DocumentBuilder b = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            root = b.parse(is).getDocumentElement();
        } catch (Exception e) {
            throw fail("Document " + docName + " not valid: " + e.getMessage(), e);
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("struct")) {
                structs.put(((Element) n).getAttribute("name"), (Element) n);
            }
        }
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("program")) {
                String name = ((Element) n).getAttribute("name");
                programs.put(name, (Element) n);
                addFields(name, (Element) n, 0);
            }
        }
    }

    public void setValue(String name, Object value) throws PcmlException {
        Element field = field(name);
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, convert(field, value, name));
        }
    }

    /** Calls the program through a ProgramCall of its path (default /QSYS.LIB/%LIBL%.LIB/NAME.PGM). */
    public boolean callProgram(String program) throws PcmlException {
        Element p = programs.get(program);
        if (p == null) {
            throw new PcmlException("Program " + program + " not found in document " + docName);
        }
        String path = p.getAttribute("path");
        if (path.isEmpty()) {
            path = "/QSYS.LIB/%LIBL%.LIB/" + program.toUpperCase(Locale.ROOT) + ".PGM";
        }
        boolean done;
        try {
            // Unlike the Toolbox's ProgramCallDocument, which passes the document's fields to the
            // host program as its parameters and reads its output fields back after the call, this
            // stub gives the ProgramCall only the path. No value set here reaches the program, and
            // nothing comes back from it.
            ProgramCall call = new ProgramCall(system);
            call.setProgram(path);
            done = call.run();
        } catch (Exception e) {
            throw fail("Program " + program + " failed: " + e.getMessage(), e);
        }
        // The program's output-only fields are what it answers: their init or default again.
        fields.forEach((name, field) -> {
            if (name.startsWith(program + ".") && field.getAttribute("usage").equals("output")) {
                values.remove(name);
            }
        });
        return done;
    }

    public Object getValue(String name) throws PcmlException {
        Element field = field(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (field.hasAttribute("init")) {
            return convert(field, field.getAttribute("init"), name);
        }
        int length = number(field, "length");
        switch (type(field)) {
            case "packed":
            case "zoned":
                return BigDecimal.ZERO.setScale(number(field, "precision"));
            case "int":
                return length == 8 ? (Object) 0L : (Object) 0;
            case "float":
                return length == 4 ? (Object) 0f : (Object) 0d;
            case "byte":
                return new byte[length];
            case "char":
                return " ".repeat(length);
            default:
                return "";
        }
    }

    private void addFields(String prefix, Element parent, int depth) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String name = prefix + "." + e.getAttribute("name");
            if (e.getTagName().equals("struct")) {
                addFields(name, e, depth + 1);
            } else if (e.getTagName().equals("data")) {
                Element struct = structs.get(e.getAttribute("struct"));
                if (type(e).equals("struct")) {
                    if (struct != null && depth < 16) {
                        addFields(name, struct, depth + 1);
                    }
                } else {
                    fields.put(name, e);
                }
            }
        }
    }

    private Element field(String name) throws PcmlException {
        Element field = fields.get(name);
        if (field == null) {
            throw new PcmlException("Field " + name + " not found in document " + docName);
        }
        return field;
    }

    /** A value in the field's type: BigDecimal for packed and zoned, Integer or Long for int, text for char. */
    private static Object convert(Element field, Object value, String name) throws PcmlException {
        String type = type(field);
        if (!type.equals("packed") && !type.equals("zoned") && !type.equals("int") && !type.equals("float")) {
            return type.equals("byte") && value instanceof byte[] ? value : value.toString();
        }
        BigDecimal bd;
        try {
            String s = value.toString().trim();
            bd = s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw fail("Value '" + value + "' not valid for " + type + " field " + name, e);
        }
        int length = number(field, "length");
        switch (type) {
            case "int":
                return length == 8 ? (Object) bd.longValue() : (Object) bd.intValue();
            case "float":
                return length == 4 ? (Object) bd.floatValue() : (Object) bd.doubleValue();
            default:
                return bd.setScale(number(field, "precision"), RoundingMode.DOWN);
        }
    }

    private static String type(Element field) {
        String type = field.getAttribute("type").toLowerCase(Locale.ROOT);
        return type.isEmpty() ? "char" : type;
    }

    /** A numeric attribute; 0 when absent or naming another field. */
    private static int number(Element field, String attribute) {
        try {
            return Integer.parseInt(field.getAttribute(attribute).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static PcmlException fail(String message, Exception cause) {
        PcmlException pe = new PcmlException(message);
        pe.initCause(cause);
        return pe;
    }
}
