/*
 * Drives the app's activities under Robolectric for one run. The constructor starts RootActivity,
 * while tab and current start each tab's activity on first view as a child of RootActivity and
 * pause or resume it when tabs switch. Every controller goes into one static list, so closeAll can
 * end them in reverse order and then stop the SIP engine. Static helpers write the account
 * preferences before startup, wait for activities the app launches, and pump the main looper until
 * a condition holds.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: Robolectric's TabHost starts no tab activities, so this starts
 * RootActivity and then the activity of its current tab, as a child of RootActivity.
 */
public final class AppHost
{
	public final RootActivity root;
	/**
	 * Tab activities already started, by tab tag, so a revisited tab is resumed rather than
	 * rebuilt.
	 */
	private final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
	/**
	 * The tab controller now resumed; null until the first call to current.
	 */
	private ActivityController<? extends Activity> shown;

	/** Every activity a run started, so that closeAll can end them. */
	private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	public AppHost()
	{
		ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class).setup();
		started.add(controller);
		root = controller.get();
	}

	/**
	 * Ends the run: destroys the activities it started, so that their receivers leave the shared
	 * LocalBroadcastManager, and stops the engine.
	 */
	public static void closeAll()
	{
		// Ending in reverse order destroys child and later activities before RootActivity, their
		// parent.
		for (int i = started.size() - 1; i >= 0; i--)
		{
			try
			{
				started.get(i).pause().stop().destroy();
			}
			catch (RuntimeException e)
			{
				// Already finished or destroyed.
			}
		}
		started.clear();
		// Runs after the activities are gone, once per run, on the shared engine instance.
		SIPProvider.getInstance().stop();
	}

	/** Points the account settings at a SIP server on this machine; call before new AppHost(). */
	public static void account(String user, int sipPort)
	{
		// commit writes synchronously, so the settings are in place before the app reads them; the
		// HTTP server is pointed at the SIP port as well.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("username", user)
				.putString("sip_server", "127.0.0.1").putInt("sip_port", sipPort)
				.putString("http_server", "http://127.0.0.1:" + sipPort).commit();
	}

	/** Points the money settings at the money stand-in for this account; call before new AppHost(). */
	public static void moneyAccount(String user, String password, int moneyPort)
	{
		// Uses the same "MobileDialer" preferences as account and writes username again, so both
		// calls should pass the same user.
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().putString("username", user)
				.putString("password", password).putString("money_server", "http://127.0.0.1:" + moneyPort).commit();
	}

	/** Waits for the app to start an activity of this class, and starts it as the system would. */
	public static <T extends Activity> ActivityController<T> started(Class<T> type)
	{
		// A one-slot array lets the lambda hand back the intent it found.
		Intent[] next = new Intent[1];
		waitFor(() -> {
			// Each poll takes one started intent off the queue; intents for other classes are
			// consumed and dropped.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(type.getName()))
			{
				next[0] = intent;
			}
			return next[0] != null;
		});
		// setup runs the activity through create, start and resume.
		ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).setup();
		started.add(controller);
		// Lets work that the new activity posted run before the caller sees it.
		idle();
		return controller;
	}

	/** Switches to a tab as a tap on it would, and shows its activity. */
	public <T extends Activity> T tab(String tag)
	{
		// Under Robolectric the tag change starts nothing; current() starts or resumes the tab's
		// activity.
		root.getTabHost().setCurrentTabByTag(tag);
		return current();
	}

	/** The current tab's activity, started or resumed when the tab changed. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T current()
	{
		String tag = root.getTabHost().getCurrentTabTag();
		ActivityController<? extends Activity> controller = tabs.get(tag);
		// The same tab is still shown, so no lifecycle calls are made.
		if (controller != null && controller == shown)
		{
			return (T) controller.get();
		}
		if (shown != null)
		{
			// The old tab is only paused, as on a tab switch, and is resumed when its tab comes
			// back.
			shown.pause();
		}
		if (controller == null)
		{
			ShadowTabHost host = shadowOf(root.getTabHost());
			// The tab spec's content intent names the activity class to build.
			Intent intent = shadowOf(host.getSpecByTag(tag)).getContentAsIntent();
			try
			{
				controller = Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			// The parent is set before setup, so the activity already has RootActivity as its
			// parent during its create.
			shadowOf(controller.get()).setParent(root);
			controller.setup();
			started.add(controller);
			tabs.put(tag, controller);
		}
		else
		{
			controller.resume();
		}
		// Lets RootActivity report the tab's activity as its current one.
		shadowOf(root).setCurrentActivity(controller.get());
		shown = controller;
		idle();
		return (T) controller.get();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads finish. */
	public static void waitFor(BooleanSupplier condition)
	{
		// The 10 s deadline is in wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// The main looper's clock moves with the real one, so delayed work runs as it would.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			if (condition.getAsBoolean())
			{
				return;
			}
			// The condition is checked before the deadline, so a condition that holds just at the
			// deadline still passes.
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			try
			{
				// The sleep gives other threads time to post their results to the main looper.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Lays a view out at a phone's size, so that lists bind their rows. */
	public static void layout(View view)
	{
		// Exactly 480 by 800, so views get a fixed size to lay their children out in.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	public static String text(View parent, int id)
	{
		// Throws if the id is missing or does not name a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

}
