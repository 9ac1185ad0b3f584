/*
 * Container for the forum screens. It inflates a layout with two frames. On a first start, it adds
 * a ForumTopicFragment to forum_topic_root_frame through its child manager, and browse navigation
 * replaces that fragment later.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.world.news.latest_news.R;

/**
 * Holds a topic list in forum_topic_root_frame and, over it, a forum's sub-forums in
 * forum_browse_root_frame. Its arguments are the list's.
 */
public class ForumRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is skipped after recreation, because the child manager restores its own fragments.
        if (savedInstanceState == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            // The same Bundle is passed on, so the list gets the root's module, forum and mode
            // arguments unchanged.
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }
}
