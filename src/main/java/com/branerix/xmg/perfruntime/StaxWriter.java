/*
 * Writes trees of Nug nodes to an XML file through a StAX event writer. A path is set first with
 * setFile, setConfigFile or createTempFile, and saveConfig then opens the file. The header form of
 * saveConfig also writes the XML declaration and an open root element that carries the header's
 * attributes. addLine, called directly or through writeStream, writes each node reached from a Nug
 * as an element, and addNode calls addLine again for nodes that have a head, so the nesting
 * follows the tree. close ends the root element and closes the file, while closeLines only closes
 * it, to match the plain saveConfig.
 */
package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class StaxWriter {

    private String configFile;
    private String noun = null;
    private XMLEventWriter eventWriter;
    private XMLEventFactory eventFactory;
    /**
     * Event made from a DTD whose text is a newline; it is added after the root's attributes and
     * after every end tag, so each element ends its own line.
     */
    private XMLEvent end;
    private FileOutputStream fos;
    private File tempFile;

    public void setFile(String configFile, String noun) {
        this.configFile = configFile;
        this.noun = noun;
    }

    public String getConfigFile() {
        return configFile;
    }

    /**
     * Creates an empty file in the default temp directory, named from noun plus a generated part
     * and .xml, and makes it the target of saveConfig. On IOException the message is printed and
     * the previous configFile is returned.
     */
    public synchronized String createTempFile(String noun) {
        try {
            tempFile = File.createTempFile(noun, ".xml");
            configFile = tempFile.getAbsolutePath();
            setFile(configFile, noun);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        return configFile;
    }

    public void setConfigFile(String fn) {
        configFile = fn;
    }

    public synchronized void saveConfig() throws Exception {
        fos = new FileOutputStream(configFile);
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        eventWriter = outputFactory.createXMLEventWriter(fos, "UTF-8");
        eventFactory = XMLEventFactory.newInstance();
        end = eventFactory.createDTD("\n");
    }

    /**
     * The root element stays open after this call, so lines written later become its children;
     * close must be given a Nug with the same label to end it.
     */
    public synchronized void saveConfig(Nug header) throws Exception {
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        fos = new FileOutputStream(configFile);
        eventWriter = outputFactory.createXMLEventWriter(fos, "UTF-8");
        eventFactory = XMLEventFactory.newInstance();
        end = eventFactory.createDTD("\n");

        StartDocument startDocument = eventFactory.createStartDocument("UTF-8", "1.0");
        eventWriter.add(startDocument);
        StartElement configStartElement = eventFactory.createStartElement("", "", header.eSLabel());
        eventWriter.add(configStartElement);

        // save header attributes
        addAttribute(header);
        eventWriter.add(end);

    }

    public void writeStream(Nug line) {
        addLine(line);

    }

    public synchronized void addLine(Nug line) {
        NugCur nc = null;
        // Each node from the cursor becomes an element through addNode, and the cursor is released
        // on both the normal and the failing path.
        nc = NugCur.getInst(line);
        Nug n = null;
        // An exception from one node stops the walk and is passed to the caller unchecked.
        while ((n = nc.getNext()) != null) {
            try {
                addNode(n);
            } catch (Exception e) {
                nc.release();
                throw new IllegalStateException("Could not write node " + n.eSLabel(), e);
            }
        }
        nc.release();

    }

    /**
     * Writes each node of the element's getInstaTellMe list as a name/value attribute, skipping
     * Prs, DbType and Length. It must run right after a start element is added, since StAX
     * attaches attributes to the open start tag.
     */
    public void addAttribute(Nug element) throws XMLStreamException {
        Nug attL = element.getInstaTellMe();
        Nug n = null;

        if (attL != null) {
            NugCur nc = NugCur.getInst(attL);
            while ((n = nc.getNext()) != null) {
                if (!n.eSLabel().equals("Prs") && !n.eSLabel().equals("DbType") && !n.eSLabel().equals("Length")) {
                    eventWriter.add(eventFactory.createAttribute(n.eSLabel(), n.eS()));
                }
            }
            nc.release();
        }
    }

    public void addNode(Nug element) throws XMLStreamException {

        StartElement sElement = eventFactory.createStartElement("", "", element.eSLabel());
        eventWriter.add(sElement);

        addAttribute(element);

        // recurse down element if head exists
        if (element.getHead() != null) {
            addLine(element);
        }

        // create content and close node
        Characters characters = eventFactory.createCharacters(element.eS());
        eventWriter.add(characters);

        EndElement eElement = eventFactory.createEndElement("", "", element.eSLabel());
        eventWriter.add(eElement);
        eventWriter.add(end);
        eventWriter.flush();

    }

    /**
     * Exceptions are dropped, and if ending the element fails the stream is left open.
     */
    public void close(Nug name) {
        try {
            closeEvent(name);
            fos.close();
        } catch (Exception e) {
        }
    }

    public void closeLines() {
        try {
            closeDefaultEvent();
            fos.close();
        } catch (Exception e) {
        }
    }

    // close writer
    private void closeDefaultEvent() throws XMLStreamException {
        eventWriter.flush();
        eventWriter.close();
        eventWriter = null;
        eventFactory = null;
    }

    // close writer
    private void closeEvent(Nug name) throws XMLStreamException {

        EndElement eElement = eventFactory.createEndElement("", "", name.eSLabel());
        eventWriter.add(eElement);
        eventWriter.add(end);
        eventWriter.flush();
        eventWriter.close();
        eventWriter = null;

    }
}
