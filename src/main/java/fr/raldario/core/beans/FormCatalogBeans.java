package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A catalog entry offered by a form. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "formCatalog")
public class FormCatalogBeans extends AbstractBeans {

    private static final long serialVersionUID = -8870132104127305548L;

    public FormCatalogBeans() {
        super();
    }
}
