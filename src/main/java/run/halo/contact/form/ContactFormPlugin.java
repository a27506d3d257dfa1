/*
 * Registers the FormTemplate and Entry extension schemes when the plugin starts and unregisters
 * them when it stops, but only after confirming a valid license.
 */
package run.halo.contact.form;

import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

/**
 * Async is enabled in the plugin's context so that the new-entry listener, which blocks, runs off
 * the request thread.
 */
@Component
@EnableAsync
public class ContactFormPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public ContactFormPlugin(SchemeManager schemeManager) {
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        // The license check runs before any registration, so an unlicensed start throws and leaves
        // neither scheme registered.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }
        schemeManager.register(FormTemplate.class);
        schemeManager.register(Entry.class);


    }

    @Override
    public void stop() {
        // Unregisters schemes rebuilt from the same two types that start registered.
        schemeManager.unregister(Scheme.buildFromType(FormTemplate.class));
        schemeManager.unregister(Scheme.buildFromType(Entry.class));
    }
}
