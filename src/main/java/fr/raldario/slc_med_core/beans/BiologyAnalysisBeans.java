package fr.raldario.slc_med_core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

import java.math.BigDecimal;

/**
 * A biology analysis of the labo's catalog. sendSidepId (CatalogDao.YES / NO) tells whether its
 * results are sent to SIDEP.
 */
@DatabaseTable(tableName = "biologyAnalysis")
public class BiologyAnalysisBeans extends AbstractBeans {

    private static final long serialVersionUID = 6218842546208531736L;

    @DatabaseField
    protected Long sendSidepId;

    @DatabaseField
    protected Long resultId;

    @DatabaseField
    protected Long inputModeResultId;

    @DatabaseField
    protected Integer minimumWaitingTime;

    @DatabaseField
    protected String labelUpper;

    @DatabaseField
    protected String synonymousUpper;

    @DatabaseField
    protected String loincCode;

    @DatabaseField
    protected Long titlePK;

    @DatabaseField
    protected Long subTitlePK;

    @DatabaseField
    protected String preAnalyticAlert;

    @DatabaseField
    protected Long groupingPK;

    @DatabaseField
    protected String valueChoice;

    @DatabaseField
    protected String documentaryUrl;

    @DatabaseField
    protected String platform;

    @DatabaseField
    protected BigDecimal price;

    @DatabaseField
    protected String resultDelay;

    @DatabaseField(columnName = "colorCodedTube_id")
    protected String colorCodedTube;

    @DatabaseField
    protected String refundPK;

    public BiologyAnalysisBeans() {
        super();
    }

    public Long getSendSidepId() {
        return sendSidepId;
    }
}
