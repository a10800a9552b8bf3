public final class Loader {

    static String storeUrl = null;

    static {
        String as[] = {
            "URL-WH", "URL-BS", "URL"
        };
        for (int i = 0; i < as.length && storeUrl == null; i++) {
            storeUrl = GloftDRVR.instance.getAppProperty(as[i]);
        }
    }
}
