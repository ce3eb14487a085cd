/*
 * Parses XML from a stream or a byte array as soon as the object is built. Parse and read errors
 * are printed, the entries found so far are kept, and getValues returns this same live map.
 */
package app.crypto;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Faz o parsing de um conteudo xml, associando o nome de cada elemento
 * ao texto que ele contem.
 */
public class XmlStringMap {

    private InputStream input;

    private Map<String, String> values;

    public XmlStringMap(InputStream input) {
        this.input = input;
        this.values = new HashMap<String, String>();
        parseXml();
    }

    public XmlStringMap(byte[] cnt) {
        this.input = new ByteArrayInputStream(cnt);
        this.values = new HashMap<String, String>();
        parseXml();
    }

    private void parseXml() {
        XmlPullParser xmlParser = Xml.newPullParser();
        try {
            // With namespaces off, prefixed names are used as written, e.g. ns:item.
            xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlParser.setInput(input, null);
            // k holds the innermost open element only until the next end tag, so text after a
            // child closes, as y in <a><b>x</b>y</a>, is dropped.
            String k = null, v = null;
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = xmlParser.getName();
                        k = name;
                        break;
                    case XmlPullParser.END_TAG:
                        k = null;
                        break;
                    case XmlPullParser.TEXT:
                        v = xmlParser.getText();
                        // Whitespace between tags is not empty text, so in <a>\n <b>x</b></a> the
                        // entry for a becomes the newline and space; a repeated name keeps its
                        // last text.
                        if (v == null || v.equals("") || k == null || k.equals("")) {
                            break;
                        }
                        values.put(k, v);
                        break;
                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Map<String, String> getValues() {
        return this.values;
    }

}
