package d;

import b.a.ResourceLoader;

/**
 * Stand-in for the billing SDK's factory: hands out one stand-in ResourceLoader.
 */
public class LoaderFactory {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }
}
