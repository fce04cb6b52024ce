/*
 * Resolves resource ids by name and type within the app's own package, using the context stored by
 * GameSdk. Layout, id and string lookups all go through getResourceId.
 */
package app.iab.event;

import android.content.res.Resources;

public class ResourceUtil {
    /**
     * Both are cached from the first lookup made after GameSdk has a context.
     */
    private static Resources resources;
    private static String packageName;

    private static final Resources getResources() {
        if (GameSdk.getContext() == null) {
            return null;
        }

        if (resources == null) {
            resources = GameSdk.getContext().getResources();
        }
        return resources;
    }

    public static final int getIdResource(String name) {
        return getResourceId(name, "id");
    }

    public static final int getLayoutResource(String name) {
        return getResourceId(name, "layout");
    }

    private static final String getPackageName() {
        if (packageName == null) {
            packageName = GameSdk.getContext().getPackageName();
        }
        return packageName;
    }

    private static final int getResourceId(String name, String type) {
        if (GameSdk.getContext() == null) {
            // -1 means there is no context yet; an unknown name with a context gives 0 from
            // getIdentifier instead.
            return -1;
        }
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public static final int getStringResource(String name) {
        return getResourceId(name, "string");
    }

}
