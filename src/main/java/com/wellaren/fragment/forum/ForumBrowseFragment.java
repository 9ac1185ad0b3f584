/*
 * Lists one forum's sub-forums and, on a tap, swaps itself for that forum's topic list.
 * onViewCreated reads the module and parent forum ids, keeps the module's forums whose parentId
 * matches, and shows them in a themed list. openForum builds a ForumTopicFragment in browse mode
 * and commits it through the parent fragment's child manager.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.context.ApplicationContext;
import com.world.news.latest_news.R;

import java.util.ArrayList;
import java.util.List;

import app.core.constant.Constants;
import app.core.data.forum.Forum;

/**
 * A forum's sub-forums ("ForumId", "ModuleId"); a tap opens that forum's topics in
 * forum_topic_root_frame.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    /**
     * Each row position maps to this list, which both the adapter and the click handler use.
     */
    public List<Forum> subForums = new ArrayList<Forum>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        // The list is cleared because the view can be created again for the same instance, which
        // would otherwise list every sub-forum twice.
        subForums.clear();
        for (Forum forum : appContext.forumManager.getModule(moduleId).forums) {
            // Matching is exact string equality, and parentId must be non-null for every forum of
            // the module.
            if (forum.parentId.equals(forumId))
                subForums.add(forum);
        }
        // The row card follows the current theme; both layouts need a TextView with the id title.
        final int rowLayout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<Forum>(requireContext(), rowLayout, R.id.title, subForums) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter would show Forum.toString(), so the name is written over it.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.title)).setText(getItem(position).name);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                openForum(subForums.get(position));
            }
        });
    }

    public void openForum(Forum forum) {
        ForumTopicFragment fragment = new ForumTopicFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARG_FORUM_ID", forum.id);
        bundle.putLong("ARG_MODULE_ID", moduleId);
        bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
        fragment.setArguments(bundle);

        // The fragment must sit in a parent fragment whose child manager holds
        // forum_topic_root_frame, or getParentFragment() returns null here.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        // The sub-forum list is removed in the same transaction, so it goes away as the topics
        // open, and Back reverses both steps.
        transaction.remove(this);
        transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
        transaction.addToBackStack("ForumTopicFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Allowing state loss lets a tap that arrives after the state is saved still navigate,
        // though that step is not kept if the activity is restored.
        transaction.commitAllowingStateLoss();
    }
}
