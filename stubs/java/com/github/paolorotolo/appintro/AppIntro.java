/*
 * Stand-in for the AppIntro library's AppIntro activity (no served AppIntro works on androidx):
 * a small working replacement with the members GuideActivity uses. It shows the added slides one
 * at a time above a bar with Skip, Next and Done; Done replaces Next on the last slide. The
 * permissions given to askForPermissions are requested when their slide is shown.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides change here only through the Next button, with no swiping and no page indicator, unlike
 * the AppIntro library, which pages its slides in a ViewPager with indicator dots.
 */
public abstract class AppIntro extends AppCompatActivity {

    private static final int PERMISSIONS_REQUEST = 1;

    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private String[] permissions;
    private int permissionSlide;
    private FrameLayout container;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.DKGRAY);
        skipButton = addButton(bar, "건너뛰기");
        nextButton = addButton(bar, "다음");
        doneButton = addButton(bar, "완료");
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        nextButton.setOnClickListener(v -> showSlide(current + 1));
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
    }

    private Button addButton(LinearLayout bar, String text) {
        Button button = new Button(this);
        button.setText(text);
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    /**
     * @param slideNumber the slide, counted from 1, whose showing asks for the permissions
     */
    public void askForPermissions(String[] permissions, int slideNumber) {
        this.permissions = permissions;
        this.permissionSlide = slideNumber;
    }

    private Fragment currentSlide() {
        return current >= 0 ? slides.get(current) : null;
    }

    private void showSlide(int index) {
        Fragment old = currentSlide();
        current = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commitNow();
        boolean last = index == slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
        onSlideChanged(old, slides.get(index));
        if (permissions != null && index + 1 == permissionSlide) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
        }
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
