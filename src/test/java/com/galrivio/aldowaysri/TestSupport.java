package com.galrivio.aldowaysri;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What several tests do the same way: listen to the app's broadcasts, and use context menus. */
final class TestSupport {

    private TestSupport() {
    }

    /** The app's local broadcasts of these actions, as they arrive. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The context menu that a long press on the view opens. */
    static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Chooses the entry of a context menu, as a tap on it does. */
    static void choose(Activity screen, Menu menu, String title) {
        int index = titles(menu).indexOf(title);
        if (index < 0) {
            throw new AssertionError(title + " is not in the menu " + titles(menu));
        }
        screen.onContextItemSelected(menu.getItem(index));
    }
}
