/*
 * Feature object that SpccLibrary.createFeature returns for type 3.
 */
package spcc.device;

import android.content.Context;

import spcc.service.aidl.SpccServiceInterface;

public class SpccDeviceFeature
{
	public SpccDeviceFeature(SpccServiceInterface service, Context context)
	{
	}
}
