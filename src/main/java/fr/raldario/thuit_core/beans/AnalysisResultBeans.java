package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A line of an analysis result. Rows are linked to their header by its local id (column
 * header_id).
 */
@DatabaseTable(tableName = "analysisResult")
public class AnalysisResultBeans extends AbstractBeans {

    private static final long serialVersionUID = 7797590186431306066L;

    /**
     * Back reference, stored as the header's local id but not sent to the server.
     */
    @JsonIgnore
    @DatabaseField(foreign = true)
    protected AnalysisResultHeaderBeans header;

    public AnalysisResultBeans() {
        super();
    }

    @JsonIgnore
    public void setHeader(AnalysisResultHeaderBeans header) {
        this.header = header;
    }
}
