/*
 * Shows a PresetPreviewFragment for one preset, passing it the id from the launching Intent. When
 * the fragment reports a downloaded preset, it stores that preset as current and finishes with
 * RESULT_OK, which PadsActivity answers by showing the play tab.
 */
package com.calrozo.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.calrozo.ui.R;
import com.calrozo.ui.menuFragments.PresetPreviewFragment;
import com.calrozo.util.PreferenceUtil;

public class PresetPreviewActivity extends AppCompatActivity {

    PresetPreviewFragment mPresetPreviewFragment;

    public static final int LOAD_PRESET_TO_PADS_REQUEST_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_preset);

        // After recreation the fragment manager restores the fragment, so it is looked up by
        // container id and the listener is set again so downloads still reach openPreset.
        if(savedInstanceState == null){
            initFragment();
        }else{
            mPresetPreviewFragment = (PresetPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.activity_preview_preset_fragment_container);
            mPresetPreviewFragment.setOnPresetDownloadedListener(presetId -> {
                openPreset(presetId);
            });
        }
    }

    private void initFragment(){
        mPresetPreviewFragment = new PresetPreviewFragment();
        Bundle args = new Bundle();
        // Copies the preset id from the launching Intent into the fragment arguments; a missing
        // extra defaults to 1.
        args.putInt(PresetPreviewFragment.PARAM_PRESET_ID, getIntent().getIntExtra(PresetPreviewFragment.PARAM_PRESET_ID, 1));
        mPresetPreviewFragment.setArguments(args);
        mPresetPreviewFragment.setOnPresetDownloadedListener(presetId -> {
            openPreset(presetId);
        });
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_preview_preset_fragment_container, mPresetPreviewFragment)
                .commit();
    }

    private void openPreset(int presetId){
        // Acts only while started; a download reported after the activity stopped neither saves
        // the preset nor finishes.
        if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
            PreferenceUtil.setCurrentPresetId(this, presetId);
            setResult(RESULT_OK);
            finish();
        }
    }
}
