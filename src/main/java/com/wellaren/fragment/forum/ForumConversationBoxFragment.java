/*
 * Shows one forum module's conversations as a paged list with a spacer header and a loading
 * footer. On first view creation a ConversationLoadTask fetches page page+1 with pageSize items,
 * then creates or appends to ConversationAdapter and switches between the list and the empty text.
 * Scrolling to the last row fetches the next page while hasMore holds and the previous task has
 * finished. The refresh menu item and result code 1 from request 8 reset page to -1 and load from
 * the first page again. The lifecycle callbacks, the scroll listener and the task share the page,
 * hasMore, adapter and loadTask fields; a row tap stores the conversation in shared forum state
 * before calling the hosting activity.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.world.news.latest_news.R;

import app.core.api.ForumApi;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumModule;
import app.core.helper.ColorHelper;
import app.core.helper.DateHelper;
import app.core.helper.DisplayUtil;
import app.core.helper.ErrorReporter;
import app.core.util.BackgroundTask;
import app.core.util.MenuItemUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    /**
     * Application-level context, cast in onCreate; supplies forumManager, themeManager and
     * forumState to every part of the fragment.
     */
    public ApplicationContext appContext;
    /**
     * Read from the "ARG_MODULE_ID" argument; passed to the forum manager and to the sign-in and
     * new conversation screens.
     */
    public long moduleId;
    public ForumModule forumModule;
    /**
     * Index of the last page loaded, with -1 for none, so a request asks for page + 1. Only a
     * successful onPostExecute increments it, so after a failure the same page is requested again.
     */
    public int page = -1;
    /**
     * A page shorter than this ends paging. For example, 20 requested and 13 returned sets hasMore
     * to false.
     */
    public int pageSize = 20;
    /**
     * Gates the scroll-triggered loads and tells onPreExecute whether the footer was removed and
     * must be added back on reload.
     */
    public boolean hasMore = true;
    /**
     * Stays null until the first successful load. Later pages are appended to it, and reloads
     * clear it rather than replacing it.
     */
    public ConversationAdapter adapter;
    /**
     * Checked by the scroll listener before starting a page. onPostExecute sets it back to false
     * after a successful load.
     */
    public boolean loading = false;
    /**
     * Inflated once in onActivityCreated. It is removed when paging ends and re-added by
     * onPreExecute on a reload.
     */
    public View footerView;
    public TextView emptyView;
    /**
     * The current or last task. Its FINISHED status gates scroll loads and refresh, and a non-null
     * value in onActivityCreated means a load has already been made.
     */
    public ConversationLoadTask loadTask;
    public ListView listView;

    /**
     * The hosting activity, cast in onAttach; openConversation reports taps through it.
     */
    public OnConversationClickListener listener;

    /*
     * Override onAttach to make sure that the container activity has implemented the callback interface. If not, it throws an exception.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try
        {
            // Casting at attach time fails early, so openConversation can call the listener
            // without a type check.
            listener = (OnConversationClickListener) activity;
        }
        catch (final ClassCastException e)
        {
            // The new exception names the activity that lacks the interface; the caught exception
            // is not attached as its cause.
            throw new ClassCastException(activity.toString() + " must implement OnConversationClickListener");
        }
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);
        // Without this, the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        // Requires an attached activity and an application class of type ApplicationContext;
        // otherwise the cast throws.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Resolves the actionBarSize theme attribute to pixels, or -1 (the default given to
     * getDimensionPixelSize) when it cannot be resolved; the TypedArray is recycled after the
     * single read.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, attrs);
        int h = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return h;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has already run at this point, so this is the inflated
        // forum_conversation_box root.
        View view = getView();

        // Any exception in the setup is reported, and the steps after the throwing line are
        // skipped. Examples are a failed AppCompatActivity cast or a null action bar.
        try
        {
            final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Bundle.getLong returns 0 when the argument is absent, so a missing id reaches
            // getModule as 0.
            this.moduleId = getArguments().getLong("ARG_MODULE_ID");
            this.forumModule = this.appContext.forumManager.getModule(this.moduleId);

            this.emptyView = view.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);
            if (this.appContext.themeManager.isDarkTheme())
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                this.emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            this.listView = view.findViewById(R.id.list);
            this.listView.setVisibility(View.GONE);

            // A spacer header that pushes the first conversation down by the action bar height
            // plus 2 dp. At 3x density with a 168 px bar, 2 dp adds 6 px for 174 px; the minimum
            // height is the bar height alone.
            View headerView = new View(getActivity());
            headerView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtil.dpToPx(this.appContext, 2.0f)));
            headerView.setMinimumHeight(getActionBarHeight());
            // A clickable header handles its own touches, which keeps taps on it away from the
            // item click listener.
            headerView.setClickable(true);

            // The header shifts every adapter position by one, and openConversation subtracts that
            // offset.
            this.listView.addHeaderView(headerView);

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id)
                {
                    // Here position counts the header row, not the adapter index.
                    openConversation(position);
                }
            });

            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {

                }

                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    // The nested checks start the next page only when the last row is fully
                    // reached. totalItemCount includes the header and, while present, the footer,
                    // so with 22 rows, first 15 and visible 7 the sum 22 triggers a load.
                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                                if (!loading) {
                                    // A load starts only if an earlier task exists and has
                                    // finished, so scroll events during a running load do nothing;
                                    // a new task object is created for each page.
                                    if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                        loadTask = new ConversationLoadTask();
                                        loadTask.execute();
                                    }
                                }
                            }
                        }
                    }
                }

            });

            // The footer shows the loading row while more pages may exist. onPostExecute removes
            // it once a short page arrives. It holds no conversation, so it is not selectable and a
            // tap on it never reaches openConversation.
            if (hasMore) {
                // Footer
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                this.listView.addFooterView(footerView, null, false);
            }

            // A non-null task means this fragment object had already started loading before its
            // view was created again, so the existing adapter is reattached instead of fetching
            // page 0 a second time. If the task is still running, its onPostExecute binds the
            // data.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            this.listView.setAdapter(adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task with no adapter means the first load failed, so the
                        // empty text is shown.
                        this.listView.setAdapter(adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // The first view of this fragment loads page 0, since page is still -1.
                this.loadTask = new ConversationLoadTask();
                this.loadTask.execute();

            }
        }
        catch (Exception e)
        {
            ErrorReporter.reportException(e);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // request code 8 is the new conversation screen
        if (requestCode == 8 && resultCode == 1) {
            // Clearing keeps the same adapter object bound, so the reloaded first page is appended
            // into an empty list. The list and the empty text stay hidden until onPostExecute
            // decides which one to show.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // -1 makes the next task request page 0. It also lets onPreExecute restore the footer
            // if paging had ended.
            page = -1;
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view to its
        // container.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            // findItem returns null when the menu has no item with that id; the resulting
            // exception is caught and reported below.
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

            // Set Icon color
            if (ColorHelper.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                // Both branches set the same drawables and differ only in tint. Icons are white
                // when getContrastColor picks white for the action bar background, and grey600
                // otherwise.
                refresh.setIcon(R.drawable.refresh);
                MenuItemUtil.tintIcon(appContext, refresh, com.just.agentweb.R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuItemUtil.tintIcon(appContext, newConversationItem, com.just.agentweb.R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuItemUtil.tintIcon(appContext, refresh, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuItemUtil.tintIcon(appContext, newConversationItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_conversation) {
            // Without a login the sign-in screen opens from the application context and no result
            // is requested, so nothing reloads on return.
            if (!forumModule.isLoggedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                // The request code 8 is matched in onActivityResult. Starting the activity through
                // the fragment routes the result back to this fragment.
                startActivityForResult(intent, 8);
            }
        } else if (itemId == R.id.menu_refresh) {
            // Refresh is ignored while a task is still running, so a refresh cannot start a second
            // task beside it.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Same reset as in onActivityResult: page 0 is fetched next, and the cleared
                // adapter receives it.
                page = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();

            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled again each time the menu is prepared.
        refresh.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Makes this fragment's options menu items visible whenever it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Maps a list position to a conversation. A tap on the first conversation gives position 1,
     * which is adapter item 0. The item is stored in forumState before the listener receives the
     * module id and the conversation id.
     */
    public final void openConversation(int position) {
        // position includes the list header
        Conversation item = adapter.getItem(position - 1);
        appContext.forumState.currentConversation = item;
        listener.onConversationClick(moduleId, item.id);
    }

    /**
     * Implemented by the hosting activity, as required in onAttach, to open a conversation chosen
     * in the list.
     */
    public interface OnConversationClickListener {
        public void onConversationClick(Long moduleId, String conversationId);
    }

    /**
     * One page request per instance. doInBackground reads page when it runs, and only
     * onPostExecute advances page, so the scroll listener and refresh control which page comes
     * next through that field.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationList>> {
        public ConversationLoadTask() {

        }

        @Override
        public void onPreExecute() {
            // Hides the empty text and shows the progress bar before every request, including
            // later pages.
            emptyView.setVisibility(View.GONE);
            showProgress();
            // A reload starts from the first page, so paging and its footer start again too.
            if (page == -1 && !hasMore) {
                // After a short page removed the footer, a reload with page -1 restores it. For
                // example, a first load of 5 items removes the footer, and a refresh then sets
                // hasMore to true and adds it back.
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
        }

        @Override
        public void onProgressUpdate(Void... newItems) {
        }

        @Override
        public ForumApi.Result<ConversationList> doInBackground(Void... params) {
            try
            {
                // With page -1 this requests page 0; after two successful pages page is 1 and page
                // 2 is requested.
                return appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
            }
            catch (Exception e)
            {
                ErrorReporter.reportException(e);
            }

            // A null result after an exception goes down the failure path in onPostExecute.
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.Result<ConversationList> returnValue) {
            // When the fragment is no longer added, the result is dropped without touching views
            // or page, because getString and getActivity need an attached fragment.
            if (!isAdded())
                return;

            // An empty list still counts as success, because size() >= 0 holds for every list;
            // only the success flag and the non-null data and list decide.
            if (returnValue != null && returnValue.success && returnValue.data != null &&
                    returnValue.data.conversations != null && returnValue.data.conversations.size() >= 0) {
                page = page + 1;

                // The first adapter wraps the returned list directly, since ArrayAdapter keeps the
                // list it is given. ConversationAdapter.items is that same list, so a later addAll
                // grows what getView reads. The card layout follows the current theme.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, returnValue.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, returnValue.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    // append the results to the adapter instead of replacing everything
                    adapter.addAll(returnValue.data.conversations);
                    // After the view was created again, the list may have no adapter even though
                    // the fragment kept one.
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }

                // With pageSize 20, a page of 20 keeps the footer and paging, while a page of 7
                // ends both.
                if (returnValue.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore)
                    listView.removeFooterView(footerView);

                // An empty first page shows the empty text instead of the list.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // Page 0 means a first load or a reload, so the list is scrolled to the first row
                // below the header.
                if (page == 0) {
                    // scroll to top
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;

                // Fadeout progress
                fadeOutProgress();
            } else {
                // A failed later page keeps the conversations already listed.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String errorMsg;
                // A non-empty server message is shown as it is; otherwise the generic error string
                // is used.
                if (returnValue != null && returnValue.message != null && returnValue.message.length() > 0) {
                    errorMsg = returnValue.message;
                } else {
                    errorMsg = getString(R.string.standard_error_message);
                }

                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG)
                        .show();
            }

            // Fadeout progress
            fadeOutProgress();
        }

    }

    /**
     * Binds conversations to card rows inflated from layoutResId and reuses rows through
     * ViewHolder tags. Theme colours and the avatar are set again on every bind, because a
     * recycled row keeps the values from its last item.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public List<Conversation> items;

        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;

        /**
         * context is the fragment's application context; the layout given to super is the box
         * layout, while rows come from layoutResId in getView.
         */
        public ConversationAdapter(final Context context, final int textViewResourceId, final List<Conversation> conversations, int layoutResId) {
            super(context, textViewResourceId, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = conversations;
            this.layoutResId = layoutResId;
            // The inflater comes from the application context, and text colours are set explicitly
            // in getView.
            this.inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                final ViewHolder holder;

                // A row is inflated and its child views looked up only when no recycled view is
                // offered; otherwise the cached holder is read from the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = convertView.findViewById(R.id.usericon);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // position is already an adapter index; ListView accounts for the header before
                // calling getView.
                Conversation item = items.get(position);

                String authorName = null;
                // get userInfo
                if (item.users != null) {
                    String iconUrl = null;
                    if (item.users.containsKey(item.author)) {
                        HashMap<String, Object> userInfo = (HashMap<String, Object>) item.users.get(item.author);
                        if (userInfo.containsKey("icon_url"))
                            iconUrl = (String) userInfo.get("icon_url");

                        if (userInfo.containsKey("username"))
                            authorName = new String((byte[])userInfo.get("username"));
                    }

                    // user icon
                    if (iconUrl == null || iconUrl.length() <= 0) {
                        if (appContext.themeManager.isDarkTheme())
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    } else {
                        Uri uri = Uri.parse(iconUrl);
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                        // Animated avatars play as soon as they load.
                        builder.setAutoPlayAnimations(true);
                        // Passing the recycled row's controller lets Fresco reuse it instead of
                        // building a fresh one each bind.
                        builder.setOldController(holder.avatarView.getController());
                        DraweeController controller = builder.build();
                        holder.avatarView.setController(controller);
                    }
                } else if (appContext.themeManager.isDarkTheme()) {
                    holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                } else {
                    holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                }

                // Without a username in users, the raw author value is shown.
                if (authorName == null)
                    authorName = item.author;
                holder.authorView.setText(authorName);
                Date date = item.date;
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Today's conversations show only a time and older ones a date, both in the
                    // device time zone.
                    if (DateHelper.isSameDay(date, new Date())) {
                        holder.timeView.setText(DateHelper.formatTime(appContext, date,
                                TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateHelper.formatDate(appContext, date,
                                TimeZone.getDefault()));
                    }
                } else {
                    // The text is cleared so a recycled row does not keep the previous item's
                    // time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources()
                            .getColor(R.color.theme_light_title));
                    holder.timeView
                            .setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                    holder.authorView
                            .setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                    holder.contentView
                            .setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_footer));
                }

                // An empty or missing title hides the title view, and a later item with a title
                // shows it again.
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A failure while binding is reported, and the row is returned as far as it was
                // filled.
                ErrorReporter.reportException(e);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView authorView;
        public TextView titleView;
        public TextView contentView;
        public TextView timeView;
        public SimpleDraweeView avatarView;
    }

    /**
     * Fades the progress bar out, and HideProgressListener hides it when the animation ends; when
     * the view is gone, nothing happens.
     */
    public final void fadeOutProgress() {
        try
        {
            if (getView() != null) {
                ProgressBar progress = getView().findViewById(
                        R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(fadeOutAnimation);
            }
        }
        catch (Exception e)
        {
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Shows the progress bar at once, with no animation. Without a view, the exception is caught
     * and reported.
     */
    public final void showProgress() {
        try
        {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            ErrorReporter.reportException(e);
        }
    }

    /**
     * The fade animation only changes how the bar is drawn, so setting GONE at its end removes the
     * bar from the layout.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
