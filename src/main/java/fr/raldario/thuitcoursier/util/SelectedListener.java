/*
 * Callback for taps and long presses on list items, passed the Context, the Environment, the view,
 * its position and the bound item.
 */
package fr.raldario.thuitcoursier.util;

import android.content.Context;
import android.view.View;

import fr.raldario.thuitcoursier.environment.Environment;

public interface SelectedListener {

    void onSelectedItem(Context context, Environment environment, View view, int position, Object selectedItem);

    boolean onLongPressItem(Context context, Environment environment, View view, int position, Object selectedItem);

}
