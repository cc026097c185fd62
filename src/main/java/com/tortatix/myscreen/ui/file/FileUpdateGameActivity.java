/*
 * Lets the user choose a game name, either by typing a new one and pressing the keyboard's done
 * action or by tapping a previously used name. The choice goes back to the caller as the "game"
 * extra with RESULT_OK. Typed names are stored in SharedPreferences as a string set under the same
 * "game" key. The history list therefore has no duplicates and follows HashSet iteration order.
 * The back button finishes without setting a result, which the caller treats as cancelled.
 */
package com.tortatix.myscreen.ui.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.util.SharedPreferUtils;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ViewMapping(id = R.layout.activity_file_upload_name)
public class FileUpdateGameActivity extends Activity {

    @ViewMapping(id = R.id.top_title)
    EditText topTitle;
    @ViewMapping(id = R.id.list_name_history)
    ListView listNameHistory;
    @ViewMapping(id = R.id.left_btn)
    View leftBtn;
    SharedPreferUtils sp;

    /**
     * Working copy of the saved set, so the instance returned by getStringSet, which
     * SharedPreferences forbids modifying, is never changed.
     */
    Set<String> mGames = new HashSet<String>();
    /**
     * List form of mGames that backs the history view; item positions index directly into it.
     */
    List<String> mGameValues = new ArrayList<String>();

    public static final String GAME = "game";
    GameAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewMappingUtil.mapView(this, this);
        sp = new SharedPreferUtils(this);
        mGames = new HashSet<String>(sp.getSp().getStringSet(GAME, new HashSet<String>()));
        mGameValues.addAll(mGames);
        mAdapter = new GameAdapter();
        listNameHistory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, mGameValues));
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        topTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String title = v.getText().toString();
                // Only the done action with non-empty text is consumed. Other actions return
                // false, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && !TextUtils.isEmpty(title)) {
                    // finish() inside setGame only schedules closing, so the lines after it still
                    // save the name.
                    setGame(title);
                    mGames.add(title);
                    // Saves the whole set including the new title; re-entering an existing title
                    // leaves it unchanged. apply() writes asynchronously.
                    sp.getSp().edit().putStringSet(GAME, mGames).apply();
                    return true;
                }
                return false;
            }
        });
        listNameHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match mGameValues because the ArrayAdapter shows that list unfiltered.
                String title = mGameValues.get(position);
                setGame(title);
            }
        });
    }

    /**
     * Puts the title in the result intent and closes; the caller reads the "game" extra in its
     * onActivityResult.
     */
    private void setGame(String title) {
        Intent intent = new Intent();
        intent.putExtra(GAME, title);
        setResult(RESULT_OK, intent);
        finish();
    }

    public class GameAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mGameValues != null ? mGameValues.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mGameValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }
}
