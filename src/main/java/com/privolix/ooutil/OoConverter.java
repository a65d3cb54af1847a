/*
 * Connects to a separately running office process over a UNO socket, loads a source document
 * hidden and read-only, applies text replacements, and saves the result to a destination URL with
 * the "MS Word 97" filter. convertDocument hands off to a static synchronized convert, so within
 * one class loader only one conversion runs at a time, whatever the instance. Newlines in
 * replacement values are first turned into a marker tag, and after the caller's replacements a
 * second pass swaps every marker for a carriage return. The static Class fields at the end cache
 * interface classes that are looked up by name on first use. The loaded document is disposed in a
 * finally block whether the replacements and the save succeed or not.
 */
package com.privolix.ooutil;

import com.sun.star.container.XIndexAccess;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.text.XTextRange;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XReplaceDescriptor;
import com.sun.star.util.XReplaceable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OoConverter {
    /**
     * Marker that stands in for "\n" in replacement values until the final pass; any occurrence of
     * this exact text already in the source document is also turned into a carriage return by that
     * pass.
     */
    public static final String NEW_LINE_TAG = "__NLT_83u4jf98wu_";
    /**
     * Single-entry map from the marker to "\r", filled once by the static block and used as the
     * replacement map of the second search-and-replace pass.
     */
    private static Map newLineReplace = new HashMap<>();

    static
    {
        newLineReplace.put(OoConverter.NEW_LINE_TAG, "\r");
    }

    /**
     * Host and port are kept as strings and put unchanged into the connection URL built in
     * convert, with no validation here.
     */
    private String stringHost;
    private String stringPort;

    public OoConverter(String stringHost, String stringPort) {
        this.stringHost = stringHost;
        this.stringPort = stringPort;
    }

    /**
     * The caller's map may be null to skip custom replacements; when it is not null its values are
     * rewritten in place, so the caller sees the marker tag wherever a value held "\n". Office
     * errors propagate as exceptions.
     */
    public void convertDocument(String srcFileUrl,
                                String destFileUrl,
                                Map directReplaceMap)
    throws Exception
    {
        OoConverter.convert(this, srcFileUrl, destFileUrl, directReplaceMap);
    }

    /**
     * Static and synchronized so that the lazy class caches and the office connection are used by
     * one thread at a time; the instance only supplies host and port.
     */
    private static synchronized void convert(OoConverter ooconverter,
                                            String srcFileUrl,
                                            String destFileUrl,
                                            Map directReplaceMap) throws Exception {
        // create the local component context
        com.sun.star.uno.XComponentContext xRemoteContext = com.sun.star.comp.helper.Bootstrap.createInitialComponentContext(null);

        // This local service manager serves only to create the URL resolver; the variable is
        // reassigned below to the office's own service manager.
        com.sun.star.lang.XMultiComponentFactory xRemoteServiceManager = xRemoteContext.getServiceManager();

        // create a connector, so that it can contact the office
        Object objectUrlResolver = xRemoteServiceManager.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", xRemoteContext);

        // Lazy cache: the first call resolves the interface by name and stores it in the static
        // field, later calls reuse it; a missing class is rethrown as NoClassDefFoundError. The
        // same pattern repeats for every interface below.
        Class xUnoUrlResolverClass = OoConverter.unoUrlResolverClass;
        if (xUnoUrlResolverClass == null)
        {
            try
            {
                xUnoUrlResolverClass = Class.forName("com.sun.star.bridge.XUnoUrlResolver");
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            OoConverter.unoUrlResolverClass = xUnoUrlResolverClass;
        }
        com.sun.star.bridge.XUnoUrlResolver xUrlResolver = (com.sun.star.bridge.XUnoUrlResolver) UnoRuntime.queryInterface(xUnoUrlResolverClass, objectUrlResolver);
        // With host "localhost" and port "8100" this resolves
        // "uno:socket,host=localhost,port=8100;urp;StarOffice.ServiceManager", returning the
        // office's remote service manager.
        Object objectInitial = xUrlResolver.resolve("uno:socket,host=" + ooconverter.stringHost + ",port=" + ooconverter.stringPort + ";urp;StarOffice.ServiceManager");

        Class xMultiComponentFactoryClass = OoConverter.multiComponentFactoryClass;
        if (xMultiComponentFactoryClass == null)
        {
            try
            {
                xMultiComponentFactoryClass = Class.forName("com.sun.star.lang.XMultiComponentFactory");
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            OoConverter.multiComponentFactoryClass = xMultiComponentFactoryClass;
        }
        // From here on services are created inside the office process, not in the local context.
        xRemoteServiceManager = (com.sun.star.lang.XMultiComponentFactory) UnoRuntime.queryInterface(xMultiComponentFactoryClass, objectInitial);

        Class xPropertySetClass = OoConverter.propertySetClass;
        if (xPropertySetClass == null)
        {
            try
            {
                xPropertySetClass = Class.forName("com.sun.star.beans.XPropertySet");
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            OoConverter.propertySetClass = xPropertySetClass;
        }
        com.sun.star.beans.XPropertySet xPropertySet = (com.sun.star.beans.XPropertySet) UnoRuntime.queryInterface(xPropertySetClass, xRemoteServiceManager);
        // The remote manager's DefaultContext replaces the local context, so the Desktop below is
        // created against the office's context.
        Object objectDefaultContext = xPropertySet.getPropertyValue("DefaultContext");

        Class xComponentContextClass = OoConverter.componentContextClass;
        if (xComponentContextClass == null)
        {
            try
            {
                xComponentContextClass = Class.forName("com.sun.star.uno.XComponentContext");
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            OoConverter.componentContextClass = xComponentContextClass;
        }
        xRemoteContext = (com.sun.star.uno.XComponentContext) UnoRuntime.queryInterface(xComponentContextClass, objectDefaultContext);

        Class xComponentLoaderClass = OoConverter.componentLoaderClass;
        if (xComponentLoaderClass == null)
        {
            try
            {
                xComponentLoaderClass = Class.forName("com.sun.star.frame.XComponentLoader");
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            OoConverter.componentLoaderClass = xComponentLoaderClass;
        }
        // The office Desktop serves as the component loader for opening the source document.
        com.sun.star.frame.XComponentLoader xComponentLoader = (com.sun.star.frame.XComponentLoader) UnoRuntime.queryInterface(xComponentLoaderClass, xRemoteServiceManager.createInstanceWithContext("com.sun.star.frame.Desktop", xRemoteContext));

        // Load options: Hidden opens the document without a visible window, and ReadOnly opens it
        // read-only; the result is written only through storeAsURL to the destination.
        com.sun.star.beans.PropertyValue[] propertyValue = new com.sun.star.beans.PropertyValue[2];
        propertyValue[0] = new com.sun.star.beans.PropertyValue();
        propertyValue[0].Name = "Hidden";
        propertyValue[0].Value = new Boolean(true);
        propertyValue[1] = new com.sun.star.beans.PropertyValue();
        propertyValue[1].Name = "ReadOnly";
        propertyValue[1].Value = new Boolean(true);

        // load the doc
        Object objectDocumentToStore = xComponentLoader.loadComponentFromURL(srcFileUrl, "_blank", 0, propertyValue);
        // The try starts after the load, so dispose in the finally runs only when a document was
        // actually returned; a failing load leaves nothing to dispose.
        try {
            // Order matters: the marker must be inserted into the values before the caller's pass,
            // so that the pass on the next line after it can turn, for example, "a\nb" into "a", a
            // carriage return and "b".
            if (directReplaceMap != null) {
                OoConverter.insertNewLineTag(directReplaceMap);
                OoConverter.searchAndReplace(objectDocumentToStore, directReplaceMap);
            }
            // Runs even when no caller map was given, so marker text already in the document is
            // still converted.
            OoConverter.searchAndReplace(objectDocumentToStore, OoConverter.newLineReplace);

            Class xStorableClass = OoConverter.storableClass;
            if (xStorableClass == null)
            {
                try
                {
                    xStorableClass = Class.forName("com.sun.star.frame.XStorable");
                }
                catch (ClassNotFoundException classnotfoundexception)
                {
                    throw new NoClassDefFoundError(classnotfoundexception.getMessage());
                }
                OoConverter.storableClass = xStorableClass;
            }
            com.sun.star.frame.XStorable xStorable = (com.sun.star.frame.XStorable) UnoRuntime.queryInterface(xStorableClass, objectDocumentToStore);

            // Save options: Overwrite replaces an existing destination file, and FilterName
            // selects the Word 97 export format.
            propertyValue = new com.sun.star.beans.PropertyValue[2];
            propertyValue[0] = new com.sun.star.beans.PropertyValue();
            propertyValue[0].Name = "Overwrite";
            propertyValue[0].Value = new Boolean(true);
            propertyValue[1] = new com.sun.star.beans.PropertyValue();
            propertyValue[1].Name = "FilterName";
            propertyValue[1].Value = "MS Word 97";
            // write out the document
            try {
                // On failure the stack trace is printed, a log message with both URLs is built,
                // and the same exception is rethrown to the caller.
                xStorable.storeAsURL(destFileUrl, propertyValue);
            } catch (Exception e) {
                e.printStackTrace();
                String message = e.getMessage();
                message += " srcFileUrl=" + srcFileUrl;
                message += " destFileUrl=" + destFileUrl;
                // queryInterface returns null when the document lacks XStorable, in which case
                // storeAsURL above throws NullPointerException and the message records that;
                // getMessage may then be null, giving "null srcFileUrl=...".
                if (xStorable == null) {
                    message += " xstorable=null";
                }
                Class classOfOoConverter = OoConverter.converterClass;
                if (classOfOoConverter == null)
                {
                    try
                    {
                        classOfOoConverter = Class.forName("com.privolix.ooutil.OoConverter");
                    }
                    catch (ClassNotFoundException classnotfoundexception)
                    {
                        throw new NoClassDefFoundError(classnotfoundexception.getMessage());
                    }
                    OoConverter.converterClass = classOfOoConverter;
                }
                Logger.getLogger(classOfOoConverter).error(message);
                throw e;
            }
        } finally {
            // Runs after success or any failure in the replacements or the save, closing the
            // hidden document in the office process.
            Class xComponentClass = OoConverter.componentClass;
            if (xComponentClass == null)
            {
                try {
                    xComponentClass = Class.forName("com.sun.star.lang.XComponent");
                } catch (ClassNotFoundException classnotfoundexception) {
                    throw new NoClassDefFoundError(classnotfoundexception.getMessage());
                }
                OoConverter.componentClass = xComponentClass;
            }
            com.sun.star.lang.XComponent xComponent = (com.sun.star.lang.XComponent) UnoRuntime.queryInterface(xComponentClass, objectDocumentToStore);
            // dispose of the document
            xComponent.dispose();
        }
    }

    /**
     * Rewrites each value that contains "\n" through Map.Entry.setValue, leaving keys unchanged;
     * every value must be a String, and a null value throws NullPointerException at indexOf.
     */
    private static void insertNewLineTag(Map directReplaceMap) {
        Iterator itr = directReplaceMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            String replaceString = (String) entry.getValue();

            if (replaceString.indexOf("\n") >= 0) {
                replaceString = StringUtils.replace(replaceString, "\n", OoConverter.NEW_LINE_TAG);
                entry.setValue(replaceString);
            }

        }
    }
    /**
     * One replace descriptor is reused, with only its search string changed per key; findAll
     * collects every match of the key and each match's text is set to the value. Keys run in the
     * map's iteration order, so text inserted for one key can be matched again by a later key.
     */
    private static void searchAndReplace(Object objectDocument, Map directReplaceMap)
            throws com.sun.star.lang.IndexOutOfBoundsException,
            WrappedTargetException {
        Class xReplaceableClass = OoConverter.replaceableClass;
        if (xReplaceableClass == null) {
            try {
                xReplaceableClass = Class.forName("com.sun.star.util.XReplaceable");
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            OoConverter.replaceableClass = xReplaceableClass;
        }
        XReplaceable xReplaceable = (XReplaceable)UnoRuntime.queryInterface(xReplaceableClass, objectDocument);
        XReplaceDescriptor xReplaceDescr = xReplaceable.createReplaceDescriptor();

        // iterate the map of strings to replace
        Iterator itr = directReplaceMap.keySet().iterator();
        while (itr.hasNext()) {
            String searchString = (String) itr.next();
            String replaceString = (String) directReplaceMap.get(searchString);

            xReplaceDescr.setSearchString(searchString);
            XIndexAccess rIndexAccess = xReplaceable.findAll(xReplaceDescr);

            // Reset for each key and filled from the static cache on the first match only, so no
            // lookup happens for keys with no matches.
            Class xTextRangeClass = null;
            for (int i=0; i<rIndexAccess.getCount(); i++) {
                Object object = rIndexAccess.getByIndex(i);
                if (xTextRangeClass == null) {
                    xTextRangeClass = OoConverter.textRangeClass;
                    if (xTextRangeClass == null)
                    {
                        try
                        {
                            xTextRangeClass = Class.forName("com.sun.star.text.XTextRange");
                        }
                        catch (ClassNotFoundException classnotfoundexception)
                        {
                            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
                        }
                        OoConverter.textRangeClass = xTextRangeClass;
                    }
                }
                XTextRange rTextRange = (XTextRange) UnoRuntime.queryInterface(xTextRangeClass, object);
                rTextRange.setString(replaceString);
            }
        }
    }
    /**
     * Package-private caches of interface classes, null until first use and filled lazily by
     * convert and searchAndReplace under the class lock that convert holds.
     */
    static Class unoUrlResolverClass;
    static Class multiComponentFactoryClass;
    static Class propertySetClass;
    static Class componentContextClass;
    static Class componentLoaderClass;
    static Class storableClass;
    static Class converterClass;
    static Class componentClass;
    static Class replaceableClass;
    static Class textRangeClass;
}
