// Stand-in for AppIntro's SliderPage: only what this app calls.
package com.github.paolorotolo.appintro.model;

/**
 * Content of one intro slide.
 */
public class SliderPage {
    /**
     * Holds fewer fields than AppIntro's SliderPage, which also carries text colours and
     * typefaces.
     */
    private CharSequence mTitle;
    private CharSequence mDescription;
    private int mImageDrawable;
    private int mBgColor;

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    public void setDescription(CharSequence description) {
        mDescription = description;
    }

    public int getImageDrawable() {
        return mImageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        mImageDrawable = imageDrawable;
    }

    public int getBgColor() {
        return mBgColor;
    }

    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
    }
}
