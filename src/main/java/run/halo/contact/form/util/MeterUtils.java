package run.halo.contact.form.util;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Scheme;

/**
 * Names of the counters Halo keeps per extension.
 */
public enum MeterUtils {
    ;

    /**
     * Halo keeps an extension's counter under "plural.group/name", for example
     * "formtemplates.form.halo.run/feedback".
     */
    public static String nameOf(Class<? extends Extension> type, String name) {
        var gvk = Scheme.getGvkFromType(type);
        return gvk.plural() + "." + gvk.group() + "/" + name;
    }
}
