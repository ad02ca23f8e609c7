/*
 * Stand-in for the AppIntro library's SliderPage (no served AppIntro has it on androidx): a small
 * working replacement with the members that GuideActivity and AppIntroFragment use.
 */
package com.github.paolorotolo.appintro.model;

public class SliderPage {

    private CharSequence title;
    private CharSequence description;
    private int imageDrawable;
    private int bgDrawable;

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    /** @param imageDrawable a drawable resource id */
    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getBgDrawable() {
        return bgDrawable;
    }

    /** @param bgDrawable a drawable or colour resource id */
    public void setBgDrawable(int bgDrawable) {
        this.bgDrawable = bgDrawable;
    }
}
