package run.halo.contact.form.formtemplate;

import lombok.Builder;
import lombok.Data;

import run.halo.contact.form.Contributor;

/**
 * A form template as the list endpoint returns it, with its owner's details and visit count.
 */
@Data
@Builder
public class ListedFormTemplate {

    private FormTemplate formTemplate;

    private Contributor owner;

    private Status status;
}
