package net.vallara.uniform;

/**
 * UniformApplication with the app's key, as MyApplication gives it: the framework then loads the
 * app's config-r.ya.
 */
public class KeyedApplication extends UniformApplication {

    @Override
    public String getAppKey() {
        return "config-r.ya";
    }
}
