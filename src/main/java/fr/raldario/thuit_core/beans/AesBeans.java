package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A document of the labo kept as a PDF. pdf and uploaded are local: the server's copy does not
 * replace them.
 */
@DatabaseTable(tableName = "aes")
public class AesBeans extends AbstractBeans {

    private static final long serialVersionUID = -6838650069946547219L;

    /**
     * Local path of the PDF file.
     */
    @DatabaseField
    protected String pdf;

    @DatabaseField
    protected boolean uploaded;

    public AesBeans() {
        super();
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
