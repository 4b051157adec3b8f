/*
 * Feature object that SpccLibrary.createFeature returns for type 9.
 */
package spcc.sensor;

import android.content.Context;

import spcc.service.aidl.SpccServiceInterface;

public class SpccSensorFeature
{
	public SpccSensorFeature(SpccServiceInterface service, Context context)
	{
	}
}
