/*
 * Stores app settings as strings in one private SharedPreferences file and reads them back one at
 * a time or all together. Values come either from a map the caller passes in or from the bundled
 * appsettings.xml asset. Each write is saved with a synchronous commit.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigurationManager {

    private SharedPreferences preferences;
    private Context context;

    public ConfigurationManager(Context context) {
        String PACKAGE_NAME = "com.jalrilin.cordovaplugins.neocore";
        this.context = context;
        preferences = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
    }

    public Map<String, String> getAllParameters() {
        // The cast is unchecked, but this class itself only ever writes strings.
        return (Map<String, String>) preferences.getAll();
    }

    public String getParameter(String parameterName) {
        // A key that is absent returns an empty string rather than null.
        return preferences.getString(parameterName, "");
    }

    public void setConfigurationParams(Map<String, Object> configurationParams) {
        AppLogger.logToFile("ConfigurationManager", "setConfigurationParams", "core_bugsnag_api_key");
        // Each entry is saved through setParameter, so it gets its own commit. Entries with a null
        // value are skipped and leave any stored value in place.
        for (Map.Entry<String, Object> entry : configurationParams.entrySet()) {
            if (entry.getValue() != null)
                setParameter(entry.getKey(), entry.getValue().toString());
        }
    }

    // Copies the bundled defaults; existing values are kept unless the entry is marked "#overwrite".
    public void importDefaultSettings() {
        AppLogger.logInfo("ConfigurationManager", "setConfigurationParamsAtFirstLaunch", "core_bugsnag_api_key");
        try {
            InputStream settings = context.getAssets().open("appsettings.xml");
            InputSource theInput = new InputSource(settings);
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();
            // The expression "//param" matches param elements at any depth. Evaluating it parses
            // the whole stream, which is why the stream can be closed straight after.
            NodeList paramNodesList = (NodeList) xpath.evaluate("//param", theInput, XPathConstants.NODESET);
            settings.close();
            SharedPreferences.Editor prefsEditor = preferences.edit();
            for (int i = 0; i < paramNodesList.getLength(); i++) {
                Node node = paramNodesList.item(i);
                String paramName = node.getAttributes().getNamedItem("name").getNodeValue();
                // Given the text "8080#overwrite", the value stored is "8080" and any existing key
                // is replaced. Given "8080", the value is stored only if the key is missing.
                String[] paramValue = node.getTextContent().split("#");
                if (!preferences.contains(paramName) || (paramValue.length > 1 && paramValue[1].equalsIgnoreCase("overwrite")))
                    prefsEditor.putString(paramName, paramValue[0]);
            }
            // All defaults go into one editor and are committed together.
            prefsEditor.commit();
            AppLogger.logToFile("ConfigurationManager", "setConfigurationParamsAtFirstLaunch OK", "core_bugsnag_api_key");
        } catch (IOException e) {
            // Failures are logged but not rethrown, so the caller continues with whatever settings
            // are already stored.
            AppLogger.logErrorWithStack("ConfigurationManager", "setConfigurationParamsAtFirstLaunch KO - IOException: " + e.getMessage(), e, "core_bugsnag_api_key");
        } catch (XPathExpressionException e) {
            AppLogger.logErrorWithStack("ConfigurationManager", "setConfigurationParamsAtFirstLaunch KO - XPathExpressionException: " + e.getMessage(), e, "core_bugsnag_api_key");

        }
    }


    public void setParameter(String parameterName, String parameterValue) {
        AppLogger.logToFile("ConfigurationManager", "setParameter - key: " + parameterName + ", value: " + parameterValue,
                "core_bugsnag_api_key");
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(parameterName, parameterValue);
        // The commit blocks until the value has been written.
        preferencesEditor.commit();
    }

}
