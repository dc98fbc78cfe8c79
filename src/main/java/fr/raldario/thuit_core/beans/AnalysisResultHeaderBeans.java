package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The results of a patient sent to a sampler or an establishment, and whether they have been read.
 * The lines are an eager ORMLite foreign collection (rows of analysisResult, column header_id),
 * saved by the header DAO after the header.
 */
@DatabaseTable(tableName = "analysisResultHeader")
public class AnalysisResultHeaderBeans extends AbstractBeans {

    private static final long serialVersionUID = -2658196606520264707L;

    @DatabaseField
    protected String samplerId;

    @DatabaseField
    protected String establishmentSampleId;

    @DatabaseField
    protected String patientId;

    @DatabaseField
    protected Date resultDate;

    @DatabaseField
    protected boolean read;

    @DatabaseField
    protected Date dateO;

    @ForeignCollectionField(eager = true)
    protected Collection<AnalysisResultBeans> resultLines = new ArrayList<>();

    public AnalysisResultHeaderBeans() {
        super();
    }

    public Collection<AnalysisResultBeans> getResultLines() {
        return resultLines;
    }
}
