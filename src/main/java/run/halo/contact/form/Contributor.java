package run.halo.contact.form;

import lombok.Data;

/**
 * The owner of a form template, as shown beside it in the list.
 */
@Data
public class Contributor {

    private String name;

    private String displayName;

    private String avatar;
}
