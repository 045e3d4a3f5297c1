// Stand-in for Google's mobile ads SDK (its older form), not the real SDK: no ad service is reached.
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount, unlike the SDK's RewardItem.
 */
public interface RewardItem
{
}
