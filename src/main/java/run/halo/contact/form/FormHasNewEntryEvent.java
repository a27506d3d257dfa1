package run.halo.contact.form;

import org.springframework.context.ApplicationEvent;

import run.halo.contact.form.entry.Entry;

/**
 * Spring application event that carries an Entry alongside its source. The constructor stores the
 * entry without a null check.
 */
public class FormHasNewEntryEvent extends ApplicationEvent {

    private final Entry entry;

    /**
     * Create a new {@code ApplicationEvent}.
     *
     * @param source the object on which the event initially occurred or with
     *               which the event is associated (never {@code null})
     */
    public FormHasNewEntryEvent(Object source, Entry entry) {
        super(source);
        this.entry = entry;
    }

    public Entry getEntry() {
        return entry;
    }
}
