/*
 * Shows a paged list of forum topics for one forum module, with subscribed forums placed first in
 * Subscribed mode, and takes its data source from the display mode passed in the arguments.
 * onActivityCreated reads the arguments, wires the list, the header spacer, the loading footer and
 * the floating button, and then starts a TopicLoadTask unless a finished task's adapter can be
 * attached again. Each TopicLoadTask fetches page page + 1 in the background, then on the main
 * thread turns Topic and Forum objects into ForumListItem rows and appends them to
 * ForumItemAdapter. The shared fields page, hasMore, loading and loadTask coordinate infinite
 * scrolling, pull-to-refresh, the refresh menu item and the reload after a new topic is posted.
 * Row taps open a forum or a topic, long presses offer sharing and subscription toggling through
 * SubscribeToggleTask, and the scroll direction hides or shows the floating button and the main
 * activity's toolbar.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.world.news.latest_news.R;

import app.core.api.ForumHelper;
import app.core.constant.Constants;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.helper.ColorHelper;
import app.core.helper.DateHelper;
import app.core.helper.DisplayUtil;
import app.core.helper.ErrorReporter;
import app.core.util.BackgroundTask;
import app.core.util.ColorUtil;
import app.core.util.MenuItemUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The hosting activity must implement OnForumSelectedListener, and onAttach enforces this with a
 * cast. The fragment registers itself as the search view's query and close listener, as the swipe
 * layout's refresh listener and as the list's scroll callbacks.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Set in onAttach from the host activity. openTopicAt calls it to open a selected topic.
     */
    public OnForumSelectedListener listener;

    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public ObservableListView listView;
    public FloatingActionButton floatingButton;
    public TextView emptyView;
    /**
     * Used only by onRefresh, to clear the swipe spinner one second after a pull.
     */
    public final Handler handler = new Handler();
    /**
     * Stays null until the first load. Refresh, pull-to-refresh and scroll paging start a new task
     * only when this one has FINISHED, so no two loads run at once and advance page twice.
     */
    public TopicLoadTask loadTask;
    public ApplicationContext appContext;
    public ForumItemAdapter adapter;
    public SearchView searchView;
    public MainActivity mainActivity;
    public MenuItem searchMenuItem = null;
    /**
     * Stays true until a page returns fewer than pageSize topics, or the mode is StartedBy or
     * RepliedBy. It gates scroll-triggered loading and controls whether the loading footer is
     * attached.
     */
    public boolean hasMore = true;
    public View footerView;
    /**
     * True between onPreExecute and onPostExecute of a TopicLoadTask. The scroll listener checks
     * it before it starts another page.
     */
    public boolean loading = false;
    /**
     * Index of the last page that loaded successfully. The value -1 means nothing is loaded yet,
     * so the next task asks for page + 1 = 0. Every reload path resets it to -1.
     */
    public int page = -1;
    /**
     * A page shorter than this ends paging. For example, pages of 20 and then 7 topics: after the
     * second page, 7 < 20 sets hasMore to false and removes the footer.
     */
    public int pageSize = 20;
    public long moduleId;
    public String forumId;
    public ForumModule forumModule;
    /**
     * Recomputed in onCreateOptionsMenu as true only in Browse mode. onActivityCreated uses
     * whatever value it holds at that moment for the button's first visibility.
     */
    public boolean canPost = false;
    public String searchQuery;
    public String userName;
    public String userId;
    /**
     * Either 0 or 1, depending on whether the spacer header was added. ListView positions include
     * the header, so adapter index = list position - headerCount.
     */
    public int headerCount;
    /**
     * Read from the ARG_DISPLAY_MODE argument. TopicLoadTask uses it to choose the fetch call, and
     * the menus use it to decide whether posting is offered.
     */
    public Constants.DisplayMode displayMode;
    public View headerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Load arguments
            Bundle bundle = getArguments();
            // getArguments must return a bundle. Without one, the exception is reported by the
            // outer catch and the rest of the setup is skipped.
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            // Marks this module as current before its ForumModule is looked up and used by every
            // later step.
            appContext.moduleManager.setCurrentModule(moduleId);
            forumModule = appContext.forumManager.getModule(moduleId);
            displayMode = (Constants.DisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            // Only some callers pass a forum id, for example openForum for Browse mode. Otherwise
            // forumId stays null and the topic calls run without it.
            if (bundle.containsKey("ARG_FORUM_ID")) {
                forumId = bundle.getString("ARG_FORUM_ID");
            }

            // load views
            View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);
            headerCount = 0;
            // The spacer header is added only under these two activities. Under MainActivity it is
            // 50 dp taller than elsewhere.
            if (getActivity() instanceof com.wellaren.activity.forum.ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int extraHeightDp = 0;
                if (getActivity() instanceof MainActivity)
                    extraHeightDp = 50;

                // Padding on top
                headerView = new View(getActivity());
                // Height is the action bar height in pixels plus 4 dp, or plus 54 dp under
                // MainActivity, converted to pixels by DisplayUtil.dpToPx.
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtil.dpToPx(appContext, (4 + extraHeightDp))));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);

                // Add observable view
                listView.addHeaderView(headerView);
            }

            // Routes drag up/down events to onUpOrCancelMotionEvent, which hides or shows the
            // floating button and the toolbar.
            listView.setScrollViewCallbacks(this);

            floatingButton = view.findViewById(R.id.float_action_button);
            try {
                // Both colors come from the theme's FloatActionButtonBgColor string. The pressed
                // color is the same color passed through ColorUtil.darken with 0.2. If the string
                // cannot be parsed, the error is reported and the button keeps its default colors.
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorUtil.darken(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor), 0.2));
            } catch (Exception exception) {
                ErrorReporter.reportException(exception);
            }
            // Sets the button's first state without animation. onCreateOptionsMenu sets it again
            // after recomputing canPost.
            if (canPost) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }
            floatingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A guest is sent to sign-in. A logged-in user opens the new-topic screen with
                    // request code 4, so that onActivityResult can reload the list afterwards.
                    if (!forumModule.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until a load result or an existing adapter decides which one
            // to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on rows now go to onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }
            // On item click listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Getting values from selected ListItem
                    ForumListItem.ItemType selectedType = ((ForumListItem)parent.getItemAtPosition(position)).type;
                    if (selectedType == ForumListItem.ItemType.Forum) {
                        openForumAt(position - headerCount);
                    } else {
                        openTopicAt(position - headerCount);
                    }
                }
            });
            // Attach the on scroll listener
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // An empty list or a finished paging run never triggers a load.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
                        // Load the next page once the last item is visible.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            // A new page starts only when no load is marked in progress and the
                            // previous task has finished. loading turns true in onPreExecute and
                            // back to false when the task's result arrives, whatever it is.
                            if (!loading) {
                                // Scrolling never starts the first load. It only follows a task
                                // that already exists and has FINISHED.
                                if (loadTask != null) {
                                    if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                        loadTask = new TopicLoadTask();
                                        loadTask.execute();
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // The footer is the loading row shown while more pages may exist, and it is removed
            // once hasMore turns false. It holds no item, so it is not selectable and a tap on it
            // never reaches onItemClick. The header and footer are both added before setAdapter,
            // which older ListView versions require.
            if (hasMore) {
                // Inflated with the list as parent only for its layout params, and not attached by
                // the inflater. addFooterView with isSelectable false adds it.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When this fragment instance already owns a finished task, its adapter is attached to
            // the new list instead of reloading. A task that is still running attaches the adapter
            // itself in onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {

                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached when the task finished without ever creating an adapter. The
                        // list gets no adapter and the empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // The first load for this instance. It starts from page -1, so page 0 is
                // requested.
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 4 is the request code used when the new-topic screen is launched. A result of 1
        // from it clears the rows and reloads from the first page.
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Reset so the reload requests page 0. onPreExecute then restores the footer if
                // paging had ended.
                page = -1;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a clear message when the host does not implement the listener
            // interface. openTopicAt relies on it.
            listener = (OnForumSelectedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections can be offered to each added fragment in turn. Only the fragment
        // the user can see handles them, and the others return false.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // toggleSubscribe takes the raw list position because it also has to find the
                    // on-screen row, and it subtracts headerCount itself. shareTopic takes an
                    // adapter index directly.
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

                    return true;
                }
            } catch (Exception exception) {
                ErrorReporter.reportException(exception);
            }

            return super.onContextItemSelected(item);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity)getActivity();
        }
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // Converts the long-pressed list position to an adapter index. Any failure here is
            // reported, and the menu stays as inflated so far.
            ForumListItem item = adapter.getItem(info.position - headerCount);

            // Set title
            if (item.title != null)
                menu.setHeaderTitle(item.title);

            // Inflate the menu
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            // Show/Hide subscribe option

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);

            // Subscribing requires a session, so guests never see the option.
            if (!forumModule.isLoggedIn()) {
                subscribeItem.setVisible(false);
            }
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // Final visibility: hidden for guests unless the module allows guest search. Otherwise
            // it is shown only under MainActivity, where the action view is wired through
            // setupSearchView.
            if (!forumModule.isLoggedIn() && !forumModule.allowsGuestSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView)searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);

            // Only Browse mode offers a new thread, because only it carries a forum id to post
            // into.
            if (displayMode != Constants.DisplayMode.Browse) {
                newThreadItem.setVisible(false);
            } else {
                newThreadItem.setVisible(true);

            }


            // The floating button follows the same rule as the new-thread item.
            // onUpOrCancelMotionEvent also checks canPost before showing it again.
            canPost = displayMode == Constants.DisplayMode.Browse;
            if (canPost) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            // When white contrasts best with the theme's action bar color, the three icons are
            // tinted white. Otherwise they are tinted grey600.
            if (ColorHelper.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemUtil.tintIcon(appContext, refreshItem, com.just.agentweb.R.color.white);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuItemUtil.tintIcon(appContext, newThreadItem, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemUtil.tintIcon(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemUtil.tintIcon(appContext, refreshItem, R.color.grey600);
                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuItemUtil.tintIcon(appContext, newThreadItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemUtil.tintIcon(appContext, searchMenuItem, R.color.grey600);
            }
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            // The options-menu copy of the subscribe item is always hidden. Subscribing is offered
            // only per row through the context menu.
            subscribeItem.setVisible(false);

        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is running, so two tasks never append pages or advance page
                // concurrently.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (displayMode == Constants.DisplayMode.Subscribed) {
                        // Clears the cached subscription data for this module first, so the reload
                        // fetches current subscriptions.
                        appContext.forumManager.clearSubscriptionCache(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Starting over from page -1 makes the new task fetch page 0 together with its
                    // sticky topics and announcements.
                    page = -1;
                    loadTask = new TopicLoadTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_thread:
                // Same flow as the floating button: sign-in for guests, and the new-topic screen
                // with request code 4 for logged-in users.
                if (!forumModule.isLoggedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Keeps the refresh item enabled each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query is not run here. It opens the search activity for this module with the
        // query, then collapses the expanded search field.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
        return true;

    }

    @Override
    public void onRefresh() {
        // The spinner is cleared after 1000 ms whether or not the reload has finished. The list's
        // own progress bar covers the load itself.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        // Same guard and reset as the refresh menu item. A pull during a running load only shows
        // the spinner briefly.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (displayMode == Constants.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscriptionCache(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.analytics.trackScreen(Constants.ScreenType.FeedArticleView);
        // The search box belongs to the activity's layout and may be absent, so it is
        // null-checked. Tapping it expands the search action view from the options menu.
        TextView searchBox = getActivity().findViewById(R.id.app_bar_search);

        if (searchBox != null) {
            searchBox.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   searchMenuItem.expandActionView();
               }
           });
            // Search mode 2 shows the box. Any other mode hides it.
            if (appContext.uiSettings.getSearchMode() == 2) {
                searchBox.setVisibility(View.VISIBLE);
            } else {
                searchBox.setVisibility(View.GONE);
            }
        }
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Takes an adapter index. The third argument "-1" is passed as the other forum id to
     * openForum.
     */
    public final void openForumAt(final int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    /**
     * Decides between two screens. A forum that is not a category and has no child forum opens as
     * another ForumTopicFragment in Browse mode. Otherwise a ForumBrowseFragment lists its sub
     * forums. An unknown forum id returns without doing anything.
     */
    public void openForum(Long moduleId, String forumId, String otherForumId) {
        try {
            ForumModule forumModule = appContext.forumManager.getModule(moduleId);
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            if (forum == null)
                return;

            boolean hasSubForums = false;

            if (!forum.isCategory) {
                // A forum counts as having sub forums when any forum of the module has it as
                // parentId. Categories skip this scan.
                for (Forum item : forumModule.forums) {
                    if (item.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }
            if (!forum.isCategory && !hasSubForums || otherForumId == forumId) {
                Fragment fragment = new ForumTopicFragment();

                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
                fragment.setArguments(bundle);

                // Both transactions run on the parent fragment's child manager, so this fragment
                // must be nested. They are added to the back stack so Back returns to this list,
                // and commitAllowingStateLoss lets them commit even after state has been saved.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            } else {
                Fragment fragment = new ForumBrowseFragment();

                Bundle bundle = new Bundle();
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    public final void openTopicAt(final int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            // Forum rows and missing items are ignored. Only topics are handed to the listener.
            if (item == null || item.type != ForumListItem.ItemType.Topic)
                return;
            // The selected row is stored in the shared forumState before the listener receives the
            // module, forum and topic ids.
            appContext.forumState.currentItem = item;
            // open topic item
            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    /**
     * Requires searchView to be set from the menu item's action view. onCreateOptionsMenu calls
     * this only after assigning it.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // If this value is true, clicking the magnifying glass icon
            // will open the search view.
            searchView.setIconifiedByDefault(true);

            // Set an information text to show ("search view hint").
            // This is shown in the empty search view by default.
            searchView.setQueryHint(getString(R.string.search));

            // Connect the Android Search Service
            SearchManager searchManager = (SearchManager)appContext.getSystemService(Context.SEARCH_SERVICE);

            if (null != searchManager) {
                // Use the current Activity's name so that
                // the search result is returned to this Activity.
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());

                searchView.setSearchableInfo(searchableInfo);
            }

            // Submits go to onQueryTextSubmit and closing goes to onClose. Both return values
            // leave the default handling in place where they return false.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);


        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    public final void shareTopic(int position) {
        try {
            // Get item
            ForumListItem item = adapter.getItem(position);
            // Takes an adapter index. Missing items and forum rows cannot be shared.
            if (item == null)
                return;

            if (item.type != ForumListItem.ItemType.Topic)
                return;

            // The link is built by ForumHelper from the module, topic id, title, forum id and
            // announcement flag.
            String shareLink = ForumHelper.getTopicUrl(forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The shared text is the title, a blank line, then the link. The title is also set as
            // the subject.
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareLink);
            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        } catch (Error error) {
            ErrorReporter.reportError(error);
        }
    }

    public final void showProgressBar() {
        try {
            // Reports the exception if the view or progress bar is missing.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    public final void hideProgressBar() {
        try {
            // Tasks can finish after the view is gone, so a missing view returns quietly.
            // Otherwise the bar fades out, and HideProgressListener sets it to GONE when the
            // animation ends.
            if (getView() == null)
                return;
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            fadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));
            progressBar.startAnimation(fadeOutAnimation);
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        }
    }

    /**
     * The row's subscribe icon is flipped on screen before the request runs, and the task flips the
     * stored flag once the server has agreed.
     */
    public final void toggleSubscribe(int position) {
        try {
            // position is the raw list position. The row uses position - headerCount, while the
            // on-screen child uses the raw position. For example, with a header and a long press
            // at list position 3, the task works on adapter item 2.
            ForumListItem topic = adapter.getItem(position - headerCount);
            if (topic.isSubscribed) {
                // The icon is flipped before the request from the item's current flag. If the row
                // is off screen, getVisibleChildView returns null, the lookup throws, the failure
                // is reported and no task starts.
                ImageView subscribeIcon = getVisibleChildView(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = getVisibleChildView(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }

            // The task gets the adapter index, and it reads the item again in onPreExecute.
            SubscribeToggleTask task = new SubscribeToggleTask(position - headerCount);
            task.execute();
        } catch (Exception exception) {
            ErrorReporter.reportException(exception);
        } catch (Error error) {
            ErrorReporter.reportError(error);
        }

    }

    @Override
    public boolean onClose() {
        return false;
    }


    /**
     * Maps a list position to a child of the ListView, because only visible rows exist as child
     * views. For example, with first visible position 10, position 12 is child 2. Positions
     * outside the visible range give null.
     */
    public final View getVisibleChildView(int position) {
        try {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                int childIndex = position - listView.getFirstVisiblePosition();
                return listView.getChildAt(childIndex);
            } else {
                return null;
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
            return null;
        }
    }


    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the floating button and DOWN shows it. The button is touched only when posting
        // is allowed and its state actually changes. Other states do nothing.
        if (scrollState == ScrollState.UP) {
            if (canPost && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (canPost && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        // Only under MainActivity, the same direction also hides or shows the toolbar together
        // with the app's bottom bar, and only when the toolbar's state actually changes.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBarController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBarController.show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init swipe refresh layout
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // A pull gesture calls onRefresh on this fragment.
        swipeRefreshLayout.setOnRefreshListener(this);

        // Setting the colors that appears round the refresh icon.
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // The spinner's start and end positions come from dimension resources, each shifted by the
        // action bar height plus 50 dp. This keeps the spinner below the overlaid toolbar area.
        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        // Set the swipe refresh buffer
        int offset = getActionBarHeight() + DisplayUtil.dpToPx(getContext(), 50.0F);
        swipeRefreshLayout.setProgressViewOffset(false, start + offset, offset + end);
        // Both the list and the empty view count as swipeable, so pulling to refresh works
        // whichever of them is showing.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }

    }

    /**
     * Reads the actionBarSize attribute from the activity's styled attributes and returns the
     * value in pixels, or -1 when the attribute is not set. The TypedArray is recycled before
     * returning.
     */
    public int getActionBarHeight() {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        final int[] attrs = {
                com.just.agentweb.R.attr.actionBarSize
        };

        TypedArray values = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = values.getDimensionPixelSize(0, -1);

        values.recycle();

        return actionBarHeight;
    }
    /**
     * Implemented by the host activity. Called with the ids of a topic the user taps.
     */
    public interface OnForumSelectedListener {
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Adapts ForumListItem rows into two layouts: forum rows and topic rows. Each row view keeps
     * an ItemViewHolder in its tag, so recycled views skip findViewById.
     */
    public class ForumItemAdapter extends ArrayAdapter<ForumListItem> {
        public LayoutInflater inflater;
        public int itemLayout;
        public ApplicationContext appContext;

        public ForumItemAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int itemLayout) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.itemLayout = itemLayout;
            inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which points to this instance once it is
            // assigned. ListView requires every value here to be below getViewTypeCount, which is
            // 2.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view = convertView;

            // Because the view types are declared, convertView is always of the same kind as this
            // row, so the cast tag matches the layout.
            if (type == ForumListItem.ItemType.Forum.ordinal()) {
                try {

                    ItemViewHolder item;

                    if (view == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            // The forum row layout is chosen by theme when the view is first
                            // inflated. Recycled rows keep that layout.
                            view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        item = new ItemViewHolder();
                        item.forumIcon = view.findViewById(androidx.media.R.id.icon);
                        item.forumNameView = view.findViewById(androidx.media.R.id.title);
                        view.setTag(item);
                    } else {
                        // Get the ViewHolder back to get fast access to the
                        // TextViews.
                        item = (ItemViewHolder)view.getTag();
                    }

                    ForumListItem rowItem = adapter.getItem(position);

                    item.forumNameView.setText(rowItem.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum is dimmed to the footer color only when the module tracks read
                        // status, the user is logged in and the forum has no new posts. Otherwise
                        // it uses the title color.
                        if (forumModule.supportsReadStatus() && forumModule.isLoggedIn() && !rowItem.hasNewPosts) {
                            item.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            item.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            item.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            item.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsReadStatus() && forumModule.isLoggedIn() && !rowItem.hasNewPosts) {
                            item.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            item.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            item.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            item.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(e);
                }
            } else {

                try {

                    ItemViewHolder item;

                    if (view == null) {
                        // Topic rows use the item layout passed to the constructor, which
                        // onPostExecute chooses by theme.
                        view = inflater.inflate(itemLayout, null, false);

                        /** Creating a ViewHolder object */
                        item = new ItemViewHolder();
                        item.titleView = view.findViewById(R.id.topictitle);
                        item.replyCountView = view.findViewById(R.id.reply_num);
                        item.replyIcon = view.findViewById(R.id.reply_icon);
                        item.breaker = view.findViewById(R.id.breaker);
                        item.likeCountView = view.findViewById(R.id.like_num);
                        item.likeIcon = view.findViewById(R.id.like_icon);
                        item.breaker3 = view.findViewById(R.id.breaker3);
                        item.viewCountView = view.findViewById(R.id.view_num);
                        item.viewIcon = view.findViewById(R.id.view_icon);
                        item.breaker2 = view.findViewById(R.id.breaker2);
                        item.subscribeIcon = view.findViewById(R.id.subscribe_icon);
                        item.authorView = view.findViewById(R.id.topicauthor);
                        item.shortContentView = view.findViewById(R.id.shortcontent);
                        item.timeView = view.findViewById(R.id.topictime);
                        item.userIcon = view.findViewById(R.id.usericon);
                        item.stickyIcon = view.findViewById(R.id.topic_sticky);
                        item.announcementIcon = view.findViewById(R.id.topic_ann);
                        item.closedIcon = view.findViewById(R.id.close);
                        item.forumTitleLayout = view.findViewById(R.id.forumtitle_lay);
                        item.forumTitleView = view.findViewById(R.id.forumtitle);
                        view.setTag(item);
                    } else {
                        // Get the ViewHolder back to get fast access to the
                        // TextViews.
                        item = (ItemViewHolder)view.getTag();
                    }

                    ForumListItem rowItem = adapter.getItem(position);

                    // Title
                    if (appContext.themeManager.isDarkTheme()) {
                        // Same dimming rule as forum rows, applied to the title only.
                        if (forumModule.supportsReadStatus() && forumModule.isLoggedIn() && !rowItem.hasNewPosts) {
                            item.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            item.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsReadStatus() && forumModule.isLoggedIn() && !rowItem.hasNewPosts) {
                            item.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            item.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is both set and cleared, because a recycled view
                    // still carries the flag from the row it showed before.
                    if (rowItem.isDeleted)
                        item.titleView.setPaintFlags(item.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        item.titleView.setPaintFlags(item.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    item.titleView.setText(rowItem.title);

                    // SubTitle
                    if (appContext.themeManager.isDarkTheme()) {
                        item.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        item.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        item.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        item.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        item.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        item.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        item.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        item.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        item.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        item.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        item.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        item.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from displayName to userName to authorName, and an
                    // empty string is shown when all three are null.
                    String author = rowItem.displayName;
                    if (author == null)
                        author = rowItem.userName;
                    if (author == null)
                        author = rowItem.authorName;

                    if (author == null) {
                        item.authorView.setText("");
                    } else {
                        item.authorView.setText(author);
                    }


                    // Each count appears with its icon only when it is above zero. Likes also
                    // control their own separator, breaker3.
                    if (rowItem.viewCount > 0) {
                        item.viewCountView.setText(String.valueOf(rowItem.viewCount));
                        item.viewCountView.setVisibility(View.VISIBLE);
                        item.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        item.viewCountView.setVisibility(View.GONE);
                        item.viewIcon.setVisibility(View.GONE);
                    }

                    if (rowItem.replyCount > 0) {
                        item.replyCountView.setText(String.valueOf(rowItem.replyCount));
                        item.replyCountView.setVisibility(View.VISIBLE);
                        item.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        item.replyCountView.setVisibility(View.GONE);
                        item.replyIcon.setVisibility(View.GONE);
                    }

                    if (rowItem.likeCount > 0) {
                        item.likeCountView.setText(String.valueOf(rowItem.likeCount));
                        item.likeCountView.setVisibility(View.VISIBLE);
                        item.likeIcon.setVisibility(View.VISIBLE);
                        item.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        item.likeCountView.setVisibility(View.GONE);
                        item.likeIcon.setVisibility(View.GONE);
                        item.breaker3.setVisibility(View.GONE);
                    }

                    // Time

                    Date dateToShow = null;
                    // The last reply time is preferred over the post time. A date on the same day
                    // as now shows only the time in the default time zone, and any other date
                    // shows the date.
                    if (rowItem.lastReplyTime != null)
                        dateToShow = rowItem.lastReplyTime;
                    else if (rowItem.postTime != null)
                        dateToShow = rowItem.postTime;

                    if (dateToShow != null) {
                        item.timeView.setVisibility(View.VISIBLE);
                        if (DateHelper.isSameDay(dateToShow, new Date())) {
                            item.timeView.setText(DateHelper.formatTime(appContext, dateToShow, TimeZone.getDefault()));
                        } else {
                            item.timeView.setText(DateHelper.formatDate(appContext, dateToShow, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date, the time view stays VISIBLE with empty text, so it still
                        // counts in statCount below.
                        item.timeView.setVisibility(View.VISIBLE);
                        item.timeView.setText("");
                    }


                    if (rowItem.shortContent != null && rowItem.shortContent.length() > 0) {
                        item.shortContentView.setText(rowItem.shortContent);
                        item.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        item.shortContentView.setVisibility(View.GONE);
                    }

                    // A non-empty icon URL is loaded through the drawee view. Otherwise a default
                    // avatar matching the theme is shown.
                    if (rowItem.iconUrl != null && rowItem.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(rowItem.iconUrl);
                        item.userIcon.setImageURI(uri);
                    } else if (appContext.themeManager.isDarkTheme()) {
                        item.userIcon.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        item.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (rowItem.isClosed) {
                        item.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        item.closedIcon.setVisibility(View.GONE);
                    }

                    if (rowItem.isSticky) {
                        item.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        item.stickyIcon.setVisibility(View.GONE);
                    }

                    if (rowItem.isAnnouncement) {
                        item.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        item.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset first, so a recycled row never keeps separators
                    // from its previous data.
                    item.breaker.setVisibility(View.GONE);
                    item.breaker2.setVisibility(View.GONE);

                    // Counts the visible reply, view and time stats. Time is always VISIBLE above,
                    // so the count is at least 1. Three stats show both separators. With two,
                    // reply and view without time show breaker, and any other pair shows breaker2.
                    // For example, replies 5 and views 0 give reply plus time: breaker GONE,
                    // breaker2 VISIBLE. One stat shows neither.
                    int statCount = 0;
                    statCount = item.replyCountView.getVisibility() == View.VISIBLE ? statCount + 1 : statCount;
                    statCount = item.viewCountView.getVisibility() == View.VISIBLE ? statCount + 1 : statCount;
                    statCount = item.timeView.getVisibility() == View.VISIBLE ? statCount + 1 : statCount;

                    if (statCount == 3) {
                        item.breaker.setVisibility(View.VISIBLE);
                        item.breaker2.setVisibility(View.VISIBLE);
                    } else if (statCount == 2) {
                        if (item.replyCountView.getVisibility() == View.VISIBLE && item.viewCountView.getVisibility() == View.VISIBLE && item.timeView.getVisibility() == View.GONE) {
                            item.breaker.setVisibility(View.VISIBLE);
                            item.breaker2.setVisibility(View.GONE);
                        } else {
                            item.breaker.setVisibility(View.GONE);
                            item.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shows the stored subscription flag. After a failed toggle,
                    // notifyDataSetChanged rebinds through here.
                    if (rowItem.isSubscribed) {
                        item.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        item.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    ErrorReporter.reportException(e);
                }

            }
            return view;
        }
    }

    /**
     * Sets the progress bar to GONE only once the fade-out ends, so the animation plays before the
     * view disappears.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Shared by both row kinds. Forum rows fill only forumIcon and forumNameView, and topic rows
     * fill the other views.
     */
    public class ItemViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;
        public ImageView forumIcon;
    }

    /**
     * Background load of one page. doInBackground fills the topic and forum lists, and
     * onPostExecute reads them on the main thread. result is false when an exception is thrown.
     * success is false only when a StartedBy or RepliedBy result reports failure.
     */
    public class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {

        public boolean success = true;
        public String errorMessage;
        public List<Topic> topics;
        public List<Topic> stickyTopics;
        public List<Topic> announcements;
        public List<Forum> subscribedForums;

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // page is read when the task starts and advanced only in onPostExecute after
                // success, so a failed page is requested again next time.
                int nPage = page + 1;

                // The module's config and session are loaded lazily before the first fetch.
                if (forumModule.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                // Without a session, a login with the stored credentials runs first when the
                // manager is not logged in, and then the session is loaded.
                if (forumModule.session == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        String username = appContext.credentialStore.getUserName(forumModule);
                        String password = appContext.credentialStore.getPassword(forumModule);
                        appContext.forumManager.login(username, password);
                    }
                    appContext.forumManager.loadSession(moduleId);
                }

                if (displayMode == Constants.DisplayMode.Browse) {
                    // The first Browse page also fetches the topics of type "TOP" and "ANN".
                    // onPostExecute merges them above the normal topics.
                    if (nPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, nPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, nPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, nPage, pageSize, "");
                } else if (displayMode == Constants.DisplayMode.Subscribed) {


                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nPage, pageSize);
                    // Subscribed forums are loaded only with the first page, so later pages append
                    // topics alone.
                    if (nPage == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        subscribedForums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == Constants.DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nPage, pageSize, userName, userId);
                } else if (displayMode == Constants.DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nPage, pageSize);
                } else if (displayMode == Constants.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, nPage, pageSize);
                } else if (displayMode == Constants.DisplayMode.StartedBy) {
                    // These two modes fetch everything in one call with no page arguments. hasMore
                    // is set to false so scrolling never asks again. A null result leaves topics
                    // null.
                    ForumHelper.TopicListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.RepliedBy) {
                    ForumHelper.TopicListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, nPage, pageSize, searchQuery);
                }

            } catch (Exception e) {
                ErrorReporter.reportException(e);

                // Any failure in a fetch ends the task with FALSE. onPostExecute then shows the
                // standard error and keeps existing rows.
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Cleared before any early return, so scroll paging can start a new task whatever the
            // outcome.
            loading = false;
            try {
                // The fragment may have been detached while the fetch ran. In that case nothing is
                // touched.
                if (!isAdded()) {
                    return;
                }

                // A failed StartedBy or RepliedBy result shows the server's message when it has
                // one, and keeps existing rows if any.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage))
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                    return;
                }

                if (result != null && result.booleanValue()) {
                    // With nothing fetched, the empty view is shown and page is not advanced.
                    if (topics == null && subscribedForums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        return;
                    }


                    // page advances only here, so the first successful load sets it to 0.
                    page += 1;

                    // Add announcement and sticky only for first page
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic item : stickyTopics) {
                                if (!item.isDeleted) {
                                    item.isSticky = true;
                                    topics.add(0, item);
                                }
                            }
                        }

                        if (announcements != null && announcements.size() > 0) {
                            for (Topic item : announcements) {
                                if (!item.isDeleted) {
                                    item.isAnnouncement = true;
                                    topics.add(0, item);
                                }
                            }
                        }
                    }


                    List<ForumListItem> listItems = new ArrayList<ForumListItem>();

                    // Forum rows come first, so in Subscribed mode the first page lists subscribed
                    // forums before topics.
                    if (subscribedForums != null && subscribedForums.size() > 0) {
                        for (Forum item : subscribedForums) {
                            ForumListItem listItem = new ForumListItem();
                            listItem.type = ForumListItem.ItemType.Forum;
                            listItem.forumId = item.id;
                            listItem.forumName = item.name;
                            listItem.hasNewPosts = item.hasNewPosts;
                            listItems.add(listItem);
                        }
                    }

                    // Copies each Topic into a row, including the moderation flags, so the adapter
                    // reads only ForumListItem.
                    for (Topic topic : topics) {
                        ForumListItem listItem = new ForumListItem();
                        listItem.type = ForumListItem.ItemType.Topic;
                        listItem.forumId = topic.forumId;
                        listItem.topicId = topic.topicId;
                        listItem.title = topic.title;
                        listItem.isSticky = topic.isSticky;
                        listItem.isAnnouncement = topic.isAnnouncement;
                        listItem.isClosed = topic.isClosed;
                        listItem.isDeleted = topic.isDeleted;
                        listItem.replyCount = topic.replyCount;
                        listItem.hasNewPosts = topic.hasNewPosts;
                        listItem.viewCount = topic.viewCount;
                        listItem.displayName = topic.displayName;
                        listItem.userName = topic.userName;
                        listItem.authorName = topic.authorName;
                        listItem.likeCount = topic.likeCount;
                        listItem.lastReplyTime = topic.lastReplyTime;
                        listItem.postTime = topic.postTime;
                        listItem.shortContent = topic.shortContent;
                        listItem.iconUrl = topic.iconUrl;
                        listItem.isSubscribed = topic.isSubscribed;
                        listItem.canBan = topic.canBan;
                        listItem.canDelete = topic.canDelete;
                        listItem.isApproved = topic.isApproved;
                        listItem.canMove = topic.canMove;
                        listItem.canStick = topic.canStick;
                        listItem.canClose = topic.canClose;
                        listItem.canApprove = topic.canApprove;
                        listItems.add(listItem);
                    }

                    // The first successful page creates the adapter with a theme-specific topic
                    // layout. Later pages append to the same adapter.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, listItems, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new ForumItemAdapter(appContext, R.layout.forum_topic, listItems, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(listItems);
                        // Attaches the adapter again when the list has none, for example a list
                        // recreated while the adapter already existed.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // On the first Browse page the count includes the merged stickies and
                    // announcements. For example, 18 normal topics plus 3 stickies give 21, which
                    // keeps hasMore true.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // Remove footer view
                    if (!hasMore) {
                        // Once paging ends the footer is removed. onPreExecute adds it back on a
                        // reload from page -1.
                        listView.removeFooterView(footerView);
                    }

                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    if (page == 0) {
                        // On the first page the list scrolls to the first row below the spacer
                        // header.
                        listView.setSelectionAfterHeaderView();
                    }

                    hideProgressBar();

                } else {
                    // A failed later page keeps the rows already listed.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgressBar();
                }

            } catch (Exception exception) {
                ErrorReporter.reportException(exception);
            }

        }

        @Override
        public void onPreExecute() {
            // Set before any work, so the scroll listener does not queue another page while this
            // one runs.
            loading = true;
            // A reload starts from the first page, so paging and its footer start again too.
            if (page == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
            // The full progress bar is shown only when no rows are displayed. Later pages rely on
            // the footer row.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Subscribes or unsubscribes one topic row. position is an adapter index, already adjusted for
     * the header by toggleSubscribe.
     */
    public class SubscribeToggleTask extends BackgroundTask<Void, Void, ForumHelper.ActionResult> {

        public int position;
        public ForumListItem topic;


        public SubscribeToggleTask(int position) {
            this.position = position;
        }

        @Override
        public ForumHelper.ActionResult doInBackground(Void... params) {

            try {
                // isSubscribed keeps the current state while the call is pending, and
                // onPostExecute flips it on the main thread once the server has agreed.
                if (topic.isSubscribed) {
                    // The server call is chosen by the stored flag, which still holds the state
                    // from before the toggle.
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
                }


            } catch (Exception exception) {
                ErrorReporter.reportException(exception);
            }

            // Reached after an exception. The null result makes onPostExecute show the standard
            // error and rebind the rows.
            return null;
        }

        @Override
        public void onPostExecute(ForumHelper.ActionResult result) {
            // Hides the progress bar that onPreExecute showed, whether the toggle worked or not.
            hideProgressBar();

            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
                // Rebinding the rows sets the flipped icon back to the unchanged flag.
                adapter.notifyDataSetChanged();
            } else {
                // The stored flag changes only after success. It then matches the icon that
                // toggleSubscribe already flipped.
                topic.isSubscribed = !topic.isSubscribed;
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgressBar();
            try {
                // The row is resolved on the main thread before the background call. Missing items
                // and forum rows request cancellation with cancel(false).
                topic = adapter.getItem(position);

                if (topic == null || topic.type != ForumListItem.ItemType.Topic) {

                    cancel(false);
                    return;
                }
            } catch (Exception exception) {
                ErrorReporter.reportException(exception);
            }
        }
    }

}
