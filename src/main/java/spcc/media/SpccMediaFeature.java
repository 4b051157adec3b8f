/*
 * Feature object that SpccLibrary.createFeature returns for type 4.
 */
package spcc.media;

import android.content.Context;

import spcc.service.aidl.SpccServiceInterface;

public class SpccMediaFeature
{
	public SpccMediaFeature(SpccServiceInterface service, Context context)
	{
	}
}
