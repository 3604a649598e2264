/*
 * Shows an intro slider built on AppIntro that explains and then requests storage write
 * permission. The welcome slide appears only until the guide has been completed once, which the
 * IS_GUIDE preference tracks; the two permission slides are always added. Skipping closes the
 * screen without recording completion. Pressing Done sets IS_GUIDE to true and opens MainActivity.
 */
package app.soldavel.player;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.soldavel.player.utils.PreferenceUtil;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

public class GuideActivity extends AppIntro {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isIntro = PreferenceUtil.getInstance(getApplicationContext())
                .getBoolean(AppInterface.PreferenceKey.IS_GUIDE, false);

        // A first-time user gets the welcome slide. A later visit, which IntroActivity routes here
        // when permission is not held, starts directly at the permission explanation.
        if (!isIntro) {
            SliderPage sliderPage1 = new SliderPage();
            sliderPage1.setTitle("예시아카데미 시작");
            sliderPage1.setDescription("모바일 강의를 스트리밍 또는 다운로드해서 시청할 수 있습니다.");
            sliderPage1.setImageDrawable(R.drawable.img_compass);
            sliderPage1.setBgDrawable(R.color.gray_800);
            addSlide(AppIntroFragment.newInstance(sliderPage1));
        }

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle("필요 권한 허용");
        sliderPage2.setDescription("서비스 이용을 위해 다음 화면에서 권한 허용이 필요합니다.\n" +
                "- 기기 사진, 미디어, 파일 액세스: 학습 강의 다운로드를 위해 미디어 접근이 필요합니다.");

        sliderPage2.setImageDrawable(R.drawable.img_switch);
        sliderPage2.setBgDrawable(R.color.indigo_400);
        addSlide(AppIntroFragment.newInstance(sliderPage2));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle("필요 권한 허용");
        sliderPage3.setDescription("허용 버튼을 선택하세요.");
        sliderPage3.setImageDrawable(R.drawable.img_switch);
        sliderPage3.setBgDrawable(R.color.deep_purple_400);
        addSlide(AppIntroFragment.newInstance(sliderPage3));

        // The skip button only closes the guide, as onSkipPressed below shows.
        setSkipText("닫기");

        // 첫 슬라이드가 없으면 2번째, 있으면 3번째 슬라이드에서 권한 요청
        askForPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PreferenceUtil.getInstance(getApplicationContext()).getBoolean(AppInterface.PreferenceKey.IS_GUIDE, false) ?
                        2 : 3);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        finish();
        // Storing true here lets IntroActivity skip the guide on later launches, provided its
        // permission check also passes.
        PreferenceUtil.getInstance(getApplicationContext())
                .putBoolean(AppInterface.PreferenceKey.IS_GUIDE, true);
        startMainActivity();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    void startMainActivity() {
        // Opens MainActivity with a fade transition in place of the default activity animation.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
