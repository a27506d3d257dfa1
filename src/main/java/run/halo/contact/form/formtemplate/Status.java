package run.halo.contact.form.formtemplate;

import lombok.Data;

/**
 * Figures about a listed template; the visit count stays null when no counter exists yet.
 */
@Data
public class Status {

    private Integer visitCount;
}
