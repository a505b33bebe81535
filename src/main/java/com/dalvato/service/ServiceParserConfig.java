/*
 * Turns a servicefactory-style XML pull stream into four results: service components with their
 * parameters and nested sections, database components, databases and the database file name.
 * loadAndParse walks the events once as a small state machine. inMain skips a Main block,
 * inDatabases gates the database entries, component is the servicecomponent being filled and
 * section is the nested section open inside it. Each call clears the earlier results first, and
 * the getters then hand out those same lists.
 */
package com.dalvato.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the service configuration (servicefactory.xml) apart from its Main section:
 * <pre>
 * &lt;databases name="file"&gt; &lt;databasecomponent class=".."/&gt; &lt;database class=".."/&gt; &lt;/databases&gt;
 * &lt;servicecomponent name=".." class=".."&gt;
 *     &lt;Param value=".."/&gt;                  a parameter
 *     &lt;section attr=".."&gt;&lt;P value=".."/&gt;&lt;/section&gt; an entry of a nested section
 * &lt;/servicecomponent&gt;
 * </pre>
 * Element and attribute names are matched ignoring case, attributes by name.
 */
public class ServiceParserConfig {

    private static final String TAG = "ServiceParserConfig - ";

    /** The parameters of a component, by name. */
    public static class TServiceParameters extends HashMap<String, String> {
        /**
         * Needed because HashMap is Serializable.
         */
        private static final long serialVersionUID = 1L;
        /** The nested sections of the component, by element name, in document order. */
        public Map<String, List<TServiceParameters>> _sections = new HashMap<String, List<TServiceParameters>>();
    }

    /** A declared service component. */
    public static class TServiceComponentClass {
        public String _name;
        public String _class;
        public TServiceParameters _parameters = new TServiceParameters();
    }

    /** A declared database component. */
    public static class TDatabaseComponentClass {
        public String _name;
        public String _class;

        @Override
        public String toString() {
            // With _name "a" and _class "x.Y" this gives "a x.Y"; with a null name it gives just
            // "x.Y".
            return (_name != null ? _name + " " : "") + _class;
        }
    }

    private final List<TServiceComponentClass> mServiceComponents = new ArrayList<TServiceComponentClass>();
    private final List<TDatabaseComponentClass> mDatabaseComponents = new ArrayList<TDatabaseComponentClass>();
    private final List<TDatabaseComponentClass> mDatabases = new ArrayList<TDatabaseComponentClass>();
    /**
     * Stays null when no databases element is read or that element has no name attribute.
     */
    private String mDatabaseName;

    public ServiceParserConfig() {
    }

    public void loadAndParse(Resources a_Resources, int a_XmlResourceId) {
        XmlResourceParser parser = a_Resources.getXml(a_XmlResourceId);
        try {
            // Parse errors are caught inside; the finally block still closes the resource parser
            // if a runtime exception escapes.
            loadAndParse(parser);
        } finally {
            parser.close();
        }
    }

    public void loadAndParse(XmlPullParser a_Parser) {
        // Clearing here makes a second call replace the results rather than append to them.
        mServiceComponents.clear();
        mDatabaseComponents.clear();
        mDatabases.clear();
        mDatabaseName = null;
        boolean inMain = false;
        boolean inDatabases = false;
        TServiceComponentClass component = null;
        TServiceParameters section = null;
        int sectionDepth = 0;
        try {
            for (int event = a_Parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = a_Parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = a_Parser.getName();
                    // Every element inside Main is skipped, including servicecomponent and
                    // databases elements.
                    if (inMain) {
                        continue;
                    } else if (name.equalsIgnoreCase("Main")) {
                        inMain = true;
                    } else if (name.equalsIgnoreCase("databases")) {
                        inDatabases = true;
                        mDatabaseName = attribute(a_Parser, "name");
                    } else if (inDatabases && (name.equalsIgnoreCase("databasecomponent") || name.equalsIgnoreCase("database"))) {
                        TDatabaseComponentClass db = new TDatabaseComponentClass();
                        db._name = attribute(a_Parser, "name");
                        db._class = attribute(a_Parser, "class");
                        (name.equalsIgnoreCase("database") ? mDatabases : mDatabaseComponents).add(db);
                    } else if (name.equalsIgnoreCase("servicecomponent")) {
                        component = new TServiceComponentClass();
                        component._name = attribute(a_Parser, "name");
                        component._class = attribute(a_Parser, "class");
                        mServiceComponents.add(component);
                    } else if (component != null) {
                        // A value attribute marks a plain parameter. Without one, the element
                        // opens a section.
                        String value = attribute(a_Parser, "value");
                        if (value != null) {
                            (section != null ? section : component._parameters).put(name, value);
                        } else if (section == null) {
                            section = new TServiceParameters();
                            // Recorded so the matching END_TAG, which reports the same depth,
                            // closes this section.
                            sectionDepth = a_Parser.getDepth();
                            // Every attribute of the section element is copied under its own name,
                            // case kept, unlike the case-insensitive lookups elsewhere.
                            for (int i = 0; i < a_Parser.getAttributeCount(); i++) {
                                section.put(a_Parser.getAttributeName(i), a_Parser.getAttributeValue(i));
                            }
                            // Sections are grouped by element name, so repeated elements with the
                            // same name keep their document order in one list.
                            List<TServiceParameters> entries = component._parameters._sections.get(name);
                            if (entries == null) {
                                entries = new ArrayList<TServiceParameters>();
                                component._parameters._sections.put(name, entries);
                            }
                            entries.add(section);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String name = a_Parser.getName();
                    if (name.equalsIgnoreCase("Main")) {
                        inMain = false;
                    } else if (!inMain) {
                        if (name.equalsIgnoreCase("databases")) {
                            inDatabases = false;
                        } else if (name.equalsIgnoreCase("servicecomponent")) {
                            // Closing a component also drops any section left open, so later
                            // elements cannot attach to it.
                            component = null;
                            section = null;
                        } else if (section != null && a_Parser.getDepth() == sectionDepth) {
                            section = null;
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // The lists keep whatever was parsed before the error; nothing is rethrown.
            Log.e("PHONEBACKUP", TAG + "loadAndParse", e);
        } catch (IOException e) {
            Log.e("PHONEBACKUP", TAG + "loadAndParse", e);
        }
    }

    /**
     * Case-insensitive match on the attribute name. Returns the first match, or null when the
     * attribute is absent.
     */
    private static String attribute(XmlPullParser a_Parser, String a_Name) {
        for (int i = 0; i < a_Parser.getAttributeCount(); i++) {
            if (a_Name.equalsIgnoreCase(a_Parser.getAttributeName(i))) {
                return a_Parser.getAttributeValue(i);
            }
        }
        return null;
    }

    public List<TServiceComponentClass> getServiceComponents() {
        // Returns the field itself, which the next loadAndParse clears and refills.
        return mServiceComponents;
    }

    public List<TDatabaseComponentClass> getDatabaseComponents() {
        return mDatabaseComponents;
    }

    public List<TDatabaseComponentClass> getDatabases() {
        return mDatabases;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }
}
