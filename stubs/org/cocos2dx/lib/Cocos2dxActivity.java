// Stand-in for the cocos2d-x engine's activity: the engine is not rebuilt here. It has no GL thread;
// runOnGLThread queues the runnable on the main looper, so it runs after its caller returns, in order.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity
{
	public void runOnGLThread(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
