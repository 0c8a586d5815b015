/*
 * Reads the diary id and the selected position from the launching intent, each defaulting to -1.
 * On first creation it adds a ViewDiaryFragment carrying both values as arguments under the same
 * keys. After recreation nothing is added, because the fragment manager restores the existing
 * fragment.
 */
package torvador.net.mydiarymylife.main;

import android.os.Bundle;

import torvador.net.mydiarymylife.R;
import torvador.net.mydiarymylife.base.BaseActivity;

public class ViewDiaryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_diary);
        long id = getIntent().getLongExtra("id", -1);
        int selectedIndex = getIntent().getIntExtra("SELECTED_INDEX", -1);
        if (savedInstanceState == null) {
            ViewDiaryFragment diaryFragment = new ViewDiaryFragment();
            Bundle args = new Bundle();
            args.putLong("id", id);
            args.putInt("SELECTED_INDEX", selectedIndex);
            diaryFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.view_diary_activity_container, diaryFragment).commit();
        }
    }


}
