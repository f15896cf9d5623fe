// Stand-in for the maps utility library's KML layer (it draws through Google Play services, which
// no machine here has). It parses the KML document it is given, so a broken one throws, and adds
// itself to or removes itself from its map.
package com.google.maps.android.data.kml;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class KmlLayer {
    private final GoogleMap map;

    public KmlLayer(GoogleMap map, int resourceId, Context context) throws IOException, SAXException, ParserConfigurationException {
        this(map, context.getResources().openRawResource(resourceId), context);
    }

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws IOException, SAXException, ParserConfigurationException {
        this.map = map;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            if (!"kml".equals(document.getDocumentElement().getTagName())) throw new IOException("not a KML document");
        } finally {
            stream.close();
        }
    }

    public void addLayerToMap() {
        if (!map.layers.contains(this)) map.layers.add(this);
        map.changed();
    }

    public void removeLayerFromMap() {
        map.layers.remove(this);
        map.changed();
    }

    public boolean isLayerOnMap() {
        return map.layers.contains(this);
    }
}
