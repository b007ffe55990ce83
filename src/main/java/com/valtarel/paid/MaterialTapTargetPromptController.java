/*
 * Walks the user through a chain of tap-target prompts from the MaterialTapTargetPrompt library.
 * Each prompt highlights one view of MainActivity, and when its listener sees state 4 or 6 it
 * prepares the next view and opens the next prompt. Following the listeners from
 * showFabPrompt_action, the order is: action, my location, panel, compass, man-overboard frame,
 * map layer, long-press button, then the toolbar menu prompt, which ends the chain. Several steps
 * show or enable a button, according to the "in_navigation" and "is_vr" preferences, so the next
 * target is visible while highlighted, and the step after resets it.
 * showFabPromptnmea_service_started stands apart and only highlights the service switch in the
 * drawer.
 */
package com.valtarel.paid;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

/**
 * Every prompt is built against mainActivity and looks its targets up by id each time. The
 * activity's layout must therefore already be set when this object is constructed and when any
 * prompt method runs.
 */
public class MaterialTapTargetPromptController {

    /**
     * Drawer view looked up once in the constructor; the side-navigation and service-switch
     * prompts read its menu.
     */
    public NavigationView navigationView;
    public MainActivity mainActivity;

    public MaterialTapTargetPromptController(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        navigationView = mainActivity.findViewById(R.id.nav_view);
    }

    /**
     * Highlights the compass button. On state 4 or 6 it makes the man-overboard frame visible
     * before its own prompt targets it. It disables the man-overboard button when "in_navigation"
     * is false (the default is true), then starts showFabPrompt_Mob.
     */
    public void showFabPrompt_Compass() {

        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(mainActivity.findViewById(R.id.fab_compass))
                .setPrimaryText(mainActivity.getString(R.string.prompt_fab_compass_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_fab_compass_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        // State 3 does nothing here, so pressing the target does not advance the
                        // chain; only state 4 or 6 leads to the next prompt, as in the other
                        // listeners.
                        if (state == 3) {
                            // User has pressed the prompt target
                        } else if (state == 4 || state == 6) {
                            final FrameLayout fl_mob = mainActivity.findViewById(R.id.fl_mob);
                            FloatingActionButton fabMob = mainActivity.findViewById(R.id.fab_mob);
                            fl_mob.setVisibility(View.VISIBLE);
                            // Reads the default preference file through the application context,
                            // so the values match those the rest of the app saves there.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
                            if (!preferences.getBoolean("in_navigation", true)) {
                                fabMob.setEnabled(false);
                            }
                            showFabPrompt_Mob();
                        }
                    }
                }).show();
    }

    /**
     * Highlights the map-layer button; on state 4 or 6 the chain goes on to the long-press prompt.
     */
    public void showFabPrompt_Map_layer() {

        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(mainActivity.findViewById(R.id.fab_layer))
                .setPrimaryText(mainActivity.getString(R.string.prompt_fab_layer_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_fab_layer_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        if (state == 3) {
                            // User has pressed the prompt target
                        } else if (state == 4 || state == 6) {
                            showFabPrompt_longPress();
                        }
                    }
                }).show();
    }

    /**
     * Reverses what showFabPrompt_Compass set up. The man-overboard button is re-enabled, and
     * outside navigation the frame is hidden again, so there it is visible only while highlighted.
     * Then the map-layer prompt follows.
     */
    public void showFabPrompt_Mob() {

        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(mainActivity.findViewById(R.id.fl_mob))
                .setPrimaryText(mainActivity.getString(R.string.prompt_fab_mob_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_fab_mob_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {

                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        if (state == 3) {
                            // User has pressed the prompt target
                        } else if (state == 4 || state == 6) {
                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
                            final FrameLayout fl_mob = mainActivity.findViewById(R.id.fl_mob);
                            final FloatingActionButton fabMob = mainActivity.findViewById(R.id.fab_mob);
                            fabMob.setEnabled(true);
                            if (!preferences.getBoolean("in_navigation", true)) {
                                fl_mob.setVisibility(View.GONE);
                            }
                            showFabPrompt_Map_layer();
                        }
                    }
                }).show();
    }

    /**
     * Highlights the action button. On state 4 or 6, when "is_vr" is true (default false), it
     * shows the my-location button but disables it, giving the next prompt a visible target. It
     * then opens showFabPrompt_my_location.
     */
    @SuppressLint("RestrictedApi")
    public void showFabPrompt_action() {

        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(mainActivity.findViewById(R.id.fab_action))
                .setPrimaryText(mainActivity.getString(R.string.prompt_fab_action_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_fab_action_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        if (state == 3) {
                            // User has pressed the prompt target
                        } else if (state == 4 || state == 6) {
                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
                            if (preferences.getBoolean("is_vr", false)) {
                                FloatingActionButton mLocFab = mainActivity.findViewById(R.id.fab_mylocation);
                                mLocFab.setVisibility(View.VISIBLE);
                                mLocFab.setEnabled(false);
                            }
                            showFabPrompt_my_location();
                        }
                    }
                }).show();
    }

    /**
     * Shows the long-press button before the prompt is built, so the target is on screen while
     * highlighted. The listener hides it again on state 4 or 6 before the menu prompt starts.
     */
    public void showFabPrompt_longPress() {
        final ImageButton buttonLongPress = mainActivity.findViewById(R.id.buttonLongPress);
        buttonLongPress.setVisibility(View.VISIBLE);
        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(mainActivity.findViewById(R.id.buttonLongPress))
                .setPrimaryText(mainActivity.getString(R.string.prompt_long_press_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_long_press_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        if (state == 3) {
                            // User has pressed the prompt target
                        } else if (state == 4 || state == 6) {
                            buttonLongPress.setVisibility(View.GONE);
                            showSideNavigationPrompt();

                        }
                    }
                }).show();
    }

    /**
     * Last prompt of the chain. Auto-dismiss and auto-finish are off, so the prompt stays up until
     * the user presses the target; its listener then finishes it.
     */
    public void showSideNavigationPrompt() {
        PromptOptions<?> options = new MaterialTapTargetPrompt.Builder(mainActivity)
                .setPrimaryText(R.string.prompt_menu_primary)
                .setSecondaryText(R.string.prompt_menu_secondary)
                .setFocalPadding(R.dimen.dp40)
                .setAnimationInterpolator(new FastOutSlowInInterpolator())
                .setMaxTextWidth(R.dimen.tap_target_menu_max_width)
                .setIcon(R.drawable.ic_menu)
                .setAutoDismiss(false)
                .setAutoFinish(false);

        // Takes the toolbar's child at index 1 as the menu button, so the target depends on the
        // order of the toolbar's children.
        View view = ((Toolbar) mainActivity.findViewById(R.id.toolbar_main)).getChildAt(1);

        options.setTarget(view);
        options.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                // Pressing the target reveals the reset-all drawer entry. It then calls finish()
                // by hand, which is needed because auto-finish is off. Finally it posts a task
                // that hides the entry again after 10000 ms, i.e. ten seconds.
                if (state == 3) {
                    // User has pressed the prompt target: show the reset entry for a while
                    navigationView.getMenu().findItem(R.id.nav_reset_all).setVisible(true);
                    prompt.finish();

                    // new Handler() binds to the looper of the thread running this listener, so
                    // the delayed hide runs on that same thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            navigationView.getMenu().findItem(R.id.nav_reset_all).setVisible(false);
                        }
                    }, 10000);
                }
            }
        });
        options.show();
    }

    /**
     * Highlights the my-location button. On state 4 or 6 it shows the panel button for the next
     * prompt and disables it outside navigation. Under "is_vr" it makes my-location INVISIBLE (it
     * keeps its layout space) and re-enables it, reversing showFabPrompt_action.
     */
    @SuppressLint("RestrictedApi")
    public void showFabPrompt_my_location() {

        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(mainActivity.findViewById(R.id.fab_mylocation))
                .setPrimaryText(mainActivity.getString(R.string.prompt_fab_my_location_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_fab_my_location_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        if (state == 3) {
                            // User has pressed the prompt target
                        } else if (state == 4 || state == 6) {
                            final FloatingActionButton fabPanel = mainActivity.findViewById(R.id.fab_panel);
                            fabPanel.setVisibility(View.VISIBLE);
                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
                            if (preferences.getBoolean("is_vr", false)) {
                                FloatingActionButton mLocFab = mainActivity.findViewById(R.id.fab_mylocation);
                                mLocFab.setVisibility(View.INVISIBLE);
                                mLocFab.setEnabled(true);
                            }
                            if (!preferences.getBoolean("in_navigation", true)) {
                                fabPanel.setEnabled(false);
                            }
                            showFabPrompt_panel();
                        }
                    }
                }).show();
    }

    /**
     * Highlights the panel button. On state 4 or 6 it starts the compass prompt, then re-enables
     * the panel button and hides it outside navigation, reversing showFabPrompt_my_location.
     */
    @SuppressLint("RestrictedApi")
    public void showFabPrompt_panel() {

        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(mainActivity.findViewById(R.id.fab_panel))
                .setPrimaryText(mainActivity.getString(R.string.prompt_fab_panel_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_fab_panel_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {

                        if (state == 3) {
                            // User has pressed the prompt target
                        } else if (state == 4 || state == 6) {

                            // The compass prompt is opened before the panel button is reset; the
                            // reset below still runs in this same callback, right after show()
                            // returns.
                            showFabPrompt_Compass();

                            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
                            FloatingActionButton fabPanel = mainActivity.findViewById(R.id.fab_panel);
                            fabPanel.setEnabled(true);
                            if (!preferences.getBoolean("in_navigation", true)) {
                                fabPanel.setVisibility(View.GONE);
                            }
                        }
                    }

                }).show();
    }

    /**
     * Highlights the action view of the start-service drawer item, cast to CompoundButton. Its
     * listener is empty, so this prompt leads to no further step.
     */
    public void showFabPromptnmea_service_started() {

        Menu nav_menu = navigationView.getMenu();
        MenuItem nav_start_service_item = nav_menu.findItem(R.id.nav_start_service);
        CompoundButton switch_service = (CompoundButton) MenuItemCompat.getActionView(nav_start_service_item);

        new MaterialTapTargetPrompt.Builder(mainActivity)
                .setTarget(switch_service)
                .setPrimaryText(mainActivity.getString(R.string.prompt_mi_nav_start_service_primary))
                .setSecondaryText(mainActivity.getString(R.string.prompt_mi_nav_start_service_secondary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {

                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                    }
                })
                .show();
    }

}
