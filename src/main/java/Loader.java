/**
 * Reads the first present of three app properties into storeUrl; needs GloftDRVR.instance already
 * set.
 */
public final class Loader {

    static String storeUrl = null;

    static {
        String keys[] = {
            "URL-WH", "URL-BS", "URL"
        };
        for (int i = 0; i < keys.length && storeUrl == null; i++) {
            storeUrl = GloftDRVR.instance.getAppProperty(keys[i]);
        }
    }
}
