package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Date of the server's last update for one fully expanded request URL, sent back as
 * If-Modified-Since on the next request to that URL.
 */
@DatabaseTable(tableName = "synchronize")
public class Synchronize extends AbstractBeans implements Cloneable {

    private static final long serialVersionUID = -8146452318180331718L;

    @DatabaseField(index = true)
    protected String url;

    @DatabaseField
    protected Date date;

    public Synchronize() {
        super();
    }

    public Synchronize(String url) {
        super();
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * A copy whose date does not change with the original's.
     */
    @Override
    public Synchronize clone() throws CloneNotSupportedException {
        Synchronize copy = (Synchronize) super.clone();
        copy.date = date == null ? null : new Date(date.getTime());
        return copy;
    }
}
