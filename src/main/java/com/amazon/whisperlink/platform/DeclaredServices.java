package com.amazon.whisperlink.platform;

import android.content.Context;
import android.util.Xml;

import com.amazon.whisperlink.internal.LazyStartableServiceDescription;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The services an app declares in its assets file {@code whisperplay.xml}, one element a service:
 * <pre>
 * &lt;whisperplay&gt;
 *     &lt;service sid="com.example.calc" accessLevel="0" security="0" version="1" appData="..."/&gt;
 * &lt;/whisperplay&gt;
 * </pre>
 * accessLevel and security are the numeric values of the Thrift AccessLevel and Security
 * (0 when absent). The registrar announces them and the app starts them by id through
 * HostingManager.
 */
class DeclaredServices {
    private static final String TAG = "DeclaredServices";
    static final String FILE_NAME = "whisperplay.xml";

    /**
     * @return the app's declared services; empty when it ships no whisperplay.xml.
     */
    static List<LazyStartableServiceDescription> read(Context context) {
        List<LazyStartableServiceDescription> services = new ArrayList<LazyStartableServiceDescription>();
        InputStream in = null;
        try {
            in = context.getAssets().open(FILE_NAME);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "service".equals(parser.getName())) {
                    Description description = new Description();
                    description.setSid(parser.getAttributeValue(null, "sid"));
                    description.setAccessLevel(intAttribute(parser, "accessLevel"));
                    description.setSecurity(intAttribute(parser, "security"));
                    description.setVersion((short) intAttribute(parser, "version"));
                    String appData = parser.getAttributeValue(null, "appData");
                    if (appData != null) {
                        description.setAppData(appData);
                    }
                    services.add(new Declared(description, context.getPackageName()));
                }
            }
        } catch (FileNotFoundException e) {
            Log.debug(TAG, "No " + FILE_NAME + " in the app's assets");
        } catch (Exception e) {
            Log.error(TAG, "Cannot read " + FILE_NAME, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.warning(TAG, "Cannot close " + FILE_NAME);
                }
            }
        }
        Log.info(TAG, "Declared services: " + services.size());
        return services;
    }

    private static int intAttribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * A declared service of this app: it runs once the app hosts it, so there is nothing to
     * launch.
     */
    private static class Declared implements LazyStartableServiceDescription {
        private final Description description;
        private final String applicationId;

        Declared(Description description, String applicationId) {
            this.description = description;
            this.applicationId = applicationId;
        }

        @Override
        public Description getDescription() {
            return description.deepCopy();
        }

        @Override
        public String getId() {
            return description.getSid();
        }

        @Override
        public String getApplicationId() {
            return applicationId;
        }

        @Override
        public void startService() {
            Log.info(TAG, "Service " + getId() + " runs once " + applicationId + " hosts it");
        }
    }
}
