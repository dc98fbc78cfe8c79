/*
 * Base class for background tasks that keeps the Context and the shared Environment, and handles a
 * failed login by asking for the password again. Its onLoginFailExecute override shows a dialog.
 * The dialog's positive button starts a second task that writes the typed password into the
 * Environment, connects through the REST user DAO, and saves the returned user through the SQL
 * user DAO. The outcome comes back as a Reconnect whose state picks a toast, or reopens the dialog
 * after another login failure.
 */
package fr.raldario.thuitcoursier.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.thuitcoursier.R;
import fr.raldario.thuitcoursier.environment.Environment;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public abstract class PadAsyncTask<Params, Progress, Result> extends Asynchronous<Params, Progress, Result> {

    /**
     * Used to inflate the dialog, build toasts and construct both DAOs; the AlertDialog needs a
     * context that can show windows, such as an Activity.
     */
    private Context mContext;
    /**
     * Shared with callers, so the password written during reconnection is seen by every holder of
     * this same instance.
     */
    private Environment mEnvironment;

    public PadAsyncTask(Context context, Environment environment) {
        super(context);
        mContext = context;
        mEnvironment = environment;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    public Environment getEnvironment(){
        return mEnvironment;
    }

    /**
     * Asks the user for the password again, then retries the connection and
     * stores the refreshed user locally.
     */
    @Override
    protected void onLoginFailExecute(LoginException exception) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is passed because setView attaches the inflated layout to the dialog.
        View view = inflater.inflate(R.layout.dialog_login, null, false);
        // Declared final so the task created in the click listener can read the field after the
        // button is pressed.
        final EditText password = view.findViewById(R.id.dialog_login_password);
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string._title_reconnect));
        builder.setMessage(mContext.getString(R.string._label_reconnect));
        builder.setView(view);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // The network connection and the database write run on a worker thread, and
               // onPostExecute handles the result back on the main thread.
               AsyncTask<Void, Void, Reconnect> reconnectTask = new AsyncTask<Void, Void, Reconnect>() {
                   @Override
                   protected Reconnect doInBackground(Void... voids) {
                       String passwordText = password.getText().toString();
                       // The password is set on the shared environment before connecting,
                       // because connect and the later REST calls read it from there.
                       mEnvironment.setPassword(passwordText);
                       try {
                           UserBeans user = new fr.raldario.core.dao.rest.UserDaoImpl(mContext).connect(mEnvironment);
                           if(user != null) {
                               // The typed password is copied onto the returned user so the record
                               // saved locally holds the password that just worked.
                               user.setPassword(passwordText);
                               // Written fully qualified because the REST DAO and the SQL DAO
                               // share the simple name UserDaoImpl.
                               fr.raldario.core.dao.sql.UserDaoImpl userDao = new fr.raldario.core.dao.sql.UserDaoImpl(mContext);
                               userDao.saveByServerPK(mEnvironment, user);
                               return new Reconnect();
                           }
                       } catch (LoginException exception) {
                           // The static type LoginException selects the LOGIN_FAIL constructor of
                           // Reconnect.
                           return new Reconnect(exception);
                       } catch (DaoException exception){
                           return new Reconnect(exception);
                       } catch (HttpStatusCodeException | ResourceAccessException exception){
                           // This goes to the Exception constructor, so HTTP status and network
                           // failures are reported as RESOURCE_ACCESS_ERROR.
                           return new Reconnect(exception);
                       } catch (HourException | UpdateException | DisableException | ResetException exception){
                           // A clock to set or an account the server refuses shows the generic error.
                           return new Reconnect(new DaoException(exception));
                       }
                       return null;
                   }

                   @Override
                   protected void onPostExecute(Reconnect reconnect) {
                      if(reconnect.mState == ReconnectState.SUCCESS){
                          Toast.makeText(mContext, R.string._label_reconnect_success, Toast.LENGTH_LONG)
                                  .show();
                      } else if(reconnect.mState == ReconnectState.LOGIN_FAIL){
                          // The cast holds because only the LoginException constructor sets
                          // LOGIN_FAIL; calling the hook again reopens the dialog, so the user can
                          // retry until the login succeeds or the dialog is dismissed.
                          onLoginFailExecute((LoginException) reconnect.mException);
                      }else if(reconnect.mState == ReconnectState.ERROR){
                          Toast.makeText(mContext, R.string._error, Toast.LENGTH_LONG)
                                  .show();
                      } else if(reconnect.mState == ReconnectState.RESOURCE_ACCESS_ERROR){
                          Toast.makeText(mContext, R.string._error_no_network, Toast.LENGTH_LONG)
                                  .show();
                      }
                   }
               };
               // Each press builds a fresh task, since an AsyncTask instance can be executed only
               // once.
               reconnectTask.execute();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
