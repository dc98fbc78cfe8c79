package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A translation of a catalog entry. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "catalogTranslate")
public class CatalogTranslateBeans extends AbstractBeans {

    private static final long serialVersionUID = -5650916447617046511L;

    public CatalogTranslateBeans() {
        super();
    }
}
