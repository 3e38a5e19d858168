/*
 * Polls the project service for invited projects in a self-rescheduling chain of background tasks
 * and hands the filtered list to a weakly held listener. start launches the first PollTask. Each
 * finished task stores its result in items, posts the next task 15 seconds later on the main
 * thread, then notifies the listener. stop marks the running task as stopped, so its pending
 * delayed runnable starts no successor.
 */
package com.beltato.moooplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.project.ProjectInfo;
import app.project.ProjectService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedPoller {
    private List<ProjectInfo> items;
    private PollTask pollTask;

    public void start() {
        // Only one poll chain runs at a time. A non-null task means polling is active, and stop
        // clears it.
        if (pollTask != null)
            return;
        if (Session.getInstance().needsLogin())
            return;

        items = new ArrayList<>();
        pollTask = new PollTask(this);
        pollTask.execute();
    }

    public interface PollListener {
        void onPollResult(List<ProjectInfo> items);
    }

    /**
     * Read again on each delivery, so a listener collected since setListener is simply not called.
     */
    private WeakReference<PollListener> listener;

    public void setListener(PollListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    private static class PollTask extends AsyncTask<Void, Void, List<ProjectInfo>> {
        /**
         * Each task has its own flag, set by stop. It is checked before delivering and again when
         * the delayed re-poll fires, so a stopped task neither updates the owner nor starts a
         * successor.
         */
        boolean stopped = false;
        /**
         * Weak, so a pending task or delayed runnable does not keep a discarded poller alive. Both
         * return early once it is gone.
         */
        WeakReference<FeedPoller> owner;

        private PollTask(FeedPoller owner) {
            this.owner = new WeakReference<>(owner);
        }

        private Exception error;

        @Override
        protected List<ProjectInfo> doInBackground(Void... params) {
            try {
                List<ProjectInfo> coll = ProjectService.getInstance().listInvitedProjects();
                List<ProjectInfo> newItems = new ArrayList<>();
                for (ProjectInfo item : coll) {
                    // Skip "Speak" and "Tell" projects
                    if ((item.name.contains(" - Speak") || item.name.contains(" - Tell")))
                        continue;

                    // A project is kept only if its storyFile matches the fileName of a story
                    // already loaded in StoryManager. With no stories loaded, nothing passes.
                    boolean isInTimeline = false;
                    if (StoryManager.getInstance().stories != null) {
                        for (Story2 story : StoryManager.getInstance().stories) {
                            if (item.storyFile.equals(story.fileName)) {
                                isInTimeline = true;
                                break;
                            }
                        }
                    }

                    // Don't show my own projects.
                    if (isInTimeline && (!item.owner.equals(Session.getInstance().email)))
                        newItems.add(item);
                }
                return newItems;
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
                // On failure the listener receives null and the next poll is still scheduled.
                return null;
            }
        }

        protected void deliverItems(List<ProjectInfo> coll) {
            if (stopped) {
                Log.d("ASS", "Stopped 1");
                return;
            }

            FeedPoller manager = owner.get();
            if (manager == null)
                return;

            manager.items = coll;
            FeedPoller.PollListener listener = manager.listener.get();
            Log.d("ASS", "Poll later!");

            // The Handler is created in onPostExecute on the main thread, so the next task starts
            // there 15000 ms after this delivery, whether or not this poll succeeded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (owner == null || owner.get() == null)
                        return;

                    if (!stopped) {
                        // The new task replaces pollTask with a fresh stopped flag, so a later
                        // stop applies to it.
                        owner.get().pollTask = new PollTask(owner.get());
                        owner.get().pollTask.execute();
                    }
                    else {
                        Log.d("ASS", "Stopped 2");
                    }
                }
            }, 15000);

            if (listener != null)
                listener.onPollResult(coll);
        }

        protected void onPostExecute(List<ProjectInfo> coll) {
            deliverItems(coll);
        }
    }

    public void stop () {
        if (pollTask != null) {
            // The running doInBackground is not cancelled; its result is dropped in deliverItems.
            // Because pollTask is cleared, start can begin a new chain while the old delayed
            // runnable, seeing its task stopped, starts nothing.
            pollTask.stopped = true;
            pollTask = null;
            Log.d("ASS", "Stop poll!");
        }
    }
}
