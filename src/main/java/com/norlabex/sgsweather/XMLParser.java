package com.norlabex.sgsweather;

import android.util.Log;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses XML text into a DOM document.
 */
public class XMLParser {

    /**
     * Returns the document of the given XML text, or null when the text does not parse.
     */
    public Document getDomElement(String xml) {
        try {
            InputSource is = new InputSource(new StringReader(xml));
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (Exception e) {
            Log.e("XMLParser", "Error: " + e.getMessage());
            return null;
        }
    }
}
