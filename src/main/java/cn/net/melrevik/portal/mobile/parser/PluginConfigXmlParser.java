/*
 * Pull-parses config.xml and visits every start tag, however deeply nested. The text of any id,
 * title or version element overwrites the earlier value, so the last one wins. Any exception
 * throws away what was read so far.
 */
package cn.net.melrevik.portal.mobile.parser;

import android.util.Xml;

import cn.net.melrevik.portal.mobile.entity.PluginConfigAndInfo;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class PluginConfigXmlParser {
    /**
     * Reads the id, title and version elements of a plugin's config.xml. Returns null if the
     * stream is missing or is not valid XML.
     */
    public static PluginConfigAndInfo parse(InputStream in) {
        PluginConfigAndInfo info = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Decodes the stream as UTF-8.
            parser.setInput(in, "UTF-8");
            info = new PluginConfigAndInfo();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Names are matched alone, so an id nested in another element also sets pluginId.
                if (name.equals("id")) {
                    // nextText throws if the element holds child elements, which sends control to
                    // the catch and makes the result null.
                    info.setPluginId(parser.nextText());
                } else if (name.equals("title")) {
                    info.setTitle(parser.nextText());
                } else if (name.equals("version")) {
                    info.setVersion(parser.nextText());
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Drops the partly filled info on any failure, so callers get either null or a parse
            // that ran to the end.
            info = null;
        }
        return info;
    }
}
