/*
 * Hosts NewDiaryFragment and passes it the "CURRENT_DIARY_INDEX" intent extra as an argument under
 * the same key. On first creation the fragment is created and added. After recreation the restored
 * fragment is looked up in the container, so diaryFragment is set in both cases. A back press asks
 * that fragment to save by sending SAVE_DIARY to its handler before normal back handling runs.
 */
package torvador.net.mydiarymylife.main;

import android.os.Bundle;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.base.BaseActivity;

public class NewDiaryActivity extends BaseActivity {
    private static final String TAG = "DApp:" + NewDiaryActivity.class.getSimpleName();
    NewDiaryFragment diaryFragment;

    @Override
    public void onBackPressed() {
        try {
            // Any failure here is swallowed so the back press still reaches the superclass.
            diaryFragment.handler.sendEmptyMessage(NewDiaryFragment.SAVE_DIARY);
        } catch (Exception e) {
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_diary2);

        // -1 is passed on to the fragment when there is no intent or it carries no diary id.
        long diaryId = -1;

        if (getIntent() != null) {
            diaryId = getIntent().getLongExtra("CURRENT_DIARY_INDEX", -1);
        }
        // Only on first creation; after recreation the restored fragment is reused.
        if (savedInstanceState == null) {
            diaryFragment = new NewDiaryFragment();
            Bundle args = new Bundle();
            args.putLong("CURRENT_DIARY_INDEX", diaryId);
            diaryFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.new_diary_frame_container, diaryFragment).commit();
        } else {
            // Without this lookup diaryFragment would stay null after recreation, and
            // onBackPressed would skip the save.
            diaryFragment = (NewDiaryFragment) getSupportFragmentManager().findFragmentById(R.id.new_diary_frame_container);
        }
    }

}
