package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A translation of a form's catalog entry. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "formCatalogTranslate")
public class FormCatalogTranslateBeans extends AbstractBeans {

    private static final long serialVersionUID = 2297806815404663780L;

    public FormCatalogTranslateBeans() {
        super();
    }
}
