/*
 * Builds a one-column list of the titles of the screens in R.array.launcher_screens, and starts
 * the tapped screen by its class name. The base onCreate calls setContentView(), which creates the
 * list, before this onCreate fills it. Titles and screens share indices, so a row's position picks
 * its class name.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher ("activity 000", the parent the screens navigate up to): lists the screens named
 * in R.array.launcher_screens, each titled by its "<SimpleName>_activity_title" string. A tap
 * opens that screen.
 */
public class Activity000 extends AndromoActivity implements AdapterView.OnItemClickListener {

    private ListView list;
    private String[] screens;

    @Override
    protected void setContentView() {
        list = new ListView(this);
        setContentView(list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Activity000_activity_title);

        screens = getResources().getStringArray(R.array.launcher_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            // Keeps the text after the last dot, so
            // "com.pridetia.quranaudiolengkap30juz.Audio71213" gives "Audio71213", whose title
            // string is "Audio71213_activity_title"; a name without a dot is kept whole.
            String simpleName = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(
                    simpleName + "_activity_title", "string", getPackageName()));
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }
}
