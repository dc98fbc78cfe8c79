package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Body of every JSON answer of the server: one page of beans, the total number of matching beans
 * (what paging loops on) and the date of the server's last update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListResponse<T> implements Serializable {

    private static final long serialVersionUID = -3061812553590766301L;

    private List<T> beans = new ArrayList<>();

    private int size;

    private Date lastUpdateDate;

    public ListResponse() {
    }

    /**
     * Wraps a bean as though the server had returned it alone.
     */
    public void initFromRestBeans(T pBean) {
        beans = new ArrayList<>();
        beans.add(pBean);
        size = 1;
    }

    public List<T> getBeans() {
        return beans;
    }

    public void setBeans(List<T> beans) {
        this.beans = beans;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return beans == null || beans.isEmpty();
    }
}
