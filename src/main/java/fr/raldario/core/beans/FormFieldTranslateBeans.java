package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A translation of a form's field. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "formFieldTranslate")
public class FormFieldTranslateBeans extends AbstractBeans {

    private static final long serialVersionUID = 6681533013987004571L;

    public FormFieldTranslateBeans() {
        super();
    }
}
