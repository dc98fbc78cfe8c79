package fr.raldario.core.beans;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An entry of the application's menu. Only the shared columns are mapped; the app reads nothing else of it.
 */
@DatabaseTable(tableName = "menu")
public class MenuBeans extends AbstractBeans {

    private static final long serialVersionUID = 5529817434609212117L;

    public MenuBeans() {
        super();
    }
}
