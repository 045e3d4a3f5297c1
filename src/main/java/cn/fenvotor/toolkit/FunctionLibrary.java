/*
 * Static native entry points the Java ad code calls; GameCallbacks shadows them in tests.
 */
package cn.fenvotor.toolkit;

/** The game's JNI callbacks for the banner and the interstitial, implemented on the C++ side. */
public class FunctionLibrary
{
	public static native void onInterstitialClosed ();
	public static native void onBannerShow ();
}
