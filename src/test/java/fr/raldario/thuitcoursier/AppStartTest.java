/*
 * Starts the app as its manifest declares it and walks from the launcher screen to the about
 * screen. It checks the application class, the launcher activity and the login form's four
 * controls. It then checks that the about menu item starts AboutActivity, which shows the version.
 * The login screen is also drawn to a PNG file for people to inspect.
 */
package fr.raldario.thuitcoursier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import fr.raldario.thuitcoursier.activities.AboutActivity;
import fr.raldario.thuitcoursier.activities.LoginActivity;
import fr.raldario.thuitcoursier.environment.Environment;

/** The app starts through its manifest: the Application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsLoginAndAboutShowsVersion() throws Exception {
        // The cast fails if the manifest names another Application class.
        ThuitCoursierApplication application = (ThuitCoursierApplication) RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("6.0", Environment.VERSION_NAME);

        // setup drives the activity through create, start and resume, so its views exist before
        // they are looked up.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        LoginActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.login_login) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login_password) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login_labo) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login_connect) instanceof Button);
        screenshot(activity.getWindow().getDecorView(), "login.png");

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        // Robolectric records the started intent without launching it, so the about screen is
        // built from that intent below.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView version = aboutActivity.findViewById(R.id.about_version);
        assertTrue(version.getText().toString().contains(Environment.VERSION_NAME));
    }

    /** Leaves a picture of the screen in target/screenshots, for a reader to look at. */
    private static void screenshot(View view, String name) throws Exception {
        // Nothing lays out the window here, so the view is measured and placed at a fixed 1080 by
        // 1920 before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // Passes when the directory already exists or has just been made.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
