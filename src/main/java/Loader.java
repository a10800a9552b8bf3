public final class Loader {

    static String storeUrl = null;

    static {
        String as[] = {
            "URL-WH", "URL-BS", "URL"
        };
    }
}
