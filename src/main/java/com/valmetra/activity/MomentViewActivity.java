/*
 * Shows one moment received through the intent, with its comment list. It lets the user comment,
 * like, unlike, report, edit or delete the moment, and add or remove its author as a friend. The
 * moment and the comments list are shared with a single MomentAdapter, so callbacks change them in
 * place and then call notifyDataSetChanged. Most server actions first ask for confirmation in a
 * MessageDialog, then call dataManager with the current user's uid, and change local state only in
 * onSuccess. On failure they show the returned reason in a toast.
 */
package com.valmetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.adapter.MomentAdapter;
import com.valmetra.api.ApiClient;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.dialog.NoteDialog;
import com.valmetra.dialog.UserProfileDialog;
import com.valmetra.model.Moment;
import com.valmetra.model.Transaction;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MomentViewActivity extends BaseActivity implements MomentAdapter.MomentActionListener {
    private MyApplication app;
    private Moment moment;
    /**
     * The adapter is given this same instance in initViews. It is cleared and appended to in
     * place, never replaced.
     */
    private ArrayList<Transaction> comments;
    private ListView commentList;
    private EditText commentInput;
    private MomentAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * offset 0 means a full refresh: the list is cleared before the new page is added, so
     * loadComments(0, 1000) replaces everything with the returned batch of up to 1000. A nonzero
     * offset appends after the existing comments instead. Both success and failure stop the
     * refresh spinner.
     */
    private void loadComments(final int offset, final int limit) {
        app.dataManager.getMomentCommentList(this, app.userManager.uid, moment.id, offset, limit, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String reason) {
                Toast.makeText(MomentViewActivity.this, reason, Toast.LENGTH_LONG).show();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(ApiClient.ApiResult result) {
                ApiClient.MomentCommentListResult dataResult = (ApiClient.MomentCommentListResult) result;

                // refresh?
                if (offset == 0) {
                    // clear old data
                    comments.clear();
                }

                // append new data
                comments.addAll(dataResult.comments);
                adapter.notifyDataSetChanged();

                // dismiss refresh view
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.Green, R.color.Orange, R.color.Blue, R.color.Purple);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from the start with the same limit as the first load,
                // discarding the current list.
                loadComments(0, 1000);
            }
        });

        commentList = (ListView) findViewById(R.id.lvCommentList);
        comments = new ArrayList<>();
        // The adapter needs moment, so initViews must run after the moment is read from the intent
        // in onCreate.
        adapter = new MomentAdapter(this, moment, comments, this);
        commentList.setAdapter(adapter);
        commentInput = (EditText) findViewById(R.id.etComment);

        findViewById(R.id.btSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    /**
     * Empty input only shows a toast and sends nothing. On success the returned comment is filled
     * in locally: user becomes the current user, the typed text goes into name and the formatted
     * current time into text. The comment is inserted at index 0 so it shows first, and
     * commentCount is raised to match without a reload.
     */
    private void sendComment() {
        KeyboardUtils.hideKeyboard(this);

        // Captured as final so the success callback stores exactly the text that was sent.
        final String comment = commentInput.getText().toString();
        if (StringUtils.isEmpty(comment)) {
            Toast.makeText(this, R.string.moment_empty_comment, Toast.LENGTH_SHORT).show();
        } else {
            app.dataManager.postMomentComment(this, app.userManager.uid, moment.id, comment, 0, new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String reason) {
                    Toast.makeText(MomentViewActivity.this, reason, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(ApiClient.ApiResult result) {
                    ApiClient.MomentCommentPostResult dataResult = (ApiClient.MomentCommentPostResult) result;
                    Transaction newComment = dataResult.comment;
                    newComment.user = app.userManager;
                    newComment.name = comment;
                    newComment.text = CommonUtils.formatNow();
                    comments.add(0, newComment);
                    moment.commentCount++;
                    adapter.notifyDataSetChanged();
                    // The input is cleared only after success, so a failed post keeps the typed
                    // text for another try.
                    commentInput.setText("");
                }
            });
        }
    }

    @Override
    public void onProfileClick(Moment moment) {
        // profile
        UserProfileDialog.show(this, moment.user);
    }

    @Override
    public void onCommentDeleteClick(final Transaction comment) {
        // delete comment?
        MessageDialog.showWithResources(this, R.string.moment_comment_delete_title, R.string.moment_comment_delete_desc, R.string.moment_comment_delete_yes, R.string.moment_comment_delete_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.dataManager.deleteMomentComment(MomentViewActivity.this, app.userManager.uid, comment.id, new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        Toast.makeText(MomentViewActivity.this, s, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        // notice
                        Toast.makeText(MomentViewActivity.this, R.string.moment_comment_delete_completed, Toast.LENGTH_SHORT).show();

                        // remove from list
                        comments.remove(comment);
                        moment.commentCount--;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onPhotoClick(Moment moment, int index) {
        // show image
        Intent intent = new Intent(this, ImageViewActivity.class);
        // The extra needs an ArrayList, so the moment's URL array is copied into one. index
        // selects the photo to show first.
        intent.putStringArrayListExtra("image_list", new ArrayList<>(Arrays.asList(moment.imageUrls)));
        intent.putExtra("selected_id", index);
        startActivity(intent);
    }

    @Override
    public void onNeighbourClick(User neighbour) {
        // show note
        new NoteDialog(this, neighbour).show();
    }

    @Override
    public void onLikeClick(final Moment moment) {
        // want like?
        MessageDialog.showWithResources(this, R.string.moment_like_title, R.string.moment_like_desc, R.string.moment_like_yes, R.string.moment_like_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog captures moment as the argument, but the success path updates the
                // activity's own moment field.
                app.dataManager.likeMoment(MomentViewActivity.this, app.userManager.uid, moment.id, new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        Toast.makeText(MomentViewActivity.this, s, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        // notice
                        Toast.makeText(MomentViewActivity.this, R.string.moment_like_completed, Toast.LENGTH_SHORT).show();

                        // update like
                        MomentViewActivity.this.moment.likeCount++;
                        MomentViewActivity.this.moment.liked = true;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onUnlikeClick(final Moment moment) {
        // want unlike?
        MessageDialog.showWithResources(this, R.string.moment_like_cancel_title, R.string.moment_like_cancel_desc, R.string.moment_like_cancel_yes, R.string.moment_like_cancel_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.dataManager.cancelMomentLike(MomentViewActivity.this, app.userManager.uid, moment.id, new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        Toast.makeText(MomentViewActivity.this, s, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        // notice
                        Toast.makeText(MomentViewActivity.this, R.string.moment_like_cancel_completed, Toast.LENGTH_SHORT).show();

                        // update like
                        MomentViewActivity.this.moment.likeCount--;
                        MomentViewActivity.this.moment.liked = false;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onFriendClick(Moment moment) {
        // Friendship is toggled in the local database only, with no server call. When adding, the
        // user record is saved before addFriend.
        if (app.databaseHelper.isFriend(moment.user)) {
            // do remove
            app.databaseHelper.removeFriend(moment.user);
            Toast.makeText(this, R.string.dialog_profile_03, Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
        } else {
            // add to friend
            app.databaseHelper.saveUser(moment.user);
            app.databaseHelper.addFriend(moment.user);
            Toast.makeText(this, R.string.dialog_profile_04, Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReportClick(final Moment moment) {
        // want report?
        MessageDialog.showWithResources(this, R.string.moment_report_title, R.string.moment_report_desc, R.string.moment_report_yes, R.string.moment_report_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two extra string arguments are passed empty.
                app.dataManager.reportMoment(MomentViewActivity.this, app.userManager.uid, moment.id, "", "", new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        Toast.makeText(MomentViewActivity.this, s, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        // notice
                        Toast.makeText(MomentViewActivity.this, R.string.moment_report_completed, Toast.LENGTH_SHORT).show();

                        // update report
                        MomentViewActivity.this.moment.reportCount++;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onAvatarClick(String url) {
        // show avatar
        ArrayList<String> images = new ArrayList<>();
        images.add(url);
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putStringArrayListExtra("image_list", images);
        intent.putExtra("selected_id", 0);
        startActivity(intent);
    }

    @Override
    public void onDeleteClick(final Moment moment) {
        // delete?
        MessageDialog.showWithResources(this, R.string.moment_delete_title, R.string.moment_delete_desc, R.string.moment_delete_yes, R.string.moment_delete_no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.dataManager.deleteMoment(MomentViewActivity.this, app.userManager.uid, moment.id, new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        Toast.makeText(MomentViewActivity.this, s, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        // notice
                        Toast.makeText(MomentViewActivity.this, R.string.moment_delete_completed, Toast.LENGTH_SHORT).show();

                        // exit
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // hide the keyboard when touching outside the focused text field
        View view = getCurrentFocus();
        // Checks only on finger up or move, and only when an EditText outside android.webkit has
        // focus.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Converts the raw screen point into the parent coordinates of the focused view. For
            // example, a view at screen x 100 with left 20, touched at raw x 90, gives x = 90 + 20
            // - 100 = 10. That is below left 20, so the touch is outside and the keyboard is
            // hidden.
            float x = ev.getRawX() + view.getLeft() - location[0];
            float y = ev.getRawY() + view.getTop() - location[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                KeyboardUtils.hideKeyboard(MomentViewActivity.this);
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // back
        super.onBackPressed();
    }

    @Override
    public void onEditClick(Moment moment) {
        // edit
        Intent intent = new Intent(this, CreateMomentActivity.class);
        // The moment goes to the editor under "moment_info". This screen then finishes, so going
        // back from the editor does not return here.
        intent.putExtra("moment_info", moment);
        startActivity(intent);

        // close
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_view);

        app = (MyApplication) getApplicationContext();

        // load moment
        Intent intent = getIntent();
        // Expects a serialized Moment under "moment_info". The adapter and every action use this
        // field, so it must be set before initViews.
        moment = (Moment) intent.getSerializableExtra("moment_info");

        // create view
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // enable back
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        initBase();
        initViews();
        // The first load uses the same full-refresh call as pull-to-refresh.
        loadComments(0, 1000);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // close
        onBackPressed();

        return super.onSupportNavigateUp();
    }
}
