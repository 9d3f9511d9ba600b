package app.util;

/**
 * Settings of one error report: where it goes, with which key, and which classes are the app's
 * own.
 */
public class Configuration {

    public final String apiKey;
    public final String endpoint;
    public final String[] projectPackages;

    public Configuration(String apiKey, String endpoint, String[] projectPackages) {
        this.apiKey = apiKey;
        this.endpoint = endpoint;
        this.projectPackages = projectPackages;
    }

    public boolean inProject(String className) {
        for (String projectPackage : projectPackages) {
            if (className.startsWith(projectPackage + ".")) {
                return true;
            }
        }
        return false;
    }
}
