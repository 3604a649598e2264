/*
 * Stand-in for AppIntro's activity (com.github.paolorotolo.appintro.AppIntro), on androidx
 * Fragments (see SliderPage for why). Only the members GuideActivity calls or overrides: the
 * slides are shown one at a time with Skip, Next and Done buttons (ids skip, next, done); the
 * permissions given to askForPermissions are asked when their slide (counted from 1) comes up.
 */
package com.github.paolorotolo.appintro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AppIntro extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 1;

    private final List<Fragment> slides = new ArrayList<>();
    private final Map<Integer, String[]> permissions = new HashMap<>();
    private int position;

    private Button skipButton;
    private Button nextButton;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_layout);

        skipButton = findViewById(R.id.skip);
        nextButton = findViewById(R.id.next);
        doneButton = findViewById(R.id.done);
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        // Slides change only through this button, and only forward; the library's AppIntro pages
        // its slides in a ViewPager that also follows swipes.
        nextButton.setOnClickListener(v -> showSlide(position + 1));
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the subclass has added its slides in its own onCreate by now
        showSlide(position);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void askForPermissions(String[] permissions, int slidesNumber) {
        this.permissions.put(slidesNumber - 1, permissions);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(position);
    }

    private void showSlide(int newPosition) {
        if (newPosition >= slides.size()) {
            return;
        }
        Fragment old = getSupportFragmentManager().findFragmentById(R.id.appintro_container);
        position = newPosition;
        Fragment slide = slides.get(position);
        if (old != slide) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.appintro_container, slide)
                    .commitNow();
            onSlideChanged(old, slide);
        }

        boolean last = position == slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);

        String[] asked = permissions.remove(position);
        if (asked != null && !granted(asked)) {
            ActivityCompat.requestPermissions(this, asked, REQUEST_PERMISSIONS);
        }
    }

    private boolean granted(String[] asked) {
        for (String permission : asked) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
