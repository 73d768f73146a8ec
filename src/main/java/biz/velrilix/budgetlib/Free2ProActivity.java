/*
 * Shows a single intro slide on the AppIntro2 screen, with its title, description, image and
 * background colour taken from resources. When Done is pressed, it restores the database from the
 * stream named by the launching intent's EXTRA_STREAM extra and then closes. Skip closes the
 * screen without restoring anything.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import bme.database.adapters.DatabaseHelper;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Класс описания платного функционала, переведенного из бесплатной версии
 *
 */
public class Free2ProActivity extends AppIntro2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int color = getResources().getColor(R.color.color_material_welcome_background);
        SliderPage sliderPage = new SliderPage();
        sliderPage.setTitle(getText(R.string.menu_import));
        sliderPage.setDescription(getText(R.string.menu_import_free));
        sliderPage.setImageDrawable(R.drawable.ic_welcome_pro);
        sliderPage.setBgColor(color);
        addSlide(AppIntroFragment.newInstance(sliderPage));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The Uri comes from the intent that started this screen. If it is missing, or
        // openInputStream throws FileNotFoundException, the restore is skipped and the screen
        // still finishes.
        Uri file = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (file != null) {
            InputStream  fis = null;
            try {
                fis = getContentResolver().openInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fis != null) {
                DatabaseHelper.restoreDb(this, fis, "", false, true);
            }
        }
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        finish();
    }

}
