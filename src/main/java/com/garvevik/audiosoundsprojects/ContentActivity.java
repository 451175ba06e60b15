/*
 * Shows a list of pack names from the pack_names string array and, when a row is tapped, opens
 * MainActivity with that row's position. onCreate reads an optional "packNumber" extra, hides the
 * inherited player panel, and installs the adapter and click listener. It then scrolls the list to
 * the pack given by that extra. The adapter takes both its row count and its row titles from the
 * same array, so a row's position is also its pack index.
 */
package com.garvevik.audiosoundsprojects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ContentActivity extends BaseSoundActivity {

    /**
     * Key under which the tapped row index is sent to MainActivity; the "activity" extra sent with
     * it names this screen as the sender.
     */
    public static String PACK_SOUND_NUMBER_KEY = "PACK_SOUND_NUMBER";

    /**
     * Index of the row scrolled into view on open; it stays 0 when the starting intent has no
     * extras or no "packNumber" int.
     */
    int packNumber = 0;

    @Override
    public void createContentView() {
        setContentView(R.layout.content_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            packNumber = extras.getInt("packNumber", 0);
        }

        // This screen only lists packs, so the player panel from the shared layout is hidden.
        findViewById(R.id.playerLayout).setVisibility(View.GONE);

        ListView listView = findViewById(R.id.listView);

        listView.setAdapter(new ContentAdapter(this));
        listView.setOnItemClickListener(itemClickListener);
        // For example, a packNumber of 3 scrolls so that the fourth pack name is shown at the top.
        listView.setSelection(packNumber);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Log.d("ZDNPLX", "ContentActivity position = " + position);
            Intent intent = new Intent(ContentActivity.this, MainActivity.class);
            intent.putExtra("activity", "ContentActivity");
            // The position is sent unchanged, so MainActivity receives the pack index that matches
            // the row order of pack_names.
            intent.putExtra(PACK_SOUND_NUMBER_KEY, position);
            startActivity(intent);
        }
    };

    public class ContentAdapter extends BaseAdapter {

        Context context;

        public ContentAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The array is read again on every call, so the row count always equals the number of
            // pack names.
            return getResources().getStringArray(R.array.pack_names).length;
        }

        @Override
        public Object getItem(int position) {
            // No model object backs a row; the item and its id are both just the position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A recycled row is reused as it is; a new row is inflated only when none is passed
            // in.
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.item_layout, null);
            }

            TextView textView = v.findViewById(R.id.titleText);
            textView.setText(getResources().getStringArray(R.array.pack_names)[position]);

            ImageView icon = v.findViewById(R.id.iconImage);
            // Every row gets the same icon; only the title differs between rows.
            icon.setImageResource(R.drawable.ic_logo_like);

            return v;
        }
    }
}
