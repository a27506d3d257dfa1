/*
 * Checks the plugin's lifecycle against the scheme manager: start must fail on its licence check
 * before it registers any scheme, and stop must unregister both the form template and the entry
 * schemes.
 */
package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

import run.halo.app.extension.SchemeManager;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

class ContactFormPluginTest extends PluginContextTest {

    @Test
    void startRefusesWithoutLicenceAndStopUnregistersBothSchemes() {
        var schemeManager = context.getBean(SchemeManager.class);
        var plugin = context.getBean(ContactFormPlugin.class);

        // No licence code exists in this context, so start throws before it registers anything,
        // and the manager stays empty.
        assertThatThrownBy(plugin::start)
            .hasMessage("Refuse to start plugin due to invalid license.");
        assertThat(schemeManager.schemes()).isEmpty();

        // Registered here as start would have, behind the licence check.
        schemeManager.register(FormTemplate.class);
        schemeManager.register(Entry.class);
        plugin.stop();
        assertThat(schemeManager.schemes()).isEmpty();
    }
}
