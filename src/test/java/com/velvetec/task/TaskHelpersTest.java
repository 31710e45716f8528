/*
 * Checks the serial action dispatcher and the looper-aware async task. The dispatcher tests
 * enqueue small actions built by action and watch, through latches and counters, that they run one
 * after another, that a slow action with a timeout stops holding up the queue without being
 * interrupted, and that actions enqueued while others run are all taken. The async task test runs
 * Task first from the test thread, pumping the main looper until its result arrives, then from a
 * thread without a looper, and records which thread ran the work and which received the result.
 */
package com.velvetec.task;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvetec.async.LooperAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Background helpers: the serial action queue with timeouts, and the looper-aware async task. */
@RunWith(RobolectricTestRunner.class)
public class TaskHelpersTest {

    /**
     * Wraps a plain Runnable as an action whose result is always an empty ActionResult, so the
     * tests see only the body's side effects.
     */
    static AsyncAction<Void> action(final Runnable body) {
        return new AsyncAction<Void>() {
            @Override public ActionResult execute() { body.run(); return new ActionResult(); }
        };
    }

    @Test(timeout = 20000)
    public void dispatcherRunsQueuedActionsInTurnAndTimesOutASlowOne() throws Exception {
        SerialDispatcher dispatcher = SerialDispatcher.getInstance();
        final CountDownLatch first = new CountDownLatch(1);
        dispatcher.enqueue(action(first::countDown));
        // The first action proves the dispatcher is running before timing starts.
        assertTrue("queued action never ran", first.await(5, SECONDS));

        Thread.sleep(500); // the dispatcher idles a while before the next actions arrive
        final CountDownLatch slowDone = new CountDownLatch(1), next = new CountDownLatch(1);
        final AtomicBoolean interrupted = new AtomicBoolean(), slowStillRunning = new AtomicBoolean();
        dispatcher.enqueue(action(() -> {
            try { Thread.sleep(2500); } catch (InterruptedException e) { interrupted.set(true); }
            slowDone.countDown();
        }).setName("slow").setTimeout(200));
        // Records whether the slow action was still unfinished when this next one started, that is
        // whether the dispatcher moved on at the timeout.
        dispatcher.enqueue(action(() -> { slowStillRunning.set(slowDone.getCount() == 1); next.countDown(); }));

        assertTrue("action after the slow one never ran", next.await(2, SECONDS));
        assertTrue("dispatcher waited past the timeout", slowStillRunning.get());
        assertTrue(ShadowLog.getLogsForTag("SerialDispatcher").stream()
                .anyMatch(l -> l.msg.equals("Action slow time out")));
        // As written a timeout only ends the wait: the slow action is not cancelled and finishes.
        assertTrue(slowDone.await(5, SECONDS));
        assertFalse(interrupted.get());
        dispatcher.shutdown();
    }

    @Test(timeout = 20000)
    public void dispatcherRunsEveryActionEnqueuedWhileItTakesOthers() throws Exception {
        SerialDispatcher dispatcher = SerialDispatcher.getInstance();
        final AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 5000; i++) {
            dispatcher.enqueue(action(ran::incrementAndGet));
            // Keeps the producer at most about 20 actions ahead of the runs, so actions are
            // enqueued while the dispatcher is taking others.
            while (i - ran.get() > 20) {
                Thread.yield(); // a few actions stay queued while the dispatcher takes the next
            }
        }
        // Waits up to 500 times 10 ms, five seconds, for the last actions to finish.
        for (int i = 0; i < 500 && ran.get() < 5000; i++) {
            Thread.sleep(10);
        }
        assertEquals(5000, ran.get());
        dispatcher.shutdown();
    }

    static class Task extends LooperAsyncTask<String, Void, String> {
        /**
         * worker is the thread doInBackground ran on and poster the one onPostExecute ran on.
         */
        final AtomicReference<Thread> worker = new AtomicReference<>(), poster = new AtomicReference<>();
        final AtomicReference<String> result = new AtomicReference<>();
        @Override protected String doInBackground(String... p) { worker.set(Thread.currentThread()); return p[0] + "!"; }
        @Override protected void onPostExecute(String r) { poster.set(Thread.currentThread()); result.set(r); }
    }

    @Test(timeout = 20000)
    public void looperAsyncTaskDeliversResultOnTheCallingThread() throws Exception {
        Task task = new Task();
        task.execute("main");
        for (int i = 0; i < 500 && task.result.get() == null; i++) {
            // The result is posted to the main looper, which Robolectric only runs when idled, so
            // it is idled on each pass.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("main!", task.result.get());
        assertNotSame(Thread.currentThread(), task.worker.get());
        assertSame(Thread.currentThread(), task.poster.get());

        // From a thread without a looper: the result comes back on that thread and execute returns.
        final Task bgTask = new Task();
        Thread caller = new Thread(() -> bgTask.execute("bg"));
        caller.setDaemon(true);
        caller.start();
        // If execute never returned, join gives up after five seconds and the isAlive check below
        // fails.
        caller.join(5000);
        assertEquals("bg!", bgTask.result.get());
        assertSame(caller, bgTask.poster.get());
        assertFalse("execute never returned on a thread without a looper", caller.isAlive());
    }
}
