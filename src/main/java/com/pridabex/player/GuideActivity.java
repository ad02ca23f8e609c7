/*
 * An onboarding slideshow that also asks for external-storage write permission. A preference flag
 * records whether the guide has been completed. When the flag is false, a welcome slide comes
 * first, giving three slides; when it is true, only the two permission slides are shown. Finishing
 * with Done sets the flag and opens MainActivity. Skip only closes the screen and leaves the flag
 * unchanged.
 */
package com.pridabex.player;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.pridabex.player.AppInterface.PreferenceKey;
import com.pridabex.player.utils.PreferenceUtil;

public class GuideActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing flag counts as false, so a first launch gets the welcome slide.
        boolean isGuide = PreferenceUtil.getInstance(getApplicationContext()).getBoolean(PreferenceKey.IS_GUIDE, false);
        if (!isGuide) {
            SliderPage sliderPage1 = new SliderPage();
            sliderPage1.setTitle("PRIDABEX 시작");
            sliderPage1.setDescription("모바일 강의를 스트리밍 또는 다운로드해서 시청할 수 있습니다.");
            sliderPage1.setImageDrawable(R.drawable.img_compass);
            sliderPage1.setBgDrawable(R.color.gray_800);
            addSlide(AppIntroFragment.newInstance(sliderPage1));
        }

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle("필요 권한 허용");
        sliderPage2.setDescription("서비스 이용을 위해 다음 화면에서 권한 허용이 필요합니다.\n- 기기 사진, 미디어, 파일 액세스: 학습 강의 다운로드를 위해 미디어 접근이 필요합니다.");
        sliderPage2.setImageDrawable(R.drawable.img_switch);
        sliderPage2.setBgDrawable(R.color.indigo_400);
        addSlide(AppIntroFragment.newInstance(sliderPage2));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle("필요 권한 허용");
        sliderPage3.setDescription("허용 버튼을 선택하세요.");
        sliderPage3.setImageDrawable(R.drawable.img_switch);
        sliderPage3.setBgDrawable(R.color.deep_purple_400);
        addSlide(AppIntroFragment.newInstance(sliderPage3));

        setSkipText("닫기");

        // The slide number passed here equals the slide count in each case: 2 when the welcome
        // slide is left out, 3 when it is included.
        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, (isGuide ? 2: 3));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // The flag is not set here, so the guide opens again on the next start.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
        // Once set, a later start with the permission granted goes straight to MainActivity. A
        // later visit to this guide skips the welcome slide.
        PreferenceUtil.getInstance(getApplicationContext()).putBoolean(PreferenceKey.IS_GUIDE, true);
        startMainActivity();

    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Replaces the default window animation with the app's fade pair; it must follow
        // startActivity to take effect.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
