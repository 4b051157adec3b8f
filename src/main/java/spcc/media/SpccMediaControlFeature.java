/*
 * Feature object that SpccLibrary.createFeature returns for type 2.
 */
package spcc.media;

import android.content.Context;

import spcc.service.aidl.SpccServiceInterface;

public class SpccMediaControlFeature
{
	public SpccMediaControlFeature(SpccServiceInterface service, Context context)
	{
	}

}
