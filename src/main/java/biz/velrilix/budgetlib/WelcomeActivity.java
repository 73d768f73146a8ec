/*
 * Shows a six-page AppIntro2 welcome slider, one SliderPage per topic, all on one shared
 * background colour. Skip and Done both just close the screen, so neither triggers any follow-up
 * action.
 */
package biz.velrilix.budgetlib;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class WelcomeActivity extends AppIntro2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The colour resource is read once and reused for every slide, so all six pages share one
        // background.
        int backgroudColor = getResources().getColor(R.color.color_material_welcome_background);
        SliderPage About = new SliderPage();
        About.setTitle(getText(R.string.welcome_about));
        About.setDescription(getText(R.string.welcome_about_summary));
        About.setImageDrawable(R.drawable.ic_welcome_about);
        About.setBgColor(backgroudColor);
        // Slides appear in the order they are added, so this About page is always shown first.
        addSlide(AppIntroFragment.newInstance(About));

        SliderPage SaveTime = new SliderPage();
        SaveTime.setTitle(getText(R.string.welcome_save_time));
        SaveTime.setDescription(getText(R.string.welcome_save_time_summary));
        SaveTime.setImageDrawable(R.drawable.ic_welcome_save_time);
        SaveTime.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(SaveTime));

        SliderPage Teamwork = new SliderPage();
        Teamwork.setTitle(getText(R.string.welcome_teamwork));
        Teamwork.setDescription(getText(R.string.welcome_teamwork_summary));
        Teamwork.setImageDrawable(R.drawable.ic_welcome_teamwork);
        Teamwork.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(Teamwork));

        SliderPage MakeClear = new SliderPage();
        MakeClear.setTitle(getText(R.string.welcome_make_clear));
        MakeClear.setDescription(getText(R.string.welcome_make_clear_summary));
        MakeClear.setImageDrawable(R.drawable.ic_welcome_make_clear);
        MakeClear.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(MakeClear));

        SliderPage UseReports = new SliderPage();
        UseReports.setTitle(getText(R.string.welcome_use_reports));
        UseReports.setDescription(getText(R.string.welcome_use_reports_summary));
        UseReports.setImageDrawable(R.drawable.ic_welcome_result);
        UseReports.setBgColor(backgroudColor);
        addSlide(AppIntroFragment.newInstance(UseReports));

        SliderPage Help = new SliderPage();
        Help.setTitle(getText(R.string.welcome_help));
        Help.setDescription(getText(R.string.welcome_help_summary));
        Help.setImageDrawable(R.drawable.ic_welcome_help);
        Help.setBgColor(backgroudColor);
        // Help is added last, so it is the page shown when Done becomes available.
        addSlide(AppIntroFragment.newInstance(Help));
    }

    /**
     * Skip and Done behave the same way; neither records that the welcome slides were seen.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        finish();
    }

}
