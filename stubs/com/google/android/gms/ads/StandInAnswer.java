// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
// How a stand-in ad answers: later, on the main thread. A unit id in AdMob's form loads, any other fails;
// a loaded ad shows once.
// While the ad is paused its answer is held until resume; a destroyed ad answers nothing.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class StandInAnswer
{
	private boolean loaded;
	private boolean paused;
	private boolean destroyed;
	private Runnable held;

	/** Answers a load of this unit id later: whether it loaded. */
	public void load(String unitId, Consumer<Boolean> loaded)
	{
		final boolean valid = unitId != null && unitId.matches("ca-app-pub-\\d{16}/\\d{10}");
		later(() -> {
			this.loaded = valid;
			loaded.accept(valid);
		});
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	/** Shows a loaded ad once: it is no longer loaded, and shown runs later. */
	public void show(Runnable shown)
	{
		if (!loaded)
			return;
		loaded = false;
		later(shown);
	}

	/** Tells an ad listener, if there is one, how its load went. */
	public static void tell(AdListener listener, boolean loaded)
	{
		if (listener == null)
			return;
		if (loaded)
			listener.onAdLoaded();
		else
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
	}

	public void later(final Runnable answer)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (destroyed)
				return;
			if (paused)
				held = answer;
			else
				answer.run();
		});
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
		if (held != null)
			later(held);
		held = null;
	}

	public void destroy()
	{
		destroyed = true;
		loaded = false;
		held = null;
	}
}
