/*
 * Places comment-thread markers on a mockup's header, slider and footer and lets users add, drag
 * and delete them. A cursor loader on the /106 URI supplies the mockup's non-deleted threads.
 * loadThreads turns the rows into the threads list and shows each as an animated icon. New, moved
 * and deleted threads change the in-memory list first, then hand the database write to a
 * background service. Every write names /106 as its notification URI, the URI the loader's cursor
 * watches. Drags carry the ThreadView as local state, and moveThread reads it back on drop.
 */
package com.ralrenex.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.UpdateInDbService;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.data.entities.CommentThread;
import com.ralrenex.util.AutoScroller;
import com.ralrenex.views.MockupView;
import com.ralrenex.views.ThreadView;

import java.util.ArrayList;
import java.util.Random;

public class ThreadEditorFragment extends MockupFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  View removeThreadButton;
  View threadContainer;
  AutoScroller autoScroller;
  private MockupDragListener dragListener;
  /**
   * Rebuilt on every load, appended by addThread and pruned by deleteThread; null until the first
   * load finishes.
   */
  private ArrayList<CommentThread> threads;

  public static ThreadEditorFragment newInstance(Mockup mockup) {
    ThreadEditorFragment f = new ThreadEditorFragment();

    Bundle args = new Bundle();
    args.putParcelable(IntentExtras.extraMockupKey, mockup);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The mockup id travels in the loader arguments; onCreateLoader reads it back with -1 as the
    // default.
    Bundle args = new Bundle();
    args.putInt(IntentExtras.mockupIdKey, mockup.id);
    getLoaderManager().initLoader(887, args, this);

    loadImages();
  }

  @Override
  protected void loadImages() {
    super.loadImages();

    dragListener = new MockupDragListener(this);

    header.setOnDragListener(dragListener);
    slider.setOnDragListener(dragListener);
    footer.setOnDragListener(dragListener);
    threadContainer = getView();
    threadContainer.setOnDragListener(dragListener);

    // Asks the downloader service to fetch data for this mockup, using item type 705 and the
    // mockup id.
    Intent svc = new Intent(getActivity(), DownloaderService.class);
    svc.putExtra("extra_item_type", 705);
    svc.putExtra("extra_id", mockup.id);
    getActivity().startService(svc);

    // Creating threads by long-press is allowed only for permission levels of 2 or less, the same
    // limit that enables dragging existing icons.
    if (permissions <= 2) {
      header.setOnMockupLongClickListener(new HeaderThreadLongClickListener(this));
      slider.setOnMockupLongClickListener(new SliderThreadLongClickListener(this));
      footer.setOnMockupLongClickListener(new FooterThreadLongClickListener(this));
    }

    autoScroller = new AutoScroller(sliderContainer);
  }

  /**
   * Inflates the icon with no delay, records and saves the thread, then immediately starts
   * dragging it so the user can place it.
   */
  void addThread(MockupView mockupView, float x, float y) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    // The id is always zero or negative, since negating Math.abs of any int cannot give a positive
    // value.
    int threadId = -Math.abs(new Random().nextInt());
    CommentThread thread = new CommentThread(threadId, x, y, partNames.get(mockupView.getId()));
    View threadView = inflateThreadView(inflater, thread, 0);
    threads.add(thread);
    saveThread(thread);
    startThreadDrag(threadView);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Selects the thread's position and part for one mockup, skipping soft-deleted rows. Sorting
    // by created_at means older threads appear and animate first.
    return new CursorLoader(getActivity(),
        Uri.parse(LaunchProvider.CONTENT_URI+"/106"),
        new String[]{
            "thread._id",
            "thread.x",
            "thread.y",
            "thread.part_of"
        },
        "thread.mockup_id="+args.getInt(IntentExtras.mockupIdKey, -1)+" AND deleted!=1",
        null,
        "created_at ASC"
    );
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) { }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    loadThreads(loader, cursor);
  }

  public void loadThreads(Loader<Cursor> loader, Cursor cursor) {
    // Matches the notification URI given to every save, update and delete service call here.
    cursor.setNotificationUri(getActivity().getContentResolver(),
        Uri.parse(LaunchProvider.CONTENT_URI+"/106"));
    threads = new ArrayList<CommentThread>();
    // Each row is added only if its _id was not already collected. The inner scan makes duplicate
    // ids collapse to the first row.
    for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      CommentThread existingThread = null;
      for (CommentThread thread : threads) {
        if (cursor.getInt(cursor.getColumnIndex("_id")) == thread.id) {
          existingThread = thread;
        }
      }
      if (existingThread == null) {
        CommentThread p = new CommentThread(
            cursor.getInt(cursor.getColumnIndex("_id")),
            cursor.getFloat(cursor.getColumnIndex("x")),
            cursor.getFloat(cursor.getColumnIndex("y")),
            cursor.getString(cursor.getColumnIndex("part_of"))
        );
        threads.add(p);
      }
    }
    showThreads(threads);
  }

  private void showThreads(ArrayList<CommentThread> threads) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    // The index becomes the animation delay, so icons pop in 50 ms apart; the fourth thread (index
    // 3) starts after 150 ms.
    for (int i=0; i<threads.size(); i++) {
      inflateThreadView(inflater, threads.get(i), i);
    }
  }

  /**
   * Reuses an icon already tagged with this thread in its part view. Otherwise it inflates one,
   * attaches it, and scales it from 0 to full size with an overshoot after 50 ms times delay. Tap
   * and, when permitted, long-press listeners are attached too.
   */
  private View inflateThreadView(LayoutInflater inflater, CommentThread thread, int delay) {
    ThreadView threadView = (ThreadView) getMockupView(thread.partOf).findViewWithTag(thread);
    if (threadView == null) {
      threadView = (ThreadView) inflater.inflate(R.layout.icon_thread, null);
      threadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      threadView.setThread(thread);
      getMockupView(thread.partOf).addView(threadView);
      threadView.setScaleX(0);
      threadView.setScaleY(0);
      AnimatorSet s = new AnimatorSet();
      s.play(ObjectAnimator.ofFloat(threadView, View.SCALE_X, 1))
          .with(ObjectAnimator.ofFloat(threadView, View.SCALE_Y, 1));
      s.setInterpolator(new OvershootInterpolator());
      s.setStartDelay(50*delay);
      s.start();

      // The tag is what the lookup at the start of this method matches, so later calls for this
      // thread return this view instead of adding another.
      threadView.setTag(thread);

      Bundle threadArgs = new Bundle();
      threadArgs.putInt("extra_thread_id", thread.id);
      threadArgs.putInt("extra_permissions", permissions);

      threadView.setOnClickListener(new ThreadClickListener(this, threadArgs));
      if (permissions <= 2) {
        threadView.setOnLongClickListener(new ThreadLongClickListener(this));
      }
    }
    return threadView;
  }

  /**
   * Starts a system drag with the view itself as local state and hides the original until it is
   * dropped. It then shows the remove-thread action and attaches the shared drag listener to it,
   * so a drop there is handled too.
   */
  void startThreadDrag(View v) {
    v.startDrag(ClipData.newPlainText("",""), new ThreadDragShadowBuilder(this), v, 0);
    v.setVisibility(View.INVISIBLE);
    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    vibrator.vibrate(30);

    getMockupsContainer().getRemoveThreadMenuItem().setVisible(true);
    removeThreadButton = getMockupsContainer().getToolbar().findViewById(R.id.action_remove_thread);
    removeThreadButton.setOnDragListener(dragListener);
  }

  /**
   * Inserts through the /206 URI with dirty set. created_at is in milliseconds.
   */
  private void saveThread(CommentThread thread) {
    Intent svc = new Intent(getActivity(), SaveToDbService.class);
    ContentValues values = new ContentValues();
    values.put("_id", thread.id);
    values.put("x", thread.x);
    values.put("y", thread.y);
    values.put("part_of", thread.partOf);
    values.put("dirty", 1);
    values.put("created_at", System.currentTimeMillis());
    values.put("mockup_id", mockup.id);

    svc.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI+"/206"));
    svc.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI+"/106"));
    svc.putExtra("extra_content_values", values);
    getActivity().startService(svc);
  }

  /**
   * Updates only position, part, dirty flag and a millisecond modified_at for the row with this
   * thread's id.
   */
  private void updateThread(CommentThread thread) {
    Intent svc = new Intent(getActivity(), UpdateInDbService.class);
    ContentValues values = new ContentValues();
    values.put("x", thread.x);
    values.put("y", thread.y);
    values.put("part_of", thread.partOf);
    values.put("dirty", 1);
    values.put("modified_at", System.currentTimeMillis());

    svc.putExtra("extra_where", "_id="+thread.id);
    svc.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI+"/306"));
    svc.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/106"));
    svc.putExtra("extra_content_values", values);
    getActivity().startService(svc);
  }

  /**
   * Removes the thread from the local list. The row itself is only marked deleted, which the
   * loader's deleted!=1 filter then hides.
   */
  void deleteThread(int threadId) {
    for(int i=0; i<threads.size(); i++) {
      if (threads.get(i).id==threadId) {
        threads.remove(i);
      }
    }

    Intent deleteIntent = new Intent(getActivity(), UpdateInDbService.class);
    ContentValues values = new ContentValues();
    values.put("deleted", 1);
    deleteIntent.putExtra("extra_where", "_id="+threadId);
    deleteIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI+"/306"));
    deleteIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI+"/106"));
    deleteIntent.putExtra("extra_content_values", values);
    getActivity().startService(deleteIntent);
  }

  /**
   * Stores position as a fraction of target size plus icon size. Dropping at x=300 on a 500-wide
   * part with a 100-wide icon gives x=0.5. The icon moves to the new part, becomes visible again,
   * and the change is saved.
   */
  void moveThread(MockupView target, DragEvent event) {
    ThreadView tv = (ThreadView) event.getLocalState();
    CommentThread thread = tv.getThread();
    thread.x = event.getX() / (target.getWidth() + tv.getWidth());
    thread.y = event.getY() / (target.getHeight() + tv.getHeight());
    thread.partOf = partNames.get(target.getId());
    ((ViewGroup) tv.getParent()).removeView(tv);
    target.addView(tv);
    tv.setVisibility(View.VISIBLE);
    updateThread(thread);
  }
}
