/*
 * Stand-in for AppIntro's slide fragment (com.github.paolorotolo.appintro.AppIntroFragment), on
 * androidx Fragments (see SliderPage for why). Only newInstance(SliderPage): a title, an image and
 * a description on the slide's background.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

/**
 * Builds a slide fragment: newInstance stores a SliderPage's title, description, image and
 * background ids as arguments; onCreateView shows them in the inflated layout, skipping an image
 * or background id of 0.
 */
public class AppIntroFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG = "bg";

    public static AppIntroFragment newInstance(SliderPage sliderPage) {
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, sliderPage.getTitle());
        args.putCharSequence(ARG_DESC, sliderPage.getDescription());
        args.putInt(ARG_DRAWABLE, sliderPage.getImageDrawable());
        args.putInt(ARG_BG, sliderPage.getBgDrawable());

        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        View view = inflater.inflate(R.layout.appintro_fragment, container, false);

        ((TextView) view.findViewById(R.id.appintro_title)).setText(args.getCharSequence(ARG_TITLE));
        ((TextView) view.findViewById(R.id.appintro_description)).setText(args.getCharSequence(ARG_DESC));
        if (args.getInt(ARG_DRAWABLE) != 0) {
            ((ImageView) view.findViewById(R.id.appintro_image)).setImageResource(args.getInt(ARG_DRAWABLE));
        }
        if (args.getInt(ARG_BG) != 0) {
            view.setBackgroundResource(args.getInt(ARG_BG));
        }
        return view;
    }
}
