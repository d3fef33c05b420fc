/*
 * Shows one forum module's conversations as an endlessly scrolling list, loading them a page at a
 * time with ConversationLoadTask. The page, hasMore and loadTask fields are shared between the
 * scroll listener, the refresh and new-conversation menu actions, the activity-result handler and
 * the task; each reload resets page to -1 and hasMore to true before starting a fresh task. The
 * first successful page creates ConversationAdapter over the returned list, and later pages are
 * appended to it. A tap on a row stores the conversation in the forum session and passes its id to
 * the host activity through OnConversationSelectedListener.
 */
package app.forum.account;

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

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.health.tv.malayalam.R;

import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.core.model.forum.ForumModule;
import app.feed.util.AppLog;
import app.core.util.ColorUtils;
import app.util.DateUtils;
import app.feed.util.DisplayUtils;
import app.core.service.ServiceResult;
import app.feed.common.BackgroundTask;
import app.feed.common.MenuUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Set from the host activity in onAttach; openConversation reports taps through it.
	 */
	public OnConversationSelectedListener listener;
	public ApplicationContext appContext;
	public ListView listView;
	public TextView emptyView;
	public ConversationAdapter conversationAdapter;

	/**
	 * Index of the last page loaded successfully, -1 before any; the task asks for page + 1, so a
	 * fresh load requests page 0, then 1, and so on.
	 */
	public int page = -1;
	/**
	 * A page with fewer rows than this is taken as the last one.
	 */
	public int pageSize = 20;
	/**
	 * Cleared once a short page arrives; it gates both the loading footer and the scroll-triggered
	 * load.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by onScroll before starting a load and cleared after a page loads successfully.
	 */
	public boolean loading = false;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
			MenuItem newMenu = menu.findItem(R.id.menu_new_conversation);

			// Icons are tinted white when white contrasts with the action bar background, grey600
			// otherwise.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeMetadata().ActionBarBgColor) == Color.WHITE) {
				refreshMenu.setIcon(R.drawable.refresh);
				MenuUtils.tintMenuIcon(appContext, refreshMenu, R.color.white);

				newMenu.setIcon(R.drawable.pencil_outline);
				MenuUtils.tintMenuIcon(appContext, newMenu, R.color.white);
			} else {

				refreshMenu.setIcon(R.drawable.refresh);

				MenuUtils.tintMenuIcon(appContext, refreshMenu, R.color.grey600);

				newMenu.setIcon(R.drawable.pencil_outline);
				MenuUtils.tintMenuIcon(appContext, newMenu, R.color.grey600);
			}

		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = getView();
		try {
			androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
			androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getModule(moduleId);

			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = view.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// The header reserves the action bar height plus 2dp at the top of the list; being a
			// header row, it shifts every click position by one.
			View spacerView = new View(getActivity());
			spacerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F)));
			spacerView.setMinimumHeight(getActionBarHeight());
			spacerView.setClickable(true);

			listView.addHeaderView(spacerView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// subtract header count; the loading footer after the last row opens nothing
					position -= 1;
					// After the shift, an index equal to the adapter count is the footer row.
					if (position < conversationAdapter.getCount()) {
						openConversation(position);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) { // DO NOTHING
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last visible row is the last row overall; for example header,
					// 20 rows and footer give 22 items, so firstVisibleItem 12 with 10 visible
					// triggers it. A new task starts only after the previous one finished, so at
					// most one load runs at a time.
					if (hasMore && visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
							&& totalItemCount > 0) {
						if (!loading) {
							if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// The footer is only attached while more pages may come; onPostExecute removes it
			// after a short page.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// Fields outlive the view, so a rebuilt view reuses a finished task's adapter instead
			// of reloading; a running task binds the list itself when it finishes, and only a
			// fragment with no task yet starts the first load.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (conversationAdapter != null) {
						if (conversationAdapter.getCount() > 0) {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.VISIBLE);
							this.emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.GONE);
							this.emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(conversationAdapter);
						listView.setVisibility(View.GONE);
						this.emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 8: new conversation request
		if (requestCode == 8 && resultCode == 1) {
			if (conversationAdapter != null) {
				conversationAdapter.clear();
				conversationAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			// Resetting to -1 makes the reload start again from page 0, with later pages to come.
			page = -1;
			hasMore = true;

			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnConversationSelectedListener; otherwise attaching
			// fails with a ClassCastException.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_new_conversation:
			// Signed-out users are sent to sign in; signed-in users open the new-conversation
			// screen with request code 8, which onActivityResult watches for.
			if (!forumModule.isSignedIn()) {
				Intent i = new Intent(appContext, ForumSignInActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(i);
			} else {
				Intent i = new Intent(appContext, ForumNewConversationActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(i, 8);
			}
			break;
		case R.id.menu_refresh:
			// Refresh is ignored while a load is running; otherwise the rows are cleared and
			// loading restarts from page 0.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (conversationAdapter != null) {
					conversationAdapter.clear();
					conversationAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				hasMore = true;

				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		refreshItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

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

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Backs the list with the first page's returned list; later pages are appended with addAll.
	 * The resource id passed to ArrayAdapter is not used for rows, which are inflated from
	 * layoutResId, a dark or light card chosen by theme.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

		public List<ForumConversation> conversations;
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public int layoutResId;

		public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> conversations,
				int layoutResId) {
			super(context, textViewResourceId, conversations);

			appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				ConversationViewHolder holder;
				// New rows get a holder with their child views cached in the tag; recycled rows
				// reuse it, so every field below must be reset for each item.
				if (convertView == null) {
					view = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = view.findViewById(R.id.conversationauthor);
					holder.timeView = view.findViewById(R.id.conversationtime);
					holder.titleView = view.findViewById(R.id.conversationtitle);
					holder.contentView = view.findViewById(R.id.shortcontent);
					holder.avatarView = view.findViewById(R.id.usericon);
					view.setTag(holder);
				} else {
					holder = (ConversationViewHolder) view.getTag();
				}

				ForumConversation item = conversations.get(position);

				String iconUrl = null;
				String userName = null;
				// userInfo maps user names to attribute maps; the author's entry, keyed by
				// item.userName, may supply an avatar URL and a display name stored as bytes and
				// decoded with the platform default charset.
				if (item.userInfo != null) {
					if (item.userInfo.containsKey(item.userName)) {
						HashMap<String, Object> userHash = (HashMap<String, Object>) item.userInfo.get(item.userName);
						if (userHash.containsKey("icon_url")) {
							iconUrl = (String) userHash.get("icon_url");
						}
						if (userHash.containsKey("username")) {
							userName = new String((byte[]) userHash.get("username"));
						}
					}
				}

				// Without userInfo a recycled row gets the default avatar too.
				if (iconUrl != null && iconUrl.length() > 0) {

					Uri uri = Uri.parse(iconUrl);
					// Passing the old controller lets Fresco reuse it when the row is recycled.
					com.facebook.drawee.interfaces.DraweeController draweeController = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
							.setOldController(holder.avatarView.getController()).build();
					holder.avatarView.setController(draweeController);
				} else {
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Without a decoded display name, the raw userName is shown.
				if (userName == null)
					userName = item.userName;

				holder.authorView.setText(userName);

				if (item.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);

					// Conversations from today show only the time, older ones the date, both in
					// the device's default time zone.
					if (DateUtils.isSameDay(item.date, new Date()))
						holder.timeView.setText(DateUtils.formatTime(appContext, item.date, TimeZone.getDefault()));
					else
						holder.timeView.setText(DateUtils.formatDate(appContext, item.date, TimeZone.getDefault()));
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					// Clearing the text keeps a recycled row from showing the previous item's
					// time.
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// Rows without a title hide the title view entirely rather than leaving a blank
				// line.
				if (item.title != null && item.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(item.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				AppLog.error(ex);
			}
			return view;
		}

	}

	public class ConversationViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Hides the progress bar once its fade-out ends, so it stays gone after the animation
	 * finishes.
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

	/**
	 * Fetches the next page for moduleId on a background thread and merges it into the list on
	 * completion.
	 */
	public class ConversationLoadTask
			extends BackgroundTask<Void, Void, ServiceResult.Result<ConversationPage>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ServiceResult.Result<ConversationPage> doInBackground(Void... params) {
			try {
				// page only advances on success in onPostExecute, so a failed load retries the
				// same page next time.
				int p = page + 1;
				return appContext.forumManager.getConversations(moduleId, p, pageSize);
			} catch (Exception ex) {
				AppLog.error(ex);
			}

			// A null result from an exception follows the failure path and shows the standard
			// error message.
			return null;
		}

		@Override
		public void onProgressUpdate(Void... params) {
		}

		@Override
		public void onPostExecute(ServiceResult.Result<ConversationPage> result) {
			// The fragment may have been detached while the request ran; touching views then would
			// fail.
			if (!ForumConversationBoxFragment.this.isAdded())
				return;

			if (result != null && result.success && result.data != null && result.data.conversations != null
					&& result.data.conversations.size() >= 0) {
				// Advances before hasMore is checked, so the next task requests the following
				// page.
				page += 1;

				// The first successful page creates the adapter, choosing the card layout by
				// theme.
				if (conversationAdapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						conversationAdapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(conversationAdapter);
				} else {
					conversationAdapter.addAll(result.data.conversations);
					if (listView.getAdapter() == null) {
						listView.setAdapter(conversationAdapter);
					}
				}

				// For example, 20 rows keeps hasMore true; 13 rows clears it and the footer is
				// removed.
				if (result.data.conversations.size() < pageSize)
					hasMore = false;

				if (!hasMore)
					listView.removeFooterView(footerView);

				if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After a fresh load from page 0, the list jumps back to the first row below the
				// header.
				if (page == 0)
					listView.setSelectionAfterHeaderView();

				loading = false;
				hideProgress();
			} else {
				// A failed later page keeps the rows already shown.
				if (conversationAdapter == null || conversationAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				String msg;
				if (result != null && result.message != null && result.message.length() > 0) {
					msg = result.message;
				} else {
					msg = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}

			hideProgress();
		}
	}

	/**
	 * position is an adapter index, already adjusted for the header. The conversation is stored in
	 * the forum session before the listener is told its module id and conversation id.
	 */
	public final void openConversation(int position) {
		ForumConversation conversation = conversationAdapter.getItem(position);
		appContext.forumSession.currentConversation = conversation;

		listener.onConversationSelected(this.moduleId, conversation.id);
	}

	/**
	 * Resolves the theme's actionBarSize attribute in pixels, or -1 if the attribute is not set.
	 */
	public int getActionBarHeight() {
		int actionBarHeight;
		TypedValue tv = new TypedValue();
		TypedArray styledAttributes = getActivity().obtainStyledAttributes(tv.data,
				new int[] { androidx.appcompat.R.attr.actionBarSize });
		actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
		styledAttributes.recycle();
		return actionBarHeight;
	}

	/**
	 * Any exception, such as a missing view, is logged rather than thrown.
	 */
	public final void showProgress() {
		try {
			getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	/**
	 * Fades the bar out instead of hiding it at once; it does nothing once the view is gone.
	 */
	public final void hideProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			AppLog.error(ex);
		}
	}

	/**
	 * Looked up from moduleId in onActivityCreated; the new-conversation action uses it to check
	 * sign-in.
	 */
	public ForumModule forumModule;
	public long moduleId;
	/**
	 * The current or most recent load; its status decides whether refresh and scrolling may start
	 * another.
	 */
	public ConversationLoadTask loadTask;

	/**
	 * Loading row shown below the list while more pages may exist.
	 */
	public View footerView;

	/**
	 * The container Activity must implement this interface so the frag can
	 * deliver messages
	 */
	public interface OnConversationSelectedListener {
		/** Called when a conversation in the list is selected */
		void onConversationSelected(Long moduleId, String conversationId);

	}
}
