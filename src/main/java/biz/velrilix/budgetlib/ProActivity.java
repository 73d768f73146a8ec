/*
 * Shows a six-page AppIntro2 slider that presents the paid edition's features, one SliderPage per
 * feature, all on one shared background colour. Skip simply closes the screen, while Done first
 * calls MenuHelp.showManualVersions and then closes. Other code opens the screen through the
 * static show method, which needs only a Context.
 */
package biz.velrilix.budgetlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import bme.ui.menu.MenuHelp;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class ProActivity extends AppIntro2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The colour resource is read once and applied to every slide, so all six pages share one
        // background.
        int backgroudColor = getResources().getColor(R.color.color_material_welcome_background);
        SliderPage About = new SliderPage();
        About.setTitle(getText(R.string.welcome_free_to_pro_about));
        About.setDescription(getText(R.string.welcome_free_to_pro_about_summary));
        About.setImageDrawable(R.drawable.ic_welcome_pro);
        About.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(About));

        SliderPage Notifications = new SliderPage();
        Notifications.setTitle(getText(R.string.welcome_free_to_pro_notifications));
        Notifications.setDescription(getText(R.string.welcome_free_to_pro_notifications_summary));
        Notifications.setImageDrawable(R.drawable.ic_welcome_save_time);
        Notifications.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(Notifications));

        SliderPage Alarms = new SliderPage();
        Alarms.setTitle(getText(R.string.welcome_free_to_pro_alarms));
        Alarms.setDescription(getText(R.string.welcome_free_to_pro_alarms_summary));
        Alarms.setImageDrawable(R.drawable.ic_welcome_alarms);
        Alarms.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(Alarms));

        SliderPage Teamwork = new SliderPage();
        Teamwork.setTitle(getText(R.string.welcome_free_to_pro_teamwork));
        Teamwork.setDescription(getText(R.string.welcome_free_to_pro_teamwork_summary));
        Teamwork.setImageDrawable(R.drawable.ic_welcome_teamwork);
        Teamwork.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(Teamwork));

        SliderPage Shortcuts = new SliderPage();
        Shortcuts.setTitle(getText(R.string.welcome_free_to_pro_shortcuts));
        Shortcuts.setDescription(getText(R.string.welcome_free_to_pro_shortcuts_summary));
        Shortcuts.setImageDrawable(R.drawable.ic_welcome_result);
        Shortcuts.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(Shortcuts));

        // The closing slide reuses the About title and image but pairs them with a different
        // summary text.
        SliderPage More = new SliderPage();
        More.setTitle(getText(R.string.welcome_free_to_pro_about));
        More.setDescription(getText(R.string.welcome_free_to_pro_more_summary));
        More.setImageDrawable(R.drawable.ic_welcome_pro);
        More.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(More));

        trackEvent(this, "UI", "To Pro dialog", "", null);
    }

    /**
     * Skipping closes the slider without the follow-up that Done performs.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The manual-versions screen is requested before finish, so it is started while this
        // activity is still alive.
        MenuHelp.showManualVersions(this);
        finish();
    }

    private static void trackEvent(Context context, String category, String label, String action, Long value) {
    }

    /**
     * The intent carries no extras, so every launch shows the same fixed set of slides.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, ProActivity.class);
        context.startActivity(intent);
    }
}
