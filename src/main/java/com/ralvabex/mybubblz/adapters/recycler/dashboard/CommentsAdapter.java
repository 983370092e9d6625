/*
 * Shows a list of comment edges in a RecyclerView, where a null entry is drawn as a progress-bar
 * footer and every other entry as a comment row. Setup attaches an endless-scroll listener to
 * either the outer NestedScrollView or the RecyclerView, and both forward to the externally set
 * OnLoadMoreListener. Each bound row gets handlers: reply and expand open a ReplyCommentsFragment,
 * the like icon toggles through a REST call, and the context menu offers edit/delete to the author
 * or delete only to a bubble owner. Network calls subscribe on the io scheduler, report back on
 * the main thread, and are kept as Subscriptions that clearTask cancels.
 */
package com.ralvabex.mybubblz.adapters.recycler.dashboard;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralvabex.mybubblz.R;
import com.ralvabex.mybubblz.UpdateCommentActivity;
import com.ralvabex.mybubblz.adapters.holders.CommentHolder;
import com.ralvabex.mybubblz.fragment.dashboard.FeedDetailFragment;
import com.ralvabex.mybubblz.fragment.dashboard.ReplyCommentsFragment;
import com.ralvabex.mybubblz.interfaces.OnLoadMoreListener;
import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.User;
import com.ralvabex.mybubblz.models.dashboard.bubbles.LikeResponse;
import com.ralvabex.mybubblz.network.RestClient;
import com.ralvabex.mybubblz.network.RestInterface;
import com.ralvabex.mybubblz.utils.Const;
import com.ralvabex.mybubblz.utils.EndlessParentScrollListener;
import com.ralvabex.mybubblz.utils.EndlessRecyclerViewScrollListener;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = CommentsAdapter.class.getSimpleName();
	/**
	 * getItemViewType returns VIEW_TYPE_LOADING for a null list entry and VIEW_TYPE_ITEM for
	 * anything else, and onCreateViewHolder accepts only these two values.
	 */
	private final int VIEW_TYPE_ITEM = 6;
	private final int VIEW_TYPE_LOADING = 7;

	/**
	 * Request code handed to startActivityForResult when a comment is edited, so the host
	 * fragment's or dialog's onActivityResult can recognise the edit result.
	 */
	public final static int updateCommentDialogRequest = 10;
	public static final int START_REPLY_COMMENT = 100;

	/**
	 * Index of the parent comment in the main fragment's list. Only the second constructor sets
	 * it, so it stays 0 with the first one. deleteComment uses it to decrement that parent's reply
	 * count.
	 */
	private int globalPosition;

	private Activity activity;

	private Context context;
	private FeedDetailFragment fragment;
	private ReplyCommentsFragment dialog;
	private ArrayList<Edge<Comments>> comments;
	private NestedScrollView commentListScrollView;
	private RestInterface client;
	private LinearLayoutManager linearLayoutManager;
	private User user;

	/**
	 * Each request overwrites its field with the latest subscription, so clearTask can cancel only
	 * the most recent call of each kind.
	 */
	private Subscription updateMessageSubscription, likeDislikeSubscription, deleteCommentSubscription;

	private EndlessParentScrollListener endlessParentScrollListener;
	private EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener;

	/**
	 * Holds the most recently created comment holder. stopVideos and destroyVideos act on this
	 * single holder, not on every row.
	 */
	private CommentHolder holderComment;
	private RecyclerView commentList;

	/**
	 * Stays null until setOnLoadMoreListener is called, and both scroll listeners check for null
	 * before forwarding.
	 */
	private OnLoadMoreListener onLoadMoreListener = null;

	public CommentsAdapter(final Context context, final FeedDetailFragment fragment, final ReplyCommentsFragment dialog, Activity activity, final ArrayList<Edge<Comments>> comments,
			RecyclerView comment_list, NestedScrollView commentListScrollView) {
		initAdapter(context, fragment, dialog, activity, comments, comment_list, commentListScrollView);
	}

	/**
	 * Same setup as the other constructor, but also records the parent comment's position for use
	 * when a reply is deleted.
	 */
	public CommentsAdapter(final Context context, final FeedDetailFragment fragment, final ReplyCommentsFragment dialog, Activity activity, final ArrayList<Edge<Comments>> comments,
			RecyclerView comment_list, NestedScrollView commentListScrollView, int position) {
		initAdapter(context, fragment, dialog, activity, comments, comment_list, commentListScrollView);
		this.globalPosition = position;
	}

	/**
	 * The cast requires comment_list to use a LinearLayoutManager. The current user is read from
	 * the JSON stored under "user" in default SharedPreferences and is later used for ownership
	 * checks and request credentials.
	 */
	private void initAdapter(final Context context, final FeedDetailFragment fragment, final ReplyCommentsFragment dialog, Activity activity, final ArrayList<Edge<Comments>> comments,
			RecyclerView comment_list, NestedScrollView commentListScrollView) {
		this.comments = comments;
		this.context = context;
		this.fragment = fragment;
		this.dialog = dialog;
		this.activity = activity;
		linearLayoutManager = ((LinearLayoutManager) comment_list.getLayoutManager());
		this.commentListScrollView = commentListScrollView;
		this.commentList = comment_list;
		client = new RestClient().getApiService();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		user = new Gson().fromJson(settings.getString("user", null), User.class);
		final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final Point wh = new Point();
		display.getSize(wh);
		// With a NestedScrollView parent, paging is driven by the outer view's scroll changes.
		// Otherwise the listener is attached to the RecyclerView's own scrolling. Exactly one of
		// the two listener fields is non-null.
		if (commentListScrollView != null) {
			endlessParentScrollListener = new EndlessParentScrollListener(linearLayoutManager) {
				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					if (onLoadMoreListener != null) {
						onLoadMoreListener.onLoadMore();
					}
				}

			};
			commentListScrollView.setOnScrollChangeListener(endlessParentScrollListener);
		} else {
			endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, null) {

				@Override
				public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
					if (onLoadMoreListener != null) {
						onLoadMoreListener.onLoadMore();
					}
				}

			};
			comment_list.addOnScrollListener(endlessRecyclerViewScrollListener);
		}
	}

	/**
	 * Calls resetState on whichever listener was created, so paging can start again after the list
	 * contents are replaced.
	 */
	public void setNewNestedListener() {
		if (endlessRecyclerViewScrollListener != null)
			endlessRecyclerViewScrollListener.resetState();
		if (endlessParentScrollListener != null)
			endlessParentScrollListener.resetState();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Any view type other than the two constants yields null.
		if (viewType == VIEW_TYPE_ITEM) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
			holderComment = new CommentHolder(view, context, dialog);
			return holderComment;
		} else if (viewType == VIEW_TYPE_LOADING) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_item_layout, parent, false);
			LoadingViewHolder holderLoading = new LoadingViewHolder(view);
			return holderLoading;
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof CommentHolder) {
			final CommentHolder categoryViewHolder = (CommentHolder) holder;
			final Comments current = comments.get(position).getResponse();
			// Inside the reply dialog, the expand button is hidden because the user is already
			// viewing that thread's replies.
			if (dialog != null) {
				categoryViewHolder.expandComment.setVisibility(View.INVISIBLE);
			} else {
				categoryViewHolder.expandComment.setVisibility(View.VISIBLE);
			}
			categoryViewHolder.bindViews(comments.get(position).getResponse(), activity, fragment, position);
			categoryViewHolder.expandComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is captured at bind time. Removals call notifyItemRangeChanged
					// so later rows are rebound with their shifted positions.
					startReplyDialog(fragment, comments.get(position).getResponse(), activity, position);
				}
			});
			// The menu button is visible when the signed-in user wrote the comment, or when the
			// activity has a post and a bubble whose user role equals the bubble-owner string.
			// Otherwise it is INVISIBLE, so it still keeps its layout space.
			if (comments.get(position).getResponse().getAuthor() != null && user.getUsername().equals(comments.get(position).getResponse().getAuthor().getUsername())) {
				categoryViewHolder.relativeContextMenu.setVisibility(View.VISIBLE);
			} else {
				if (activity != null && activity.getPost() != null && activity.getSBubble() != null && activity.getSBubble().getUserRole() != null
						&& activity.getSBubble().getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {
					categoryViewHolder.relativeContextMenu.setVisibility(View.VISIBLE);
				} else {
					categoryViewHolder.relativeContextMenu.setVisibility(View.INVISIBLE);
				}
			}
			categoryViewHolder.relativeContextMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The visibility rule is checked again at click time. The author gets the
					// edit/delete menu and an owner gets the delete-only menu. The adapter's
					// current position is read here rather than the captured one.
					if (comments.get(position).getResponse().getAuthor() != null && comments.get(position).getResponse().getAuthor().getUsername() != null
							&& user.getUsername().equals(comments.get(position).getResponse().getAuthor().getUsername())) {
						showPopupMenu(categoryViewHolder.relativeContextMenu, categoryViewHolder.getAdapterPosition(), comments.get(categoryViewHolder.getAdapterPosition()).getResponse().getId());
					} else {
						if (activity != null && activity.getPost() != null && activity.getSBubble() != null && activity.getSBubble().getUserRole() != null
								&& activity.getSBubble().getUserRole().equals(context.getString(R.string.user_role_bubble_owner))) {
							showPopupMenuForOwn(categoryViewHolder.relativeContextMenu, categoryViewHolder.getAdapterPosition(), comments.get(categoryViewHolder.getAdapterPosition()).getResponse()
									.getId());
						}
					}
				}
			});
			categoryViewHolder.replyComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The cast assumes the context is an Activity. Outside the dialog a reply
					// fragment is opened; inside it, focus moves to the dialog's comment input.
					Const.openKeyboard((android.app.Activity) context);
					if (dialog == null) {
						startReplyDialog(fragment, comments.get(position).getResponse(), activity, position);
					} else {
						dialog.getView().findViewById(R.id.enterComment).requestFocus();
					}
				}
			});
			categoryViewHolder.likeCommentIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The current liked flag selects the template: destroyLikeObject when liked,
					// likeObject otherwise. Each template is formatted with the comment id and the
					// type "Comment". setLikeDislike updates the flag, so the next tap picks the
					// opposite query.
					if (current.getLiked()) {
						final String likeQuery = String.format(context.getString(R.string.destroyLikeObject), current.getId(), "Comment");
						setLikeDislike(categoryViewHolder.commentsLikeCount, categoryViewHolder.likeCommentIcon, likeQuery, user.getAccessToken(), user.getClientId(), current);
					} else {
						final String likeQuery = String.format(context.getString(R.string.likeObject), current.getId(), "Comment");
						setLikeDislike(categoryViewHolder.commentsLikeCount, categoryViewHolder.likeCommentIcon, likeQuery, user.getAccessToken(), user.getClientId(), current);
					}
				}
			});
		} else if (holder instanceof LoadingViewHolder) {
			LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
			// Loading rows only need their progress bar set to indeterminate.
			loadingViewHolder.progressBar.setIndeterminate(true);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so nothing is bound.
		return (comments == null) ? 0 : comments.size();
	}

	@Override
	public int getItemViewType(int position) {
		return comments.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * Footer row shown for null entries while more comments load.
	 */
	private static class LoadingViewHolder extends RecyclerView.ViewHolder {

		final ProgressBar progressBar;

		LoadingViewHolder(View view) {
			super(view);
			progressBar = (ProgressBar) view.findViewById(R.id.onLoadMoreProgressBar);
		}

	}

	/**
	 * Pauses YouTube players in the last created comment holder, if there is one.
	 */
	public void stopVideos() {
		if (holderComment != null){
			holderComment.stopYoutubePlayers();
		}
	}

	public void destroyVideos() {
		if (holderComment != null)
			holderComment.destroyYoutubePlayers();
	}

	/**
	 * Snackbars attach to the outer scroll view when one was supplied, and to the RecyclerView
	 * otherwise.
	 */
	private View getSnackbarView() {
		return commentListScrollView != null ? commentListScrollView : commentList;
	}

	/**
	 * Cancels each pending request and clears its field, so completed callbacks no longer touch
	 * the list or its views.
	 */
	public void clearTask() {
		if (updateMessageSubscription != null && !updateMessageSubscription.isUnsubscribed()) {
			updateMessageSubscription.unsubscribe();
			updateMessageSubscription = null;
		}
		if (likeDislikeSubscription != null && !likeDislikeSubscription.isUnsubscribed()) {
			likeDislikeSubscription.unsubscribe();
			likeDislikeSubscription = null;
		}
		if (deleteCommentSubscription != null && !deleteCommentSubscription.isUnsubscribed()) {
			deleteCommentSubscription.unsubscribe();
			deleteCommentSubscription = null;
		}
	}

	/**
	 * Author menu: edit opens the update screen for this position, and delete sends a delete
	 * request with the comment id.
	 */
	private void showPopupMenu(RelativeLayout relativeContextMenu, final int position, final int id) {
		// inflate menu
		PopupMenu popup = new PopupMenu(context, relativeContextMenu);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_user_comment, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.edit_comment:
						updateComment(comments.get(position).getResponse(), position);
						return true;
					case R.id.delete_comment:
						deleteComment(position, id, user.getAccessToken(), user.getClientId());
						return true;
					default:
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Bubble-owner menu, which offers only deletion of another user's comment.
	 */
	private void showPopupMenuForOwn(RelativeLayout relativeContextMenu, final int position, final int commentId) {
		// inflate menu
		PopupMenu popup = new PopupMenu(context, relativeContextMenu);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_bubble_owner_comment, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.delete_comment:
						deleteComment(position, commentId, user.getAccessToken(), user.getClientId());
						return true;
					default:
				}
				return false;
			}
		});
		popup.show();
	}

	/* update comment */
	private void updateComment(Comments comment, int position) {
		// The comment is passed as JSON along with its list position. If both a fragment and a
		// dialog are present, both launch the activity with the same request code.
		Intent intent = new Intent(context, UpdateCommentActivity.class);
		final Gson gson = new Gson();
		final String jsonComment = gson.toJson(comment);
		intent.putExtra("comment", jsonComment);
		intent.putExtra("position", position);
		if (fragment != null) {
			fragment.startActivityForResult(intent, updateCommentDialogRequest);
		}
		if (dialog != null) {
			dialog.startActivityForResult(intent, updateCommentDialogRequest);
		}
	}

	/**
	 * The fragment parameter shadows the field and must be non-null, because its activity's
	 * FragmentManager performs the transaction. The reply fragment replaces content_frame under
	 * the tag "FeedReplyID" and is added to the back stack, so Back returns to this list. Its
	 * arguments carry the comment and activity as JSON, the position, and keyboard=true.
	 */
	private void startReplyDialog(Fragment fragment, Comments comment, Activity activity, int position) {
		Bundle bundle = new Bundle();
		final Gson gson = new Gson();
		final String jsonComment = gson.toJson(comment);

		final String jsonActivity = gson.toJson(activity);
		bundle.putString("comment", jsonComment);
		bundle.putString("activity", jsonActivity);
		bundle.putInt("position", position);
		bundle.putBoolean("keyboard", true);
		ReplyCommentsFragment replyCommentsFragment = new ReplyCommentsFragment();
		replyCommentsFragment.setArguments(bundle);
		fragment.getActivity().getFragmentManager()
				.beginTransaction()
				.addToBackStack(null)
				.replace(R.id.content_frame, replyCommentsFragment, "FeedReplyID")
				.commit();
	}

	/**
	 * Posts the like or unlike query as a JSON body. A successful response carries either
	 * createLike or destroyLike, and its like's count and liked flag update the text, the icon and
	 * the model. For example, an unliked comment sends likeObject; a createLike reply with
	 * liked=true and likesCount 5 shows "5", sets the clicked icon and marks the model liked.
	 */
	private void setLikeDislike(final TextView likesCount, final ImageView likeCommentIcon, String query, String access_token, String clientId, Comments current) {
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
		likeDislikeSubscription = client.likeDislike(access_token, clientId, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
				response -> {
					System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
					Log.d(TAG, new Gson().toJson(response.body()));
					// Success needs an HTTP success code, a body and a null errors list. When
					// errors are present, only the first message is printed and nothing changes on
					// screen.
					if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
						LikeResponse.CreateLike createLike = response.body().getData().getCreateLike();
						LikeResponse.DestroyLike destroyLike = response.body().getData().getDestroyLike();
						if (createLike != null) {
							likesCount.setText(String.format(Locale.getDefault(), "%d", createLike.getLike().getLikesCount()));
							if (createLike.getLike().getLiked()) {
								likeCommentIcon.setImageResource(R.drawable.like_icon_click);
								current.setLiked(createLike.getLike().getLiked());
								current.setLikesCount(createLike.getLike().getLikesCount());
							} else {
								likeCommentIcon.setImageResource(R.drawable.like_icon);
								current.setLiked(createLike.getLike().getLiked());
								current.setLikesCount(createLike.getLike().getLikesCount());
							}
						} else if (destroyLike != null) {
							likesCount.setText(String.format(Locale.getDefault(), "%d", destroyLike.getLike().getLikesCount()));
							if (destroyLike.getLike().getLiked()) {
								likeCommentIcon.setImageResource(R.drawable.like_icon_click);
								current.setLiked(destroyLike.getLike().getLiked());
								current.setLikesCount(destroyLike.getLike().getLikesCount());
							} else {
								likeCommentIcon.setImageResource(R.drawable.like_icon);
								current.setLiked(destroyLike.getLike().getLiked());
								current.setLikesCount(destroyLike.getLike().getLikesCount());
							}
						}
					} else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
						System.out.println(response.body().getErrors().get(0).getMessage());
					}
					// The icon is re-enabled after every response, whether or not the like
					// changed.
					likeCommentIcon.setEnabled(true);
				}, throwable -> {
					likeCommentIcon.setEnabled(true);
					throwable.printStackTrace();
					// Only connection and timeout failures show a snackbar. Every other failure is
					// just printed.
					if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
						Snackbar.make(getSnackbarView(), context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
					}
				});
	}

	private void deleteComment(final int position, final int id, String access_token, String clientId) {
		// Builds the deleteComment query from the comment id and sends it with the user's token
		// and client id.
		final String query = String.format(context.getString(R.string.deleteComment), id);
		Log.d(TAG, query);
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), query);
		deleteCommentSubscription = client.destroyComment(access_token, clientId, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
				response -> {
					System.out.println(response.message() + "\n" + response.raw() + "\n" + response.headers() + "\n");
					Log.d(TAG, new Gson().toJson(response.body()));
					if (response.isSuccessful() && response.body() != null && response.body().getErrors() == null) {
						// The row is removed only when the server reports status true. With a
						// false status the list stays unchanged and an error snackbar appears.
						if (response.body().getData().getDestroyComment().getStatus()) {
							// Removing first and then notifying keeps the adapter consistent.
							// notifyItemRangeChanged rebinds the following rows so their captured
							// positions shift down; for example, deleting index 2 of 5 notifies
							// the removal at 2 and rebinds from 2 for 4 items.
							comments.remove(position);
							notifyItemRemoved(position);
							notifyItemRangeChanged(position, comments.size());
							// In the reply dialog, the parent comment's reply count drops by one
							// and its label is refreshed. The main fragment's entry at
							// globalPosition is also decremented and redrawn, so both screens
							// agree.
							if (dialog != null) {
								dialog.getComments().setCommentsCount(dialog.getComments().getCommentsCount() - 1);
								dialog.getCommentsReplyCount().setText(String.format(Locale.getDefault(), "%d", dialog.getComments().getCommentsCount()));
								if (dialog.getMainFragment() != null) {
									dialog.getMainFragment().getComments().get(globalPosition).getResponse()
											.setCommentsCount(dialog.getMainFragment().getComments().get(globalPosition).getResponse().getCommentsCount() - 1);
									dialog.getMainFragment().getCommentsAdapter().notifyItemChanged(globalPosition);
								}
							}
						} else {
							Snackbar.make(getSnackbarView(), context.getString(R.string.delete_note_error), Snackbar.LENGTH_LONG).show();
						}
					} else if (response.body() != null && response.body().getErrors() != null && response.body().getErrors().size() > 0) {
						System.out.println(response.body().getErrors().get(0).getMessage());
						Snackbar.make(getSnackbarView(), response.body().getErrors().get(0).getMessage(), Snackbar.LENGTH_LONG).show();
					}
				}, throwable -> {
					throwable.printStackTrace();
					// As with likes, only connection and timeout failures reach the user. Every
					// other failure is only printed.
					if (throwable instanceof ConnectException || throwable instanceof SocketTimeoutException) {
						Snackbar.make(getSnackbarView(), context.getResources().getString(R.string.error_send_message), Snackbar.LENGTH_LONG).show();
					}
				});
	}
}
