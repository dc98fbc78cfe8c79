/*
 * Base for Android AsyncTasks that runs subclass work in doIt on a background thread and turns any
 * thrown Exception into an AsyncTaskResult tagged by its kind. On the UI thread, onPostExecute
 * dispatches that result to one overridable hook per kind. The Context is held through a
 * WeakReference, and once it has been collected no hook runs at all. The default hooks log, show a
 * toast or show a dialog, while onSuccessExecute and onLoginFailExecute do nothing unless
 * overridden.
 */
package fr.raldario.core.dao.rest.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.raldario.core.R;
import fr.raldario.core.dao.rest.utils.AsyncTaskResult.ERROR_TYPE;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;

import java.lang.ref.WeakReference;

import org.springframework.web.client.ResourceAccessException;

/**
 * Subclasses choose Params, Progress and Result, but the task's own result type is fixed to
 * AsyncTaskResult<Result>.
 */
public abstract class Asynchronous<Params, Progress, Result> extends AsyncTask<Params, Progress, AsyncTaskResult<Result>> {

    /**
     * Log tag for onFailExecute.
     */
    private static final String TAG = "fr.raldario";
    private WeakReference<Context> mContext;
    private WeakReference<Fragment> mFragment;

    public Asynchronous(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    public Context getContext() {
        if (mContext == null) {
            return null;
        }
        // Returns null once the Context has been garbage collected; onPostExecute checks for this
        // before any hook runs.
        return mContext.get();
    }

    /**
     * Marked final so subclasses put their work in doIt. Each named exception type is paired with
     * its own ERROR_TYPE, and anything else that is an Exception becomes OTHER. Errors are not
     * Exceptions and are not caught here.
     */
    @Override
    final protected AsyncTaskResult<Result> doInBackground(Params... params) {
        try {
            return new AsyncTaskResult<Result>(doIt(params));
        } catch (LoginException e) {
            return new AsyncTaskResult<Result>(e, ERROR_TYPE.LOGIN);
        } catch (HourException e) {
            return new AsyncTaskResult<Result>(e, ERROR_TYPE.HOUR);
        } catch (UpdateException e) {
            return new AsyncTaskResult<Result>(e, ERROR_TYPE.UPDATE);
        } catch (ResetException e) {
            return new AsyncTaskResult<Result>(e, ERROR_TYPE.RESET);
        } catch (ResourceAccessException e) {
            return new AsyncTaskResult<Result>(e, ERROR_TYPE.RESOURCE_ACCESS);
        } catch (DisableException e) {
            return new AsyncTaskResult<Result>(e, ERROR_TYPE.DISABLE);
        } catch (Exception e) {
            return new AsyncTaskResult<Result>(e, ERROR_TYPE.OTHER);
        }
    }

    /**
     * Runs on the background thread, so it must not touch views; unchecked exceptions such as
     * HourException, ResourceAccessException and DisableException can be thrown without being
     * declared.
     */
    protected abstract Result doIt(Params... params) throws DaoException, LoginException,
            UpdateException, ResetException;

    @Override
    protected void onPostExecute(AsyncTaskResult<Result> r) {
        super.onPostExecute(r);

        // With the Context gone, no callback runs, including onSuccessExecute, so the result is
        // dropped.
        if (getContext() == null) {
            return;
        }

        if (!r.isFail()) {
            onSuccessExecute(r.getResult());
        } else if (r.getType() == ERROR_TYPE.OTHER) {
            onFailExecute(r.getError());
        } else if (r.getType() == ERROR_TYPE.LOGIN) {
            // These casts hold because doInBackground stores each type only together with an
            // exception caught as the matching class.
            onLoginFailExecute((LoginException) r.getError());
        } else if (r.getType() == ERROR_TYPE.HOUR) {
            onHourException((HourException) r.getError());
        } else if (r.getType() == ERROR_TYPE.UPDATE) {
            onUpdateException((UpdateException) r.getError());
        } else if (r.getType() == ERROR_TYPE.RESET) {
            onResetException((ResetException) r.getError());
        } else if (r.getType() == ERROR_TYPE.RESOURCE_ACCESS) {
            onResourceAccessException((ResourceAccessException) r.getError());
        } else if (r.getType() == ERROR_TYPE.DISABLE) {
            onDisableException((DisableException) r.getError());
        }
    }

    protected void onSuccessExecute(Result r) {

    }

    /**
     * Default handling for OTHER and, through onResourceAccessException, for network failures: log
     * only.
     */
    protected void onFailExecute(Exception e) {
        Log.e(TAG, "onFailExecute", e);
    }

    protected void onLoginFailExecute(LoginException e) {

    }

    protected void onHourException(HourException e) {
        // Shows the exception message as a long toast on the UI thread.
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    }

    protected void onUpdateException(UpdateException e) {
        // Dialog whose button opens the store page for this app's own package.
        new AlertDialog.Builder(getContext()).setMessage(R.string.asynchronous_label_update)
                .setPositiveButton(R.string.asynchronous_button_update,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = getContext().getPackageName();

                                // Tries the market: scheme first, and falls back to the web store
                                // page when no installed activity handles it.
                                try {
                                    getContext()
                                            .startActivity(
                                                    new Intent(Intent.ACTION_VIEW, Uri
                                                            .parse("market://details?id="
                                                                    + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    getContext()
                                            .startActivity(
                                                    new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id="
                                                                    + appPackageName)));
                                }
                            }
                        }).show();
    }

    protected void onResetException(ResetException e) {
        // Message-only dialog with no buttons.
        new AlertDialog.Builder(getContext()).setMessage(R.string.asynchronous_label_reset).show();
    }

    protected void onResourceAccessException(ResourceAccessException e) {
        // Network access failures share onFailExecute, so overriding that one hook also covers
        // them unless this one is overridden.
        onFailExecute(e);
    }

    protected void onDisableException(DisableException e) {
        // Message-only dialog with no buttons.
        new AlertDialog.Builder(getContext()).setMessage(R.string.asynchronous_label_disable).show();
    }
}
