/*
 * Shows the start time and the racing name of a tour passed under EXTRA_TOUR, or restored from the
 * saved state after recreation. The racing is looked up by the tour's racing server key, using the
 * environment set up by the base class.
 */
package fr.raldario.thuitcoursier.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.sql.RacingDaoImpl;
import fr.raldario.thuitcoursier.R;

public class TourHistoricActivity extends ThuitCoursierActivity {

    public static final String EXTRA_TOUR =
            "fr.raldario.thuitcoursier.activities.HistoricActivity.tour";

    private TourBeans mTour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_historic);
        Bundle extras = getIntent().getExtras();
        // Saved state takes precedence over the launch extras.
        Bundle bundle = (savedInstanceState == null) ? extras : savedInstanceState;

        mTour = (TourBeans)bundle.get(TourHistoricActivity.EXTRA_TOUR);
        // mEnvironment is already set by super.onCreate when this lookup runs.
        RacingBeans racing = new RacingDaoImpl(this).findByServerPK(mEnvironment,
                mTour.getRacingPK());
        TextView textStartTime = findViewById(R.id.historic_start_time);
        textStartTime.setText(getString(R.string.information_label_start_time,
                DateFormat.getTimeFormat(getApplicationContext()).format(mTour.getBeginDate())));

        TextView textRacingName = findViewById(R.id.historic_racing_name);
        textRacingName.setText(racing.getName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the launch key so onCreate reads both bundles the same way.
        outState.putSerializable(TourHistoricActivity.EXTRA_TOUR, mTour);
    }
}
