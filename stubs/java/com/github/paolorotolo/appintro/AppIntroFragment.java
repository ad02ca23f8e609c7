/*
 * Stand-in for the AppIntro library's AppIntroFragment (no served AppIntro works on androidx):
 * one slide showing a SliderPage's image, title and description on its background.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG = "bg";

    public static AppIntroFragment newInstance(SliderPage sliderPage) {
        AppIntroFragment fragment = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, sliderPage.getTitle());
        args.putCharSequence(ARG_DESC, sliderPage.getDescription());
        args.putInt(ARG_DRAWABLE, sliderPage.getImageDrawable());
        args.putInt(ARG_BG, sliderPage.getBgDrawable());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        if (args.getInt(ARG_BG) != 0) {
            layout.setBackgroundResource(args.getInt(ARG_BG));
        }

        addText(layout, args.getCharSequence(ARG_TITLE), 24);

        ImageView image = new ImageView(requireContext());
        if (args.getInt(ARG_DRAWABLE) != 0) {
            image.setImageResource(args.getInt(ARG_DRAWABLE));
        }
        image.setPadding(0, padding, 0, padding);
        layout.addView(image);

        addText(layout, args.getCharSequence(ARG_DESC), 16);
        return layout;
    }

    private void addText(LinearLayout layout, CharSequence text, float sizeSp) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        // In this stub both texts are always white, unlike AppIntro, whose fragment uses the
        // SliderPage's title and description colours when they are set.
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        layout.addView(view);
    }
}
